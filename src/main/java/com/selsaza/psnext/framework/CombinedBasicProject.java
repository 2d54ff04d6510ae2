/*
 * Maps a project row to and from its table columns, and acts as a field value cache backed by one
 * user data block per project. processColumns is a single pass used for both reading and writing.
 * WithACL reads the resolver first so that the read branch can copy its ACL. Cached field lookups
 * check the user data block and then fall back to the field default; writes go into a block that
 * is created when first needed. convertTo20 walks every project row through SimpleProject, loads
 * each project in full, rewrites a few columns through UpdateProject, inserts field data for its
 * wrapped assignments and streams progress text to the caller.
 */
package com.selsaza.psnext.framework;

import com.selsaza.psnext.dbinterface.DBInterfaceException;
import com.selsaza.psnext.dbinterface.DBMetaData;
import com.selsaza.psnext.dbinterface.Database;
import com.selsaza.psnext.dbinterface.PersistentObject;
import com.selsaza.psnext.dbinterface.ProcessColControl;
import com.selsaza.psnext.fieldengine.Field;
import com.selsaza.psnext.fieldengine.FieldCacher;
import com.selsaza.psnext.fieldengine.FieldData;
import com.selsaza.psnext.fieldengine.FieldDataOperator;
import com.selsaza.psnext.fieldengine.FieldDataProvider;
import com.selsaza.psnext.fieldengine.FieldDataSet;
import com.selsaza.psnext.fieldengine.FieldListProvider;
import com.selsaza.psnext.fieldengine.FieldPutDataException;
import com.selsaza.psnext.fieldengine.FieldSandbox;
import com.selsaza.psnext.fieldengine.UserDataBlock;
import com.selsaza.psnext.projectplanner.Assignment;
import com.selsaza.psnext.projectplanner.AssignmentIterator;
import com.selsaza.psnext.projectplanner.Project;
import com.selsaza.psnext.projectplanner.ProjectTableDef;
import com.selsaza.psnext.util.ExtException;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.LinkedNodeList;
import com.selsaza.psnext.util.Slot;
import com.selsaza.psnext.util.Verify;

import java.io.ObjectOutputStream;
import java.sql.ResultSet;
import java.text.MessageFormat;
import java.util.Date;
import java.util.List;
import java.util.ResourceBundle;

