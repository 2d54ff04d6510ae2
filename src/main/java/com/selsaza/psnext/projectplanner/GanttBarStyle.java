package com.selsaza.psnext.projectplanner;

import com.selsaza.psnext.fieldengine.Field;
import com.selsaza.psnext.fieldengine.FieldBooleanData;
import com.selsaza.psnext.fieldengine.FieldDataProvider;
import com.selsaza.psnext.fieldengine.FieldGetDataException;
import com.selsaza.psnext.fieldengine.FieldSandbox;
import com.selsaza.psnext.fieldengine.FilterField;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.util.BarDrawer;
import com.selsaza.psnext.util.ColorDrawer;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.LinkedNodeList;
import com.selsaza.psnext.util.Verify;

import java.awt.Color;
import java.awt.Graphics;
import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ResourceBundle;

/**
 * {@code GanttBarStyle} defines how Gantt bars are drawn. It holds an ordered
 * list of region sets; each region set combines a filter with the regions
 * (a color drawer and three symbols each) to draw for the records that match
 * the filter.
 */
public class GanttBarStyle implements Externalizable {
	public static final long serialVersionUID = -6208079408199796898L;

	public static ResourceBundle resourceBundle = ExtResourceBundle.forBaseName("projectplanner.GanttBarStyle");

	/**
	 * Ordered list of RegionSet; later sets take precedence because merging and drawer lookup walk
	 * it from the end.
	 */
	private LinkedNodeList regionSets;

	public GanttBarStyle() {
	}

	/**
	 * Builds one of the predefined styles chosen by index 0, 1 or 2; any other index leaves the
	 * list empty. A set is added only when its filter is found in the sandbox.
	 */
	public GanttBarStyle(Sandbox sandbox, int index) {
		regionSets = new LinkedNodeList();

		RegionSet regionSet = RegionSet.createDefault();

		switch (index) {
		case 1:
			// add a default new set green/blue bars
			FilterField f = (FilterField) sandbox.createFilterField(2,
					resourceBundle.getString("_No_Filter_"));
			if (f != null) {
				regionSet.setFilter(f);
				regionSets.add(regionSet);
			}

			// critical tasks: the main bar in red
			f = (FilterField) sandbox.findFilter(2, resourceBundle.getString("Critical_Filter"));
			// Copies the default set so that later changes to the copy leave the first set's
			// regions untouched.
			if (f != null) {
				// make a copy of the default set
				RegionSet newRegionSet = (RegionSet) regionSet.clone();
				newRegionSet.setFilter(f);
				// disable all regions except the second one
				for (int i = 0; i < 22; i++) {
					newRegionSet.getRegion(i).setEnabled(false);
				}
				newRegionSet.regions[1].enabled = true;
				newRegionSet.regions[1].getEndSymbol().setFillColor(Color.red);
				newRegionSet.regions[1].getDrawer().setColor(Color.red);
				regionSets.add(newRegionSet);
			}

			// parent tasks: the main bar in gray
			f = (FilterField) sandbox.findFilter(2, resourceBundle.getString("Parent_Filter"));
			if (f != null) {
				// make a copy of the default set
				RegionSet newRegionSet = (RegionSet) regionSet.clone();
				newRegionSet.setFilter(f);
				// disable all regions except the second one
				for (int i = 0; i < 22; i++) {
					newRegionSet.getRegion(i).setEnabled(false);
				}
				newRegionSet.regions[1].enabled = true;
				newRegionSet.regions[1].getEndSymbol().setFillColor(Color.gray);
				newRegionSet.regions[1].getDrawer().setColor(Color.gray);
				regionSets.add(newRegionSet);
			}
			break;
		// Unlike cases 1 and 2, this case uses the default set itself without a copy, since
		// nothing else shares it.
		case 0:
			// add a default new set green/blue bars
			FilterField f0 = (FilterField) sandbox.createFilterField(1,
					resourceBundle.getString("_No_Filter_"));
			if (f0 != null) {
				regionSet.setFilter(f0);

				// disable all regions except the first two
				for (int i = 0; i < 22; i++) {
					regionSet.getRegion(i).setEnabled(false);
				}
				regionSet.regions[0].enabled = true;
				regionSet.regions[1].enabled = true;
				regionSet.regions[1].getEndSymbol().setFillColor(Color.gray);
				regionSet.regions[1].getDrawer().setColor(Color.gray);
				regionSets.add(regionSet);
			}
			break;
		case 2:
			// add the default filter
			FilterField f02 = (FilterField) sandbox.createFilterField(2, resourceBundle.getString("_No_Filter_"));
			if (f02 != null) {
				// Cloned even though it is the only use, so the set owns regions separate from the
				// default instance.
				RegionSet set002 = (RegionSet) regionSet.clone();
				set002.setFilter(f02);

				// disable all regions except the first two
				for (int i = 0; i < 22; i++) {
					set002.getRegion(i).setEnabled(false);
				}

				set002.regions[0].enabled = true;
				set002.regions[1].enabled = true;
				set002.regions[1].getEndSymbol().setFillColor(Color.gray);
				set002.regions[1].getDrawer().setColor(Color.gray);
				regionSets.add(set002);
			}

			break;
		default:
			break;
		}
	}

