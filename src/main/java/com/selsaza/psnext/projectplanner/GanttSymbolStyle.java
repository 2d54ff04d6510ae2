/*
 * Holds an ordered list of FieldSymbolSets, each pairing an optional filter field with symbols.
 * Each symbol is bound to a field and placed on a gantt line. getApplicableSets builds the symbols
 * for one activity: it merges any option symbols first, then walks the sets from last to first,
 * merging each set whose filter is true. Because addSymbol skips a field already present, earlier
 * merges win. Copies are deep down to each FieldSymbol's GanttSymbol, while Field references are
 * shared. Every level serializes with a leading version int; after loading, removeInvalidSets
 * rebinds fields to a sandbox and drops any set that fails.
 */
package com.selsaza.psnext.projectplanner;

import com.selsaza.psnext.fieldengine.Field;
import com.selsaza.psnext.fieldengine.FieldBooleanData;
import com.selsaza.psnext.fieldengine.FieldDataProvider;
import com.selsaza.psnext.fieldengine.FieldGetDataException;
import com.selsaza.psnext.fieldengine.FieldSandbox;
import com.selsaza.psnext.fieldengine.FilterField;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.LinkedNodeList;

import java.awt.Color;
import java.awt.Graphics;
import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * 
 * A gantt symbol style holds sets of symbols, each set bound to a filter field
 *  
 */
public class GanttSymbolStyle implements Externalizable
{
	/**
	 * Kept fixed so that stored styles stay readable by this class.
	 */
	public static final long		  serialVersionUID	= -3620254740356154534L;
	/**
	 * Holds FieldSymbolSets in order; later sets win in getApplicableSets. It stays null after the
	 * no-argument constructor until readExternal fills it.
	 */
	private LinkedNodeList fieldSymbolSets;

	/**
	 * Do not use, for unmarshalling only
	 */
	public GanttSymbolStyle()
	{
	}

	//--------------------------------------------------------------------------------------------------

	public GanttSymbolStyle(Sandbox sandbox, boolean userScoped)
	{
		// when constructed to default values, the style is blank

		fieldSymbolSets = new LinkedNodeList();
	}

	//--------------------------------------------------------------------------------------------------

	public GanttSymbolStyle(GanttSymbolStyle original)
	{
		fieldSymbolSets = new LinkedNodeList();

		// duplicate the field symbol sets
		ExtIterator it = original.fieldSymbolSets.extIterator();
		it.rewind();
		while (it.hasNext())
		{
			FieldSymbolSet set = (FieldSymbolSet) it.next();
			// Each set is cloned, so changing the copy's symbols leaves the original untouched;
			// the Field objects themselves are shared.
			fieldSymbolSets.add(set.clone());
		}
	}

	//--------------------------------------------------------------------------------------------------

	public Object clone()
	{
		return new GanttSymbolStyle(this);
	}

	//--------------------------------------------------------------------------------------------------

	public void writeExternal(ObjectOutput out) throws IOException
	{
		// readExternal reads and discards this version int, then reads the list; the write and
		// read order must match.
		out.writeInt(0); // version
		out.writeObject(fieldSymbolSets);
	}

	//--------------------------------------------------------------------------------------------------

	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException
	{
		in.readInt(); // version
		fieldSymbolSets = (LinkedNodeList) in.readObject();
	}

	//--------------------------------------------------------------------------------------------------

	public FieldSymbolSet getFieldSymbolSet(int index)
	{
		// An index at or past the size returns null instead of failing.
		if (index < fieldSymbolSets.size())
			return (FieldSymbolSet) fieldSymbolSets.get(index);
		else
			return null;
	}

	//--------------------------------------------------------------------------------------------------

	public void addFieldSymbolSet(FieldSymbolSet set)
	{
		// A set appended last is checked first in getApplicableSets, so it takes precedence.
		fieldSymbolSets.add(set);
	}

	//--------------------------------------------------------------------------------------------------

	public void insertFieldSymbolSet(int index, FieldSymbolSet set)
	{
		fieldSymbolSets.add(index, set);
	}

	//--------------------------------------------------------------------------------------------------

	public void removeFieldSymbolSet(int index)
	{
		if (index < fieldSymbolSets.size())
			fieldSymbolSets.remove(index);
	}

	//--------------------------------------------------------------------------------------------------

	public int getFieldSymbolSetCount()
	{
		return fieldSymbolSets.size();
	}

	//--------------------------------------------------------------------------------------------------

	public void removeUnboundSets()
	{
		// remove field sets with no field 
		ExtIterator it = fieldSymbolSets.extIterator();
		it.rewind();
		while (it.hasNext())
		{
			FieldSymbolSet set = (FieldSymbolSet) it.next();

			// A set with a null field is free-floating; it is removed through the iterator so that
			// iteration continues correctly.
			if(set.field == null)
				it.remove();
		}
	}

