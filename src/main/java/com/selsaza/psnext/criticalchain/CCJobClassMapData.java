package com.selsaza.psnext.criticalchain;

import com.selsaza.psnext.framework.Resource;
import com.selsaza.psnext.projectplanner.Assignment;
import com.selsaza.psnext.resourcemgr.JobClassification;
import com.selsaza.psnext.util.ExtListIterator;
import com.selsaza.psnext.util.LinkedNodeList;
import com.selsaza.psnext.util.Verify;

import java.util.Vector;

/**
 * Usage and availability of one job class, one UsageAvailInfo per assignment list index, plus its
 * resources and direct sub-classes.
 */
public class CCJobClassMapData {

	public CCJobClassMap map; // link between data node and the map it's stored in

	public JobClassification jobClass; // this object's JobClassification

	public JobClassification parentClass; // this object's parent's JobClassification

	public JobClassification topClass; // this object's topClass JobClassification

	public LinkedNodeList<Resource> resources; // resources that are part of this classification

	public LinkedNodeList<JobClassification> subClasses; // keys of sub
															// classifications

	public Vector<UsageAvailInfo> usageAvail; // usage/availability entries, indexed by assignment
												// list entry

	public boolean hasSpecialResource = false; // is any resource flagged as deleted

	/**
	 * Constructor.
	 * 
	 * @param map links data to the map that contains it
	 * @param jobClass this object's jobClass
	 */
	public CCJobClassMapData(CCJobClassMap map, JobClassification jobClass) {
		this.map = map;
		this.jobClass = jobClass;
		// Assumes the parent of a job class is a JobClassification or null.
		this.parentClass = (JobClassification) jobClass.getParent();
		this.topClass = null; // cache this here
		this.resources = new LinkedNodeList<Resource>();
		this.subClasses = new LinkedNodeList<JobClassification>();
		this.usageAvail = new Vector<UsageAvailInfo>();
	}

	/**
	 * Top-most ancestor class of this jobClassData.
	 * 
	 * @return JobClassification object
	 */
	public JobClassification getTopClass() {
		// Cached on first call; a later change to the map does not update it.
		if (topClass == null) {
			topClass = jobClass;
			CCJobClassMapData data = this;

			// Climbs parents only while each has data in the map, so the top is the highest
			// ancestor the map knows, not necessarily the root.
			while (data != null && data.parentClass != null) {
				data = map.getData(data.parentClass);
				if (data != null) {
					topClass = data.jobClass;
				} else {
					break;
				}
			}
		}
		return topClass;
	}

	/**
	 * Set 'null' in usageAvailArray at index.
	 * 
	 * @param index the target array index
	 */
	public void clearUsage(int index) {
		// The slot stays in place so indexes of the other entries do not shift.
		usageAvail.set(index, null);
	}

	/**
	 * Helper method for resource add. Adds each resource's slot to its entry at index (or at
	 * parentIndex), and the total to this class and all its parent classes at index.
	 * 
	 * @param index the target index for usage array
	 * @param parentIndex parent assignment list index
	 * @param start the usage start time
	 * @param end the usage end time
	 * @param fromCalendar is calendar applicable for this slot
	 * @param elapsed time for this period
	 */
	public void addUsage(int index, int parentIndex, long start, long end, boolean fromCalendar, double elapsed) {
		UsageAvailInfo usageInfo = usageAvail.get(index);
		UsageAvailInfo parentInfo = null;
		if (parentIndex >= 0) {
			parentInfo = usageAvail.get(parentIndex);
		}

		double resourceTotal = 0; // total usage from all the resources

		UsageAvailInfo resInfo = null;
		UsageAvailInfo parentResInfo = null;
		ExtListIterator iterator = resources.nodeIterator();
		iterator.toFirst();
		while (iterator.hasNext()) {
			Resource resource = (Resource) iterator.next();
			// Each resource is charged only its own slot within [start,end].
			double resElapsed = CritChain.minResourceSlot(resource, start, end, fromCalendar, elapsed);

			resInfo = usageInfo.childInfos.get(resource);
			if (parentInfo != null) {
				parentResInfo = parentInfo.childInfos.get(resource);
			} else {
				parentResInfo = null;
			}

			// A resource is charged in this entry if it has info there, else in the parent entry,
			// else not at all.
			if (resInfo != null) {
				resInfo.usage += resElapsed;
				resourceTotal += resElapsed;
			} else if (parentResInfo != null) {
				parentResInfo.usage += resElapsed;
				resourceTotal += resElapsed;
			}
		}

		// The total goes to this class and every ancestor at index. Two resources charged 3 and 5
		// add 8 at each level.
		if (resourceTotal > 0) {
			CCJobClassMapData data = this;

			while (data != null) {
				data.usageAvail.get(index).usage += resourceTotal;
				data = map.getData(data.parentClass);
			}
		}
	}

