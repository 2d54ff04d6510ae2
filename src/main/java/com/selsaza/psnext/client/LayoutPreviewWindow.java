package com.selsaza.psnext.client;

import com.selsaza.psnext.framework.layout.LayoutActionItem;
import com.selsaza.psnext.util.ExtResourceBundle;

import java.awt.BorderLayout;
import java.awt.Color;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JWindow;

/**
 * The small window shown while the pointer rests on a shortcut button: the icon, name and kind of
 * the workspace or layout the button opens.
 */
public class LayoutPreviewWindow extends JWindow {
    public static final long serialVersionUID = 1L;

    /** Names of the workspace groups, also used for the menus of corporate layouts. */
    public static ResourceBundle bundle = ExtResourceBundle.forBaseName("client.LayoutPreviewWindow");

    /**
     * @param x screen position
     * @param y screen position
     * @param item the workspace or layout shown
     * @param showType true to show the kind of the item under its name
     */
    public LayoutPreviewWindow(int x, int y, LayoutActionItem item, boolean showType) {
        JPanel panel = new JPanel(new BorderLayout(4, 4));
        panel.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(Color.gray),
                BorderFactory.createEmptyBorder(6, 6, 6, 6)));
        JLabel name = new JLabel(item == null ? "" : item.getName(), item == null ? null : item.getIcon(), JLabel.LEFT);
        panel.add(name, BorderLayout.CENTER);
        if (showType && item != null && item.getTypeName() != null) {
            panel.add(new JLabel(item.getTypeName()), BorderLayout.SOUTH);
        }
        getContentPane().add(panel);
        pack();
        setSize(Math.max(getWidth(), 220), getHeight());
        setLocation(x, y);
    }
}
