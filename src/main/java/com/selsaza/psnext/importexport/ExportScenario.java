package com.selsaza.psnext.importexport;

import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.setup.LocalizableItem;
import com.selsaza.psnext.util.ErrorProcessing;
import com.selsaza.psnext.util.ExtException;
import com.selsaza.psnext.util.LocalizableString;
import com.selsaza.psnext.util.ResolveMode;
import com.selsaza.psnext.util.SerializableReferenceProvider;
import com.selsaza.psnext.util.SolutionItem;
import com.selsaza.psnext.util.UnresolvableMode;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.List;

/**
 * ExportScenario represent a scenario in Import/Export plug-in.
 * <p>
 * Export Scenario containing labels, and section.
 */
public class ExportScenario implements Externalizable, SolutionItem {

    /** serial Version UID. */
    public static final long serialVersionUID = -780963560525662498L;

    /** section. */
    public XMLExportSection section;

    /** localizableString. */
    public LocalizableString localizableString;

    /** internalId. */
    public long internalId = -1L;

    /**
     * Default constructor, also used for externalization.
     */
    public ExportScenario() {
        super();
    }

    /**
     * Constructor.
     *
     * @param n
     *            scenario's name
     * @param s
     *            scenario's XMLExportSection
     */
    public ExportScenario(String n, XMLExportSection s) {
        super();
        setName(n);
        section = s;
    }

    /**
     * Copy constructor.
     *
     * @param copy original.
     */
    public ExportScenario(ExportScenario copy) {
        super();
        // The copy gets its own section and name copy, so edits to the copy do not reach the
        // original; a null section or name here throws NullPointerException.
        section = copy.section.copy();
        localizableString = (LocalizableString) copy.localizableString.clone();
        internalId = copy.internalId;
    }

    /**
     * Create a project scenario.
     *
     * @param stat
     *            sandbox
     * @param n
     *            name for the scenario
     * @return the created scenario
     */
    public static ExportScenario createProjectScenario(Sandbox stat, String n) {

        try {
            // If building the section fails, the error is reported and the caller gets null rather
            // than an exception.
            XMLExportSection section = new ExportXML.ProjectSection(stat);
            return new ExportScenario(n, section);
        } catch (ExtException e) {
            ErrorProcessing.report(e);
            return null;
        }
    }

    /**
     * Create a PSNext scenario.
     *
     * @param stat
     *            sandbox
     * @param n
     *            name for the scenario
     * @return the created scenario
     */
    public static ExportScenario createPSNextScenario(Sandbox stat, String n) {
        try {
            // The section is built with -1 as its second argument; on failure the error is
            // reported and null is returned.
            XMLExportSection section = new ExportXML.PSNextSection(stat, -1L);
            return new ExportScenario(n, section);
        } catch (ExtException e) {
            ErrorProcessing.report(e);
            return null;
        }
    }

    /**
     * Get this scenario's section.
     *
     * @return scenario's section
     */
    public XMLExportSection getSection() {
        return section;
    }

    /**
     * Get the scenario's name.
     *
     * @return scenario name
     */
    public String getName() {
        // The name is null until setName has run or a name has been read back in readExternal.
        return localizableString == null ? null : localizableString.getLocalized();
    }

    /**
     * Set the scenario's name.
     *
     * @param n
     *            new scenario's name
     */
    public void setName(String n) {
        // The name holder is created lazily, so the first setName call also makes a getName result
        // possible.
        if (localizableString == null) {
            localizableString = new LocalizableString();
        }
        localizableString.setValue(n);
    }

    /**
     * Deep clone this scenario.
     *
     * @return the cloned scenario
     */
    public Object clone() {
        return new ExportScenario(this);
    }

    /** {@inheritDoc} */
    @Override
    public String toString() {
        // This may return null when no name was ever set, unlike the usual toString contract.
        return getName();
    }

