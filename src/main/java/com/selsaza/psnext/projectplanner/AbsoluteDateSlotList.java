/*
 * Holds a list of AbsoluteDateSlot entries, a one-off fixed cost with its own currency code, and a
 * list-level costFormat in which the slot cost rates are held. Total and ranged costs sum the slot
 * costs and add the fixed cost once, converted into costFormat, when the list's start falls in the
 * range. The distribute methods work the other way, turning a target cost into a uniform rate per
 * unit of work. The transient sandbox must be set by initialize or by copying before costs are
 * converted. Fixed-cost changes go through the undo manager, and serialization is versioned so
 * older streams still load.
 */
package com.selsaza.psnext.projectplanner;

import com.selsaza.psnext.fieldengine.FieldCostData;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.framework.WorkSchedule;
import com.selsaza.psnext.undo.ExtUndo;
import com.selsaza.psnext.undo.ExtUndoManager;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.SlotLinkedList;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Date;

public class AbsoluteDateSlotList extends RateWSSlotList implements AbsoluteSlots, BCWPSlotList.FixedCostProvider
{
	/** the UID of the serialized version of this class */
    public static final long serialVersionUID = -8957248106148227215L;

    /**
     * One-off cost, expressed in fixedCostFormat, that is added once to cumulative totals rather
     * than spread over the work.
     */
    public double fixedCost;
    public String fixedCostFormat;
    /**
     * Currency code for the slots' cost rates and for every FieldCostData this list returns.
     */
    public String costFormat;

    /**
     * Not serialized. After readExternal it stays null until initialize or the copy constructor
     * sets it.
     */
    public transient Sandbox sandbox;

    public AbsoluteDateSlotList()
    {
    }
    public AbsoluteDateSlotList(AbsoluteDateSlotList oldSlotList)
    {
        super(oldSlotList);
        this.fixedCost= oldSlotList.fixedCost;
        this.costFormat= oldSlotList.costFormat;
        this.fixedCostFormat= oldSlotList.fixedCostFormat;
        // The sandbox reference is shared with the source list, not copied.
        this.sandbox= oldSlotList.sandbox;
    }
    @Override
    public void writeExternal(ObjectOutput out)throws IOException
    {
        // Current stream version. readExternal uses it to decide which trailing fields are
        // present, so any new field must be appended after these and this number raised.
        out.writeInt(2);
        super.writeExternal(out);
        //  added in version 1
        out.writeDouble(fixedCost);
        //  added in version 2
        out.writeObject(costFormat);
        out.writeObject(fixedCostFormat);
    }
    public double getFormatValue(Sandbox sandbox)
    {
        // Returns what cf.convertFrom gives for 1.0 at the current time. It returns 1.0 when no
        // format is set or the code is not found.
        if (costFormat!=null && !costFormat.isEmpty()) {
            FieldCostData.costFormat cf= FieldCostData.findFormatByCode(sandbox, costFormat);
            if (cf!=null) {
                return cf.convertFrom(1.0, System.currentTimeMillis());
            }
        }
        return 1.0;
    }
    @Override
    public void readExternal(ObjectInput in) throws IOException,ClassNotFoundException
    {
        // A version 0 stream carries only superclass data, version 1 adds fixedCost, and version 2
        // adds both currency codes. Fields a stream lacks keep their current values.
        int serialVersion= in.readInt();
        // saved by super class
        super.readExternal(in);
        // read fields added by subsequent serialization versions
        if (serialVersion>=1) {
            fixedCost= in.readDouble();
            if (serialVersion>=2) {
                costFormat= (String)in.readObject();
                fixedCostFormat= (String)in.readObject();
            }
        }
    }

    @Override
    public Object clone()
    {
        return new AbsoluteDateSlotList(this);
    }

    @Override
    public boolean initialize(Sandbox sandbox, AbsoluteSlotWorkScheduleList ws)
    {
        this.sandbox= sandbox;
        return super.initialize(sandbox,ws);
    }

