/*
 * Walks over LaborResourceList objects, either by stepping a base iterator and skipping any list
 * that accepts rejects, or by yielding one fixed list at most once when a fixed list is set.
 * currentList holds the list that next will return, hasNext is true while it is non-null, and next
 * hands it out and then moves on. reset must be called before walking, because it is what
 * positions the iterator on the first accepted list.
 */
package com.selsaza.psnext.resourcemgr;

import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.ExtIteratorAdapter;
import java.util.Objects;

public class LaborResourceListIterator extends ExtIteratorAdapter
{
	// returns all LaborResourceLists or the fixed one if any

	//
	// constructors
	//

	public LaborResourceListIterator(LaborResourceListIterator leader)
	{
		// The base iterator is cloned so the copy can advance without moving the leader, while the
		// fixed list and the current position are shared references.
		baseIterator = (ExtIterator)(leader.baseIterator != null ? leader.baseIterator.clone() : null);
		fixedList = leader.fixedList;
		currentList = leader.currentList;
	}

	//
	// equals()
	//

	@Override
	public boolean equals(Object pat)
	{
		if (pat instanceof LaborResourceListIterator)
		{
			LaborResourceListIterator other = (LaborResourceListIterator)pat;
			// The base iterator is compared with equals and the fixed list by identity;
			// currentList is not compared, so two iterators at different positions can still be
			// equal.
			return Objects.equals(baseIterator, other.baseIterator) && fixedList == other.fixedList;
		}
		return false;
	}

	//
	// advance()
	//

	private void advance()
	{
		while (baseIterator.hasNext())
		{
			LaborResourceList pl = (LaborResourceList)baseIterator.current();
			// current() is read before next(), so afterwards the base iterator already points past
			// the list that may become currentList.
			baseIterator.next();
			if (accepts(pl))
			{
				currentList = pl;
				return;
			}
		}
		// The base iterator is exhausted, so hasNext now reports false.
		currentList = null;
	}

	//
	// reset()
	//

	@Override
	public void reset()
	{
		currentList = null;
		if (fixedList != null)
		{
			// In fixed mode the single list is offered only if accepts passes; otherwise the walk
			// is empty.
			if (accepts(fixedList))
				currentList = fixedList;
		} else
		{
			baseIterator.reset();
			advance();
		}
	}

	//
	// hasNext()
	//

	@Override
	public boolean hasNext()
	{
		return currentList != null;
	}

	//
	// current()
	//

	@Override
	public Object current()
	{
		return (Object)currentList;
	}

	//
	// next()
	//

	@Override
	public Object next()
	{
		Object p = current();
		if (fixedList != null)
		{
			// A fixed list is returned once and never again until reset.
			currentList = null;
		} else
			advance();

		return p;
	}

	//
	// accepts
	//

	public boolean accepts(LaborResourceList pl)
	{
		// Accepts every list; since the method is public and not final, a subclass can override it
		// to filter what advance and reset keep.
		return true;
	}

	//
	// clone()
	//

	@Override
	public Object clone()
	{
		return new LaborResourceListIterator(this);
	}

	private ExtIterator baseIterator;
	private LaborResourceList fixedList;
	private LaborResourceList currentList;

}
