/*
 * Holds one time rule: a name and description, start and end limits with their units, a source and
 * an enforcement code, a row key and an active flag. It writes itself in a versioned
 * Externalizable format and reads versions 0 to 2, using defaults for the fields older versions
 * lack. Equality and hashing use the name alone. Copies made by clone or the copy constructor
 * share their limit objects with the source.
 */
package com.selsaza.psnext.setup;

import com.selsaza.psnext.fieldengine.FieldFormat;
import com.selsaza.psnext.fieldengine.FieldWorkLimitData;
import com.selsaza.psnext.util.Cloner;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.Util;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ResourceBundle;

/**
 * TimeRuleItem is a data bean for time and control rules.
 */
public class TimeRuleItem implements Externalizable, Cloner {
    public static ResourceBundle bundle = ExtResourceBundle.forBaseName("setup.TimeRuleItem");

    public String name;
    public String description;
    public int startUnit;
    public int endUnit;
    public FieldWorkLimitData startLimit;
    public FieldWorkLimitData endLimit;
    public int source;
    public int enforcement;
    /**
     * Starts at -1 in the field-setting constructors; it is written and read, but copyFrom and
     * replaceFrom do not copy it.
     */
    public long rowKey;
    /**
     * Transient, so it is neither written nor read, and it is false after deserializing or
     * copying.
     */
    public transient boolean modified;

    /**
     * If UI has inactive rules
     */
    public boolean active;

    public static final long serialVersionUID = -17733477555577771L;

    /**
     * Position 0 holds the text under key Advisory, which isAdvisory pairs with enforcement 0, and
     * position 1 the text under Enforced; SOURCE_LABELS holds the FieldValues text at 0 and
     * RuleValues at 1.
     */
    public static final String[] ENFORCEMENT_LABELS = {bundle.getString("Advisory"), bundle.getString("Enforced")};
    public static final String[] SOURCE_LABELS = {bundle.getString("FieldValues"), bundle.getString("RuleValues")};

    /**
     * Passes enforcement 1, which isAdvisory reports as not advisory, and source 0, with null
     * limits, units 0 and active true.
     */
    public TimeRuleItem(String name, String description) {
        // Defaults: enforcement 1 (the Rule Values basis, as the rule dialog and the evaluation
        // read it) and source 0 (an Advisory rule), with no limits and units 0.
        this(name, 1, 0, description, null, null, 0, 0);
    }

    public TimeRuleItem(String name, int enforcement, int source, String description,
                        FieldWorkLimitData startLimit, FieldWorkLimitData endLimit, int startUnit, int endUnit) {
        this(name, enforcement, source, description,
                startLimit, endLimit, startUnit, endUnit, true);
    }

    public TimeRuleItem(String name, int enforcement, int source, String description,
                        FieldWorkLimitData startLimit, FieldWorkLimitData endLimit, int startUnit, int endUnit, boolean active) {
        this.name = name;
        this.enforcement = enforcement;
        this.source = source;
        this.description = description;
        this.startLimit = startLimit;
        this.endLimit = endLimit;
        this.startUnit = startUnit;
        this.endUnit = endUnit;
        this.active = active;
        // Every rule built through the field-setting constructors starts with row key -1.
        this.rowKey = -1l;
    }

    /**
     * Copies only through copyFrom, so rowKey keeps the Java default 0 rather than -1 and modified
     * stays false.
     */
    public TimeRuleItem(TimeRuleItem item) {
        copyFrom(item);
    }

    public TimeRuleItem() {
        // Empty name and description with the defaults of the two-string constructor;
        // Externalizable also needs this public no-argument constructor to create the object
        // before readExternal runs.
        this("", "");
    }

