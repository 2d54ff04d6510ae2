package com.selsaza.psnext.mywork;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.fieldengine.FilterField;
import com.selsaza.psnext.framework.BasicTask;
import com.selsaza.psnext.framework.BasicWorkPackage;
import com.selsaza.psnext.framework.MyWorkTask;
import com.selsaza.psnext.framework.Person;
import com.selsaza.psnext.framework.ProjectHierarchyManager;
import com.selsaza.psnext.util.CursorMgr;
import com.selsaza.psnext.util.ErrorProcessing;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.LinkedNodeList;
import com.selsaza.psnext.util.PlainDate;
import com.selsaza.psnext.util.Util;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ResourceBundle;
import java.util.TreeSet;
import java.util.Vector;

import javax.swing.tree.DefaultTreeModel;

/**
 * Tree model for picking tasks to add: projects, work packages and non-project items sit under the
 * root and load their children lazily on first expansion. A separate row map flattens the visible
 * nodes so a grid can address them by row index.
 */
public class AddTaskTree extends DefaultTreeModel {

    public AddTaskTree(int viewMode, long resourceId, HashMap selectedTaskIds,
    					HashMap projectMap, HashMap tpMap, PlainDate startDate, PlainDate endDate,
    					AddTaskDlg.FilteringOptions filteringOptions, long selectedProjectId, long selectedWorkPackageId)
    {
    	this(viewMode, resourceId, selectedTaskIds, projectMap, tpMap, startDate, endDate, 
    		 filteringOptions, selectedProjectId, selectedWorkPackageId, false);
    }

    /**
     * The filter settings are copied into fields here, so changing filteringOptions after
     * construction does not affect later loads, except where the whole options object is passed on
     * in loadTree.
     */
    public AddTaskTree(int viewMode, long resourceId, HashMap selectedTaskIds,
    					HashMap projectMap, HashMap tpMap, PlainDate startDate, PlainDate endDate,
    					AddTaskDlg.FilteringOptions filteringOptions, long selectedProjectId, long selectedWorkPackageId,
    					boolean showAllTasks)
    {
        super(new AddTaskTreeNode());

        this.resourceId = resourceId;
        this.viewMode = viewMode;
        this.startDate = startDate;
        this.endDate = endDate;
        this.selectedProjectId = selectedProjectId;
        this.selectedWorkPackageId = selectedWorkPackageId;
        
        taskFilter = filteringOptions.primaryFilterField;
        projectFilter = filteringOptions.secondaryFilterField;
        textFilter = filteringOptions.getNameFilter();
        typeFilter = filteringOptions.getIdFilter();
        useDateRange = filteringOptions.isScheduledOnly();

        this.selectedTaskIds = selectedTaskIds;
        this.projectMap = projectMap;
        this.tpMap = tpMap;
        includeCompleted = filteringOptions.isAllowSelection();
        this.filteringOptions = filteringOptions;
        
        this.showAllTasks = showAllTasks;
        
        try
        {
            CursorMgr.pushWaitCursor();

            // Non-project charges are only fetched in view mode 0 and only when the system option
            // is on; otherwise nonProjectCharges stays null and loadTree adds no non-project node.
            if ((viewMode == 0) && Util.getApplication().getSystemOptions().getUseNonProjectCharges())
            {
                nonProjectCharges = Util.getApplication().getSystemOptions().getNonProjectCharges();
                if (nonProjectCharges != null)
                    hasNonProjectCharges = true;
            }
        }
        catch (Throwable oError)
        {
            ErrorProcessing.reportWithContext(oError, "Initialization error in AddTaskTree");
        }
        finally
        {
            CursorMgr.popCursor();
        }
    }

    public void addExpandedNode(AddTaskTreeNode node)
    {
        // Keyed by the work task's unique id, so this needs a node with myWorkTask set; a
        // container node would throw a NullPointerException here.
        expandedNodes.put(new Long(((AddTaskTreeNode)node).myWorkTask.getUniqueId()), node);
    }