    /**
     * {@inheritDoc}
     */
    public void writeExternal(ObjectOutput out) throws IOException {
        // The leading version number lets readExternal skip the internal id on streams written as
        // version 1.
        out.writeInt(2); // version 2
        out.writeObject(localizableString);
        out.writeObject(section);
        out.writeLong(internalId);
    }

    /**
     * {@inheritDoc}
     */
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        // The field order here must match writeExternal: version, name, section, then the id from
        // version 2 on.
        int version = in.readInt();
        Object nameObject = in.readObject();
        // Old streams hold the name as a plain String; it is wrapped into a LocalizableString
        // through setName.
        if (nameObject instanceof String) {
            // legacy name as String
            setName((String) nameObject);
        } else {
            localizableString = (LocalizableString) nameObject;
        }
        section = (XMLExportSection) in.readObject();
        // For streams before version 2 the internal id keeps its default of -1.
        if (version >= 2) {
            internalId = in.readLong();
        }
    }

    /* ======== METHODS IMPLEMENTING THE SolutionItem INTERFACE ========= */
    /**
     * SolutionItem resource method.
     *
     *
     * @return The LocalizableString.
     */
    public LocalizableString getLocalizableString() {
        return localizableString;
    }

    /**
     * SolutionItem method.
     *
     * @param parent parent
     * @param output output
     * @param uniqueId unique ID
     * @param context context
     *
     */
    public void getLocalizableItems(Object parent, long uniqueId, String context,
            java.util.List<LocalizableItem> output) {
        // The item key is the given context with ".Name" added, so a context of "Export" gives
        // "Export.Name".
        output.add(new LocalizableItem(this, uniqueId, context + ".Name", getLocalizableString()));

    }

    /* ==================================================================== */

    /* ======== METHODS IMPLEMENTING THE SerializableReference INTERFACE ========= */
    /**
     * SerializableReference method.
     *
     * @return serializeable reference provider
     */
    public SerializableReferenceProvider getSerializableReference() {
        // The reference keeps only the name and the internal id, with no section; resolve uses
        // these two to find the full scenario.
        ExportScenario retval = new ExportScenario();
        // The name object is shared with this scenario, not copied.
        retval.localizableString = this.localizableString;
        retval.internalId = this.internalId;
        return retval;
    }

    /**
     * SerializableReference method.
     * @param sandbox sandbox
     * @return the resolved scenario, or null
     */
    public SerializableReferenceProvider resolve(Sandbox sandbox) {

        // refresh the model only when nothing is pending
        if (!sandbox.hasPendingChanges()) {
            // A failed refresh is only printed, and the lookup goes on with the data already
            // loaded.
            try {
                sandbox.refresh(false, false);
            } catch (Throwable e) {
                // the current data is used if the refresh fails
                e.printStackTrace();
            }
        }

        ExportScenario retval = null;
        // The lookup uses the name or the id, depending on the sandbox resolve mode; any other
        // mode leaves the result null.
        if (sandbox.getResolveMode() == ResolveMode.BY_NAME) {
            retval = sandbox.getExportScenarioByName(getName());
        } else if (sandbox.getResolveMode() == ResolveMode.BY_ID) {
            retval = sandbox.getExportScenarioById(getInternalId());
        }
        // Only in KEEP mode does an unresolved reference fall back to this instance; otherwise
        // null is returned.
        if (retval == null && sandbox.getUnresolvableMode() == UnresolvableMode.KEEP) {
            retval = this;
        }
        return retval;
    }

    /**
     * Get the internal ID.
     *
     * @return internal ID
     */
    public long getInternalId() {
        return internalId;
    }

    /**
     * Set the internal Id.
     *
     * @param id internal id
     */
    public void setInternalId(long id) {
        internalId = id;
    }

    /**
     * {@inheritDoc}.
     */
    public boolean referencesItem(Object item) {
        // A scenario never reports that it references another item.
        return false;
    }

    /* ==================================================================== */
}
