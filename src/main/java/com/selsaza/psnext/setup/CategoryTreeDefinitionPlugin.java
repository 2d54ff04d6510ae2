/*
 * Lets a user edit a tree of categories in a grid inside a setup screen, while subclasses supply
 * the root category, column model, field list provider, save logic and edit permission. The
 * constructor builds the grid on a data model over getCategory(), lays it out, creates eleven
 * actions and enters edit mode with the loading flag set, so each command's applyEnabled reports
 * its action disabled until that flag is cleared. addNotify and removeNotify attach and detach one
 * command listener per action. buildMenus places the actions on the setup component's shared bars
 * and registers grid and message listeners, which updateActions removes again. Edits mark the
 * plugin modified through onEdited, and onApply validates names before the subclass's applyChanges
 * and onFinish run.
 */
package com.selsaza.psnext.setup;

import com.selsaza.psnext.actions.PasteSpecialAction;
import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.fieldengine.DefaultFieldListProvider;
import com.selsaza.psnext.fieldengine.FieldDataProvider;
import com.selsaza.psnext.framework.BasicHierarchicalCategory;
import com.selsaza.psnext.framework.CategoryGrid;
import com.selsaza.psnext.framework.CategoryGridDataModel;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.framework.SetupGridColumnModel;
import com.selsaza.psnext.images.ImageUtil;
import com.selsaza.psnext.spreadsheet.GridDataEvent;
import com.selsaza.psnext.spreadsheet.GridDataListener;
import com.selsaza.psnext.util.ErrorProcessing;
import com.selsaza.psnext.util.ExtAction;
import com.selsaza.psnext.util.ExtActionList;
import com.selsaza.psnext.util.ExtActionListener;
import com.selsaza.psnext.util.ExtActionListenerAdapter;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.ExtJMenu;
import com.selsaza.psnext.util.ExtJToolBar;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.LinkedNodeList;
import com.selsaza.psnext.util.MessageDialog;
import com.selsaza.psnext.util.MessageListener;
import com.selsaza.psnext.util.Util;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.datatransfer.DataFlavor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.JMenuBar;
import javax.swing.JPanel;
import javax.swing.border.Border;

/**
 * Setup plugin for editing a category tree.
 */
