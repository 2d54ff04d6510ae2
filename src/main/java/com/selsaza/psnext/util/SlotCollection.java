package com.selsaza.psnext.util;

/**
 * A SlotCollection is an iterable collection of Slots with a length and start/end
 * times.
 * <p>
 * A collection need not ordered - however, the default {@link #iterator iterator()} method 
 * should return the slots in chronological order. 
 */
public interface SlotCollection {
    	
		/** 
		 * Return the default iterator for this collection.
		 */
    	public ExtIterator iterator();
        
        /** Add a slot into this collection. */
        public void add2(Slot slot);
        /**
         * Returns true when the collection holds no slots.
         */
        public boolean isEmpty2();
        
        /** Clear this collection. */
        public void clear();
        
        /** Ensure all slots in this collection are within the bounds specified. */
        public void restrict(long start, long end);

        /** Return the sum of lengths of all slots in this collection. */
        public long getTotalLength();
        
        /** Return the sum of lengths of all slots in this collection within the range specified. */
        public long overlapLength(long start, long end);
        
        /** The earliest start time among all slots in this collection. */
        public long getStart();

        /** The latest end time among all slots in this collection. */
        public long getEnd();
}
