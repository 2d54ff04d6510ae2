package com.selsaza.psnext.help;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenu;

/**
 * The help menu of the client. Its check item shows whether the help tooltips are on; choosing it
 * calls Help.toggleTooltips, which sets the item back through setTooltipsSelected.
 */
public class HelpMenu extends JMenu {
    public static final long serialVersionUID = 1L;

    private JCheckBoxMenuItem tooltipsItem = new JCheckBoxMenuItem();

    public HelpMenu() {
        setText(Help.helpBundle.getString("Help"));
        tooltipsItem.setText(Help.helpBundle.getString("Tooltips"));
        tooltipsItem.setSelected(Help.tooltipsEnabled);
        tooltipsItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                Help.toggleTooltips();
            }
        });
        add(tooltipsItem);
    }

    public void setTooltipsSelected(boolean selected) {
        tooltipsItem.setSelected(selected);
    }
}
