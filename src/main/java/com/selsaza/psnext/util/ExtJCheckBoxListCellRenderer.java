/*
 * Renders every list element with this one check box, showing the element's text in the list's
 * font, enabled state and selection colours, with the look-and-feel focus border on the focused
 * cell. Because the same instance paints every cell, each call resets all of these properties.
 */
package com.selsaza.psnext.util;

import java.awt.Component;

import javax.swing.JList;
import javax.swing.ListCellRenderer;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;

/**
 * Shows list elements as check boxes (the element's text beside the box); subclasses set the
 * box's state from the element.
 */
public class ExtJCheckBoxListCellRenderer extends ExtJCheckBox implements ListCellRenderer
{
    public static final long serialVersionUID = 1L;

    public ExtJCheckBoxListCellRenderer()
    {
        super();
        setBorder(new EmptyBorder(1, 1, 1, 1));
    }

    @Override
    public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected,
            boolean cellHasFocus)
    {
        // Null becomes "" because ExtJCheckBox.setText throws on null; the text still passes
        // through it, so an '&' in an element's text becomes a mnemonic.
        setText(value == null ? "" : value.toString());
        setEnabled(list.isEnabled());
        setFont(list.getFont());
        setBackground(isSelected ? list.getSelectionBackground() : list.getBackground());
        setForeground(isSelected ? list.getSelectionForeground() : list.getForeground());
        setBorder(cellHasFocus ? UIManager.getBorder("List.focusCellHighlightBorder") : new EmptyBorder(1, 1, 1, 1));
        // Without this the check box would not draw the focus border set above.
        setBorderPainted(true);
        return this;
    }
}