	/**
	 * Deep copy: each RegionSet is cloned, so changes to the copy never reach rhs.
	 */
	public GanttBarStyle(GanttBarStyle rhs) {
		regionSets = new LinkedNodeList();

		ExtIterator i = rhs.regionSets.extIterator();
		i.toStart();
		while (i.hasNext()) {
			regionSets.add(((RegionSet) i.next()).clone());
		}
	}

	public Object clone() {
		return new GanttBarStyle(this);
	}

	public void writeExternal(ObjectOutput out) throws IOException {
		// Leading int is a format version that readExternal reads and ignores.
		out.writeInt(0);
		out.writeObject(regionSets);
	}

	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		in.readInt();
		regionSets = (LinkedNodeList) in.readObject();
	}

	private static ColorDrawer chooseLineDrawer(int index, Color c) {
		// Cycles Top, Middle, Bottom; for example index 4 gives Middle, and a negative index with
		// remainder -1 or -2 falls to the default Top.
		switch (index % 3) {
		default:
		case 0:
			return new GanttLineDrawer.Top(c, 0);
		case 1:
			return new GanttLineDrawer.Middle(c, 0);
		case 2:
			return new GanttLineDrawer.Bottom(c, 0);
		}
	}

	/***************************************************************************
	 * Manages the ordered list of regions set.
	 */

	public RegionSet getRegionSet(int i) {
		// Returns null for an index at or past the end; a negative index is passed on to the list
		// unchecked.
		return (i < regionSets.size()) ? (RegionSet) regionSets.get(i) : null;
	}

	public void addRegionSet(RegionSet rs) {
		regionSets.add(rs);
	}

	public void insertRegionSet(int i, RegionSet rs) {
		regionSets.add(i, rs);
	}

	public void removeRegionSet(int i) {
		if (i < regionSets.size())
			regionSets.remove(i);
	}

	public int getRegionSetCount() {
		return regionSets.size();
	}

	/**
	 * Drops region sets without a filter; these come from filters that failed to resolve or were
	 * never set.
	 */
	public void removeEmptyRegionSets() {
		ExtIterator il = regionSets.extIterator();
		il.toStart();
		while (il.hasNext()) {
			if (((RegionSet) il.next()).filter == null)
				il.remove();
		}
	}

	/**
	 * Merges the region sets that match a particular iteration.
	 */

	public RegionSet mergeMatching(FieldSandbox fsb, //
			FieldDataProvider f, ExtIterator i, RegionSet initial) {
		// the merged region set
		RegionSet assignmentSet = new RegionSet(false);

		// seed the set with the initial value
		if (initial != null)
			assignmentSet.mergeFrom(initial);

		// for each matching filter set, from the last to the first, merge the regions
		ExtIterator il = regionSets.extIterator();
		// Walks from the last set to the first; since mergeFrom only fills regions still disabled,
		// the last matching set wins for each region, and the initial set beats them all.
		il.toEnd();
		while (il.hasPrevious()) {
			RegionSet rs = (RegionSet) il.previous();
			if (rs.matches(fsb, f, i)) {
				assignmentSet.mergeFrom(rs);
			}
		}

		// return the merged set
		return assignmentSet;
	}

	/**
	 * Finds the drawer.
	 */

	public ColorDrawer findDrawer(FieldSandbox fsb, FieldDataProvider f, ExtIterator i, RegionSet initial) {
		// Only region 1, the main bar, decides the drawer. An enabled one in initial wins;
		// otherwise the last matching set with region 1 enabled wins. Returns null if none
		// applies.
		if (initial != null) {
			Region r = initial.getRegion(1);
			if (r.isEnabled())
				return r.getDrawer();
		}

		// check the rules instead
		ExtIterator il = regionSets.extIterator();
		il.toEnd();
		while (il.hasPrevious()) {
			RegionSet set = (RegionSet) il.previous();
			if (set.matches(fsb, f, i)) {
				Region r = set.getRegion(1);
				if (r.isEnabled())
					return r.getDrawer();
			}
		}

		// no matches
		return null;
	}

	/**
	 * Returns TRUE if this GanttBarStyle uses the specified Field.
	 */

	public boolean usesField(Field field) {
		ExtIterator i = regionSets.extIterator();
		i.toStart();
		while (i.hasNext()) {
			Field filter = ((RegionSet) i.next()).filter;
			if (filter != null && filter.isEquivalent(field)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Resolves the bar styles. Removes any region sets whose filter can no
	 * longer be resolved.
	 */

	public boolean resolveFields(FieldSandbox fsb) {
		boolean result = true;
		ExtIterator i = regionSets.extIterator();
		i.toStart();
		while (i.hasNext()) {
			// Sets whose filter no longer resolves are removed; the result stays true whatever is
			// removed.
			if (!((RegionSet) i.next()).resolveFilter(fsb)) {
				i.remove();
			}
		}

		return result;
	}

	/**
	 * Creates one symbol of each of the six types, drawn black on white.
	 */

	public static GanttSymbol[] createSymbols() {
		GanttSymbol[] symbols = new GanttSymbol[6];
		for (int i = 0; i < 6; i++) {
			symbols[i] = new GanttSymbol(i, Color.black, Color.white);
		}
		return symbols;
	}

	public static ColorDrawer createLineDrawer(int index, Color color) {
		return chooseLineDrawer(index, color);
	}

	/***************************************************************************
	 * A region is a combination of a bar or line drawer combined with a set of
	 * three symbols. Data written before version 1 held a GanttSpan instead of
	 * the drawer; the drawer is then created from it.
	 */

	public static class Region implements Externalizable {
		public static final long serialVersionUID = 3137960821593415430L;

		public boolean enabled = true;
		private int row = 0;
		private ColorDrawer drawer;
		private GanttSymbol startSymbol;
		private GanttSymbol middleSymbol;
		private GanttSymbol endSymbol;

		public Region() {
			this(new BarDrawer.Solid(Color.blue, Color.black));
		}

		/**
		 * All three symbols start as shape 0, which the drawing code treats as no symbol.
		 */
		public Region(ColorDrawer drawer) {
			this.drawer = drawer;
			startSymbol = new GanttSymbol(0);
			middleSymbol = new GanttSymbol(0);
			endSymbol = new GanttSymbol(0);
		}

		/**
		 * Deep copy of drawer and symbols; any failure, checked or not, is rethrown unchanged
		 * through rethrow.
		 */
		public Region(Region rhs) {
			try {
				enabled = rhs.enabled;
				row = rhs.row;
				drawer = (ColorDrawer) rhs.drawer.clone();
				startSymbol = (GanttSymbol) rhs.startSymbol.clone();
				middleSymbol = (GanttSymbol) rhs.middleSymbol.clone();
				endSymbol = (GanttSymbol) rhs.endSymbol.clone();
			} catch (Throwable thrown) {
				throw rethrow(thrown);
			}
		}

		/**
		 * Returns TRUE if the two regions are identical.
		 */

		public boolean equals(Object rhs) {
			if (rhs instanceof Region) {
				Region region = (Region) rhs;
				return (enabled == region.enabled && row == region.row //
						&& drawer.equals(region.drawer) //
						&& startSymbol.equals(region.startSymbol) //
						&& middleSymbol.equals(region.middleSymbol) //
						&& endSymbol.equals(region.endSymbol));
			} else
				return false;
		}
		public Object clone() {
			return new Region(this);
		}

		public void writeExternal(ObjectOutput out) throws IOException {
			out.writeInt(1); // version
			out.writeBoolean(enabled);
			out.writeInt(row);
			out.writeObject(drawer);
			out.writeObject(startSymbol);
			out.writeObject(middleSymbol);
			out.writeObject(endSymbol);
		}

		public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
			int version = in.readInt();
			enabled = in.readBoolean();
			row = in.readInt();
			// Version 0 data held a GanttSpan; the drawer is built from it, or left null if it was
			// null.
			if (version >= 1) {
				drawer = (ColorDrawer) in.readObject();
			} else {
				GanttSpan pair = (GanttSpan) in.readObject();
				drawer = (pair != null) ? pair.createDrawer() : null;
			}

			startSymbol = (GanttSymbol) in.readObject();
			middleSymbol = (GanttSymbol) in.readObject();
			endSymbol = (GanttSymbol) in.readObject();
		}

		public boolean isEnabled() {
			return enabled;
		}

		public void setEnabled(boolean enabled) {
			this.enabled = enabled;
		}

		/**
		 * A negative row hides the region: getHeight returns 0 and nothing is drawn.
		 */
		public boolean isHidden() {
			return row < 0;
		}

		public int getRow() {
			return row;
		}

		public void setRow(int row) {
			this.row = row;
		}

		public ColorDrawer getDrawer() {
			return drawer;
		}

		public void setDrawer(ColorDrawer drawer) {
			this.drawer = drawer;
		}

		public void setStartSymbol(GanttSymbol symbol) {
			startSymbol = symbol;
		}

		public GanttSymbol getStartSymbol() {
			return startSymbol;
		}

		public void setMiddleSymbol(GanttSymbol symbol) {
			middleSymbol = symbol;
		}

		public GanttSymbol getMiddleSymbol() {
			return middleSymbol;
		}

		public void setEndSymbol(GanttSymbol symbol) {
			endSymbol = symbol;
		}

		public GanttSymbol getEndSymbol() {
			return endSymbol;
		}

		public int getHeight(GanttLineMetrics glm) {
			if (enabled && row >= 0) {
				// The "height" of a region is the distance from the start of
				// the row to the bottom of what it draws. A line drawer without
				// symbols only reaches to the bottom of its line.

				if (drawer instanceof BarDrawer || endSymbol.getShape() > 0
						|| startSymbol.getShape() > 0 || middleSymbol.getShape() > 0) {
					// any bar drawer or symbol takes the full line height
					return glm.getLineOffset(row) + glm.getLineHeight();
				} else {
					// only a line drawer: the height is just the bottom of the line
					GanttLineDrawer lineDrawer = (GanttLineDrawer) drawer;
					// Bottom of the line: offset plus half the width, rounded up. For example,
					// offset 8 and width 3 give 8 + 2 = 10, added to the row offset.
					return glm.getLineOffset(row) + lineDrawer.computeOffset(glm.getLineHeight()) + //
							(lineDrawer.computeWidth(glm.getLineHeight()) + 1) / 2;
				}
			}

			return 0;
		}

		public void drawBar(Graphics g, int left, int right, int y, GanttLineMetrics glm) {
			if (enabled && row >= 0) {
				// "y" is the top of the bar's line; the offset of the region's row is added
				y += glm.getLineOffset(row);
				// The bar spans one pixel past the line height.
				drawer.draw(g, left, y, right, y + glm.getLineHeight() + 1);
			}
		}

		public void drawCenterLine(Graphics g, int x, int y, GanttLineMetrics interval, boolean printing) {
			if (enabled && row >= 0) {
				y += interval.getLineOffset(row);
				// With no end symbol, a narrow bar from x-1 to x+1 is drawn with the drawer in
				// place of the symbol.
				if (endSymbol.getShape() == 0) {
					drawer.draw(g, x - 1, y, x + 1, y + interval.getLineHeight() + 1);
				} else {
					endSymbol.draw(g, x, y, interval.getLineHeight(), printing);
				}
			}
		}

		public void drawStartSymbol(Graphics g, int x, int y, GanttLineMetrics interval, boolean printing) {
			if (enabled && row >= 0) {
				y += interval.getLineOffset(row);
				startSymbol.draw(g, x, y, interval.getLineHeight(), printing);
			}
		}

		public void drawEndSymbol(Graphics g, int x, int y, GanttLineMetrics interval, boolean printing) {
			if (enabled && row >= 0) {
				y += interval.getLineOffset(row);
				// Draws the middle symbol despite the method name.
				middleSymbol.draw(g, x, y, interval.getLineHeight(), printing);
			}
		}

		// rethrows any throwable unchecked, so exceptions raised while cloning pass through unchanged
		@SuppressWarnings("unchecked")
		private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
			// Generic cast lets a checked exception escape without being declared; the return type
			// only lets callers write "throw rethrow(...)".
			throw (T) thrown;
		}
	}

	/***************************************************************************
	 * RegionSet combines a filter and a set of regions.
	 */

	public static class RegionSet implements Externalizable {
		public static final long serialVersionUID = -8069905269631475847L;

		public Field filter = null;
		/**
		 * Always 22 slots: 0 to 5 bars and a line, 6 to 19 the fourteen numbered lines, 20 and 21
		 * extra lines; readExternal pads shorter arrays.
		 */
		public Region[] regions = new Region[22];

		public RegionSet() {
			this(true);
		}

		public RegionSet(boolean enabled) {
			for (int i = 0; i < 22; i++) {
				regions[i] = new Region();
				regions[i].setEnabled(enabled);
			}
		}

		public RegionSet(RegionSet rhs) {
			// The filter is shared by reference, while the regions are deep-copied.
			filter = rhs.filter;
			for (int i = 0; i < 22; i++) {
				regions[i] = (Region) rhs.regions[i].clone();
			}
		}

		/**
		 * Creates the default green bar blue bar regions.
		 */

		public static RegionSet createDefault() {
			RegionSet set = new RegionSet(true);

			Region r0 = new Region(new BarDrawer.Solid(Color.green, Color.black));
			r0.setEndSymbol(new GanttSymbol(1, Color.black, Color.green));
			set.setRegion(0, r0);

			Region r = new Region(new BarDrawer.Solid(Color.blue, Color.black));
			r.setEndSymbol(new GanttSymbol(1, Color.black, Color.blue));
			set.setRegion(1, r);

			r = new Region(new BarDrawer.CrossHatch(Color.blue, Color.black));
			set.setRegion(2, r);

			r = new Region(new BarDrawer.BackHatch(Color.blue, Color.black));
			set.setRegion(3, r);

			r = new Region(new BarDrawer.BackHatch(Color.red, Color.black));
			set.setRegion(4, r);

			r = new Region(new GanttLineDrawer.Bottom(Color.black, 1));
			set.setRegion(5, r);

			r = new Region(new GanttLineDrawer.Bottom(Color.black, 1));
			set.setRegion(21, r);

			r = new Region(new GanttLineDrawer.Middle(Color.YELLOW, 0));
			set.setRegion(20, r);

			Color colors[] = { Color.magenta, Color.cyan, Color.orange, Color.yellow, Color.black, Color.red,
					Color.blue, Color.green, Color.gray, Color.darkGray, Color.lightGray, Color.pink, Color.blue.darker(),
					Color.green.darker() };

			for (int i = 0; i < 14; i++) {
				Region gr = new Region(GanttBarStyle.createLineDrawer(i, colors[i]));
				// Three lines per row from row 1: i 0 to 2 go to row 1, i 12 and 13 to row 5. Only
				// the first line starts enabled.
				gr.setRow(i / 3 + 1);
				gr.setEnabled(i == 0);
				set.setRegion(6 + i, gr);
			}

			return set;
		}

		/**
		 * Compares the filter by reference and all regions by value.
		 */

		public boolean equals(Object rhs) {
			if (rhs instanceof RegionSet) {
				RegionSet set = (RegionSet) rhs;
				// The filter is compared by reference, so a resolved copy of the same filter
				// counts as different.
				if (filter != set.filter) // by reference!
					return false;
				for (int i = 0; i < 22; i++) {
					if (!regions[i].equals(set.regions[i]))
						return false;
				}
				return true;
			}
			return false;
		}

		/**
		 * Returns TRUE if this region set matches the appropriate part of f.
		 */

		public boolean matches(FieldSandbox fsb, FieldDataProvider p, ExtIterator i) {
			try {
				// With a provider given, a missing filter or one for another provider counts as a
				// match. A null provider always evaluates the filter, which needs a non-null
				// filter.
				if (p != null && (getFilter() == null || (getFilter().getProviderId() != p.getFieldDataProviderId()))) {
					// no filter, or a filter for another provider
					Verify.check(false);
					return true;
				} else {
					FieldBooleanData result = (FieldBooleanData) getFilter().getData(fsb, //
							p, null, i, null);
					// A null result or false is no match; a data error in the catch below is no
					// match too.
					return (result == null || !result.getValue()) ? false : true;
				}
			} catch (FieldGetDataException fe) {
				return false;
			}
		}

		/**
		 * Merges the enabled attributes from a region set into this region set:
		 * each region that is disabled here but enabled in the other set is
		 * replaced by a copy of the other one.
		 */

		public void mergeFrom(RegionSet rs) {
			for (int i = 0; i < 22; i++) {
				if (!regions[i].isEnabled() && rs.regions[i].isEnabled()) {
					regions[i] = (Region) rs.regions[i].clone();
				}
			}
		}

		/**
		 * The height the regions of this set take: the bottom of the lowest one.
		 */
		public int getHeight(GanttLineMetrics glm) {
			int height = 0;
			for (int i = 0; i < regions.length; i++) {
				if (regions[i] != null)
					height = Math.max(height, regions[i].getHeight(glm));
			}
			return height;
		}

		/**
		 * Returns an array of flags indicating if the region positions 6 to 19 are
		 * enabled.
		 */

		public boolean[] getSelectedFlags() {
			boolean[] drawers = new boolean[14];
			for (int i = 6; i <= 19; i++) {
				if (regions[i].isEnabled())
					drawers[i - 6] = true;
			}
			return drawers;
		}

		public Object clone() {
			return new RegionSet(this);
		}

		public void writeExternal(ObjectOutput out) throws IOException {
			out.writeInt(1); // version
			// Writes a serializable reference to the filter instead of the field itself;
			// resolveFilter later turns it back into a live field.
			out.writeObject(filter != null ? filter.getSerializableReference() : null);
			out.writeObject(regions);
		}

		public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
			in.readInt();
			filter = (Field) in.readObject();
			Region[] rg = (Region[]) in.readObject();

			// A shorter array is completed with disabled default regions.

			if (rg.length < 22) {
				System.arraycopy(rg, 0, regions, 0, rg.length);
				RegionSet set = createDefault();
				for (int i = rg.length; i < 22; i++) {
					regions[i] = set.getRegion(i);
					regions[i].setEnabled(false);
				}
			} else {
				regions = rg;
			}
		}

		/**
		 * Resolves the field is the region set.
		 */

		public boolean resolveFilter(FieldSandbox fsb) {
			if (filter != null) {
				// Validation may return null, and the caller then removes the set.
				filter = Field.validateField(fsb, filter);
				return (filter != null);
			}
			return true;
		}

		public Region getRegion(int index) {
			return regions[index];
		}

		public void setRegion(int index, Region region) {
			regions[index] = region;
		}

		public FilterField getFilter() {
			return (FilterField) filter;
		}

		public void setFilter(FilterField filter) {
			this.filter = filter;
		}

		public int getMaxHeight(GanttLineMetrics glm) {
			int mx = 0;
			for (int i = 0; i < 22; i++) {
				mx = Math.max(mx, regions[i].getHeight(glm));
			}
			return mx;
		}
	}
}
