/*
 * Shows a single collaboration issue as a Swing panel. The panel has a header with the title and
 * edit/delete buttons, a grid of label/value pairs and a read-only description, and, for workflow
 * issues, an optional state-change panel. The constructor works out canEdit and canDelete from the
 * cache's issue-node access level and the current user. It then calls initComponents, which builds
 * and places the widgets, and refreshDetails, which fills in the values. Editing goes through the
 * static editIssue, and workflow actions go through performAction; both lock the issue, save
 * through the cache and then unlock. Static accessors let ForumIssuePanelChangeListener reach the
 * panel's private cache, busy flag and refresh logic.
 */
package com.selsaza.psnext.collaboration;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.fieldengine.FieldContext;
import com.selsaza.psnext.fieldengine.EditableFieldModel;
import com.selsaza.psnext.fieldengine.Field;
import com.selsaza.psnext.fieldengine.FieldDataProvider;
import com.selsaza.psnext.fieldengine.FieldSandbox;
import com.selsaza.psnext.fieldengine.FilterList;
import com.selsaza.psnext.framework.DockableComponent;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.images.ImageUtil;
import com.selsaza.psnext.reports.MasterReport;
import com.selsaza.psnext.reports.StateChangePanel;
import com.selsaza.psnext.setup.EmailSetupObject;
import com.selsaza.psnext.setup.IssueTypeObject;
import com.selsaza.psnext.util.CursorMgr;
import com.selsaza.psnext.util.DropShadowLineBreak;
import com.selsaza.psnext.util.ErrorProcessing;
import com.selsaza.psnext.util.ExtException;
import com.selsaza.psnext.util.ExtGridBagLayout;
import com.selsaza.psnext.util.ExtJLabel;
import com.selsaza.psnext.util.ExtJTextPane;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.ExtSimpleDateFormat;
import com.selsaza.psnext.util.FormattedTextAutoTest;
import com.selsaza.psnext.util.Log;
import com.selsaza.psnext.util.MessageDialog;
import com.selsaza.psnext.util.PersonName;
import com.selsaza.psnext.util.Slot;
import com.selsaza.psnext.util.Util;
import com.selsaza.psnext.util.Verify;
import com.selsaza.psnext.workflow.WorkFlowAction;
import com.selsaza.psnext.workflow.WorkFlowItem;
import com.selsaza.psnext.workflow.WorkFlowNode;
import com.selsaza.psnext.workflow.WorkFlowState;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.text.DefaultCaret;
import javax.swing.JOptionPane;

import unnamed.WorkflowActionEvent;

/**
 * As a ComponentListener, the panel recomputes the abbreviated responsible-people text on resize
 * and show. As an EditableFieldModel, it decides per field whether editing is allowed.
 */
public class ForumIssuePanel extends JPanel implements FormattedTextAutoTest, ComponentListener, EditableFieldModel {
	public static final long serialVersionUID = -5052090187886258574L;
	private static Log log = Log.getLoggerFor(ForumIssuePanel.class);
	public static ResourceBundle resources = ExtResourceBundle.forBaseName("collaboration.ForumIssuePanel");
	private ExtGridBagLayout layout = new ExtGridBagLayout();
	private ExtJLabel statusValue = new ExtJLabel();
	private ExtJLabel statusLabel = new ExtJLabel();
	private ExtJLabel dueDateLabel = new ExtJLabel();
	private ExtJLabel dueDateValue = new ExtJLabel();
	private ExtJLabel issueTypeLabel = new ExtJLabel();
	private ExtJLabel issueTypeValue = new ExtJLabel();
	private ExtJLabel priorityLabel = new ExtJLabel();
	private ExtJLabel priorityValue = new ExtJLabel();
	private ExtJLabel responsibleLabel = new ExtJLabel();
	private ExtJLabel responsibleValue = new ExtJLabel();
	private ExtJLabel creatorLabel = new ExtJLabel();
	private ExtJLabel creatorValue = new ExtJLabel();
	private ExtJLabel createDateLabel = new ExtJLabel();
	private ExtJLabel createDateValue = new ExtJLabel();
	private ExtJLabel idLabel = new ExtJLabel();
	private ExtJLabel idValue = new ExtJLabel();
	private JPanel spacerPanel = new JPanel();
	/**
	 * Created in layoutComponents only when the issue has a current workflow node, so it stays
	 * null otherwise; setDetailsVisible checks for that.
	 */
	public ForumToolbarButton responsibleButton = null;
	public static final Color darkGray = new Color(64, 64, 64);
	private ExtJLabel descriptionLabel = new ExtJLabel();
	private ExtJTextPane descriptionPane = new ExtJTextPane();
	private CollaborationDetailsView.DetailsHeaderPanel headerPanel = new CollaborationDetailsView.DetailsHeaderPanel();
	private ExtJLabel nameLabel = new ExtJLabel();
	private ExtJLabel separatorTop = new ExtJLabel();
	private ExtJLabel separatorBottom = new ExtJLabel();
	public ExtJLabel stateChangeLabel = new ExtJLabel();

	private FlatIconLabelButton editButton = new FlatIconLabelButton();

	private ExtGridBagLayout headerLayout = new ExtGridBagLayout();

	private FlatIconLabelButton deleteButton = new FlatIconLabelButton();

