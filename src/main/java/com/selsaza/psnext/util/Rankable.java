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

    /** The value of the item's cell is its rank (null: unranked). */
    public default void setValue(Integer value) {
        setRank(value);
    }

    /** The object the item stands for; by default its value. */
    public default Object getObject() {
        return getValue();
    }
}