	//--------------------------------------------------------------------------------------------------

	public FieldSymbolSet getApplicableSets(FieldSandbox sandbox, FieldDataProvider activity, ExtIterator iterator, FieldSymbolSet options)
	{
		// Options are merged first, so their symbols beat any set for the same field. Example: if
		// options and the last set both have a symbol for field A, the result keeps the one from
		// options. Merged symbols are the same objects as in the sources, not copies.
		FieldSymbolSet symbols = new FieldSymbolSet();

		// add any options
		if (options != null)
			symbols.addSymbolsFrom(options);

		// go backwards through the list, since last on top dominates
		ExtIterator it = fieldSymbolSets.extIterator();
		it.moveToEnd();
		while (it.hasPrevious())
		{
			FieldSymbolSet set = (FieldSymbolSet) it.previous();

			FieldBooleanData data = null;
			// When an activity is given but the filter field belongs to a different provider, the
			// filter counts as true without being evaluated. Otherwise it is evaluated with
			// getDataForced for that activity and iterator.
			try
			{
				// determine if the filter matches for any of these activities
				// if the target provider is forced, but doesn't own the filter field, assume always true
				if (activity != null && set.getFilterField().getProviderId() != activity.getFieldDataProviderId())
					data = new FieldBooleanData(sandbox, true);
				else
					data = (FieldBooleanData) set.getFilterField().getDataForced(sandbox, activity, null, iterator, null);

				// A null or false result skips the set. A FieldGetDataException skips only that
				// set, and the loop goes on.
				if (data != null && data.getValue())
					symbols.addSymbolsFrom(set);
			}
			catch (FieldGetDataException ex)
			{
				// ignore the filter field data
			}
		}

		return symbols;
	}

	//--------------------------------------------------------------------------------------------------

	/**
	 * return true if the field is equivalent to any symbol field
	 */

	public boolean matchesField(Field field)
	{
		ExtIterator it = fieldSymbolSets.extIterator();
		it.rewind();
		while (it.hasNext())
		{
			FieldSymbolSet set = (FieldSymbolSet) it.next();

			// Returns true at the first set whose symbol fields or filter field are equivalent to
			// the given field.
			if (set.appliesTo(field))
				return true;
		}

		return false;
	}

	//--------------------------------------------------------------------------------------------------

	/**
	 * Remove any field symbol sets that refer to fields which no longer exist
	 * Always returns true
	 */

	public boolean removeInvalidSets(FieldSandbox sandbox)
	{
		boolean rc = true;

		ExtIterator it = fieldSymbolSets.extIterator();
		it.rewind();
		while (it.hasNext())
		{
			FieldSymbolSet set = (FieldSymbolSet) it.next();

			// resolveFields both rebinds and validates; a set that fails is removed, even if some
			// of its symbols were already rebound.
			if (set.resolveFields(sandbox) == false)
			{
				it.remove();
			}
		}
		return rc;
	}

	//--------------------------------------------------------------------------------------------------

	/**
	 * A field symbol set is a collection of symbols associated with a field. Free floating symbol
	 * sets have a null field.
	 */

	static class FieldSymbolSet implements Externalizable
	{
		public static final long	 serialVersionUID = -322220747628702754L;
		/**
		 * Public and read directly by removeUnboundSets; getFilterField casts it to FilterField.
		 */
		public Field		  field;
		public LinkedNodeList symbols;

		public FieldSymbolSet()
		{
			field = null;
			symbols = new LinkedNodeList();
		}

		//--------------------------------------------------------------------------------------------------

		public FieldSymbolSet(FieldSymbolSet original)
		{
			// Shares the filter field but clones each symbol.
			field = original.field;
			symbols = new LinkedNodeList();

			// duplicate the symbols
			ExtIterator it = original.symbols.extIterator();
			it.rewind();
			while (it.hasNext())
			{
				FieldSymbol symbol = (FieldSymbol) it.next();
				symbols.add(symbol.clone());
			}
		}

		//--------------------------------------------------------------------------------------------------

		public boolean equals(Object obj)
		{
			if (obj instanceof FieldSymbolSet)
			{
				FieldSymbolSet set = (FieldSymbolSet) obj;

				// Fields are compared by identity, not equivalence; symbols are compared pairwise
				// in list order.
				if (field != set.field)
					return false;

				// Checking the sizes first guarantees it2 has an element for every one in it1.
				if (symbols.size() != set.symbols.size())
					return false;

				ExtIterator it1 = symbols.extIterator();
				ExtIterator it2 = set.symbols.extIterator();
				it1.rewind();
				it2.rewind();

				while (it1.hasNext())
				{
					FieldSymbol s1 = (FieldSymbol) it1.next();
					FieldSymbol s2 = (FieldSymbol) it2.next();
					if (s1.equals(s2) == false)
						return false;
				}
				return true;
			}
			else
				return false;
		}