	private JScrollPane contentScrollPane = new JScrollPane();
	/**
	 * Public, because ForumIssuePanelChangeListener reads it directly when it asks the report to
	 * update fields.
	 */
	public IssueObject issue = null;
	private MasterReport.ReportPanel reportPanel = null;
	public IssueTypeObject issueType = null;
	/**
	 * Read once from the cache's issue node in the constructor. Below 1 the details are hidden; 3
	 * and 4 are the thresholds for editing and deleting.
	 */
	public int accessLevel = 0;  
	private boolean canEdit = false;
	private boolean canDelete = false;
	private EmailSetupObject emailSetup; 
	private JScrollPane scrollPane = null;
	public DockableComponent dockable;
	private CollaborationDataCache cache = null;
	/**
	 * Button texts taken from the StateChangePanel. It stays empty when no state-change panel is
	 * added, and getFormattedText appends each entry on its own line.
	 */
	private Vector stateChangeItems = new Vector();
	/**
	 * Full responsible-names text recorded by updateResponsibleText. It is empty until the panel
	 * is first resized or shown, so getFormattedText emits an empty line before then.
	 */
	private String responsibleText = "";
	/**
	 * Non-null only when the issue type hides details; getFormattedText then inserts it as an
	 * extra line after the title.
	 */
	private String hiddenState = null;
	/**
	 * True while a StateButtonListener action runs; ForumIssuePanelChangeListener ignores every
	 * change event while it is set.
	 */
	private boolean busy = false;
	private int pendingCount = 0;


	public ForumIssuePanel(DockableComponent dockable, CollaborationDataCache cache, JScrollPane sp, IssueObject issue) 
	{
		this.dockable = dockable;
		this.cache = cache;
		// This runs before the try block, so a failure reading the access level escapes the
		// constructor instead of being reported.
		this.accessLevel =  this.cache.getIssueNode().getAccessLevel(false);
		addComponentListener(this);
		this.scrollPane = sp;

		try 
		{
			this.issue = issue;
			this.issueType = Util.getSandbox().getIssueTypeObject();
			this.issue.resolveReferences(Util.getSandbox());
			// hasWorkflow is true only when the kind is 2 and getItem finds an item; every other
			// kind uses the non-workflow rules below.
			boolean hasWorkflow = false;
			if (this.issue.getKind() == 2)
				if (this.issue.getItem(Util.getSandbox()) != null)
					hasWorkflow = true;

			// The user can edit the message if...
			if (hasWorkflow) {
				// With a workflow, anyone at level 3 or higher may edit. Deleting needs level 4,
				// or level 3 plus being the author; for example, a level-3 user who is only the
				// responsible person can edit but not delete.
				this.canEdit = accessLevel >= 3;
				this.canDelete = accessLevel == 3 && this.issue.getAuthorId() == Client.getCurrentUser().getPersonID() ||
						accessLevel == 4;
			}
			else {
				// Without a workflow, edit and delete share one rule: level 4, or level 3 plus
				// being the author or the responsible person. A level-3 user who is neither gets
				// no buttons.
				this.canEdit = accessLevel == 3 && this.issue.getAuthorId() == Client.getCurrentUser().getPersonID() ||
						accessLevel == 3 && this.issue.getResponsibleId() == Client.getCurrentUser().getPersonID() ||
						accessLevel == 4;
				
				this.canDelete = accessLevel == 3 && this.issue.getAuthorId() == Client.getCurrentUser().getPersonID() ||
						accessLevel == 3 && this.issue.getResponsibleId() == Client.getCurrentUser().getPersonID() ||
						accessLevel == 4;
			}

			// Add the composition to the form
			initComponents();

			// Initialize the caret.  This prevents the contents of the
			// form from being selected initially
			descriptionPane.setCaret(new noSelectionCaret());

			// This must follow initComponents, because refreshDetails toggles responsibleButton,
			// which layoutComponents creates. An exception anywhere in this block is reported, and
			// the panel is left partly built, possibly with emailSetup still null.
			refreshDetails();
			this.emailSetup = Util.getSandbox().getEmailSetup();
		} catch (Exception ex) {
			ErrorProcessing.reportWithContext(ex, "Initialization error in ForumIssuePanel");
		}
	}

	@Override
	public Dimension getMinimumSize() 
	{
		// A 1x1 minimum lets an enclosing container shrink the panel freely instead of being held
		// open by its children's minimums.
		return new Dimension(1, 1);
	}

	@Override
	public Dimension getPreferredSize() 
	{
		// The width follows the visible viewport of the scroll pane passed to the constructor, so
		// the content wraps to the visible width; only the height comes from the layout. The
		// scroll pane must not be null.
		int w = scrollPane.getViewport().getWidth();
		Dimension ps = super.getPreferredSize();
		return new Dimension(w, (int) ps.getHeight());
	}

	@Override
	public Dimension getMaximumSize() 
	{
		int w = scrollPane.getViewport().getWidth();
		// The width is capped to the viewport, while the height is effectively unbounded.
		return new Dimension(w, Short.MAX_VALUE);
	}

	/**
	 * priorityLabel is left out on purpose: when access is restricted, refreshDetails reuses it to
	 * show the restriction message, so it must stay visible.
	 */
	private void setDetailsVisible(boolean visible) 
	{
		statusValue.setVisible(visible);
		statusLabel.setVisible(visible);
		dueDateLabel.setVisible(visible);
		dueDateValue.setVisible(visible);
		issueTypeLabel.setVisible(visible);
		issueTypeValue.setVisible(visible);
		priorityValue.setVisible(visible);
		responsibleLabel.setVisible(visible);
		responsibleValue.setVisible(visible);
		if (responsibleButton != null)
			responsibleButton.setVisible(visible);
		creatorLabel.setVisible(visible);
		creatorValue.setVisible(visible);
		createDateLabel.setVisible(visible);
		createDateValue.setVisible(visible);
		idLabel.setVisible(visible);
		idValue.setVisible(visible);
		descriptionLabel.setVisible(visible);
		descriptionPane.setVisible(visible);
		stateChangeLabel.setVisible(visible);
	}

