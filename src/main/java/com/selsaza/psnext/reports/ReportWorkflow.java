package com.selsaza.psnext.reports;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.fieldengine.Field;
import com.selsaza.psnext.fieldengine.FieldDataProvider;
import com.selsaza.psnext.fieldengine.FieldIteratorProvider;
import com.selsaza.psnext.fieldengine.FieldListProvider;
import com.selsaza.psnext.fieldengine.ViewFieldListProvider;
import com.selsaza.psnext.framework.Global;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.projectplanner.NetworkView;
import com.selsaza.psnext.projectplanner.NodeView;
import com.selsaza.psnext.setup.LocalizableItem;
import com.selsaza.psnext.setup.WorkFlowSetupObject;
import com.selsaza.psnext.undo.ExtUndo;
import com.selsaza.psnext.undo.ExtUndoManager;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.Util;
import com.selsaza.psnext.workflow.WorkFlowInfoProvider;
import com.selsaza.psnext.workflow.WorkFlowItem;
import com.selsaza.psnext.workflow.WorkFlowNode;

import java.awt.BorderLayout;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.Vector;

import javax.swing.JPanel;

/**
 * Report component that displays a workflow diagram.
 */
public class ReportWorkflow extends ReportNodeGrid {
    static public final ResourceBundle resourceBundle = ExtResourceBundle.forBaseName("reports.ReportWorkflow");

    /**
     * Serial number for safer serialization
     */
    public static final long serialVersionUID = -888552773218456725L;

    /**
     * Style setting for workflow diagram
     */
    public NetworkView.ViewPreference viewPreference;

    /**
     * Name of the workflow the report shows (looked up by name).
     */
    public String caption;

    /**
     * List display flag, persisted with the report.
     */
    public boolean showList;

    /**
     * Whether the assignee list is loaded for the diagram.
     */
    public boolean expandItems = true;


    /**
     * Display level applied to the workflow item; -1 by default.
     */
    public int displayLevel;

    /** the ID of the workflow selected for the report */
    private long workflowId = -1;

    /** the field ID for resolving the object selected for the report */
    private int fieldId = -1;
    /** the field ID for resolving the node to display */
    private int nodeFieldId = -1;

    /** Sandbox for running the report when there is no field selector to provide that. */
    public Sandbox sandbox;

    /** An instance of the view used by this report component */
    transient private NodeView view;

    /**
     * Constructor
     */
    public ReportWorkflow()
    {
    }

    /**
     * Constructor
     * @param sandbox The Sandbox used to get the default view preferences
     */
    public ReportWorkflow(Sandbox sandbox, long workflowId, int fieldId)
    {
        // The no-argument constructor sets nothing, so a component rebuilt by readExternal gets
        // all its state from the stream; this constructor is the one that fills in defaults.
        super();
        viewPreference = new NetworkView.ViewPreference(sandbox, resourceBundle.getString("_Custom_"));
        // Both blocks start out non-null here, but the null checks in usesField, collectFields and
        // collectIds allow for a deserialized component where either one is null.
        primitiveBlock = new PrimitiveBlock();
        basicBlock = new BasicBlock(2);
        this.showList = false;
        this.expandItems = true;
        this.displayLevel = -1;
        this.workflowId = workflowId;
        this.fieldId = fieldId;
        this.sandbox = sandbox;
    }

    /**
     * @return field ID for resolving the item for display in the report
     */
    public int getFieldId() {
        return fieldId;
    }

    /**
     * @param fieldId ID of the field (data provider) resolving the item displayed in the report
     */
    public void setCategoryId(int fieldId) {
        this.fieldId = fieldId;
    }

    /**
     *
     * @param fieldId ID of the field to be used to resolve the node reference for displaying the workflow(s)
     */
    public void setNodeFieldId(int fieldId) {
        nodeFieldId = fieldId;
    }

    /**
     * @return ID of field used to resolve the node to display
     */
    public int getNodeFieldId() {
        return nodeFieldId;
    }

    /**
     *
     * @param showList True if the assignee list should be loaded for the diagram
     */
    public void setShowList(boolean showList) {
        // The setter writes expandItems, not showList, so the persisted showList field keeps
        // whatever value it was constructed or read with.
        this.expandItems = showList;
    }

