package com.selsaza.psnext.fieldengine;

import com.selsaza.psnext.importexport.XMLFieldItem;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.Slot;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ResourceBundle;

/**
 * A ReferenceField provides a reference to another object.  For example, the
 * Task.Assignment.Resource field references the resource associated with the
 * task assignment which is a relationship object.
 *
 *
 * @see FieldData
 * @see FieldDataOperator
 * @see FieldDataProvider
 * @see FieldSandbox
 *
 * @see Field
 *
 */

public abstract class ReferenceField extends DefaultField implements ReferenceInterface {

	public static final long serialVersionUID = -5449523485033344762L;

	/**
     * Constructor
     */

    public ReferenceField() {
    }

    /**
     * Constructor
     *
     * @param  id       Field id
     * @param  flags    Field optional flags -- see bit mask constants
     * @param  position Field position in field list
     * @param  resource Field resource bundle
     * @param  key      Field resource key
     * @param  item     Field group item information
     */

    public ReferenceField(int id, int flags, int position, ResourceBundle resource, String key, XMLFieldItem item, FieldReferenceData data,
            FieldDataOperator properties) {
        super(id, flags, position, resource, key, item, data, properties);
        // Reference fields are always created with option one set; the flag's meaning lies in the
        // base field class.
        setOptionOne(true);
    }

    public ReferenceField(int id, int flags, int position, ResourceBundle resource, String key, FieldReferenceData data,
            FieldDataOperator properties) {
        this(id, flags, position, resource, key, (XMLFieldItem) null, data, properties);
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        // A version int is written ahead of the field data so the stream layout matches
        // readExternal.
        out.writeInt(0); // VERSION
        writeFields(out);
    }

    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        // The version is read only to keep the stream in step; its value is not checked.
        in.readInt(); // VERSION
        readFields(in);
    }

    @Override
    public Object resolve2(FieldSandbox sandbox, FieldDataProvider provider, Slot slot) {
        // The slot is ignored: a reference target depends only on the sandbox and the provider.
        return resolveTarget(sandbox, provider);
    }

    @Override
    public boolean isDisplayable() {
        // References stand for objects rather than values, so they are never displayable on their
        // own.
        return false;
    }

    @Override
    public abstract boolean isLoop();

    /** The object the provider refers to through this field. */
    public Object resolveTarget(FieldSandbox sandbox, FieldDataProvider provider) {
        return getReference(sandbox, provider);
    }

    /** The objects this field can refer to. */
    @Override
    public ExtIterator getIterator(FieldSandbox sandbox) {
        return getReferenceCandidates(sandbox);
    }

    /** The referenced object, for subclasses that name resolveTarget so: none by default. */
    public Object getReference(FieldSandbox sandbox, FieldDataProvider provider) {
        return null;
    }

    /** The candidate objects, for subclasses that name getIterator so: none by default. */
    public ExtIterator getReferenceCandidates(FieldSandbox sandbox) {
        return null;
    }

    @Override
    public FieldData fetchData(FieldSandbox sandbox, FieldDataProvider provider, Slot slot) {
        // A target that is not a FieldDataProvider is cast to ExtIterator, so resolveTarget must
        // return one of the two (or null, which takes the iterator branch).
        Object target = resolve2(sandbox, provider, slot);
        if (target instanceof FieldDataProvider) {
            return new FieldReferenceData(sandbox, (FieldDataProvider) target, null);
        }
        else {
            return new FieldReferenceData(sandbox, null, (ExtIterator) target);
        }
    }
}
