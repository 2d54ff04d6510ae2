package com.selsaza.psnext.util;

import java.awt.event.ItemListener;

/**
 * An item selection combo box whose items are enum values. Each combo box
 * choice is bound to both a descriptive string and an integer value. The
 * getSelectedValue() method will return the integer value of the selected
 * choice. In this way, this combo box behaves like an enumerated type.
 */
public class EnumCombo
    extends ExtJComboBox
{
    /**
     * toString returns the label, which is the text the combo box shows.
     */
    public static class EnumItem
    {
        public String label;
        public int value;

        public EnumItem(String theLabel, int theValue)
        {
            this.label = theLabel;
            this.value = theValue;
        }

        @Override
        public String toString()
        {
            return this.label;
        }
    }

    /**
     * Constructor
     * @param theItems
     *        The array of EnumItem objects which are the choices of this combo
     *        box.
     * @param theInitialValue
     *        The value that should be initially selected
     * @param theItemListener
     *        The listener that will be notified when this combo box's value
     *        changes.
     */
    public EnumCombo(EnumItem[] theItems, int theInitialValue, ItemListener theItemListener)
    {
        super(theItems);

        // identify item that matches specified initial choice
        for (int i = 0; i < theItems.length; i++)
            if (theItems[i].value == theInitialValue)
            {
                setSelectedItem(theItems[i]);
                break;
            }

        // The listener is added after the initial selection, so that selection does not notify it.
        if (theItemListener != null)
            addItemListener(theItemListener);
    }

    /**
     * Select the item that matches the given value. If no item matches, no
     * change is made.
     * @param theValue
     *        the new value to select
     */
    public void selectByValue(int theValue)
    {
        for (int i = 0; i < getItemCount(); i++)
        {
            EnumItem item = (EnumItem) getItemAt(i);
            if (item.value == theValue)
            {
                setSelectedItem(item);
                break;
            }
        }
    }

    /**
     * Get the integer representing the currently selected item. If no item is
     * selected, -1 is returned.
     * @return the val of the selected element
     */
    public int getSelectedValue()
    {
        // An empty or custom selection that is not an EnumItem gives -1, which can clash with an
        // item whose value is -1.
        Object selected = getSelectedItem();
        if (selected instanceof EnumItem)
        {
            return ((EnumItem) selected).value;
        }
        else
        {
            return -1;
        }
    }
}
