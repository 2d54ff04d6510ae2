package com.selsaza.psnext.fieldengine;

import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.framework.Organization;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * Text naming an entry of a hierarchy (an organization, skill, job class, pick list entry...). Its
 * value is the entry's full path; its leaf name is the entry's own name. As a WithID it carries
 * the id of the entry once resolved (see setOrganization), -1 until then.
 */
public class FieldHierarchyStringData extends FieldStringData.WithID {
    public static final long serialVersionUID = -8072351960385113264L;

    /** The entry named; null when the text stands alone. */
    public transient BasicPickListEntry entry;

    public FieldHierarchyStringData() {
        super();
    }

    public FieldHierarchyStringData(FieldSandbox sandbox) {
        super(new FieldStringData(sandbox), -1);
    }

    public FieldHierarchyStringData(FieldSandbox sandbox, BasicPickListEntry entry) {
        super(sandbox, entry != null ? entry.getPath() : "", -1);
        this.entry = entry;
    }

    public FieldHierarchyStringData(FieldHierarchyStringData other) {
        super(other);
        entry = other.entry;
    }

    @Override
    public Object clone() {
        return new FieldHierarchyStringData(this);
    }

    /** Names another entry (null clears the text). */
    public void setEntry(BasicPickListEntry entry) {
        this.entry = entry;
        setValue(entry != null ? entry.getPath() : "");
    }

    public BasicPickListEntry getEntry() {
        return entry;
    }

    /** Resolves the text to an organization: names it and takes its id. */
    public void setOrganization(Organization org) {
        setEntry(org);
        setId(org != null ? org.getInternalId() : -1);
    }

    /** The type of plain text data, not of an id reference: the value is still the path. */
    @Override
    public int getTypeId() {
        return getTypeCode();
    }

    /** The entry's own name: the last part of the path. */
    public String getLeafName() {
        if (entry != null)
            return entry.getDisplayValue();
        String path = getValue();
        if (path == null)
            return "";
        int cut = path.lastIndexOf('/');
        return cut >= 0 ? path.substring(cut + 1) : path;
    }

    /** The full path of the entry. */
    public String getHierarchyText() {
        return entry != null ? entry.getPath() : getValue();
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        super.writeExternal(out);
    }

    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        super.readExternal(in);
        entry = null;
    }

    /** One text of the leaf names of the list's elements, joined by the list separator. */
    public static FieldStringData flatten(FieldListData list) {
        StringBuffer buf = new StringBuffer();
        ExtIterator it = list.elements();
        for (it.reset(); it.hasNext();) {
            Object o = it.next();
            if (buf.length() > 0)
                buf.append(FieldListData.SEPARATOR);
            buf.append(o instanceof FieldHierarchyStringData ? ((FieldHierarchyStringData) o).getLeafName()
                    : String.valueOf(o));
        }
        return new FieldStringData(list.getSandbox(), buf.toString());
    }

    /** A list of the full paths of the list's elements (other elements as their text). */
    public static FieldListData toHierarchyList(FieldListData list) {
        FieldListData result = new FieldListData(list.getSandbox(), new FieldStringData(list.getSandbox()));
        ExtIterator it = list.elements();
        for (it.reset(); it.hasNext();) {
            Object o = it.next();
            String text = o instanceof FieldHierarchyStringData ? ((FieldHierarchyStringData) o).getHierarchyText()
                    : String.valueOf(o);
            result.addData(new FieldStringData(list.getSandbox(), text));
        }
        return result;
    }
}
