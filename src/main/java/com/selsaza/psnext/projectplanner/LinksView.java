/*
 * Shows a task's predecessor links and successor links side by side in a horizontal split pane and
 * keeps both lists in step with sandbox messages. A preference manager created with view index 10
 * supplies the active ViewPreference, which bundles each side's own preference with the divider
 * position; setActivePreferenceItem hands the two sub-preferences to the child views. Depending on
 * the message code, onMessage updates selection, refreshes both lists, or re-applies the
 * preference. Divider moves that reach propertyChange are stored in the preference, while moves
 * made during layout or re-application happen with the listener removed. ViewPreferenceList,
 * ViewPreference and ViewPreferencePlugin store, serialize and edit these preferences.
 */
package com.selsaza.psnext.projectplanner;

import com.selsaza.psnext.docking.PortUtilities;
import com.selsaza.psnext.fieldengine.Field;
import com.selsaza.psnext.framework.DockableComponent;
import com.selsaza.psnext.framework.InstanceState;
import com.selsaza.psnext.framework.Plugin;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.framework.UserOptionItem;
import com.selsaza.psnext.framework.UserOptionsDialogPlugin;
import com.selsaza.psnext.framework.UserOptionsMasterDialog;
import com.selsaza.psnext.framework.UserOptionsTreeNode;
import com.selsaza.psnext.framework.ViewPreferences;
import com.selsaza.psnext.spreadsheet.DefaultFieldGridColumnModel;
import com.selsaza.psnext.spreadsheet.FieldGridColumnModelEditPanel;
import com.selsaza.psnext.util.ActivatePreferenceHelper;
import com.selsaza.psnext.util.ActiveItemPreferenceList;
import com.selsaza.psnext.util.ActiveItemPreferenceListProvider;
import com.selsaza.psnext.util.ActivePreferenceItemProvider;
import com.selsaza.psnext.util.Criteria;
import com.selsaza.psnext.util.DefaultPreferenceItem;
import com.selsaza.psnext.util.ExtActionDelegator;
import com.selsaza.psnext.util.ExtJSplitPane;
import com.selsaza.psnext.util.ExtJTabbedPane;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.ItemReferencer;
import com.selsaza.psnext.util.MessageListener;
import com.selsaza.psnext.util.PreferenceItem;
import com.selsaza.psnext.util.PreferenceList;
import com.selsaza.psnext.util.SerializableMatcher;

import java.awt.Component;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ResourceBundle;

import javax.swing.JSplitPane;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * ViewPort that implements the view containing the linked tasks
 */