    /**
     * @return True if the assignee list is loaded for the diagram
     */
    public boolean isShowList() {
        // This reads expandItems, the same field setShowList writes, so the getter and setter stay
        // consistent with each other.
        return expandItems;
    }

    /**
     *
     * @param level The display level applied to the workflow item
     */
    public void setDisplayLevel(int level) {
        this.displayLevel = level;
    }

    /**
     *
     * @return The display level applied to the workflow item
     */
    public int getDisplayLevel() {
        return this.displayLevel;
    }


    /**
     * Copy constructor
     * @param source The source
     */
    public ReportWorkflow(ReportWorkflow source)
    {
        super(source);
        if(source.viewPreference != null) {
            // When the source has no view preference this copy leaves viewPreference null, and
            // then usesField, collectFields, collectIds, loadContext and referencesItem would
            // throw on it.
            viewPreference = new NetworkView.ViewPreference(source.viewPreference);
        }
        // The blocks are copied rather than shared, so edits to the copy leave the source
        // untouched; the sandbox, by contrast, is shared by reference.
        primitiveBlock = new PrimitiveBlock(source.primitiveBlock);
        basicBlock = new BasicBlock(source.basicBlock);
        caption = source.caption;
        showList = source.showList;
        expandItems = source.expandItems;
        displayLevel = source.displayLevel;
        sandbox = source.sandbox;
        workflowId = source.workflowId;
        fieldId = source.fieldId;
        nodeFieldId = source.nodeFieldId;
    }

    /**
     * Returns the name of the report
     * @return the name of the report
     */
    @Override
    public String getTitleText()
    {
        return resourceBundle.getString("Workflow");
    }

    /**
     * <p>Returns a boolean value representing whether this report uses the input field</p>
     * @param field The field
     * @return the boolean value
     */
    @Override
    public boolean usesField(Field field)
    {
        return (primitiveBlock != null && primitiveBlock.matchesField(field)) ||
                (basicBlock != null && basicBlock.matchesField(field)) ||
                viewPreference.acceptsField(field);
    }

    /**
     * Adds the references fields to the set
     *
     * @param sandbox    the sandbox
     * @param context    the context
     * @param fieldSet   the set of fields
     */
    @Override
    public void collectFields(Sandbox sandbox, int context, Set fieldSet)
    {
        if(primitiveBlock != null) {
            primitiveBlock.collectReferencedFields(sandbox, context, fieldSet);
        }
        if(basicBlock != null) {
            basicBlock.collectReferencedFields(sandbox, context, fieldSet);
        }
        // Only primitiveBlock and basicBlock are null-checked; viewPreference is assumed to be
        // set.
        viewPreference.applyStyles(context, fieldSet);
    }

    /**
     * <p>Collect unique IDs.</p>
     * @param idSet The Set to collect IDs into.
     */
    @Override
    public void collectIds(Set idSet)
    {
        if(primitiveBlock != null) {
            primitiveBlock.collectIds(idSet);
        }
        if(basicBlock != null) {
            basicBlock.collectIds(idSet);
        }
        viewPreference.applyStyles(idSet);
    }

    /**
     * <p>Use a provider to remap IDs loaded from a template.</p>
     * @param sandbox The Sandbox.
     * @param provider The Provider.
     */
    @Override
    public void loadContext(Sandbox sandbox, MasterReport.ContextProvider provider)
    {
        if(primitiveBlock != null) {
            primitiveBlock.remapProvider(sandbox, provider);
        }
        if(basicBlock != null) {
            basicBlock.remapProvider(sandbox, provider);
        }
        viewPreference.isValid(sandbox);
    }
    
    /**
     * <p>Indicates whether component has content which references the specified object.</p>
     * @param item The object to check for.
     * @return Whether the component references the object.
     */
    @Override
    public boolean referencesItem(Object item) {
        return (primitiveBlock != null && primitiveBlock.referencesItem(item)) ||
            (basicBlock != null && basicBlock.referencesItem(item)) || viewPreference.referencesItem(item);
    }

