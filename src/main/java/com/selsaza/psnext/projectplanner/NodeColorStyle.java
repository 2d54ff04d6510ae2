/*
 * Chooses node colours. A style holds one or more ordered lists of ColorSet entries, each pairing
 * a filter field with primary, secondary and tertiary colours. findVisibleColorSet walks one list
 * from its end and returns the first set whose filter evaluates true for the current item, so
 * later sets override earlier ones. Lists can be grown, edited and cleared of sets whose fields no
 * longer resolve, and both classes serialize with a leading version number.
 */
package com.selsaza.psnext.projectplanner;

import com.selsaza.psnext.fieldengine.Field;
import com.selsaza.psnext.fieldengine.FieldBooleanData;
import com.selsaza.psnext.fieldengine.FieldDataProvider;
import com.selsaza.psnext.fieldengine.FieldGetDataException;
import com.selsaza.psnext.fieldengine.FieldSandbox;
import com.selsaza.psnext.fieldengine.FilterField;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.LinkedNodeList;
import com.selsaza.psnext.util.Verify;

import java.awt.Color;
import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ResourceBundle;
import java.util.Set;

public class NodeColorStyle
implements Externalizable
{
    public static final long serialVersionUID = 31242342342323479L;

    public static ResourceBundle resources = ExtResourceBundle.forBaseName( "projectplanner.NodeColorStyle");

    /**
     * No-arg constructor for Externalizable reading; setLists stays null until readExternal or
     * addColorSet sets it, and the other list methods dereference it.
     */
    public NodeColorStyle()
    {
    }

    public NodeColorStyle( Sandbox sb)
    {
        // One list seeded with a single ColorSet whose filter is created at index 2.
        this( sb, new int[] { 2 });
    }

    /**
     * One list per entry in indices, each holding a single blue, white and black ColorSet on that
     * field index; an empty array gives no lists.
     */
    public NodeColorStyle( Sandbox sb, int[] indices)
    {
        setLists = new LinkedNodeList[ indices.length];

        for( int i = 0; i < setLists.length; i++)
        {
            setLists[i] = new LinkedNodeList();
            setLists[i].add(new ColorSet( sb, indices[i]));
        }
    }

    /**
     * Copies the list structure with cloned ColorSets; each clone shares its filter field and
     * colour objects with the original.
     */
    public NodeColorStyle( NodeColorStyle sby)
    {
        setLists = new LinkedNodeList[ sby.setLists.length];

        for( int i = 0; i < setLists.length; i++)
        {
            setLists[i] = new LinkedNodeList();
            ExtIterator it = sby.setLists[i].extIterator();
            for( it.moveToStart(); it.hasNext();)
                    setLists[i].add(((ColorSet) (it.next())).clone());
        }
    }

    public Object clone()
    {
        return( new NodeColorStyle( this));
    }

    /**
     * Format version 1 stores the whole list array.
     */
    public void writeExternal( ObjectOutput out)
    throws IOException
    {
        out.writeInt( 1);
        out.writeObject( setLists);
    }

    /**
     * Version 0 stored a single list, wrapped here into a one-element array; any other version
     * reads the array directly.
     */
    public void readExternal( ObjectInput in)
    throws IOException, ClassNotFoundException
    {
        int version = in.readInt();
        if( version == 0)
        {
            setLists = new LinkedNodeList[ 1];
            setLists[0] =( LinkedNodeList)(in.readObject());
        }
        else
            setLists = (LinkedNodeList[]) (in.readObject());
    }

    /**
     * Works on a fresh instance: a null array is created with list + 1 slots and a null slot gets
     * an empty list. An existing array must already cover list.
     */
    public void addColorSet( ColorSet cs, int list)
    {
        if( setLists == null)
            setLists = new LinkedNodeList[list + 1];

        if( setLists[list] == null)
            setLists[list] = new LinkedNodeList();

        setLists[list].add( cs);
    }

    /**
     * Null when index is at or past the end of the list.
     */
    public ColorSet getColorSet( int index, int list)
    {
        if( index < setLists[list].size())
            return( ( ColorSet) (setLists[list].get( index)));

        return( null);
    }

    public ColorSet getColorSet( int index)
    {
        return( getColorSet( index, 0));
    }

    /**
     * The list must already exist in the array.
     */
    public void appendColorSet( ColorSet cs, int list)
    {
        setLists[list].add(cs);
    }

    /**
     * A negative pos is treated as 0.
     */
    public void insertColorSet( int pos, ColorSet cs, int list)
    {
        setLists[list].add( Math.max( pos, 0), cs);
    }

    /**
     * Positions at or past the size are ignored.
     */
    public void removeColorSet( int pos, int list)
    {
        if( pos < setLists[list].size())
            setLists[list].remove(pos);
    }

    public int getColorSetCount( int list)
    {
        return(setLists[ list].size());
    }

    /**
     * Tries the sets of one list from last to first and returns the first whose filter gives true.
     * Sets without a filter field, or whose filter's provider id differs from a non-null provider,
     * match without evaluation. A FieldGetDataException skips that set; null means nothing matched
     * or the list was empty.
     */
    public ColorSet findVisibleColorSet( FieldSandbox fsb, FieldDataProvider provider, ExtIterator ainterator, int list)
    {
        boolean truth = true;

        // Searched from the last set backwards, so later sets take precedence
        ExtIterator it = setLists[list].extIterator();
        for( it.moveToEnd(); it.hasPrevious();)
        {
            ColorSet cs = ( ColorSet)( it.previous());
            FieldBooleanData filterData = null;

            try
            {
                if( cs.getFilterField() != null &&
                    ( provider == null || cs.getFilterField().getProviderId() == provider.getFieldDataProviderId()))
                    filterData = ( FieldBooleanData) ( cs.getFilterField().getDataForced( fsb, provider, null, ainterator, null));
                else
                    filterData = new FieldBooleanData( fsb, truth);

                // A null or false result falls through to the previous set.
                if( filterData != null && filterData.getValue())
                    return( cs);
            }
            catch( FieldGetDataException fgde)
            {
                // Do nothing
            }
        }

        return( null);
    }

    /**
     * Forwards to every ColorSet in every list; sets without a field do nothing.
     */
    public void applyFieldSetAt( int fieldIndex, Set set)
    {
        for( int i = 0; i < setLists.length; i++)
        {
            ExtIterator it = setLists[i].extIterator();
            for( it.moveToStart(); it.hasNext();)
                    ( ( ColorSet) ( it.next())).applyFieldSetAt( fieldIndex, set);
        }
    }

    public void applyFieldSet( Set set)
    {
        for( int i = 0; i < setLists.length; i++)
        {
            ExtIterator it = setLists[i].extIterator();
            for( it.moveToStart(); it.hasNext();)
                    ( ( ColorSet) ( it.next())).applyFieldSet( set);
        }
    }

    /**
     * Stops at the first set in any list whose field is equivalent to refField.
     */
    public boolean containsField( Field refField)
    {
        for( int i = 0; i < setLists.length; i++)
        {
            ExtIterator it = setLists[i].extIterator();
            for( it.moveToStart(); it.hasNext();)
            {
                if( ( ( ColorSet) ( it.next())).containsField( refField))
                    return( true);
            }
        }

        return( false);
    }

    /**
     * Adds one list only when list equals the current count, seeded with a ColorSet on fieldIndex;
     * e.g. with lists 0 and 1, a call for list 2 adds it, while a call for list 1 changes nothing.
     */
    public void ensureColorSet( Sandbox sb, int fieldIndex, int list)
    {
        if( list >= setLists.length)
        {
            Verify.isTrue( list == setLists.length);
            LinkedNodeList[] oldLists = setLists;
            setLists = new LinkedNodeList[ list + 1];
            System.arraycopy( oldLists, 0, setLists, 0, oldLists.length);
            setLists[ list] = new LinkedNodeList ();
            setLists[ list].add( new ColorSet( sb, fieldIndex));
        }
    }

    /**
     * Drops every set whose filter field resolves to null against fsb; sets with no field are
     * kept.
     */
    public boolean removeUnresolved( FieldSandbox fsb)
    {
        boolean changed = true;

        for( int i = 0; i < setLists.length; i++)
        {
            ExtIterator it = setLists[i].extIterator();
            for( it.moveToStart(); it.hasNext();)
            {
                ColorSet cs = ( ColorSet) ( it.next());
                if( !cs.resolveField( fsb))
                    it.remove();
            }
        }

        return( changed);
    }

    /**
     * Equal when list counts match and each pair of lists holds pairwise equal ColorSets in the
     * same order and of the same length.
     */
    public boolean equals( Object oby)
    {
        if( oby instanceof NodeColorStyle)
        {
            NodeColorStyle osby = ( NodeColorStyle) oby;
            if( setLists.length == osby.setLists.length)
            {
                for( int i = 0; i < setLists.length; i++)
                {
                    ExtIterator it1 = setLists[i].extIterator();
                    it1.moveToStart();
                    ExtIterator it2 = osby.setLists[i].extIterator();
                    it2.moveToStart();
                    for( ; it1.hasNext() && it2.hasNext();)
                    {
                        ColorSet cs1 = ( ColorSet) ( it1.next());
                        ColorSet cs2 = ( ColorSet) ( it2.next());
                        if( !cs1.equals( cs2))
                            return( false);
                    }
                    // After the shared prefix, an element left in only one list means the lengths
                    // differ.
                    if( it1.hasNext() != it2.hasNext())
                        return( false);
                }

                return( true);
            }
        }

        return( false);
    }

    private LinkedNodeList[] setLists;

    /**
     * A filter field plus three colours; new sets start blue, white and black.
     */
    public static class ColorSet
    implements Externalizable
    {
        public static final long serialVersionUID = -3453453453453475847L;

        public ColorSet()
        {
            field = null;
            primaryColor = Color.blue;
            secondaryColor = Color.white;
            tertiaryColor = Color.black;
        }

        public ColorSet( Sandbox sb, int index)
        {
            field = (FilterField) sb.createFilterField( index, resources.getString("_No_Filter_"));
            primaryColor = Color.blue;
            secondaryColor = Color.white;
            tertiaryColor = Color.black;
        }

        /**
         * Shallow copy sharing the filter field.
         */
        public ColorSet( ColorSet csy)
        {
            field = csy.field;
            primaryColor = csy.primaryColor;
            secondaryColor = csy.secondaryColor;
            tertiaryColor = csy.tertiaryColor;
        }

        public Object clone()
        {
            return( new ColorSet( this));
        }

        /**
         * Version 1 writes the tertiary colour after field, primary and secondary.
         */
        public void writeExternal( ObjectOutput out)
        throws IOException
        {
            out.writeInt( 1);
            out.writeObject( field);
            out.writeObject( primaryColor);
            out.writeObject( secondaryColor);
            out.writeObject( tertiaryColor);
        }

        public void readExternal( ObjectInput in)
        throws IOException, ClassNotFoundException
        {
            int version = in.readInt();
            field = (Field) in.readObject();
            primaryColor = (Color) in.readObject();
            secondaryColor = (Color) in.readObject();
            // A version 0 stream has no tertiary colour, so the black set by the no-arg
            // constructor remains.
            if( version>=1)
                tertiaryColor = (Color) in.readObject();
        }

        public FilterField getFilterField()
        {
            return ((FilterField) field);
        }

        public void setFilterField( FilterField field)
        {
            this.field = field;
        }

        public Color getSecondaryColor()
        {
            return( secondaryColor);
        }

        public void setSecondaryColor( Color color)
        {
            secondaryColor = color;
        }

        public Color getPrimaryColor()
        {
            return( primaryColor);
        }

        public void setPrimaryColor( Color color)
        {
            primaryColor = color;
        }

        public Color getTertiaryColor()
        {
            return( tertiaryColor);
        }

        public void setTertiaryColor( Color color)
        {
            tertiaryColor = color;
        }

        public void applyFieldSetAt( int fieldIndex, Set set)
        {
            if( field != null)
                field.collectFields( fieldIndex, set);
        }

        public void applyFieldSet( Set set)
        {
            if( field != null)
                field.collectKeys( set);
        }

        public boolean containsField( Field refField)
        {
            return( field != null ? field.isEquivalent( refField) : false);
        }

        /**
         * Replaces the field by its resolved form and returns false only when that is null, so
         * removeUnresolved drops the set; no field counts as resolved.
         */
        public boolean resolveField( FieldSandbox fsb)
        {
            if( field != null)
            {
                field = ( Field) field.resolveSelf( fsb);
                return( field != null);
            }

            return( true);
        }

        /**
         * All three colours must be equal, then both fields null, or both present and equal; a
         * field on one side only gives false.
         */
        public boolean equals( Object oby)
        {
            if( oby instanceof ColorSet)
            {
                ColorSet css = ( ColorSet) oby;
                if( primaryColor.equals( css.primaryColor) &&
                    secondaryColor.equals( css.secondaryColor) &&
                    tertiaryColor.equals( css.tertiaryColor))
                {
                    if( field == null)
                        return( css.field == null);
                    else if( css.field != null)
                        return( field.equals( css.field));
                }
            }

            return( false);
        }

        public Field field;
        private Color primaryColor;
        private Color secondaryColor;
        private Color tertiaryColor;
    }

}
