/*
 * Searches the issues held in the collaboration data cache for a text and lists the matches as hit
 * panels. A search starts from the button or from Enter in the text field, and both go through
 * performSearch. findIssues loads the cache's tree nodes, walks the issue and document trees, and
 * builds sorted result records that take their project and task names from the tree nodes above
 * each issue. showResults wraps each record in a ForumSearchHitPanel, which serves as both the
 * list element and the rendered cell. A double click hands the selected panel its own open action.
 */
package com.selsaza.psnext.collaboration;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.framework.Organization;
import com.selsaza.psnext.util.CursorMgr;
import com.selsaza.psnext.util.ErrorProcessing;
import com.selsaza.psnext.util.ExtGridBagLayout;
import com.selsaza.psnext.util.ExtJButton;
import com.selsaza.psnext.util.ExtJComboBox;
import com.selsaza.psnext.util.ExtJLabel;
import com.selsaza.psnext.util.ExtJTextField;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.Util;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListCellRenderer;

/**
 * Panel on the Issues tab of the search dialog: finds the issues whose title (or title and
 * description) hold the search text, among the issues of all projects, work packages and
 * organizations the user can see, and lists them; a double click opens the issue.
 */
public class ForumIssueSearchPanel extends JPanel
{
    public static final long serialVersionUID = 3467721985013462217L;

    /**
     * Holds the label, button and combo texts and the result count messages shown by this panel.
     */
    public static ResourceBundle resourceBundle = ExtResourceBundle.forBaseName("collaboration.ForumIssueSearchPanel");

    /**
     * These values are indexes into searchByCombo, so they must match the order in which initPanel
     * adds the two items.
     */
    public static final int SEARCH_TITLE = 0;
    public static final int SEARCH_TITLE_AND_DESCRIPTION = 1;

    public ForumSearchDialog dialog;
    public CollaborationDataCache dataCache;

    public ExtGridBagLayout panelLayout = new ExtGridBagLayout();
    public ExtJLabel searchTextLabel = new ExtJLabel(false);
    public ExtJTextField searchField = new ExtJTextField();
    public ExtJLabel searchByLabel = new ExtJLabel(false);
    public ExtJComboBox searchByCombo = new ExtJComboBox();
    public ExtJButton searchButton = new ExtJButton();
    public ExtJLabel resultsLabel = new ExtJLabel(false);
    public JList resultList = new JList();
    public JScrollPane resultsScroll = new JScrollPane();
    /**
     * Holds ForumSearchHitPanel objects, not plain results; HitRenderer and openSelectedHit both
     * depend on this.
     */
    public DefaultListModel resultModel = new DefaultListModel();

    public ForumIssueSearchPanel(ForumSearchDialog dialog, CollaborationDataCache dataCache)
    {
        this.dialog = dialog;
        this.dataCache = dataCache;
        // Setup errors are reported and not thrown, so the dialog still gets a panel even if it is
        // only partly built.
        try
        {
            initPanel();
        }
        catch (Exception e)
        {
            ErrorProcessing.reportWithContext(e, "Initialization error in ForumIssueSearchPanel");
        }
    }

