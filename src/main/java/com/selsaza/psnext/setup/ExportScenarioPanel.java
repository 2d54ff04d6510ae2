/*
 * Lists the sandbox's XML export scenarios and lets the user create, edit, view, copy and delete
 * them, opening XMLExportDlg for new, edit and view. The action listeners are attached in
 * addNotify and change the shared NamedItemList in place, then update listModel and set the
 * inherited loaded flag. Edit and Delete also record the scenario in cache, with false for an edit
 * and true for a deletion. onApply and onDiscard pass that cache to the sandbox. The first
 * buildMenus call triggers a single refresh that reloads scenarios from the sandbox.
 */
package com.selsaza.psnext.setup;

import com.selsaza.psnext.framework.ItemListPanel;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.help.HelpEditInfo;
import com.selsaza.psnext.importexport.ExportScenario;
import com.selsaza.psnext.importexport.XMLExportDlg;
import com.selsaza.psnext.util.ExtAction;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.MessageDialog;
import com.selsaza.psnext.util.NamedItem;
import com.selsaza.psnext.util.NamedItemList;
import com.selsaza.psnext.util.SerializableReferenceProvider;
import com.selsaza.psnext.util.SolutionListCellRenderer;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.HashMap;
import java.util.ResourceBundle;

public class ExportScenarioPanel extends ItemListPanelSetupAdapter implements ActionListener {
    private static final long serialVersionUID = 1L;

    public static ResourceBundle resourceBundle = ExtResourceBundle.forBaseName("setup.ExportScenarioPanel");
    private static final HelpEditInfo helpInfo = new HelpEditInfo(resourceBundle, "XML_Export_Scenarios");
    /**
     * Taken from the same HelpEditInfo that getHelpInfo returns and toString prints, so all three
     * show the same title.
     */
    public static final String helpName = helpInfo.title;

    /**
     * Constructor.
     */
    public ExportScenarioPanel(Sandbox sandbox, SetupComponent setupComponent, String moduleName) {
        // The sandbox's scenario list becomes the inherited nodeList, which getItems casts back to
        // NamedItemList, so the panel edits that list directly.
        super(setupComponent, sandbox.getExportScenarios(), moduleName);
        setName("listExportScenario");
        newAction.setPrimaryText("tbactionSystemNewXMLExportScenario");
        sandbox.loadExportScenarios(); // ensure we have this data
        // The sandbox field has no initializer, so it stays null until this assignment after
        // super; anything run inside the superclass constructor cannot use it.
        this.sandbox = sandbox;
        selectItem("fldXMLExportScenarios.Items");

        // setup different cell renderer
        getList().setCellRenderer(new SolutionListCellRenderer());
    }

    /**
     * Attaches the listeners of the New, Edit, View, Copy and Delete actions.
     */
    @Override
    public void addNotify() {
        super.addNotify();
        // A new listener object is created on every addNotify, replacing any listener from an
        // earlier attach.
        getNewAction().setListener(new NewListener());
        getEditAction().setListener(new EditListener(false));
        // The Inspect (View) action reuses EditListener in view mode, so the dialog opens in mode
        // 2 and accepting it leaves the list untouched.
        getInspectAction().setListener(new EditListener(true));
        getCopyAction().setListener(new CopyListener());
        getDeleteAction().setListener(new DeleteListener());
    }

    class DeleteListener extends ItemListPanel.ItemListWithSelectionActionListner {
        @Override
        public void actionPerformed(ActionEvent evt) {
            Object selItem = getList().getSelectedValue();
            if (selItem != null) {
                // A scenario the sandbox reports as referenced is kept, and the user gets a
                // message instead.
                if (!sandbox.isReferenced(selItem)) {// is this scenario referenced?
                    getItems().remove(selItem);
                    listModel.update();
                    loaded = true;

                    // update the cache
                    if (cache == null)
                        cache = new HashMap<SerializableReferenceProvider, Boolean>();
                    // The entry true marks the item as deleted for applyItemChanges; the cast
                    // requires list items to implement SerializableReferenceProvider.
                    cache.put((SerializableReferenceProvider) selItem, true);

                } else
                    MessageDialog.showMessage(SolutionSetup.resources,
                            "Can_t_delete_ref_item", "Ref_by_solution", 0);
            }
        }
    }

    /**
     * Return the help info.
     */
    @Override
    public HelpEditInfo getHelpInfo() {
        return helpInfo;
    }

    @Override
    public String toString() {
        return helpInfo.title;
    }

    @Override
    public void buildMenus() {
        // refreshPending starts true, so only the first menu build reloads data from the sandbox;
        // later builds only rebuild menus.
        if (refreshPending) {
            refresh();
            refreshPending = false;
        }
        super.buildMenus();
    }

    /**
     * Refresh changes from the sandbox and repaint.
     */
    @Override
    public void refresh() {
        // The sandbox list is reloaded before reloadModel so the model is rebuilt from fresh data.
        sandbox.reloadExportScenarios();
        reloadModel();
    }

