/*
 * Holds one row of the add-task tree, whose payload is chosen by public boolean flags: a basic
 * task, a work task, a project, a work package, a non-project entry or a message label. Most
 * accessors test the flags in the same fixed order and read whichever payload field the first set
 * flag points to. Two separate states live here. expanded is flipped through
 * AddTaskTree.toggleExpanded and read as the checked state, while childrenVisible decides whether
 * AddTaskTree.mapRows gives the node's children grid rows. loaded lets AddTaskTree fill project
 * and work package nodes lazily, one time each.
 */
package com.selsaza.psnext.mywork;

import com.selsaza.psnext.fieldengine.FieldDataProvider;
import com.selsaza.psnext.framework.BasicTask;
import com.selsaza.psnext.framework.BasicWorkPackage;
import com.selsaza.psnext.framework.MyWorkTask;
import com.selsaza.psnext.setup.NonProjectItem;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.LinkedNodeList;
import com.selsaza.psnext.util.MessageDialog;
import com.selsaza.psnext.util.OutlineNode;

import javax.swing.tree.DefaultMutableTreeNode;

public class AddTaskTreeNode extends DefaultMutableTreeNode implements OutlineNode
{

	/**
	 * Reports this class's allowsChildren field, which setCanHaveChildren writes; that public
	 * field hides the superclass's protected field of the same name, so the superclass field is
	 * not what this returns.
	 */
	@Override
	public boolean getAllowsChildren ()
	{
		return allowsChildren;
	}

	@Override
	public String toString ()
    {
        return getDisplayText();
    }

	//methods to identify the variable grouping of messages, projects
	// and tasks
	
    public boolean isWorkPackage()
    {
        return isWorkPackage;
    }

    public boolean isProject()
    {
        return isProject;
    }

    public boolean isNonProject()
    {
        return isNonProject;
    }

    public boolean isContainer()
    {
        // containers are projects, non-project items and work packages
        return (isProject || isNonProject || isWorkPackage);
    }

    public boolean isTask()
    {
        return isTask;
    }
    
    public boolean isProjectTask() {
		return isProjectTask;
	}

    public boolean canHaveChildren()
    {
        return allowsChildren;
    }

    public void setCanHaveChildren(boolean canHaveChildren)
    {
        allowsChildren = canHaveChildren;
    }

    public boolean isLoaded()
    {
        return loaded;
    }

    public void setLoaded(boolean status)
    {
        loaded = status;
    }

    public boolean isExpanded2()
    {
        return expanded;
    }

    /**
     * AddTaskTree.toggleExpanded flips this and then adds or removes the node in its expandedNodes
     * map, keyed by the work task's unique id, so only nodes holding a myWorkTask can go through
     * that path.
     */
    public void toggleExpanded()
    {
        expanded = !expanded;
    }

    /** A task row is checked (chosen to be added) while its expanded flag is set by toggleExpanded. */
    public boolean isChecked()
    {
        return expanded;
    }
    
    /**
     * The first set flag picks the text, so a node with both isBasicTask and isTask shows the
     * basic task form; a project named Alpha with id P1 shows "Alpha (P1)", and a node with no
     * flag set shows an empty string.
     */
    public String getDisplayText()
    {
    	if (isBasicTask)
    		return (basicTask.name + " (" + basicTask.outlineCode + ")");

        if (isTask)
            return (myWorkTask.getDisplayName() + " (" + myWorkTask.getAssignmentData() + ")");

        if (isProject)
            return (project.getName() + " (" + project.mID + ")");

        if (isProjectTask)
            return (myWorkTask.getDisplayName() + " (" + myWorkTask.getAssignmentData() + ")");

        if (isWorkPackage)
            return (workPackage.toString() + " (" + workPackage.taskCode + ")");

        if (isSummary)
            return project.getName();

        if (isNonProject)
            return project.getName();

        if (isMessage)
            return label;

        return "";
    }

    // gets the labels
    public String getLabel()
    {
    	if (isBasicTask)
    		return basicTask.name;
    	
        if (isTask)
            return myWorkTask.getDisplayName();

        if (isProject)
            return project.getName();

        if (isProjectTask)
            return myWorkTask.getDisplayName();

        if (isWorkPackage)
            return workPackage.taskName;

        if (isSummary)
            return project.getName();

        if (isNonProject)
            return project.getName();

        if (isMessage)
            return label;

        return "";
    }

