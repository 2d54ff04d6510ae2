package com.selsaza.psnext.util;

import java.util.Iterator;

/**
 * An external iterator: besides forward iteration it can be reset to its start, moved to its end and
 * walked backwards, peeked at, and cloned with its position.
 * <p>
 * The positioning and peeking operations come under several names; each group delegates in a ring so
 * an implementation overrides any one name of a group and the others follow it.
 */
public interface ExtIterator<E> extends Iterator<E>, Cloneable
{
    @Override
    boolean hasNext();

    @Override
    E next();

    /** A copy of this iterator at the same position. */
    Object clone();

    /** Moves to the first element. */
    default void reset() { goToFirst(); }

    default void goToFirst() { toStart(); }

    /** Moves past the last element, for walking backwards. */
    default void goToLast() { moveToEnd(); }

    default void moveToEnd() { toEnd(); }

    default void end() { goToLast(); }

    /** Stands just before the element (next() gives it), as seek does. */
    default void moveTo(Object element) { seek(element); }

    /** Removes every element, through this iterator, from the collection it walks. */
    default void removeAllItems()
    {
        reset();
        while (hasNext()) {
            next();
            remove();
        }
    }

    /** The element next() would return, without advancing. */
    default Object current() { return peekNext(); }

    default E peekNext() { return (E) getCurrent(); }

    default Object getCurrent() { return peek(); }

    default Object peek() { return current(); }

    default boolean hasPrevious() { throw new UnsupportedOperationException(); }

    default E previous() { throw new UnsupportedOperationException(); }

    default E peekPrevious() { throw new UnsupportedOperationException(); }

    /** Positions the iterator on the given element. */
    default void goTo(E element) { seek(element); }

    default void seek(Object element)
    {
        reset();
        while (hasNext() && current() != element) {
            next();
        }
    }


    /** Removes the next element (the one next() would give). */
    default void removeNext() { next(); remove(); }

    /** Removes the previous element (the one previous() would give). */
    default void removePrevious() { previous(); remove(); }

    default void rewind() { reset(); }

    default void toFirst() { reset(); }

    default void toStart() { reset(); }

    default void moveToStart() { reset(); }

    default void moveToFirst() { reset(); }

    default void first() { reset(); }

    default void start() { reset(); }

    default void begin() { reset(); }


    default void toLast() { goToLast(); }

    default void toEnd() { goToLast(); }

    default void resetToEnd() { goToLast(); }

    default void moveToLast() { goToLast(); }

    default void last() { goToLast(); }


}
