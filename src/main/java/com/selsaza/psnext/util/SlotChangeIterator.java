package com.selsaza.psnext.util;

/**
 * This is an iterator over all the constant value
 * periods found in one or more slot lists or iterators.
 * <p>
 * If the list is [(1,5),(2,4),(2,7)] then this function
 * will produce [(1,2),(2,4),(4,5),(5,7)].
 * <p>
 * Note that it does not add or subtract values, it simply generates
 * a sequential series of simple ranges representing the
 * values from the inputs.
 */
public class SlotChangeIterator extends ExtIteratorAdapter {
    
    private ExtIterator[] iterators;
    private long changeStart,changeEnd;
    private Slot changeSlot;
    
    public SlotChangeIterator(ExtIterator[] iterators) {
        this.iterators = iterators;
        // The MAX_VALUE bounds mean hasNext is false until reset is called.
        changeStart = Long.MAX_VALUE;
        changeEnd = Long.MAX_VALUE;
        changeSlot = new Slot();
    }
    
    public SlotChangeIterator(SlotChangeIterator o) {
        // clone the extiterator array.
        iterators = new ExtIterator[o.iterators.length];
        for(int i=0;i<iterators.length; i++) {
            if(o.iterators[i] != null)
                iterators[i] = (ExtIterator)o.iterators[i].clone();
            else
                iterators[i] = null;
        }
        
        changeStart = o.changeStart;
        changeEnd = o.changeEnd;
        changeSlot = (Slot)o.changeSlot.clone();
    }

    private void computeNextChange() {
        long future = Long.MAX_VALUE;
        boolean foundFuture = false;
        for(int i=0;i<iterators.length; i++) {
            if(iterators[i] != null) {
                while(iterators[i].hasNext()) {
                    Slot slot = (Slot)iterators[i].current();
                    // Slots ending at or before changeEnd lie behind the current period and are
                    // skipped; the first remaining slot's boundary (its start if still ahead,
                    // otherwise its end) is that iterator's next change point.
                    if((slot.getStart() > changeEnd)) {
                        future = Math.min(future, slot.getStart());
                        foundFuture = true;
                        break;
                    } else if(slot.getEnd() > changeEnd) {
                        future = Math.min(future, slot.getEnd());
                        foundFuture = true;
                        break;
                    } else
                        iterators[i].next();
                }
            } 
        }
        // If there is no future slot in any of the iterators
        // then this iterator ends after the current slot.
        changeStart = foundFuture ? changeEnd : Long.MAX_VALUE;
        // If no iterator has a future boundary, changeEnd becomes MAX_VALUE together with
        // changeStart, ending iteration.
        changeEnd = future;
    }

    @Override
    public void reset() {
        changeStart = Long.MAX_VALUE;
        changeEnd = Long.MAX_VALUE;
        
        // to handle empty array situation.
        if(iterators.length < 1) return;
        
        for(int i=0;i<iterators.length; i++) {
            if(iterators[i] != null) {
                iterators[i].reset();
                if(iterators[i].hasNext())
                    changeStart = Math.min(changeStart, ((Slot)iterators[i].current()).getStart());
            }
        }

        // need to compute current and next from the iterators
        changeEnd = changeStart;
        computeNextChange(); // Setup the next slot.
    }

    @Override
    public boolean hasNext() {
        return changeStart < Long.MAX_VALUE;
    }

    @Override
    public Object current() {
        // The same Slot object is reused for every call, so callers must clone it if they keep it
        // past the next call.
        changeSlot.setRange(changeStart,changeEnd);
        return changeSlot;
    }

    @Override
    public Object next() {
        Object result = current();
        computeNextChange(); // Move to the slot after the current 
        return result;
    }
    
    @Override
    public Object clone() {
        return new SlotChangeIterator(this);
    }
}
