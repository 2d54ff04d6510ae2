/*
 * Builds an outgoing MIME message. The setters parse plain address strings into InternetAddress
 * objects and keep the attachment lists. setContent must come after setAttachments and
 * setInlineAttachments, because it reads both lists at that moment to pick the message structure.
 * With no attachments the body is the whole content. With inline entries it becomes a
 * multipart/related of the body and the images. With files, a multipart/mixed holds that body
 * followed by the file parts. A non-empty charset is applied to the subject, the body type and the
 * text of user-defined attachments.
 */
package com.selsaza.psnext.mail;

import java.util.List;
import java.io.File;
import java.io.UnsupportedEncodingException;

import javax.activation.DataHandler;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.util.ByteArrayDataSource;

/**
 * A MIME message built from plain addresses, a text or HTML body, file attachments and inline
 * images. Inline images (ImageAttachment) get the content id "IMAGEn" (n = 1-based position in
 * the list), which the HTML body refers to as "cid:IMAGEn".
 */
public class ExtMimeMessage extends MimeMessage {

    /**
     * An empty string means no charset: the subject and the body use JavaMail's defaults, and the
     * type gets no charset parameter.
     */
    private final String charset;
    private List attachments;
    private List inlineAttachments;

    public ExtMimeMessage(Session session, String charset) {
        super(session);
        // A null charset becomes an empty string, so the later length checks need no null test.
        this.charset = charset == null ? "" : charset;
    }

    public void setFrom(String address) throws MessagingException {
        // InternetAddress throws an AddressException, which is a MessagingException, for a
        // malformed address.
        setFrom(new InternetAddress(address));
    }

    public void setSender(String address) throws MessagingException {
        setSender(new InternetAddress(address));
    }

    public void setToRecipients(String[] addresses) throws MessagingException {
        // A null array reaches setRecipients as an empty array, through toAddresses.
        setRecipients(Message.RecipientType.TO, toAddresses(addresses));
    }

    public void setCcRecipients(String[] addresses) throws MessagingException {
        setRecipients(Message.RecipientType.CC, toAddresses(addresses));
    }

    public void setAttachments(List attachments) {
        this.attachments = attachments;
    }

    public void setInlineAttachments(List inlineAttachments) {
        this.inlineAttachments = inlineAttachments;
    }

    /**
     * Sets the subject and the body; emailType is the body's MIME type ("text/html" or
     * "text/plain"). The attachments set before are added as parts.
     */
    public void setContent(String subject, String message, String emailType) throws MessagingException {
        if (charset.length() > 0) {
            setSubject(subject, charset);
        } else {
            setSubject(subject);
        }
        // For example, emailType "text/html" with charset "UTF-8" gives "text/html;
        // charset=UTF-8". A null or empty emailType falls back to text/plain.
        String type = (emailType == null || emailType.length() == 0) ? "text/plain" : emailType;
        if (charset.length() > 0) {
            type += "; charset=" + charset;
        }
        boolean hasInline = inlineAttachments != null && !inlineAttachments.isEmpty();
        boolean hasFiles = attachments != null && !attachments.isEmpty();
        // With neither list filled, the body is set directly and no multipart is built.
        if (!hasInline && !hasFiles) {
            setContent(message, type);
            return;
        }

        MimeBodyPart textPart = new MimeBodyPart();
        textPart.setContent(message, type);

        // This is the part that goes first into the mixed multipart: the bare text part, or the
        // related multipart wrapped in a part when there are inline entries.
        MimeBodyPart bodyPart = textPart;
        MimeMultipart related = null;
        if (hasInline) {
            related = new MimeMultipart("related");
            related.addBodyPart(textPart);
            for (int i = 0; i < inlineAttachments.size(); i++) {
                Object o = inlineAttachments.get(i);
                if (o instanceof ImageAttachment) {
                    ImageAttachment image = (ImageAttachment) o;
                    MimeBodyPart imagePart = new MimeBodyPart();
                    imagePart.setDataHandler(new DataHandler(new ByteArrayDataSource(image.getData(), "image/png")));
                    // The number counts positions over the whole list, not only images: an image
                    // at index 2 is IMAGE3 even if earlier entries were plain attachments. The
                    // angle brackets are part of the Content-ID syntax.
                    imagePart.setContentID("<IMAGE" + (i + 1) + ">");
                    imagePart.setDisposition(Part.INLINE);
                    imagePart.setFileName("IMAGE" + (i + 1) + ".png");
                    related.addBodyPart(imagePart);
                } else if (o instanceof Attachment) {
                    // A non-image Attachment in the inline list is still added as an ordinary
                    // attachment part, inside the related multipart.
                    related.addBodyPart(attachmentPart((Attachment) o));
                }
            }
            bodyPart = new MimeBodyPart();
            bodyPart.setContent(related);
        }

        if (!hasFiles) {
            // Execution gets here only when hasInline is true, so related is set. The related
            // multipart becomes the message content itself.
            setContent(related);
            return;
        }
        MimeMultipart mixed = new MimeMultipart("mixed");
        mixed.addBodyPart(bodyPart);
        for (int i = 0; i < attachments.size(); i++) {
            Object o = attachments.get(i);
            // Entries that are not Attachments are skipped without notice.
            if (o instanceof Attachment) {
                mixed.addBodyPart(attachmentPart((Attachment) o));
            }
        }
        setContent(mixed);
    }

