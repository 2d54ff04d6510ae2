/*
 * Defines a sortable portfolio entry for lists and trees, holding an id, a name and a sorted set
 * of child entries. Entries order by name and fall back to id when names tie. Nested subclasses
 * add a folder reference, the standard portfolio icon with negative-id entries placed first, and a
 * delegate. The delegate copies another portfolio's id and name but reads that portfolio's
 * children at call time.
 */
package com.selsaza.psnext.framework;

import com.selsaza.psnext.portfoliocontrol.PortfolioFolder;
import com.selsaza.psnext.projectplanner.Portfolio;
import com.selsaza.psnext.util.IconProvider;
import com.selsaza.psnext.util.Util;

import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;

import javax.swing.Icon;

public class BasicPortfolio implements Comparable, IconProvider {
	public long internalId = 0;
	public String name = "";
	/**
	 * A TreeSet, so children are kept in compareTo order and must be BasicPortfolio instances.
	 */
	public Set children = new TreeSet();

	
	public BasicPortfolio() {}
	
	@Override
	public String toString() {
		return name;
	}

	@Override
	public Icon getIcon() {
		return null;
	}
	
	public Iterator iterateChildren() {
		return children.iterator();
	}
	
	@Override
	public int compareTo( Object o ) {
		BasicPortfolio p = (BasicPortfolio) o;
		if ( o == this)
			return 0;
		// Equal ids count as the same entry before names are looked at, so a TreeSet keeps only
		// one of two entries sharing an id.
		if (p.internalId == internalId)
			return 0;
		// Example: ids 3 and 5 both named "A" give diff 0 and then -1 from the id comparison; "A"
		// against "B" returns the string comparison directly.
		int diff = Util.compareStrings(name, p.name);
		if (diff == 0) {
			if (internalId < p.internalId) {
				return -1;
			}
			else if (internalId == p.internalId) {
				return 0;
			}
			else {
				return 1;
			}
		} else {
			return diff;
		}
	}
	
	/**
	 * Two portfolios are equal when both their name and their internalId match.
	 */
	@Override
	public boolean equals(Object other) {
		if (other == this) {
			return true;
		}
		if (other instanceof BasicPortfolio) {
			final BasicPortfolio p = (BasicPortfolio) other;
			// Requires a non-null name on the other entry, since equals is called on p.name.
			return p.name.equals(name) && p.internalId == internalId;
		}
		return false;
	}
	
	
	public static class WithPortfolioFolder extends BasicPortfolio {

		private PortfolioFolder folder;

		public PortfolioFolder getFolder() {
			return folder;
		}

		public void setFolder( PortfolioFolder folder ) {
			this.folder = folder;
		}
		
	}
	
	
	static public class WithStandardIcon extends BasicPortfolio {
		public WithStandardIcon (Portfolio p) {
			this.internalId = p.getInternalId();
			this.name = p.getName();
		}
		public WithStandardIcon (long internalId, String name) {
			this.internalId = internalId;
			this.name = name;
		}
		@Override
		public Icon getIcon() {
			return Portfolio.portfolioIcon;
		}
		
		/**
		 * An entry with a negative internalId sorts before one with a positive internalId.
		 */
		@Override
		public int compareTo( Object o ) {
			if (o instanceof BasicPortfolio) {
				BasicPortfolio p2 = (BasicPortfolio) o;
				if (this.internalId < 0) {
					if (p2.internalId >0) {
						return -1;
					}
				} else if (this.internalId > 0 && p2.internalId < 0){
					return 1;
				}
				
			}
			return super.compareTo( o );
		}
		
	}
	
	static public class BasicPortfolioDelagate extends WithStandardIcon {
		public BasicPortfolio portfolio;
		public BasicPortfolioDelagate( BasicPortfolio p) {
			// The id and name are copied once, while iterateChildren goes to the wrapped portfolio
			// each time, so this object's own children set is not used.
			super(p.internalId, p.name);
			this.portfolio = p;
		}
		
		@Override
		public Iterator iterateChildren() {
			return portfolio.iterateChildren();
		}
	}
	
	
	
	
}