	/*************************************************************************
	 * Refresh the details of the displayed message.
	 **************************************************************************/
	private void refreshDetails()
	{
		// The title is set first, then replaced with a suffixed version when access is restricted.
		nameLabel.setText(this.issue.getTitle());

		// Below level 1, every detail row is hidden and the priority label carries the restriction
		// text and icon instead. The other branch restores the normal label text and clears the
		// icon.
		if (accessLevel < 1)
		{
			nameLabel.setText(this.issue.getTitle() + " (Access restricted)");
			setDetailsVisible(false);
			priorityLabel.setText("Access to this item has been restricted.");
			priorityLabel.setIcon(ImageUtil.loadIcon("cannotcheckout.png"));
		}
		else
		{
			setDetailsVisible(true);
			priorityLabel.setBundleText(resources, "Priority_");
			priorityLabel.setIcon(null);
		}

		// If this is a workflow issue, change the text to "Responsible Person(s)" to show that it should have many people.
		WorkFlowNode currentNode = issue.getCurrentNode(Util.getSandbox());
		// For workflow issues the label becomes plural and shows the allowed-names text;
		// updateResponsibleText may later replace this with an abbreviated string.
		if (currentNode != null)
		{
			responsibleLabel.setBundleText(resources, "Responsible_Person_s_");
			responsibleValue.setText(issue.getAllowedNamesText());
		}
		else 
			responsibleValue.setText(issue.getResponsibleName());

		priorityValue.setText(Integer.toString(issue.getPriority()));
		Verify.check(this.issueType != null, "ForumIssuePanel: Issue types not initialized.");
		issueTypeValue.setText(this.issueType.getTypeName(issue.getIssueTypeId()));

		// The due date is formatted without a null check, so every issue shown here must carry
		// one.
		dueDateValue.setText(ExtSimpleDateFormat.getDateTimeFormat(1, 0).format(issue.getDueDate()));
		boolean pastDueDate = false;
		// An issue is marked overdue only when the current time is past the due date and the
		// status code is 0, which is shown as "Open". For example, an open issue due yesterday
		// turns red with the overdue suffix, while the same issue once closed stays black.
		if (new Date().getTime() > issue.getDueDate().getTime() && issue.getStatusCode(Util.getSandbox()) == 0) {
			pastDueDate = true;
		}
		if (pastDueDate) {
			dueDateValue.setForeground(Color.red);
			dueDateValue.setText(dueDateValue.getText() + resources.getString("_Overdue_"));
		}
		else {
			dueDateValue.setForeground(Color.black);
		}
		String state = "";
		if (issue.getStatusCode(Util.getSandbox()) == 0)
			state = resources.getString("Open");
		else
			state = resources.getString("Closed");

		// A workflow issue shows the current node name in parentheses after Open/Closed.
		if (currentNode != null)
			state += " (" + currentNode.getName() + ")";
		statusValue.setText(state);
		descriptionPane.setText(issue.getDescription());

		PersonName creator = Client.getPersonNameCache().getPersonName(issue.getAuthorId());
		if (creator != null)
			creatorValue.setText(creator.getDisplayName());
		else
			creatorValue.setText("");
		// The creation-date value is filled from the modified date; when that is null, the label
		// keeps whatever text it already had.
		if (issue.getModifiedDate() != null)
			createDateValue.setText(ExtSimpleDateFormat.getDateTimeFormat(1, 0).format(issue.getModifiedDate()));
		this.idValue.setText(Long.toString(issue.getInternalId()));
	}

