/*
 * Treats an ordered list of FieldData items as one composite value. The base class parses text
 * item by item, formats the items joined by spaces, and compares them element by element, then by
 * count. WithDelimitedParsing splits text on a delimiter character instead. MultiFieldFormat
 * supplies one format per item position, and both parse and format look it up by index.
 * MultiSummaryOp combines two composites by applying one registered operator to each pair of items
 * at the same position.
 */
package com.selsaza.psnext.fieldengine;

import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.ExtListIterator;
import com.selsaza.psnext.util.LinkedNodeList;
import com.selsaza.psnext.util.Slot;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.Iterator;

public class FieldMultiData extends FieldData
{
    /**
     * Parses fields separated by a single delimiter character instead of letting each item decide
     * how much text it consumes.
     */
    public static class WithDelimitedParsing extends FieldMultiData
    {
        // Fields before the first string field are read from the front, the others from the back;
        // the first remaining field takes whatever text is left.
        public int parse(String str, FieldFormat fo)
        {
            // Consumed fields are removed from leftopt as they are parsed, so the backward pass
            // only sees the fields the forward pass did not handle.
            LinkedNodeList leftopt = new LinkedNodeList(items);
            int len = str.length();
            str = str.trim();
            ExtListIterator iter = leftopt.extListIterator();
            for (iter.toStart(); iter.hasNext();)
            {
                FieldData data = (FieldData)iter.next();
                if (data instanceof FieldStringData)
                    break;
                if (iter.hasNext())
                {
                    int p = str.indexOf(delimiter);
                    // A missing delimiter while more fields still need text makes the whole parse
                    // fail with 0.
                    if (p == -1)
                        return 0;
                    data.parse(str.substring(0, p), null);
                    iter.remove();
                    str = str.substring(p + 1).trim();
                } else
                {
                    data.parse(str, null);
                }
            }

            // Example with a space delimiter and fields [number, string, number] on "12 a b 7":
            // the forward pass parses "12" and stops at the string field. The backward pass gives
            // "7" to the last field and "a b" to the string field. The result is 8.
            iter.toEnd();
            for (; iter.hasPrevious();)
            {
                FieldData data = (FieldData)iter.previous();
                if (iter.hasPrevious())
                {
                    int p = str.lastIndexOf(delimiter);
                    if (p == -1)
                        return 0;
                    data.parse(str.substring(p + 1), null);
                    iter.remove();
                    str = str.substring(0, p).trim();
                } else
                {
                    data.parse(str, null);
                }
            }

            // Returns the length before trimming, so surrounding whitespace counts as consumed.
            return len;
        }

        public static final long serialVersionUID = 56950870890894892L;
        public char delimiter;

        public WithDelimitedParsing()
        {
            delimiter = ' ';
        }
    }

    public static class MultiFieldFormat extends FieldFormat
    {

        /**
         * Accepts only composite values, so a composite format never applies to a single field.
         */
        public boolean accepts(FieldData data)
        {
            return data instanceof FieldMultiData;
        }

        /**
         * Ignores w and h and shares the same formats array with the new format.
         */
        public FieldFormat derive(int w, int h)
        {
            return new MultiFieldFormat(formats);
        }

        /**
         * Returns null for a negative or too-large index or a null array, and callers then format
         * or parse that item without a format.
         */
        public FieldFormat getFormat(int i)
        {
            return formats != null && i < formats.length && i >= 0 ? formats[i] : null;
        }

        /**
         * The order is superclass data, then the count, then each format, and readExternal reads
         * them back in exactly this order.
         */
        public void writeExternal(ObjectOutput oo)
            throws IOException
        {
            super.writeExternal(oo);
            oo.writeInt(formats.length);
            for (int i = 0; i < formats.length; i++)
                oo.writeObject(formats[i]);

        }

        public void readExternal(ObjectInput oi)
            throws IOException, ClassNotFoundException
        {
            super.readExternal(oi);
            int l = oi.readInt();
            formats = new FieldFormat[l];
            for (int i = 0; i < l; i++)
                formats[i] = (FieldFormat)oi.readObject();

        }

