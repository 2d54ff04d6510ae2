package com.selsaza.psnext.util;

/**
 * An <code>ExtIterator</code> that traverses a series of other
 * iterators.  One at a time
 */
public class SerialIterator extends ExtIteratorAdapter
{
  /**
   * Construct an iterator. The given array is used directly.
   */
  public SerialIterator(ExtIterator[] src)
  {
    // The array must not be empty. The constructor does not set up current, so reset must be
    // called before hasNext or next.
    iterators = src;
    peeked = null;
  }

  /**
   * Copy
   */
  public SerialIterator(SerialIterator copyMe)
  {
    iterators = new ExtIterator[copyMe.iterators.length];
    for (int i = 0; i < copyMe.iterators.length; i++) {
      iterators[i] = (ExtIterator) copyMe.iterators[i].clone();
    }
    index = copyMe.index;
    peeked = copyMe.peeked;
    // The index can be past the last iterator once the series is exhausted, so it is clamped to
    // keep current valid.
    current = iterators[Math.min(index, iterators.length-1)];
  }

  /**
   * Fetch the next item from the contained iterators, moving on
   * to the next iterator when the current one is exhausted
   */
  private Object fetchNext()
  {
    // Empty iterators are skipped, and each newly reached iterator is reset before it is read.
    while(!current.hasNext()) {
      // advance to next iterator
      index++;
      if (index >=iterators.length) {
        // A null result ends the series, so a null element inside any contained iterator also
        // looks like the end.
        return null;
      }
      current = iterators[index];
      current.reset();
    }
    return current.next();
  }

  /**
   * Reset the iterator to start from the initial position
   */
  @Override
  public void reset()
  {
    index = 0;
    current = iterators[index];
    current.reset();
    peeked = fetchNext();
  }

  /**
   * Does the iterator have any more items?
   */
  public boolean hasNext()
  {
    return peeked != null;
  }

  /**
   * Peek at the next item without advancing
   */
  @Override
  public Object peek()
  {
    return peeked;
  }

  /**
   * Fetch the next item
   */
  public Object next()
  {
    Object rc = peek();
    // Reads one item ahead so that hasNext and peek only have to check the cached value.
    peeked = fetchNext();
    return rc;
  }

  public Object clone()
  {
    return new SerialIterator(this);
  }

  /**
   * Index of the current iterator.  This is updated during
   * fetchNext()
   */
  private int index;

  /**
   * The contained set of iterators contributing to this one
   */
  private ExtIterator[] iterators;

  /**
   * The next value to be returned, fetched one step ahead.
   * This field will be null if we have reached the end of the
   * collection.
   */
  private Object peeked;

  /**
   * Cached version of iterators[index].
   */
  private ExtIterator current;
}
