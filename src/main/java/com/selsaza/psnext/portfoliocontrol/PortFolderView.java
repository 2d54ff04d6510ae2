/*
 * Shows the portfolio folder tree as an outlined grid: rows come from a data model that walks the
 * sandbox's portfolio root, and columns, fonts and grid lines come from the active view
 * preference. Selecting a row makes that folder the sandbox's current folder, saving the old one
 * first if the current user holds its lock, and broadcasts message 157 so other listeners follow.
 * Broker messages received in onMessage re-apply preferences, reload the data model or scroll to
 * the current folder. Cell editing goes through a locking editor that tries to lock the folder
 * before an edit may begin, and leaving the view prompts to save or discard locked changes. Nested
 * classes hold the persisted view preference and its list, the options-dialog tabs that edit a
 * working copy of it, and popup actions for permissions and for opening a folder's projects. init
 * registers with the message broker and the print helper, and start removes both.
 */
package com.selsaza.psnext.portfoliocontrol;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.fieldengine.Field;
import com.selsaza.psnext.fieldengine.FieldDataProvider;
import com.selsaza.psnext.framework.AccessControlManager;
import com.selsaza.psnext.framework.ActiveItemFieldGridColumnModel;
import com.selsaza.psnext.framework.DockableComponent;
import com.selsaza.psnext.framework.FieldCellEditorContainer;
import com.selsaza.psnext.framework.GridFieldCellEditorContainer;
import com.selsaza.psnext.framework.IndexerFieldGridDataModel;
import com.selsaza.psnext.framework.InstanceState;
import com.selsaza.psnext.framework.LockException;
import com.selsaza.psnext.framework.PageSetupPreference;
import com.selsaza.psnext.framework.Plugin;
import com.selsaza.psnext.framework.RemoveAuditor;
import com.selsaza.psnext.framework.Rights;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.framework.UserOptionItem;
import com.selsaza.psnext.framework.UserOptionsDialogPlugin;
import com.selsaza.psnext.framework.UserOptionsMasterDialog;
import com.selsaza.psnext.framework.UserOptionsTreeNode;
import com.selsaza.psnext.framework.ViewPreferences;
import com.selsaza.psnext.portfoliocontrol.actions.PortFolderViewAction;
import com.selsaza.psnext.projectplanner.OutlinerGrid;
import com.selsaza.psnext.projectplanner.ProjectOpenSave;
import com.selsaza.psnext.projectplanner.actions.OpenAction;
import com.selsaza.psnext.spreadsheet.DefaultFieldGridColumnModel;
import com.selsaza.psnext.spreadsheet.DefaultGridRowModel;
import com.selsaza.psnext.spreadsheet.DelegatingGridCellEditor;
import com.selsaza.psnext.spreadsheet.FieldGridColumnModel;
import com.selsaza.psnext.spreadsheet.FieldGridColumnModelEditPanel;
import com.selsaza.psnext.spreadsheet.FieldGridColumnModelProvider;
import com.selsaza.psnext.spreadsheet.Grid;
import com.selsaza.psnext.spreadsheet.GridCellEditor;
import com.selsaza.psnext.spreadsheet.GridCellEditorInfo;
import com.selsaza.psnext.spreadsheet.GridCellRendererInfo;
import com.selsaza.psnext.spreadsheet.GridDataEvent;
import com.selsaza.psnext.spreadsheet.GridDataListener;
import com.selsaza.psnext.spreadsheet.GridDataModel;
import com.selsaza.psnext.spreadsheet.GridPopupMenu;
import com.selsaza.psnext.spreadsheet.GridScrollState;
import com.selsaza.psnext.spreadsheet.GridSelectionEvent;
import com.selsaza.psnext.spreadsheet.GridSelectionListener;
import com.selsaza.psnext.spreadsheet.OutlineAdjustmentEvent;
import com.selsaza.psnext.util.ActivatePreferenceHelper;
import com.selsaza.psnext.util.ActiveItemPreferenceList;
import com.selsaza.psnext.util.ActiveItemPreferenceListProvider;
import com.selsaza.psnext.util.ActivePreferenceItemProvider;
import com.selsaza.psnext.util.Cloner;
import com.selsaza.psnext.util.CollectionExtIterator;
import com.selsaza.psnext.util.Criteria;
import com.selsaza.psnext.util.DefaultOutliner;
import com.selsaza.psnext.util.DefaultWithGridPreferenceItem;
import com.selsaza.psnext.util.EditPanel;
import com.selsaza.psnext.util.ErrorProcessing;
import com.selsaza.psnext.util.ExtAction;
import com.selsaza.psnext.util.ExtActionDelegator;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.ExtJTabbedPane;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.FDPScrollListener;
import com.selsaza.psnext.util.IndirectExtIterator;
import com.selsaza.psnext.util.ItemReferencer;
import com.selsaza.psnext.util.MessageDialog;
import com.selsaza.psnext.util.MessageListener;
import com.selsaza.psnext.util.OutlinerIterator;
import com.selsaza.psnext.util.PagePrinter;
import com.selsaza.psnext.util.PageSetupChooserPanel;
import com.selsaza.psnext.util.PreferenceItem;
import com.selsaza.psnext.util.PreferenceList;
import com.selsaza.psnext.util.PrintPageIterator;
import com.selsaza.psnext.util.SerializableMatcher;
import com.selsaza.psnext.util.SubTreeExtIterator;
import com.selsaza.psnext.util.Util;
import com.selsaza.psnext.util.Verify;

import java.awt.Component;
import java.awt.Font;
import java.awt.KeyboardFocusManager;
import java.awt.Rectangle;
import java.awt.datatransfer.DataFlavor;
import java.awt.event.ActionEvent;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.MouseEvent;
import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Grid view of the portfolio folder tree; editing requires a lock on the folders.
 */
