/*
 * Shows a labeled combo box of the user's page setup preferences next to a button that opens a
 * dialog managing that same preference list. Row 0 of the combo model is a placeholder string:
 * either an asterisk plus the item matching the cached preference name, or a localized "use
 * default" label. The real PageSetupPreference entries start at row 1, so every reader treats an
 * index above 0 as a preference and index 0 as none. The constructor stores preferenceName before
 * its first refreshItems call because the placeholder is built from it. After the dialog edits the
 * list, the options are saved and the model is rebuilt before the selection is restored.
 */
package com.selsaza.psnext.util;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.framework.NamedItemListDialog;
import com.selsaza.psnext.framework.PageSetupPreference;
import com.selsaza.psnext.framework.PopupMenuComboBox;
import com.selsaza.psnext.framework.UserOptionsObject;
import com.selsaza.psnext.images.ImageUtil;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.MessageFormat;
import java.util.Iterator;
import java.util.ResourceBundle;

import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.ImageIcon;
import javax.swing.JList;
import javax.swing.ListCellRenderer;

/**
 * This panel control allows for the selection of an existing pagesetup preference (where the list is
 * populated) or the creation of a new one.  
 */
public class PageSetupChooserPanel extends ExtJPanel {
    public static ResourceBundle resourceBundle = ExtResourceBundle.forBaseName("util.PageSetupChooserPanel");
    public PopupMenuComboBox preferenceCombo = new PopupMenuComboBox();
    public ExtJButton browseButton = new ExtJButton();
    public ExtJLabel pageSetupLabel = new ExtJLabel();

    /** cached pagesetup preference name */
    private String preferenceName;


    /**
     * Rebuilds the model from scratch from the current preference list, so rows always mirror the
     * list. Removing all elements clears the model's selection, and the first element added
     * becomes selected. After a rebuild, row 0 is therefore selected until a caller picks
     * something else.
     */
    public void refreshItems() {
        // The cast requires the combo to use a DefaultComboBoxModel; any other model type throws
        // ClassCastException here.
        DefaultComboBoxModel model = (DefaultComboBoxModel)preferenceCombo.getModel();

        model.removeAllElements();
        PreferenceItem selectedItem = null;
        if (preferenceName != null) {
            selectedItem = Client.getUserOptions().getPageSetupPreferenceList().getItemByName(preferenceName);
        }

        String firstLabel = "";
        if (selectedItem != null) {
            // MessageFormat places the item's string form after an asterisk; an item that prints
            // as "Letter" gives the row "*Letter".
            firstLabel = MessageFormat.format("*{0}", new Object[] { selectedItem });
        } else {
            // Used when no name is cached or the list has no item with that name.
            firstLabel = resourceBundle.getString("_Use_Default_");
        }

        model.addElement(firstLabel);

        // Items are added as they are, in iteration order, so rows 1 onward are the list's own
        // objects; getSelectedPreference casts them back to PageSetupPreference.
        for (Iterator iter = Client.getUserOptions().getPageSetupPreferenceList().iterator();iter.hasNext();) {
            Object obj = iter.next();
            model.addElement(obj);
        }
    }


    public PageSetupPreference getSelectedPreference() {
        // Index 0 is the placeholder string and -1 means no selection, so both return null instead
        // of failing the cast.
        if (preferenceCombo.getSelectedIndex() > 0) {
            return (PageSetupPreference)preferenceCombo.getSelectedItem();
        }
        return null;
    }


    // set index to "use default" if preference is null
    public void setSelectedPreference(PageSetupPreference preference) {
        if (preference == null) {
            preferenceCombo.setSelectedIndex(0);
        } else {
            // Selects the model's own element with the same name rather than the passed object, so
            // the selection still matches after the list was rebuilt with different instances.
            PreferenceItem item = Client.getUserOptions().getPageSetupPreferenceList().getItemByName(preference.getName());
            preferenceCombo.setSelectedItem(item);
        }
    }


    public PageSetupChooserPanel() {
        this(null, null);
    }


    public PageSetupChooserPanel(String preferenceName) {
        this(preferenceName, null);
    }


