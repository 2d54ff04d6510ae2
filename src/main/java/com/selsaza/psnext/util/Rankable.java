package com.selsaza.psnext.util;

/**
 * An entity that can be ranked.
 *
 */
public interface Rankable {

    /*
     * Returns a Rankable object's value.
     */
    public Object getValue();

    /*
     * Returns a Rankable object's label.
     */
    public String getLabel();
  
    /*
     * Returns a Rankable object's rank.
     */
    public Integer getRank();

    /*
     * Sets a Rankable object's rank.
     */
    public void setRank(Integer rank);
  
}
