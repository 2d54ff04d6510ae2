/*
 * Stores a slot list of DatedDoubleSlot entries in a compact form: a format number 1, then the
 * slot count, then each slot's own externalized form. Reading accepts this form, or hands off to
 * the base list's reader when the leading number is below 1.
 */
package com.selsaza.psnext.fieldengine;

import com.selsaza.psnext.util.SlotLinkedList;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Iterator;

/** A customized slotlinkedlist class for dated double data list. This just
  * is here to serialize it's values more efficiently.
 */
public class DatedDoubleSlotList extends SlotLinkedList
{
    public static final long serialVersionUID = 7153782588745771779L;

    @Override
    public void writeExternal(ObjectOutput out) throws IOException
    {
        out.writeInt(1);
        out.writeInt(count());
        for (Iterator iter = standardIterator(); iter.hasNext();)
            ((DatedDoubleSlot)iter.next()).writeExternal(out);
    }

    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException
    {
        if (in.readInt() < 1) {
            super.readExternal(in);
        } else {
            int nbSlots = in.readInt();
            // Slots are appended in stream order. For example, a count of 3 reads three records,
            // each holding a version int, the base slot fields and a double.
            for (int i = 0; i < nbSlots; ++i) {
                DatedDoubleSlot ds = new DatedDoubleSlot();
                ds.readExternal(in);
                addSlot(ds);
            }
        }
    }

}
