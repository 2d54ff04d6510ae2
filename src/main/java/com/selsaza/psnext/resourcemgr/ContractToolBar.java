/*
 * Builds a horizontal toolbar for resource requests whose submit, rework and recall buttons and
 * date range panel come from a ToolBarMap keyed by fixed negative ids. The constructor fills the
 * bar from the toolbar preference and gathers each item's ExtAction into one ExtActionList. That
 * list listens only while the bar is in the component hierarchy and is refreshed when
 * selectionChanged is called. Each status action filters the listener's selected requests through
 * its own Criteria and runs the matching client command; the action's own execute method sets the
 * new state on each owned, lockable request and saves it through the listener. The date range
 * panel checks typed or calendar-picked dates against the ContractToolBarListener and puts the
 * listener's date back when one is rejected.
 */
package com.selsaza.psnext.resourcemgr;

import com.selsaza.psnext.fieldengine.FieldDateData;
import com.selsaza.psnext.fieldengine.FieldFormat;
import com.selsaza.psnext.framework.CalendarDialog;
import com.selsaza.psnext.framework.ExtActionIDs;
import com.selsaza.psnext.framework.Locker;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.framework.customize.ClientCommand;
import com.selsaza.psnext.framework.customize.ClientCommandProvider;
import com.selsaza.psnext.framework.customize.ClientCommands;
import com.selsaza.psnext.images.ImageUtil;
import com.selsaza.psnext.projectplanner.ResourceRequest;
import com.selsaza.psnext.util.Criteria;
import com.selsaza.psnext.util.CriteriaExtIterator;
import com.selsaza.psnext.util.ErrorProcessing;
import com.selsaza.psnext.util.ExtAction;
import com.selsaza.psnext.util.ExtActionList;
import com.selsaza.psnext.util.ExtActionProvider;
import com.selsaza.psnext.util.ExtException;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.ExtJButton;
import com.selsaza.psnext.util.ExtJLabel;
import com.selsaza.psnext.util.ExtJTextField;
import com.selsaza.psnext.util.ExtJToolBar;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.MasterToolbarItemMap;
import com.selsaza.psnext.util.MessageDialog;
import com.selsaza.psnext.util.ToolBarItem;
import com.selsaza.psnext.util.ToolBarPreference;
import com.selsaza.psnext.util.Util;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.JPanel;

public class ContractToolBar extends ExtJToolBar {

	/**
	 * Shared by every nested class here for labels, tooltips, command names and notices, so every
	 * key used below must exist in this one bundle or getString fails.
	 */
	public static ResourceBundle resourceBundle = ExtResourceBundle.forBaseName("resourcemgr.ContractToolBar");

	/**
	 * Keys under which ToolBarMap stores the status actions and the date range panel; the
	 * constructor looks up each preference item id in that map, so these values must match the ids
	 * the preference holds.
	 */
	public static final Integer submitId = new Integer(-400);
	public static final Integer reworkId = new Integer(-399);
	public static final Integer recallId = new Integer(-398);
    public static final Integer dateRangeId = new Integer(-397);

	private ToolBarMap toolBarMap;
	/**
	 * Collects one ExtAction per usable toolbar item so their enabled state can be refreshed
	 * together; see selectionChanged.
	 */
	private ExtActionList actionList;
	
	
	public ContractToolBar(ToolBarPreference toolbarPreference,
			ContractToolBarListener listener) {
		setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
		actionList = new ExtActionList();
		toolBarMap = new ToolBarMap(Util.getSandbox(), listener);
		populate(toolBarMap, toolbarPreference, true);
		// A second pass over the preference ids gathers actions: an ExtAction item is added
		// directly, a provider such as DateRangePanel contributes its getExtAction, and any other
		// item, including null for an id not in the map, is skipped.
		ExtIterator it = toolbarPreference.itemIterator();
		it.reset();
		while (it.hasNext()) {
			Object id = it.next();
			Object item = toolBarMap.get(id);
			if (item instanceof ExtAction)
				actionList.addAction((ExtAction)item);
			else if (item instanceof ExtActionProvider)
				actionList.addAction(((ExtActionProvider)item).getExtAction());
		}
	}

