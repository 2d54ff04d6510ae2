/*
 * Represents the assignment of a Cost item to a task and exposes its data to the field engine. The
 * assignment stores the Cost and a Unit; rates, availability, organization and unit group come
 * from the Cost, while actual, remaining and baseline effort are slot lists inherited from
 * Assignment. Nested field classes cast the provider to NonLaborAssignment to read and write those
 * values for grids and XML import or export. writeExternal stores dummy Cost and Unit objects, so
 * relink must swap in the sandbox's objects after a project is opened. setCost records undo before
 * changing anything, and the undo edit restores cost and unit through static setters.
 */
package com.selsaza.psnext.projectplanner;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.costmgr.Cost;
import com.selsaza.psnext.fieldengine.DatedDoubleSlot;
import com.selsaza.psnext.fieldengine.DefaultField;
import com.selsaza.psnext.fieldengine.ExpressionField;
import com.selsaza.psnext.fieldengine.FDPHolder;
import com.selsaza.psnext.fieldengine.Field;
import com.selsaza.psnext.fieldengine.FieldContext;
import com.selsaza.psnext.fieldengine.FieldContextException;
import com.selsaza.psnext.fieldengine.FieldCostData;
import com.selsaza.psnext.fieldengine.FieldData;
import com.selsaza.psnext.fieldengine.FieldDataComparator;
import com.selsaza.psnext.fieldengine.FieldDataOperator;
import com.selsaza.psnext.fieldengine.FieldDataProvider;
import com.selsaza.psnext.fieldengine.FieldDataProviderProvider;
import com.selsaza.psnext.fieldengine.FieldDoubleData;
import com.selsaza.psnext.fieldengine.FieldFormat;
import com.selsaza.psnext.fieldengine.FieldGetDataException;
import com.selsaza.psnext.fieldengine.FieldListProvider;
import com.selsaza.psnext.fieldengine.FieldPutDataException;
import com.selsaza.psnext.fieldengine.FieldReferenceData;
import com.selsaza.psnext.fieldengine.FieldSandbox;
import com.selsaza.psnext.fieldengine.FieldSandboxUtilities;
import com.selsaza.psnext.fieldengine.FieldSecurityException;
import com.selsaza.psnext.fieldengine.FieldStringData;
import com.selsaza.psnext.fieldengine.FieldUnitData;
import com.selsaza.psnext.fieldengine.FieldUnitRateData;
import com.selsaza.psnext.fieldengine.IndirectField;
import com.selsaza.psnext.fieldengine.PermanentFieldDataProvider;
import com.selsaza.psnext.fieldengine.ReferenceField;
import com.selsaza.psnext.framework.FieldCellEditorContainer;
import com.selsaza.psnext.framework.FieldCellRendererContainer;
import com.selsaza.psnext.framework.GenericUnitGroup;
import com.selsaza.psnext.framework.Organization;
import com.selsaza.psnext.framework.PerformingOrgs;
import com.selsaza.psnext.framework.Resource;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.framework.StaticContainer;
import com.selsaza.psnext.framework.Unit;
import com.selsaza.psnext.framework.UnitGroup;
import com.selsaza.psnext.framework.UnitProvider;
import com.selsaza.psnext.framework.ValidateRequirements;
import com.selsaza.psnext.framework.WorkSchedule;
import com.selsaza.psnext.importexport.XMLFieldItem;
import com.selsaza.psnext.spreadsheet.FieldGrid;
import com.selsaza.psnext.spreadsheet.FieldGridCellEditorProvider;
import com.selsaza.psnext.spreadsheet.FieldGridCellRendererProvider;
import com.selsaza.psnext.spreadsheet.FieldGridDataModel;
import com.selsaza.psnext.spreadsheet.FieldGridTextRenderer;
import com.selsaza.psnext.spreadsheet.Grid;
import com.selsaza.psnext.spreadsheet.GridCellComboBoxEditor;
import com.selsaza.psnext.spreadsheet.GridCellComboBoxRenderer;
import com.selsaza.psnext.spreadsheet.GridCellEditor;
import com.selsaza.psnext.spreadsheet.GridCellEditorInfo;
import com.selsaza.psnext.spreadsheet.GridCellRenderer;
import com.selsaza.psnext.spreadsheet.GridCellWithButtonEditor;
import com.selsaza.psnext.spreadsheet.GridCellWithButtonRenderer;
import com.selsaza.psnext.spreadsheet.GridDataModel;
import com.selsaza.psnext.undo.ExtUndoManager;
import com.selsaza.psnext.util.CollectionExtIterator;
import com.selsaza.psnext.util.Criteria;
import com.selsaza.psnext.util.CriteriaExtIterator;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.ExtIteratorAdapter;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.IteratorListModel;
import com.selsaza.psnext.util.Log;
import com.selsaza.psnext.util.MessageDialog;
import com.selsaza.psnext.util.OneObjectExtIterator;
import com.selsaza.psnext.util.PermissionProvider;
import com.selsaza.psnext.util.SerialIterator;
import com.selsaza.psnext.util.Slot;
import com.selsaza.psnext.util.SlotIntersectionIterator;
import com.selsaza.psnext.util.Util;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.ResourceBundle;
import java.util.TreeSet;

/**
 * Assignment of a non-labor cost item to a task. It provides the
 * fields specific to the NonLaborAssignment.
 */
