/*
 * Dialog that lets the user pick the person responsible for an issue and writes the choice back
 * into the issue. The constructor first checks that the issue's work package can still be loaded,
 * then fills the list, builds the components and preselects the current responsible. The list has
 * two parts in order: persons loaded from the database under the access rules of the issue's
 * project, work package or organization, followed by cached session users who hold a required
 * right and are not yet listed. personIndex maps each id to its list position, and onOk relies on
 * this order to map a position back to a person or a user.
 */
package com.selsaza.psnext.collaboration;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.dbinterface.DBMetaData;
import com.selsaza.psnext.framework.BasicPerson;
import com.selsaza.psnext.framework.BasicUser;
import com.selsaza.psnext.framework.OrgOrgTable;
import com.selsaza.psnext.framework.OrganizationAccess;
import com.selsaza.psnext.framework.PersonTable;
import com.selsaza.psnext.framework.Rights;
import com.selsaza.psnext.framework.UserTable;
import com.selsaza.psnext.projectplanner.ProjectAccess;
import com.selsaza.psnext.projectplanner.WorkPackageTableDef;
import com.selsaza.psnext.util.ErrorProcessing;
import com.selsaza.psnext.util.ExtGridBagLayout;
import com.selsaza.psnext.util.ExtJButton;
import com.selsaza.psnext.util.ExtJDialog;
import com.selsaza.psnext.util.ExtJLabel;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.IteratorListModel;
import com.selsaza.psnext.util.LinkedNodeList;
import com.selsaza.psnext.util.Util;
import com.selsaza.psnext.util.Verify;
import com.selsaza.psnext.util.WorkerThreadManager;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.border.Border;

public class ResponsibleChooserDialog extends ExtJDialog
{
    public static java.util.ResourceBundle bundle = ExtResourceBundle.forBaseName("collaboration.ResponsibleChooserDialog");

    public javax.swing.JPanel panel = new javax.swing.JPanel();
    public ExtGridBagLayout layout = new ExtGridBagLayout();
    public ExtJLabel label = new ExtJLabel(false);
    public JScrollPane scrollPane = new JScrollPane();
    public JList personList = new JList();
    public Border border;
    public JPanel buttonPanel = new JPanel();
    public ExtJButton helpButton = new ExtJButton();
    public ExtJButton cancelButton = new ExtJButton();
    public ExtJButton okButton = new ExtJButton();
    /**
     * Maps a person id or a user internal id, as a decimal string, to its list position; both
     * kinds share one key space, so a user whose internal id equals a listed person id is not
     * added again.
     */
    public HashMap personIndex = new HashMap();
    /**
     * Loaded persons in list order, occupying positions 0 to size-1.
     */
    private ArrayList persons = null;
    /**
     * Users appended after the persons; list position p maps to users.get(p - persons.size()).
     */
    private ArrayList users = new ArrayList();

    public long portfolioId = 0;
    public long projectId = 0;
    public long workPackageId = 0;
    public long organizationId = 0;

    /**
     * Set true only by onOk when a row is selected; it stays false when the dialog is cancelled.
     */
    public boolean accepted = false;
    public ForumFile file = null;
    public IssueObject issue = null;
    public GridLayout buttonLayout = new GridLayout();
    private boolean ready = false;
    
    public ResponsibleChooserDialog(IssueObject iss)
    {
        super(Client.getMainFrame());
        setName("dlgResponsibleChooserDialog");
        try
        {
            setBundleTitle(bundle, "Responsible");
            
            issue = iss;
            // Must run before the list is filled, since loadPersons uses this id to choose between
            // work package and project access rows.
            workPackageId = validateWorkPackageId();
            
            getFieldData();
            
            initComponents();
            
            // Preselects the current responsible when that id is among the listed entries;
            // otherwise nothing is selected, and OK does nothing until the user picks a row.
            Integer index = (Integer) personIndex.get(Long.toString(issue.getResponsibleId()));
            if (index != null)
                personList.setSelectedIndex(index.intValue());
        }
        catch(Throwable e)
        {
            // Any failure while building the dialog is reported rather than thrown, so the
            // constructor still returns a dialog that may be only partly built.
            ErrorProcessing.report(e);
        }
    }
    