	/**
	 * have to override so the action list gets started when added to the
	 * component hierarchy
	 */
	@Override
	public void addNotify() {
		super.addNotify();
		// Listening starts only after the superclass has attached the bar and stops again in
		// removeNotify, so a bar that is removed and re-added resumes updates.
		actionList.startListening();
	}

	/**
	 * have to override so the action list gets stopped when removed from the
	 * component hierarchy
	 */
	@Override
	public void removeNotify() {
		super.removeNotify();
		actionList.stopListening();
	}

	/** Re-checks the actions' enabled state once the view's selection has changed. */
	public void selectionChanged() {
		// Defers the refresh to the action list instead of enabling or disabling buttons here.
		actionList.updateLater();
	}

	/**
	 * Returns the ids of the toolbar items.
	 */
	public static List initFocusPainting() {
		// A new list is built on each call, holding the three status ids, the separator id and the
		// date range id.
		ArrayList list = new ArrayList();
		list.add(submitId);
		list.add(reworkId);
		list.add(recallId);
		list.add(ExtActionIDs.actionIdMinus96);
        list.add(dateRangeId);
        return list;
	}

	
	/**
	 * Abstract base class for actions that apply status to the selected list of
	 * resource requests.
	 */
	abstract static class StatusAction extends ExtAction implements
			ClientCommandProvider {

		/**
		 * Built once by createCriteria in the constructor and reused both for the enabled check
		 * and for running the action.
		 */
		public Criteria criteria;

		/**
		 * State written to every request this action changes: 3 for submit, 6 for rework, 8 for
		 * recall.
		 */
		public int status;

		public ContractListener listener;

		public Sandbox sandbox;

		public StatusAction(ResourceBundle bundle, String text, String toolTip,
				Icon icon, int status, Sandbox sandbox,
				ContractListener listener) {
			super(bundle, text, toolTip, icon);
			this.status = status;
			setKeepFocus(true);
			this.sandbox = sandbox;
			this.listener = listener;
			// createCriteria runs while StatusAction is still being constructed, before subclass
			// fields are set, so implementations must only create a new Criteria and read no
			// subclass state.
			criteria = createCriteria();
		}

		public abstract Criteria createCriteria();

		@Override
		public void actionPerformed(ActionEvent evt) {
			// Wraps the live selection with this action's criteria so only requests in an accepted
			// state reach the command; the same filtered iterator is passed in both argument
			// positions.
			CriteriaExtIterator ci = new CriteriaExtIterator(listener.getSelectedRequestsIterator(), criteria);
			try {
				getCommand().execute(sandbox, this, ci, ci);
			} catch (com.selsaza.psnext.util.ExtException e) {
				// A failing command is reported rather than thrown, so the event handler returns
				// normally.
				ErrorProcessing.report(e);
			}
		}

		@Override
		public void applyEnabled(ExtAction action) {
			ExtIterator filteredIterator = new CriteriaExtIterator(listener.getSelectedRequestsIterator(), criteria);

			//See if there is at least one valid item.
			boolean hasItem = false;
			boolean mine = false;
			
			// Scans the whole filtered selection; the action is enabled only if at least one
			// accepted request has an organization reporting isMine. Example: one accepted request
			// from another organization plus one whose organization isMine enables it, while
			// accepted requests all from other organizations, or none accepted at all, disable it.
			filteredIterator.reset();
			while (filteredIterator.hasNext())
			{
				hasItem = true;

				ResourceRequest request = (ResourceRequest) filteredIterator.next();

				if (request.getOrganization().isMine()) {
					mine = true;
				}
			}

			action.setEnabled(hasItem && mine);
		}

		/**
		 * Changes requests in turn: requests of other organizations are skipped, but the first one
		 * Locker.Helper.tryLock cannot lock ends the whole loop, so requests after it keep their
		 * state and are not saved.
		 */
		private void applyStatus(ExtIterator it, int status) {
			it.reset();
			while (it.hasNext()) {
				ResourceRequest request = (ResourceRequest) it.next();

				if (!request.getOrganization().isMine())
					continue;
				if (!Locker.Helper.tryLock(request))
					return;

				// The state is set before saveWithStatus so the save carries the new value.
				request.setState(status);

				listener.saveWithStatus(request);
			}
		}

		@Override
		public Object execute(Sandbox sandbox, Object arguments)
				throws com.selsaza.psnext.util.ExtException {
			// arguments must be an ExtIterator of ResourceRequest objects, such as the filtered
			// iterator built in actionPerformed; anything else fails the cast.
			applyStatus((ExtIterator) arguments, status);

			// Notify listeners that the requests changed
			sandbox.getEventDispatcher().fireEvent(this, 40);
			// Both events fire even when no request changed, for example when the first lock
			// attempt fails.
			sandbox.getEventDispatcher().fireEvent(this, 101);

			return null;
		}

		@Override
		public abstract ClientCommand getCommand();
	}

