package com.selsaza.psnext.projectplanner;

import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.LinkedNodeList;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * A linked list of task links.
 */
public class TaskLinkList extends LinkedNodeList implements Externalizable {
    public static final long serialVersionUID = 7473914312917341718L;

    /**
     * Constructor for the class.
     */
    public TaskLinkList() {
        super();
    }

    /**
     * Copy constructor.
     */
    public TaskLinkList(TaskLinkList other) {
        // The copy holds clones of each link, so editing it leaves the other list's links
        // untouched.
        setUndoEnabled(other.isUndoEnabled());
        ExtIterator iterator = other.nodeIterator();
        iterator.reset();
        while (iterator.hasNext()) {
            this.add(((TaskLink) iterator.next()).clone());
        }
    }

    /**
     * Clones the list.
     */
    @Override
    public Object clone() {
        return new TaskLinkList(this);
    }

    /**
     * Writes the state of the TaskLinkList to the specified stream.
     */
    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        super.writeExternal(out);
        // An extra int follows the base state; readExternal must consume it to keep the stream
        // aligned.
        out.writeInt(0);
    }

    /**
     * Reads the state of the TaskLinkList from the specified stream.
     */
    @Override
    public void readExternal(ObjectInput in)
            throws IOException, ClassNotFoundException {
        super.readExternal(in);
        // Discards the int written by writeExternal.
        in.readInt();
    }

    /** Writes the links to the stream, terminated by a null link. */
    public void writeLinks(ObjectOutput s) throws IOException {
        writeLinks(s, false);
    }

    public void writeLinks(ObjectOutput s, boolean stable) throws IOException {

        ExtIterator it = nodeIterator();
        it.reset();

        while (it.hasNext()) {
            TaskLink link = (TaskLink) it.next();
            if (stable) {
                // In stable mode each link is written as a TaskLink.MLUTaskLink wrapper instead of
                // the link itself.
                link = new TaskLink.MLUTaskLink(link);
            }
            s.writeObject(link);
        }
        // The trailing null is the terminator readLinks stops at; without it reading would run
        // past the list.
        s.writeObject((TaskLink) null);
    }

    /** Replaces the content with the links read from the stream up to a null link. */
    public void readLinks(ObjectInput s, Project project)
            throws IOException, ClassNotFoundException {

        // Existing links are cleared first, so the list afterwards holds exactly what was read.
        clear();

        TaskLink l;
        while ((l = (TaskLink) s.readObject()) != null) {
            // Each link read is bound to the given project before it is added.
            l.setProject(project);
            add(l);
        }
    }

}
