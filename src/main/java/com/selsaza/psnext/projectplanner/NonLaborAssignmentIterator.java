package com.selsaza.psnext.projectplanner;

import com.selsaza.psnext.util.Util;
import com.selsaza.psnext.costmgr.Cost;
import com.selsaza.psnext.costmgr.CostCategory;
import com.selsaza.psnext.framework.Organization;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.ExtIteratorAdapter;

/**
 * This class specializes the generic iterator so that they will iterate over
 * NonLaborAssignments. The task iterator can be any expression that results in
 * an iterator over tasks.
 *
 * There are several constructors in order to limit the set of assignments that will
 * be returned by the iterator:
 *
 * <ul>
 * <li>
 *   An iterator over non-labor assignments of the tasks.
 * <li>
 *  An iterator over non-labor assignments for a cost.
 * <li>
 *  An iterator over non-labor assignments for an organization and a cost category.
 * </ul>
 */
public class NonLaborAssignmentIterator extends ExtIteratorAdapter
{
	/** the task iterator */
	private ExtIterator taskIterator;

  /** the optional cost iterator to specify */
  private ExtIterator costIterator;

  /** the optional cost to specify */
  private Cost cost;

  /** the optional cost category to specify */
  private CostCategory costCategory;

  /** the assignment iterator  */
  private ExtIterator assignmentIterator;

  /** if not null only that specific assignment will be returned */
  private NonLaborAssignment assignment;

	private NonLaborAssignment nextAssignment;


  /** the optional organization to specify */
   private Organization organization;


  /**
   * Creates an instance of <code>NonLaborAssignmentIterator</code> that iterates over
   * the assignments of the tasks given by the iterator specified.
   *
   * @param taskIterator iterator to the set of tasks whose assignments will be
   * iterated.
   * @param costIterator iterator to the set of costs one of which the assignment
   * must be using.
   * @param cost the cost that the assignment must be using.
   * @param assignment if not null, the only assignment that will be returned.
   */
  public NonLaborAssignmentIterator(ExtIterator taskIterator, ExtIterator costIterator, Cost cost, NonLaborAssignment assignment)
  {
      this.taskIterator = taskIterator;
      this.costIterator = costIterator;
      this.cost = cost;
      this.costCategory = null;
      this.assignmentIterator = null;
      this.assignment = assignment;
      this.nextAssignment = null;
  }

  /**
   * Creates an instance of <code>NonLaborAssignmentIterator</code> that iterates over
   * the non-labor assignments of the tasks given by the iterator specified.
   *
   * @param taskIterator iterator to the set of tasks whose assignments will be
   * iterated.
   */
  public NonLaborAssignmentIterator(ExtIterator taskIterator)
  {
  	this(taskIterator, (ExtIterator) null, (Cost) null, (NonLaborAssignment) null);
  }

   /**
    * Creates an instance of <code>NonLaborAssignmentIterator</code> that iterates over
    * the assignments of the tasks given by the iterator specified and which are
    * using a given cost.
    *
    * @param taskIterator iterator to the set of tasks whose assignments will be
    * iterated.
    * @param cost the specified cost that the assignment must be using.
    */
   public NonLaborAssignmentIterator(ExtIterator taskIterator, Cost cost)
   {
       this(taskIterator, (ExtIterator) null, cost, (NonLaborAssignment) null);
   }
   /**
    * Creates an instance of <code>NonLaborAssignmentIterator</code> that iterates over
    * the assignments of the tasks given by the iterator specified and which are
    * using a given organization and cost category.
    *
    * @param taskIterator iterator to the set of tasks whose assignments will be
    * iterated.
    * @param organization the specified organization that the assignment must be using.
    * @param costCategory the specified cost category that the assignment must be using.
    */
   public NonLaborAssignmentIterator(ExtIterator taskIterator, Organization organization, CostCategory costCategory)
   {
       // An organization and cost category restriction applies with no cost or cost iterator, so
       // the category check in matches is reached.
       this(taskIterator);
       this.costCategory = costCategory;
       this.organization = organization;
   }

  /**
   * Copy constructor used to implement the clone method.
   *
   * @param anIterator the iterator to clone.
   */
  public NonLaborAssignmentIterator(NonLaborAssignmentIterator anIterator)
  {
    // Iterators are cloned so that the copy advances independently. Cost, category, assignment and
    // organization are shared.
    this.taskIterator = anIterator.taskIterator != null ?
        (ExtIterator) anIterator.taskIterator.clone() : null;
    this.costIterator = anIterator.costIterator != null ?
        (ExtIterator) anIterator.costIterator.clone() : null;
    this.assignmentIterator = anIterator.assignmentIterator != null ?
        (ExtIterator) anIterator.assignmentIterator.clone() : null;
    this.cost = anIterator.cost;
    this.costCategory = anIterator.costCategory;
    this.assignment = anIterator.assignment;
    this.nextAssignment = anIterator.nextAssignment;
    this.organization = anIterator.organization;
  }

