/*
 * Holds planner toolbar preferences. The main constructor can fill the main, navigation and info
 * bars with a default action layout, while the copy constructor, clone and the Externalizable
 * methods pass all state through to ToolBarPreferenceItem. The serialized form is an int 0
 * followed by the superclass data.
 */
package com.selsaza.psnext.projectplanner;

import com.selsaza.psnext.framework.ExtActionIDs;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * Planner tool bar preferences information
 *
 * The Java-serialization of this class is version #0
 * See ToolBarPreferenceItem.serialVersionUID
 */
public class PlannerToolBarPreferenceItem extends ToolBarPreferenceItem {
    /** Java-serialization compatibility */
    public static final long serialVersionUID = 3112347684120169103L;

    /**
     * Externalizable needs a public no-arg constructor: this one builds an empty item with an
     * empty prefSet id, and readExternal then fills in the state.
     */
    public PlannerToolBarPreferenceItem() {
        this(false, "");
    }

    /**
     * @param defaults indicates whether toolbar sets should be populated with default values
     * @param defaultPrefSetID prefSet id passed to the parent item
     */
    public PlannerToolBarPreferenceItem(boolean defaults, String defaultPrefSetID) {
        super(defaultPrefSetID, 4L);

        // Without defaults, the bars keep whatever the superclass constructor gives them.
        // SEPARATOR and SPACER markers sit in the same arrays as the action ids, so where they
        // fall among the actions is set by their position in the array.
        if (defaults) {
            // set the main tool bar
        	getMainBar().setActionIds(new Integer[]{
        			      ExtActionIDs.MAIN_BAR_ACTION_1, ExtActionIDs.SEPARATOR,
        			      ExtActionIDs.MAIN_BAR_ACTION_2,
        			      ExtActionIDs.MAIN_BAR_ACTION_3, ExtActionIDs.MAIN_BAR_ACTION_4, ExtActionIDs.MAIN_BAR_ACTION_5, ExtActionIDs.SEPARATOR,
        			      ExtActionIDs.MAIN_BAR_ACTION_6, ExtActionIDs.MAIN_BAR_ACTION_7, ExtActionIDs.SEPARATOR,
        			      ExtActionIDs.MAIN_BAR_ACTION_8, ExtActionIDs.MAIN_BAR_ACTION_9, ExtActionIDs.MAIN_BAR_ACTION_10, ExtActionIDs.MAIN_BAR_ACTION_11, ExtActionIDs.SEPARATOR,
        			      ExtActionIDs.MAIN_BAR_ACTION_12, ExtActionIDs.MAIN_BAR_ACTION_13, ExtActionIDs.MAIN_BAR_ACTION_14, ExtActionIDs.MAIN_BAR_ACTION_15, ExtActionIDs.MAIN_BAR_ACTION_16, ExtActionIDs.MAIN_BAR_ACTION_17, ExtActionIDs.SEPARATOR,
        			      ExtActionIDs.MAIN_BAR_ACTION_18, ExtActionIDs.MAIN_BAR_ACTION_19,
        			      ExtActionIDs.MAIN_BAR_ACTION_20,
        			      ExtActionIDs.MAIN_BAR_ACTION_21, ExtActionIDs.MAIN_BAR_ACTION_22, ExtActionIDs.MAIN_BAR_ACTION_23, ExtActionIDs.MAIN_BAR_ACTION_24,
        			      ExtActionIDs.SPACER, ExtActionIDs.MAIN_BAR_ACTION_25});

        	// set the navigation tool bar
        	getNavBar().setActionIds(new Integer[] {
            		    ExtActionIDs.NAV_BAR_ACTION_1, ExtActionIDs.NAV_BAR_ACTION_2, ExtActionIDs.NAV_BAR_ACTION_3, ExtActionIDs.NAV_BAR_ACTION_4, ExtActionIDs.NAV_BAR_ACTION_5, ExtActionIDs.NAV_BAR_ACTION_6,
            		    ExtActionIDs.NAV_BAR_ACTION_7, ExtActionIDs.NAV_BAR_ACTION_8, ExtActionIDs.NAV_BAR_ACTION_9, ExtActionIDs.SPACER, ExtActionIDs.NAV_BAR_ACTION_10});

        	// set the info tool bar
        	getInfoBar().setActionIds(new Integer[] {
            		            ExtActionIDs.INFO_BAR_ACTION_1, ExtActionIDs.INFO_BAR_ACTION_2, ExtActionIDs.INFO_BAR_ACTION_3, ExtActionIDs.INFO_BAR_ACTION_4, ExtActionIDs.INFO_BAR_ACTION_5,
            		            ExtActionIDs.INFO_BAR_ACTION_6, ExtActionIDs.INFO_BAR_ACTION_7, ExtActionIDs.INFO_BAR_ACTION_8, ExtActionIDs.INFO_BAR_ACTION_9, ExtActionIDs.INFO_BAR_ACTION_10,
            		            ExtActionIDs.INFO_BAR_ACTION_11, ExtActionIDs.INFO_BAR_ACTION_12, ExtActionIDs.INFO_BAR_ACTION_13, ExtActionIDs.INFO_BAR_ACTION_14, ExtActionIDs.INFO_BAR_ACTION_15, ExtActionIDs.INFO_BAR_ACTION_16});
        }
    }

    /**
     * Delegates entirely to the superclass, since this class declares no fields of its own.
     */
    public PlannerToolBarPreferenceItem(PlannerToolBarPreferenceItem that) {
        super(that);
    }

    @Override
    public Object clone() {
        // Builds the clone through the copy constructor instead of Object.clone, so the result is
        // always a PlannerToolBarPreferenceItem.
        return new PlannerToolBarPreferenceItem(this);
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        // The leading 0 must come before the superclass data, because readExternal reads and
        // discards an int before delegating; changing either side alone would misalign the stream.
        out.writeInt(0);
        super.writeExternal(out);
    }

    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        in.readInt();
        super.readExternal(in);
    }
}