        public static final long serialVersionUID = 3384804074030714990L;
        public FieldFormat formats[];

        public MultiFieldFormat(FieldFormat f1, FieldFormat f2, FieldFormat f3)
        {
            formats = new FieldFormat[3];
            formats[0] = f1;
            formats[1] = f2;
            formats[2] = f3;
        }

        public MultiFieldFormat(FieldFormat formats2[])
        {
            formats = formats2;
        }
    }

    public static class MultiSummaryOp extends FieldDataOperator
    {

        /**
         * Returns null, so this operator yields no summary through this path.
         */
        public FieldData summarize(FieldSandbox fs, ArrayList li, FieldDataProvider fdp, Slot slot, ExtIterator iter, FieldDataOperator main, boolean calcMode)
            throws FieldGetDataException
        {
            return null;
        }

        public FieldData operate(FieldSandbox fs, FieldData v1, FieldData v2, LoopControl loopcontrol)
            throws FieldOperateException
        {
            ExtIterator iter2;
            ExtIterator iter3;
            // A null first value lets an accumulation start from v2 unchanged.
            if (v1 == null)
                return v2;
            if ((v1 instanceof FieldMultiData) && (v2 instanceof FieldMultiData))
            {
                FieldMultiData res = new FieldMultiData(fs);
                ExtIterator iter1 = operators.extIterator();
                iter2 = ((FieldMultiData)v1).items.extIterator();
                iter3 = ((FieldMultiData)v2).items.extIterator();
                iter1.toStart();
                iter2.toStart();
                iter2.toStart();
                // The i-th registered operator combines the i-th items of v1 and v2, and the loop
                // stops at the shortest of the three lists, so extra items are dropped from the
                // result.
                for (; iter1.hasNext() && iter2.hasNext() && iter3.hasNext(); res.addData(((FieldDataOperator)iter1.next()).operate(fs, (FieldData)iter2.next(), (FieldData)iter3.next(), loopcontrol)));
                return res;
            } else
            {
                // If either value is not a composite, v1 passes through unchanged.
                return v1;
            }
        }

        public String getDisplayName()
        {
            return "Multi-summary";
        }

        /**
         * Registration order decides which item position each operator applies to.
         */
        public void register(FieldDataOperator op)
        {
            operators.add(op);
        }

        public LinkedNodeList operators;

        public MultiSummaryOp(int opCode)
        {
            super(opCode);
            operators = new LinkedNodeList();
        }
    }


    public FieldMultiData()
    {
        this(((FieldSandbox) (null)));
    }

    public FieldMultiData(FieldSandbox fs)
    {
        super(fs);
        items = new LinkedNodeList();
    }

    public FieldMultiData(FieldSandbox fs, FieldData d1)
    {
        this(fs);
        items.addLast(d1);
    }

    public FieldMultiData(FieldSandbox fs, FieldData d1, FieldData d2)
    {
        this(fs);
        items.addLast(d1);
        items.addLast(d2);
    }

    public FieldMultiData(FieldSandbox fs, FieldData d1, FieldData d2, FieldData d3)
    {
        this(fs);
        items.addLast(d1);
        items.addLast(d2);
        items.addLast(d3);
    }

    /**
     * Items are added to a new list as they are, while clone() clones each item instead.
     */
    public FieldMultiData(FieldSandbox fs, LinkedNodeList ll)
    {
        super(fs);
        items = new LinkedNodeList();
        ExtIterator iter = ll.extListIterator();
        // The iterator convention here is that toStart() positions on the first element, current()
        // reads it and next() advances, so current() must come before next().
        for (iter.toStart(); iter.hasNext();)
        {
            FieldData d = (FieldData)iter.current();
            items.addLast(d);
            iter.next();
        }

    }

    public FieldMultiData(FieldMultiData fd)
    {
        this(fd.sandbox, fd.items);
    }