    // gets the internal id
    public long getInternalId()
    {
    	if (isBasicTask)
    		return basicTask.internalId;
    	
        if (isTask)
            return ((BasicTask)myWorkTask).internalId;

        if (isProject)
            return project.mInternalID;

        if (isProjectTask)
            return ((BasicTask)myWorkTask).internalId;

        if (isWorkPackage)
            return workPackage.workPackageId;

        if (isSummary)
            return project.mInternalID;

        if (isNonProject)
            return project.mInternalID;

        // Message nodes, and any node with no recognised flag, get -1.
        return -1;
    }

    // gets the code
    public String getCode()
    {
    	if (isBasicTask)
    		return basicTask.outlineCode;
    		
        if (isTask)
            return ((BasicTask)myWorkTask).outlineCode;

        if (isProject)
            return project.mID;

        if (isProjectTask)
            return ((BasicTask)myWorkTask).outlineCode;

        if (isWorkPackage)
            return workPackage.taskCode;

        if (isSummary)
            return project.mID;

        if (isNonProject)
            return project.mID;

        return "";
    }

    // gets the field data provider
    public FieldDataProvider getFieldDataProvider()
    {
    	if (isBasicTask)
    		return basicTask;
    	
        if (isTask)
            return myWorkTask;

        if (isProject)
            return project;

        if (isProjectTask)
            return myWorkTask;

        if (isWorkPackage)
            return workPackage;

        if (isSummary)
            return project;

        if (isNonProject)
            return project;

        return null;
    }

    // gets the data provider number 
    public int getNumber()
    {
    	// AddTaskTree.loadProject turns this value into a decimal string and compares it, ignoring
    	// case, with the parent WBS parsed from a work package description to decide where that
    	// work package goes; projects, project tasks and messages give -1.
    	if (isBasicTask)
    		return basicTask.outlineLevel;
    	
        if (isTask)
            return ((BasicTask)myWorkTask).outlineLevel;

        if (isWorkPackage)
            return workPackage.outlineLevel;

        return -1;
    }
    
    public boolean isChildrenVisible()
    {
        return childrenVisible;
    }

    public void setChildrenVisible(boolean childrenVisible)
    {
        this.childrenVisible = childrenVisible;
    }

    
    // returns the parent outline node, or null at the top level
    @Override
    public OutlineNode getParent2()
    {
    	// Depth 0 means a direct child of the tree root, so such nodes report no outline parent
    	// even though getParent returns the root.
    	if (getOutlineDepth() == 0)
    		return null;
    	else    	
    	return (OutlineNode) getParent();
    }
    
    // outline depth below the root
    public int getOutlineDepth()
    {
    	// getLevel counts the steps from the root, so the root's children are level 1 and depth 0,
    	// and the root itself gets -1.
    	return this.getLevel() - 1;
    }
    
    @Override
    public boolean isExpanded()
    {
      	return !isChildrenVisible();
    }

    @Override
    public boolean hasChildren()
    {
    	return this.getChildCount() > 0;
    }

    @Override
    public ExtIterator getChildren()
    {
    	MessageDialog.showMessage("getChildrenIterator() not implemented");
    	return null;
    }
   
    public boolean isMessage = false;
    public boolean allowsChildren = false;
    public boolean isProject = false;
    public boolean isWorkPackage = false;
    public boolean flagged = false;
    public boolean isTask = false;
    public boolean isBasicTask = false; // this node contains a BasicTask object 
    public boolean isNonProject = false;
    public boolean isSummary = false;
    public boolean isProjectTask = false;
    /**
     * AddTaskTree.loadProject and loadWorkPackage return at once when this is set and set it after
     * rebuilding the children; lazy containers start false with a placeholder message child.
     */
    public boolean loaded = false;
    /**
     * Defaults to true, but AddTaskTree sets it false on the containers it builds; mapRows maps a
     * node's children to rows only when both this and allowsChildren are set.
     */
    public boolean childrenVisible = true;
    public boolean expanded = false;
    /**
     * Set when the task's unique id, written as a decimal string, is a key of the tree's
     * selectedTaskIds map; the renderer then draws the row dark gray.
     */
    public boolean highlighted = false;
    public String label;
    
    public BasicTask basicTask = null;
    public MyWorkTask myWorkTask = null;   
    public TimesheetAssignment timesheetAssignment = null;
    public MyAssignmentInputs assignmentInputs = null;
    public LinkedNodeList linkedNodes = null;
    public MyTaskInputs taskInputs = null;
    public MyWorkProject project = null;
    public BasicWorkPackage workPackage = null;
    public NonProjectItem nonProjectItem = null;
    public static final long serialVersionUID = 6698720154683797475L;
}
