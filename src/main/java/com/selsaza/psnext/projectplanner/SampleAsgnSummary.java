/*
 * Supplies the fields of an assignment-summary email, each reading one value from an
 * AsgnSummaryPerson source. initialize must run before any field is used. It creates every field
 * stamped with the id from getFieldDataProviderId, then adds the owner, organization, project,
 * task and assignment fields in that order. Each value field's fetchData checks that the source is
 * an AsgnSummaryPerson and that the project, task or assignment it reads is present, and returns
 * null otherwise. ProjectRefField instead resolves to the source's project and lists fields that
 * the sandbox supplies from another provider.
 */
package com.selsaza.psnext.projectplanner;

import com.selsaza.psnext.fieldengine.DefaultField;
import com.selsaza.psnext.fieldengine.EmailFieldListProvider;
import com.selsaza.psnext.fieldengine.Field;
import com.selsaza.psnext.fieldengine.FieldData;
import com.selsaza.psnext.fieldengine.FieldDataOperator;
import com.selsaza.psnext.fieldengine.FieldDataProvider;
import com.selsaza.psnext.fieldengine.FieldDateData;
import com.selsaza.psnext.fieldengine.FieldEffortData;
import com.selsaza.psnext.fieldengine.FieldReferenceData;
import com.selsaza.psnext.fieldengine.FieldSandbox;
import com.selsaza.psnext.fieldengine.FieldStringData;
import com.selsaza.psnext.fieldengine.ReferenceField;
import com.selsaza.psnext.framework.BasicUser;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.framework.UserNameField;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.Slot;

import java.util.ResourceBundle;

/**
 * This is the email field provider that is used with E-mail Specifications to provide data for alerts of
 * type Assignment Summary.
 *
 * @see AsgnSummaryPerson
 */
public class SampleAsgnSummary extends EmailFieldListProvider {
    private static final long serialVersionUID = 1;

    /**
     * Shared by every field class below as the source of its name text, and by toString for the
     * provider's display name.
     */
    public static ResourceBundle bundle = ExtResourceBundle
            .forBaseName("projectplanner.SampleAsgnSummary");

    /************************************** Variables ***********************************/

    // the project reference field
    // used to allow the use of other technology's fields in email specs
    // so, essentially, it allows access to project providered fields
    public ProjectRefField projectRefField = null;

    // the organization field
    public OrgField orgField = null;

    // the owner (user) field
    public OwnerField ownerField = null;

    // common fields
    public Field projNameField = null;

    /**
     * Mgr1, Mgr2 and Mgr3 show the display names of the project's owner, manager and sponsor in
     * that order; like every field reference here, each stays null until initialize runs.
     */
    public Field projMgr1Field = null;

    public Field projMgr2Field = null;

    public Field projMgr3Field = null;

    public Field projStartField = null;

    public Field projFinishField = null;

    public Field taskNameField = null;

    /**
     * The assignment start, finish and effort fields read the summarized assignment, not the task
     * or the project.
     */
    public Field asgnStartField = null;

    public Field asgnFinishField = null;

    public Field asgnEffortField = null;

    /************************************** FieldDataProvider ****************************/

    public int getFieldDataProviderId() {
        // initialize passes this id to every field it builds, so each field's getProviderId equals
        // this provider's id. That is the same comparison RowFieldObjectGrid's category column
        // uses to decide whether a row's field already belongs to a provider.
        return 25;
    }

    public String toString() {
        // The display name is looked up in the bundle on each call instead of being held in a
        // field.
        return bundle.getString("Assignment_Summary");
    }


    /************************************** FieldListProvider ****************************/