	/**
	 * Helper method for fixed assignment add. Note: for parent classes, fixed assignments are added
	 * to the top-level entry (it's like == 1 resource) to prevent multiple resources from being
	 * claimed by the same fixed assignment (if a parent of another job class).
	 * 
	 * @param assignment an Assignment object
	 * @param index the index
	 */
	public void addAssignment(Assignment assignment, int index) {
		UsageAvailInfo usageInfo = usageAvail.get(index);

		double max = CritChain.maxRate(assignment);
		Resource resource = assignment.getResource();

		// The resource's own entry gains both usage and availability, so it stays balanced.
		if (resource != null) {
			// get update the resourceInfo map
			UsageAvailInfo resInfo = usageInfo.childInfos.get(resource);

			if (resInfo != null) {
				resInfo.usageTotal += max;
				resInfo.availTotal += max;
				resInfo.valid = true;
			}
		}

		CCJobClassMapData data = this;
		while (data != null) {
			UsageAvailInfo dataInfo = data.usageAvail.get(index);

			dataInfo.usageTotal += max;
			// Ancestors only gain usage, so a fixed assignment counts as one unit against a parent
			// class without adding capacity there.
			if (data == this && resource == null) {
				dataInfo.availTotal += max;
			}
			dataInfo.valid = true;

			data = map.getData(data.parentClass);
		}

	}

	/**
	 * Determines if the usage at both indexes fits the availability of this class, its resources
	 * and its parent classes.
	 * 
	 * @param resIndex index into array to check for availability
	 * @param parentResIndex the corresponding parent usage list index
	 * @return boolean
	 */
	public boolean isAvailable(int resIndex, int parentResIndex) {
		boolean available = true;

		CCJobClassMapData data = this;

		// Stops at the first class or resource that does not fit, and climbs to the parent class
		// only while all fit.
		while (available && data != null) {
			UsageAvailInfo resInfo = data.usageAvail.get(resIndex);
			UsageAvailInfo parentResInfo = data.usageAvail.get(parentResIndex);

			ExtListIterator iterator = data.resources.nodeIterator();
			iterator.toFirst();
			while (available && iterator.hasNext()) {
				Resource resource = (Resource) iterator.next();

				UsageAvailInfo resValue = resInfo.childInfos.get(resource);
				UsageAvailInfo parentResValue = parentResInfo.childInfos.get(resource);

				// With both entries present, the parent's total counts only if it is valid;
				// otherwise the value found so far stands.
				if (resValue != null && parentResValue != null) {
					if (parentResValue.valid) {
						available = resValue.usageTotal + parentResValue.usageTotal <= resValue.usage;
					}
				} else {
					if (resValue != null) {
						available = resValue.usageTotal <= resValue.usage;
					} else if (parentResValue != null && parentResValue.valid) {
						available = parentResValue.usageTotal <= parentResValue.usage;
					}
				}
			}

			if (available) {
				// Class level: combined totals must not exceed the usage held at resIndex.
				if (parentResInfo.valid) {
					available = resInfo.usageTotal + parentResInfo.usageTotal <= resInfo.usage;
				}

				// got to parent class now
				data = map.getData(data.parentClass);
			}
		}

		return available;
	}

