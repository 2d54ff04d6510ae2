/*
 * Shows a sandbox's view definitions in a setup list panel, where they can be created, copied,
 * edited, inspected and deleted, and creates or updates database tables for them. Listeners added
 * in addNotify change the sandbox's definition list and record each change in the inherited cache
 * map. When changes are applied or discarded, prepareTableChanges first asks for the table work
 * each definition needs, based on its max depth. It then passes the queued table drops and creates
 * to ViewDefinition.createTables. The class also holds both ends of the getServerDomains request,
 * whose domain names decide which definitions the renderer marks with a red icon.
 */
package com.selsaza.psnext.setup;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.dbinterface.DBReqHeader;
import com.selsaza.psnext.dbinterface.ViewDefinition;
import com.selsaza.psnext.dbinterface.ViewDefinitionDlg;
import com.selsaza.psnext.framework.ItemListPanel;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.framework.SessionData;
import com.selsaza.psnext.help.HelpEditInfo;
import com.selsaza.psnext.images.ImageUtil;
import com.selsaza.psnext.servlet.PSServlet;
import com.selsaza.psnext.servlet.ServletJob;
import com.selsaza.psnext.util.BundleString;
import com.selsaza.psnext.util.ErrorProcessing;
import com.selsaza.psnext.util.ExtAction;
import com.selsaza.psnext.util.ExtException;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.ExtJButton;
import com.selsaza.psnext.util.ExtJMenu;
import com.selsaza.psnext.util.ExtJToolBar;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.IteratorListModel;
import com.selsaza.psnext.util.Log;
import com.selsaza.psnext.util.MessageDialog;
import com.selsaza.psnext.util.NamedItemList;
import com.selsaza.psnext.util.SerializableReferenceProvider;
import com.selsaza.psnext.util.ServletConnection;
import com.selsaza.psnext.util.SolutionListCellRenderer;
import com.selsaza.psnext.util.Util;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ResourceBundle;
import java.util.Set;

import javax.swing.JLabel;
import javax.swing.JList;

public class ViewDefinitionsPanel extends ItemListPanelSetupAdapter implements ActionListener
{
    private static Log logger = Log
            .getLoggerFor(ViewDefinitionsPanel.class);

    public static final long serialVersionUID=8780318777777722694l;
    public static ResourceBundle bundle11 = ExtResourceBundle.forBaseName("setup.ViewDefinitionsPanel");
    private static final HelpEditInfo helpInfo = new HelpEditInfo(bundle11, "View_Definitions");
    public static final String helpTitle = helpInfo.title;
    /**
     * Source of the definition list and target of apply, commit and reload calls. The constructor
     * receives it but only sets this field after the superclass constructor has run.
     */
    public Sandbox sandbox;
    private ExtJButton createTablesButton = new ExtJButton();
    private ExtAction createTablesAction;
    /**
     * Flat list of table name and comment pairs, added by DeleteListener when a drop is confirmed.
     * prepareTableChanges places it at the front of the create list and clears it only after
     * createTables succeeds.
     */
    public List pendingDrops = new ArrayList();

    /**
     * Taken from the items label in the constructor, then set back on the label whenever
     * updateEnabledState allows editing.
     */
    private BundleString bundleString = null;

    /**
     * Domain names loaded lazily by isKnownDomain. It stays null until a fetch succeeds, so a
     * failed fetch is tried again on the next lookup.
     */
    private List serverDomains;

    public ViewDefinitionsPanel(Sandbox sandbox, SetupComponent parent, String typeName)
    {
        // The superclass is given the sandbox's definition list directly, so the list model and
        // the sandbox share the same items.
        super(parent, sandbox.getViewDefinitions(), typeName);
        this.setName("listViewDefinitions");
        newAction.setPrimaryText("tbactionSystemInsertViewDefinition");
        copyAction.setPrimaryText("tbactionSystemCopyViewDefinition");
        editAction.setPrimaryText("tbactionSystemEditViewDefinition");

        this.sandbox = sandbox;

        // add create tables action
        createTablesAction = super.actionList
                .addAction(new CreateTablesAction());

        // reloadModel runs after selectItem, and it needs the sandbox field already set.
        selectItem("fldViewDefinitions.Items");
        reloadModel();

        // Read after reloadModel so the label's current bundle is kept for updateEnabledState to
        // restore.
        bundleString = itemsLabel.getBundle();
        this.getList().setCellRenderer(new IdObjectListRenderer());
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        if (createTablesAction != null)
        {
            // The null check covers onCreate running before the constructor has built the action.
            createTablesAction.updateEnabled();
        }
    }