    public void copySlots(AbsoluteSlots aSlotsList)
    {
        // An argument that is not a SlotLinkedList leaves this list untouched; it is not even
        // cleared.
        if (aSlotsList instanceof SlotLinkedList)
            { clear(); addAll((SlotLinkedList)aSlotsList); }
    }

    @Override
    public FieldCostData getCostData()
    {
        return new FieldCostData(sandbox, fixedCost, fixedCostFormat);
    }
    public void setFixedCost(FieldCostData cost)
    {
        double v= cost.getValue();
        // A change of currency alone also counts as a change. recordUndo runs before the
        // assignments so that the edit captures the previous values.
        if (fixedCost!=v || !cost.isSameCurrency(fixedCostFormat)) {
            recordUndo("AbsoluteDateSlotList setFixedCost");
            fixedCost= v;
            fixedCostFormat= cost.getCurrencyCode();
        }
    }


    public FieldCostData computeCost(boolean cummulative)
    {
        double value=0.0;
        ExtIterator it = iterator();
        // The cast assumes every element is an AbsoluteDateSlot.
        for (it.reset(); it.hasNext(); ) {
            AbsoluteDateSlot ds = (AbsoluteDateSlot)it.next();
            value += ds.getCost();
        }

        // The fixed cost counts only in cumulative totals of a non-empty list. For example, slots
        // of 8 and 4 units at rate 50 give 600, and a fixed cost of 100 in the same currency makes
        // 700.
        if (cummulative && !isEmpty2())
            value+= getFixedCostAmount();

        return new FieldCostData(sandbox, value, costFormat);
    }

    @Override
    public FieldCostData getCost()
    {
        return computeCost(true);
    }

    public FieldCostData computeCostBetween(long start,long end, boolean cummulative)
    {
        double value= 0.0;
        if (overlaps(start, end)) {
            ExtIterator it = iterator();
            for (it.reset(); it.hasNext(); ) {
                AbsoluteDateSlot ds = (AbsoluteDateSlot)it.next();
                // Stopping at the first slot that starts at or after end relies on the slots being
                // ordered by start.
                if (ds.getStart() >= end)
                    break;
                value += ds.getCostBetween(start, end);
            }
        }

        if (cummulative && !isEmpty2()) {
            long startTime= getStart();
            // The fixed cost belongs to the list's start instant, so it is included only when that
            // start lies in [start, end). A range that begins one day after the list start gets
            // none of it.
            if (start <= startTime && startTime < end) {
                value += getFixedCostAmount();
            }
        }

        return new FieldCostData(sandbox, value,costFormat);
    }

    @Override
    public FieldCostData getCostBetween(long start,long end)
    {
        return computeCostBetween(start, end, true);
    }

    /**
     * The factor that turns the slots' costs (kept in the list's currency) into the sandbox's
     * default currency (1 when they are the same).
     */
    public double getCostFactor(Sandbox sb)
    {
        FieldCostData.costFormat def = sb.getDefaultCostFormat();
        String to = def == null || def.currencyCode == null ? "" : def.currencyCode;
        return FieldCostData.convertValue(sb, costFormat, 1.0, to);
    }

    public double getFixedCostAmount()
    {
    	// A zero amount needs no conversion, so the currency lookup is skipped.
    	if (fixedCost==0.0)
    		return fixedCost;
        // Converts from fixedCostFormat into costFormat so the amount can be added to slot costs.
        return FieldCostData.convertValue(sandbox, fixedCostFormat, fixedCost, costFormat);
    }

