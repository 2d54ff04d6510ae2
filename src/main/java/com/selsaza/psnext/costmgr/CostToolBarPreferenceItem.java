/*
 * Toolbar preference for the cost view; it passes the type code 8L to ToolBarPreferenceItem with
 * the view title. When defaults are requested, the main bar and navigation bar get fixed lists of
 * action ids; otherwise both stay as the base class built them. Copying goes through the copy
 * constructor, which clone also uses. Serialized data begins with an int data version of 0 before
 * the base fields, and readExternal reads and ignores it, so both methods must keep that order.
 */
package com.selsaza.psnext.costmgr;

import com.selsaza.psnext.framework.ExtActionIDs;
import com.selsaza.psnext.projectplanner.ToolBarPreferenceItem;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * This class encapsulates the toolbars defined for costs.
 */
public class CostToolBarPreferenceItem extends ToolBarPreferenceItem {
    public static final long serialVersionUID = 3112347684120169103L;

    /**
     * The public no-argument constructor is needed for Externalizable deserialization. It gives an
     * empty title and no default action ids.
     */
    public CostToolBarPreferenceItem() {
        this(false, ""); 
    }

    /**
     * The action ids are set in this order, so changing the arrays changes the button order.
     */
    public CostToolBarPreferenceItem(boolean defaultValues, String theViewTitle) {
        super(theViewTitle, 8L);
        if (defaultValues) {
            getMainBar().setActionIds(
                    new Integer[]
                {
                    ExtActionIDs.actionId77,
                    ExtActionIDs.actionIdMinus96,
                    ExtActionIDs.actionId129, 
                    ExtActionIDs.actionId127, 
                    ExtActionIDs.actionId128,
                    ExtActionIDs.actionIdMinus96,
                    ExtActionIDs.actionId53,
                    ExtActionIDs.actionId78, 
                    ExtActionIDs.actionIdMinus96,
                    ExtActionIDs.actionId1, 
                    ExtActionIDs.actionId2, 
                    ExtActionIDs.actionId3, 
                    ExtActionIDs.actionIdMinus96,
                    ExtActionIDs.actionId7,
                    ExtActionIDs.actionId130,
                    ExtActionIDs.actionId5,
                    ExtActionIDs.actionIdMinus96,
                    ExtActionIDs.actionId156,
                    ExtActionIDs.actionIdMinus99,
                    ExtActionIDs.actionId88
                });
            getNavBar().setActionIds(
                    new Integer[]
                {
            			ExtActionIDs.actionId142, 
                    	ExtActionIDs.actionId154, 
                        ExtActionIDs.actionId155, 
                        ExtActionIDs.actionId112 
                });
        }
    }


    /**
     * Relies on the base copy constructor; this class adds no fields of its own to copy.
     */
    public CostToolBarPreferenceItem(CostToolBarPreferenceItem toCopy) {
        super(toCopy);
    }

    /**
     * Builds the copy through the copy constructor rather than Object.clone, so the result is
     * still a CostToolBarPreferenceItem.
     */
    public Object clone() {
        return new CostToolBarPreferenceItem(this);
    }

    /**
     * The leading 0 is the data version that readExternal must consume before the base class reads
     * its fields.
     */
    public void writeExternal(ObjectOutput out) throws IOException {
        out.writeInt(0);
        super.writeExternal(out);
    }

    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        in.readInt(); // data version
        super.readExternal(in);
    }
}
