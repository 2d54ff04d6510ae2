/*
 * Lets the user choose drum resources for all projects in a sandbox and set leveling options, then
 * merges the projects through CritChain and stores the chosen drums on each project. The
 * constructor reads the user's SyncPreference, fills the available list from the resources
 * CritChain flags, preselects the drums that every project shares, builds the layout and only then
 * registers listeners. actionPerformed moves resources between two LinkedNodeLists that back the
 * list models, reorders them by the CritChain resource order when sorting is on, and on OK
 * validates input, writes the preference and runs the merge between beginAction and endAction.
 * SyncPreference holds the settings that are written out; BMPOptions exposes them to
 * BufferCalculationPanel.
 */
package com.selsaza.psnext.criticalchain;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.fieldengine.FieldDoubleData;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.framework.TimeScale;
import com.selsaza.psnext.projectplanner.Project;
import com.selsaza.psnext.util.CollectionExtIterator;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.ExtJButton;
import com.selsaza.psnext.util.ExtJCheckBox;
import com.selsaza.psnext.util.ExtJDialog;
import com.selsaza.psnext.util.ExtJLabel;
import com.selsaza.psnext.util.ExtJList;
import com.selsaza.psnext.util.ExtJTextField;
import com.selsaza.psnext.util.ExtJTitledPanel;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.IteratorListModel;
import com.selsaza.psnext.util.LinkedNodeList;
import com.selsaza.psnext.util.MessageDialog;
import com.selsaza.psnext.util.OKCancelHelpPanel;
import com.selsaza.psnext.util.Util;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.ListIterator;
import java.util.ResourceBundle;

import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * Dialog for synchronizing projects. It allows specification of drum resources and leveling options; the buffer calculation
 * options are handled by BufferCalculationPanel.
 */
public class SynchronizeProjectsDialog extends ExtJDialog implements ActionListener
{
	/**
	 * The resource bundle for localized strings.
	 */
	public static ResourceBundle resourceBundle = ExtResourceBundle.forBaseName("criticalchain.SynchronizeProjectsDialog");

	private Sandbox sandbox;
	private CritChain critChain;
	/**
	 * Resource order computed by CritChain the first time sorting is applied, then reused for
	 * every later sort in this dialog.
	 */
	private LinkedNodeList<Object> drumList;
	/**
	 * This list and selectedDrumResources are the live contents of the two list models. They are
	 * changed in place and the models refreshed, so they must not be replaced by new list objects.
	 */
	private LinkedNodeList<Object> availableResources;
	private LinkedNodeList<Object> selectedDrumResources;
	private ExtJList availableList;
	private ExtJList selectedList;
	private ExtJButton addButton;
	private ExtJButton removeButton;
	private ExtJCheckBox sortCheckBox;
	private BufferCalculationPanel bufferPanel;
	private ExtJCheckBox interleaveCheckBox;
	private ExtJCheckBox scaledAvailabilityCheckBox;
	private ExtJTextField pctOfNormalField;
	private OKCancelHelpPanel buttonPanel;
	private ExtJLabel pctOfNormalLabel;
	/**
	 * The object held by the sandbox's user preferences, so changes written here, such as the sort
	 * flag, take effect at once and remain even when the dialog is cancelled.
	 */
	public SyncPreference preference;

	/**
	 * Persistent settings of this dialog, written and read explicitly through Externalizable.
	 */
	public static class SyncPreference implements Externalizable
	{
		/**
		 * With Externalizable the stream content is set by writeExternal and readExternal, not by
		 * default field serialization.
		 */
		public static final long serialVersionUID = -7885539310715577606L;

		/**
		 * Buffer calculation type, read and written by BufferCalculationPanel through
		 * BMPOptions.setBufferType and getBufferType; the default is 1.
		 */
		private int mode;
		/**
		 * Through BMPOptions: bufferSize holds the percent of safety, bufferMargin the percent of
		 * duration, duration the additive constant and timeScale the round-up unit.
		 */
		private double bufferSize;
		private double bufferMargin;
		private long duration;
		private TimeScale timeScale;
		private boolean interleave;
		private boolean useScaledAvailability;
		/**
		 * Stored as a fraction, so the default of 1 is shown in the dialog through the percent
		 * format.
		 */
		private double percentOfNormal;
			