		//--------------------------------------------------------------------------------------------------

		public Object clone()
		{
			return new FieldSymbolSet(this);
		}

		//--------------------------------------------------------------------------------------------------

		public void addSymbolsFrom(FieldSymbolSet set)
		{
			// Goes through addSymbol, so a symbol whose field is already present is skipped.
			ExtIterator it = set.symbols.extIterator();
			it.rewind();
			while (it.hasNext())
				addSymbol((FieldSymbol) it.next());
		}

		//--------------------------------------------------------------------------------------------------

		public void writeExternal(ObjectOutput out) throws IOException
		{
			out.writeInt(0); // version
			// Writes the field object itself, whereas FieldSymbol writes its field's serializable
			// reference.
			out.writeObject(field);
			out.writeObject(symbols);
		}

		//--------------------------------------------------------------------------------------------------

		public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException
		{
			in.readInt(); // version
			field = (Field) in.readObject();
			symbols = (LinkedNodeList) in.readObject();
		}

		//--------------------------------------------------------------------------------------------------

		/**
		 * return true if the indicated field is equivalent to one of the fields used in the set
		 */
		
		public boolean appliesTo(Field testField)
		{
			ExtIterator it = symbols.extIterator();
			it.rewind();
			while (it.hasNext())
			{
				FieldSymbol symbol = (FieldSymbol) it.next();

				Field symbolField = symbol.getField();
				// Symbols with no field are skipped; the set's own field is checked only after all
				// symbols fail to match.
				if(symbolField != null && symbolField.isEquivalent(testField))
					return true;
			}

			if(field != null)
				return field.isEquivalent(testField);

			return false;
		}

		//--------------------------------------------------------------------------------------------------

		public boolean resolveFields(FieldSandbox sandbox)
		{
			// resolve the symbol references
			
			ExtIterator it = symbols.extIterator();
			it.rewind();
			while (it.hasNext())
			{
				FieldSymbol symbol = (FieldSymbol) it.next();

				// Stops at the first symbol that fails, leaving the rest unresolved. A symbol with
				// a null field always fails, because resolveField returns false for it.
				if(symbol.resolveField(sandbox) == false)
					return false;
			}

			if (field != null)
			{
				// The set's field is replaced by the validated one; a null result makes the whole
				// set invalid.
				field = Field.validateField(sandbox, field);
				if(field == null)
					return false;
			}
			
			return true;
		}

		//--------------------------------------------------------------------------------------------------

		private FieldSymbol findSymbol(Field targetField)
		{
			ExtIterator it = symbols.extIterator();
			it.rewind();
			while (it.hasNext())
			{
				FieldSymbol symbol = (FieldSymbol) it.next();

				// Matches by identity, so a null target matches the first symbol that has no
				// field.
				if (symbol.getField() == targetField)
					return symbol;
			}

			return null;
		}

		public void addSymbol(FieldSymbol symbol)
		{
			// Keeps at most one symbol per field; the first one added wins, and this includes only
			// one fieldless symbol.
			if (findSymbol(symbol.getField()) == null)
				symbols.add(symbol);
		}

		//--------------------------------------------------------------------------------------------------

		public void appendSymbol(FieldSymbol symbol)
		{
			// Adds without the duplicate check, so several symbols may share a field; the grid
			// uses this for new rows.
			symbols.add(symbol);
		}

		//--------------------------------------------------------------------------------------------------

		public void insertSymbol(int index, FieldSymbol symbol)
		{
			symbols.add(index, symbol);
		}

		//--------------------------------------------------------------------------------------------------

		public void removeSymbol(int index)
		{
			// An index at or past the size is ignored.
			if (index < symbols.size())
				symbols.remove(index);
		}

		//--------------------------------------------------------------------------------------------------

		public ExtIterator iterator()
		{
			return symbols.extIterator();
		}

		//--------------------------------------------------------------------------------------------------

		public FieldSymbol getSymbol(int index)
		{
			// No bounds check here; callers such as the grid check against getSymbolCount first.
			return (FieldSymbol) symbols.get(index);
		}

		//--------------------------------------------------------------------------------------------------

		public int getSymbolCount()
		{
			return symbols.size();
		}

		//--------------------------------------------------------------------------------------------------

		public FilterField getFilterField()
		{
			// Callers must only use this when the field is a FilterField.
			return (FilterField) field;
		}

		//--------------------------------------------------------------------------------------------------

		public void setFilterField(FilterField field)
		{
			this.field = field;
		}

		//--------------------------------------------------------------------------------------------------