	/**
	 * Action that submits the selected resource requests.
	 */
	public static class SubmitAction extends StatusAction {

		public SubmitAction(Sandbox sandbox,
				ContractToolBar.ContractListener listener) {
			// Sets status 3, the only state RecallCriteria accepts, so a submitted request becomes
			// eligible for recall.
			super(resourceBundle, "SubmitBtn", "SubmitToolTip", ImageUtil
					.loadMenuIcon("submitresrequest.png"),
					3, sandbox, listener);
			setResourceKey("Submit");
            setPrimaryText("tbactionResourceCommitmentSubmit");
		}

		@Override
		public Criteria createCriteria() {
			return new SubmitCriteria();
		}

		class SubmitCriteria implements Criteria {
			public SubmitCriteria() {
			}

			@Override
			public Object clone() {
				return new SubmitCriteria();
			}

			@Override
			public boolean accepts(Object o) {
				// Accepts requests in state 2 or 5; any other object, including null, fails the
				// instanceof test and is rejected.
				if (o instanceof ResourceRequest) {
					ResourceRequest resourceRequest = (ResourceRequest) o;
					return resourceRequest.getState() == 2
							|| resourceRequest.getState() == 5;
				} else {
					return false;
				}
			}
		}

		@Override
		public ClientCommand getCommand() {
			// Looks up the command by SUBMIT_CONTRACT, the same code MyCommand returns from
			// getCommandCode.
			return ClientCommands.getCommand(ClientCommands.SUBMIT_CONTRACT);
		}

		/**
		 * Client command for submit with its code, display name and one reference field; the
		 * rework and recall commands below differ only in code and name key.
		 */
		public static class MyCommand extends ClientCommand {
			@Override
			public Long getCommandCode() {
				return ClientCommands.SUBMIT_CONTRACT;
			}

			@Override
			public String getCommandName() {
				return ContractToolBar.resourceBundle.getString("RMSubmit_SimpleName");
			}

			@Override
			public void initialize(Sandbox arguments) {
				// Adds a single CommandReferenceField built from the sandbox and the shared
				// bundle's default reference field name.
				addField(new CommandReferenceField(arguments, 0,
						resourceBundle, "ResourceReq_defaultRefFieldName"));
			}

			@Override
			public int getFieldDataProviderId() {
				return 20;
			}
		}
	}

	/**
	 * Action that sets the status of the resource request to rework.
	 */
	public static class ReworkAction extends StatusAction {
		public ReworkAction(Sandbox sandbox,
				ContractToolBar.ContractListener listener) {
			// Sets status 6 on the accepted requests.
			super(resourceBundle, "ReworkBtn", "ReworkToolTip", ImageUtil
					.loadMenuIcon("rednot.png"),
					6, sandbox, listener);
			setResourceKey("Rework");
            setPrimaryText("tbactionResourceCommitmentRework");
		}

		@Override
		public Criteria createCriteria() {
			return new ReworkCriteria();
		}

		/**
		 * client command handler
		 */
		@Override
		public ClientCommand getCommand() {
			return ClientCommands.getCommand(ClientCommands.REWORK_CONTRACT);
		}

		public static class MyCommand extends ClientCommand {
			@Override
			public Long getCommandCode() {
				return ClientCommands.REWORK_CONTRACT;
			}

			@Override
			public String getCommandName() {
				return ContractToolBar.resourceBundle.getString("RMRework_SimpleName");
			}

