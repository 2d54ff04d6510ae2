/*
 * Builds a Swing panel where the user picks a search scope, a "search by" mode and a text, then
 * searches forum posts or document files in the remote database and lists the hits. performSearch
 * drives each run: it disables the controls, and executeSearch chooses searchPosts or
 * searchPostDocuments (through collectSearchResults) or searchDocuments by scope. Each of these
 * builds five SQL conditions (project, project task, work package, work package task,
 * organization), runs them through runRemoteSelect and merges the lists. The merged list goes into
 * fileResults; applyFilter and refreshResults narrow file results with filterList into
 * displayResults, and showResults wraps each result in a ForumSearchHitPanel kept in hitPanels,
 * whose order the JList model and the click handler both depend on. The fields filterProcessed,
 * resultsTruncated and resultsScope carry state from step to step and are reset at the start of
 * every search.
 */
package com.selsaza.psnext.collaboration;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.dbinterface.DBMetaData;
import com.selsaza.psnext.dbinterface.PersistentObject;
import com.selsaza.psnext.fieldengine.Field;
import com.selsaza.psnext.fieldengine.FieldDataOperator;
import com.selsaza.psnext.fieldengine.FilterField;
import com.selsaza.psnext.fieldengine.FilterList;
import com.selsaza.psnext.framework.FilterControl;
import com.selsaza.psnext.framework.OrganizationAccess;
import com.selsaza.psnext.framework.OrganizationHierarchyManager;
import com.selsaza.psnext.framework.OrganizationTable;
import com.selsaza.psnext.framework.PersonTable;
import com.selsaza.psnext.framework.ProjectHierarchyManager;
import com.selsaza.psnext.projectplanner.FilterRowDialog;
import com.selsaza.psnext.projectplanner.ProjectAccess;
import com.selsaza.psnext.projectplanner.ProjectTableDef;
import com.selsaza.psnext.projectplanner.TaskTableDef;
import com.selsaza.psnext.projectplanner.WorkPackageTableDef;
import com.selsaza.psnext.util.CursorMgr;
import com.selsaza.psnext.util.DBWorkerStatus;
import com.selsaza.psnext.util.ErrorProcessing;
import com.selsaza.psnext.util.ExtException;
import com.selsaza.psnext.util.ExtGridBagLayout;
import com.selsaza.psnext.util.ExtJButton;
import com.selsaza.psnext.util.ExtJComboBox;
import com.selsaza.psnext.util.ExtJLabel;
import com.selsaza.psnext.util.ExtJTextField;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.IteratorListModel;
import com.selsaza.psnext.util.LinkedNodeList;
import com.selsaza.psnext.util.MessageDialog;
import com.selsaza.psnext.util.ServletConnection;
import com.selsaza.psnext.util.ServletError;
import com.selsaza.psnext.util.Slot;
import com.selsaza.psnext.util.Util;
import com.selsaza.psnext.util.Verify;
import com.selsaza.psnext.util.WorkerThreadManager;

import java.awt.Color;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListCellRenderer;
import javax.swing.SwingConstants;
import javax.swing.border.Border;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.PlainDocument;

/**
 * Panel on the General tab of the search dialog which is used to set up and
 * execute general searches and to display search results.
 */
public class ForumGeneralSearchPanel extends JPanel implements PropertyChangeListener {
	/**
	 * Reference to the parent dialog.
	 */
	public ForumSearchDialog dialog = null; 
 	/**
	 * Serial version ID
	 */
	public static final long serialVersionUID = 8190200443219806177L;
	/**
	 * Resources for internationalization.
	 */
	static public ResourceBundle resourceBundle = ExtResourceBundle.getBundle("collaboration.ForumGeneralSearchPanel");
	/**
	 * Panel layout manager.
	 */
	public ExtGridBagLayout panelLayout = new ExtGridBagLayout();
	/**
	 * Panel for controls to be placed inside the page.
	 */
	public JPanel contentPanel = new JPanel();
	/**
	 * Panel border.
	 */
	public Border panelBorder;
	/**
	 * Content panel layout manager.
	 */
	public ExtGridBagLayout contentLayout= new ExtGridBagLayout();
	/**
	 * Label for the scope of the search.
	 */
	public ExtJLabel searchLabel = new ExtJLabel(false);
	/**
	 * Label for the "search by" control.
	 */
	public ExtJLabel byLabel = new ExtJLabel(false);
	/**
	 * Panel for the search buttons at the bottom of the dialog.
	 */
	public JPanel buttonPanel = new JPanel();
	/**
	 * Advanced search options button.
	 */
	public ExtJButton advancedButton = new ExtJButton();
	/**
	 * Start search button.
	 */
	public ExtJButton searchButton = new ExtJButton();
	/**
	 * Date the panel was created.
	 */
	public Date creationDate = new Date();
	/**
	 * List of the search hit panels, in same order as search results.
	 */
	public LinkedNodeList hitPanels = new LinkedNodeList();
	/**
	 * Cache of meta data to save time.
	 */
	public DBMetaData metaData = Client.getDatabase().getMetaData();
	/**
	 * Additional filtering conditions.
	 */
	public FilterField advancedFilter = null;
	/**
	 * Filter control for file search results.
	 */
	public FilterControl filterControl;
	
	/**
	 * Label for filter control.
	 */
	public ExtJLabel filterLabel = new ExtJLabel(false);
	/**
	 * Filter list for file results. 
	 */
	public FilterList filterList = new FilterList();
	/**
	 * Controls which are disabled while a search is running.
	 */
	private Vector enableableComponents = new Vector();
 	
	/**
	 * Subclass of text field which limits the length of strings to 256 characters.
	 */
	public class SearchEdit extends ExtJTextField {
		/**
		 * Serial version ID
		 */
		public static final long serialVersionUID = 8314799329586684450L;
		
		/**
		 * Swapping in SearchDocument as the model means the length limit applies to every
		 * insertion into the field, whether typed or pasted.
		 */
		public Document createDefaultModel() {
			return new SearchDocument();
		}
		
		class SearchDocument extends PlainDocument {
			/**
			 * Serial version ID
			 */
			public static final long serialVersionUID = 8257655826152183728L;

			/**
			 * An insertion is accepted only when the whole string fits and is never cut down. With
			 * 250 characters present, inserting "abcdefg" (7) gives 257, so nothing is inserted,
			 * while "abcdef" (6) gives exactly 256 and is accepted. A null string is ignored
			 * without error.
			 */
			public void insertString(int offset, String str, AttributeSet a) throws BadLocationException {
			    if (str == null) {
			    	return;
			    }
			    if ((str.length() + this.getLength()) <= 256) {
			    	// Only update if within string length limits
			    	super.insertString(offset, str, a);
			    }
			  }
		}
	}
	
	/**
	 * Comparator for forum post search results.
	 */
	public static final Comparator postComparator = new Comparator() {
		/**
		 * Compares two forum post search results.
		 * @return -1 if the contents of o1 come before the contents of o2,
		 * 0 if they are the same, and 1 if the o1 contents come after o2.
		 */
		public int compare(Object o1, Object o2) {
			// Only ForumPostSearchResult objects may be passed, or the cast throws
			// ClassCastException. The order comes entirely from the sort keys' compareTo;
			// collectSearchResults and searchPostDocuments sort with this comparator.
			ForumPostSearchResult result1 = (ForumPostSearchResult) o1;
			ForumPostSearchResult result2 = (ForumPostSearchResult) o2;
			return result1.getSortKey().compareTo(result2.getSortKey());
		}
	};
	
	/**
	 * Comparator for forum thread search results.
	 */
	public static final Comparator threadComparator = new Comparator() {
		/**
		 * Compares two thread search results.
		 * @return -1 if the contents of o1 come before the contents of o2,
		 * 0 if they are the same, and 1 if the o1 contents come after o2.
		 */
		public int compare(Object o1, Object o2) {
			// Both arguments must be ForumThreadSearchResult objects; the order is that of their
			// sort keys.
			ForumThreadSearchResult result1 = (ForumThreadSearchResult) o1;
			ForumThreadSearchResult result2 = (ForumThreadSearchResult) o2;
			return result1.getSortKey().compareTo(result2.getSortKey());
		}
	};
	
	/**
	 * Comparator for file search results.
	 */
	public static final Comparator fileComparator = new Comparator() {
		/**
		 * Compares two file search results.
		 * @return -1 if the contents of o1 come before the contents of o2,
		 * 0 if they are the same, and 1 if the o1 contents come after o2.
		 */
		public int compare(Object o1, Object o2) {
			// Both arguments must be ForumFileSearchResult objects; searchDocuments sorts its
			// merged, de-duplicated list with this comparator.
			ForumFileSearchResult result1 = (ForumFileSearchResult) o1;
			ForumFileSearchResult result2 = (ForumFileSearchResult) o2;
			return result1.getSortKey().compareTo(result2.getSortKey());
		}
	};
	
	/**
	 * Combo box for the scope of the search.
	 */
	public ExtJComboBox scopeCombo = new ExtJComboBox();
	/**
	 * Search containing text field.
	 */
	public SearchEdit searchField = new SearchEdit();
	/**
	 * Search result scroll pane.
	 */
	public JScrollPane resultsScroll = new JScrollPane();
	/**
	 * Search results label.
	 */
	public ExtJLabel resultsLabel = new ExtJLabel(false);
	/**
	 * Cache of collaboration data to expedite search.
	 */
	public CollaborationDataCache dataCache;
	/**
	 * Search by combo box.
	 */
	public ExtJComboBox searchByCombo = new ExtJComboBox();
	/**
	 * Label for search text field.
	 */
	public ExtJLabel searchTextLabel = new ExtJLabel(false);
	/**
	 * List box for search results.
	 */
	public JList resultList = new JList();
	/**
	 * Result panel layout manager.
	 */
	public ExtGridBagLayout resultLayout = new ExtGridBagLayout();
	/**
	 * Renderer for results list.
	 */
	public SearchHitListRenderer hitRenderer = new SearchHitListRenderer();
	/**
	 * Indicates whether the panel is in a document context.
	 */
	public boolean inDocument;
	
