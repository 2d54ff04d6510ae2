/*
 * Maps a provider's set of performing entities (organizations, labor resources and costs) to and
 * from a list of strings for the field engine. fetchData reads the set through
 * PerformingOrgs.Model and turns each entity into a name. storeData turns each string back into an
 * entity: first by direct sandbox lookup, then by matching display names or "orgpath.name" against
 * light person and cost lists. It then passes the result to the subclass through storeOrgs. The
 * grid editor opens a selection dialog and puts the dialog's person and cost lists into the
 * persons and costs fields, which the lookups in storeData then use until they are cleared.
 */
package com.selsaza.psnext.framework;

import com.selsaza.psnext.costmgr.Cost;
import com.selsaza.psnext.fieldengine.DefaultField;
import com.selsaza.psnext.fieldengine.FieldContext;
import com.selsaza.psnext.fieldengine.FieldData;
import com.selsaza.psnext.fieldengine.FieldDataOperator;
import com.selsaza.psnext.fieldengine.FieldDataProvider;
import com.selsaza.psnext.fieldengine.FieldListData;
import com.selsaza.psnext.fieldengine.FieldPutDataException;
import com.selsaza.psnext.fieldengine.FieldReferenceData;
import com.selsaza.psnext.fieldengine.FieldSandbox;
import com.selsaza.psnext.fieldengine.FieldStringData;
import com.selsaza.psnext.importexport.XMLFieldItem;
import com.selsaza.psnext.mywork.MyTaskTreeNode;
import com.selsaza.psnext.mywork.TimesheetTreeNode;
import com.selsaza.psnext.projectplanner.Task;
import com.selsaza.psnext.resourcemgr.LaborResource;
import com.selsaza.psnext.setup.FieldDefinitionGrid;
import com.selsaza.psnext.spreadsheet.FieldGridCellEditorProvider;
import com.selsaza.psnext.spreadsheet.FieldGridCellRendererProvider;
import com.selsaza.psnext.spreadsheet.FieldGridSpecialTextRenderer;
import com.selsaza.psnext.spreadsheet.FieldGridTextEditor;
import com.selsaza.psnext.spreadsheet.GridCellEditor;
import com.selsaza.psnext.spreadsheet.GridCellLabelRenderer;
import com.selsaza.psnext.spreadsheet.GridCellRenderer;
import com.selsaza.psnext.spreadsheet.GridCellWithButtonEditor;
import com.selsaza.psnext.spreadsheet.GridCellWithButtonRenderer;
import com.selsaza.psnext.util.Criteria;
import com.selsaza.psnext.util.CriteriaExtIterator;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.LinkedNodeList;
import com.selsaza.psnext.util.MessageDialog;
import com.selsaza.psnext.util.Slot;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ResourceBundle;

public abstract class PerformingOrgsField extends DefaultField implements FieldGridCellEditorProvider, FieldGridCellRendererProvider {
    public PerformingOrgsField() {
    }

    /**
     * The data shape is a FieldListData whose elements are FieldStringData, one string per entity.
     * allowEmpty decides whether storeData and the editor button accept a selection with no
     * entities.
     */
    public PerformingOrgsField(Sandbox sandbox, int i, int j, XMLFieldItem item, boolean allowEmpty) {
        super(i, j, 16385, PerformingOrgsField.bundle, "Performing_Organizations1", item, new FieldListData(sandbox, new FieldStringData(sandbox)), FieldDataOperator.getDefault());
        this.allowEmpty = allowEmpty;
    }

    /**
     * Reference field over the same performing entities that keeps only Organization instances;
     * subclasses supply the set for a provider through resolveOrgs.
     */
    public abstract static class ReferenceField extends com.selsaza.psnext.fieldengine.ReferenceField {
        public ReferenceField() {
        }

        public ReferenceField(Sandbox sandbox, int i, int j) {
            super(i, j, 16, PerformingOrgsField.bundle, "Performing_OrgRef", null, new FieldReferenceData(sandbox), FieldDataOperator.getDefault());
        }

        @Override
        public boolean isLoop() {
            return true;
        }

        @Override
        public String getLabelName(boolean useScientificNotation) {
            return "[Performing Org]";
        }

        public abstract PerformingOrgs resolveOrgs(FieldDataProvider provider);

        @Override
        public Object resolveTarget(FieldSandbox sandbox, FieldDataProvider provider) {
            // A null provider, or a provider whose resolveOrgs returns null, yields a null target
            // instead of an empty iterator.
            if (provider != null) {
                PerformingOrgs orgs = resolveOrgs(provider);
                if (orgs != null) {
                    // The criteria filter the set's elements, so labor resources and costs held in
                    // the same set are skipped and only organizations are visited.
                    return new CriteriaExtIterator(orgs.elements(), new OrgCriteria());
                }
            }
            return null;
        }