public class LinksView extends ExtJSplitPane implements
		ActiveItemPreferenceListProvider, MessageListener,
		PropertyChangeListener, ViewPreferences.IndexProvider,
		ActivePreferenceItemProvider,
		PortUtilities.BestFocusableComponentProvider, Plugin {
	public static ResourceBundle resourceBundle = ExtResourceBundle
			.forBaseName("projectplanner.LinksView");
	private Sandbox sandbox;
	private PredecessorLinkView predecessorView;
	private SuccessorLinkView successorView;
	/**
	 * Makes doLayout place the divider from the preference only once, on the first layout with a
	 * positive width.
	 */
	private boolean dividerInitialized = false;

	public ViewPreference viewPreference;
	public InstanceState.PreferenceManager preferenceManager;
	public long instanceId;

	public LinksView(Sandbox s, ExtActionDelegator parent, long instanceId) {
		super(JSplitPane.HORIZONTAL_SPLIT, true);
		sandbox = s;
		this.instanceId = instanceId;
		setBorder(null);
		predecessorView = new PredecessorLinkView(sandbox, parent, instanceId);
		successorView = new SuccessorLinkView(sandbox, parent, instanceId);
		add(predecessorView, JSplitPane.LEFT);
		add(successorView, JSplitPane.RIGHT);
		addPropertyChangeListener(this);
		// Index 10 is the same value that getIndex and ViewPreference.getIndex return.
		preferenceManager = ((DockableComponent) parent).getInstanceState()
				.createPreferenceManager(10, instanceId);
		// The active preference is assigned before the child views are initialized, so each view
		// already holds its sub-preference when initGrid and initialize run.
		setActivePreferenceItem(preferenceManager.getCurrentItem());
		predecessorView.initGrid(preferenceManager);
		successorView.initialize(preferenceManager);
		predecessorView.columnModel.addListener(this);
		successorView.columnModel.addListener(this);
	}

	@Override
	public void unload() {
	}

	@Override
	public void init() {
		sandbox.getMessageManager().addListener(this);
		predecessorView.getGridComponent().requestFocus();
	}

	@Override
	public boolean isEnabled3() {
		return true;
	}

	@Override
	public void start() {
		sandbox.getMessageManager().removeListener(this);
	}

	@Override
	public boolean isActive() {
		return true;
	}

	@Override
	public void stop() {
	}

	@Override
	public ActiveItemPreferenceList getPreferenceList() {
		return preferenceManager.getList();
	}

	@Override
	public void setActivePreferenceItem(PreferenceItem value) {
		// The cast assumes the item came from this view's preference list; both child views are
		// then pointed at the item's sub-preferences.
		viewPreference = (ViewPreference) value;
		predecessorView.viewPreference = viewPreference.predecessorPreference;
		successorView.viewPreference = viewPreference.successorPreference;
	}

	@Override
	public PreferenceItem getActivePreferenceItem() {
		return viewPreference;
	}

	@Override
	public void applyPreferenceItem() {
		// Applying only broadcasts 136, which onMessage handles in the same branch as 109 and 147.
		sandbox.getMessageManager().broadcast(this, 136);
	}

	@Override
	public int getIndex() {
		return 10;
	}

	@Override
	public Component getFocusComponent() {
		// Focus goes to the predecessor side.
		return predecessorView.getFocusComponent();
	}

	@Override
	public void onMessage(Object source, int message) {
		switch (message) {
			case 100:
				// The view that raised the selection message is skipped, so only the other side
				// resynchronizes its selection.
				if (source != predecessorView) {
					predecessorView.updateSelection();
				}
				if (source != successorView) {
					successorView.updateSelection();
				}
				break;
			case 101:
			case 103:
			case 104:
			case 105:
			case 107:
			case 113:
			case 158:
			case 218:
				// For these codes both lists reload and repaint; the preference itself is left as
				// it is.
				predecessorView.refresh();
				predecessorView.repaint();
				successorView.refresh();
				successorView.repaint();
				break;
			case 109:
			case 136:
			case 147:
				// After ActivatePreferenceHelper.activate, each child is pointed at its
				// sub-preference, takes the sort order from that preference's column model,
				// updates its column model from the whole view preference, then refreshes and
				// repaints.
				ActivatePreferenceHelper.activate(this, this, message, 147);
				predecessorView.viewPreference = viewPreference.predecessorPreference;
				successorView.viewPreference = viewPreference.successorPreference;
				predecessorView.viewPreference = viewPreference.predecessorPreference;
				predecessorView.setSortOrder(predecessorView.viewPreference.getColumnModel().getSortOrder());
				predecessorView.columnModel.updateModel(viewPreference);
				predecessorView.refresh();
				predecessorView.repaint();
				successorView.viewPreference = viewPreference.successorPreference;
				successorView.setSortOrder(successorView.viewPreference.getColumnModel().getSortOrder());
				successorView.columnModel.updateModel(viewPreference);
				successorView.refresh();
				successorView.repaint();
				// The divider is moved with this listener removed, so propertyChange neither
				// writes the position back nor saves it.
				removePropertyChangeListener(this);
				updateDividerLocation();
				addPropertyChangeListener(this);
				break;
			default:
				break;
		}
	}

	/**
	 * Whenever the divider location changes, we need to update
	 * this Viewport's viewPreference so when we save we can be pointed
	 * to the correct divider location.
	 */
	@Override
	public void propertyChange(PropertyChangeEvent e) {
		// Only divider moves of this pane are handled, and only once it has a width; positions
		// reported for a zero-width pane are ignored.
		if (e.getPropertyName().equals(JSplitPane.DIVIDER_LOCATION_PROPERTY)
				&& e.getSource() == this && getWidth() != 0) {
			// If we are not the active view, then we need to make our preference the active one.
			// Only do this if we are not in define view, however.
			if (!sandbox.getFramework().getViewManager().isDefineMode() && !viewPreference.isVisible()) {
				viewPreference = (ViewPreference) preferenceManager.addItem(viewPreference, true);
				// Then update the divider location for that preference
				viewPreference.dividerLocation = ((Integer) e.getNewValue())
				.intValue();
				preferenceManager.save();
			} else {
				viewPreference.dividerLocation = ((Integer) e.getNewValue()).intValue();
			}
		}
	}

	/**
	 * Places the divider the first time this Viewport is laid out with a width.
	 */
	@Override
	public void doLayout() {
		// Layout can move the divider, so the listener is off during layout and such moves never
		// reach propertyChange.
		removePropertyChangeListener(this);
		// Placement happens only once, so later layouts keep any position the user has set since.
		if (!dividerInitialized && getWidth() > 0) {
			updateDividerLocation();
			dividerInitialized = true;
		}
		super.doLayout();
		addPropertyChangeListener(this);
	}

	public void updateDividerLocation() {
		// A negative location means none is stored (new preferences start at -1), so the divider
		// goes to the middle. For example, an 800-pixel pane with a 10-pixel divider puts it at
		// (800 - 10) * 0.5 = 395.
		if (viewPreference.dividerLocation < 0) {
			setDividerLocation(0.5);
		} else {
			setDividerLocation(viewPreference.dividerLocation);
		}
	}

	/**
	 * Persisted list of Links view preferences. Its sandbox is transient: it is set by the Sandbox
	 * constructor, the copy constructor or isValid, and createItem relies on it.
	 */
	public static class ViewPreferenceList extends ActiveItemPreferenceList {
		public static final long serialVersionUID = -3744441320973020791L;
		public static final String title = ExtResourceBundle.forBaseName(
		"projectplanner.LinksView")
		.getString("Links");
		private transient Sandbox sandbox;

		/**
		 * No-argument constructor used when reading through Externalizable; readExternal and
		 * isValid fill in the name and sandbox later.
		 */
		public ViewPreferenceList() {

		}

		public ViewPreferenceList(Sandbox s) {
			super(title);
			sandbox = s;
		}

		/**
		 * Copy constructor
		 */
		public ViewPreferenceList(ViewPreferenceList copyList, Criteria c,
				boolean negate) {
			super(copyList, c, negate);
			sandbox = copyList.sandbox;
		}

		/**
		 * Create an instance of a sub-class
		 * Derived classes should override this with their own copy constructor
		 */
		@Override
		public PreferenceList copyFiltered(Criteria c, boolean negate) {
			return new ViewPreferenceList(this, c, negate);
		}

		@Override
		public String getEditorTitle(UserOptionsMasterDialog dlg,
				UserOptionsTreeNode node) {
			return "dlgOptions.cmpPlanner.modLinks.ItemList";
		}

		@Override
		public void writeExternal(ObjectOutput out) throws IOException {
			// version
			out.writeInt(0);
			super.writeExternal(out);
		}

		@Override
		public void readExternal(ObjectInput in) throws IOException,
		ClassNotFoundException {
			// The version is read and discarded, but it must still be read to keep the stream
			// aligned with writeExternal.
			in.readInt(); //version
			super.readExternal(in);
			// The stored name is replaced by the current localized title.
			setName8(title);
		}

		@Override
		public boolean isValid(Sandbox s) {
			sandbox = s;
			return super.isValid(s);
		}

		@Override
		public PreferenceItem createItem() {
			// New items get a unique name, default sub-preferences and divider -1, which
			// updateDividerLocation treats as the middle.
			return new ViewPreference(sandbox, makeUniqueName((String) null));
		}

		@Override
		public boolean insertItem(PreferenceItem item) {
			// Does not add the item itself; it opens the options dialog positioned on the item.
			UserOptionsMasterDialog dlg = new UserOptionsMasterDialog();
			dlg.selectNodeByItem(item);
			dlg.restoreWindowState();
			return true; // always succeeds
		}

		@Override
		public void reset() {
			// reset and refresh only broadcast 136 and 147; LinksView.onMessage does the actual
			// re-application.
			sandbox.getMessageManager().broadcast(this, 136);
		}

		@Override
		public void refresh() {
			sandbox.getMessageManager().broadcast(this, 147);
		}

	}

	/**
	 * One saved Links view setup: a preference for each side plus the divider location, where -1
	 * means the middle.
	 */
	public static class ViewPreference extends DefaultPreferenceItem implements
			Externalizable, ViewPreferences.IndexProvider, ItemReferencer {
		public transient Sandbox sandbox;
		public int dividerLocation;
		public PredecessorLinkView.ViewPreference predecessorPreference;
		public SuccessorLinkView.ViewPreference successorPreference;
		public static final long serialVersionUID = 4179485248547111794L;

		public ViewPreference(Sandbox s, String name,
				PredecessorLinkView.ViewPreference preference1,
				SuccessorLinkView.ViewPreference preference2, int location) {
			super(name);
			sandbox = s;
			predecessorPreference = preference1;
			successorPreference = preference2;
			dividerLocation = location;
		}

		public ViewPreference() {
		}

		/**
		 * Default preference with fresh sub-preferences and an unset divider.
		 */
		public ViewPreference(Sandbox s, String name) {
			super(name);
			sandbox = s;
			predecessorPreference = new PredecessorLinkView.ViewPreference(
					sandbox);
			successorPreference = new SuccessorLinkView.ViewPreference(sandbox);
			dividerLocation = -1;
		}

		public ViewPreference(ViewPreference preference) {
			copyFrom(preference);
		}

		/**
		 * The sandbox reference is shared, while each sub-preference is replaced by the result of
		 * its clone().
		 */
		public void copyFrom(ViewPreference preference) {
			super.copyFrom(preference);
			sandbox = preference.sandbox;
			predecessorPreference = (PredecessorLinkView.ViewPreference) (preference.predecessorPreference
					.clone());
			successorPreference = (SuccessorLinkView.ViewPreference) (preference.successorPreference
					.clone());
			dividerLocation = preference.dividerLocation;
		}

		@Override
		public UserOptionsDialogPlugin getDialogPlugin() {
			return new ViewPreferencePlugin(this);
		}

		@Override
		public Object clone() {
			return new ViewPreference(this);
		}

		@Override
		public void writeExternal(ObjectOutput out) throws IOException {
			// version
			out.writeInt(0);
			// Write order must match readExternal: version, base data, predecessor, successor,
			// divider.
			super.writeExternal(out);
			out.writeObject(predecessorPreference);
			out.writeObject(successorPreference);
			out.writeInt(dividerLocation);
		}

		@Override
		public void readExternal(ObjectInput in) throws IOException,
		ClassNotFoundException {
			in.readInt(); // version
			super.readExternal(in);
			predecessorPreference = (PredecessorLinkView.ViewPreference) in
			.readObject();
			successorPreference = (SuccessorLinkView.ViewPreference) in
			.readObject();
			dividerLocation = in.readInt();
		}

		/**
		 * @return the view preference index of the links view
		 */
		@Override
		public int getIndex() {
			// Same index as LinksView.getIndex and the preference manager created in its
			// constructor.
			return 10;
		}

		/** The view this item belongs to: its index. */
		@Override
		public int getItemType() {
		    return getIndex();
		}

		@Override
		public long getTabId() {
			return 4L;
		}

		@Override
		public boolean isValid(Sandbox s) {
			// Restores the transient sandbox after loading and passes it to both sub-preferences;
			// the method returns true in every case.
			sandbox = s;
			predecessorPreference.validate(s);
			successorPreference.isValidFor(s);
			return true;
		}

		@Override
		public boolean acceptsField(Field field) {
			// A field is accepted if either side's preference uses it; referencesItem combines the
			// two sides the same way.
			return (predecessorPreference.hasField(field) || successorPreference
					.usesField(field));
		}

		@Override
		public boolean referencesItem(Object item) {
			return predecessorPreference.referencesItem(item)
			|| successorPreference.referencesItem(item);
		}
	}

	/**
	 * Projectplanner plugin for global links option.
	 */
	static class ViewPreferencePlugin extends ExtJTabbedPane implements
	UserOptionsDialogPlugin {
		/**
		 * The preference being edited; only reset changes it.
		 */
		private ViewPreference preference;
		/**
		 * Clone that the edit panels work on, so edits stay off the original until reset copies
		 * them over.
		 */
		public ViewPreference workingPreference;
		public UserOptionsMasterDialog masterDialog =  null;
		private FieldGridColumnModelEditPanel predecessorPanel,
		successorPanel;

		public ViewPreferencePlugin(ViewPreference optionsPreference) {
			masterDialog = null;
			preference = optionsPreference;
			workingPreference = (ViewPreference) preference.clone();
			Sandbox s = workingPreference.sandbox;
			// Each panel edits the column model of the working copy's sub-preference directly.
			predecessorPanel = new FieldGridColumnModelEditPanel(s,
					(DefaultFieldGridColumnModel) workingPreference.predecessorPreference
					.getFieldGridColumnModel(), s.getFieldManager());
			predecessorPanel.setGridName("gridPredFieldGridColModel");
			successorPanel = new FieldGridColumnModelEditPanel(s,
					(DefaultFieldGridColumnModel) workingPreference.successorPreference
					.getFieldGridColumnModel(), s.getFieldManager());
			successorPanel.setGridName("gridSuccFieldGridColModel");

			this.addBundleTab(resourceBundle, "Predecessor", predecessorPanel);
			this.addBundleTab(resourceBundle, "Successor", successorPanel);
			// Switching tabs updates the master dialog's help key to match the tab now shown.
			addChangeListener(new ChangeListener(){
				@Override
				public void stateChanged(ChangeEvent e) {
					refreshMasterTitle();
				}
			});
			this.getModel().setSelectedIndex(0);



		}

		/**
		 * Help key for the selected tab, or null when neither panel is selected.
		 */
		public String getSelectedTabKey() {
			if (this.getSelectedComponent() ==  predecessorPanel) {
				return "dlgOptions.cmpPlanner.modLinks.tabPredecessor";
			}
			else if (this.getSelectedComponent() ==  successorPanel) {
				return "dlgOptions.cmpPlanner.modLinks.tabSuccssor";
			}
			return null;
		}

		public FieldGridColumnModelEditPanel getPredecessorPanel() {
			return predecessorPanel;
		}

		public FieldGridColumnModelEditPanel getSuccessorPanel() {
			return successorPanel;
		}

		@Override
		public void attachDialog(UserOptionsMasterDialog dialog) {
			masterDialog = dialog;
			refreshMasterTitle();
		}

		@Override
		public boolean isAvailable() {
			return true;
		}

		@Override
		public void reset() {
			// Despite its name, reset commits the edits: the panels first flush their changes into
			// the working copy.
			predecessorPanel.applyChanges();
			successorPanel.applyChanges();

			// The original's localizable string is copied into the working copy so that copyFrom
			// does not replace the original's name.
			workingPreference.setLocalizableString(preference
					.getLocalizableString());

			// The comparison must run before copyFrom, because after copying the two would no
			// longer differ. itemChanged is reported only for an item the sandbox holds and whose
			// serialized form changed.
			if (workingPreference.sandbox.containsItem((Object) preference)
					&& !SerializableMatcher.isSerializedEqual(preference,
							workingPreference))
				workingPreference.sandbox.itemChanged(preference);

			preference.copyFrom(workingPreference);
			// Broadcasting 136 makes open Links views re-apply their preference.
			preference.sandbox.getMessageManager().broadcast(this, 136);
		}

		@Override
		public Component asComponent() {
			return this;
		}

		@Override
		public String getHelpKey(UserOptionsTreeNode node) {
			return getSelectedTabKey();
		}

		@Override
		public void onOptionChanged(UserOptionItem item) {
			refreshMasterTitle();
		}
		public void refreshMasterTitle() {
			// Until attachDialog runs there is no master dialog to update.
			if (masterDialog !=  null) {
				masterDialog.setHelpKey(getSelectedTabKey());
			}
		}
	}
}
