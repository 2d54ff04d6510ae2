/*
 * A styled document that holds post content either as styled text or as raw HTML markup, and
 * listens to its own edits to keep a modified flag. The mode follows the images list: loadImages
 * turns the styled text into markup with an ImageAttachment per icon, and releaseImages parses the
 * markup back and leaves HTML mode. Header keys found in the text live in headerKeys and are
 * parsed, resolved, substituted or dropped through Header helpers for a given sandbox and uid.
 * Copies, viewers and serialized forms carry images and headerKeys along with the text, which is
 * moved through ForumDocumentIOWrapper.
 */
package com.selsaza.psnext.framework;

import com.selsaza.psnext.collaboration.ExtForumPostDocument;
import com.selsaza.psnext.collaboration.ForumDocumentIOWrapper;
import com.selsaza.psnext.fieldengine.FieldIteratorProvider;
import com.selsaza.psnext.images.ExtImageIcon;
import com.selsaza.psnext.mail.ImageAttachment;
import com.selsaza.psnext.util.ErrorProcessing;
import com.selsaza.psnext.util.ExtJTextPane;
import com.selsaza.psnext.util.ItemReferencer;
import com.selsaza.psnext.util.Util;
import com.selsaza.psnext.util.Verify;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import javax.swing.JComponent;
import javax.swing.JTextPane;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.BadLocationException;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.html.HTMLDocument;