    public void initialize(Sandbox sandbox) {

        // create fields
        ownerField = new OwnerField(sandbox, getFieldDataProviderId());
        // The fields must exist before the addField calls below register them, and all of them
        // receive the same provider id from getFieldDataProviderId.
        orgField = new OrgField(sandbox, getFieldDataProviderId());

        projNameField = new ProjNameField(sandbox, getFieldDataProviderId());
        projMgr1Field = new ProjMgr1Field(sandbox, getFieldDataProviderId());
        projMgr2Field = new ProjMgr2Field(sandbox, getFieldDataProviderId());
        projMgr3Field = new ProjMgr3Field(sandbox, getFieldDataProviderId());
        projStartField = new ProjStartDateField(sandbox, getFieldDataProviderId());
        projFinishField = new ProjFinishDateField(sandbox, getFieldDataProviderId());
        taskNameField = new TaskNameField(sandbox, getFieldDataProviderId());
        asgnStartField = new AsgnStartDateField(sandbox, getFieldDataProviderId());
        asgnFinishField = new AsgnFinishDateField(sandbox, getFieldDataProviderId());
        asgnEffortField = new AsgnTotalEffortField(sandbox, getFieldDataProviderId());

        // Created along with the value fields, so the public projectRefField is non-null once
        // initialize has run.
        projectRefField = new ProjectRefField(sandbox, getFieldDataProviderId());

        // add fields
        addField(ownerField);
        addField(orgField);

        addField(projNameField);
        addField(projMgr1Field);
        addField(projMgr2Field);
        addField(projMgr3Field);
        addField(projStartField);
        addField(projFinishField);
        addField(taskNameField);
        addField(asgnStartField);
        addField(asgnFinishField);
        addField(asgnEffortField);
    }



    /************************************** Field classes *********************************/
    protected static class ProjectRefField extends ReferenceField {
        /**
         * Reference field whose target is the source's project and whose listed fields come from
         * the sandbox rather than from this provider.
         */
        public static final long serialVersionUID = 8457050054730058972L;

        /**
         * The default constructor.
         */
        public ProjectRefField() {
            super();
        }

        public ProjectRefField(Sandbox sandbox, int providerId) {
            // Its data is a FieldReferenceData bound to the sandbox, whereas the value fields
            // below use string, date or effort data.
            super(providerId, 1000, 16,
                  SampleAsgnSummary.bundle, "ProjectRefFld", new FieldReferenceData(sandbox),
                  FieldDataOperator.getParentOperator());
            setOptionOne(true);
        }

        public String getLabelName(boolean editing) {
            // The label is a fixed literal rather than a bundle lookup, and it is the same whether
            // or not the field is being edited.
            return "[Project]";
        }

        public boolean isLoop() {
            return false;
        }

        // target of the reference are Projects
        public Object resolveTarget(FieldSandbox sandbox, FieldDataProvider objSrc) {
            // Any other source, including null, resolves to no target, because instanceof is false
            // for null.
            if (objSrc instanceof AsgnSummaryPerson) {
                AsgnSummaryPerson proj = (AsgnSummaryPerson) objSrc;
                return proj.getProject();
            } else {
                return null;
            }
        }

        // fields from the project provider
        public ExtIterator getIterator(FieldSandbox sandbox) {
            // Only a full Sandbox can hand out the list provider; any other FieldSandbox gets null
            // instead of an empty iterator, so callers must accept null.
            if (sandbox instanceof Sandbox) {
                return ((Sandbox) sandbox).getFieldListProvider2(1)
                        .getFields();
            } else {
                return null;
            }
        }
    }


    /**
     * Organization of the summarized person, delivered as string data holding the organization's
     * name.
     */
    protected static class OrgField extends DefaultField {
        private static final long serialVersionUID = 1;

        public OrgField() {
            super();
        }

        public OrgField(FieldSandbox sandbox, int providerId) {
            super(providerId, 1002, 16385, SampleAsgnSummary.bundle,
                  "Organization", new FieldStringData(sandbox),
                  FieldDataOperator.getParentOperator());
            setOptionOne(true);
            setLabel("fldEmailAssignmentSummary.Organization");
        }

        public FieldData fetchData(FieldSandbox sandbox, FieldDataProvider objSrc, Slot slot) {
            if (objSrc instanceof AsgnSummaryPerson) {
                AsgnSummaryPerson data = (AsgnSummaryPerson) objSrc;
                // The organization is read without a null guard, so this field expects every
                // AsgnSummaryPerson source to carry one, unlike the project-based fields, which
                // check first.
                return new FieldStringData(sandbox, data.getOrganization().getName());
            } else {
                return null;
            }
        }

        public Object resolveSelf(FieldSandbox sandbox) {
            // Resolves to the field object itself rather than to a value taken from a source.
            return this;
        }

    }


