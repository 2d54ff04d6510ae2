package com.selsaza.psnext.framework;

import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.LinkedNodeList;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * Interface to a group of units.
 */
public interface UnitGroup 
{
	/**
	 * Get the unit list.
	 * @return LinkedNodeList
	 */
	LinkedNodeList getUnitList();

	/**
	 * Get the unit group's internal ID.
	 * @return Long
	 */
	long getInternalId();

	/**
	 * Set the unit group's internal ID.
	 * @param id the new ID
	 */
	void setInternalId(long id);
	/**
	 * Get the database state of the group.
	 * @return  db state
	 */
	int getDBstate();

	/**
	 * Get the label for a group.
	 * @return String 
	 */
	String getName();

	/**
	 * Set the label for a group.
	 * @param n the new label
	 */
	void setName(String n);

	/**
	 * Get the description for a group.
	 * @return String 
	 */
	String getDescription();

	/**
	 * Get the default name for a new item in the group.
	 * @return String 
	 */
	String getNewUnitName();

	/**
	 * Swap two units.
	 * @param u1 a unit
	 * @param u2 the other unit
	 */
	void swapUnits(Unit u1, Unit u2);

	/**
	 * Add a unit.
	 * @param u the unit to add
	 * @param insertBefore placement flag
	 */
	void addUnit(Unit u, boolean insertBefore);

	/**
	 * Remove a unit.
	 * @param u the unit to remove
	 */
	void removeUnit(Unit u);

	/**
	 * Iterate over the group's units.
	 * @return ExtIterator 
	 */
	ExtIterator unitIterator();

	/**
	 * Get the base unit.
	 * @return Unit
	 */
	Unit getBaseUnit();

	/**
	 * Get the unit with a given internal ID value.
	 * @param id the ID to look for
	 * @return Unit
	 */
	Unit getUnitById(long id);

	/**
	 * Get the unit at a given index.
	 * @param idx the index
	 * @return Unit
	 */
	Unit getUnitAt(int idx);

	/**
	 * Get number of units.
	 * @return int
	 */
	int getUnitCount();

	/**
	 * Find a unit by label.
	 * @param lbl the label to search for
	 * @return Unit
	 */
	Unit findUnit(String lbl);

	/**
	 * Set the parent group.
	 * @param p the parent
	 */
	void setParent(UnitGroup p);

	/**
	 * Get the index of a unit name.
	 * @param ex the name
	 * @param unitBase the unit provider
	 * @return int index
	 */
	int indexOfUnit(String ex, UnitProvider unitBase);

	/**
	 * Get the parent group.
	 * @return UnitGroup
	 */
	UnitGroup getParent();

	/**
	 * Interface for units and unit groups provider.
	 */
	public interface Provider 
	{
		/**
		 * Get the unit group.
		 */ 
		UnitGroup getUnitGroup();
	}


	/**
	 * Interface for mutable units and unit groups provider.
	 */
	public interface MutableProvider extends Provider
	{
		/**
		 * Set the unit group.
		 * @param ug the unit group
		 */ 
		void setUnitGroup(UnitGroup ug);
	}


	/**
	 * Interface for mutable units and unit groups provider.
	 */
	public interface MutableUnitProvider extends MutableProvider, UnitProvider
	{
		/**
		 * Binds the provider to a unit group and cost format by their ids; a provider that keeps
		 * the unit group itself (see setUnitGroup) and no cost format has nothing to record.
		 * @param unitGroupId the unit group id
		 * @param costFormatId the cost format id
		 */
		default void setIds(int unitGroupId, int costFormatId)
		{
		}
	}


	/**
	 * Placeholder unit group that only carries an internal ID.
	 */
	public static class DummyUnitGroup 
			implements UnitGroup, Externalizable
	{
		/** Serialization UID */
		public static final long serialVersionUID = -2102845986593953266L;
		/**
		 * Constructor for externalization.
		 */
		public DummyUnitGroup() 
		{
		}
		/**
		 * Constructor.
		 * @param internalId Long ID
		 */
		public DummyUnitGroup(long internalId) 
		{
			this.internalId = internalId;
		}
		/**
		 * Externalize.
		 * @param out ObjectOutput
		 * @throws IOException 
		 */
		public void writeExternal(ObjectOutput out) throws IOException
		{
			// This uses the same layout as DummyUnit: a discarded int, then the ID.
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
		 * Get the unit group's internal ID.
		 * @return Long
		 */
		public long getInternalId() 
		{
			return internalId;
		}
		/**
		 * Get the database state of the group.
		 * @return  db state
		 */
		public int getDBstate()
		{
			// Always reports database state 1, whatever the ID.
			return 1;
		}
		/**
		 * Get the unit list.
		 * @return LinkedNodeList
		 */
		@Override
		public LinkedNodeList getUnitList(){
			// Stands in only for its ID: the lists, iterator and units are all null, the count is
			// 0, and every mutator does nothing, so callers must not rely on contents.
			return null;
		}
		/**
		 * Set the unit group's internal ID.
		 * @param id the new ID
		 */
		public void setInternalId(long id) 
		{
		}
		/**
		 * Get the label for a group.
		 * @return String 
		 */
		public String getName() 
		{
			return null;
		}
		/**
		 * Set the label for a group.
		 * @param n the new label
		 */
		public void setName(String n)
		{
		}
		/**
		 * Get the description for a group.
		 * @return String 
		 */
		@Override
		public String getDescription() 
		{
			return null;
		}
		/**
		 * Get the default name for a new item in the group.
		 * @return String 
		 */
		@Override
		public String getNewUnitName()
		{
			return "";
		}
		/**
		 * Swap two units.
		 * @param u1 a unit
		 * @param u2 the other unit
		 */
		@Override
		public void swapUnits(Unit u1, Unit u2)
		{
		}
		/**
		 * Add a unit.
		 * @param u the unit to add
		 * @param before placement flag
		 */
		@Override
		public void addUnit(Unit u, boolean before)
		{
		}
		/**
		 * Remove a unit.
		 * @param u the unit to remove
		 */
		@Override
		public void removeUnit(Unit u)
		{
		}
		/**
		 * Iterate over the group's units.
		 * @return ExtIterator 
		 */
		@Override
		public ExtIterator unitIterator(){
			return null;
		}
		/**
		 * Get the base unit.
		 * @return Unit
		 */
		@Override
		public Unit getBaseUnit(){
			return null;
		}
		/**
		 * Get the unit with a given internal ID value.
		 * @param id the ID to look for
		 * @return Unit
		 */
		@Override
		public Unit getUnitById(long id){
			return null;
		}
		/**
		 * Get the unit at a given index.
		 * @param id the index
		 * @return Unit
		 */
		@Override
		public Unit getUnitAt(int id){
			return null;
		}
		/**
		 * Get number of units.
		 * @return int
		 */
		@Override
		public int getUnitCount(){
			return 0;
		}
		/**
		 * Find a unit by label.
		 * @param lbl the label to search for
		 * @return Unit
		 */
		@Override
		public Unit findUnit(String lbl){
			return null;
		}
		/**
		 * Set the parent group.
		 * @param p the parent
		 */
		@Override
		public void setParent(UnitGroup p){
			
		}
		/**
		 * Get the index of a unit name.
		 * @param ex the name
		 * @param unitBase the unit provider
		 * @return int index
		 */
		@Override
		public int indexOfUnit(String ex, UnitProvider unitBase){
			return 0;
		}
		/**
		 * Get the parent group.
		 * @return UnitGroup
		 */
		@Override
		public UnitGroup getParent(){
			return null;
		}

		/** Internal ID */
		private long internalId;
	}
}