    /**
     * <p>Create the report JPanel containing the header, footer, and layout for the report.</p>
     *
     * @param iteratorProvider list of the Field Data Providers
     * @return JPanel
     */
    @Override
    public JPanel createPanel(FieldIteratorProvider iteratorProvider)
    {
       return super.createPanel(iteratorProvider);
    }

    /**
     * Creates the panel holding the workflow diagram.
     * @param iteratorProvider provider used to resolve the workflow item to display; may be null
     * @return JPanel
     */
    @Override
    public JPanel createPanel2(FieldIteratorProvider iteratorProvider)
    {
        JPanel panel = new JPanel(new BorderLayout());
        NetworkView.ViewPreference vp = null;
        if (caption != null) {
            // A caption that names a saved preference takes priority over the stored
            // viewPreference; the list is looked up with the same arguments (2, 4L) as the default
            // below.
            vp = (NetworkView.ViewPreference)Client.getInstance().getViewPreferences().getPreferenceList(
                2, 4L).getItemByName(caption);
        }
        // Fallback order is named preference, then the stored viewPreference, then the list
        // default, so vp is expected to be non-null by the time borderStyle is read.
        if (vp == null) {
            if (viewPreference != null) {
                vp = viewPreference;
            } else {
                vp = (NetworkView.ViewPreference)((NetworkView.ViewPreferenceList)Client.getInstance().getViewPreferences().getPreferenceList(
                    2, 4L)).getActiveItem();
            }
        }
        WorkFlowItem item = new WorkFlowItem();
        // The sandbox found here is written back into the field, so later calls reuse it and skip
        // this lookup.
        if (null == sandbox) {
            if (iteratorProvider != null) {
                sandbox = iteratorProvider.getSandbox();
            }
            // Last ditch effort.
            if (sandbox == null) {
                if (Util.hasDefaultSandbox()) {
                    sandbox = Util.getDefaultSandbox();
                }
            }
        }

        WorkFlowNode node = null;
        List assignees = null;

        if (iteratorProvider != null) {
            // Resolution order: the node field directly, then the node resolved through the object
            // field (the iterator first, then the sandbox), then the node field from the sandbox,
            // then the first entry the iterator gives for the node field.
            FieldDataProvider provider = iteratorProvider.getCurrent(nodeFieldId);
            if (null == provider) {
                FieldDataProvider nodeLocation = iteratorProvider.getCurrent(fieldId);
                if (null == nodeLocation && iteratorProvider.getSandbox() != null) {

                    // This falls back to the iterator's own sandbox, which may differ from the
                    // report's sandbox field.
                    nodeLocation = iteratorProvider.getSandbox().getCurrent(fieldId);
                }
                if (null != nodeLocation) {
                    provider = FieldIteratorProvider.resolveFieldDataProvider(sandbox, nodeLocation, nodeFieldId);
                }
                if (null == provider) {
                    provider = iteratorProvider.getSandbox() != null ? iteratorProvider.getSandbox().getCurrent(nodeFieldId) : null;

                    if (null == provider) {
                        ExtIterator projectsWithWorkFlows =
                                iteratorProvider.iteratorFor(nodeFieldId, null);
                        // The iterator is reset before use so the first entry is taken even if it
                        // was advanced earlier.
                        projectsWithWorkFlows.reset();
                        if (projectsWithWorkFlows.hasNext()) {
                            provider = (FieldDataProvider)projectsWithWorkFlows.next();
                        }
                    }
                }
            }
            // Any provider that is not a WorkFlowInfoProvider, including null, leaves the empty
            // WorkFlowItem with no node and no assignees.
            if (provider instanceof WorkFlowInfoProvider) {
                WorkFlowInfoProvider info = (WorkFlowInfoProvider)provider;
                item = info.getItem(sandbox);
                node = info.getNode(sandbox);
                // Assignees are loaded only when expandItems is set; otherwise the view receives
                // null.
                if(expandItems) {
                    assignees = info.getAssignees(sandbox);
                }
            }
        }
        basicBlock.setMargin(2);
        if(item != null) {
            // info.getItem can return null, so the display level is applied only to an item that
            // exists.
            item.setDisplayOrder(displayLevel);
        }
        view = new ReportWorkflowView(sandbox, item, node, assignees);
        view.setBorderStyle(vp.borderStyle.getValue());
        panel.add(view, BorderLayout.CENTER);
        return panel;
    }

