/*
 * Sets up the cost-item definition view inside the OrganizedPODefinitionView framework: it creates
 * a CostGridDataModel and a CostGrid, and it reports fixed ids and localized labels. Items are
 * saved through CostProcessor after their lock value is cleared. Reloads, action setup and
 * preference changes go through the sandbox messenger, and messages 28, 109 and 166 make the view
 * refresh its rows and reapply its column model. The nested ViewPreferenceList and ViewPreference
 * hold the view settings and serialize them behind a version number. ViewPreferencePlugin edits
 * those settings in the user options dialog.
 */
package com.selsaza.psnext.costmgr;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.fieldengine.Field;
import com.selsaza.psnext.fieldengine.FieldListProvider;
import com.selsaza.psnext.fieldengine.FilterList;
import com.selsaza.psnext.fieldengine.SampleFieldListProvider;
import com.selsaza.psnext.framework.OrganizedPO;
import com.selsaza.psnext.framework.OrganizedPODefinitionView;
import com.selsaza.psnext.framework.OrganizedPOGrid;
import com.selsaza.psnext.framework.OrganizedPOGridDataModel;
import com.selsaza.psnext.framework.PageSetupPreference;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.framework.UserOptionsDialogPlugin;
import com.selsaza.psnext.framework.UserOptionsMasterDialog;
import com.selsaza.psnext.framework.UserOptionsTreeNode;
import com.selsaza.psnext.framework.ViewPreferences;
import com.selsaza.psnext.projectplanner.ActiveFilterDialog;
import com.selsaza.psnext.spreadsheet.DefaultFieldGridColumnModel;
import com.selsaza.psnext.util.BundleString;
import com.selsaza.psnext.util.Criteria;
import com.selsaza.psnext.util.DefaultPreferenceItem;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.NamedItemList;
import com.selsaza.psnext.util.PreferenceItem;
import com.selsaza.psnext.util.PreferenceList;
import com.selsaza.psnext.util.PrintPageIterator;
import com.selsaza.psnext.util.Util;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.text.MessageFormat;
import java.util.ResourceBundle;

import javax.swing.JDialog;

public class CostDefinitionView extends OrganizedPODefinitionView {
	public static ResourceBundle bundle = ExtResourceBundle.forBaseName("costmgr.CostMgr");

	public CostDefinitionView(CostMgr costMgr) {
		super(costMgr);
	}

	@Override
	public long getViewId() {
		// The same 8 appears in ViewPreference.getTabId and getViewId, in the plugin's
		// getPreferenceId and in CostGrid's preference manager.
		return 8L;
	}

	@Override
	public OrganizedPOGridDataModel createDataModel() {
		return new CostGridDataModel(this);
	}

	@Override
	public OrganizedPOGrid createGrid(OrganizedPOGridDataModel model) {
		return new CostGrid(this, model);
	}
    @Override
    public void initActions() {
      // Actions are not built here; message 26 is sent with this view as its source.
      Util.getSandbox().getMessenger().sendMessage(this, 26);
    }

	@Override
	public int getViewFlags() {
		return 2;

	}

	@Override
	public String getHelpKey() {
		return bundle.getString("Log_Capture_Selected_Cost");
	}

	@Override
	public String getLabelFor(int totalRowCount) {
		// The row count is placed into the bundle pattern's first argument.
		return MessageFormat.format(bundle.getString("_0_Cost_Items_logged_"), new Integer(totalRowCount));
	}

	@Override
	public String getSuccessMessage() {
		return bundle.getString("_1_Cost_Item_logged_");
	}

	@Override
	public String getDialogTitle() {
		// The value returned is a dialog key, not localized text.
		return "dlgCostItemsLogged";
	}

	public static String getItemsName() {
		return "CostItems";
	}

	@Override
	public int getCurrentVersion() {
		return 0;
	}

	@Override
	public void reloadData() {
		// CostGrid sends the same message 17 after a delete, cut or paste.
		Util.getSandbox().getMessenger().sendMessage(this, 17);

	}

	@Override
	public void saveItem(OrganizedPO item) throws Throwable {
		// The cast means saving any item that is not a Cost throws ClassCastException.
		item.setInternalLock(0L);
		CostProcessor.saveCost((Cost) item);
	}

