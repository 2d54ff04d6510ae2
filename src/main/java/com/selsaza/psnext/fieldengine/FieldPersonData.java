/*
 * Holds a Person reference alongside the inherited string value. The display text comes from the
 * person's display name. Text parsing only handles blank input, which clears the person.
 * Serialization stores the person after the superclass data, and reset and clone keep the person
 * in step with the rest of the state.
 */
package com.selsaza.psnext.fieldengine;

import com.selsaza.psnext.framework.Person;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class FieldPersonData extends FieldStringData
{

    public int getTypeCode()
    {
        return 14;
    }

    /**
     * Always returns 0, so any non-blank text fails to parse.
     */
    public int tryParse(String s, FieldFormat fo)
    {
        return 0;
    }

    public int parse(String s, FieldFormat fo)
    {
        // Blank input clears the person and counts the whole string as consumed, whitespace
        // included.
        if (s.trim().length() == 0)
        {
            setPerson(null);
            return s.length();
        } else
        {
            return tryParse(s, fo);
        }
    }

    public boolean parseFully(String s, FieldFormat fo)
    {
        if (s.trim().length() == 0)
        {
            setPerson(null);
            return true;
        }
        int ol = tryParse(s, fo);
        // Parsing succeeds only if tryParse consumed something and nothing but whitespace is left.
        return ol > 0 && s.substring(ol).trim().length() <= 0;
    }

    public String format(FieldFormat f)
    {
        return getPerson() != null ? getPerson().getPersonName().getDisplayName() : "";
    }

    public String asString()
    {
        return toString();
    }

    public String getText()
    {
        return "person";
    }

    public void readExtra(ObjectInput oi)
        throws IOException, ClassNotFoundException
    {
        // Reads the string value and then the person, in that order.
        setValue((String)oi.readObject());
        person = (Person)oi.readObject();
    }

    public FieldPersonData(FieldPersonData fd)
    {
        super(fd);
        // Shares the same Person object rather than copying it, and clone() relies on this
        // constructor.
        setPerson(fd.getPerson());
    }

    public Object clone()
    {
        return new FieldPersonData(this);
    }

    public void writeExternal(ObjectOutput oo)
        throws IOException
    {
        // Writes a placeholder int that readExternal skips, then the superclass data, then the
        // person, and the read side follows the same order.
        oo.writeInt(0);
        super.writeExternal(oo);
        oo.writeObject(person);
    }

    public void readExternal(ObjectInput oi)
        throws IOException, ClassNotFoundException
    {
        oi.readInt();
        super.readExternal(oi);
        person = (Person)oi.readObject();
    }

    public Person getPerson()
    {
        return person;
    }

    public void setPerson(Person person)
    {
        this.person = person;
    }

    public void resetState()
    {
        super.resetState();
        setPerson(null);
    }

    public FieldPersonData()
    {
        this(((FieldSandbox) (null)));
    }

    public FieldPersonData(FieldSandbox fs)
    {
        super(fs);
        // Resetting here makes a new instance start with no person.
        resetState();
    }

    public static final long serialVersionUID = -3995842612391169788L;
    private Person person;
}