		public int getMaxHeight(GanttLineMetrics lines)
		{
			// Returns the tallest symbol's height, or 0 for an empty set. Example: heights of 12
			// and 20 give 20.
			int maxHeight = 0;
			ExtIterator it = symbols.extIterator();
			it.rewind();
			while (it.hasNext())
			{
				FieldSymbol symbol = (FieldSymbol) it.next();

				int height = symbol.getHeight(lines);
				maxHeight = Math.max(maxHeight, height);
			}

			return maxHeight;
		}

		//--------------------------------------------------------------------------------------------------
	}

	//--------------------------------------------------------------------------------------------------

	/**
	 * A field symbol combines a program symbol with the gantt line template
	 * 
	 */
	static class FieldSymbol implements Externalizable
	{
		public static final long serialVersionUID = 8687645737157123435L;
		/**
		 * Index of the gantt line in GanttLineMetrics; a negative value hides the symbol in paint
		 * and gives it zero height.
		 */
		private int	   line;
		private Field		field;
		private GanttSymbol symbol;

		public FieldSymbol()
		{
			this(null, 5, Color.orange);
		}

		//--------------------------------------------------------------------------------------------------

		public FieldSymbol(Field field, int shape, Color fillColor)
		{
			// The field argument is stored as given; it may be null.
			this.field = field;
			line = 0;
			// The outline colour is always black; only the shape and fill come from the arguments.
			symbol = new GanttSymbol(shape, Color.black, fillColor);
		}

		//--------------------------------------------------------------------------------------------------

		public FieldSymbol(FieldSymbol original)
		{
			line = original.line;
			field = original.field;
			// The GanttSymbol is cloned, but the field is shared; original.symbol must not be
			// null.
			symbol = (GanttSymbol) original.symbol.clone();
		}

		//--------------------------------------------------------------------------------------------------

		public boolean equals(Object obj)
		{
			if (obj instanceof FieldSymbol)
			{
				FieldSymbol other = (FieldSymbol) obj;

				// Fields are compared by identity and symbols with GanttSymbol.equals.
				return line == other.line && field == other.field && symbol.equals(other.symbol);
			}
			else
				return false;
		}

		//--------------------------------------------------------------------------------------------------

		public Object clone()
		{
			return new FieldSymbol(this);
		}

		//--------------------------------------------------------------------------------------------------

		public void writeExternal(ObjectOutput out) throws IOException
		{
			// Writes a version int, the line, the field's serializable reference or null, and the
			// symbol. readExternal reads them back in the same order, casts the stored reference
			// to Field, and leaves resolveField to replace it through resolveSelf.
			out.writeInt(0);
			out.writeInt(line);
			out.writeObject(field != null ? field.getSerializableReference() : null);
			out.writeObject(symbol);
		}

		//--------------------------------------------------------------------------------------------------

		public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException
		{
			in.readInt();
			line = in.readInt();
			field = (Field) in.readObject();
			symbol = (GanttSymbol) in.readObject();
		}

		//--------------------------------------------------------------------------------------------------

		public boolean resolveField(FieldSandbox sandbox)
		{
			// The result of resolveSelf replaces the field; the method returns false when the
			// field is null either before or after.
			if(field != null)
				field = (Field) field.resolveSelf(sandbox);

			return field != null;
		}

		//--------------------------------------------------------------------------------------------------

		public int getLine()
		{
			return line;
		}

		//--------------------------------------------------------------------------------------------------

		public void setLine(int line)
		{
			this.line = line;
		}

		//--------------------------------------------------------------------------------------------------

		public void setSymbol(GanttSymbol symbol)
		{
			this.symbol = symbol;
		}

		//--------------------------------------------------------------------------------------------------

		public GanttSymbol getSymbol()
		{
			return symbol;
		}

		//--------------------------------------------------------------------------------------------------

		public void paint(Graphics g, int x, int y, GanttLineMetrics lines, boolean selected)
		{
			if (line >= 0)
			{
				// The symbol's top is shifted down by its line's offset, and the line height sets
				// its size.
				y += lines.getLineOffset(line);

				symbol.draw(g, x, y, lines.getLineHeight(), selected);
			}
		}

		//--------------------------------------------------------------------------------------------------

		public Field getField()
		{
			return field;
		}

		//--------------------------------------------------------------------------------------------------

		public void setField(Field field)
		{
			this.field = field;
		}

		//--------------------------------------------------------------------------------------------------

		public int getHeight(GanttLineMetrics lines)
		{
			// Returns the bottom edge of the symbol's line. Example: offset 24 and line height 12
			// give 36. It returns 0 when the line is negative or the shape is not positive.
			if(line >= 0 && symbol.getShape() > 0)
				return lines.getLineOffset(line) + lines.getLineHeight();
			else
				return 0;
		}
		
		//--------------------------------------------------------------------------------------------------
	}
}
//**********************************************************************************************
