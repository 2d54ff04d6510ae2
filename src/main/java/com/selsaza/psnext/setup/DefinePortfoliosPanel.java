/*
 * Setup panel listing portfolios, each a named filter over the sample project's fields, kept in
 * order through insertSorted. The new, edit, inspect, copy and delete listeners change the
 * sandbox's portfolio list in place. Edits and deletions are recorded in the inherited cache map,
 * false for an edit and true for a deletion. onApply and onDiscard hand that map to the sandbox
 * before committing. A pick-list dialog removes the portfolios generated earlier from a chosen
 * pick-list field and adds one per entry. After a commit, the next setPending offers to run the
 * project data generation job.
 */
package com.selsaza.psnext.setup;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.fieldengine.BasicPickList;
import com.selsaza.psnext.fieldengine.BasicPickListEntry;
import com.selsaza.psnext.fieldengine.ConstantField;
import com.selsaza.psnext.fieldengine.Field;
import com.selsaza.psnext.fieldengine.FieldDataOperator;
import com.selsaza.psnext.fieldengine.FieldStringData;
import com.selsaza.psnext.fieldengine.FilterField;
import com.selsaza.psnext.fieldengine.FilterFieldBuilder;
import com.selsaza.psnext.fieldengine.OperatorField;
import com.selsaza.psnext.fieldengine.UserField;
import com.selsaza.psnext.framework.ItemListPanel;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.help.HelpEditInfo;
import com.selsaza.psnext.projectplanner.ExpressionEditPanel;
import com.selsaza.psnext.projectplanner.FilterEditDialog;
import com.selsaza.psnext.projectplanner.FilterRowPanel;
import com.selsaza.psnext.projectplanner.GenerateProjectDataJob;
import com.selsaza.psnext.projectplanner.Portfolio;
import com.selsaza.psnext.projectplanner.SampleProject;
import com.selsaza.psnext.util.Criteria;
import com.selsaza.psnext.util.CriteriaExtIterator;
import com.selsaza.psnext.util.ExtAction;
import com.selsaza.psnext.util.ExtGridBagLayout;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.ExtJButton;
import com.selsaza.psnext.util.ExtJComboBox;
import com.selsaza.psnext.util.ExtJDialog;
import com.selsaza.psnext.util.ExtJLabel;
import com.selsaza.psnext.util.ExtJMenu;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.IteratorListModel;
import com.selsaza.psnext.util.LinkedNodeList;
import com.selsaza.psnext.util.MessageDialog;
import com.selsaza.psnext.util.NamedItem;
import com.selsaza.psnext.util.NamedItemList;
import com.selsaza.psnext.util.SolutionListCellRenderer;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.HashMap;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.JPanel;

/**
 * Setup panel for managing the portfolios list
 * 
 */
