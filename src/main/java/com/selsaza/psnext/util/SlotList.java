/*
 * Keeps time slots in start order in a list and edits them in place through list iterators.
 * Insertion uses two steps on one iterator. insertSlot trims, removes or splits whatever the new
 * slot overlaps and leaves the cursor just after it. coalesce then absorbs touching neighbours
 * that the slot accepts. Erasing a range, filling gaps and adding a whole list are built on these
 * two steps. The queries walk the list from the reset iterator and stop once a slot starts at or
 * past the query end. Slot edits in insertSlot, mergeAdjacent, shift and fillGaps set the slot's
 * undo flag to isReverse() and restore it afterwards.
 */
package com.selsaza.psnext.util;

public abstract class SlotList implements SlotCollection {

  @Override
  public abstract ExtIterator iterator();

  public abstract ExtListIterator listIterator();

  /**
   * Value that insertion, merging, shifting and gap filling put into a slot's undo flag while they
   * change that slot.
   */
  public abstract boolean isReverse();

  @Override
  public abstract boolean isEmpty2();

  @Override
  public abstract void clear();

  @Override
  public abstract long getStart();

  @Override
  public abstract long getEnd();

  public boolean isEmpty() { return isEmpty2(); }

  public boolean hasNoSlots() { return isEmpty2(); }




  public ExtIterator getIterator() { return iterator(); }



  // Inserts the slot in order, trimming, removing or splitting the slots it overlaps.
  private ExtListIterator insertSlot(ExtListIterator iter,
      Slot slot) {

    // Set once the new slot has been added after a left neighbour that it trimmed, so later
    // branches only trim or drop slots and never add it a second time.
    boolean taken = false;
    final boolean undo = isReverse();

    final long startF = slot.getStart();
    final long endF = slot.getEnd();
    // Precondition: a slot may be empty (end equal to start) but never reversed, and a bad range
    // is rejected before the list is touched.
    Verify.check(endF >= startF, "Invalid slot: f=" + endF + ", s=" + startF + ".");

    while (iter.hasNext()) {
      Slot s = (Slot) iter.next();

      final long fState = s.getEnd();
      final long sState = s.getStart();
      // This slot starts at or after the new slot's end, so the new slot belongs just before it.
      // Stepping back puts the cursor in front of this slot, and add inserts there, leaving the
      // cursor between the new slot and this one.
      if (endF <= sState) {
        iter.previous();
        if (!taken) {
          iter.add(slot);
        }
        return iter;
      }


      // Slots that end at or before the new start are skipped, so from here the current slot
      // overlaps the new one.
      if (startF < fState) {
        if (startF <= sState) {
          // The new slot covers the head of this slot but not its tail, so it is inserted before
          // it and the old slot's start moves to the new end. For example, new [0,4) over existing
          // [2,8) leaves [0,4) and [4,8).
          if (endF < fState) {
            iter.previous();
            if (!taken) {
              iter.add(slot);
            }

            boolean oldUndo = s.isUndoEnabled();
            s.setUndoEnabled(undo);
            s.setStart(endF);
            s.onReset();
            s.setUndoEnabled(oldUndo);

            return iter;
          } else {
            // This slot lies wholly inside the new slot's range.
            iter.remove();
          }
        } else {

          // Only this slot's tail is covered, so it is cut to end at the new start and the new
          // slot is added after it. Scanning goes on because later slots may also be covered.
          if (fState <= endF) {
            boolean oldUndo = s.isUndoEnabled();
            s.setUndoEnabled(undo);
            s.setEnd(startF);
            s.onReset();
            s.setUndoEnabled(oldUndo);
            if (!taken) {
              taken = true;
              iter.add(slot);
            }
            continue;
          } else {
            // The new slot lies inside this one: split it around the new slot.
            Slot nearPiece = (Slot) s.clone();
            boolean undoFlag = s.isUndoEnabled();
            s.setUndoEnabled(undo);
            // Example: inserting [3,5) into existing [0,10) cuts this slot to [0,3), adds the new
            // slot, and gives the clone [5,10).
            s.setEnd(startF);
            s.onReset();
            s.setUndoEnabled(undoFlag);
            iter.add(slot);
            nearPiece.setUndoEnabled(undo);
            nearPiece.setStart(endF);
            nearPiece.onReset();
            nearPiece.setUndoEnabled(undoFlag);
            iter.add(nearPiece);
            // Stepping back over the clone leaves the cursor just after the new slot, which is the
            // position every return from this method keeps.
            iter.previous();

            return iter;
          }
        }
      }
    }

    if (!taken) {
      // Appended at the end: add leaves the cursor just after the new slot, where the callers
      // (coalesce) expect it, as in the other branches.
      iter.add(slot);
    }
    return iter;
  }

