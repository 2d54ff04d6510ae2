/*
 * An undo-aware hash map that holds an iterator flattening a sequence of linked node lists into
 * one run of their elements, skipping null and empty lists.
 */
package com.selsaza.psnext.framework;

import com.selsaza.psnext.undo.UndoHashMap;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.ExtIteratorAdapter;
import com.selsaza.psnext.util.LinkedNodeList;

public class AssignmentListHashMap extends UndoHashMap {

    /**
     * Iterates over the elements of every non-empty list returned by the outer iterator.
     */
    class Assignerator extends ExtIteratorAdapter {

        public ExtIterator outerIterator = null;
        public ExtIterator innerIterator = null;
        public Object current;

        /**
         * Leaves innerIterator on the next non-empty list, or null once the outer iterator is
         * exhausted.
         */
        private void advanceList() {
            innerIterator = null;
            while (outerIterator.hasNext()) {
                LinkedNodeList list = (LinkedNodeList) outerIterator.next();
                if (list == null || list.isEmpty()) {
                    continue;
                }
                innerIterator = list.extIterator();
                break;
            }
        }

        /**
         * Loads the next element into current and, if that emptied the inner list, moves on at
         * once; for lists [a], [], [b], after reset current is a, the next call skips the empty
         * list and yields b, and the one after sets current to null.
         */
        private void advanceElement() {
            if (innerIterator == null || !innerIterator.hasNext()) {
                current = null;
                return;
            }
            current = innerIterator.next();
            if (!innerIterator.hasNext()) {
                advanceList();
            }
        }

        public Assignerator(Assignerator clone) {
            outerIterator = (ExtIterator) clone.outerIterator.clone();
            innerIterator = clone.innerIterator != null
                ? (ExtIterator) clone.innerIterator.clone() : null;
            current = clone.current;
        }

        public Object clone() {
            return new Assignerator(this);
        }

        //  Iterator.hasNext
        public boolean hasNext() {
            // A null element stored in a list ends iteration early, since a null current means
            // exhausted.
            return current != null;
        }

        //  Iterator.next
        public Object next() {
            Object o = current;
            advanceElement();
            return o;
        }

        //  Iterator.remove
        public void remove() {
            throw new UnsupportedOperationException();
        }

        @Override
        public Object peek() {
            return current;
        }

        @Override
        public void reset() {
            outerIterator.reset();
            advanceList();
            advanceElement();
        }
    }

}