    public void addData(FieldData fd)
    {
        items.addLast(fd);
    }

    public void writeExternal(ObjectOutput oo)
        throws IOException
    {
        // The leading int is a placeholder that readExternal reads and discards, so the two
        // methods must stay in step.
        oo.writeInt(0);
        super.writeExternal(oo);
        writeItems(oo);
    }

    public void writeItems(ObjectOutput oo)
        throws IOException
    {
        // Writes the whole list as one object, unlike writeValue, which writes each item with its
        // type.
        oo.writeObject(items);
    }

    public void writeValue(ObjectOutput oo)
        throws IOException
    {
        // Writes the count first so that readValue knows how many typed items follow.
        oo.writeInt(items.size());
        ExtIterator iter = items.extListIterator();
        for (iter.toStart(); iter.hasNext();)
        {
            FieldData val = (FieldData)iter.current();
            writeTyped(oo, val);
            iter.next();
        }

    }

    public void readExternal(ObjectInput oi)
        throws IOException, ClassNotFoundException
    {
        oi.readInt();
        super.readExternal(oi);
        readExtra(oi);
    }

    public void readExtra(ObjectInput oi)
        throws IOException, ClassNotFoundException
    {
        items = (LinkedNodeList)oi.readObject();
    }

    public void readValue(ObjectInput oi)
        throws IOException, ClassNotFoundException
    {
        // Clears first, so this replaces the current items rather than appending to them.
        items.clear();
        for (int len = oi.readInt(); len-- != 0;)
        {
            FieldData val = readTyped(oi);
            items.add(val);
        }

    }

    public int size4()
    {
        return items.size();
    }

    public FieldData getData(int i)
    {
        return (FieldData)items.get(i);
    }

    /**
     * Each item parses from where the previous one stopped. For example, items [A, B] on "12ab"
     * where A takes 2 and B takes 2 return 4. If B returned 0, B would be reset and the result
     * would be 2. If A returned 0, the result would be 0.
     */
    public int parse(String str, FieldFormat fo)
    {
        int len = 0;
        boolean first = true;
        FieldFormat f2 = null;
        int idx = 0;
        ExtIterator iter = items.extListIterator();
        for (iter.toStart(); iter.hasNext();)
        {
            // f2 stays null when fo is not a composite format, so each item then parses with no
            // format.
            if (fo instanceof MultiFieldFormat)
                f2 = ((MultiFieldFormat)fo).getFormat(idx++);
            FieldData data = (FieldData)iter.current();
            int ol = data.parse(str, f2);
            if (ol > 0)
            {
                str = str.substring(ol);
                len += ol;
            } else
            {
                // Only a failure on the first item fails the whole parse, while later failures
                // just reset that item.
                if (first)
                    return 0;
                data.resetState();
            }
            first = false;
            iter.next();
        }

        return len;
    }

    /**
     * Joins the formatted items with a single space, and an empty list gives "".
     */
    public String format(FieldFormat fo)
    {
        boolean first = true;
        String str = "";
        FieldFormat f2 = null;
        int len = 0;
        ExtIterator iter = items.extListIterator();
        for (iter.toStart(); iter.hasNext();)
        {
            FieldData data = (FieldData)iter.current();
            if (fo instanceof MultiFieldFormat)
                f2 = ((MultiFieldFormat)fo).getFormat(len++);
            if (!first)
                str = str + ' ';
            String ns = data.format(f2);
            str = str + ns;
            first = false;
            iter.next();
        }

        return str;
    }

    public void resetState()
    {
        ExtIterator iter = items.extListIterator();
        for (iter.toStart(); iter.hasNext();)
        {
            FieldData data = (FieldData)iter.current();
            data.resetState();
            iter.next();
        }

    }

    /**
     * Returns true when every item is editable, which includes an empty list.
     */
    public boolean isEditable()
    {
        ExtIterator iter = items.extListIterator();
        for (iter.toStart(); iter.hasNext();)
        {
            FieldData data = (FieldData)iter.current();
            if (!data.isEditable())
                return false;
            iter.next();
        }

        return true;
    }