    @Override
    public void addNotify()
    {
        super.addNotify();
        // Inspect and edit share EditListener; the flag makes inspect open the dialog read-only
        // and skip all list changes.
        getNewAction().addListener(new NewListener());
        getEditAction().addListener(new EditListener(false));
        getInspectAction().addListener(new EditListener(true));
        getCopyAction().addListener(new CopyListener());
        getDeleteAction().addListener(new DeleteListener());
    }

    @Override
    public void enterEditMode()
    {
        super.enterEditMode();
    }

    @Override
    public void exitEditMode()
    {
        super.exitEditMode();
        // disable Create Tables button
        createTablesAction.setEnabled(false);
        updateEnabledState();
        reloadModel();
    }

    @Override
    public HelpEditInfo getHelpInfo()
    {
        return helpInfo;
    }
    
    @Override
    public String toString()
    {
        return helpInfo.title;
    }

    @Override
    public void buildMenus()
    {
        super.buildMenus();
        // add create tables menu item
        ExtJMenu menu = (ExtJMenu) menuBar.getComponent(3);
        menu.insertActionItem(createTablesAction, 0);
        // add separator
        menu.insertSeparator(1);
        // add create tables tool item
        createTablesButton.installAction(createTablesAction);
        // The button starts disabled; actionList.updateAll below runs
        // CreateTablesAction.applyEnabled to set its real state.
        createTablesButton.setEnabled(false);
        // add separator
        toolBar.add(new ExtJToolBar.Separator(), null, 10);
        toolBar.addActionAt(createTablesAction, null, 11);

        setup.showBars(toolBar, menuBar);

        actionList.updateAll();
        this.repaint();
       
    }
    

    @Override
    public boolean hasEditPermission()
    {
        return Client.getRights().hasLicenseRight(13);
    }

    public void updateEnabledState()
    {
        // Editing is allowed only when the server enables view definitions and the license right
        // check passes. In every other case setup editing is turned off and the label is left as
        // it is.
        if (!Client.getServerSettings().enableViewDefinitions()
                || !hasEditPermission())
        {
            setup.setAllowEdit(false);
        } else
        {
            setLabel(bundleString);
            setup.setAllowEdit(true);
        }
    }

    @Override
    public void refresh()
    {
        // The enabled state is not recomputed while editing, so a refresh cannot switch off an
        // edit session that is already open.
        if (!isEditing())
        {
            updateEnabledState();
        }
        reloadModel();
        this.repaint();
    }

    @Override
    public String getTitle()
    {
        return bundle11.getString("View_Definitions_Data");
    }
 
    public NamedItemList getDefinitions()
    {
    	// While editing, the sandbox list is returned even if the server setting is off. Outside
    	// editing, a disabled setting gives a fresh empty list, so later changes go nowhere.
    	if (isEditing() || Client.getServerSettings().enableViewDefinitions() ){
    		return sandbox.getViewDefinitions();
    	}
    	else {
    		return new NamedItemList();
    	}
    	
    }
    
    /**
     * Reload the data.
     */
    @Override
    public void reloadModel()
    {
        // Store down the selection, and restore it.
        long uid = Long.MIN_VALUE;
        // Long.MIN_VALUE stands for no selection, so after the model is rebuilt no definition's
        // internal id is expected to match it.
        Object selection = getList().getSelectedValue();
        if (selection instanceof ViewDefinition) {
            uid = ((ViewDefinition)selection).getInternalId();
        }
        // The editing and enabled branches build the same model; only the disabled, not-editing
        // case shows an empty list.
        if (isEditing())
        {
            this.listModel = new IteratorListModel(this.sandbox.getViewDefinitions().itemIterator());
        } else if (Client.getServerSettings().enableViewDefinitions() )
        {
            this.listModel = new IteratorListModel(this.sandbox.getViewDefinitions().itemIterator());
        } else
        {
            this.listModel = new IteratorListModel(new NamedItemList().itemIterator());
        }
        this.getList().setModel(this.listModel);
        
        // Restore the selection.
        {
            // This walks the same source the model was built from, so the old selection is found
            // again by internal id rather than by object identity.
            ExtIterator it = getDefinitions().itemIterator();    
            while(it.hasNext())
            {
                ViewDefinition vdef = (ViewDefinition)it.next();
                if (uid == vdef.getInternalId()) {
                    getList().setSelectedValue(vdef,true);
                }
                
                // The comment field is used as a domain name. The visible flag set here is read
                // only by IdObjectListRenderer to choose between no icon and a red one.
                String domainName = vdef.getComment();
                if (vdef.getComment() != null)
                {
                    //set visible property; this is only used for the icon
                    vdef.setVisible(isKnownDomain(domainName));
                } else {
                    // default to visible so we don't display a red
                    // icon by mistake
                    vdef.setVisible(true);
                }
            }
        }
        this.repaint();    
        // Clears the loaded flag, which the listeners set again after each change to the list.
        super.loaded = false;
    }
    
