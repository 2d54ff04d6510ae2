package com.selsaza.psnext.fieldengine;

import com.selsaza.psnext.util.Slot;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * This is a slot that also holds a double value.
 */
public class DatedDoubleSlot extends com.selsaza.psnext.util.Slot
{
    public static final long serialVersionUID = 4352580850195051734L;
    private double value;


    public DatedDoubleSlot() {
        super();
        value = 0;
    }

    /** Creates a slot with a double value associated. */
    public DatedDoubleSlot(long start, long duration, double dValue)
    {
        super(start, duration);
        value = dValue;
    }

    // Copy Constructor
    public DatedDoubleSlot(DatedDoubleSlot slot)
    {
        super(slot);
        value = slot.value;
    }

    /** Create a copy of this slot. */
    @Override
    public Object clone()
    {
        return new DatedDoubleSlot(this);
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException
    {
        // Version number written before the slot; readExternal reads it back in the same order.
        out.writeInt(0);
        super.writeExternal(out);
        out.writeDouble(value);
    }

    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException
    {
        in.readInt(); // Always read the version, but it isn't used.
        super.readExternal(in);
        value = in.readDouble();
    }

    @Override
    public boolean sameAs(Slot s)
    {
        if (!(s instanceof DatedDoubleSlot))
            return false;

        // Equal only if the other is also a DatedDoubleSlot with the same slot and the same value.
        return (super.sameAs(s) && ((DatedDoubleSlot)s).getValue() == this.getValue());
    }

    /** Never accepts another slot. */
    @Override
    public boolean accepts4(Slot s)
    {
        return false;
    }

    /** Sets the value of the double data and records the value of the double so
      * it can be undone. */
     public void setValue(double d)
     {
        // An unchanged value records no undo.
        if (getValue() != d) {
            recordUndo("DoubleSlot setDouble");
            value = d;
        }
     }

     /** Get the double value set on the slot. */
     public double getValue()
     {
        return value;
     }

    /** A simple undoable edit that records the value of the slot. */
    class UndoDoubleSlotEdit extends com.selsaza.psnext.undo.ExtUndo
    {
        public double savedValue;

        public UndoDoubleSlotEdit(String commandName)
        {
            super(commandName);
            // The value before the change is captured when the edit is created, so it must be
            // built before the value is written.
            savedValue = getValue();
        }

        private void swapValue()
        {
            double tmp = getValue();
            // setValueOf is used so undoing does not record another undo.
            setValueOf(DatedDoubleSlot.this, savedValue);
            savedValue = tmp;
        }

        /** Swap the fields that are saved as undo when the undo manager swaps
          * edits back and forth.
          */
        @Override
        public void undo()
        {
            super.undo();
            swapValue();
        }

        @Override
        public void redo()
        {
            super.redo();
            swapValue();
        }

    }

    /** This is a function that does nothing else but record an undo object for the
      * undoable edits.
      */
    public void recordUndo(String commandName)
    {
        // An undo is recorded only while an undo manager is active and in a sequence.
        if (com.selsaza.psnext.undo.ExtUndoManager.getActiveManager() != null && com.selsaza.psnext.undo.ExtUndoManager.getActiveManager().isSequenceActive())
            com.selsaza.psnext.undo.ExtUndoManager.getActiveManager().addUndo(new UndoDoubleSlotEdit(commandName));
    }

    /** Sets the value of the given slot without recording an undo. */
    public static double setValueOf(DatedDoubleSlot obj, double d)
    {
        obj.value = d;
        return d;
    }

}
