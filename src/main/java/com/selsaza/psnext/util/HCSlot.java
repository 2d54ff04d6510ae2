/*
 * A Slot that also carries a BasicHierarchicalCategory. Copying, cloning and copyFrom carry the
 * category reference along, and equals and accepts4 add a category check on top of the superclass
 * checks. Externalized form is an int marker, the superclass state, then the category, with an
 * Organization written as its serialized form, so readExternal and writeExternal must keep this
 * order. After reading, a resolve method swaps the category for the one the Sandbox holds under
 * the same internal id.
 */
package com.selsaza.psnext.util;

import com.selsaza.psnext.framework.BasicHierarchicalCategory;
import com.selsaza.psnext.framework.HierarchicalCategory;
import com.selsaza.psnext.framework.Organization;
import com.selsaza.psnext.framework.ReOrganization;
import com.selsaza.psnext.framework.Sandbox;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class HCSlot extends Slot
{
	public HCSlot()
	{
		super ();
	}
	public HCSlot(long start, long end, BasicHierarchicalCategory category)
	{
		super(start, end);
		setCategory(category);
	}

	/**
	 * The category reference is shared with the source slot, not rebuilt.
	 */
	public HCSlot (HCSlot from)
	{
		super (from);
		category = from.category;
	}

	public void setCategory (BasicHierarchicalCategory category)
	{
		this.category = category;
	}

	public BasicHierarchicalCategory getCategory ()
	{
		return category;
	}

	public Object clone ()
	{
		return new HCSlot (this);
	}

	/**
	 * The category is taken only from another HCSlot; for a plain Slot this slot keeps its current
	 * category.
	 */
	public void copyFrom (Slot from)
	{
		super.copyFrom (from);
		if (from instanceof HCSlot)
			category = ((HCSlot) from).category;
	}

	/**
	 * When either category is null, the result is simply whether both are null and super.equals is
	 * not consulted; otherwise the categories must be equal and super.equals decides.
	 */
	public boolean equals (Object o)
	{
		if (o instanceof HCSlot)
		{
			if (((HCSlot) o).category == null)
				return(category == null);

			if (category == null)
				return (((HCSlot) o).category == null);

			if (((HCSlot) o).category.equals (category))
				return super.equals (o);
		}

		return false;
	}

	public boolean sameAs (Slot o)
	{
		return super.sameAs (o);
	}

	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException
	{
		// Reads and discards the int that writeExternal writes as 0 ahead of the superclass
		// fields.
		in.readInt ();
		super.readExternal (in);

		category = (BasicHierarchicalCategory) in.readObject ();
	}

	public void writeExternal (ObjectOutput out) throws IOException
	{
		out.writeInt (0);
		super.writeExternal (out);

		out.writeObject (category instanceof Organization ? ((Organization)category).toSerializedForm() : category);
	}

	/**
	 * A ReOrganization referrer looks the id up among the sandbox's reorganizations; an
	 * Organization referrer uses findOrganization and, on a miss, falls back to getOrganization.
	 * Any other referrer, or a null category or referrer, leaves the category unchanged. Always
	 * returns true.
	 */
	public boolean resolveCategory (Sandbox sandbox, HierarchicalCategory referrer)
	{
		if (category != null && referrer != null && referrer instanceof ReOrganization)
		{
			category = sandbox.getReOrganizations().findCategory(category.getInternalId(), true);
		}
		else
		{
			if ((category != null && referrer != null && referrer instanceof Organization))
			{
				long id = category.getInternalId();
				if (sandbox != null)
					category = sandbox.findOrganization(id, false);

				if (category != null)
				{
					// Clip the slot end at the category's next slot start when it falls inside the slot
					long next = category.getNextSlotStart ();
					// Clipping happens only for a next start strictly inside the range: start 10,
					// end 50, next 30 sets end to 30, while next 50 or 10 changes nothing.
					if (next > getStart () && next < getEnd ())
						setEnd (next);
				}
				else
				{
					category = sandbox.getOrganization(id);
				}
			}
		}

		return true;
	}

	public boolean resolveBasicCategory (Sandbox sandbox, BasicHierarchicalCategory referrer)
	{
		if (category != null && referrer != null && referrer instanceof ReOrganization)
		{
			category = sandbox.getReOrganizations().findCategory(category.getInternalId(), true);
		}
		else
		{
			if ((category != null && referrer != null && referrer instanceof Organization))
			{
				// A DummyBHC is turned into a DummyOrganization with the same id so the category
				// is an organization before the id checks below.
				if (category instanceof BasicHierarchicalCategory.DummyBHC)
					category = new Organization.DummyOrganization(category.getInternalId());

				// The special ids -333333 and -1 are not reloaded
				if (category.getInternalId() != -333333L && category.getInternalId() != -1)
					category = sandbox.loadOrganization (category.getInternalId(), false);
			}
		}

		return true;
	}

	/**
	 * Checks to see, essentially, that <code>this.category</code> equals <code>slot.category</code>.
	 */
	public boolean accepts4 (Slot slot)
	{
		// A non-HCSlot never passes. Categories are matched by internal id, not equals, so two
		// distinct category objects with the same id are accepted.
		if (slot instanceof HCSlot)
		{
			if (!super.accepts4 (slot))
				return false;

			if (category == null)
				return (((HCSlot) slot).getCategory () == null);
			
			if (((HCSlot) slot).getCategory () == null)
				return (category == null);
			
			return (category.getInternalId () == ((HCSlot) slot).getCategory ().getInternalId ());
		}

		return false;
	}	

	private BasicHierarchicalCategory category = null;

	public static final long serialVersionUID = 1L;        	
}
