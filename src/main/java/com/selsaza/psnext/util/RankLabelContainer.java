package com.selsaza.psnext.util;

/*
 * A utility, ranked entity. The label of the container will be the
 * label of the Rankable object.
 *
 */
public class RankLabelContainer implements Comparable {
  
    // The contained Rankable.
    private Rankable item;
  
    // The rank of the container.
    private int rank = -1;
  
    // Indicates if the container is selected.
    private boolean selected = false;

    // Indicates if the container's label is shown on the chart.
    private boolean shown = false;

    public void setShown(boolean flag) {
        shown = flag;
    }

    public boolean isShown() {
        return shown;
    }

    /** The label shown for the item. */
    public String getDisplayName() {
        return getLabel();
    }

    /*
     * Constructor.
     *
     * @param r  The Rankable object
     * @param rk The rank
     */
    public RankLabelContainer(Rankable r, int rk) {
        item = r;
        // This is the container's own rank, separate from the item's rank returned by getItemRank.
        rank  = rk;
    }

    /*
     * Returns the container's rank (order).
     */
    public int getRank() {
        return rank;
    }

    /*
     * Returns the Rankable object.
     */
    public Rankable getItem() {
        return item;
    }

    /*
     * Returns the Rankable object rank.
     */
    public Integer getItemRank() {
        // Can be null, since the rank is an Integer.
        return item.getRank();
    }

    /*
     * The rank of the contained item (see getItemRank).
     */
    public Integer getRankValue() {
        return getItemRank();
    }

    /*
     * Returns the Rankable object's label.
     */
    public String getLabel() {
        return item.getLabel();
    }

    /*
     * Set the container as selected.
     */
    public void setSelected(boolean flag) {
        selected = flag;
    }

    /*
     * Returns the container selection status.
     */
    public boolean isSelected() {
        return selected;
    }

    /*
     * Compare two RankLabelContainer object. Sorted by
     * the Rankable object's labels.
     *
     * @param o Container to compare
     *
     * @return indexed order. Order is negative if this label sorts before
     *         the other, 0 if equal and positive if it sorts after.
     */
    @Override
    public int compareTo(Object o) {
        RankLabelContainer rb = (RankLabelContainer) o;
        // Ordering uses labels only. Rank and selection are ignored, and equal labels compare as
        // 0. Any argument that is not a RankLabelContainer throws ClassCastException.
        return (item.getLabel()).compareTo(rb.item.getLabel());
    }
  
}