    private boolean isKnownDomain(String domainName)
    {
        // Load the domain names from the server once
        if (serverDomains == null)
        {
            try {
                // The first call fetches from the server. On an ExtException only a log line is
                // written and the field stays null.
                serverDomains = fetchServerDomains(Util.getSessionData(), Util.getRequestHeader());
            }
            catch(ExtException wEx)
            {
                logger.error("Failed to load list of domains from server.");
            }
        }
        if (serverDomains == null)
        {
            // With no domain list every comment counts as unknown, so each definition with a
            // comment gets the red icon.
            return false;
        }
        Iterator it = serverDomains.iterator();
                
        while(it.hasNext())
        {
            String domain = (String)it.next();
            // The match ignores case. For example, with the server domains ["Sales"], a comment of
            // "sales" gives compareToIgnoreCase 0, so the method returns true.
            if (domain.compareToIgnoreCase(domainName) == 0)
                return true;
        }
 
        return false;
    }
    
    @Override
    public void onFinish() throws Throwable {
        this.sandbox.setViewDefinitionsEditing(false);
        this.sandbox.setDirty(false);
        // An internal version of -1 and the cache invalidation make the stored list be fetched
        // again. The numeric key is the same one onRemove passes to reloadItems.
        if (this.hasChanges()) {
            this.sandbox.getViewDefinitionList().setInternalVersion(-1);

            Client.invalidateCache(537133056L);
            onEdited(false);
            }

        this.reloadModel();

        
    }
    
    @Override
    public void onRemove() throws Throwable {
        this.sandbox.reloadItems(537133056L);
        this.reloadModel();
        this.repaint();
    }
    
    @Override
    public void onApply() throws Throwable {
        // Table creation runs before the sandbox changes. If the user cancels or creation fails,
        // SaveCancelException is thrown, and the cache, commit and dirty flag are left as they
        // were.
        if(this.prepareTableChanges()) {
            this.sandbox.applyChanges(ViewDefinition.class, this.cache);
            this.sandbox.commitViewDefinitions(true);
            this.sandbox.setDirty(false);
            sandbox.fireDataChanged();
            onEdited(false);
        } else throw new SetupComponent.SaveCancelException();
    }
    
    @Override
    public void onDiscard() throws Throwable {
        // Discard runs the same table step and applies the cache, but commits with false instead
        // of true.
        if(this.prepareTableChanges()) {
            this.sandbox.applyChanges(ViewDefinition.class, this.cache);
            this.sandbox.commitViewDefinitions(false);
        } else throw new SetupComponent.SaveCancelException();
    }
    