	/**
     * Check if the iterator passed in is the same as this one.
     */
    @Override
    public boolean equals(Object arg) {
        if (arg instanceof NonLaborAssignmentIterator) {
            NonLaborAssignmentIterator other = (NonLaborAssignmentIterator) arg;
            // The nextAssignment field is not compared. Costs and assignments are compared by
            // identity.
            return Util.isEqual(this.taskIterator, other.taskIterator) &&
                   Util.isEqual(this.costIterator, other.costIterator) &&
                   this.cost == other.cost &&
                   this.assignment == other.assignment &&
                   Util.isEqual(this.costCategory, other.costCategory) &&
                   Util.isEqual(this.organization, other.organization);
        }
        return false;
    }

	/**
	 * Moves to the next assignment in the iteration.
	 */
	private NonLaborAssignment findNextAssignment(boolean firstOccurence)
	{
		// When firstOccurence is false, the search resumes inside the current task's assignment
		// iterator, where the last match left off.
		if (firstOccurence) { taskIterator.first(); }
		while (taskIterator.hasNext())
		{
			if (firstOccurence) {
				assignmentIterator = ((Task) taskIterator.current()).getNonLaborAssignmentIterator();
				assignmentIterator.first();
			}

			while (assignmentIterator.hasNext())
			{
				NonLaborAssignment a = (NonLaborAssignment) assignmentIterator.current();
				// The iterator is advanced before the match test, so the next call continues after
				// the returned assignment.
				assignmentIterator.next();
				if (matches(a)) { return a; }
			}

			// Every following task starts a fresh assignment iterator.
			firstOccurence = true;
			taskIterator.next();
		}

		return null;
	}

	//
	// ExtIterator implementation
	//

	/**
	 * @see com.selsaza.psnext.util.ExtIterator#first()
	 */
	@Override
	public void first()
	{
	  this.nextAssignment = null;
	  // With a fixed assignment, the iteration yields that one item if it matches, and nothing
	  // otherwise.
	  if (this.assignment != null)
	  {
	    if (matches(this.assignment))
	    {
	      this.nextAssignment = this.assignment;
	    }
	  }
	  else if (taskIterator != null)
	  {
  		nextAssignment = findNextAssignment(true);
	  }
	}

	/**
	 * @see com.selsaza.psnext.util.ExtIterator#hasNext()
	 */
	@Override
	public boolean hasNext() { return nextAssignment != null; }

	/**
	 * @see com.selsaza.psnext.util.ExtIterator#current()
	 */
	@Override
	public Object current() { return nextAssignment; }

	/**
	 * @see com.selsaza.psnext.util.ExtIterator#next()
	 */
	@Override
	public Object next() {
		Object result = current();
		// A fixed assignment is returned only once.
		if (this.assignment != null) {
		  this.nextAssignment = null;
		}
		else {
		  nextAssignment = findNextAssignment(false);
		}
		return result;
	}

	/**
	 * Returns <code>true</code> if the assignment satisfies the constraints set on the iterator.
	 */
	public boolean matches(NonLaborAssignment nonLaborAssignment)
	{
    // The constraints are checked in order: the cost iterator, then the single cost, then the
    // category. The first constraint that is present decides, and the cost checks return before
    // the organization check is reached.
    if (costIterator != null)
    {
      // must match cost constraint
      costIterator.first();
      while (costIterator.hasNext())
      {
        Cost cost = (Cost) costIterator.current();
        // Costs are compared by identity, not equals.
        if (nonLaborAssignment.getCost() == cost) { return true; }
        costIterator.next();
      }
      return false; // not found
    }
    else if (this.cost != null)
    {
      // must match cost constraint
      return nonLaborAssignment.getCost() == this.cost;
    }
    else if (costCategory != null
        && (nonLaborAssignment.getCost() == null
        || nonLaborAssignment.getCost().getCostCategory() != costCategory)) { return false; }

    if (organization != null)
    {
      // must match organization constraint
      Organization permanentResource = nonLaborAssignment.getOrganization();
      // Organizations are compared by internal id. An assignment without an organization fails.
      if (permanentResource == null || permanentResource.getInternalId() != organization.getInternalId())
      {
        return false;
      }
    }
    return true;
	}

  @Override
  public Object clone()
  {
    return new NonLaborAssignmentIterator(this);
  }
}