	/*************************************************************************
	 * Initialize Swing components used on this panel.
	 * @throws Exception 
	 **************************************************************************/
	private void initComponents() throws Exception 
	{

		// These setName calls give each component a fixed name; they have no effect on what is
		// displayed.
		setName("panelCollabIssue");
		editButton.setName("bCollabIssueEdit");
		deleteButton.setName("bCollabIssueDelete");

		statusValue.setName("labelStatus");
		statusLabel.setName("labelStatusLabel");
		dueDateLabel.setName("labelDueDateLabel");
		dueDateValue.setName("labelDueDate");
		issueTypeLabel.setName("labelIssueTypeLabel");
		issueTypeValue.setName("labelIssueType");
		priorityLabel.setName("labelPriorityLabel");
		priorityValue.setName("labelPriority");
		responsibleLabel.setName("labelResponsiblePersonLabel");
		responsibleValue.setName("labelResponsiblePerson");
		creatorLabel.setName("labelIssueCreatorLabel");
		creatorValue.setName("labelIssueCreator");
		createDateLabel.setName("labelIssueCreateDateLabel");
		createDateValue.setName("labelIssueCreateDate");
		idLabel.setName("labelIssueIDLabel");
		idValue.setName("labelIssueID");
		descriptionLabel.setName("labelDescriptionLabel");
		descriptionPane.setName("labelDescription");
		nameLabel.setName("labelIssueName");
		separatorTop.setName("labelLabel14");
		separatorBottom.setName("labelLabel15");
		stateChangeLabel.setName("labelStateChangeLabel");

		setBackground(Color.white);
		setOpaque(true);
		setLayout(layout);

		Font boldFont = new Font("Dialog", Font.BOLD, 12);
		Font regFont = new Font("Dialog", Font.PLAIN, 12);

		creatorLabel.setFont(boldFont);
		creatorLabel.setBundleText(resources, "Created_by_");
		creatorValue.setFont(regFont);
		createDateLabel.setFont(boldFont);
		createDateLabel.setBundleText(resources, "Creation_date_");
		createDateValue.setFont(regFont);
		idLabel.setFont(boldFont);
		idLabel.setBundleText(resources, "Issue_ID_");
		idValue.setFont(regFont);
		statusLabel.setFont(boldFont);
		statusLabel.setBundleText(resources, "Status_");
		statusValue.setFont(regFont);
		dueDateLabel.setFont(boldFont);
		dueDateLabel.setBundleText(resources, "Due_Date_");
		dueDateValue.setFont(regFont);
		issueTypeLabel.setFont(boldFont);
		issueTypeLabel.setBundleText(resources, "Issue_Type_");
		issueTypeValue.setFont(regFont);
		priorityLabel.setFont(boldFont);
		priorityLabel.setBundleText(resources, "Priority_");
		priorityValue.setFont(regFont);
		responsibleLabel.setFont(boldFont);
		responsibleLabel.setBundleText(resources, "Responsible_Person_");
		responsibleValue.setFont(regFont);
		descriptionLabel.setFont(boldFont);
		descriptionLabel.setBundleText(resources, "Description_");
		descriptionLabel.setLabelFor(descriptionPane);
		descriptionPane.setFont(new java.awt.Font("SansSerif", 0, 12));
		descriptionPane.setBorder(null);
		descriptionPane.setBackground(Color.white);
		descriptionPane.setForeground(Color.black);
		descriptionPane.setOpaque(true);
		// Placeholder text only; refreshDetails replaces it with the issue description during
		// construction.
		descriptionPane.setText("jLabel1");
		nameLabel.setOpaque(false);
		nameLabel.setFont(boldFont);
		nameLabel.setBundleText(resources, "Name");
		separatorTop.setBackground(darkGray);
		separatorTop.setOpaque(true);
		separatorBottom.setBackground(darkGray);
		separatorBottom.setOpaque(true);
		spacerPanel.setBorder(null);
		spacerPanel.setOpaque(true);
		// The alpha of 0 makes the spacer invisible. Its fixed 32x22 size fills the header's
		// button slot when neither button is shown, so the title row keeps the same height.
		spacerPanel.setBackground(new Color(0, 0, 0, 0));
		spacerPanel.setMaximumSize(new Dimension(32, 22));
		spacerPanel.setMinimumSize(new Dimension(32, 22));
		spacerPanel.setPreferredSize(new Dimension(32, 22));
		editButton.setOpaque(false);
		editButton.setMaximumSize(new Dimension(24, 23));
		editButton.setMinimumSize(new Dimension(24, 23));
		editButton.setPreferredSize(new Dimension(24, 23));
		editButton.setTipFromBundle(resources, "Edit_Message");
		editButton.setFocusPainted(false);
		editButton.setIcon(ImageUtil.loadIcon("editwide.png"));
		// This panel is passed both as the dialog parent and as ip, so editIssue refreshes and
		// repaints these details after a successful save.
		editButton.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e) 
			{
				ForumIssuePanel.editIssue(dockable, ForumIssuePanel.this, issue, ForumIssuePanel.getCache(ForumIssuePanel.this), ForumIssuePanel.this);
			}
		});
		headerPanel.setLayout(headerLayout);
		// The delete button goes through refreshList, which deletes the cache's current issue
		// node.
		deleteButton.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e) 
			{
				refreshList(e);
			}
		});
		deleteButton.setOpaque(false);
		deleteButton.setMaximumSize(new Dimension(24, 23));
		deleteButton.setMinimumSize(new Dimension(24, 23));
		deleteButton.setPreferredSize(new Dimension(24, 23));
		deleteButton.setTipFromBundle(resources, "Delete_Message");
		deleteButton.setFocusPainted(false);
		deleteButton.setIcon(ImageUtil.loadIcon("erasewide.png"));
		headerPanel.setBackground(new Color(255, 255, 192));
		headerPanel.setOpaque(true);
		descriptionPane.setEditable(false);
		stateChangeLabel.setFont(new java.awt.Font("Dialog", 1, 12));
		stateChangeLabel.setBundleText(resources, "Change_issue_state_");

		// The state-change rows (15 and 16) are added before layoutComponents, directly below the
		// description in row 14.
		addStateChangePanel();

		layoutComponents();
	}

	private void layoutComponents() 
	{
		// When the issue type hides details, rows 5 to 14 are never added and the hidden-state
		// marker is set; only the header, the separators and the shadow line remain.
		boolean hideDetails = false;
		if (this.issue.getIssueType(Util.getSandbox()) != null)
			hideDetails = this.issue.getIssueType(Util.getSandbox()).getHideDetails();
		hiddenState = null;	

		if (hideDetails == true)
			hiddenState = "---HIDDEN TEXT STATE---";

		if (hideDetails == false) {
			// Grid rows: 0 is the top separator, 1 the header, 2 the bottom separator, 4 the
			// shadow line, 5 to 12 the label/value pairs, and 13 to 14 the description. The
			// anchors 13, 17 and 10 are GridBagConstraints EAST, WEST and CENTER, so labels align
			// right and values align left.
			add(this.statusLabel, new GridBagConstraints(0, 9, 1, 1, 0.0D, 0.0D, 13, 0, new Insets(6,12,6,6), 0, 0));
			add(this.statusValue, new GridBagConstraints(1, 9, 1, 1, 0.0D, 0.0D, 17, GridBagConstraints.HORIZONTAL, new Insets(0,1,0,0), 0, 0));
			add(this.dueDateLabel, new GridBagConstraints(0, 8, 1, 1, 0.0D, 0.0D, 13, 0, new Insets(6,12,6,6), 0, 0));
			add(this.dueDateValue, new GridBagConstraints(1, 8, 1, 1, 1.0D, 0.0D, 17, GridBagConstraints.HORIZONTAL, new Insets(0,0,0,0), 0, 0));
			add(this.issueTypeLabel, new GridBagConstraints(0, 7, 1, 1, 0.0D, 0.0D, 13, 0, new Insets(6,12,6,6), 0, 0));
			add(this.issueTypeValue, new GridBagConstraints(1, 7, 1, 1, 1.0D, 0.0D, 17, GridBagConstraints.HORIZONTAL, new Insets(0,0,0,0), 0, 0));
			add(this.priorityLabel, new GridBagConstraints(0, 6, 1, 1, 0.0D, 0.0D, 13, 0, new Insets(6,12,6,6), 0, 0));
			add(this.priorityValue, new GridBagConstraints(1, 6, 1, 1, 1.0D, 0.0D, 17, GridBagConstraints.HORIZONTAL, new Insets(0,0,0,0), 0, 0));
			add(this.responsibleLabel, new GridBagConstraints(0, 5, 1, 1, 0.0D, 0.0D, 13, 0, new Insets(6,12,6,6), 0, 0));
			// Only workflow issues get the responsible-people button, placed with the value in a
			// nested panel in column 1 so both sit on one row.
			if (this.issue.getCurrentNode(Util.getSandbox()) != null) {
				responsibleButton = new ForumToolbarButton();
				responsibleButton.setName("bResponsible");
				responsibleButton.setMaximumSize(new Dimension(20, 20));
				responsibleButton.setMinimumSize(new Dimension(20, 20));
				responsibleButton.setPreferredSize(new Dimension(20, 20));
				responsibleButton.setContentAreaFilled(false);
				responsibleButton.setText("");
				responsibleButton.addActionListener(new ActionListener(){
					@Override
					public void actionPerformed(ActionEvent e) {
						showResponsiblePeople(e);
					}
				});
				responsibleButton.setIcon(ImageUtil.loadIcon("responsiblepeople.png"));

				JPanel responsiblePanel = new JPanel();
				responsiblePanel.setOpaque(false);
				responsiblePanel.setLayout(new ExtGridBagLayout());
				responsiblePanel.setBorder(BorderFactory.createEmptyBorder());
				responsiblePanel.add(this.responsibleValue, new GridBagConstraints(0, 0, 1, 1, 0.0D, 0.0D, 17, 0, new Insets(0,0,0,0), 0, 0));
				responsiblePanel.add(responsibleButton, new GridBagConstraints(1, 0, 1, 1, 0.0D, 0.0D, 10, 0, new Insets(0,6,0,0), 0, 0));
				add(responsiblePanel, new GridBagConstraints(1, 5, 1, 1, 0.0D, 0.0D, 17, 0, new Insets(0,0,0,0), 0, 0));
			}
			else 
				add(this.responsibleValue, new GridBagConstraints(1, 5, 1, 1, 0.0D, 0.0D, 17, GridBagConstraints.HORIZONTAL, new Insets(0,0,0,0), 0, 0));
			add(this.creatorLabel, new GridBagConstraints(0, 10, 1, 1, 0.0D, 0.0D, 13, 0, new Insets(6,12,6,6), 0, 0));
			add(this.creatorValue, new GridBagConstraints(1, 10, 1, 1, 0.0D, 0.0D, 17, GridBagConstraints.HORIZONTAL, new Insets(0,0,0,0), 0, 0));
			add(this.createDateLabel, new GridBagConstraints(0, 11, 1, 1, 0.0D, 0.0D, 13, 0, new Insets(6,12,6,6), 0, 0));
			add(this.createDateValue, new GridBagConstraints(1, 11, 1, 1, 0.0D, 0.0D, 17, GridBagConstraints.HORIZONTAL, new Insets(0,0,0,0), 0, 0));
			add(this.idLabel, new GridBagConstraints(0, 12, 1, 1, 0.0D, 0.0D, 13, 0, new Insets(6,12,6,6), 0, 0));
			add(this.idValue, new GridBagConstraints(1, 12, 1, 1, 0.0D, 0.0D, 17, GridBagConstraints.HORIZONTAL, new Insets(0,0,0,0), 0, 0));
			add(this.descriptionLabel, new GridBagConstraints(0, 13, 1, 1, 0.0D, 0.0D, 17, 0, new Insets(12,12,0,6), 0, 0));
			// The description spans both columns, and its weighty of 55 makes it take up almost
			// all spare vertical space.
			add(this.descriptionPane, new GridBagConstraints(0, 14, 2, 1, 1.0D, 55.0D, 10, GridBagConstraints.BOTH, new Insets(6,12,6,6), 0, 0));
		}
		add(headerPanel, new GridBagConstraints(0, 1, 2, 1, 1.0D, 0.0D, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0,0,0,0), 0, 0));
		headerPanel.add(this.nameLabel, new GridBagConstraints(0, 0, 1, 1, 1.0D, 0.0D, 17, GridBagConstraints.HORIZONTAL, new Insets(0,6,0,6), 0, 0));
		// The edit button goes in header column 1 and the delete button in column 2. The spacer
		// takes column 1 only when both are absent.
		if (this.canEdit)
			headerPanel.add(this.editButton, new GridBagConstraints(1, 0, 1, 1, 0.0D, 0.0D, 13, 0, new Insets(0,0,0,3), 0, 0));
		// The separators are empty opaque labels; the internal padding of 1 gives them a thin
		// visible height in the dark gray background.
		add(separatorTop, new GridBagConstraints(0, 0, 2, 1, 1.0D, 0.0D, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0,0,0,0), 0, 1));
		add(separatorBottom, new GridBagConstraints(0, 2, 2, 1, 1.0D, 0.0D, 17, GridBagConstraints.HORIZONTAL, new Insets(0,0,0,0), 0, 1));

		if (this.canDelete)
			headerPanel.add(this.deleteButton, new GridBagConstraints(2, 0, 1, 1, 0.0D, 0.0D, 10, 0, new Insets(0,0,0,3), 0, 0));
		if (canEdit == false && canDelete == false)
			headerPanel.add(this.spacerPanel, new GridBagConstraints(1, 0, 1, 1, 0.0D, 0.0D, 13, 0, new Insets(0,0,0,0), 0, 0));
		add(new DropShadowLineBreak(), new GridBagConstraints(0, 4, 2, 1, 1.0D, 0.0D, 10, GridBagConstraints.HORIZONTAL, new Insets(0,0,0,0), 0, 1));

	}

	/**
	 * adjustVisibility is the hook DefaultCaret uses to scroll the caret into view. Making it a
	 * no-op stops setText on the description from scrolling the enclosing viewport.
	 */
	private class noSelectionCaret extends DefaultCaret
	{
		public static final long serialVersionUID = -2424113694105786776L;

		public noSelectionCaret(){
			super();
		}

		@Override
		public void adjustVisibility(Rectangle rect)
		{
			return;
		}
	}

	/**
	 * The action is wrapped in the busy flag so that field-change events fired during
	 * performAction do not trigger extra refreshes. The flag is cleared only if performAction
	 * returns normally. owner and state must be set before the first click.
	 */
	private class StateButtonListener implements ActionListener {
		private int state;
		public ForumIssuePanel owner;
		@Override
		public void actionPerformed(ActionEvent e){
			setBusy(owner, true);
			owner.performAction(state);
			setBusy(owner, false);
		}
	}

	/**
	 * Reached through isFieldVisible. A true result makes ForumIssuePanelChangeListener treat the
	 * change as a responsible-person change and skip the panel refresh.
	 */
	private boolean isDetailField(Field field) {
		// Only fields 24, 2 and 23 of this issue's provider count here.
		if ((field.getProviderId() == this.issue.getFieldDataProviderId()) &&
				(field.getFieldId() == 24 ||
						field.getFieldId() == 2 ||
						field.getFieldId() == 23)) {
			return true;
		}
		return false;
	}

	/**
	 *  Opens the dialog that shows the list of responsible people
	 */
	public void showResponsiblePeople(ActionEvent e) {
		ResponsiblePeopleDialog rpDialog = new ResponsiblePeopleDialog(this.issue, false);
		rpDialog.show();
	}

	/**
	 * Level 4 on the node always wins; otherwise the issue's own level is used unless it is -1.
	 * For example, node 3 with issue 2 gives 2, node 3 with issue -1 gives 3, and node 4 with
	 * issue 2 gives 4.
	 */
	private int effectiveAccess() {
		if (accessLevel == 4)
			return 4;
		int level = this.issue.getAccessLevel();
		if (level != -1)
			return level;
		return accessLevel;
	}

	/////////////////////////////
	// State Change Panel
	/////////////////////////////
	private boolean isStateChangeEnabled() {
		// Returning the Boolean directly would unbox null into a NullPointerException, hence the
		// check below.
		Boolean isStateChangeFeature = this.issue.checkPerformRights(false);
		// No answer means no state change
		if (isStateChangeFeature == null)
			return false;
		return isStateChangeFeature;
	}
	/**
	 * Adds the state change label and panel when the issue's current workflow node has actions.
	 * @return number of rows created
	 */
	private int addStateChangePanel() {
		// Returns 0 and adds nothing when state changes are not enabled.
		if (isStateChangeEnabled() == false)
			return 0;

		int rows = 0;

		// The state is refreshed first so the workflow state read below reflects the latest node.
		this.issue.refreshState(Util.getSandbox(), false);

		IssueType it = this.issue.getIssueType(Util.getSandbox());
		// Only issue types linked to a workflow item with a positive id can show the panel.
		if (it != null && it.getWorkFlowItemId() > 0)
		{

			WorkFlowState state = this.issue.getDetails().getWorkflowState();
			if (state != null) {
				long nodeId = state.getLatestNodeId();

				Sandbox sbx = Util.getSandbox();

				WorkFlowItem wfi = sbx.getWorkFlowItems().getItem(it.getWorkFlowItemId());

				if (wfi != null) {
					WorkFlowNode node = wfi.findNodeById(nodeId);
					// The label and panel are added only when the latest node offers at least one
					// action; otherwise stateChangeItems keeps its previous contents.
					if (node != null && node.getActions().size() > 0)
					{
						StateChangePanel scPanel = new StateChangePanel(this.issue);
						rows = scPanel.getRowCount();
						this.stateChangeItems = scPanel.getButtonTexts();
						add(stateChangeLabel, new GridBagConstraints(0, 15, 1, 1, 0.0D, 0.0D, 17, 0, new Insets(6,12, 6,0), 0, 0));
						add(scPanel, new GridBagConstraints(0, 16, 2, 1, 1.0D, 0.0D, 17, GridBagConstraints.HORIZONTAL, new Insets(0,10,0,0), 0, 0));
					}
				}
			}
		}	
		return rows;
	}

	/**
	 * Perform the selected action
	 */
	public void performAction(int action) {
		// Each return path below pops this wait cursor before leaving.
		CursorMgr.pushWaitCursor();

		// The node id is taken before locking so that a workflow move made by someone else since
		// loading can be detected.
		long oldNodeId = this.issue.getCurrentNodeId();

		// A null result means the issue was deleted. A result not locked by the current user means
		// someone else holds it. In both cases the method returns without unlocking, since it
		// holds no lock.
		IssueObject freshIssue = CollaborationUtilities.lockIssue(this.issue);

		if (freshIssue == null) {
			CursorMgr.popCursor();
			MessageDialog.showBundleError(this, resources, "This_issue_has_been_deleted");
			return;
		}
		else if (!freshIssue.isLockedByCurrentUser()) {
			CursorMgr.popCursor();
			MessageDialog.showMessage(this, resources.getString("This_issue_is_currently_locked") +
					freshIssue.getLockHoldingUserName() + 
					resources.getString("_You_cannot_edit_this_issue"), JOptionPane.ERROR_MESSAGE);
			return;
		}			

		// The local copy is refreshed before the node comparison, so even an aborted action leaves
		// this.issue up to date.
		this.issue.copyFrom(freshIssue);

		// Compare the node ids.
		if (freshIssue.getCurrentNodeId() != oldNodeId)
		{
			CursorMgr.popCursor();
			MessageDialog.showMessage(Client.getMainFrame(), resources.getString("Since_it_was_loaded_this") +
					freshIssue.getCurrentNode(Util.getSandbox()).getName() +
					resources.getString("_Your_action_has_been_aborted_"), JOptionPane.ERROR_MESSAGE);
			this.cache.fireIssueEvent(true);
			CollaborationUtilities.unlockThread((BasicForumThread)this.issue);
			return;
		}

		Sandbox sbx = Util.getSandbox();
		// The action runs on the locked copy, then the result is copied into this.issue, which is
		// the object queued as the pending update.
		WorkFlowAction action1 = freshIssue.executeAction(sbx, action);
		this.issue.copyFrom(freshIssue);

		cache.addPendingIssueUpdate(this.issue);

		this.cache.savePendingChanges();    
		try {
			// A failure to post the workflow event is shown to the user, but the refresh,
			// notification and unlock still run.
			sbx.getEventQueue().post(new WorkflowActionEvent(37, sbx, this.issue, action1, 64L));
		} catch (ExtException ex) {
			MessageDialog.showMessage(ForumFilePanel.resourceBundle.getString("Exception_sending_work_flow") + ex.getMessage(), 1);
		}
		this.refreshDetails();
		repaint();

		this.cache.fireIssueEvent(true);

		CollaborationUtilities.unlockThread((BasicForumThread)this.issue);

		CursorMgr.popCursor();
	}

	@Override
	public void componentHidden(ComponentEvent e) 
	{
	}

	@Override
	public void componentMoved(ComponentEvent e) 
	{
	}

	@Override
	public void componentResized(ComponentEvent e) 
	{
		// Abbreviation depends on the current width, so it is recomputed after each resize.
		updateResponsibleText();
	}

	@Override
	public void componentShown(ComponentEvent e) 
	{
		updateResponsibleText();
	}

	/**
	 * Applies only to workflow issues. It stores the full responsible-names text for
	 * getFormattedText, then decides what to display. If that text fits, it is shown as is.
	 * Otherwise the allowed-names text is also abbreviated, and whichever version lost fewer
	 * characters is shown. For example, if the header loses 20 characters and the allowed names
	 * lose 5, the abbreviated allowed names are used.
	 */
	private void updateResponsibleText() {
		String headerText;
		WorkFlowNode currentNode = issue.getCurrentNode(Util.getSandbox());

		if (currentNode != null)
		{
			headerText = this.issue.getResponsibleNamesText();
			responsibleText = headerText;
			String shortenedHeaderText = abbreviateText(headerText);
			String shortenedResponsibleLabel = "";
			int charsSavedHeader = headerText.length() - shortenedHeaderText.length();
			int charsSavedResponsibleLabel = 0;

			if (charsSavedHeader == 0)
				headerText = headerText;
			else{
				// This local variable shadows the field, so the field keeps the responsible-names
				// text assigned above.
				String responsibleText = issue.getAllowedNamesText();
				String shortResponsibleText = abbreviateText(responsibleText);
				if (responsibleText.length() - shortResponsibleText.length() < charsSavedHeader)
					headerText = shortResponsibleText;
				else
					headerText = shortenedHeaderText;
			}
			responsibleValue.setText(headerText);
		}
		else
			responsibleText = responsibleValue.getText();
	}

	/**
	 * Available space is the panel width minus the label width minus 60 pixels. Trailing
	 * comma-separated segments are cut off, with "..." added, until the measured width fits; for
	 * example "A, B, C" becomes "A, B..." and then "A...". Once no comma remains past index 0, the
	 * text is returned even if it is still too wide. This also resets the label text, and it needs
	 * a displayed component because it calls getGraphics.
	 */
	private String abbreviateText(String headerText)
	{
		String finalText = headerText;
		WorkFlowNode currentNode = issue.getCurrentNode(Util.getSandbox());

		if (currentNode != null)
		{
			responsibleLabel.setBundleText(resources, "Responsible_Person_s_1");
			double remainingSpace = getWidth() - responsibleLabel.getWidth() - 60;
			// Shorten the header text until it will fit in the space 
			while (remainingSpace < getGraphics().getFontMetrics(responsibleValue.getFont()).getStringBounds(finalText, getGraphics()).getWidth())
			{
				// Find the location of the last comma
				int lastComma = finalText.lastIndexOf(',');
				// The text is too short, just return the last possible string.  It may still be too long, but that's the 
				// best we can do.
				if (lastComma <= 0) 
					return finalText;
				// Leave off the text after the last comma.
				finalText = finalText.substring(0, lastComma) + "...";
			}

		}
		return finalText;
	}

	/**
	 * Lock the issue and show the dialog for editing it.
	 */
	public static void editIssue(DockableComponent dockable, Component parent, IssueObject issue, CollaborationDataCache cache, ForumIssuePanel ip)
	{
		// Lock down this message so no one else can edit it.
		IssueObject freshIssue = CollaborationUtilities.lockIssue(issue);

		if (freshIssue == null) {
			MessageDialog.showBundleError(parent, resources, "This_issue_has_been_deleted");
			return;
		}
		else if (!freshIssue.isLockedByCurrentUser()) {
			MessageDialog.showMessage(parent, resources.getString("This_issue_is_currently_locked")
					+ freshIssue.getLockHoldingUserName() + resources.getString("_You_cannot_edit_this_issue"), JOptionPane.ERROR_MESSAGE);
			return;
		}
		else {

			// Update the existing item with the information from the fresh item
			issue.copyFrom(freshIssue);
			issue.getResponsibleName();

			// The type id is captured before the dialog so refreshState can be told whether the
			// user changed the issue type.
			long init = issue.getIssueTypeId();

			ForumNewIssueDialog dialog = new ForumNewIssueDialog(cache.getIssueTargetNode(), issue, cache.getIssueNode());

			if (!dialog.dialogHidden) {
				dialog.show();
				// Nothing is saved when the dialog is hidden or cancelled, but the lock is still
				// released at the end.
				if (dialog.saved) {
					cache.addPendingIssueUpdate(issue);
					boolean typeChange = init != issue.getIssueTypeId();
					issue.refreshState(Util.getSandbox(), typeChange);

					cache.savePendingChanges();

					if (ip != null)
						ip.refreshDetails();
					CollaborationUtilities.sendIssueWorkflowEmail(issue, 13);

					if (ip != null)
						ip.repaint();

					boolean filtered = false;

					// A null filter list accepts everything. An issue the filter now rejects
					// triggers a node-state refresh; otherwise the selection moves on.
					FilterList fl = ((ForumIssuePreference)dockable.getInstanceState().getPreference(16)).getFilterList();
					if (fl != null) {
						if (!fl.accepts(Util.getSandbox(), issue))
							filtered = true;
					}
					if (filtered && cache.getIssueNode() != null) {
						cache.refreshNodeState(cache.getIssueNode(), filtered);
					}
					else {
						cache.moveSelectedNode(false);
					}
				}
			}
		}

		// Unlock the message we edited.
		CollaborationUtilities.unlockThread((BasicForumThread)issue);
	}

	/**
	 * Despite its name, it deletes the cache's current issue node by passing a one-element list to
	 * deleteNodes.
	 */
	public void refreshList(ActionEvent e)
	{

		List selected = new ArrayList();

		selected.add(cache.getIssueNode());

		cache.deleteNodes(selected);
	}

	@Override
	public final String getFormattedText(boolean fullText)
	{
		// Lines come out in a fixed order: title, optional hidden marker, responsible text,
		// priority, type, status, creator, ID, state-change button texts, and finally the
		// description. With fullText, the due date follows the type and the creation date follows
		// the creator.
		String labelText = "";
		labelText += this.nameLabel.getText();

		if (this.hiddenState != null)
			labelText += "\n" + this.hiddenState;
		labelText += "\n" + this.responsibleText;
		labelText += "\n" + this.priorityValue.getText();
		labelText += "\n" + this.issueTypeValue.getText();
		if (fullText)
			labelText += "\n" + this.dueDateValue.getText();
		labelText += "\n" + this.statusValue.getText();
		labelText += "\n" + this.creatorValue.getText();
		if (fullText)
			labelText += "\n" + this.createDateValue.getText();
		labelText += "\n" + this.idValue.getText();

		//Add in the state change stuff
		for (int counter = 0; counter < this.stateChangeItems.size(); counter++) {
			labelText += "\n" + (String)this.stateChangeItems.get(counter);
		}

		labelText += "\n" + this.descriptionPane.getFormattedText();
		return labelText;
	}

	@Override
	public final String getFormattedText()
	{
		// The short form leaves out the due-date and creation-date lines.
		return getFormattedText(false);
	}

	/**
	 * A field is editable when the field allows it and the effective access level is above 2.
	 */
	@Override
	public boolean isEditable(FieldSandbox sbx, FieldDataProvider dp, Field f, Slot s)
	{
		// The field's own writability is checked first; after that the effective access must
		// exceed 2. For example, node 3 with issue -1 gives 3, so the field is editable if
		// writable, while node 3 with issue 2 gives 2, so it is not.
		int effective = effectiveAccess();
		FieldContext key = null;
		if (!f.isWritable(sbx, dp, s, key))
			return false;
		if (effective > 2) {
			return true;
		}
		return false;
	}

	/**
	 * These static accessors are how ForumIssuePanelChangeListener reaches the panel's private
	 * cache, busy flag and refresh logic.
	 */
	public static CollaborationDataCache getCache(ForumIssuePanel panel)
	{
		return panel.cache;
	}

	public static boolean isBusy(ForumIssuePanel panel)
	{
		return panel.busy;
	}

	public static boolean isFieldVisible(ForumIssuePanel panel, Field field)
	{
		return panel.isDetailField(field);
	}

	public static void refreshPanel(ForumIssuePanel panel)
	{
		panel.refreshDetails();
	}

	/**
	 * Returns the value it was given, so callers can use the assignment inline.
	 */
	public static boolean setBusy(ForumIssuePanel panel, boolean value)
	{
		panel.busy = value;
		return value;
	}


}
