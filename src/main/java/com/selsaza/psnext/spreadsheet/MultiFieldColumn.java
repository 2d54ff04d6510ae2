package com.selsaza.psnext.spreadsheet;

import com.selsaza.psnext.fieldengine.DummyField;
import com.selsaza.psnext.fieldengine.Field;
import com.selsaza.psnext.fieldengine.FieldDataProvider;
import com.selsaza.psnext.fieldengine.FieldListProvider;
import com.selsaza.psnext.fieldengine.FieldSandbox;
import com.selsaza.psnext.fieldengine.FieldSandboxUtilities;
import com.selsaza.psnext.util.Criteria;
import com.selsaza.psnext.util.Verify;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * This column will carry multiple fields internally, instead of just one. 
 * The main field is the one held by the base column.
 * Fields are kept in LinkedHashMap, meaning they are associated with an id, and keep the order they were added.
 */
public class MultiFieldColumn extends DefaultFieldColumn {
    public static final long serialVersionUID = -3008618938243341625L;

    /**
     * Keys are Integer ids and the main field is always added first; values may be null after
     * readExternal.
     */
    private LinkedHashMap fieldsById = new LinkedHashMap();

    public MultiFieldColumn() {
    }

    public MultiFieldColumn(Field field) {
        super(field);
        setField(field);
    }

    /**
     * Copies the map entries, so the field objects themselves are shared with the source column.
     */
    public MultiFieldColumn(MultiFieldColumn col) {
        super(col);

        for (Iterator i = col.fieldsById.entrySet().iterator(); i.hasNext();) {
            Map.Entry entry = (Map.Entry) i.next();
            fieldsById.put(entry.getKey(), entry.getValue());
        }
    }

    public Object clone() {
        return new MultiFieldColumn(this);
    }

    /**
     * Get possible providers for the sandbox. Used for initializing all fields.
     * In the base class, this returns null.
     *
     * @param sb The sandbox. It is also the sandbox that holds the current field.
     * @return An array of possible providers.
     */
    public FieldListProvider[] getProviders(FieldSandbox sb) {
        return null;
    }

    /**
     * Find the id that is associated with the given field.
     * In the base class, that id is the field id defined in the database.
     *
     * @param fld The field.
     * @return Its id.
     */
    public int getFieldId(Field fld) {
        return fld.getDatabaseId();
    }

    /**
     * Set the main field and the related fields.
     *
     * @param fld The main field that will be used in the grid.
     */
    public void setField(Field fld) {
        //reset, even if the field is the same
        fieldsById.clear();

        // The base field must be set before addField, because getFieldId may depend on it.
        super.setField(fld);

        //add main field with its id
        addField(fld);

        // Fields that are unsaved (-1) or have no owner get no provider fields.
        if (fld == null || fld.getDatabaseId() == -1 || fld.getFieldData() == null) {
            return;
        }

        FieldSandbox sb = fld.getFieldData().getSandbox();

        if (sb == null) {
            //no sandbox, no more fields to add
            return;
        }

        //get providers
        final FieldListProvider providers[] = getProviders(sb);
        if (providers == null) {
            return;
        }

        //search for each provider if a field is defined for it
        for (int i = 0; i < providers.length; ++i) {
            Field newField = FieldSandboxUtilities.findProviderFieldByName(providers[i], fld.getName());

            if (newField != null) {
                int id = getFieldId(newField);
                //add the field if the id is not defined yet and the field actually has the same id
                if (getFieldById(id) == null && newField.getDatabaseId() == id) {
                    addField(newField);
                }
            }
        }
    }

    /**
     * Makes the field the column's main field, keeping the fields of the other providers; the
     * field is added to them if it is not there yet.
     */
    public void togglePrimary(Field fld) {
        if (fld == null || fld == getField()) {
            return;
        }
        super.setField(fld);
        addFieldIfAbsent(fld);
    }

    public int countField(Field fld) {
        int count = 0;

        for (Iterator i = fieldsById.values().iterator(); i.hasNext();) {
            Field tmp = (Field) i.next();

            // Uses equals, so distinct but equal fields are all counted.
            if (tmp != null && tmp.equals(fld)) {
                ++count;
            }
        }
        return count;
    }

    public Field getFieldById(int id) {
        // Returns null both for unknown ids and for ids stored with a null value.
        return (Field) fieldsById.get(new Integer(id));
    }

    public Field getFieldForProvider(FieldListProvider prov) {
        //if provider is null and we somehow call this
        if (prov == null) {
            return getField();
        }
        return getFieldById(prov.getFieldDataProviderId());
    }

    public Field getFieldFromProvider(FieldDataProvider prov) {
        //if provider is null and we somehow call this
        if (prov == null) {
            return getField();
        }
        return getFieldById(prov.getFieldDataProviderId());
    }

    public void addField(Field fld) {
        if (fld != null) {
            putField(fld, getFieldId(fld));
        }
    }

