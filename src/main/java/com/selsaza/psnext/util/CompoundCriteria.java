package com.selsaza.psnext.util;

/**
 * Logical AND operators are implied between each operand.
 * <p>
 * Actual code in the client will look like
 * <pre>
 * CompoundCriteria ec = new CompoundCriteria(datesCrit,phaseCrit);
 * </pre>
 * Or a more complex example:
 * <pre>
 * CompoundCriteria triple = new CompoundCriteria(datesCrit, new CompoundCriteria(phaseCrit,statusCrit));
 * </pre>
 * The above example will check the dates condition AND (phase AND status).
 */
public class CompoundCriteria implements SkeletalCriteria {
	/**
	 * Either criterion may be null; a missing criterion accepts everything.
	 */
	private Criteria first;
	private Criteria second;
	
	/**
	 * CompoundCriteria operates on two criterea, first which is evaluated first
	 * followed by second.
	 * @param first - first criteria to evaluate
	 * @param second - second criteria to evaluate
	 */
	public CompoundCriteria(Criteria first, Criteria second) {
		this.first = first;
		this.second = second;
	}

	/**
	 * Deep copy constructor.
	 * @param other
	 */
	public CompoundCriteria(CompoundCriteria other) {
		// If the other first criteria is a valid, we need to deep copy it, else default to null.
		this.first = other.first != null ? (Criteria) other.first.clone() : null;
		// If the other second criteria is valid, we need to deep copy it, else default to null.
		this.second = other.second != null  ? (Criteria) other.second.clone() : null;
	}

	/**
	 * Accepts when every present criterion accepts the object.
	 */
	@Override
	public boolean accepts(Object o) {
		// The second criterion is evaluated only when the first accepts, so any side effects of
		// the second happen only in that case.
		boolean firstAccepted = true;
		// If the first criterion exists, evaluate the user selected object again it.
		if (first != null)
			firstAccepted = first.accepts(o);

		// If first criterion was not accepted, no need to evaluate the second.  An AND operator has been implied.
		if (!firstAccepted)
			return false;

		boolean secondAccepted = true;
		// If the second criterion exists, evaluate the user selected object again it.
		if (second != null)
			secondAccepted = second.accepts(o);

		// Return the state of the second criterion, since the first criterion was accepted.
		return secondAccepted;
	}
	
	/**
	 * Note that we are recursively calling matches.
	 * <p>
	 * Matches when one of the criteria is not skeletal or matches, or when
	 * both are missing.
	 */
	@Override
	public boolean matches(Object o) {
		// Unlike accepts, this behaves as an OR. It is true if any present criterion is
		// non-skeletal or matches, and also when both are missing. For example, a skeletal first
		// criterion that does not match, with no second criterion, gives false.
		if (first != null) {
			// A non skeletal first criteria always matches.
			if (!(first instanceof SkeletalCriteria))
				return true;
			else if (((SkeletalCriteria)first).matches(o))
				return true;
		} else if (second == null) {
			// The first and the second are null.
			return true;
		}
		
		if (second != null) {
			// A non skeletal second criteria always matches.
			if (!(second instanceof SkeletalCriteria))
				return true;
			else if (((SkeletalCriteria)second).matches(o))
				return true;
		}
		
		// neither criteria matched
		return false;
	}
	
	/**
	 * Returns a deep copy of this criteria.
	 */
	@Override
	public Object clone() {
		// Nested criteria are copied through their own clone, so changing the copy leaves this
		// instance unchanged.
		return new CompoundCriteria(this);
	}

  public Criteria getSecond() {
    return second;
  }
  
}
