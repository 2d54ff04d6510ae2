package com.selsaza.psnext.fieldengine;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * <p/>
 * <p>Title: PS.NEXT</p>
 * <p>Description: This is a slot that holds a fielddata instead of a double data.</p>
 */

public class DatedFieldDataSlot extends com.selsaza.psnext.util.Slot {


    public static final long serialVersionUID = 8431066051404947761L;
    private FieldData data;


    /** Default constructor, creates a slot without data.
     */
    public DatedFieldDataSlot()
    {
        super();
        data = null;
    }

    /** Creates a Slot containing all the values needed to describe the slot in time.
     */
    public DatedFieldDataSlot(long inputStart, long inputLength, FieldData data)
    {
        super(inputStart, inputLength);
        this.data = data;
    }

    /** Creates a slot save as the one passed, but deep copying<br>
     * the underlying data as well.
     */
        public DatedFieldDataSlot(DatedFieldDataSlot slot)
    {
        super(slot);
        // The data is cloned so the copy and the source never share a FieldData.
        if (slot.data != null)
        data =  (FieldData)slot.data.clone();
        else data=null;
    }

    /** Create a copy of this slot.
      * @see com.selsaza.psnext.util.Slot#clone
     */
    @Override
    public Object clone()
    {
        return new DatedFieldDataSlot(this);
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException
    {
        out.writeInt(0);
        super.writeExternal(out);
        // Unlike DatedDoubleSlot, the data is written as an object, so it may be null.
        out.writeObject(data);
    }

    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException
    {
        in.readInt(); // Always read the version, but it isn't used.
        super.readExternal(in);
        data = (FieldData)in.readObject();
    }



    /** Never accepts another slot.
      * @see com.selsaza.psnext.util.Slot#accepts4
     */
    @Override
    public boolean accepts4(com.selsaza.psnext.util.Slot s)
    {
        return false;
    }

    /** Sets the FieldData and records the previous one so
      * it can be undone. */
     public void setData(FieldData data)
     {
        // The test is by reference; an equal but distinct data still records an undo.
        if (this.data != data) {
            recordUndoIfNeeded();
            this.data = data;
        }
     }



     public boolean isEmpty() {
         // Editable data counts as empty like null data.
         return (data == null || data.isEditable());
     }

     public boolean dataEquals(DatedFieldDataSlot other) {

        FieldData dataValue1 = this.getData();
        FieldData dataValue2 = other.getData();

        // Two null data are equal; otherwise FieldData.equals decides.
        if (dataValue1 == null) return(dataValue2 == null);
        if (dataValue2 == null) return(false);

        return(dataValue1.equals(dataValue2));

    }


    /** Get the field data object for this slot. */
     public FieldData getData()
     {
        return data;
     }

  
    @Override
    public String toString()
    {
        return (super.toString() + " : " + (data!=null?data.toString():"null"));
    }

 
    /** A simple undoable edit that records the data of the slot. */
    class UndoDatedFieldDataSlotChange extends com.selsaza.psnext.undo.ExtUndo
    {
        public FieldData savedData;

        public UndoDatedFieldDataSlotChange()
        {
            super("DatedFieldDataSlot change data");
            // The data before the change, read without going through setData.
            savedData = getDataOf(DatedFieldDataSlot.this);
        }

        private void swapData()
        {
            FieldData tmp = getDataOf(DatedFieldDataSlot.this);
            // setDataOf writes without recording an undo, so undo and redo only swap values.
            setDataOf(DatedFieldDataSlot.this, savedData);
            savedData = tmp;
        }

        /** Swap the fields that are saved as undo when the undo manager swaps
          * edits back and forth.
          */
        @Override
        public void undo()
        {
            super.undo();
            swapData();
        }

        @Override
        public void redo()
        {
            super.redo();
            swapData();
        }
    }

    /** This is a function that does nothing else but record an undo object for the
      * undoable edits.
      */
    public void recordUndoIfNeeded()
    {
        // Unlike DatedDoubleSlot, this also requires the slot's own undo to be enabled.
        if (isUndoEnabled() && com.selsaza.psnext.undo.ExtUndoManager.getActiveManager() != null && com.selsaza.psnext.undo.ExtUndoManager.getActiveManager().isSequenceActive())
            com.selsaza.psnext.undo.ExtUndoManager.getActiveManager().addUndo(new UndoDatedFieldDataSlotChange());
    }

    /** Returns the FieldData of the given slot. */
    public static FieldData getDataOf(DatedFieldDataSlot obj)
    {
        return obj.data;
    }

    /** Sets the value of the FieldData. */
    public static FieldData setDataOf(DatedFieldDataSlot obj, FieldData data)
    {
        obj.data = data;
        return data;
    }

}
