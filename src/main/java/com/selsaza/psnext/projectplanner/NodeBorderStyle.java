/*
 * Describes how project-planner nodes are outlined. A style holds one or more ordered lists of
 * BorderSet entries, each pairing a filter field with a mode, plus an overall enabled flag,
 * colour, highlight colour and width. For a node, findVisibleBorderSet walks one list from its end
 * and returns the first set whose filter evaluates true. The static factory turns a numeric border
 * type into a SolidBorder or DashedBorder, which paints a rectangle or, for a PolygonPanel, the
 * panel's own shape. Styles and sets are Externalizable with a leading version number, and copying
 * clones every set into fresh lists.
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
import com.selsaza.psnext.util.PolygonPanel;
import com.selsaza.psnext.util.Verify;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Stroke;
import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ResourceBundle;
import java.util.Set;

import javax.swing.border.Border;
import javax.swing.border.LineBorder;

public class NodeBorderStyle
implements Externalizable
{
    public static final long serialVersionUID = 98789987867768569L;

    public static ResourceBundle resources =
        ExtResourceBundle.forBaseName("projectplanner.NodeBorderStyle");

    /**
     * Same as createBorderWithOffsets with both offsets zero, so polygon shapes are drawn
     * unshifted.
     */
    public static Border createBorder (Color color, int borderType)
    {
        return NodeBorderStyle.createBorderWithOffsets (color, borderType, 0, 0);
    }

    public static Border createBorderWithOffsets (Color color, int borderType, int offsetX, int offsetY)
    {
        switch (borderType)
        {
			case 0 :
			return new SolidBorder (color, 2, offsetX, offsetY);
            case 1 :
                return new DashedBorder (color, 3, 5, offsetX, offsetY);
            case 2 :
                return new DashedBorder (color, 3, 2, offsetX, offsetY);
            case 3 :
                return new SolidBorder (color, 1, offsetX, offsetY);
            default :
                return null;
        }
    }

    /**
     * No-arg constructor used by Externalizable reading; setLists stays null until readExternal
     * fills it, and the list methods other than addBorderSet dereference it.
     */
    public NodeBorderStyle()
    {
    }

    /**
     * Builds a single list seeded with one set whose filter field is created at index 2.
     */
    public NodeBorderStyle (Sandbox sb)
    {
        this (sb, new int[] { 2 });
    }

    /**
     * Creates one list per entry of indices, each starting with a single BorderSet whose filter
     * field the sandbox makes at that index; e.g. {2, 5} gives two lists, and an empty array gives
     * none.
     */
    public NodeBorderStyle (Sandbox sb, int[] indices)
    {
        setLists = new LinkedNodeList[indices.length];

        for (int i = 0; i < setLists.length; i++)
        {
            setLists[i] = new LinkedNodeList();
            setLists[i].add (new BorderSet (sb, indices[i]));
        }
    }

    /**
     * The lists and BorderSet objects are new, but each cloned set still refers to the same filter
     * field object as its source, and the colours are shared references.
     */
    public NodeBorderStyle (NodeBorderStyle sby)
    {
        setLists = new LinkedNodeList[sby.setLists.length];

        for (int i = 0; i < setLists.length; i++)
        {
            setLists[i] = new LinkedNodeList();
            ExtIterator it = sby.setLists[i].extIterator();
            for (it.moveToStart(); it.hasNext();)
                setLists[i].add (((BorderSet) (it.next())).clone());
        }

        enabled = sby.enabled;
        highlightColor = sby.highlightColor;
        width = sby.width;
        color = sby.color;
    }

    public Object clone()
    {
        return (new NodeBorderStyle (this));
    }

    public void setColor (Color color)
    {
        this.color = color;
    }

    public Color getColor()
    {
        return color;
    }

    /**
     * Writes format version 4: list array, enabled flag, colour, highlight colour and width, in
     * the order readExternal reads them.
     */
    public void writeExternal (ObjectOutput out)
    throws IOException
    {
        out.writeInt (4);
        out.writeObject (setLists);
        out.writeBoolean (enabled);
        out.writeObject (color);
        out.writeObject (highlightColor);
        out.writeInt (width);
    }

    /**
     * Reads format versions up to 4. Streams older than 3 stored a single list, wrapped here into
     * a one-element array; enabled arrived in 1, colour in 2, highlight colour and width in 4.
     * Fields absent from an older stream keep the initial values set when the no-arg constructor
     * ran, so a version 3 stream leaves width at 3 and highlightColor null.
     */
    public void readExternal (ObjectInput in)
    throws IOException, ClassNotFoundException
    {
        int version = in.readInt();
        if (version < 3)
        {
            setLists = new LinkedNodeList[1];
            setLists[0] =(LinkedNodeList) (in.readObject());
        }
        else
            setLists = (LinkedNodeList[]) (in.readObject());

        if (version >= 1)
            enabled = in.readBoolean();

        if (version >= 2)
            color = (Color) in.readObject();

        if (version >= 4)
        {
            highlightColor = (Color) in.readObject();
            width = in.readInt();
        }
    }

    public void setEnabled (boolean enabled)
    {
        this.enabled = enabled;
    }

    public boolean isEnabled()
    {
        return enabled;
    }

    public void setWidth (int width)
    {
        this.width = width;
    }

    public int getWidth()
    {
        return width;
    }

    public void setHighlightColor (Color color)
    {
        this.highlightColor = color;
    }

    public Color getHighlightColor()
    {
        return highlightColor;
    }

    /**
     * The frame this style draws around a whole view: a line of the style's colour and width,
     * or none when the style is disabled or has no colour.
     */
    public Border getStyle()
    {
        if (enabled && color != null)
            return new LineBorder (color, width);

        return null;
    }

    /**
     * Alias for getStyle.
     */
    public Border getValue()
    {
        return getStyle();
    }

    /**
     * Returns null when index is at or past the list's size; a list number outside the array
     * throws ArrayIndexOutOfBoundsException.
     */
    public BorderSet getBorderSet (int index, int list)
    {
        if (index < setLists[list].size())
            return (BorderSet) (setLists[list].get (index));

        return null;
    }

    /**
     * Shorthand for list 0.
     */
    public BorderSet getBorderSet (int index)
    {
        return getBorderSet (index, 0);
    }

    /**
     * Unlike appendBorderSet, this works on an instance from the no-arg constructor: a null array
     * is created with exactly list + 1 slots, and a null slot gets an empty list. When the array
     * already exists, list must lie within it.
     */
    public void addBorderSet (BorderSet cs, int list)
    {
        if (setLists == null)
            setLists = new LinkedNodeList[list + 1];

        if (setLists[list] == null)
            setLists[list] = new LinkedNodeList();

        setLists[list].add (cs);
    }

    /**
     * The list must already exist in the array.
     */
    public void appendBorderSet (BorderSet cs, int list)
    {
        setLists[list].add (cs);
    }

    /**
     * Negative positions are clamped, so inserting at -3 inserts at position 0.
     */
    public void insertBorderSet (int pos, BorderSet cs, int list)
    {
        setLists[list].add (Math.max (pos, 0), cs);
    }

    /**
     * Positions at or past the list's size are ignored instead of removed.
     */
    public void removeBorderSet (int pos, int list)
    {
        if (pos < setLists[list].size())
            setLists[list].remove (pos);
    }

    public int getBorderSetCount (int list)
    {
        return (setLists[list].size());
    }

    /**
     * Sets are tried from last to first, and the first whose filter yields true is returned. A set
     * matches without evaluating anything when it has no filter field, or when a provider is given
     * and the filter's provider id differs from it. A filter that throws FieldGetDataException is
     * skipped and the search goes on; null is returned when nothing matches or the list is empty.
     */
    public BorderSet findVisibleBorderSet (FieldSandbox fsb, FieldDataProvider provider, ExtIterator ainterator, int list)
    {
        // Constant result given to sets whose filter is not evaluated.
        boolean truth = true;

        // Searched from the last set backwards, so later sets take precedence
        ExtIterator it = setLists[list].extIterator();
        for (it.moveToEnd(); it.hasPrevious();)
        {
            BorderSet cs = (BorderSet) (it.previous());
            FieldBooleanData filterData = null;

            try
            {
                // With a null provider every present filter is evaluated; otherwise only filters
                // whose provider id matches the provider's.
                if (cs.getFilterField() != null &&
                        (provider == null || cs.getFilterField().getProviderId() == provider.getFieldDataProviderId()))
                            filterData = (FieldBooleanData)
                            (cs.getFilterField().getDataForced (fsb, provider, null, ainterator, null));
                else
                    filterData = new FieldBooleanData (fsb, truth);

                // A null or false result moves on to the preceding set.
                if (filterData != null && filterData.getValue())
                    return cs;
            }
            catch (FieldGetDataException fgde)
            {
                // Do nothing
            }
        }

        return null;
    }

    /**
     * Passes fieldIndex and set to every BorderSet in every list; sets without a filter field do
     * nothing.
     */
    public void applyFieldSetAt (int fieldIndex, Set set)
    {
        for (int i = 0; i < setLists.length; i++)
        {
            ExtIterator it = setLists[i].extIterator();
            for (it.moveToStart(); it.hasNext();)
                ((BorderSet) (it.next())).applyFieldSetAt (fieldIndex, set);
        }
    }

    /**
     * Hands set to every BorderSet in every list, which passes it to collectKeys on its filter
     * field.
     */
    public void applyFieldSet (Set set)
    {
        for (int i = 0; i < setLists.length; i++)
        {
            ExtIterator it = setLists[i].extIterator();
            for (it.moveToStart(); it.hasNext();)
                ((BorderSet) (it.next())).applyFieldSet (set);
        }
    }

    /**
     * True as soon as any set in any list has a filter equivalent to refField; false when none
     * does or there are no sets.
     */
    public boolean containsField (Field refField)
    {
        for (int i = 0; i < setLists.length; i++)
        {
            ExtIterator it = setLists[i].extIterator();
            for (it.moveToStart(); it.hasNext();)
            {
                if (((BorderSet) (it.next())).containsField (refField))
                    return (true);
            }
        }

        return (false);
    }

    /**
     * Grows the array by one list only when list is the next unused index, seeding it with a
     * BorderSet on fieldIndex. The check expects list to equal the current length, so with two
     * lists only list 2 can be added; a list that already exists is left untouched.
     */
    public void ensureBorderSet (Sandbox sb, int fieldIndex, int list)
    {
        if (list >= setLists.length)
        {
            Verify.isTrue (list == setLists.length);
            LinkedNodeList[] oldLists = setLists;
            setLists = new LinkedNodeList[list + 1];
            // Only references are copied, so the existing LinkedNodeList objects move into the new
            // array unchanged.
            System.arraycopy (oldLists, 0, setLists, 0, oldLists.length);
            setLists[list] = new LinkedNodeList ();
            setLists[list].add(new BorderSet( sb, fieldIndex));
        }
    }

    /**
     * Re-resolves every set's filter field against fsb and removes, through the iterator, each set
     * whose field resolves to null; sets without a field stay.
     */
    public boolean removeUnresolved (FieldSandbox fsb)
    {
        boolean changed = true;

        for (int i = 0; i < setLists.length; i++)
        {
            ExtIterator it = setLists[i].extIterator();
            for (it.moveToStart(); it.hasNext();)
            {
                BorderSet cs = (BorderSet) (it.next());
                if (!cs.resolveField (fsb))
                    it.remove();
            }
        }

        return (changed);
    }

    /**
     * Equal when both styles have the same number of lists and each pair of lists holds equal
     * BorderSets in the same order. The enabled flag, colours and width are not compared.
     */
    public boolean equals(Object oby)
    {
        if (oby instanceof NodeBorderStyle)
        {
            NodeBorderStyle osby = (NodeBorderStyle) oby;
            if (setLists.length == osby.setLists.length)
            {
                for (int i = 0; i < setLists.length; i++)
                {
                    ExtIterator it1 = setLists[i].extIterator();
                    it1.moveToStart();
                    ExtIterator it2 = osby.setLists[i].extIterator();
                    it2.moveToStart();

                    while (it1.hasNext() && it2.hasNext())
                    {
                        BorderSet cs1 = (BorderSet) (it1.next());
                        BorderSet cs2 = (BorderSet) (it2.next());
                        if (!cs1.equals (cs2))
                            return (false);
                    }

                    // Once the shorter list runs out, an element left in the other means the
                    // lengths differ.
                    if (it1.hasNext() != it2.hasNext())
                        return (false);
                }

                return (true);
            }
        }

        return (false);
    }

    /**
     * One list of BorderSets per index; null only for an instance from the no-arg constructor that
     * has not been read yet.
     */
    private LinkedNodeList[] setLists;
    private boolean enabled = true;
    private Color color = null;
	private Color highlightColor = null;
	/**
	 * Line width used by getStyle, kept when an older stream carries no width.
	 */
	private int width = 3;

    /**
     * Line border that paints a rectangle, or a PolygonPanel's outline shape, with a plain stroke
     * of the border's thickness, then restores the graphics colour and stroke.
     */
    public static class SolidBorder extends LineBorder
    {
        public SolidBorder (Color color, int thickness)
        {
            this (color, thickness, 0, 0);
        }

        public SolidBorder (Color color, int thickness, int x, int y)
        {
            super (color, thickness);
            x_offset = x;
            y_offset = y;
        }

        public void paintBorder (Component c, Graphics g, int x, int y, int width, int height)
        {
            Graphics2D g2d = (Graphics2D) g;
            Color oldColor = g.getColor();
            int fullThick = getThickness();
            g2d.setColor (lineColor);
            Stroke oldStroke = g2d.getStroke();
            g2d.setStroke (new BasicStroke (thickness));
            // Half the thickness, by integer division, pulls the rectangle inward so the centred
            // stroke stays inside the component; thickness 3 gives inset 1, so drawing starts at
            // x+1, y+1 with width minus 3, the extra 1 because drawRect covers width+1 pixels.
            int inset = fullThick / 2;
            // On this path the panel builds its own shape from the inset and this border's
            // offsets, and the x, y, width and height arguments are not used.
            if (c instanceof PolygonPanel)
                g2d.draw (((PolygonPanel) c).createShape (inset, x_offset, y_offset));
            else
                g.drawRect (x + inset, y + inset,
                            width - inset - inset - 1, height - inset - inset - 1);

            // Restoring stroke and colour keeps later painting on the same Graphics unaffected.
            g2d.setStroke (oldStroke);
            g2d.setColor (oldColor);
        }

        /**
         * Shift passed to PolygonPanel.createShape; unused for other components.
         */
        public int x_offset, y_offset;
    }

    /**
     * Like SolidBorder, but with a dashed stroke whose dashes and gaps are both dashSize long.
     */
    public static class DashedBorder extends LineBorder
    {
        public DashedBorder (Color color, int thickness, int dash, int x, int y)
        {
            super (color, thickness);
            dashSize = dash;
            x_offset = x;
            y_offset = y;
        }

        public void paintBorder (Component c, Graphics g, int x, int y, int width, int height)
        {
            Graphics2D g2d = (Graphics2D) g;
            Color oldColor = g2d.getColor();
            Stroke oldStroke = g2d.getStroke();
            int fullThick = getThickness();
            // Butt caps keep each dash exactly dashSize long; 10 is the miter limit, and the
            // pattern starts at phase 0.
            g2d.setStroke (new BasicStroke (fullThick,
                                            BasicStroke.CAP_BUTT,
                                            BasicStroke.JOIN_MITER,
                                            10.0f, new float[] { dashSize, dashSize }, 0.0f));
            int inset = fullThick / 2;
            g2d.setColor (lineColor);
            if (c instanceof PolygonPanel)
                g2d.draw (((PolygonPanel) c).createShape (inset, x_offset, y_offset));
            else
                g.drawRect (x + inset, y + inset,
                            width - inset - inset - 1, height - inset - inset - 1);

            g2d.setStroke (oldStroke);
            g2d.setColor (oldColor);
        }

        public int dashSize, x_offset, y_offset;
    }

    /**
     * One entry of a border list: a filter field deciding whether the entry applies, plus a mode
     * value this class only stores, copies, serializes and compares.
     */
    public static class BorderSet
    implements Externalizable
    {
        public static final long serialVersionUID = 899655444434667847L;

        public BorderSet()
        {
            field = null;
            mode = 0;
        }

        /**
         * Same as BorderSet(sb, 2); mode is already 0.
         */
        public BorderSet( Sandbox sb)
        {
            this( sb, 2);
            mode = 0;
        }

        public BorderSet( Sandbox sb, int index)
        {
            // The sandbox creates the filter field at index, labelled with the string under
            // _No_Filter_ in the shared resource bundle.
            field = (FilterField) sb.createFilterField(index, resources.getString("_No_Filter_"));
            mode = 0;
        }

        /**
         * Shallow copy: the new set shares the filter field object.
         */
        public BorderSet( BorderSet css)
        {
            field = css.field;
            mode = css.mode;
        }

        public Object clone()
        {
            return( new BorderSet( this));
        }

        /**
         * Format version 0: field, then mode.
         */
        public void writeExternal( ObjectOutput out)
        throws IOException
        {
            out.writeInt( 0);
            out.writeObject( field);
            out.writeInt( mode);
        }

        public void readExternal( ObjectInput in)
        throws IOException, ClassNotFoundException
        {
            // The version number is read and discarded, as only one format is written.
            in.readInt();
            field = (Field) in.readObject();
            mode = in.readInt();
        }

        public FilterField getFilterField()
        {
            return ((FilterField) field);
        }

        public void setFilterField( FilterField field)
        {
            this.field = field;
        }

        public int getMode()
        {
            return( mode);
        }

        public void setMode( int mode)
        {
            this.mode = mode;
        }

        public void applyFieldSetAt( int fieldIndex, Set set)
        {
            if (field != null)
                field.collectFields( fieldIndex, set);
        }

        public void applyFieldSet( Set set)
        {
            if (field != null)
                field.collectKeys( set);
        }

        /**
         * False when there is no filter field.
         */
        public boolean containsField( Field refField)
        {
            return ((field != null) ? field.isEquivalent (refField) : false);
        }

        /**
         * Replaces the field by its resolved form and returns false only when that is null, which
         * makes removeUnresolved drop this set; a set without a field counts as resolved.
         */
        public boolean resolveField( FieldSandbox fsb)
        {
            if (field != null)
            {
                field = (Field) field.resolveSelf( fsb);
                return (field != null);
            }

            return( true);
        }

        /**
         * Equal when modes match and both fields are null or both non-null and equal; a field on
         * one side only gives false.
         */
        public boolean equals( Object oby)
        {
            if( oby instanceof BorderSet)
            {
                BorderSet css = (BorderSet) oby;
                if( mode == css.mode)
                {
                    if( field == null)
                        return (css.field == null);
                    else if( css.field != null)
                        return( field.equals( css.field));
                }
            }

            return( false);
        }

        public Field field;
        private int mode;
    }
}
