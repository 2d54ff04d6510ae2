/*
 * Represents a time slot that adds a cost rate to the work rate and schedule it inherits from
 * RateWSSlot, so its cost is that rate times the slot's work amount. Changes made through
 * setCostRate are recorded as undo edits only while an undo sequence is active. The inner edit
 * stores the old rate and swaps it back on undo and forward on redo. Serialization writes a
 * version marker, then the superclass state, then the rate, and reading must consume them in that
 * order.
 */
package com.selsaza.psnext.projectplanner;

import com.selsaza.psnext.fieldengine.FieldCostData;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.framework.WorkSchedule;
import com.selsaza.psnext.undo.ExtUndoManager;
import com.selsaza.psnext.util.Slot;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class AbsoluteDateSlot extends RateWSSlot 
{
	  /** the UID of the serialized version of this class */
    public static final long serialVersionUID = -2832587524581613141L;

    /**
     * Cost per unit of the slot's work amount, held in the currency that the owning list's
     * costFormat names.
     */
    private double costRate=0.0;

    public AbsoluteDateSlot()
    {
    }

    public AbsoluteDateSlot(long start,long end,WorkSchedule ws,double rate,double costRate)
    {
        super(start,end,ws,rate);
        this.costRate= costRate;
    }

    /**
     * When a currency code is given, the cost goes through FieldCostData.convertValue with no
     * source format and that code as the target. A null or empty code stores the cost unchanged.
     */
    public AbsoluteDateSlot(Sandbox sandbox,long start,long end,WorkSchedule ws,double rate,double cost,String currency)
    {
        super(start,end,ws,rate);
        if (currency==null || currency.isEmpty())
            this.costRate=cost;
        else
            this.costRate= FieldCostData.convertValue(sandbox, null, cost, currency);
    }

    public AbsoluteDateSlot(AbsoluteDateSlot ds)
    {
        super(ds);
        costRate= ds.costRate;
    }

    @Override
    public void writeExternal(ObjectOutput out)throws IOException
    {
        // Version marker that readExternal reads back and ignores.
        out.writeInt(0);
        super.writeExternal(out);
        out.writeDouble(costRate);
    }    
    @Override
    public void readExternal(ObjectInput in) throws IOException,ClassNotFoundException
    {
        in.readInt();
        super.readExternal(in);
        costRate = in.readDouble();
    }
    public void setCostRate(double rate)
    {
        // An equal value is ignored, so no undo edit is recorded. recordUndo runs before the
        // assignment so that the edit captures the old rate.
        if (costRate !=rate) {
            recordUndo("AbsoluteDateSlot setCostRate");
            costRate =rate;
        }
    }
    public double getCostRate()
    {
        return costRate;
    }


    public double getCost()
    {
        // For example, a cost rate of 50 with an amount of 8 gives 400.
        return costRate * getAmount();
    }

    public double getCostBetween(long start,long end)
    {
        return costRate * getAmountBetween(start,end);
    }



    @Override
    public Object clone()
    {
        return new AbsoluteDateSlot(this);
    }

    @Override
    public boolean accepts4(Slot s)
    {
        // A slot of another class is never accepted. Otherwise the superclass test must pass and
        // both cost rates must be exactly equal.
        if (super.accepts4(s) && (s instanceof AbsoluteDateSlot)) {
            return costRate == ((AbsoluteDateSlot)s).costRate;
        } else {
            return false;
        }
    }
    
    @Override
    public void recordUndo(String ops)
    {
        // Without an active manager that has an open sequence, the change cannot be undone.
        if (ExtUndoManager.getActiveManager()!=null && ExtUndoManager.getActiveManager().isSequenceActive())
            ExtUndoManager.getActiveManager().addEdit(new UndoAbsoluteDateSlotEdit(ops));
    }    

     /**
      * These static accessors read and write the field directly without recording undo. The edit's
      * swap relies on this, so undoing queues no new edits.
      */
     public static  double  getCostRate(AbsoluteDateSlot s) {return s.costRate; }
     public static  double  setCostRate(AbsoluteDateSlot s,double v) {s.costRate=v; return v; }

    class UndoAbsoluteDateSlotEdit extends RateWSSlot.UndoRateWSSlotEdit
    {
        public double costRate;

        public UndoAbsoluteDateSlotEdit(String name)
        {
           super(name);
            costRate= getCostRate(AbsoluteDateSlot.this);
        }

        private void swapRate()
        {
            // Each call exchanges the stored rate with the live one, so repeated undo and redo
            // alternate between the two values.
            double tmp=getCostRate(AbsoluteDateSlot.this);
            setCostRate(AbsoluteDateSlot.this,costRate);
            costRate=tmp;
        }
        @Override
        public void undo()
        {
            super.undo();
            swapRate();
        }
        @Override
        public void redo()
        {
            super.redo();
            swapRate();
        }
    }    
}