    @Override
    public void readExternal(ObjectInput in) throws java.io.IOException, ClassNotFoundException {
        // Fields must be read in exactly the order writeExternal writes them. Version 0 has no
        // enforcement, which then defaults to 1, and versions below 2 have no active flag, which
        // defaults to true; a version 1 stream therefore supplies enforcement but leaves active
        // true.
        int version = in.readInt();
        name = (String) in.readObject();
        description = (String) in.readObject();
        source = in.readInt();
        startUnit = in.readInt();
        endUnit = in.readInt();
        startLimit = (FieldWorkLimitData) in.readObject();
        endLimit = (FieldWorkLimitData) in.readObject();
        rowKey = in.readLong();
        if (version == 0) { // version 0 has no enforcement value
            enforcement = 1;
        } else {
            enforcement = in.readInt();
        }
        active = true;
        if (version >= 2) {
            active = in.readBoolean();
        }
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        // Always writes version 2, with enforcement and then active after the row key; a new field
        // needs a new version number here and a matching branch in readExternal.
        out.writeInt(2);
        out.writeObject(name);
        out.writeObject(description);
        out.writeInt(source);
        out.writeInt(startUnit);
        out.writeInt(endUnit);
        out.writeObject(startLimit);
        out.writeObject(endLimit);
        out.writeLong(rowKey);
        out.writeInt(enforcement);
        out.writeBoolean(active);
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public int getSource() {
        return source;
    }

    public void setSource(int source) {
        this.source = source;
    }

    public int getEnforcement() {
        return enforcement;
    }

    public boolean isAdvisory() {
        // Only enforcement 0 is advisory; 1 or any other value counts as not advisory.
        if (enforcement == 0) return true;
        else return false;
    }

    public void setEnforcement(int enforcement) {
        this.enforcement = enforcement;
    }

    public boolean isModified() {
        return modified;
    }

    public void setModified(boolean m) {
        modified = m;
    }

    public long getRowKey() {
        return rowKey;
    }

    public void setRowKey(long rowKey) {
        this.rowKey = rowKey;
    }

    public FieldWorkLimitData getStartLimit() {
        return startLimit;
    }

    public void setStartLimit(FieldWorkLimitData limit) {
        this.startLimit = limit;
    }

    public FieldWorkLimitData getEndLimit() {
        return endLimit;
    }

    public void setEndLimit(FieldWorkLimitData limit) {
        this.endLimit = limit;
    }

    public int getStartUnit() {
        return startUnit;
    }

    public void setStartUnit(int startunit) {
        this.startUnit = startunit;
    }

    public int getEndUnit() {
        return endUnit;
    }

    public void setEndUnit(int endUnit) {
        this.endUnit = endUnit;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    @Override
    public boolean equals(Object o) {
        // Identity is the name alone, so two rules with the same name are equal whatever their
        // limits. hashCode is overridden to match.
        if (o instanceof TimeRuleItem) {
            TimeRuleItem item = (TimeRuleItem) o;
            return Util.areEqual(name, item.name);
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Hashes the name alone, so rules that equals treats as equal get the same hash; a null
        // name gives 0.
        return name == null ? 0 : name.hashCode();
    }

    public String getStartLabel() {
        // Formats the limit with a null FieldFormat; a missing limit gives an empty label.
        if (this.startLimit != null)
            return this.startLimit.format2((FieldFormat) null);
        return "";
    }

    public String getEndLabel() {
        // Works like getStartLabel, using the end limit.
        if (this.endLimit != null)
            return this.endLimit.format2((FieldFormat) null);
        return "";
    }

    @Override
    public Object clone() {
        // Goes through the copy constructor, so the clone shares the limit objects and carries
        // over neither rowKey nor modified.
        return new TimeRuleItem(this);
    }

    /**
     * Assigns the fields one by one: the limit objects are shared rather than duplicated, and this
     * object keeps its own rowKey and modified.
     */
    public void copyFrom(TimeRuleItem item) {
        this.name = item.name;
        this.source = item.source;
        this.enforcement = item.enforcement;
        this.description = item.description;
        this.startLimit = item.startLimit;
        this.endLimit = item.endLimit;
        this.startUnit = item.startUnit;
        this.endUnit = item.endUnit;
        this.active = item.active;
    }

    /**
     * Copies exactly the same fields as copyFrom and also leaves this object's rowKey and modified
     * unchanged.
     */
    public void replaceFrom(TimeRuleItem item) {
        this.name = item.name;
        this.source = item.source;
        this.enforcement = item.enforcement;
        this.description = item.description;
        this.startLimit = item.startLimit;
        this.endLimit = item.endLimit;
        this.startUnit = item.startUnit;
        this.endUnit = item.endUnit;
        this.active = item.active;
    }
}