    public Object clone()
    {
        FieldMultiData fd = new FieldMultiData(sandbox);
        ExtIterator iter = items.extListIterator();
        for (iter.toStart(); iter.hasNext();)
        {
            FieldData data = (FieldData)iter.current();
            fd.items.addLast(data.clone());
            iter.next();
        }

        return fd;
    }

    /**
     * Returns true as soon as any item is equal to fop.
     */
    public FieldBooleanData contains(FieldSandbox fs, FieldData fop)
        throws FieldOperateException
    {
        boolean equal = false;
        ExtIterator iter = items.extListIterator();
        for (iter.toStart(); iter.hasNext();)
        {
            FieldData data = (FieldData)iter.current();
            if (data.isEqualTo(fs, fop))
            {
                equal = true;
                break;
            }
            iter.next();
        }

        return new FieldBooleanData(fs, equal);
    }

    /**
     * Compares items pairwise until one differs. If one list is a prefix of the other, the shorter
     * one sorts first: [1,2] against [1,2,3] gives 2-3 = -1.
     */
    public int compareValues(FieldSandbox sandbox, FieldData data)
    {
        if (data instanceof FieldMultiData)
        {
            FieldMultiData multi = (FieldMultiData)data;
            Iterator iter = items.iterator();
            Iterator iter2 = multi.items.iterator();
            do
            {
                if (!iter.hasNext() || !iter2.hasNext())
                    break;
                int res = ((FieldData)iter.next()).compareValues(sandbox, (FieldData)iter2.next());
                if (res != 0)
                    return res;
            } while (true);
            return items.size() - multi.items.size();
        } else
        {
            return super.compareValues(sandbox, data);
        }
    }

    /**
     * Replaces this value's items with clones of v2's items when v2 compares lower, so this value
     * keeps the smaller of the two. A non-composite v2 throws.
     */
    public FieldData min(FieldSandbox fs, FieldData v2)
        throws FieldOperateException
    {
        FieldData iter3;
        if (!(v2 instanceof FieldMultiData))
            throw new FieldOperateException();
        if (compareValues(fs, v2) > 0)
        {
            items.clear();
            ExtIterator iter2 = ((FieldMultiData)v2).items.extListIterator();
            for (iter2.toStart(); iter2.hasNext(); iter2.next())
            {
                iter3 = (FieldData)iter2.current();
                items.addLast(iter3.clone());
            }

        }
        return this;
    }

    /**
     * Replaces this value's items with clones of v2's items when this value compares lower, so it
     * keeps the larger of the two rather than joining the lists. A non-composite v2 throws.
     */
    public FieldData append(FieldSandbox fs, FieldData v2)
        throws FieldOperateException
    {
        if (!(v2 instanceof FieldMultiData))
            throw new FieldOperateException();
        if (compareValues(fs, v2) < 0)
        {
            items.clear();
            ExtIterator iter2 = ((FieldMultiData)v2).items.extListIterator();
            iter2.toStart();
            while (iter2.hasNext()) 
            {
                FieldData iter3 = (FieldData)iter2.current();
                items.addLast(iter3.clone());
                iter2.next();
            }
        }
        return this;
    }

    /**
     * Wraps the item texts in braces with FieldListData.SEPARATOR between them, so an empty list
     * gives "{}".
     */
    public String getText()
    {
        StringBuffer result = new StringBuffer();
        ExtIterator iter = items.extListIterator();
        iter.toStart();
        for (boolean first = true; iter.hasNext();)
        {
            FieldData data = (FieldData)iter.current();
            if (!first)
                result.append(FieldListData.SEPARATOR);
            else
                result.append("{");
            result.append(data.getText());
            first = false;
            iter.next();
        }

        if (result.length() == 0)
            result.append("{");
        result.append("}");
        return result.toString();
    }

    public static final long serialVersionUID = 4646128297656648288L;
    public LinkedNodeList items;
}
