package com.selsaza.psnext.mail;

import java.io.File;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.nio.file.Files;

/**
 * A file attached to an e-mail. The file's content is read when the attachment is made, so it
 * travels with the attachment to the server.
 */
public class FileAttachment extends Attachment {

    public static final long serialVersionUID = -1777777777777733333L;

    /** The content of the file. */
    public byte[] data = new byte[0];

    public FileAttachment() {
        super();
    }

    public FileAttachment(File file) throws IOException {
        this.file = file;
        this.filePath = file.getPath();
        this.displayName = file.getName();
        this.data = Files.readAllBytes(file.toPath());
        this.size = data.length;
    }

    public byte[] getData() {
        return data;
    }

    @Override
    public long getSize() {
        return data.length;
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        super.writeExternal(out);
        out.writeInt(data.length);
        out.write(data);
    }

    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        super.readExternal(in);
        data = new byte[in.readInt()];
        in.readFully(data);
        size = data.length;
    }
}