    public void removeExpandedNode(AddTaskTreeNode node)
    {
        expandedNodes.remove(new Long(((AddTaskTreeNode)node).myWorkTask.getUniqueId()));
    }

    /**
     * Returns whether at least one node is still expanded after the toggle. The cursor is popped
     * in finally so a failure cannot leave the wait cursor showing.
     */
    public boolean toggleExpanded(AddTaskTreeNode node)
    {
        try
        {
            CursorMgr.pushWaitCursor();

            node.toggleExpanded();

            if (node.isExpanded2())
                addExpandedNode(node);
            else
                removeExpandedNode(node);
        }
        catch (Throwable oError)
        {
            ErrorProcessing.report(oError);
        }
        finally
        {
            CursorMgr.popCursor();
        }

        return (expandedNodes.size() > 0);
    }

    public ArrayList getExpandedNodes()
    {
        ArrayList nodes = new ArrayList();

        Iterator iter = expandedNodes.values().iterator();
        while (iter.hasNext())
            nodes.add((AddTaskTreeNode)iter.next());

        return nodes;
    }

    /**
     * Numbers the children of node depth first, starting at startRow, and returns the next free
     * row. A child's descendants are numbered only if it allows children and its children are
     * visible. For example, if the root has A (visible, 2 children) and B, this gives A=0, its
     * children 1 and 2, and B=3, then returns 4.
     */
    public int mapRows(AddTaskTreeNode node, int startRow)
    {
    	int rowNumber = startRow;
    	int childCount = 0;
    	AddTaskTreeNode rowNode = null;
    	
    	for (int i = 0; i < node.getChildCount(); i++)
    	{
    		AddTaskTreeNode child = (AddTaskTreeNode)node.getChildAt(i);
    		boolean canHaveChildren = child.canHaveChildren();
    		rowToNode.put(new Integer(rowNumber), child);
    		nodeToRow.put(child, new Integer(rowNumber));
    		
        	// increment the row number
        	rowNumber++;    		

    		// map the children of the node expanded
    		if(canHaveChildren && child.isChildrenVisible())
    		{
                rowNumber = mapRows(child, rowNumber);
    		}
    	}
    	
    	return rowNumber;
    }

    /**
     * Must run after any change to the tree structure or visibility, or getNodeAtRow returns stale
     * nodes. Both maps are cleared first so rows that no longer exist do not keep old entries.
     */
    public void refreshRowMap()
    {
        rowToNode.clear();
        nodeToRow.clear();

        AddTaskTreeNode node = (AddTaskTreeNode)getRoot();
        
        rowCount = mapRows(node, 0);
    }
    
