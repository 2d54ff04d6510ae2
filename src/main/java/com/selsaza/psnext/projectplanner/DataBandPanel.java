/*
 * Provides the data-banding settings tab: a check box that turns banding on or off, plus two sort
 * grids, one for the banding order and one for the order of deepest siblings. The panel edits an
 * Options object supplied by the caller. The grids are built on that object's own SortOptions
 * instances, while the enabled flag goes back into Options only when apply() runs. Toggling the
 * check box enables or disables both grids through updateSortPanels. Options can be externalized,
 * and it doubles as a Comparator that orders by banding order first and deepest siblings second.
 */
package com.selsaza.psnext.projectplanner;

import com.selsaza.psnext.fieldengine.Field;
import com.selsaza.psnext.framework.PopupMenuCheckBox;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.util.ExtGridBagLayout;
import com.selsaza.psnext.util.ExtJTitledPanel;
import com.selsaza.psnext.util.ExtResourceBundle;

import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Comparator;
import java.util.ResourceBundle;

import javax.swing.JPanel;

public class DataBandPanel extends JPanel implements ActionListener {
	public static ResourceBundle resourceBundle = ExtResourceBundle.forBaseName("projectplanner.DataBandPanel");
	/**
	 * Shared with the caller; apply() copies the check box state into it, so the caller sees a
	 * toggle only after apply().
	 */
	private Options options;
	private PopupMenuCheckBox bandingCheckBox = new PopupMenuCheckBox();
	private SortOptionsPanel bandingOrderPanel;
	private SortOptionsPanel deepestSiblingsPanel;
	
	public DataBandPanel(Sandbox sb, Options options) {
		this.options = options;
		
		bandingCheckBox.setName("chkDataBanding");
		bandingCheckBox.setTextFromBundle(resourceBundle, "Data_Banding");
		// The initial selection mirrors the stored flag.
		bandingCheckBox.setSelected(Options.isEnabledFor(options));
		
		// Receives the SortOptions instance held by options, so the grid and options refer to the
		// same object.
		bandingOrderPanel = new SortOptionsPanel(sb, 
				options.getBandingOrder(), 
				true, 
				"fldOther.dlgEditGantt.tabDataBanding.BandingOrder.Field", 
				"fldOther.dlgEditGantt.tabDataBanding.Ascending");
		bandingOrderPanel.selectColumn("gridDataBand");
		
		deepestSiblingsPanel = new SortOptionsPanel(sb, 
				options.getDeepestSiblings(), 
				true, 
				"fldOther.dlgEditGantt.tabDataBanding.DeepestSiblings.Field", 
				"fldOther.dlgEditGantt.tabDataBanding.Ascending");
		deepestSiblingsPanel.selectColumn("gridDeepestSibling");
		
		ExtJTitledPanel bandionOrderGroup = new ExtJTitledPanel();
		bandionOrderGroup.setTitleFromBundle(resourceBundle, "Banding_order");
		bandionOrderGroup.setLayout(new ExtGridBagLayout());
		bandionOrderGroup.add(bandingOrderPanel, new GridBagConstraints(0,0,1,1,1,1,GridBagConstraints.CENTER,GridBagConstraints.BOTH,new Insets(6,6,6,6),0,0));
		
		ExtJTitledPanel siblingsOrderGroup = new ExtJTitledPanel();
		siblingsOrderGroup.setTitleFromBundle(resourceBundle, "Deepest_siblings_order");
		siblingsOrderGroup.setLayout(new ExtGridBagLayout());
		siblingsOrderGroup.add(deepestSiblingsPanel, new GridBagConstraints(0,0,1,1,1,1,GridBagConstraints.CENTER,GridBagConstraints.BOTH,new Insets(6,6,6,6),0,0));
		
		setLayout(new ExtGridBagLayout());
		add(bandingCheckBox, new GridBagConstraints(0,0,1,1,0.0,0.0,GridBagConstraints.NORTHWEST,GridBagConstraints.NONE,new Insets(6,6,6,6),0,0));
		// A left inset of 24 indents both groups under the check box. Weighty 1 here against 0.5
		// for the siblings group gives this group two thirds of any spare height; for example, 90
		// spare pixels split into 60 and 30.
		add(bandionOrderGroup, new GridBagConstraints(0,1,1,1,1,1,GridBagConstraints.NORTHWEST,GridBagConstraints.BOTH,new Insets(6,24,6,6),0,0));
		add(siblingsOrderGroup, new GridBagConstraints(0,2,1,1,1,0.5,GridBagConstraints.NORTHWEST,GridBagConstraints.BOTH,new Insets(6,24,6,6),0,0));
		
		bandingCheckBox.addActionListener(this);
		
		// Aligns the grids' enabled state with the initial check box selection before the panel is
		// shown.
		updateSortPanels();
	}
	