public class CombinedBasicProject extends BasicProject 
implements FieldDataProvider, FieldCacher
{
	public static ResourceBundle bundle = 
		ExtResourceBundle.forBaseName("framework.CombinedBasicProject");   //$NON-NLS-1$

	/**
	 * Holds the raw field data exchanged by processRawData. It stays null until a read fills it or
	 * getUserDataBlock creates an empty one.
	 */
	public UserDataBlock userData = null;
	
	public CombinedBasicProject()
	{
	}
	
	public CombinedBasicProject(Project child, boolean createIfNull)
	{
		super(child, createIfNull);
	}

	/**
	 * Each processColumn result is assigned back to its field. On a read the fields therefore take
	 * the stored values, while on other passes the current values are handed to p. The trailing
	 * boolean differs per column and is passed through unchanged.
	 */
	public void processColumns(ProcessColControl p) throws DBInterfaceException 
	{
		mInternalID = processColumn(p, ProjectTableDef.internalIdCol, mInternalID, true);
		mID = processColumn(p, ProjectTableDef.idCol, mID, false);
		mVersion 		= processColumn(p, ProjectTableDef.versionCol, mVersion, true);
		setName(processColumn(p, ProjectTableDef.nameCol, getName(), false));
		active = processColumn(p, ProjectTableDef.activeCol, active, true);
		internalLock = processColumn(p, ProjectTableDef.internalLockCol, internalLock, true);
		mHasWorkPackages = processColumn(p, ProjectTableDef.hasWorkPackageCol, mHasWorkPackages, true);
	
		// Make sure this gets DST if appropriate
		Date aDate = processColumnWithDST(p, ProjectTableDef.lastModDateCol, getDate(lastModDate), false);
		
		manager1ID = processColumn(p, ProjectTableDef.manager1IdCol, manager1ID, false);
		manager2ID = processColumn(p, ProjectTableDef.manager2IdCol, manager2ID, false);
		manager3ID = processColumn(p, ProjectTableDef.manager3IdCol, manager3ID, false);
		start = processColumn(p, ProjectTableDef.startCol, start, true);
		finish = processColumn(p, ProjectTableDef.finishCol, finish, true);
		portFolderID = processColumn(p, ProjectTableDef.portFolderIdCol, portFolderID, false);

		// The user data block travels as raw data rather than a typed column. Its result replaces
		// userData, so a read discards any block built earlier.
		userData = (UserDataBlock) processRawData(p, userData);

		// These fixups only run on reads, because on other passes the fields already hold what was
		// sent.
		if (p.isReadOperation())
		{
			// WithACL processes resolver before calling this method. When resolver is null,
			// mProjectACL is left as it was.
			if (resolver != null )
			{
	    		mProjectACL = resolver.acl;
			}
			
			// A missing stored date becomes -1 in lastModDate. Otherwise the date's epoch
			// milliseconds are kept, so a Date at 1000 ms stores 1000.
			if (aDate == null)
			{
				lastModDate = -1;
			}
			else
			{
				lastModDate = aDate.getTime();	
			}
		}
	}

	/**
	 * Adds the resolver object column. It must be processed before super.processColumns so that
	 * the read branch there can copy resolver.acl into mProjectACL.
	 */
	public static class WithACL extends CombinedBasicProject
	{
	    public void processColumns(ProcessColControl p) throws DBInterfaceException 
	    {
			resolver = (Project.WithPerformingOrgs) processColumn(p, ProjectTableDef.resolverObjCol, resolver, false);

			super.processColumns(p);
	    }

	}

	public void reset()
	{
		super.reset();
    	// After the base reset, the current userData is handed to project. It may be null if no
    	// block was read or requested.
    	project.addUserDataBlock(-5L, userData);
	}

	/** @see FieldDataProvider#getFieldDataProviderId() */
    public int getFieldDataProviderId() 
    {
        return 1;
    }

    /** @see FieldDataProvider#getFieldListProvider(FieldSandbox) */
    public FieldListProvider getFieldListProvider(FieldSandbox fieldSandbox) 
    {
        // Neither a field list provider nor a summary iterator is offered, so callers get null
        // from this method and from getSummaryIterator.
        return null;
    }

    /** @see FieldDataProvider#getSummaryIterator() */
    public ExtIterator getSummaryIterator() 
    {
        return null;
    }

    /** @see FieldDataProvider#getInternalId() */
    public long getInternalId() 
    {
        return mInternalID;
    }

    /** @see FieldCacher#getUserDataBlock() */
    public UserDataBlock getUserDataBlock() 
    {
        // The block is created lazily so that putCachedValue always has one to write into.
        // getCachedValue reads the field directly and never creates it.
        if (userData == null)
        {
            userData = new UserDataBlock();
        }
        return userData;
    }

    /** @see FieldCacher#isUndoable() */
    public boolean isUndoable() 
    {
        return false;
    }

    /** @see FieldCacher#getCachedValue(FieldSandbox, Field, Slot) */
    public FieldData getCachedValue(FieldSandbox fieldSandbox, Field field, Slot slot) 
    {
        FieldData cachedValue = null;
        // A null block and a miss inside the block both fall through to the default lookup.
        if (userData != null)
        {
            cachedValue = userData.getFieldData(fieldSandbox,field,slot);
        }
        if (cachedValue == null)
        {
            // Fall back to the field's default value
            if ((!field.isBitTwo()) && (!field.isBitFour()) && (!field.isSynthetic()))
            {
                cachedValue = field.getDefaultValue(fieldSandbox, (FieldDataOperator) null);
            }
        }
        // The result can be null when the block has no entry and the field is flagged by isBitTwo,
        // isBitFour or isSynthetic, or when its default is null.
        return cachedValue;
    }

    /** @see FieldCacher#putCachedValue(FieldSandbox, Field, FieldData, Slot) */
    public void putCachedValue(FieldSandbox fieldSandbox, Field field, FieldData value, Slot slot)
    {
        try
        {
            // getUserDataBlock creates the block if needed, and this instance is passed along with
            // the value. A FieldPutDataException is swallowed, so the caller is never told that a
            // put failed.
            getUserDataBlock().putFieldData(fieldSandbox,field,this,value,slot);
        }
        catch (FieldPutDataException e)
        {
            // ignored
        }
    }

    
   	/**
   	 * A lightweight row holding only the internal id and version. convertTo20 uses it to count and
   	 * walk every project row before loading each full project by those two values.
   	 */
   	public static class SimpleProject extends PersistentObject
	{
   		public long mInternalID;
   		public int mVersion;
   		
    @Override
    public void processColumns(ProcessColControl p) throws DBInterfaceException
    {
        mInternalID = processColumn(p, ProjectTableDef.internalIdCol, mInternalID, true); 
		mVersion = processColumn(p, ProjectTableDef.versionCol, mVersion, true);
    }
		

	}
   	
   	
   	/**
   	 * Writes a subset of project columns for one project. capture must run first, because
   	 * processColumns dereferences project. The results of processColumn are discarded here.
   	 */
   	public static class UpdateProject extends PersistentObject
   	{
    	private Project project;
   		private Object  acl;
   		private Object 		calendarId;
   		private boolean hasWorkPackages;
   		
   		/**
   		 * Takes a snapshot of the summary-task flag, performing orgs view and access ACL at call
   		 * time, so later changes need another capture. Internal id and version are instead read
   		 * from project when processColumns runs.
   		 */
   		public void capture(Project aProject)
   		{
   			hasWorkPackages = aProject.hasSummaryTasks();   			
   			acl = aProject.getPerformingOrgsView();
   			calendarId = aProject.getAccess().getAcl();
   			project = aProject;
   		}

   		public void processColumns(ProcessColControl aProcessCtrl) throws DBInterfaceException
   		{
   	        processColumn(aProcessCtrl, ProjectTableDef.internalIdCol, project.getInternalId(), true); 
   			processColumn(aProcessCtrl, ProjectTableDef.versionCol, project.getVersion(), true);  	
   			processColumn(aProcessCtrl, ProjectTableDef.hasWorkPackageCol, hasWorkPackages, false);
   			processColumn(aProcessCtrl, ProjectTableDef.resolverObjCol, acl, false);
   			processColumn(aProcessCtrl, ProjectTableDef.projectAclCol, calendarId, false);
   		}
   	}
   	
	
	/**
	 * Writes the project count to aOutStream as a string, then two messages per project,
	 * converting each project in turn. Any throwable is wrapped in an ExtException, and the
	 * finally block closes the result set.
	 */
	public static void convertTo20  (ObjectOutputStream aOutStream, Database aDb, SessionData aSession)
	throws ExtException
	{
		boolean error = false;
		ResultSet tableRs = null;
		Object lgr = null;
        try
        {
            Sandbox sandbox = new Sandbox();
    		ValidateRequirements preValidateReqs = sandbox.getValidateRequirements(aDb);

    		UpdateProject updateProjects = new UpdateProject();
    		FieldDataSet fieldData = new FieldDataSet();
    		
    		DBMetaData meta = aDb.getMetaData();
    		
    		// Delete the records whose dataset id is -1.
    		fieldData.deleteRecordsFromMyTable(aDb, aSession, 
    				"WHERE " + FieldDataSet.TableDef.datasetIdCol.getFullName(meta) + //$NON-NLS-1$
    				" = " + '-' + "1");  //$NON-NLS-1$ //$NON-NLS-2$

            // Get the project count.
            int projCount = 0;
            // The same null whereClause goes to getCount and to select, so the count sent first
            // covers the same rows that are walked.
            String whereClause = null;

            // Get all projects in system
           	SimpleProject sp = new SimpleProject();            
            projCount = SimpleProject.getCount(aDb, sp, whereClause);
            aOutStream.writeObject(String.valueOf(projCount));
            aOutStream.flush();
            
            tableRs = sp.select(aDb,whereClause,null);
            int projCtr = 0;
            while (tableRs.next())
            {
                projCtr++;
                // sp is reused for every row; each load overwrites mInternalID and mVersion.
                sp.loadFromResultSet(
                        tableRs, 
                        aDb.getMetaData(), null);
                
                
                // The full project is selected by internal id and version together, so id 42 at
                // version 3 matches only that revision.
                String whereById = 
                    Project.buildWhereByInternalId(aDb.getMetaData(), sp.mInternalID, sp.mVersion, false);  
                List<Project> aList = Project.loadList(new Project.ServerProjLoader(aDb, whereById), false, false);
                // Zero matches or several matches are reported through Verify. If that call
                // returns, the first entry is used when any exist, and conversion is skipped when
                // none do.
                if ((aList == null) || (aList.size() != 1))
                {
                    Verify.assertTrue(false,
                        "Should be exactly one project returned from selection. " + (aList == null ? "Returned is null" : "Returned = " + Integer.toString(aList.size())) + 
        										". PID = " +  Long.toString(sp.mInternalID) + " Ver = " + Integer.toString(sp.mVersion));  //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                }
                Project aProj = null;
                if ((aList != null) && (aList.size() != 0))
                {
                	aProj = (Project)aList.get(0);
                }
                
                
                // Report progress
                aOutStream.writeObject(MessageFormat.format(bundle.getString("Updating_project_0_of_1_"), //$NON-NLS-1$
   						new Integer[] { new Integer(projCtr), new Integer(projCount) } ));
                aOutStream.flush();
                
                // When no project was loaded, the internal id is shown in place of the name.
                aOutStream.writeObject(MessageFormat.format(bundle.getString("Project_Name_0_"),  //$NON-NLS-1$
                	new Object[] { ((aProj == null) ? 
                			Long.toString(sp.mInternalID) : aProj.getName())}));
                aOutStream.flush();
                
                if (aProj != null)
                {
	                // The order matters: requirements are added, loaded into the sandbox, and only
	                // then is the project prepared for the sandbox and for conversion before its
	                // columns are captured and updated.
	                aProj.addValidateRequirements(sandbox, preValidateReqs);

	                sandbox.loadRequirements(aDb, preValidateReqs, true);
	                aProj.prepareForSandbox(sandbox);
	                
	                // Write the update for each project
	                aProj.prepareForConversion();
	                updateProjects.capture(aProj);
	                updateProjects.update(aDb, aSession, null, false);
	
	                // Assignments are wrapped only around the insert and unwrapped afterwards, so
	                // the project's tasks end up unwrapped again.
	                FieldDataSet fd = new FieldDataSet(aProj);
	                
	                // Wrap the assignments and set them into the FieldDataSet.
	                LinkedNodeList<Assignment> projectList = new LinkedNodeList<Assignment>();
	                AssignmentIterator taskListIter = new AssignmentIterator(aProj.getTaskListIterator());
	                taskListIter.rewind();
	                while(taskListIter.hasNext())
	                {
	                	Assignment node = (Assignment) taskListIter.next();
	                	node.wrapTask();
	                	projectList.add(node);
	                }
	                
	                fd.setData(projectList);
	                
	                try
	                {
	                    // An insert failure is printed and not rethrown, so the run continues with
	                    // the next project and the unwrap loop still executes.
	                    fd.insert(aDb, aSession, null);
	                }
	                catch (DBInterfaceException e)
	                {
	                    e.printStackTrace();
	                }
	                    	
	                // Now unwrap the Assignments again.
	                for(Assignment node : projectList)
	                {
	                    node.unwrapTask();                        	
	                }
	            }                    
            }
        }
        catch (Throwable t)
        {
			// Marks that an exception is already propagating, so the finally block does not report
			// a second one from close.
			error = true;
			throw ExtException.wrap(t, "Failed during CombinedBasicProject.convertTo20."); //$NON-NLS-1$
        }
		finally
		{
			try
			{
				SimpleProject.close(tableRs);
			}
			catch (DBInterfaceException x)
			{
				if (!error)
				{
					Verify.reportException(x, "Problems closing Result set for Project convertfor20 "); //$NON-NLS-1$
				}
			}
		}
	}

}