        @Override
        public ExtIterator getIterator(FieldSandbox sandbox) {
            // Walks the whole organization subtree from the root, but only for the framework
            // Sandbox; any other FieldSandbox gets null.
            return (sandbox instanceof Sandbox) ? ((Sandbox) sandbox).getOrganizationRoot().getSubtreeIterator() : null;
        }

        public static final long serialVersionUID = 129876934596968875L;

        /**
         * OrgCriteria has no state, so every instance equals every other one and clone simply
         * returns a new instance.
         */
        static class OrgCriteria implements Criteria {
            public OrgCriteria() {
            }

            @Override
            public boolean equals(Object obj) {
                return obj instanceof PerformingOrgsField.ReferenceField.OrgCriteria;
            }

            @Override
            public boolean accepts(Object obj) {
                return obj instanceof Organization;
            }

            @Override
            public Object clone() {
                return new PerformingOrgsField.ReferenceField.OrgCriteria();
            }
        }
    }

    /**
     * Called once by storeData, after every name has been resolved and the empty check has passed;
     * it is not reached if any name fails.
     */
    public abstract void storeOrgs(FieldDataProvider provider, PerformingOrgs orgs) throws FieldPutDataException;

    @Override
    public boolean isWritable(FieldSandbox sandbox, FieldDataProvider provider, Slot slot, FieldContext fieldContext) {
        // A null provider is never writable, even when the base field allows writing.
        return super.isWritable(sandbox, provider, slot, fieldContext) ? provider != null : false;
    }

    @Override
    public void storeData(FieldSandbox sandbox, FieldDataProvider provider, FieldData fieldData, Slot slot, FieldContext fieldContext) throws FieldPutDataException {
        // The finally block clears persons and costs on success and on failure, so lists taken
        // from the dialog serve a single store only.
        try {
            PerformingOrgs orgs = new PerformingOrgs();
            ArrayList namesToResolve = new ArrayList();
            // Assumes fieldData holds FieldStringData elements and that sandbox is the framework
            // Sandbox; other types fail with ClassCastException.
            ExtIterator texts = ((FieldListData) fieldData).elements();
            for (texts.reset(); texts.hasNext();) {
                String name = ((FieldStringData) texts.next()).toString();
                // Lookups run in a fixed order: organization, then resource by name, then cost by
                // name. A name that matches both an organization and a resource is therefore
                // stored as the organization.
                Organization performingOrganization = ((Sandbox) sandbox).findOrganization(name);
                if (performingOrganization != null) {
                    orgs.add(performingOrganization);
                    continue;
                }
                LaborResource targetResource = ((Sandbox) sandbox).getResourceList().findByName(name);
                if (targetResource != null) {
                    orgs.add(targetResource);
                    continue;
                }

                Cost cost = ((Sandbox) sandbox).getCostList().findByName(name);
                if (cost != null) {
                    orgs.add(cost);
                    continue;
                }
                // Names no direct lookup found are kept for the second pass, which can match
                // qualified forms.
                namesToResolve.add(name);

            }

            // names not found directly may be qualified by their organization
            Iterator iterator2 = namesToResolve.iterator();
            // Example: "Finance.Travel" fails every direct lookup, then findCost matches it when a
            // cost labelled "Travel" belongs to an organization whose full path is "Finance".
            // Persons are always tried before costs.
            while (iterator2.hasNext()) {
                String name = (String) iterator2.next();
                LaborResource targetResource = findLaborResource((Sandbox) sandbox, name);
                if (targetResource != null) {
                    orgs.add(targetResource);
                    continue;
                }

                Cost cost = findCost((Sandbox) sandbox, name);
                if (cost != null) {
                    orgs.add(cost);
                    continue;
                }
                // The first name that still cannot be matched aborts the whole store with a
                // message naming it. storeOrgs is not called, so the provider keeps its previous
                // set.
                throw new FieldPutDataException(MessageFormat.format(PerformingOrgsField.bundle.getString("The_value_0_is_not_a_valid"), (new Object[] { name })));
            }
            // Checked after resolution, so an empty input list, or one whose entries all resolved,
            // is judged by the final set size.
            if (orgs.size() == 0 && !allowEmpty) {
                throw new FieldPutDataException(PerformingOrgsField.bundle.getString("There_must_be_at_least_one"));
            }

            storeOrgs(provider, orgs);
        } finally {
            persons = null;
            costs = null;
        }
    }

