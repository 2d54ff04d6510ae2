package com.selsaza.psnext.collaboration;

import com.selsaza.psnext.images.ExtImageIcon;
import com.selsaza.psnext.images.ImageUtil;
import com.selsaza.psnext.util.ErrorProcessing;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import javax.swing.Icon;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.Element;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.rtf.RTFEditorKit;

/** This class provides the disk serialization support for a
 * <CODE>ForumPostDocument</CODE>.  The RTF format is used for the document serialization.
 *
 * <p>This class also provides operations for converting and copying documents.
 *
 */
public class ForumDocumentIOWrapper implements Externalizable {
	public static final long serialVersionUID = -7883581495103720959L;

	public static final RTFEditorKit RTF_KIT = new RTFEditorKit();

	/** The document that this wrapper wraps.
	 */
	private ExtForumPostDocument document;

	/**Creates a new wrapper for a document.
	 * @param document The document to wrap
	 */
	public ForumDocumentIOWrapper(ExtForumPostDocument document) {
		this.document = document;
	}

	/**Creates a new wrapper without a document, used when deserializing;
	 * the document is created when read.
	 */
	public ForumDocumentIOWrapper() {
	}

	public ExtForumPostDocument getDocument() {
		return document;
	}

	// --------- Externalizable ---------

	/**
	 * Overrides write external to write the contents of the document as RTF.
	 */
	public void writeExternal(ObjectOutput out) throws IOException {
		// The RTF is rendered into memory first; if the RTF write throws, the error is swallowed
		// and whatever bytes were produced, possibly none, are still written.
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		try {
			RTF_KIT.write(bos, document, 0, 0);
		} catch (Throwable e) {
		}
		bos.close();

		//first write version level
		out.writeObject(new Integer(2));

		// now write document length
		out.writeInt(document.getLength());
		out.writeObject(bos.toByteArray());
		writeElementIcons(document.getDefaultRootElement(), out);
		out.writeInt(-1);

		writeParagraphAlignments(document, out);
		out.writeInt(-2);
	}

