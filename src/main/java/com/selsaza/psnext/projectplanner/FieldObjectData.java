/*
 * Wraps any Java object as field data. getText always returns the same bundle text, under the key
 * typestring, whatever the value. format2 shows the value's toString and gives an empty string for
 * a null value or a null toString. Copies made by the copy constructor or clone refer to the same
 * wrapped object.
 */
package com.selsaza.psnext.projectplanner;

import com.selsaza.psnext.fieldengine.FieldData;
import com.selsaza.psnext.fieldengine.FieldFormat;
import com.selsaza.psnext.fieldengine.FieldSandbox;
import com.selsaza.psnext.util.ExtResourceBundle;

import java.util.ResourceBundle;

// Field data that wraps an arbitrary object.
public class FieldObjectData extends FieldData {
    public static ResourceBundle resourceBundle = ExtResourceBundle.getBundle("projectplanner.FieldObjectData");

    public static final long serialVersionUID = -1626625751394697128L;

    private Object value;

    public FieldObjectData() {
        // No sandbox and no value, so format2 returns an empty string until setValue is called.
        value = null;
    }

    public FieldObjectData(FieldSandbox s, Object value) {
        super(s);
        this.value = value;
    }

    public FieldObjectData(FieldObjectData data) {
        super(data);
        // The reference is copied, so the original and the copy share one wrapped object.
        this.value = data.value;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    public String getText() {
        // The same text is returned for every value, so the text does not tell two values apart.
        return resourceBundle.getString("typestring");
    }

    public Object clone() {
        return new FieldObjectData(this);
    }

    public String format2(FieldFormat ff) {
        String text = null;

        if (value != null) {
            text = value.toString();
        }
        // Covers both a null value and an object whose toString returns null.
        if (text == null)
            text = "";
        return text;
    }
}