    /**
     * Assignee of the summary: the user whose internal id the source carries, looked up in the
     * sandbox's user list.
     */
    public static class OwnerField extends UserNameField {

        private static final long serialVersionUID = 1;

        public OwnerField() {
            super();
        }

        public OwnerField(Sandbox sandbox, int providerId) {
            super(sandbox, providerId, 1001, 1,
                  SampleAsgnSummary.bundle, "Assignee", null);
            setOptionOne(true);
            setLabel("fldEmailAssignmentSummary.Assignee");
        }

        // not allowed to set a user
        public void setUser(FieldSandbox sandbox, FieldDataProvider source, BasicUser user) {
        }

        public BasicUser lookupUser(FieldSandbox sandbox, FieldDataProvider source) {
            if (source instanceof AsgnSummaryPerson) {
                AsgnSummaryPerson spec = (AsgnSummaryPerson) source;
                // The FieldSandbox is cast to Sandbox without a check, so this lookup needs a full
                // Sandbox; the source's internal id is the key into the user list.
                return (BasicUser) ((Sandbox) sandbox).getUserList().getById(spec.getInternalId());
            } else {
                return null;
            }
        }

        public Object resolveSelf(FieldSandbox sandbox) {
            return this;
        }

        /** The referenced user: the owner of the summarized assignments. */
        @Override
        public Object resolve2(FieldSandbox sandbox, FieldDataProvider provider, Slot slot) {
            // The slot is ignored, so every call with the same source resolves to the same user as
            // lookupUser.
            return lookupUser(sandbox, provider);
        }

        @Override
        public boolean isLoop() {
            return false;
        }
    }

    /**
     * Project name of the summary; a missing project gives null data rather than an empty string.
     */
    static class ProjNameField extends DefaultField {
        public static final long serialVersionUID = 1;

        public ProjNameField() {
            super();
        }

        public ProjNameField(Sandbox sandbox, int providerId) {
            super(providerId, 1003, 1,
                  SampleAsgnSummary.bundle, "Project_Name", new FieldStringData(sandbox),
                  FieldDataOperator.getParentOperator());
            setOptionOne(true);
            setLabel("fldEmailAssignmentSummary.ProjectName");
        }

        /**
         * The sandbox is passed into the new data object, while the slot argument plays no part in
         * the result; the fetchData methods below follow the same pattern.
         */
        public FieldData fetchData(FieldSandbox sandbox, FieldDataProvider objSrc, Slot slot) {
            FieldData fd = null;

            // Only AsgnSummaryPerson sources carry project data; any other source, or null, leaves
            // fd as null.
            if (objSrc instanceof AsgnSummaryPerson) {
                AsgnSummaryPerson apa = (AsgnSummaryPerson) objSrc;

                if (apa.getProject() != null)
                    fd = new FieldStringData(sandbox, apa.getProject().getName());
            }

            return fd;
        }
    }

    /**
     * Project start, built as date data from the project's start time value.
     */
    static class ProjStartDateField extends DefaultField {
        public static final long serialVersionUID = 1;

        public ProjStartDateField() {
            super();
        }

        public ProjStartDateField(Sandbox sandbox, int providerId) {
            super(providerId, 1004, 1,
                  SampleAsgnSummary.bundle, "Project_Start", new FieldDateData(sandbox),
                  FieldDataOperator.getParentOperator());
            setOptionOne(true);
            setLabel("fldEmailAssignmentSummary.ProjectStart");
        }

        public FieldData fetchData(FieldSandbox sandbox, FieldDataProvider objSrc, Slot slot) {
            FieldData fd = null;

            if (objSrc instanceof AsgnSummaryPerson) {
                AsgnSummaryPerson apa = (AsgnSummaryPerson) objSrc;

                if (apa.getProject() != null)
                    fd = new FieldDateData(sandbox, apa.getProject().getStartTimeValue());
            }

            return fd;
        }
    }

    /**
     * Mirrors the start field but reads the project's finish time value.
     */
    static class ProjFinishDateField extends DefaultField {
        public static final long serialVersionUID = 1;

        public ProjFinishDateField() {
            super();
        }