		@SuppressWarnings("unused")
		private boolean extraFlag;

		private boolean sortResources;

		public SyncPreference()
		{
			mode = 1;
			bufferSize = 0.0;
			bufferMargin = 0.0;
			duration = 0;
			timeScale = TimeScale.day;
			interleave = true;
			useScaledAvailability = false;
			percentOfNormal = 1;
			extraFlag = false;
			sortResources = false;
		}

		/**
		 * Reads the fields in exactly the order writeExternal writes them; a change to either
		 * method must be mirrored in the other or every later field is misread.
		 */
		@Override
		public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException
		{
			// format version, not used
			in.readInt();
			mode = in.readInt();
			bufferSize = in.readDouble();
			bufferMargin = in.readDouble();
			duration = in.readLong();
			// What comes back is the object that timeScale.toDummy() produced when writing;
			// rebindTimeScale replaces it with the value resolved in a sandbox.
			timeScale = (TimeScale) in.readObject();
			interleave = in.readBoolean();
			useScaledAvailability = in.readBoolean();
			percentOfNormal = in.readDouble();
			extraFlag = in.readBoolean();
			sortResources = in.readBoolean();
		}

		@Override
		public void writeExternal(ObjectOutput out) throws IOException
		{
			// format version
			out.writeInt(0);
			// Writes format version 0 first, followed by the fields in the order readExternal
			// expects.
			out.writeInt(mode);
			out.writeDouble(bufferSize);
			out.writeDouble(bufferMargin);
			out.writeLong(duration);
			// timeScale must not be null here, since toDummy is called on it; the constructor
			// starts it at TimeScale.day.
			out.writeObject(timeScale.toDummy());
			out.writeBoolean(interleave);
			out.writeBoolean(useScaledAvailability);
			out.writeDouble(percentOfNormal);
			out.writeBoolean(extraFlag);
			out.writeBoolean(sortResources);
		}
		
		/**
		 * Replace the stored time scale with the one resolved in the given sandbox.
		 * 
		 * @param sandbox sandbox in which the time scale is resolved
		 */
		public void rebindTimeScale(Sandbox sandbox)
		{
			// Replaces the stored time scale with whatever timeScale.resolve returns for this
			// sandbox.
			timeScale = timeScale.resolve(sandbox);
		}
		
		public int getMode()
		{
			return mode;
		}

		public void setMode(int mode)
		{
			this.mode = mode;
		}

		public double getBufferSize()
		{
			return bufferSize;
		}

		public void setBufferSize(double bufferSize)
		{
			this.bufferSize = bufferSize;
		}

		public double getBufferMargin()
		{
			return bufferMargin;
		}

		public void setBufferMargin(double bufferMargin)
		{
			this.bufferMargin = bufferMargin;
		}

		public long getDuration()
		{
			return duration;
		}

		public void setDuration(long duration)
		{
			this.duration = duration;
		}

		public TimeScale getTimeScale()
		{
			return timeScale;
		}
		
		public void setTimeScale(TimeScale timeScale)
		{
			this.timeScale = timeScale;
		}

		public boolean isInterleave()
		{
			return interleave;
		}

		public void setInterleave(boolean interleave)
		{
			this.interleave = interleave;
		}

		public boolean isUseScaledAvailability()
		{
			return useScaledAvailability;
		}

		public void setUseScaledAvailability(boolean useScaledAvailability)
		{
			this.useScaledAvailability = useScaledAvailability;
		}

		public double getPercentOfNormal()
		{
			return percentOfNormal;
		}

		public void setPercentOfNormal(double percentOfNormal)
		{
			this.percentOfNormal = percentOfNormal;
		}

