/*
 * Combines criteria into one test: an optional prerequisite must accept first, then any one
 * alternative accepting is enough, otherwise every allOf entry must accept; with neither list set,
 * only the prerequisite decides.
 */
package com.selsaza.psnext.util;

/**
 * A logical combination of Criteria.
 */
public class LogicalCriteria implements Criteria {

  public Criteria prerequisite;
  public LinkedNodeList allOf; // AND
  public LinkedNodeList anyOf; // OR

  public LogicalCriteria() {
  }
  public LogicalCriteria(LogicalCriteria cpyme) {
    // copies nothing; the new criteria starts empty
  }

  public Criteria setPrerequisite(Criteria c) {
    this.prerequisite = c;
    return this;
  }

  @Override
  public boolean accepts(Object o) {
    if (prerequisite != null)
      if (!prerequisite.accepts(o))
        return false;
    if (anyOf != null) {
      for (Criteria c : (LinkedNodeList<Criteria>) anyOf)
        if (c.accepts(o))
          return true;
    }
    if (allOf != null) {
      for (Criteria c : (LinkedNodeList<Criteria>) allOf)
        if (!c.accepts(o))
          return false;
      return true;
    }
    // Alternatives exist but none accepted and there is no allOf, so reject.
    if (anyOf != null)
      return false;
    return true;
  }

  /**
   * A null criteria is ignored; the list is created on first use and this is returned for
   * chaining.
   */
  public Criteria addAlternative(Criteria c) {
    if (c != null) {
      if (anyOf == null)
        anyOf = new LinkedNodeList();
      anyOf.add(c);
    }
    return this;
  }

  @Override
  public Object clone() {
    return new LogicalCriteria(this);
  }
}