  // Absorbs the neighbouring slots that touch the given slot and accept it.
  private ExtListIterator coalesce(Slot s, ExtListIterator iter) {

    // Expects the cursor just after s. The forward pass absorbs following slots while
    // s.endsAtOrAfter(s2) holds and s2 is empty or accepted. An empty slot lets the pass go on,
    // while absorbing a non-empty one ends it, so each side takes at most one non-empty neighbour.
    while (iter.hasNext()) {
      Slot s2 = (Slot) iter.next();


      boolean zser = s2.getEnd() == s2.getStart();
      if (!s.endsAtOrAfter(s2)
          || !(zser || s.accepts4(s2))) {
        // Stepping back keeps the refused slot ahead of the cursor.
        iter.previous();
        break;
      }
      s.setEnd(s2.getEnd());
      iter.remove();
      if (!zser) {
        break;
      }
    }
    // Moves back over s itself, so the backward pass starts with the slot before it.
    iter.previous();
    while (iter.hasPrevious()) {
      Slot s2 = (Slot) iter.previous();
      boolean zser = s2.getEnd() == s2.getStart();
      if (!(s2.endsAtOrAfter(s)
          && (zser || s.accepts4(s2)))) {
        // Refused, so the cursor moves forward past it and stands in front of s again.
        iter.next();
        break;
      }
      s.setStart(s2.getStart());
      iter.remove();
      if (!zser) {
        break;
      }
    }
    // Passing s again returns the cursor to just after s, the position that eraseRange and addAll
    // check for.
    iter.next();
    return iter;
  }

  /**
   * Both steps share one iterator, so coalesce starts from where insertSlot leaves it, just after
   * s. onReset then runs once on s after any growth, with the list's undo flag.
   */
  private ExtListIterator insertAndCoalesce(ExtListIterator iter, Slot s) {
    ExtListIterator iter2 = insertSlot(iter, s);
    boolean undoFlag = s.isUndoEnabled();
    s.setUndoEnabled(isReverse());
    ExtListIterator iter3 = coalesce(s, iter2);
    s.onReset();
    s.setUndoEnabled(undoFlag);
    return iter3;
  }

  @Override
  public void add2(Slot s) {
    // Every insertion scans from the reset iterator, so its cost grows with the number of slots
    // before the insertion point.
    ExtListIterator iter = listIterator();
    iter.reset();
    insertAndCoalesce(iter, s);
  }


  /**
   * Inserts clones of the source slots. The iterator is carried between insertions and is left
   * just before the last inserted slot. When the source is in start order, each insertion
   * therefore resumes scanning there instead of from the start.
   */
  public void addAll(SlotList sc) {
    ExtListIterator iter = listIterator();
    iter.reset();

    ExtIterator iter2 = sc.iterator();
    iter2.reset();
    while (iter2.hasNext()) {
      Slot s = (Slot) ((Slot) iter2.next()).clone();
      iter = insertAndCoalesce(iter, s);
      Verify.check(iter.previous() == s);
      Verify.check(iter.peek() == s);
    }
  }

  /**
   * Erases [s, f) by inserting a temporary slot that accepts nothing, so insertSlot trims, drops
   * or splits whatever lies in the range; the temporary slot is then removed to leave a gap. For
   * example, over [0,10), eraseRange(3, 5, false) leaves [0,3) and [5,10). With doCoalesce, empty
   * neighbours that coalesce joins to the temporary slot go with it. A reversed range (f less than
   * s) changes nothing.
   */
  public void eraseRange(long s, long f, boolean doCoalesce) {

    Slot toErase = null;
    if (f >= s) {
      toErase =
          new Slot(s, f) {
            @Override
            public boolean accepts4(Slot s2) {
              return false;
            }
          };

      final ExtListIterator iter1 = listIterator();
      iter1.reset();
      final ExtListIterator iter3 =
          insertSlot(iter1, toErase);
      if (doCoalesce) {
        coalesce(toErase, iter3);
      }

      // insertSlot and coalesce both leave the cursor just after the temporary slot, so it is the
      // previous element and is the one removed.
      Verify.check(iter3.peekPrevious() == toErase);
      iter3.remove();
    }
  }