			@Override
			public void initialize(Sandbox arguments) {
				addField(new CommandReferenceField(arguments, 0,
						resourceBundle, "ResourceReq_defaultRefFieldName"));
			}

			@Override
			public int getFieldDataProviderId() {
				return 20;
			}
		}
	}

	public static class ReworkCriteria implements Criteria {
		@Override
		public Object clone() {
			return new ReworkCriteria();
		}

		@Override
		public boolean accepts(Object o) {
			if (o instanceof ResourceRequest) {
				ResourceRequest resourceRequest = (ResourceRequest) o;
				// Java binds && tighter than ||, so this reads (no commitments and state 2) or
				// state 1: a state 1 request is accepted even with commitments, while a state 2
				// request with commitments is rejected.
				return !resourceRequest.hasCommitments()
						&& resourceRequest.getState() == 2
						|| resourceRequest.getState() == 1;
			} else {
				return false;
			}
		}
	}

	/**
	 * Action that recalls the selected resource requests.
	 */
	public static class RecallAction extends StatusAction {
		public RecallAction(Sandbox sandbox,
				ContractToolBar.ContractListener listener) {
			// Sets status 8; recall accepts only requests in state 3.
			super(resourceBundle, "RecallBtn", "RecallToolTip", ImageUtil
					.loadMenuIcon("recallresrequest.png"),
					8, sandbox, listener);
			setResourceKey("Recall");
            setPrimaryText("tbactionResourceCommitmentRecall");

		}

		@Override
		public Criteria createCriteria() {
			return new RecallCriteria();
		}

		@Override
		public ClientCommand getCommand() {
			return ClientCommands.getCommand(ClientCommands.RECALL_CONTRACT);
		}

		public static class MyCommand extends ClientCommand {
			@Override
			public Long getCommandCode() {
				return ClientCommands.RECALL_CONTRACT;
			}

			@Override
			public String getCommandName() {
				return ContractToolBar.resourceBundle.getString("RMRecall_SimpleName");
			}

			@Override
			public void initialize(Sandbox arguments) {
				addField(new CommandReferenceField(arguments, 0,
						resourceBundle, "ResourceReq_defaultRefFieldName"));
			}

			@Override
			public int getFieldDataProviderId() {
				return 20;
			}
		}
	}

	static class RecallCriteria implements Criteria {
		public RecallCriteria() {
		}

		@Override
		public Object clone() {
			return new RecallCriteria();
		}

		@Override
		public boolean accepts(Object o) {
			if (o instanceof ResourceRequest) {
				ResourceRequest resourceRequest = (ResourceRequest) o;
				return resourceRequest.getState() == 3;
			} else {
				return false;
			}
		}
	}

	/**
	 * Panel for editing the date range
	 */
	public static class DateRangePanel extends JPanel implements ToolBarItem, ExtActionProvider, ActionListener, FocusListener
	{
		public ExtJLabel startLabel = new ExtJLabel(resourceBundle, "Start_");
		public ExtJLabel endLabel = new ExtJLabel(resourceBundle, "End_");
		public ExtJTextField startField = new ExtJTextField();
		public ExtJTextField endField = new ExtJTextField();
		public ExtJButton startButton;
		public ExtJButton endButton;
		public ContractToolBarListener listener;
		/**
		 * Handed to the toolbar's action list, so enabling or disabling it toggles all six date
		 * controls.
		 */
		public ExtAction rangeAction;

