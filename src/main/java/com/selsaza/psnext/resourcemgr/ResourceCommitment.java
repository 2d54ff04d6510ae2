/*
 * Represents one labor resource committed to a resource request, with the committed effort or rate
 * stored as a rate-mode slot list inside a blob that also holds the description, the effort and
 * rate time scales and the user data. The request and the resource are kept both as live
 * references and as stored IDs. This lets the commitment be written to the ResCommitment table
 * through processColumns, streamed through writeExternal and readExternal, and then attached again
 * by findRequest, loadRequest and loadResource. Assigning a resource fills an empty slot list from
 * the request's schedule, capped by the resource's free availability. Edits record undo entries at
 * two levels: the commitment records its resource and resource ID, and the blob records its text
 * and time scales. Nested field classes expose the resource's name, number, ID and RBS, the effort
 * and rate, and the request and resource references to the field engine.
 */
package com.selsaza.psnext.resourcemgr;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.dbinterface.ColDef;
import com.selsaza.psnext.dbinterface.DBInterfaceException;
import com.selsaza.psnext.dbinterface.DBMetaData;
import com.selsaza.psnext.dbinterface.PersistentObject;
import com.selsaza.psnext.dbinterface.ProcessColControl;
import com.selsaza.psnext.dbinterface.TableDef;
import com.selsaza.psnext.fieldengine.ComparingField;
import com.selsaza.psnext.fieldengine.DefaultField;
import com.selsaza.psnext.fieldengine.Field;
import com.selsaza.psnext.fieldengine.FieldContext;
import com.selsaza.psnext.fieldengine.FieldData;
import com.selsaza.psnext.fieldengine.FieldDataComparator;
import com.selsaza.psnext.fieldengine.FieldDataOperator;
import com.selsaza.psnext.fieldengine.FieldDataProvider;
import com.selsaza.psnext.fieldengine.FieldDataProviderProvider;
import com.selsaza.psnext.fieldengine.FieldEffortData;
import com.selsaza.psnext.fieldengine.FieldFormat;
import com.selsaza.psnext.fieldengine.FieldGetDataException;
import com.selsaza.psnext.fieldengine.FieldListProvider;
import com.selsaza.psnext.fieldengine.FieldPutDataException;
import com.selsaza.psnext.fieldengine.FieldRateData;
import com.selsaza.psnext.fieldengine.FieldReferenceData;
import com.selsaza.psnext.fieldengine.FieldSandbox;
import com.selsaza.psnext.fieldengine.HierarchyMaskingField;
import com.selsaza.psnext.fieldengine.IndirectField;
import com.selsaza.psnext.fieldengine.MemoryManagedFieldDataProvider;
import com.selsaza.psnext.fieldengine.MinimalHierarchyMaskingField;
import com.selsaza.psnext.fieldengine.ReferenceField;
import com.selsaza.psnext.fieldengine.ResourceProvider;
import com.selsaza.psnext.fieldengine.UserDataBlock;
import com.selsaza.psnext.framework.FieldCellEditorContainer;
import com.selsaza.psnext.framework.FieldCellRendererContainer;
import com.selsaza.psnext.framework.LockException;
import com.selsaza.psnext.framework.Locker;
import com.selsaza.psnext.framework.Organization;
import com.selsaza.psnext.framework.OrganizedPO;
import com.selsaza.psnext.framework.Resource;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.framework.TimeScale;
import com.selsaza.psnext.framework.ValidateRequirements;
import com.selsaza.psnext.framework.WorkSchedule;
import com.selsaza.psnext.framework.WorkScheduleSlotList;
import com.selsaza.psnext.projectplanner.RateWSSlot;
import com.selsaza.psnext.projectplanner.ResourceRequest;
import com.selsaza.psnext.projectplanner.TimePeriodExtIterator;
import com.selsaza.psnext.spreadsheet.FieldGridCellEditorProvider;
import com.selsaza.psnext.spreadsheet.FieldGridCellRendererProvider;
import com.selsaza.psnext.spreadsheet.FieldGridTextRenderer;
import com.selsaza.psnext.spreadsheet.GridCellComboBoxEditor;
import com.selsaza.psnext.spreadsheet.GridCellComboBoxRenderer;
import com.selsaza.psnext.spreadsheet.GridCellEditor;
import com.selsaza.psnext.spreadsheet.GridCellEditorInfo;
import com.selsaza.psnext.spreadsheet.GridCellRenderer;
import com.selsaza.psnext.undo.ExtUndo;
import com.selsaza.psnext.undo.ExtUndoManager;
import com.selsaza.psnext.util.CollectionExtIterator;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.IteratorListModel;
import com.selsaza.psnext.util.LinkedNodeList;
import com.selsaza.psnext.util.MessageDialog;
import com.selsaza.psnext.util.ScrollableMsgDlg;
import com.selsaza.psnext.util.Slot;
import com.selsaza.psnext.util.SlotIntersectionIterator;
import com.selsaza.psnext.util.SlotList;
import com.selsaza.psnext.projectplanner.LaborAssignment;
import com.selsaza.psnext.projectplanner.Task;
import com.selsaza.psnext.projectplanner.Project;

import java.awt.Component;
import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.Types;
import java.text.MessageFormat;
import java.util.List;
import java.util.ResourceBundle;
import java.util.TreeSet;

/**
 * A commitment of a labor resource to a resource request. It holds the
 * committed effort or rate over time, a description and user data, and
 * provides the fields used to show and edit them, as well as the
 * references to the resource request and to the committed resource.
 */

