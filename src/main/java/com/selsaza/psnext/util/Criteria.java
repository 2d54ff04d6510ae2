package com.selsaza.psnext.util;

/**
 * <p>
 * Criteria take an Object and return a boolean telling whether the object is accepted.
 * </p>
 * <p>
 * You can use this interface for creating criteria rules.
 * </p>
 **/
public interface Criteria extends Cloner
{
    /**
     * Tells whether the argument meets this criteria.
     * 
     * @param arg Object as argument of criteria
     * @return true, if arg respect to criteria state or false any other case.
     */
    boolean accepts(Object arg);

} // end Criteria interface