	/**
	 * Populates the "search by" combo box for a given search scope.
	 * @param scope the scope of the search.
	 */
	public void populateSearchBy(int scope) {
		// These three fields only supply display names for the items below. attField is the post
		// title field, while forumPostTitle and forumPostBody come from the document field list's
		// file name and description fields.
		Field attField = Util.getContext().getForumPostFields().titleField; 
		Field forumPostTitle = Util.getContext().getDocumentFieldList().fileNameField; 
		Field forumPostBody = Util.getContext().getDocumentFieldList().descriptionField; 
		// Clearing the box first and adding the items in a fixed order makes the selected index
		// match the searchBy numbers that the search methods test. For scopes 0 and 1 the five
		// items map to 0 title, 1 body, 2 title or body, 3 attachment name, 4 attachment name or
		// contents. Reordering or inserting an item here changes which SQL branch runs.
		searchByCombo.removeAllItems();
		switch (scope) { // 0: current; 1: all; 2: documents
		case 0:
		case 1:
	    	searchByCombo.addItem(Util.formatFieldName(attField
	    																		.getName()));
			searchByCombo.addItem(resourceBundle.getString("Body_of_post"));
			searchByCombo.addItem(
	    		Util.formatFieldName(attField
	    							 .getName()) + resourceBundle.getString("or_body_of_post")
	    	);
			searchByCombo.addItem(resourceBundle.getString("Attachment_name"));
			searchByCombo.addItem(resourceBundle.getString("Attachment_name_or_contents"));
			// filterControl exists only in a document panel, because initPanel creates it only
			// then, so the inDocument guard is needed. For post scopes the file filter is switched
			// off and filterList is cleared, so refreshResults sees an empty list and passes post
			// results through instead of treating them as file results.
			if (inDocument) {
				filterControl.setEnabled(false);
				filterLabel.setEnabled(false);
				advancedButton.setEnabled(false);
				filterList.clear();
			}
			break;
		// For the files scope the items map to searchDocuments' numbers: 0 file name, 1
		// description, 2 name or description, 3 name, description or contents, 4 contents only.
		case 2:
			searchByCombo.addItem(Util.formatFieldName(forumPostTitle.getName()));
			searchByCombo.addItem(Util.formatFieldName(forumPostBody.getName()));
			searchByCombo.addItem(Util.formatFieldName(forumPostTitle.getName() + " or " + forumPostBody.getName()));
			searchByCombo.addItem(Util.formatFieldName(forumPostTitle.getName() + ", " + forumPostBody.getName()) + " or contents");
			searchByCombo.addItem(resourceBundle.getString("Contents_only"));
			// Re-enables the filter row and the advanced button and reloads the saved filter list.
			// initFilterList reads the scope itself and acts only when it is 2, as it is after
			// switching to this scope.
			if (inDocument) {
				filterControl.setEnabled(true);
				filterLabel.setEnabled(true);
				advancedButton.setEnabled(true);
				this.initFilterList();
			}
			break;
		// Any other scope value gets a single "Name" entry. executeSearch returns null for scopes
		// outside 0 to 2, so no search runs for it.
		default:
			searchByCombo.addItem(resourceBundle.getString("Name"));
			break;
		}
		// Always selecting the first item means every scope change resets the mode to searchBy 0.
		searchByCombo.setSelectedIndex(0);
	}
	
	/**
	 * Indicates whether the scope combo box contains an entry for the current selection.
	 */
	public boolean hasCurrentScope = false;
	
    /**
     * Constructor for the search panel, sets up the panel and sets up listeners.
     * @param topDialog the parent dialog.
     * @param cache the cache of collaboration data.
     * @param doc indicates whether the panel is being displayed in the document context.
     */
	public ForumGeneralSearchPanel(ForumSearchDialog topDialog, CollaborationDataCache cache, boolean doc) {
		// The fields are set before initPanel runs, because initPanel reads inDocument to decide
		// whether to build the filter row and the advanced button.
		dialog = topDialog;
		dataCache = cache;
		inDocument = doc;
		try {
			initPanel();
			// The scope combo's listener is already attached by initPanel, so each addItem below
			// can trigger onScopeChanged, since JComboBox selects the first item added to an empty
			// box and fires an action event. That is why hasCurrentScope is set before the
			// "current" entry is added: getSearchScope then maps that entry to 0 and not 1.
			if (doc) {
				// A "current" entry is added only when the cache holds a node with a file
				// (document panel) or with an issue (collaboration panel). Without it the combo
				// starts at "all", and getSearchScope shifts each index up by one.
				ForumTreeNode currentDoc = dataCache.getDocumentNode();
				if (currentDoc != null) {
					if (currentDoc.file != null) {
						hasCurrentScope = true;
						scopeCombo.addItem(resourceBundle.getString("Posts_in_current_doc"));
					}
				}
			} else {
				ForumTreeNode currentIssue = dataCache.getIssueNode();
				if (currentIssue != null) {
					if (currentIssue.issue != null) {
						hasCurrentScope = true;
						// The entry text names the issue type through MessageFormat when the issue
						// has one, and otherwise uses a generic "current issue" text.
						IssueType type = currentIssue.issue.getIssueType(Util.getContext());
						if (type != null) {
							scopeCombo.addItem(MessageFormat.format(resourceBundle.getString("Posts_in_current_0"), type.getName()));
						} else {
							scopeCombo.addItem(resourceBundle.getString("Posts_in_current_issue"));
						}
					}
				} 
			}
			// This entry is scope 1 in either kind of panel.
			if (doc) {
				scopeCombo.addItem(resourceBundle.getString("All_posts_in_documents"));
			} else {
				scopeCombo.addItem(resourceBundle.getString("All_posts_in_collaboration"));
			}
			// Only document panels get the files scope 2, so a collaboration panel never reaches
			// searchDocuments.
			if (doc) {
				scopeCombo.addItem(resourceBundle.getString("Files"));
			}
	    	// Starts the "search by" list with the post options. Scopes 0 and 1 share the same
	    	// list, so it is correct for whichever of them is selected first.
	    	populateSearchBy(0);
			resultList.setCellRenderer(hitRenderer);
			// Clicking a row opens that hit at once, without needing a selection listener.
			MouseAdapter clickListener = new MouseAdapter() {
		    	/**
		    	 * Mouse click listener, activates item when the mouse is clicked.
		    	 */
		    	public void mouseClicked(MouseEvent e) {
		    		// locationToIndex returns the nearest row, or -1 when the list is empty, which
		    		// the guard skips. hitPanels is in the same order as the list model built by
		    		// showResults, so the row index picks the matching panel directly.
		    		int index = resultList.locationToIndex(e.getPoint());
		    		if (index >= 0) {
		    			ForumSearchHitPanel hit = (ForumSearchHitPanel) hitPanels.get(index);
		    			hit.openHit();
		    		}
		    	}
	    	};
	    	resultList.addMouseListener(clickListener);
	    	// Loads the saved file filter when the panel opens on scope 2; in every other case
	    	// initFilterList returns without changing anything.
	    	this.initFilterList();   
		} catch (Exception e) {
			// Any exception during setup is reported and the constructor still returns normally,
			// leaving the panel partly built.
			ErrorProcessing.reportWithContext(e, "Initialization error in ForumGeneralSearchPanel");
		}
	}
	
