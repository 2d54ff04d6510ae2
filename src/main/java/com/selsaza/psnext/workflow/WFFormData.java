package com.selsaza.psnext.workflow;

import com.selsaza.psnext.fieldengine.FieldSandbox;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.reports.MasterReport;
import com.selsaza.psnext.util.ItemReferencer;
import com.selsaza.psnext.util.Util;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

/**
 * Flag 1 marks a form as added, 2 as removed and 4 as modified, matching the +, - and * markers
 * shown by WFFormInfoItem.
 */
public class WFFormData implements Externalizable, Cloneable, Comparable, ItemReferencer {

    public static final long serialVersionUID = 1L;

    /*
      * Report type.
      */
    private int type;
    /**
     * Document id or the form id. This can be resolved via the sandbox
     */
    private long reportId;
    /**
     * The report (document or form) name, used when the report id cannot be resolved.
     */
    private String name = null;

    /**
     * Form control flags.
     */
    private int flags;

    /*
      * Cached report, resolved on demand.
      */
    public transient MasterReport report;

    /**
     * DeSerialization Constructor
     */
    public WFFormData() {
    }

    /**
     * Constructor
     */
    public WFFormData(int type, long reportId, String name) {
        this(type, reportId, name, false);
    }

    /**
     * Constructor
     */
    public WFFormData(int type, long reportId, String name, boolean forcedEdit) {
        this.type = type;
        this.reportId = reportId;
        this.name = name;

        // Flag 1 is the same bit that describeForms shows as "+".
        if (forcedEdit) this.flags = 1;
    }

    /**
     * Copy constructor
     */
    public WFFormData(WFFormData data) {
        copyFrom(data);
    }

    /**
     * Copy value
     */
    public void copyFrom(WFFormData data) {
        this.type = data.type;
        this.reportId = data.reportId;
        this.name = data.name;
        this.flags = data.flags;
    }

    /* Externalizable interface.
    */
    public void writeExternal(ObjectOutput s) throws IOException {
        // Bump this and extend readExternal together; readers branch on the version to stay able
        // to load older streams.
        int version = 3;
        s.writeInt(version);
        s.writeInt(type);
        s.writeLong(reportId);
        s.writeObject(name);

        // version 3
        s.writeInt(flags);
    }


    public void readExternal(ObjectInput s) throws IOException, ClassNotFoundException {
        int version = s.readInt();
        // Streams older than version 3 carry an extra int before the type, which is skipped.
        if (version < 3) {
            s.readInt();
        }
        type = s.readInt();
        reportId = s.readLong();
        name = (String) s.readObject();

        // Version 2 and later store flags directly; version 1 stored a boolean meaning added (flag
        // 1) or removed (flag 2); version 0 is treated as added.
        if (version >= 2) {
            flags = s.readInt();
        } else if (version >= 1) {
            boolean added = s.readBoolean();
            flags |= (added ? 1 : 2);
        } else {
            flags |= 1;
        }
    }

    /**
     * Compare two WFFormData elements. They are the same when their ids are the same or their names are the same
     */
    public boolean equals(Object obj) {
        if (obj instanceof WFFormData) {
            WFFormData fd2 = (WFFormData) obj;
            // Matching ids alone are enough, so entries with different names can be equal; name
            // must be non-null here or this throws, and hashCode is not overridden to match.
            return (reportId == fd2.reportId || name.equals(fd2.name));
        }
        return false;
    }

    /*
      * Clear the cached report reference.
      */
    public boolean clearReport(FieldSandbox sbx, HashSet hsKeep) {
        report = null;

        return true;
    }

    /**
     * ItemReferencer interface
     */
    public boolean referencesItem(Object item) {
        if (item instanceof MasterReport)
            return (((MasterReport) item).getId() == reportId);

        return false;
    }


    /*
      * Get the name of the object as a string.
      */
	public String toString() {
        return name;
    }

    /**
     * Comparable implementation
     */
    public int compareTo(Object obj) {
        return Util.defaultComparator.compare(this, obj);
    }

    /**
     * Retrieve the type of the object.
     */
    public int getType() {
        return type;
    }

    /**
     * Retrieve the id of the object.
     */
    public long getReportId() {
        return reportId;
    }

    /**
     * Retrieve the name of the object
     */
    public String getName() {
        return name;
    }

    /**
     * Retrieve the actual report.
     */
    public Object getReport() {
        if (report == null) {
            if (Util.isSandboxAvailable()) {
                // On success the stored id and name are refreshed from the report found.
                report = Util.getSandbox().findReport(type, reportId, name);
                if (report != null) {
                    reportId = report.getInternalId();
                    name = report.getName();
                }
            }
        }

        return report;
    }

    /**
     * Resolve the report from the given map, or by name among the sandbox reports of this type.
     */
    public boolean resolveReport(Sandbox sbx, Map reports) {
        report = (MasterReport) reports.get(reportId);

        if (report == null) {
            Iterator i = sbx.getReports(getType());
            while (i.hasNext()) {
                MasterReport r = (MasterReport) i.next();
                // The stored name is used as a regular expression against the title, so names with
                // regex characters may fail to match or throw.
                if (r.getTitle().matches(name)) {
                    report = r;
                    break;
                }
            }
        }

        if (report != null) {
            reportId = report.getInternalId();
            name = report.getName();
            return true;
        }

        return false;
    }

    public void setType(int _type) {
        type = _type;
    }

    public void setFlag(int flag, boolean on) {
        if (on) {
            flags |= flag;
        } else {
            flags &= ~flag;
        }
    }

    public boolean hasFlag(int flag) {
        return ((flags & flag) != 0);
    }

    public boolean hasFlags() {
        return flags != 0;
    }
}