public class DefinePortfoliosPanel extends ItemListPanelSetupAdapter
    implements ActionListener
{
	public static final long serialVersionUID = 7617095044031301453L;
	/**
	 * Also read by the nested classes, for the default portfolio name, the copy suffix and dialog
	 * texts.
	 */
	public static ResourceBundle resourceBundle = ExtResourceBundle.getBundle("setup.DefinePortfoliosPanel");
    private static final HelpEditInfo helpInfo = new HelpEditInfo(resourceBundle, "Portfolios");
    public static final String helpTopic = helpInfo.displayName;
    
    /**
     * Set after the super call; listeners and dialogs reach portfolios, the sample project and
     * reference checks through it.
     */
    public Sandbox sandbox;

    private ExtAction pickListAction;

    /**
     * Guards addNotify, which Swing calls again each time the panel is re-added.
     */
    private boolean listenersAdded = false;
    
    /**
     * Set by onApply and onDiscard when they commit changes, then read and cleared by setPending.
     */
    private boolean dataChanged = false; 
    
    public DefinePortfoliosPanel(Sandbox sb, SetupComponent sc, String titleId)
    {
        // The superclass gets the sandbox's portfolio list as its node list, which
        // getPortfolioList casts back.
        super(sc, sb.getPortfolios(), titleId);

        setName("panelDefinePortfolios");        
        newAction.setPrimaryText("tbactionSystemNewPortfolio");
        
        sandbox = sb;
        // addAction's return value is kept so buildMenus can place the action in a menu.
        pickListAction = actionList.addAction(new PickListPortfoliaAction());        
        
        selectItem("fldPortfolios.Items");
        getList().setCellRenderer(new SolutionListCellRenderer());
        
        reloadModel();        
    }

    /**
     * Cast to NamedItemList for makeUniqueName, insertSorted, findByName and getAdjacentItem.
     */
    public NamedItemList getPortfolioList()
    {
        return (NamedItemList)super.nodeList;
    }
    
    @Override
    public void addNotify()
    {
        super.addNotify();        

        // Listeners are attached in the first addNotify only, so each action gets one listener.
        if (!listenersAdded)
        {
            listenersAdded = true;
            // Inspect shares the edit listener with forceEnabled true, which opens the dialog
            // read-only and keeps its result from changing the list.
            getNewAction().addListener(new NewListener());
            getEditAction().addListener(new EditListener(false));
            getInspectAction().addListener(new EditListener(true));
            getCopyAction().addListener(new CopyListener());
            getDeleteAction().addListener(new DeleteListener());        
        }
    }
    
    /**
     * Opens the filter dialog with its last argument true, read-only when the panel is; the
     * returned boolean decides whether the caller inserts the portfolio.
     */
    public boolean showNewPortfolioDialog(Portfolio port)
    {
        FilterEditDialog dlg = new FilterEditDialog(sandbox, sandbox
                .getSampleProject(), port.getFilterField(), isReadOnly(),
                getPortfolioList(), port, true);
        dlg.setHelpIds(new FilterDialogHelpIds());
        dlg.show();
        return dlg.getFieldData();
    }

    /**
     * Same dialog with its last argument false; read comes from the caller, so inspect can be
     * read-only in a writable panel.
     */
    public boolean showPortfolioDialog(Portfolio port, boolean read)
    {
        FilterEditDialog dlg = new FilterEditDialog(sandbox, sandbox
                .getSampleProject(), port.getFilterField(), read, getPortfolioList(),
        		port, false);        		
        dlg.setHelpIds(new FilterDialogHelpIds());        
        dlg.show();
        return dlg.getFieldData();
    }

    @Override
    public void onRemove() throws Throwable
    {
        // Reloads with mask 32768 and then rebuilds the list model.
        sandbox.reloadData(32768L, 32768L, 0, false);
        reloadModel();
    }
    
    @Override
    public void onFinish() throws Throwable
    {
        sandbox.releasePortfolios(false);
        if( hasChanges() )
        {
            // When there were changes, the list record's internal version becomes -1 and Client is
            // notified with 32768, the mask onRemove reloads.
            sandbox.getPortfolioListRecord().setInternalVersion(-1);
            Client.notifyDataChanged(32768L);
        }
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
        return helpInfo.displayName;
    }

    @Override
    public void setPending(boolean pending)
    {
        // The job prompt appears at most once per commit, because the flag is cleared whatever
        // happened.
        super.setPending(pending);

        if (dataChanged)
        {
            // Example: onApply commits and sets dataChanged, so the next setPending offers
            // GenerateProjectDataJob with 64. A second call without another commit shows nothing.
            GenerateProjectDataJob.activateWithConfirmation(sandbox,
                    64,
                    resourceBundle.getString("Porfolio_changes_have_been"),
                    resourceBundle.getString("The_Generate_Project_Data"));            
        }
        dataChanged = false;
    }

    @Override
    public void buildMenus()
    {
        super.buildMenus();        
        // Menu index 3 gets the pick-list item at its top, followed by a separator.
        ExtJMenu ac = (ExtJMenu)menuBar.getComponent(3);
        ac.insertActionItem(pickListAction, 0);
        ac.insertSeparator(1);        
    }
    
    @Override
    public void refresh()
    {
        reloadModel();
    }
    
    @Override
    public void onDiscard() throws Throwable
    {
        if(hasChanges())
        {
            // Discarding still writes pending changes: the cache is applied and committed with
            // false, and dataChanged brings up the job prompt.
            sandbox.applyItemChanges(Portfolio.class, super.cache);        
            sandbox.commitPortfolios(false);
            dataChanged = true;
        }
    }
    
    @Override
    public void onApply() throws Throwable
    {
        if(hasChanges())
        {
            sandbox.applyItemChanges(Portfolio.class, super.cache);        
            // Committed with true here, where onDiscard passes false.
            sandbox.commitPortfolios(true);
            dataChanged = true;
        }
        else
        {
            // With nothing to save, applying behaves like finishing: the portfolios are released
            // and the model is reloaded.
            onFinish();
        }
    }
    
    @Override
    public String getTitle()
    {
        return resourceBundle.getString("Portfolio_list");
    }
    
    /**
     * Help ids for the row-entry tab, the name field, the freehand formula tab and the dialog
     * itself.
     */
    class FilterDialogHelpIds extends FilterEditDialog.HelpIds
    {
        public FilterDialogHelpIds()
        {
            super(new FilterRowPanel.HelpIds("fldPortfolios.dlgNewEditPortfolio.tabRowEntry.AndOr", "fldPortfolios.dlgNewEditPortfolio.tabRowEntry.Field",
                        "fldPortfolios.dlgNewEditPortfolio.tabRowEntry.Test", "fldPortfolios.dlgNewEditPortfolio.tabRowEntry.Value"), 
                    "fldPortfolios.dlgNewEditPortfolio.PortfolioName", 
                    "dlgEditPortfolio",
                    new ExpressionEditPanel.HelpIds("fldPortfolios.dlgNewEditPortfolio.tabFreehand.EditFormula",
                    		"fldPortfolios.dlgNewEditPortfolio.tabFreehand.Category", "fldPortfolios.dlgNewEditPortfolio.tabFreehand.Fields"), 
                    "fldPortfolios.dlgNewEditPortfolio.PortfolioName",
                    "dlgEditPortfolio");
                    
        }

                
    }
    
    class NewListener extends ItemListPanel.ItemListActionListner
    {
        @Override
        public void actionPerformed(ActionEvent evn)
        {
            Portfolio defaultPort = new Portfolio(sandbox);
            // The default name is the bundle's Portfolio string, made unique against the current
            // list.
            defaultPort.renameFilter(getPortfolioList().makeUniqueName(resourceBundle.getString("Portfolio")));

            // When the dialog returns false, the list is left untouched.
            if (showNewPortfolioDialog(defaultPort))
            {
                getPortfolioList().insertSorted(defaultPort);
                listModel.update();
                loaded = true;
            }
        }
    }

    class EditListener extends ItemListPanel.ItemListActionListner
    {
    	/**
    	 * True for inspect: the dialog is read-only, the action stays enabled in read-only panels,
    	 * and the result is not applied.
    	 */
    	private boolean forceEnabled;
    	
    	public EditListener(boolean forceEnabled) 
    	{
    		this.forceEnabled = forceEnabled;
        }
    	
        @Override
        public void actionPerformed(ActionEvent evn)
        {
            Portfolio port = (Portfolio)getList().getSelectedValue();
            if (port != null)            	
            {
                if (showPortfolioDialog(port, forceEnabled) && !forceEnabled)
                {
                    // Removing and re-inserting puts the portfolio back in sorted position after
                    // the dialog has renamed it.
                    getPortfolioList().remove(port);
                    getPortfolioList().insertSorted(port);                    
                    listModel.update();
                    loaded = true;
                    
                    if(cache == null)
                    {
                        cache = new HashMap<>();                        
                    }
                    // false marks an edit; a later delete of the same portfolio overwrites it with
                    // true.
                    cache.put(port, false);
                }
            }            
        }        
        
        @Override
        public void applyEnabled(ExtAction sender)
        {
            Portfolio selected = (Portfolio)getList().getSelectedValue(); 
            // Edit needs a selection and a writable panel, while inspect needs only a selection.
            sender.setEnabled(selected != null && (forceEnabled || !isReadOnly()));
        }
    }
    
    class CopyListener extends ItemListPanel.ItemListWithSelectionActionListner
    {
        @Override
        public void actionPerformed(ActionEvent evn)
        {
            Portfolio port = (Portfolio)getList().getSelectedValue(); 

            if (port != null)
            {
                // The clone gets a unique name made of the original plus the bundle's Copy1
                // suffix, internal id -1 and a reset localizable string, so it does not carry the
                // source's id or localized text.
                Portfolio clone = (Portfolio)port.clone();
                String newName = port.getName() + resourceBundle.getString("Copy1");
                newName = getPortfolioList().makeUniqueName(newName);
                clone.renameFilter(newName);
                clone.setInternalId(-1);
                clone.getLocalizableString().reset();
                getPortfolioList().insertSorted(clone);
                listModel.update();
                loaded = true;
            }
        }
    }

    class DeleteListener extends ItemListPanel.ItemListWithSelectionActionListner
    {
        @Override
        public void actionPerformed(ActionEvent evn)
        {
            Portfolio port = (Portfolio)getList().getSelectedValue(); 
            if (port != null)
            {                
                // A referenced portfolio is never removed; a message is shown instead.
                if(!sandbox.isReferenced((Object)port))
                {                	
                	// The neighbour is read before removal so the selection can move to it
                	// afterwards.
                	Portfolio adjacent = (Portfolio)getPortfolioList().getAdjacentItem(port);
                    getPortfolioList().remove(port);
                    getList().setSelectedValue(adjacent, true);
                    listModel.update();
                    loaded = true;
                    
                    if(cache == null)
                    {
                        cache = new HashMap<>();    	
                    }	
                    // true marks the deletion for onApply and onDiscard.
                    cache.put(port, true);
                }
                else
                {
                    MessageDialog.showMessage(SolutionSetup.resources, "Can_t_delete_ref_item", 
                                "Ref_by_solution", 0);
                }                
            }            
        }
    }
    
    class PickListPortfoliaAction extends ExtAction
    {
        private static final long serialVersionUID = 1L;

        public PickListPortfoliaAction()
        {
            super(resourceBundle, "CreatePickListMnu", "CreatePickListDesc", null);
        }
    
        @Override
        public void actionPerformed(ActionEvent e)
        {
            // The dialog does all its work from its constructor, so creating it is enough.
            new PickListPortfolioDialog();
        }
        
        @Override
        public void applyEnabled(ExtAction sender)
        {
            // Available only when the panel is writable.
            sender.setEnabled(!isReadOnly());
        }
    

    }

    /**
     * Accepts only editable pick-list providers whose pick list exists and is not empty; any other
     * object, including null, is rejected.
     */
    class PickListCriteria implements Criteria
    {
        @Override
        public boolean accepts(Object o)
        {
            boolean accepts = false;
            if (o instanceof UserField.EditablePickListProvider)
            {
                BasicPickList list = ((UserField.EditablePickListProvider)o).getPickList();
                accepts = ((list != null) && !list.isEmpty());
            }
            return accepts;
        }

        @Override
        public Object clone()
        {
            // The class has no state, so a fresh instance serves as the copy.
            return new PickListCriteria();
        }
    }
    
    class PickListPortfolioDialog extends ExtJDialog
        implements ActionListener
    {
        private static final long serialVersionUID = 1L;

        private JPanel contentPanel = new JPanel();
        private JPanel buttonPanel = new JPanel();
        
        private ExtGridBagLayout contentLayout = new ExtGridBagLayout();
        private GridLayout buttonLayout = new GridLayout();
        
        private ExtJButton helpButton = new ExtJButton();
        private ExtJButton cancelButton = new ExtJButton();
        private ExtJButton okButton = new ExtJButton();
        
        private ExtJLabel pickListLabel = new ExtJLabel(resourceBundle, "Pick_list_field_");
        private ExtJComboBox pickListCombo = new ExtJComboBox();
        
        public PickListPortfolioDialog()
        {
            super(Client.getMainFrame(), resourceBundle, "Pick_List_Portfolio", true);
            
            
            // The combo is filled with the fields from the sample project's iterator 8 that pass
            // PickListCriteria. When there are none, nothing is selected and OK does nothing.
            ExtIterator it = sandbox.getSampleProject().getFieldIterator(8);
            it = new CriteriaExtIterator(it, new PickListCriteria()); 
            
            pickListCombo.setModel(new IteratorListModel(it));
            if (pickListCombo.getModel().getSize() > 0)
                pickListCombo.setSelectedIndex(0);
            
            layoutDialog();
            
            okButton.addActionListener(this);
            cancelButton.addActionListener(this);
            helpButton.addActionListener(this);
            
            pack();
            show();
        }
    
        public void layoutDialog()
        {
            getContentPane().setLayout(new BorderLayout());
            getContentPane().add(contentPanel, BorderLayout.CENTER);
            
            contentPanel.setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));
            contentPanel.setLayout(contentLayout);
            
            okButton.setBundleText(resourceBundle, "OKBtn");
            cancelButton.setBundleText(resourceBundle, "CancelBtn");
            helpButton.setBundleText(resourceBundle, "HelpBtn");
            
            getRootPane().setDefaultButton(okButton);
            
            // The default GridLayout has one row, and a non-zero row count makes GridLayout ignore
            // the column count, so the three buttons sit in one row with a 12-pixel gap.
            buttonLayout.setColumns(2);
            buttonLayout.setHgap(12);
            buttonPanel.setLayout(buttonLayout);
            buttonPanel.add(okButton, null);
            buttonPanel.add(cancelButton, null);
            buttonPanel.add(helpButton, null);
            
            contentPanel.add(pickListLabel, new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(6, 6, 6, 6), 0, 0));
            contentPanel.add(pickListCombo, new GridBagConstraints(1, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(6, 6, 6, 6), 1, 1));
            // The button row goes in grid row 3 across both columns, aligned east, below the label
            // and combo in row 0.
            contentPanel.add(buttonPanel, new GridBagConstraints(0, 3, 2, 1, 1.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(6, 6, 6, 6), 0, 0));

        }
        
        /**
         * Removes unreferenced portfolios whose filter is exactly [p, operator 7, string
         * constant], the shape addPortfoliosForEntries builds, and records each removal in the
         * cache as a deletion.
         */
        private void removeMatchingPortfolios(UserField.EditablePickListProvider p)
        {
            ExtIterator it = getPortfolioList().extendedIterator();
            for (it.reset(); it.hasNext(); )
            {
                Portfolio port = (Portfolio)it.next();
                
                ExtIterator filterListIt = port.getFilterField()
                        .fieldIterator();
                int n = 0;
                boolean matches = true;
                // n counts the fields examined, and a fourth field sets matches false and ends the
                // loop. Example: [p, op 7, "Open"] ends with n 3 and matches true; [p, op 7] ends
                // with n 2; a filter that starts with another field fails at n 0.
                for (filterListIt.reset(); (matches) && filterListIt.hasNext(); n++)
                {
                    Field field = (Field)filterListIt.next();
                    if (n == 0)
                    {
                        matches = (field == p);
                    }
                    else if (n == 1)
                    {
                        matches = (field instanceof OperatorField)
                                && (((OperatorField)field).getOperator().getOperatorId() == 7);
                    }
                    else if (n == 2)
                    {
                        matches = (field instanceof ConstantField)
                                && (((ConstantField)field).getFieldData() instanceof FieldStringData);
                    }
                    else if (n == 3)
                        matches = false;
                }

                // Only a filter of exactly three elements counts as a match. A portfolio that
                // something still references is kept.
                if (matches && n == 3 && !sandbox.isReferenced((Object)port))
                {
                    // Removing through the iterator keeps the loop valid while the list shrinks.
                    it.remove();
                    if (DefinePortfoliosPanel.this.cache == null)
                    {
                        DefinePortfoliosPanel.this.cache = new HashMap<>();
                    }
                    DefinePortfoliosPanel.this.cache.put(port, true);
                }
            }
        }
        
        /**
         * Adds one portfolio per pick-list entry, named field name, colon, entry name, but only
         * when p uses a pick list that exists.
         */
        private void addPortfoliosForEntries(UserField.EditablePickListProvider p)
        {
            if (p.usesPickList() && (p.getPickList() != null))
            {
                SampleProject project = sandbox.getSampleProject();
                FilterFieldBuilder filterBuilder = new FilterFieldBuilder(sandbox, project);
                
                ExtIterator it = p.getPickList().iterator2();
                it.reset();
                while (it.hasNext())
                {
                    BasicPickListEntry entry = (BasicPickListEntry)it.next();
                    String val = entry.getName();
                  
                    // Each filter is the three-field sequence that removeMatchingPortfolios looks
                    // for: the pick-list field, operator 7 and the entry name as a string
                    // constant.
                    LinkedNodeList list = new LinkedNodeList();
                    list.add(p);
                    list.add(new OperatorField(sandbox, FieldDataOperator.getOperator(7)));
                    list.add(new ConstantField(new FieldStringData(sandbox, val)));
                    
                    FilterField filter = filterBuilder.buildFilter(null, null, 
                                -1, 4, list, FieldDataOperator.getParentOperator());

                    // An entry whose filter cannot be built gets no portfolio.
                    if (filter != null)
                    {
                        Portfolio port = new Portfolio(sandbox, filter);
                        String newName = p.getName() + ": " + val;
                        // Example: field Status with entry Open gives "Status: Open". If that name
                        // is still in the list, for instance because the old portfolio was
                        // referenced and kept, makeUniqueName picks another one.
                        if(getPortfolioList().findByName(newName, (NamedItem)null) != null)
                        {
                        	newName = getPortfolioList().makeUniqueName(newName);
                        }
                        port.renameFilter(newName);
                        getPortfolioList().insertSorted(port);    
                    }
            
                }
            }
        }
        
        /**
         * Invoked when an action occurs.
         */
        @Override
        public void actionPerformed(ActionEvent ev)
        {
            if (ev.getSource() == okButton)
            {
                UserField.EditablePickListProvider p = (UserField.EditablePickListProvider)pickListCombo.getSelectedItem();
                if (p != null)
                {
                    // Old generated portfolios are removed before the new ones are added, so
                    // running the dialog twice for one field does not double them, apart from
                    // referenced ones that were kept.
                    removeMatchingPortfolios(p);
                    addPortfoliosForEntries(p);
                    // The list model is updated once after both steps; with no field selected, the
                    // dialog stays open.
                    listModel.update();
                    loaded = true;
                    dispose();
                }
            }
            else if (ev.getSource() == cancelButton)
            {
                dispose();
            }
            else if (ev.getSource() == helpButton)
            {
                // The help opens while the dialog stays open.
                openHelp("dlgPickListPortfolio");
            }
        }

        
    }
}
