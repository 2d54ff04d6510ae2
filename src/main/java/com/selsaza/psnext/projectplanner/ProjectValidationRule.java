/*
 * Holds a named, identified list of workflow validation items and checks a project, its tasks or
 * both against them. When a requirement fails it throws a WorkFlowException naming the failing
 * item and that requirement. Rules are copied by cloning the item list, written to streams as a
 * format number, name, id and items, and exchanged as solution items. getSerializableReference
 * strips a rule down to its name and id. resolve turns such a reference back into the sandbox's
 * rule by name or id and follows the sandbox's unresolvable mode when nothing matches.
 */
package com.selsaza.psnext.projectplanner;

import com.selsaza.psnext.fieldengine.FieldDataProvider;
import com.selsaza.psnext.fieldengine.FieldListProviderName;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.setup.LocalizableItem;
import com.selsaza.psnext.util.BundleString;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.FormattedString;
import com.selsaza.psnext.util.LinkedNodeList;
import com.selsaza.psnext.util.LocalizableString;
import com.selsaza.psnext.util.OneObjectExtIterator;
import com.selsaza.psnext.util.ResolveMode;
import com.selsaza.psnext.util.SerialIterator;
import com.selsaza.psnext.util.SerializableReferenceProvider;
import com.selsaza.psnext.util.SolutionItem;
import com.selsaza.psnext.util.UnresolvableMode;
import com.selsaza.psnext.workflow.WorkFlow;
import com.selsaza.psnext.workflow.WorkFlowException;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.HashSet;
import java.util.List;
import java.util.ResourceBundle;

/**A ProjectValidationRule is a collection of requirements that projects or their tasks
 * are checked against.  See also ValidationItem in WorkFlow.
 */
public class ProjectValidationRule implements Externalizable, SolutionItem {
    public static ResourceBundle resourceBundle = 
        ExtResourceBundle.forBaseName("projectplanner.ProjectValidationRule");

    public static final long serialVersionUID = 1;
    private LocalizableString localizedName;  // name of entity
    private long internalId;  // unique id for entity
    private WorkFlow.ValidationItemList validationItems;  // the actual validation items

    ///////////////////////////////////////////////////////////////////////////
    // Constructors
    ///////////////////////////////////////////////////////////////////////////
    
    /**creator
     */
    public ProjectValidationRule() {
        this(-1, "", new LinkedNodeList()); // id unknown
    }

    /**creator
     */
    public ProjectValidationRule(String name) {
        this(-1, name, new LinkedNodeList()); // id unknown
    }

    /**creator
     */
    private ProjectValidationRule(long internalId, String name, LinkedNodeList list) {
        super();
        // setName creates the LocalizableString when none exists, so every rule built here has a
        // non-null name holder.
        setName(name);
        this.internalId = internalId;
        this.validationItems = new WorkFlow.ValidationItemList();
    }

    /**copy creator
     */
    public ProjectValidationRule(ProjectValidationRule rhs) {
        super();
        copyFrom(rhs);
    }

    public ProjectValidationRule(WorkFlow wf) {
        super();
        setName(wf.getName());
        this.internalId = wf.getInternalId();
        // Takes the workflow's name and id and a clone of its validation item list rather than the
        // list object itself.
        this.validationItems = (WorkFlow.ValidationItemList)wf.getValidationItems().clone();
    }
    
    ///////////////////////////////////////////////////////////////////////////
    // Essential object methods
    ///////////////////////////////////////////////////////////////////////////
    /**Test for equality.
     */
    @Override
    public boolean equals(Object rhs) {
        // A String argument is compared with the localized name, e.g. a rule named Budget equals
        // "Budget"; any other argument falls back to Object identity.
        if (rhs instanceof String)
            return getName().equals(rhs);
        return super.equals(rhs);
    }
    
    @Override
    public Object clone() {
        return new ProjectValidationRule(this);
    }
    
    public ProjectValidationRule duplicate() {
        // Keeps only the internal id: the name is set from null and the item list starts empty.
        return new ProjectValidationRule(this.internalId, null, null);
    }
    
    @Override
    public String toString() {
        return getName();
    }
    
