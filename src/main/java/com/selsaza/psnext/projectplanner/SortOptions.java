package com.selsaza.psnext.projectplanner;

import com.selsaza.psnext.fieldengine.DummyField;
import com.selsaza.psnext.fieldengine.Field;
import com.selsaza.psnext.fieldengine.FieldDataProvider;
import com.selsaza.psnext.fieldengine.FieldSandbox;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.util.Slot;
import com.selsaza.psnext.fieldengine.FieldSandboxUtilities;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.Comparator;

/**
 * Ordered list of field/direction pairs: earlier entries take priority and later ones only break
 * ties.
 */
public class SortOptions
	implements Externalizable, Comparator
{
	// A basic option used to specify a row sorting option.  Contains the field to be sorted and the ordering.
	public static class FieldOption
	{
		public static final long serialVersionUID = 1;
		private Field field;
		private boolean ascending;

		public FieldOption(Field field, boolean ascending)
		{
			this.field = field;
			this.ascending = ascending;
		}

		public FieldOption(FieldOption other)
		{
			field = other.field;
			ascending = other.ascending;
		}

		public Object clone()
		{
			return new FieldOption(this);
		}

		public boolean equals(Object obj)
		{
			if (this == obj)
				return true;
			else if (!(obj instanceof FieldOption))
				return false;

			FieldOption other = (FieldOption)obj;

			// Fields are compared by identity, not by equals.
			if ((field != other.field) || (ascending != other.ascending))
				return false;

			return true;
		}

		/**
		 * Resolves the local field object against the given sandbox.
		 */

		public boolean resolveField(Sandbox sb)
		{
			// The option is left with a null field when resolution fails; resolveOptions drops
			// such entries.
			field = FieldSandboxUtilities.resolveMatchingField(sb, field);
			return field != null;
		}

		/**
		 * Compare two row objects based on this field and order.
		 */

		public int compareRows(FieldSandbox sb, Object rowObj1, Object rowObj2)
		{
			int result = field.getData(sb, (FieldDataProvider)rowObj1, (Slot)null)
				.compareTo(sb, field.getData(sb, (FieldDataProvider)rowObj2, (Slot)null));

			// Negating flips the order for a descending sort.
			return ascending ? result : -result;
		}

		public Field getField()
		{
			return field;
		}

		public void setField(Field field)
		{
			this.field = field;
		}

		public boolean isAscending()
		{
			return ascending;
		}

		public void setAscending(boolean ascending)
		{
			this.ascending = ascending;
		}
	}

	public static final long serialVersionUID = 1L;
	private Sandbox sandbox;
	private ArrayList fieldOptions;

	public SortOptions()
	{
	}

	public SortOptions(Sandbox sandbox, Field field)
	{
		this.sandbox = sandbox;
		fieldOptions = new ArrayList();

		if (field != null)
			fieldOptions.add(new FieldOption(field, true));
	}

	/**
	 * copyFrom builds a new list, so the copy never shares the other object's list.
	 */
	public SortOptions(SortOptions other)
	{
		copyFrom(other);
	}

	public boolean equals(Object obj)
	{
		if (this == obj)
			return true;
		else if (!(obj instanceof SortOptions))
			return false;

		SortOptions other = (SortOptions)obj;

		// Order matters: the same fields in a different order are not equal.
		if (fieldOptions.size() != other.fieldOptions.size())
			return false;

		for (int i = 0;i < fieldOptions.size();++i)
		{
			if (!((FieldOption)fieldOptions.get(i)).equals(other.fieldOptions.get(i)))
				return false;
		}

		return true;
	}

	public Object clone()
	{
		return new SortOptions(this);
	}

	public void writeExternal(ObjectOutput output) throws IOException
	{
		// The version is written as 0, and readExternal reads it but ignores it.
		output.writeInt(0);		// version
		output.writeInt(fieldOptions.size());

		for (int i = 0;i < fieldOptions.size();++i)
		{
			FieldOption option = (FieldOption)fieldOptions.get(i);
			Field field = option.getField();
			// Fields are written in serializable form; on reading they come back as plain Field
			// objects that resolveOptions must resolve.
			output.writeObject((field != null) ? field.toSerializable() : null);
			output.writeBoolean(option.isAscending());
		}
	}

	public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException
	{
		input.readInt();		// version

		int length = input.readInt();
		fieldOptions = new ArrayList(length);

		for (int i = 0;i < length;++i)
		{
			Field field = (Field)input.readObject();
			boolean ascending = input.readBoolean();
			fieldOptions.add(new FieldOption(field, ascending));
		}
	}

	/**
	 * Resolves the local field objects against the given sandbox.
	 */

	public boolean resolveOptions(Sandbox sb)
	{
		this.sandbox = sb;

		// Walks backwards so that removing an entry does not shift the indexes still to be
		// visited.
		for (int i = fieldOptions.size() - 1;i >= 0;--i)
		{
			if (!((FieldOption)fieldOptions.get(i)).resolveField(sb))
				fieldOptions.remove(i);
		}

		return true;
	}

	/**
	 * Returns true if the given field is one of the active sort fields.
	 */

	public boolean containsField(Field field)
	{
		for (int i = 0;i < fieldOptions.size();++i)
		{
			if (((FieldOption)fieldOptions.get(i)).getField() == field)
				return true;
		}

		return false;
	}

	/**
	 * Compare two row objects based on these sorting options.
	 */

	public int compare(Object rowObj1, Object rowObj2)
	{
		// With no options the result is 0, so every pair of rows compares as equal.
		int result = 0;

		for (int i = 0;i < fieldOptions.size();++i)
		{
			result = ((FieldOption)fieldOptions.get(i)).compareRows(sandbox, rowObj1, rowObj2);

			// The first field that differs decides the order; e.g. with (A asc, B desc), rows tied
			// on A are ordered by B descending.
			if (result != 0)
				return result;
		}

		return result;
	}

	/**
	 * Sets the fields used for ordering. Only as many fields as both arrays cover are used.
	 *
	 * @param fields The array of fields used to order the grid.
	 * @param ascending The array of ascending booleans used for each of the fields.
	 */

	public void setFields(Field[] fields, boolean[] ascending)
	{
		// use the shorter of the two arrays
		int length = Math.min(fields.length, ascending.length);

		if (fieldOptions != null)
			fieldOptions.clear();
		else
			fieldOptions = new ArrayList(length);

		for (int i = 0;i < length;++i)
			fieldOptions.add(new FieldOption(fields[i], ascending[i]));
	}

	/**
	 * Copies the size and state of the other sort option into this sort option.
	 */

	public void copyFrom(SortOptions other)
	{
		this.sandbox = other.sandbox;
		fieldOptions = new ArrayList(other.fieldOptions.size());

		for (int i = 0;i < other.fieldOptions.size();++i)
		{
			FieldOption otherOption = (FieldOption)other.fieldOptions.get(i);
			fieldOptions.add(otherOption.clone());
		}
	}

	public FieldOption getOption(int index)
	{
		// An index past the end returns null; the grid uses this for its trailing blank row.
		return (index < fieldOptions.size()) ? (FieldOption)fieldOptions.get(index) : null;
	}

	public void insertOption(int index, FieldOption option)
	{
		// An index at or past the end appends the option.
		if (index < fieldOptions.size())
			fieldOptions.add(index, option);
		else
			fieldOptions.add(option);
	}

	public void removeOption(int index)
	{
		if (index < fieldOptions.size())
			fieldOptions.remove(index);
	}

	public int getOptionCount()
	{
		return fieldOptions.size();
	}

	public ArrayList getFields()
	{
		ArrayList fields = new ArrayList(fieldOptions.size());

		for (int i = 0;i < fieldOptions.size();++i)
			fields.add(((FieldOption)fieldOptions.get(i)).getField());

		return fields;
	}
}