        public ProjFinishDateField(Sandbox sandbox, int providerId) {
            super(providerId, 1005,
                  1, SampleAsgnSummary.bundle, "Project_Finish", new FieldDateData(sandbox),
                  FieldDataOperator.getParentOperator());
            setOptionOne(true);
            setLabel("fldEmailAssignmentSummary.ProjectFinish");
        }

        public FieldData fetchData(FieldSandbox sandbox, FieldDataProvider objSrc, Slot slot) {
            FieldData fd = null;

            if (objSrc instanceof AsgnSummaryPerson) {
                AsgnSummaryPerson apa = (AsgnSummaryPerson) objSrc;

                if (apa.getProject() != null)
                    fd = new FieldDateData(sandbox, apa.getProject().getFinishTimeValue());
            }

            return fd;
        }
    }

    /**
     * First of the three manager fields: the display name of the project's owner.
     */
    static class ProjMgr1Field extends DefaultField {
        public static final long serialVersionUID = 1;

        public ProjMgr1Field() {
            super();
        }

        public ProjMgr1Field(Sandbox sandbox, int providerId) {
            super(providerId, 1006, 1,
                  SampleAsgnSummary.bundle, "Project_Mgr1", new FieldStringData(sandbox),
                  FieldDataOperator.getParentOperator());
            setOptionOne(true);
            setLabel("fldEmailAssignmentSummary.ProjectMgr1");
        }

        public FieldData fetchData(FieldSandbox sandbox, FieldDataProvider objSrc, Slot slot) {
            FieldData fd = null;

            if (objSrc instanceof AsgnSummaryPerson) {
                AsgnSummaryPerson apa = (AsgnSummaryPerson) objSrc;

                // Both the project and its owner must exist; if either is missing, the result
                // stays null.
                if ((apa.getProject() != null) && (apa.getProject().getOwner() != null))
                    fd = new FieldStringData(sandbox, apa.getProject().getOwner().getDisplayName2());
            }

            return fd;
        }
    }

    /**
     * Second manager field: the project's manager, with the same null rule as the owner-based
     * field.
     */
    static class ProjMgr2Field extends DefaultField {
        public static final long serialVersionUID = 1;

        public ProjMgr2Field() {
            super();
        }

        public ProjMgr2Field(Sandbox sandbox, int providerId) {
            super(providerId, 1007, 1,
                  SampleAsgnSummary.bundle, "Project_Mgr2", new FieldStringData(sandbox),
                  FieldDataOperator.getParentOperator());
            setOptionOne(true);
            setLabel("fldEmailAssignmentSummary.ProjectMgr2");
        }

        public FieldData fetchData(FieldSandbox sandbox, FieldDataProvider objSrc, Slot slot) {
            FieldData fd = null;

            if (objSrc instanceof AsgnSummaryPerson) {
                AsgnSummaryPerson apa = (AsgnSummaryPerson) objSrc;

                if ((apa.getProject() != null) && (apa.getProject().getManager() != null))
                    fd = new FieldStringData(sandbox, apa.getProject().getManager().getDisplayName2());
            }

            return fd;
        }
    }

    /**
     * Third manager field: the project's sponsor, again null when the project or sponsor is
     * missing.
     */
    static class ProjMgr3Field extends DefaultField {
        public static final long serialVersionUID = 1;

        public ProjMgr3Field() {
            super();
        }

        public ProjMgr3Field(Sandbox sandbox, int providerId) {
            super(providerId, 1008, 1,
                  SampleAsgnSummary.bundle, "Project_Mgr3", new FieldStringData(sandbox),
                  FieldDataOperator.getParentOperator());
            setOptionOne(true);
            setLabel("fldEmailAssignmentSummary.ProjectMgr3");
        }

        public FieldData fetchData(FieldSandbox sandbox, FieldDataProvider objSrc, Slot slot) {
            FieldData fd = null;

            if (objSrc instanceof AsgnSummaryPerson) {
                AsgnSummaryPerson apa = (AsgnSummaryPerson) objSrc;

                if ((apa.getProject() != null) && (apa.getProject().getSponsor() != null))
                    fd = new FieldStringData(sandbox, apa.getProject().getSponsor().getDisplayName2());
            }

            return fd;
        }
    }

    /**
     * Name of the summarized task; a missing task gives null rather than an empty name.
     */
    static class TaskNameField extends DefaultField {
        public static final long serialVersionUID = 1;

