/*
 * Swing panel for editing a work schedule, either a single schedule or a base-plus-override merge,
 * through a month calendar grid, a work-day status combo and four start/end/type range rows.
 * Selecting weekday headers or date cells loads their common ranges into the rows via
 * refreshRangeFields and showSlots. Typing sets the dirty flag, and the edits are parsed and
 * written back to the selection when the selection changes, the date moves, a type combo changes
 * or saveChanges runs. Every edit goes to the working copy `schedule` and, in merge mode, also to
 * `mergeSchedule`'s override. saveChanges validates the result and copies it into the object the
 * panel was built from.
 */
package com.selsaza.psnext.framework;

import com.selsaza.psnext.fieldengine.FieldTimeData;
import com.selsaza.psnext.images.ImageUtil;
import com.selsaza.psnext.setup.NonProjectItem;
import com.selsaza.psnext.spreadsheet.Grid;
import com.selsaza.psnext.spreadsheet.GridSelectionEvent;
import com.selsaza.psnext.spreadsheet.GridSelectionListener;
import com.selsaza.psnext.util.ErrorProcessing;
import com.selsaza.psnext.util.ExtGridBagLayout;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.ExtJButton;
import com.selsaza.psnext.util.ExtJComboBox;
import com.selsaza.psnext.util.ExtJLabel;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.IndirectExtIterator;
import com.selsaza.psnext.util.LinkedNodeList;
import com.selsaza.psnext.util.LongSlot;
import com.selsaza.psnext.util.MergeWorkSchedule;
import com.selsaza.psnext.util.MessageDialog;
import com.selsaza.psnext.util.PlainDate;
import com.selsaza.psnext.util.SlotLinkedList;
import com.selsaza.psnext.util.Verify;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.Iterator;
import java.util.ResourceBundle;
import java.util.TimeZone;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.ListCellRenderer;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class WorkScheduleEditPanel extends JPanel implements ActionListener, CalendarPanelListener, GridSelectionListener, DocumentListener, MouseListener {
	public static final long serialVersionUID = 1;
	/**
	 * Shared bundle for labels, component names and notices; StatusItem labels are read from it in
	 * both constructors.
	 */
	public static ResourceBundle resources = ExtResourceBundle.forBaseName("framework.WorkScheduleEditPanel");
	public Sandbox sandbox;
	/**
	 * True once a range field or type combo has changed since the rows were last loaded;
	 * tryApplyRanges only parses and applies when this is set.
	 */
	public boolean dirty;
	private boolean loading;
	/**
	 * Working copy that the calendar displays and all edits modify; saveChanges copies it back
	 * into originalSchedule in single-schedule mode.
	 */
	public WorkSchedule schedule;
	/**
	 * Non-null only for the single-schedule constructor, and isExisting tests exactly that, so it
	 * doubles as the mode flag.
	 */
	public WorkSchedule originalSchedule;
	/**
	 * Cloned merge being edited in merge mode (null otherwise); its override schedule receives
	 * every change, and saveChanges copies it into sourceMergeSchedule.
	 */
	public MergeWorkSchedule mergeSchedule;
	public MergeWorkSchedule sourceMergeSchedule;
	private boolean editable;
	public ExtJLabel nameLabel;
	public PopupMenuTextField nameField;
	public ExtJLabel baseCalendarLabel;
	public PopupMenuComboBox baseCalendarCombo;
	public CalendarPanel calendarPanel;
	public JPanel workDayPanel;
	public ExtJLabel workDayLabel;
	public PopupMenuComboBox workDayCombo;
	public ExtJButton repeatButton;
	public JPanel workRangesPanel;
	public ExtJLabel workRangesLabel;
	public PopupMenuTextField rangeStartFields[];
	public PopupMenuTextField rangeEndFields[];
	public PopupMenuComboBox rangeTypeCombos[];
	public StatusItem customItem;
	public StatusItem defaultItem;
	public StatusItem nonWorkItem;
	public StatusItem workItem;
	public StatusItem blankItem;
	/**
	 * Work-day combo item shown after the last refresh; choosing Custom restores this item,
	 * because Custom only reports a mixed selection.
	 */
	public StatusItem previousItem;
	public DefaultComboBoxModel baseModel;
	public DefaultComboBoxModel workDayModel;
	/**
	 * True when the first selection rectangle lies in the weekday header row; updateWorkDayCombo
	 * then offers only the four basic statuses.
	 */
	private boolean rowSelected;
	public ExtGridBagLayout rangeLayout;
	public Border etchedBorder;
	public CalendarLegend calendarLegend;
	/**
	 * Set by saveChanges when the saved ranges differ from the source, so callers can tell a real
	 * change from a plain confirm.
	 */
	public boolean scheduleChanged;
	
	/**
	 * Single-schedule mode: the panel edits a copy of sched, shows the name field instead of the
	 * base calendar combo (mergeSchedule is still null when buildLayout runs), and always allows
	 * repeats. buildComboModels must run before refreshRangeFields, because showSlots selects
	 * items in those combos. Listeners are registered last so the initial population does not mark
	 * the panel dirty.
	 */
	public WorkScheduleEditPanel(Sandbox sb, WorkSchedule sched)
	{
		nameLabel = new ExtJLabel();
		nameField = new PopupMenuTextField();
		baseCalendarLabel = new ExtJLabel();
		baseCalendarCombo = new PopupMenuComboBox();
		workDayPanel = new JPanel();
		workDayLabel = new ExtJLabel();
		workDayCombo = new PopupMenuComboBox();
		repeatButton = new ExtJButton(ImageUtil.loadIcon("repeat.png"));
		workRangesPanel = new JPanel();
		workRangesLabel = new ExtJLabel();
		rangeStartFields = new PopupMenuTextField[4];
		rangeEndFields = new PopupMenuTextField[4];
		rangeTypeCombos = new PopupMenuComboBox[4];
		customItem = new StatusItem(resources.getString("Custom"));
		defaultItem = new StatusItem(resources.getString("Default"));
		nonWorkItem = new StatusItem(resources.getString("Non_Work"));
		workItem = new StatusItem(resources.getString("Work"));
		blankItem = new StatusItem("");
		rowSelected = false;
		rangeLayout = new ExtGridBagLayout();
		calendarLegend = new CalendarLegend();
		scheduleChanged = false;
		
		sandbox = sb;
		sourceMergeSchedule = null;
		mergeSchedule = null;
		originalSchedule = sched;
		schedule = new WorkSchedule(sched);
		editable = true;
		initDefaults();
		buildLayout(true);
		nameField.setText(schedule.getLocalizableString().getText());
		buildComboModels();
		refreshRangeFields();
		registerListeners();
	}

	/**
	 * Merge mode: both the merge and its merged schedule are cloned, so nothing reaches sched
	 * until saveChanges. initCalendar must come first because it creates the range fields and the
	 * calendar panel that buildLayout places and setEditable enables.
	 */
	public WorkScheduleEditPanel(Sandbox sb, MergeWorkSchedule sched, boolean edit, boolean allowRepeats)
	{
		nameLabel = new ExtJLabel();
		nameField = new PopupMenuTextField();
		baseCalendarLabel = new ExtJLabel();
		baseCalendarCombo = new PopupMenuComboBox();
		workDayPanel = new JPanel();
		workDayLabel = new ExtJLabel();
		workDayCombo = new PopupMenuComboBox();
		repeatButton = new ExtJButton(ImageUtil.loadIcon("repeat.png"));
		workRangesPanel = new JPanel();
		workRangesLabel = new ExtJLabel();
		rangeStartFields = new PopupMenuTextField[4];
		rangeEndFields = new PopupMenuTextField[4];
		rangeTypeCombos = new PopupMenuComboBox[4];
		customItem = new StatusItem(resources.getString("Custom"));
		defaultItem = new StatusItem(resources.getString("Default"));
		nonWorkItem = new StatusItem(resources.getString("Non_Work"));
		workItem = new StatusItem(resources.getString("Work"));
		blankItem = new StatusItem("");
		rowSelected = false;
		rangeLayout = new ExtGridBagLayout();
		calendarLegend = new CalendarLegend();
		scheduleChanged = false;
		
		sandbox = sb;
		sourceMergeSchedule = sched;
		mergeSchedule = (MergeWorkSchedule)sourceMergeSchedule.clone();
		schedule = (WorkSchedule)sourceMergeSchedule.getMergedSchedule().clone();
		editable = edit;
		initCalendar(allowRepeats);
		buildLayout(allowRepeats);
		setEditable(edit);
		loadBaseCalendars();
		buildComboModels();
		refreshRangeFields();
		registerListeners();
	}
	
	@Override
	public void addNotify() {
		super.addNotify();
		
		//
		// Set the preferred sizes for the text fields and combo boxes, taking
		// fonts into consideration.
		//
		PopupMenuTextField testtf = new PopupMenuTextField();
		testtf.setFont(this.getFont());
		// Formats the instant 86400000 ms minus the zone's raw offset, a time at the end of the
		// day, as sample text. The extra '0' appended below adds a character of slack to the
		// width.
		String testStr = FieldTimeData.formatValueInSandbox(this.sandbox, 86400000L - this.sandbox.getTimeZone().getRawOffset(), null);
		testtf.setText(testStr + '0');
		testtf.validate();
		Dimension tftd = testtf.getPreferredSize();
		PopupMenuComboBox testcb = new PopupMenuComboBox();
		testcb.setFont(this.getFont());
		// A run of wide capitals gives a font-dependent width for the range type combos; all three
		// size limits are pinned so the grid columns stay aligned.
		testcb.addItem("GGGGGGGGGGG");
		testcb.setSelectedIndex(0);
		testcb.validate();
		Dimension cbtd = testcb.getPreferredSize();
		for (int i = 0; i < 4; i++) {
			rangeStartFields[i].setPreferredSize(tftd);
			rangeEndFields[i].setPreferredSize(tftd);
			rangeStartFields[i].setMinimumSize(tftd);
			rangeEndFields[i].setMinimumSize(tftd);
			rangeTypeCombos[i].setPreferredSize(cbtd);
			rangeTypeCombos[i].setMaximumSize(cbtd);
			rangeTypeCombos[i].setMinimumSize(cbtd);
		}
		// Adding a longer second item enlarges the measured preferred size, which is then used for
		// the wider work-day combo.
		testcb.addItem("GGGGGGGGGGGGGGGG");
		Dimension dayctd = testcb.getPreferredSize();
		workDayCombo.setPreferredSize(dayctd);
		workDayCombo.setMaximumSize(dayctd);
		workDayCombo.setMinimumSize(dayctd);
	}
	
	private void initDefaults()
	{
		initCalendar(true);
	}
	
	/**
	 * Creates the four range rows and the calendar panel. When repeats are disallowed, the
	 * calendar gets 1 in place of the container's maxRetries. The calendar opens at the sandbox's
	 * current date.
	 */
	private void initCalendar(boolean allowRepeats)
	{
		for (int i = 0; i < 4; i++) {
			rangeStartFields[i] = new PopupMenuTextField();
			rangeEndFields[i] = new PopupMenuTextField();
			rangeTypeCombos[i] = new PopupMenuComboBox();
		}
		loading = false;
		calendarPanel = new CalendarPanel(sandbox.getTimeZone(), schedule, allowRepeats ? StaticContainer.getCurrentContainer().maxRetries : 1, allowRepeats);
		dirty = false;
		calendarPanel.setDate(new PlainDate(sandbox.getTimeZone(), sandbox.getCurrentDate(false)), true);
	}
	
	/**
	 * Offers every schedule known to the manager as a base calendar and preselects the merge's
	 * current base; this requires mergeSchedule to be set.
	 */
	public void loadBaseCalendars()
	{
		Vector schedules = new Vector(10);
		ExtIterator it = sandbox.getWorkScheduleManager().extIterator();
		it.reset();
		for (; it.hasNext(); schedules.addElement((WorkSchedule)it.next()));
		baseCalendarCombo.setModel(new DefaultComboBoxModel(schedules));
		baseCalendarCombo.setSelectedItem(mergeSchedule.getBaseSchedule());
	}
	
	/**
	 * Builds three lists. baseModel holds only Custom, Default, Non-work and Work, for
	 * weekday-header selections. The work-day model adds each visible non-project charge. The
	 * range type list starts with blank and Work, then adds the same charges. Each charge's
	 * StatusItem object is shared between the work-day list and the range list.
	 */
	public void buildComboModels()
	{
		Vector baseItems = new Vector(4);
		baseItems.add(customItem);
		baseItems.add(defaultItem);
		baseItems.add(nonWorkItem);
		baseItems.add(workItem);
		baseModel = new DefaultComboBoxModel(baseItems);
		Vector items = new Vector(sandbox.getSetup().getNonProjectCharges().size() + 4);
		items.add(customItem);
		items.add(defaultItem);
		items.add(nonWorkItem);
		items.add(workItem);
		Vector ranges = new Vector(sandbox.getSetup().getNonProjectCharges().size() + 2);
		ranges.add(blankItem);
		ranges.add(workItem);
		for (Iterator it = sandbox.getSetup().getNonProjectCharges().iterator(); it.hasNext();) {
			NonProjectItem nonProjectItem = (NonProjectItem)it.next();
			if (nonProjectItem.isVisible()) {
				StatusItem item = new StatusItem(nonProjectItem);
				items.add(item);
				ranges.add(item);
			}
		}
		
		workDayModel = new DefaultComboBoxModel(items);
		workDayCombo.setModel(workDayModel);
		workDayCombo.setRenderer(new WorkDayComboRenderer());
		for(int i = 0; i < 4; i++)
			rangeTypeCombos[i].setModel(new DefaultComboBoxModel(ranges));
	}

	private boolean isExisting() {
		return (originalSchedule != null);
	}

	/**
	 * Chooses the work-day combo entry that summarizes the selected weekdays and dates. A first
	 * pass sets stat to 1 if any item differs from its default. The second pass classifies the
	 * slots: all sharing one type id selects that type (Non-work if there are none); all ids <= 0
	 * selects Work; otherwise Custom.
	 */
	private void updateWorkDayCombo()
	{
		TimeZone tz = sandbox.getTimeZone();
		if (rowSelected)
			workDayCombo.setModel(baseModel);
		else
			workDayCombo.setModel(workDayModel);
		
		int stat = 0;
		ExtIterator itemIt = getSelectedItems();
		for(itemIt.reset(); itemIt.hasNext();) {
			Object selectedItem = itemIt.next();
			
			// For weekday items, only the merge mode (no originalSchedule) compares against the
			// base schedule; in single-schedule mode a weekday always counts as default here.
			if (selectedItem instanceof Integer) {
				if (!isExisting()) {
					int wd = ((Integer)selectedItem).intValue();
					SlotLinkedList slots = schedule.getDayRanges(tz, wd);
					SlotLinkedList baseSlots;
					if (mergeSchedule == null) {
						baseSlots = schedule.getDayRanges(tz, wd);
						Verify.check(false, "mergeWS is null...this should never happen but it's taken care of if it does.");
					}
					else
						baseSlots = mergeSchedule.getBaseSchedule().getDayRanges(tz, wd);
					if (!slots.equals(baseSlots))
						stat = 1;
				}
			} else if (selectedItem instanceof PlainDate) {
				PlainDate pd = (PlainDate)selectedItem;
				long dstart = pd.getMillis();
				long dend = dstart + 86400000L;
				SlotLinkedList slots = schedule.getWorkRanges(tz, dstart, dend);
				// In single-schedule mode a date counts as changed when any exception overlaps its
				// 24-hour span. In merge mode it counts as changed when its ranges differ from the
				// base schedule's ranges for that day.
				if (isExisting()) {
					if (schedule.getExceptions().overlapLength(dstart, dend) > 0)
						stat = 1;
				}
				else if (!slots.equals(mergeSchedule.getBaseSchedule().getWorkRanges(tz, dstart, dend)))
						stat = 1;
			}
		}
		if (stat == 0)
			workDayCombo.setSelectedItem(defaultItem);
		else {
			boolean allTheSame = true;
			boolean isNonWorkday = true;
			boolean firstTime = true;
			LongSlot ls = null;
			SlotLinkedList slots = null;
			itemIt = getSelectedItems();
			for(itemIt.reset(); itemIt.hasNext();) {
				Object selectedItem = itemIt.next();
				if (selectedItem instanceof Integer) {
					int wd = ((Integer)selectedItem).intValue();
					slots = schedule.getDayRanges(tz, wd);
				} else if (selectedItem instanceof PlainDate) {
					PlainDate pd = (PlainDate)selectedItem;
					long dstart = pd.getMillis();
					slots = schedule.getWorkRanges(tz, dstart, dstart + 86400000L);
				}
				Iterator slotit = slots.standardIterator();
				// A later item with no slots after an item that had some means the selection mixes
				// working and non-working days.
				if (!firstTime && ls != null && !slotit.hasNext()) {
					allTheSame = false;
					isNonWorkday = false;
				}
				if (firstTime) {
					LongSlot firstSlot = null;
					if (slotit.hasNext())
						firstSlot = (LongSlot)slotit.next();
					if (firstSlot == null)
						isNonWorkday = false;
					else
						isNonWorkday = firstSlot.getNonWorkId() <= 0L;
					ls = firstSlot;
					firstTime = false;
				}
				for(; slotit.hasNext();) {
					LongSlot slot = (LongSlot)slotit.next();
					// Comparing with the first item's first slot: any slot with a different
					// non-work id clears allTheSame.
					if (ls == null || slot.getNonWorkId() != ls.getNonWorkId()) {
						allTheSame = false;
					}
					if (slot == null || slot.getNonWorkId() > 0L) {
						isNonWorkday = false;
					}
				}
			}
			if (allTheSame) {
				if (ls == null)
					workDayCombo.setSelectedItem(nonWorkItem);
				else {
					// Matches by id, so Work (value -1) is selected when every slot is a plain
					// work slot, and a charge item when all slots carry that charge's internal id.
					for(int x = 0; x < workDayCombo.getItemCount(); x++) {
						StatusItem item = (StatusItem)workDayCombo.getItemAt(x);
						if (item.value == ls.getNonWorkId())
							workDayCombo.setSelectedItem(item);
					}
				}
			} else if (isNonWorkday) {
				workDayCombo.setSelectedItem(workItem);
			}
			else {
				workDayCombo.setSelectedItem(customItem);
			}
		}
		// Cast is safe because every combo model here holds only StatusItem objects.
		previousItem = (StatusItem)workDayCombo.getSelectedItem();
	}

	public int getCalendarIndex()
	{
		return calendarPanel.getFirstDayIndex();
	}
	
	/**
	 * Replaces the edited merge with a fresh clone of sched, discarding unsaved edits, and points
	 * the calendar at the new working copy.
	 */
	public void setSchedules(MergeWorkSchedule sched)
	{
		sourceMergeSchedule = sched;
		mergeSchedule = (MergeWorkSchedule)sourceMergeSchedule.clone();
		schedule = (WorkSchedule)sourceMergeSchedule.getMergedSchedule().clone();
		baseCalendarCombo.setSelectedItem(mergeSchedule.getBaseSchedule());
		calendarPanel.setWorkSchedule(schedule);
		refreshRangeFields();
	}
	
	/**
	 * Range type combos are not switched here directly; updateRangeTypes decides them from
	 * editable and the row contents.
	 */
	public void setEditable(boolean value)
	{
		editable = value;
		baseCalendarCombo.setEnabled(value);
		for(int i = 0; i < 4; i++) {
			rangeStartFields[i].setEnabled(value);
			rangeEndFields[i].setEnabled(value);
		}
		workDayCombo.setEnabled(value);
		repeatButton.setEnabled(value);
		updateRangeTypes();
	}
	
	/**
	 * A type combo is usable only when editable and both its start and end fields have text, so an
	 * empty row cannot carry a type.
	 */
	private void updateRangeTypes()
	{
		if (editable) {
			for(int i = 0; i < 4; i++) {
				if (rangeStartFields[i].getDocument().getLength() > 0 && rangeEndFields[i].getDocument().getLength() > 0)
					rangeTypeCombos[i].setEnabled(true);
				else
					rangeTypeCombos[i].setEnabled(false);
			}
		}
		else {
			for(int i = 0; i < 4; i++)
				rangeTypeCombos[i].setEnabled(false);
			
		}
	}

	/**
	 * Copies a work-day choice to each filled row. Default maps to Work, because the range combos
	 * have no Default entry, and empty rows get blank.
	 */
	private void applyItemToRanges(StatusItem item)
	{
		for(int i = 0; i < 4; i++) {
			if (rangeStartFields[i].getDocument().getLength() > 0 && rangeEndFields[i].getDocument().getLength() > 0) {
				if (item == defaultItem)
					rangeTypeCombos[i].setSelectedItem(workItem);
				else
					rangeTypeCombos[i].setSelectedItem(item);
			}
			else
				rangeTypeCombos[i].setSelectedItem(blankItem);
		}
	}
	
	/**
	 * The calendar panel's self-listener is swapped for this panel, so dateChanged can apply
	 * pending edits before forwarding to calendarPanel.dateChanged.
	 */
	private void registerListeners()
	{
		calendarPanel.removeListener(calendarPanel);
		calendarPanel.addListener(this);
		calendarPanel.getGrid().addGridSelectionListener(this);
		calendarPanel.getGrid().getGridComponent().addMouseListener(this);
		baseCalendarCombo.addActionListener(this);
		for(int i = 0; i < 4; i++) {
			rangeStartFields[i].getDocument().addDocumentListener(this);
			rangeEndFields[i].getDocument().addDocumentListener(this);
			rangeTypeCombos[i].addActionListener(this);
		}
		workDayCombo.addActionListener(this);
		repeatButton.addActionListener(this);
	}
	
	public void buildLayout(boolean allowRepeats)
	{
		setName("panelWorkScheduleEdit");
		nameField.setName("tfName");
		baseCalendarCombo.setName("cbBaseCalendar");
		workDayCombo.setName("cbWorkDay");
		repeatButton.setNameFromBundle(resources, "bWorkRangeRepeat");
		for(int i = 0; i < 4; i++) {
			// Names are built per row, e.g. row index 2 gives "tfWorkRange3Start",
			// "tfWorkRange3End" and "cbWorkRange3Type".
			rangeStartFields[i].bindResource(resources, "tfWorkRange" + Integer.toString(i + 1) + "Start");
			rangeEndFields[i].bindResource(resources, "tfWorkRange" + Integer.toString(i + 1) + "End");
			rangeTypeCombos[i].setBundle(resources, "cbWorkRange" + Integer.toString(i + 1) + "Type");
		}

		setBorder(new EmptyBorder(4, 4, 4, 4));
		etchedBorder = BorderFactory.createEtchedBorder();

		setLayout(new ExtGridBagLayout());

		nameLabel.setBundleText(resources, "Name:");
		nameLabel.setLabelFor(nameField);
		baseCalendarLabel.setBundleText(resources, "Base_Calendar:");
		baseCalendarLabel.setLabelFor(baseCalendarCombo);
		workDayLabel.setBundleText(resources, "Work_Day_");
		workDayLabel.setLabelFor(workDayCombo);
		workDayPanel.setLayout(new FlowLayout());
		workDayPanel.setBorder(etchedBorder);
		workRangesLabel.setBundleText(resources, "Work_Ranges");
		workRangesPanel.setLayout(rangeLayout);
		workRangesPanel.setBorder(etchedBorder);

		JPanel nameBaseCalPanel = new JPanel();

		nameBaseCalPanel.setLayout(new ExtGridBagLayout());
		// Merge mode shows the base calendar chooser; single-schedule mode shows the editable
		// name. The anchor 17 is GridBagConstraints.WEST and the fill 2 is HORIZONTAL.
		if (mergeSchedule != null) {
			nameBaseCalPanel.add(baseCalendarLabel, new GridBagConstraints(0,0,1,1,0.0,1.0,17,0,new Insets(4,4,4,4),0,0));
			nameBaseCalPanel.add(baseCalendarCombo, new GridBagConstraints(1,0,1,1,1.0,1.0,17,2,new Insets(4,4,4,4),0,0));
		}
		else {
			nameBaseCalPanel.add(nameLabel, new GridBagConstraints(0,0,1,1,0.0,1.0,17,0,new Insets(4,4,4,4),0,0));
			nameBaseCalPanel.add(nameField, new GridBagConstraints(1,0,1,1,1.0,1.0,17,2,new Insets(4,4,4,4),0,0));
		}

		add(nameBaseCalPanel, new GridBagConstraints(0,0,2,1,0.0,0.0,10,2,new Insets(4,4,4,4),0,0));
		// The calendar spans two rows and fills both ways (fill 1 is BOTH), with the work-day and
		// range panels stacked to its right.
		add(calendarPanel, new GridBagConstraints(0,1,1,2,1.0,1.0,10,1,new Insets(4,4,4,4),0,0));
		add(workDayPanel, new GridBagConstraints(1,1,1,1,0.0,0.0,10,2,new Insets(4,4,4,4),0,0));
		add(workRangesPanel, new GridBagConstraints(1,2,1,1,0.0,0.0,10,1,new Insets(4,4,4,4),0,0));
		add(calendarLegend, new GridBagConstraints(0,3,2,1,1.0,0.0,10,2,new Insets(4,4,4,4),0,0));

		workDayPanel.add(workDayLabel);
		workDayPanel.add(workDayCombo);
		workRangesPanel.add(workRangesLabel, new GridBagConstraints(0,0,3,1,0.0,0.0,10,0,new Insets(4,4,4,4),0,0));
		for(int i = 0; i < 4; i++) {
			workRangesPanel.add(rangeStartFields[i], new GridBagConstraints(0,i+1,1,1,0.0,1.0,17,0,new Insets(3,3,3,3),0,0));
			workRangesPanel.add(rangeEndFields[i], new GridBagConstraints(1,i+1,1,1,0.0,1.0,17,0,new Insets(3,3,3,3),0,0));
			workRangesPanel.add(rangeTypeCombos[i], new GridBagConstraints(2,i+1,1,1,0.0,1.0,17,0,new Insets(3,3,3,3),0,0));
		}

		// Anchor 13 is EAST, so the repeat button sits at the right under the rows; it is absent
		// when repeats are disallowed.
		if (allowRepeats)
			workRangesPanel.add(repeatButton, new GridBagConstraints(2,6,3,1,0.0,0.0,13,0,new Insets(4,4,4,4),0,0));

		// Read-only panels get a fixed grey background on every container so they look disabled as
		// a whole.
		if (!editable) {
			Color cc = new Color(156, 158, 165);
			setBackground(cc);
			nameBaseCalPanel.setBackground(cc);
			calendarPanel.setBackground(cc);
			calendarLegend.setBackground(cc);
			workRangesPanel.setBackground(cc);
			workDayPanel.setBackground(cc);
		}

		calendarLegend.setBorder(BorderFactory.createLoweredBevelBorder());
		for(int i = 0; i < 4; i++) {
		}
	}
	
	private void setDaySlots(WorkSchedule sched, int dayIndex, SlotLinkedList slots)
	{
		sched.setDayRanges(sandbox.getTimeZone(), dayIndex, slots);
	}
	
	/**
	 * An override for a weekday is kept only when it differs from the base; matching ranges clear
	 * the override day, so the base shows through.
	 */
	private void setMergeDaySlots(int dayIndex, SlotLinkedList slots)
	{
		if (mergeSchedule.getBaseSchedule().getDayRanges(sandbox.getTimeZone(), dayIndex).equals(slots))
			mergeSchedule.getOverrideSchedule().clearDay(sandbox.getTimeZone(), dayIndex);
		else
			mergeSchedule.getOverrideSchedule().setDayRanges(sandbox.getTimeZone(), dayIndex, slots);
	}
	
	/**
	 * Writes a single date into sched. If slots equal that weekday's ranges, only an exception
	 * span for the day is added. Otherwise the time-of-day slots are shifted by dayStart plus the
	 * raw offset to make them absolute before being stored as exception ranges. Because slots is
	 * shifted in place, callers pass clones.
	 */
	private void setDateSlots(WorkSchedule sched, long dayStart, SlotLinkedList slots)
	{
		int wd = (new PlainDate(sandbox.getTimeZone(), dayStart)).getDayOfWeek();
		if (sched.getDayRanges(sandbox.getTimeZone(), wd).equals(slots))
			sched.addException(dayStart, dayStart + 86400000L);
		else {
			slots.shift(dayStart + sandbox.getTimeZone().getRawOffset());
			sched.addExceptionRanges(sandbox.getTimeZone(), dayStart, dayStart + 86400000L, slots);
		}
	}
	
	/**
	 * Decides whether the date's slots count as default for the override. If the edited weekday
	 * still equals the base weekday, they must match the base's ranges on that date; otherwise
	 * they must match the override's weekday ranges. Default adds only an exception span, and
	 * other slots are shifted to absolute times and stored as override exception ranges.
	 */
	private void setMergeDateSlots(long dayStart, SlotLinkedList slots)
	{
		TimeZone tz = sandbox.getTimeZone();
		long dayEnd = dayStart + 86400000L;
		int wd = (new PlainDate(tz, dayStart)).getDayOfWeek();
		boolean isDefault = false;
		if (mergeSchedule.getBaseSchedule().getDayRanges(tz, wd).equals(schedule.getDayRanges(tz, wd))) {
			if (mergeSchedule.getBaseSchedule().getWorkRanges(tz, dayStart, dayEnd).equals(slots))
				isDefault = true;
		}
		else if (mergeSchedule.getOverrideSchedule().getDayRanges(tz, wd).equals(slots))
			isDefault = true;
		if (isDefault)
			mergeSchedule.getOverrideSchedule().addException(dayStart, dayEnd);
		else {
			slots.shift(dayStart + tz.getRawOffset());
			mergeSchedule.getOverrideSchedule().addExceptionRanges(tz, dayStart, dayEnd, slots);
		}
	}

	/**
	 * Fills the four rows from slots; null or fewer slots leave the rest blank, and slots beyond
	 * the fourth are not shown. A non-work id of -1 maps to Work, and an id with no matching item
	 * falls back to blank.
	 */
	private void showSlots(SlotLinkedList slots)
	{
		ExtIterator it = null;
		if (slots != null) {
			it = slots.slotIterator();
			it.reset();
		}
		for(int i = 0; i < 4; i++) {
			if (it != null && it.hasNext()) {
				LongSlot slot = (LongSlot)it.next();
				rangeStartFields[i].setText(FieldTimeData.formatValueInSandbox(sandbox, slot.getStart(), null));
				rangeEndFields[i].setText(FieldTimeData.formatValueInSandbox(sandbox, slot.getEnd(), null));
				if (slot.getNonWorkId() != -1L) {
					StatusItem mySelectedItem = blankItem;
					for(int j = 0; j < rangeTypeCombos[0].getItemCount(); j++) {
						StatusItem item = (StatusItem)rangeTypeCombos[i].getItemAt(j);
						if (item.value == slot.getNonWorkId()) {
							mySelectedItem = item;
							break;
						}
					}
					rangeTypeCombos[i].setSelectedItem(mySelectedItem);
				}
				else
					rangeTypeCombos[i].setSelectedItem(workItem);
			}
			else {
				rangeStartFields[i].setText("");
				rangeEndFields[i].setText("");
				rangeTypeCombos[i].setSelectedItem(blankItem);
			}
		}
		// Setting text fires the document listeners, which set dirty; this is reset afterwards so
		// merely loading a selection never looks like an edit.
		dirty = false;
		updateRangeTypes();
		updateWorkDayCombo();
	}

	/**
	 * Flattens the grid selection into Integer weekday indices for header-row rectangles and
	 * PlainDate values for day cells. A rectangle starting at column -1 includes the row-header
	 * column, so one is dropped from its width. Cells whose day value is not positive are skipped.
	 * Overlapping rectangles can yield the same item twice.
	 */
	public ExtIterator getSelectedItems()
	{
		LinkedNodeList selItems = new LinkedNodeList();
		ExtIterator rectangleIt = calendarPanel.getGrid().getSelectionRectangles(true);
		for(rectangleIt.reset(); rectangleIt.hasNext();) {
			Rectangle rectangle = (Rectangle)rectangleIt.next();
			int sx = Math.max(rectangle.x, 0);
			int ex = rectangle.width;
			if (rectangle.x == -1) {
				sx = 0;
				ex--;
			}
			int sy = Math.max(rectangle.y, 0);
			for(int X = 0; X < ex; X++) {
				// A selection in the header row stands for whole weekdays
				if (rectangle.y == -1)
					selItems.addLast2(new Integer(calendarPanel.getWeekdayColumn(sx + X)));
				else {
					for(int Y = 0; Y < rectangle.height; Y++) {
						int dayVal = calendarPanel.getDayForCell(sy + Y, sx + X);
						if (dayVal > 0) {
							PlainDate plainDate = new PlainDate(calendarPanel.getDate());
							plainDate.setDayOfMonth(dayVal);
							selItems.addLast2(plainDate);
						}
					}
				}
			}
		}

		return selItems.extIterator();
	}

	/**
	 * Reads all four rows into one slot list, skipping rows whose start and end both parse to the
	 * null value. A row that does not parse, has only one end, or has start >= end shows a notice
	 * and throws InvalidDataException, so callers apply nothing partial.
	 */
	private SlotLinkedList parseRanges() throws InvalidDataException
	{
		SlotLinkedList slots = new SlotLinkedList();
		FieldTimeData fieldData = new FieldTimeData(sandbox);
		for(int i = 0; i < 4; i++) {
			LongSlot slot = new LongSlot();
			if (fieldData.parsesFully(rangeStartFields[i].getText(), null)) {
				slot.setStart(fieldData.getTime());
				if (fieldData.parsesFully(rangeEndFields[i].getText(), null)) {
					slot.setEnd(fieldData.getAdjustedTime());
					slot.setNonWorkId(((StatusItem)rangeTypeCombos[i].getSelectedItem()).value);
					if (FieldTimeData.isNullValue(slot.getStart())) {
						if (!FieldTimeData.isNullValue(slot.getEnd())) {
							MessageDialog.showNotice(resources, "Invalid_start_value");
							throw new InvalidDataException();
						}
					} else if (FieldTimeData.isNullValue(slot.getEnd())) {
						MessageDialog.showNotice(resources, "Invalid_end_value");
						throw new InvalidDataException();
					} else if (slot.getStart() >= slot.getEnd()) {
						MessageDialog.showNotice(resources, "Start_value_must");
						throw new InvalidDataException();
					} else
						slots.addSlot(slot);
				} else {
					MessageDialog.showNotice(resources, "Invalid_end_value");
					throw new InvalidDataException();
				}
			} else {
				MessageDialog.showNotice(resources, "Invalid_start_value");
				throw new InvalidDataException();
			}
		}

		return slots;
	}

	/**
	 * Applies a clone of slots to each item, because the set methods shift the list in place.
	 * Afterwards it resets the grid selection and reloads the rows, which also clears dirty.
	 */
	public void applySlotsToIterator(ExtIterator items, SlotLinkedList slots)
	{
		items.reset();
		while(items.hasNext()) {
			Object selItem = items.next();
			if (selItem instanceof Integer) {
				int wd = ((Integer)selItem).intValue();
				setDaySlots(schedule, wd, (SlotLinkedList)slots.clone());
				if (mergeSchedule != null)
					setMergeDaySlots(wd, (SlotLinkedList)slots.clone());
			}
			else if (selItem instanceof PlainDate) {
				long dstart = ((PlainDate)selItem).getMillis();
				setDateSlots(schedule, dstart, (SlotLinkedList)slots.clone());
				if (mergeSchedule != null)
					setMergeDateSlots(dstart, (SlotLinkedList)slots.clone());
			}
		}

		calendarPanel.getGrid().setSelection(-1, -1, -1, -1);
		refreshRangeFields();
	}

	public void applySlotsToSelection(SlotLinkedList slots)
	{
		applySlotsToIterator(getSelectedItems(), slots);
	}

	/**
	 * Restores each selected item to its default. In merge mode a weekday takes the base
	 * schedule's ranges, and in single-schedule mode it takes its own current ranges. A date
	 * always takes the working schedule's ranges for its weekday.
	 */
	public void resetSelectionToDefault()
	{
		Object selectedItem = null;
		ExtIterator items = getSelectedItems();
		for(items.reset(); items.hasNext();) {
			selectedItem = items.next();
			if (selectedItem instanceof Integer) {
				int wd = ((Integer)selectedItem).intValue();
				SlotLinkedList baseSlots;
				if (mergeSchedule == null)
					baseSlots = schedule.getDayRanges(sandbox.getTimeZone(), wd);
				else
					baseSlots = mergeSchedule.getBaseSchedule().getDayRanges(sandbox.getTimeZone(), wd);
				setDaySlots(schedule, wd, (SlotLinkedList)baseSlots.clone());
				if (mergeSchedule != null)
					setMergeDaySlots(wd, (SlotLinkedList)baseSlots.clone());
			}
			else if (selectedItem instanceof PlainDate) {
				long dstart = ((PlainDate)selectedItem).getMillis();
				int wd = ((PlainDate)selectedItem).getDayOfWeek();
				SlotLinkedList baseSlots1 = schedule.getDayRanges(sandbox.getTimeZone(), wd);
				setDateSlots(schedule, dstart, (SlotLinkedList)baseSlots1.clone());
				if (mergeSchedule != null)
					setMergeDateSlots(dstart, (SlotLinkedList)baseSlots1.clone());
			}
		}

		calendarPanel.getGrid().setSelection(-1, -1, -1, -1);
		refreshRangeFields();
	}
	
	@Override
	public void mousePressed(MouseEvent evt)
	{
		try {
			// Double-click toggles work on the clicked weekday header or date; single clicks only
			// select, and non-editable panels ignore both.
			if (editable && evt.getClickCount() > 1) {
				Grid g = calendarPanel.getGrid();
				int row = g.getRowAt(evt.getPoint());
				int col = g.getColumnAt(evt.getPoint());
				Object selectedItem = null;
				SlotLinkedList slots = null;
				if (row == -1) {
					// Header row: toggle the weekday between non-working and working
					if (col > -1) {
						int wd = calendarPanel.getWeekdayColumn(col);
						// A working weekday becomes non-working. A non-working one takes the
						// base's ranges in merge mode, or else two default ranges:
						// 28800000–43200000 and 46800000–61200000 ms (8–12 h and 13–17 h). These
						// are shifted by minus the raw offset, so with an offset of 3600000 the
						// first range becomes 25200000–39600000.
						if (schedule.getDayWorkMillis(sandbox.getTimeZone(), wd) > 0L)
							slots = new SlotLinkedList();
						else {
							if (mergeSchedule != null)
								slots = mergeSchedule.getBaseSchedule().getDayRanges(sandbox.getTimeZone(), wd);
							if (slots == null || slots.isEmpty2()) {
								slots = new SlotLinkedList();
								slots.addSlot(new LongSlot(28800000L, 43200000L));
								slots.addSlot(new LongSlot(46800000L, 61200000L));
							slots.shift(-sandbox.getTimeZone().getRawOffset());
							}
						}
						setDaySlots(schedule, wd, (SlotLinkedList)slots.clone());
						if (mergeSchedule != null)
							setMergeDaySlots(wd, (SlotLinkedList)slots.clone());
					}
				}
				else {
					int dayVal = calendarPanel.getDayForCell(row, col);
					if (dayVal >= 1) {
						PlainDate plainDate = new PlainDate(calendarPanel.getDate());
						plainDate.setDayOfMonth(dayVal);
						int wd = calendarPanel.getWeekdayColumn(col);
						long dstart = plainDate.getMillis();
						// A date with work becomes empty. If its weekday has no work, it gets the
						// two default ranges shifted by minus the raw offset. Otherwise it gets
						// the weekday's ranges.
						long nwms = schedule.workMillisBetweenDefault(dstart, dstart + 86400000L);
						long dwms = schedule.getDayWorkMillis(sandbox.getTimeZone(), wd);
						if (nwms > 0L)
							slots = new SlotLinkedList();
						else if (dwms == 0L) {
							slots = new SlotLinkedList();
							slots.addSlot(new LongSlot(28800000L, 43200000L));
							slots.addSlot(new LongSlot(46800000L, 61200000L));
						slots.shift(-sandbox.getTimeZone().getRawOffset());
						}
						else {
							slots = schedule.getDayRanges(sandbox.getTimeZone(), wd);
						}
						setDateSlots(schedule, dstart, (SlotLinkedList)slots.clone());
						if (mergeSchedule != null)
							setMergeDateSlots(dstart, (SlotLinkedList)slots.clone());
					}
				}
				calendarPanel.getGrid().repaint();
			}
		}
		catch(Throwable t) {
			ErrorProcessing.reportWithContext(t, "Exception caught in WorkScheduleEditPanel.mousePressed");
		}
	}

	/**
	 * Returns false only when parsing fails, after parseRanges has shown a notice; nothing pending
	 * also counts as success.
	 */
	private boolean tryApplyRanges()
	{
		try {
			if (dirty)
				applySlotsToSelection(parseRanges());
		}
		catch(InvalidDataException err) {
			return false;
		}
		return true;
	}

	/**
	 * Merge mode applies pending rows, rejects a week with zero total work, and marks the override
	 * touched if override or base ranges changed before copying the merge back. Single-schedule
	 * mode also requires a non-blank name that no other schedule uses, checked before the rows are
	 * applied.
	 */
	public boolean saveChanges()
	{
		if (mergeSchedule != null) {
			if (!tryApplyRanges())
				return false;
			if (schedule.getWeekSlots().getTotalLength() == 0L) {
				MessageDialog.showNotice(resources, "EmptyWWErr");
				return false;
			}
			if (!mergeSchedule.getOverrideSchedule().hasSameRanges(sourceMergeSchedule.getOverrideSchedule()) || !mergeSchedule.getBaseSchedule().hasSameRanges(sourceMergeSchedule.getBaseSchedule())) {
				mergeSchedule.getOverrideSchedule().touch();
				scheduleChanged = true;
			}
			sourceMergeSchedule.copyFrom(mergeSchedule);
		} else {
			String requiredString = nameField.getText().trim();
			if (requiredString.length() == 0) {
				MessageDialog.showNotice(resources, "Blank_name_not_allowed_");
				return false;
			}

			WorkSchedule sameNameWS = sandbox.getWorkScheduleManager().findByName(requiredString, originalSchedule);
			if (sameNameWS != null) {
				Object msgArgs[] = {
					requiredString
				};
				MessageDialog.showFormattedNotice(resources, "There_is_already", msgArgs);
				return false;
			}

			if (!tryApplyRanges())
				return false;

			if (schedule.getWeekSlots().getTotalLength() == 0L) {
				MessageDialog.showNotice(resources, "EmptyWWErr");
				return false;
			}

			schedule.setName(requiredString);

			if (!schedule.hasSameRanges(originalSchedule)) {
				schedule.touch();
				scheduleChanged = true;
			}

			// copyFrom would overwrite the internal id, so it is saved and restored to keep the
			// original's identity.
			long internalId = originalSchedule.getInternalId();
			originalSchedule.copyFrom(schedule);
			originalSchedule.setInternalId(internalId);
		}
		return true;
	}
	
	@Override
	public void actionPerformed(ActionEvent evt)
	{
		// Events caused by programmatic selection on extended combos are ignored, so showSlots and
		// updateWorkDayCombo do not feed back into edits.
		if (!(evt.getSource() instanceof ExtJComboBox) || !((ExtJComboBox)evt.getSource()).isSelectingProgrammatically()) {
			if (evt.getSource() == repeatButton) {
				// Repeating uses the grid's current cell as the start date; the dialog's iterator
				// yields Long millis that are mapped to PlainDate, so applySlotsToIterator treats
				// each one as a date. A parse error here just aborts.
				int selectedRow = calendarPanel.getGrid().getCurrentRow();
				int selectedColumn = calendarPanel.getGrid().getCurrentColumn();
				int dayVal = calendarPanel.getDayForCell(selectedRow, selectedColumn);
				if (dayVal > 0) {
					PlainDate plainDate = new PlainDate(calendarPanel.getDate());
					plainDate.setDayOfMonth(dayVal);
					RepeatWorkRangesDialog rwrDialog = RepeatWorkRangesDialog.create(this, sandbox, plainDate);
					if (rwrDialog != null && rwrDialog.getFieldData()) {
						try {
							SlotLinkedList slots = parseRanges();
							applySlotsToIterator(new IndirectExtIterator(rwrDialog.getIterator(sandbox.getTimeZone())) {
								@Override
								public Object map(Object item) {
									return new PlainDate(sandbox.getTimeZone(), ((Long)item).longValue());
								}
							}, slots);
						}
						catch(InvalidDataException err) { }
					}
				}
			}
			// Changing the base rebuilds the working copy from the merged result. Selecting
			// Default here is done programmatically and is therefore ignored by the filter above.
			if (evt.getSource() == baseCalendarCombo) {
				WorkSchedule ws = (WorkSchedule)baseCalendarCombo.getSelectedItem();
				if (ws != null) {
					mergeSchedule.setBaseSchedule(ws);
					schedule = (WorkSchedule)mergeSchedule.getMergedSchedule().clone();
					calendarPanel.setWorkSchedule(schedule);
					workDayCombo.setSelectedItem(defaultItem);
					refreshRangeFields();
				}
			}
			else if (evt.getSource() == workDayCombo) {
				// Default, Non-work and Custom act immediately. Work or a charge fills empty rows
				// with the two default ranges tagged with the item's id, then retypes filled rows
				// and leaves them dirty for the next apply.
				StatusItem selectedItem = (StatusItem)workDayCombo.getSelectedItem();
				if (selectedItem == defaultItem)
					resetSelectionToDefault();
				else if (selectedItem == nonWorkItem)
					applySlotsToSelection(new SlotLinkedList());
				else if (selectedItem == customItem)
					workDayCombo.setSelectedItem(previousItem);
				else {
					try {
						if (parseRanges().isEmpty2()) {
							int rawoffset = sandbox.getTimeZone().getRawOffset();
							SlotLinkedList slots = new SlotLinkedList();
							slots.addSlot(new LongSlot(28800000 - rawoffset, 43200000 - rawoffset, selectedItem.value));
							slots.addSlot(new LongSlot(46800000 - rawoffset, 61200000 - rawoffset, selectedItem.value));
							applySlotsToSelection(slots);
						}
					}
					catch(InvalidDataException err) { }
					updateRangeTypes();
					applyItemToRanges(selectedItem);
					dirty = true;
				}
			}
			else {
				// A row whose type is set to blank is cleared, then the rows are applied at once.
				for(int i = 0; i < 4; i++) {
					if (evt.getSource() != rangeTypeCombos[i])
						continue;
					if ((StatusItem)rangeTypeCombos[i].getSelectedItem() == blankItem) {
						rangeStartFields[i].setText("");
						rangeEndFields[i].setText("");
					}
					dirty = true;
					tryApplyRanges();
					break;
				}
			}
		}
	}
	
	/**
	 * Shows the ranges common to every selected item. If any two differ, or nothing is selected,
	 * slots ends as null and the rows are blanked.
	 */
	public void refreshRangeFields()
	{
		SlotLinkedList slots = null;
		ExtIterator items = getSelectedItems();
		for(items.reset(); items.hasNext();) {
			SlotLinkedList newSlots = null;
			Object selectedItem = items.next();
			if (selectedItem instanceof Integer) {
				int wd = ((Integer)selectedItem).intValue();
				newSlots = schedule.getDayRanges(sandbox.getTimeZone(), wd);
			} else if (selectedItem instanceof PlainDate) {
				long dstart = ((PlainDate)selectedItem).getMillis();
				newSlots = schedule.getWorkRanges(sandbox.getTimeZone(), dstart, dstart + 86400000L);
			}
			if (slots == null)
				slots = newSlots;
			else if (!slots.equals(newSlots)) {
				slots = null;
				break;
			}
		}

		showSlots(slots);
	}
	
	@Override
	public void dateChanged()
	{
		// Pending rows are applied while the old month's selection still maps to dates; only then
		// is the calendar moved and the rows reloaded.
		tryApplyRanges();
		calendarPanel.dateChanged();
		refreshRangeFields();
	}
	
	@Override
	public void onSelectionChanged(GridSelectionEvent evt)
	{
		// Event type 2 applies pending rows. Types 4 and 1 recompute rowSelected from the first
		// rectangle only and reload the rows.
		if (evt.type == 2)
			tryApplyRanges();
		else if (evt.type == 4 || evt.type == 1) {
			ExtIterator rectangleIt = calendarPanel.getGrid().getSelectionRectangles(true);
			for(rectangleIt.reset(); rectangleIt.hasNext();) {
				Rectangle rectangle = (Rectangle)rectangleIt.next();
				if (rectangle.y == -1)
					rowSelected = true;
				else
					rowSelected = false;
				break;
			}
			
			refreshRangeFields();
		}
	}
	
	@Override
	public void changedUpdate(DocumentEvent d)
	{
		// Any text change marks pending edits and re-enables or disables that row's type combo.
		dirty = true;
		updateRangeTypes();
	}
	
	@Override
	public void insertUpdate(DocumentEvent d)
	{
		dirty = true;
		updateRangeTypes();
	}
	
	@Override
	public void removeUpdate(DocumentEvent d)
	{
		dirty = true;
		updateRangeTypes();
	}
	
	@Override
	public void mouseClicked(MouseEvent e) {}
	@Override
	public void mouseEntered(MouseEvent e) {}
	@Override
	public void mouseExited(MouseEvent e) {}
	@Override
	public void mouseReleased(MouseEvent e) {}
	
	/**
	 * Combo entry. Items built from a label have value -1, which range slots use for plain work,
	 * and charge items carry the charge's internal id. Entries are compared by reference
	 * throughout.
	 */
	static class StatusItem {
		public String label;
		public long value;
		
		public StatusItem(NonProjectItem item)
		{
			value = -1L;
			label = item.getName();
			value = item.getInternalId();
		}
		
		public StatusItem(String label)
		{
			value = -1L;
			this.label = label;
		}
		
		@Override
		public String toString()
		{
			return label;
		}
	}
	
	static class InvalidDataException extends Exception
	{
		public InvalidDataException() {}
	}
	
	class WorkDayComboRenderer extends JLabel implements ListCellRenderer {
		@Override
		public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
			if (isSelected) {
				setBackground(list.getSelectionBackground());
				setForeground(list.getSelectionForeground());
			} else {
				setBackground(list.getBackground());
				setForeground(list.getForeground());
			}
			// Custom is always drawn in the disabled foreground colour, even when highlighted,
			// since choosing it is reverted.
			if (value == customItem) {
				setBackground(list.getBackground());
				setForeground(UIManager.getColor("Label.disabledForeground"));
			}

			setFont(list.getFont());
			setText((value == null) ? "" : value.toString());
			return this;
		}
		
		public WorkDayComboRenderer() {
			setOpaque(true);
			setBorder(new EmptyBorder(1, 1, 1, 1));
		}
	}

	public boolean isScheduleChanged() {
		return scheduleChanged;
	}
	
}