    /**
     * Returns a component which is equivalent to this, except for using its API
     * to generate a new instance.
     * @return the copy of this
     */
    @Override
    public MasterReport.ReportGenerator copy()
    {
        return new ReportWorkflow(this);
    }

    /**
     * Sets whether this report component has contents which may be modified with the drag/drop editing capability.
     * @param editable True if editable, false if frozen.
     */
    @Override
    public void setEditable4(boolean editable)
    {
        /*
         * Force the content style to editable/non-editable
         */
        if ( editable )
        {
            // view is transient and is assigned only in createPanel2, so this must run after a
            // panel has been created.
            view.getContentStyle().enableEditing();
        }
        else
        {
            view.getContentStyle().disableEditing();
        }
        ((ReportNetworkView)view).refresh();
    }

    /**
     * Opens the modal edit dialog for this component.
     * @param sandbox    the sandbox
     * @param newParent  the parent component
     * @return whether the dialog changed the component
     */
    @Override
    public boolean isCompatible(Sandbox sandbox, ReportComponent newParent)
    {
    	// The guard is held around dialog construction and pack only, so setup changes are not
    	// recorded as undo edits; it is released before the modal show, where user edits should be
    	// recorded.
    	ExtUndoManager.incrementGuard();
        ReportEditWorkflow reportDialog = new ReportEditWorkflow(this, sandbox, newParent);
        reportDialog.pack();
    	ExtUndoManager.decrementGuard();

    	/*
    	 *  show modal
    	 */
    	reportDialog.show();

        return reportDialog.changed;
    }

    /**
     * Writes the contents of this object to the stream in external form.
     * @param s the stream
     * @exception IOException if there is an I/O problem writing the stream
     */
    @Override
    public void writeExternal(ObjectOutput s) throws IOException
    {
        // Schema version 4. Fields must be written in exactly the order readExternal reads them;
        // any new field goes at the end with a higher version number.
        s.writeInt(4);
        s.writeObject(layoutConstraint);
        s.writeObject(primitiveBlock);
        s.writeObject(basicBlock);
        s.writeObject(caption);
        s.writeObject(viewPreference);
        s.writeBoolean(showList);
        s.writeBoolean(expandItems);
        s.writeInt(displayLevel);
        s.writeLong(workflowId);
        s.writeInt(fieldId);
        s.writeInt(nodeFieldId);
    }

    /**
     * Restores the contents of this object from the stream in external form.
     * @param s the stream
     * @exception IOException if there is an I/O problem reading the stream
     * @exception ClassNotFoundException if any of the classes represented
     *		by this object can't be found on this VM
     */
    @Override
    public void readExternal(ObjectInput s) throws IOException, ClassNotFoundException
    {
        int schemaVersion = s.readInt();
        setConstraint(s.readObject());
        primitiveBlock = (PrimitiveBlock)s.readObject();
        basicBlock = (BasicBlock)s.readObject();
        caption = (String)s.readObject();
        viewPreference = (NetworkView.ViewPreference)s.readObject();
        showList = s.readBoolean();
        expandItems = s.readBoolean();
        displayLevel = s.readInt();
        workflowId = s.readLong();
        // Streams older than version 3 have no fieldId and those older than 4 have no nodeFieldId;
        // those fields then keep their initial value of -1.
        if (schemaVersion >= 3) {
            fieldId = s.readInt();
        }
        if (schemaVersion >= 4) {
            nodeFieldId = s.readInt();
        }
    }

    /*
     * Record undo settings
     */
    public void recordUndo()
    {

        if ((ExtUndoManager.getActiveManager() != null) &&
            ExtUndoManager.getActiveManager().isSequenceActive())
        {
            ExtUndoManager.getActiveManager().addEdit(new UndoReportWorkflowEdit("ReportWorkflow edit"));
        }
    }

    /*
     * Inner class to record undo settings
     */
    class UndoReportWorkflowEdit extends ExtUndo
    {