    private void initPanel() throws Exception
    {
        setLayout(panelLayout);
        setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));

        searchTextLabel.setBundleText(resourceBundle, "Search_for_");
        searchByLabel.setBundleText(resourceBundle, "Search_in_");
        searchButton.setBundleText(resourceBundle, "Search");
        searchButton.setName("bCollabIssueSearch");
        searchField.setName("tfCollabIssueSearch");
        searchByCombo.setName("cbCollabIssueSearchBy");
        resultsLabel.setBundleText(resourceBundle, "Search_Results_");

        // The item order sets the index values checked against SEARCH_TITLE and
        // SEARCH_TITLE_AND_DESCRIPTION.
        searchByCombo.addItem(resourceBundle.getString("Title"));
        searchByCombo.addItem(resourceBundle.getString("Title_and_description"));
        searchByCombo.setSelectedIndex(SEARCH_TITLE);

        // One listener serves the button and the text field, so pressing Enter in the field
        // searches the same way as clicking.
        ActionListener search = new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                performSearch(e);
            }
        };
        searchButton.addActionListener(search);
        searchField.addActionListener(search);

        resultList.setModel(resultModel);
        resultList.setCellRenderer(new HitRenderer());
        resultList.addMouseListener(new MouseAdapter()
        {
            @Override
            public void mouseClicked(MouseEvent e)
            {
                // Single clicks only select a row; any click count above one opens the hit.
                if (e.getClickCount() > 1)
                    openSelectedHit();
            }
        });
        resultsScroll.getViewport().add(resultList);

        // Lays out a three-column grid: text label, field and button in row 0, the search-in label
        // and combo in row 1, and the results label and list spanning all columns below them.
        add(searchTextLabel, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 6, 6), 0, 0));
        add(searchField, new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 6, 6), 0, 0));
        add(searchButton, new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0,
                GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 6, 0), 0, 0));
        add(searchByLabel, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 6, 6), 0, 0));
        add(searchByCombo, new GridBagConstraints(1, 1, 1, 1, 1.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 6, 6), 0, 0));
        add(resultsLabel, new GridBagConstraints(0, 2, 3, 1, 1.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(6, 0, 3, 0), 0, 0));
        // Only the results scroll has a vertical weight, so it takes all the extra height when the
        // dialog grows.
        add(resultsScroll, new GridBagConstraints(0, 3, 3, 1, 1.0, 1.0,
                GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
    }

    /**
     * Runs the search and lists the hits.
     */
    public void performSearch(ActionEvent event)
    {
        String text = searchField.getText().trim();
        // Blank or whitespace-only input is ignored, and the previous results stay in the list.
        if (text.length() == 0)
            return;
        // The wait cursor is popped in the finally block, so it is restored even when the search
        // or the listing fails.
        CursorMgr.pushWaitCursor();
        try
        {
            List hits = findIssues(text, searchByCombo.getSelectedIndex() == SEARCH_TITLE_AND_DESCRIPTION);
            showResults(hits);
        }
        catch (Throwable t)
        {
            ErrorProcessing.report(t);
        }
        finally
        {
            CursorMgr.popCursor();
        }
    }

    /**
     * The issues of the cache's trees whose title (and description, when asked) hold text, case
     * ignored, as search results sorted by date. The issues of all owners are read first.
     */
    public List findIssues(String text, boolean inDescription)
    {
        // Makes sure the trees hold the issues of all owners before they are walked; without this,
        // issues not yet loaded would be missed.
        dataCache.loadTreeNodes(false, null, null);
        // The needle is lowercased once here, and contains lowercases each value with the same
        // locale. For example, "Crash" becomes "crash" and matches the title "App crashes on
        // start".
        String needle = text.toLowerCase(Locale.getDefault());
        long personId = Client.getCurrentUser().getPersonID();
        ArrayList hits = new ArrayList();
        Set seen = new HashSet();
        // An issue can sit under both trees. The seen set, keyed by internal id, lists it once,
        // under the first node the walk reaches.
        ForumTopicTree[] trees = { dataCache.issueTree, dataCache.documentTree };
        for (int t = 0; t < trees.length; t++)
        {
            for (Enumeration e = ((ForumTreeNode) trees[t].getRoot()).depthFirstEnumeration(); e.hasMoreElements(); )
            {
                ForumTreeNode node = (ForumTreeNode) e.nextElement();
                IssueObject issue = node.issue;
                if (issue == null || !seen.add(new Long(issue.getInternalId())))
                    continue;
                if (contains(issue.getTitle(), needle) || (inDescription && contains(issue.getDescription(), needle)))
                {
                    // The sandbox and the current user's person id go into the result with the
                    // issue.
                    ForumThreadSearchResult result = new ForumThreadSearchResult(issue, Util.getSandbox(), personId);
                    result.issue = issue;
                    // the names a result read from the server joins in: the responsible's and the organization's
                    if (issue.getResponsibleName().length() > 0)
                        result.personName = issue.responsible.getPersonName();
                    Organization organization = Util.getSandbox().findOrganization(result.getOrganizationId());
                    // An organization name already set on the result is kept; the sandbox lookup
                    // only fills a missing one.
                    if (result.organizationName == null && organization != null)
                        result.organizationName = organization.getName();
                    // and the project's and task's, of the nodes the issue lies under
                    for (ForumTreeNode owner = node; result.projectName == null && owner != null; owner = (ForumTreeNode) owner.getParent())
                    {
                        if (owner.isTask && owner.task != null && owner.task.internalId == issue.getTaskId())
                            result.taskName = owner.task.name;
                        if (owner.isProject)
                            result.projectName = owner.getDisplayName(false);
                    }
                    hits.add(result);
                }
            }
        }
        // The hits are sorted by the result's date comparator, whatever tree order they were found
        // in.
        Collections.sort(hits, ForumThreadSearchResult.dateComparator);
        return hits;
    }

    private static boolean contains(String value, String needle)
    {
        return value != null && value.toLowerCase(Locale.getDefault()).indexOf(needle) >= 0;
    }

    private void showResults(List hits)
    {
        resultModel.clear();
        // The cache's shared search result list is emptied together with the visible list, so it
        // never holds hits from an earlier search.
        dataCache.getSearchResults().clear();
        int count = hits.size();
        // Picks the message by count: a no-results text for 0, a singular text for 1, and a
        // formatted count such as "3" for anything higher.
        if (count == 0)
            resultsLabel.setBundleText(resourceBundle, "Search_Results_No");
        else if (count == 1)
            resultsLabel.setBundleText(resourceBundle, "Search_Results_1");
        else
            resultsLabel.setFormattedText(resourceBundle, "Search_Results_0_matches", new Object[] { Integer.toString(count) });
        for (Iterator i = hits.iterator(); i.hasNext(); )
        {
            ForumSearchHitPanel panel = new ForumSearchHitPanel(dataCache);
            panel.showThreadHit((ForumThreadSearchResult) i.next());
            resultModel.addElement(panel);
        }
    }

    /**
     * Opens the issue of the selected hit in the collaboration workspace.
     */
    public void openSelectedHit()
    {
        Object value = resultList.getSelectedValue();
        // Does nothing when no row is selected, because null fails the instanceof test.
        if (value instanceof ForumSearchHitPanel)
            ((ForumSearchHitPanel) value).openHit();
    }

    /**
     * Shows each hit through its own hit panel.
     */
    class HitRenderer implements ListCellRenderer
    {
        public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected,
                boolean cellHasFocus)
        {
            // Returns the stored panel itself rather than a shared renderer component; only its
            // highlight changes with the selection.
            ForumSearchHitPanel panel = (ForumSearchHitPanel) value;
            panel.setHighlighted(isSelected);
            return panel;
        }
    }
}
