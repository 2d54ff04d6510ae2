/*
 * Walks the labor assignments of the tasks supplied by a task iterator and yields only those that
 * pass a match test, or yields at most one fixed assignment. The test uses a set of resources, a
 * single resource, or an organization, job classification and skill filter, in that order of
 * precedence. Because the constructors leave current null, reset() must be called first to prime
 * the first match. After that, next() returns the primed element and looks ahead for the following
 * one. The copy constructor clones the underlying iterators so a copy can advance independently.
 */
package com.selsaza.psnext.projectplanner;

import com.selsaza.psnext.util.Util;
import com.selsaza.psnext.framework.Organization;
import com.selsaza.psnext.resourcemgr.JobClassification;
import com.selsaza.psnext.resourcemgr.LaborResource;
import com.selsaza.psnext.resourcemgr.Skill;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.ExtIteratorAdapter;
import com.selsaza.psnext.util.LinkedNodeList;

public class LaborAssignmentIterator extends ExtIteratorAdapter {

	private ExtIterator taskIterator;
	private ExtIterator resourceIterator;
	private LaborResource resource;
	private ExtIterator assignmentIterator;
	private LaborAssignment fixedAssignment;
	private LaborAssignment current;
	private Organization organization;
	private JobClassification jobClassification;
	private Skill skill;
	/**
	 * True when any of organization, jobClassification or skill is set; matches() consults it only
	 * when neither a resource iterator nor a resource is given.
	 */
	private boolean hasFilter;	

	public LaborAssignmentIterator(ExtIterator ti, ExtIterator ri, LaborResource r, LaborAssignment fixedAssignment) {
		taskIterator = ti;
		resourceIterator = ri;
		resource = r;
		assignmentIterator = null;
		this.fixedAssignment = fixedAssignment;
		current = null;
		hasFilter = false;
	}
	
	public LaborAssignmentIterator(ExtIterator ti) {
		this(ti,(ExtIterator)null,(LaborResource)null,(LaborAssignment)null);
	}
	
	public LaborAssignmentIterator(ExtIterator ti, LaborResource r ) {
		this(ti,null,r,null);
	}

	/**
	 * The three filters are combined with AND; if all are null, hasFilter stays false and every
	 * assignment matches.
	 */
	public LaborAssignmentIterator(ExtIterator ti, Organization organization, JobClassification jobClassification, Skill skill) {
		this(ti);
		this.organization = organization;
		this.jobClassification = jobClassification;
		this.skill = skill;
		hasFilter=(organization!=null)||(jobClassification!=null)||(skill!=null);
	}
	
	public LaborAssignmentIterator(LaborAssignmentIterator li ) {
		taskIterator = li.taskIterator!=null ? (ExtIterator)li.taskIterator.clone() : null;
		resourceIterator = li.resourceIterator!=null ? (ExtIterator)li.resourceIterator.clone() : null;
		assignmentIterator = li.assignmentIterator!=null ? (ExtIterator)li.assignmentIterator.clone() : null;
		resource = li.resource;
		fixedAssignment = li.fixedAssignment;
		current = li.current;
		// Filter fields are copied only when set, otherwise they keep their null defaults, which
		// gives the same match behaviour.
		if ( li.hasFilter ) {
			hasFilter=true;
			organization = li.organization;
			jobClassification = li.jobClassification;
			skill = li.skill;
		}
	}
	
	@Override public boolean equals(Object o) {
		if (o instanceof LaborAssignmentIterator) { // this also filters out nulls
			LaborAssignmentIterator ai = (LaborAssignmentIterator)o;
			// Equality compares only the task and resource iterators and the fixed assignment by
			// identity, not the position, resource or filters.
			return (Util.isEqual(taskIterator,ai.taskIterator)) && (Util.isEqual(resourceIterator,ai.resourceIterator)) && (fixedAssignment==ai.fixedAssignment);
		}
		
		return false;
	}

	/**
	 * With init true the walk restarts from the first task; with false it resumes inside the
	 * current task's assignment iterator exactly where the previous call stopped.
	 */
	private LaborAssignment findNext(boolean init) {
		LaborAssignment assignment;
		
		if (init) {
			taskIterator.reset();
		}
		
		while (taskIterator.hasNext()) {
			if (init) {
				assignmentIterator = ((Task)taskIterator.current()).getAssignmentIterator();
				assignmentIterator.reset();
			}
			
			while (assignmentIterator.hasNext()) {
				assignment = (LaborAssignment)assignmentIterator.current();
				// Advancing before the match test means the next call resumes past the assignment
				// being returned.
				assignmentIterator.next();

				if (matches(assignment)) {
					return assignment;
				}
			}

			// Once a task's assignments are exhausted, move to the next task and set init so that
			// task's assignment iterator is fetched and reset.
			taskIterator.next();
			init=true;
		}
		return null;
	}
	
@Override public void reset() {
		current = null;

		// A fixed assignment bypasses the task walk entirely, yielding that single assignment only
		// if it matches.
		if (fixedAssignment!=null) {
			if (matches(fixedAssignment)) {
				current = fixedAssignment;
			}
		} else if (taskIterator!=null) {
			current = findNext(true);
		}
	}

@Override public boolean hasNext() {
		return (current != null);
	}

@Override public Object current() {
		return current;
	}

@Override public Object next() {
		Object obj = current();

		// A fixed assignment is a one-element sequence, so iteration ends after it.
		if (fixedAssignment!=null) {
			current = null;
		} else {
			current = findNext(false);
		}

		return obj;
	}
	/**
	 * Resources are compared by identity and organization and job classification by internal id.
	 * For example, a resource iterator over R1, R2 and an assignment whose resource is R2 returns
	 * true on the second step.
	 */
	public boolean matches(LaborAssignment fAssignment) {
		if (resourceIterator!=null) {
			// The resource iterator is rewound on every call because it is shared state reused for
			// each assignment tested.
			resourceIterator.reset();
			while (resourceIterator.hasNext()) {
				LaborResource r = (LaborResource)resourceIterator.current();

				if (fAssignment.getResource() == r) {
					return true;
				}
				resourceIterator.next();
			}
			return false;
		} else if (resource!=null) {
			return (fAssignment.getResource()==resource);
		} else if (hasFilter) {
			if (organization!=null) {
				Organization o = fAssignment.getOrganization();
				// An assignment with no organization fails whenever an organization filter is set;
				// the same holds for job classification and skills below.
				if ((o == null) || (o.getInternalId() != organization.getInternalId())) {
					return false;
				}
			}
			if (jobClassification!=null) {
				JobClassification r = fAssignment.getJobClassification();
				if ((r == null) || (r.getInternalId() != jobClassification.getInternalId())) {
					return false;
				}
			}
			if (skill!=null) {
				LinkedNodeList nodes = fAssignment.getSkills();
				if ((nodes == null) || (!nodes.contains(skill))) {
					return false;
				}
			}
		}
		
		return true;
	}
	
    /**
     * Create an iterator which is a copy of the given one.
     */
@Override public Object clone() {
        return new LaborAssignmentIterator(this);
    }
}
