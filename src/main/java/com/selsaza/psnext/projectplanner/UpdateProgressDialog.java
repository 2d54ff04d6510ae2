/*
 * Modal dialog that asks for a scope, a progress date and an update method, then applies progress
 * to tasks when OK is pressed. The constructor builds the layout with initComponents, fills the
 * date field, sets default choices, wires every button to actionPerformed and shows the dialog. On
 * OK, the date text is parsed with the same dateFormat used to display it. Tasks are then walked
 * inside one sandbox transaction: each project is set up the first time its tasks appear, and
 * propagateSchedule is called on each task. Listeners get a change notice afterwards.
 */
package com.selsaza.psnext.projectplanner;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.fieldengine.FieldDataProvider;
import com.selsaza.psnext.fieldengine.FieldDateData;
import com.selsaza.psnext.fieldengine.FieldFormat;
import com.selsaza.psnext.framework.CalendarDialog;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.framework.WorkSchedule;
import com.selsaza.psnext.images.ImageUtil;
import com.selsaza.psnext.spreadsheet.FieldGrid;
import com.selsaza.psnext.spreadsheet.FieldGridDataModel;
import com.selsaza.psnext.util.ErrorProcessing;
import com.selsaza.psnext.util.ExtGridBagLayout;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.ExtJButton;
import com.selsaza.psnext.util.ExtJCheckBox;
import com.selsaza.psnext.util.ExtJDialog;
import com.selsaza.psnext.util.ExtJLabel;
import com.selsaza.psnext.util.ExtJRadioButton;
import com.selsaza.psnext.util.ExtJTextField;
import com.selsaza.psnext.util.ExtJTitledPanel;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.MessageDialog;
import com.selsaza.psnext.util.Util;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.HashSet;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JPanel;

/**
 * 
 * Dialog box that lets the user update the progress of all or the selected
 * tasks as of a certain date.
 */
public class UpdateProgressDialog extends ExtJDialog implements ActionListener {
	/**
	 * Shared by every instance; it supplies the title key passed to the superclass, all widget
	 * texts and the invalid-date notice.
	 */
	public static ResourceBundle dialogStrings = ExtResourceBundle.getBundle("projectplanner.UpdateProgressDialog"); // $NON-NLS-1$
	private Sandbox sandbox;
	private TaskGridProvider taskGridProvider;
	private long projectId;

	private FieldFormat dateFormat;

	private JPanel mainPanel = new JPanel();
	private ExtGridBagLayout gridBagLayout = new ExtGridBagLayout();

	private ExtJTitledPanel scopePanel = new ExtJTitledPanel();
	private GridLayout scopeLayout = new GridLayout();
	private ButtonGroup scopeGroup = new ButtonGroup();
	private ExtJRadioButton allTasksButton = new ExtJRadioButton();
	private ExtJRadioButton selectedTasksButton = new ExtJRadioButton();

	private ExtJLabel progressDateLabel = new ExtJLabel();
	private ExtJTextField progressDateField = new ExtJTextField();
	private ExtJButton calendarButton = new ExtJButton();

	private ExtJTitledPanel updateMethodPanel = new ExtJTitledPanel();
	private ButtonGroup updateMethodGroup = new ButtonGroup();
	private ExtJRadioButton delayRemainingButton = new ExtJRadioButton();
	private ExtJRadioButton completeThroughButton = new ExtJRadioButton();
	private GridLayout updateMethodLayout = new GridLayout();

	private JPanel buttonPanel = new JPanel();
	private ExtJButton okButton = new ExtJButton();
	private GridLayout buttonLayout = new GridLayout();
	private ExtJButton helpButton = new ExtJButton();
	private ExtJButton cancelButton = new ExtJButton();
	private ExtJCheckBox setAsOfCheckBox = new ExtJCheckBox();

	public UpdateProgressDialog(Sandbox sandbox, TaskGridProvider taskGridProvider, long projectId) {
		super(Client.getMainFrame(), dialogStrings, "Update_progress", true); // $NON-NLS-1$
		setName("dlgUpdateProgress"); // $NON-NLS-1$
		this.sandbox = sandbox;
		this.taskGridProvider = taskGridProvider;
		this.projectId = projectId;
		// Used both to format the initial date and to parse the field on OK, so text the dialog
		// writes itself always round-trips.
		dateFormat = new FieldDateData.StyleDateFormat(3, 3, true);
		try {
			initComponents();

			// The sandbox's as-of date is unset (0) unless a session gave one; the project's own
			// as-of (status) date comes next, then today.
			long asOf = sandbox.getAsOfDate();
			Project target = sandbox.getProject(projectId);
			// If the project is not found in the sandbox, target is null and the date falls
			// straight through to the current time.
			if (asOf <= 0 && target != null && target.getStatusDate() > 0)
				asOf = target.getStatusDate();
			if (asOf <= 0)
				asOf = sandbox.getCurrentTime();
			progressDateField.setText(FieldDateData.formatDate(sandbox.getDateContext(), asOf, dateFormat));
			allTasksButton.setSelected(true);
			// The OK handler asks taskGridProvider for its grid only when this button is selected,
			// so it stays disabled without a provider.
			selectedTasksButton.setEnabled(taskGridProvider != null);
			completeThroughButton.setSelected(true);
			setAsOfCheckBox.setSelected(true);
			okButton.addActionListener(this);
			cancelButton.addActionListener(this);
			helpButton.addActionListener(this);
			calendarButton.addActionListener(this);
			calendarButton.setIcon(ImageUtil.loadIcon("calendar.png")); //$NON-NLS-1$
			if (Util.hasFlag(4)) {
				calendarButton.setPreferredSize(new Dimension(26, 26));
				calendarButton.setMinimumSize(new Dimension(26, 26));

			}
			// pack sizes the dialog to its components before it is displayed.
			pack();
			show();
		} catch (Exception ex) {
			// The error is reported, not rethrown, so a caller still gets the instance even if
			// setup stopped partway.
			ErrorProcessing.reportWithContext(ex, "Initialization error in UpdateProgressDialog"); // $NON-NLS-1$
		}
	}