public class ResourceCommitment extends PersistentObject
        implements Externalizable, ResourceProvider, OrganizedPO, Locker, MemoryManagedFieldDataProvider, FieldDataProviderProvider {

    public static final long serialVersionUID = 1L;
    public static WorkSchedule defaultSchedule = null;
    /**
     * One bundle, loaded once for the class, shared by every instance and every nested field for
     * notices, error messages and labels.
     */
    public static ResourceBundle resourceBundle = ExtResourceBundle.loadBundle("resourcemgr.ResourceCommitment");
    /**
     * Key of the commitment, written to the InternalID key column and streamed first by
     * writeExternal.
     */
    private long internalId;
    /**
     * Stored ID of the request. setRequest keeps it current, so findRequest and loadRequest can
     * locate the request again while the request reference is null, as it is after readExternal or
     * a database load.
     */
    private long requestId;
    /**
     * Live committed resource. It is null when no resource is assigned or none has been resolved
     * yet. getResourceId prefers this object's ID over resourceId.
     */
    private LaborResource resource;
    /**
     * Stored resource ID, written to the ResourceId column and resolved by loadResource.
     * assignResource sets it to -1 when the resource is cleared.
     */
    private long resourceId;
    /**
     * Copy of the request's work ID taken in setRequest. getProjOrWpId returns it only while no
     * request is attached.
     */
    private long projOrWpId;
    /**
     * Copy of the request's state. getState falls back to it only while no request is attached.
     */
    private int state;
    /**
     * Blob with the description, slot list, time scales and user data. The no-arg constructor
     * leaves it null until readExternal or processColumns fills it. Most accessors dereference it
     * directly; only getDescription and setDescription check for null.
     */
    private BlobData data;
    /**
     * Internal lock count for the Locker interface. It is copied, streamed and set through
     * setInternalLock, while lock() itself goes through the request.
     */
    private long lock;
    /**
     * Live request. writeExternal does not write it, so after reading it stays null until
     * setRequest, findRequest or loadRequest attaches it.
     */
    private ResourceRequest request;

    //----------------------------------------------------------------------
    // ResourceCommitment()
    //----------------------------------------------------------------------
    /**
     * Constructs new ResourceCommitment.
     */

    public ResourceCommitment()
    {
    }

    public ResourceCommitment(ResourceRequest request, long id)
    {
        // setRequest dereferences the request, so a null request fails here. It also copies the
        // request's ID, work ID and state into the stored fields.
        this.setRequest(request);

        // The blob must exist before the time-scale setters below, because they write into it. A
        // fresh lock count starts at 0.
        data = new BlobData();
        lock = 0;

        internalId = id;
        // The effort scale comes from the request's time scale and the rate scale from its rate
        // time scale. Either setter records a blob undo when it changes the blob's hour or day
        // default and an undo sequence is active.
        setStartTimeScale(request.getTimeScale());
        setEndTimeScale(request.getRateTimeScale());
    }

    //----------------------------------------------------------------------
    // ResourceCommitment()
    //----------------------------------------------------------------------
    /**
     * Copy constructor
     *
     * @param other the ResourceCommitment to be copied
     */
    public ResourceCommitment(ResourceCommitment other)
    {
        // The request and resource references are shared with the other commitment, but the blob
        // is cloned. The slot list and user data are therefore cloned objects, so slot edits on
        // the copy go to its own list. The other commitment's data must not be null.
        this.lock = other.lock;
        this.internalId = other.internalId;
        this.requestId = other.requestId;
        this.resource = other.resource;
        this.resourceId = other.resourceId;
        this.projOrWpId = other.projOrWpId;
        this.state = other.state;
        this.data = (BlobData) other.data.clone();
        this.request = other.request;
    }

    @Override
    public Object clone()
    {
        // Delegates to the copy constructor instead of Object.clone, so the blob is cloned as
        // well.
        return new ResourceCommitment(this);
    }

    //----------------------------------------------------------------------
    // writeExternal()
    //----------------------------------------------------------------------
    /**
     * Writes this resource commitment into the output stream.
     *
     * @param out an <code>ObjectOutput</code> value
     * @exception IOException if an error occurs
     */
    @Override
    public void writeExternal(ObjectOutput out) throws IOException
    {
        // Format version 0, which readExternal reads and discards. The write order here must match
        // the read order there exactly.
        out.writeInt(0);

        // Only the internal ID, request ID, resource object, blob and lock are written.
        // resourceId, projOrWpId, state and the request reference are not, so after reading,
        // getResourceId depends on the streamed resource and getProjOrWpId on the zero default
        // until a request is attached.
        out.writeLong(internalId);
        out.writeLong(requestId);
        // Writes whatever getValue returns, or null when no resource is assigned. readExternal
        // casts the object back to LaborResource.
        out.writeObject(resource == null ? null : resource.getValue());

        data.writeExternal(out);
        out.writeLong(lock);
    }

    /**
     * Can be null after streaming or loading. Callers that need the request attached first use
     * findRequest or loadRequest.
     */
    public ResourceRequest getRequest()
    {
        return request;
    }

    /**
     * The request of the commitment; when it is not attached yet, it is looked up by its stored ID
     * in the sandbox's request list and attached. Null when the sandbox does not hold it.
     */
    public ResourceRequest findRequest(Sandbox sandbox)
    {
        // A request that is already attached is returned as is. Nothing is looked up when the
        // sandbox or its request list is null, and a failed lookup leaves the commitment
        // unattached.
        if (request == null && sandbox != null && sandbox.getResourceRequestList() != null) {
            ResourceRequest found = (ResourceRequest) sandbox.getResourceRequestList().getById(requestId);
            if (found != null) {
                setRequest(found);
            }
        }
        return request;
    }

    /**
     * Keeps the stored ID, work ID and state in step with the request, so they remain usable after
     * the reference is lost. A null request fails on the first dereference.
     */
    public void setRequest(ResourceRequest request)
    {
        this.request = request;
        requestId = this.request.getInternalId();
        projOrWpId = this.request.getWorkId();
        state = this.request.getState();
    }

    public long getStoredProjOrWpId()
    {
        return projOrWpId;
    }

    public int getState()
    {
        // Prefers the live request's state, so changes to the request show up without copying.
        // processColumns writes this value to the State column.
        return (request == null) ? state : request.getState();
    }

    //----------------------------------------------------------------------
    // processColumns()
    //----------------------------------------------------------------------
    /**
     * Process the table columns
     *
     * @param proc a <code>ProcessColControl</code> value
     * @exception DBInterfaceException if an error occurs
     */
    @Override
    public void processColumns(ProcessColControl proc) throws DBInterfaceException
    {
        // Each processColumn call gets the current value and returns the value to keep, whether
        // the row is being read or written. The ID getters used here prefer the live request and
        // resource over the stored fields.
        setInternalId(processColumn(proc, Table.internalIdCol, getInternalId(), true));
        setRequestId(processColumn(proc, Table.requestIdCol, getRequestId(), true));
        // Only the stored resource ID is updated. The resource reference stays as it is until
        // loadResource resolves the ID against the pool.
        resourceId = processColumn(proc, Table.resourceIdCol, getResourceId(), true);
        // getProjOrWpId computes the value from the attached request's task or project ID when a
        // request is present. So the column can differ from the copy that setRequest took from
        // getWorkId.
        projOrWpId = processColumn(proc, Table.projOrWpIdCol, getProjOrWpId(), true);

        state = processColumn(proc, Table.stateCol, getState(), false);

        // The blob column must be processed before the description. setDescription writes into
        // data, so a description set first would land in the blob that this line then replaces.
        data = (BlobData) processColumn(proc, Table.dataCol, data, false, true);
        // The description also has its own column, besides the text in the blob. Setting it goes
        // through setDescription, which records a blob undo when the text changes.
        setDescription(processColumn(proc, Table.descriptionCol, getDescription(), false));

    }

    //----------------------------------------------------------------------
    // readExternal()
    //----------------------------------------------------------------------
    /**
     * Reads the contents of this resource commitment from the input stream.
     *
     * @param in an <code>ObjectInput</code> value
     * @exception IOException if an error occurs
     * @exception ClassNotFoundException if an error occurs
     */
    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException
    {
        // The version is read only to keep the stream aligned. Every version is read the same way.
        in.readInt(); // format version

        internalId = in.readLong();
        requestId = in.readLong();
        // resourceId is not restored here. It stays at its current value, and getResourceId
        // answers from this resource when one was streamed.
        resource = (LaborResource) in.readObject();

        // A fresh blob is read into, so a commitment built with the no-arg constructor can be read
        // without a blob already present.
        data = new BlobData();
        data.readExternal(in);

        lock = in.readLong();
    }

    //----------------------------------------------------------------------
    // getFieldDataProviderId()
    //---------------------------------------------------------------------
    /**
     * Required by FieldDataProvider interface. Returns the unique id
     * that associates this object to a particular FieldListProvider
     * object.
     *
     * @return an <code>int</code> value
     */
    @Override
    public int getFieldDataProviderId()
    {
        // The same value 21 is passed as the first constructor argument of the nested field
        // classes, which ties those fields to this provider.
        return 21;
    };

    //---------------------------------------------------------------------
    // getFieldListProvider()
    //---------------------------------------------------------------------
    /**
     * Returns the field list provider for resource commitments.
     *
     * @param p a <code>FieldSandbox</code> value
     * @return a <code>FieldListProvider</code> value
     */
    @Override
    public FieldListProvider getFieldListProvider(FieldSandbox p)
    {
        // The field sandbox must be a Sandbox, or the cast throws ClassCastException.
        return ((Sandbox) p).getCommitmentFields();
    }

    //---------------------------------------------------------------------
    // setInternalId / getInternalId
    //---------------------------------------------------------------------
    /**
     * Sets the unique id of this resource commitment.
     *
     * @param id the unique id for this resource commitment
     */
    public void setInternalId(long id)
    {
        internalId = id;
    }

    @Override
    public long getInternalId()
    {
        return internalId;
    }

    //---------------------------------------------------------------------
    // getSummaryIterator
    //---------------------------------------------------------------------
    /**
     * Required by FieldDataProvider interface. Resource commitments cannot
     * themselves have summary resource commitments.
     */
    @Override
    public ExtIterator getSummaryIterator()
    {
        // Returns null rather than an empty iterator, so callers must check for null.
        return null;
    }

    //---------------------------------------------------------------------
    // getUserDataBlock
    //---------------------------------------------------------------------
    /**
     * Required by FieldDataProvider interface.
     *
     * @return a <code>UserDataBlock</code> value
     */
    @Override
    public UserDataBlock getUserDataBlock()
    {
        // Returns the blob's live user data block, so data must already be loaded.
        return data.getUserData();
    }

    // Undoable
    @Override
    public boolean isUndoable()
    {
        return true;
    }

    //---------------------------------------------------------------------
    // validate
    //---------------------------------------------------------------------
    /**
     * Adds the committed resource and the user data to the validation
     * requirements.
     *
     * @param sandbox a <code>Sandbox</code> value
     * @param vReq an <code>ValidateRequirements</code> value
     */
    public void validate(Sandbox sandbox, ValidateRequirements vReq)
    {
        // The resource ID is added only when a resource object is attached. getResourceId then
        // returns that resource's own ID. The blob's user data is validated in every case.
        if (resource != null) {
            vReq.addIdTwoIfAbsent(getResourceId(), sandbox);
        }
        data.validate(sandbox, vReq);
    }

    /**
     * Resolves the stored ID against the sandbox's resource pool, replacing any attached resource,
     * possibly with null. The blob is evaluated whether or not the resource was found, and the
     * blob's own result is dropped.
     */
    public boolean loadResource(Sandbox sandbox)
    {
        resource = sandbox.getResourcePool().findById(getResourceId());
        data.evaluate(sandbox, this);
        return (resource != null);
    }

    // Shows a resource commitment in textual form by its description.
    @Override
    public String toString()
    {
        // Shows the blob's description, which is empty when data is null.
        return getDescription();
    }

    public String getLabel()
    {
        return getDescription();
    }

    public String getDescription()
    {
        // Returns an empty string when no blob is loaded yet.
        return (data == null ? "" : data.getText());
    }

    public void setDescription(String desc)
    {
        // Ignored while no blob is loaded. An unchanged text records no undo inside the blob.
        if (data != null) {
            data.setText(desc);
        }

    }

    //----------------------------------------------------------------------
    // assignResource
    //----------------------------------------------------------------------

    /**
     * @return true if if resource was assigned successfully
     */

    public boolean assignResource(LaborResource resource)
    {
        // Both checks below need an attached request. Without a request any resource is accepted,
        // and the cross-commitment duplicate test is skipped.
        if (getRequest() != null)
        {
            // A resource whose organization cannot read resources is refused with false, and
            // nothing changes. A null resource, which clears the assignment, skips this check.
            if (resource != null && !resource.getOrganization().canReadResources()) {
                return false;
            }
            // A resource already held by any commitment that the request's iterator yields is
            // refused with a notice and false. Identity is compared with ==.
            ExtIterator it = getRequest().getCommitmentIterator();
            if (it != null)
            {
                while (it.hasNext())
                {
                    ResourceCommitment rc = (ResourceCommitment) it.next();
                    if (resource != null && rc.getLaborResource() == resource)
                    {
                        MessageDialog.showNotice(resourceBundle, "Resource_0_is_already_committed", new Object[]{ resource.getName() });
                        return false;
                    }
                }
            }
        }
        // Reassigning the same resource does nothing: no undo is recorded, no slots are rebuilt
        // and the request index is left as it is.
        if (this.resource != resource)
        {
            if (resource != null) {
                // The request leaves the per-resource index before the undo record and the change, and
                // re-enters it only after the slots are filled, under its new resource.
                resource.getSandbox().getResourceRequestList().removeFromIndex(getRequest());
            }

            // The undo record captures the resource and ID before they change, so undo can swap
            // the old pair back in. Nothing is recorded when no undo sequence is active.
            recordUndo();
            this.resource = resource;
            // -1 marks an unassigned commitment in the stored ID and in the ResourceId column.
            resourceId = (resource != null ? resource.getInternalId() : -1);

            // Slots are generated only when the list is still empty and a resource was given.
            // Existing allocations are kept when the resource changes, and clearing the resource
            // leaves the slots in place.
            if (data != null && data.getSlotList().isEmpty() && resource != null)
            {
                data.getSlotList().recalculateRates(resource.getWorkSchedule());
                // Walks the request's schedule slots together with a day-by-day period iterator
                // that starts at the day floor of the schedule start, in the request sandbox's
                // calendar. This needs the request attached.
                ExtIterator it = new SlotIntersectionIterator(new ExtIterator[] { getRequest().getScheduleSlotIterator(),
                                                                                  new TimePeriodExtIterator(TimeScale.day, getRequest().getSandbox().getCalendar(),
                                                                                          TimeScale.day.floorTime(getRequest().getSandbox().getCalendar(), getRequest().getScheduleSlots().getStart()))
                });
                for (it.reset(); it.hasNext();)
                {
                    Slot slot = (Slot) it.next();
                    // The resource's working amount in the slot, from its work schedule. It is the
                    // denominator of the rate below.
                    double hours = resource.getWorkSchedule().workMillisBetweenDefault(slot.getStart(), slot.getEnd());

                    // Slots with no working time in the resource's schedule are skipped, so no
                    // rate is computed over them.
                    if (hours > 0)
                    {
                        // commit no more than both the requested effort and the resource's free availability in this slot
                        double avail = resource.getAvailability(slot) - resource.calculateEffort(3, resource.getSandbox(), slot, null);

                        double duration = getRequest().getNetEffortBetween(slot.getStart(), slot.getEnd());
                        // The commitment takes the smaller of the requested net effort and the
                        // free availability. For example, requested 6 and free 4 commit 4, and
                        // with a working amount of 8 the rate below is 4 / 8 = 0.5.
                        double hoursAfterDisponibilities = Math.min(duration, avail);

                        if (hoursAfterDisponibilities > 0)
                        {
                            double rate = (hoursAfterDisponibilities == 0 || hours == 0 ? 0 : hoursAfterDisponibilities / hours);
                            double minesRate = rate;
                            // Each qualifying slot becomes a rate slot tied to the resource's work
                            // schedule. Slots that commit nothing are left out, which leaves gaps
                            // in the list.
                            RateWSSlot rateSlot = new RateWSSlot(slot.getStart(), slot.getEnd(), resource.getWorkSchedule(), minesRate);
                            data.getSlotList().addSlot(rateSlot);
                        }
                    }

                }
            }

            if (resource != null) {
                // Mirrors the removal above: the request is indexed again under its new resource
                // only after the slot list is final. Clearing the resource neither removes nor
                // re-adds the request.
                resource.getSandbox().getResourceRequestList().addToIndex(getRequest());
            }
        }

        // Also true when the resource was unchanged, since nothing failed in that case.
        return true;
    }

    //----------------------------------------------------------------------
    // getResource
    //----------------------------------------------------------------------
    /**
     * Get the Resource pointed to by this ResourceCommitment.
     *
     * @return the Resource pointed to by this ResourceCommitment.
     */
    @Override
    public Resource getResource(Sandbox sandbox)
    {
        // The sandbox argument is not used. This returns the attached resource, or null.
        return resource;
    }

    public String getResourceName()
    {
        // getLaborResource is typed as Resource, so the instanceof test guards the cast. Returns
        // an empty string when no resource is attached.
        return (getLaborResource() != null && getLaborResource() instanceof LaborResource)
                ? ((LaborResource) getLaborResource()).getName()
                : "";
    }

    @Override
    public long getResourceId()
    {
        // An attached resource wins over the stored ID, so the two agree only after loadResource
        // or assignResource.
        if (getLaborResource() != null) {
            return resource.getInternalID();
        } else {
            return resourceId;
        }
    }

    public long getProjOrWpId()
    {
        if (getRequest() != null) {
            // With a request attached, the task ID is used when it is non-negative, otherwise the
            // project ID. For example, task -1 and project 42 give 42. The stored copy is used
            // only without a request.
            return (getRequest().getTaskId() >= 0 ? getRequest().getTaskId() : getRequest().getProjectId());
        } else {
            return projOrWpId;
        }
    }

    public long getRequestId()
    {
        return requestId;
    }

    public void setRequestId(long requestId)
    {
        this.requestId = requestId;
    }

    /**
     * The field holds a LaborResource, but the return type is the wider Resource.
     */
    public Resource getLaborResource()
    {
        return resource;
    }

    /**
     * The labor assignment this commitment stands for: the assignment of the committed resource
     * on the task that owns the request (on the project's tasks for a project request), else
     * (before it is fulfilled) the assignment there of the request's own resource, the one the
     * request was built from. Null when the request has no owner or neither is there.
     */
    public LaborAssignment findLaborAssignment()
    {
        ResourceRequest req = getRequest();
        ExtIterator it;
        if (req != null && req.getParent() instanceof Task) {
            it = ((Task) req.getParent()).laborAssignmentIterator();
        } else if (req != null && req.getParent() instanceof Project) {
            it = ((Project) req.getParent()).assignmentsOfTasks(true);
        } else {
            return null;
        }
        // The ID to match is -1 or the stored ID when no resource is attached.
        long resId = getResourceId();
        LaborAssignment requested = null;
        while (it.hasNext()) {
            LaborAssignment asg =
                    (LaborAssignment) it.next();
            // The first assignment on the committed resource wins at once, even if a fallback was
            // already remembered earlier in the loop.
            if (asg.getResource() != null && asg.getResource().getInternalId() == resId) {
                return asg;
            }
            // The fallback is the first assignment whose resource is the same object as the
            // request's resource, compared with ==. If the request's resource is null, the first
            // assignment with a null resource matches.
            if (requested == null && asg.getResource() == req.getResource()) {
                requested = asg;
            }
        }
        return requested;
    }

    public boolean hasAllocation(long start, long end)
    {
        // Delegates to the slot list. The effort and rate fields use this in canRead to decide
        // whether a period cell shows a value.
        return data.getSlotList().overlaps2(start, end);
    }

    public void setTotalEffort(double hours)
    {
        // Applies the new total to the whole slot list. The effort field uses this when storing
        // without a period.
        data.getSlotList().setTotalAmount(hours);
    }

    public void setEffortForRange(long start, long end, double hours)
    {
        // A zero-length range adds a zero total rate using the resource's work schedule, so it
        // needs an attached resource, unlike the last branch.
        if (start == end)
        {
            data.getSlotList().addTotalRate(start, end, resource.getWorkSchedule(), 0);
        } else if (hours == 0)
        {
            // Zero hours over a real range go to restrict on that range instead of adding a zero
            // rate.
            data.getSlotList().restrict(start, end);
        } else
        {
            // Uses the resource's work schedule, or the sandbox default schedule when no resource
            // is attached. The latter needs the request attached.
            WorkSchedule ws = (resource != null ? resource.getWorkSchedule() : request.getSandbox().getWorkSchedules().getDefault());
            data.getSlotList().addTotalRate(start, end, ws, hours);
        }
    }

    public double getTotalEffort()
    {
        // The total is the sum of work over the whole slot list, in the units the list keeps.
        return data.getSlotList().getTotalWork();
    }

    public double getEffortInRange(long start, long end)
    {
        // Returns 0 for an empty list or a range entirely outside the list's span. For example, a
        // list from 100 to 200 gives 0 for 200 to 300, because its end 200 is not after the range
        // start 200.
        if (data.getSlotList().isEmpty() || data.getSlotList().getStart() >= end || data.getSlotList().getEnd() <= start)
        {
            return 0;
        }
        return data.getSlotList().getWorkBetween(start, end);
    }

    public void setTotalRate(double rate)
    {
        // Sets one rate over the whole list. The rate field uses this when storing without a
        // period.
        data.getSlotList().setRate(rate);
    }

    public void setRateForRange(long start, long end, double rate)
    {
        // Same three cases as setEffortForRange: a zero-length range needs a resource, a zero rate
        // restricts the range, and otherwise a rate slot is added with the resource's or the
        // default schedule.
        if (start == end)
        {
            data.getSlotList().addRateSlot(start, end, resource.getWorkSchedule(), 0);
        } else if (rate == 0)
        {
            data.getSlotList().restrict(start, end);
        } else
        {
            WorkSchedule ws = (resource != null ? resource.getWorkSchedule() : request.getSandbox().getWorkSchedules().getDefault());
            data.getSlotList().addRateSlot(start, end, ws, rate);
        }
    }

    public long getSlotCount()
    {
        // The total length of all slots. computeAverageRate uses it as the unit count over all
        // slots.
        return data.getSlotList().getTotalLength();
    }

    public double getUnitsInRange(long start, long end)
    {
        // The slot list's overlap length with the range, widened to double. It is the unit count
        // within a period in computeAverageRate.
        return data.getSlotList().overlapLength(start, end);
    }

    public double getTotalRate()
    {
        // The slot list's own average rate over all its slots, shown by the rate field for totals.
        return data.getSlotList().getAverageRate();
    }

    public double getRateInRange(long start, long end)
    {
        // Same early 0 as getEffortInRange for an empty list or a range outside the span, before
        // the averaging call.
        if (data.getSlotList().isEmpty() || data.getSlotList().getStart() >= end || data.getSlotList().getEnd() <= start)
        {
            return 0.0;
        }
        return data.getSlotList().getAverageRateBetween(start, end);
    }

    //----------------------------------------------------------------------
    // computeAverageRate
    //----------------------------------------------------------------------
    /**
     * Returns the average rate of the commitments of the given iterator,
     * within the given slot or over all their slots if it is null.
     *
     * @param resCommitIt an <code>ExtIterator</code> value
     * @param slot a <code>Slot</code> value
     * @param rate a <code>FieldRateData</code> value
     * @return a <code>double</code> value
     */
    public static double computeAverageRate(ExtIterator resCommitIt, Slot slot, FieldRateData rate)
    {
        // The average is total effort over total units, summed across all commitments. For
        // example, A with 10 units and 5 effort and B with 30 units and 15 effort give 20 / 40 =
        // 0.5. The time scales are taken from the first commitment, and stay at hour and day when
        // the iterator is empty.
        long totalUnits = 0;
        double totalEffort = 0.0;
        boolean useDefault = true;
        TimeScale effortTs = TimeScale.hour;
        TimeScale rateTs = TimeScale.day;

        // The iterator is reset first, so a partly consumed iterator is still read from the start.
        for (resCommitIt.reset(); resCommitIt.hasNext();)
        {
            ResourceCommitment rc2 = (ResourceCommitment) resCommitIt.next();

            if (useDefault)
            {
                useDefault = false;
                effortTs = rc2.getStartTimeScale();
                rateTs = rc2.getEndTimeScale();
            }

            // A given slot limits both sums to that period. A null slot uses each commitment's
            // full slot count and total effort.
            if (slot != null)
            {
                totalUnits += rc2.getUnitsInRange(slot.getStart(), slot.getEnd());
                totalEffort += rc2.getEffortInRange(slot.getStart(), slot.getEnd());
            } else
            {
                totalUnits += rc2.getSlotCount();
                totalEffort += rc2.getTotalEffort();
            }
        }

        // With no units the result is 0, which avoids a division by zero, for example when the
        // iterator is empty or no commitment overlaps the slot.
        double avgrate = (totalUnits > 0 ? totalEffort / totalUnits : 0);

        if (rate != null)
        {
            // The rate data is optional. When given, it receives the average with the effort and
            // rate scales, so it displays in the first commitment's units.
            rate.setValues(avgrate, effortTs, rateTs);
        }

        return avgrate;
    }

    /**
     * The start scale is the effort scale; the rate fields pass it as the effort scale of their
     * data.
     */
    public TimeScale getStartTimeScale()
    {
        return data.getStartScale();
    }

    /**
     * Delegates to the blob, which records an undo only when the scale actually changes.
     */
    public void setStartTimeScale(TimeScale timescale)
    {
        data.setStartScale(timescale);
    }

    /**
     * The end scale is the rate scale, as the rate field's beforePut and storeData use it.
     */
    public TimeScale getEndTimeScale()
    {
        return data.getEndScale();
    }

    public void setEndTimeScale(TimeScale timescale)
    {
        data.setEndScale(timescale);
    }

    /**
     * Returns the blob's live list, so changes made through it bypass the undo records of both
     * this class and the blob.
     */
    public WorkScheduleSlotList getSlotList()
    {
        return data.getSlotList();
    }

    public ExtIterator getSlotIterator()
    {
        // Iterates the blob's live slot list directly. The effort and rate fields use it as their
        // period iterator.
        return data.getSlotList().iterator();
    }

    //----------------------------------------------------------------------
    // getInternalLock
    //----------------------------------------------------------------------
    /**
     * Defined by Locker interface.
     *
     * @return the internal lock count of this resource commitment
     */
    @Override
    public long getInternalLock()
    {
        // Returns the internal lock count stored in this commitment, not a count taken from the
        // request.
        return lock;
    }

    //----------------------------------------------------------------------
    // setInternalLock
    //----------------------------------------------------------------------
    /**
     * Defined by Locker interface.
     *
     * @param ilock the internal count used to lock this resource commitment
     */
    @Override
    public void setInternalLock(long ilock)
    {
        lock = ilock;
    }

    //----------------------------------------------------------------------
    // recordUndo
    //----------------------------------------------------------------------
    /**
     * Records the undo state of this resource commitment.
     */
    public void recordUndo()
    {
        // Undo is recorded only while an active manager has an open sequence. Outside one, edits
        // are not undoable.
        if (ExtUndoManager.getActiveManager() != null && ExtUndoManager.getActiveManager().isSequenceActive()) {
            ExtUndoManager.getActiveManager().addUndo(new Undo());
        }
    }

    //----------------------------------------------------------------------
    // captureState
    //----------------------------------------------------------------------
    /**
     * Capture the state of this resource commitment
     */
    public void captureState(Undo p_undo)
    {
        // Only the resource and its stored id are captured here. The description and time scales
        // are captured by the blob's own Undo.
        p_undo.resource = resource;
        // The stored ID is captured alongside the reference, so undo restores both together.
        p_undo.resourceId = resourceId;
    }

    //----------------------------------------------------------------------
    // restoreState
    //----------------------------------------------------------------------
    /**
     * Restore the state of this resource commitment
     */
    public void restoreState(Undo p_undo)
    {
        // The state is swapped rather than copied, so one Undo object serves both directions.
        // After undo it holds the post-edit values, and redo swaps them back.
        LaborResource u_resource = resource;
        resource = p_undo.resource;
        p_undo.resource = u_resource;

        long u_resourceId = resourceId;
        resourceId = p_undo.resourceId;
        p_undo.resourceId = u_resourceId;
    }

    //----------------------------------------------------------------------
    // class Undo
    //----------------------------------------------------------------------
    class Undo extends ExtUndo
    {
        /**
         * Holds the resource on one side of the swap; after each undo or redo it holds the value
         * just replaced.
         */
        public LaborResource resource; // the resource
        public long resourceId; // the stored resource id

        /**
         * The state is captured at construction, so the record must be created before the change
         * is made. That is why assignResource calls recordUndo before assigning.
         */
        public Undo()
        {
            super("Resource Commitment edit data");
            captureState(this);
        }

        @Override
        public void undo()
        {
            // The superclass bookkeeping runs first, then the fields are swapped.
            super.undo();
            restoreState(this);
        }

        @Override
        public void redo()
        {
            super.redo();
            restoreState(this);
        }
    }

    //----------------------------------------------------------------------
    // inner class BlobData
    //----------------------------------------------------------------------
    static class BlobData implements Externalizable
    {
        /**
         * Serial version of the blob; writeExternal separately writes its own format version
         * number.
         */
        public static final long serialVersionUID = 1L;
        /**
         * Description text, shared with the Description column through getDescription and
         * setDescription.
         */
        private String text;
        /**
         * Committed slots. The list is switched to rate mode whenever it is created or read.
         */
        private WorkScheduleSlotList slotList;
        /**
         * Effort time scale, which defaults to hour.
         */
        private TimeScale startScale;
        private UserDataBlock userData;
        /**
         * Rate time scale, which defaults to day. It is written last, so older streams without it
         * can still be read.
         */
        private TimeScale endScale;

        //----------------------------------------------------------------------
        // BlobData()
        //----------------------------------------------------------------------
        /**
         * Constructor to create empty blob data.
         */
        public BlobData()
        {
            // An empty blob has an empty description, no slots, hour effort, day rate and an empty
            // user data block.
            text = "";
            slotList = new WorkScheduleSlotList();
            slotList.setRateMode(true);
            startScale = TimeScale.hour;
            endScale = TimeScale.day;
            userData = new UserDataBlock();
        }

        //----------------------------------------------------------------------
        // BlobData()
        //----------------------------------------------------------------------
        /**
         * Copy constructor
         *
         * @param other the BlobData to be copied
         */
        public BlobData(BlobData other)
        {
            text = other.text;
            // The slot list and user data are cloned, so a copied commitment edits its own slots
            // and user data.
            slotList = (WorkScheduleSlotList) other.slotList.clone();
            startScale = other.startScale;
            endScale = other.endScale;
            userData = (UserDataBlock) other.userData.clone();
        }

        @Override
        public Object clone()
        {
            return new BlobData(this);
        }

        //----------------------------------------------------------------------
        // writeExternal()
        //----------------------------------------------------------------------
        /**
         * Writes the contents of the resource commitment blob data into
         * the output stream.
         *
         * @param out an <code>ObjectOutput</code> stream
         * @exception IOException if an error occurs
         */
        @Override
        public void writeExternal(ObjectOutput out) throws IOException
        {
            // Format version 1. The rate scale follows the user data, so readExternal reads it
            // only for version 1 or later.
            out.writeInt(1);
            out.writeObject(text);
            out.writeObject(slotList);
            // Time scales are written as ordinals, and readExternal maps them back with
            // forOrdinalOrNone.
            out.writeInt(startScale.getOrdinal());
            out.writeObject(userData);
            out.writeInt(endScale.getOrdinal());
        }

        //----------------------------------------------------------------------
        // readExternal()
        //----------------------------------------------------------------------
        /**
         * Reads the contents of the resource commitment blob data from
         * the input stream.
         *
         * @param in an <code>ObjectInput</code> stream
         * @exception IOException if an error occurs
         * @exception ClassNotFoundException if an error occurs
         */
        @Override
        public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException
        {
            // With version 0 no rate scale is read. A blob made by the no-arg constructor, as the
            // outer readExternal makes it, keeps its day default.
            int ver = in.readInt();

            text = (String) in.readObject();
            slotList = (WorkScheduleSlotList) in.readObject();
            // Rate mode is set again, because the list read from the stream replaces the one the
            // constructor configured.
            slotList.setRateMode(true);
            startScale = TimeScale.forOrdinalOrNone(in.readInt());
            userData = (UserDataBlock) in.readObject();
            if (ver >= 1)
            {
                endScale = TimeScale.forOrdinalOrNone(in.readInt());
            }
        }

        //----------------------------------------------------------------------
        // validate
        //----------------------------------------------------------------------
        /**
         * Adds the user data to the validation requirements.
         *
         * @param sandbox a <code>Sandbox</code> value
         * @param vReq an <code>ValidateRequirements</code> value
         */
        public void validate(Sandbox sandbox, ValidateRequirements vReq)
        {
            // Only the user data takes part in validation; the slot list does not.
            userData.validate(sandbox, vReq);
        }

        //----------------------------------------------------------------------
        // evaluate
        //----------------------------------------------------------------------
        /**
         * Applies the sandbox to the slot list and refreshes the user data.
         *
         * @param sandbox a <code>Sandbox</code> value
         * @param fdpHolder a <code>FieldDataProvider</code> value
         */
        public boolean evaluate(Sandbox sandbox, FieldDataProvider fdpHolder)
        {
            // The slot list is applied to the sandbox first. The result is the user data refresh
            // alone.
            slotList.apply(sandbox);
            return userData.refresh(sandbox, fdpHolder);
        }

        public String getText()
        {
            return text;
        }

        public void setText(String text)
        {
            // An unchanged text records no undo. The undo is recorded before the assignment, so it
            // captures the old text.
            if (!this.text.equals(text))
            {
                recordUndo();
                this.text = text;
            }
        }

        /**
         * Returns the live list itself, which the commitment's effort and rate methods change in
         * place.
         */
        public WorkScheduleSlotList getSlotList()
        {
            return slotList;
        }

        public UserDataBlock getUserData()
        {
            return userData;
        }

        public void setStartScale(TimeScale startScale)
        {
            // Reference comparison on the scale objects. Only a real change records an undo, and
            // it is recorded before the assignment.
            if (this.startScale != startScale)
            {
                recordUndo();
                this.startScale = startScale;
            }
        }

        public TimeScale getStartScale()
        {
            return startScale;
        }

        public TimeScale getEndScale()
        {
            return endScale;
        }

        public void setEndScale(TimeScale endScale)
        {
            // Same rule as setStartScale: an undo is recorded before the assignment, and only on a
            // change.
            if (this.endScale != endScale)
            {
                recordUndo();
                this.endScale = endScale;
            }
        }

        //----------------------------------------------------------------------
        // recordUndo
        //----------------------------------------------------------------------
        /**
         * Records the undo state of the blob data.
         */
        public void recordUndo()
        {
            // Adds a blob-level Undo, separate from the commitment-level one. Nothing is recorded
            // without an active sequence.
            ExtUndoManager undoManager = ExtUndoManager.getActiveManager();
            if (undoManager != null && undoManager.isSequenceActive()) {
                undoManager.addUndo(new Undo());
            }
        }

        //----------------------------------------------------------------------
        // captureState
        //----------------------------------------------------------------------
        /**
         * Capture the state of this commit data
         */
        public void captureState(Undo p_undo)
        {
            // Only the text and both scales are captured. The slot list and user data are outside
            // this record.
            p_undo.text = text;
            p_undo.startScale = startScale;
            p_undo.endScale = endScale;
        }

        //----------------------------------------------------------------------
        // restoreState
        //----------------------------------------------------------------------
        /**
         * Restore the state of this commit data
         */
        public void restoreState(Undo p_undo)
        {
            // Each field is swapped, not copied, so the same record alternates between undo and
            // redo.
            String u_text = text;
            text = p_undo.text;
            p_undo.text = u_text;

            TimeScale u_startScale = startScale;
            startScale = p_undo.startScale;
            p_undo.startScale = u_startScale;

            TimeScale u_endScale = endScale;
            endScale = p_undo.endScale;
            p_undo.endScale = u_endScale;
        }

        //----------------------------------------------------------------------
        // class Undo
        //----------------------------------------------------------------------
        class Undo extends ExtUndo
        {
            /**
             * Text on the other side of the swap: the old text until undo, the newer text after
             * it.
             */
            public String text; // the description
            public TimeScale startScale;
            public TimeScale endScale;

            /**
             * Being an inner class of the blob, the record is bound to the blob that created it
             * and captures that blob's state right away.
             */
            public Undo()
            {
                super("Resource Commitment edit data");
                captureState(this);
            }

            @Override
            public void undo()
            {
                // The superclass bookkeeping runs first, then the blob fields are swapped.
                super.undo();
                restoreState(this);
            }

            @Override
            public void redo()
            {
                super.redo();
                restoreState(this);
            }
        }

    }

    //---------------------------------------------------------------------
    // inner class Table
    //---------------------------------------------------------------------
    public static class Table extends TableDef
    {
        public static String tableName()
        {
            // The single source of the table name, used by the constructor.
            return "ResCommitment";
        }

        /**
         * These column definitions are static and are assigned only when a Table is constructed.
         * They stay null until then, and a later construction overwrites them. processColumns and
         * loadRequest-style queries use them, so a Table must exist first.
         */
        public static ColDef internalIdCol;
        public static ColDef requestIdCol;
        public static ColDef resourceIdCol;
        public static ColDef descriptionCol;
        public static ColDef projOrWpIdCol;
        public static ColDef stateCol;

        public static ColDef dataCol;

        public Table()
        {
            super(tableName());

            // The IDs are DECIMAL(19) columns that hold longs, with InternalID as the key.
            internalIdCol = addKeyColumn("InternalID", Types.DECIMAL, 19);
            requestIdCol = addColumnWithLength("RequestId", Types.DECIMAL, 19, 0);
            projOrWpIdCol = addColumnWithLength("ProjOrWpId", Types.DECIMAL, 19, 0);
            resourceIdCol = addColumnWithLength("ResourceId", Types.DECIMAL, 19, 0);
            // The description column is a VARCHAR of length 100; the full text also travels inside
            // the blob.
            descriptionCol = addColumnWithLength("Description", Types.VARCHAR, 100, 0);
            stateCol = addColumn("State", Types.INTEGER, 0);
            // The blob column holds the externalized BlobData that processColumns passes in and
            // out.
            dataCol = addColumnWithLength("Data", Types.BLOB, 1000000000, 8);
        }

        @Override
        public boolean isLegacyTable()
        {
            return false;
        }

        /**
         * Make indexes for this table, if they don't exist.
         */
        @Override
        public void makeTableIndexes()
        {
            // One index each on the request ID, resource ID and parent ID columns, for lookups of
            // commitments by request, resource or project and task.
            addIndex("ResComReqIDIndx", false).addColumn(requestIdCol);
            addIndex("ResComResIDIndx", false).addColumn(resourceIdCol);
            addIndex("ResComParentIndx", false).addColumn(projOrWpIdCol);
        }
    }

    @Override
    public int getDBstate()
    {
        // The database state belongs to the request, so this needs an attached request.
        return getRequest().getDBstate();
    }

    @Override
    public long getInternalID()
    {
        return internalId;
    }

    @Override
    public Organization getOrganization()
    {
        // The organization is the committed resource's, and null while none is attached.
        return (resource == null ? null : resource.getOrganization());
    }

    @Override
    public OrganizedPO getOtherMe()
    {
        return null;
    }

    @Override
    public int getVersion()
    {
        return 0;
    }

    @Override
    public boolean isEditable()
    {
        return true;
    }

    @Override
    public boolean isPublished()
    {
        return false;
    }

    @Override
    public void setDBstate(int dbstate)
    {
        // Sets the request's database state, since the commitment keeps none of its own.
        getRequest().setDBstate(dbstate);
    }

    @Override
    public void setDBstate(int dbstate, boolean completeRegion)
    {}

    @Override
    public void setOtherMe(OrganizedPO other)
    {}

    @Override
    public long lock() throws LockException
    {
        // Locking a commitment locks its request and returns the request's lock value.
        return getRequest().lock();
    }

    @Override
    public void onNewVersion(boolean realtime)
    {
        // The commitment's label, its description, is formatted into the message. realtime is
        // passed straight to the prompt.
        String message = MessageFormat.format(resourceBundle.getString("You_are_attempting_to"), getLabel());
        ScrollableMsgDlg.showPrompt(Client.getMainFrame(), message,
                resourceBundle.getString("PSNext"), 0, realtime,
                resourceBundle.getString("Suppress_subsequent_error"));
    }

    @Override
    public FieldDataProviderProvider getFDPHolder(Sandbox p_sandbox)
    {
        // The commitment is both its own holder and its own field data provider.
        return this;
    }

    @Override
    public FieldDataProvider getFieldDataProvider()
    {
        return this;
    }

    @Override
    public void prepareForSerialization()
    {

    }

    @Override
    public void saveMe(boolean runtimeUnlock) throws Throwable
    {
        // Saving a commitment by itself is refused with UnsupportedOperationException.
        throw new UnsupportedOperationException("Not implemented for ResourceCommitments");
    }

    @Override
    public OrganizedPO reloadMe(Sandbox sb) throws Throwable
    {
        // Reloading by itself is refused in the same way.
        throw new UnsupportedOperationException("Not implemented for ResourceCommitments");
    }

    @Override
    public void removeMe(Sandbox sb) throws Throwable
    {
        // Removing by itself is refused in the same way.
        throw new UnsupportedOperationException("Not implemented for ResourceCommitments");
    }

    public ResourceRequest loadRequest(Sandbox p_sandbox)
    {
        // Unlike findRequest, this queries the database rather than the sandbox's in-memory list.
        // It only runs while no request is attached, and nothing is queried without metadata.
        if (request == null)
        {
            DBMetaData dbmd = p_sandbox.getMetaData();
            if (dbmd != null)
            {
                // The clause compares the request table's internal-ID column with the stored
                // request ID written as a plain number.
                String where = "WHERE " + ResourceRequest.Table.internalIdColumn.getFullName(dbmd) + " = " + Long.toString(getRequestId());
                List newRequests = new LinkedNodeList();
                selectFromDB(p_sandbox, newRequests,
                        where,
                        ResourceRequest.class.getName());
                // Exactly one row is needed. Zero or several rows leave the commitment unattached,
                // and null is returned.
                if (newRequests.size() == 1) // exactly one match
                {
                    ResourceRequest v_request = (ResourceRequest) newRequests.get(0);
                    // The loaded request is bound to this sandbox before attaching. setRequest
                    // then refreshes the stored ID, work ID and state.
                    v_request.rebindSandbox(p_sandbox);
                    setRequest(v_request);
                }
            }
        }
        return request;
    }

    //----------------------------------------------------------------------
    // inner class ResourceCommitmentIndirectField
    //----------------------------------------------------------------------

    /**
     * A field of the committed resource, reached through the resource
     * commitment. Storing a value assigns the matching resource to the
     * commitment.
     */
    static protected class ResourceCommitmentIndirectField extends IndirectField implements FieldGridCellEditorProvider, FieldGridCellRendererProvider, ComparingField {

        /**
         * Serial version of the indirect field class.
         */
        public static final long serialVersionUID = 1;

        public ResourceCommitmentIndirectField()
        {
        }

        public ResourceCommitmentIndirectField(int id, int labelType, ResourceBundle rb, String labelKey, Field baseField, FieldDataOperator operator)
        {
            // 21 is passed as the provider ID, the value getFieldDataProviderId returns for
            // commitments.
            super(21, id, labelType, rb, labelKey, baseField, operator);
        }

        // Implement IndirectField
        @Override
        public FieldDataProvider mapProvider(FieldDataProvider provider)
        {
            // Reads go to the committed resource, so a commitment without a resource maps to null.
            return (FieldDataProvider) (((ResourceCommitment) provider).getLaborResource());
        }

        @Override
        public FieldDataProvider combineProvider(FieldDataProvider p_provider, FieldDataProvider p_value) throws FieldPutDataException
        {
            // A null value fails with a "does not exist" message, and a resource with status 2
            // fails as not active. Otherwise assignResource runs, and it can still refuse with a
            // notice.
            if (p_value != null)
            {
                ResourceCommitment v_rcommit = (ResourceCommitment) p_provider;
                LaborResource v_newRes = (LaborResource) p_value;
                if (v_newRes.getStatus() == 2)
                    throw new FieldPutDataException(resourceBundle.getString("Resource_is_not_active"));
                v_rcommit.assignResource(v_newRes);
                // The commitment itself is returned as the combined provider.
                return p_provider;
            } else
                throw new FieldPutDataException(resourceBundle.getString("Resource_does_not_exist"));
        }

        // Implement IndirectField
        @Override
        public ExtIterator iterate(FieldSandbox fieldSandBox, FieldDataProvider provider)
        {
            // The candidates are all elements of the sandbox's resource pool, with no organization
            // filter here.
            return ((Sandbox) fieldSandBox).getResourcePool().elements();
        }

        @Override
        public int compare(FieldDataProvider provider, boolean mappedTab, FieldDataProvider value)
        {
            // Comparison is left to the base field when it can compare. Otherwise all values
            // compare as equal.
            if (super.getBaseField() instanceof ComparingField) {
                return ((ComparingField) super.getBaseField()).compare(provider, mappedTab, value);
            } else {
                return 0;
            }
        }

        @Override
        public boolean isWritable(FieldSandbox field, FieldDataProvider fieldDataProvider, Slot slot, FieldContext context)
        {
            // The result is the superclass result in every case, because both later branches
            // return true.
            boolean writable = super.isWritable(field, fieldDataProvider, slot, context);
            if (writable == false) {
                return false;
            }
            if (fieldDataProvider != null) {
                return true;
            }
            return true;
        }

        @Override
        public GridCellRenderer getRenderer(FieldCellRendererContainer container)
        {
            // The cell renders as a combo box showing the formatted text.
            return new GridCellComboBoxRenderer(new FieldGridTextRenderer());
        }

        // Implement FieldGridCellEditorProvider
        @Override
        public GridCellEditor getEditor(final FieldCellEditorContainer p_editorContainer)
        {
            // The combo box is editable, so the user can type as well as pick from the list.
            class ComboEditor extends GridCellComboBoxEditor {
                public ComboEditor()
                {
                    super();
                    setEditable(true);
                }

                // override from GridCellEditor
                @Override
                public Component prepareEditor(GridCellEditorInfo gridCellEditorInfo, Object v_value)
                {

                    Sandbox sb = p_editorContainer.getSandbox();
                    // The model is rebuilt on every prepareEditor call, so it reflects the current
                    // pool. The TreeSet sorts the values with the comparator and keeps one entry
                    // where it finds two equal, so resources with the same display value collapse
                    // into one.
                    TreeSet fieldData = new TreeSet(new FieldDataComparator(sb, true));
                    ExtIterator it = sb.getResourcePool().elements();
                    for (it.reset(); it.hasNext();)
                    {
                        LaborResource obj = (LaborResource) it.next();
                        // Only resources whose organization allows reading resources are offered.
                        if (obj == null || obj.getOrganization().canReadResources())
                        {
                            // Each value is fetched through the base field and formatted with this
                            // field's default format, so entries read like the cell text.
                            FieldData getStr = ResourceCommitmentIndirectField.this.getBaseField().fetchData(sb, obj, null);
                            getStr.setFormat(ResourceCommitmentIndirectField.this.getDefaultFormat());
                            fieldData.add(getStr);
                        }
                    }
                    setModel(new IteratorListModel(new CollectionExtIterator(fieldData)));

                    return super.prepareEditor(gridCellEditorInfo, v_value);
                }
            }
            return new ComboEditor();
        }

        @Override
        public void storeData(FieldSandbox field, FieldDataProvider fieldDataProvider, FieldData fieldData, Slot slot, FieldContext context) throws FieldPutDataException
        {
            // Editable field data clears the commitment's resource. Any other data goes to the
            // superclass store.
            if (fieldData.isEditable())
            {
                ResourceCommitment rs = (ResourceCommitment) fieldDataProvider;
                rs.assignResource(null);
            } else {
                super.storeData(field, fieldDataProvider, fieldData, slot, context);
            }
        }
    }

    //----------------------------------------------------------------------
    // inner class NameField
    //----------------------------------------------------------------------

    /**
     * The name of the committed resource.
     */
    static protected class NameField extends ResourceCommitmentIndirectField {

        /**
         * Serial version of the name field.
         */
        public static final long serialVersionUID = 1;

        public NameField()
        {
        }

        public NameField(Sandbox sandbox)
        {
            // Reads the resource's name field through the parent operator. The resource number, ID
            // and RBS fields differ only in tag, label key, base field and label.
            super(4, 1, resourceBundle, "Name", ((Sandbox) sandbox).getResourceFields().nameField,
                    FieldDataOperator.getParentOperator());
            setLabel("fldResourceCommitment.Name");
        }
    }

    //----------------------------------------------------------------------
    // inner class ResNumField
    //----------------------------------------------------------------------
    static protected class ResNumField extends ResourceCommitmentIndirectField {

        /**
         * Serial version of the resource number field.
         */
        public static final long serialVersionUID = -4339443004047315736L;

        public ResNumField()
        {
        }

        public ResNumField(Sandbox sandbox)
        {
            // Reads the resource's number field through the parent operator.
            super(1, 1, resourceBundle, "ResNum", ((Sandbox) sandbox).getResourceFields().numField,
                    FieldDataOperator.getParentOperator());
            setLabel("fldResourceCommitment.ResourceNumber");
        }
    }

    static protected class ResIdField extends ResourceCommitmentIndirectField {

        /**
         * Serial version of the resource ID field.
         */
        public static final long serialVersionUID = -2683762310361716925L;

        public ResIdField()
        {
        }

        public ResIdField(Sandbox sandbox)
        {
            // Reads the resource's ID field through the parent operator.
            super(2, 1, resourceBundle, "ID", ((Sandbox) sandbox).getResourceFields().idField,
                    FieldDataOperator.getParentOperator());
            setLabel("fldResourceCommitment.ResourceID");
        }
    }

    //----------------------------------------------------------------------
    // inner class RBSField
    //----------------------------------------------------------------------
    static protected class RBSField extends ResourceCommitmentIndirectField implements HierarchyMaskingField {

        /**
         * Serial version of the RBS field.
         */
        public static final long serialVersionUID = 4661276190349862081L;

        public RBSField()
        {
        }

        public RBSField(Sandbox sandbox)
        {
            // Reads the resource's RBS field through the parent operator.
            super(3, 1, resourceBundle, "RBS", ((Sandbox) sandbox).getResourceFields().rbsField,
                    FieldDataOperator.getParentOperator());
            setLabel("fldResourceCommitment.RBS");
        }

        @Override
        // Implement HierarchyMaskingField
        public String maskLabel(FieldDataProvider provider, int indent, int size)
        {
            // The hierarchy label is masked by the base field against the committed resource, not
            // against the commitment.
            return ((MinimalHierarchyMaskingField) baseField).maskLabel(mapProvider(provider), indent, size);
        }

        // Implement HierarchyMaskingField
        @Override
        public int getLevel(FieldDataProvider provider)
        {
            // The level comes from the base field against the committed resource.
            return ((HierarchyMaskingField) baseField).getLevel(mapProvider(provider));
        }

        @Override
        public int compare(FieldDataProvider p_obj1, boolean p_ord, FieldDataProvider p_obj2)
        {
            // Every pair compares as equal on this field, in place of the base field comparison
            // the superclass would use.
            return 0;
        }

    }

    //----------------------------------------------------------------------
    // inner class CommitEffortRateField
    //----------------------------------------------------------------------
    /**
     * Abstract superclass for CommitmentEffortField and CommitmentRateField.
     */
    private static abstract class CommitEffortRateField extends DefaultField {

        /**
         * Serial version of the shared effort and rate base class.
         */
        public static final long serialVersionUID = 1;

        public CommitEffortRateField()
        {
        }

        public CommitEffortRateField(int tag, String label, FieldData original, FieldDataOperator writeOp)
        {
            // Passes provider ID 21 and label type 1 to DefaultField. Subclasses add their tag,
            // label key, data prototype and write operator.
            super(21, tag, 1, resourceBundle, label, original, writeOp);
        }

        @Override
        public boolean isWritable(FieldSandbox field, FieldDataProvider fieldDataProvider, Slot slot, FieldContext context)
        {
            boolean writable = super.isWritable(field, fieldDataProvider, slot, context);
            if (writable == false) {
                return false;
            }
            // Even when the superclass allows writing, a null provider cannot be written.
            return fieldDataProvider != null;
        }

        @Override
        public boolean canRead(FieldSandbox fieldSandbox, FieldDataProvider provider, Slot slot)
        {
            ResourceCommitment resCommit = (ResourceCommitment) provider;
            // Totals, with no slot, are readable. A period cell is readable only when the
            // commitment has an allocation in that period.
            return (slot != null ? resCommit.hasAllocation(slot.getStart(), slot.getEnd()) : true);
        }

        @Override
        public Slot getSlot(FieldSandbox p_sandbox, FieldDataProvider p_provider)
        {
            // Returns the span from the list's start to its end. An empty list gives null, meaning
            // no span.
            ResourceCommitment rc = (ResourceCommitment) p_provider;
            SlotList sl = rc.getSlotList();
            if (!sl.isEmpty())
            {
                return new Slot(sl.getStart(), sl.getEnd());
            }
            return null;
        }

        @Override
        public ExtIterator getIterator(FieldSandbox fieldSandbox, FieldDataProvider provider)
        {
            ResourceCommitment rc = (ResourceCommitment) provider;
            // The periods of these fields are the commitment's own slots.
            return rc.getSlotIterator();
        }

    }

    //----------------------------------------------------------------------
    // inner class CommitmentEffortField
    //----------------------------------------------------------------------
    static protected class CommitmentEffortField extends CommitEffortRateField {

        /**
         * Serial version of the effort field.
         */
        public static final long serialVersionUID = -6571955460242056707L;

        public CommitmentEffortField()
        {
        }

        public CommitmentEffortField(Sandbox sandbox)
        {
            // The sum operator makes totals over several commitments add up their efforts.
            super(5, "Commitment_Effort", new FieldEffortData(sandbox),
                    FieldDataOperator.getSumOperator());
            setLabel("fldResourceCommitment.CommitmentEffort");
        }

        @Override
        public int getRangeKind()
        {
            return 1;
        }

        /**
         * Before a value is put, the entered effort is scaled from the commitment's effort time
         * scale.
         */
        @Override
        public void beforePut(FieldSandbox field, FieldDataProvider fieldDataProvider, FieldFormat fieldFormat, FieldData fieldData)
        {
            ((FieldEffortData) fieldData).scaleFrom(((ResourceCommitment) fieldDataProvider).getStartTimeScale());
        }

        // Override DefaultField
        @Override
        public FieldData fetchData(FieldSandbox fieldSandbox, FieldDataProvider provider, Slot slot)
        {
            ResourceCommitment resCommit = (ResourceCommitment) provider;

            // With a slot, the effort in that range is shown; without one, the total effort. Both
            // use the commitment's effort scale.
            return (slot != null ? new FieldEffortData(fieldSandbox, resCommit.getEffortInRange(slot.getStart(), slot.getEnd()),
                        resCommit.getStartTimeScale())
                    : new FieldEffortData(fieldSandbox, resCommit.getTotalEffort(), resCommit.getStartTimeScale()));
        }

        @Override
        public void storeData(FieldSandbox field, FieldDataProvider fieldDataProvider, FieldData fieldData, Slot slot, FieldContext context)
                throws FieldPutDataException
        {
            ResourceCommitment resCommit = (ResourceCommitment) fieldDataProvider;

            FieldEffortData commitEffortData = (FieldEffortData) fieldData;

            // Negative effort is refused, while zero is allowed; zero over a real period restricts
            // the slots there.
            double value = commitEffortData.getHours();
            if (value < 0.00)
            {
                throw new FieldPutDataException(resourceBundle.getString("Effort_cannot_be_negative"));
            }
            // With no slot the total is spread over the list. With a slot only that range changes.
            if (slot == null)
            {
                resCommit.setTotalEffort(value);
            } else
            {
                resCommit.setEffortForRange(slot.getStart(), slot.getEnd(), value);
            }

            // The amount is stored first, then the effort scale the user entered becomes the
            // commitment's. That may record a blob undo.
            resCommit.setStartTimeScale(commitEffortData.getTimeScale());
        }

    }

    //----------------------------------------------------------------------
    // inner class CommitmentRateField
    //----------------------------------------------------------------------
    static protected class CommitmentRateField extends CommitEffortRateField {

        /**
         * Serial version of the rate field.
         */
        public static final long serialVersionUID = 1;

        public CommitmentRateField()
        {
        }

        public CommitmentRateField(Sandbox sandbox)
        {
            // The built-in operator is handled by getDataOver below as a weighted average.
            super(9, "Commitment_Rate", new FieldRateData(sandbox),
                    FieldDataOperator.getBuiltInOperator());
            setLabel("fldResourceCommitment.CommitmentRate");
        }

        @Override
        public int getRangeKind()
        {
            return 1;
        }

        @Override
        public boolean hasBlankOption()
        {
            // The rate field offers a blank option.
            return true;
        }

        // Implement DefaultField
        @Override
        public FieldData getDataOver(FieldSandbox fieldSandbox, FieldDataProvider provider, Slot period, ExtIterator provIt,
                FieldDataOperator opToUse, boolean doSecurityCheck) throws FieldGetDataException
        {
            // with no operator given, use the field's default one;
            // the built-in operator averages the rates of the commitments,
            // other operators fall through to the superclass implementation
            if (opToUse == null)
                opToUse = getDefaultOperator();
            // Only with a provider iterator and the built-in operator: permission is checked when
            // asked, then the rates are averaged over the period, or over all slots when the
            // period is null. Everything else goes to the superclass.
            if (provIt != null && opToUse == FieldDataOperator.getBuiltInOperator())
            {
                if (doSecurityCheck)
                    checkPermission(fieldSandbox, provider);
                FieldRateData commitRateData = new FieldRateData(fieldSandbox);
                ResourceCommitment.computeAverageRate(provIt, period, commitRateData);
                return commitRateData;
            } else
            {
                return super.getDataOver(fieldSandbox, provider, period, provIt, opToUse, doSecurityCheck);
            }
        }

        /**
         * Before a value is put, the entered data gets the commitment's effort and rate scales.
         */
        @Override
        public void beforePut(FieldSandbox field, FieldDataProvider fieldDataProvider, FieldFormat fieldFormat, FieldData fieldData)
        {
            ((FieldRateData) fieldData).setEffortScale(((ResourceCommitment) fieldDataProvider).getStartTimeScale());
            ((FieldRateData) fieldData).setRateScale(((ResourceCommitment) fieldDataProvider).getEndTimeScale());
        }

        // Implement DefaultField
        @Override
        public FieldData fetchData(FieldSandbox fieldSandbox, FieldDataProvider provider, Slot slot)
        {
            ResourceCommitment resCommit = (ResourceCommitment) provider;

            // With a slot, the average rate in that range is shown; without one, the average over
            // all slots. Both carry the commitment's two scales.
            return (slot != null ? new FieldRateData(fieldSandbox, resCommit.getRateInRange(slot.getStart(), slot.getEnd()),
                        resCommit.getStartTimeScale(), resCommit.getEndTimeScale())
                    : new FieldRateData(fieldSandbox, resCommit.getTotalRate(), resCommit.getStartTimeScale(), resCommit.getEndTimeScale()));
        }

        @Override
        public void storeData(FieldSandbox field, FieldDataProvider fieldDataProvider, FieldData fieldData, Slot slot, FieldContext context)
                throws FieldPutDataException
        {
            ResourceCommitment resCommit = (ResourceCommitment) fieldDataProvider;

            FieldRateData commitRateData = (FieldRateData) fieldData;

            // Negative rates are refused, while zero is allowed.
            double value = commitRateData.getRate();
            if (value < 0.00)
            {
                throw new FieldPutDataException(resourceBundle.getString("Effort_cannot_be_negative"));
            }
            // With no slot one rate covers the whole list. With a slot only that range changes.
            if (slot == null)
            {
                resCommit.setTotalRate(value);
            } else
            {
                resCommit.setRateForRange(slot.getStart(), slot.getEnd(), value);
            }

            // The entered effort and rate scales become the commitment's, after the value is
            // stored.
            resCommit.setStartTimeScale(commitRateData.getEffortScale());
            resCommit.setEndTimeScale(commitRateData.getRateScale());
        }
    }

    //----------------------------------------------------------------------
    // inner class RequestReferenceField
    //----------------------------------------------------------------------
    static protected class RequestReferenceField extends ReferenceField {

        /**
         * Serial version of the request reference field.
         */
        public static final long serialVersionUID = 1;

        public RequestReferenceField()
        {
        }

        public RequestReferenceField(Sandbox sandbox)
        {
            // Provider ID 21 ties this reference field to commitments.
            super(21, 6, 16, resourceBundle, "RequestRefFld",
                    new FieldReferenceData(sandbox), FieldDataOperator.getParentOperator());
            setLabel("refResourceCommitment.ResourceRequest");
        }

        @Override
        public boolean isLoop()
        {
            // The reference never forms a loop.
            return false;
        }

        @Override
        public String getLabelName(boolean unTargeted)
        {
            // A fixed label, whatever the untargeted flag.
            return "[Resource Request]";
        }

        @Override
        public Object resolveTarget(FieldSandbox sandbox, FieldDataProvider provider)
        {
            // Resolution uses loadRequest, so an unattached request is queried from the database
            // and attached as a side effect.
            if (provider instanceof ResourceCommitment)
                return ((ResourceCommitment) provider).loadRequest((Sandbox) sandbox);
            else
                return null;
        }

        @Override
        public ExtIterator getIterator(FieldSandbox sandbox)
        {
            // Candidates come from the sandbox's resource request list. Other sandbox types give
            // null.
            if (sandbox instanceof Sandbox)
                return ((Sandbox) sandbox).getResourceRequestList().iterator();
            else
                return null;
        }
    }

    //----------------------------------------------------------------------
    // inner class ResourceReferenceField
    //----------------------------------------------------------------------
    static protected class ResourceReferenceField extends ReferenceField {

        /**
         * Serial version of the resource reference field.
         */
        public static final long serialVersionUID = 1;

        public ResourceReferenceField()
        {
        }

        public ResourceReferenceField(Sandbox sandbox)
        {
            // Provider ID 21 ties this reference field to commitments.
            super(21, 7, 16, resourceBundle, "ResourceRefFld",
                    new FieldReferenceData(sandbox), FieldDataOperator.getParentOperator());
            setLabel("refResourceCommitment.Resource");
        }

        @Override
        public boolean isLoop()
        {
            // The reference never forms a loop.
            return false;
        }

        @Override
        public String getLabelName(boolean unTargeted)
        {
            // A fixed label, whatever the untargeted flag.
            return "[Resource]";
        }

        @Override
        public Object resolveTarget(FieldSandbox sandbox, FieldDataProvider provider)
        {
            // Only the attached resource is returned, with no lookup, so it is null until
            // loadResource or assignResource sets it.
            if (provider instanceof ResourceCommitment)
                return ((ResourceCommitment) provider).getLaborResource();
            else
                return null;
        }

        @Override
        public ExtIterator getIterator(FieldSandbox sandbox)
        {
            // Candidates come from the sandbox's full resource list through allItems, not from the
            // resource pool that the indirect fields use.
            if (sandbox instanceof Sandbox)
                return ((Sandbox) sandbox).getResources().allItems();
            else
                return null;
        }
    }

}