    // Matches a person by display name or by "organization.person".
    private LaborResource findLaborResource(Sandbox sandbox, String name) {
        // The field is reassigned from loadBasicPersons, which receives whatever list the dialog
        // left there. The local iterator named persons shadows the field, hence this.persons on
        // the next line.
        persons = PerformingOrgs.loadBasicPersons(persons);
        Iterator persons = this.persons.iterator();
        while (persons.hasNext()) {
            PerformingOrgs.OrgBasicPerson asset = (PerformingOrgs.OrgBasicPerson) persons.next();
            // The entry's organization is looked up from its parent id once and cached on the
            // entry. Entries whose organization cannot be found are skipped entirely.
            if (asset.organization == null) {
                asset.organization = sandbox.getOrganization(asset.getParentId());
            }

            if (asset.organization != null) {
                boolean matched = false;
                // A bare display name is accepted before the qualified form. The first entry in
                // list order wins, even if people in other organizations share that display name.
                if (asset.getPersonName().getDisplayName().equals(name)) {
                    matched = true;
                } else {
                    if ((asset.organization.getFullPath() + "." + asset.getPersonName()
                            .getDisplayName()).equals(name)) {
                        matched = true;
                    }
                }

                if (matched) {
                    // Returns a new LaborResource built from the entry's internal id, with sandbox
                    // and organization set, and not an object taken from the sandbox's resource
                    // list.
                    LaborResource laborResource = new LaborResource(asset.getInternalId());
                    laborResource.setSandbox(sandbox);
                    laborResource.setOrganization(asset.organization);
                    return laborResource;
                }
            }
        }

        return null;
    }

    // Matches a cost by name or by "organization.cost".
    private Cost findCost(Sandbox sandbox, String name) {
        // Mirrors findLaborResource, using cost labels instead of display names and the costs
        // field as the list handed to loadBasicCosts.
        costs = PerformingOrgs.loadBasicCosts(costs);
        Iterator costs = this.costs.iterator();
        while (costs.hasNext()) {
            PerformingOrgs.OrgBasicCost cst = (PerformingOrgs.OrgBasicCost) costs.next();
            if (cst.organization == null) {
                cst.organization = sandbox.getOrganization(cst.getParentId());
            }

            if (cst.organization != null) {
                boolean matched = false;
                if (cst.getLabel().equals(name)) {
                    matched = true;
                } else {
                    if ((cst.organization.getFullPath() + "." + cst.getLabel()).equals(name)) {
                        matched = true;
                    }
                }

                if (matched) {
                    // Like the person case, a fresh Cost is created from the internal id and bound
                    // to the sandbox and the matched organization.
                    Cost itCst = new Cost(cst.getInternalId());
                    itCst.setSandbox(sandbox);
                    itCst.setOrg(cst.organization);
                    return itCst;
                }
            }
        }

        return null;
    }

    /**
     * A null iterator gives an empty list. Elements that are not an Organization, LaborResource or
     * Cost are dropped.
     */
    private FieldListData toFieldData(FieldSandbox sandbox, ExtIterator performingOrgs) {
        FieldListData ret = new FieldListData(sandbox, new FieldStringData(sandbox));
        if (performingOrgs != null) {
            for (performingOrgs.reset(); performingOrgs.hasNext();) {
                Object nextOne = performingOrgs.next();
                String name = null;
                if (nextOne instanceof Organization) {
                    // Organizations are written by full path here, while the grid renderer shows
                    // only their short name.
                    name = ((Organization) nextOne).getFullPath();
                } else if (nextOne instanceof LaborResource) {
                    name = ((LaborResource) nextOne).getName();
                } else if (nextOne instanceof Cost) {
                    name = ((Cost) nextOne).getCostName();
                }
                if (name != null) {
                    ret.addElement(new FieldStringData(sandbox, name));
                }

            }
        }
        return ret;
    }

    @Override
    public FieldData fetchData(FieldSandbox sandbox, FieldDataProvider provider, Slot fieldEntry) {
        PerformingOrgs orgs = ((PerformingOrgs.Model) provider).getPerformingOrgs();
        return toFieldData(sandbox, (orgs != null) ? orgs.elements() : null);
    }

    @Override
    public GridCellRenderer getRenderer(FieldCellRendererContainer fieldContainer) {
        FieldDataProvider provider = fieldContainer.getProvider();
        // A button renderer is used only for a non-null provider that is not a timesheet or
        // my-task node and, if it is a Task, shows performing orgs. Every other cell gets a plain
        // label renderer.
        if (provider != null && (!(provider instanceof Task) || ((Task) provider).showsPerformingOrgs())) {
            if (!(provider instanceof TimesheetTreeNode) && !(provider instanceof MyTaskTreeNode)) {
                FieldGridSpecialTextRenderer normalRenderer = new FieldGridSpecialTextRenderer();
                // Builds the cell text by joining the entity names with FieldListData.separator,
                // using short organization names instead of full paths.
                StringBuffer buffer = new StringBuffer();
                if (provider != null) {
                    PerformingOrgs orgs = ((PerformingOrgs.Model) provider).getPerformingOrgs();
                    if (orgs != null) {
                        ExtIterator elems = orgs.elements();
                        elems.reset();
                        while (elems.hasNext()) {
                            Object nextOne = elems.next();
                            if (buffer.length() > 0) {
                                buffer.append(FieldListData.separator);
                            }
                            String name = null;
                            if (nextOne instanceof Organization) {
                                name = ((Organization) nextOne).getName();
                            } else if (nextOne instanceof LaborResource) {
                                name = ((LaborResource) nextOne).getName();
                            } else if (nextOne instanceof Cost) {
                                name = ((Cost) nextOne).getCostName();
                            }
                            if (name != null) {
                                buffer.append(name);
                            }

                        }
                    }
                } else if (fieldContainer instanceof FieldDefinitionGrid.GlobalEditorContainer) {
                    FieldData globalData = computeData(fieldContainer.getSandbox());
                    if (globalData != null) {
                        buffer.append(globalData.toString());
                    }
                }
                normalRenderer.setText(buffer.toString());
                return new GridCellWithButtonRenderer(normalRenderer);
            }

        }
        return new GridCellLabelRenderer();
    }