    /**
     * Builds a node for task from its summary set of work tasks, then recursively from its outline
     * children. Returns null when filtering leaves nothing to show, so callers must check for null
     * before adding the result.
     */
    public AddTaskTreeNode createTaskNode(BasicTask task, boolean showAllTasks)
    {
    	BasicTask child;
    	BasicTask parentTask = task;
    	AddTaskTreeNode childNode = null;
    	AddTaskTreeNode parentTaskNode = new AddTaskTreeNode();
		parentTaskNode.setCanHaveChildren(true);
		parentTaskNode.setChildrenVisible(false);
		parentTaskNode.isBasicTask = true;
		parentTaskNode.basicTask = task;
		
		// first add any of the possible work tasks
		if (parentTask.getSummarySet().size() > 0)
		{
	    	// first get the summary tasks that are project tasks and put those on the node
			Iterator taskIter = parentTask.getSummarySet().iterator();
			
			while (taskIter.hasNext())
			{
				MyWorkTask workTask;
				childNode = new AddTaskTreeNode();
				workTask = (MyWorkTask)taskIter.next();
					
				// skip completed tasks unless all tasks are shown
				if (showAllTasks || (!showAllTasks) && (workTask.getPercentComplete() < 1.00))
				{
					childNode = new AddTaskTreeNode();
					
					// selectedTaskIds is keyed by the decimal string of the unique id, not by a
					// Long.
					if (selectedTaskIds.containsKey(Long.toString(workTask.getUniqueId()))) 
					{
						childNode.highlighted = true;
					}												
					
					childNode.setCanHaveChildren(false);
					childNode.myWorkTask = workTask;
					childNode.isTask = true;
					parentTaskNode.add(childNode);
				}
			}
			
			// don't return a node if no 
			// tasks were included during the filtering.
			if (parentTaskNode.getChildCount() <= 0 && parentTask.getOutlineSet().size() == 0)
				return null;
				
			// without outline children the node only holds
			// the flat list of tasks
			if (parentTask.getOutlineSet().size() == 0)
				return parentTaskNode;
		}
		
    	// then iterate through the outline set recursively
		// building the children task nodes
		if (parentTask.getOutlineSet().size() > 0)
		{
    		// loop through the collection adding each new child node
			Iterator iter = parentTask.getOutlineSet().iterator();	
			while (iter.hasNext())
			{
				child = (BasicTask)iter.next();
		    	childNode = createTaskNode(child, showAllTasks);
		    	
		    	if (childNode != null)
		    		parentTaskNode.add(childNode);
			}

			if (parentTaskNode.getChildCount() > 0)
				return parentTaskNode;
			else
				return null;
		}
		
		return null;
    }    
        
    // loads work package node and all of its children
    public void loadWorkPackage(AddTaskTreeNode node, boolean showAllTasks)
    {
        BasicWorkPackage bwp;
        AddTaskTreeNode taskNode;

        // Loading runs only once per node; setLoaded(false) has to be called again to force a
        // reload.
        if (node.isLoaded())
            return;

        // tracking type 4 is daily tracking
        boolean trackDaily;
        // Takes the tracking type from the non-project project when the work package belongs to
        // it, otherwise from the work package's own project.
        if (nonProjectProject == null || node.workPackage.projectId != nonProjectProject.mInternalID)
            trackDaily = Client.getProjectHierarchyManager().getProject(node.workPackage.projectId, false).trackingOptions.getType() == 4;
        else
            trackDaily = nonProjectProject.trackingOptions.getType() == 4;

        bwp = Client.getProjectHierarchyManager().loadWorkPackageHierarchy(resourceId, node.workPackage, tpMap, true,
        											 (viewMode == 1), trackDaily,
        											 startDate, endDate, textFilter, typeFilter, useDateRange,
        											 taskFilter, projectFilter);

        // A null hierarchy leaves the node's existing children in place and the node unloaded.
        if (bwp == null)
            return;
        
        // remove all the children before a fresh load
        node.removeAllChildren();
       	
		// iterate through the outlines, constructing the new nodes for them
        Iterator iter = bwp.getOutlineSet().iterator();
		BasicTask outlineTask = null;
		AddTaskTreeNode outlineNode = null;
		while (iter.hasNext())
		{
			outlineTask = (BasicTask)iter.next();		
	    	// get a node - if it is right then add them
	    	outlineNode = createTaskNode(outlineTask, showAllTasks);
	    	
	    	if (outlineNode != null)
	    		node.add(outlineNode);
		}		
		boolean bHasTasks = false;
        iter = bwp.getTaskSet().iterator();

        while (iter.hasNext())
        {
        	bHasTasks = true;
        	
            MyWorkTask task = (MyWorkTask)iter.next();
            
            // skip completed tasks unless all tasks are shown
            if (showAllTasks || 
            	(!showAllTasks) && (task.getPercentComplete() < 1.00))
            {
                taskNode = new AddTaskTreeNode();
                taskNode.setCanHaveChildren(false);
    			taskNode.myWorkTask = task;
    			if (selectedTaskIds.containsKey(Long.toString(task.getUniqueId()))) {
    				taskNode.highlighted = true;
    			}
                taskNode.isTask = true;
                
                node.add(taskNode);
            }
        }

        // A work package with no tasks in its task set falls back to its own work-package task, if
        // the manager finds one.
        if (!bHasTasks) {
            MyWorkTask task = Client.getProjectHierarchyManager().findWorkPackageTask(node.workPackage.workPackageId);
            if (task != null && (showAllTasks || (!showAllTasks && task.getPercentComplete() < 1.00))) {
                taskNode = new AddTaskTreeNode();
                taskNode.setCanHaveChildren(false);
                taskNode.myWorkTask = task;
                taskNode.isTask = true;
                if (selectedTaskIds.containsKey(Long.toString(task.getUniqueId()))) {
    				taskNode.highlighted = true;
    			}
                node.add(taskNode);
            }
        }

        node.setLoaded(true);
    }