    /**
     * Returns false when the user cancels or table creation fails; pendingDrops is then kept for a
     * later attempt. Definitions with depth 4 get no dialog: r is set to 1, so they add nothing to
     * pendingCreates but still have their depth reset. Depths 3 and 2 get different confirm
     * messages, and other depths are skipped. A result of 0 queues the table name and comment,
     * plus source name and alias when either is non-empty. A result of 2 aborts, and any other
     * result only resets the depth.
     */
    public boolean prepareTableChanges() {
        List createable = new ArrayList();
        List pendingCreates = new ArrayList();
        // The queued drops go first, so createTables receives them ahead of any creates.
        pendingCreates.addAll(this.pendingDrops);
        int r = 0;
        ExtIterator i = this.getDefinitions().itemIterator();
        i.reset();
        for(; i.hasNext();) {
            ViewDefinition vd = (ViewDefinition) (ViewDefinition) i.next();
            if(vd.getMaxDepth() == 4) r = 1;
            else if(vd.getMaxDepth() == 3) r = MessageDialog.showConfirmDialog(this.setup, bundle11, "ModKey_Table_Message", new Object[] { vd.getName(), vd.getTableName() }, "Mod_Table_Title", new Object[] { vd.getTableName() });
            else if(vd.getMaxDepth() == 2) r = MessageDialog.showConfirmDialog(this.setup, bundle11, "Mod_Table_Message", new Object[] { vd.getName(), vd.getTableName() }, "Mod_Table_Title", new Object[] { vd.getTableName() });
            else continue; 
            if(r == 0) { 
                pendingCreates.add(vd.getTableName());
                pendingCreates.add(vd.getComment());
                if((vd.getSourceName() != null && vd.getSourceName().length() > 0)
                   || (vd.getAlias() != null && vd.getAlias().length() > 0)) {
                        // add columns 
                        pendingCreates.add(vd.getSourceName());
                        pendingCreates.add(vd.getAlias()); 
                }
            } else if(r == 2) {
                MessageDialog.showMessage(bundle11, "Cancel_Save_Message", 2);
                return false; 
            }
            createable.add(vd);
        }
        // createTables is called even when nothing was queued; in that case it gets an empty list
        // together with the depth-4 definitions.
        if(!ViewDefinition.createTables(pendingCreates,createable)) {
            MessageDialog.showNotice(bundle11, "Create_Table_Error"); 
            return false;
        }
        // Depths are reset only after createTables succeeds, so a failed attempt asks the same
        // questions again next time.
        for(Iterator it = createable.iterator(); it.hasNext(); )
            ((ViewDefinition)it.next()).resetDepth();
        this.pendingDrops.clear();
        return true;
    }

    /**
     * The request writes only the header, closes the request and calls getResponseReader before
     * reading the response stream. The single object read is cast to List. Any Throwable is
     * reported and then thrown again as an ExtException.
     */
    public static List fetchServerDomains(SessionData wData, DBReqHeader header) throws ExtException
    {
 
        ServletConnection wConnection = null;
 
        try {
            wConnection = new ServletConnection(wData, "getServerDomains");
 
            // Send the request to the servlet
            ObjectOutputStream wOOS = wConnection.getRequestStream();
            wOOS.writeObject(header);
            wConnection.closeRequest();
 
            // Get the response from the servlet
            wConnection.getResponseReader();
            ObjectInputStream ois = wConnection.getResponseStream();
 
            List domains = (List) ois.readObject();
 
            // Close the response stream
            wConnection.closeResponse();
 
            return domains;
        } catch (Throwable wException) {
            ErrorProcessing.report(wException);
            throw ExtException.wrap(wException, "Failed during generate Datasets.");
 
        }
    }
 
    /**
     * This is the server side of getServerDomains. The input is closed without being read, then a
     * status string and the list are written in that order.
     */
    public static void handleDomainsRequest(ObjectInputStream pInput, ObjectOutputStream pOutput, SessionData pData, ServletJob job)
        throws ExtException
         {
        List domains = new ArrayList();
        try{
            pInput.close();

            // walk through domain configurations to get all valid domain names
            Set set = PSServlet.getDomainConfigurations().keySet();
            for(Iterator it = set.iterator(); it.hasNext(); )
            {
                String s = (String)it.next();
                // Null keys and keys containing a semicolon are left out. For example, the keys
                // "east" and "east;x" give the list ["east"].
                if (s != null && s.indexOf(";") < 0)
                {
                    domains.add(s);
                }
            }
       }
        catch (Throwable wException) {
           // If reading the configurations fails, the names gathered so far are still sent after
           // the status string.
           String errMsg = "Server failed responding to get domains request for Data View definitions." + ExtException.wrap(wException, "Failed reading domain configurations.").buildReport();
       }
        
        try {
            pOutput.writeObject("basicSuccess");
            pOutput.writeObject(domains);
            pOutput.flush();
        }
        catch (Throwable wThrowable)
        {
            ExtException wException = ExtException.wrap(wThrowable, "Failed while writing response.");
            logger.error(wException.buildReport());
        }
    }

    /**
     * The create, drop and delete dialogs all use the panel's setup component as their parent.
     */
    public static SetupComponent getCreateDialogParent(ViewDefinitionsPanel panel)
    {
        return panel.setup;
    }