    @Override
    public GridCellEditor getEditor(FieldCellEditorContainer fieldContainer) {
        // The text editor is wrapped in a button editor. The button's listener opens the selection
        // dialog and writes the resulting text back into the text editor.
        final Sandbox sandbox = fieldContainer.getSandbox();
        final FieldGridTextEditor normalEditor = new FieldGridTextEditor(sandbox);
        final GridCellWithButtonEditor buttonEditor = new GridCellWithButtonEditor(normalEditor);
        buttonEditor.getButton().addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                FieldDataProvider provider = fieldContainer.getProvider();
                // The same eligibility test as getRenderer; for any other provider the click is
                // ignored.
                if (provider != null && (!(provider instanceof Task) || ((Task) provider).showsPerformingOrgs()) && !(provider instanceof TimesheetTreeNode) && !(provider instanceof MyTaskTreeNode)) {

                    LinkedNodeList initialSelected;
                    // The dialog starts from the provider's current set when the provider
                    // implements PerformingOrgs.Model; otherwise the starting selection is an
                    // empty list.
                    if (provider instanceof PerformingOrgs.Model) {
                        initialSelected = ((PerformingOrgs.Model) provider).getPerformingOrgs();
                    } else {
                        initialSelected = new LinkedNodeList();
                        if (provider == null && computeData(sandbox) instanceof FieldListData) {
                            for (Iterator iterator = ((FieldListData) computeData(sandbox)).elements(); iterator.hasNext();) {
                                String ownerUid = iterator.next().toString();
                                Object ownerItem = sandbox.findOrganization(ownerUid);
                                if (ownerItem != null) {
                                    initialSelected.add(ownerItem);
                                }
                            }
                        }
                    }
                    PerformingOrgsDialog dialog = PerformingOrgsDialog.create(sandbox, initialSelected, PerformingOrgsField.bundle, "Select_performing_entities", false);
                    dialog.setHelpId("dlgPerformingOrganizations");
                    // The dialog is enabled only when the field is writable for this provider,
                    // using the rule in isWritable.
                    dialog.setEnabled((provider != null) && fieldContainer.getField().isWritable(sandbox, provider, null, null));
                    dialog.show();
                    if (!dialog.isCancelled()) {
                        String desc;
                        desc = dialog.getSelectionText();
                        // The dialog's person and cost lists are stored in the fields before
                        // stopEditing runs, so findLaborResource and findCost can use them during
                        // that call.
                        persons = dialog.basicPersons;
                        costs = dialog.basicCosts;
                        // With allowEmpty false, an empty selection shows a notice and leaves the
                        // editor text unchanged, so nothing is committed.
                        if (desc.length() == 0 && !allowEmpty) {
                            MessageDialog.showNotice(PerformingOrgsField.bundle, "There_must_be_at_least_one");
                        } else {
                            normalEditor.setText(desc);
                            fieldContainer.stopEditing();
                        }
                    }
                    // Reached after both OK and cancel: editing is finished and the dialog's lists
                    // are released.
                    buttonEditor.finishEditing();
                    persons = null;
                    costs = null;
                    return;
                }
            }
        });
        return buttonEditor;
    }

    /**
     * Being transient, allowEmpty is false after deserialization, so a deserialized field rejects
     * empty selections.
     */
    private transient boolean allowEmpty;
    /**
     * Person and cost lists for one store or one dialog use only; both are reset to null
     * afterwards.
     */
    private List persons = null;
    private List costs = null;
    /**
     * Loaded once in the static initializer below and shared by all instances, including the
     * nested ReferenceField, for labels and error messages.
     */
    public static ResourceBundle bundle;
    public static final long serialVersionUID = 2771529654353929310L;
    static {
        bundle = ExtResourceBundle.forBaseName("framework.PerformingOrgsField");
    }

}