		public boolean isSortResources()
		{
			return sortResources;
		}

		public void setSortResources(boolean sortResources)
		{
			this.sortResources = sortResources;
		}
	} // end inner class SyncPreference

	/**
	 * Set preferences and build the dialog box.
	 */
	public SynchronizeProjectsDialog(Sandbox sandbox)
	{
		super(Util.getParentFrame());
		this.sandbox = sandbox;
		// The dialog works on the preference object itself, not a copy; see the field preference.
		preference = sandbox.getUserPreferences().getSyncPreference();

		critChain = new CritChain(sandbox);
		// Starts from every resource CritChain flags; the preselected drums are taken out of this
		// list below.
		availableResources = critChain.collectFlaggedResources();
		selectedDrumResources = new LinkedNodeList<Object>();

		// Available resources are ordered before any are moved, so the list is in sorted form from
		// the start.
		applySortOrder(availableResources);

		// The default drum resources are the resources that are set on all projects;
		// if any project has none, there is no default.
		boolean first = true;
		// The default drums are the intersection of the projects' drum lists. For example,
		// projects with {R1,R2} and {R2,R3} give {R2}. If any project has no drums, the selection
		// is cleared and the loop stops, and with no projects it stays empty.
		ExtIterator prjIter = sandbox.getProjects();
		for (prjIter.reset(); prjIter.hasNext();)
		{
			Project prj = (Project) prjIter.next();
			ArrayList resources = prj.getDrumObjects();
			if (resources == null || resources.isEmpty())
			{
				selectedDrumResources.clear();
				break;
			}
			else if (first)
			{
				selectedDrumResources.addAll(resources);
				first = false;
			}
			else
			{
				selectedDrumResources.retainAll(resources);
			}
		}

		applySortOrder(selectedDrumResources);

		// Each preselected drum is removed from the available list, so a resource appears in only
		// one of the two lists.
		Iterator resIter = selectedDrumResources.iterator();
		while (resIter.hasNext())
		{
			availableResources.remove(resIter.next());
		}

		// buildLayout creates the lists, checkboxes and fields, so it must run before the models
		// and initial values below are set on them.
		buildLayout();
		// The models wrap the dialog's own lists, which is why later changes only need refresh()
		// rather than a new model.
		availableList.setModel(new IteratorListModel(new CollectionExtIterator(availableResources)));
		selectedList.setModel(new IteratorListModel(new CollectionExtIterator(selectedDrumResources)));
		sortCheckBox.setSelected(preference.isSortResources());
		interleaveCheckBox.setSelected(preference.isInterleave());
		scaledAvailabilityCheckBox.setSelected(preference.isUseScaledAvailability());
		// The stored fraction is shown through the percent format; this overwrites the "100" set
		// in buildLayout.
		pctOfNormalField.setText(
		  FieldDoubleData.formatValue(preference.getPercentOfNormal(), FieldDoubleData.createPercentFormat()));

		getFieldData();
		pack();

		// Listeners are registered last, after every component the handler reads or changes
		// exists.
		addButton.addActionListener(this);
		removeButton.addActionListener(this);
		sortCheckBox.addActionListener(this);
		interleaveCheckBox.addActionListener(this);
		buttonPanel.okButton.addActionListener(this);
		buttonPanel.cancelButton.addActionListener(this);
		buttonPanel.helpButton.addActionListener(this);
	}

	/**
	 * Enables the sum of squares option only when drum resources are not interleaved.
	 */
	private void getFieldData()
	{
		// Runs from the constructor and after every handled event, so the sum-of-squares option is
		// enabled exactly when interleaving is off.
		bufferPanel.getSumOfSquaresButton().setEnabled(!interleaveCheckBox.isSelected());
	}