    public void distributeCost(FieldCostData cost)
    {
        // The new currency is adopted before any rate is replaced. With zero work, only the
        // currency changes.
        if (!cost.isSameCurrency(costFormat))
            costFormat= cost.getCurrencyCode();

        double value= cost.valueIn(costFormat);
        double work= getTotalWork();
        if (work>0.0) {
            // The fixed cost is taken out first and the remainder is spread evenly. For example,
            // 1000 with a fixed cost of 200 over 40 units of work gives a rate of 20, and a target
            // below the fixed cost gives a rate of 0.
            double newRate= Math.max(value - getFixedCostAmount(), 0.0) / work;
            ExtIterator it= iterator();
            for (it.reset(); it.hasNext(); it.next()) {
                AbsoluteDateSlot ds= (AbsoluteDateSlot)it.current();
                ds.setCostRate(newRate);
            }
            // Runs only after every slot carries the new rate.
            mergeAdjacent();
        }
    }
    public void distributeCostBetween(long start,long end,FieldCostData cost)
    {
        // An empty list simply takes the currency of the cost.
        if (count()==0)
            costFormat= cost.getCurrencyCode();
        else if (!cost.isSameCurrency(costFormat)) {
            // Answer 0 converts every existing rate to the new currency and switches to it. Answer
            // 1 keeps the current currency, and the cost is converted into it below. Any other
            // answer returns with the list unchanged.
            int answer= cost.confirmCurrencyChange(costFormat);
            if (answer==0) {
                String newCostFormat= cost.getCurrencyCode();
                // switch existing cost to new format
                ExtIterator ait= iterator();
                for (ait.reset(); ait.hasNext(); ) {
                    AbsoluteDateSlot s = (AbsoluteDateSlot)ait.current();
                    double costRate = s.getCostRate();
                    costRate = FieldCostData.convertValue(cost.getSandbox2(),costFormat,costRate,newCostFormat);
                   s.setCostRate(costRate);
                   ait.next();
                }
                costFormat= newCostFormat;
            } else if (answer!=1) {
                return;
            }
        }

        double value= cost.valueIn(costFormat);
        double work= getWorkBetween(start,end);
        if (work>0) {
        	long st= getStart();
        	// Here the fixed cost is subtracted in the list's currency, as in
        	// distributeCost.
        	if (start<=st && st<end) 
        		value= Math.max(value - getFixedCostAmount(), 0.0);
        	
            // For example, 300 over 12 units of work in the range gives a rate of 25.
            double newRate= value/work;
            ExtIterator it= iterator();
            // The iterator advances only when a slot is finished with. A slot starting at or after
            // end stops the loop, and a slot ending at or before start, or already at newRate, is
            // skipped.
            for (it.reset();it.hasNext();) {
                AbsoluteDateSlot ds= (AbsoluteDateSlot)it.current();
                if (ds.getStart()>=end)
                    break;
                else if (ds.getEnd()<=start || ds.getCostRate()==newRate)
                    it.next();
                else {
                    long s= Math.max(start,ds.getStart());
                    long e= Math.min(end,ds.getEnd());
                    // The slot lies wholly inside the range, so its own rate is replaced.
                    if (s==ds.getStart() && e==ds.getEnd()) {
                        ds.setCostRate(newRate);
                        it.next();
                    } else {
                        // For a partly covered slot, a new slot spanning only the overlap is
                        // added. It keeps the original work density (work in the overlap divided
                        // by the overlap's length) and carries newRate. Iteration then restarts
                        // from the first slot because the list has changed.
                        double nRate= ds.getAmountBetween(s,e)/ds.overlapLength(s,e);
                        add2(new AbsoluteDateSlot(s,e,ds.getWorkSchedule(),nRate,newRate));
                        it.reset();
                    }
                }
            }
        }
    }