    public void addFieldIfAbsent(Field fld) {
        if (fld == null) {
            return;
        }

        int id = getFieldId(fld);

        Field myField = getField();

        //if this is the main field, we accept it as-it, whatever its id
        if (myField != null && myField.getDatabaseId() == fld.getDatabaseId() && myField.getFieldId() == fld.getFieldId()) {
            putField(fld, id);
        } else if (getFieldById(id) == null) {
            //check the id to avoid copy
            if (id == fld.getDatabaseId()) {
                putField(fld, id);
            }
        }
    }

    /**
     * Put field in the list.
     */
    public void putField(Field fld, int id) {
        fieldsById.put(new Integer(id), fld);
    }

    /* (non-Javadoc)
     * @see com.selsaza.psnext.spreadsheet.DefaultFieldColumn#writeExternal(java.io.ObjectOutput)
     */
    public void writeExternal(ObjectOutput out) throws IOException {
        //if super.writeExternal() changes, these numbers must increase
        out.writeInt(3);
        super.writeExternal(out);
        //write our internal representation
        out.writeInt(fieldsById.size());
        for (Iterator i = fieldsById.entrySet().iterator(); i.hasNext();) {
            Map.Entry entry = (Map.Entry) i.next();
            out.writeObject(entry.getKey());
            Field fld = (Field) entry.getValue();
            // Null values are written as null so the entry count still matches.
            out.writeObject(fld != null ? fld.toStorableField() : null);
        }
    }

    /* (non-Javadoc)
     * @see com.selsaza.psnext.spreadsheet.DefaultFieldColumn#readExternal(java.io.ObjectInput)
     */
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        int version = in.readInt();
        // The base state must be read before the map, in the same order writeExternal used.
        super.readExternal(in);

        fieldsById = new LinkedHashMap();
        if (version == 0) {
            Field[] fields = (Field[]) in.readObject();
            for (int i = 0; i < fields.length; ++i) {
                addFieldIfAbsent(fields[i]);
            }
            // Older versions had no id table, so the main field is added again in case the array
            // did not hold it.
            addFieldIfAbsent(getField());
        } else if (version == 1) {
            int n = in.readInt();
            for (int i = 0; i < n; ++i) {
                addFieldIfAbsent(DummyField.readField(in));
            }
            addFieldIfAbsent(getField());
        } else {
            //the ids are stored with the fields
            int n = in.readInt();
            boolean needStatic = (version == 2); //version 2 stored the fields in the static format
            for (int i = 0; i < n; ++i) {
                Object id = in.readObject();
                Field fld;
                if (needStatic) {
                    fld = DummyField.readField(in);
                } else {
                    fld = (Field) in.readObject();
                }
                // Stored ids and fields, nulls included, are restored exactly as written.
                fieldsById.put(id, fld);
            }
        }
    }

    /* (non-Javadoc)
     * @see com.selsaza.psnext.spreadsheet.DefaultFieldColumn#toString()
     */
    public String toString() {
        StringBuilder b = new StringBuilder();
        for (Iterator i = fieldsById.values().iterator(); i.hasNext();) {
            // An empty map prints as "]" only, since '[' is added with the first field.
            if (b.length() == 0) {
                b.append('[');
            } else {
                b.append(',');
            }
            Field fld = (Field) i.next();
            b.append(String.valueOf(fld));
        }
        b.append(']');
        return b.toString();
    }

    /* (non-Javadoc)
     * @see com.selsaza.psnext.spreadsheet.DefaultFieldColumn#keepForSandbox(com.selsaza.psnext.fieldengine.FieldSandbox)
     */
    public boolean keepForSandbox(FieldSandbox sandbox) {
        if (!super.keepForSandbox(sandbox)) {
            return false;
        }

        //update all fields for the sandbox,
        //find main field while we are at it...

        boolean found = false;

        for (Iterator i = fieldsById.entrySet().iterator(); i.hasNext();) {
            Map.Entry entry = (Map.Entry) i.next();
            Field fld = (Field) entry.getValue();
            if (fld != null) {
                // Each field is swapped for its sandbox copy; one of them must be identical to the
                // base field, or the check fails.
                fld = (Field) fld.copyForSandbox(sandbox);
                if (fld == super.getField()) {
                    found = true;
                }
                entry.setValue(fld);
            }
        }

        Verify.isTrue(found);
        return true;
    }

    public boolean matchesCriteria(Criteria c) {
        if (!super.matchesCriteria(c)) {
            return false;
        }

        for (Iterator i = fieldsById.entrySet().iterator(); i.hasNext();) {
            Map.Entry entry = (Map.Entry) i.next();
            Field fld = (Field) entry.getValue();
            // The main field and null entries are never removed.
            if (fld == null || fld == super.getField()) {
                //must keep the main field
                continue;
            }
            if (!c.accepts(fld)) {
                //criteria does not accept field. That field will be removed.
                i.remove();
            }
        }

        return true;
    }
}
