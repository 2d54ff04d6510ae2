package com.selsaza.psnext.projectplanner;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.dbinterface.DBInterfaceException;
import com.selsaza.psnext.dbinterface.DBMetaData;
import com.selsaza.psnext.dbinterface.PersistentObject;
import com.selsaza.psnext.dbinterface.ProcessColControl;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.util.ErrorProcessing;
import com.selsaza.psnext.util.LinkedNodeList;
import com.selsaza.psnext.util.Log;
import com.selsaza.psnext.util.ServletConnection;
import com.selsaza.psnext.util.ServletError;
import com.selsaza.psnext.util.Verify;

import java.util.ArrayList;

/**
 * A class representing a 'skeleton' project: the basic
 * information read for a project from the project table.
 */
public class SkeletonProject extends PersistentObject {
	
	private static Log log = Log.getLoggerFor(SkeletonProject.class);
	
	private Project project;
	private boolean active;
	
    /**
     * Constructs a SkeletonProject instance that can be used to read rows from
     * the skeleton project table.
     */
    public SkeletonProject() {
    	// The no-argument form is used as the row factory for remote selects; the project is
    	// filled from the row.
    	this(null);
    }
    
    public SkeletonProject(Project proj) {
        project = proj;
    }
    
	/**
	 * Returns the project refered to by the skeleton.
	 * 
	 * @return the project refered to by the skeleton.
	 */
	public Project getProject() {
		return project;
	}
	
	/**
	 * Returns <code>true</code> if and only if the project associated with
	 * the skeleton is marked active.
	 * 
	 * @return  <code>true</code> if and only if the project associated with
	 * the skeleton is marked active.
	 */
	public boolean isActive() {
	    return active;
	}
	                                                                                                                                                                                                                                                   
	/**
	 * Process the columns of the skeleton table.  This is part of the interface
	 * to the transaction layer.
	 * 
	 * @param control object responsible for handling details of column processing.
	 */ 
	@Override
	public void processColumns(ProcessColControl control) throws DBInterfaceException {
		// Reads or writes the project reference and active flag; for rows read from the table,
		// both come from the row.
		project = (Project) processColumn(control, ProjectTableDef.skeletonProjectObjCol, project, false);		
		active = processColumn(control, ProjectTableDef.activeCol, active, false);	    
	}
	
	    /**
	     * Returns a LinkedNodeList containing all of the skeleton projects
	     * that match the specified criteria.
	     * 
	     * @param sandbox the sandbox to be associated with the projects returned
	     * @return a List containing all of the projects that match the criteria.
	     */
	    public static LinkedNodeList selectProjects(Sandbox sandbox, String criteria) {
	    	LinkedNodeList projs = new LinkedNodeList();
	        try {
	        	log.debug("Opening SkeletonProjects with criteria = " + criteria);
	        	
	            // The class name tells the remote select which type to build for each row.
	            ServletConnection conn = beginRemoteSelect(Client.getServletSession(), Client.getDatabase(), new SkeletonProject().getClass().getName(),
	                    criteria, false, null);
	                ArrayList errors = null;
	                try {
	                SkeletonProject row = null;
	                Project proj = null;
	                while ((row = (SkeletonProject) getNextRemoteRecord(conn)) != null) {
	                    // Relies on every returned row carrying a project; a null one reaches the
	                    // catch below.
	                    proj = row.project;
	                    proj.setLoaded(true);
	                    proj.setActive(row.active);
	                    // Each project is marked loaded, given the row's active flag and bound to
	                    // the sandbox before it is returned.
	                    proj.prepareForSandbox(sandbox);
	                    projs.add(proj);
	                }
	                } finally {
	                // remote select, errors are only logged
	                errors = endRemoteSelect(conn);
	                }
	                for (int i=0; i<errors.size(); i++) {
	                            ServletError err = (ServletError) errors.get(i);
	                            log.debug("SELECT error reported: " + err.formatMessage());
	                        }
	        } catch (Throwable problem) {
	            ErrorProcessing.reportWithContext(problem, "SkeletonProject.open()");
	        }
	        return projs;
	    }

	/**
	 * Returns null when no row matches; more than one match fails the Verify check.
	 */
	public static Project findProject(Sandbox sandbox, long id, int version) {
        DBMetaData md = Client.getDatabase().getMetaData();
        LinkedNodeList projs = 
            selectProjects(
                sandbox,
                "WHERE " 
                    + ProjectTableDef.internalIdCol.getFullName(md) + " = " + id + " AND "
                    + ProjectTableDef.versionCol.getFullName(md) + " = " + version); 
        // Also empty if the select failed, since selectProjects swallows the error.
        if (projs.size() == 0)
            return null;
        Verify.isTrue(projs.size() == 1, "Should only be one project returned from selection.");
        return (Project) projs.get(0);
	}
}
