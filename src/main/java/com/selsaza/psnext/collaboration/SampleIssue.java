/*
 * Builds the issue field list under provider id 17 and acts as a settable-type provider whose type
 * field is issueType, stored in ForumThreadTable.issueType. initialize creates each field, sets
 * its label from a resource key and registers it with addField, and keeps most of them in public
 * fields. onFieldValidated and getField read those fields later, so initialize must run before
 * either is used. getMetaDescription limits rows to threads whose type column equals 2. register
 * lets fields that arrive later join the list without duplicating an id.
 */
package com.selsaza.psnext.collaboration;

import com.selsaza.psnext.dbinterface.ColDef;
import com.selsaza.psnext.dbinterface.DBMetaData;
import com.selsaza.psnext.fieldengine.Field;
import com.selsaza.psnext.fieldengine.SampleFieldListProvider;
import com.selsaza.psnext.framework.Global;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.framework.SettableType;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.workflow.WorkFlowState;

import java.util.ResourceBundle;

/**
 * Field list provider for issues.
 */
public class SampleIssue extends SampleFieldListProvider implements SettableType.SettableTypeFieldListProvider
{

    /**
     * Loaded in the static initializer; toString reads its "Issues" entry.
     */
    public static ResourceBundle bundle;
    public static final long serialVersionUID = -9160610541871079555L;
    /**
     * These fields are all null until initialize assigns them. onFieldValidated compares against
     * projectRef and workPackageRef, and getField returns issueType.
     */
    public Field title;
    public Field description;
    public Field status;
    public Field postCount;
    public Field open;
    public Field creator;
    public Field createDate;
    public Field issueId;
    public Field lastPosting;
    public Field priority;
    public Field issueType;
    public Field projectThread;
    public Field responsible;
    public Field isResponsible;
    public Field dueDate;
    public Field threadParent;
    public Field threadLocation;
    public Field workpackageThread;
    public Field organizationThread;
    public Field projectRef;
    public Field workPackageRef;
    public Field organizationRef;
    public Field creatorRef;
    public Field responsibleRef;
    
    public Field workflow;
    public Field workflowState;
    public Field previousState;
    public Field workflowHistory;
    public Field link;

    static
    {
        bundle = ExtResourceBundle.forBaseName("collaboration.SampleIssue");
    }


    @Override
    public int getFieldDataProviderId()
    {
        return 17;
    }

    @Override
    public String toString()
    {
        return bundle.getString("Issues");
    }

    @Override
    public String getDescription()
    {
        // The description is IssueObject's fully qualified class name, not a readable text.
        return IssueObject.class.getName();
    }

    @Override
    public String getMetaDescription(DBMetaData dbmetadata)
    {
        // Builds, for example, "WHERE (" + the thread-type column's full name for this dbmetadata
        // + " = 2)". This is how issues are picked out of the forum thread table.
        return "WHERE (" + ForumThreadTable.threadType.getFullName(dbmetadata) + " = 2)";
    }

    @Override
    public void onFieldValidated(Field field)
    {
        // The flag is true if the field has flag 16 but not flag 512, or is equivalent to
        // projectRef or workPackageRef. A true flag clears 1048576; otherwise 1048576 is added as
        // a parse flag. For example, a field with both 16 and 512 that is neither reference gets
        // the flag added.
        boolean flag = ((field.hasFlags(16) && !field.hasFlags(512)) ||
                   field.isEquivalent(projectRef) ||
                   field.isEquivalent(workPackageRef));
        if (flag)
            field.clearFlags(1048576);
        else
            field.addParseFlags(1048576);
    }

