package com.selsaza.psnext.projectplanner;

import com.selsaza.psnext.costmgr.Cost;
import com.selsaza.psnext.fieldengine.DefaultField;
import com.selsaza.psnext.fieldengine.FieldData;
import com.selsaza.psnext.fieldengine.FieldDataOperator;
import com.selsaza.psnext.fieldengine.FieldDataProvider;
import com.selsaza.psnext.fieldengine.FieldDoubleData;
import com.selsaza.psnext.fieldengine.FieldGetDataException;
import com.selsaza.psnext.fieldengine.FieldLoadDataException;
import com.selsaza.psnext.fieldengine.FieldSandbox;
import com.selsaza.psnext.framework.LoadInterruptedException;
import com.selsaza.psnext.framework.Resource;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.framework.WorkSlotList;
import com.selsaza.psnext.resourcemgr.LaborResource;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.Slot;

import java.util.ResourceBundle;

/** Dynamic field returning a percent of availability based on slots, for calculating the percent availability of 
 *  workslots instead of assignment slots.
 */
public class WorkSlotsPercentAvailField extends DefaultField {
	public static ResourceBundle bundle9 = ExtResourceBundle.forBaseName("projectplanner.WorkSlotsPercentAvailField");

	/** Specifies the slot list used for calculation when no slot is given.
	 */
	public WorkSlotList slotList = null;
	
	/** Specifies a data id for availability calculation.
	 */
	public long dataId = -1;
	
    /** Specifies the task iterator used to sum the assigned work of a resource.
     */
    public ExtIterator assignmentIterator = null;

	public static final long serialVersionUID = 5831730815272966666L;
	private Assignment.RemainingDataProvider remainingProvider; 
    
	public WorkSlotsPercentAvailField() {
	}

	public WorkSlotsPercentAvailField(FieldSandbox sandbox) {
        super(-1, 1000, 1, bundle9, "PctAvailFld",
                new FieldDoubleData(sandbox), FieldDataOperator.getParentOperator());
		// Load sums made without a data id read remaining work through this provider.
		remainingProvider = new Assignment.RemainingDataProvider(); 
        setOptionOne(true);
        setFormat(new FieldDoubleData.scaledDoubleFormat());
	}

    // for this field, cached data is always dynamic
	@Override
	public Object resolveSelf(FieldSandbox sb) {
		// Returns itself because the value is computed on each request and has no separate cached
		// instance.
		return this;
	}

    // return the cached data for the given provider
    @Override
    public FieldData fetchData(FieldSandbox sandbox, FieldDataProvider dataProvider, Slot from) {
        try {
            // The value is computed on each fetch without the permission check; a
            // FieldGetDataException yields null instead of being thrown.
            return fetchCached(sandbox, dataProvider, from, false);
        } catch (FieldGetDataException e) {
            return null;
        }
    }
    
	/** Calculates the sum of assigned work of the given resource on the iterated tasks within the time slot provided.
	 * @param resource resource whose assignments should be summed.
	 * @param iter iterator over the tasks whose assignments are summed.
	 * @param slot time slot to check for sums.
	 * @return The summed work.
	 */
    private double sumAssignedWork (LaborResource resource, ExtIterator iter, Slot slot) {
    	
    	double sum = 0.0;
    	// The iterator is shared through the assignmentIterator field, so it is reset before each
    	// sum; without this, a second slot would see an already spent iterator and add nothing.
    	iter.reset();
    	while(iter.hasNext()) {
    		Task newTask = (Task)iter.next();
    		// Tasks with no assignment for this resource add nothing to the sum.
    		LaborAssignment laborAssign = (LaborAssignment)newTask.findAssignment(resource, null);
    		if(laborAssign != null) {
    			sum += laborAssign.getWorkBetween(slot.getStart(), slot.getEnd());
    		}
    	}
    	return sum;
    }
    
