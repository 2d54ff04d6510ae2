/*
 * Renders a header cell as a styled text pane whose text is centered, takes the cell's colors and
 * font, and is pushed toward the bottom of a cell taller than the text. prepareRenderer builds one
 * attribute set from the render info, applies it to paragraphs and characters, and reloads the
 * document with the cell value. At paint time the border is rebuilt with a top inset. The
 * preferred width comes from a label that measures the same text, border and font.
 */
package com.selsaza.psnext.spreadsheet;

import com.selsaza.psnext.util.ErrorProcessing;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;

import javax.swing.JLabel;
import javax.swing.JTextPane;
import javax.swing.border.BevelBorder;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.Document;
import javax.swing.text.EditorKit;
import javax.swing.text.GapContent;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyleContext;
import javax.swing.text.StyledDocument;
import javax.swing.text.StyledEditorKit;

/**
 * This renderer extends a JTextPane and adds the following feature:
 *
 * - When the cell is taller than the text, it insets the text from the top
 *    so that the text sits at the bottom of the cell.
 *
 */

public class GridCellHeaderTextAreaRenderer extends JTextPane implements GridCellRenderer
{

    public GridCellHeaderTextAreaRenderer()
    {
        setBorder(new BevelBorder(BevelBorder.RAISED));
    }

    @Override
    public EditorKit createDefaultEditorKit()
    {
        // Each document gets a gap buffer of 256 characters and a style context of its own.
        return new StyledEditorKit() {
            @Override
            public Document createDefaultDocument()
            {
                return new DefaultStyledDocument(new GapContent(256), new StyleContext());
            }
        };
    }

    @Override
    public Component prepareRenderer(GridCellRendererInfo info, Object cellValue) {
        GridCellComponent.applyStyle(info, this);
        SimpleAttributeSet attributes = createAttributes(info);
        // Passing true drops attributes left over from the previous cell before the new ones
        // apply.
        setParagraphAttributes(attributes, true);
        setCharacterAttributes(attributes, true);
        // The text is inserted with the same set, so the characters carry the colors and font.
        setDocumentText(cellValue, attributes);
        setBackground(info.getBackground());
        return this;
    }

    /**
     * Alignment is always centered, and colors are added only when non-null. The info's font must
     * be set, because its family, size, bold and italic flags are read without a null check.
     */
    public static SimpleAttributeSet createAttributes(GridCellRendererInfo info)
    {
        SimpleAttributeSet attributes = new SimpleAttributeSet();
        StyleConstants.setAlignment(attributes, StyleConstants.ALIGN_CENTER);
        if (info.getBackground() != null)
        {
            StyleConstants.setBackground(attributes, info.getBackground());
        }
        if (info.getForeground() != null)
        {
            StyleConstants.setForeground(attributes, info.getForeground());
        }
        StyleConstants.setUnderline(attributes, info.isUnderline());
        StyleConstants.setFontFamily(attributes, info.getFont().getFamily());
        StyleConstants.setFontSize(attributes, info.getFont().getSize());
        StyleConstants.setBold(attributes, info.getFont().isBold());
        StyleConstants.setItalic(attributes, info.getFont().isItalic());
        return attributes;
    }

    public void setDocumentText(Object cellValue, SimpleAttributeSet attributes) {
        try
        {
            StyledDocument doc = getStyledDocument();
            // Clearing first means a null value leaves an empty document. Both offsets lie within
            // the document, and a BadLocationException is swallowed.
            doc.remove(0, doc.getLength());
            if (cellValue != null)
            {
                doc.insertString(0, cellValue.toString(), attributes);
            }
        }
        catch (BadLocationException e) {}
    }

    /**
     * Errors during painting are reported to ErrorProcessing instead of being
     * propagated; nothing is painted while an error is being handled.
     */
    @Override
    public void paint(Graphics g)
    {
        if (!ErrorProcessing.isHandlingError())
        {
            try
            {
                paintWithBorder(g);
            }
            catch (Throwable t)
            {
                ErrorProcessing.handleFatal(t, "Error during GridCellHeaderTextAreaRenderer paint operation.");
            }
        }
    }

    private void paintWithBorder(Graphics g)
    {
        Dimension pref = getPreferredSize();
        int prefHeight = pref.height;
        int height = getHeight();
        // Example: a cell 40 high with a preferred height of 25 gets a top inset of 40 - 25 - 3 =
        // 12. When the text fills the cell, only the bevel is used.
        if (prefHeight < height)
        {
            setBorder(new CompoundBorder(new BevelBorder(BevelBorder.RAISED),
                                         new EmptyBorder(height - prefHeight - 3, 0, 0, 0)));
        }
        else
        {
            setBorder(new BevelBorder(BevelBorder.RAISED));
        }

        super.paint(g);
    }

    /**
     * Reused for every measurement instead of creating a label each time.
     */
    private JLabel measureLabel = new JLabel();

    @Override
    public Dimension getPreferredSize()
    {
        // Height comes from the text pane, and width from the label, which lays the text out on
        // one line, plus 5 pixels.
        Dimension pref = super.getPreferredSize();
        measureLabel.setText(this.getText());
        measureLabel.setBorder(this.getBorder());
        measureLabel.setFont(this.getFont());
        pref.width = measureLabel.getPreferredSize().width  + 5;
        return pref;
    }
};
