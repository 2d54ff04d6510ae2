/*
 * Stand-in for the Monarch Charts library (lt.monarch.*), which no package registry serves.
 * Written for this project from the calls its reports make; it draws the charts with Java 2D.
 */
package lt.monarch.util;

import java.util.ArrayList;

/** A growing array of objects. */
public class ObjectArray {
    private final ArrayList list = new ArrayList();

    public void addElement(Object o) {
        list.add(o);
    }

    public Object elementAt(int i) {
        return list.get(i);
    }

    public int size() {
        return list.size();
    }

    public Object[] toArray(Object[] a) {
        return list.toArray(a);
    }

    public void removeAllElements() {
        list.clear();
    }
}