	@Override
	public void onShow() {

	}

	@Override
	public void onMessage(Object src, int action) {
		switch (action) {
			case 28:
			case 109:
			case 166:
				// Message 28 is sent by ViewPreferenceList.reset and refresh and by the plugin's
				// onApply, so applying view options reaches this branch.
				getGrid().rowModel.refreshRows();
				applyColumnModel();
				break;
			case 34:
				// Validating the list also hands it the sandbox, which its createItem, reset and
				// refresh need.
				getPreferenceList().isValid(Util.getSandbox());
				break;
			default:
				break;
		}
	}

	@Override
	public int getIndex() {
		// This index matches ViewPreference.getIndex and the 24 used by CostGrid's preference
		// manager.
		return 24;
	}

	@Override
	public PrintPageIterator[] createIterators(PageSetupPreference printPrefs) {
		// Create a dialog with which to contain the definition view.
		dialog = new JDialog();

		// Create a preference list for the new view.
		ViewPreferenceList prefs = new ViewPreferenceList();

		// Clone and set the local variable.
		ViewPreference item = (ViewPreference) this.getPreferenceItem().clone();
		// The clone's internal id is set to -1.
		item.setInternalId(-1L);
		prefs.addItem(item);

		// Instantiate the new view.
		CostDefinitionView costView = new CostDefinitionView((CostMgr) this.getMgr());
		// A separate view instance is built for printing, so this view's grid is never resized or
		// re-laid-out.
		costView.registerListeners();

		dialog.getContentPane().add(costView);

		// Briefly show the dialog.
		dialog.setSize(0, 0);
		// Showing the zero-size dialog and then hiding it gives the new view's components a
		// display peer, so its grid exists before printing.
		dialog.show();
		dialog.hide();

		// The print settings of this view's grid are copied, so the printout matches what is on
		// screen.
		costView.getGrid().getPrintComponent().copyFrom(this.getGrid().getPrintComponent());
		return new PrintPageIterator[]{costView.getGrid().getPrintComponent()};
	}

    /**
     * 
     * @return the localized name of a cost item.
     */
    @Override
    public String getKey() {
      return bundle.getString("Cost_Item");

    }
    
    @Override
    public boolean hasPreview() {
    	return false;
    }

	/**
	 * The sandbox is transient, so after deserialization it is null until isValid or a constructor
	 * supplies it. Calling createItem, reset or refresh before that fails.
	 */
	public static class ViewPreferenceList extends OrganizedPODefinitionView.ViewPreferenceList {
		public static final long serialVersionUID = -3744441320973020791L;
		private transient Sandbox sandbox;

		public static final String itemLabel = ExtResourceBundle.forBaseName("costmgr.CostMgr").getString("Cost_Item");

		/**
		 * The no-argument constructor is needed for Externalizable deserialization, and it leaves
		 * the sandbox null.
		 */
		public ViewPreferenceList() {
		}

		public ViewPreferenceList(Sandbox sandbox) {
			super(itemLabel);
			this.sandbox = sandbox;
		}

		public ViewPreferenceList(ViewPreferenceList viewPrefList, Criteria criteria, boolean reversed) {
			super(viewPrefList, criteria, reversed);
			this.sandbox = viewPrefList.sandbox;
		}

		@Override
		public String getEditorTitle(UserOptionsMasterDialog dialog, UserOptionsTreeNode node) {
			return null;
		}

		@Override
		public PreferenceList copyFiltered(Criteria criteria, boolean reverseCriteria) {
			return new ViewPreferenceList(this, criteria, reverseCriteria);
		}

		@Override
		public void writeExternal(ObjectOutput out) throws IOException {
			// A version 0 is written ahead of the base data. readExternal reads this int and
			// discards it, so both methods must keep that order.
			out.writeInt(0);
			super.writeExternal(out);
		}

		@Override
		public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
			in.readInt();
			super.readExternal(in);
            // Whatever name was stored is replaced with the current localized label.
            setName(itemLabel);
		}

		@Override
		public boolean isValid(Sandbox sandbox) {
			this.sandbox = sandbox;
			return super.isValid(sandbox);
		}

		@Override
		public PreferenceItem createItem() {
			return new ViewPreference(sandbox, makeUniqueName((String) null));
		}
		