	public void updateSortPanels() {
		// Both grids are enabled exactly when the check box is selected.
		bandingOrderPanel.setGridEnabled(bandingCheckBox.isSelected());
		deepestSiblingsPanel.setGridEnabled(bandingCheckBox.isSelected());
	}
	
	public void actionPerformed(ActionEvent e) {
		if(e.getSource() == bandingCheckBox) {
			updateSortPanels();
			// Repaints so that the grids show their new enabled state at once.
			bandingOrderPanel.repaint();
			deepestSiblingsPanel.repaint();
		}
	}
	
	public void apply() {
		// Commits the check box into options, then has each sort panel refresh its grid.
		options.setEnabled(bandingCheckBox.isSelected());
		bandingOrderPanel.refreshGrid();
		deepestSiblingsPanel.refreshGrid();
	}
	
	/**
	 * Holds the banding settings: an enabled flag and two sort orders. compare() chains the two
	 * orders.
	 */
	public static class Options implements Externalizable, Comparator {
		public static final long serialVersionUID = 1L;

		private boolean enabled;
		private SortOptions bandingOrder;
		private SortOptions deepestSiblings;
		
		/**
		 * A public no-argument constructor is needed for Externalizable reads. Both SortOptions
		 * stay null until readExternal fills them.
		 */
		public Options() {
			this.enabled = false;
		}
		
		public Options(Sandbox sb) {
			this();
			// Starts with two SortOptions built from the sandbox with a null second argument.
			this.bandingOrder = new SortOptions(sb, null);
			this.deepestSiblings = new SortOptions(sb, null);
		}
		
		/**
		 * Clones each SortOptions instead of sharing the source's references, so editing the
		 * copy's sort lists through their own objects does not go through the source's instances.
		 */
		public Options(Options src) {
			this.enabled = src.enabled;
			this.bandingOrder = (SortOptions)src.bandingOrder.clone();
			this.deepestSiblings = (SortOptions)src.deepestSiblings.clone();
		}
		
		public boolean equals(Object o) {
			if(this == o) {
				return true;
			} else if(o instanceof Options) {
				Options other = (Options)o;
				// Two Options are equal when the flag and both sort orders match.
				return this.enabled == other.enabled &&
					this.bandingOrder.equals(other.bandingOrder) &&
					this.deepestSiblings.equals(other.deepestSiblings);
			} else {
				return false;
			}
		}
		
		public Object clone() {
			return new Options(this);
		}
		
        /**
         * The stream holds a version int (written as 0), the enabled flag, and then banding order
         * before deepest siblings, which is the order readExternal reads them in. Changing one
         * order without the other breaks stored data.
         */
        public void writeExternal(ObjectOutput out) throws IOException {
            out.writeInt(0);
            out.writeBoolean(this.enabled);
            out.writeObject(this.bandingOrder);
            out.writeObject(this.deepestSiblings);
        }
        
        public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
            // format version, not used
            in.readInt();
            this.enabled = in.readBoolean();
            this.bandingOrder = (SortOptions)in.readObject();
            this.deepestSiblings = (SortOptions)in.readObject();
        }
        
		/**
		 * Resolves both sort lists against the sandbox. The result is true whatever happens inside
		 * the calls.
		 */
		public boolean initSandbox(Sandbox sb) {
			bandingOrder.resolveOptions(sb);
			deepestSiblings.resolveOptions(sb);
			return true;
		}
		
		/**
		 * True if either sort order refers to the field.
		 */
		public boolean usesField(Field field) {
			return bandingOrder.containsField(field) || deepestSiblings.containsField(field);
		}
		
		public boolean getEnabled() {
			return enabled;
		}
		
		public void setEnabled(boolean v) {
			enabled = v;
		}
		
		public SortOptions getBandingOrder() {
			return bandingOrder;
		}
		
		public SortOptions getDeepestSiblings() {
			return deepestSiblings;
		}
        
        /**
         * Reads the flag directly from the given Options.
         */
        public static boolean isEnabledFor(Options v) {
            return v.enabled;
        }

        /**
         * Banding order decides first, and deepest siblings only break its ties. For example, if
         * bandingOrder returns 0 for two rows and deepestSiblings returns -1, the result is -1. If
         * bandingOrder returns 1, the result is 1 and deepestSiblings is not consulted.
         */
        public int compare(Object o1, Object o2) {
            int result = this.bandingOrder.compare(o1, o2);
            if(result == 0)
                result = this.deepestSiblings.compare(o1, o2);
            return result;
        }
	}
}