    // loads project node and all of its children
    public void loadProject(AddTaskTreeNode node, boolean showAllTasks)
    {
        BasicWorkPackage bwp = null;
    	MyWorkTask taskNode = null;

        if (node.isLoaded())
            return;
        
        MyWorkProject project = node.project;

        long projectIID = project.mInternalID;
        
        boolean filterPastDays = (viewMode == 1);
        // tracking type 4 is daily tracking
        boolean trackDaily = (project.trackingOptions.getType() == 4);
        // Here the showAllTasks field is passed to the manager, while the local filtering below
        // uses the parameter.
        MyWorkProject updatedProject = Client.getProjectHierarchyManager().loadProjectHierarchy(resourceId, projectIID, projectMap, tpMap, true, filterPastDays, trackDaily, startDate, endDate, textFilter, typeFilter, this.showAllTasks, useDateRange, taskFilter, projectFilter);

        if (updatedProject == null)
            return;

        // remove all the existing children
        node.removeAllChildren();
        
        // the non-project pseudo project (id -99) gets its items
        // added directly as project tasks
        if (updatedProject.mInternalID == -99L)
        {
        	MyWorkTask newTask = null;
			Iterator taskIter = updatedProject.getTasks().iterator();

			while (taskIter.hasNext())
			{
				newTask = (MyWorkTask)taskIter.next();
				
				// skip completed tasks unless all tasks are shown
	            if (showAllTasks || 
	            	(!showAllTasks) && (newTask.getPercentComplete() < 1.00))
	            {

                    AddTaskTreeNode childNode = new AddTaskTreeNode();

					childNode.setCanHaveChildren(false);
					childNode.myWorkTask = newTask;
					childNode.isProjectTask = true;
					if (selectedTaskIds.containsKey(Long.toString(newTask.getUniqueId()))) {
        				childNode.highlighted = true;
        			}
					node.add(childNode);
	            }
			}

            // set the node as loaded and return
            node.setLoaded(true);
            return;
        }

        AddTaskTreeNode child;

    	// first get the summary tasks that are project tasks and put those on the node
		Iterator taskIter = updatedProject.getParentTasks().iterator();
        
		while (taskIter.hasNext())
		{
			BasicTask parentTask = (BasicTask)taskIter.next();
			// because of the filtering then we need to create nodes based
			// on the tasks that are included for display.
	    	child = createTaskNode(parentTask, showAllTasks);
	    	
	    	if (child != null)
	    		node.add(child);
		}		
    
        // then get the work packages on the project
        Iterator iter = updatedProject.getWorkPackages().iterator();
        BasicWorkPackage wp = null;
        Vector workPackageOrphans = null;
        int iCurrrPos = 0;
        int iStartPos = 0;
        boolean bHasTasks = false;
        while (iter.hasNext())
        {
        	bHasTasks = false;
        	wp = (BasicWorkPackage)iter.next();
            child = new AddTaskTreeNode();
            child.setCanHaveChildren(true);
            
            child.isWorkPackage = true;
            child.setChildrenVisible(false);
			// Marked as already loaded because its children are built right here, so
			// loadWorkPackage will not load it again.
			child.setLoaded(true);
			child.workPackage = wp;
			
			// add any outline tasks to the parent
			Iterator itrOutline = wp.getOutlineSet().iterator();
			while (itrOutline.hasNext())
			{
            	BasicTask outlineTask = (BasicTask)itrOutline.next();
            	AddTaskTreeNode nd = createTaskNode(outlineTask, showAllTasks);	            	
		    	
		    	if (nd != null) 
		    	{
		    		child.add(nd);
		    		bHasTasks = true;
		    	}			    	
			}
			
        	boolean bHasProjectTasks = false;
        	Iterator wpIter = wp.getTaskSet().iterator();
            while (wpIter.hasNext())
            {
            	bHasProjectTasks = true;
                MyWorkTask task = (MyWorkTask)wpIter.next();
                
                // skip completed tasks unless all tasks are shown
                if (showAllTasks || 
                	(!showAllTasks) && (task.getPercentComplete() < 1.00))
                {
	                AddTaskTreeNode tTaskChild = new AddTaskTreeNode();
	                tTaskChild.setCanHaveChildren(false);
	                tTaskChild.myWorkTask = task;
	                if (selectedTaskIds.containsKey(Long.toString(task.getUniqueId()))) 
	    			{
	    				tTaskChild.highlighted = true;
	    			}
	                
	                tTaskChild.isTask = true;
	                
	    			child.add(tTaskChild);
	    			bHasTasks = true;
                }
            }
            
            // As in loadWorkPackage, the work-package task is used only when the work package has
            // an empty task set.
            if (!bHasProjectTasks) {
                MyWorkTask task = Client.getProjectHierarchyManager().findWorkPackageTask(wp.workPackageId);
                if (task != null && (showAllTasks || (!showAllTasks && task.getPercentComplete() < 1.00))) {
                    AddTaskTreeNode tTaskChild = new AddTaskTreeNode();
                    tTaskChild.setCanHaveChildren(false);
                    tTaskChild.myWorkTask = task;
                    tTaskChild.isTask = true;
                    if (selectedTaskIds.containsKey(Long.toString(task.getUniqueId()))) {
        				tTaskChild.highlighted = true;
        			}
                    
                    bHasTasks = true;
	    			if (child != null)
	    				child.add(tTaskChild);
                }
            }
            
            // If there are tasks to show from this work package
            // we need to put it in the correct spot based on the 
            // outline level of the work package.  If it is independent
            // then we will move it to the top, if it is dependent then
            // we will add it to the correct level for the hierarchical
            // display.
            if (bHasTasks)
            {
            	// look for the node whose outline number matches
            	// the parent WBS of the work package
		    	boolean bFound = false;
			
            	// Matches the parsed owner name against the outline level of each node, taken as a
            	// decimal string. Every match receives the child, but a Swing node has only one
            	// parent, so the last match wins.
            	String parentWBS = BasicTask.parseOwnerName(child.workPackage.description);
			
            	if (parentWBS != null)
            	{
            		Enumeration thisEnum = node.breadthFirstEnumeration();
            		while (thisEnum.hasMoreElements())
            		{
            			AddTaskTreeNode nd = (AddTaskTreeNode)thisEnum.nextElement();
            			int wbs = nd.getNumber();
            			String nodeWBS = new Integer(wbs).toString();
            			if (parentWBS.compareToIgnoreCase(nodeWBS) == 0)
            			{
            				nd.add(child);
            				bFound = true;
            			}		    		            			    		
            		}
            	}

            	// determine if we found the location of the work package
            	if (!bFound)
            	{
            		node.insert(child, iStartPos);
            		iStartPos++;
            	}

            	// remember the node of the selected work package
            	if (child.workPackage.workPackageId == selectedWorkPackageId)
            		selectedWorkPackageNode = child;
            }		    	            
        }

		iter = updatedProject.getTasks().iterator();
        while (iter.hasNext())
        {
            MyWorkTask task = (MyWorkTask)iter.next();
            
            // skip completed tasks unless all tasks are shown
            if (showAllTasks || 
            	(!showAllTasks) && (task.getPercentComplete() < 1.00))
            {
    			child = new AddTaskTreeNode();
    			child.setCanHaveChildren(false);
    			child.myWorkTask = task;
    			if (selectedTaskIds.containsKey(Long.toString(task.getUniqueId()))) 
    			{
    				child.highlighted = true;
    			}								
				child.isTask = true;

                node.add(child);
            }
        }

        // When nothing passes the filters, a placeholder message row is added so the expanded
        // project is not shown empty.
        if (node.getChildCount() == 0)
        {
            child = new AddTaskTreeNode();
            child.isMessage = true;
            child.label = resourceBundle.getString("No_tasks_available");
            node.add(child);
        }

        // set the node as loaded and return
        node.setLoaded(true);
    }

