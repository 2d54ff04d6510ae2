/*
 * Walks a LinkedNodeList of ResourceCommitment objects, handing out only those the optional
 * Criteria accepts, and keeps one look-ahead element in current. rewind starts a fresh inner
 * iterator at the head of the list, and each next returns the look-ahead and then fetches the
 * following match. The look-ahead lets hasNext and current answer without touching the list. next
 * relies on the inner iterator that rewind creates.
 */
package com.selsaza.psnext.resourcemgr;

import com.selsaza.psnext.util.Criteria;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.ExtIteratorAdapter;
import com.selsaza.psnext.util.LinkedNodeList;
import java.util.Objects;

public class ResourceCommitmentIterator extends ExtIteratorAdapter  {
  private LinkedNodeList list;
  private ExtIterator iterator;
  private Criteria criteria;
  private Object current;

  public ResourceCommitmentIterator(ResourceCommitmentIterator iterator) {
    try {
      list = iterator.list;
      // The inner iterator and the criteria are cloned so the copy can advance on its own, while
      // the list itself is shared.
      this.iterator =  (iterator.iterator != null ? (ExtIterator) iterator.iterator.clone() : null);
      this.criteria = (iterator.criteria != null ? (Criteria) iterator.criteria.clone() : null );
      current = iterator.current;
    } catch (Throwable thrown) {
      // Checked exceptions from clone are rethrown unwrapped.
      throw sneakyThrow(thrown);
    }
  }

  @Override
  public boolean equals(Object obj) {
    if (obj instanceof ResourceCommitmentIterator) {
      ResourceCommitmentIterator that = (ResourceCommitmentIterator) obj;

      // The list is compared by identity, and the look-ahead element is not compared at all.
      return list == that.list && Objects.equals(iterator, that.iterator) && Objects.equals(criteria, that.criteria);
    }
    else {
      return false;
    }
  }

  // Returns the next commitment accepted by the criteria; restarts from the start of the list when asked.
  private ResourceCommitment findNext(boolean isRestart) {
    if (isRestart) {
      iterator = list.extIterator();
      iterator.rewind();
    }
    for(; iterator.hasNext(); ) {
      ResourceCommitment cursor = (ResourceCommitment) iterator.current();
      // The element is read before advancing, so the inner iterator always sits just past the
      // commitment returned.
      iterator.next();

      if (criteria == null || criteria.accepts(cursor)) {
        return cursor;
      }
    }
    // Null ends iteration, and hasNext then reports false.
    return null;
  }

  @Override
  public void rewind() {
    current = findNext(true);
  }

  @Override
  public boolean hasNext() {
    return current != null;
  }

  @Override
  public Object current() {
    return current;
  }

  @Override
  public Object next() {
    Object result = current();

    current = findNext(false);

    return result;
  }


  @Override
  public Object clone() {
    return new ResourceCommitmentIterator(this);
  }

  // Rethrows any throwable unchanged without declaring it.
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    throw (T) thrown;
  }

}
