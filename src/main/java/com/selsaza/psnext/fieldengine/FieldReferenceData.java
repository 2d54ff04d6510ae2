/*
 * Wraps references to data providers as a field value: either an iterator over several providers
 * or a single provider, with neither meaning an empty reference. iterate gives one iterator view
 * for all three cases, and the comparison methods walk it and compare providers by identity.
 * Several methods reset and walk the stored iterator itself, so they share its position with every
 * other user of that iterator object, including copies.
 */
package com.selsaza.psnext.fieldengine;

import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.LinkedNodeList;
import com.selsaza.psnext.util.OneObjectExtIterator;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class FieldReferenceData extends FieldData
{
	static public final long serialVersionUID = 5534384280676565340L;

	private FieldDataProvider provider;
	private ExtIterator iterator;

	public FieldReferenceData ()
	{
		this((FieldSandbox) null, (FieldDataProvider) null, (ExtIterator) null);
	}

	public FieldReferenceData (FieldSandbox sandbox)
	{
		this(sandbox, (FieldDataProvider) null, (ExtIterator) null);
	}

	public FieldReferenceData (FieldSandbox sandbox, FieldDataProvider provider, ExtIterator iterator)
	{
		super(sandbox);
		this.provider = provider;
		this.iterator = iterator;
	}

	public FieldReferenceData (FieldReferenceData source)
	{
		super(source);
		this.provider = source.provider;
		// The copy shares the same iterator object, and therefore its position.
		this.iterator = source.iterator;
	}

	public ExtIterator getIterator()
	{
		return iterator;
	}

	/**
	 * Writes only the version and the parent state; the provider and the iterator are not written
	 * to the stream.
	 */
	public void writeExternal (ObjectOutput out) throws IOException
	{
		out.writeInt(0); // version
		super.writeExternal(out);
	}

	public void readExternal (ObjectInput in) throws IOException, ClassNotFoundException
	{
		int version = in.readInt();
		super.readExternal(in);
	}

	public int getTypeCode ()
	{
		return 11;
	}

	public String getText ()
	{
		return "reference";
	}

	public String format2 (FieldFormat format)
	{
		// Joins every provider's text with FieldListData.separator, resetting the shared iterator
		// first and leaving it at its end.
		if (iterator != null)
		{
			StringBuffer buf = new StringBuffer();
			iterator.reset();
			while (iterator.hasNext())
			{
				if (buf.length() > 0) buf.append(FieldListData.separator);
				buf.append(iterator.next().toString());
			}
			return buf.toString();
		}
		else if (provider != null)
		{
			return provider.toString();
		}
		else
		{
			return "reference";
		}
	}

	public Object clone ()
	{
		return new FieldReferenceData(this);
	}

	/**
	 * @return an iterator even if this is a scalar data
	 */
	public ExtIterator iterate()
	{
		if (iterator != null)
		{
			return iterator;
		}
		else if (provider != null)
		{
			return new OneObjectExtIterator(provider);
		}
		else
		{
			return new LinkedNodeList.EmptyListItr();
		}
	}

	private boolean containsProvider (FieldDataProvider provider)
	{
		// Membership is decided by provider identity, not by equals.
		ExtIterator it = iterate();
		it.reset();
		while (it.hasNext())
			if (((FieldDataProvider) it.next()) == provider)
				return true;

		return false;
	}

	public boolean isEqualTo (FieldSandbox sandbox, FieldData d)
	{
		if (d.getTypeCode() != 11) return false;

		ExtIterator mine = iterate();
		ExtIterator theirs = ((FieldReferenceData) d).iterate();
		// The same iterator object yields the same providers in the same order.
		if (mine == theirs) return true;
		// Otherwise both are walked in step: they are equal only with the same providers by
		// identity, in the same order, and in the same number.
		mine.reset();
		theirs.reset();
		while (mine.hasNext() && theirs.hasNext())
		{
			if (mine.next() != theirs.next()) return false;
		}
		return mine.hasNext() == theirs.hasNext();
	}

	public FieldBooleanData matches (FieldSandbox sandbox, FieldData d) throws FieldOperateException
	{
		// True when every provider of d is also in this reference; an empty d gives true.
		if (d.getTypeCode() != 11) throw new FieldOperateException();
		ExtIterator narrow = ((FieldReferenceData) d).iterate();
		boolean matches = true;
		narrow.reset();
		while (narrow.hasNext())
			if (!containsProvider((FieldDataProvider) narrow.next()))
			{
				matches = false;
				break;
			}

		return new FieldBooleanData(sandbox, matches);
	}

	public FieldBooleanData matchesAny (FieldSandbox sandbox, FieldData d) throws FieldOperateException
	{
		// True when at least one provider of d is also in this reference; an empty d gives false.
		if (d.getTypeCode() != 11) throw new FieldOperateException();
		ExtIterator narrow = ((FieldReferenceData) d).iterate();
		boolean matches = false;
		narrow.reset();
		while (narrow.hasNext())
			if (containsProvider((FieldDataProvider) narrow.next()))
			{
				matches = true;
				break;
			}

		return new FieldBooleanData(sandbox, matches);
	}

	public boolean isEditable ()
	{
		// Editable when the iterator is empty; with no iterator it is always editable, even when a
		// single provider is set.
		if (iterator != null)
		{
			iterator.reset();
			return !iterator.hasNext();
		}
		return true;
	}

}