    @Override
    public void initialize(Sandbox systemsandbox)
    {
        // Each field gets a "fldIssues." or "refIssues." resource key as its label before it is
        // added. The order of the addField calls is the order of the list.
        title = new IssueObject.TitleField(systemsandbox);
        title.setLabel("fldIssues.Title");
        addField(title);
        issueId = new IssueObject.IDField(systemsandbox);
        issueId.setLabel("fldIssues.IssueID");
        addField(issueId);
        priority = new IssueObject.PriorityField(systemsandbox);
        priority.setLabel("fldIssues.Priority");
        addField(priority);
        issueType = new IssueObject.IssueTypeField(systemsandbox);
        issueType.setLabel("fldIssues.IssueType");
        addField(issueType);
        dueDate = new IssueObject.DueDateField(systemsandbox);
        dueDate.setLabel("fldIssues.DueDate");
        addField(dueDate);
        description = new IssueObject.DescriptionField(systemsandbox);
        description.setLabel("fldIssues.Description");
        addField(description);
        status = new IssueObject.StatusField(systemsandbox);
        status.setLabel("fldIssues.Status");
        addField(status);
        open = new IssueObject.OpenField(systemsandbox);
        open.setLabel("fldIssues.Open");
        addField(open);
        creator = new IssueObject.CreatorField(systemsandbox);
        creator.setLabel("fldIssues.Creator");
        addField(creator);
        createDate = new IssueObject.CreateDateField(systemsandbox);
        createDate.setLabel("fldIssues.CreateDate");
        addField(createDate);
        responsible = new IssueObject.ResponsibleField(systemsandbox);
        responsible.setLabel("fldIssues.Responsible");
        addField(responsible);
        isResponsible = new IssueObject.IsResponsibleField(systemsandbox);
        isResponsible.setLabel("fldIssues.IsResponsible");
        addField(isResponsible);
        lastPosting = new IssueObject.LastPostingField(systemsandbox);
        lastPosting.setLabel("fldIssues.LastPosting");
        addField(lastPosting);
        postCount = new IssueObject.PostingsField(systemsandbox);
        postCount.setLabel("fldIssues.PostCount");
        addField(postCount);
        threadParent = new IssueObject.ThreadParentField(systemsandbox);
        threadParent.setLabel("fldIssues.ThreadParentName");
        addField(threadParent);
        threadLocation = new IssueObject.ThreadLocationField(systemsandbox);
        threadLocation.setLabel("fldIssues.ThreadLocation");
        addField(threadLocation);
        projectThread = new IssueObject.ProjectThreadField(systemsandbox);
        projectThread.setLabel("fldIssues.ProjectThread");
        addField(projectThread);
        workpackageThread = new IssueObject.WorkpackageThreadField(systemsandbox);
        workpackageThread.setLabel("fldIssues.Workpackage Thread");
        addField(workpackageThread);
        organizationThread = new IssueObject.OrganizationThreadField(systemsandbox);
        organizationThread.setLabel("fldIssues.OrganizationThread");
        addField(organizationThread);
        projectRef = new IssueObject.ProjectRefField(systemsandbox);
        projectRef.setLabel("refIssues.Project");
        addField(projectRef);
        workPackageRef = new IssueObject.WorkPackageRefField(systemsandbox);
        workPackageRef.setLabel("refIssues.Task");
        addField(workPackageRef);
        organizationRef = new IssueObject.OrganizationRefField(systemsandbox);
        organizationRef.setLabel("refIssues.Organization");
        addField(organizationRef);
        creatorRef = new IssueObject.CreatorRefField(systemsandbox);
        creatorRef.setLabel("refIssues.Creator");
        addField(creatorRef);
        responsibleRef = new IssueObject.ResponsibleRefField(systemsandbox);
        responsibleRef.setLabel("refIssues.Responsible");
        addField(responsibleRef);

        // The global reference uses field id 22 with this provider's id. The local variable is
        // reused below for fields that have no named member.
        Field field = new Global.GlobalReferenceField(getFieldDataProviderId(), 22, systemsandbox);
        field.setLabel("refIssues.Global");
        addField(field);
        
        // workflow fields.
        workflow = new IssueObject.WorkFlowField(systemsandbox);
        workflow.setLabel("fldIssues.Workflow");
        addField(workflow);

        workflowState = new IssueObject.WorkFlowStateField(systemsandbox);
        workflowState.setLabel("fldIssues.State");
        addField(workflowState);

        previousState = new IssueObject.WorkFlowPrevStateField(systemsandbox);
        previousState.setLabel("fldIssues.PreviousState");
        addField(previousState);

        workflowHistory = new IssueObject.WorkflowHistoryField(systemsandbox);
        workflowHistory.setLabel("fldIssues.WorkflowHistory");
        addField(workflowHistory);

        link = new IssueObject.LinkField(systemsandbox);
        link.setLabel("fldIssues.Link");
        addField(link);

        field = new IssueObject.LastWorkFlowUpdateDateField(systemsandbox);
        field.setLabel("fldIssues.LastStateUpdate");
        addField(field);
        
        // These history fields take provider id 17 literally with ids 31 to 35. They must stay in
        // step with getFieldDataProviderId and be unique within the list.
        field = new WorkFlowState.FromStateHistoryField(systemsandbox, 17, 31);
        field.setLabel("fldIssues.WorkflowFromState");
        addField(field);
 
        field = new WorkFlowState.ToStateHistoryField(systemsandbox, 17, 32);
        field.setLabel("fldIssues.WorkflowToState");
        addField(field);

        field = new WorkFlowState.DetailHistoryField(systemsandbox, 17, 33);
        field.setLabel("fldIssues.WorkflowDetail");
        addField(field);
            
        field = new WorkFlowState.UserHistoryField(systemsandbox, 17, 34);
        field.setLabel("fldIssues.WorkflowUser");
        addField(field);

        field = new WorkFlowState.ActionTypeHistoryField(systemsandbox, 17, 35);
        field.setLabel("fldIssues.WorkflowActionType");
        addField(field);
        
        // The label is explicitly null, and the next field gets no setLabel call at all.
        field = new IssueObject.MissingResponsiblePermissionsField(systemsandbox);
        field.setLabel((String) null);
        addField(field);

        field = new IssueObject.WorkFlowStateVoteField(systemsandbox);
        addField(field);
    }

    @Override
    public SettableType.SettableTypeOwner getOwner(Sandbox systemsandbox)
    {
        // The owner is a fresh IssueObject set to DB state 2, not one loaded from the sandbox; the
        // sandbox argument is not used.
        IssueObject issueobject = new IssueObject(false);
        issueobject.setDBstate(2);
        return issueobject;
    }

    @Override
    public SettableType resolveType(SettableType settabletype)
    {
        // An IssueType input is copied through its copy constructor. Anything else, null included
        // because instanceof is false for null, gets a new IssueType built from an empty string
        // and -1.
        if (settabletype instanceof IssueType)
        {
            return new IssueType((IssueType) settabletype);
        }
        else
        {
            return new IssueType("", -1L);
        }
    }

    @Override
    public Field getField()
    {
        // getField and getColDef pair the settable type's field with the column it is stored in.
        return issueType;
    }

    @Override
    public ColDef getColDef()
    {
        return ForumThreadTable.issueType;
    }

    /**
     * Registers an issue field (join type 17) that a saved forum grid column brought in, so the
     * sandbox resolves it: added once, found again by its field id.
     */
    public void register(Field field)
    {
        // A field whose id is already present is ignored, so the first instance registered under
        // an id stays in the list.
        if (findFieldById(field.getFieldId()) == null)
            addField(field);
    }

}