    /**
     * Orders work packages by project name, then by task name. Because TreeSet uses this
     * comparator, two work packages with equal names in both keys count as duplicates and only one
     * is kept.
     */
    public static final Comparator workPackageComparator = new Comparator()
    {
        @Override
        public int compare(Object obj1, Object obj2)
        {
            BasicWorkPackage wp1 = (BasicWorkPackage)obj1;
            BasicWorkPackage wp2 = (BasicWorkPackage)obj2;
            int diff = Util.compareStrings(wp1.projectName, wp2.projectName);
            if (diff == 0)
                return Util.compareStrings(wp1.taskName, wp2.taskName);
            return diff;
        }
    };

    /**
     * Adds nodes under the existing root without clearing it first. projectMap and tpMap are
     * cleared and refilled, so callers holding those maps see the new contents.
     */
    public void loadTree(Person person)
    {
        selectedProjectNode = null;
        selectedWorkPackageNode = null;

        AddTaskTreeNode root = (AddTaskTreeNode)getRoot();
        ProjectHierarchyManager mgr = Client.getProjectHierarchyManager();
        AddTaskTreeNode child;

        projectMap.clear();
        tpMap.clear();

        LinkedNodeList wpSet = new LinkedNodeList();
        TreeSet treeSet = new TreeSet(workPackageComparator);
        
        // Without a date range, null dates are passed so the manager does not limit by schedule.
        if (useDateRange)
        	workProjects = mgr.loadAddTaskProjectHierarchy(wpSet, person, projectMap, tpMap, false, viewMode, resourceId, startDate, endDate, filteringOptions, showAllTasks);
        else
        	workProjects = mgr.loadAddTaskProjectHierarchy(wpSet, person, projectMap, tpMap, false, viewMode, resourceId, null, null, filteringOptions, showAllTasks);
            
        // only do this for the load of resources
        if (viewMode == 0)
        {
            if (nonProjectCharges != null) {
            	
            	// -99 is the id of the non-project pseudo project
            	nonProjectProject = (MyWorkProject)projectMap.get(Long.toString(-99L));

            	// The non-project node is created only when -99 was put into projectMap by the
            	// hierarchy load.
            	if (nonProjectProject != null)
            	{
            		// node for the non-project items
    				child = new AddTaskTreeNode();
    				child.setCanHaveChildren(true);
    				child.isNonProject = true;
    				
    				child.setChildrenVisible(false);
    			
    				child.project = nonProjectProject;
    				child.setLoaded(false);

    				AddTaskTreeNode msg = new AddTaskTreeNode();
    				msg.isMessage = true;
    				msg.label = resourceBundle.getString("No_tasks_available");
    				child.add(msg);

    				root.add(child);

    				if (selectedProjectId == -99L) 
    				{
    					selectedProjectNode = child;
    				}        
            	}            	
    		}
        }

        Iterator iter = workProjects.iterator();
        int index = 0;
        boolean onlyProject = person.isRestricted();

        while (iter.hasNext())
        {
            MyWorkProject project = (MyWorkProject)iter.next();

            // check to see if this node is actually the non-existent non project item
            // if it is then skip it but continue
            if (project.mInternalID != -99L)
            {
				child = new AddTaskTreeNode();
				child.setCanHaveChildren(true);
				child.isProject = true;
				child.setChildrenVisible(false);
			
				child.project = project;
				child.setLoaded(false);

				// Each unloaded container gets one message child, so it has a child to expand;
				// loadProject and loadWorkPackage remove it on load.
				AddTaskTreeNode msg = new AddTaskTreeNode();
				msg.isMessage = true;
				msg.label = resourceBundle.getString("No_tasks_loaded_yet");
				child.add(msg);

				root.add(child);
		
				if (selectedProjectId == project.mInternalID) 
				{
					selectedProjectNode = child;
				}
            }
        }

        // sort the work packages
        treeSet.addAll(wpSet);
       	iter = treeSet.iterator();

       	BasicWorkPackage wp = null;
        while (iter.hasNext())
        {
        	wp = (BasicWorkPackage)iter.next();
            child = new AddTaskTreeNode();
            child.setCanHaveChildren(true);
            child.isWorkPackage = true;
            child.setChildrenVisible(false);
			
			child.workPackage = wp;
			child.setLoaded(false);

			AddTaskTreeNode msg = new AddTaskTreeNode();
			msg.isMessage = true;
			msg.label = resourceBundle.getString("No_tasks_loaded_yet1");
			child.add(msg);

			// add to overall root
			root.add(child);;		    	

			// We need to record the work package information in the supplied map
	    	// and then set the nodes based on the selected work package information
	    	tpMap.put(Long.toString(wp.workPackageId), wp);

	    	// remember the node of the selected work package
	    	if (selectedWorkPackageId == wp.workPackageId)
	    		selectedWorkPackageNode = child;
        }
    }    