public class PortFolderView
    extends OutlinerGrid
    implements MessageListener, ActiveItemPreferenceListProvider, Cloner,
        GridSelectionListener, FocusListener,
        PagePrinter.PrintPageIteratorProvider, FDPScrollListener, Plugin,
        ViewPreferences.IndexProvider, ActivePreferenceItemProvider,
        RemoveAuditor, PagePrinter.PageSetupOwnerProvider
{
    /**
     * Static so the static helpers promptSaveChanges and handleLockProblem and every nested class
     * can use it for dialog texts, action labels and the list's default name.
     */
    static public ResourceBundle bundle = ExtResourceBundle.forBaseName("portfoliocontrol.PortfolioView");

    /**
     * Obtained in initView for scope 19 and this view's project id; it supplies both the
     * preference list and the active item that the column model follows.
     */
    public InstanceState.PreferenceManager preferenceManager;
    /**
     * Set only through setActivePreferenceItem; initView sets it before any grid setting is read
     * from it, and the renderer fonts, grid lines and page setup owner all come from it.
     */
    public ViewPreference viewPreference;
    public Sandbox sandbox;
    public ExtActionDelegator actionDelegator;
    /**
     * Built through createDataModel and also registered as a grid data listener, so edits in the
     * grid reach onDataChanged.
     */
    public FieldDataModel dataModel;

    /**
     * The helper used to register/unregister for print commands.
     */
    private PagePrinter.PrintCommandHelper printHelper;

    /**
     * Its cache is invalidated whenever a preference message is handled in onMessage.
     */
    private DefaultGridRowModel rowModel;
    private ActiveItemFieldGridColumnModel columnModel;
    /**
     * Created lazily in getCellEditor and reused for every cell; only its delegate is replaced on
     * each call.
     */
    private LockingCellEditor lockingEditor;
    /**
     * Holds a component inside this view that just took focus, so focusGained and
     * onSelectionChanged can treat a return from it as internal; it is null once focus has gone
     * outside the view.
     */
    private Component previousFocusOwner;

    /**
     * Constructor for PortFolderView.
     * @param sandbox
     * @param actionDelegator
     * @param viewPreferenceId
     */
    public PortFolderView(
        Sandbox sandbox,
        ExtActionDelegator actionDelegator,
        long viewPreferenceId)
    {
        // A fresh DefaultOutliner is handed to the superclass; clone passes getProjectId() in the
        // last position when it builds a copy.
        super(
            sandbox,
            actionDelegator,null,null,null,new DefaultOutliner(),false, false,
            viewPreferenceId);
        setOutlineIconMode(2);
        setRowIconMode(2);
        // Runs during construction, so any subclass override reached from it, such as
        // createDataModel, sees its own fields uninitialized.
        initView(sandbox,actionDelegator);
    }

    /**
     * The order of steps matters: the preference manager and active item must be in place before
     * the models are built and before viewPreference is read, the models must be installed before
     * the grid settings are applied, and the listeners are added last.
     */
    private void initView(final Sandbox sandbox,final ExtActionDelegator actionDelegator)
    {
        printHelper = new PagePrinter.PrintCommandHelper(actionDelegator, this);
        previousFocusOwner = null;
        setGridName("gridPortfolioFolder");

        this.sandbox = sandbox;
        this.actionDelegator = actionDelegator;

        // The delegator must be a DockableComponent for this cast; its instance state gives the
        // manager keyed by scope 19, the value getIndex returns, and this view's project id.
        preferenceManager = ((DockableComponent)actionDelegator).getInstanceState().getPreferenceManager(
            19,
            getProjectId());
        // Fills viewPreference, which the grid settings further down read.
        setActivePreferenceItem(preferenceManager.getActiveItem());

        // create the initial row & column model
        rowModel = new DefaultGridRowModel(this, true, false);
        // The column model takes its columns from whatever item the preference manager reports as
        // active.
        columnModel = new ActiveItemFieldGridColumnModel(preferenceManager, this);
        dataModel = createDataModel(sandbox, columnModel);
        setRowModel(rowModel);
        setColumnModel(columnModel);
        setDataModel((GridDataModel)dataModel);

        // These three settings are applied again in onMessage after a preference change, so the
        // two places must stay in step.
        setSelectedIndex(viewPreference.columnModel.getSelectedIndex());
        setShowHorizontalGridLines(viewPreference.columnModel.isShowHorizontalGridLines());
        setShowVerticalGridLines(viewPreference.columnModel.isShowVerticalGridLines());

        setFields(new Field[] {sandbox.getPortfolioFolderFields().nameField} );

        // Focus events on the cell pane drive focusGained and focusLost; the data model hears grid
        // data changes; the view hears its own selection changes.
        getCellPane().addFocusListener(this);
        addGridDataListener((GridDataListener)dataModel);
        addGridSelectionListener((GridSelectionListener)this);
    }

    /**
     * Produces a new view on the same sandbox, delegator and project id; no state is copied, so
     * the copy reads its preferences again from the preference manager.
     */
    @Override
    public Object clone()
    {
        return new PortFolderView(
            sandbox,
            actionDelegator,
            getProjectId());
    }

    /**
     * Registering with the broker here is what makes onMessage run; start removes it again.
     */
    @Override
    public void init()
    {
        sandbox.getMessageBroker().addListener(this);

        // register as a print handler, if we have an actionDelegator
        if (actionDelegator != null)
        {
            printHelper.register();
            getCellPane().requestFocus();
        }
        // Selects the row of the sandbox's current folder for this project id; the false argument
        // is passed through unchanged.
        setSelectedRow(dataModel.indexOf(sandbox.getPortfolioFolder(getProjectId())), false);
    }

    /**
     * Removal depends on the save/discard/cancel prompt; choosing cancel keeps the view.
     */
    @Override
    public boolean canRemove()
    {
        return canAbandonFolder();
    }

    /**
     * Undoes init: with a delegator, the print registration is dropped and the grid's scroll
     * position is stored in the preference list's scrollState, and in every case the broker
     * listener is removed.
     */
    @Override
    public void start()
    {
        if (actionDelegator != null)
        {
            printHelper.unregister();
            ((ViewPreferenceList)getPreferenceList()).scrollState.capture(this);
        }

        sandbox.getMessageBroker().removeListener(this);
    }

    @Override
    public boolean isEnabled3()
    {
        return true;
    }

    @Override
    public boolean isActive()
    {
        // Uses the same save/discard prompt as canRemove.
        return canAbandonFolder();
    }

    @Override
    public void stop()
    {
    }

    @Override
    public void unload()
    {
    }

    @Override
    public ActiveItemPreferenceList getPreferenceList()
    {
        return preferenceManager.getList();
    }

    @Override
    public void setActivePreferenceItem(PreferenceItem item)
    {
        // Any item given here must be a ViewPreference, or the cast throws ClassCastException.
        this.viewPreference = (ViewPreference)item;
    }

    @Override
    public PreferenceItem getActivePreferenceItem()
    {
        return viewPreference;
    }

    @Override
    public void applyPreferenceItem()
    {
        // Broadcasts code 161, which onMessage handles by re-applying the preference, so this view
        // and other registered views redraw with the new settings.
        sandbox.getMessageBroker().sendMessage(this, 161);
    }

    @Override
    public int getIndex()
    {
        // Matches the scope used for the preference manager, the check in scrollTo and
        // ViewPreference.getIndex.
        return 19;
    }

    /**
     * Returns a new data model
     * this method exist for subclasses to inject a different data model
     * @return a data model for the PortFolderView
     */
    public FieldDataModel createDataModel(
        Sandbox sandbox,
        FieldGridColumnModel columnModel)
    {
        // Because this runs from initView inside the constructor, an override cannot rely on
        // fields of its own subclass being set yet.
        return new FieldDataModel(sandbox, columnModel);
    }

    /**
     * Uses the bold font for header cells and the plain font for the others.
     */
    @Override
    public void configureRendererWithValue(
        final int row,
        final int column,
        final GridCellRendererInfo rendererInfo,
        final Object fieldDataObject)
    {
        // Header rows (row below 0) get the bold font and cells with a column of 0 or more get the
        // plain font; row -1 in any column is bold, row 3 column 2 is plain, and row 3 column -1
        // keeps the font the superclass chose.
        super.configureRendererWithValue(row, column, rendererInfo, fieldDataObject);
        if (row < 0)
            rendererInfo.setFont(viewPreference.getBoldFont());
        else if (column >= 0)
            rendererInfo.setFont(viewPreference.getPlainFont());
    }

    /**
     * Announces that this view holds the edit focus and reselects the current folder,
     * unless the focus comes back from inside this view.
     */
    @Override
    public void focusGained(FocusEvent focusEvent)
    {
        // The opposite component may be null when focus comes from outside the application;
        // Container.isAncestorOf returns false for null, so that case counts as coming from
        // outside.
        Component opposite = focusEvent.getOppositeComponent();

        // Do nothing if the focus comes from child
        if (isAncestorOf(opposite)
            || (previousFocusOwner != null && previousFocusOwner == opposite))
            return;
        // Other PortFolderView instances that receive code 100 from a different source cancel
        // their editing in onMessage, while this view ignores its own message.
        sandbox.getMessageBroker().sendMessage(
            this,
            100);

        // A synthetic selection event of type 1 lets onSelectionChanged switch the current folder
        // to the selected row if it differs from the current one.
        onSelectionChanged(new GridSelectionEvent(
            this,
            1,
            getSelectedRow(),
            getSelectedColumn()));
    }

    @Override
    public void focusLost(FocusEvent focusEvent)
    {
        // Only an opposite component inside this view is remembered; focus going elsewhere clears
        // it, so a later return from outside counts as external.
        previousFocusOwner = focusEvent.getOppositeComponent();
        if (!isAncestorOf(previousFocusOwner))
            previousFocusOwner = null;
    }

    @Override
    public void onMessage(
        Object source,
        int messageCode)
    {
        // Code 100 cancels editing started elsewhere; 109, 160 and 161 re-apply the preference;
        // 110 and 162 only reload data; 157 scrolls to the new current folder; any other code is
        // ignored.
        switch (messageCode)
        {
            case 100 :
                if (source != this)
                    cancelEditing();
                break;
            case 109 :
            case 160 :
            case 161 :
                // The grid settings below are read from viewPreference after this call returns, so
                // they reflect whatever item is active at that point.
                ActivatePreferenceHelper.handleMessage(
                    this,
                    this,
                    messageCode,
                    160);
                rowModel.invalidateCache();
                columnModel.updateModel(viewPreference);
                setSelectedIndex(viewPreference.columnModel.getSelectedIndex());
                setShowHorizontalGridLines(viewPreference.columnModel.isShowHorizontalGridLines());
                setShowVerticalGridLines(viewPreference.columnModel.isShowVerticalGridLines());
                dataModel.invalidate();
                repaint();
                break;
            case 110 :
            case 162 :
                // Code 162 is also sent by adjustmentChanged and onDataChanged, so a registered
                // view reloads after its own expand/collapse and edits as well.
                dataModel.invalidate();
                repaint();
                break;
            case 157 :
                // The view that sent 157 already has the row selected, so only other views scroll.
                if (source != this)
                    scrollToRow(dataModel.indexOf(sandbox.getPortfolioFolder(getProjectId())));
                break;
            default :
                // ignore;
        }
    }

    @Override
    public boolean pasteFromFlavor(DataFlavor flavor)
    {
        // Pasting needs the folder lock; canLeaveEditing attempts it, and when the lock fails the
        // editor container is refreshed and false is returned without pasting.
        if (canLeaveEditing())
        {
            // The model is reloaded before the paste so the pasted values land on the data as it
            // stands once the lock is held.
            dataModel.invalidate();
            repaint();
            return super.pasteFromFlavor(flavor);
        }
        return false;
    }

    @Override
    public void onSelectionChanged(GridSelectionEvent selEvent)
    {
        // Only events of type 1 switch folders; other selection event types are ignored.
        if (selEvent.type != 1)
            return;

        Component focusOwner =
            KeyboardFocusManager
                .getCurrentKeyboardFocusManager()
                .getFocusOwner();
        // A selection change while focus is outside the view, and not on the remembered inner
        // component, does not change the current folder.
        if (!(focusOwner == this
            || focusOwner == previousFocusOwner
            || isAncestorOf(focusOwner)))
            return;

        // create is false, so selecting the blank row past the last folder yields null and returns
        // below instead of making a new folder.
        PortfolioFolder theFolder =
            (PortfolioFolder)dataModel.getProvider(
                selEvent.row,
                selEvent.column,
                false);
        PortfolioFolder currentFolder =
            sandbox.getPortfolioFolder(getProjectId());
        if (theFolder == null || theFolder == currentFolder)
            return;

        // A failed save is reported but does not stop the switch to the new folder.
        try
        {
            // Save the current selected folder on a change
            if (isFolderLocked())
                currentFolder.save(sandbox, true);
        } catch (Throwable t)
        {
            ErrorProcessing.report(t);
        }
        // The new current folder must be set before 157 goes out, because receivers look it up
        // through getPortfolioFolder when they scroll.
        getSandbox().setPortfolioFolder(getProjectId(), theFolder);
        getSandbox().getMessageBroker().sendMessage(this, 157);
    }

    @Override
    public void scrollTo(int preferenceScope, Field field)
    {
        // Only requests for scope 19 apply to this grid.
        if (preferenceScope != 19)
            return;

        // A field that is not among the columns gives a negative position, so no column scroll
        // happens, but the scroll bars are still refreshed.
        int pos =
            FieldGridColumnModel.Utilities.indexOfField(columnModel, field);
        if (pos >= 0)
            scrollToColumn(pos);

        refreshScrollBars();
    }

    /**
     * Opens the options dialog on this view's preference, with the clicked column selected.
     */
    @Override
    public boolean handleDoubleClick(MouseEvent me)
    {
        // If the options node for this preference uses a ViewPreferencePlugin, the clicked
        // column's index selects the same row in its column list, so a double click on column 2
        // opens with row 2 selected; a point outside any column gives -1 and leaves the selection
        // alone.
        UserOptionsMasterDialog dialog = new UserOptionsMasterDialog();
        UserOptionsTreeNode node = dialog.selectNodeByItem(this.viewPreference);
        if (node != null)
        {
            if (node.getDialogPlugin() instanceof ViewPreferencePlugin)
            {
                ViewPreferencePlugin editor =
                    (ViewPreferencePlugin)node.getDialogPlugin();
                int index = columnAtPoint(me.getPoint());
                if (index >= 0)
                    ViewPreferencePlugin.getColumnEditPanel(editor).selectRow(
                        index);
            }
        }
        dialog.showDialog();
        return true; // Handled
    }

    @Override
    public void adjustmentChanged(OutlineAdjustmentEvent oaEvent)
    {
        // One hasChildrenOf test chooses both the undo label and the new expanded state, and the
        // change is wrapped in an undo edit tagged 162 before 162 is broadcast so views reload.
        Object visibleItem = oaEvent.getSource();
        String expandCollapseKey =
            super._outliner.hasChildrenOf(visibleItem)
                ? "Expand_Folder"
                : "Collapse_Folder";
        sandbox.getUndoManager().beginEdit(
            expandCollapseKey,
            162);
        super._outliner.setExpanded(visibleItem, !super._outliner.hasChildrenOf(visibleItem));
        sandbox.getUndoManager().endEdit();
        sandbox.getMessageBroker().sendMessage(
            this,
            162);
    }

    @Override
    public GridCellEditor getCellEditor(
        int row,
        int column,
        Object fieldDataObject)
    {
        // One LockingCellEditor serves every cell; each call only swaps in the superclass editor
        // for the requested cell as its delegate.
        if (lockingEditor == null)
            lockingEditor = new LockingCellEditor();
        FieldCellEditorContainer cellEditorContainer =
            getFieldCellEditorContainer();
        Verify.check(
            cellEditorContainer instanceof GridFieldCellEditorContainer);
        // The guard means the grid-model flag is set only when the container is a
        // GridFieldCellEditorContainer; it uses the grid model exactly when the folder is not
        // locked by the current user.
        if (cellEditorContainer instanceof GridFieldCellEditorContainer)
        {
            ((GridFieldCellEditorContainer)cellEditorContainer)
                .setUseGridModel(!isFolderLocked());
        }
        lockingEditor.setDelegate(
            super.getCellEditor(row, column, fieldDataObject));
        return lockingEditor;
    }

    /**
     * Checks whether the portfolio folder is currently locked by us.
     */
    public boolean isFolderLocked()
    {
        // Looks up the folder under key 32768L, the same key used by canAbandonFolder and
        // canLeaveEditing, not getProjectId().
        PortfolioFolder folder = sandbox.getPortfolioFolder(32768L);
        if (folder != null && folder.isLockedByCurrentUser())
            return true;
        return false;
    }

    /**
     * Returns true when leaving may proceed: with no folder or no lock held by the current user it
     * returns true at once, and otherwise it asks to save, discard or cancel.
     */
    public static boolean promptSaveChanges(Sandbox sandbox,PortfolioFolder folder,Grid grid)
    {
        if (folder != null && folder.isLockedByCurrentUser())
        {
            int answer =
                MessageDialog.showYesNoConfirm(
                    bundle,
                    "Save_changes_",
                    new Object[] { folder.getName()},
                    "dlgSavePortfolioChanges");
            try
            {
                // Answer 0 saves and answer 1 discards, both returning true; answer 2 returns
                // false; any other answer falls through to the true at the end.
                if (answer == 0)
                {
                    folder.save(sandbox,true);
                    return true;
                } else if (answer == 1)
                {
                    folder.discardChanges();
                    Client.clearStatus(8589934592L);
                    // After a discard, code 159 is broadcast with a null source, and the given
                    // grid reloads its data model, which must be a FieldDataModel.
                    sandbox.
                        getMessageBroker().sendMessage(
                        null,
                        159);
                    if(grid != null )
                    {
                        ((FieldDataModel)grid.getDataModel()).refresh(true);
                        grid.repaint();
                    }
                    return true;
                } else if (answer == 2)
                    return false; // canceled
            } catch (Throwable t)
            {
                // When saving or discarding throws, the user decides in an alert, and leaving goes
                // on only if that answer is 0.
                ErrorProcessing.report(t);
                answer =
                MessageDialog.showAlertConfirm(bundle, "A_problem_occured_while_leaving");
                return (answer == 0);
            }
        }
        return true;
    }

    /**
     * Check whether we can abandon the currently locked portfolio folder.
     */
    @Override
    public boolean canAbandonFolder()
    {
        PortfolioFolder folder = sandbox.getPortfolioFolder(32768L);
        return promptSaveChanges(sandbox,folder,this);
    }

    /**
     * Check whether we can abandon changes we made in the editor.
     */
    private boolean canLeaveEditing()
    {
        // Unlike canAbandonFolder, this asks no question; it tries to take the lock so editing can
        // go on.
        PortfolioFolder previousFolder =
            sandbox.getPortfolioFolder(32768L);
        return handleLockProblem(
            sandbox,
            previousFolder,
            getFieldCellEditorContainer());
    }

    /**
     * Tries to lock the folder; if that fails, the pending edit is cancelled.
     */
    public static boolean handleLockProblem(
        Sandbox sandbox,
        PortfolioFolder previousFolder,
        FieldCellEditorContainer cellEditorContainer)
    {
        // A lock status of 0 means success and broadcasts 159; 4096L shows the newer-version
        // notice; any other status shows the general lock notice.
        try
        {
            long status = previousFolder.lock();
            if (status == 0)
            {
                sandbox.
                    getMessageBroker().sendMessage(
                    null,
                    159);
                return true;
            } else if (status == 4096L)
                MessageDialog.showNotice(bundle, "newerVersion");
            else
                MessageDialog.showNotice(bundle, "lockProblem");
        } catch (LockException ex)
        {
            // LockException shows its own message with the folder name; any other error triggers a
            // resynchronize whose own failure is swallowed, then a report and the lock notice.
            ex.showMessage(previousFolder.getName());
        } catch (Throwable t)
        {
            try
            {
                sandbox.resynchronize();
            } catch (Throwable e)
            {
                // ignore
            }
            ErrorProcessing.report(t);
            MessageDialog.showNotice(bundle, "lockProblem");
        }

        // Every path that does not return true ends here: the editor container is refreshed to
        // drop the pending edit, and false is returned.
        try
        {
            if (cellEditorContainer != null)
                cellEditorContainer.refresh();
        } catch (Throwable t)
        {
            // don't let getting back to the previous state
            // block the operation.
            ErrorProcessing.reportWithContext(t,
                "Error trying to cancel the edit of a portfolio folder.");
        }
        return false;
    }

    @Override
    public GridPopupMenu createPopupMenu(
        Grid grid,
        GridDataModel dataModel,
        int row,
        int column)
    {
        // Both actions are built again for each popup, so their enabled state reflects the current
        // folder when the menu opens.
        GridPopupMenu menu =
            super.createPopupMenu(grid, dataModel, row, column);
        menu.addSeparator();
        menu.addAction(new SetPermissionsAction());
        menu.addAction(
            new OpenPOOsAction(getProjectId()));
        return menu;
    }

    @Override
    public PagePrinter.PageSetupOwner getPageSetupOwner()
    {
        return viewPreference;
    }

    @Override
    public void dispose() {}

    @Override
    public PrintPageIterator[] createIterators(PageSetupPreference pageSetup)
    {
        // The cell pane is the single page iterator, so printing covers only the grid cells and
        // ignores the page setup passed in.
        return new PrintPageIterator[] { getCellPane()};
    }

    public static String getRightsKey()
    {
        // getKey returns this same string, so the plugin key and the rights key stay identical.
        return Rights.plannerLabel
            + ":"
            + PortFolderViewAction.title;
    }

    @Override
    public String getKey()
    {
        return getRightsKey();
    }

    @Override
    public boolean hasPreview()
    {
        return true;
    }

    public static boolean canViewLeave(PortFolderView view)
    {
        // Gives callers that hold a view, such as the inner editor and actions, a way to run the
        // lock attempt in canLeaveEditing.
        return view.canLeaveEditing();
    }

    //#----------------------------------------------------------------
    // inner classes
    //#----------------------------------------------------------------

    /**
     * A cell editor that only lets editing start while the portfolio folder is locked by us.
     */
    class LockingCellEditor extends DelegatingGridCellEditor
    {

        /**
         * Check whether were can start editing in a cell.
         */
        @Override
        public boolean isEditStart(
            GridCellEditorInfo info,
            int row,
            int column,
            Rectangle bounds)
        {
            // When the delegate agrees to start and the folder is unlocked, a lock attempt is
            // made; on success the data is reloaded and repainted. The result is the lock state
            // afterwards, so if the lock fails, canLeaveEditing has already refreshed the editor
            // container and no edit begins.
            if (super.isEditStart(info, row, column, bounds))
            {
                if (!PortFolderView.this.isFolderLocked() && PortFolderView.canViewLeave(PortFolderView.this))
                {
                    PortFolderView.this.dataModel.invalidate();
                    PortFolderView.this.repaint();
                }
                return PortFolderView.this.isFolderLocked();
            }
            return false;
        }
    }

    /**
     * Data model over the portfolio folder tree; the root row is not counted.
     */
    public class FieldDataModel extends IndexerFieldGridDataModel
        implements GridDataListener
    {
        public FieldDataModel(
            Sandbox sandbox,
            FieldGridColumnModel columnModel)
        {
            super(sandbox, columnModel);
        }

        @Override
        public ExtIterator getRowIterator()
        {
            // Rows come from the subtree under the portfolio root, root included, which is why
            // getNumRows subtracts one.
            return new SubTreeExtIterator(PortFolderView.this.sandbox.getPortfolioRoot());
        }

        @Override
        public ExtIterator getBackingIterator()
        {
            // A fresh DefaultOutliner is used on every call, so the backing iteration does not
            // share expansion state with the view's outliner.
            return new OutlinerIterator(new DefaultOutliner(), 
                new SubTreeExtIterator(PortFolderView.this.sandbox.getPortfolioRoot()), null, true);
        }

        @Override
        public int getNumRows()
        {
            // With the root and four folders the superclass counts 5 and this returns 4; an empty
            // count stays 0 instead of going to -1.
            int rowCount = super.getNumRows();
            if (rowCount > 0)
                rowCount--;
            return rowCount;
        }

        /**
         * A name typed in the blank row past the last folder makes a new folder below the root.
         */
        @Override
        public FieldDataProvider getProvider(int row, int column, boolean create)
        {
            FieldDataProvider provider = super.getProvider(row, column, create);
            // A folder is created only when the superclass found none, create is true and row lies
            // in 0..getNumRows()-1; it becomes a new child of the root, made with
            // Client.getLock(1).
            if (provider == null && create && row >= 0 && row < getNumRows())
                provider = PortFolderView.this.sandbox.getPortfolioRoot().createAndAddChild(
                    PortFolderView.this.sandbox, Client.getLock(1));
            return provider;
        }

        @Override
        public void onDataChanged(GridDataEvent dataEvent)
        {
            // The model reloads before the edited row is invalidated, and 162 then carries the
            // event's source; onMessage does not check the source for 162, so every registered
            // view reloads, this one included.
            refresh(true);
            PortFolderView.this.invalidateCells(
                dataEvent.row,
                -1,
                -1,
                -1);
            getSandbox().getMessageBroker().sendMessage(
                dataEvent.getSource(),
                162);
        }

    }

    /**
     * The enabled state is fixed when the action is built: it is enabled only if a current folder
     * exists and the current user is allowed "WriteACL" on its access list.
     */
    public class SetPermissionsAction extends ExtAction
    {
        private static final long serialVersionUID = 1L;

        public SetPermissionsAction()
        {
            super(PortFolderView.bundle, "Perm", "setPerm", null);
            setResourceKey("SetPermissions");
            setPrimaryText(null);
            boolean enabled = false;
            PortfolioFolder folder = PortFolderView.this.sandbox.getPortfolioFolder(PortFolderView.this.getProjectId());
            if (folder != null)
            {
                enabled = AccessControlManager.portfolioFolderManager().allows(
                    Client.getCurrentUser(),
                    folder.getAccessList(),
                    "WriteACL");
            }
            setEnabled(enabled);
        }

        @Override
        public void actionPerformed(ActionEvent event)
        {
            // At run time the folder is looked up again, and the folder lock must be obtained
            // through canViewLeave before the access list may be edited.
            PortfolioFolder folder = PortFolderView.this.sandbox.getPortfolioFolder(PortFolderView.this.getProjectId());
            if (folder == null)
                return;
            if (!PortFolderView.canViewLeave(PortFolderView.this))
                return;
            AccessControlManager manager = AccessControlManager.portfolioFolderManager();
            manager.setHelpKey("dlgPermissions");
            int res =
                manager.editFull(
                    folder.getAccessList(),
                    folder.getName(),
                    false,
                    false,
                    1,
                    false,
                    true,
                    folder,
                    folder.getFieldDataProviderId());
            // A result of 1 saves the folder, and any other result discards the changes made in
            // the editor.
            if (res == 1)
                folder.save(PortFolderView.this.sandbox, true);
            else
                folder.discardChanges();
        }
    }

    /**
     * Persisted view settings for this grid: fonts and page setup come from the superclass, the
     * column model is stored here, and the sandbox is rebound after loading.
     */
    public static class ViewPreference
        extends DefaultWithGridPreferenceItem
        implements
            Externalizable,
            FieldGridColumnModelProvider,
            ViewPreferences.IndexProvider,
            ItemReferencer
    {
        /** Views of this kind are shown in the portfolio control workspace (tab 32768L). */
        @Override
        public long getTabId() {
            return 32768L;
        }

        public static final long serialVersionUID = 1L;

        /**
         * Not serialized; it is restored in isValid after loading.
         */
        public transient Sandbox sandbox;
        public DefaultFieldGridColumnModel columnModel;

        /**
         * Externalizable needs a public no-argument constructor; readExternal then fills the
         * fields.
         */
        public ViewPreference()
        {
            // empty   
        }

        /**
         * Creates a preference showing the default columns.
         * @param sandbox
         * @param name
         */
        public ViewPreference(Sandbox sandbox, String name)
        {
            super(name);
            this.sandbox = sandbox;
            // Column indexes 0, 1 and 3 of the portfolio folder fields are visible by default.
            int[] visibleCols =
                new int[] {
                    0,
                    1,
                    3};
            columnModel =
                new DefaultFieldGridColumnModel(
                    sandbox.getPortfolioFolderFields(),
                    visibleCols);
        }

        public ViewPreference(ViewPreference instance)
        {
            // The column model is cloned rather than shared, so the options dialog can change the
            // copy without touching the original until reset copies it back.
            copyFrom(instance);
        }

        public void copyFrom(ViewPreference instance)
        {
            super.copyFrom(instance);
            this.sandbox = instance.sandbox;
            this.columnModel =
                (DefaultFieldGridColumnModel)instance.columnModel.clone();
        }

        @Override
        public UserOptionsDialogPlugin getDialogPlugin()
        {
            // The plugin edits a clone of this preference, not this instance.
            return new ViewPreferencePlugin(this);
        }

        @Override
        public Object clone()
        {
            return new ViewPreference(this);
        }

        @Override
        public boolean isValid(Sandbox sandbox)
        {
            // The superclass result is ignored; validity depends only on the column model, which
            // is pruned against the sandbox, and the sandbox is stored first so later use has it.
            super.isValid(sandbox);
            this.sandbox = sandbox;
            if (!columnModel.pruneBySandbox(sandbox))
                return false;
            return true;
        }

        @Override
        public void writeExternal(ObjectOutput out) throws IOException
        {
            // Writes version 1 first, then the superclass data, then the column model;
            // readExternal must read in the same order.
            out.writeInt(1);
            super.writeExternal(out);
            out.writeObject(columnModel);
        }

        @Override
        public void readExternal(ObjectInput in)
            throws IOException, ClassNotFoundException
        {
            // Data written before version 1 has two fonts after the column model; they are
            // converted to font specs so older saved preferences still load.
            int version = in.readInt();
            super.readExternal(in);
            columnModel =
                (DefaultFieldGridColumnModel)in.readObject();
            // older versions stored the fonts after the column model
            if (version < 1)
            {
                setBoldFont(Util.toFontSpec((Font)in.readObject()));
                setPlainFont(Util.toFontSpec((Font)in.readObject()));
            }
        }

        @Override
        public int getItemType() { return getIndex(); }

        @Override
        public int getIndex()
        {
            return 19;
        }

        @Override
        public long getFieldMask()
        {
            return 4L;
        }

        @Override
        public FieldGridColumnModel getFieldGridColumnModel()
        {
            return columnModel;
        }

        @Override
        public boolean acceptsField(Field field)
        {
            // Only fields in the column set are of interest
            return this.columnModel.containsField(field);
        }

        @Override
        public boolean referencesItem(Object item)
        {
            // The preference references an item if the superclass or any part of its column model
            // does.
            return super.referencesItem(item)
                || this.columnModel.referencesItem(item);
        }
    }

    //#----------------------------------------------------------------
    // inner classes
    //#----------------------------------------------------------------

    public static class ViewPreferenceList
        extends ActiveItemPreferenceList
    {
        /**
         * Serialization id for the list's persisted form.
         */
        public static final long serialVersionUID = -1L;
        /**
         * Resolved once when the class loads; readExternal replaces any stored name with it.
         */
        static final public String defaultName =
            PortFolderView.bundle.getString("Portfolio_Folder");

        /**
         * Set by the constructors, copies and isValid; createItem, reset and refresh use it to
         * reach the message broker and build items.
         */
        private transient Sandbox sandbox;
        /** Scroll position of the view, captured when it stops. */
        public transient GridScrollState scrollState = new GridScrollState();

        public ViewPreferenceList()
        {
            // empty    
        }

        public ViewPreferenceList(Sandbox sandbox,
            String name)
        {
            super(name);
            this.sandbox = sandbox;
        }

        public ViewPreferenceList(Sandbox sandbox)
        {
            this(sandbox, defaultName);
        }

        public ViewPreferenceList(
            ViewPreferenceList viewPreferenceList,
            Criteria criteria,
            boolean ignored)
        {
            // A filtered copy keeps the sandbox and copies the scroll position, so it can still
            // create items and send messages.
            super(viewPreferenceList, criteria, ignored);
            this.sandbox = viewPreferenceList.sandbox;
            this.scrollState.copyFrom(viewPreferenceList.scrollState);
        }

        @Override
        public PreferenceList copyFiltered(
            Criteria criteria,
            boolean contained)
        {
            return new ViewPreferenceList(this, criteria, contained);
        }

        @Override
        public void setName(String name)
        {
            super.setName(name);
        }

        @Override
        public String getEditorTitle(
            UserOptionsMasterDialog dialog,
            UserOptionsTreeNode node)
        {
            // The same help key is returned for every node.
            return ("dlgOptions.cmpPortfolioControl.modPortfolioFolder.ItemList");
        }

        @Override
        public void writeExternal(ObjectOutput out) throws IOException
        {
            // Writes version 0 ahead of the superclass data.
            out.writeInt(0);
            super.writeExternal(out);
        }

        @Override
        public void readExternal(ObjectInput in)
            throws IOException, ClassNotFoundException
        {
            // The version is read only to keep the stream aligned before the superclass data.
            @SuppressWarnings("unused")
            int version = in.readInt();
            super.readExternal(in);
            // The saved name is replaced by the localized default after loading.
            setName(defaultName);
        }

        @Override
        public boolean isValid(Sandbox sandbox)
        {
            this.sandbox = sandbox;
            return super.isValid(sandbox);
        }

        @Override
        public PreferenceItem createItem()
        {
            PreferenceItem item =
                new ViewPreference(sandbox, createUniqueName((String)null));
            return item;
        }

        @Override
        public boolean insertItem(PreferenceItem item)
        {
            // Inserting opens the options dialog on the item and returns true whatever the user
            // does there.
            UserOptionsMasterDialog dialogPane = new UserOptionsMasterDialog();
            dialogPane.selectNodeByItem(item);
            dialogPane.showDialog();
            return true;
        }

        @Override
        public void reset()
        {
            // Code 161 makes registered views re-apply the active preference, as in onMessage.
            sandbox.getMessageBroker().sendMessage(
                this,
                161);
        }

        @Override
        public void refresh()
        {
            // Code 160 goes through the same re-apply branch of onMessage as 161.
            sandbox.getMessageBroker().sendMessage(
                this,
                160);
        }

    } // End Class ViewPreferenceList

    /**
     * Three tabs edit a working copy of one preference: columns, fonts and page setup; reset
     * copies the result back.
     */
    public static class ViewPreferencePlugin extends ExtJTabbedPane implements UserOptionsDialogPlugin {

        private ViewPreference preference;
        private ViewPreference workingCopy;
        private FieldGridColumnModelEditPanel columnEditPanel;
        private EditPanel fontsPanel;
        private PageSetupChooserPanel pageSetupPanel;
        private UserOptionsMasterDialog masterDialog = null;

        public ViewPreferencePlugin(ViewPreference preference) {
            masterDialog = null;
            this.preference = preference;
            // All tabs edit this clone; the original preference changes only when reset runs.
            this.workingCopy = (ViewPreference) preference.clone();
            Sandbox sandbox = this.workingCopy.sandbox;
            this.columnEditPanel =
                new FieldGridColumnModelEditPanel(
                    sandbox,
                    this.workingCopy.columnModel,
                    this.workingCopy.sandbox.getPortfolioFolderFields());
            this.columnEditPanel.setGridName("gridPortfolioFolderFieldGridColModel");
            this.fontsPanel = this.workingCopy.getEditPanel();
            this.pageSetupPanel = new PageSetupChooserPanel(null, this.workingCopy.getPageSetupPreference());
            this.addBundleTab(PortFolderView.bundle, "Spreadsheet", this.columnEditPanel);
            this.addBundleTab(this.fontsPanel.getResourceBundle(), this.fontsPanel.getTitle(), (Component) this.fontsPanel);
            this.addBundleTab(PortFolderView.bundle, "Page_Setup", this.pageSetupPanel);
            // Switching tabs updates the dialog's help key to match the new tab.
            this.addChangeListener(new ChangeListener() {
                @Override
                public void stateChanged(ChangeEvent ce) {
                    ViewPreferencePlugin.this.refreshHelp();
                }
            });
        }

        @Override
        public void attachDialog(UserOptionsMasterDialog dialog) {
            // The dialog is stored so refreshHelp can reach it, then the first tab is selected.
            masterDialog = dialog;
            this.getModel().setSelectedIndex(0);
            refreshHelp();
        }
    
        @Override
        public boolean isAvailable() {
            return true;
        }
    
        @Override
        public void reset() {
            // Each tab's edits are written into the working copy first, and the original's
            // localizable string is kept.
            columnEditPanel.applyChanges();
            fontsPanel.apply();
            workingCopy.setPageSetup(pageSetupPanel.getSelectedPreference());
            workingCopy.setLocalizableString(
                preference.getLocalizableString());
            // The change check must come before copyFrom, since afterwards the two would serialize
            // the same; the sandbox is told only when it holds the preference and the serialized
            // forms differ.
            if (workingCopy.sandbox.hasItem(preference))
            {
                if (!SerializableMatcher.isSerializedEqual(preference, workingCopy))
                    workingCopy.sandbox.itemChanged(preference);
            }
            this.preference.copyFrom(this.workingCopy);
            // Code 161 makes views re-apply the updated preference.
            preference.sandbox.getMessageBroker().sendMessage(this, 161);
        }
    
        @Override
        public Component asComponent() {
            return this;
        }
    
        @Override
        public String getHelpKey(UserOptionsTreeNode node) {
            return getSelectedTabHelpKey();
        }
    
        @Override
        public void onOptionChanged(UserOptionItem optionChanged) {
            refreshHelp();
        }
    
        public void refreshHelp() {
            if (masterDialog != null) {
                masterDialog.setHelpKey(getSelectedTabHelpKey());
            }
        }
    
        public String getSelectedTabHelpKey() {
            if (this.getSelectedComponent() == this.columnEditPanel)
                return "dlgOptions.cmpPortfolioControl.modPortfolioFolder.tabSpreadsheet";
            if (this.getSelectedComponent() == this.fontsPanel)
                return "dlgOptions.cmpPortfolioControl.modPortfolioFolder.tabFonts";
            // The page setup tab has no help key, so null is returned for it.
            return null;
        }

        public static FieldGridColumnModelEditPanel getColumnEditPanel(ViewPreferencePlugin plugin)
        {
            // Lets handleDoubleClick reach the column panel to select the clicked column.
            return plugin.columnEditPanel;
        }

    }

    /**
     * Opens every project that the ranking data links to one folder; the folder is looked up by id
     * both when the action is built and when it runs.
     */
    public static class OpenPOOsAction extends OpenAction
    {
        private static final long serialVersionUID = 1L;
        private long folderId;

        public OpenPOOsAction(long id)
        {
            super(Util.getSandbox(),
                PortFolderView.bundle,
                "Open_Objective_Projects_ctrlO",
                "Open_all_Objective_Projects",
                false,
                id);
            setResourceKey("OpenPOOs");            
            setPrimaryText(null);
            // Kept so actionPerformed can look the folder up again.
            this.folderId = id;
            PortfolioFolder folder = sandbox.getPortfolioFolder(id);
            if (null != folder)
            {
                // Ranking data is loaded before asking for the folder's projects; with none, the
                // action is disabled and renamed, and it stays enabled if the folder is not found.
                sandbox.loadRankingData();
                Vector folderProjects = RankingDataMap.getFolderProjects(sandbox, folder);
                if (folderProjects.size() <= 0)
                {
                    setEnabled(false);
                    putValue("Name", PortFolderView.bundle.getString("_No_Objective_Projects_available_"));
                }
            }
        }

        @Override
        public void actionPerformed(ActionEvent aeEvent)
        {
            try
            {
                PortfolioFolder folder = sandbox.getPortfolioFolder(folderId);
                if (null != folder)
                {
                    // Ranking data is reloaded so the project list is current when the action
                    // runs.
                    sandbox.loadRankingData();
                    Vector folderProjects = RankingDataMap.getFolderProjects(sandbox, folder);
                    if (folderProjects.size() > 0)
                    {
                        // Each project is wrapped lazily in a ProjectOpenSave with mode 2 as the
                        // command walks the iterator.
                        IndirectExtIterator iter =
                            new IndirectExtIterator(new CollectionExtIterator(folderProjects))
                            {
                                @Override
                                public Object map(Object object)
                                {
                                    return new ProjectOpenSave(2, object);
                                }
                            };
                        if (iter != null)
                        {
                            // The command receives the value 6, TRUE and the iterator, in that
                            // order.
                            ArrayList openSaveArgs = new ArrayList(3);
                            openSaveArgs.add(new Integer(6));
                            openSaveArgs.add(Boolean.TRUE);
                            openSaveArgs.add(iter);
                            getCommand().execute(sandbox, this, openSaveArgs, iter);
                        }
                    }
                }
            } catch (Throwable t)
            {
                // Any error while opening is reported instead of being thrown to the caller.
                ErrorProcessing.report(t);
            }
        }
    }
}