    public long findDateForCost(long start,FieldCostData cost)
    {
        // A zero cost is reached at the list's start.
        if (cost.getDoubleValue()==0.0)
            return getStart();

        double value= cost.valueIn(costFormat);
        ExtIterator it= iterator();
        for (it.reset();it.hasNext();) {
            AbsoluteDateSlot ds= (AbsoluteDateSlot)it.current();
            // Slots ending at or before start are passed over, and only the part of a slot after
            // start is counted.
            if (start<ds.getEnd()) {
                if (start>ds.getStart()) {
                    value-= ds.getCostBetween(start,ds.getEnd());
                } else {
                    value-= ds.getCost();
                }
                if (value==0.0)
                    return ds.getEnd();
                else if (value<0.0) {
                    // On overshoot, the negative remainder divided by the cost rate and by the
                    // work rate gives a negative length, which is passed with the slot's end to
                    // findWorkEndDefault. For example, a remainder of -200 with cost rate 50 and
                    // rate 1 gives -4.
                    return ds.getWorkSchedule().findWorkEndDefault(ds.getEnd(), (long)(value/ds.getCostRate()/ds.getRate()));
                }
            }
            it.next();
        }
        // A cost larger than everything after start yields the list's end.
        return getEnd();
    }

    
    /**
     * Moves the slots to follow releaseDate. The first slot is shifted by releaseDate. Each later
     * slot is placed after the moved previous slot, keeping the working time that originally
     * separated them as measured on the previous slot's schedule. Every slot keeps its duration
     * and is switched to ws.
     */
    public void scheduleSlots(long releaseDate,WorkSchedule ws)
    {
        long nextStart=-1;
        AbsoluteDateSlot prevDS=null;

        ExtIterator it= iterator();
        for (it.reset();it.hasNext();) {

            AbsoluteDateSlot ds= (AbsoluteDateSlot)it.next();

            long dLen= ds.getDuration();
            long dStart;

            if (prevDS==null)
                dStart= ds.getStart()+releaseDate;
            else {
                WorkSchedule ows= prevDS.getWorkSchedule();
                long gap= ows.workMillisBetweenDefault(nextStart,ds.getStart());
                dStart= ows.nextWorkStart(prevDS.getEnd(),gap,dLen>0);
            }

            prevDS= ds;
            // Captured before setStart so that the next gap is measured between original
            // positions, while prevDS.getEnd() already gives the moved end.
            nextStart= ds.getEnd();

            ds.setStart(dStart);
            // Restores the duration recorded before the move.
            ds.truncateTo(dLen);
            ds.setWorkSchedule(ws);
        }
        mergeAdjacent();
    }

    @Override
    public String toString()
    {
        // One "start-end" line per slot, using Date.toString in the JVM's default time zone.
        StringBuffer sb= new StringBuffer();
        ExtIterator it= iterator();
        for (it.reset();it.hasNext();) {
            AbsoluteDateSlot ds= (AbsoluteDateSlot)it.current();
            sb.append(new Date(ds.getStart()).toString());
            sb.append('-');
            sb.append(new Date(ds.getEnd()).toString());
            sb.append('\n');
            it.next();
        }
        return sb.toString();
    }

    public void recordUndo(String ops)
    {
        // Edits are recorded only while an active manager has a sequence open.
        if (ExtUndoManager.getActiveManager()!=null && ExtUndoManager.getActiveManager().isSequenceActive())
            ExtUndoManager.getActiveManager().addEdit(new UndoAbsoluteDateSlotListEdit(ops));
    }    


    /**
     * Snapshot of the list-level cost fields. Cost-rate changes on the slots are recorded by the
     * slots' own edits.
     */
    class UndoAbsoluteDateSlotListEdit extends ExtUndo
    {
        public double fixedCost;
        public String costFormat;
        public String fixedCostFormat;

        public UndoAbsoluteDateSlotListEdit(String name)
        {
           super(name);
           fixedCost= AbsoluteDateSlotList.this.fixedCost;
           costFormat= AbsoluteDateSlotList.this.costFormat;
           fixedCostFormat= AbsoluteDateSlotList.this.fixedCostFormat;
        }

        private void swapValues()
        {
            // One method serves both undo and redo, since each call exchanges the stored values
            // with the live ones.
            double tmpDouble= AbsoluteDateSlotList.this.fixedCost;
            AbsoluteDateSlotList.this.fixedCost= this.fixedCost;
            this.fixedCost= tmpDouble;
            
            String tmpString= AbsoluteDateSlotList.this.costFormat;
            AbsoluteDateSlotList.this.costFormat= this.costFormat;
            this.costFormat= tmpString;
            
            tmpString= AbsoluteDateSlotList.this.fixedCostFormat;
            AbsoluteDateSlotList.this.fixedCostFormat= this.fixedCostFormat;
            this.fixedCostFormat= tmpString;
        }
        @Override
        public void undo()
        {
            super.undo();
            swapValues();
        }
        @Override
        public void redo()
        {
            super.redo();
            swapValues();
        }


    }
}
