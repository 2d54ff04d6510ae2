/*
 * Ordered list of task steps kept in a LinkedNodeList. Its copy constructor clones each step into
 * the new list and keeps the source's undo setting. Serialization adds one int after the base list
 * data.
 */
package com.selsaza.psnext.projectplanner;

import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.LinkedNodeList;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * List holding the steps of a task.
 */
public class TaskStepList extends LinkedNodeList implements Externalizable {

    // ///// SERIALIZATION ///////////

    static public final long serialVersionUID = 5181863250791105517L;

    public TaskStepList() {
    }

    public TaskStepList(TaskStepList aList) {
        setUndoEnabled(aList.isUndoEnabled());
        ExtIterator iter = aList.nodeIterator();
        for (iter.reset(); iter.hasNext();) {
            TaskStep ts = (TaskStep) iter.next();
            add(ts.clone());
        }
    }

    @Override
    public Object clone() {
        return new TaskStepList(this);
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        super.writeExternal(out);
        // Written as 0 after the base list data; readExternal reads it back in the same position.
        out.writeInt(0);
    }

    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        super.readExternal(in);
        // The value is discarded, but it must still be read so the stream stays aligned with
        // writeExternal.
        in.readInt();
    }

}
