package com.selsaza.psnext.util;

/**
 * A Criteria that can be tested against any object through matches.
 */
public interface SkeletalCriteria extends Criteria
{  
   /** <b>SkeletalCriteria.matches
   *</b><blockquote>
   * Check if the given object matches the criteria.
   *</blockquote>
   * @param object is the given object.
   * @return true if object matches the criteria
   *         false otherwise.
   */
   public boolean matches (Object object);
}