    private boolean refreshing = false;    
    
    public void getFieldData()
    {
        refreshing = true;
        populateList();
        refreshing = false;
    }

    /**
     * Returns the issue's work package id only when a work package row with that internal id can
     * be loaded; it returns 0 for ids of zero or below without querying, and also when the load
     * result is null or empty.
     */
    private long validateWorkPackageId()
    {
        if (issue.getWorkPackageId() <= 0)
            return 0;

        DBMetaData dbmd = Client.getDatabase().getMetaData();


        ArrayList wps = (ArrayList) WorkerThreadManager.loadObjects("com.selsaza.psnext.framework.BasicWorkPackage",
            "WHERE " + WorkPackageTableDef.internalIdColumn.getFullName(dbmd) +
            " = " + issue.getWorkPackageId(), 
            bundle.getString("Loading_person_names_"), 10000).value;
        if (wps != null && wps.size() > 0)
        {
            return issue.getWorkPackageId();
        }
        return 0;
    }

    /**
     * Returns the eligible persons ordered by last name, an empty list when the load yields null,
     * or null after reporting any error.
     */
    private ArrayList loadPersons()
    {
        // Loads the persons whose closest organization level among the owner's
        // access rows is also the closest one granting issue read access.
        DBMetaData dbmd = Client.getDatabase().getMetaData();
        try {
        	ArrayList personsList;
        	String whereClause = "";
        	// The condition starts with a comma and the user table, then joins user rows to person
        	// rows by person id, so only persons with a user row qualify; the parentheses opened
        	// here are closed by the subqueries and the final ") ORDER BY".
        	String personSecurityClause = ", " + UserTable.getQualifiedTableName(
        								   Client.getDatabase().getMetaData(),
        								   UserTable.tableName())
        				 + " WHERE (";
        	String securitySql = personSecurityClause + UserTable.personIdColumn.getFullName(dbmd)
        					   + " = " + PersonTable.internalId.getFullName(dbmd)
        					   + " AND (";
        	String inProjectSql;
        	String inOrgSql;

        	
        	if(issue.getProjectId() != 0)
        	{
        		// Query is for user security under project or work package:
        		// the work package when it exists, else the project
        		long projOrWP = issue.getProjectId();
        		if (workPackageId > 0)
        			projOrWP = workPackageId;

           		whereClause = "(SELECT MIN( " + OrgOrgTable.orgLevelColumn.getFullName(dbmd) + ")"
         					+ " FROM " + ProjectAccess.TableDef.getQualifiedTableName(Client.getDatabase().getMetaData(), ProjectAccess.TableDef.getTableName37()) + ", "
         					+ OrgOrgTable.getQualifiedTableName(Client.getDatabase().getMetaData(), OrgOrgTable.tableName())
         					+ " WHERE ";
           		// Access rows of project version 0 for the chosen id are matched with the
           		// organization chain rows whose parent is the accessor and whose organization id
           		// equals the person's id, so the MIN level is the nearest level at which any
           		// access row applies to that person.
           		inProjectSql = ProjectAccess.TableDef.projectVersionCol.getFullName(dbmd) + " = 0 AND "
           					 + ProjectAccess.TableDef.projectOrWpIdCol.getFullName(dbmd)
           					 + " = " + Long.toString(projOrWP)
           					 + " AND " + ProjectAccess.TableDef.accessorIdCol.getFullName(dbmd) 
           					 + " = " + OrgOrgTable.parentOrgIdColumn.getFullName(dbmd)
           					 + " AND " + OrgOrgTable.orgIdColumn.getFullName(dbmd) + " = " 
           					 + PersonTable.internalId.getFullName(dbmd);

           		securitySql += whereClause + inProjectSql + ")";
           		
           		// The closest level must also be the closest one granting read access
          		securitySql += " = (SELECT MIN(" + OrgOrgTable.orgLevelColumn.getFullName(dbmd) + ") FROM "
    					+ ProjectAccess.TableDef.getQualifiedTableName(Client.getDatabase().getMetaData(), ProjectAccess.TableDef.getTableName37()) + ", "
     			        + OrgOrgTable.getQualifiedTableName(Client.getDatabase().getMetaData(), OrgOrgTable.tableName())
     					+ " WHERE " + ProjectAccess.TableDef.projectVersionCol.getFullName(dbmd) + " = 0 AND "
     					+ ProjectAccess.TableDef.projectOrWpIdCol.getFullName(dbmd)
     					+ " = " + Long.toString(projOrWP)
     					+ " AND " + ProjectAccess.TableDef.accessorIdCol.getFullName(dbmd) 
     					+ " = " + OrgOrgTable.parentOrgIdColumn.getFullName(dbmd)
     					+ " AND " + OrgOrgTable.orgIdColumn.getFullName(dbmd) + " = " 
     					+ PersonTable.internalId.getFullName(dbmd)
     					 + " AND " + ProjectAccess.TableDef.allowIssueReadCol.getFullName(dbmd)
 						 + " = " + '\'' + Character.toString('1') + '\'' + "))"; 
   				
	            // Example: if a person's nearest access row is at level 1 and grants read access,
	            // both subqueries give 1 and the person is listed; if read access is granted only
	            // at level 2, the test 1 = 2 fails and the person is left out; with no access row
	            // both sides are NULL and the person is also left out.
	            personsList =
	              (java.util.ArrayList) WorkerThreadManager.loadObjects("com.selsaza.psnext.framework.BasicPerson",
	              					securitySql + ") ORDER BY " + PersonTable.lastName.getFullName(dbmd),
	                                        			 bundle.getString("Loading_person_names_"),
	                                        			 10000).value;
        	}
        	else
        	{
        		// The organization branch needs an organization id, and this check flags an issue
        		// that has neither a project nor an organization.
        		Verify.assertTrue(issue.getOrganizationId() != 0, "ForumNewIssueDialog: Expected org issue owner.");
        		// Query is for org security under organization:
        		// Same filter, slightly different sql
        		whereClause = "(SELECT MIN( " + OrgOrgTable.orgLevelColumn.getFullName(dbmd) + ")"
    					+ " FROM " + OrganizationAccess.TableDef.getQualifiedTableName(Client.getDatabase().getMetaData(), OrganizationAccess.TableDef.tableName()) + ", "
     					+ OrgOrgTable.getQualifiedTableName(Client.getDatabase().getMetaData(), OrgOrgTable.tableName())
     					+ " WHERE ";
   		
           	// Unlike the project branch, rows whose issue read flag is 'N' are dropped already in
           	// the first subquery, so the nearest level counts only rows not marked 'N'; the second
           	// subquery additionally requires the flag '1'.
           	inOrgSql = OrganizationAccess.TableDef.orgId.getFullName(dbmd) + " = " + Long.toString(issue.getOrganizationId())
           			   + " AND " + OrganizationAccess.TableDef.accessorId.getFullName(dbmd)
           			   + " = " + OrgOrgTable.parentOrgIdColumn.getFullName(dbmd)
      		       	   + " AND " + OrganizationAccess.TableDef.allowIssueRead.getFullName(dbmd)
      		       	   + " != " + '\'' + Character.toString('N') + '\'' + " AND "
      		           + OrgOrgTable.orgIdColumn.getFullName(dbmd) + " = " 
      		           + PersonTable.internalId.getFullName(dbmd);
     		securitySql += whereClause + inOrgSql + ")";

           		// The closest level must also be the closest one granting read access

           		securitySql += " = (SELECT MIN(" + OrgOrgTable.orgLevelColumn.getFullName(dbmd) + ") FROM "
    					+ OrganizationAccess.TableDef.getQualifiedTableName(Client.getDatabase().getMetaData(), OrganizationAccess.TableDef.tableName()) + ", "
     					+ OrgOrgTable.getQualifiedTableName(Client.getDatabase().getMetaData(), OrgOrgTable.tableName())
     					+ " WHERE " + OrganizationAccess.TableDef.orgId.getFullName(dbmd) + " = " + Long.toString(issue.getOrganizationId())
     					+ " AND " + OrganizationAccess.TableDef.accessorId.getFullName(dbmd) 
     					+ " = " + OrgOrgTable.parentOrgIdColumn.getFullName(dbmd)
     					+ " AND " + OrganizationAccess.TableDef.allowIssueRead.getFullName(dbmd)
     					+ " != " + '\'' + Character.toString('N') + '\'' + " AND "
     					+ OrgOrgTable.orgIdColumn.getFullName(dbmd) + " = " 
     					+ PersonTable.internalId.getFullName(dbmd) + " AND "
 						 + OrganizationAccess.TableDef.allowIssueRead.getFullName(dbmd)
 						 + " = " + '\'' + Character.toString('1') + '\'' + "))"; 
   				
	            personsList =
	              (java.util.ArrayList) WorkerThreadManager.loadObjects("com.selsaza.psnext.framework.BasicPerson",
	              					securitySql + ") ORDER BY " + PersonTable.lastName.getFullName(dbmd),
	                                        			 bundle.getString("Loading_person_names_"),
	                                        			 10000).value;
        		
        	}
        	
        	// A null load result becomes an empty list, so callers get no persons rather than
        	// null.
        	if (personsList == null)
        		personsList = new ArrayList();
        	return personsList;
        }
        catch (Throwable t) {
          ErrorProcessing.report(t);
          return null;
       }
    }
    
