package com.selsaza.psnext.util;

/**
 * This is an iterator over the intersection segments
 * of multiple slot lists or iterators.
 * <p>
 * This function will find the intersection of the slots
 * that exist in all the slot iterators provided
 * in the constructor.
 * <p>
 * For example, given the two slot lists:
 * <p>
 * List 1: [(2,5),(6,10),(16,17),(20,25)]
 * <br>
 * List 2: [(1,3),(3,4),(4,9),(10,18),(19,21)]
 * <p>
 * Then this function will go through and find the
 * overlaps between the two lists, and return the list:
 * <p>
 * Intersection: [(2,3),(3,4),(4,5),(6,9),(16,17),(20,21)]
 */
public class SlotIntersectionIterator extends ExtIteratorAdapter {
    
    private ExtIterator[] iterators;
    private long start,end;
    
    private Slot intersection;
    private boolean ready;
    private long minStart;
    private int minIndex;
    
    public SlotIntersectionIterator(ExtIterator[] iterators) {
        this.iterators = iterators;
        intersection = new Slot();
        ready = false;
        minStart = Long.MIN_VALUE;
        minIndex = -1;
    }
    
    public SlotIntersectionIterator(SlotIntersectionIterator o) {
        // clone the extiterator array.
        iterators = new ExtIterator[o.iterators.length];
        for(int i=0;i<iterators.length;i++) {
            if(o.iterators[i] != null)
                iterators[i] = (ExtIterator)o.iterators[i].clone();
            else
                iterators[i] = null;
        }
        
        intersection = new Slot();
        minStart = o.minStart;
        minIndex = o.minIndex;
        ready = o.ready;
        start = o.start;
        end = o.end;
    }

    /**
     * Assumes minIndex was set by findIntersection; with -1 it would throw
     * ArrayIndexOutOfBoundsException.
     */
    public boolean advanceMin() {
        ExtIterator it = iterators[minIndex];
        while(true) {  // Find a slot that intersects (ie: ends after minstart)
                       // or if we run out of slots, we are at the end off this iterator.
            it.next();
            if(!it.hasNext()) return false;
            // Skips slots that end before the latest start, since they cannot intersect; ending
            // exactly at it still counts, so touching zero-length slots are kept.
            if(((Slot)it.current()).getEnd() >= minStart)
                return true;
        }
    }
    
    private void findIntersection() {
        while(true) {
            // Reset the search state
            minStart = Long.MIN_VALUE;
            minIndex = -1;
            long minEnd = Long.MAX_VALUE;
            boolean minStartZero = false; // T if a zero length slot gave the largest start.
            boolean minEndZero = false; // T if a zero length slot gave the smallest end. 
            
            for(int i=0; i<iterators.length; i++) {
                if(iterators[i] != null) {
                    Slot currSlot = (Slot)iterators[i].current();
                    // find the largest start
                    long curStart = currSlot.getStart();
                    // The >= comparison means that on ties the later iterator wins, and the zero
                    // flags are never cleared once set in a pass.
                    if((curStart >= minStart)) {
                        minStart = curStart;
                        if(currSlot.getDuration() == 0L)
                            minStartZero = true;
                    }
                    // find the smallest end.
                    long curEnd = currSlot.getEnd();
                    if((curEnd <= minEnd)) {
                        minEnd = curEnd;
                        if(currSlot.getDuration() == 0L)
                            minEndZero = true;
                        // The iterator with the earliest end is the one advanced after each match
                        // or miss; on ties the last such iterator is chosen.
                        minIndex = i; // index of min end
                    }
                }
            }
            
            // this is an intersection if the start<end (positive duration)
            // or if they are equal and a zero length slot was noted
            // for the start or the end.
            if(minStart < minEnd ||
               (minStart==minEnd && (minStartZero || minEndZero))) {   

                // found an overlap.
                ready = true;
                start = minStart;
                end = minEnd;
                return;

            } else {

                // slots are in the past, so advance the lowest one
                // and keep checking for an intersection.
                if(advanceMin()) continue;
                // if we advance past the end, then we are over, no more intersections.
                break; // Done, no more intersections.
            }
        }

    }

    @Override
    public void reset() {
        ready = false;
        // to handle empty array situation.
        if(iterators.length < 1) return;
        
        for(int i=0;i<iterators.length; i++) {
            if(iterators[i] != null) {
                iterators[i].reset();
                // If any iterator is empty, the intersection is empty, so ready stays false.
                if(!iterators[i].hasNext()) return;
            }
        }

        // need to compute current and next from the iterators
        findIntersection();
    }

    @Override
    public boolean hasNext() {
        return ready;
    }

    @Override
    public Object current() {
        // The same Slot object is reused for every result, so callers must clone it if they keep
        // it.
        intersection.setRange(start,end);
        return intersection;
    }

    @Override
    public Object next() {
        Object result = current();
        ready = false;
        // Advancing only the earliest-ending iterator lets the other slots still produce later
        // pieces, as with (2,5) meeting (3,4) and then (4,9).
        if(advanceMin())
            findIntersection();
        return result;
    }
    
    @Override
    public Object clone() {
        return new SlotIntersectionIterator(this);
    }
}