    // return the cached data for the given provider, or throw an exception if not
	// calculated
	@Override
	public FieldData fetchCached(FieldSandbox sandbox, FieldDataProvider dataProvider, Slot from, boolean calculate)
			throws FieldGetDataException {
		if (calculate) {
			// Permission is only checked when a calculation is asked for.
			checkPermission(sandbox, (Object) dataProvider);
		}

		// Stays 0.0 when the provider is not a Resource, when capacity is zero or negative, and
		// when a Long.MIN_VALUE data id is read without calculate.
		double value = 0.0;
        if (dataProvider instanceof Resource) {
            try {
                Resource res = (Resource) dataProvider;

                double load   = 0.0;
                double capcty = 0.0;

                // sum up load and capacity of bandwidth resource
                if(from != null) {
                	// Calculate assignment based slot from the provided date span onto the dataID if this is an object field with a dataID.
	                if( (dataId >= 0) &&
	                	!(res instanceof Cost)) /* Cost uses dataID but doesn't calculate off of assignments. */
	                {
	                	// Long.MIN_VALUE passes no dataId >= 0 test, so this branch is only
	                	// reached for that exact value; with calculate false it falls through with
	                	// load and capacity at zero.
	                	if(dataId == Long.MIN_VALUE) {
	                		/* These are unsupported for calculation slot values. */
	                		if(calculate) {
	                			throw new FieldGetDataException();
	                		}
	                	}
	                	else {
	                		// Sum up the assigned work applicable to the values in this slot:
	                		load = sumAssignedWork((LaborResource)res, assignmentIterator, from);
	                		
	                		// Then calculate the applicable work capacity allowed for this data ID for the span of the slot:
	                		capcty = ((LaborResource)res).calculateSlotValue(1, (Sandbox) sandbox, dataId, from);
	                	}
	                }
	                else {
	                	// Calculate from the entire set of assignments.
		                load = res.getLoadBetween(remainingProvider, from.getStart(), from.getEnd());

	                	// compute total bandwidth from capacity data on this resource
		                capcty += res.getCapacityBetween(from.getStart(), from.getEnd());
	                }
                } else if (slotList != null) {
                	// Calculate assignment based slot project wide.
                	ExtIterator workSlotIter = slotList.iterator();
                	// Each work slot adds its load and capacity into the running totals, so the
                	// ratio is taken over the whole list rather than averaged per slot.
                	workSlotIter.reset();
                	while(workSlotIter.hasNext()) {
                		Slot nxtPrd = (Slot)workSlotIter.next();
                		if( (dataId >= 0) &&
                			!(res instanceof Cost)) /* Cost uses dataID but doesn't calculate off of assignments. */
                		{
                			if(dataId == Long.MIN_VALUE) {
                				/* These are unsupported for calculation slot values. */
                				if(calculate) {
                					throw new FieldGetDataException();
                				}
                			}
                			else {
		                		// Sum up the assigned work applicable to the values in this slot:
		                		load += sumAssignedWork((LaborResource)res, assignmentIterator, nxtPrd);
		                		
		                		// Then calculate the applicable work capacity allowed for this data ID for the span of the slot:
		                		capcty += ((LaborResource)res).calculateSlotValue(1, (Sandbox) sandbox, dataId, nxtPrd);
                			}
                		}
                		else {
	                		// Calculate from the entire set of assignments.
			                load += res.getLoadBetween(remainingProvider, nxtPrd.getStart(), nxtPrd.getEnd());
	
		                	// compute total bandwidth from capacity data on this resource
			                capcty += res.getCapacityBetween(nxtPrd.getStart(), nxtPrd.getEnd());
                		}
                	}
                }

				// Guards against division by zero; the result is 1 minus load over capacity, so 30
				// hours of load on 40 hours of capacity gives 0.25, and an over-allocation gives a
				// negative value.
				if (capcty > 0.0) {
					// compute percentage from absolutes - percentage value is 0.0-1.0
					value = 1.0 - (load / capcty);
				}
            }
            catch (LoadInterruptedException e) {
            	// With calculate set the interruption is passed on to the caller; otherwise the
            	// field reads as zero availability.
            	if (calculate) {
            		throw new FieldLoadDataException();
            	} else {
            		// interrupted operation just sets value to 0
            		value = 0.0;
            	}
            }
        }

		return new FieldDoubleData(sandbox, value);
	}
	

}