    private boolean refreshPending = true;

    public Sandbox sandbox;

    @Override
    public String getTitle() {
        return resourceBundle.getString("Export_Scenario_Data");
    }

    public NamedItemList getItems() {
        return (NamedItemList) nodeList;
    }

    /**
     * Save changes to in-memory sandbox. At this point we haven't required
     * a flush of changes to the middle tier, it's just a change in the
     * in memory sandbox
     */
    @Override
    public void onApply() throws Throwable {
        sandbox.applyItemChanges(ExportScenario.class, cache);
        // The event fires after both updates, so listeners see the applied scenarios.
        sandbox.updateExportScenarios(true);
        sandbox.fireSandboxChanged();
    }

    /**
     * Save changes to both sandbox and  middle tier.
     */
    @Override
    public void onFinish() throws Throwable {
        // flush runs every time, but commit runs only when the panel reports changes.
        sandbox.flush(false);
        if (hasChanges()) {
            sandbox.commit(false, true);
        }
        reloadModel();
    }

    /**
     * Remove all temporary changes made in memory and to middle tier.
     */
    @Override
    public void onRemove() throws Throwable {
        if (!sandbox.commit(true, true)) {
            // When commit reports failure, the status DB state is set to 2, and the scenarios are
            // still reloaded afterwards.
            sandbox.getStatus().setDBstate(2);
        }
        sandbox.reloadExportScenarios();
        reloadModel();
    }

    /**
     * Discard all temporary changes from sandbox to NamedItemList.
     */
    @Override
    public void onDiscard() throws Throwable {
        // Uses the same cache call as onApply but updates scenarios with false and fires no
        // sandbox event.
        sandbox.applyItemChanges(ExportScenario.class, cache);
        sandbox.updateExportScenarios(false);
    }

    /**
     * Used by Edit and View buttons.
     */
    class EditListener extends ItemListPanel.ItemListActionListner {
        /**
         * True means view, which selects dialog mode 2 and suppresses the list and cache updates;
         * false means edit, which uses mode 0.
         */
        private boolean editMode;

        // Constructor. True for View, false for Edit.
        public EditListener(boolean editMode) {
            this.editMode = editMode;
        }

        @Override
        public void actionPerformed(ActionEvent evt) {
            Object selItem = getList().getSelectedValue();
            if (selItem != null) {
                ExportScenario scenario = (ExportScenario) selItem;
                XMLExportDlg dlg = new XMLExportDlg(sandbox, scenario,
                        editMode ? 2 : 0);
                dlg.show();

                // record was edited
                if (dlg.getFieldData() && !editMode) {
                    getItems().remove(scenario); // remove the old name
                    getItems().insertSorted(scenario);
                    listModel.update();
                    loaded = true;

                    // update the cache
                    if (cache == null)
                        cache = new HashMap<SerializableReferenceProvider, Boolean>();
                    cache.put(scenario, false);
                }
            }
        }

        @Override
        public void applyEnabled(ExtAction action) {
            // Needs a selection; view stays enabled on a read-only panel while edit does not.
            action.setEnabled(((NamedItem) getList().getSelectedValue()) != null && (editMode || !isReadOnly()));
        }
    }

    /**
     * Used by the New button.
     */
    class NewListener extends ItemListPanel.ItemListActionListner {
        @Override
        public void actionPerformed(ActionEvent evt) {
            // The base name is localized and made unique within the list; the scenario is only
            // inserted if the dialog is accepted, and it gets no cache entry.
            ExportScenario scenario = ExportScenario.createProjectScenario(sandbox, getItems().makeUniqueName(
                    resourceBundle.getString("Scenario")));
            XMLExportDlg dlg = new XMLExportDlg(sandbox, scenario, 0);
            dlg.show();

            // new record accepted
            if (dlg.getFieldData()) {
                getItems().insertSorted(scenario);
                listModel.update();
                loaded = true;
            }
        }
    }

    /**
     * Used by the Copy button.
     */
    class CopyListener extends ItemListPanel.ItemListWithSelectionActionListner {
        @Override
        public void actionPerformed(ActionEvent evt) {
            ExportScenario scenario = (ExportScenario) getList().getSelectedValue();
            if (scenario != null) {
                // A copy is inserted at once with no dialog and no cache entry.
                ExportScenario copyScenario = (ExportScenario) scenario.clone();

                copyScenario.setName(getItems().makeUniqueName(scenario.getName() + resourceBundle.getString("Copy")));
                // The internal id of -1 and the reset localizable-string ids mean the clone does
                // not carry the original's identifiers.
                copyScenario.setInternalId(-1L);
                copyScenario.getLocalizableString().resetIds();

                getItems().insertSorted(copyScenario);
                listModel.update();
                loaded = true;
            }
        }
    }

}
