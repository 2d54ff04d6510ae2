package com.selsaza.psnext.framework;

import com.selsaza.psnext.util.LinkedNodeList;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;

/**
 * An implementation of a linked list of People.
 *
 */
@SuppressWarnings("unchecked")
public class PersonLinkList extends LinkedNodeList<Person>
                            implements Externalizable
{
    /**
     * Changing this value makes previously serialized lists unreadable by this class.
     */
    public static final long serialVersionUID = -6804885186252595786L;

    /**
     * For Serialization -- unused;
     */
    private void writeObject(ObjectOutputStream s) throws IOException
    {
        // The actual data is written by writeExternal.
        s.writeInt(0);
    }

    /***
     * For Serialization
     */
    private void readObject(ObjectInputStream s)
    throws IOException, ClassNotFoundException
    {
        // The actual data is read by readExternal.
        s.readInt();
    }


    /**
     * Determines if this link list contains a Person with the
     * internal id provided or not.
     *
     * @param id the id to be checked.
     *
     * @return true if this list contains a Person with internal id
     * of "id", false if not.
     */
    public boolean containsPerson(long id) {
        // Linear scan over the whole list; every element is assumed to be a Person, any other
        // element type fails the cast.
        for (Person p : (Iterable<Person>) this) {
            if (p.getPersonId() == id) {
                return true;
            }
        }
        // An empty list always yields false.
        return false;
    }

    /**
     * Retrieves the Person object that corresponds to the internal
     * id provided.
     *
     * @param id the internal id of the Person to be retrieved.
     *
     * @return the Person object for the passed in internal id, or
     * null if the list doesn't contain a Person with that internal id.
     */
    public Person findPerson(long id) {
        // Returns the first match in list order, so with duplicate ids later entries are never
        // returned.
        for (Person p : (Iterable<Person>) this) {
            if (p.getPersonId() == id) {
                return p;
            }
        }
        return null;
    }

    /**
     * Implementation of the Externalizable interface.
     */
    @Override
    public void writeExternal(ObjectOutput s)
    throws IOException
    {
        // This leading int is a placeholder that readExternal must consume before the list data;
        // writer and reader have to stay in step.
        s.writeInt(0);
        super.writeExternal(s);
    }

    /**
     * Implementation of the Externalizable interface.
     */
    @Override
    public void readExternal(ObjectInput s)
    throws IOException, ClassNotFoundException
    {
        // Discards the leading int written by writeExternal so the parent reads its own data from
        // the right position.
        s.readInt();
        super.readExternal(s);
    }

}