    /**
     * Returns null for rows not mapped by the last refreshRowMap.
     */
    public AddTaskTreeNode getNodeAtRow(int row)
    {
        Integer rowInteger = new Integer(row);
        return (AddTaskTreeNode)rowToNode.get(rowInteger);
    }

    public int               rowCount = 0;
    public boolean           hasNonProjectCharges = false;
    public HashMap           rowToNode = new HashMap();
    public HashMap           expandedNodes = new HashMap();
    public HashMap			nodeToRow = new HashMap();
    public HashMap           selectedTaskIds = null;
    public List            	workProjects = null;
    public HashMap           projectMap = null;
    public HashMap           tpMap = null;
    public MyWorkProject     nonProjectProject;
    public long				 resourceId;
    public Vector            nonProjectCharges;
    public int               viewMode;
    public PlainDate         startDate;
    public PlainDate         endDate;
    public boolean           useDateRange = false;

    public String 			textFilter = null;
    public String			typeFilter = null;
    public boolean 			includeCompleted = false;
    public FilterField		taskFilter = null;
    public FilterField		projectFilter = null;
    
    public boolean			showAllTasks = false;
    private AddTaskDlg.FilteringOptions 	filteringOptions;
    
    public final int defaultLevel = 0;
    
    public boolean initialized = false;

    public static ResourceBundle resourceBundle =
        ExtResourceBundle.forBaseName("mywork.AddTaskTree");
    public static final long serialVersionUID = -2900511060329726067L;

    public long             selectedProjectId = -1;
    public long           	selectedWorkPackageId = -1;
    public AddTaskTreeNode  selectedProjectNode = null;
    public AddTaskTreeNode  selectedWorkPackageNode = null;
}