		@Override
		public boolean insertItem(final PreferenceItem item) {
			// The options dialog is opened on the item's node, and the editor's first entry is
			// selected when that node uses the cost plugin. The method returns true in every case.
			UserOptionsMasterDialog dialog = new UserOptionsMasterDialog();
			UserOptionsTreeNode node = dialog.selectNodeByItem(item);
			if (node != null && node.getDialogPlugin() instanceof CostDefinitionView.ViewPreferencePlugin) {
				((CostDefinitionView.ViewPreferencePlugin) node.getDialogPlugin()).setSelectedIndex(0);
			}
			dialog.restoreWindowState();
			return true;
		}

		@Override
		public void reset() {
			sandbox.getMessenger().sendMessage(this, 28);
		}

		@Override
		public void refresh() {
			sandbox.getMessenger().sendMessage(this, 28);
		}
	}

	public static class ViewPreference extends OrganizedPODefinitionView.ViewPreference implements ViewPreferences.IndexProvider {
		/** Views of this kind are shown in the cost items workspace (tab 8L). */
		@Override
		public long getTabId() {
			return 8L;
		}

		public static final long serialVersionUID = 3444275237520844415L;

		/**
		 * A new preference starts with A, B and C on and D and E off. The copy constructor and
		 * copyFrom copy all five options together with the filter.
		 */
		private boolean optionA;
		private boolean optionB;
		private boolean optionC;
		private boolean optionD;
		private boolean optionE;
		/**
		 * The filter is non-null right after construction. Reading a version 0 stream keeps this
		 * empty filter.
		 */
		private FilterList filter = new FilterList();

		/**
		 * -1 means the preference was not read from a stream.
		 */
		private transient int loadedVersion = -1;

		public ViewPreference() {}

		public ViewPreference(Sandbox sandbox, String name) {
			super(sandbox, name, 3, sandbox.getSampleFieldList().nameMap, sandbox.getDefaultFieldList().nameMap, sandbox.getCostFieldList().nameMap);			
			// These are column indices into the sample field list, listed in display order.
			int[] preferredColumns = new int[] {22, 24, 0, 1, 2, 12, 3, 21, 4, 8, 5, 25, 9, 29, 11, 6, 20, 23};
			
			setColumnModel(new DefaultFieldGridColumnModel(sandbox.getSampleFieldList(), preferredColumns));
			
			optionA = true;
			optionB = true;
			optionC = true;
			optionD = false;
			optionE = false;
		}

		public ViewPreference(ViewPreference copyFrom) {
			super(copyFrom);
			this.optionA = copyFrom.optionA;
			this.optionB = copyFrom.optionB;
			this.optionC = copyFrom.optionC;
			this.optionD = copyFrom.optionD;
			this.optionE = copyFrom.optionE;
			// The filter is cloned so that a copy and its source never share one filter.
			this.filter = (FilterList)copyFrom.filter.clone();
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
		public void copyFrom(DefaultPreferenceItem source) {
			super.copyFrom(source);
			// A source that is not a ViewPreference throws ClassCastException here.
			ViewPreference original = (ViewPreference) source;
			this.optionA = original.optionA;
			this.optionB = original.optionB;
			this.optionC = original.optionC;
			this.optionD = original.optionD;
			this.optionE = original.optionE;
			this.filter = (FilterList)original.filter.clone();
		}

		@Override
		public void writeExternal(ObjectOutput out) throws IOException {
			// In version 2 the layout is: the version int, the base data, the options A to E, then
			// the filter object.
			int version = 2;
			out.writeInt(version);
			super.writeExternal(out);
			out.writeBoolean(optionA);
			out.writeBoolean(optionB);
			out.writeBoolean(optionC);
			out.writeBoolean(optionD);
			out.writeBoolean(optionE);
			out.writeObject(filter);
		}

		@Override
		public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
			int version = in.readInt();
			super.readExternal(in);
			optionA = in.readBoolean();
			optionB = in.readBoolean();
			optionC = in.readBoolean();
			optionD = in.readBoolean();
			optionE = in.readBoolean();
			loadedVersion = version;
			// Version 0 has no filter data. Version 1 stores a NamedItemList, which is wrapped in
			// a FilterList. Version 2 and later store the FilterList itself.
			if (version >= 1) {
				if (version < 2) {
					filter = new FilterList((NamedItemList)in.readObject());
				} else {
					filter = (FilterList)in.readObject();
				}
			}
		}

		@Override
		public int getItemType() { return getIndex(); }

		@Override
		public int getIndex() {
			return 24;
		}

		@Override
		public int getViewId() {
			return 8;
		}

		public boolean isLegacyVersion() {
			// This is true only for a preference read from a version 0 stream. markVersionCurrent
			// sets the value to 1, which clears the flag without rewriting anything.
			return ((loadedVersion > -1) && (loadedVersion < 1));
		}

		public void markVersionCurrent() {
			loadedVersion = 1;
		}

		@Override
		public void setOptionB(boolean value) {
			optionB = value;
		}

		@Override
		public boolean isOptionB() {
			return optionB;
		}

		@Override
		public void setOptionA(boolean value) {
			optionA = value;
		}

		@Override
		public boolean isOptionA() {
			return optionA;
		}

		@Override
		public void setOptionC(boolean value) {
			optionC = value;
		}

		@Override
		public boolean isOptionC() {
			return optionC;
		}

		@Override
		public void setOptionD(boolean value) {
			optionD = value;
		}

		@Override
		public boolean isOptionD() {
			return optionD;
		}

		@Override
		public void setOptionE(boolean value) {
			optionE = value;
		}

		@Override
		public boolean isOptionE() {
			return optionE;
		}

		@Override
		public boolean isValid(Sandbox sandbox) {
			// The filter's references are resolved against the sandbox before the base validation
			// runs.
			if (filter != null) {
				filter.resolveAll(sandbox);
			}
			return super.isValid(sandbox);
		}

		@Override
		public FilterList getFilterList() {
			return filter;
		}

		@Override
		public ActiveFilterDialog.Options getOptions() {
			return Client.getUserOptions().getFilterOptionsByKind(11);
		}

		@Override
		public SampleFieldListProvider getFieldListProvider(Sandbox sandbox) {
			return sandbox.getSampleFieldList();
		}

		@Override
		public String getName2() {
			return CostDefinitionView.bundle.getString("Cost_Item");
		}

		@Override
		public SampleFieldListProvider createFieldListProvider(Sandbox sandbox) {
			return sandbox.getSampleFieldList();
		}

		@Override
		public boolean accepts2(Field field) {
			// Unlike acceptsField, this does not check the filter for null.
			return filter.containsFieldReference(field);
		}

		@Override
		public boolean acceptsField(Field field) {
			// A field is accepted when the base class accepts it or when the filter refers to it.
			if (super.acceptsField(field)) {
				return true;
			}
			if ((filter != null) && filter.containsFieldReference(field)) {
				return true;
			}
			return false;
		}

		@Override
		public boolean accepts(Object object) {
            // Objects that are not Cost always pass. A Cost passes according to the filter,
            // evaluated with the global sandbox.
            if (!(object instanceof Cost)) {
            	return true;
            }
            return filter.evaluateAll(Util.getSandbox(), (Cost)object);
		}
	}

	/**
	 * Edits a ViewPreference in the options dialog. The preference name and key identify the
	 * stored column model, and applying sends message 28, which CostDefinitionView.onMessage turns
	 * into a row and column refresh.
	 */
	static class ViewPreferencePlugin extends OrganizedPODefinitionView.ViewPreferencePlugin {
		public ViewPreferencePlugin() {
			super();
		}

		public ViewPreferencePlugin(ViewPreference preferences) {
			super(preferences);
		}

		@Override
		public FieldListProvider getFieldListProvider() {
			return Util.getSandbox().getSampleFieldList();
		}

		@Override
		public long getPreferenceId() {
			return 8L;
		}

		@Override
		public String getPreferenceName() {
			return "gridCostMgrFieldGridColModel";
		}

		@Override
		public String getPreferenceKey() {
			return CostDefinitionView.getItemsName();
		}

		@Override
		public BundleString getTitleString() {
			return new BundleString(CostDefinitionView.bundle, "Cost_Item_Spreadsheet");
		}

        @Override
        public void onApply() {
          Util.getSandbox().getMessenger().sendMessage(this, 28);
        }
	    @Override
	    public String getLabel() {
		    return null;
	    }

	}
}