    /**
     * Builds the list model with persons first in load order, then qualifying users from the
     * session's user cache; k runs across both loops, so each entry's value in personIndex equals
     * its row in the list.
     */
    public void populateList()
    {
        LinkedNodeList elements = new LinkedNodeList();
        int k = 0;
        persons = loadPersons();
        Verify.assertTrue(persons != null, "ResponsibleChooserDialog: No elgible responsible person entities were loaded. (mPersons is null)");
        // After the check a null list is still replaced by an empty one, so the list then holds
        // only users.
        if(persons == null)
            persons = new ArrayList();
        for(Iterator i = persons.iterator(); i.hasNext();)
        {
            BasicPerson person = (BasicPerson)i.next();
            personIndex.put(Long.toString(person.getPersonId()), new Integer(k++));
            elements.add(person.getPersonName().getDisplayName());
        }
        
        // Add users with the required rights who are not listed yet
        BitSet rights = Rights.rightBit45Set;
        // Issues owned by an organization test a different right set than issues owned by a
        // project.
        if (issue.getOrganizationId() > 0)
        {
        	rights = Rights.rightBit68Set;
        }
        for (Iterator i = Util.getSession().getUserCache().iterator(); i.hasNext();)
        {
            BasicUser user = (BasicUser)i.next();
            // A user is skipped when its internal id is already a key, which covers the persons
            // loaded above and users added earlier in this loop.
            if (user.hasRight(rights) && personIndex.get(Long.toString(user.getInternalID())) == null)
            {
                personIndex.put(Long.toString(user.getInternalID()), new Integer(k++));
                elements.add(user.getPersonName().getDisplayName());
                users.add(user);
            }
        }

        personList.setModel(new IteratorListModel(elements.extIterator()));
    }

