package com.selsaza.psnext.sysadmin;

import com.selsaza.psnext.framework.ExtActionIDs;
import com.selsaza.psnext.projectplanner.ToolBarPreferenceItem;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * Toolbar preferences for the user view.
 */
public class UserToolBarPreferenceItem extends ToolBarPreferenceItem {
    public static final long serialVersionUID = 3112347684120169103L;

    /**
     * Default constructor
     */
    public UserToolBarPreferenceItem() {
        this(false, "");
    }

    /**
     * Typical constructor.
     *
     * @param defaults if true then use the built-in defaults
     * @param name
     */
    public UserToolBarPreferenceItem(boolean defaults, String name) {
        // Passes the name and a fixed flag value to the base toolbar item.
        super(name, 512L);

        // Without defaults both bars keep whatever the base class sets up.
        if (defaults) {
            getMainBar()
                    .setItems(
                            new Integer[] { ExtActionIDs.SAVE,
                                    ExtActionIDs.SEPARATOR, ExtActionIDs.ADD,
                                    ExtActionIDs.REMOVE, ExtActionIDs.MOVE_UP,
                                    ExtActionIDs.MOVE_DOWN, ExtActionIDs.SORT,
                                    ExtActionIDs.SEPARATOR, ExtActionIDs.PRINT,
                                    ExtActionIDs.FIND, ExtActionIDs.SEPARATOR, ExtActionIDs.CUT,
                                    ExtActionIDs.COPY, ExtActionIDs.PASTE,
                                    ExtActionIDs.SEPARATOR, ExtActionIDs.PROPERTIES, ExtActionIDs.REFRESH,
                                    ExtActionIDs.SEPARATOR, ExtActionIDs.FILTER,
                                    ExtActionIDs.SPACER, ExtActionIDs.VIEW_OPTIONS, ExtActionIDs.SPACER,
                                    ExtActionIDs.HELP, });
            getNavBar()
                    .setItems(
                            new Integer[] { ExtActionIDs.PREVIOUS_ITEM,
                                    ExtActionIDs.CURRENT_ITEM, ExtActionIDs.NEXT_ITEM, });
        }
    }

    /**
     * Copy constructor.
     *
     * @param obj the object to be copied
     */
    public UserToolBarPreferenceItem(UserToolBarPreferenceItem obj) {
        super(obj);
    }

    /**
     * Clone this object.
     *
     * @return a cloned object
     */
    @Override
    public Object clone() {
        return new UserToolBarPreferenceItem(this);
    }

    /**
     * Serialize to an external presentation.
     *
     * @param out the output stream
     */
    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        /* The version number should be the first datum in the file. */
        out.writeInt(0);
        // The int written first must be read back first by readExternal before the base data, or
        // the stream misaligns.
        super.writeExternal(out);
    }

    /**
     * Read in the object from an external representation.
     *
     * @param in the input stream
     */
    @Override
    public void readExternal(ObjectInput in) throws IOException,
            ClassNotFoundException {
        /* The version number should be the first datum in the file. */
        in.readInt();

        // The version int is read and discarded; only version 0 is written here.
        super.readExternal(in);
    }
}