	/**
	 * Returns true if usage and availability in both usage entries are the same, for this class
	 * and its resources only.
	 * 
	 * @param index the index for this node
	 * @param otherIndex the index of the other node
	 * @return true
	 */
	public boolean isSameUsage(int index, int otherIndex) {
		UsageAvailInfo usageInfo = usageAvail.get(index);
		UsageAvailInfo otherUsageInfo = usageAvail.get(otherIndex);

		ExtListIterator iterator = resources.nodeIterator();
		iterator.toFirst();
		while (iterator.hasNext()) {
			Resource resource = (Resource) iterator.next();
			UsageAvailInfo usage = usageInfo.childInfos.get(resource);
			UsageAvailInfo othUsage = otherUsageInfo.childInfos.get(resource);

			// A resource present in only one entry makes the entries differ.
			if (usage != null && othUsage != null) {
				if (usage.valid != othUsage.valid) {
					return false;
				} else if (usage.valid && (usage.usageTotal != othUsage.usageTotal || usage.availTotal != othUsage.availTotal)) {
					return false;
				}
			} else if (usage != null || othUsage != null) {
				return false;
			}
		}

		// check job class-level availability
		if (usageInfo.valid != otherUsageInfo.valid) {
			return false;
		} else if (usageInfo.valid && (usageInfo.usageTotal != otherUsageInfo.usageTotal || usageInfo.availTotal != otherUsageInfo.availTotal)) {
			return false;
		}

		return true;
	}

	/**
	 * Merge in usage from other entry in array. Only updates this node.
	 * 
	 * @param index the index into the array
	 * @param otherIndex the index into the other node's array
	 */
	public void mergeUsage(int index, int otherIndex) {
		UsageAvailInfo usageInfo = usageAvail.get(index);
		UsageAvailInfo otherUsageInfo = usageAvail.get(otherIndex);

		ExtListIterator iterator = resources.nodeIterator();
		iterator.toFirst();
		while (iterator.hasNext()) {
			Resource resource = (Resource) iterator.next();
			UsageAvailInfo usage = usageInfo.childInfos.get(resource);
			UsageAvailInfo othUsage = otherUsageInfo.childInfos.get(resource);
			if (usage != null && othUsage != null) {
				// Resources present only in the other entry are copied, so later changes to the
				// copy leave the other entry alone.
				usage.accumulate(othUsage);
			} else if (usage == null && othUsage != null) {
				// copy the other entry's resource info into this entry
				UsageAvailInfo copiedOther = new UsageAvailInfo(othUsage);
				usageInfo.childInfos.put(resource, copiedOther);
			}
		}

		usageInfo.accumulate(otherUsageInfo);

		// Each entry holds at most one info per resource of the class.
		Verify.check(usageInfo.childInfos.size() <= resources.size());
	}

	/**
	 * Apply usage from usage array entry at otherIndex to this location.
	 * 
	 * @param index the index
	 * @param otherIndex the other index
	 */
	public void subtractUsage(int index, int otherIndex) {
		UsageAvailInfo usageInfo = usageAvail.get(index);
		UsageAvailInfo otherUsageInfo = usageAvail.get(otherIndex);

		ExtListIterator iterator = resources.nodeIterator();
		iterator.toFirst();
		while (iterator.hasNext()) {
			Resource resource = (Resource) iterator.next();
			UsageAvailInfo usage = usageInfo.childInfos.get(resource);
			UsageAvailInfo othUsage = otherUsageInfo.childInfos.get(resource);
			if (usage != null && othUsage != null) {
				// Despite the name, this keeps the larger value per field through takeMax.
				usage.takeMax(othUsage);
			} else if (usage == null && othUsage != null) {
				// if this node doesn't have required res usage info, add it here
				UsageAvailInfo copiedOther = new UsageAvailInfo(othUsage);
				usageInfo.childInfos.put(resource, copiedOther);
			}
		}

		usageInfo.takeMax(otherUsageInfo);
	}

	/**
	 * Provide a means to check the excess at application time.
	 * 
	 * @param obj job class or resource
	 * @param asgnListIndex the index we're interested in
	 * @return the excess
	 */
	public double getExcess(Object obj, int asgnListIndex) {
		double excess = 0;

		UsageAvailInfo usageInfo = usageAvail.get(asgnListIndex);
		Verify.check(usageInfo != null);

		if (obj instanceof Resource) {
			UsageAvailInfo resInfo = usageInfo.childInfos.get((Resource) obj);
			// For a resource the excess is usage over availability: usageTotal 10 against usage 8
			// gives 2.
			if (resInfo != null && resInfo.usageTotal > resInfo.usage) {
				excess = resInfo.usageTotal - resInfo.usage;
			}
		} else {
			Verify.check(obj == jobClass);
			if (usageInfo.usageTotal > usageInfo.usage) {
				// For the class, as for a resource, the excess is the amount of the overrun.
				excess = usageInfo.usageTotal - usageInfo.usage;
			}
		}

		return excess;
	}
}
