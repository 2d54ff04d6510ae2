/*
 * Collects objects in order and joins their toString values into one newline-separated string.
 * writeExternal emits a version int, a count and then each object, and readExternal reads that
 * same layout back in the same order.
 */
package com.selsaza.psnext.util;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.List;

public class MultilineString implements Externalizable {
    public static final long serialVersionUID = 1L;

    private List items = new ArrayList();

    /**
     * Default Constructor used by the Externalizable interface.
     */
    public MultilineString() {
    }

    /**
     * Deserializer.
     * @throws ClassNotFoundException
     */
    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        //read version (not used)
        in.readInt();

        // The count written by writeExternal tells how many objects follow; objects that are read
        // are appended after any items already held.
        int size = in.readInt();
        for (int i = 0; i < size; ++i) {
            items.add(in.readObject());
        }
    }

    /**
     * Serializer.
     */
    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        //write version
        out.writeInt(0);
        //write obj
        out.writeInt(items.size());
        for (int i = 0; i < items.size(); ++i) {
            out.writeObject(items.get(i));
        }
    }

    public void add(Object item) {
        items.add(item);
    }

    @Override
    public String toString() {
        StringBuffer buf = new StringBuffer();
        for (int i = 0; i < items.size(); ++i) {
            buf.append(items.get(i).toString());
            // Every item, the last one included, gets a trailing newline: items "a" and "b" give
            // "a\nb\n", and an empty list gives "".
            buf.append('\n');
        }
        return buf.toString();
    }
}
