/*
 * A Field whose data is the name of another field instead of a value; the report builders use it
 * for header cells. fetchData returns the wrapped field's name, or an empty string if there is
 * none, run through an optional MessageFormat pattern. getDataOver simply calls fetchData. When
 * written out, the wrapped field goes through DummyField.toDummy. It is resolved against the
 * sandbox again in fetchData, validateWith and bindSandbox.
 */
package com.selsaza.psnext.reports;

import com.selsaza.psnext.fieldengine.DummyField;
import com.selsaza.psnext.fieldengine.Field;
import com.selsaza.psnext.fieldengine.FieldData;
import com.selsaza.psnext.fieldengine.FieldDataOperator;
import com.selsaza.psnext.fieldengine.FieldDataProvider;
import com.selsaza.psnext.fieldengine.FieldGetDataException;
import com.selsaza.psnext.fieldengine.FieldSandbox;
import com.selsaza.psnext.fieldengine.FieldStringData;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.Slot;

import java.text.MessageFormat;

public class FieldNameField extends Field {
    public static final long serialVersionUID = 3091556214782486645L;
    public Field field;
    public String pattern;

    public FieldNameField(Field f, String pattern) {
        super(-1,-14,0,new FieldStringData());
        this.field = f;
        this.pattern = pattern;
    }

    public FieldNameField () {
        this (null,null);
    }
    
    public static Cell createCell(Sandbox sandbox, Field f) {
        return new Cell (new FieldNameField(f,null),4);
    }

    /**
     * Only patterns are compared, never the wrapped fields. Two labels for different fields that
     * both have null patterns count as a match.
     */
    public boolean matchesField (Field ff) {
        if (ff instanceof FieldNameField) {
            if (((FieldNameField)ff).pattern == null)
                return pattern == null;
            else if (pattern == null)
                return false;
            return ((FieldNameField)ff).pattern.equals (pattern);
        }
        return false;
    }

    /**
     * clone and duplicate both share the same wrapped field reference with the original.
     */
    public Object clone() {
        return new FieldNameField (field,pattern);
    }
    
    @Override
    public Field duplicate() {
        return new FieldNameField (field,pattern);
    }
    
    @Override
    public FieldData getDataOver(FieldSandbox fieldSandbox, FieldDataProvider dataProvider, Slot slot, ExtIterator iter, FieldDataOperator o, boolean overviewMode) throws FieldGetDataException {
        return fetchData(fieldSandbox, dataProvider, slot);
    }
    
    @Override
    public FieldData fetchData (FieldSandbox fieldSandbox, FieldDataProvider dataProvider, Slot slot) {
        // a label read back from storage holds a stand-in of the named field until it meets the
        // sandbox
        if (field instanceof DummyField && field.resolveSelf(fieldSandbox) != null)
            field = (Field) field.resolveSelf(fieldSandbox);
        String s = field != null ? field.getName() : "";
        if (pattern != null && pattern.length() > 0) {
            // With pattern "{0} total" and name "Effort" this gives "Effort total". Single quotes
            // in the pattern follow MessageFormat quoting rules.
            s = MessageFormat.format(pattern,new Object[] { s });
        }
        return new FieldStringData(fieldSandbox,s);
    }
    
    @Override
    public void writeExternal (java.io.ObjectOutput out) throws java.io.IOException { 
        // The pattern is written only when it is non-empty. readExternal detects it by the first
        // object being a String, so an empty pattern reads back as null.
        if (pattern != null && pattern.length() > 0) {
            out.writeObject (pattern);
        }
        out.writeObject (DummyField.toDummy (field));
    }

    @Override
    public void readExternal (java.io.ObjectInput in) throws java.io.IOException, ClassNotFoundException { 
        Object o = in.readObject();
        if (o instanceof String) {
            pattern = (String) o;
            o = in.readObject();
        }
        field = (Field) o;
    }

    @Override
    public boolean validateWith (FieldSandbox fieldSandbox, java.util.HashSet set) {
        if (containsExact (set))
            return true;
        if (super.validateWith(fieldSandbox, set)) {
            // A label with a null field fails validation here, even though fetchData handles a
            // null field by returning an empty string.
            if (field != null)
                field = (Field)field.resolveSelf(fieldSandbox);
            return field != null;
        }
        return false;
    }

    /** Binds the format and makes the named field the sandbox's own (a stored label holds a stand-in). */
    @Override
    public void bindSandbox (Sandbox sandbox) {
        super.bindSandbox(sandbox);
        if (field != null)
            field = (Field)field.resolveSelf(sandbox);
    }

    @Override
    public String getCustomName () {
        if (pattern != null && pattern.length() > 0) {
            // The header text is the localized FieldNameHeaderName, passed through the pattern
            // when one is set.
            return java.text.MessageFormat.format(pattern,new Object[] { Report.strings.getString("FieldNameHeaderName") } );
        } else {
            return Report.strings.getString ("FieldNameHeaderName") /* NOI18N */;
        }
    }

}