public class NonLaborAssignment extends Assignment
	implements PermanentFieldDataProvider, UnitGroup.Provider, UnitProvider {
	/**
	 * Localized strings used for field labels, error messages and toString; most nested fields
	 * pass it as their bundle.
	 */
	public static ResourceBundle resourceBundle = ExtResourceBundle.getBundle("projectplanner.NonLaborAssignment"); // NOI18N

    /**
     * Changing this value makes previously serialized assignments fail the standard serialization
     * version check.
     */
    public static final long serialVersionUID = 8941764170975370029L; 

    // create a Log instance for debugging
    private static Log log = Log.getLog(NonLaborAssignment.class);

    /**
     * XML element descriptors for import and export. Several are handed to the field constructors
     * below: resCodeItem to IdField, resourceNameItem to NameField, unitsItem to RateField,
     * actualWorkItem, remainingWorkItem and workItem to the actual, remaining and total unit
     * fields, availableUnitsItem to AvailUnitsField, allocatedPercentItem to AllocatedPercentField
     * and calendarUidItem to XMLCalendarUIDField.
     */
    public static XMLFieldItem resCodeItem = new XMLFieldItem("ResCode", true, false); //$NON-NLS-1$
    public static XMLFieldItem resourceNameItem = new XMLFieldItem("ResourceName", true, false); //$NON-NLS-1$
    public static XMLFieldItem unitsItem = new XMLFieldItem("Units"); //$NON-NLS-1$
    public static XMLFieldItem actualWorkItem = new XMLFieldItem("ActualWork"); //$NON-NLS-1$
    public static XMLFieldItem actualCostItem = new XMLFieldItem("ActualCost"); //$NON-NLS-1$
    public static XMLFieldItem remainingWorkItem = new XMLFieldItem("RemainingWork"); //$NON-NLS-1$
    public static XMLFieldItem remainingCostItem = new XMLFieldItem("RemainingCost"); //$NON-NLS-1$
    public static XMLFieldItem workItem = new XMLFieldItem("Work"); //$NON-NLS-1$
    public static XMLFieldItem costItem = new XMLFieldItem("Cost"); //$NON-NLS-1$
    public static XMLFieldItem baseUnitsItem = new XMLFieldItem("BaseUnits"); //$NON-NLS-1$
    public static XMLFieldItem baseCostItem = new XMLFieldItem("BaseCost"); //$NON-NLS-1$
    public static XMLFieldItem remainingDelayItem = new XMLFieldItem("RemainingDelay"); //$NON-NLS-1$
    public static XMLFieldItem startItem = new XMLFieldItem("Start", true, false); //$NON-NLS-1$
    public static XMLFieldItem remainingStartItem = new XMLFieldItem("RemainingStart", true, false); //$NON-NLS-1$
    public static XMLFieldItem finishItem = new XMLFieldItem("Finish"); //$NON-NLS-1$
    public static XMLFieldItem baseStartItem = new XMLFieldItem("BaseStart"); //$NON-NLS-1$
    public static XMLFieldItem baseFinishItem = new XMLFieldItem("BaseFinish"); //$NON-NLS-1$
    public static XMLFieldItem taskItem = new XMLFieldItem("Task"); //$NON-NLS-1$
    public static XMLFieldItem remainingDurationItem = new XMLFieldItem("RemainingDuration"); //$NON-NLS-1$
    public static XMLFieldItem distributionTypeItem = new XMLFieldItem("DistributionType"); //$NON-NLS-1$
    public static XMLFieldItem allowNonUniformItem = new XMLFieldItem("AllowNonUniform"); //$NON-NLS-1$
    public static XMLFieldItem availableUnitsItem = new XMLFieldItem("AvailableUnits", true, false); //$NON-NLS-1$
    public static XMLFieldItem allocatedPercentItem = new XMLFieldItem("AllocatedPercent", FieldDoubleData.percentFormat); //$NON-NLS-1$
    public static XMLFieldItem calendarUidItem = new XMLFieldItem("CalendarUID"); //$NON-NLS-1$

    /**
     * The earned-value items are built with the same percent format as allocatedPercentItem, not
     * the default used by the single-argument items.
     */
    public static XMLFieldItem acwpItem = new XMLFieldItem("ACWP", FieldDoubleData.percentFormat); //$NON-NLS-1$
    public static XMLFieldItem bcwpItem = new XMLFieldItem("BCWP", FieldDoubleData.percentFormat); //$NON-NLS-1$
    public static XMLFieldItem bcwsItem = new XMLFieldItem("BCWS", FieldDoubleData.percentFormat); //$NON-NLS-1$

    /**
     * The assigned cost item. It is null until setCost or deserialization, and after readExternal
     * it is a dummy until relink replaces it with the pooled Cost. Most getters fall back to
     * neutral values (0, null, the default organization, a new GenericUnitGroup) when it is null.
     */
    private Cost cost = null;  // pointer to Cost resource
    /**
     * Unit in which this assignment's amounts are expressed. setCost replaces it with the cost's
     * unit when the unit group changes, and the unit fields' storeData overwrite it with the unit
     * of the entered value.
     */
    private Unit unit = null;

    /**
        Default constructor for Externalizable
    */
    public NonLaborAssignment() {
        // Leaves cost null and skips default values, so readExternal can fill the object
        // afterwards.
        this((Sandbox) null, (Task) null, (Cost) null);
    }

    /**
        Constructor for the assignment.

        @param sandbox  the sandbox
        @param parent   The Task this assignment belongs to
        @param resource The Resource assigned to the task
    */
    public NonLaborAssignment(Sandbox sandbox, Task parent, Cost resource) {
        super(parent);
        if (resource!=null) {
            setCost(resource);
            // The work time scale is copied from the cost at construction (and by relink for a
            // loaded assignment). Later calls to setCost do not update it.
            setWorkTimeScale(resource.getWorkTimeScale());
        }
        // Default field values are applied only when a sandbox is given and the program runs
        // interactively; otherwise the assignment keeps the superclass's initial values.
        if (sandbox != null) {
            if (Util.isInteractive()) {
                FieldSandboxUtilities.applyDefaultValues(sandbox, this);
            }
        }
    }

    /**
        copy constructor
    */
    public NonLaborAssignment(NonLaborAssignment olda) {
        // The Cost and Unit references are shared, not copied, so both assignments point to the
        // same objects.
        super(olda);
        cost = olda.cost;
        unit = olda.unit;
    }

    /**
        clones this assignment
        
        @return the cloned non labor assignment
    */
    @Override
    public java.lang.Object clone() {
        // Goes through the copy constructor, so the clone shares cost and unit with this
        // assignment and neither calls setCost nor records undo.
        return new NonLaborAssignment(this);
    }
    
    /**
    	This method obtains the assignment string representation.
    	
    	@return A name information of this assignment.
    */
    @Override
    public String toString() {
    	// Returns the same localized label for every non-labor assignment, whichever cost is
    	// assigned.
    	return resourceBundle.getString("CostItemName"); //$NON-NLS-1$
    }

	/**
		See {@link Externalizable#writeExternal (ObjectOutput)}.
	*/
	@Override
	public void writeExternal(ObjectOutput out) throws IOException {
        // Stream format version. readExternal expects this int first and reads a trailing
        // fixed-cost double only for version 0, so any layout change needs a new version and a
        // matching branch there.
        out.writeInt(1);
		// Superclass data must sit between the version and the cost and unit objects, matching the
		// read order.
		super.writeExternal(out);
        if (cost!=null) {
            // Only a dummy of the cost is written, not the live object. relink later swaps
            // it for the sandbox's Cost with the same internal ID.
            out.writeObject(cost.createDummy());
        }
        else {
            // Writes null when no cost is assigned, so the stream always holds exactly two objects
            // after the superclass data.
            out.writeObject(cost);
        }
        if (unit!=null) {
            // The unit is written as a DummyUnit that carries only its internal ID. relink
            // resolves it against the unit group once the cost is bound.
            out.writeObject(new Unit.DummyUnit(unit.getInternalId()));
        }
        else {
            out.writeObject(unit);
        }
	}

	/**
		See {@link Externalizable#readExternal (ObjectInput)}.
	*/
	@Override
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        // Reads in exactly the order writeExternal wrote: version, superclass state, cost, unit.
        int version = in.readInt();
		super.readExternal(in);
		// Both objects are the dummies written by writeExternal, or null; they are not the
		// sandbox's objects until relink runs.
		cost = (Cost) in.readObject();
		unit = (Unit) in.readObject();
        // Version 0 streams carry the fixed cost as a trailing double, while version 1 writes no
        // separate value. If actuals is not an AbsoluteDateSlotList the double is still read,
        // keeping the stream position correct, but then dropped.
        if (version==0) {
            double fixedCost = in.readDouble();
            if (super.actuals instanceof AbsoluteDateSlotList) {
                ((AbsoluteDateSlotList) super.actuals).fixedCost = fixedCost;
            }
        }
	}

    /**
        @return the field provider ID
    */
    @Override
    public int getFieldDataProviderId() {
        // Provider type key. Most field constructors in this class pass the same value as their
        // first argument; FixedCostField receives its value from its caller instead.
        return 12;
    }

    /**
        Get the second key value to uniquely identify the field provider object.
        
        @return second key
    */
    @Override
    public long getSecondKey() {
        // Two assignments of the same cost produce the same key; without a cost the assignment's
        // flags are used instead.
        if (cost!=null) {
            return cost.getInternalId();
        }
        else {
            return getFlags();
        }
    }

    /**
        @return this assignment's internal ID
    */
    @Override
    public long getInternalId() {
        // Always -1; getResourceId and getSecondKey use the cost's id rather than this value.
        return -1;
    }

    /**
        This method is needed for registration
        
        @param fs field sandbox
        @return the non labor assignment FieldListProvider object. 
    */
    @Override
    public FieldListProvider getFieldListProvider(FieldSandbox fs) {
        // Casts to Sandbox, so a FieldSandbox of any other type throws ClassCastException.
        return ((Sandbox) fs).getNonLaborFieldList();
    }

    /**
        This method returns an iterator over the assignment's cost rate information.

        @return ExtIterator over the rate slots. It returns null if the assignment
                            has no cost.
    */
    @Override
    public ExtIterator getRateIterator () 
    {
        if (cost!=null) {
            // Rates belong to the cost item, so every assignment of the same cost sees the same
            // rate slots.
            return cost.getRateIterator ();
        }
        else {
            return null;
        }
    }

    /**
        @return the internal id of the assigned cost item (0 without one)
    */
    @Override
    public long getResourceId() {
        return cost != null ? cost.getInternalID() : 0L;
    }

    /** The cost item's id, which identifies the assignment within its task (same as getResourceId). */
    public long getAssignmentId() {
        return getResourceId();
    }

    /**
        This method returns the resource units calculated given the time.

        @param pointOfTime Date for which the units are calculated.
        @return double resource units.
    */
    @Override
    public double getRateAt (long pointOfTime) 
    {
        if (cost!=null) {
            // The value is the cost item's availability at that instant, not anything stored in
            // this assignment's own slots.
            return cost.availAt (pointOfTime);
        }
        else {
            return 0.0;
        }
    }

    /** a unit of the work costs the cost item's rate cost on that date */
    @Override
    protected double costRateAt(long date) {
        return cost != null ? cost.rateAt(date) : 0.0;
    }

	@Override
	public UnitGroup getUnitGroup() {
        if (cost!=null) {
            return cost.getUnitGroup();
        }
        else {
            // A new GenericUnitGroup is created on each call without a cost, so results of
            // separate calls are never the same object.
            return new GenericUnitGroup();
        }
    }

	/**
	    @return The units of the assignment
	*/
    @Override
    public Unit getUnit() {
        return unit;
    }

	/**
		Sets the assignment units
	*/
    @Override
    public void setUnit(Unit _unit) {
        // Plain assignment with no undo record and no change notification; the fields' storeData
        // methods call fireDataChanged themselves afterwards.
        unit = _unit;
    }

    /**
        validate resource requirements after an open of its parent project
    
        @param sandbox                  The sandbox
        @param validateRequirements     The processor object
    */
	@Override
	public void collectRequirements(Sandbox sandbox, ValidateRequirements validateRequirements) {
        // Superclass requirements are collected first; this only adds the cost id when the
        // sandbox's cost pool does not contain it.
        super.collectRequirements(sandbox, validateRequirements);
        if (cost != null) {
        	Cost tmpObj = sandbox.getCostPool().findCost( cost.getInternalID() );
        
        	if (tmpObj == null) //Resource not found
        	{
        		// Store Resource id for later processing.
        		validateRequirements.addIdThree( cost.getInternalID() );
        	}
        }
    }

    /**
        Perform soft references checking and validation during an open
        method in the parent project.
    
        @param sandbox  		The DB sandbox
        @param validator 		An object that keeps the current fix status.
        @return True if all references are entirely resolved.
     */
    @Override
    public boolean relink(Sandbox sandbox, SoftAssignmentStatus validator) {
        // Returns false, leaving the dummy cost and unit in place and skipping the user data
        // refresh, when updateForSandbox fails or the cost id is missing from the pool.
        boolean ret = false;
        if (updateForSandbox(sandbox, false)) {
        	if (cost != null) //resolve Cost reference
        	{
	        	Cost tmpObj = sandbox.getCostPool().findCost( cost.getInternalID() );
	        	
	        	if (tmpObj == null) { //Resource not found
	        		log.debug("Cannot validate the Cost reference. ID:" + cost.getInternalID()); //$NON-NLS-1$
	        		return ret;
	        	}
	        
                // Replaces the deserialized dummy with the pooled Cost. Because the objects
                // differ, setCost records undo and may reset unit and fixed cost when the unit
                // group or ID differs. The work time scale, which the stream does not carry, is
                // the cost's, as the constructor takes it.
                setCost(tmpObj);
                setWorkTimeScale(tmpObj.getWorkTimeScale());
        	}

            // Unit resolution runs after the cost is replaced, so getUnitGroup is the pooled
            // cost's group. An unknown unit id falls back to the cost's default unit, or to the
            // base unit of a new generic group when there is no cost.
            if (unit!=null) {
                Unit sandboxUnit = getUnitGroup().getUnitById(unit.getInternalId());
                if (sandboxUnit == null) {
                    if (cost!=null) {
                        sandboxUnit = cost.getUnit();
                    }
                    else {
                        sandboxUnit = getUnitGroup().getBaseUnit();
                    }
                }
                setUnit(sandboxUnit);
            }
            // User data is refreshed only on the success path, after cost and unit are resolved.
            getUserDataBlock().refresh(sandbox, this);
            ret = true;
        }
        return ret;
    }
    
    @Override
    public java.lang.Object getOwner() {
        if (cost != null) {
            return cost;
        }
        return null;
    }
    
	/**
	    Method from the Assignment superclass that retrieves the
	    resource object the assignment is linked to.
	
	    @return the resource assigned.
	*/
	@Override
	public Resource getResource() {
		// The Cost is returned as a Resource, so callers of the Assignment API see the cost item
		// as the assigned resource; CostItemReferenceField reads it this way.
		return cost;
	}

    public Cost getCost() {
        return cost;
    }

	/**
	    This method returns the organization of the assignment's cost,
	    or the default organization when there is no cost.

	    @see com.selsaza.psnext.projectplanner.Assignment#getOrganization()
	*/
	@Override
	public Organization getOrganization () {
        if (cost!=null) {
            return cost.getOrganization();
        }
        else {
    		return getDefaultOrganization();
        }
    }

    @Override
    public FieldCostData getCostData() {
        // This assumes actuals is an AbsoluteDateSlotList. Any other list type throws
        // ClassCastException here and in setCostData.
        return ((AbsoluteDateSlotList) super.actuals).getCostData();
    }

    /**
     * Fixed cost is anchored at one instant: the start of the actuals when any exist, otherwise
     * the start of the remaining slots. Moving actual or remaining work therefore moves the date
     * on which the whole fixed cost falls.
     */
    private long getCostStart() {
        if (super.actuals.isEmpty2()) {
            return super.remaining.getStart();
        }
        else {
            return ((AbsoluteDateSlotList) super.actuals).getStart();
        }
    }

    /**
     * Returns the whole fixed cost when the anchor instant lies in [start, end), otherwise an
     * empty FieldCostData. Example: anchor 1000 with slot [500, 1500) gives the full cost, while
     * [1000, 1000) or [1500, 2000) give an empty one, so adjacent half-open slots covering the
     * anchor count the cost exactly once.
     */
    private FieldCostData getCostIn(long start, long end) {
        long costStart = getCostStart();
        if (costStart >= start && costStart < end) {
            return getCostData();
        }
        else {
            return new FieldCostData();
        }
    }

    /**
     * Stores the fixed cost in the actuals list, which must be an AbsoluteDateSlotList, and
     * recalculates the project's costs at once when the assignment belongs to a project. It
     * records no undo itself.
     */
    public void setCostData(FieldCostData newCost) {
        ((AbsoluteDateSlotList) super.actuals).setFixedCost(newCost);
	    Project proj = getProject();
	    if (proj!=null) {
	        proj.recalculateCosts();
	    }
    }
    
    /**
     * Does nothing when the same object is passed again. Otherwise undo is recorded first so the
     * edit captures the old cost and unit. The unit is reset only when there was no cost or the
     * unit group object changes, and the fixed cost only when there was no cost or the id changes;
     * passing null keeps both. The field is assigned last, so setCostData and the cache
     * invalidation run while getCost still returns the old value.
     */
    public void setCost(Cost newCost) {
        if (cost!=newCost) {
            recordUndo();
            if (newCost!=null) {
                if (cost==null || newCost.getUnitGroup()!=cost.getUnitGroup()) {
                    setUnit(newCost.getUnit());
                }
                if (cost==null || newCost.getInternalId()!=cost.getInternalId()) {
                    setCostData(newCost.getFixedCostData());
                }
            }
    	    Task task = getTask();
    	    if (task != null) {
    		    Project proj = task.getProject();
    		    if (proj != null) {
    	            // Two hashMinder entries of the project depend on the assigned cost and are
    	            // invalidated here; this step is skipped when the assignment has no task or
    	            // project.
    	            proj.hashMinder.invalidate(11);
    	            proj.hashMinder.invalidate(7);
    		    }
    	    }
            cost = newCost;
            // Notification comes after the field update, so listeners see the new cost.
            notifyTaskChanged();
        }
    }

    @Override
    public boolean isActualWritable(Slot slot, FieldContext context) {
        // When the project does not report the field editable in this context, the option checks
        // are skipped and the superclass's answer stands.
        if (super.isActualWritable(slot,context)) {
            if (getTask().getProject().isFieldEditable(context)) {
                // Reads the current Client's options; when actual effort is distributed over dates
                // every slot the superclass allows stays writable.
                AssignmentOptions opts = Client.getCurrent().getAssignmentOptions();
        		// When actual effort is not distributed over dates, only the lump total (slot null) is
        		// writable, and only when lump entry is enabled. Dated slots are then read-only.
        		if (!opts.getDistributeActEffort()) {
                    return slot==null && opts.getLumpActEffortEnabled();
                }
            }
            return true;
        }
        else {
            return false;
        }
    }
    
    /**
     * Reads actual, overtime and remaining work.
     */
    public boolean hasDataBetween(long start, long end) {
        // Any one of the three kinds of work is enough; the remaining check builds a new
        // RemainingDataProvider on every call.
        return hasActualWork(start, end) || hasOvertimeWork(start, end)
            || new RemainingDataProvider().hasData(this, start, end);
    }

   /**
       This method return the total units allocated to this
       assignment resource.
   
       @return  The total units allocated.
   */
    public double getTotalAllocated() {
        // Sums availability over the time the assignment occupies: each overlap of the cost's
        // availability slots with an actual or remaining slot adds its working milliseconds under
        // the resolved work schedule times the availability value of that slot. Example: an
        // overlap covering one 8-hour working day at availability 2.0 adds 28,800,000 × 2.0 =
        // 57,600,000. Returns 0 without a cost.
        double total=0.0;
        if (cost!=null) {
            ExtIterator[] iterators;
            Slot slot;
                
            // START - actual slots
            iterators = new ExtIterator[] {cost.getAvailabilityIterator(), super.actuals.iterator()};
            ExtIterator intersectsIter =
                new SlotIntersectionIterator(iterators);
            intersectsIter.reset();
            while (intersectsIter.hasNext()) {
                slot = (Slot)intersectsIter.current();
                total += resolveWorkSchedule().workMillisBetweenDefault(slot.getStart(), slot.getEnd()) *
                    ((DatedDoubleSlot) iterators[0].current()).getValue();
                intersectsIter.next();
            }
            // END - actual slots
                    
            // START - remaining slots
            iterators = new ExtIterator[] {cost.getAvailabilityIterator(), super.remaining.iterator()};
            intersectsIter =
                new SlotIntersectionIterator(iterators);
            intersectsIter.reset();
            while (intersectsIter.hasNext()) {
                slot = (Slot)intersectsIter.current();
                total += resolveWorkSchedule().workMillisBetweenDefault(slot.getStart(), slot.getEnd()) *
                    ((DatedDoubleSlot) iterators[0].current()).getValue();
                intersectsIter.next();
            }
            // END - remaining slots
        }
        return total;
    }

   /**
       This method returns the total units allocated to this
       assignment in the interval specified.
   
       @param startFrom    the start of the interval to calculate
       @param finishAt     the end of the interval to calculate
   
       @return             The total units allocated.
   */
    public double getAllocatedBetween(long startFrom, long finishAt) {
        // Same computation as getTotalAllocated, with a third iterator holding one Slot(startFrom,
        // finishAt) so each overlap is clipped to that window. Example: availability 1.5 with
        // remaining slots covering a window of one 8-hour working day gives 28,800,000 × 1.5 =
        // 43,200,000.
        double total=0.0;
        if (cost!=null) {
            ExtIterator[] iterators;
            Slot slot;
                
            // START - actual slots
            iterators = new ExtIterator[] {cost.getAvailabilityIterator(), super.actuals.iterator(), new OneObjectExtIterator(new Slot(startFrom, finishAt))};
            ExtIterator intersectsIter =
                new SlotIntersectionIterator(iterators);
            intersectsIter.reset();
            while (intersectsIter.hasNext()) {
                slot = (Slot) intersectsIter.current();
                total += resolveWorkSchedule().workMillisBetweenDefault(slot.getStart(), slot.getEnd()) *
                         ((DatedDoubleSlot) iterators[0].current()).getValue();
                intersectsIter.next();
            }
            // END - actual slots
                    
            // START - remaining slots
            iterators = new ExtIterator[] {cost.getAvailabilityIterator(), super.remaining.iterator(), new OneObjectExtIterator(new Slot(startFrom, finishAt))};
            intersectsIter =
                new SlotIntersectionIterator(iterators);
            intersectsIter.reset();
            while (intersectsIter.hasNext()) {
                slot = (Slot) intersectsIter.current();
                total += resolveWorkSchedule().workMillisBetweenDefault(slot.getStart(), slot.getEnd()) *
                    ((DatedDoubleSlot) iterators[0].current()).getValue();
                intersectsIter.next();
            }
            // END - remaining slots
        }
        return total;
    }

    /**
     * Adds an edit only while an undo manager is active and has an open sequence; outside that the
     * change cannot be undone. The edit snapshots cost and unit when it is built, so this must run
     * before either changes.
     */
    public void recordUndo () {
        if( ExtUndoManager.getActiveManager() != null &&
                ExtUndoManager.getActiveManager().isSequenceActive() ) {
            ExtUndoManager.getActiveManager().addEdit(
                new UndoNonLaborAsgnEdit() );
        }
    }
    
    /**
     * Orders by task id first. Within one task and against another NonLaborAssignment, the task's
     * assignment list decides: whichever of the two appears first sorts first. The cost-id
     * difference is used only when neither object is found in that list, and against other
     * assignment types in the same task the result is -1. Distinct objects never compare as 0.
     */
    @Override
    public int compareAssignment(Assignment otherMember) {
    	if (this==otherMember) {
    		return 0;
    	}
    	// Different tasks are ordered by their task IDs.
    	long diff = getTask().getInternalId()-otherMember.getTask().getInternalId();
    	if (diff==0) {
    		if (otherMember instanceof NonLaborAssignment) {
    			Cost otherRes = ((NonLaborAssignment)otherMember).getCost();
    			Cost thisRes = getCost();
    			if (thisRes!=null && otherRes!=null) {
    				diff = thisRes.getInternalId()-otherRes.getInternalId();
    			}
                ExtIterator iter = getTask().assignmentIterator();
                iter.reset();
                while (iter.hasNext()) {
                    Assignment asgn = (Assignment) iter.next();
                    if (asgn==otherMember) {
                        return 1;
                    }
                    else if (asgn==this) {
                        return -1;
                    }
                }
    		}
            return diff>0 ? 1 : -1;
    	}
    	else {
    		return diff>0 ? 1 : -1;
    	}
    }

    /**
     * Summary-only projects use the assignment itself as provider; otherwise a
     * NonLaborAssignmentHolder wraps it together with the sandbox.
     */
    @Override
    public FieldDataProviderProvider getFDPHolder(Sandbox sandbox)
    {
        if (getProject().isSummaryOnly())
        {
            return this;
        }
        else
        {
            return new FDPHolder.NonLaborAssignmentHolder(sandbox,this);
        }
    }

    @Override
    public FieldDataProvider getFieldDataProvider() {
        return this;
    }

    /**
     * These static accessors read and write the fields directly, without setCost's undo recording,
     * unit and fixed-cost resets, cache invalidation or notification. UndoNonLaborAsgnEdit uses
     * them so that restoring state creates no further undo edit.
     */
    public static Cost getCost(NonLaborAssignment ind) {
        return ind.cost;
    }

    public static Unit getUnit(NonLaborAssignment ind) {
        return ind.unit;
    }

    public static Cost setCost(NonLaborAssignment ind, Cost newCost) {
        ind.cost = newCost;
        return newCost;
    }

    public static Unit setUnit(NonLaborAssignment ind, Unit newUnit) {
        ind.unit = newUnit;
        return newUnit;
    }

    /**
     * Static bridges that let the nested field classes reach the private fixed-cost anchor
     * helpers.
     */
    public static FieldCostData getCostAt(NonLaborAssignment ind, long start, long end) {
        return ind.getCostIn(start, end);
    }
    
    public static long getCostStart(NonLaborAssignment ind) {
        return ind.getCostStart();
    }

    /**
     * Undo edit for cost and unit, bound to the assignment that created it. The constructor stores
     * the current values and swap exchanges them with the live ones, so each undo or redo leaves
     * the other state saved for the reverse step.
     */
    class UndoNonLaborAsgnEdit extends UndoAssignmentEdit {
        public Cost savedCost;
        public Unit savedUnit;
        
        public UndoNonLaborAsgnEdit () {
            super ("NonLaborAssignment edit data");
            savedCost = getCost(NonLaborAssignment.this);
            savedUnit = getUnit(NonLaborAssignment.this);
        }
        
        private void swap() {
            // Example: built while the cost is A, then setCost(B) runs; undo puts A back and saves
            // B, and redo puts B back and saves A.
            Cost oldCost = getCost(NonLaborAssignment.this);
            setCost(NonLaborAssignment.this, savedCost);
            savedCost = oldCost;

            Unit oldUnit = getUnit(NonLaborAssignment.this);
            setUnit(NonLaborAssignment.this, savedUnit);
            savedUnit = oldUnit;
        }
        
        @Override
        public void undo() {
            // Superclass state is restored before cost and unit are swapped.
            super.undo();
            swap();
        }
        @Override
        public void redo() {
            super.redo();
            swap();
        }
    }

    
    /**
     * Base for fields that show amounts in the assignment's unit. Reading is delegated to a
     * DataProvider that chooses which effort is shown; the remaining, actual, total, baseline and
     * work-performed fields set it in their constructors. Values are summed when aggregated.
     */
    static class UnitDataField extends DefaultField {
        public static final long serialVersionUID = 6674903827262600553L; 

        private DataProvider dataProvider;

        public UnitDataField() {
        }
        public UnitDataField(Sandbox sandbox, int id, int kind, ResourceBundle bundle, String key) {
            super(12, id, kind, bundle, key,
                new FieldUnitData(sandbox),
                FieldDataOperator.getSumOperator());
        }
        public UnitDataField(Sandbox sandbox, int id, int kind, ResourceBundle bundle, String key, XMLFieldItem fieldItem) {
            super(12, id, kind, bundle, key, fieldItem,
                new FieldUnitData(sandbox),
                FieldDataOperator.getSumOperator());
        }
        public void setDataProvider(DataProvider provider) {
            dataProvider = provider;
        }
        @Override
        public void beforePut(FieldSandbox fs, FieldDataProvider fdp, FieldFormat format, FieldData data) {
            // Before a value is stored, the incoming data is given the assignment's current unit
            // and unit group, so the input is handled in those terms; a null provider leaves it
            // unchanged.
            NonLaborAssignment asgn = (NonLaborAssignment) fdp;
            if (asgn!=null) {
                ((FieldUnitData) data).setUnit(asgn.getUnit());
                ((FieldUnitData) data).setUnitGroup(asgn.getUnitGroup());
            }
        }
        @Override
        public FieldData fetchData(FieldSandbox fs, FieldDataProvider fdp, Slot slot) {
            NonLaborAssignment asgn = (NonLaborAssignment) fdp;
            double units;
            // A null slot asks for the whole-assignment total; a slot restricts the effort to its
            // start and end.
            if (slot==null) {
                units = dataProvider.getEffort(asgn);
            }
            else {
                units = dataProvider.getEffort(asgn, slot.getStart(), slot.getEnd());
            }
            return new FieldUnitData(fs, units, asgn.getUnitGroup(), asgn.getUnit());
        }
        @Override
        public Slot getSlot(FieldSandbox fs, FieldDataProvider fdp) {
            return dataProvider.getRange((Assignment) fdp);
        }
        @Override
        public boolean canRead(FieldSandbox fs, FieldDataProvider fdp, Slot slot) {
            return dataProvider.hasData((Assignment) fdp, slot.getStart(), slot.getEnd());
        }
        @Override
        public int getRangeKind() {
            return 1;
        }
    }

    /**
     * Base for rate fields. Besides unit and group, beforePut applies the assignment's work time
     * scale, which the constructor and relink copy from the cost. Aggregation uses the parent
     * operator.
     */
    static abstract class RateDataField extends DefaultField {
        public static final long serialVersionUID = -4158639583489935215L; 

        public RateDataField() {
        }
        public RateDataField(Sandbox sandbox, int id, int kind, ResourceBundle bundle, String key, XMLFieldItem fieldItem) {
            super(12, id, kind, bundle, key, fieldItem,
                new FieldUnitRateData(sandbox),
                FieldDataOperator.getParentOperator());
        }

        @Override
        public void beforePut(FieldSandbox fs, FieldDataProvider fdp, FieldFormat format, FieldData data) {
            NonLaborAssignment asgn = (NonLaborAssignment) fdp;
            if (asgn!=null) {
                ((FieldUnitRateData) data).setUnit(asgn.getUnit());
                ((FieldUnitRateData) data).setUnitGroup(asgn.getUnitGroup());
                ((FieldUnitRateData) data).setTimeScale(asgn.getWorkTimeScale());
            }
        }
    }

    /**
     * Editable rate per work time scale; writable only for work-schedulable tasks and never
     * without a provider.
     */
    protected static class RateField extends RateDataField {
        public static final long serialVersionUID = 2859124415915943950L; 

        public RateField() {
        }
        public RateField(Sandbox sandbox) {
            super(sandbox, 1, 1, resourceBundle, "RateFld", unitsItem);
        }
        @Override
        public boolean isWritable(FieldSandbox fs, FieldDataProvider fdp, Slot slot, FieldContext fc) {
            if (!super.isWritable(fs, fdp, slot, fc)) {
                return false;
            }
            if (fdp!=null) {
                return ((Assignment) fdp).getTask().isWorkSchedulable();
            }
            else {
                return false;
            }
        }
        @Override
        public void storeData(FieldSandbox fs, FieldDataProvider fdp, FieldData data, Slot slot, FieldContext context) throws FieldPutDataException {
            NonLaborAssignment asgn = (NonLaborAssignment) fdp;
            // Rate and unit are stored together from the entered value; project costs are then
            // invalidated rather than recalculated, and listeners notified.
            asgn.setRate(((FieldUnitRateData) data).getRate());
            asgn.setUnit(((FieldUnitRateData) data).getUnit());
            asgn.getTask().getProject().invalidateCosts();
            asgn.fireDataChanged();
        }
        @Override
        public FieldData fetchData(FieldSandbox fs, FieldDataProvider fdp, Slot slot) {
            NonLaborAssignment asgn = (NonLaborAssignment) fdp;
            return new FieldUnitRateData(fs, asgn.getRate(), asgn.getUnitGroup(), asgn.getUnit(), asgn.getWorkTimeScale());
        }
    }


    /**
     * Reference to the assigned cost item; getReference returns getResource(), which for this
     * class is the Cost. Candidates come from the sandbox's cost list, or there are none when the
     * sandbox is not a Sandbox.
     */
    protected static class CostItemReferenceField extends ReferenceField {
        public static final long serialVersionUID = 8652865990428111860L; 

        public CostItemReferenceField() {
        }
        public CostItemReferenceField(Sandbox sandbox) {
            super(12, 
                  71,
                  16, resourceBundle, "CostItemFld",
                  new FieldReferenceData(sandbox),
                  FieldDataOperator.getParentOperator());
        }

        @Override
        public boolean isLoop() {
            return false;
        }
    
        @Override
        public String getLabelName(boolean isFull) {
            return "[CostItem]"; //NOI18N
        }

        @Override
        public Object getReference(FieldSandbox fs, FieldDataProvider provider) {
            if (provider instanceof Assignment) {
            	return((Assignment)provider).getResource();
            }
            return null;
        }

        @Override
        public ExtIterator getIterator(FieldSandbox fs) {
            if (fs instanceof Sandbox) {
                return ((Sandbox) fs).getCostList().iterator();
            }
            else {
                return null;
            }
        }
    }

    /**
     * Reference to the organization reported by getOrganization, which falls back to the default
     * organization without a cost. Candidates are the whole organization tree below the root.
     */
    protected static class OrganizationReferenceField extends ReferenceField {
        public static final long serialVersionUID = 6805925807617500390L; 

        public OrganizationReferenceField() {
        }
        public OrganizationReferenceField(Sandbox sandbox) {
            super(12, 
                  94,
                  16, resourceBundle, "OrgRef",
                  null,
                  new FieldReferenceData(sandbox),
                  FieldDataOperator.getParentOperator());
        }

        @Override
        public boolean isLoop() {
            return false;
        }
    
        @Override
        public String getLabelName(boolean isFull) {
            return "[Organization]"; //NOI18N
        }

        @Override
        public Object getReference(FieldSandbox fs, FieldDataProvider provider) {
            if (provider instanceof Assignment) {
            	return((Assignment)provider).getOrganization();
            }
            return null;
        }

        @Override
        public ExtIterator getIterator(FieldSandbox fs) {
            if (fs instanceof Sandbox) {
                return ((Sandbox) fs).getOrganizationRoot().getSubtreeIterator();
            }
            else {
                return null;
            }
        }
    }


    /**
     * Reference to the project of the assignment's task, read through getTask2; it is null when
     * that task is null or the provider is not a NonLaborAssignment.
     */
    protected static class ProjectReferenceField extends ReferenceField {
        public static final long serialVersionUID = 765320077777636794L; 

        public ProjectReferenceField() {
        }
        public ProjectReferenceField(Sandbox sandbox) {
            super(12, 
                  73,
                  16, resourceBundle, "ProjectFld",
                  null,
                  new FieldReferenceData(sandbox),
                  FieldDataOperator.getParentOperator());
        }

        @Override
        public boolean isLoop() {
            return false;
        }
    
        @Override
        public String getLabelName(boolean isFull) {
            return "[Project]"; //NOI18N
        }

        @Override
        public Object getReference(FieldSandbox fs, FieldDataProvider provider) {
            if (provider instanceof NonLaborAssignment) {
                Task task = ((NonLaborAssignment) provider).getTask2();
                if (task!=null) {
                    return task.getProject();
                }
            }
            return null;
        }

        @Override
        public ExtIterator getIterator(FieldSandbox fs) {
            if (fs instanceof Sandbox) {
                return ((Sandbox) fs).getProjectList().iterator();
            }
            else {
                return null;
            }
        }
    }


    /**
     * Expression-based field set up only by its constructor; it adds no behavior of its own.
     */
    protected static class AllocatedPercentField extends ExpressionField {
        public static final long serialVersionUID = 7471583720256417885L; 

        public AllocatedPercentField() {
        }
        public AllocatedPercentField(Sandbox sandbox) {
            super(sandbox, 12, 22, 1, resourceBundle, "%AllocatedFld", allocatedPercentItem,
                FieldDataOperator.getParentOperator());
        }
    }

    /**
     * Read-only, calculated field showing the cost's availability over the assignment's time, from
     * getTotalAllocated or getAllocatedBetween.
     */
    protected static class AvailUnitsField extends UnitDataField {
        public static final long serialVersionUID = 2519052094012609307L; 

        public AvailUnitsField() {
        }
        public AvailUnitsField(Sandbox sandbox) {
            super(sandbox, 21, 1,
                resourceBundle, "AvailUnitsFld", availableUnitsItem);
            setReadOnly(true);
            // Replaces the sum operator set by UnitDataField, so aggregation by default takes the
            // branch in getDataOver that counts each cost once.
            setOperator(FieldDataOperator.getUniqueSumOperator());
        }
        @Override
        public FieldData fetchData(FieldSandbox fs, FieldDataProvider fdp, Slot slot) {
            NonLaborAssignment asgn = (NonLaborAssignment) fdp;
            if (slot==null) {
                return new FieldUnitData(fs, asgn.getTotalAllocated(), asgn.getUnitGroup(), asgn.getUnit());
            }
            return new FieldUnitData(fs, asgn.getAllocatedBetween(slot.getStart(), slot.getEnd()), asgn.getUnitGroup(), asgn.getUnit());
        }
        @Override
        public boolean isCalculated() {
            return true;
        }
        /**
         * Only the unique-sum operator over an iterator is handled here; everything else goes to
         * the superclass. Each distinct Cost adds its amountIn(slot) once. Example: three
         * assignments where two share cost A (10 in the slot) and one has cost B (5) give 15, not
         * 25. The total carries a generic unit group and its each-unit.
         */
        @Override
        public FieldData getDataOver(FieldSandbox fs, FieldDataProvider fdp, Slot slot, ExtIterator iterator,
                FieldDataOperator operator, boolean checked) throws FieldGetDataException {
            if (operator==null) {
                operator = getDefaultOperator();
            }
            if (iterator!=null && operator==FieldDataOperator.getUniqueSumOperator()) {
                if (checked) {
                    checkPermission(fs, (Object) fdp);
                }
                double total = 0.0;
                // An undated request has no slot to measure; in checked mode it throws
                // FieldContextException, otherwise the total stays 0.
                if (slot==null) {
                    if (checked) {
                        throw new FieldContextException();
                    }
                }
                else {
                    // each cost is counted only once
                    HashMap seen = new HashMap();
                    iterator.reset();
                    while (iterator.hasNext()) {
                        Cost cost = ((NonLaborAssignment) iterator.next()).getCost();
                        if (cost!=null && !seen.containsKey(cost)) {
                            seen.put(cost, null);
                            total += cost.amountIn(slot);
                        }
                    }
                }
                return new FieldUnitData(fs, total, new GenericUnitGroup(), GenericUnitGroup.eachUnit);
            }
            return super.getDataOver(fs, fdp, slot, iterator, operator, checked);
        }
        @Override
        public boolean canRead(FieldSandbox fs, FieldDataProvider fdp, Slot slot) {
            // A slot is readable when the assignment has actual, overtime or remaining work in it.
            return ((NonLaborAssignment) fdp).hasDataBetween(slot.getStart(), slot.getEnd());
        }
        @Override
        public boolean hasAnyMatch(FieldSandbox fs, FieldDataProvider fdp, Slot slot, ExtIterator iterator,
                FieldDataOperator operator) {
            // With a single provider this asks canRead for the slot; with an iterator any
            // assignment that has a cost counts as a match, whatever the slot. No provider and no
            // iterator gives false.
            if (iterator==null) {
                if (fdp!=null) {
                    return canRead(fs, fdp, slot);
                }
            }
            else {
                iterator.reset();
                while (iterator.hasNext()) {
                    if (((NonLaborAssignment) iterator.next()).getCost()!=null) {
                        return true;
                    }
                }
            }
            return false;
        }
        @Override
        public int getRangeKind() {
            return 1;
        }
        @Override
        public ExtIterator getIterator(FieldSandbox fs, FieldDataProvider fdp) {
    		Assignment asgn = (Assignment) fdp;
    		// Actual slots first, then remaining slots, as one sequence.
    		return new SerialIterator(new ExtIterator[] { asgn.getActualSlotIterator(), asgn.remaining.iterator() });
    	}
    }

    /**
     * Shows the cost's id field through the assigned Cost; allowShared is false, so choosing a
     * cost already used by another assignment on the task is rejected.
     */
    protected static class IdField extends NonLaborAssignmentIndirectField {
        public static final long serialVersionUID = 1278975842566086755L; 

        public IdField() {
        }
        public IdField(Sandbox sandbox) {
            super(74, 1, resourceBundle, "IdFld", resCodeItem,
                sandbox.getCostFields().idField, FieldDataOperator.getParentOperator(), false);
        }
    }

    /**
     * Like IdField but shows the cost's description field.
     */
    protected static class NameField extends NonLaborAssignmentIndirectField {
        public static final long serialVersionUID = -5416384829701190625L; 

        public NameField() {
        }
        public NameField(Sandbox sandbox) {
            super(0, 1, resourceBundle, "NameFld", resourceNameItem,
                sandbox.getCostFields().descriptionField, FieldDataOperator.getParentOperator(), false);
        }
    }

    /**
     * Edits remaining effort; a write needs a work-schedulable task and isRemainingWritable for
     * the slot.
     */
    protected static class RemainingUnitsField extends UnitDataField {
        public static final long serialVersionUID = -12777891341751751L; 

        public RemainingUnitsField() {
        }
        public RemainingUnitsField(Sandbox sandbox) {
            super(sandbox, 4, 1,
                resourceBundle, "RemUnitsFld", remainingWorkItem);
            setDataProvider(new RemainingDataProvider());
        }
        @Override
        public boolean isMultiValued() {
            return true;
        }
        @Override
        public boolean isWritable(FieldSandbox fs, FieldDataProvider fdp, Slot slot, FieldContext fc) {
            if (!super.isWritable(fs, fdp, slot, fc)) {
                return false;
            }
            if (fdp!=null) {
                Assignment asgn = (Assignment) fdp;
                if (!asgn.getTask().isWorkSchedulable()) {
                    return false;
                }
                return asgn.isRemainingWritable (slot);
            }
            else {
                return false;
            }
        }
        @Override
        public void storeData(FieldSandbox fs, FieldDataProvider fdp, FieldData data, Slot slot, FieldContext context) throws com.selsaza.psnext.fieldengine.FieldPutDataException {
            NonLaborAssignment asgn = (NonLaborAssignment) fdp;
            FieldUnitData unitData = (FieldUnitData) data;
            double units = unitData.getAmount();
            // Negative amounts are rejected before any state changes.
            if (units<0) throw new FieldPutDataException(resourceBundle.getString("Units_cannot_be_negative")); //NOI18N
            // Without a slot the amount becomes the whole remaining effort; with a slot only that
            // interval is set. The unit is then taken from the entered value.
            if (slot==null) {
                asgn.setRemainingUnits(units);
            }
            else {
                asgn.setRemainingUnitsBetween(slot.getStart(), slot.getEnd(), units);
            }
            asgn.setUnit(unitData.getUnit());
            asgn.fireDataChanged();
        }
        @Override
        public ExtIterator getIterator(FieldSandbox fs, FieldDataProvider fdp) {
    		return ((Assignment) fdp).remaining.iterator();
    	}
    }

    /**
     * Edits actual effort: a lump total when no slot is given, or an amount spread over a slot's
     * dates.
     */
    protected static class ActualUnitsField extends UnitDataField {
        public static final long serialVersionUID = -6571955460242056707L; 

        public ActualUnitsField() {
        }
        public ActualUnitsField(Sandbox sandbox) {
            super(sandbox, 2, 1,
                resourceBundle, "ActUnitsFld", actualWorkItem);
            setDataProvider(new ActualDataProvider());
        }
    	@Override
    	public boolean isWritable(FieldSandbox fs, FieldDataProvider fdp, Slot slot, FieldContext fc) {
    		if (!super.isWritable(fs, fdp, slot, fc)) {
    			return false;
    		}
    		if (fdp!=null) {
    			Assignment asgn = (Assignment) fdp;
    			if (!asgn.getTask().isWorkSchedulable()) {
    				return false;
    			}
    			return asgn.isActualWritable(slot, fc);
    		}

    		return false;
    	}
    	/**
    	 * Options come from the current client's settings only in interactive mode with a client
    	 * present; otherwise default option objects are used, so non-interactive callers do not
    	 * depend on client state.
    	 */
    	private LumpActEffortOpts getLumpOptions() {
    		if (Util.isInteractive() && Client.getCurrent() != null) {
    			AssignmentOptions ao = Client.getCurrent().getAssignmentOptions();
                return ao.toLumpEffortOpts();
    		}
            else {
                return new LumpActEffortOpts();
            }
    	}
    	private ActEffortDistributionOptions getDistributionOptions() {
    		if (Util.isInteractive() && Client.getCurrent() != null) {
    			AssignmentOptions ao = Client.getCurrent().getAssignmentOptions();
                return ao.toActEffortDistributionOptions();
    		}
            else {
                return new ActEffortDistributionOptions();
            }
    	}
        @Override
        public void storeData(FieldSandbox fs, FieldDataProvider fdp, FieldData data, Slot slot, FieldContext context) throws com.selsaza.psnext.fieldengine.FieldPutDataException {
            NonLaborAssignment asgn = (NonLaborAssignment) fdp;
            FieldUnitData unitData = (FieldUnitData) data;
            double units = unitData.getAmount();
            if (units<0) throw new FieldPutDataException(resourceBundle.getString("Units_cannot_be_negative")); //NOI18N
            if (slot==null) {
                // Without a slot the value is a lump total under the lump options; with a slot it
                // is distributed over the slot's dates under the distribution options, with the
                // final flag set to true.
                asgn.setLumpEffort(units, getLumpOptions());
            }
            else {
                asgn.distributeActualEffort(slot.getStart(), slot.getEnd(), units, getDistributionOptions(), true);
            }
            asgn.setUnit(unitData.getUnit());
            asgn.fireDataChanged();
        }
        @Override
        public ExtIterator getIterator(FieldSandbox fs, FieldDataProvider fdp) {
    		return ((Assignment) fdp).getActualSlotIterator();
    	}
        @Override
        public void clearData(FieldSandbox fs, FieldDataProvider fdp, Slot slot, FieldContext context) throws FieldPutDataException {
            // A dated clear is clipped with Slot.intersect to the actuals' start and end, so
            // nothing outside recorded actuals is touched. Example: actuals from 10 to 20 and a
            // clear over 15 to 30 clear 15 to 20. With no actuals or no overlap nothing is
            // cleared; an undated clear goes straight to the superclass.
            if (slot!=null) {
                Assignment asgn = (Assignment) fdp;
                if (!asgn.actuals.isEmpty2()) {
                    Slot intersection = slot.intersect(asgn.actuals.getStart(), asgn.actuals.getEnd());
                    if (intersection!=null) {
                        super.clearData(fs, fdp, intersection, context);
                    }
                }
            }
            else {
                super.clearData(fs, fdp, slot, context);
            }
        }
    }

    /**
     * Edits total effort, whose slots are the actual ones followed by the remaining ones.
     */
    protected static class TotalUnitsField extends UnitDataField {
        public static final long serialVersionUID = -343459226637461204L; 

        public TotalUnitsField() {
        }
        public TotalUnitsField(Sandbox sandbox) {
            super(sandbox, 6, 1,
                resourceBundle, "TotUnitsFld", workItem);
            setDataProvider(new TotalDataProvider());
        }
        @Override
        public boolean isWritable(FieldSandbox fs, FieldDataProvider fdp, Slot slot, FieldContext fc) {
            if (!super.isWritable(fs, fdp, slot, fc)) {
                return false;
            }
            if (fdp!=null) {
                Assignment asgn = (Assignment) fdp;
                if (!asgn.getTask().isWorkSchedulable()) {
                    return false;
                }
                if (slot!=null) {
                	// getSlotType decides which check applies: -1 uses isActualWritable, 1 uses
                	// isRemainingWritable, and 0 or any other value is read-only. An undated total
                	// is writable when the remaining part is.
                	int slotType = asgn.getSlotType(slot);
                	if (slotType==-1) {
                    	return asgn.isActualWritable (slot, fc);
                	}
                	else if (slotType==0) {
                		return false;
                	}
                	else if (slotType==1) {
                    	return asgn.isRemainingWritable (slot);
                	}
                	else {
                		return false;
                	}
                }
                else {
                	return asgn.isRemainingWritable (slot);
                }
            }
            else {
                return false;
            }
        }
        @Override
        public void storeData(FieldSandbox fs, FieldDataProvider fdp, FieldData data, Slot slot, FieldContext context) throws com.selsaza.psnext.fieldengine.FieldPutDataException {
            NonLaborAssignment asgn = (NonLaborAssignment) fdp;
            FieldUnitData unitData = (FieldUnitData) data;
            double units = unitData.getAmount();
            if (units<0) throw new FieldPutDataException(resourceBundle.getString("Units_cannot_be_negative")); //NOI18N
            if (slot==null) {
                // An undated total is stored as its remaining part, floored at 0 so actuals are
                // never reduced. Example: total 10 with 4 actual sets remaining to 6, and total 3
                // with 4 actual sets remaining to 0.
                asgn.setRemainingUnits(Math.max(0, units - asgn.getActualUnits()));
            }
            else {
            	// Dated totals go to actual or remaining effort by slot type; for any other type
            	// nothing is stored, yet the unit is still replaced and listeners notified.
            	int slotType = asgn.getSlotType(slot);
            	if (slotType==-1) {
            		ActEffortDistributionOptions distOpt;
            		if (Util.isInteractive() && Client.getCurrent() != null) {
            			AssignmentOptions ao = Client.getCurrent().getAssignmentOptions();
            			distOpt = ao.toActEffortDistributionOptions();
            		}
                    else {
                    	distOpt = new ActEffortDistributionOptions();
                    }
            		asgn.distributeActualEffort(slot.getStart(), slot.getEnd(), units, distOpt, true);
            	}
            	else if (slotType==1) {
            		asgn.setRemainingUnitsBetween(slot.getStart(), slot.getEnd(), units);
            	}
            }
            asgn.setUnit(unitData.getUnit());
            asgn.fireDataChanged();
        }
        @Override
        public ExtIterator getIterator(FieldSandbox fs, FieldDataProvider fdp) {
    		Assignment asgn = (Assignment) fdp;
    		ExtIterator actualIterator = asgn.getActualSlotIterator();
    		ExtIterator remainingIterator = asgn.remaining.iterator();
    		return new SerialIterator(new ExtIterator[] { actualIterator, remainingIterator });
    	}
    }

    /**
     * Edits one baseline's effort. A negative baseline index means whichever baseline the project
     * currently marks as current, looked up again on every call.
     */
    protected static class BaselineUnitsField extends UnitDataField {
        public static final long serialVersionUID = -3836620131633708968L; 

        private int baselineIndex;

        public BaselineUnitsField() {
        }

        public BaselineUnitsField(Sandbox sandbox, int fieldId, ResourceBundle bundle, String key, int baseline) {
            super(sandbox, fieldId, 1,
                bundle, key);
            baselineIndex = baseline;
            setDataProvider(new BaselineDataProvider(baseline));
        }

        public BaselineUnitsField(Sandbox sandbox, int fieldId, ResourceBundle bundle, String key, int baseline, XMLFieldItem item) {
            super(sandbox, fieldId, 1,
                bundle, key, item);
            baselineIndex = baseline;
            setDataProvider(new BaselineDataProvider(baseline));
        }

        private int getBaselineIndex(Assignment asgn) {
            return (baselineIndex < 0)?asgn.getTask().getProject().getCurrentBaseline():baselineIndex;
        }
        @Override
        public boolean isWritable(FieldSandbox fs, FieldDataProvider fdp, Slot slot, FieldContext fc) {
            if (!super.isWritable(fs, fdp, slot, fc)) {
                return false;
            }
            if (fdp!=null) {
                Assignment asgn = (Assignment) fdp;
                if (!asgn.getTask().isWorkSchedulable()) {
                    return false;
                }
                // Beyond schedulability, writing requires the assignment's permission 4.
                return asgn.hasPermission(4);
            }
            else {
                return false;
            }
        }
        @Override
        public void storeData(FieldSandbox fs, FieldDataProvider fdp, FieldData data, Slot slot, FieldContext context) throws com.selsaza.psnext.fieldengine.FieldPutDataException {
            NonLaborAssignment asgn = (NonLaborAssignment) fdp;
            FieldUnitData unitData = (FieldUnitData) data;
            double units = unitData.getAmount();
            if (units<0) throw new FieldPutDataException(resourceBundle.getString("Units_cannot_be_negative")); //NOI18N
            if (slot==null) {
                asgn.setBaselineUnits(getBaselineIndex(asgn), units);
            }
            else {
                asgn.setBaselineUnitsBetween(getBaselineIndex(asgn), slot.getStart(), slot.getEnd(), units);
            }
    	    asgn.setUnit(unitData.getUnit());
            asgn.fireDataChanged();
        }
        @Override
        public ExtIterator getIterator(FieldSandbox fs, FieldDataProvider fdp) {
    		Assignment asgn = (Assignment) fdp;
    		ExtIterator it = asgn.getBaselineIterator(getBaselineIndex(asgn));
            // An assignment with no data for that baseline gets an empty iterator, so callers need
            // not check for null.
            if (it==null) {
                it = new ExtIteratorAdapter();
            }
            return it;
    	}
    }

    /**
     * Edits work performed; writable only for a work-schedulable task whose earned value method is
     * 1.
     */
    protected static class WorkPerformedUnitsField extends UnitDataField {
        public static final long serialVersionUID = -4218331769075175238L; 

        public WorkPerformedUnitsField() {
        }
        public WorkPerformedUnitsField(Sandbox sandbox) {
            super(sandbox, 64, 1,
                resourceBundle, "WorkPerformedFld", null);
            setDataProvider(new BCWPDataProvider());
        }
        @Override
        public boolean isWritable(FieldSandbox fs, FieldDataProvider fdp, Slot slot, FieldContext fc) {
            if (!super.isWritable(fs, fdp, slot, fc)) {
                return false;
            }
            if (fdp!=null) {
                Assignment asgn = (Assignment) fdp;
                if (!asgn.getTask().isWorkSchedulable()) {
                    return false;
                }
                return asgn.getTask().getEarnedValueMethod() == 1;
            }
            else {
                return false;
            }
        }
        @Override
        public void storeData(FieldSandbox fs, FieldDataProvider fdp, FieldData data, Slot slot, FieldContext context) throws FieldPutDataException {
            NonLaborAssignment asgn = (NonLaborAssignment) fdp;
            FieldUnitData unitData = (FieldUnitData) data;
            double units = unitData.getAmount();
            if (units<0) throw new FieldPutDataException(resourceBundle.getString("Units_cannot_be_negative")); //NOI18N
            Sandbox sandbox = (Sandbox) fs;
            // The write runs inside its own undo edit so it can be rolled back if it breaks the
            // limit checked below.
            sandbox.getUndoManager().startEdit();
            if (slot==null) {
                asgn.setWorkPerformed(units);
            }
            else {
                asgn.setWorkPerformedBetween(slot.getStart(), slot.getEnd(), units);
            }
            asgn.setUnit(unitData.getUnit());
            // work performed may not exceed the baseline units; roll back otherwise
            if (asgn.getWorkPerformedData(true).toNumber("") > asgn.getBaselineEffortData(asgn.getCurrentBaselineIndex(), true).toNumber("")) {
                // Cancelling and then ending the edit restores the previous values before the
                // exception reaches the caller. The check compares whole totals even when only a
                // slot was written. Example: baseline effort 8 with work performed 10 is rejected,
                // while exactly 8 is accepted.
                sandbox.getUndoManager().cancelEdit();
                sandbox.getUndoManager().endEdit();
                throw new FieldPutDataException(resourceBundle.getString("CannotExceedBaseUnitsMsg"));
            }
            sandbox.getUndoManager().endEdit();
            asgn.fireDataChanged();
        }
        @Override
        public ExtIterator getIterator(FieldSandbox fs, FieldDataProvider fdp) {
    		return ((Assignment) fdp).getWorkPerformedIterator();
    	}
    }

    /**
     * Maps between the calendar uids used in XML and work schedules. Both directions use lookup
     * tables on the StaticContainer singleton: uid to calendar name, name to schedule, and name
     * back to uid.
     */
    public static class XMLCalendarUIDField extends DefaultField {
        public static final long serialVersionUID = 4215432444679814474L; 

        public XMLCalendarUIDField() {
        }
        public XMLCalendarUIDField(Sandbox sandbox) {
            super(12, 1000, 1, null, "XMLCalendarUIDField", calendarUidItem,
                new FieldStringData(sandbox),
                FieldDataOperator.getParentOperator());
        }
        @Override
        public void storeData(FieldSandbox fs, FieldDataProvider fdp, FieldData data, Slot slot, FieldContext context) throws FieldPutDataException {
            // Text that is not an integer throws NumberFormatException from Integer.parseInt. A
            // uid with no name, or an empty name, is ignored; a name with no schedule raises
            // FieldPutDataException naming the calendar.
            int uid = Integer.parseInt(((FieldStringData) data).getText());
            String calendarName = (String) StaticContainer.getInstance().xmlCalendarNames.get(new Integer(uid));
            if (calendarName!=null && calendarName.length()>0) {
                WorkSchedule schedule = (WorkSchedule) StaticContainer.getInstance().workSchedulesByName.get(calendarName);
                if (schedule==null) {
                    java.lang.Object[] args = {calendarName};
                    String msg = MessageFormat.format(resourceBundle.getString("XMLCalendar_Not_Found"), args);
                    throw new FieldPutDataException(msg);
                }
                ((Assignment) fdp).setWorkSchedule(schedule);
                ((Assignment) fdp).fireDataChanged();
            }
        }
        @Override
        public FieldData fetchData(FieldSandbox fs, FieldDataProvider fdp, Slot slot) {
            // Returns the uid as text when the schedule's name has a non-negative one in the
            // table; with no schedule, an unknown name or a negative uid it returns empty text.
            WorkSchedule schedule = ((Assignment) fdp).getWorkSchedule();
            if (schedule!=null) {
                String name = schedule.getName();
                Integer uidValue = (Integer) StaticContainer.getInstance().xmlCalendarUids.get(name);
                int uid = -1;
                if (uidValue!=null) {
                    uid = uidValue;
                }
                if (uid > -1) {
                    return new FieldStringData(fs, Integer.toString(uid));
                }
            }
            return new FieldStringData(fs, "");
        }
    }

    /**
     * Shows and edits the assignment's fixed cost, which sits at a single instant given by
     * getCostStart. The provider key is passed in by the caller rather than fixed here.
     */
    protected static class FixedCostField extends DefaultField {
        public static final long serialVersionUID = 2972028394532231391L; 

        public FixedCostField() {
        }
        public FixedCostField(Sandbox sandbox, int context, int id) {
            super(context, id, 1, resourceBundle, "FixedCostFld",
                new FieldCostData(sandbox),
                FieldDataOperator.getSumOperator());
        }
        /**
         * On top of the superclass check, any object that provides permissions must grant
         * permission 2, or access fails with FieldSecurityException.
         */
        @Override
        public void checkPermission(FieldSandbox fs, Object obj) throws FieldSecurityException {
            super.checkPermission(fs, obj);
            if (obj instanceof PermissionProvider && !((PermissionProvider) obj).hasPermission(2)) {
                throw new FieldSecurityException();
            }
        }
        @Override
        public boolean isWritable(FieldSandbox fs, FieldDataProvider fdp, Slot slot, FieldContext fc) {
            if (!super.isWritable(fs, fdp, slot, fc)) {
                return false;
            }
            if (fdp!=null) {
                Assignment asgn = (Assignment) fdp;
                if (!asgn.getTask().isWorkSchedulable()) {
                    return false;
                }
                // Writing also needs permission 3 on the assignment.
                if (!asgn.hasPermission(3)) {
                    return false;
                }
                return true;
            }
            else {
                return false;
            }
        }
        @Override
        public void storeData(FieldSandbox fs, FieldDataProvider fdp, FieldData data, Slot slot, FieldContext context) throws FieldPutDataException {
            NonLaborAssignment asgn = (NonLaborAssignment) fdp;
            // setCostData recalculates project costs at once, unlike RateField, which only
            // invalidates them.
            asgn.setCostData((FieldCostData) data);
            asgn.fireDataChanged();
        }
        @Override
        public FieldData fetchData(FieldSandbox fs, FieldDataProvider fdp, Slot slot) {
            // A dated read returns the whole fixed cost in the one slot containing the anchor
            // instant and an empty cost in any other slot.
            if (slot!=null) {
                return NonLaborAssignment.getCostAt((NonLaborAssignment) fdp, slot.getStart(), slot.getEnd());
            }
            return ((NonLaborAssignment) fdp).getCostData();
        }
        @Override
        public Slot getSlot(FieldSandbox fs, FieldDataProvider fdp) {
            // The field's range is the one-millisecond slot [anchor, anchor + 1). Example: anchor
            // 5000 gives [5000, 5001).
            long costStart = NonLaborAssignment.getCostStart((NonLaborAssignment) fdp);
            return new Slot(costStart, costStart + 1L);
        }
        @Override
        public boolean canRead(FieldSandbox fs, FieldDataProvider fdp, Slot slot) {
            // Same half-open test as getCostIn, so canRead and fetchData agree on which slot holds
            // the cost.
            long costStart = NonLaborAssignment.getCostStart((NonLaborAssignment) fdp);
            if (costStart >= slot.getStart() && costStart < slot.getEnd()) {
                return true;
            }
            return false;
        }
        @Override
        public void beforePut(FieldSandbox fs, FieldDataProvider fdp, FieldFormat format, FieldData data) {
            // For a cost format whose type is "I", the data is first filled with the current total
            // fixed cost, so the put starts from the stored value rather than an empty one.
            if (format instanceof FieldCostData.costFormat && "I".equals(((FieldCostData.costFormat) format).type)) {
                data.copyFrom(fetchData(fs, fdp, (Slot) null));
            }
        }
        @Override
        public int getRangeKind() {
            return 1;
        }
    }

    /**
     * Field that shows a field of the assigned Cost and lets the user pick a cost. Reads map the
     * assignment to its Cost; writes arrive in combineProvider with the chosen Cost, which is
     * checked before setCost. It also supplies a combo-box-with-button renderer and editor for
     * grids.
     */
    protected static class NonLaborAssignmentIndirectField
        extends IndirectField
        implements FieldGridCellEditorProvider, FieldGridCellRendererProvider {
        public static final long serialVersionUID = -8485295245137909043L; 

        private boolean allowShared;

        public NonLaborAssignmentIndirectField() {}
        public NonLaborAssignmentIndirectField(
            int id,
            int kind,
            ResourceBundle bundle,
            String key,
            XMLFieldItem fieldItem,
            Field baseField,
            FieldDataOperator operator,
            boolean allowShared) {
            
            super(
                12,
                id,
                kind,
                bundle,
                key,
                fieldItem,
                baseField,
                operator);
            // Decides how combineProvider treats a cost that another assignment on the task
            // already uses.
            this.allowShared = allowShared;
        }
        @Override
        public FieldDataProvider mapProvider(FieldDataProvider fdp) {
            return ((NonLaborAssignment) fdp).getCost();
        }
        /**
         * Checks run in this order: a null cost, a cost with status 2, a cost outside the task's
         * performing organizations, then another assignment of that cost on the task. If there is
         * none, the cost is set on this assignment, which is returned; if there is one, it is
         * returned when allowShared is true and rejected otherwise.
         */
        @Override
        public FieldDataProvider combineProvider(FieldDataProvider fdp, FieldDataProvider newProvider)
            throws FieldPutDataException
        {
            if (newProvider!=null) {
                NonLaborAssignment asgn = (NonLaborAssignment) fdp;
                Cost res = (Cost) newProvider;
                if (res.getStatus()==2) {
                    throw new FieldPutDataException(resourceBundle.getString("CostNoActiveMsg"));
                }
                if (asgn.getTask().getPerformingOrgs().containsResource((Resource) res)) {
                    Assignment existingAsgn = asgn.getTask().findCostAssignment((Cost) newProvider, asgn);
                    if (existingAsgn==null) {
                        asgn.setCost((Cost) newProvider);
                        asgn.fireDataChanged();
                    }
                    else if (allowShared) {
                        return existingAsgn;
                    }
                    else {
                        throw new FieldPutDataException(resourceBundle.getString("CostAlreadyAssignedMsg"));
                    }
                }
                else
                    throw new FieldPutDataException(resourceBundle.getString("CostNotInOrgsMsg"));
            }
            else
                throw new FieldPutDataException(resourceBundle.getString("CostNoExistsMsg"));
            return fdp;
        }
        @Override
        public ExtIterator iterate(FieldSandbox fs, FieldDataProvider fdp) {
            // Candidates are pooled costs that pass ValidCostCriteria for the task's performing
            // organizations, the same filter the combo editor uses.
            NonLaborAssignment asgn = (NonLaborAssignment) fdp;
            ExtIterator rawIterator = asgn.getSandbox().getCostPool().costIterator();
            ValidCostCriteria criteria = new ValidCostCriteria(asgn.getTask().getPerformingOrgs());
            return new CriteriaExtIterator(rawIterator, criteria);
        }
        @Override
        public boolean isWritable(FieldSandbox fs, FieldDataProvider fdp, Slot slot, FieldContext fc) {
            if (!super.isWritable(fs, fdp, slot, fc)) {
                return false;
            }
            if (fdp!=null) {
                return ((Assignment) fdp).getTask().isWorkSchedulable();
            }
            else {
                // Without a provider the superclass's answer stands.
                return true;
            }
        }

        //------------------ renderer/editor
        @Override
        public GridCellRenderer getRenderer(FieldCellRendererContainer fictenc) {
            // Cells render as text inside a combo box with a button.
            return new GridCellWithButtonRenderer(new GridCellComboBoxRenderer(new FieldGridTextRenderer()));
        }

        @Override
        public GridCellEditor getEditor(final FieldCellEditorContainer fictenc) {
            // Combo editor plus a button that opens SelectResourceDialog for the cell's task and
            // assigns the chosen cost.
            class ButtonEditor extends GridCellWithButtonEditor implements ActionListener {
                public ButtonEditor() {
                    super(NonLaborAssignmentIndirectField.this.new ComboEditor(fictenc));
                    getButton().addActionListener(this);
                }

                @Override
                public void actionPerformed(ActionEvent e) {
                    ParentInfo pi = new ParentInfo(fictenc);
                    if (pi.task!=null) {
                        SelectResourceDialog dlg = new SelectResourceDialog(fictenc.getSandbox(), pi.task,
                              pi.assignment, false);
                        dlg.show();
                        Resource res = dlg.getSelectedResource();
                        if (res!=null){
                            if ((pi.task.findAssignment(res, pi.assignment)) == null) {
                                boolean needToBuild = false;
                                FieldGrid grid = null;
                                // The undo edit is ended even when no assignment could be found or
                                // created.
                                fictenc.getSandbox().getUndoManager().startCellEdit(
                                    "Edit_NonLaborAssignment_Field",
                                    NonLaborAssignmentIndirectField.this.getName(),
                                    101);
                                if (pi.assignment==null && fictenc.getGrid() instanceof FieldGrid) {
                                    grid = (FieldGrid) fictenc.getGrid();
                                    if (pi.gridModel!=null) {
                                        // build..
                                        pi.assignment = (Assignment) pi.gridModel.getProvider(grid.getSelectedRow(), grid.getSelectedColumn(), true);
                                        if (pi.assignment!=null) {
                                            needToBuild = true;
                                        }
                                    }
                                }
                                if (pi.assignment!=null) {
                                    ((NonLaborAssignment) pi.assignment).setCost((Cost) res);
                                    ((NonLaborAssignment) pi.assignment).fireDataChanged();
                                    if (needToBuild) {
                                        ((NonLaborAssignment) pi.assignment).register();
                                        pi.gridModel.setProvider(grid.getSelectedRow(), grid.getSelectedColumn(), pi.assignment);
                                    }
                                    commitEdit();
                                }
                                fictenc.getSandbox().getUndoManager().endEdit();
                            }
                            else {
                                MessageDialog.showError(resourceBundle, "CostAlreadyAssignedMsg");
                            }
                        }
                    }
                    closeEditor();
                }
            }
            return new ButtonEditor();
        }


        /**
         * Accepts Cost objects whose status is not 2 and that belong to the given performing
         * organizations; a null orgs accepts every such cost. Anything that is not a Cost is
         * rejected.
         */
        class ValidCostCriteria implements Criteria {
            public PerformingOrgs orgs;
    
            public ValidCostCriteria(PerformingOrgs orgs) {
                this.orgs = orgs;
            }
    
            @Override
            public boolean accepts(java.lang.Object obj) {
                if (obj instanceof Cost) {
                    Cost res = (Cost) obj;
                    return (res.getStatus()!=2 &&
                           (orgs==null || orgs.containsResource((Resource) res)));
                }
                return false;
            }
    
            @Override
            public java.lang.Object clone() {
                // The copy shares the same PerformingOrgs object.
                return new ValidCostCriteria(orgs);
            }
        }


        /**
         * Editable combo whose list is rebuilt each time the editor opens.
         */
        class ComboEditor extends GridCellComboBoxEditor {
            private final FieldCellEditorContainer container;
            public ComboEditor(FieldCellEditorContainer container) {
                super();
                this.container = container;
                this.setEditable(true);
            }
            @Override
            public Component prepareEditor(GridCellEditorInfo info, java.lang.Object value) {
                Sandbox sandbox = container.getSandbox();
                // Entries are the base field's values for every valid cost, formatted with this
                // field's default format and sorted by FieldDataComparator; entries the comparator
                // finds equal appear once, since TreeSet keeps only one. Without a task the list
                // is empty.
                TreeSet treeSet = new TreeSet(new FieldDataComparator(sandbox, true));
                ParentInfo pi = new ParentInfo(container);
                if (pi.task!=null) {
                    ValidCostCriteria criteria = new ValidCostCriteria(pi.task.getPerformingOrgs());
                    // extract candidates
                    ExtIterator rawIterator = sandbox.getCostPool().costIterator();
                    ExtIterator iterator = new CriteriaExtIterator(rawIterator, criteria);
                    iterator.reset();
                    while (iterator.hasNext()) {
                        Cost cost = (Cost) iterator.next();
                        FieldData fieldData = NonLaborAssignmentIndirectField.this.getBaseField().fetchData((FieldSandbox) sandbox, (FieldDataProvider) cost, (Slot) null);
                        fieldData.setFormat(NonLaborAssignmentIndirectField.this.getDefaultFormat());
                        treeSet.add(fieldData);
                    }
                }

                setModel(new IteratorListModel(new CollectionExtIterator(treeSet)));
                return super.prepareEditor(info, value);
            }
        }


        /**
         * Resolves the task and assignment behind the cell being edited.
         */
        class ParentInfo {
            public Task task;
            public Assignment assignment;
            public FieldGridDataModel gridModel;

            public ParentInfo(FieldCellEditorContainer container) {
                FieldDataProvider fdp = container.getProvider();
                task=null;
                assignment=null;
                gridModel=null;
                // With no provider the selected grid cell is examined; if it has no provider yet,
                // the model is asked to create one, which is stored with putProvider and supplies
                // the task. assignment stays null in that case, so ButtonEditor fetches the
                // provider again before setting the cost.
                if (fdp==null) {
                    // we get the current displayed table
                    Grid grid = container.getGrid();
                    if (grid!=null) {
                        GridDataModel gdm = grid.getDataModel();
                        if (gdm instanceof FieldGridDataModel) {
                            gridModel = (FieldGridDataModel) gdm;
                            if (gridModel.getProvider(grid.getSelectedRow(), grid.getSelectedColumn(), false)==null) {
                                // could have a new non labor assignment..
                                FieldDataProvider fp = gridModel.getProvider(grid.getSelectedRow(), grid.getSelectedColumn(), true);
                                if (fp!=null) {
                                    if (fp instanceof Assignment) {
                                        task = ((Assignment) fp).getTask();
                                    }
                                    gridModel.putProvider(grid.getSelectedRow(), grid.getSelectedColumn(), fp);
                                }
                            }
                        }
                    }
                }
                else if (fdp instanceof Assignment) {
                    // editing an existing assignment
                    assignment = (Assignment) fdp;
                    task = assignment.getTask();
                }
            }
        }
    }
}
