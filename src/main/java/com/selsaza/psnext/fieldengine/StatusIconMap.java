package com.selsaza.psnext.fieldengine;

import com.selsaza.psnext.util.Cloner;
import com.selsaza.psnext.util.EditableNamedItem;
import com.selsaza.psnext.util.NamedItemList;

import javax.swing.Icon;

/**
 * StatusIconMaps are used to return an appropriate icon image based on some
 * tests applied to a decision field.
 */

public interface StatusIconMap extends EditableNamedItem, Cloner {
    /**
     * Set the name of the StatusIconMap.
     *
     * @param name the new name.
     */
    @Override
    void setName(String name);

    /**
     * This method gets an icon image for a decision field.
     * @param data the data object.
     *
     * @return an icon object.
     */
    Icon getIcon(FieldData data);

    /**
     * gets the number of defined icons.
     *
     * @return the number of defined icons.
     */
    int getCount();

    /**
     * get the current value of the decision field.
     *
     * @return the value of the decision field.
     */
    FieldData getValue();

    /**
     * Test if this map applies to a given list.
     * @param items the list
     * @return true if compatible
     */
    boolean appliesTo(NamedItemList items);

    /**
     * Where an entry's text is drawn beside its icon (a SwingConstants position: TOP, BOTTOM,
     * LEADING, TRAILING), or -1 to show the icon alone.
     */
    default int getTextPosition() {
        return -1;
    }
}
