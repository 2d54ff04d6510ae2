/*
 * Builds the Summary view of the approvals component: a panel whose tabbed pane holds a timesheet
 * grid and a calendar grid. Above the tabs sit a toolbar strip that swaps with the selected tab,
 * and a row with the needing-action counts, a manager chooser and, on the calendar tab only, a
 * status filter. The selected manager (summary key), date range, lock state and status filter live
 * in the shared data taken from the parent component. Manager, date, status and dispatcher events
 * write into that shared data, then rebuild the summary and filtered list and repaint. Listeners
 * and commands are attached in init and removed in start, so those two calls must alternate.
 */
package com.selsaza.psnext.approval;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.dbinterface.DBMetaData;
import com.selsaza.psnext.dbinterface.PersistentObject;
import com.selsaza.psnext.docking.PortUtilities;
import com.selsaza.psnext.framework.DockableComponent;
import com.selsaza.psnext.framework.ExtActionIDs;
import com.selsaza.psnext.framework.Organization;
import com.selsaza.psnext.framework.OrganizationTable;
import com.selsaza.psnext.framework.Person;
import com.selsaza.psnext.framework.PersonLinkList;
import com.selsaza.psnext.framework.PersonTable;
import com.selsaza.psnext.framework.PluginParent;
import com.selsaza.psnext.framework.PopupMenuComboBox;
import com.selsaza.psnext.framework.Rights;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.framework.TimeScale;
import com.selsaza.psnext.framework.ViewPreferences;
import com.selsaza.psnext.framework.WorkSchedule;
import com.selsaza.psnext.images.ImageUtil;
import com.selsaza.psnext.mywork.MyWorkPlugin;
import com.selsaza.psnext.mywork.TimeRuleDisplayDialog;
import com.selsaza.psnext.resourcemgr.PersonalResData;
import com.selsaza.psnext.resourcemgr.PersonalResDataTable;
import com.selsaza.psnext.setup.TimeTrackingObject;
import com.selsaza.psnext.util.ActiveItemPreferenceList;
import com.selsaza.psnext.util.ActiveItemPreferenceListProvider;
import com.selsaza.psnext.util.DualTrackingDateComp;
import com.selsaza.psnext.util.ErrorProcessing;
import com.selsaza.psnext.util.ExtAction;
import com.selsaza.psnext.util.ExtActionListener;
import com.selsaza.psnext.util.ExtGridBagLayout;
import com.selsaza.psnext.util.ExtJButton;
import com.selsaza.psnext.util.ExtJLabel;
import com.selsaza.psnext.util.ExtJTabbedPane;
import com.selsaza.psnext.util.ExtJToolBar;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.FocusOwnerProvider;
import com.selsaza.psnext.util.LinkData;
import com.selsaza.psnext.util.LinkedNodeList;
import com.selsaza.psnext.util.MergeWorkSchedule;
import com.selsaza.psnext.util.MessageDialog;
import com.selsaza.psnext.util.MessageListener;
import com.selsaza.psnext.util.PagePrinter;
import com.selsaza.psnext.util.PlainDate;
import com.selsaza.psnext.util.ScrollStrip;
import com.selsaza.psnext.util.ServletConnection;
import com.selsaza.psnext.util.ServletError;
import com.selsaza.psnext.util.Util;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.Box;
import javax.swing.DefaultComboBoxModel;
import javax.swing.Icon;
import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Summary tab of the approvals component.
 */
