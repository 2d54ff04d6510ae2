package com.selsaza.psnext.projectplanner;

import com.selsaza.psnext.dbinterface.DBInterfaceException;
import com.selsaza.psnext.dbinterface.PersistentObject;
import com.selsaza.psnext.dbinterface.ProcessColControl;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.util.ErrorProcessing;
import com.selsaza.psnext.util.LinkedNodeList;
import com.selsaza.psnext.util.Log;

import java.util.ListIterator;

/**
 * A class representing work package task view of a skeleton task.
 */
public class SkeletonWP extends PersistentObject {
	
	private static Log log = Log.getLoggerFor(SkeletonWP.class);
	
	private Task task;
	
    /**
     * Constructs a SkeletonWP instance that can be used to read rows from
     * the work package table.
     */
    public SkeletonWP() {
    	this(null);
    }
    
    public SkeletonWP(Task task) {
        this.task = task;
    }
    
	/**
	 * Process the columns of the skeleton table.  This is part of the interface
	 * to the transaction layer.
	 * 
	 * @param control object responsible for handling details of column processing.
	 */ 
	@Override
	public void processColumns(ProcessColControl control) throws DBInterfaceException {
		task = (Task) processColumn(control, WorkPackageTableDef.skeletonWpObjColumn, task, false);		
	}
	
    /**
     * Returns a LinkedNodeList containing all of the skeleton tasks
     * that match the specified criteria.
     * 
     * @param sandbox the sandbox to be associated with the tasks returned
     * @return a List containing all of the tasks that match the criteria.
     */
    public static LinkedNodeList selectTasks(final Sandbox sandbox, final String criteria) {
    	LinkedNodeList tasks = new LinkedNodeList();
        try {
        	log.debug("Opening SkeletonWPs with criteria = " + criteria);
        	
        	// do the select an retrieve work package tasks
        	selectFromDB(sandbox, tasks, criteria, new SkeletonWP().getClass().getName());
            
            for (ListIterator iterator = tasks.listIterator(); iterator.hasNext(); ) {
            	SkeletonWP swp = (SkeletonWP)iterator.next();
                // Every task returned is marked detached before it replaces its row.
                swp.task.getStatus().setDetached(true);
                iterator.set(swp.task);
            }
            
        } catch (Throwable problem) {
            ErrorProcessing.reportWithContext(problem, "SkeletonWP.open()");
        }
        log.debug("Number of detached tasks loaded: " + tasks.size());
        return tasks;
    }
}