	/**
	 * Builds the layout of the dialog.
	 */
	private void buildLayout()
	{
		setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		setLocalizedTitle(resourceBundle, "Synchronize_Projects");

		GridBagLayout gbl = new GridBagLayout();
		getContentPane().setLayout(gbl);

		// Three-column grid: labels in row 0, the two lists in columns 0 and 2 of row 1 with the
		// Add and Remove buttons between them, and the sort checkbox spanning all three columns in
		// row 2.
		JPanel resourceSelectionPanel = new JPanel(new GridBagLayout());
		resourceSelectionPanel.add(
		  new ExtJLabel(resourceBundle, "Available_Resources"),
		  new GridBagConstraints(
		  0,
		  0,
		  1,
		  1,
		  0.0,
		  0.0,
		  GridBagConstraints.CENTER,
		  GridBagConstraints.NONE,
		  new Insets(6, 6, 0, 6),
		  0,
		  0));
		resourceSelectionPanel.add(
		  new ExtJLabel(resourceBundle, "Drum_Resources"),
		  new GridBagConstraints(
		  2,
		  0,
		  1,
		  1,
		  0.0,
		  0.0,
		  GridBagConstraints.CENTER,
		  GridBagConstraints.NONE,
		  new Insets(6, 6, 0, 6),
		  0,
		  0));

		availableList = new ExtJList();
		availableList.setVisibleRowCount(8);
		resourceSelectionPanel.add(
		  new JScrollPane(availableList),
		  new GridBagConstraints(
		  0,
		  1,
		  1,
		  1,
		  1.0,
		  1.0,
		  GridBagConstraints.CENTER,
		  GridBagConstraints.BOTH,
		  new Insets(0, 6, 6, 6),
		  0,
		  0));

		JPanel addAndRemovePanel = new JPanel(new GridLayout(2, 1, 0, 12));
		resourceSelectionPanel.add(
		  addAndRemovePanel,
		  new GridBagConstraints(
		  1,
		  1,
		  1,
		  1,
		  0.0,
		  0.0,
		  GridBagConstraints.CENTER,
		  GridBagConstraints.NONE,
		  new Insets(6, 6, 6, 6),
		  0,
		  0));
		// The button resource keys also serve as the default texts, shown as arrows pointing
		// toward the target list.
		addButton = new ExtJButton(resourceBundle, "Add>>");
		addAndRemovePanel.add(addButton);
		removeButton = new ExtJButton(resourceBundle, "<<Remove");
		addAndRemovePanel.add(removeButton);

		selectedList = new ExtJList();
		selectedList.setVisibleRowCount(8);
		resourceSelectionPanel.add(
		  new JScrollPane(selectedList),
		  new GridBagConstraints(
		  2,
		  1,
		  1,
		  1,
		  1.0,
		  1.0,
		  GridBagConstraints.CENTER,
		  GridBagConstraints.BOTH,
		  new Insets(0, 6, 6, 0),
		  0,
		  0));

		sortCheckBox = new ExtJCheckBox(resourceBundle, "Sort_resources");
		resourceSelectionPanel.add(
		  sortCheckBox,
		  new GridBagConstraints(
		  0,
		  2,
		  3,
		  1,
		  0.0,
		  0.0,
		  GridBagConstraints.CENTER,
		  GridBagConstraints.NONE,
		  new Insets(0, 0, 0, 6),
		  0,
		  0));

		// A new BMPOptions is passed in, so the buffer choices the panel applies are stored in a
		// SyncPreference.
		bufferPanel =
		  new BufferCalculationPanel(sandbox, resourceBundle, "Capacity_Calc_Title", new BMPOptions());

		ExtJTitledPanel levelingOptionsPanel = new ExtJTitledPanel(new GridBagLayout());
		levelingOptionsPanel.setBorderTitle(resourceBundle, "Leveling");

		interleaveCheckBox = new ExtJCheckBox(resourceBundle, "Interleav_drum_resources_between");
		scaledAvailabilityCheckBox = new ExtJCheckBox(resourceBundle, "Use_scaled_availabilities");
		pctOfNormalLabel = new ExtJLabel(resourceBundle, "Percent_of_normal");
		pctOfNormalField = new ExtJTextField();
		pctOfNormalField.setName("tfPctOfNormal");
		pctOfNormalLabel.setLabelFor(pctOfNormalField);
		// Placeholder only; the constructor replaces it with the formatted preference value.
		pctOfNormalField.setText("100");
		pctOfNormalField.setColumns(10);

		levelingOptionsPanel.add(
		  interleaveCheckBox,
		  new GridBagConstraints(
		  0,
		  0,
		  2,
		  1,
		  1.0,
		  0.0,
		  GridBagConstraints.WEST,
		  GridBagConstraints.NONE,
		  new Insets(6, 6, 6, 6),
		  0,
		  0));
		levelingOptionsPanel.add(
		  scaledAvailabilityCheckBox,
		  new GridBagConstraints(
		  0,
		  1,
		  2,
		  1,
		  1.0,
		  0.0,
		  GridBagConstraints.WEST,
		  GridBagConstraints.NONE,
		  new Insets(6, 6, 6, 6),
		  0,
		  0));
		// The left inset of 24 indents the percent label and field under the scaled availability
		// checkbox.
		levelingOptionsPanel.add(
		  pctOfNormalLabel,
		  new GridBagConstraints(
		  0,
		  2,
		  1,
		  1,
		  0.0,
		  0.0,
		  GridBagConstraints.WEST,
		  GridBagConstraints.NONE,
		  new Insets(6, 24, 6, 6),
		  0,
		  0));
		levelingOptionsPanel.add(
		  pctOfNormalField,
		  new GridBagConstraints(
		  1,
		  2,
		  1,
		  1,
		  1.0,
		  0.0,
		  GridBagConstraints.WEST,
		  GridBagConstraints.NONE,
		  new Insets(0, 0, 0, 0),
		  0,
		  0));
		// This empty panel has a vertical weight of 1.0 and takes up the spare height, keeping the
		// option rows together at the top.
		levelingOptionsPanel.add(
		  new JPanel(),
		  new GridBagConstraints(
		  0,
		  3,
		  1,
		  1,
		  0.0,
		  1.0,
		  GridBagConstraints.WEST,
		  GridBagConstraints.NONE,
		  new Insets(0, 0, 0, 0),
		  0,
		  0));

		buttonPanel = new OKCancelHelpPanel();

		// The resource selection panel spans both columns at the top; the buffer panel sits in the
		// left column and the leveling options in the right column below it, with the
		// OK/Cancel/Help panel last, anchored to the lower right.
		getContentPane().add(
		  resourceSelectionPanel,
		  new GridBagConstraints(
		  0,
		  0,
		  2,
		  1,
		  1.0,
		  1.0,
		  GridBagConstraints.CENTER,
		  GridBagConstraints.BOTH,
		  new Insets(6, 6, 6, 6),
		  0,
		  0));
		getContentPane().add(
		  bufferPanel,
		  new GridBagConstraints(
		  0,
		  1,
		  1,
		  2,
		  1.0,
		  1.0,
		  GridBagConstraints.NORTHWEST,
		  GridBagConstraints.BOTH,
		  new Insets(6, 6, 6, 6),
		  0,
		  0));
		getContentPane().add(
		  levelingOptionsPanel,
		  new GridBagConstraints(
		  1,
		  1,
		  1,
		  1,
		  1.0,
		  1.0,
		  GridBagConstraints.NORTHWEST,
		  GridBagConstraints.HORIZONTAL,
		  new Insets(6, 6, 6, 6),
		  0,
		  0));
		getContentPane().add(
		  buttonPanel,
		  new GridBagConstraints(
		  0,
		  2,
		  2,
		  1,
		  1.0,
		  1.0,
		  GridBagConstraints.SOUTHEAST,
		  GridBagConstraints.NONE,
		  new Insets(6, 6, 6, 6),
		  0,
		  0));
	}