  @Override
  public void restrict(long s, long f) {
    eraseRange(s, f, true);
  }

  /**
   * Covers st's range with clones of st. pfs marks the end of a pending stretch from s, made of
   * gaps and slots that st accepts, and -1 means no stretch is pending. A slot that st does not
   * accept first flushes that stretch as one clone. That slot then gets its own clone over the
   * overlapped part, with onParentChanged(os). Example: st is [0,10), [2,4) is accepted and [6,8)
   * is not. The clones [0,6), [6,8) and [8,10) are added through add2, which trims what they
   * overlap.
   */
  public void fillGaps(Slot st) {
    Slot nst;
    boolean isUndoEnabled = isReverse();

    boolean added = false;

    long s = st.getStart();
    long f = st.getEnd();


    long pfs = -1;
    ExtIterator iter = iterator();
    iter.reset();
    while (iter.hasNext()) {
      Slot os = (Slot) iter.next();
      if (s < os.getStart()) {
        pfs = java.lang.Math.min(os.getStart(), f);
      }
      if (s < os.getEnd()) {
        if (!st.accepts4(os)) {
          if (pfs != -1) {
            nst = (Slot) st.clone();
            boolean undoFlag = nst.isUndoEnabled();
            nst.setUndoEnabled(isUndoEnabled);
            nst.setRange(s, pfs);
            nst.setUndoEnabled(undoFlag);
            added = true;
            add2(nst);
            s = pfs;
          }
          if (f > os.getStart()) {
            long endDate = java.lang.Math.min(os.getEnd(), f);
            nst = (Slot) st.clone();
            nst.onParentChanged(os);
            boolean undoFlag = nst.isUndoEnabled();
            nst.setUndoEnabled(isUndoEnabled);
            nst.setRange(s, endDate);
            nst.setUndoEnabled(undoFlag);
            s = endDate;
            pfs = -1L;
            added = true;
            add2(nst);
          }
        } else {

          pfs = java.lang.Math.min(os.getEnd(), f);
        }
      }
      // Once a slot reaches f, the scan stops.
      if (f <= os.getEnd()) {
        break;
      }
    }

    // A clone is also added when nothing was added, so an empty st over an empty list still
    // inserts a zero-length slot.
    if (s < f || !added) {
      nst = (Slot) st.clone();
      boolean undoFlag = nst.isUndoEnabled();
      nst.setUndoEnabled(isUndoEnabled);
      nst.setRange(s, f);
      nst.setUndoEnabled(undoFlag);
      add2(nst);
    }
  }

  public boolean canMerge(Slot first, Slot next) {
    return first.endsAtOrAfter(next) && first.accepts4(next);
  }


  /**
   * Single pass in which each slot absorbs the run of following slots that canMerge allows.
   * onReset runs only on slots that grew, and each slot's undo flag is restored afterwards.
   */
  public void mergeAdjacent() {
    ExtListIterator iter = listIterator();
    final boolean isUndoEnabled = isReverse();
    boolean undoFlag;

    iter.reset();
    while (iter.hasNext()) {
      boolean mergeMade = false;
      Slot s1 = (Slot) iter.peek();
      undoFlag = s1.isUndoEnabled();
      s1.setUndoEnabled(isUndoEnabled);
      iter.next();
      while (iter.hasNext()) {
        Slot s2 = (Slot) iter.peek();
        if (!canMerge(s1, s2)) {
          break;
        }
        mergeMade = true;
        s1.setEnd(s2.getEnd());
        iter.remove();
      }

      if (mergeMade) {
        s1.onReset();
      }
      s1.setUndoEnabled(undoFlag);
    }
  }

  /**
   * Sums each slot's overlap with [s, f), starting at the caller's iterator or, when start is
   * null, from a fresh reset iterator. It stops at the first slot that starts at or after f. A
   * given iterator is then stepped back up to two positions, even when the list misses the range
   * and nothing was read.
   */
  public long countInRangeFrom(long s, long f, ExtIterator start) {
    long count = 0L;

    if (overlaps(s, f)) {
      ExtIterator iter = start != null ? start : iterator();
      if (start == null) {
        iter.reset();
      }

      while (iter.hasNext()) {
        Slot std = (Slot) iter.next();
        if (std.getStart() >= f) {
          break;
        }

        count += std.overlapLength(s, f);
      }
    }
    if (start != null) {
      if (start.hasPrevious()) {
        start.previous();
      }
      if (start.hasPrevious()) {
        start.previous();
      }
    }
    return count;
  }