    public static SetupComponent getDropDialogParent(ViewDefinitionsPanel panel)
    {
        return panel.setup;
    }

    public static SetupComponent getDeleteDialogParent(ViewDefinitionsPanel panel)
    {
        return panel.setup;
    }

    class CopyListener extends ItemListPanel.ItemListWithSelectionActionListner
    {
        public CopyListener()
        {super();}

        @Override
        public void actionPerformed(ActionEvent e)
        {
            ViewDefinition vdef = (ViewDefinition) getList().getSelectedValue();
            if (vdef == null){
                return;
            }
            
            // Create a copy of the selected definition.
            vdef = new ViewDefinition(sandbox,getDefinitions(), vdef); 


            getDefinitions().insertSorted(vdef);
            // update
            listModel.update();
            // Selecting the new copy and scrolling to it lets the user edit it straight away.
            getList().setSelectedValue(vdef, true);          // set selected
            loaded = true;
            
        }
    }

    class CreateTablesAction extends ExtAction
    {

        private static final long serialVersionUID = 1L;

        public CreateTablesAction()
        {
            super(bundle11, "Create_Tables", "Create_Tables_desc",
                    ImageUtil.loadMenuIcon("createtables.png"));
            setPrimaryText("tbactionCreateUpdateTables");
        }

        @Override
        public void applyEnabled(ExtAction action)
        {
            // Create Tables is available only when the server enables view definitions, the panel
            // is read-only (not editing) and a definition is selected.
            if (!Client.getServerSettings().enableViewDefinitions())
            {
                action.setEnabled(false);
                return;
            }

            action.setEnabled(isReadOnly()
                    && getList().getSelectedValue() != null);
        }

        @Override
        public void actionPerformed(ActionEvent evt)
        {
            ViewDefinition wViewDefinition = (ViewDefinition) getList()
                    .getSelectedValue();
            List vd = new ArrayList();
            vd.add(wViewDefinition);
            int r = 0; 

            Object[] params = new Object[] { wViewDefinition.getTableName() };
            // A result of 0 queues the table name and comment, and 2 cancels. Any other result
            // still calls createTables, with an empty create list and the selected definition.
            r = MessageDialog.showConfirmDialog(
                    ViewDefinitionsPanel.getCreateDialogParent(ViewDefinitionsPanel.this),
                    bundle11, "Create_Table_Message", params,
                    "Create_Table_Title", params);
                List pc = new ArrayList();
            if(r == 0) {
                pc.add(wViewDefinition.getTableName());
                pc.add(wViewDefinition.getComment()); 
            } else if(r == 2) {
                return; 
            }
            if(!ViewDefinition.createTables(pc,vd)) {
                MessageDialog.showNotice(bundle11, "Create_Table_Action_Error"); 
            }
        }
    }

    class DeleteListener extends ItemListPanel.ItemListWithSelectionActionListner
    {
        public DeleteListener()
        {super();}

        @Override
        public void actionPerformed(ActionEvent e)
        {
            Object s = getList().getSelectedValue();
            if (s == null)
                return;
            
            // A view definition that is in use can't be deleted.
            if (sandbox.isViewDefinitionInUse((((ViewDefinition)s).getInternalId()))){
                
                MessageDialog.showNotice(bundle11, "View_Definition_In_Use");
                return;
            }

            if (sandbox.isReferencedBySolution(s)){
                
                MessageDialog.showMessage(SolutionSetup.resources, "Can_t_delete_ref_item",  "Ref_by_solution", 0);
                return;
            }
            
            int value = 0;
            ViewDefinition vdef = (ViewDefinition) getList()
                    .getSelectedValue();
            
            // A depth other than 4 is taken to have a table, so the user picks drop, keep or
            // cancel: 0 queues a drop pair, 2 aborts, and any other result deletes while keeping
            // the table. Depth 4 gets a plain delete confirmation, and any result but 0 aborts.
            if(vdef.getMaxDepth() != 4) {
               value = MessageDialog.showConfirmDialog(
                        ViewDefinitionsPanel.getDropDialogParent(ViewDefinitionsPanel.this),
                        bundle11,
                        "Drop_Table_Message",
                        new Object[] { vdef.getTableName() },
                        "Drop_Table_Title",
                        new Object[] { vdef.getTableName() });

                if(value == 2) return;
                if(value == 0) {
                    pendingDrops.add(vdef.getTableName());
                    pendingDrops.add(vdef.getComment());
                }
            } else  {
                value = MessageDialog.showConfirmDialog(
                        ViewDefinitionsPanel.getDeleteDialogParent(ViewDefinitionsPanel.this),
                        bundle11,
                        "Do_you_wish_to_delete_the",
                        new Object[] { vdef.getName() },
                        "Delete_Data_View_definition");
                if (value != 0) return;
            }
            getDefinitions().remove(s);
            listModel.update();
            loaded = true;
            if (cache == null)
            {
                cache = new HashMap();
            }
            // true marks the entry as deleted for sandbox.applyChanges; EditListener stores false
            // for an edited original.
            cache.put((SerializableReferenceProvider) s, true);
        }
    }

