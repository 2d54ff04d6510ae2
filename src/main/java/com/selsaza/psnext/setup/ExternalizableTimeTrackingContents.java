/*
 * Holds time-tracking display settings: time scale, display flags, start date, key field, access
 * list and overview configuration. It serializes them with a leading version number. writeExternal
 * always writes version 10 with every field. readExternal reads groups in the same order, each
 * only when the stored version is high enough, so older streams leave later fields at their
 * constructor defaults. bindToSandbox resolves the key field, access list and time scale against a
 * sandbox; getTimeScale and getUseFiscal fall back to the week scale when a fiscal scale fails
 * validation.
 */
package com.selsaza.psnext.setup;

import com.selsaza.psnext.fieldengine.Field;
import com.selsaza.psnext.framework.AccessControlList;
import com.selsaza.psnext.framework.AccessItem;
import com.selsaza.psnext.framework.FiscalTimeScale;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.framework.TimeScale;
import com.selsaza.psnext.util.Cloner;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.FiscalSlot;
import com.selsaza.psnext.util.ItemReferencer;
import com.selsaza.psnext.util.PlainDate;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class ExternalizableTimeTrackingContents implements Externalizable, Cloner, ItemReferencer {
    public static final long serialVersionUID = 1L;

    @Override
    public Object clone() {
        // The copy constructor deep-copies overviewConfig and accessList by cloning them, but
        // shares the startDate, keyField and timeScale references with the source.
        return new ExternalizableTimeTrackingContents(this);
    }

    private OverviewConfig overviewConfig = null;
    public TimeScale timeScale = TimeScale.week;
    public boolean showTotals = false;
    public boolean useFiscal = false;
    public boolean includeWeekends = false;
    public boolean collapsed = false;
    public boolean readOnly = false;
    public boolean hidden = false;
    public boolean locked = false;
    public PlainDate startDate = null;
    public Field keyField = null;
    public boolean showHeader = false;
    public boolean showFooter = false;
    public AccessControlList accessList = null;

    /**
     * Externalizable needs this public no-arg constructor; it sets the defaults that readExternal
     * keeps for fields missing from older versions, with startDate left null.
     */
    public ExternalizableTimeTrackingContents() {
        overviewConfig = new OverviewConfig();
        timeScale = TimeScale.week;
        showTotals = false;
        useFiscal = false;
        includeWeekends = false;
        collapsed = false;
        readOnly = false;
        hidden = false;
        locked = false;
        keyField = null;
        showHeader = false;
        showFooter = false;
        accessList = new AccessControlList();
    }

    public ExternalizableTimeTrackingContents(ExternalizableTimeTrackingContents o) {
        // Both overviewConfig and accessList of the source must be non-null, or cloning throws
        // NullPointerException.
        overviewConfig = (OverviewConfig) o.overviewConfig.clone();
        timeScale = o.timeScale;
        showTotals = o.showTotals;
        useFiscal = o.useFiscal;
        includeWeekends = o.includeWeekends;
        collapsed = o.collapsed;
        readOnly = o.readOnly;
        hidden = o.hidden;
        locked = o.locked;
        startDate = o.startDate;
        keyField = o.keyField;
        showHeader = o.showHeader;
        showFooter = o.showFooter;
        accessList = (AccessControlList) o.accessList.clone();
    }

    /**
     * Adds three access items built from sandbox fields, each only when findItem does not already
     * find it, so repeated binding adds no duplicates; a null sandbox does nothing.
     */
    private void addDefaultAccessItems(Sandbox s) {
        if (null == s) return;

        AccessItem resource = new AccessItem(s.getField(7, 3));
        AccessItem admin = new AccessItem(s.getField(7, 4));
        AccessItem firstManager = new AccessItem(s.getField(7, 5));
        if (accessList.findItem(resource) == null)
            accessList.addItem(resource);
        if (accessList.findItem(admin) == null)
            accessList.addItem(admin);
        if (accessList.findItem(firstManager) == null)
            accessList.addItem(firstManager);
    }

    @Override
    public void readExternal(ObjectInput in) throws java.io.IOException, ClassNotFoundException {
        // For example, a version-6 stream sets everything through startDate and leaves keyField
        // null, the header and footer flags false, and accessList as the empty list from the
        // constructor. Version 0 gives a fresh OverviewConfig.
        int version = in.readInt();
        if (version > 0) {
            overviewConfig = (OverviewConfig) in.readObject();
        } else {
            overviewConfig = new OverviewConfig();
        }

        if (version >= 2) {
            timeScale = (TimeScale) in.readObject();
            showTotals = in.readBoolean();
            useFiscal = in.readBoolean();
            includeWeekends = in.readBoolean();
            collapsed = in.readBoolean();
        }
        if (version >= 3) {
            readOnly = in.readBoolean();
        }
        if (version >= 4) {
            hidden = in.readBoolean();
        }
        if (version >= 5) {
            locked = in.readBoolean();
        }
        if (version >= 6) {
            startDate = (PlainDate) in.readObject();
        }
        if (version >= 7) {
            keyField = (Field) in.readObject();
        }
        if (version >= 8) {
            showHeader = in.readBoolean();
        }
        if (version >= 9) {
            showFooter = in.readBoolean();
        }
        if (version >= 10) {
            accessList = (AccessControlList) in.readObject();
        }
    }

    @Override
    public void writeExternal(ObjectOutput out) throws java.io.IOException {
        // Any new field must be appended after accessList with a version bump here and a matching
        // version check in readExternal; otherwise old and new streams fall out of step.
        out.writeInt(10);
        out.writeObject(overviewConfig);
        // The scale is written through toDummy and read back as a TimeScale; bindToSandbox later
        // resolves it against a sandbox.
        out.writeObject(timeScale.toDummy());
        out.writeBoolean(showTotals);
        out.writeBoolean(useFiscal);
        out.writeBoolean(includeWeekends);
        out.writeBoolean(collapsed);
        out.writeBoolean(readOnly);
        out.writeBoolean(hidden);
        out.writeBoolean(locked);
        out.writeObject(startDate);
        out.writeObject(keyField);
        out.writeBoolean(showHeader);
        out.writeBoolean(showFooter);
        out.writeObject(accessList);
    }

    public OverviewConfig getOverviewConfig() {
        return overviewConfig;
    }

    @Override
    public boolean referencesItem(Object item) {
        if (Field.refersTo(keyField, item))
            return true;
        if (accessList != null && accessList.referencesItem(item))
            return true;
        // A FiscalTimeScale counts as referenced when its internal id equals the current time
        // scale's id.
        if (item instanceof FiscalTimeScale)
            if (timeScale.getInternalId() == ((FiscalTimeScale) item).getInternalId())
                return true;
        return false;
    }

    public boolean bindToSandbox(Sandbox s) {
        if (keyField != null)
            keyField = (Field) keyField.bindToSandbox(s);
        if (accessList != null) {
            // Default items are added before the list is bound, so they get bound along with the
            // stored entries.
            addDefaultAccessItems(s);
            accessList.bindToSandbox(7, s);
        }
        // timeScale must be non-null here; the method returns true in every case.
        timeScale = timeScale.resolve(s);
        return true;
    }

    /**
     * Replaces the time scale with the one of the same ordinal.
     */
    public void normalizeTimeScale() {
        timeScale = TimeScale.forOrdinalOrNone(timeScale.getOrdinal());
    }

    public boolean getIncludeWeekends() {
        return includeWeekends;
    }

    public boolean getUseFiscal() {
        // Validation may reset useFiscal to false, so this getter can return false even after
        // setUseFiscal(true).
        validateTimeScale();
        return useFiscal;
    }

    public boolean getShowTotals() {
        return showTotals;
    }

    private void validateTimeScale() {
        if (timeScale instanceof FiscalTimeScale && !isFiscalScaleValid((FiscalTimeScale) timeScale)) {
            timeScale = TimeScale.week;
            useFiscal = false;
        }
    }

    public static boolean isFiscalScaleValid(FiscalTimeScale timeScale) {
        // Scales whose unit list ordinal is below the day ordinal are rejected outright.
        if (timeScale.getUnitList().getOrdinal() < TimeScale.day.getOrdinal()) {
            return false;
        }
        long lastEpoch = 0;
        final long oneDay = 86400000L;
        // Each slot must start at least 86,400,000 ms after the previous one, and lastEpoch starts
        // at 0. For example, slots starting at 00:00 and 12:00 on the same day are only 43,200,000
        // ms apart, so the scale is invalid.
        for (ExtIterator it = timeScale.slotIterator(); it.hasNext();) {
            FiscalSlot currentFiscalTimeSlot = (FiscalSlot) it.next();
            if (currentFiscalTimeSlot.getStartMillis() - lastEpoch < oneDay) {
                return false;
            }
            lastEpoch = currentFiscalTimeSlot.getStartMillis();
        }
        return true;
    }

    public TimeScale getTimeScale() {
        validateTimeScale();
        return timeScale;
    }

    public boolean getCollapsed() {
        return collapsed;
    }

    public void setIncludeWeekends(boolean v) {
        includeWeekends = v;
    }

    public void setUseFiscal(boolean v) {
        useFiscal = v;
    }

    public void setShowTotals(boolean v) {
        showTotals = v;
    }

    public void setTimeScale(TimeScale t) {
        timeScale = t;
    }

    public void setCollapsed(boolean v) {
        collapsed = v;
    }

    public boolean getShowHeader() {
        return showHeader;
    }

    public boolean getReadOnly() {
        return readOnly;
    }

    public void setReadOnly(boolean v) {
        readOnly = v;
    }

    public boolean getHidden() {
        return hidden;
    }

    public void setHidden(boolean v) {
        hidden = v;
    }

    public boolean getLocked() {
        return locked;
    }

    public void setLocked(boolean v) {
        locked = v;
    }

    public PlainDate getStartDate() {
        if (startDate != null) {
            // The getter returns a clone so callers cannot change the stored date, while
            // setStartDate stores the given reference as is.
            return (PlainDate) startDate.clone();
        }
        return null;
    }

    public void setStartDate(PlainDate date) {
        this.startDate = date;
    }

    public Field getKeyField() {
        return keyField;
    }

    public void setKeyField(Field v) {
        keyField = v;
    }

    /**
     * Returns the same field as getShowHeader.
     */
    public boolean getShowHeaderFlag() {
        return showHeader;
    }

    public void setShowHeader(boolean v) {
        showHeader = v;
    }

    public boolean getShowFooter() {
        return showFooter;
    }

    public void setShowFooter(boolean v) {
        showFooter = v;
    }

    public AccessControlList getAccessList() {
        return accessList;
    }
}