    /**
     * Priority order: a defaultPreference the list contains, then an existing item named
     * preferenceName, then the placeholder row.
     */
    public PageSetupChooserPanel(String preferenceName, PageSetupPreference defaultPreference) {
        preferenceCombo.setBundle(resourceBundle, "cbPageSetup");
        browseButton.setName("bDotDotDot");
        this.preferenceName  = preferenceName;
        preferenceCombo.setRenderer(createCellRenderer());
        refreshItems();

        if (defaultPreference != null && Client.getUserOptions().getPageSetupPreferenceList().containsItem(defaultPreference)) {
            preferenceCombo.setSelectedItem(defaultPreference);
        } else if (preferenceName != null) {
            if (Client.getUserOptions().getPageSetupPreferenceList().getExistingItem(preferenceName) == null) {
                preferenceCombo.setSelectedIndex(0);
            } else {
                PageSetupPreference item = Client.getUserOptions().getPageSetupPreferenceList().getExistingItem(preferenceName);
                preferenceCombo.setSelectedItem(item);
            }
        } else {
            //just select the default...
            preferenceCombo.setSelectedIndex(0);
        }

        ExtAction act = new ExtAction(resourceBundle, null, "PageSetupManagement_Tip", ImageUtil.loadMenuIcon("printerpagesetup.png"));
        browseButton.installAction(act);
        browseButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Remembers the selection before the dialog opens so it can be put back if the
                // user edits the list but does not press OK; it is null when the placeholder is
                // selected.
                PageSetupPreference pPreference = null;
                if (preferenceCombo.getSelectedIndex() > 0) {
                    pPreference = (PageSetupPreference)preferenceCombo.getSelectedItem();
                }
                NamedItemListDialog dialog = new NamedItemListDialog(Util.getSandbox(),
                                        resourceBundle, "Page_Setup_Definitions", Client.getUserOptions().getPageSetupPreferenceList());
                dialog.setCellRenderer(createCellRenderer());
                dialog.pack();
                dialog.setSelectedItem(pPreference);
                dialog.setHelpPage("dlgPageSetupDefinitions");
                dialog.show();
                // A dirty dialog means the list changed. The options are saved first, and the list
                // is rebuilt even when saving fails, because the catch only reports the error.
                if (dialog.isDirty()) {
                    try {
                        new UserOptionsObject().saveOptions(Util.getClientSession()); //store the preferences!
                    } catch (Exception ex) {
                        ErrorProcessing.reportWithContext(ex, "Modifications to PageSetup options were not saved successfully.\nThese options may not be available in your next session.");
                    }
                    // Needed because the model holds its own copy of the rows; without it, deleted
                    // or new preferences would not match the combo.
                    refreshItems(); //rebuild the list of items...
                    if (dialog.isOkPressed()) {
                        //user selected new item from list, or created a new one...
                        preferenceCombo.setSelectedItem(dialog.getSelectedItem());
                    } else {
                        //reset back to original, falling back to the default if it is gone
                        int index = ((DefaultComboBoxModel)preferenceCombo.getModel()).getIndexOf(pPreference);
                        // getIndexOf returns -1 when the original preference was deleted or was
                        // null, and Math.max turns that into the placeholder row; for example -1
                        // gives 0, while 3 stays 3.
                        preferenceCombo.setSelectedIndex(Math.max(0, index));
                    }
                } else if (dialog.isOkPressed() && dialog.getSelectedItem() != null) {
                    // Not dirty, but OK was pressed.  Update PageSetup ComboBox.
                    preferenceCombo.setSelectedItem(dialog.getSelectedItem());
                }

                repaint();
            }
        });
        pageSetupLabel.setLabelFor(preferenceCombo);
        pageSetupLabel.setBundleText(resourceBundle, "Page_Setup");
        // All three components go in one row, in columns 0, 1 and 2, anchored west with no fill;
        // the button gets tighter insets than the label and combo.
        add(pageSetupLabel, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0));
        add(preferenceCombo, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0));
        add(browseButton, new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(2, 2, 2, 2), 0, 0));
    }


    /**
     * Shared by the combo and the management dialog so that both show the same icons.
     */
    public static ListCellRenderer createCellRenderer() {
        return new DefaultListCellRenderer() {
            public Component getListCellRendererComponent(
                JList list,
                Object value,
                int index,
                boolean isSelected,
                boolean cellHasFocus) {
                // The superclass call sets the text, colors and selection highlight and returns
                // this same label, so setIcon below changes the component that is returned.
                super.getListCellRendererComponent (list, value, index, isSelected, cellHasFocus);

                ImageIcon icon;
                // A PageSetupPreference that is not visible gets the locked icon. Every other
                // value, including the placeholder string, gets a blank 16x16 icon so that the
                // text of all rows lines up.
                if (value instanceof PageSetupPreference && !((PageSetupPreference)value).isVisible()) {
                    icon = ImageUtil.loadIcon("objectlocked.png");
                } else {
                    icon = ImageUtil.loadIcon("empty16x16.png");
                }
                setIcon(icon);
                return this;
            }
        };
    }
}
