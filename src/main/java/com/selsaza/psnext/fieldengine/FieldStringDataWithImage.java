/*
 * Adds an optional Swing Icon to string data and carries it through copying, cloning and
 * externalization. Its stream form is a version int, then the parent's full form, then the icon
 * object.
 */
package com.selsaza.psnext.fieldengine;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import javax.swing.Icon;

public class FieldStringDataWithImage extends  FieldStringData {    
    public static final long serialVersionUID = -640013458707285426L;

    private Icon icon = null;

    
    public FieldStringDataWithImage() {
        
    }

    public FieldStringDataWithImage(FieldSandbox fieldSandbox) {
        // Null text becomes the empty string in the parent constructor, and the icon starts as
        // null.
        this(fieldSandbox,null, null);
    }
    public FieldStringDataWithImage(FieldStringDataWithImage fieldStringDataWithImage) {
        super(fieldStringDataWithImage);
        this.icon = fieldStringDataWithImage.icon;   
    }
    
    /**
     * Converting plain string data gives an object with no icon.
     */
    public FieldStringDataWithImage(FieldStringData d) {
        super(d);
        this.icon = null;
    }
    public  Icon getIcon() {
        return icon;
    }
    
    public  void setIcon(Icon value) {
        icon = value;
    }

    public FieldStringDataWithImage(FieldSandbox thisSandbox, String localStringData, Icon icon) {
        super(thisSandbox, localStringData);
        this.icon = icon;
    }

    @Override
    public Object clone() {
        return new FieldStringDataWithImage(this);
    }

    @Override
    public int getTypeId() {
        return 25;
    }

    // Add/Implement for Externalizable
    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        // The icon must be serializable, or writeObject throws NotSerializableException.
        out.writeInt(0); // version
        super.writeExternal(out);
        out.writeObject(icon);
    }

    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException  {
        in.readInt(); // version
        super.readExternal(in);
        icon = (Icon) in.readObject();
    }

    @Override
    public void readExtra(ObjectInput in) throws IOException, ClassNotFoundException {
        // The parent reads its text fields first and the icon follows.
        super.readExtra(in);
        icon = (Icon) in.readObject();
    }
}