	/**
	 * When sorting is enabled, sort a list of Resource objects in the critical chain resource order (doesn't act on GUI elements).
	 * 
	 * @param resources a list of Resource objects to be sorted
	 */
	private void applySortOrder(LinkedNodeList<Object> resources)
	{
		// When sorting is off, the list is left in its current order, so turning sorting off does
		// not restore an earlier order.
		if (preference.isSortResources())
		{
			if (drumList == null)
			{
				drumList = critChain.computeResourceOrder();
			}
			// drumList is walked from its end, and each resource found in the list is moved to its
			// head with addFirst2, so the found resources end up in drumList order ahead of the
			// rest. For example, with drumList [A,B,C] and resources [X,C,A]: C gives [C,X,A], B
			// is skipped, and A gives [A,C,X].
			ListIterator it = drumList.listIterator(drumList.size());
			while (it.hasPrevious())
			{
				Object aRes = it.previous();
				// Only resources actually present are moved; resources not in drumList keep their
				// relative order at the tail.
				if (resources.remove(aRes) == true)
				{
					resources.addFirst2(aRes);
				}
			}
		}
	}

	/**
	 * ActionListener implementation.
	 * 
	 * Handles the two drum resource selection lists, the add/remove buttons and the options.
	 * 
	 * If OK is pressed, the settings are stored, the projects are merged and the drum resources are set on each project.
	 * 
	 * If HELP is pressed, the help for this dialog is shown.
	 */
	@Override
	public void actionPerformed(ActionEvent ae)
	{
		if (ae.getSource() == buttonPanel.okButton)
		{
			// OK with no drum selected shows a notice and leaves the dialog open without changing
			// anything.
			if (selectedDrumResources.size() == 0)
			{
				MessageDialog.showNotice(resourceBundle, "Select_at_least_one_drumres");
				return;
			}
			// validate the buffer calculation input
			if (bufferPanel.applyInput() == false)
			{
				return;
			}
			// These two flags are written before the percent field is checked, so they are already
			// stored in the shared preference even when the dialog stays open on an invalid
			// percent.
			preference.setInterleave(interleaveCheckBox.isSelected());
			preference.setUseScaledAvailability(scaledAvailabilityCheckBox.isSelected());

			FieldDoubleData pctOfNormalData = new FieldDoubleData(sandbox);
			// The whole text must parse with the percent format; otherwise a notice naming the
			// field's label is shown and the dialog stays open.
			if (!pctOfNormalData.parsesFully(pctOfNormalField.getText(), FieldDoubleData.createPercentFormat()))
			{
				MessageDialog.showFormattedNotice(this, resourceBundle, "Invalid_0_value", new Object[] { pctOfNormalLabel.getText() });
				return;
			}
			preference.setPercentOfNormal(pctOfNormalData.getDoubleValue());

			// The merge and the drum assignment to every project run between beginAction and
			// endAction; the same code, 102, is then passed to fireChange.
			sandbox.getActionManager().beginAction("Synch_Projs", 102);
			critChain.mergeProjects(selectedDrumResources);
			ExtIterator prjIter = sandbox.getProjects();
			for (prjIter.reset(); prjIter.hasNext();)
			{
				Project prj = (Project) prjIter.next();
				// Every project receives the same selected drum list that the dialog holds.
				prj.setDrumObjects(selectedDrumResources);
			}
			sandbox.getActionManager().endAction();

			sandbox.getChangeNotifier().fireChange(this, 102);
			dispose();
		}
		else if (ae.getSource() == buttonPanel.cancelButton)
		{
			dispose();
		}
		else if (ae.getSource() == buttonPanel.helpButton)
		{
			setHelpTopic("dlgSynchronizeProjects");
			showHelp();
		}
		else if (ae.getSource() == addButton)
		{
			// Each selected resource moves from the available list to the drum list. Only the
			// receiving list is re-sorted, but both models are refreshed because both lists
			// changed.
			Object[] sel = availableList.getSelectedValues();
			int i = 0;
			while (i < sel.length)
			{
				Object obj = sel[i];
				availableResources.remove(obj);
				selectedDrumResources.add(obj);
				i++;
			}
			applySortOrder(selectedDrumResources);
			((IteratorListModel) availableList.getModel()).refresh();
			((IteratorListModel) selectedList.getModel()).refresh();
		}
		else if (ae.getSource() == removeButton)
		{
			// The reverse of Add: selected drums go back to the available list, which is then
			// re-sorted, and both views are refreshed.
			Object[] sel = selectedList.getSelectedValues();
			for (int i = 0; i < sel.length; i++)
			{
				Object obj = sel[i];
				selectedDrumResources.remove(obj);
				availableResources.add(obj);
			}
			applySortOrder(availableResources);
			((IteratorListModel) availableList.getModel()).refresh();
			((IteratorListModel) selectedList.getModel()).refresh();
		}
		else if (ae.getSource() == sortCheckBox)
		{
			// The sort flag goes into the preference immediately rather than on OK. Both lists are
			// then reordered if sorting is now on.
			preference.setSortResources(sortCheckBox.isSelected());
			applySortOrder(availableResources);
			((IteratorListModel) availableList.getModel()).refresh();
			applySortOrder(selectedDrumResources);
			((IteratorListModel) selectedList.getModel()).refresh();
		}
		else if (ae.getSource() == interleaveCheckBox)
		{
			// Sum of squares is switched to percent of safety before getFieldData may disable it.
			// This happens whenever interleave is toggled while sum of squares is selected.
			if (bufferPanel.getSumOfSquaresButton().isSelected())
			{
				bufferPanel.getPctOfSafetyButton().setSelected(true);
			}
		}
		// Runs after every event, including OK and Cancel, keeping the sum-of-squares enabled
		// state in step with the interleave checkbox.
		getFieldData();
	}