		public DateRangePanel(ContractToolBarListener listener)
		{
            setOpaque(false);
			setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
			this.listener = listener;
			startField.setName("tfRangeStart");
			endField.setName("tfRangeFinish");
			startLabel.setLabelFor(startField);
			endLabel.setLabelFor(endField);
			// Each field gets a fixed 100 pixel preferred and maximum width while keeping its own
			// height, so the BoxLayout does not stretch it across the toolbar.
			startField.setPreferredSize(new Dimension(100, startField.getPreferredSize().height));
			startField.setMaximumSize(new Dimension(100, startField.getMaximumSize().height));
			endField.setPreferredSize(new Dimension(100, endField.getPreferredSize().height));
			endField.setMaximumSize(new Dimension(100, endField.getMaximumSize().height));
			startField.setHorizontalAlignment(javax.swing.JTextField.TRAILING);
			endField.setHorizontalAlignment(javax.swing.JTextField.TRAILING);
			// Both Enter in a field and leaving a field run validateDate, with the event source
			// deciding which field is checked.
			startField.addActionListener(this);
			endField.addActionListener(this);
			startField.addFocusListener(this);
			endField.addFocusListener(this);

			startLabel.setToolTipKey("tbactionResourceCommitmentStartDate");
			startField.setResourceKey("tbactionResourceCommitmentStartDate");
			endLabel.setToolTipKey("tbactionResourceCommitmentEndDate");
			endField.setResourceKey("tbactionResourceCommitmentEndDate");

			startButton = new ExtJButton(new CalRangeStartAction());
			endButton = new ExtJButton(new CalRangeFinishAction());

			rangeAction = new DateRangeAction();

			if (listener != null)
			{
				// Fills the fields from the listener; the end field shows one millisecond before
				// getFinishDate, so a finish at midnight shows as the instant just before it, on
				// the previous day.
				FieldDateData fd = new FieldDateData(Util.getSandbox(), listener.getStartDate(), true);
				startField.setText(fd.toString());
				fd.setDateMillis(listener.getFinishDate() - 1);
				endField.setText(fd.toString());
			}

			add(startLabel);
			add(startField);
			add(startButton);
			// FullSpacer resolves to ExtJToolBar's nested class, inherited through
			// ContractToolBar.
			add(new FullSpacer());
			add(endLabel);
			add(endField);
			add(endButton);
		}

		@Override
		public ExtAction getExtAction()
		{
			return rangeAction;
		}

		@Override
		public String getLabel()
		{
			return resourceBundle.getString("Date_control");
		}

		@Override
		public Icon getIcon()
		{
			return ImageUtil.loadMenuIcon("calendar.png");
		}

		@Override
		public String getCommand()
		{
			return null;
		}

		// action listener (for text fields)
		@Override
		public void actionPerformed(ActionEvent e)
		{
			// A source equal to startField checks the start date; any other source, here endField,
			// checks the end date.
			validateDate(e.getSource() == startField);
		}

		// focus listener
		@Override
		public void focusGained(FocusEvent e)
		{
		}

		@Override
		public void focusLost(FocusEvent e)
		{
			validateDate(e.getSource() == startField);
		}

		/**
		 * Checks one field: text that does not parse fully, or a parsed date the listener rejects
		 * after Util.normalizeDate, brings up a notice and puts the listener's current date back
		 * into the field; an accepted date stays in the field as typed, since this method only
		 * checks and restores.
		 */
		public void validateDate(boolean start)
		{
			FieldDateData fd = new FieldDateData(Util.getSandbox(), 0L, true);
			if (start)
			{
				if (!fd.parsesFully(startField.getText(), (FieldFormat) null))
				{
					MessageDialog.showNotice(resourceBundle, "Invalid_date_time");
					fd.setDateMillis(listener.getStartDate());
					startField.setText(fd.toString());
				}
				else if (!listener.isValidStart(Util.normalizeDate(fd.getLongValue()).getTime()))
				{
					MessageDialog.showNotice(resourceBundle, "Start_date_must_be_earlier");
					fd.setDateMillis(listener.getStartDate());
					startField.setText(fd.toString());
				}
			}
			else
			{
				if (!fd.parsesFully(endField.getText(), (FieldFormat) null))
				{
					MessageDialog.showNotice(resourceBundle, "Invalid_date_time");
					// The end field is restored to finish minus one millisecond, matching how the
					// constructor fills it.
					fd.setDateMillis(listener.getFinishDate() - 1);
					endField.setText(fd.toString());
				}
				else if (!listener.isValidEnd(Util.normalizeDate(fd.getLongValue()).getTime()))
				{
					MessageDialog.showNotice(resourceBundle, "End_date_must_be_later_than");
					fd.setDateMillis(listener.getFinishDate() - 1);
					endField.setText(fd.toString());
				}
			}
		}

		class CalRangeStartAction extends ExtAction
		{
			public CalRangeStartAction()
			{
				super(resourceBundle, "Set_View_Date_From_", "Set_View_Date_From_Tip", ImageUtil.loadMenuIcon("calendar.png"));
                setPrimaryText("tbactionResourceCommitmentStartDate");
			}