	private void initComponents() throws Exception {
		progressDateField.setName("tfProgressDate"); // $NON-NLS-1$
		delayRemainingButton.setName("rbDelayRemaining"); //$NON-NLS-1$
		completeThroughButton.setName("rbCompleteThruProgress"); //$NON-NLS-1$
		calendarButton.setNameFromBundle(dialogStrings, "bProgressDateCal"); //$NON-NLS-1$

		mainPanel.setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));
		mainPanel.setLayout(gridBagLayout);
		scopePanel.setLayout(scopeLayout);
		setAsOfCheckBox.setTextFromBundle(dialogStrings, "Set_project_As_Of_Date_"); //$NON-NLS-1$
		scopeGroup.add(allTasksButton);
		scopeGroup.add(selectedTasksButton);
		allTasksButton.bindBundle(dialogStrings, "All_tasks"); //$NON-NLS-1$
		selectedTasksButton.bindBundle(dialogStrings, "Selected_tasks"); //$NON-NLS-1$
		scopeLayout.setColumns(2);
		scopeLayout.setHgap(12);
		scopePanel.setCompoundTitle(dialogStrings, "Scope"); //$NON-NLS-1$
		progressDateLabel.setBundleText(dialogStrings, "Progress_date_"); //$NON-NLS-1$
		progressDateLabel.setLabelFor(progressDateField);
		calendarButton.setMargin(new Insets(0, 0, 0, 0));
		updateMethodPanel.setCompoundTitle(dialogStrings, "Update_Method"); //$NON-NLS-1$
		updateMethodPanel.setLayout(updateMethodLayout);
		updateMethodGroup.add(completeThroughButton);
		updateMethodGroup.add(delayRemainingButton);
		delayRemainingButton.bindBundle(dialogStrings, "Delay_remaining_to_start_on"); //$NON-NLS-1$
		completeThroughButton.bindBundle(dialogStrings, "Complete_up_through_progress"); //$NON-NLS-1$

		updateMethodLayout.setColumns(1);
		updateMethodLayout.setRows(2);
		okButton.setBundleText(dialogStrings, "OK"); //$NON-NLS-1$
		buttonPanel.setLayout(buttonLayout);
		helpButton.setBundleText(dialogStrings, "Help"); //$NON-NLS-1$
		// Pressing Enter anywhere in the dialog fires OK.
		getRootPane().setDefaultButton(okButton);
		cancelButton.setBundleText(dialogStrings, "Cancel"); //$NON-NLS-1$
		buttonLayout.setHgap(12);
		getContentPane().add(mainPanel, BorderLayout.CENTER);
		mainPanel.add(scopePanel, new GridBagConstraints(0, 0, 3, 1, 0, 0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(6, 6, 6, 6), 0, 0));
		scopePanel.add(allTasksButton, null);
		scopePanel.add(selectedTasksButton, null);
		mainPanel.add(progressDateLabel, //
				new GridBagConstraints(0, 1, 1, 1, 0, 0, //
						GridBagConstraints.CENTER, GridBagConstraints.NONE, //
						new Insets(6, 6, 6, 6), 0, 0));
		// The only column with weightx 1.0, so the date field takes all extra width in row 1.
		mainPanel.add(progressDateField, //
				new GridBagConstraints(1, 1, 1, 1, 1.0, 0, //
						GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, //
						new Insets(6, 6, 6, 0), 0, 0));
		mainPanel.add(calendarButton, //
				new GridBagConstraints(2, 1, 1, 1, 0, 0, //
						GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, //
						new Insets(6, 0, 6, 6), 0, 0));
		mainPanel.add(updateMethodPanel, new GridBagConstraints(0, 2, 3, 1, 1.0, 0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(6, 6, 0, 6), 0, 0));
		updateMethodPanel.add(completeThroughButton, null);
		updateMethodPanel.add(delayRemainingButton, null);

		mainPanel.add(buttonPanel, new GridBagConstraints(0, 4, 3, 1, 1.0, 0, GridBagConstraints.EAST,
				GridBagConstraints.NONE, new Insets(6, 6, 6, 6), 0, 0));
		buttonPanel.add(okButton, null);
		buttonPanel.add(cancelButton, null);
		buttonPanel.add(helpButton, null);
		// Row 3 is added after the button row, but gridy sets the position, so the checkbox still
		// sits above the buttons.
		mainPanel.add(setAsOfCheckBox, new GridBagConstraints(0, 3, 3, 1, 1.0, 0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(6, 6, 6, 6), 0, 0));

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
	 */
	@Override
	public void actionPerformed(ActionEvent e) {
		if (e.getSource() == okButton) {
			FieldDateData asOfFieldData = new FieldDateData(sandbox);
			// On a parse failure the dialog stays open and shows the rejected text; nothing is
			// changed.
			if (asOfFieldData.parsesFully(progressDateField.getText(), dateFormat)) {
				// Progress is taken as of the end of the entered day, and no work schedule is
				// passed.
				long asOfStartTime = asOfFieldData.getEndOfDay((WorkSchedule) null);
				// Tasks of the current project that are not being updated themselves. It is
				// rebuilt whenever the project changes and stays empty for the all-tasks scope.
				HashSet driverTasks = new HashSet();
				ExtIterator tasksToUpdate;
				Project driverProject = null;
				if (selectedTasksButton.isSelected()) {
					FieldGrid taskGrid = taskGridProvider.getGrid();
					// Selected rows may include non-task rows; the instanceof check below skips
					// them.
					tasksToUpdate = ((FieldGridDataModel) taskGrid.getDataModel()).iterateRows(taskGrid.getSelection(true), false);
				} else {
					tasksToUpdate = sandbox.getProject(projectId).getTaskListIterator();
				}
				// All edits share one transaction, and the same code 101 is fired to listeners
				// once it ends.
				sandbox.getTransaction().begin("Update_Progress", 101);
				// The loop reads current() and advances only at the bottom, so each row is handled
				// once, including the first.
				tasksToUpdate.reset();
				while (tasksToUpdate.hasNext()) {
					FieldDataProvider obj = (FieldDataProvider) tasksToUpdate.current();
					if (obj instanceof Task) {
						Task task = (Task) obj;
						Project project = task.getProject();
						// Setup assumes a project's tasks arrive together. If a project's tasks
						// reappear after another project's, its setup runs again and driverTasks
						// is rebuilt.
						if (project != driverProject) {
							driverTasks.clear();
							if (setAsOfCheckBox.isSelected()) {
								// Revision and status date both get the end-of-day time, and the
								// project is recalculated before any of its tasks propagate.
								project.setRevision(asOfStartTime);
								// "Set project As Of Date": the project's As Of Date field reads
								// the status date.
								project.setStatusDate(asOfStartTime);
								project.setModified();
								project.recalculate();
							}
							if (selectedTasksButton.isSelected()) {
								ExtIterator it = project.getTaskListIterator();
								it.reset();
								while (it.hasNext()) {
									driverTasks.add(it.next());
								}
								// selected tasks of the same project are not drivers
								ExtIterator selectedTaskIterator = (ExtIterator) tasksToUpdate.clone();
								while (selectedTaskIterator.hasNext()) {
									Object temp = selectedTaskIterator.next();
									if (temp instanceof Task) {
										Task assignedTask = (Task) temp;
										if (assignedTask.getProject() == project) {
											driverTasks.remove(assignedTask);
										} else {
											break;
										}
									}
								}
							}
						}
						// true means complete up through the progress date; false means delay the
						// remaining work to start on it.
						task.propagateSchedule(driverTasks, asOfStartTime, completeThroughButton.isSelected());
						driverProject = project;
					}
					// The cursor advances for non-task rows too, so they never stall the loop.
					tasksToUpdate.next();
				}
				// The transaction is closed before listeners are notified and before the dialog is
				// disposed.
				sandbox.getTransaction().end();
				sandbox.getNotifier().fireChange(this, 101);
				dispose();
			} else {
				String[] args = new String[] { progressDateField.getText() };
				MessageDialog.showNotice(dialogStrings, "Value_0_is_not_a_valid_date_", args); // $NON-NLS-1$
			}
		} else if (e.getSource() == cancelButton) {
			dispose();
		} else if (e.getSource() == helpButton) {
			openHelp("dlgUpdateProgress"); // $NON-NLS-1$
		} else if (e.getSource() == calendarButton) {
			// The picker is seeded with the current field text and the sandbox's default work
			// schedule.
			CalendarDialog cd = CalendarDialog.showFromText(this, sandbox, sandbox.getDefaultWorkSchedule(), progressDateField.getText());
			cd.show();
			// A null result means no date was picked, so the typed text is kept.
			if (cd.getFormattedDate() != null)
				progressDateField.setText(cd.getFormattedDate());
		}
	}
}
