/*
 * Extends CustomEmail's external form by wrapping it: its own format version comes first, then the
 * full CustomEmail stream, then name, position and internalId again. On reading, these trailing
 * values overwrite what the parent stream set; a version below 1 reads the name as a plain String,
 * and a version below 2 has no trailing internalId.
 */
package com.selsaza.psnext.framework;

import com.selsaza.psnext.util.LocalizableString;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class CustomEmailNamedItem extends CustomEmail implements Externalizable {
    public static final long serialVersionUID = 1;

    public CustomEmailNamedItem() {
    }

    @Override // com.selsaza.psnext.framework.CustomEmail
    public void writeExternal(ObjectOutput out) throws IOException {
        out.writeInt(2);
        super.writeExternal(out);
        out.writeObject(this.name);
        out.writeInt(this.position);
        out.writeLong(this.internalId);
    }

    @Override // com.selsaza.psnext.framework.CustomEmail
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        int version = in.readInt();
        super.readExternal(in);
        if (version > 0) {
            this.name = (LocalizableString) in.readObject();
        } else {
            this.name = new LocalizableString((String) in.readObject());
        }
        this.position = in.readInt();
        if (version >= 2) {
            this.internalId = in.readLong();
        }
    }
}