public class SummaryPlugin extends JPanel implements PagePrinter.PrintDataProvider, MyWorkPlugin, 
ExtActionListener, FocusOwnerProvider, MessageListener, ActiveItemPreferenceListProvider,
PortUtilities.BestFocusableComponentProvider, ViewPreferences.IndexProvider {

	private static final long serialVersionUID = 1L;
	
	/**
	 * Declared before calendarFilterOptions on purpose: static fields initialize in textual order,
	 * and the options array reads this bundle, so moving it below would leave it null there.
	 */
	public static ResourceBundle resourceBundle = ExtResourceBundle.forBaseName("approval.SummaryPlugin");
	private ExtAction reworkAction = new ReworkAction();
	/**
	 * A second ReworkAction instance serves the calendar toolbar; init registers both under the
	 * same rework command id, and both decide their enabled state from the currently selected tab.
	 */
	private ExtAction calReworkAction = new ReworkAction();
	private ExtAction reviewedAction = new ReviewedAction();
	private ExtAction approvedAction = new ApprovedAction();
	private ExtAction timeRulesAction = new TimeRulesAction();
	private ExtJButton reworkButton, reviewedButton, calReworkButton, approvedButton;

	/**
	 * The position of each entry is what gets stored: onStatusFilterChanged saves the combo's
	 * selected index into the shared data, and the constructor restores it by index, so reordering
	 * entries changes the meaning of saved values.
	 */
	public final static String[] calendarFilterOptions = {
		resourceBundle.getString("Cal_None_Working"),
		resourceBundle.getString("Cal_all"),
		resourceBundle.getString("Cal_none"),
		resourceBundle.getString("Cal_working"),
		resourceBundle.getString("Cal_submitted"),
		resourceBundle.getString("Cal_rework"),
		resourceBundle.getString("Cal_approved")
	};
	public DefaultComboBoxModel filterModel = new DefaultComboBoxModel(calendarFilterOptions);
	private ScrollStrip scrollStrip;
	/**
	 * Kept in a field so onTabChanged can put a new scroll strip into the same grid cell (row 0)
	 * after removing the old one.
	 */
	private GridBagConstraints stripConstraints;
	private ExtJToolBar timesheetToolBar = ExtJToolBar.createDefault();
	private ExtJToolBar calendarToolBar = ExtJToolBar.createDefault();
	private PluginParent pluginParent;
	private DualTrackingDateComp dateRange;
	private ExtJTabbedPane tabbedPane = new ExtJTabbedPane();
	private JPanel timesheetPanel = new JPanel();
	private JPanel calendarPanel = new JPanel();
	private ApprovalCalSummaryGrid calendarGrid;
	private ApprovalTsSummaryGrid timesheetGrid;
	private BorderLayout timesheetLayout = new BorderLayout();
	private BorderLayout calendarLayout = new BorderLayout();
	private PopupMenuComboBox managedByCombo = new PopupMenuComboBox();
	private JPanel summaryRowPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
	private JPanel statusFilterPanel = new JPanel();
	private JPanel managedByPanel = new JPanel();
	private ExtJLabel statusFilterLabel = new ExtJLabel();
	private ExtJLabel managedByLabel = new ExtJLabel();
	private PopupMenuComboBox statusFilterCombo = new PopupMenuComboBox(filterModel);
	private ExtJLabel needingActionLabel = new ExtJLabel();
	private ExtJLabel needingActionCountLabel = new ExtJLabel();
	private PersonLinkList managers = new PersonLinkList();
	private ApprovalSharedData sharedData;
	private Sandbox sandbox;
	private LinkData linkData = null;
	private PagePrinter.PrintCommandHelper printHelper;
	private ActionListener managedByListener = null;
	private ChangeListener tabChangeListener = null;
	/**
	 * Starts true and is cleared by the first init; while it is true, init picks the timesheet
	 * range and computes the starting dates.
	 */
	private boolean initialized = true;

	/**
	 * Needs a parent that is an ApprovalComponent, because the shared data comes from it; any
	 * failure while building is reported, and the panel is left partly built.
	 */
	public SummaryPlugin(PluginParent pluginParent) {
		try {
			sandbox = Util.getSandbox();
			this.pluginParent = pluginParent;
			setName(getPluginName());
			sharedData = ((ApprovalComponent) this.pluginParent).getSharedData();
			calendarGrid = new ApprovalCalSummaryGrid(sharedData, this);
			timesheetGrid = new ApprovalTsSummaryGrid(sandbox, this.pluginParent, sharedData);
			dateRange = new DualTrackingDateComp(this, this, 0);
			managedByListener = new ActionListener() {
				public void actionPerformed(ActionEvent evt) {
					onManagerSelected(evt);
				}
			};
			final ActionListener statusListener = new ActionListener() {
				public void actionPerformed(ActionEvent evt) {
					onStatusFilterChanged(evt);
				}
			};
			// The status listener is attached only after the saved index has been restored, so
			// restoring it cannot call onStatusFilterChanged and write the value back.
			statusFilterCombo.addActionListener(calendarGrid);
			statusFilterCombo.setSelectedIndexQuietly(sharedData.getStatusValue());
			statusFilterCombo.addActionListener(statusListener);
			// Created here but attached to the tabbed pane only in init and removed in start.
			tabChangeListener = new ChangeListener() {

				public void stateChanged(ChangeEvent evt) {
					onTabChanged(evt);
				}
			};
			// getPluginName reads pluginParent, so these keys can only be set after pluginParent
			// has been assigned above.
			reworkAction.setResourceKey(this.getPluginName() + "Rework");
			calReworkAction.setResourceKey(this.getPluginName() + "CalRework");
			reviewedAction.setResourceKey(this.getPluginName() + "Reviewed");
			approvedAction.setResourceKey(this.getPluginName() + "Approved");
			timeRulesAction.setResourceKey(this.getPluginName() + "EvalTimeRules");				
			buildLayout();					
			// refreshManagerFilter still sees the summary key left in the shared data; the next
			// line then sets the key to the current user's id, whatever person the combo ended up
			// selecting.
			refreshManagerFilter();	
			sharedData.setSummaryKey(Client.getCurrentUser().getPersonID());
			// Printing covers the timesheet grid component only, titled with the approval label, a
			// colon and this view's title.
			printHelper = new PagePrinter.PrintCommandHelper(this.pluginParent, new PagePrinter.BasicPrintPageIteratorWrapper(
					timesheetGrid.getGridComponent(), Rights.approvalLabel + ":" + this.getTitle()), false); 
		}
		catch (Throwable t) {
			ErrorProcessing.report(t);
		}
	}

	@Override
	public Component getPrimaryComponent() {
		// The timesheet grid is the primary component even while the calendar tab is shown.
		return timesheetGrid.getGridComponent();
	}

	/**
	 * Preferences always come from the timesheet grid; applyDateRange, refreshView and the message
	 * handlers use these for both tabs.
	 */
	public ApprovalSummaryPrefItem getPrefItem() {
		return timesheetGrid.getPrefItem();
	}

	/**
	 * Lays out three rows: the toolbar strip in row 0, the summary row in row 1, and the tabbed
	 * pane in row 2, which alone has vertical weight and takes the extra height. The status filter
	 * panel is not placed here; onTabChanged inserts it when the calendar tab is selected.
	 */
	private void buildLayout() throws Exception {

		tabbedPane.setName("tbpSummary");
		managedByCombo.setName("cbManaged" + this.getPluginName());
		statusFilterCombo.setName("cbFilter" + this.getPluginName());
		timesheetPanel.setLayout(timesheetLayout);
		calendarPanel.setLayout(calendarLayout);
		statusFilterLabel.setBundleText(resourceBundle, "Status_Filter_");
		statusFilterLabel.setLabelFor(statusFilterCombo);
		managedByLabel.setBundleText(resourceBundle, "Managed_By_");
		managedByLabel.setLabelFor(managedByCombo);
		needingActionLabel.setBundleText(resourceBundle, "Needing_action_");
		// Fills the count label now from the shared data, before any summary has been rebuilt by
		// init.
		updateNeedingActionLabel();
		tabbedPane.addBundleTab(resourceBundle, "Timesheets", timesheetPanel);
		timesheetPanel.add(timesheetGrid, BorderLayout.CENTER);			
		tabbedPane.addBundleTab(resourceBundle, "Calendars", calendarPanel);     
		calendarPanel.add(calendarGrid, BorderLayout.CENTER);
		managedByPanel.add(managedByLabel, null);
		managedByPanel.add(managedByCombo, null);
		summaryRowPanel.add(needingActionLabel, null);
		summaryRowPanel.add(needingActionCountLabel, null);
		summaryRowPanel.add(Box.createHorizontalStrut(30));
		summaryRowPanel.add(managedByPanel, null);
		statusFilterPanel.add(statusFilterLabel, null);
		statusFilterPanel.add(statusFilterCombo, null);
		dateRange.setStartName("tbactionTimesheetStartDate");
		dateRange.setEndName("tbactionTimesheetEndDate");
		dateRange.setLockLabel("tbactionPlannerApprovalLockUnlockDateRange");
		needingActionLabel.setToolTipKey("fldApprovals.Summary.NeedingAction");
		needingActionCountLabel.setToolTipKey("fldApprovals.Summary.NeedingAction");
		statusFilterCombo.setHelpId("fldApprovals.Summary.StatusFilter");
		managedByCombo.setHelpId("fldApprovals.Summary.ManagedBy");
		// Must come before the scroll strip is built below, since the timesheet toolbar only
		// receives its buttons and the date component here.
		initButtons();
		setLayout(new ExtGridBagLayout());
		scrollStrip = new ScrollStrip(timesheetToolBar);
		stripConstraints = new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0 ,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0);
		add(scrollStrip, stripConstraints);
		add(summaryRowPanel, new GridBagConstraints(0, 1, 1, 1, 1.0, 0.0 ,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		add(tabbedPane, new GridBagConstraints(0, 2, 1, 1, 1.0, 1.0 ,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
	}
	
	/**
	 * Rebuilds the manager combo and settles the summary key. A key of 0 means the current user.
	 * If the previous key is not among the loaded managers and is not the user, it falls back to
	 * the user. For example, key 42 whose person no longer manages anything becomes the user's id,
	 * and the user's entry is selected.
	 */
	private void refreshManagerFilter() {
		long currentSelection = sharedData.getSummaryKey();
		if (currentSelection == 0) 
			currentSelection = Client.getCurrentUser().getPersonID();
		// onManagerSelected ignores events while the combo is updating, so clearing, refilling and
		// selecting here cannot trigger a rebuild.
		managedByCombo.setUpdating(true);
		managedByCombo.removeAllItems();
		managers = findManagers();
		if (!managers.isEmpty()) {
			for (Person p : (Iterable<Person>) managers) 
				managedByCombo.addItem(p);
		}
		Person found = managers.findPerson(currentSelection);
		if ((found == null) && (currentSelection != Client.getCurrentUser().getPersonID())) {
			currentSelection = Client.getCurrentUser().getPersonID();
			found = managers.findPerson(currentSelection);
		}
		managedByCombo.setSelectedItem(found);
		sharedData.setSummaryKey(currentSelection);
		managedByCombo.setUpdating(false);
	}

	/**
	 * Collects every person who is manager1 of an organization matched by the filter clauses built
	 * for the current user, running one remote Person select per clause. Duplicates across clauses
	 * are skipped by person id. The list is sorted, and the current user is appended if absent. On
	 * an exception the error is reported and the partial list is returned without that final
	 * append.
	 */
	public PersonLinkList findManagers() {
		PersonLinkList managerList = new PersonLinkList();
		try {
			long personId = Client.getCurrentUser().getPerson().getPersonId();
			DBMetaData dbMetaData = Client.getDatabase().getMetaData();
			for (String baseClause : (ArrayList<String>) Organization.buildPersonFilterClauses(personId, Util.getSandbox(), dbMetaData, false)) {
				// The clause begins with a comma and adds the organization table before WHERE,
				// extending the select's table list so the manager id can be matched against the
				// person id.
				String filterClause = ",";
				filterClause += OrganizationTable.fromClause(dbMetaData, OrganizationTable.tableName());
				filterClause += " WHERE ";
				filterClause += OrganizationTable.manager1Id.getFullName(dbMetaData);
				filterClause += " = ";
				filterClause += PersonTable.internalId.getFullName(dbMetaData);
				filterClause += " AND " + "(" + baseClause + ")";
				Person target = new Person();
				ServletConnection servletConnection = PersistentObject.beginRemoteSelect(Client.getSession(), 
						Client.getDBReqHeader(), target.getClass().getName(), filterClause, null);
				while ((target = (Person) PersistentObject.getNextRemoteRecord(servletConnection)) != null) {
					if (!managerList.containsPerson(target.getPersonId())) {
						managerList.add(target);
					}
				} 
				// Warnings from the server are reported as a message and do not stop the loop over
				// the remaining clauses.
				ArrayList warnings = PersistentObject.endRemoteSelect(servletConnection);
				if (!warnings.isEmpty()) {
					ErrorProcessing.reportMessage("Got Organization Manager select warnings:" 
							+ ServletError.errListToString(warnings, true, true));
				}
			}
			// Sorting happens before the current user is appended, so a user who manages nothing
			// appears last rather than in sorted order.
			Collections.sort(managerList, Util.personComparator);
			if (! managerList.containsPerson(Client.getCurrentUser().getPersonID())) {
				managerList.add(Client.getCurrentUser().getPerson());
			}
		}
		catch (Throwable e) {
			ErrorProcessing.report(e);
		}
		return managerList;
	}

	/**
	 * Reuses the stored range and daily flag when the shared data already has a from date.
	 * Otherwise it computes a range from today and stores it back into the shared data, so later
	 * calls reuse it.
	 */
	private void applyDateRange() {
		if (sharedData.getFromDate() != null) {
			dateRange.setDates(sharedData.getFromDate(), sharedData.getToDate(), sharedData.isDailySummary());
		}
		else {
			dateRange.resetToToday();
			PlainDate day;
			// Month-aligned case: a weekly timesheet scale together with review period index 4.
			if (sandbox.getTimeTrackingSetup().getTimesheetRangeTimeScale(1).equals(TimeScale.week) 
					&& getPrefItem().getReviewPeriodNdx() == 4) {
				day = new PlainDate(sharedData.getSandbox().getCurrentDate());
				// The reference day goes back two months when the initial display index is 1,
				// otherwise one; for example, a current date in March gives a January or February
				// reference day.
				if (getPrefItem().getInitialDisplayNdx() == 1) {
					day.subtractMonths(1);
				}
				day.subtractMonths(1);
				// The range starts on the day after the last week-ending day of the reference
				// month's last week. It ends on the last week-ending day of the last week of the
				// month containing that start day.
				PlainDate startDay = sharedData.getTimeTrackingObject().getLastDayOfWeekForLastWeekOfMonth(day);
				startDay.addDays(1);
				PlainDate endDay = sharedData.getTimeTrackingObject().getLastDayOfWeekForLastWeekOfMonth(startDay);
				dateRange.setDateRange(startDay, endDay);
				if (sharedData.getTimeTrackingObject().getAllowEndOfMonth()) {
				}
			}
			else {
				// With initial display index 1, both ends are moved back by the day adjustment
				// computed for one period earlier, showing the previous period instead of the
				// current one.
				if (getPrefItem().getInitialDisplayNdx() == 1) {
					day = dateRange.getStartDate();
					int dayAdjustment = sandbox.getTimeTrackingSetup().calculateDayAdjustment(day, -1, 1);
					day.addDays(dayAdjustment);
					PlainDate endDay = dateRange.getEndDate();
					dayAdjustment = sandbox.getTimeTrackingSetup().calculateDayAdjustment(endDay, -1, 1);
					endDay.addDays(dayAdjustment);
					dateRange.setDateRange(day, endDay);
				}
				int adj = 0;
				// A positive review period index moves only the start back, by the adjustment
				// computed for that many periods; the end stays, so the range widens. Index 0
				// leaves it unchanged.
				if (getPrefItem().getReviewPeriodNdx() > 0)
					adj = sandbox.getTimeTrackingSetup().calculateDayAdjustment(dateRange.getStartDate(), -getPrefItem().getReviewPeriodNdx(), 1);
				day = dateRange.getStartDate();
				day.addDays(adj);
				dateRange.setDateRange(day, dateRange.getEndDate());

			} 
			sharedData.setFromDate(dateRange.getStartDate());
			sharedData.setToDate(dateRange.getEndDate());
		}
	}

	private void refresh() {
		refreshView(false);
	}

	/**
	 * The date component's tracking dates are applied first so the summary is rebuilt for the
	 * current range. The per-period argument is true only when the preferences are per period and
	 * the range is locked. The filtered list is then rebuilt from the new summary before the count
	 * label and the whole grid (all -1 bounds) are redrawn.
	 */
	private void refreshView(boolean refreshDate) {
		dateRange.applyTrackingDates();
		sharedData.rebuildSummary(getPrefItem(), refreshDate, timesheetGrid.getPrefItem().isPerPeriod() && isDateRangeSet());
		sharedData.buildFilteredList(getPrefItem(), (DockableComponent) this.pluginParent);
		updateNeedingActionLabel();
		timesheetGrid.repaintRange(-1, -1, -1, -1);
		repaint();
	}
	
	public boolean isDateRangeSet() {
		// A locked date component counts as a set date range.
		return dateRange.isLocked();
	}
	
	public void updateNeedingActionLabel() {
		// Formats the count text from two numbers: the size of the filtered list and the approved
		// count held in the shared data.
		needingActionCountLabel.setFormattedText(resourceBundle, "action3Label", 
				new Object[] {Integer.valueOf(sharedData.getFilteredCount()), Integer.valueOf(sharedData.getApprovedCount())}); 		
	}

	/**
	 * The first call only fixes the starting range. Listeners, commands and printing are attached
	 * only when the sandbox access mode is 16. Every registration here is undone in start, so a
	 * second init without a start in between would register each of them twice.
	 */
	@Override
	public void init() {
		if (initialized) {
			dateRange.setTimesheetRange(1);
			applyDateRange();
			initialized = false;
		}
		if (sandbox.accessMode == 16) {
			refresh();
			resetView();
			sandbox.getMessageDispatcher().addMessageListener(this);
			dateRange.addListener(this);
			managedByCombo.addActionListener(managedByListener);
			tabbedPane.addChangeListener(tabChangeListener);
			pluginParent.registerAction(ExtActionIDs.cmdRework, reworkAction);
			pluginParent.registerAction(ExtActionIDs.cmdRework, calReworkAction);
			pluginParent.registerAction(ExtActionIDs.cmdApprove, approvedAction);
			pluginParent.registerAction(ExtActionIDs.cmdReview, reviewedAction);
			pluginParent.registerAction(ExtActionIDs.cmdEvaluateTimeRules, timeRulesAction);
			if (printHelper != null) {
				printHelper.register();
			}
			// Gives keyboard focus to the timesheet grid once the view is active.
			timesheetGrid.getGridComponent().requestFocus();
		}		
	}

	@Override
	public boolean isPluginEnabled() {
		return true;
	}

	@Override
	public void start() {
		// Removes exactly what init added, in the same order, including both rework actions under
		// the same command id.
		sandbox.getMessageDispatcher().removeMessageListener(this);
		dateRange.removeListener(this);
		managedByCombo.removeActionListener(managedByListener);
		tabbedPane.removeChangeListener(tabChangeListener);
		pluginParent.unregisterAction(ExtActionIDs.cmdRework, reworkAction);
		pluginParent.unregisterAction(ExtActionIDs.cmdRework, calReworkAction);
		pluginParent.unregisterAction(ExtActionIDs.cmdApprove, approvedAction);
		pluginParent.unregisterAction(ExtActionIDs.cmdReview, reviewedAction);
		pluginParent.unregisterAction(ExtActionIDs.cmdEvaluateTimeRules, timeRulesAction);
		if (printHelper != null) {
			printHelper.unregister();
		}
	}

	@Override
	public boolean isActive() {
		return true;
	}

	@Override
	public void stop() {
	}

	@Override
	public void handleLink(LinkData pLinkData) {
		if (pLinkData != null) {			
			linkData = pLinkData;
			String layout = linkData.getLayoutValue();
			if (layout != null) {
				if (layout.equalsIgnoreCase("Timesheets")) {
					tabbedPane.setSelectedComponent(timesheetPanel);
				} 
				else if (layout.equalsIgnoreCase("Calendars")) {
					tabbedPane.setSelectedComponent(calendarPanel);			
				}
			}
			PlainDate date = pLinkData.getDate(sandbox);
			if (date != null) {
				dateRange.setDateRange(date, date);
				dateRange.applyTrackingDates();
			}
			linkData = null;
		}
	}

	/**
	 * Buttons start disabled when the user lacks the matching right. The timesheet toolbar gets
	 * reviewed, rework, a separator and the date component; the calendar toolbar gets only
	 * approved and calendar rework, so the date component is reachable only on the timesheet tab.
	 */
	private void initButtons() {
		
		reworkButton = new ExtJButton(reworkAction);
		calReworkButton = new ExtJButton(calReworkAction);
		reviewedButton = new ExtJButton(reviewedAction);
		approvedButton = new ExtJButton(approvedAction);
		if (!Client.canApproveTimesheets()) {
			reviewedButton.setEnabled(false);
			reworkButton.setEnabled(false);
		}
		timesheetToolBar.add(reviewedButton);
		timesheetToolBar.add(reworkButton);
		timesheetToolBar.addSeparator();
		timesheetToolBar.addAllComponents(dateRange);
		if (Util.isPlatform(4))
			timesheetToolBar.setMargin(new Insets(0,0,1,0));
		if (!Client.canApproveCalendars()) {
			approvedButton.setEnabled(false);
			calReworkButton.setEnabled(false);
		}
		calendarToolBar.add(approvedButton);
		calendarToolBar.add(calReworkButton);
	}

	@Override
	public String getTitle() {
		return SummaryPlugin.resourceBundle.getString("Summary");
	}	
	
	@Override
	public String getPluginName() {
		// The parent's name is the prefix, which keeps component names and action resource keys
		// distinct per parent.
		return pluginParent.getName3() + "plugSummary";
	}

	/**
	 * Base for this view's actions: focus and container resolve to the enclosing panel rather than
	 * to a provider passed in.
	 */
	class SummaryAction extends ExtAction implements ExtActionListener {

		public SummaryAction(ResourceBundle parentResourceBundle,
				String keyPrefix, 
				String secondaryID,
				Icon icon,
				FocusOwnerProvider focusOwnerProvider, 
				boolean userAction) {
			super(parentResourceBundle, keyPrefix, secondaryID, icon, focusOwnerProvider, userAction);
		}

		@Override
		public Component getFocusComponent() {
			return SummaryPlugin.this;
		}

		@Override
		public Container getContainer() {
			return SummaryPlugin.this;
		}		
	}

	class ReviewedAction extends SummaryAction {

		private static final long serialVersionUID = 1L;

		public ReviewedAction() {
			super(SummaryPlugin.resourceBundle, "_Reviewed", "Save_data_as_reviewed", ImageUtil.loadMenuIcon("review.png"), null, true);
			setPrimaryText("tbactionApprovalsReviewed");
		}

		@Override
		public void applyEnabled(ExtAction action) {
			// Enabled only on the timesheet tab and only with the right to approve timesheets.
			action.setEnabled(tabbedPane.getSelectedComponent() == timesheetPanel && Client.canApproveTimesheets());
		}

		@Override
		public void actionPerformed(ActionEvent pEvent) {
			reviewTimesheets();
		}
	}

	/**
	 * Saves the selected timesheet rows with the arguments (4, 0), then rebuilds the summary
	 * without a date refresh.
	 */
	public void reviewTimesheets() {
		timesheetGrid.saveSelected(4, 0);
		refresh();
	}

	class ApprovedAction extends SummaryAction {

		private static final long serialVersionUID = 1L;

		public ApprovedAction() {
			super(SummaryPlugin.resourceBundle, "_Approved", "Save_data_as_approved", ImageUtil.loadMenuIcon("approve.png"), null, true);
			setPrimaryText("tbactionApprovalsCalendarApproved");
		}

		@Override
		public void applyEnabled(ExtAction action) {
			// Enabled only on the calendar tab and only with the right to approve calendars.
			action.setEnabled(tabbedPane.getSelectedComponent() == calendarPanel && Client.canApproveCalendars());
		}

		@Override
		public void actionPerformed(ActionEvent pEvent) {
			approveCalendars();
		}
	}

	/**
	 * Changes the status of the selected calendar rows with the arguments (3, 0), then rebuilds.
	 */
	public void approveCalendars() {
		calendarGrid.changeStatus(3, 0);
		refresh();
	}

	class ReworkAction extends SummaryAction {

		private static final long serialVersionUID = 1L;

		public ReworkAction() {
			super(SummaryPlugin.resourceBundle, "Re_work", "Save_data_as_rework", ImageUtil.loadMenuIcon("rednot.png"), null, true);
			setPrimaryText("tbactionApprovalsRework");
		}

		@Override
		public void applyEnabled(ExtAction action) {
			// Each instance follows the right that matches the current tab, so either rework
			// button can be enabled on either tab.
			if (tabbedPane.getSelectedComponent() == timesheetPanel) 
				action.setEnabled(Client.canApproveTimesheets());
			else
				action.setEnabled(Client.canApproveCalendars());
		}

		@Override
		public void actionPerformed(ActionEvent pEvent) {
			reworkSelected();
		}
	}

	public void reworkSelected() {
		// The target depends on the visible tab: timesheet rows are saved with (2, 1), and
		// calendar rows get a status change with (1, 1).
		if (tabbedPane.getSelectedComponent() == timesheetPanel) {
			timesheetGrid.saveSelected(2, 1);
		}
		else {
			calendarGrid.changeStatus(1, 1);
		}
		refresh();
	}

	class TimeRulesAction extends SummaryAction {

		private static final long serialVersionUID = 1L;

		public TimeRulesAction() {
			super(SummaryPlugin.resourceBundle, "_Evaluate_Time_Rules_", "Evaluate_time_rules", ImageUtil.loadMenuIcon("miniasgn.png"), null, true);
		}

		@Override
		public void actionPerformed(ActionEvent pEvent) {
			evaluateTimeRules();
		}
	}

	/**
	 * Evaluates time rules for each filtered person who has a positive period maximum and
	 * timesheet hours, using that person's base schedule if the manager's resource data has one.
	 * Every evaluated person adds one entry, so the dialog opens whenever at least one person was
	 * evaluated, and the "no entries" notice appears only when none was. It always returns true.
	 */
	public boolean evaluateTimeRules() {
		boolean anyData = false;
		TimeTrackingObject setupOptions = sharedData.getTimeTrackingObject();
		LinkedNodeList resList = loadResourceData(sharedData.getSandbox(), sharedData.getSummaryKey());
		List personList = sharedData.getFilteredPersons();
		int index;
		ApprovalPerson appPerson;
		Vector timeRuleViolations = new Vector();
		TimeRuleDisplayDialog.TimeRuleViolations violationData;
		WorkSchedule perSchedule;
		PlainDate endDate;

		for (index=0; index<personList.size(); index++) {
			appPerson = (ApprovalPerson)personList.get(index);
			if (appPerson == null) continue;
			
			perSchedule = null;
			// Linear scan per person to find the resource record with the same person id;
			// perSchedule stays null when there is none.
			for (PersonalResData prd : (LinkedNodeList<PersonalResData>)resList) {
				if (prd.getPersonId() == appPerson.getPersonId()) {
					perSchedule = prd.getBaseSchedule();
					break;
				}
			}
			if (appPerson.getPeriodMaxValue() > 0 && appPerson.hasTimesheetHours()) {
				anyData = true;
				// Copies are taken so neither the date range's end date nor the person's date
				// object is passed on directly; the person's end date, when present, replaces the
				// range end.
				endDate = (PlainDate)dateRange.getEndDate().clone();
				if (appPerson.getEndDate2() != null)
					endDate = (PlainDate)(appPerson.getEndDate2().clone());
				violationData = TimeRuleDisplayDialog.evaluateRules(sharedData.getSandbox(), setupOptions, appPerson, 
					appPerson.getStartDate2(), endDate, perSchedule, 1);
				timeRuleViolations.add(violationData);
				// The result is also stored on the person, so the grid repaint below can reflect
				// it.
				appPerson.setTimeRuleViolations(violationData);
			}
		}

		if (timeRuleViolations.size() > 0) 
			new TimeRuleDisplayDialog(timeRuleViolations, 0, -1, true, 1).show();
		else if (!anyData)
			MessageDialog.showNotice(resourceBundle, "No_timerule_entries");

		timesheetGrid.repaint();

		return true;
	}
	
	/**
	 * Loads the personal resource data of the published resources in the organizations of the given manager.
	 *
	 * @return list of PersonalResData
	 */
	public static LinkedNodeList loadResourceData(Sandbox sandbox, long managerId) {

		// Joins organization, person and personal resource data. It keeps published resources
		// (flag '1') in organizations whose manager1 id equals managerId, which is written into
		// the clause as a number. Equal records are added once. On an exception the error is
		// reported and the records read so far are returned.
		LinkedNodeList perResList = new LinkedNodeList();
		try {
			DBMetaData dbMetaData = Client.getDatabase().getMetaData();
			String filterClause = ",";
			filterClause += OrganizationTable.fromClause(dbMetaData, OrganizationTable.tableName());
			filterClause += ",";
			filterClause += PersonTable.fromClause(dbMetaData, PersonTable.tableName());
			filterClause += " WHERE ";
			filterClause += OrganizationTable.internalId.getFullName(dbMetaData);
			filterClause += " = ";
			filterClause += PersonTable.orgId.getFullName(dbMetaData);
			filterClause += " AND ";
			filterClause += PersonTable.internalId.getFullName(dbMetaData);
			filterClause += " = ";
			filterClause += PersonalResDataTable.personIdCol.getFullName(dbMetaData);
			filterClause += " AND ";
			filterClause += PersonTable.publishedRes.getFullName(dbMetaData);
			filterClause += " = ";
			filterClause += "'1'";
			filterClause += " AND ";										
			filterClause += OrganizationTable.manager1Id.getFullName(dbMetaData);
			filterClause += " = ";
			filterClause += managerId;
			PersonalResData perData = new PersonalResData();
			ServletConnection servletConnection = PersistentObject.beginRemoteBlobSelect(Client.getSession(), 
				Client.getDBReqHeader(),
				PersonalResDataTable.personalResDataObjCol,
				filterClause);
			while ((perData = (PersonalResData)PersistentObject.getNextRemoteBlobRecord(servletConnection)) != null) {				
				if (!perResList.contains(perData))
					perResList.add(perData);
				// Make sure each personal resource calendar has a schedule
				if (perData.getWorkSchedule() == null) {
					// A record without a schedule gets one built from the sandbox base schedule
					// and its state is set to 3; every record's schedule, new or old, is then
					// resolved against the sandbox.
					perData.setWorkSchedule(new MergeWorkSchedule(sandbox.getBaseWorkSchedule()));
					perData.setDBstate(3);
				}
				perData.getWorkSchedule().resolveFromSandbox(sandbox);
			}
			ArrayList warnings = PersistentObject.endRemoteBlobSelect(servletConnection);
			if (!warnings.isEmpty()) {
				ErrorProcessing.reportMessage("Got Organization Manager select warnings:" 
						+ ServletError.errListToString(warnings, true, true));
			}
		}
		catch (Throwable e) {
			ErrorProcessing.report(e);
		}

		return perResList;
	}

	//DualTrackingDateComp change listener
	@Override
	public void actionPerformed(ActionEvent evt) {
		// The dates and lock flag are copied into the shared data before refresh, because the
		// rebuild reads the range from there.
		sharedData.setFromDate(dateRange.getStartDate());
		sharedData.setToDate(dateRange.getEndDate());
		sharedData.setDateRangeLocked(dateRange.isLocked());
		refresh();
	}

	@Override
	public void applyEnabled(ExtAction action) {		
	}

	@Override
	public Component getFocusComponent() {
		return this;
	}

	@Override
	public Container getContainer() {
		return this;
	}

	@Override
	public String getData(int dataId, String key) {
		String ret = "";
		switch(dataId) {
		case 0 : 
		   	return (new SimpleDateFormat(sharedData.getTimeTrackingObject().getTimeSheetDateFormat())).format(sharedData.getFromDate().getTime());
		case 1 : 
		   	// Prints the day before the stored to date by subtracting one day in milliseconds; a
		   	// stored to date of midnight on the 8th prints as the 7th.
		   	return (new SimpleDateFormat(sharedData.getTimeTrackingObject().getTimeSheetDateFormat())).format(new Date(sharedData.getToDate().getTimeInMillis() - 86400000L));
		case 3 : 
			return sandbox.getPersonName(sharedData.getSummaryKey());
		}
		return ret;
	}

	//MessageListener
	@Override
	public void onMessage(Object sender, int messageId) {
		// Messages 109 and 132 reload the grid, reapply the range and rebuild, with a date refresh
		// when the preferences are per period. 175 rebuilds the filtered list and the count label.
		// 178 rebuilds the list without touching the label. Other ids are ignored.
		switch(messageId) {
		case 109:
		case 132:
			timesheetGrid.reload();
		    applyDateRange();
		    if (timesheetGrid.prefItem.isPerPeriod()) {
		    	refreshView(true);
		    }
		    else {
		    	refresh();
		    }
		    break;
		case 175:
			sharedData.buildFilteredList(getPrefItem(), (DockableComponent)this.pluginParent);
			updateNeedingActionLabel();
		    timesheetGrid.repaintRange(-1, -1, -1, -1);
			repaint();
			break;
		case 178:
			sharedData.buildFilteredList(getPrefItem(), (DockableComponent)this.pluginParent);
		    timesheetGrid.repaintRange(-1, -1, -1, -1);
			repaint();
			break;
		}
	}

	private void onManagerSelected(ActionEvent evt) {
		// Events fired while refreshManagerFilter repopulates the combo are skipped, and choosing
		// the person who is already the summary key does nothing.
		if (!managedByCombo.isUpdating()) {
			Person selected = (Person)managedByCombo.getSelectedItem();
			if (selected != null && selected.getPersonId() != sharedData.getSummaryKey()) {
				sharedData.setSummaryKey(selected.getPersonId());
				refreshView(true);
			}
		}
	}

	private void onStatusFilterChanged(ActionEvent evt) {
		// The chosen index is stored even while the combo is updating; only the rebuild of the
		// filtered list is skipped then.
		sharedData.setStatusValue(statusFilterCombo.getSelectedIndex());
		if (!statusFilterCombo.isUpdating())
			sharedData.buildFilteredList(getPrefItem(), (DockableComponent)this.pluginParent);
	}

	/**
	 * Swaps in a new scroll strip for the selected tab's toolbar at the saved constraints. The
	 * status filter is inserted at index 3 of the summary row, after the label, the count and the
	 * spacer, on the calendar tab, and removed on the timesheet tab.
	 */
	public void onTabChanged(ChangeEvent evt) {
		remove(scrollStrip);
		if (tabbedPane.getSelectedComponent() == timesheetPanel) {
			scrollStrip = new ScrollStrip(timesheetToolBar);
			summaryRowPanel.remove(statusFilterPanel);
		}
		else {
			scrollStrip = new ScrollStrip(calendarToolBar);
			summaryRowPanel.add(statusFilterPanel, 3);
		}
		add(scrollStrip, stripConstraints);
	}

	/**
	 * Redraws from the existing shared data without rebuilding the summary or the filtered list.
	 */
	public void resetView() {
		dateRange.applyTrackingDates();
		updateNeedingActionLabel();
	    timesheetGrid.repaintRange(-1, -1, -1, -1);
		repaint();
	}

	@Override
	public void unload() {
		// The manager list is reloaded first, keeping the selected person when still present, so
		// the rebuild with a date refresh uses the settled summary key.
		refreshManagerFilter();
		refreshView(true);
	}

	//FocusOwnerProvider
	@Override
	public Component getFocusOwner() {
		return this;
	}
    
    /**
     * Returns the user's active item preference list for this view.
     * 
     * @return the ActiveItemPreferenceList object
     */
    @Override
    public ActiveItemPreferenceList getPreferenceList() {
        // Uses the same view index, 26, that getIndex returns.
        return (ActiveItemPreferenceList)Client.getCurrentUser().getUserOptions().getPreferences().getPreferenceList(26, 16L);
    }
    
	/**
	 * Returns the view preferences index of this view.
	 * 
	 * @return int
	 */
	@Override
	public int getIndex() {
		// Must stay equal to the index used in getPreferenceList, or preferences would be read for
		// another view.
		return 26;
	}

}
