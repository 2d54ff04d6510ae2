package com.selsaza.psnext.mail;

import com.selsaza.psnext.images.ExtImageIcon;

import java.awt.Image;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import javax.imageio.ImageIO;

/**
 * An image placed in the body of an HTML e-mail. It is sent as an inline part whose content id
 * is "IMAGE" + its 1-based number, which the HTML refers to as "cid:IMAGEn".
 */
public class ImageAttachment extends Attachment {

    public static final long serialVersionUID = -1777777777777744444L;

    /** The image itself. */
    public transient ExtImageIcon icon = null;

    /** The image's tag id (its content id; 0 = none given, e.g. 60/61 for the issue icons). */
    public int cid = 0;

    /** The 1-based number of the image in the message ("IMAGE1", "IMAGE2", ...). */
    public int imageNumber = 0;

    public ImageAttachment() {
        super();
    }

    public ImageAttachment(ExtImageIcon icon, int cid) {
        this.icon = icon;
        this.cid = cid;
        if (icon != null && icon.getDescription() != null) {
            this.filePath = icon.getFileName();
        }
        if (this.filePath == null || this.filePath.length() == 0) {
            this.filePath = "image.png";
        }
        this.displayName = this.filePath;
    }

    /** The image's tag id, as given when it was made (0 = none). */
    public int getTagId() {
        return cid;
    }

    public ExtImageIcon getIcon() {
        return icon;
    }

    public Image getImage() {
        return icon == null ? null : icon.getImage();
    }

    /** The name the message uses for this image, e.g. "IMAGE2". */
    public String getName() {
        return "IMAGE" + imageNumber;
    }

    /** The image as PNG bytes (as it is sent). */
    public byte[] getData() {
        return icon == null ? new byte[0] : icon.toPngBytes();
    }

    @Override
    public long getSize() {
        return getData().length;
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        super.writeExternal(out);
        out.writeInt(cid);
        out.writeInt(imageNumber);
        byte[] data = getData();
        out.writeInt(data.length);
        out.write(data);
    }

    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        super.readExternal(in);
        cid = in.readInt();
        imageNumber = in.readInt();
        byte[] data = new byte[in.readInt()];
        in.readFully(data);
        icon = null;
        if (data.length > 0) {
            Image image = ImageIO.read(new ByteArrayInputStream(data));
            if (image != null) {
                icon = new ExtImageIcon(image);
                icon.setDescription(filePath);
            }
        }
    }
}
