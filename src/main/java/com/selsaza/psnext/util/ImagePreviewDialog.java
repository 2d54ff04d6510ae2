/*
 * Wraps the picture in a label inside a scroll pane in a dialog owned by the given frame, sized to
 * fit the picture but at most four fifths of the screen.
 */
package com.selsaza.psnext.util;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Toolkit;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JScrollPane;

/**
 * Shows a picture in a dialog, scrolled when it is larger than most of the screen.
 */
public class ImagePreviewDialog extends ExtJDialog
{
    public static final long serialVersionUID = 1L;

    public ImagePreviewDialog(Frame owner, Icon icon)
    {
        super(owner, true);
        JLabel label = new JLabel(icon);
        JScrollPane scroll = new JScrollPane(label);
        getContentPane().setLayout(new BorderLayout());
        getContentPane().add(scroll, BorderLayout.CENTER);
        pack();
        Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
        Dimension size = getSize();
        // Each side is clamped on its own: on a 1920 by 1080 screen the limit is 1536 by 864, and
        // a larger picture is scrolled.
        setSize(Math.min(size.width, screen.width * 4 / 5), Math.min(size.height, screen.height * 4 / 5));
        setLocationRelativeTo(owner);
    }

    public ImagePreviewDialog(Frame owner, Image image)
    {
        this(owner, (Icon) new ImageIcon(image));
    }
}