public class ConvertableStyledDocument extends ExtForumPostDocument implements
		Externalizable, DocumentListener, ItemReferencer
{
	public static final long serialVersionUID = 4127956421717721092L;

	// List of ImageAttachment objects.
	// If null, pane is in plain text mode
	// If non-null, pane is in HTML mode (may be empty list, but still pane in HTML mode)
	public List images = null;
	/**
	 * Header.Key objects taken from the text; null means no headers are applied, which
	 * removeHeaders sets and applyHeaders undoes by parsing the text again.
	 */
	public Collection headerKeys = null;

	/**
	 * Set by every insert, remove or attribute change seen by the listener callbacks below and
	 * cleared only by clearModified.
	 */
	public boolean modified = false;

	public ConvertableStyledDocument()
	{
		addDocumentListener(this);
	}

	public ConvertableStyledDocument(int length)
	{
		super(length);
		addDocumentListener(this);
	}

	/**
	 * The listener is added only after the copy, so the copied content leaves modified false; a
	 * given header collection is kept as the same object, and null becomes an empty set.
	 */
	public ConvertableStyledDocument(ExtForumPostDocument sd,
			Collection headerKeys)
	{
		copyInto(sd, 0);

		if (headerKeys != null)
			this.headerKeys = headerKeys;
		else
			this.headerKeys = new TreeSet();

		addDocumentListener(this);
	}

	public void clearModified()
	{
		modified = false;
	}

	public boolean isModified()
	{
		return modified;
	}

	@Override
	public void insertUpdate(DocumentEvent e)
	{
		modified = true;
	}

	@Override
	public void removeUpdate(DocumentEvent e)
	{
		modified = true;
	}

	@Override
	public void changedUpdate(DocumentEvent e)
	{
		modified = true;
	}

	public List getImages()
	{
		return images;
	}

	/**
	 * The list is copied, so later changes to the caller's list do not reach this document; this
	 * cannot leave HTML mode, which releaseImages does.
	 */
	public void setImages(List images)
	{
		this.images = new ArrayList(images);
	}

	@Override
	public boolean isHtml()
	{
		return (images != null);
	}

	@Override
	public String toString()
	{
		return toText(Util.getDefaultSandbox());
	}

	/**
	 * In HTML mode the text already is markup and newlines are stripped; with embed, each cid
	 * reference is swapped for inline PNG data, e.g. the image at index 0 replaces
	 * src="cid:IMAGE1" with a base64 data source plus its height and width.
	 */
	public String toHtml(boolean embed)
	{
		if (isHtml())
		{
			String htmlBody = getPlainText();
			htmlBody = htmlBody.replace("\n", "");
			if (embed && images != null && images.size() > 0)
			{
				StringBuffer sb = new StringBuffer(htmlBody);
				int idx0 = 0;
				int idx1 = 0;
				StringBuffer imgBuf = null;

				imgBuf = new StringBuffer();
				for (int i = 0; i < images.size(); ++i)
				{
					ImageAttachment ia = (ImageAttachment) images.get(i);
					ExtImageIcon ii = ia.getIcon();
					// References are numbered from 1, so list index i matches cid:IMAGEi+1.
					String ref = "src=\"cid:IMAGE" + (i + 1) + "\"";
					idx0 = sb.indexOf(ref);
					if (idx0 > 0)
					{
						imgBuf.delete(0, imgBuf.length());
						String s = javax.xml.bind.DatatypeConverter
								.printBase64Binary(ii.toPngBytes());
						imgBuf.append(" src=\"data:image/png;base64," + s
								+ "\"");
						imgBuf.append(" height=" + ii.getIconHeight());
						imgBuf.append(" width=" + ii.getIconWidth());
						int offset = 0;
						do
						{
							// The next search starts just past where the old reference began,
							// inside the inserted data, which holds no quote characters and so
							// cannot match again; every occurrence of this reference is replaced.
							offset = idx0 + ref.length();
							sb.replace(idx0, idx0 + ref.length(),
									imgBuf.toString());
							idx0 = sb.indexOf(ref, offset);
						} while (idx0 > 0);
					}
				}
				htmlBody = sb.toString();
			}
			return htmlBody;
		} else
		{
			// Styled text mode hands off to the inherited toHtml with null sandbox and lists.
			return toHtml(null, null, null, false, false, false, embed);
		}
	}

	/**
	 * An empty document yields ""; in HTML mode the markup is returned, otherwise the inherited
	 * toHtml result, with the icon and position lists it fills thrown away.
	 */
	public String toText(Sandbox sb)
	{
		ArrayList icons = new ArrayList();
		ArrayList positions = new ArrayList();
		String text = "";
		if (getLength() > 0)
		{
			if (isHtml())
				text = getPlainText();
			else
				text = toHtml(sb, icons, positions, false, false);
		}
		return text;
	}

	/**
	 * In HTML mode the text goes in raw at the start; otherwise it is parsed as HTML with the
	 * attachments. Headers are then parsed again with reset for newUid.
	 */
	public void insertContent(String text, int newUid, List att)
	{
		if (isHtml())
		{
			try
			{
				insertString(0, text, null);
			} catch (BadLocationException e)
			{
			}
		} else
		{
			parseHtml(text, att);
		}

		refreshHeaders(Util.getDefaultSandbox(), newUid, true);
	}

	/**
	 * The current images are passed to parseHtml before being cleared, so the order of these two
	 * lines cannot be swapped.
	 */
	public void releaseImages()
	{
		parseHtml(images);
		images = null;
	}

	/**
	 * images is set to an empty list before conversion, so the document counts as HTML from here
	 * even if setHtml then fails.
	 */
	public boolean loadImages(Sandbox sb)
	{
		List icons = new ArrayList();
		List positions = new ArrayList();
		String newHtml;

		// Create Images list from icons and positions
		images = new ArrayList();

		// toHtml fills icons and positions in step, so index i of each list describes the same
		// image.
		newHtml = toHtml(sb, icons, positions, false, false);
		for (int i = 0; i < icons.size(); ++i)
		{
			ExtImageIcon icon = (ExtImageIcon) icons.get(i);
			int position = ((Integer) positions.get(i)).intValue();

			images.add(new ImageAttachment(icon, position));
		}

		// Display HTML
		return setHtml(newHtml);
	}

	/**
	 * Every paragraph is set to left alignment, then the whole text is replaced by the markup as
	 * literal characters; a failure is reported and returns false.
	 */
	public boolean setHtml(String newHtml)
	{
		try
		{
			SimpleAttributeSet simpleAttributeSet = new SimpleAttributeSet();
			StyleConstants.setAlignment(simpleAttributeSet,
					StyleConstants.ALIGN_LEFT);
			setParagraphAttributes(0, getLength(), simpleAttributeSet, false);

			replace(0, getLength(), newHtml, simpleAttributeSet);

			return true;
		} catch (BadLocationException ex)
		{
			ErrorProcessing.reportError(ex, "Text could not be replaced. Change to raw HTML not successful.");
			return false;
		}
	}

	public void refreshHeaders(Sandbox sb, int uid, boolean reset)
	{
		// Old keys are discarded so only keys found in the current text remain.
		headerKeys = new TreeSet();
		Header.parseDocumentText(sb, this, headerKeys, reset,
				Header.buildParseList(sb, uid, false), true);
	}

	public void resetHeaders(Sandbox sb, boolean forTask)
	{
		headerKeys = new TreeSet();
		Header.parseDefaultDocument(sb, this, headerKeys, false, forTask);
	}

	/**
	 * With no keys, they are parsed from the text; with keys, each is resolved against the sandbox
	 * and the set is purged. If any remain, their values are substituted into the text and the
	 * text is parsed again with reset.
	 */
	public void applyHeaders(Sandbox sb, int uid)
	{
		if (headerKeys == null)
		{
			headerKeys = new TreeSet();
			Header.parseDocumentText(sb, this, headerKeys, false,
					Header.buildParseList(sb, uid, false), true);
		} else
		{
			for (Iterator iter = headerKeys.iterator(); iter.hasNext();)
			{
				((Header.Key) iter.next()).resolveField(sb);
			}

			Header.purgeKeys(headerKeys);
		}

		if (headerKeys.size() > 0)
		{
			Header.substituteDocumentKeys(sb, this, headerKeys,
					Header.buildParseList(sb, uid, false), true);
			Header.parseDocumentText(sb, this, headerKeys, true, Header
					.buildParseList(sb, uid, false), true);
		}
	}

	/**
	 * Nothing happens when no headers are applied; afterwards headerKeys is null, so a later
	 * applyHeaders parses the text anew.
	 */
	public void removeHeaders(Sandbox sb, int uid)
	{
		if (headerKeys != null)
		{
			for (Iterator iter = headerKeys.iterator(); iter.hasNext();)
			{
				((Header.Key) iter.next()).resolveField(sb);
			}
			Header.substituteDocumentKeys(sb, this, headerKeys, Header
					.buildParseList(sb, uid, false), false);
			headerKeys = null;
		}
	}

	/**
	 * Headers are reapplied only when purgeKeys reports true.
	 */
	public void updateHeaders(Sandbox sb, int uid)
	{
		if (headerKeys != null)
		{
			for (Iterator iter = headerKeys.iterator(); iter.hasNext();)
			{
				((Header.Key) iter.next()).resolveField(sb);
			}

			if (Header.purgeKeys(headerKeys))
				applyHeaders(sb, uid);
		}
	}

	@Override
	public boolean referencesItem(Object itemKey)
	{
		if (headerKeys != null)
		{
			for (Iterator iter = headerKeys.iterator(); iter.hasNext();)
			{
				if (((Header.Key) iter.next()).referencesItem(itemKey))
				{
					return true;
				}
			}
		}

		return false;
	}

	/**
	 * Keys without a reference are skipped; affected items are added to toUpdate.
	 */
	public void propagateHeaders(Sandbox sb, int uid, Set toUpdate)
	{
		if (headerKeys != null)
		{
			for (Iterator iter = headerKeys.iterator(); iter.hasNext();)
			{
				Header.Key key = (Header.Key) iter.next();
				if (key.reference != null)
					key.reference.collectAffected(uid, toUpdate);
			}
		}
	}

	/**
	 * With a sandbox the pane gets a substituted document from Header; without one it gets this
	 * document, so edits in the pane change it directly.
	 */
	public void bindPane(FieldIteratorProvider fip,
			Header.HeaderDataProvider hdp, JTextPane doc)
	{
		ExtForumPostDocument output = null;
		if (fip != null && fip.getSandbox() != null)
		{
			output = Header.substituteDocument(fip.getSandbox(), this, headerKeys, hdp);
		} else
		{
			output = this; // as-is
		}

		doc.setDocument(output);
	}

	public JComponent createViewer(FieldIteratorProvider fip,
			Header.HeaderDataProvider hdp, int uid)
	{
		ExtJTextPane viewer = new ExtJTextPane();
		viewer.setOpaque(false);
		ExtForumPostDocument output = null;

		if (fip != null && fip.getSandbox() != null)
		{
			if (fip.getSandbox().scope == 256L
					&& fip.getCurrent(uid) == null)
			{
				// No current item in this sandbox scope: show a copy without headers
				output = createDocument();
				((ConvertableStyledDocument) output).removeHeaders(
						fip.getSandbox(), uid);
			}

			if (output == null)
				output = Header.substituteDocument(fip.getSandbox(), this,
						headerKeys, hdp);
		} else
		{
			output = this; // as-is
		}

		// Markup is rendered by inserting it into the viewer's HTMLDocument; insertion errors are
		// ignored and leave the viewer without that content.
		if (isHtml())
		{
			viewer.setEditorKit(ExtJTextPane.htmlEditorKit);
			HTMLDocument viewerDoc = (HTMLDocument) viewer.getDocument();
			try
			{
				ExtJTextPane.htmlEditorKit.insertHTML(viewerDoc, 0, output
						.getPlainText(), 0, 0, null);
			} catch (BadLocationException e)
			{
			} catch (IOException e)
			{
			}
		} else
		{
			viewer.setDocument(output);
		}

		return viewer;
	}

	/**
	 * The copy fires document events on the new document, so its modified flag is cleared before
	 * it is returned.
	 */
	@Override
	public ExtForumPostDocument createDocument()
	{
		int length = getLength();
		ConvertableStyledDocument output = new ConvertableStyledDocument(length);

		copyInto(output);
		output.clearModified();

		return output;
	}

	/**
	 * The target's text, images and headers are cleared first; the lists are copied as new
	 * collections holding the same element objects.
	 */
	public void copyInto(ConvertableStyledDocument target)
	{
		try
		{
			target.remove(0, target.getLength());
			target.images = null;
			target.headerKeys = null;
		} catch (BadLocationException e)
		{
		}

		if (images != null)
			target.images = new ArrayList(images);

		if (headerKeys != null)
			target.headerKeys = new TreeSet(headerKeys);

		// do the copying
		ForumDocumentIOWrapper.copyInto(this, target);
	}

	/**
	 * Content, then headerKeys, then images: readExternal reads in the same order.
	 */
	@Override
	public void writeExternal(ObjectOutput out) throws IOException
	{
		ForumDocumentIOWrapper output = new ForumDocumentIOWrapper(this);
		output.writeExternal(out);
		out.writeObject(headerKeys);
		out.writeObject(images);
	}

	// Same functionality as writeExternal(), but naming offered for consistency
	public void writeContent(ObjectOutput out) throws IOException
	{
		writeExternal(out);
	}

	/**
	 * After reading, a leading space is inserted when icons exist with no <font> tag, or when the
	 * first <img> comes before the first <font>, e.g. "<img ...><font>"; errors in this check are
	 * reported, not thrown.
	 */
	@Override
	public void readExternal(ObjectInput in) throws IOException,
			ClassNotFoundException
	{
		ForumDocumentIOWrapper input;
		input = new ForumDocumentIOWrapper(this);
		input.readExternal(in);
		headerKeys = (Collection) in.readObject();
		images = (List) in.readObject();
		try
		{
			List icons = getIcons();
			String html = getHtml();
			if ((icons.size() > 0 && !html.contains("<font")) || (html
					.contains("<font") && html.contains("<img")
					&& html.indexOf("<font") > html.indexOf("<img")))
				insertString(0, " ", null);
		} catch (Exception e)
		{
			Verify.reportException(e);
		}
	}

	// Same functionality as readExternal(), but naming offered for consistency
	public void readContent(ObjectInput in) throws IOException,
			ClassNotFoundException
	{
		readExternal(in);
	}
}
