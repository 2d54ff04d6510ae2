/*
 * Lists the sandbox's style sheets in a setup panel and lets the user create, edit, inspect, copy
 * and delete them. The list comes from the sandbox at construction, and addNotify gives the New,
 * Edit, Inspect, Copy and Delete actions their listeners. Edits and deletions are recorded in the
 * inherited cache map, with false for an edited item and true for a deleted one. onApply and
 * onDiscard both hand that map to the sandbox and then end the edit, keeping it or not. onRemove
 * takes a sandbox lock that onFinish releases.
 */
package com.selsaza.psnext.setup;

import com.selsaza.psnext.framework.ItemListPanel;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.framework.StyleSheet;
import com.selsaza.psnext.framework.StyleSheetEditDlg;
import com.selsaza.psnext.help.HelpEditInfo;
import com.selsaza.psnext.util.ExtAction;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.MessageDialog;
import com.selsaza.psnext.util.NamedItemList;
import com.selsaza.psnext.util.SerializableReferenceProvider;
import com.selsaza.psnext.util.SolutionListCellRenderer;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.HashMap;
import java.util.ResourceBundle;

/**
 * Style sheet panel of the setup item tree
 */
public class StyleSheetPanel extends ItemListPanelSetupAdapter implements ActionListener {
    /**
     * Set by onRemove after it takes the sandbox lock and cleared by onFinish when it releases it,
     * so onFinish only unlocks when this panel took the lock.
     */
    private boolean locked;
    public static ResourceBundle bundle10 = ExtResourceBundle.forBaseName("setup.StyleSheetPanel");
    private static final HelpEditInfo helpInfo =
            new HelpEditInfo(bundle10, "StyleSheetPanel");
    public static final String title = helpInfo.title;

    public Sandbox sandbox;

    /**
     * Create the underlying StyleSheet panel
     *
     * @param sb    Sandbox
     * @param setup Parent setup component
     * @param name  Type of panel
     */
    public StyleSheetPanel(Sandbox sb, SetupComponent setup, String name) {
        // The panel lists exactly the style sheets the sandbox returns here.
        super(setup, sb.getStyleSheets(), name);
        setName("listStyleSheet");
        this.displayUnitItem.setValue(null);
        this.sandbox = sb;
        // The panel starts with no item selected.
        selectItem((String) null);
        getList().setCellRenderer(new SolutionListCellRenderer());
    }

    @Override
    public HelpEditInfo getHelpInfo() {
        return helpInfo;
    }

    @Override
    public String toString() {
        return helpInfo.title;
    }

    /** True while this panel holds the style sheets lock (taken by onRemove, released by onFinish). */
    public boolean isLocked() {
        return locked;
    }

    /**
     * Delete facility
     */
    @Override
    public void onRemove() throws Throwable {
        // Takes the lock with the same key that onFinish later unlocks, records that it holds it,
        // then reloads the list.
        sandbox.lock(562949953421312L, true);
        locked = true;
        reloadModel();
    }

    /**
     * Apply facility
     */
    @Override
    public void onApply() throws Throwable {
        // The cache is null until the first edit or delete creates it, and it is passed on as it
        // stands.
        this.sandbox.applyChanges(StyleSheet.class, this.cache);
        // Ends the edit with true here, while onDiscard hands over the same cache and then passes
        // false.
        sandbox.endEdit(true);
        sandbox.notifyChanged();
    }

    /**
     * Finish facility
     */
    @Override
    public void onFinish() throws Throwable {
        // Editing is switched off first, then the lock is released if held, and only then is the
        // list reloaded.
        sandbox.setEditing(false);
        // Finishing without an earlier removal leaves the lock alone.
        if (this.isLocked()) {
            sandbox.unlock(562949953421312L);
            locked = false;
        }
        reloadModel();
    }