        public int savedDisplayLevel;
        public boolean savedShowList;
        public boolean savedExpandItems;
        public String savedCaption;
        public PrimitiveBlock savedPrimitiveBlock;
        public BasicBlock savedBasicBlock;
        public NetworkView.ViewPreference savedViewPreference;

        public UndoReportWorkflowEdit(String presentationName)
        {
            super(presentationName);

            savedDisplayLevel = displayLevel;
            savedShowList = showList;
            savedExpandItems = expandItems;
            savedCaption = caption;
            // The blocks are saved by reference, so the swap restores which instances were held,
            // not their contents; the view preference is cloned so that later edits do not change
            // the saved state.
            savedPrimitiveBlock = primitiveBlock;
            savedBasicBlock = basicBlock;
            savedViewPreference = (NetworkView.ViewPreference)viewPreference.clone();
        }

        /**
         * Exchanging current and saved values makes one method serve both undo and redo: each call
         * reverses the one before it.
         */
        private void swapState()
        {
            int tempLevel = displayLevel;
            displayLevel = savedDisplayLevel;
            savedDisplayLevel = tempLevel;

            boolean tempShowList = showList;
            showList = savedShowList;
            savedShowList = tempShowList;

            boolean tempExpandItems = expandItems;
            expandItems = savedExpandItems;
            savedExpandItems = tempExpandItems;

            String tempCaption = caption;
            caption = savedCaption;
            savedCaption = tempCaption;

            PrimitiveBlock tempPrimitive = primitiveBlock;
            primitiveBlock = savedPrimitiveBlock;
            savedPrimitiveBlock = tempPrimitive;

            BasicBlock tempBasic = basicBlock;
            basicBlock = savedBasicBlock;
            savedBasicBlock = tempBasic;

            NetworkView.ViewPreference tempPref = viewPreference;
            viewPreference = savedViewPreference;
            savedViewPreference = tempPref;
        }

        @Override
        public void undo()
        {
        	super.undo();
            swapState();
        }

        @Override
        public void redo()
        {
        	super.redo();
            swapState();
        }
    }

    /**
     * Collects the workflow-related data providers for the passed-in field ID.
     * @param sandbox The sandbox on which the query is run.
     * @param projectId The field ID for which to collect data providers.
     * @return A sorted Vector of data provider names and IDs; empty if the ID is negative.
     */
    public static Vector collectFieldDataProviders(Sandbox sandbox, int projectId)
    {
        Vector vector = new Vector(5);
        // A negative ID returns an empty vector; it is still sorted, which does nothing for an
        // empty vector.
        if (projectId > -1)
        {
            String name;
            // add the field ID for saved params
            if(WorkFlowSetupObject.isSupportedFieldId(projectId))
            {
                name = Global.getViewName(sandbox, projectId);
                vector.add(new WorkFlowSetupObject.FDPNameAndID(name, projectId));
            }

            /*
             * Repeat for Field Engine data
             */
            for (Iterator i = sandbox.getViewFieldListProviders(); i.hasNext(); )
            {
                ViewFieldListProvider vp = (ViewFieldListProvider) i.next();
                if (!vp.hasFlaggedField())
                    continue;

                if (vp.viewDefinition != null)
                {
                    // Only providers that are view-defined, have a flagged field and a join to
                    // the ID are added.
                    if (vp.resolveJoin(sandbox, projectId) != 0)
                    {
                        vector.add(new WorkFlowSetupObject.FDPNameAndID(((FieldListProvider.LoopOn) vp).getDisplayName(), vp.getFieldDataProviderId()));
                    }
                }
            }
        }
        Collections.sort(vector);
        
        return vector;
    }

    /**
	 * Returns a list of the localizable items making it up.  This component contributes none.
	 * @param handler A Handler providing the SandboxView being printed and the Sandbox in which
	 * it's being displayed.
	 * @param nextId The next ID to assign.
	 * @param description A text description to append to each of the keys.
	 * @param results A List to add the results to.
	 */
	@Override
	public void getLocalizableItems(Object handler, long nextId, String description, List<LocalizableItem> results)
	{
	}
}