	/**
	 * Implementation of {@link BufferCalculationPanel.Options} interface.
	 */
	class BMPOptions implements BufferCalculationPanel.Options
	{
		public SyncPreference preference;

		public BMPOptions()
		{
			// Taken from Client.getUserPreferences(), whereas the dialog's own preference field
			// comes from the sandbox's user preferences.
			preference = Client.getUserPreferences().getSyncPreference();
		}

		/**
		 * A method for setting the buffer setting type to pref object.
		 */
		@Override
		public void setBufferType(int mode)
		{
			preference.setMode(mode);
		}

		/**
		 * A method for getting the buffer setting type from pref object.
		 */
		@Override
		public int getBufferType()
		{
			return preference.getMode();
		}

		/**
		 * A method for setting the percent of safety.
		 */
		@Override
		public void setPctOfSafety(double pctOfSafety)
		{
			preference.setBufferSize(pctOfSafety);
		}

		/**
		 * A method for getting the percent of safety.
		 */
		@Override
		public double getPctOfSafety()
		{
			return preference.getBufferSize();
		}

		/**
		 * A method for setting the percent of duration.
		 */
		@Override
		public void setPctOfDuration(double pctOfDuration)
		{
			preference.setBufferMargin(pctOfDuration);
		}

		/**
		 * A method for getting the percent of duration.
		 */
		@Override
		public double getPctOfDuration()
		{
			return preference.getBufferMargin();
		}

		/**
		 * A method for setting the additive constant.
		 */
		@Override
		public void setAdditiveConst(long time)
		{
			preference.setDuration(time);
		}

		/**
		 * A method for getting the additive constant.
		 */
		@Override
		public long getAdditiveConst()
		{
			return preference.getDuration();
		}

		/**
		 * A method for setting the round-up unit.
		 */
		@Override
		public void setRoundUpUnit(TimeScale scale)
		{
			preference.setTimeScale(scale);
		}

		/**
		 * A method for getting the round-up unit.
		 */
		@Override
		public TimeScale getRoundUpUnit()
		{
			return preference.getTimeScale();
		}

	} // end inner class BMPOptions

} // end class SynchronizeProjectsDialog