	/**
	 * Overrides readExternal to read the contents of the document as RTF.
	 */
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		// The first object is checked to see whether it is a version Integer; if it is not, it is
		// taken as the raw RTF bytes with no version and no length.
		int v = 0;
		int length = 0;
		if (document == null) {
			document = new ExtForumPostDocument();
		}
		Object bytes = in.readObject();
		if (bytes instanceof Integer) {
			v = ((Integer) bytes).intValue();
			length = in.readInt();
			bytes = in.readObject();
		}
		ByteArrayInputStream bis = new ByteArrayInputStream((byte[]) bytes);
		try {
			RTF_KIT.read(bis, document, 0);
			int insertLength = document.getLength();
			// With no stored length, trailing newlines are stripped instead. For example, text
			// "ab\n\n" has 4 characters, so 2 are removed and length becomes 2.
			if (v < 1) {
				length = insertLength;
				insertLength = 0;
				while (length > 0) {
					if (document.getText(length - 1, 1).equals("\n")) {
						length--;
						insertLength++;
					} else
						break;
				}
			} else {
				// With a stored length, everything past it is removed. For example, a stored 10
				// against 11 imported characters removes 1 character at offset 10.
				insertLength = document.getLength() - length;
			}
			if (insertLength > 0)
				document.remove(length, insertLength);
		} catch (Throwable t) {
			ErrorProcessing.reportWithContext(t, "Error in reading RTF data for ForumDocumentIOWrapper");
		}
		// Icon records are read even when the RTF import failed, because the stream must be
		// consumed up to the -1 sentinel.
		int start = in.readInt();
		while (start != -1) {
			int end;
			SimpleAttributeSet attrs = new SimpleAttributeSet();

			end = in.readInt();
			ExtImageIcon thisIcon = ExtImageIcon.wrap(ImageUtil.readIcon(in));

			try {
				StyleConstants.setIcon(attrs, thisIcon);
				// The icon's span is replaced by a single space that carries the icon attribute,
				// so the resulting offsets depend on earlier replacements.
				document.replace(start, end - start, " ", attrs);
			} catch (Throwable t1) {
			}
			start = in.readInt();
		}
		// Only version 2 and later streams hold alignment records ending in -2.
		if (v >= 2) {
			start = in.readInt();
			while (start != -2) {
				int end = 0, alignment = 0;
				SimpleAttributeSet pAttrs = new SimpleAttributeSet();
				end = in.readInt();
				alignment = in.readInt();

				pAttrs = new SimpleAttributeSet();
				StyleConstants.setAlignment(pAttrs, alignment);

				document.setParagraphAttributes(start, end - start, pAttrs, false);
				start = in.readInt();
			}
		}
	}

	/**
	 * Walks the element tree depth-first and writes start, end and icon for every leaf that
	 * carries an icon.
	 */
	public void writeElementIcons(Element root, ObjectOutput out) throws IOException {
		if (root.isLeaf()) {
			AttributeSet attrs = root.getAttributes();
			Icon thisIcon = StyleConstants.getIcon(attrs);
			if (thisIcon != null) {
				int start = root.getStartOffset();
				int end = root.getEndOffset();
				out.writeInt(start);
				out.writeInt(end);
				ImageUtil.writeIcon(thisIcon, out);
			}
		}

		int count = root.getElementCount();
		for (int i = 0; i < count; i++)
			writeElementIcons(root.getElement(i), out);
	}

	public void writeParagraphAlignments(ExtForumPostDocument textComponentDocument, ObjectOutput out) throws IOException {
		// A paragraph is written unless it is left aligned (0) and follows a left aligned paragraph
		Element root = textComponentDocument.getDefaultRootElement();

		int last = 0;
		for (int i = 0; i < (root.getElementCount()); i++) {
			Element childElement = root.getElement(i);
			int start = childElement.getStartOffset();
			int end = childElement.getEndOffset();

			AttributeSet paraAttrs = childElement.getAttributes();
			int alignment = StyleConstants.getAlignment(paraAttrs);

			// Because of the "||", this condition is true for every nonzero alignment and for any
			// change of alignment, so only runs of left-aligned paragraphs after the first one are
			// skipped.
			if (alignment != 0 || alignment != last) {
				out.writeInt(start);
				out.writeInt(end);
				out.writeInt(alignment);
			}
			last = alignment;
		}
	}

	/**Constructs an ExtForumPostDocument from the given ancestor class for ForumPostDocument.
	 * This will read the content from the given ancestor document as RTF text, and use that
	 * contents as the base for the new document.
	 * @param d The original document to conver to an ExtForumPostDocument
	 * @return The new ExtForumPostDocument instance
	 */
	public static ExtForumPostDocument convertDocument(ForumPostDocument d) {		
		return convertDocumentFromRtf(d, toRtfBytes((Document) d));
	}
	
	/**
	 * Constructs an ExtForumPostDocument from the given ancestor class for ForumPostDocument, based on given rtf.
	 * The document is supplied to provide information such as the root element, but the text is read from the given RTF instead. 
	 * @param d The source document for the formatted text
	 * @param rtf RTF formatted text to import into a new document
	 * @return The new ExtForumPostDocument instance
	 */
	public static ExtForumPostDocument convertDocumentFromRtf(ForumPostDocument d, byte[] rtf) {
		// The source length is used to trim the extra text added by the RTF import, the same way
		// as in readExternal.
		int len = d.getLength();
		ExtForumPostDocument result = new ExtForumPostDocument(len);
		try {
			ByteArrayInputStream bis = new ByteArrayInputStream(rtf);
			RTF_KIT.read(bis, result, 0);
			int extra = result.getLength() - len;
			if (extra > 0) {
				result.remove(len, extra);
			}
			copyIcons(d.getDefaultRootElement(), result);
			copyAlignments(d.getDefaultRootElement(), result);
		} catch (IOException | BadLocationException e) {}
		return  result;
	}
	
	/**
	 * Constructs an ExtForumPostDocument from the given ExtForumPostDocument
	 * This will read the content from the given document as RTF text, and use that contents as the base for the new document.
	 * @param d The original document to copy
	 * @return The new ExtForumPostDocument instance
	 */
	public static ExtForumPostDocument copyDocument(ExtForumPostDocument d) {
		return rebuildDocument(d, toRtfBytes((Document) d));
	}
	
	/**
	 * Imports the contents of the ExtForumPostDocument into another ExtForumPostDocument, and returns that new document.
	 * @param src The source document that must be used to create the new document
	 * @param target The target document that must be used to import content
	 * @return The target document, where content has been set.
	 */
	public static ExtForumPostDocument copyInto(ExtForumPostDocument src, ExtForumPostDocument target) {
		// The RTF is inserted at offset 0 of target; any existing content of target is not
		// removed.
		int len = src.getLength();
		try {
			byte[] rtf = toRtfBytes(src);
			ByteArrayInputStream bis = new ByteArrayInputStream(rtf);
			RTF_KIT.read(bis, target, 0);
			int extra = target.getLength() - len;
			if (extra > 0) {
				target.remove(len, extra);
			}
			copyIcons(src.getDefaultRootElement(), target);
			copyAlignments(src.getDefaultRootElement(), target);
		} catch (IOException | BadLocationException e) {
		}
		return target;
	}

	/**
	 * Construct a new ExtForumPostDocument from the given RTF bytes.
	 * The given document supplies the length, icons and alignments of the new document.
	 * @param d The original document to conver to an ExtForumPostDocument
	 * @param rtf The rtf bytes to import into the new document
	 * @return The new ExtForumPostDocument instance
	 */
	public static ExtForumPostDocument rebuildDocument(ExtForumPostDocument d, byte[] rtf) {
		int len = d.getLength();
		ExtForumPostDocument result = new ExtForumPostDocument(len);
		try {
			ByteArrayInputStream bis = new ByteArrayInputStream(rtf);
			RTF_KIT.read(bis, result, 0);
			int extra = result.getLength() - len;
			if (extra > 0) {
				result.remove(len, extra);
			}
			copyIcons(d.getDefaultRootElement(), result);
			copyAlignments(d.getDefaultRootElement(), result);
		} catch (IOException | BadLocationException e) {
		}
		return  result;
	}

	/**
	 * Returns RTF bytes for the given document
	 */
	public static byte[] toRtfBytes(Document doc) {
		// Any failure is swallowed, and the bytes written so far, possibly an empty array, are
		// returned.
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		try {
			RTF_KIT.write(bos, doc, 0, 0);
			bos.close();
		} catch (Throwable e) {
		}
		return bos.toByteArray();
	}

	/**
	 * Puts the icons from the old document into the new document.
	 */
	private static void copyIcons(Element root, ExtForumPostDocument d) throws IOException {
		if (root.isLeaf()) {
			AttributeSet attrs = root.getAttributes();
			Icon thisIcon = StyleConstants.getIcon(attrs);
			//if there is an image here,
			if (thisIcon != null) {
				int start = root.getStartOffset();
				int end = root.getEndOffset();
				SimpleAttributeSet iconAttrs = new SimpleAttributeSet();
				StyleConstants.setIcon(iconAttrs, thisIcon);
				try {
					d.replace(start, end - start, " ", iconAttrs);
				} catch (BadLocationException e1) {
				}
			}
		}

		int childCount = root.getElementCount();
		for (int i = 0; i < childCount; i++)
			copyIcons(root.getElement(i), d);
	}

	/**
	 * Puts the alignment from the orginal document to the new document.
	 */
	private static void copyAlignments(Element root, ExtForumPostDocument d) throws IOException {
		// Every top-level paragraph's alignment is copied using the source offsets, so the target
		// must have matching paragraph offsets.
		for (int i = 0; i < (root.getElementCount()); i++) {
			Element childElement = root.getElement(i);

			int start = childElement.getStartOffset();
			int end = childElement.getEndOffset();

			AttributeSet paraAttrs = childElement.getAttributes();
			int alignment = StyleConstants.getAlignment(paraAttrs);

			SimpleAttributeSet pAttrs = new SimpleAttributeSet();
			StyleConstants.setAlignment(pAttrs, alignment);
			d.setParagraphAttributes(start, end - start, pAttrs, false);
		}
	}
}