			@Override
			public void actionPerformed(ActionEvent e)
			{
				// Opens the calendar seeded from the current start text; a null result means no
				// date was chosen and the field is left as it was, otherwise the chosen text is
				// set and checked like typed input.
				CalendarDialog dialog = CalendarDialog.showFromText(DateRangePanel.this, Util.getSandbox(), Util.getSandbox().getDefaultWorkSchedule(), startField.getText());
				dialog.show();
				String text = dialog.getFormattedDate();
				if (text != null)
				{
					startField.setText(text);
					validateDate(true);
				}
			}
		}

		class CalRangeFinishAction extends ExtAction
		{
			public CalRangeFinishAction()
			{
				super(resourceBundle, "Set_View_Date_To_", "Set_View_Date_To_Tip", ImageUtil.loadMenuIcon("calendar.png"));
                setPrimaryText("tbactionResourceCommitmentEndDate");
			}

			@Override
			public void actionPerformed(ActionEvent e)
			{
				// Same flow as the start button, but seeded from and written back to the end
				// field.
				CalendarDialog dialog = CalendarDialog.showFromText(DateRangePanel.this, Util.getSandbox(), Util.getSandbox().getDefaultWorkSchedule(), endField.getText());
				dialog.show();
				String text = dialog.getFormattedDate();
				if (text != null)
				{
					endField.setText(text);
					validateDate(false);
				}
			}
		}

		class DateRangeAction extends ExtAction
		{
			public DateRangeAction()
			{
				// Empty text and no tooltip; this action only carries the panel's enabled state.
				super(resourceBundle, "", null);
			}

			@Override
			public void setEnabled(boolean flag)
			{
				startLabel.setEnabled(flag);
				startField.setEnabled(flag);
				startButton.setEnabled(flag);
				endLabel.setEnabled(flag);
				endField.setEnabled(flag);
				endButton.setEnabled(flag);
			}
		}
	}

	/**
	 * contract map
	 */
	public static class ToolBarMap extends MasterToolbarItemMap {
		
		private DateRangePanel dateRangePanel = null;

		/**
		 * Registers every item a preference may name: the dynamic spacer, separator and full
		 * spacer under ExtActionIDs keys, the three status actions sharing the sandbox and
		 * listener, and one DateRangePanel for the same listener.
		 */
		public ToolBarMap(Sandbox sandbox, ContractToolBarListener listener) {
			super(sandbox);
			put(ExtActionIDs.actionIdMinus99,
					new ExtJToolBar.DynamicSpacer());
            put(ExtActionIDs.actionIdMinus96,
					new ExtJToolBar.Separator());
            put(ExtActionIDs.actionIdMinus98,
					new ExtJToolBar.FullSpacer());
			put(submitId, new SubmitAction(sandbox, listener));
			put(reworkId, new ReworkAction(sandbox, listener));
			put(recallId, new RecallAction(sandbox, listener));
			dateRangePanel = new DateRangePanel(listener);
            put(dateRangeId, dateRangePanel);
		}
	}

	/**
	 * Listens to events from the toolbar and performs the requested actions.
	 */
	public interface ContractListener {
		
		/**
		 * Read on every enabled check and every action run, so it must reflect the view's current
		 * selection; its items are cast to ResourceRequest once they pass a criteria.
		 */
		public ExtIterator getSelectedRequestsIterator();

		/**
		 * Saves with the given status.
		 */
		public void saveWithStatus(ResourceRequest request);
	}

	/**
	 * Listens to events from the toolbar, including the date range, and
	 * performs the requested actions.
	 */
	public interface ContractToolBarListener extends ContractListener
	{
		/**
		 * returns true if <b>date</b> is a valid start date for the contract
		 */
		public boolean isValidStart(long date);
		
		/**
		 * returns true if <b>date</b> is a valid end date for the contract
		 */
		public boolean isValidEnd(long date);
		
		/**
		 * returns the start date associated with the resource request set
		 */
		public long getStartDate();
		
		/**
		 * returns the end date associated with the resource request set
		 */
		public long getFinishDate();
	}
}
