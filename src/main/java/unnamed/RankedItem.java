package unnamed;

/**
 * an item with rank. items compare by rank in ascending order
 */
public class RankedItem implements Comparable {

	public String text;
	public int rank;

	public String toString() {
		return text;
	}

	/**
	 * Compares ranks only, so items with equal rank compare as equal whatever their text. A
	 * non-RankedItem argument throws ClassCastException.
	 */
	public int compareTo(Object o) {
		if (rank == ((RankedItem) o).rank)
			return 0;
		else if (rank > ((RankedItem) o).rank)
			return 1;
		else
			return -1;
	}
}
