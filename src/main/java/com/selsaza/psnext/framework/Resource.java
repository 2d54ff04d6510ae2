package com.selsaza.psnext.framework;

import com.selsaza.psnext.projectplanner.Assignment;
import com.selsaza.psnext.resourcemgr.JobClassification;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.ExtListIterator;
import com.selsaza.psnext.util.InternalIdProvider;

/**
 * represents a resource.
 */
public interface Resource extends OrganizedPO, InternalIdProvider, ProjectHash.HashProvider {

   /**
    * Enables or disables this resource.
    */
   void setEnabled(boolean enabled);
   boolean isUseCalendar ();
   
   /**
    * Iterates over this resource's assignments.
    */
   ExtListIterator getAssignmentIterator();

   /**
	* Returns the available capacity of the resource between two calendar
	* times, both inclusive.
	*/
   double getCapacityBetween(long beginInclusive, long endInclusive);

   JobClassification getJobClassification();
   
   ExtIterator getRequestIterator();

   /**
	* Returns the load between two calendar times, both inclusive, using the
	* given data provider.
	*/
   double getLoadBetween(Assignment.DataProvider dp, long beginInclusive, long endInclusive) throws LoadInterruptedException;

   /**
    * Narrows the inherited return type to Organization.
    */
   @Override
   Organization getOrganization();
   
   WorkSchedule getWorkSchedule();

   
   boolean isDeleted();
   
   /**
	* indicates what type of resource this is.
	*/
   int getType ();
   
   /**
	* gets the object represented by this resource.
	*
	*/
   Object getValue ();
   
   TimeScale getTimeScale();

   /** The time scale the resource's work (effort) is counted in. */
   TimeScale getEffortTimeScale();

   /** The form of the resource written in place of it when serialized (a dummy holding its id). */
   Object getSerialForm();

   /** @return the number that identifies the resource outside the database (its external id) */
   long getResourceNumber();
   
   String getCode();
   
   /**
    * The number of units this resource provides.
    */
   double getUnits();
  
   boolean isOverallocated();

   
   /**
	* indicates if this is a generic resource or not.
	*/
   boolean isGeneric ();
   
   /**
    * Returns the hash for the given sandbox.
    */
   @Override
   ProjectHash getHash(Sandbox sb);

   /** The name shown for the resource. */
   String getDisplayName();

   /** The resource's units (slots of its capacity in units) over time. */
   ExtListIterator getUnitsIterator();

   /** The resource's capacity slots over time. */
   ExtListIterator capacityIterator();

   /** True when leveling must keep the resource's load within its capacity. */
   boolean isCapacityLimited();

   /** True when the resource takes part in leveling. */
   boolean isLevelable();

   /** Marks the resource as selected (or not) for the current leveling run. */
   void setLevelSelected(boolean levelSelected);

   /**
    * Brings the resource's data in for processing. A resource held whole in its sandbox has
    * nothing more to read; the soft-assignment stand-in refuses concrete processing.
    */
   default void load() {
   }

   /** True when the scheduler may place work on the resource: it is not deleted. */
   default boolean isSchedulable() {
      return !isDeleted();
   }

   /** True when the resource provides capacity: not deleted and with units to give. */
   default boolean isAvailable() {
      return !isDeleted() && getUnits() > 0;
   }

   /** True when the resource lies outside the organization tree (it has no organization). */
   default boolean isExternal() {
      return getOrganization() == null;
   }

   /** True when the resource stands for a collection of projects; a plain resource does not. */
   default boolean isProjectCollection() {
      return false;
   }

   /** Marks the resource as standing for a collection of projects (kept only by resources that can). */
   default void setProjectCollection(boolean value) {
   }

   /** True when the resource is a placeholder rather than a person or item: a generic resource. */
   default boolean isVirtual() {
      return isGeneric();
   }

   /** True when the resource is a real one that work can be assigned to (not a soft-assignment stand-in). */
   default boolean isConcrete() {
      return !isVirtual();
   }

   /** The resource's state code: its status as given by {@link #getType()} (2 = inactive). */
   default int getState() {
      return getType();
   }
}