    @Override
    public void show()
    {
        // The size is fixed at 500 by 600, and the dialog is centered on the main frame's bounds
        // when a main frame exists.
        setSize(new Dimension(500, 600));
        if(Client.getMainFrame() != null)
            showCentered(Client.getMainFrame().getBounds());
        else
            super.show();
    }

    private void initComponents() throws Exception {
        label.setBundleText(bundle, "_Responsible_");
        personList.setName("listResponsiblePeople");
        label.setLabelFor(personList);
        label.setName("labelLabel");
        helpButton.setName("bHelp");
        border = BorderFactory.createEmptyBorder(6, 6, 6, 6);
        panel.setLayout(layout);
        personList.setSelectionMode(
                            ListSelectionModel.SINGLE_SELECTION);
        panel.setBorder(border);
        helpButton.setBundleText(bundle, "Help");
        helpButton.setMinimumSize(new Dimension(79, 27));
        helpButton.addActionListener(
            new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    onHelp(e);
                }
            });
        cancelButton.setBundleText(bundle, "Cancel");
        cancelButton.setMinimumSize(new Dimension(79, 27));
        cancelButton.addActionListener(
            new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    onCancel(e);
                }
            });
        // OK is the default button, so pressing Enter triggers onOk.
        this.getRootPane().setDefaultButton(okButton);
        okButton.setBundleText(bundle, "OK");
        okButton.setMinimumSize(new Dimension(79, 27));
        okButton.addActionListener(
            new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    onOk(e);
                }
            });
        // The default GridLayout puts the buttons in one row, in the order OK, Cancel, Help, with
        // 12-pixel gaps.
        buttonPanel.setLayout(buttonLayout);
        buttonLayout.setHgap(12);
        buttonLayout.setVgap(12);
        buttonPanel.add(okButton, null);
        buttonPanel.add(cancelButton, null);
        buttonPanel.add(helpButton, null);
        getContentPane().add(panel, BorderLayout.CENTER);

        layoutComponents();
    }

    private void layoutComponents()
    {
        // Clearing the panel and the viewport first lets this run again without adding the
        // components twice.
        panel.removeAll();

        panel.add(label, new GridBagConstraints(0, 1, 1, 1, 0.0f, 0.0f
            ,GridBagConstraints.WEST, GridBagConstraints.NONE,
            new Insets(6, 6, 6, 6), 0, 0));

        scrollPane.getViewport().removeAll();
        scrollPane.getViewport().add(personList);
        // The list row spans two columns and takes all extra space in both directions; the button
        // row stays at its preferred size, anchored to the right.
        panel.add(scrollPane, new GridBagConstraints(0, 2, 2, 1, 1.0f, 
            1.0f, GridBagConstraints.WEST, GridBagConstraints.BOTH,
            new Insets(6, 6, 6, 6), 0, 0));

        panel.add(buttonPanel, new GridBagConstraints(0, 3, 2, 1, 1.0f,
            0.0f, GridBagConstraints.EAST, GridBagConstraints.NONE,
            new Insets(6, 6, 6, 6), 0, 0));
    }

    public void onOk(ActionEvent e) {
        // With no selection the click is ignored and the dialog stays open.
        if (personList.getSelectedIndex() < 0)
            return;
        accepted = true;
        int index = personList.getSelectedIndex();
        // Example: with 3 persons and 2 users, row 1 picks persons.get(1) and row 4 picks
        // users.get(4 - 3), which is users.get(1).
        if (index < persons.size())
        {
            BasicPerson person = (BasicPerson) persons.get(personList.getSelectedIndex());
            issue.setResponsibleId(person.getPersonId());
        }
        else
        {
            BasicUser user = (BasicUser) users.get(index - persons.size());
            issue.setResponsibleId(user.getInternalID());            
        }
        Util.getSession().markModified(issue);
        // The issue is marked modified in the session, and its DB state is set to 3 unless it is
        // already 2.
        if (issue.getDBstate() != 2)
            issue.setDBstate(3);
        dispose();
    }

    public void onCancel(ActionEvent e) {
        // Closes without touching the issue, so accepted stays false.
        dispose();
    }

    public void onHelp(ActionEvent e) {
        setHelpPage("dlgResponsibleChooser");
        showHelp();
    }
}