    /**Copy the source into this one.
     */
    public void copyFrom(ProjectValidationRule rhs) {
        // The name is copied into a new LocalizableString and the item list is cloned, so this
        // rule does not share those two objects with rhs.
        this.localizedName = new LocalizableString(rhs.localizedName);
        this.internalId = rhs.internalId;
        this.validationItems = (WorkFlow.ValidationItemList)rhs.validationItems.clone();
    }
    
    ///////////////////////////////////////////////////////////////////////////
    // Serialization
    ///////////////////////////////////////////////////////////////////////////

    /**writes external copy of this rule to output stream.
     */
    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        // Writes the format number, then the name, id and items; readExternal reads them back in
        // this order.
        out.writeInt(1);
        
        // version 1: write name, id, validation items
        out.writeObject(localizedName);
        out.writeLong(internalId);
        out.writeObject(validationItems);
    }

    /**reads external copy of validationRule from input stream.
     */
    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        // get the version of this object
        in.readInt();

        // version 1: read name, id, validation items
        Object rhs = in.readObject();
        // The name may arrive as a plain String or as a LocalizableString; both end up in
        // localizedName.
        if (rhs instanceof String)
            setName((String)rhs);
        else
            this.localizedName = (LocalizableString)rhs;
        this.internalId = in.readLong();
        this.validationItems = (WorkFlow.ValidationItemList)in.readObject();
    }

    ///////////////////////////////////////////////////////////////////////////
    // Accessors
    ///////////////////////////////////////////////////////////////////////////

    /**get the unique internal id of this rule.
     */
    @Override
    public long getInternalId() {
        return internalId;
    }

    @Override
    public void setInternalId(long id) {
        this.internalId = id;
    }

    @Override
    public String getName() {
        // The text returned is the LocalizableString's localized text, which toString and the
        // String branch of equals also use.
        return localizedName.getLocalized();
    }

    @Override
    public void setName(String name) {
        // Reuses an existing LocalizableString, so a holder shared with a placeholder from
        // getSerializableReference also sees the new value.
        if (this.localizedName == null) 
            this.localizedName = new LocalizableString();
        this.localizedName.setValue(name);
    }

    public WorkFlow.ValidationItemList getValidationItems() {
        return validationItems;
    }

    ///////////////////////////////////////////////////////////////////////////
    // Validation
    ///////////////////////////////////////////////////////////////////////////
    
    /**checks the project and/or its tasks against all the validationRule's
     * validationItems.
     * @throws WorkFlowException if any requirement fails
     */
    public void validate(Project project, boolean checkPastProjects, boolean missingDataFails) throws WorkFlowException {
        ExtIterator it = null;

        // The iterator depends on which providers the items have fields of: both 1 and 2 give the
        // project followed by its tasks, only 1 gives the project alone, and only 2 gives the
        // tasks alone.
        if (validationItems.hasFieldOfProvider(1)) {
            // validation items that check projects
            if (validationItems.hasFieldOfProvider(2)) {
                // also validation items that check tasks
                it = new SerialIterator(new ExtIterator[] {
                        new OneObjectExtIterator(project), 
                        project.getTaskListIterator()});
            }
            else {
                it = new OneObjectExtIterator(project);
            }
        }
        else if (validationItems.hasFieldOfProvider(2)) {
            // validation items that check tasks
            it = project.getTaskListIterator();
        }

        // With no fields of either provider the iterator stays null, and validation passes without
        // checking anything.
        if (it != null) {
            // The project's sandbox is used to evaluate the project and every task.
            Sandbox sandbox = project.getSandbox();
            
            // Each item is checked against every validation item in list order, and the first
            // failure throws, so later items and requirements go unchecked. Example: with both
            // project and task items, a failing project stops validation before any task is looked
            // at.
            for (it.reset(); it.hasNext();) {
                FieldDataProvider item = (FieldDataProvider)it.next();

                ExtIterator vit = validationItems.itemIterator();
                for (vit.reset(); vit.hasNext();) {
                    WorkFlow.ValidationItem validationItem = (WorkFlow.ValidationItem)vit.next();
                    if (!validationItem.evaluate(sandbox, item, checkPastProjects, missingDataFails)) {
                        // the requirement as this sandbox's fields name it: a filter sent to the
                        // client with the server's message holds references without names
                        String requirement = validationItem.getFilterField().toString();

                        // A failing task is reported with its provider name, its notes, its
                        // project's provider name and name, and the requirement text.
                        if (item instanceof Task) {
                            Task task = (Task)item;
                            Project pp = task.getProject();
                            throw new WorkFlowException(
                                    new FormattedString(
                                            new BundleString("projectplanner.ProjectValidationRule",
                                                    "FailTaskInProjMsg"),
                                                    new Object[] {
                                                        new FieldListProviderName(task.getFieldDataProviderId()), 
                                                        task.getNotes(),
                                                        new FieldListProviderName(pp.getFieldDataProviderId()),
                                                        pp.getName(),
                                                        requirement
                                    }));
                        }
                        else if (item instanceof Project) {
                            // A failing project is reported with its provider name, its name and
                            // the requirement; a failing item that is neither a Task nor a Project
                            // throws nothing, and the loop goes on.
                            throw new WorkFlowException(
                                    new FormattedString(
                                            new BundleString("projectplanner.ProjectValidationRule",
                                                    "FailReqMsg"),
                                                    new Object[] {
                                                        new FieldListProviderName(item.getFieldDataProviderId()), 
                                                        ((Project)item).getName(),
                                                        requirement
                                    }));
                        }
                    }
                } 
            }
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    // ReferenceProvider (Solution item)
    ///////////////////////////////////////////////////////////////////////////
    
    /**collects the references of the validation items into <var>items</var>; always returns true.
    */
    public boolean collectReferences(Sandbox sandbox, HashSet items) {
        // resolveAll gets the sandbox and the set to fill, and the result is true whatever it
        // finds.
        validationItems.resolveAll(sandbox, items);
        return true;
    }

    /**Provided for ReferenceProvider.
     * @return true if the validation items reference the item.
     */
    @Override
    public boolean referencesItem(Object item) {
        // Delegates entirely to the item list.
        return validationItems.referencesItem(item);
    }

    ///////////////////////////////////////////////////////////////////////////
    // SolutionItem
    ///////////////////////////////////////////////////////////////////////////
    
    @Override
    public LocalizableString getLocalizableString() {
        return localizedName;
    }

    @Override
    public void getLocalizableItems(Object parent, long self, String messageKey, List<LocalizableItem> itemList) {
        // The item key extends the given key, e.g. messageKey Rule gives Rule.Name, and the item
        // carries this rule's LocalizableString.
        itemList.add(new LocalizableItem(this, self, messageKey + ".Name", getLocalizableString()));
    }

    @Override
    public SerializableReferenceProvider getSerializableReference() {
        // The placeholder keeps only the name, shared rather than copied, and the id, with an
        // empty item list; calling resolve on it looks up the full rule.
        ProjectValidationRule placeHolder = new ProjectValidationRule();
        placeHolder.localizedName = this.localizedName;
        placeHolder.internalId = this.internalId;
        return placeHolder;
    }

    @Override
    public SerializableReferenceProvider resolve(Sandbox sandbox) {
        UnresolvableMode unresolveMode = sandbox.getUnresolvableMode();
        ResolveMode resolveMode = sandbox.getResolveMode();
        ProjectValidationRule result = null;
        // BY_NAME looks the rule up by name; BY_ID and every other resolve mode look it up by
        // internal id.
        if (resolveMode == ResolveMode.BY_NAME) {
            result = (ProjectValidationRule)
            sandbox.getProjectValidationRules().findByName(localizedName);
        } 
        else if (resolveMode == ResolveMode.BY_ID) {
            result = (ProjectValidationRule)
            sandbox.getProjectValidationRules().findByInternalId(internalId);
        } 
        else {
            result = (ProjectValidationRule)
            sandbox.getProjectValidationRules().findByInternalId(internalId);
        }
        // A found rule is returned; if none is found, DROP gives null, KEEP gives this unresolved
        // reference, and any other mode also gives null.
        if ((result != null) || (unresolveMode == UnresolvableMode.DROP)) {
            return result;
        } 
        else if (unresolveMode == UnresolvableMode.KEEP) {
            return this;
        }
        return result;
    }

}