        public TaskNameField() {
            super();
        }

        public TaskNameField(Sandbox sandbox, int providerId) {
            super(providerId, 1009, 1,
                  SampleAsgnSummary.bundle, "Task_Name", new FieldStringData(sandbox),
                  FieldDataOperator.getParentOperator());
            setOptionOne(true);
            setLabel("fldEmailAssignmentSummary.TaskName");
        }

        public FieldData fetchData(FieldSandbox sandbox, FieldDataProvider objSrc, Slot slot) {
            FieldData fd = null;

            if (objSrc instanceof AsgnSummaryPerson) {
                AsgnSummaryPerson apa = (AsgnSummaryPerson) objSrc;

                if (apa.getTask() != null)
                    fd = new FieldStringData(sandbox, apa.getTask().getTaskName());
            }

            return fd;
        }
    }

    /**
     * Scheduled start of the summarized assignment, as date data, with no fallback to the project
     * dates.
     */
    static class AsgnStartDateField extends DefaultField {
        public static final long serialVersionUID = 1;

        public AsgnStartDateField() {
            super();
        }

        public AsgnStartDateField(Sandbox sandbox, int providerId) {
            super(providerId, 1010, 1,
                  SampleAsgnSummary.bundle, "Asgn_Start", new FieldDateData(sandbox),
                  FieldDataOperator.getParentOperator());
            setOptionOne(true);
            setLabel("fldEmailAssignmentSummary.AssignmentStart");
        }

        public FieldData fetchData(FieldSandbox sandbox, FieldDataProvider objSrc, Slot slot) {
            FieldData fd = null;

            if (objSrc instanceof AsgnSummaryPerson) {
                AsgnSummaryPerson apa = (AsgnSummaryPerson) objSrc;

                if (apa.getAssignment() != null)
                    fd = new FieldDateData(sandbox, apa.getAssignment().getScheduledStart());
            }

            return fd;
        }
    }


    /**
     * Scheduled finish of the summarized assignment, with the same null rule as the start field.
     */
    static class AsgnFinishDateField extends DefaultField {
        public static final long serialVersionUID = 1;

        public AsgnFinishDateField() {
            super();
        }

        public AsgnFinishDateField(Sandbox sandbox, int providerId) {
            super(providerId, 1011, 1,
                  SampleAsgnSummary.bundle, "Asgn_Finish", new FieldDateData(sandbox),
                  FieldDataOperator.getParentOperator());
            setOptionOne(true);
            setLabel("fldEmailAssignmentSummary.AssignmentFinish");
        }

        public FieldData fetchData(FieldSandbox sandbox, FieldDataProvider objSrc, Slot slot) {
            FieldData fd = null;

            if (objSrc instanceof AsgnSummaryPerson) {
                AsgnSummaryPerson apa = (AsgnSummaryPerson) objSrc;

                if (apa.getAssignment() != null)
                    fd = new FieldDateData(sandbox, apa.getAssignment().getScheduledFinish());
            }

            return fd;
        }
    }


    /**
     * Total effort of the assignment as effort data, which holds the work amount together with the
     * assignment's cost time scale.
     */
    protected static class AsgnTotalEffortField extends DefaultField {
        public static final long serialVersionUID = 1;

        public AsgnTotalEffortField() {
            super();
        }

        public AsgnTotalEffortField(Sandbox sandbox, int providerId) {
            super(providerId, 1012, 1,
                  SampleAsgnSummary.bundle, "Asgn_Effort", new FieldEffortData(sandbox),
                  FieldDataOperator.getParentOperator());
            setOptionOne(true);
            setLabel("fldEmailAssignmentSummary.AssignmentEffort");
        }

        public FieldData fetchData(FieldSandbox sandbox, FieldDataProvider objSrc, Slot slot) {
            FieldData fd = null;

            if (objSrc instanceof AsgnSummaryPerson) {
                AsgnSummaryPerson apa = (AsgnSummaryPerson) objSrc;
                // Read once into a local, so the null check and both later reads use the same
                // assignment object.
                Assignment asgn = apa.getAssignment();

                if (asgn != null)
                    fd = new FieldEffortData(sandbox, asgn.getWork(), asgn.getCostTimeScale());
            }

            return fd;
        }
    }

}