    /**
     * Sets up the general page of the dialog.
     */
    private void initPanel() throws Exception {
		// Gives the content a 12-pixel empty margin on each side.
		panelBorder = BorderFactory.createEmptyBorder(12,12,12,12);
		this.setLayout(panelLayout);
		contentPanel.setBorder(panelBorder);
		contentPanel.setLayout(contentLayout);
		searchLabel.setName("labelSearch");
		byLabel.setName("labelContaining");
		filterLabel.setName("labelFilter");
		searchTextLabel.setName("labelContaining1");
			
		searchLabel.setHorizontalAlignment(SwingConstants.LEFT);
		searchLabel.setBundleText(resourceBundle, "Search_");
	
		scopeCombo.setName("cbGenSearch");
		searchLabel.setLabelFor(scopeCombo);
	
		byLabel.setHorizontalAlignment(SwingConstants.LEFT);
		byLabel.setBundleText(resourceBundle, "By_");
		   
		searchByCombo.setName("cbGenBy");
		byLabel.setLabelFor(searchByCombo);
	
		advancedButton.setBundleText(resourceBundle, "_Advanced_");
		advancedButton.setName("bAdvOptionsSearch");
		advancedButton.addActionListener( (new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				showAdvancedOptions(event);
			}
		}));

		searchButton.setBundleText(resourceBundle, "Search");
		searchButton.setName("bGenSearch");
		searchButton.addActionListener( (new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				performSearch(event);
			}
		}));
	
		resultsLabel.setBundleText(resourceBundle, "Search_Results_");
	
		resultsLabel.setName("labelGenResults");
		resultsLabel.setLabelFor(resultList);      

		resultList.setName("listGenResults");

		// This listener is registered before the constructor fills scopeCombo, so the
		// constructor's addItem calls already reach onScopeChanged.
		scopeCombo.addActionListener( (new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				onScopeChanged(event);
			}
		}));
		
		searchByCombo.addActionListener( (new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				onSearchByChanged(event);
			}
		}));

		// A JTextField fires this action when Enter is pressed. onContainingChanged does nothing,
		// so pressing Enter in the field does not start a search.
		searchField.addActionListener( (new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				onContainingChanged(event);
			}
		}));
	
		searchTextLabel.setBundleText(resourceBundle, "Containing_");
		
		searchField.bindResource(resourceBundle, "tfGenContaining");
		searchTextLabel.setLabelFor(searchField);
		
		searchTextLabel.setHorizontalAlignment(SwingConstants.LEFT);
	
		resultList.setBackground(Color.white);
	
		resultsScroll.setHorizontalScrollBarPolicy(31);
		   
		// Only document panels get the filter row, at grid row 10 below the results. The
		// FilterControl is built over filterList and the shared filters, and it reports changes
		// through the "filtercombo.filter" property, which propertyChange handles.
		if (inDocument) {
			JPanel filterPanel = new JPanel();
			
			GridBagLayout filterLayout = new GridBagLayout();
			filterPanel.setLayout(filterLayout);
			filterControl = new FilterControl(Util.getContext().getDocumentFieldList(), filterList, Client.getApplication().getSharedFilters(), "");
		    filterControl.setName("fcFilter");
		    filterControl.addPropertyChangeListener("filtercombo.filter", this);
	
		    filterLabel.setBundleText(resourceBundle, "_Filter_search_results_");
		    filterLabel.setLabelFor(filterControl);
		    
		    filterPanel.add(filterLabel, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 6, 6), 0, 0));		    
		    filterPanel.add(filterControl, new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 6, 0), 0, 0));
	
			contentPanel.add(filterPanel, new GridBagConstraints(0, 10, 4, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		}
		
	    // contentPanel grid rows: 0 scope, 1 search by, 2 containing text, 4 buttons, 5 results
	    // label, 6 results list, and 10 the filter row. The results scroll pane has both weights
	    // set to 1.0, so it takes all spare space.
	    add(contentPanel, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
		      
		contentPanel.add(searchLabel, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 12, 6), 0, 0));
		contentPanel.add(byLabel, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 12, 6), 0, 0));      
		contentPanel.add(scopeCombo, new GridBagConstraints(1, 0, 3, 1, 0.1, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 12, 0), 0, 0));

	    contentPanel.add(resultsScroll, new GridBagConstraints(0, 6, 4, 1, 1.0, 1.0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(0, 0, 12, 0), 0, 0));
	    resultsScroll.getViewport().add(resultList, null);
	      
	    contentPanel.add(resultsLabel, new GridBagConstraints(0, 5, 2, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));      
	      
	    contentPanel.add(searchField, new GridBagConstraints(1, 2, 3, 1, 0.1, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 12, 0), 0, 0));
	    contentPanel.add(searchTextLabel, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 12, 6), 0, 0));

	    contentPanel.add(searchByCombo, new GridBagConstraints(1, 1, 3, 1, 0.1, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 12, 0), 0, 0));
	      
	    // The advanced button appears only in document panels; the advanced filter is applied only
	    // by searchDocuments.
	    if (inDocument) {
	    	contentPanel.add(advancedButton, new GridBagConstraints(0, 4, 3, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 12, 0), 0, 0));
	    }
	    contentPanel.add(searchButton, new GridBagConstraints(3, 4, 3, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 12, 0), 0, 0));
	    // These are exactly the controls that setControlsEnabled toggles. The advanced button is
	    // added only where it exists, so the loop never meets a null. The filter control is not in
	    // the list and stays enabled during a search.
	    enableableComponents.add(searchButton);
	    if (inDocument) {
	    	enableableComponents.add(advancedButton);
	    }
	    enableableComponents.add(scopeCombo);      
	    enableableComponents.add(searchField);
	    enableableComponents.add(searchByCombo);	 	         	   
    }    
    
    /**
     * Enables or disables controls as appropriate.
     */
    private void setControlsEnabled(boolean enableIt) {
    	// Every entry must be a JComponent, or the cast fails.
    	for (int i = 0; i < enableableComponents.size(); i++) {
    		JComponent jc = (JComponent) enableableComponents.get(i);
    		jc.setEnabled(enableIt);
    	}
    }
    
    /**
     * Searches the documents based on the selected scope and the filter.
     * 
     * Valid scope: 0: current; 1: all; 2: documents; 
     * Valid "search by" (not IDs): 0: name; 1: description; 2: name or description; 3: name, description or contents; 4: contents only
     */
    private ArrayList searchDocuments() {
    	try {
	    	String doJoin = "";
	    	String theOrder = "";
	    	String resultType = "";
	    	
	    	// The raw text is wrapped in % wildcards and passed through jdbcQuote. The resulting
	    	// likeString is used for the name and description tests and for the Solr query, and
	    	// conditional, its lower-case form, is used for the content column tests.
	    	String searchString = searchField.getText();
	    	String likeString = PersistentObject.jdbcQuote("%" + searchString + "%");

	    	String conditional = likeString.toLowerCase();

	    	int searchBy = searchByCombo.getSelectedIndex();
	  	
	    	boolean useSolr = false;
	    	
	    	// This base condition is shared by all five queries. It joins each file to the person
	    	// who posted it and to its current version row.
	    	String queryString = " WHERE ("
				+ ForumFileTable.posterId.getFullName(metaData) + " = " + PersonTable.internalId.getFullName(metaData) + ")"				
				+ " AND (" 
		    	+ ForumFileVersionTable.internalId.getFullName(metaData) + " = " + ForumFileTable.currentVersion.getFullName(metaData) + ")"
		    	+ " AND (" 
		    	+ ForumFileTable.internalId.getFullName(metaData) + " = " + ForumFileVersionTable.fileId.getFullName(metaData) + ")"
		    	;
		    	
	    	// The advanced filter set up in showAdvancedOptions is turned into an SQL condition
	    	// and ANDed in; a null condition adds nothing.
	    	if (advancedFilter != null) {
	    		String filterString = advancedFilter.toSqlCondition(Util.getContext(), 22, (Slot) null);
	    		if (filterString != null) {
	    			queryString += " AND (";
	    			queryString += filterString;
	    			queryString += ")";
	    		}
	    	}
	    	
			// Each branch assigns doJoin, so only the one matching the selected mode applies.
			if (searchBy == 0) {
				doJoin = " AND " + ForumFileTable.filename.getFullName(metaData) + " LIKE " + likeString;
			}
			if (searchBy == 1) {
				doJoin = " AND " + ForumFileTable.description.getFullName(metaData) + " LIKE " + likeString;
			}
			if (searchBy == 2) {
				doJoin = " AND (" + ForumFileTable.filename.getFullName(metaData) + " LIKE " + likeString;
				doJoin += " OR " + ForumFileTable.description.getFullName(metaData) + " LIKE " + likeString + ")";
			}
			
			String solrCondition = "";
			String solrFinish = "";
			
			// For searchBy 3, doJoin opens a group "AND (name LIKE … OR description LIKE …" that
			// must be closed later. In the getCustomIcons branch, solrCondition and solrFinish
			// close it once the id list is added; otherwise the FileSearch subquery and the final
			// ")" close it here.
			if (searchBy == 3) {
				doJoin = " AND (" + ForumFileTable.filename.getFullName(metaData) + " LIKE " + likeString;
				doJoin += " OR " + ForumFileTable.description.getFullName(metaData) + " LIKE " + likeString;
				if (Util.getSandbox().getIssueTypeObject().getCustomIcons()) {
					
					// Example: with Solr ids 5 and 9 the text becomes " OR (id IN (5,9)))". The
					// three ")" of solrFinish close the id list, the OR group and the group opened
					// by doJoin.
					solrCondition = " OR (" + ForumFileTable.internalId.getFullName(metaData)
						+ " IN ";
				
					solrFinish = ")))";
					useSolr = true;
				} else {
				
					doJoin += " OR (" + ForumFileTable.internalId.getFullName(metaData)
						+ " IN (SELECT " 
						+ FileSearchTable.fileOrPostId.getFullName(metaData);
					doJoin += " FROM " 
						+ FileSearchTable.getFullTableName(this.metaData, FileSearchTable.tableName())
						+ " WHERE (";
					doJoin += FileSearchTable.fileContent.getFullName(metaData) + " LIKE " + conditional + ")))";
					doJoin += ")";
				}
			}
			
			String resultFieldName = "";

			// Contents only ignores names and descriptions. With getCustomIcons the Solr ids form
			// "AND id IN (...)". Otherwise files are joined to FileSearch rows by binary file id
			// and matched on content, and resultFieldName "Content" switches every query to the
			// …ContentSearchResult result classes.
			if (searchBy == 4) {
				if (Util.getSandbox().getIssueTypeObject().getCustomIcons()) {
					useSolr = true;
					solrCondition = " AND " + ForumFileTable.internalId.getFullName(metaData)
					+ " IN ";

					solrFinish = ")";
				} else {
					resultFieldName = "Content";
					doJoin = " AND (" + ForumFileTable.binaryFileId.getFullName(metaData) + " = " + FileSearchTable.binaryFileId.getFullName(metaData) + ")";
					doJoin += " AND (" + FileSearchTable.fileContent.getFullName(metaData) + " LIKE " + conditional + ")";
				}
			}
			
			HashMap snippets = null;
			if (useSolr) {
				snippets = new HashMap();
				// Each SolrSearchResult supplies a file id and an optional highlight. Highlights
				// are kept in snippets, keyed by the id as a string, for the de-duplication step
				// below.
				List solrResults = SolrRequestProcessor.queryDocumentsInSolr(likeString, false);
				
				// With no Solr hits, contents only (4) cannot match any file, so an empty list is
				// returned at once without querying the database. For 3, solrCondition becomes ")"
				// and only closes the name/description group, so the name and description tests
				// still apply.
				if (solrResults.size() == 0) {
					if (searchBy == 4) {
						ArrayList bogusList = new ArrayList();
						return bogusList;
					}
					if (searchBy == 3) {
						solrCondition = ")";
					}
				} else {
					Iterator iter = solrResults.iterator();
					
					boolean first = true;
					// Builds a comma-separated id list; for example ids 5, 9 and 12 give
					// "(5,9,12", followed by solrFinish. The first flag prevents a leading comma.
					solrCondition += "(";
					
					while(iter.hasNext()) {
						SolrSearchResult currentResult = (SolrSearchResult) iter.next();
						if (first) {
							first = false;
						} else {
							solrCondition += ",";
						}
						solrCondition += Long.toString(currentResult.getFid());
						if (currentResult.getHighlight() != null) {
							snippets.put(Long.toString(currentResult.getFid()), currentResult.getHighlight());
						}
					}
					solrCondition += solrFinish;
				}
			}
			// When Solr is not used, solrCondition is still "" here and the append adds nothing.
			doJoin += solrCondition;
			
	    	// Append the search condition and order the results
			theOrder = doJoin + " ORDER BY " + ForumFileTable.filename.getFullName(metaData);

			// Define the queries for searching projects, work package, and organizations
			String projectQuery = queryString 
				+ " AND (" + ForumFileTable.projectId.getFullName(metaData) + "!= 0 AND " 
				+ ForumFileTable.projectId.getFullName(metaData) + " = " + ProjectTableDef.internalIdCol.getFullName(metaData) + " AND " 
				+ ProjectTableDef.activeCol.getFullName(metaData) + " = '1' AND "
				+ ProjectTableDef.versionCol.getFullName(metaData) + " = 0) AND (";
			// projectTaskQuery is copied from projectQuery before "task id = 0" is appended, so it
			// keeps the project test but instead requires a task that has no work package.
			// projectQuery alone covers files attached directly to a project. Both leave an "AND
			// (" open for the access condition, and the ")" before theOrder closes it.
			String projectTaskQuery = projectQuery
				+ "(" + TaskTableDef.internalIdCol.getFullName(metaData) + " = " + ForumFileTable.taskId.getFullName(metaData) + ") AND (" 
				+ TaskTableDef.workPackageIdCol.getFullName(metaData) + " = 0) AND ("
				+ TaskTableDef.projectVersionCol.getFullName(metaData) + " = 0)) AND (";
			projectQuery +=	ForumFileTable.taskId.getFullName(metaData) + " = 0 AND ";
			// For files, appendCombinedAccessCondition gets both the document-read and the
			// issue-read columns. The post searches use appendAccessCondition with a single column
			// instead.
			projectQuery = ProjectHierarchyManager.appendCombinedAccessCondition(projectQuery, 
					ProjectAccess.TableDef.allowDocReadCol,
					ProjectAccess.TableDef.allowIssueReadCol,
					0, 
					ProjectTableDef.internalIdCol, 
					ProjectTableDef.versionCol, 
					Client.getUser().getPerson(),
					metaData);
			projectQuery += ")" + theOrder;
			projectTaskQuery = ProjectHierarchyManager.appendCombinedAccessCondition(projectTaskQuery,
					ProjectAccess.TableDef.allowDocReadCol,
					ProjectAccess.TableDef.allowIssueReadCol,
					0, 
					ProjectTableDef.internalIdCol, 
					ProjectTableDef.versionCol, 
					Client.getUser().getPerson(),
					metaData);
			projectTaskQuery += ")" + theOrder;

			// The work package queries require the project and work package rows at version 0 and
			// an active project. Access is tested against the work package id and version columns,
			// not the project's.
			String wpQuery = queryString 
					+ " AND (" + ForumFileTable.projectId.getFullName(metaData) + " = " + ProjectTableDef.internalIdCol.getFullName(metaData);
			wpQuery += " AND " + ProjectTableDef.versionCol.getFullName(metaData) + " = 0 AND " + ProjectTableDef.activeCol.getFullName(metaData) + " = '1'";
			wpQuery += " AND " + WorkPackageTableDef.versionColumn.getFullName(metaData) + " = 0 ) AND (";
			wpQuery += "(" + TaskTableDef.workPackageIdCol.getFullName(metaData) + " = " + WorkPackageTableDef.internalIdColumn.getFullName(metaData) 
					+ ") AND ";
			// wpTaskQuery is copied before the task clauses are added. It then takes tasks inside
			// a work package whose id differs from that work package id. wpQuery takes the task
			// whose work package id equals its own internal id.
			String wpTaskQuery = wpQuery;
			wpTaskQuery += "(" + TaskTableDef.internalIdCol.getFullName(metaData) + " = " + ForumFileTable.taskId.getFullName(metaData) 
					+ ") AND (";
			wpTaskQuery += TaskTableDef.workPackageIdCol.getFullName(metaData) + " != 0) AND (";
			wpTaskQuery += TaskTableDef.workPackageIdCol.getFullName(metaData) + " != " + TaskTableDef.internalIdCol.getFullName(metaData) + ") AND (";
			wpTaskQuery += TaskTableDef.projectVersionCol.getFullName(metaData) + " = 0)) AND (";
			wpQuery += "(" + TaskTableDef.internalIdCol.getFullName(metaData) + " = " + ForumFileTable.taskId.getFullName(metaData) 
					+ ") AND (";
			wpQuery += TaskTableDef.workPackageIdCol.getFullName(metaData) + " != 0) AND (";
			wpQuery += TaskTableDef.workPackageIdCol.getFullName(metaData) + " = " + TaskTableDef.internalIdCol.getFullName(metaData) + ") AND (";
			wpQuery += TaskTableDef.projectVersionCol.getFullName(metaData) + " = 0)) AND (";
			wpQuery = ProjectHierarchyManager.appendCombinedAccessCondition(wpQuery, 
	 	 			ProjectAccess.TableDef.allowDocReadCol,
	 	 			ProjectAccess.TableDef.allowIssueReadCol,
	 	 			0, 
	 	 			WorkPackageTableDef.internalIdColumn, 
	 	 			WorkPackageTableDef.versionColumn, 
	 	 			Client.getUser().getPerson(),
	 	 			metaData);
			wpQuery += ")" + theOrder;
			wpTaskQuery = ProjectHierarchyManager.appendCombinedAccessCondition(wpTaskQuery, 
	 	 			ProjectAccess.TableDef.allowDocReadCol,
	 	 			ProjectAccess.TableDef.allowIssueReadCol,
	 	 			0, 
	 	 			WorkPackageTableDef.internalIdColumn, 
	 	 			WorkPackageTableDef.versionColumn, 
	 	 			Client.getUser().getPerson(),
	 	 			metaData);
			wpTaskQuery += ")" + theOrder;
			
			// Organization files need a non-zero org id that joins to the organization table.
			// buildMinOrgQuery appends the organization access test on document read.
			String orgQuery = queryString
				+ " AND (" + ForumFileTable.orgId.getFullName(metaData) + " != 0 AND " 
				+ ForumFileTable.orgId.getFullName(metaData) + " = " + OrganizationTable.internalId.getFullName(metaData) + ") AND (";
			orgQuery = OrganizationHierarchyManager.buildMinOrgQuery(orgQuery, 
					OrganizationAccess.TableDef.allowDocRead,
					OrganizationTable.internalId, 
					Client.getUser().getPerson(),
					metaData);
			orgQuery += ")" + theOrder;

			// Issue the queries; note that the wait cursor is already being handled for the search.
			this.resultsTruncated = false;
			
			// Process the project results
			CollaborationDatabaseOperationResult projectResult = runRemoteSelect(projectQuery, "com.selsaza.psnext.collaboration.ForumFileProject" + resultFieldName + "SearchResult", 
					resourceBundle.getString("Searching_projects_"));
			ArrayList projectResults = (ArrayList) projectResult.data;
			if (projectResults == null) {
				projectResults = new ArrayList();
			}

			// Process the project task results
			CollaborationDatabaseOperationResult projectTaskResult = runRemoteSelect(projectTaskQuery, "com.selsaza.psnext.collaboration.ForumFileProjectTask" + resultFieldName + "SearchResult", 
					resourceBundle.getString("Searching_projects_"));
			ArrayList projectTaskResults = (ArrayList) projectTaskResult.data;
			if (projectTaskResults == null) {
				projectTaskResults = new ArrayList();
			}
					
			// Process the work package results
			CollaborationDatabaseOperationResult wpResult = runRemoteSelect(wpQuery, "com.selsaza.psnext.collaboration.ForumFileWorkPackage" + resultFieldName + "SearchResult", 
					resourceBundle.getString("Searching_work_packages_"));
			ArrayList wpResults = (ArrayList) wpResult.data;
			if (wpResults == null) {
				wpResults = new ArrayList();
			}

			CollaborationDatabaseOperationResult wpTaskResult = runRemoteSelect(wpTaskQuery, "com.selsaza.psnext.collaboration.ForumFileWorkPackageTask" + resultFieldName + "SearchResult", 
					resourceBundle.getString("Searching_work_packages_"));
			ArrayList wpTaskResults = (ArrayList) wpTaskResult.data;
			if (wpTaskResults == null) {
				wpTaskResults = new ArrayList();
			}
							
			// Process the organization results
			CollaborationDatabaseOperationResult orgResult = runRemoteSelect(orgQuery, "com.selsaza.psnext.collaboration.ForumFileOrg" + resultFieldName + "SearchResult", 
					resourceBundle.getString("Searching_organizations_"));
			ArrayList orgResults = (ArrayList) orgResult.data;
			if (orgResults == null) {
				orgResults = new ArrayList();
			}
			
			// Process the truncation: the remote select returns at most 251 rows
			if (projectResults.size() == 251) {
				resultsTruncated = true;
				projectResults.remove(250);
			}
			if (projectTaskResults.size() == 251) {
				resultsTruncated = true;
				projectTaskResults.remove(250);
			}
			if (wpResults.size() == 251) {
				resultsTruncated = true;
				wpResults.remove(250);
			}
			if (wpTaskResults.size() == 251) {
				resultsTruncated = true;
				wpTaskResults.remove(250);
			}
			if (orgResults.size() == 251) {
				resultsTruncated = true;
				orgResults.remove(250);
			}
		
			// Combine the lists
			ArrayList combined = new ArrayList();
			// Lists are joined in the order project, project task, work package, work package
			// task, organization; the de-duplication below discards this order.
			combined.addAll(projectResults);
			combined.addAll(projectTaskResults);
			combined.addAll(wpResults);
			combined.addAll(wpTaskResults);
			combined.addAll(orgResults);
			
			// Weed out duplicates, while applying the snippets.
			HashMap duplicateList = new HashMap();
			Iterator iterator = combined.iterator();
			while (iterator.hasNext()) {
				ForumFileSearchResult current = (ForumFileSearchResult) iterator.next();
				duplicateList.put(Long.toString(current.getInternalId()), current);
			}
			combined.clear();
			iterator = duplicateList.entrySet().iterator();
			while (iterator.hasNext()) {
				Map.Entry entry = (Map.Entry) iterator.next();
				ForumFileSearchResult current = (ForumFileSearchResult) entry.getValue();
				if (snippets != null) {
					String snippet = (String) snippets.get(Long.toString(current.getInternalId()));
					if (snippet != null) {
						current.fileContent = snippet;
					}
				}
				combined.add(current);
			}
			
			// Sort the result
			Collections.sort(combined, fileComparator);
			
			return combined;
    	} catch (Throwable e) {
	        // Any failure is reported and null is returned to executeSearch, and performSearch
	        // then stores it in fileResults.
	        ErrorProcessing.report(e);
	        return null;
    	}
    }
    
    /**
     * Searches the posts based on the selected scope and the filter.
     * @return the matching posts, or null if an error occurred.
     * Valid scope: 0: current; 1: all 
     * Valid "search by" (not IDs): 0: name; 1: description; 2: name and description; 3: attachment name; 4: attachment name and contents
     */
    private ArrayList searchPosts() {
    	try {
	    	String doJoin = "";
	    	String trailingCondition = "";
	    	String theOrder = "";
	    	String resultType = "";
	    	
	    	ArrayList projectResults = new ArrayList();
	    	ArrayList projectTaskResults = new ArrayList();
	    	ArrayList wpResults = new ArrayList();
	    	ArrayList wpTaskResults = new ArrayList();
	    	ArrayList orgResults = new ArrayList();
	    	
	    	int scope = this.getSearchScope();
	    	int searchBy = searchByCombo.getSelectedIndex();
	  	
	    	String searchString = searchField.getText();
	    	String likeString = PersistentObject.jdbcQuote("%" + searchString + "%");
	    	String conditional = likeString.toLowerCase();
	    	// Scope 0 needs a current node that has an issue; if it is missing, the empty list is
	    	// returned without any query. Scopes 1 and above always search.
	    	if (!((scope == 0 && dataCache.getNodeForFlag(inDocument) != null && dataCache.getNodeForFlag(inDocument).issue != null) || scope > 0)) {
	    		return projectResults;
	    	}
	    	// Joins each post to its thread and to its poster. The "AND (" group left open here is
	    	// closed by the ")" in theOrder, after the access condition.
	    	String queryString = " WHERE ("
				+ ForumPostTable.threadId.getFullName(metaData) + " = " + ForumThreadTable.internalId.getFullName(metaData) + ")"				
				+ " AND (" 
		    	+ "(" + ForumPostTable.posterId.getFullName(metaData) + " = " + PersonTable.internalId.getFullName(metaData) + ")"
		    	+ " AND " 
		    	+ ForumPostTable.threadId.getFullName(metaData) + " = " + ForumThreadTable.internalId.getFullName(metaData) 
		    	;
			// Scope 0 limits the posts to the thread whose id equals the current issue's internal
			// id.
			if (scope == 0) {
				queryString += " AND " 
			    	+ ForumPostTable.threadId.getFullName(metaData) + " = " + Long.toString(dataCache.getNodeForFlag(inDocument).getIssue().getInternalId());
			}
			// For title search, doJoin opens an extra "AND (" group around the project and access
			// conditions. trailingCondition closes that group and then adds the title LIKE test,
			// so the test lands just before the ORDER BY.
			if (searchBy == 0) {
				doJoin = " AND (";
				trailingCondition = ") AND (";
				trailingCondition += ForumPostTable.title.getFullName(metaData) + " LIKE " + likeString;
				trailingCondition += ")";
			}
			// Modes 1 (body) and 2 (title or body) select post ids from the post search table
			// whose content matches the lower-case pattern. Every branch ends with " AND " so the
			// project group can follow directly.
			if (searchBy == 1) {
				doJoin = " AND " + ForumPostTable.internalId.getFullName(metaData)
					+ " IN (SELECT " 
					+ ForumSearchTable.postIdCol.getFullName(metaData);
				doJoin += " FROM " 
					+ ForumSearchTable.getFullTableName(Client.getDatabase().getMetaData(), ForumSearchTable.tableName())
					+ "," + ForumPostTable.getFullTableName(Client.getDatabase().getMetaData(), ForumPostTable.tableName()) 
					+ " WHERE ((";
				doJoin += ForumSearchTable.postIdCol.getFullName(metaData) + " = " + ForumPostTable.internalId.getFullName(metaData) + ")";							
				doJoin += " AND " + ForumSearchTable.postContentCol.getFullName(metaData) + " LIKE " + conditional;
				doJoin += ")) AND ";
			}
			if (searchBy == 2) {
				
				doJoin = " AND " + ForumPostTable.internalId.getFullName(metaData)
					+ " IN (SELECT " 
					+ ForumSearchTable.postIdCol.getFullName(metaData);
				doJoin += " FROM " 
					+ ForumSearchTable.getFullTableName(Client.getDatabase().getMetaData(), ForumSearchTable.tableName())
					+ " WHERE (";
				doJoin += "(" + ForumSearchTable.postIdCol.getFullName(metaData) + " = " + ForumPostTable.internalId.getFullName(metaData) + ")";
				doJoin += " AND (" + ForumPostTable.title.getFullName(metaData) + " LIKE " + likeString;
				doJoin += " OR " + ForumSearchTable.postContentCol.getFullName(metaData) + " LIKE " + conditional + ")))";
				doJoin += " AND ";
			}
			// Modes 3 and 4 find posts through attachment owner ids whose attachment file name
			// matches.
			if (searchBy == 3) {
				doJoin += " AND (" + ForumPostTable.internalId.getFullName(metaData)
					+ " IN (SELECT " 
					+ ForumAttachmentTable.ownerIdColumn.getFullName(metaData);
				doJoin += " FROM " 
					+ ForumAttachmentTable.getFullTableName(Client.getDatabase().getMetaData(), ForumAttachmentTable.tableName())
					+ " WHERE ";
				doJoin += ForumAttachmentTable.filenameColumn.getFullName(metaData) + " LIKE " + likeString;
				doJoin += ")) AND ";
			}
			if (searchBy == 4) {
				doJoin += " AND ((" + ForumPostTable.internalId.getFullName(metaData)
					+ " IN (SELECT " 
					+ ForumAttachmentTable.ownerIdColumn.getFullName(metaData);
				doJoin += " FROM " 
					+ ForumAttachmentTable.getFullTableName(Client.getDatabase().getMetaData(), ForumAttachmentTable.tableName())
					+ " WHERE ";
				doJoin += ForumAttachmentTable.filenameColumn.getFullName(metaData) + " LIKE " + likeString;
				doJoin += ")";
				// With getCustomIcons, ids returned by the Solr query are added as an OR
				// alternative to the attachment name test; with no ids, only the closing
				// parentheses are added. Otherwise post ids are looked up in FileSearch by
				// content.
				if (Util.getSandbox().getIssueTypeObject().getCustomIcons()) {
					String solrCondition = " OR (" + ForumPostTable.internalId.getFullName(metaData)
						+ " IN ";
					String solrFinish = ")";
					
					List solrResults = SolrRequestProcessor.queryDocumentsInSolr(likeString, true);
					
					if (solrResults.size() == 0) {
						doJoin += ")) AND ";
					} else {
						Iterator iter = solrResults.iterator();
						
						boolean first = true;
						solrCondition += "(";
						
						while(iter.hasNext()) {
							SolrSearchResult currentResult = (SolrSearchResult) iter.next();
							if (first) {
								first = false;
							} else {
								solrCondition += ",";
							}
							solrCondition += Long.toString(currentResult.getFid());
						}
						solrCondition += solrFinish;
						doJoin += solrCondition;
						doJoin += "))) AND ";
					}
					
				} else {
					doJoin += " OR (" + ForumPostTable.internalId.getFullName(metaData)
						+ " IN (SELECT " 
						+ FileSearchTable.fileOrPostId.getFullName(metaData);
					doJoin += " FROM " 
						+ FileSearchTable.getFullTableName(this.metaData, FileSearchTable.tableName())
						+ " WHERE (";
					doJoin += FileSearchTable.fileContent.getFullName(metaData) + " LIKE " + conditional + ")))";
					doJoin += ")) AND ";
				}
			}
	    	// Order the results
			theOrder = trailingCondition + ") ORDER BY " + ForumPostTable.postDate.getFullName(metaData);

			// Define the queries for searching projects, work package, and organizations
			String projectQuery = queryString + doJoin
				+ "(" + ForumThreadTable.projectId.getFullName(metaData) + "!= 0 AND " 
				+ ForumThreadTable.projectId.getFullName(metaData) + " = " + ProjectTableDef.internalIdCol.getFullName(metaData) + " AND " 
				+ ProjectTableDef.activeCol.getFullName(metaData) + " = '1' AND ";
			String projectTaskQuery = projectQuery
				+ "(" + TaskTableDef.internalIdCol.getFullName(metaData) + " = " + ForumThreadTable.taskId.getFullName(metaData) + ") AND (" 
				+ TaskTableDef.workPackageIdCol.getFullName(metaData) + " = 0) AND (" 
				+ TaskTableDef.projectVersionCol.getFullName(metaData) + " = 0)) AND (";
			projectQuery +=	ForumThreadTable.taskId.getFullName(metaData) + " = 0 AND ";
			projectQuery = ProjectHierarchyManager.appendAccessCondition(projectQuery, 
					ProjectAccess.TableDef.allowIssueReadCol,
					0, ProjectTableDef.internalIdCol, 
					ProjectTableDef.versionCol, 
					Client.getUser().getPerson(),
					metaData);
			projectQuery += ")" + theOrder;
			projectTaskQuery = ProjectHierarchyManager.appendAccessCondition(projectTaskQuery,
					ProjectAccess.TableDef.allowIssueReadCol,
					0, ProjectTableDef.internalIdCol, 
					ProjectTableDef.versionCol, 
					Client.getUser().getPerson(),
					metaData);
			projectTaskQuery += ")" + theOrder;

			// Unlike the file search, wpQuery compares the project version with the work package
			// version instead of setting both to 0.
			String wpQuery = queryString + doJoin
					+ "(" + ForumThreadTable.projectId.getFullName(metaData) + " = " + ProjectTableDef.internalIdCol.getFullName(metaData);
			wpQuery += " AND " + ProjectTableDef.activeCol.getFullName(metaData) + " = '1'";
			wpQuery += " AND " + ProjectTableDef.versionCol.getFullName(metaData) + " = " + WorkPackageTableDef.versionColumn.getFullName(metaData) + " AND ";
			wpQuery += "(" + TaskTableDef.workPackageIdCol.getFullName(metaData) + " = " + WorkPackageTableDef.internalIdColumn.getFullName(metaData) 
					+ ") AND ";
			String wpTaskQuery = wpQuery;
			wpTaskQuery += "(" + TaskTableDef.internalIdCol.getFullName(metaData) + " = " + ForumThreadTable.taskId.getFullName(metaData) 
					+ ") AND (";
			wpTaskQuery += TaskTableDef.workPackageIdCol.getFullName(metaData) + " != 0) AND (";
			wpTaskQuery += TaskTableDef.workPackageIdCol.getFullName(metaData) + " != " + TaskTableDef.internalIdCol.getFullName(metaData) + ") AND (";
			wpTaskQuery += TaskTableDef.projectVersionCol.getFullName(metaData) + " = 0)) AND (";
			wpQuery += "(" + TaskTableDef.internalIdCol.getFullName(metaData) + " = " + ForumThreadTable.taskId.getFullName(metaData) 
					+ ") AND (";
			wpQuery += TaskTableDef.workPackageIdCol.getFullName(metaData) + " != 0) AND (";
			wpQuery += TaskTableDef.workPackageIdCol.getFullName(metaData) + " = " + TaskTableDef.internalIdCol.getFullName(metaData) + ") AND (";
			wpQuery += TaskTableDef.projectVersionCol.getFullName(metaData) + " = 0)) AND (";
			wpQuery = ProjectHierarchyManager.appendAccessCondition(wpQuery, 
	 	 			ProjectAccess.TableDef.allowIssueReadCol,
	 	 			0, 
	 	 			WorkPackageTableDef.internalIdColumn, 
	 	 			WorkPackageTableDef.versionColumn, 
	 	 			Client.getUser().getPerson(),
	 	 			metaData);
			wpQuery += ")" + theOrder;
			wpTaskQuery = ProjectHierarchyManager.appendAccessCondition(wpTaskQuery, 
	 	 			ProjectAccess.TableDef.allowIssueReadCol,
	 	 			0, 
	 	 			WorkPackageTableDef.internalIdColumn, 
	 	 			WorkPackageTableDef.versionColumn, 
	 	 			Client.getUser().getPerson(),
	 	 			metaData);
			wpTaskQuery += ")" + theOrder;
			
			String orgQuery = queryString + doJoin
				+ "(" + ForumThreadTable.orgId.getFullName(metaData) + " != 0 AND " 
				+ ForumThreadTable.orgId.getFullName(metaData) + " = " + OrganizationTable.internalId.getFullName(metaData) + ") AND (";
			orgQuery = OrganizationHierarchyManager.buildMinOrgQuery(orgQuery, 
					OrganizationAccess.TableDef.allowIssueRead,
					OrganizationTable.internalId, 
					Client.getUser().getPerson(),
					metaData);
			orgQuery += ")" + theOrder;

			// Issue the queries; note that the wait cursor is already being handled for the search.
			// Process the project results
			CollaborationDatabaseOperationResult projectResult = runRemoteSelect(projectQuery, "com.selsaza.psnext.collaboration.ForumPostProjectSearchResult", 
					resourceBundle.getString("Searching_projects_2"));
			// A cancelled or failed select gives null data, which becomes an empty list.
			projectResults = (ArrayList) projectResult.data;
			if (projectResults == null) {
				projectResults = new ArrayList();
			}

			CollaborationDatabaseOperationResult projectTaskResult = runRemoteSelect(projectTaskQuery, "com.selsaza.psnext.collaboration.ForumPostProjectTaskSearchResult", 
					resourceBundle.getString("Searching_projects_2"));
			projectTaskResults = (ArrayList) projectTaskResult.data;
			if (projectTaskResults == null) {
				projectTaskResults = new ArrayList();
			}
					
			// Process the work package results
			CollaborationDatabaseOperationResult wpResult = runRemoteSelect(wpQuery, "com.selsaza.psnext.collaboration.ForumPostWorkPackageSearchResult", 
					resourceBundle.getString("Searching_work_packages_2"));
			wpResults = (ArrayList) wpResult.data;
			if (wpResults == null) {
				wpResults = new ArrayList();
			}

			CollaborationDatabaseOperationResult wpTaskResult = runRemoteSelect(wpTaskQuery, "com.selsaza.psnext.collaboration.ForumPostWorkPackageTaskSearchResult", 
					resourceBundle.getString("Searching_work_packages_2"));
			wpTaskResults = (ArrayList) wpTaskResult.data;
			if (wpTaskResults == null) {
				wpTaskResults = new ArrayList();
			}
							
			// Process the organization results
			CollaborationDatabaseOperationResult orgResult = runRemoteSelect(orgQuery, "com.selsaza.psnext.collaboration.ForumPostOrgSearchResult", 
					resourceBundle.getString("Searching_organizations_2"));
			orgResults = (ArrayList) orgResult.data;
			if (orgResults == null) {
				orgResults = new ArrayList();
			}
			// Combine the lists
			ArrayList combined = new ArrayList();
			combined.addAll(projectResults);
			combined.addAll(projectTaskResults);
			combined.addAll(wpResults);
			combined.addAll(wpTaskResults);
			combined.addAll(orgResults);

			// Every result gets the field text, read again here, in searchText. There is no
			// de-duplication or sorting here; collectSearchResults sorts the list.
			Iterator iterator = combined.iterator();
			
			while (iterator.hasNext()) {
				ForumPostSearchResult post = (ForumPostSearchResult) iterator.next();
				post.searchText = this.searchField.getText();
			}
			return combined;
    	} catch (Throwable e) {
	        ErrorProcessing.report(e);
	        return null;
    	}
    }
    
    /**
     * Searches the posts based on the selected scope and the filter, for documents only.
     * @return the matching posts, or null if an error occurred.
     * Valid scope: 0: current; 1: all 
     * Valid "search by" (not IDs): 0: name; 1: description; 2: name and description; 3: attachment name; 4: attachment name and contents
     */
    private ArrayList searchPostDocuments() {
    	try {
	    	String doJoin = "";
	    	String trailingCondition = "";
	    	String theOrder = "";
	    	String resultType = "";
	    	
	    	int scope = this.getSearchScope();
	    	int searchBy = searchByCombo.getSelectedIndex();
	  	
	    	String searchString = searchField.getText();
	    	String likeString = PersistentObject.jdbcQuote("%" + searchString + "%");
	    	String conditional = likeString.toLowerCase();

	    	// Document posts use the file id as their thread id, so posts are joined to files
	    	// instead of threads.
	    	String queryString = " WHERE ("
				+ ForumPostTable.threadId.getFullName(metaData) + " = " + ForumFileTable.internalId.getFullName(metaData) + ")"				
				+ " AND (" 
		    	+ "(" + ForumPostTable.posterId.getFullName(metaData) + " = " + PersonTable.internalId.getFullName(metaData) + ")"
		    	+ " AND " 
		    	+ ForumPostTable.threadId.getFullName(metaData) + " = " + ForumFileTable.internalId.getFullName(metaData) 
		    	;
			// Scope 0 limits the posts to the current file. There is no early return here;
			// collectSearchResults checks for a current file before calling.
			if (scope == 0) {
				queryString += " AND " 
			    	+ ForumPostTable.threadId.getFullName(metaData) + " = " + Long.toString(dataCache.getNodeForFlag(inDocument).getFile().getInternalId());
			}
			// For modes 0 to 2, doJoin opens a subquery on the post search table and leaves its
			// WHERE open. The project, work package or organization conditions and the access
			// condition that follow are therefore written inside it, and trailingCondition adds
			// the title or content test together with the closing parentheses.
			if (searchBy == 0) {
				doJoin = " AND (" + ForumPostTable.internalId.getFullName(metaData) + " IN (SELECT ";
				doJoin += ForumSearchTable.postIdCol.getFullName(metaData);
				doJoin += " FROM ";
				doJoin += ForumSearchTable.getFullTableName(Client.getDatabase().getMetaData(), ForumSearchTable.tableName())
					+ " WHERE (";
				trailingCondition = " AND (" + ForumPostTable.title.getFullName(metaData) + " LIKE " + likeString;
				trailingCondition += "))))";
			}
			if (searchBy == 1) {
				doJoin += " AND " + ForumPostTable.internalId.getFullName(metaData)
				+ " IN (SELECT " 
				+ ForumSearchTable.postIdCol.getFullName(metaData);
				doJoin += " FROM " 
					+ ForumSearchTable.getFullTableName(Client.getDatabase().getMetaData(), ForumSearchTable.tableName())
					+ "," + ForumPostTable.getFullTableName(Client.getDatabase().getMetaData(), ForumPostTable.tableName()) 
					+ " WHERE ((";
					doJoin += ForumSearchTable.postIdCol.getFullName(metaData) + " = " + ForumPostTable.internalId.getFullName(metaData) + ") AND ";							
				trailingCondition = " AND " + ForumSearchTable.postContentCol.getFullName(metaData) + " LIKE " + conditional;
				trailingCondition += "))";
			}
			if (searchBy == 2) {
				doJoin += " AND " + ForumPostTable.internalId.getFullName(metaData)
					+ " IN (SELECT " 
					+ ForumSearchTable.postIdCol.getFullName(metaData);
				doJoin += " FROM " 
					+ ForumSearchTable.getFullTableName(Client.getDatabase().getMetaData(), ForumSearchTable.tableName())
					+ " WHERE (";
					trailingCondition = " AND (" + ForumPostTable.title.getFullName(metaData) + " LIKE " + likeString;
					trailingCondition += " OR " + ForumSearchTable.postContentCol.getFullName(metaData) + " LIKE " + conditional + ")))";
			}
			// Modes 3 and 4 match attachment names as in searchPosts. Mode 4 always searches
			// FileSearch content here, with no Solr branch.
			if (searchBy == 3) {
				doJoin += " AND (" + ForumPostTable.internalId.getFullName(metaData)
					+ " IN (SELECT " 
					+ ForumAttachmentTable.ownerIdColumn.getFullName(metaData);
				doJoin += " FROM " 
					+ ForumAttachmentTable.getFullTableName(Client.getDatabase().getMetaData(), ForumAttachmentTable.tableName())
					+ " WHERE ";
				doJoin += ForumAttachmentTable.filenameColumn.getFullName(metaData) + " LIKE " + likeString;
				doJoin += ")) AND ";
			}
			if (searchBy == 4) {
				doJoin += " AND ((" + ForumPostTable.internalId.getFullName(metaData)
					+ " IN (SELECT " 
					+ ForumAttachmentTable.ownerIdColumn.getFullName(metaData);
				doJoin += " FROM " 
					+ ForumAttachmentTable.getFullTableName(Client.getDatabase().getMetaData(), ForumAttachmentTable.tableName())
					+ " WHERE ";
				doJoin += ForumAttachmentTable.filenameColumn.getFullName(metaData) + " LIKE " + likeString;
				doJoin += ")";
				doJoin += " OR (" + ForumPostTable.internalId.getFullName(metaData)
					+ " IN (SELECT " 
					+ FileSearchTable.fileOrPostId.getFullName(metaData);
				doJoin += " FROM " 
					+ FileSearchTable.getFullTableName(this.metaData, FileSearchTable.tableName())
					+ " WHERE (";
				doJoin += FileSearchTable.fileContent.getFullName(metaData) + " LIKE " + conditional + ")))";
				doJoin += ")) AND ";
			}
	    	// Order the results
			theOrder = trailingCondition + ") ORDER BY " + ForumPostTable.postDate.getFullName(metaData);

			// Define the queries for searching projects, work package, and organizations
			String projectQuery = queryString + doJoin
				+ "(" + ForumFileTable.projectId.getFullName(metaData) + "!= 0 AND " 
				+ ForumFileTable.projectId.getFullName(metaData) + " = " + ProjectTableDef.internalIdCol.getFullName(metaData) + " AND " 
				+ ProjectTableDef.activeCol.getFullName(metaData) + " = '1' AND ";
			
			String projectTaskQuery = projectQuery
				+ "(" + TaskTableDef.internalIdCol.getFullName(metaData) + " = " + ForumFileTable.taskId.getFullName(metaData) + ") AND (" 
				+ TaskTableDef.workPackageIdCol.getFullName(metaData) + " = 0) AND (" 
				+ TaskTableDef.projectVersionCol.getFullName(metaData) + " = 0)) AND (";
			projectQuery +=	ForumFileTable.taskId.getFullName(metaData) + " = 0 AND ";
			// Document posts check access on the document-read column.
			projectQuery = ProjectHierarchyManager.appendAccessCondition(projectQuery, 
					ProjectAccess.TableDef.allowDocReadCol,
					0, ProjectTableDef.internalIdCol, 
					ProjectTableDef.versionCol, 
					Client.getUser().getPerson(),
					metaData);
			projectQuery += ")" + theOrder;
			projectTaskQuery = ProjectHierarchyManager.appendAccessCondition(projectTaskQuery,
					ProjectAccess.TableDef.allowDocReadCol,
					0, ProjectTableDef.internalIdCol, 
					ProjectTableDef.versionCol, 
					Client.getUser().getPerson(),
					metaData);
			projectTaskQuery += ")" + theOrder;

			String wpQuery = queryString + doJoin
					+ "(" + ForumFileTable.projectId.getFullName(metaData) + " = " + ProjectTableDef.internalIdCol.getFullName(metaData);
			wpQuery += " AND " + ProjectTableDef.activeCol.getFullName(metaData) + " = '1'";
			wpQuery += " AND " + ProjectTableDef.versionCol.getFullName(metaData) + " = " + WorkPackageTableDef.versionColumn.getFullName(metaData) + " AND ";
			wpQuery += "(" + TaskTableDef.workPackageIdCol.getFullName(metaData) + " = " + WorkPackageTableDef.internalIdColumn.getFullName(metaData) 
					+ ") AND ";
			String wpTaskQuery = wpQuery;
			wpTaskQuery += "(" + TaskTableDef.internalIdCol.getFullName(metaData) + " = " + ForumFileTable.taskId.getFullName(metaData) 
					+ ") AND (";
			wpTaskQuery += TaskTableDef.workPackageIdCol.getFullName(metaData) + " != 0) AND (";
			wpTaskQuery += TaskTableDef.workPackageIdCol.getFullName(metaData) + " != " + TaskTableDef.internalIdCol.getFullName(metaData) + ") AND (";
			wpTaskQuery += TaskTableDef.projectVersionCol.getFullName(metaData) + " = 0)) AND (";
			wpQuery += "(" + TaskTableDef.internalIdCol.getFullName(metaData) + " = " + ForumFileTable.taskId.getFullName(metaData) 
					+ ") AND (";
			wpQuery += TaskTableDef.workPackageIdCol.getFullName(metaData) + " != 0) AND (";
			wpQuery += TaskTableDef.workPackageIdCol.getFullName(metaData) + " = " + TaskTableDef.internalIdCol.getFullName(metaData) + ") AND (";
			wpQuery += TaskTableDef.projectVersionCol.getFullName(metaData) + " = 0)) AND (";
			wpQuery = ProjectHierarchyManager.appendAccessCondition(wpQuery, 
	 	 			ProjectAccess.TableDef.allowDocReadCol,
	 	 			0, 
	 	 			WorkPackageTableDef.internalIdColumn, 
	 	 			WorkPackageTableDef.versionColumn, 
	 	 			Client.getUser().getPerson(),
	 	 			metaData);
			wpQuery += ")" + theOrder;
			wpTaskQuery = ProjectHierarchyManager.appendAccessCondition(wpTaskQuery, 
	 	 			ProjectAccess.TableDef.allowDocReadCol,
	 	 			0, 
	 	 			WorkPackageTableDef.internalIdColumn, 
	 	 			WorkPackageTableDef.versionColumn, 
	 	 			Client.getUser().getPerson(),
	 	 			metaData);
			wpTaskQuery += ")" + theOrder;
			
			String orgQuery = queryString + doJoin
				+ "(" + ForumFileTable.orgId.getFullName(metaData) + " != 0 AND " 
				+ ForumFileTable.orgId.getFullName(metaData) + " = " + OrganizationTable.internalId.getFullName(metaData) + ") AND (";
			orgQuery = OrganizationHierarchyManager.buildMinOrgQuery(orgQuery, 
					OrganizationAccess.TableDef.allowDocRead,
					OrganizationTable.internalId, 
					Client.getUser().getPerson(),
					metaData);
			orgQuery += ")" + theOrder;

			// Issue the queries; note that the wait cursor is already being handled for the search.
			
			// Process the project results
			CollaborationDatabaseOperationResult projectResult = runRemoteSelect(projectQuery, "com.selsaza.psnext.collaboration.ForumPostDocProjectSearchResult", 
					resourceBundle.getString("Searching_projects_2"));
			ArrayList projectResults = (ArrayList) projectResult.data;
			if (projectResults == null) {
				projectResults = new ArrayList();
			}

			CollaborationDatabaseOperationResult projectTaskResult = runRemoteSelect(projectTaskQuery, "com.selsaza.psnext.collaboration.ForumPostDocProjectTaskSearchResult", 
					resourceBundle.getString("Searching_projects_2"));
			ArrayList projectTaskResults = (ArrayList) projectTaskResult.data;
			if (projectTaskResults == null) {
				projectTaskResults = new ArrayList();
			}
					
			// Process the work package results
			CollaborationDatabaseOperationResult wpResult = runRemoteSelect(wpQuery, "com.selsaza.psnext.collaboration.ForumPostDocWorkPackageSearchResult", 
					resourceBundle.getString("Searching_work_packages_2"));
			ArrayList wpResults = (ArrayList) wpResult.data;
			if (wpResults == null) {
				wpResults = new ArrayList();
			}

			CollaborationDatabaseOperationResult wpTaskResult = runRemoteSelect(wpTaskQuery, "com.selsaza.psnext.collaboration.ForumPostDocWorkPackageTaskSearchResult", 
					resourceBundle.getString("Searching_work_packages_2"));
			ArrayList wpTaskResults = (ArrayList) wpTaskResult.data;
			if (wpTaskResults == null) {
				wpTaskResults = new ArrayList();
			}
							
			// Process the organization results
			CollaborationDatabaseOperationResult orgResult = runRemoteSelect(orgQuery, "com.selsaza.psnext.collaboration.ForumPostDocOrgSearchResult", 
					resourceBundle.getString("Searching_organizations_2"));
			ArrayList orgResults = (ArrayList) orgResult.data;
			if (orgResults == null) {
				orgResults = new ArrayList();
			}
		
			// Combine the lists
			ArrayList combined = new ArrayList();
			combined.addAll(projectResults);
			combined.addAll(projectTaskResults);
			combined.addAll(wpResults);
			combined.addAll(wpTaskResults);
			combined.addAll(orgResults);
			
			// Sort the result
			Collections.sort(combined, postComparator);
			
			Iterator iterator = combined.iterator();
			
			while (iterator.hasNext()) {
				ForumPostSearchResult post = (ForumPostSearchResult) iterator.next();
				post.searchText = this.searchField.getText();
			}
			
			return combined;
    	} catch (Throwable e) {
	        ErrorProcessing.report(e);
	        return null;
    	}
    }
        
    /** 
     * Returns the scope of the search as an index into the option array:
     * 0: current; 1: all; 2: documents. When there is no entry for the current
     * selection, the combo box index is shifted by one to keep these values.
     * @return the scope of the search.
     */
    private int getSearchScope() {
    	// Example: with no current entry, index 0 ("all") gives 1 and index 1 ("Files") gives 2.
    	// With a current entry, the indexes are used unchanged.
    	int result = scopeCombo.getSelectedIndex();
    	if (hasCurrentScope) {
    		return result;
    	}
    	return result + 1;
    }
    
    /**
     * Collects post search results based on the current scope.
     * @return the sorted results.
     */
    private ArrayList collectSearchResults() {
    	// inDocument selects the post search, and the current-node test uses the file for
    	// documents and the issue otherwise. Scope 2 never reaches this method, because
    	// executeSearch sends it to searchDocuments.
    	int scope = this.getSearchScope();
    	int searchBy = searchByCombo.getSelectedIndex();
    	ArrayList results = new ArrayList();
    	if (inDocument) {
	    	if ((scope == 0 && dataCache.getNodeForFlag(inDocument) != null && dataCache.getNodeForFlag(inDocument).file != null) || scope > 0) {
	    		results.addAll(this.searchPostDocuments());
	    	}
    	} else {
	    	if ((scope == 0 && dataCache.getNodeForFlag(inDocument) != null && dataCache.getNodeForFlag(inDocument).issue != null) || scope > 0) {
	    		results.addAll(this.searchPosts());
	    	}
    	}
    	// Sorting by postComparator gives the final display order for post results.
    	Collections.sort(results, postComparator);
    	return results;
    }

    /**
     * Start the search process, called whenever the "search" button is pressed.
     * @param event the inducing event.
     */
	public void performSearch(ActionEvent event) {
		try {
	    	// The wait cursor is pushed and the controls are disabled before any work. The finally
	    	// block pops the cursor and re-enables the controls even when a step throws.
	    	CursorMgr.pushWaitCursor();	    	
	    	setControlsEnabled(false);
	    	resultsLabel.setBundleText(resourceBundle, "Searching_");
	    	// filterProcessed is reset so applyFilter loads files for the new results.
	    	// resultsScope is recorded so showResults and propertyChange know whether the held
	    	// results are posts or files, even after the user changes the scope combo.
	    	this.filterProcessed = false;
	    	this.resultsTruncated = false;
	    	this.resultsScope = this.getSearchScope();
	    	// The order matters: applyFilter needs fileResults, refreshResults builds
	    	// displayResults from them, and showResults reads displayResults.
	    	this.fileResults = this.executeSearch();
	    	this.applyFilter();
	    	this.refreshResults();
	    	this.showResults();
		} catch (Throwable t) {
	        ErrorProcessing.report(t);
		} finally {
	    	CursorMgr.popCursor();
	    	setControlsEnabled(true);
		}
	}
	
	/**
	 * Handles the advanced search option button, bringing up a dialog which
	 * lets the user define additional conditions on the search.
	 * @param event the inducing event.
	 */
	public void showAdvancedOptions(ActionEvent event) {
		// The filter is created the first time the button is used and is kept between searches.
		if (this.advancedFilter == null) {
			this.advancedFilter = new FilterField(Util.getContext(), 22, -1, 4, FieldDataOperator.getParentOperator());
		}
		// The dialog edits a clone. The clone is adopted only when getFieldData returns true, so
		// cancelling keeps the previous filter. The new filter takes effect at the next
		// searchDocuments call.
		FilterField oldFilter = (FilterField) this.advancedFilter.clone();
	    FilterRowDialog filterDialog = new FilterRowDialog(Util.getContext(), Util.getContext().getDocumentFieldList(), oldFilter, resourceBundle, "Advanced_Search_Options");
	    filterDialog.setHelpPage("dlgCollaborationAdvancedSearchOptions");
	    filterDialog.setVisible(true);
	    if (filterDialog.getFieldData()) {
	    	this.advancedFilter = oldFilter;
	    }
	}
	
	/**
	 * Shows the filtered results in the hit list after search is completed. 
	 */
	private void showResults() {
		// Reads only the held displayResults and resultsScope, so propertyChange can call this
		// again without a new search.
		ArrayList  results = displayResults;
		int scope = this.resultsScope;
		// Null means the search produced no list, for example after a reported error or a missing
		// current node. The label is reset and the earlier hit list stays as it was.
		if (results == null) {
	    	// The cursor is restored by performSearch's finally block.
	    	setControlsEnabled(true);
	    	this.resultsLabel.setBundleText(resourceBundle, "Search_Results_");
			return;
		}
    	// Label choice: 0 gives "no results", 1 gives the single-result text, and more gives the
    	// count. Example: lists of 250 (truncated) and 30 give 280 with the "first 280 matches"
    	// wording.
    	int count = results.size();
    	if (count == 0) {
	    	this.resultsLabel.setBundleText(resourceBundle, "Search_Results_No");
    	} 
    	if (count == 1) {
	    	this.resultsLabel.setBundleText(resourceBundle, "Search_Results_1");
    	}
    	if (count > 1) {
    		if (resultsTruncated) {
		    	this.resultsLabel.setFormattedText(resourceBundle, "Search_Results_first_0_matches", new Object[] {Integer.toString(count)});
    		} else {
		    	this.resultsLabel.setFormattedText(resourceBundle, "Search_Results_0_matches", new Object[] {Integer.toString(count)});
    		}
    	}
    	
    	Iterator iter = results.iterator();
    			
    	// Both hitPanels and the cache's search results are cleared before the new panels are
    	// built.
    	this.hitPanels.clear();
    	dataCache.getSearchResults().clear();
		while (iter.hasNext()) {
			Object result = iter.next();
			ForumSearchHitPanel panel = new ForumSearchHitPanel(dataCache);
			// Results for scopes 0 and 1 are posts and results for scope 2 are files. The casts
			// depend on resultsScope matching the search that produced the list.
			if (scope == 0 || scope == 1) {
				panel.showPostHit((ForumPostSearchResult) result);
			}
			if (scope == 2) {
				panel.showFileHit((ForumFileSearchResult) result, searchField.getText());
			}
			hitPanels.add(panel);
		}
		// The list model iterates hitPanels, so the list rows, the click indexes and the renderer
		// values are all the panels themselves.
		ExtIterator iterator = hitPanels.nodeIterator();
    	this.resultList.setModel(new IteratorListModel(iterator));
	}
	
	/**
	 * Executes the search and initializes the listing of search results.
	 * @throws ExtException if there is a problem executing the search.
	 */
	private ArrayList executeSearch() throws ExtException {
		switch (this.getSearchScope()) { // 0: current; 1: all; 2: documents
		case 0:
			// Scope 0 without a current node shows a message and returns null, which showResults
			// handles by resetting the label.
			if (dataCache.getNodeForFlag(inDocument) == null) {
					MessageDialog.showMessage(resourceBundle, "There_is_no_current", "No_Current_Topic", 0);
					return null;
			}
			return collectSearchResults();
		case 1:
			return collectSearchResults();
		case 2:
			return searchDocuments();
		}
		// Any other scope value returns null.
		return null;
	}

	/**
	 * Indicates whether results were truncated due to too many results.
	 */
	private boolean resultsTruncated = false;
	/**
	 * Scope of the search whose results are currently held.
	 */
	private int resultsScope = -1;
	
	/**
	 * Debug logging hook; does nothing.
	 */
	public static void logMessage(String msg) {
	}

	/**
	 * Executes a SELECT statement on the remote server.
	 * @param sql the SQL SELECT statement.
	 * @param cl the class name of the result objects.
	 * @param msg the status message shown while the select runs.
	 * @return a status object indicating the results of the select, including the
	 * result list and any resultant errors.
	 */
	public CollaborationDatabaseOperationResult runRemoteSelect(String sql, String cl, String msg) {
		CollaborationDatabaseOperationResult status = new CollaborationDatabaseOperationResult();
		// The SQL, the class name and the message are passed to WorkerThreadManager and read back
		// in doWork through getFirstParam, getSecondParam and getThirdParam, instead of being
		// captured from this method.
		WorkerThreadManager wtm = new WorkerThreadManager(1, sql, cl, msg) {			
			public Object doWork(WorkerThreadManager manager) {
				// doWork returns its own DBWorkerStatus. Any Throwable is stored in failure
				// instead of being thrown, so the code after executeDefault decides how to report
				// it.
				DBWorkerStatus status = new DBWorkerStatus();
				String theSQL = (String) manager.getFirstParam();
				String className = (String) manager.getSecondParam();
				String message = (String) manager.getThirdParam();
				try {
					manager.setStatusMessage(message);
					ServletConnection conn = null;
					Object resultSet = null;
					logMessage("========Beginning remote select alternate [" + message + "]: ");
					logMessage("Beginning remote select: ");
					// The select is opened, its list is read, and endRemoteSelect returns any
					// server warnings, which become errors.
					conn = PersistentObject.beginRemoteSelect(className, theSQL, 1, 251);
					status.data = (ArrayList) PersistentObject.getRemoteSelectList(conn);
					logMessage("Ending remote select: ");
					status.errors = PersistentObject.endRemoteSelect(conn);
					logMessage("Finished remote select: ");
				} catch (Throwable t) {
					status.failure = t;
				}
				return status;
			}
		};
		// getResult is read straight after executeDefault, so this code relies on that call having
		// finished the work or having been cancelled.
		wtm.executeDefault();
		new DBWorkerStatus();
		// On cancel, the status reports success with null data, which each search turns into an
		// empty list.
		if (wtm.isCancelled()) {
			status.success = true;
			return status;
		}
		DBWorkerStatus workerStatus = (DBWorkerStatus) wtm.getResult();
		ArrayList srvErrors = workerStatus.errors;
		// Server warnings are shown in an error message and failures are reported. Both set
		// changed, but the data is still copied, so rows from a query that issued warnings are
		// used.
		if (srvErrors != null && !srvErrors.isEmpty()) {
			ErrorProcessing.showErrorMessage("SELECT warnings issued by server:"
						+ ServletError.errListToString(
								srvErrors, true, true));
			status.changed = true;
		}
		if (workerStatus.failure != null) {
			ErrorProcessing.report(workerStatus.failure);
			status.changed = true;
		}
		status.data = workerStatus.data;
		return status;
	}
	
	/**
	 * Called when the user selects a different scope for the search.
	 * @param event the inducing event
	 */
	public void onScopeChanged(ActionEvent event) {
		// Rebuilds the "search by" items for the new scope. This also runs during the
		// constructor's addItem calls.
		this.populateSearchBy(this.getSearchScope());
	}
	
	/**
	 * Called when the user changes the search by method.
	 * @param event the inducing event
	 */
	public void onSearchByChanged(ActionEvent event) {
	}
	
	/**
	 * Called when the user changes the containing text.
	 * @param event the inducing event
	 */
	public void onContainingChanged(ActionEvent event) {
	}
	
	/**
	 * Handles list selection for search hit list.
	 * @param event the inducing event.
	 */
	public void onHitSelected(ListSelectionEvent event) {
		// The selected value is cast to ForumSearchHitPanel because the list model holds the
		// panels.
		ForumSearchHitPanel panel = (ForumSearchHitPanel) this.resultList.getSelectedValue();
		panel.openHit();
	}
	
	/**
	 * Renderer for search hits.
	 */
	class SearchHitListRenderer extends ExtJLabel implements ListCellRenderer {
		
		public SearchHitListRenderer() {
			super();
		}

		public Component getListCellRendererComponent(JList list, 
		                                              Object value,            // value to display
		                                              int index,               // cell index
		                                              boolean isSelected,      // is the cell selected
		                                              boolean cellHasFocus)    // the list and the cell have the focus
		{
			// The list's value is already a panel, so the renderer returns that panel as the cell
			// component instead of setting up its own label. A hit is highlighted only when it is
			// selected and the list has focus.
			ForumSearchHitPanel panel = (ForumSearchHitPanel) value;
			panel.setHighlighted(isSelected && cellHasFocus);
			return panel;
		}
	}
	
	/**
	 * Listener for selection of search results. 
	 */
	class SearchHitSelectionListener implements ListSelectionListener {
		/**
		 * The parent panel.
		 */
		public ForumGeneralSearchPanel panel;

		/**
		 * Notifies the parent panel of the new selection.
		 */
		public void valueChanged(ListSelectionEvent e) {
			// panel must be assigned before this listener receives events.
			panel.onHitSelected(e);
		}
	}
	
	/**
	 * Indicates whether the filter has been processed already.
	 */
	private boolean filterProcessed = false;
	
	/**
	 * Initializes the filter based on the panel's context.
	 */
	private void initFilterList() {
		// The saved filter list applies only to the files scope (2) of a panel shown in its
		// dialog. Other scopes leave the filter list as it is.
		if (this.getSearchScope() != 2 || dialog == null) {
			return;
		}
		// Replaces the list contents with the filter list from the ForumPreference stored in the
		// dockable component's instance state.
		filterList.clear();
		ForumPreference forumPreference = (ForumPreference)
			dialog.dockableComponent.getInstanceState().getPreference(15);
		filterList.addAll(forumPreference.getFilterList());
	}
	
	/**
	 * Pre-processes the filter list for speed, ensuring that all values for the various
	 * fields required for filter testing are loaded, avoiding individual loading by the 
	 * filter implementation for each individual file object.
	 */
	public void applyFilter() {
		// The loading runs at most once per search. performSearch resets filterProcessed and the
		// end of this method sets it, so filter changes after a search reuse the loaded files.
		if (filterProcessed) {
			return;
		}
		// Same scope test as initFilterList. The preload below runs only for file searches.
		if (this.getSearchScope() != 2) {
			return;
		}
		if (filterList == null || filterList.isEmpty())
			return;

		// fileResults may be null from a failed search. The scope guard above keeps post results
		// out of this loop.
		Iterator iter = fileResults.iterator();
		
		// values holds the id strings passed to loadByIds, and map finds the search result for
		// each loaded ForumFile.
		ArrayList values = new ArrayList();
		HashMap map = new HashMap();

		while (iter.hasNext()) {
			ForumFileSearchResult obj = (ForumFileSearchResult) iter.next();
			String value = Long.toString(obj.getInternalId());
			values.add(value);
			map.put(value, obj);
		}
		// Uses the same poster and current-version join as searchDocuments' base condition,
		// without the WHERE keyword.
		String queryString = ForumFileTable.posterId.getFullName(metaData) + " = " + PersonTable.internalId.getFullName(metaData);
		queryString += " AND (" 
	    	+ ForumFileTable.currentVersion.getFullName(metaData) + " = " + ForumFileVersionTable.internalId.getFullName(metaData) + ")"
	    	+ " AND (" 
	    	+ ForumFileTable.internalId.getFullName(metaData) + " = " + ForumFileVersionTable.fileId.getFullName(metaData) + ")"
	    	;
		ArrayList results = (ArrayList) ProjectHierarchyManager.loadByIds(
						values,
						"com.selsaza.psnext.collaboration.ForumFile",
						ForumFileTable.internalId,
						queryString);
		iter = results.iterator();
		while (iter.hasNext()) {
			// Each loaded file gets its references loaded and is attached to its result.
			// refreshResults evaluates filterList against this attached file.
			ForumFile current = (ForumFile) iter.next();
			String value = Long.toString(current.getInternalId());
			ForumFileSearchResult obj = (ForumFileSearchResult) map.get(value);
			if (obj == null) {
				Verify.expect(false, "Could not match document search results for filter process, ID: " + value);
			}
			current.loadReferences(Util.getContext());
			obj.file = current;
		}
		filterProcessed = true;
	}

	/**
	 * Holds results before filter.
	 */
	private ArrayList fileResults = new ArrayList();
	/**
	 * Holds results after filter.
	 */
	private ArrayList displayResults = null;
	
	/**
	 * Called to refresh the results based on the filter.
	 */
	public void refreshResults() {
		// With an empty filter list, displayResults becomes fileResults itself, the same list
		// object.
		if (this.filterList != null && ! this.filterList.isEmpty()) {
			applyFilter();
			Iterator iter = this.fileResults.iterator();
			// Filter the results
			this.displayResults = new ArrayList();
			while (iter.hasNext()) {
				ForumFileSearchResult obj = (ForumFileSearchResult) iter.next();
				ForumFile file = obj.file;
				
				// A result with no attached file is skipped after the assertion, and only files
				// that pass every filter in evaluateAll are kept.
				if (file == null) {
					Verify.assertTrue(false, "Did not expect linked document to be null for result " + obj.getInternalId());
					continue;
				}
				
				if (! filterList.evaluateAll(Util.getContext(), file)) {
					continue;
				}					
				this.displayResults.add(obj);
			}
		} else {
			this.displayResults = this.fileResults;
		}
	}

	/**
	 * Listen for changes to the item filter ID and update the results.
	 */
	public void propertyChange(PropertyChangeEvent theProperty) {
		String propertyName = theProperty.getPropertyName();
		// Reacts only to the filter property, and only when the held results are files (scope 2);
		// post results are never filtered. applyFilter loads the files if a filter is first chosen
		// after the search, then the results are refreshed and shown.
		if (propertyName.equals("filtercombo.filter") && this.resultsScope == 2) {
			this.applyFilter();
			this.refreshResults();
			this.showResults();
		}
	}	
}
