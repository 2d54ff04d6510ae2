/*
 * Shows a configuration tree in a scrollable dialog with an extra checkbox under the tree, for
 * choosing items to import or export. Toggling the checkbox switches the edit mode of a
 * ConfigItemsTree. Leaf toggles that the tree reports as property changes may raise a warning, at
 * most once per solution bundle. Pressing OK sets the result that getFieldData reports and then
 * disposes the dialog; any other way of closing leaves that result at 0.
 */
package com.selsaza.psnext.util;

import com.selsaza.psnext.setup.ConfigItemsTree;
import com.selsaza.psnext.setup.SolutionBundle;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.HashSet;
import java.util.ResourceBundle;

import javax.swing.SwingConstants;
import javax.swing.tree.DefaultMutableTreeNode;

public class ConfigImportExportDialog extends ScrollableTreeDialog implements ItemListener, PropertyChangeListener
{

    public static ResourceBundle resourceBundle = ExtResourceBundle.forBaseName("util.ConfigImportExportDialog");
    /**
     * Dialog result read through getFieldData: 0 by default, 1 once onOk has run.
     */
    private int result2;
    private int importMode;
    private ExtJCheckBox addItemsCheckBox;
    private boolean addItemsUsed;
    private boolean checkBoxEnabled;

    /**
     * Bundles already checked for outside references in this dialog, so each is warned about at
     * most once; membership relies on SolutionBundle equality and hashing.
     */
    private HashSet<SolutionBundle> warnedBundles = new HashSet<SolutionBundle>();

    public ConfigImportExportDialog(final Frame parent, final ResourceBundle resources,
            final String title,
            final Object[] contents,
            final ExtJTree configTree)
    {

        super(parent, resources, title, contents, configTree);
        this.checkBoxEnabled = true;
        this.addItemsUsed = false;
        this.addItemsCheckBox = new ExtJCheckBox();
        this.addItemsCheckBox.setSelected(this.addItemsUsed);
        this.addItemsCheckBox.setTextFromBundle(resourceBundle, "Add_Items_Used");
        this.addItemsCheckBox.setHorizontalAlignment(SwingConstants.LEFT);
        this.addItemsCheckBox.setAlignmentX(Component.LEFT_ALIGNMENT);
        this.addItemsCheckBox.addItemListener(this);
        // Places the checkbox beneath the tree in the tree panel's BorderLayout.
        this.treePanel.add(this.addItemsCheckBox, BorderLayout.SOUTH);

        // Registers with the tree so that leaf toggles it fires reach propertyChange.
        configTree.addPropertyChangeListener(this);

    }

    /**
     * Constructor for ConfigImportExportDialog.
     * @param parent
     * @param resources
     * @param title
     * @param contents
     * @param configTree
     * @param importMode (for import)
     */
    public ConfigImportExportDialog(final Frame parent, final ResourceBundle resources,
            final String title,
            final Object[] contents,
            final ExtJTree configTree,
            final int importMode) {
        this(parent, resources, title, contents, configTree);
        this.importMode = importMode;
    }

    public ConfigImportExportDialog(final Frame parent, final ResourceBundle resources,
            final String title,
            final Object[] contents,
            final ExtJTree configTree,
            final int importMode,
            final boolean addItemsCheckBoxEnabled) {
        this(parent, resources, title, contents, configTree, importMode);
        this.checkBoxEnabled = addItemsCheckBoxEnabled;
        // Keeps the checkbox's enabled state in line with the flag; with false the user cannot
        // change the edit mode through it.
        this.addItemsCheckBox.setEnabled(addItemsCheckBoxEnabled);
    }

    @Override
    public int getFieldData()
    {
        return this.result2;
    }

    /**
     * Applies the state of the checkbox to the config tree.
     * @see java.awt.event.ItemListener#itemStateChanged(java.awt.event.ItemEvent)
     */
    @Override
	public void itemStateChanged(final ItemEvent ie)
    {
        // Only events from the add-items checkbox are handled. Checking it calls
        // applyEditMode(true, true) and unchecking it calls applyEditMode(false, true); a tree
        // that is not a ConfigItemsTree is only repainted.
        if (ie.getItemSelectable() == this.addItemsCheckBox) {
            if (ie.getStateChange() == ItemEvent.SELECTED) {
                //adjust for checked
                if (this.tree instanceof ConfigItemsTree) {
                    ((ConfigItemsTree) this.tree).applyEditMode(true, true);
                }
            } else
                if (ie.getStateChange() == ItemEvent.DESELECTED) {
                    if (this.tree instanceof ConfigItemsTree) {
                        ((ConfigItemsTree) this.tree).applyEditMode(false, true);
                    }
                }
            // Repaints so the tree shows the changed edit mode.
            this.tree.repaint();
        }

    }

    @Override
    public void onOk(final ActionEvent e)
    {
        this.result2 = 1;

        dispose();
    }

    /*
     * (non-Javadoc)
     * @see
     * java.beans.PropertyChangeListener#propertyChange(java.beans.PropertyChangeEvent
     * evt)
     */
    @Override
	public void propertyChange(final PropertyChangeEvent evt)
    {
        // The event's new value is the toggled tree node, whose user object must be a
        // ConfigItemsTree.NodeData; other property names are ignored.
        if (evt.getPropertyName().equals("configTreeLeafToggled")) {

            ConfigItemsTree.NodeData data = (ConfigItemsTree.NodeData) ((DefaultMutableTreeNode) evt.getNewValue()).getUserObject();

            Object ct = data.getObject();

            // Only checking a solution bundle is examined; unchecking never warns.
            if ((ct instanceof SolutionBundle) && data.isChecked()) {
                SolutionBundle cb = (SolutionBundle) ct;

                // A bundle with patched collections returns before it is recorded, so it is
                // skipped on every toggle.
                if (cb.hasPatchedCollections())
                    return;

                if (!this.warnedBundles.contains(cb)) {
                    // The warning appears only when the bundle references items outside itself in
                    // the tree and the code runs as an application; this cast assumes the tree is
                    // a ConfigItemsTree.
                    if (((ConfigItemsTree) this.tree).referencesItemsOutside(cb, (DefaultMutableTreeNode) null) && Util.isApplication()) {

                        MessageDialog.showMessage(
                                resourceBundle,
                                "solution_not_ri_warning",
                                new Object[] { cb.getName() },
                                "solution_not_ri_title",
                                2);

                    }

                    // The bundle is recorded even when no warning was shown, so it is examined
                    // once per dialog: checking, unchecking and rechecking it does not test its
                    // references again.
                    this.warnedBundles.add(cb);
                }

            }

        }
    }

}
