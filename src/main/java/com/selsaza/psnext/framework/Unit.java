package com.selsaza.psnext.framework;

import com.selsaza.psnext.util.MutableInternalIdProvider;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * Interface to a unit.
 */
public interface Unit extends MutableInternalIdProvider
{
	/**
	 * Get the internal ID of the unit.
	 * @return Long
	 */
	long getInternalId();

	/**
	 * Set the internal ID of the unit.
	 * @param internalId the ID
	 */
	void setInternalId(long internalId);

	/**
	 * Get the label for the unit.
	 * @return String 
	 */
	String getLabel();

	/**
	 * Set the label for the unit.
	 * @param label the new label
	 */
	void setLabel(String label);

	/**
	 * Get the description for the unit.
	 * @return String 
	 */
	String getDescription();

	/**
	 * Set the description for the unit.
	 * @param description the new description
	 */
	void setDescription(String description);

	/**
	 * Get the value.
	 * @return double 
	 */
	double getBaseValue();

	/**
	 * Set the value.
	 * @param baseValue the new value
	 */
	void setBaseValue(double baseValue);

	/**
	 * Get the user's original text expression for the value.
	 * @return String 
	 */
	String getOriginalText();

	/**
	 * Set the user's original text expression for the value.
	 * @param text the new text
	 */
	void setOriginalText(String text);

	/**
	 * Placeholder unit that only carries an internal ID.
	 */
	public static class DummyUnit implements Unit, Externalizable
	{
		/** Serialization UID */
		public static final long serialVersionUID = 5040564253088484741L;
		/**
		 * Constructor.
		 */
		public DummyUnit()
		{
			// -1 marks an ID that is not yet assigned.
			this(-1L);
		}
		/**
		 * Constructor.
		 * @param id Long ID
		 */
		public DummyUnit(long id)
		{
			internalId = id;
		}
		/**
		 * Externalize.
		 * @param out ObjectOutput
		 * @throws IOException 
		 */
		public void writeExternal(ObjectOutput out) throws IOException
		{
			// A leading int is written before the ID; readExternal reads and discards it, so the
			// two methods must keep this order.
			out.writeInt(0);
			out.writeLong(internalId);
		}
		/**
		 * Externalize.
		 * @param in ObjectInput
		 * @throws IOException 
		 * @throws ClassNotFoundException 
		 */
		public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException
		{
			in.readInt();
			internalId = in.readLong();
		}
		/**
		 * Get the internal ID of the unit.
		 * @return Long
		 */
		public long getInternalId()
		{
			// Only the ID is stored; every other getter returns null or 0, and every setter,
			// including setInternalId, does nothing.
			return internalId;
		}
		/**
		 * Set the internal ID of the unit.
		 * @param id the ID
		 */
		public void setInternalId(long id)
		{
		}
		/**
		 * Get the label for the unit.
		 * @return String 
		 */
		@Override
		public String getLabel()
		{
			return null;
		}
		/**
		 * Set the label for the unit.
		 * @param n the new label
		 */
		@Override
		public void setLabel(String n)
		{
		}
		/**
		 * Get the description for the unit.
		 * @return String 
		 */
		@Override
		public String getDescription()
		{
			return null;
		}
		/**
		 * Set the description for the unit.
		 * @param n the new description
		 */
		@Override
		public void setDescription(String n)
		{
		}
		/**
		 * Get the value.
		 * @return double 
		 */
		@Override
		public double getBaseValue()
		{
			return 0;
		}
		/**
		 * Set the value.
		 * @param d the new value
		 */
		@Override
		public void setBaseValue(double d)
		{
		}
		/**
		 * Get the user's original text expression for the value.
		 * @return String 
		 */
		@Override
		public String getOriginalText()
		{
			return null;
		}
		/**
		 * Set the user's original text expression for the value.
		 * @param txt the new value
		 */
		@Override
		public void setOriginalText(String txt)
		{
		}
		/** Internal ID */
		private long internalId;
	}
}