    /**
     * Picks the bytes and the MIME type by attachment class, checking FileAttachment first. An
     * Attachment of any other kind gets empty content and a type taken from its file path.
     */
    private MimeBodyPart attachmentPart(Attachment a) throws MessagingException {
        byte[] data;
        String mimeType;
        if (a instanceof FileAttachment) {
            data = ((FileAttachment) a).getData();
            mimeType = Attachment.getMimeType(a.getFilePath());
        } else if (a instanceof ImageAttachment) {
            data = ((ImageAttachment) a).getData();
            mimeType = "image/png";
        } else if (a instanceof UserDefinedAttachment) {
            UserDefinedAttachment u = (UserDefinedAttachment) a;
            String text = u.getContent() == null ? "" : u.getContent();
            try {
                // The text is encoded in the message charset when one is set. An unsupported
                // charset, like no charset at all, falls back to the platform default.
                data = charset.length() > 0 ? text.getBytes(charset) : text.getBytes();
            } catch (UnsupportedEncodingException e) {
                data = text.getBytes();
            }
            mimeType = u.getMimeType();
        } else {
            data = new byte[0];
            mimeType = Attachment.getMimeType(a.getFilePath());
        }
        // A missing type is sent as application/octet-stream.
        if (mimeType == null || mimeType.length() == 0) {
            mimeType = "application/octet-stream";
        }
        MimeBodyPart part = new MimeBodyPart();
        part.setDataHandler(new DataHandler(new ByteArrayDataSource(data, mimeType)));
        // The shown name is displayName when it is non-empty. Otherwise it is the last element of
        // filePath (e.g. "reports/plan.pdf" gives "plan.pdf"), and filePath must then be non-null.
        String name = a.displayName != null && a.displayName.length() > 0 ? a.displayName : new File(a.getFilePath()).getName();
        part.setFileName(name);
        part.setDisposition(Part.ATTACHMENT);
        return part;
    }

    /**
     * Each address is parsed in turn, so one malformed address fails the whole call.
     */
    private static InternetAddress[] toAddresses(String[] addresses) throws MessagingException {
        if (addresses == null) {
            return new InternetAddress[0];
        }
        InternetAddress[] result = new InternetAddress[addresses.length];
        for (int i = 0; i < addresses.length; i++) {
            result[i] = new InternetAddress(addresses[i]);
        }
        return result;
    }
}