    class EditListener extends ItemListPanel.ItemListActionListner
    {
        /**
         * When true, the dialog opens read-only and the list is left unchanged even if field data
         * comes back.
         */
        private boolean readOnly = false;
        public EditListener(boolean readOnly)
        {super();
        this.readOnly = readOnly;}

        @Override
        public void actionPerformed(ActionEvent e)
        {
            ViewDefinition vdef = (ViewDefinition) getList().getSelectedValue();
            if (vdef == null)
                return;
            
            ViewDefinitionDlg dlg = new ViewDefinitionDlg(sandbox, vdef, readOnly);
            
            
            dlg.show();
            if (dlg.getFieldData())
            {
                if(!this.readOnly){
                    // The old instance is removed and the edited one is inserted sorted, so a
                    // changed name moves it to its new position in the list.
                    getDefinitions().remove(vdef);
                    ViewDefinition edited = dlg.getViewDefinition();
                    
                    edited.resolveAllReferences(sandbox);
                
                    // Depth 2 makes prepareTableChanges ask to modify the table at the next apply
                    // or discard.
                    edited.updateMaxDepth(2);
                    
                    getDefinitions().insertSorted(edited);
                    listModel.update();
                    getList().setSelectedValue(edited, true);         // set selected
                    loaded = true;
                    
                    if (cache == null)
                    {
                        cache = new HashMap();
                    }
                    // The cache keys on the original instance, not the edited copy.
                    cache.put(vdef, false);
                    
                    // indicate that the item at the root level has changed
                    sandbox.markChanged(sandbox);
               }
            }
        }

        @Override
        public void applyEnabled(ExtAction action)
        {
            // Nothing is enabled without a selection. Inspect is then always enabled, and edit is
            // enabled only when the panel is not read-only.
            action.setEnabled(getList().getSelectedValue() != null?(readOnly?true:!isReadOnly()):false);
        }
    }

    class IdObjectListRenderer extends SolutionListCellRenderer
    {
        private static final long serialVersionUID = 1L;

        public IdObjectListRenderer(){super();}

        @Override
        public Component getListCellRendererComponent(JList list,
                Object obj, int i, boolean flag, boolean flag1)
        {
            Component comp = super.getListCellRendererComponent(list, obj, i,
                    flag, flag1);
            if (comp instanceof JLabel)
            {
                JLabel label = (JLabel) comp;
                ViewDefinition item = (ViewDefinition) obj;

                // The visible flag is set by reloadModel from the domain check; a definition with
                // no comment counts as visible.
                if (item.isVisible())
                {
                    label.setIcon(null);
                } 
                else
                {
                    label.setIcon(ImageUtil.loadIcon("rednot.gif"));
                }
            }

            return comp;
        }
    }

    class NewListener extends ItemListPanel.ItemListActionListner
    {
        public NewListener()
        {super();}

        @Override
        public void actionPerformed(ActionEvent e)
        {
            ViewDefinitionDlg dlg = new ViewDefinitionDlg(sandbox, null, false);           
            dlg.show();
            if (dlg.getFieldData())
            {
                ViewDefinition vdef = (ViewDefinition)dlg.getViewDefinition();
                vdef.resolveAllReferences(sandbox);
                // Depth 4 marks a new definition. prepareTableChanges asks nothing about it, and
                // DeleteListener deletes it without offering a table drop.
                vdef.updateMaxDepth(4);
               
                getDefinitions().insertSorted(vdef);
                listModel.update();
                getList().setSelectedValue(vdef, true);         // set selected
                loaded = true;
            }
        }
    }
}