public abstract class CategoryTreeDefinitionPlugin extends JPanel implements ActionListener, GridDataListener, SetupPlugin,
        MessageListener {
    /**
     * Shared by every action constructor below and by validateNames, so its keys must cover all
     * action names and the blank-name message.
     */
    public static ResourceBundle resourceBundle = ExtResourceBundle
            .forBaseName("setup.CategoryTreeDefinitionPlugin");
    /**
     * Within this class it is written only by onEdited, and every call here passes true;
     * hasChanges returns it as is.
     */
    public boolean modified;

    /**
     * Reached from the constructor through createGrid and getCategory before a subclass's own
     * field initializers have run, so an implementation cannot rely on its subclass fields at that
     * point.
     */
    public abstract BasicHierarchicalCategory createRootCategory();

    /**
     * Called twice in createGrid, once for the data model and once for the grid, and again for
     * each message 34 in onMessage; whether those calls share one model is up to the
     * implementation.
     */
    public abstract SetupGridColumnModel createColumnModel();

    /**
     * Called once, from createGrid during construction, to give the grid its field list provider.
     */
    public abstract DefaultFieldListProvider createFieldListProvider();

    /**
     * There is no caching: with no explicit category, every call invokes createRootCategory again,
     * and the constructor, enterEditMode and validateNames each call this more than once.
     * explicitCategory starts null, so the first call during construction always goes to
     * createRootCategory.
     */
    public BasicHierarchicalCategory getCategory() {
        if (explicitCategory != null) {
            return explicitCategory;
        }
        return createRootCategory();
    }

    public BasicHierarchicalCategory getExplicitCategory() {
        return explicitCategory;
    }

    /**
     * Once set, getCategory, refreshCategory and enterEditMode use this tree instead of the root;
     * the grid's data model only picks it up at the next enterEditMode, which calls
     * setRootCategory.
     */
    public void setExplicitCategory(BasicHierarchicalCategory explicitCategory) {
        this.explicitCategory = explicitCategory;
    }

    /**
     * The three-argument constructor assigns this after this(...) returns. The initializer runs
     * inside the delegated constructor, so it cannot overwrite the key. With the two-argument
     * constructor, getKey returns null.
     */
    private String pluginKey = null;

    @Override
    public String getKey() {
        return this.pluginKey;
    }

    /**
     * After layoutComponents, menuBar and toolBar are the setup component's shared bars, so this
     * strips every child from them, not only this plugin's items. The list is uninstalled before
     * it is emptied; the action fields keep their objects.
     */
    @Override
    public void onCreate() {
        // Remove controls from main frame toolbar and menu
        Util.removeAllChildren(menuBar);
        Util.removeAllChildren(toolBar);
        actionList.uninstall();
        actionList.removeAll();
    }

    /**
     * Constructor
     */
    public CategoryTreeDefinitionPlugin(Sandbox sandbox, SetupComponent setupComponent,
            String key) {
        // Grid, layout and action setup all happen inside this delegated call, so pluginKey is
        // still null while those steps run.
        this(sandbox, setupComponent);
        pluginKey = key;
    }

    /**
     * Constructor
     */
    public CategoryTreeDefinitionPlugin(Sandbox sandbox, SetupComponent setupComponent) {
        // Stored first because layoutComponents reads the setup component's bars and the insert,
        // indent and outdent actions pass it to their constructors.
        setSetupComponent(setupComponent);
        setSandbox(sandbox);
        // Must exist before createGrid, which hands it to the data model; onApply later clears
        // this same list.
        setNodeList(new LinkedNodeList());

        // layout
        try {
            // create grid and model
            createGrid();
            // Order matters: layoutComponents puts the grid made above into the grid panel, and
            // createActions must run before addNotify attaches listeners to the action fields.
            layoutComponents();
            createActions();

            // Sets the loading flag, so enterEditMode below turns the grid's edit mode off.
            setChanged(true);
            enterEditMode();
        } catch (Exception e) {
            // The exception is reported and swallowed, so the object is still constructed. Any
            // steps after the failing one never ran; for example, the action fields stay null if
            // createGrid or layoutComponents threw.
            ErrorProcessing
                    .reportError(e, "Initialization error in CategoryTreeDefinitionPlugin");
        }
    }

    /**
     * This panel is created with the field, so it exists before createGrid passes it to the grid
     * and before setupGridPanel lays it out.
     */
    public Container getGridPanel() {
        return gridPanel;
    }

    public CategoryGrid getGrid() {
        return getGridView();
    }

    /**
     * grid is assigned only in createGrid; before that, this returns null.
     */
    public CategoryGrid getGridView() {
        return grid;
    }

    /**
     * SetupComponent.
     * 
     * @return SetupComponent
     */
    public SetupComponent getSetupComponent() {
        return setupComponent;
    }

    public void setSetupComponent(SetupComponent setupComponent) {
        this.setupComponent = setupComponent;
    }

    /**
     * The categories can be changed only out of loading, which the setup component ends before
     * edit mode starts and sets again when edit mode ends.
     */
    @Override
    public boolean isReadOnly() {
        // Each command's applyEnabled and the grid's edit mode in enterEditMode are derived from
        // this value.
        return loading;
    }

    /**
     * Used by every command's applyEnabled, including copy and select all, which do not change the
     * tree.
     */
    public boolean canModifyGrid() {
        return !isReadOnly();
    }

    /**
     * The argument is stored as the loading flag, not the modified flag: true makes isReadOnly
     * return true, and false lets the commands enable their actions. hasChanges is unaffected.
     */
    @Override
    public void setChanged(boolean loading) {
        this.loading = loading;
    }

    /**
     * @return boolean
     */
    @Override
    public boolean hasChanges() {
        // Reports the modified field that onEdited writes.
        return modified;
    }

    /**
     * Sets the modified flag.
     * 
     * @param edited boolean
     */
    @Override
    public void onEdited(boolean edited) {
        // The flag records the value passed in; hasChanges reports it and nothing here clears it
        // after apply. The setup component's Save follows it.
        modified = edited;
        // The setup component is told only after the flag is stored, so any hasChanges call it
        // makes already sees the new value.
        setupComponent.dataChanged();
    }

    /**
     * Sandbox.
     * 
     * @return Sandbox
     */
    public Sandbox getSandbox() {
        return sandbox;
    }

    /**
     * Set sandbox.
     * 
     * @param newSandbox Sandbox
     */
    public void setSandbox(Sandbox newSandbox) {
        // The grid and data model keep the sandbox they were given in createGrid. updateActions
        // unregisters the message listener from whichever sandbox is current at that time.
        sandbox = newSandbox;
    }

    /**
     * Action list holding all actions of this plugin.
     * 
     * @return action list
     */
    public ExtActionList getActionList() {
        return actionList;
    }

    public void setActionList(ExtActionList actionList) {
        this.actionList = actionList;
    }

    public LinkedNodeList getNodeList() {
        return nodeList;
    }

    public void setNodeList(LinkedNodeList nodeList) {
        this.nodeList = nodeList;
    }

    /**
     * Create grid and model.
     */
    public void createGrid() {
        // create data model first
        CategoryGridDataModel dataModel = new CategoryGridDataModel(getCategory(), getNodeList(),
                getSandbox(), createColumnModel());

        grid = new CategoryGrid(getSandbox(), getGridPanel(), dataModel,
                createColumnModel(),
                createFieldListProvider());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void actionPerformed(ActionEvent event) {
    }

    // ==========================================
    // Actions
    // ==========================================

    public void createActions() {
        // A fresh list replaces any earlier one; each addAction result is kept in a field so that
        // addNotify, removeNotify and buildMenus can reach it.
        setActionList(new ExtActionList());

        // Setup actions
        cutAction = actionList.addAction(new CutAction());
        copyAction = actionList.addAction(new CopyAction());
        pasteAction = actionList.addAction(new PasteAction());
        pasteSpecialAction = actionList.addAction(new PasteSpecialAction());
        insertBeforeAction = actionList.addAction(new InsertBeforeAction());
        insertAfterAction = actionList.addAction(new InsertAfterAction());
        clearAction = actionList.addAction(new ClearAction());
        selectAllAction = actionList.addAction(new SelectAllAction());
        deleteAction = actionList.addAction(new DeleteAction());
        outdentAction = actionList.addAction(new OutdentAction());
        indentAction = actionList.addAction(new IndentAction());
    }

    /**
     * Initialize the component's layout and construct all necessary components.
     */
    public void layoutComponents() throws Exception {
        // Gives only an initial size; once this panel sits in a parent with a layout manager, that
        // layout decides the size.
        setSize(700, 400);

        // outer layout is border
        setLayout(layout);

        // setup
        setupBorder();

        // setup components
        toolBar = setupComponent.getToolBar();
        // Both bar fields are replaced by the setup component's shared bars, dropping the
        // instances made by the field initializers. From here on, onCreate, buildMenus and both
        // edit-mode methods work on the shared bars.
        menuBar = setupComponent.getMenuBar();
        // Needs the grid from createGrid, which the constructor runs first.
        setupGridPanel();
        add(getGridPanel(), BorderLayout.CENTER);
    }

    /**
     * Set border for layout.
     */
    public void setupBorder() {
        // Empty 12-pixel margin on every side.
        border = BorderFactory.createEmptyBorder(12, 12, 12, 12);
        setBorder(border);
    }

    /**
     * Setup grid panel.
     */
    public void setupGridPanel() {
        // The grid fills this panel's centre, and layoutComponents puts this panel in the plugin's
        // centre.
        getGridPanel().setLayout(new BorderLayout());
        getGridPanel().add(grid, BorderLayout.CENTER);
    }

    /**
     * Runs each time the panel joins a displayable hierarchy. Each run creates and stores a fresh
     * command per action, so removeNotify can detach that same instance. It needs the action
     * fields from createActions.
     */
    @Override
    public void addNotify() {
        super.addNotify();
        // setup actions
        cutCommand = new CutCommand();
        cutAction.addListener(cutCommand);
        copyCommand = new CopyCommand();
        copyAction.addListener(copyCommand);
        pasteCommand = new PasteCommand();
        pasteAction.addListener(pasteCommand);
        // Paste special differs from paste only in actionPerformed, so its action is enabled by
        // the same rule.
        pasteSpecialCommand = new PasteSpecialCommand();
        pasteSpecialAction.addListener(pasteSpecialCommand);
        insertBeforeCommand = new InsertBeforeCommand();
        insertBeforeAction.addListener(insertBeforeCommand);
        insertAfterCommand = new InsertAfterCommand();
        insertAfterAction.addListener(insertAfterCommand);
        clearCommand = new ClearCommand();
        clearAction.addListener(clearCommand);
        deleteCommand = new DeleteCommand();
        deleteAction.addListener(deleteCommand);
        selectAllCommand = new SelectAllCommand();
        selectAllAction.addListener(selectAllCommand);
        indentCommand = new IndentCommand();
        indentAction.addListener(indentCommand);
        outdentCommand = new OutdentCommand();
        outdentAction.addListener(outdentCommand);
    }

    /**
     * Detaches exactly the instances stored by the latest addNotify; the fields still hold them
     * until the next addNotify overwrites them.
     */
    @Override
    public void removeNotify() {
        super.removeNotify();
        // remove action listeners
        cutAction.removeListener(cutCommand);
        copyAction.removeListener(copyCommand);
        pasteAction.removeListener(pasteCommand);
        pasteSpecialAction.removeListener(pasteSpecialCommand);
        insertBeforeAction.removeListener(insertBeforeCommand);
        insertAfterAction.removeListener(insertAfterCommand);
        clearAction.removeListener(clearCommand);
        deleteAction.removeListener(deleteCommand);
        selectAllAction.removeListener(selectAllCommand);
        indentAction.removeListener(indentCommand);
        outdentAction.removeListener(outdentCommand);
    }

    // ==========================================
    // Command handling and callback
    // ==========================================

    /**
     * Message handler.
     */
    @Override
    public void onMessage(Object message, int messageId) {
        // Only message id 34 is acted on; every other id is ignored, and the message object is
        // never read.
        switch (messageId) {
        case 34:
            // refresh the field provider in the column model
            createColumnModel().resolve(getSandbox());
            break;
        default:
            break;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void enterEditMode() {
        // Loading is set true in the constructor and by the setup component when edit mode ends;
        // while it is set every command's applyEnabled turns its action off and the grid takes no
        // typing.
        getCategory().setModified(false);
        // Edit mode follows the loading flag: right after construction it is off, and it is on
        // only if setChanged(false) ran before this call.
        getGridView().setEditMode(!isReadOnly());
        // All four bounds are -1, the form every full refresh in this class uses.
        getGridView().refreshCells(-1, -1, -1, -1);

        // show the category being edited: the working copy a subclass loaded (onRemove), else the root
        getGridView().getDataModel().setRootCategory(getCategory());
        // Only marks the shared tool bar for relayout; the layout itself happens at a later
        // validate.
        toolBar.invalidate();

        SetupComponent.showEditModeMessage(this.toString());
        // Permission comes from the subclass's canEdit, independent of the loading flag.
        setupComponent.setAllowEdit(canEdit());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void exitEditMode() {
        // Mirrors enterEditMode, but forces edit mode off whatever the loading flag says and
        // leaves the data model's root category unchanged.
        getCategory().setModified(false);
        getGridView().setEditMode(false);
        getGridView().refreshCells(-1, -1, -1, -1);
        toolBar.invalidate();

        SetupComponent.showReadOnlyMessage(this.toString());
    }

    // ///////////////////////////////////////////
    // EDITING
    // ///////////////////////////////////////////

    public boolean acceptsCategory(BasicHierarchicalCategory category) {
        // Accepts every category by default. Only IndentCommand consults it, so an override can
        // keep categories from being indented but not from being outdented.
        return true;
    }

    // ///////////////////////////////////////////
    // DATA PERSISTENCE
    // ///////////////////////////////////////////

    @Override
    public void onApply() throws Throwable {
        // validateNames never returns false: it returns true or throws SaveCancelException. A
        // blank name therefore leaves onApply here and skips the reset below; an exception from
        // applyChanges or onFinish skips it too.
        if (validateNames()) {
            applyChanges();
            onFinish();
        }
        // whether we apply or not, reset the tree
        getNodeList().clear();
        getSandbox().refreshData(true);
    }

    /**
     * Runs the same validation and applyChanges as onApply, but without onFinish, without clearing
     * the node list and without refreshing the sandbox. A blank name throws SaveCancelException
     * out of here as well.
     */
    @Override
    public void onDiscard() throws Throwable {
        if (validateNames()) {
            applyChanges();
            // applyChanges gives the grid the saved tree, whose rows may stand in another order
            getGridView().refreshCells(-1, -1, -1, -1);
        }
    }

    /**
     * Called by onApply after applyChanges returns; onDiscard never calls it.
     */
    @Override
    public abstract void onFinish() throws Throwable;

    /**
     * Called by onApply and onDiscard once names validate; any Throwable it raises propagates to
     * their caller.
     */
    public abstract void applyChanges() throws Throwable;

    /**
     * Only the panel is repainted; grid cells are not refreshed here.
     */
    @Override
    public void refresh() {
        refreshCategory();
        repaint();
    }

    /**
     * Does nothing without an explicit category, so a root from createRootCategory is never
     * reloaded.
     */
    public void refreshCategory() {
        if (explicitCategory != null) {
            explicitCategory.reload();
        }
    }

    /**
     * The root's name is read without a null check, unlike the children's, so a null root name
     * throws NullPointerException instead of showing the dialog.
     */
    public boolean validateNames() {
        // no blank names
        if (getCategory().getName().length() == 0) {
            MessageDialog.showError(resourceBundle,
                    "Blank_names_are_not_allowed_");
            // Validation stops at the first blank name, shows the dialog and cancels the save by
            // exception.
            throw new SetupComponent.SaveCancelException();
        }

        // check children
        ExtIterator bi = getCategory().getChildren();
        // A null iterator means there are no children to check. Only the items this iterator
        // yields are checked; the loop does not descend into them itself.
        if (bi == null) {
            return true;
        }
        // Reset so checking starts at the first child whatever position the iterator was left in.
        // Example: root Regions with children North and an empty name; North passes, and the empty
        // name shows the dialog and throws.
        bi.reset();
        while (bi.hasNext()) {
            BasicHierarchicalCategory element = (BasicHierarchicalCategory) bi.next();
            if ((element.getName() == null) || (element.getName().length() == 0)) {
                MessageDialog.showError(resourceBundle,
                        "Blank_names_are_not_allowed_");
                throw new SetupComponent.SaveCancelException();
            }
        }
        // validated!
        return true;
    }

    /**
     * Registered in buildMenus and removed in updateActions; each data event marks the plugin
     * modified and notifies the setup component.
     */
    @Override
    public void onDataChanged(GridDataEvent event) {
        onEdited(true);
    }

    // Member variables
    private BorderLayout layout = new BorderLayout();
    /**
     * Created with the plugin so it exists before createGrid; setupGridPanel places the grid in
     * it.
     */
    private JPanel gridPanel = new JPanel();
    public Border border;
    /**
     * Replaced in layoutComponents by the setup component's tool bar, and likewise for menuBar
     * below.
     */
    public ExtJToolBar toolBar = new ExtJToolBar();
    public JMenuBar menuBar = new JMenuBar();
    /**
     * Set by createGrid; the commands reach it through getGridView.
     */
    public CategoryGrid grid;

    private Sandbox sandbox;
    private SetupComponent setupComponent;
    /**
     * Null until setExplicitCategory is called; while it is null, getCategory falls back to
     * createRootCategory.
     */
    private BasicHierarchicalCategory explicitCategory = null;
    /**
     * Shared with the grid's data model and cleared by onApply.
     */
    private LinkedNodeList nodeList;
    private ExtActionList actionList;

    /**
     * Loading flag; actions are disabled while it is set.
     */
    private boolean loading;

    /**
     * Each field holds the listener made by the latest addNotify, so that removeNotify can detach
     * the same instance.
     */
    private ExtActionListener cutCommand;
    private ExtActionListener copyCommand;
    private ExtActionListener pasteCommand;
    private ExtActionListener pasteSpecialCommand;
    private ExtActionListener insertBeforeCommand;
    private ExtActionListener insertAfterCommand;
    private ExtActionListener clearCommand;
    private ExtActionListener deleteCommand;
    private ExtActionListener selectAllCommand;
    private ExtActionListener indentCommand;
    private ExtActionListener outdentCommand;

    // Actions
    public ExtAction cutAction;
    public ExtAction copyAction;
    public ExtAction pasteAction;
    public ExtAction pasteSpecialAction;
    public ExtAction insertBeforeAction;
    public ExtAction insertAfterAction;
    public ExtAction clearAction;
    public ExtAction deleteAction;
    public ExtAction selectAllAction;
    public ExtAction indentAction;
    public ExtAction outdentAction;

    // Action Handlers
    class CutAction extends ExtAction {
        /**
         * Name and description keys are looked up in resourceBundle; the last argument is null
         * here, as for copy, paste and delete, but is the setup component for the insert, indent
         * and outdent actions.
         */
        public CutAction() {
            super(resourceBundle, "Cut",
                    "cut_data_to_the_clipboard", ImageUtil.loadMenuIcon("cut.png"), null);
            setPrimaryText("tbactionCut");
            setResourceKey("Cut");
        }
    }

    /**
     * Every command has this shape: actionPerformed works on the grid, applyEnabled enables the
     * action only when not loading, and the focus and container are the grid and this plugin.
     */
    class CutCommand extends ExtActionListenerAdapter {
        @Override
        public void actionPerformed(ActionEvent event) {
            getGridView().cut();
            // Marks the plugin modified whether or not anything was selected to cut.
            onEdited(true);
        }

        @Override
        public void applyEnabled(ExtAction action) {
            action.setEnabled(canModifyGrid());
        }

        @Override
        public Component getFocusComponent() {
            return getGridView();
        }

        @Override
        public Container getContainer() {
            return CategoryTreeDefinitionPlugin.this;
        }
    }

    class CopyAction extends ExtAction {
        public CopyAction() {
            super(resourceBundle, "Copy",
                    "copy_data_to_the_clipboard", ImageUtil.loadMenuIcon("copy.png"), null);
            setPrimaryText("tbactionSystemCopy");
            setResourceKey("Copy");
        }
    }

    class CopyCommand extends ExtActionListenerAdapter {
        @Override
        public void actionPerformed(ActionEvent event) {
            // Copy leaves the tree unchanged, so no onEdited call follows.
            getGridView().copy();
        }

        @Override
        public void applyEnabled(ExtAction action) {
            action.setEnabled(canModifyGrid());
        }

        @Override
        public Component getFocusComponent() {
            return getGridView();
        }

        @Override
        public Container getContainer() {
            return CategoryTreeDefinitionPlugin.this;
        }
    }

    class PasteAction extends ExtAction {
        public PasteAction() {
            super(resourceBundle, "Paste",
                    "Paste_data_from_the_clipboard", ImageUtil.loadMenuIcon("paste.png"), null);
            setPrimaryText("tbactionPaste");
            setResourceKey("Paste");
        }
    }

    class PasteCommand extends ExtActionListenerAdapter {
        @Override
        public void actionPerformed(ActionEvent event) {
            // The cast picks the DataFlavor overload for the null argument; onEdited then marks
            // the plugin modified unconditionally.
            getGridView().pasteFromFlavor((DataFlavor) null);
            onEdited(true);
        }

        @Override
        public void applyEnabled(ExtAction action) {
            action.setEnabled(canModifyGrid());
        }

        @Override
        public Component getFocusComponent() {
            return getGridView();
        }

        @Override
        public Container getContainer() {
            return CategoryTreeDefinitionPlugin.this;
        }
    }

    /**
     * Inherits applyEnabled, focus and container from PasteCommand and swaps only the grid call,
     * pasting from the clipboard.
     */
    class PasteSpecialCommand extends PasteCommand {
        @Override
        public void actionPerformed(ActionEvent event) {
            getGridView().pasteFromClipboard();
            onEdited(true);
        }
    }

    class InsertBeforeAction extends ExtAction {
        public InsertBeforeAction() {
            super(resourceBundle, "Insert_before",
                    "insert_before", ImageUtil.loadMenuIcon("insertbefore.png"),
                    getSetupComponent());
            setPrimaryText("tbactionSystemInsertRowBefore");
            setResourceKey("InsertBefore");
        }
    }

    class InsertBeforeCommand extends ExtActionListenerAdapter {
        @Override
        public void actionPerformed(ActionEvent event) {
            boolean changed = false;
            FieldDataProvider fieldDataProvider = getGridView().getDataModel()
                    .getProvider(getGridView().getCurrentRow(), 0, false);
            // Casting null gives null, so a row with no provider still reaches the null branch
            // below without error.
            BasicHierarchicalCategory category = (BasicHierarchicalCategory) fieldDataProvider;
            // A null provider means the current row holds no category, so the new item is placed
            // relative to the previous row. Example: row 5 is empty and row 4 is North, a leaf
            // under Regions, so North gets a new sibling after it.
            if (fieldDataProvider == null) {
                // With no rows at all there is nothing to insert relative to.
                if (!getGridView().hasRows()) {
                    return;
                }
                // no category at the current row; use the previous row
                fieldDataProvider = getGridView().getDataModel()
                        .getProvider(getGridView().getCurrentRow() - 1, 0, false);
                if (fieldDataProvider == null) {
                    return;
                }
                if ((fieldDataProvider instanceof BasicHierarchicalCategory)) {
                    category = (BasicHierarchicalCategory) fieldDataProvider;
                    if (category.getParentCategory() != null) {
                        // A leaf or an expanded category gets a sibling after it; a collapsed
                        // category with children gets a new child instead.
                        if ((!category.hasChildren()) || category.isExpanded()) {
                            changed = category.insertAfter(getSandbox(), Client.getDefaultName(1)) != null;
                            // refresh parent's expand arrows node count display
                            if (category.getParentCategory() != null) {
                                category.getParentCategory().refreshDisplay(true);
                            }
                        } else {
                            changed = category.insertChild(getSandbox(), Client.getDefaultName(1)) != null;
                            category.refreshDisplay(true);
                        }
                    } else if (category.getParentCategory() != null || !category.isExpanded()) {
                        changed = category.insertChild(getSandbox(), Client.getDefaultName(1)) != null;
                        category.refreshDisplay(true);

                    }
                }
            } else {
                if ((fieldDataProvider instanceof BasicHierarchicalCategory)) {
                    // A non-null result from the insert counts as a change.
                    changed = category.insertBefore(getSandbox(), Client.getDefaultName(1)) != null;
                }
            }
            // Only a real insertion marks the plugin modified and redraws. category is the current
            // row's item or, in the fallback, the previous row's.
            if (changed) {
                onEdited(true);
                getGridView().refreshCells(-1, -1, -1, -1);
                if (category.getParentCategory() != null) {
                    category.getParentCategory().refreshDisplay(true);
                }
            }
        }

        @Override
        public void applyEnabled(ExtAction action) {
            action.setEnabled(canModifyGrid());
        }

        @Override
        public Component getFocusComponent() {
            return getGridView();
        }

        @Override
        public Container getContainer() {
            return CategoryTreeDefinitionPlugin.this;
        }
    }

    class InsertAfterAction extends ExtAction {
        public InsertAfterAction() {
            super(resourceBundle, "Insert_after",
                    "insert_after", ImageUtil.loadMenuIcon("insertafter.png"),
                    getSetupComponent());
            setPrimaryText("tbactionSystemInsertRowAfter");
            setResourceKey("InsertAfter");
        }
    }

    class InsertAfterCommand extends ExtActionListenerAdapter {
        @Override
        public void actionPerformed(ActionEvent event) {
            boolean changed = false;
            FieldDataProvider fieldDataProvider = getGridView().getDataModel()
                    .getProvider(getGridView().getCurrentRow(), 0, false);
            // Same fallback as insert before: a row without a category uses the row above, and the
            // command ends if there are no rows or no provider there either.
            if (fieldDataProvider == null) {
                if (!getGridView().hasRows()) {
                    return;
                }
                // no category at the current row; use the previous row
                fieldDataProvider = getGridView().getDataModel()
                        .getProvider(getGridView().getCurrentRow() - 1, 0, false);
                if (fieldDataProvider == null) {
                    return;
                }
            }

            // These placement rules match insert before's fallback path, so insert after on a row
            // inserts the same way as insert before on an empty row just below it. Example:
            // Regions has no parent, is collapsed and has children, so a new child is added under
            // it.
            if ((fieldDataProvider instanceof BasicHierarchicalCategory)) {
                BasicHierarchicalCategory category = (BasicHierarchicalCategory) fieldDataProvider;
                if (category.getParentCategory() != null) {
                    if ((!category.hasChildren()) || category.isExpanded()) {
                        changed = category.insertAfter(getSandbox(), Client.getDefaultName(1)) != null;
                        // refresh parent's expand arrows node count display
                        if (category.getParentCategory() != null) {
                            category.getParentCategory().refreshDisplay(true);
                        }
                    } else {
                        changed = category.insertChild(getSandbox(), Client.getDefaultName(1)) != null;
                        category.refreshDisplay(true);
                    }
                } else if (category.getParentCategory() != null || !category.isExpanded()) {
                    changed = category.insertChild(getSandbox(), Client.getDefaultName(1)) != null;
                    // refresh expand arrows node count display
                    category.refreshDisplay(true);
                }
            }
            // No parent refresh follows here, unlike insert before; the branches above already
            // refreshed the category or parent they touched.
            if (changed) {
                onEdited(true);
                getGridView().refreshCells(-1, -1, -1, -1);
            }
        }

        @Override
        public void applyEnabled(ExtAction action) {
            action.setEnabled(canModifyGrid());
        }

        @Override
        public Component getFocusComponent() {
            return getGridView();
        }

        @Override
        public Container getContainer() {
            return CategoryTreeDefinitionPlugin.this;
        }
    }

    class ClearAction extends ExtAction {
        public ClearAction() {
            super(resourceBundle,
                    "Clear", null);
            setResourceKey("Clear");
        }
    }

    class ClearCommand extends ExtActionListenerAdapter {
        @Override
        public void actionPerformed(ActionEvent event) {
            // Unlike cut and paste, no onEdited call follows.
            getGridView().clearSelectedCells();
        }

        @Override
        public void applyEnabled(ExtAction action) {
            action.setEnabled(canModifyGrid());
        }

        @Override
        public Component getFocusComponent() {
            return getGridView();
        }

        @Override
        public Container getContainer() {
            return CategoryTreeDefinitionPlugin.this;
        }
    }

    class DeleteAction extends ExtAction {
        public DeleteAction() {
            super(resourceBundle,
                    "Delete", "delete", ImageUtil.loadMenuIcon("delete.png"), null);
            setPrimaryText("tbactionSystemDelete");
            setResourceKey("Delete");
        }
    }

    class DeleteCommand extends ExtActionListenerAdapter {
        @Override
        public void actionPerformed(ActionEvent event) {
            // deleteSelected's result gates the refresh and the modified mark, so a delete that
            // removes nothing leaves hasChanges as it was.
            if (getGridView().deleteSelected()) {
                getGridView().refreshCells(-1, -1, -1, -1);
                onEdited(true);
            }
        }

        @Override
        public void applyEnabled(ExtAction action) {
            action.setEnabled(canModifyGrid());
        }

        @Override
        public Component getFocusComponent() {
            return getGridView();
        }

        @Override
        public Container getContainer() {
            return CategoryTreeDefinitionPlugin.this;
        }
    }

    class SelectAllAction extends ExtAction {
        public SelectAllAction() {
            // Built without an icon; buildMenus adds it to the edit menu only.
            super(resourceBundle,
                    "Select_All", "Select_all_of_the_items", null, null);
            setResourceKey("SelectAll");
        }
    }

    class SelectAllCommand extends ExtActionListenerAdapter {
        @Override
        public void actionPerformed(ActionEvent event) {
            getGridView().selectAll();
        }

        @Override
        public void applyEnabled(ExtAction action) {
            action.setEnabled(canModifyGrid());
        }

        @Override
        public Component getFocusComponent() {
            return getGridView();
        }

        @Override
        public Container getContainer() {
            return CategoryTreeDefinitionPlugin.this;
        }
    }

    class IndentAction extends ExtAction {
        public IndentAction() {
            super(resourceBundle,
                    "Indent", "Indent1", ImageUtil.loadMenuIcon("indent.png"), getSetupComponent());
            setPrimaryText("tbactionSystemIndent");
            setResourceKey("IndentItems");

        }
    }

    class IndentCommand extends ExtActionListenerAdapter {
        @Override
        public void actionPerformed(ActionEvent event) {
            // iterate over the item selections
            ExtIterator bi = getGridView().getDataModel().listIterator(getGridView().getSelection(true),
                    false);
            // Reset so the walk starts at the first selected item.
            bi.reset();
            boolean success = false;
            boolean successCategory = false;
            while (bi.hasNext()) {
                FieldDataProvider fieldDataProvider = (FieldDataProvider) bi.next();
                // A null provider is skipped, so later selected items are still indented and the
                // refresh below still runs for items already moved.
                if (fieldDataProvider == null) {
                    continue;
                }
                if ((fieldDataProvider instanceof BasicHierarchicalCategory)) {
                    BasicHierarchicalCategory category = (BasicHierarchicalCategory) fieldDataProvider;
                    if (acceptsCategory(category)) {
                        // The parent is refreshed before the move, while it is still the parent,
                        // because demoting moves the item under its previous sibling.
                        if (category.getParentCategory() != null) {
                            category.getParentCategory().refreshDisplay(true);
                        }
                        successCategory = category.demoteToPreviousSibling();
                        // success becomes true if any item moved, so a failed item does not stop
                        // the others. Example: A and B are selected, A demotes and B cannot;
                        // success is true and the grid refreshes once.
                        success = successCategory || success;
                    }
                }
            }
            if (success) {
                onEdited(true);
                getGridView().refreshCells(-1, -1, -1, -1);
            }
        }

        @Override
        public void applyEnabled(ExtAction action) {
            action.setEnabled(canModifyGrid());
        }

        @Override
        public Component getFocusComponent() {
            return getGridView();
        }

        @Override
        public Container getContainer() {
            return CategoryTreeDefinitionPlugin.this;
        }
    }

    class OutdentAction extends ExtAction {
        public OutdentAction() {
            super(resourceBundle,
                    "Outdent", "Outdent1", ImageUtil.loadMenuIcon("outdent.png"), getSetupComponent());
            setPrimaryText("tbactionSystemOutdent");
            setResourceKey("OutdentItems");
        }
    }

    class OutdentCommand extends ExtActionListenerAdapter {
        @Override
        public void actionPerformed(ActionEvent event) {
            // iterate over the item selections
            ExtIterator bi = getGridView().getDataModel().listIterator(getGridView().getSelection(true),
                    false);
            bi.reset();
            boolean success = false;
            boolean successCategory = false;
            while (bi.hasNext()) {
                FieldDataProvider fieldDataProvider = (FieldDataProvider) bi.next();
                // As in indent, a null provider is skipped, so the refresh still runs for items
                // already moved.
                if (fieldDataProvider == null) {
                    continue;
                }
                if ((fieldDataProvider instanceof BasicHierarchicalCategory)) {
                    BasicHierarchicalCategory category = (BasicHierarchicalCategory) fieldDataProvider;
                    // No acceptsCategory filter applies here. The move comes first, so the parent
                    // refreshed below is the item's parent after promotion.
                    successCategory = category.promoteToParentLevel();
                    success = successCategory || success;
                    if (category.getParentCategory() != null) {
                        category.getParentCategory().refreshDisplay(true);
                    }
                }
            }
            // One onEdited and one full refresh cover the whole selection, and only if at least
            // one item moved.
            if (success) {
                onEdited(true);
                getGridView().refreshCells(-1, -1, -1, -1);
            }
        }

        @Override
        public void applyEnabled(ExtAction action) {
            action.setEnabled(canModifyGrid());
        }

        @Override
        public Component getFocusComponent() {
            return getGridView();
        }

        @Override
        public Container getContainer() {
            return CategoryTreeDefinitionPlugin.this;
        }
    }

    @Override
    public void buildMenus() {
        // The setup component installs its own controls into the shared bars first; this plugin's
        // items are then appended or inserted around them.
        setupComponent.installControls(toolBar, menuBar);

        // tool bar buttons
        toolBar.addSeparator();
        // Paste special, clear and select all get no tool bar button; paste special is placed in
        // neither bar here.
        toolBar.addAction(cutAction);
        toolBar.addAction(copyAction);
        toolBar.addAction(pasteAction);
        toolBar.addSeparator();
        toolBar.addAction(insertBeforeAction);
        toolBar.addAction(insertAfterAction);
        toolBar.addAction(deleteAction);
        toolBar.addSeparator();
        toolBar.addAction(outdentAction);
        toolBar.addAction(indentAction);
        setupComponent.addExtraTools(toolBar);

        // add menu items to edit menu
        ExtJMenu editMenu = (ExtJMenu) menuBar.getComponent(1);
        // The cast above requires the menu at position 1 of the shared menu bar to be an ExtJMenu;
        // these items are appended after whatever it already holds.
        editMenu.setEnabled(true);
        editMenu.addActionItem(copyAction);
        editMenu.addActionItem(cutAction);
        editMenu.addActionItem(pasteAction);
        editMenu.addActionItem(selectAllAction);
        editMenu.addSeparator();
        editMenu.addActionItem(clearAction);
        editMenu.addActionItem(insertAfterAction);
        editMenu.addActionItem(insertBeforeAction);
        editMenu.addActionItem(deleteAction);

        // add menu items to format menu
        ExtJMenu formatMenu = (ExtJMenu) menuBar
                .getComponent(3);
        // Position 3 must also hold an ExtJMenu; outdent, indent and a separator are inserted at
        // its top, ahead of its existing items.
        formatMenu.insertActionItem(outdentAction, 0);
        formatMenu.insertActionItem(indentAction, 1);
        formatMenu.insertSeparator(2);

        // Edit permission comes from the subclass's canEdit before the bars are shown.
        getSetupComponent().setAllowEdit(canEdit());
        getSetupComponent().showBars(toolBar, menuBar);

        // add message listener
        getSandbox().getMessageCenter().addMessageListener(this);

        // listeners are removed again in updateActions()
        grid.addGridDataListener((GridDataListener) grid.getDataModel());
        // The cast above requires the data model to implement GridDataListener, and it is
        // registered before this plugin. Each buildMenus call adds these registrations again, and
        // each updateActions removes one of each.
        grid.addGridDataListener((GridDataListener) this);
        SetupComponent.showEditModeMessage(this.toString());
        // Listening starts last, after every action is placed in the bars.
        getActionList().startListening();
    }

    /**
     * Written only through setPending; this class itself only clears it, in updateActions.
     */
    private boolean active = false;

    /**
     * Whether changes are pending.
     * 
     * @return true if changes are pending, false otherwise
     */
    @Override
    public boolean isPending() {
        return active;
    }

    /**
     * Sets the pending state.
     * 
     * @param s true if changes are pending, false otherwise
     */
    @Override
    public void setPending(boolean s) {
        active = s;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean updateActions() {
        // in edit mode, the user must agree to leave the plugin
        if ((getSetupComponent().isEditMode()) && (!getSetupComponent().promptSaveChanges())) {
            // Declining the prompt returns here with every registration from buildMenus still in
            // place and the pending flag unchanged.
            return false;
        }
        // Removes the listeners from the sandbox and grid that are current now.
        getSandbox().getMessageCenter().removeMessageListener(this);
        getGridView().removeGridDataListener((GridDataListener) getGridView().getDataModel());
        getGridView().removeGridDataListener(this);
        // tear-down all menus and toolbars
        getActionList().uninstall();
        setPending(false);
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Component getPanel() {
        // Returns this panel itself, with the grid panel in its centre.
        return this;
    }

    /**
     * Feeds setAllowEdit in enterEditMode and buildMenus; it does not touch the loading flag,
     * which alone decides whether the commands are enabled.
     */
    public abstract boolean canEdit();

}