    /**
     * Discard facility
     */
    @Override
    public void onDiscard() throws Throwable {
        sandbox.applyChanges(StyleSheet.class, this.cache);
        sandbox.endEdit(false);
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public void refresh() {
        // The sandbox reloads its style sheets first, so reloadModel rebuilds the list from the
        // reloaded data.
        sandbox.reloadStyleSheets();
        reloadModel();
    }

    public NamedItemList getItemList() {
        return (NamedItemList) nodeList;
    }

    @Override
    public void addNotify() {
        super.addNotify();

        // Runs each time the panel joins a component hierarchy and gives every action a new
        // listener; Edit and Inspect share one listener class and differ only in the read-only
        // flag.
        getNewAction().setListener(new NewListener());
        getEditAction().setListener(new EditListener(false));
        getInspectAction().setListener(new EditListener(true));
        getCopyAction().setListener(new CopyListener());
        getDeleteAction().setListener(new DeleteListener());
    }

    /**
     * Opens the selected style sheet in the edit dialog, read-only when used for Inspect.
     */
    class EditListener extends ItemListPanel.ItemListActionListner {
        private boolean readOnly;

        public EditListener(boolean readonly) {
            this.readOnly = readonly;
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            StyleSheet ri = (StyleSheet) getList().getSelectedValue();
            if (ri != null) {
                StyleSheetEditDlg dlg = new
                        StyleSheetEditDlg(sandbox, ri, getItemList(), readOnly);
                dlg.show();
                // Only a confirmed dialog in edit mode changes anything: the item is removed and
                // reinserted so it moves to its sorted place if its name changed, and it goes into
                // the cache with false, marking an edit rather than a deletion.
                if (dlg.getFieldData() && !readOnly) {
                    getItemList().remove(ri);
                    getItemList().insertSorted(ri);
                    listModel.update();
                    loaded = true;
                    if (cache == null) cache = new HashMap();
                    cache.put(ri, false);
                }
            }
        }

        @Override
        public void applyEnabled(ExtAction aca) {
            // Inspect is enabled whenever an item is selected; Edit also needs the panel itself
            // not to be read-only.
            aca.setEnabled(getList().getSelectedValue() != null
                    && (readOnly || !isReadOnly()));
        }
    }

    class NewListener extends ItemListPanel.ItemListActionListner {

        @Override
        public void actionPerformed(ActionEvent e) {
            // The new style sheet gets a name made unique within the list from the localized
            // "Style" text, and it joins the list only if the dialog is confirmed.
            StyleSheet ri = StyleSheet.create(sandbox,
                    getItemList().makeUniqueName(bundle10.getString("Style")));
            StyleSheetEditDlg dlg = new
                    StyleSheetEditDlg(sandbox, ri, getItemList(), false);
            dlg.show();
            if (dlg.getFieldData()) {
                getItemList().insertSorted(ri);
                listModel.update();
                loaded = true;
            }
        }
    }

    class CopyListener extends ItemListPanel.ItemListWithSelectionActionListner {

        @Override
        public void actionPerformed(ActionEvent e) {
            StyleSheet ref = (StyleSheet) getList().getSelectedValue();
            if (ref != null) {
                // The copy gets a unique name built from the source name and has its localizable
                // string reset, then goes straight into the sorted list without a dialog.
                StyleSheet ri = (StyleSheet) ref.clone();
                ri.setName(getItemList().makeUniqueName(ref.getName()));
                ri.getLocalizableString().reset();
                getItemList().insertSorted(ri);
                listModel.update();
                loaded = true;
            }
        }
    }

    class DeleteListener extends ItemListPanel.ItemListWithSelectionActionListner {
        @Override
        public void actionPerformed(ActionEvent e) {
            Object ri = getList().getSelectedValue();
            if (ri != null) {
                // referenced by any solution?
                if (!sandbox.isReferenced(ri)) {
                    getItemList().remove(ri);
                    listModel.update();
                    loaded = true;
                    if (cache == null) cache = new HashMap();
                    cache.put((SerializableReferenceProvider) ri, true);
                } else {
                    // show warning message
                    MessageDialog.showMessage(SolutionSetup.resources,
                            "Can_t_delete_ref_item",
                            "Ref_by_solution",
                            0);
                }
            }
        }
    }

}