  /**
   * Tests only the list's overall bounds. The end side is inclusive, so a list ending exactly at s
   * passes; intersects then checks the slots one by one.
   */
  public boolean overlaps(long s, long f) {
    if (isEmpty2()) {
      return false;
    }
    return this.getEnd() >= s && this.getStart() < f;
  }

  public boolean intersects(long s, long f) {
    if (!overlaps(s, f)) {
      return false;
    }

    ExtIterator iter = iterator();
    iter.reset();
    while (iter.hasNext()) {
      Slot os = (Slot) iter.next();
      if (os.getStart() >= f) {
        break;
      }
      if (os.overlaps(s, f)) {
        return true;
      }
    }
    return false;
  }


  @Override
  public long getTotalLength() {
    long l = 0;
    ExtIterator iter = iterator();
    iter.reset();
    while (iter.hasNext()) {
      Slot os = (Slot) iter.next();
      l += os.getDuration();
    }
    return l;
  }


  @Override
  public long overlapLength(long s, long f) {
    long localOverlap = 0;
    if (overlaps(s, f)) {
      ExtIterator iter = iterator();
      iter.reset();
      while (iter.hasNext()) {
        Slot os = (Slot) iter.next();
        if (os.getStart() >= f) {
          break;
        }

        localOverlap += os.overlapLength(s, f);
      }
    }
    return localOverlap;
  }

  /**
   * Finds the time at which work units of slot time, counted from start, run out, and processed
   * holds the work still left. A slot that begins before start first gets that leading part added
   * back, so subtracting its duration removes only the part after start. Example with durations of
   * end minus start, slots [0,10) and [20,30), start 5 and work 8: 8+5-10 leaves 3, then 3-10
   * gives -7, so the result is 30-7 = 23. If the slots run out, the last slot's end is returned,
   * or start when the list is empty.
   */
  public long getEndAfter(long start, long work) {
    long processed = work;
    Slot last = null;

    ExtIterator iter = iterator();
    iter.reset();
    while (iter.hasNext()) {
      Slot slot = (Slot) iter.next();
      if (slot.getEnd() > start) {
        if (slot.getStart() < start) {
          processed += start - slot.getStart();
        }
        processed -= slot.getDuration();
        if (processed <= 0) {
          return slot.getEnd() + processed;
        }
      }
      last = slot;
    }
    return last != null ? last.getEnd() : start;
  }

  public void shift(long ddlt) {
    ExtIterator iter = iterator();
    final boolean undo = isReverse();
    iter.reset();
    while (iter.hasNext()) {
      Slot sl = (Slot) iter.next();
      boolean undoFlag = sl.isUndoEnabled();
      sl.setUndoEnabled(undo);
      sl.shift(ddlt);
      sl.setUndoEnabled(undoFlag);
    }
  }

  /**
   * Returns an iterator whose next slot contains d, where a slot starting exactly at d also
   * counts, so an empty slot at d is found. It returns null when d falls in a gap, before the
   * first slot or after the last one.
   */
  public ExtIterator iteratorAt(long d) {
    ExtIterator e = iterator();
    e.reset();
    while (e.hasNext()) {
      Slot std = (Slot) e.peek();
      if (d < std.getStart()) {
        break;
      }

      if (d < std.getEnd() || d == std.getStart()) {
        return e;
      }
      e.next();
    }

    return null;
  }

  /**
   * Equal only when both lists hold pairwise equal slots in the same order and in the same number;
   * isReverse() is not compared.
   */
  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    } else if (o instanceof SlotList) {
      SlotList that = (SlotList) o;
      ExtIterator i1 = iterator();
      ExtIterator i2 = that.iterator();

      i1.reset();
      i2.reset();
      while (i1.hasNext() && i2.hasNext()) {
        Slot s1 = (Slot) i1.next();
        Slot s2 = (Slot) i2.next();

        if (!s1.equals(s2)) {
          return false;
        }
      }
      return i1.hasNext() == i2.hasNext();
    }

    return false;
  }

}
