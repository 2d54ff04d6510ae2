package com.selsaza.psnext.fieldengine;

import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.util.Slot;
import com.selsaza.psnext.util.Util;

import java.io.IOException;
import java.io.ObjectInput;

/**
 * A stand-in for a field of a provider's field list, carrying only the provider and field ids: it
 * is what is stored in place of such a field, and what is used as a key for it. Read back, it is
 * replaced by the sandbox's field of those ids; asked for data, it asks that field.
 * Formulas, filters and other fields that no list holds are stored as themselves.
 */
public class DummyField extends Field {
    public static final long serialVersionUID = -2399612520181440021L;

    /** A stand-in that also keeps the name, flags, data type and range kind of the field. */
    public static class WithName extends DummyField {
        public static final long serialVersionUID = 7745316015839286606L;

        public String name;
        public int dataType;
        public int rangeKind;

        public WithName() {
            super();
        }

        public WithName(int providerId, int fieldId, String name) {
            this(providerId, fieldId, 0, 2, 0, name);
        }

        public WithName(int providerId, int fieldId, int flags, String name, int dataType, int rangeKind) {
            this(providerId, fieldId, flags, dataType, rangeKind, name);
        }

        public WithName(int providerId, int fieldId, int flags, int dataType, int rangeKind, String name) {
            super(providerId, fieldId, flags);
            this.name = name;
            this.dataType = dataType;
            this.rangeKind = rangeKind;
        }

        public WithName(WithName other) {
            super(other);
            name = other.name;
            dataType = other.dataType;
            rangeKind = other.rangeKind;
        }

        @Override
        public Field duplicate() {
            return new WithName(this);
        }

        @Override
        public String getBaseName() {
            return name != null ? name : "";
        }

        @Override
        public int getDataType() {
            return dataType;
        }

        @Override
        public int getRangeKind() {
            return rangeKind == -99 ? super.getRangeKind() : rangeKind;
        }
    }

    public DummyField() {
        this(-1, -1);
    }

    public DummyField(int providerId, int fieldId) {
        this(providerId, fieldId, 0);
    }

    public DummyField(int providerId, int fieldId, int flags) {
        super(providerId, fieldId, flags, null);
    }

    public DummyField(DummyField other) {
        this(other.getProviderId(), other.getFieldId(), other.getFlags());
    }

    @Override
    public Field duplicate() {
        return new DummyField(this);
    }

    /** The field the ids stand for in the sandbox, null when it has none. */
    public Field resolveField(FieldSandbox sandbox) {
        if (sandbox == null)
            return null;
        FieldListProvider flp = sandbox.getFieldListProvider2(getProviderId());
        return flp != null ? flp.getFieldById(getFieldId()) : null;
    }

    /** Resolved, the stand-in is the sandbox's field of its ids (null when there is none). */
    @Override
    public Object resolveSelf(FieldSandbox aScope) {
        return resolveField(aScope);
    }

    @Override
    public FieldData fetchData(FieldSandbox aScope, FieldDataProvider aFieldDataProvider, Slot aWindow) {
        Field real = resolveField(aScope);
        if (real == null || real instanceof DummyField)
            return null;
        return real.fetchData(aScope, aFieldDataProvider, aWindow);
    }

    // ----------------------------------------------------------------- storing fields

    /** What to store for a field: a stand-in for a field of a list, else the field itself. */
    public static Field toSerializable(Field field) {
        if (field == null || field instanceof DummyField)
            return field;
        if (field.getProviderId() < 0 || field.getFieldId() < 0 || field instanceof ExpressionField
                || field instanceof FilterField || field instanceof ConstantField)
            return field;
        return new WithName(field.getProviderId(), field.getFieldId(), field.getFlags(), field.getDataType(),
                field.getRangeKind(), field.getBaseName());
    }

    public static Field forField(Field field) {
        return toSerializable(field);
    }

    public static Field wrap(Field field) {
        return toSerializable(field);
    }

    public static Field toDummy(Field field) {
        return toSerializable(field);
    }

    public static Field toStorable(Field field) {
        return toSerializable(field);
    }

    public static Field dummyField(Field field) {
        return toSerializable(field);
    }

    public static Field createFrom(Field field) {
        return toSerializable(field);
    }

    public static Field create(Field field) {
        return toSerializable(field);
    }

    /** Reads a stored field; a stand-in becomes the sandbox's field when there is one. */
    public static Field readField(ObjectInput in) throws IOException, ClassNotFoundException {
        Field field = (Field) in.readObject();
        if (field instanceof DummyField) {
            Sandbox sandbox = Util.getSandbox();
            Field real = ((DummyField) field).resolveField(sandbox);
            if (real != null)
                return real;
        }
        return field;
    }

    public static Field read(ObjectInput in) throws IOException, ClassNotFoundException {
        return readField(in);
    }

    public static Field readFrom(ObjectInput in) throws IOException, ClassNotFoundException {
        return readField(in);
    }
}
