package com.selsaza.psnext.collaboration;

import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.images.ExtImageIcon;
import com.selsaza.psnext.mail.ImageAttachment;
import com.selsaza.psnext.util.ErrorProcessing;
import com.selsaza.psnext.util.ExtMinimalHTMLWriter;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.Log;
import com.selsaza.psnext.util.Util;
import com.selsaza.psnext.util.Verify;

import java.awt.Color;
import java.io.ByteArrayInputStream;
import java.io.CharArrayWriter;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.ResourceBundle;
import java.util.StringTokenizer;

import javax.swing.Icon;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.Element;
import javax.swing.text.ElementIterator;
import javax.swing.text.GapContent;
import javax.swing.text.MutableAttributeSet;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyleContext;
import javax.swing.text.StyledDocument;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLDocument;
import javax.swing.text.html.HTMLEditorKit;
import javax.swing.text.html.MinimalHTMLWriter;
import javax.swing.text.html.StyleSheet;
import javax.swing.text.html.parser.ParserDelegator;
import javax.xml.bind.DatatypeConverter;

/**
 * Java StyledDocument used by forum posts.
 */

public class ExtForumPostDocument extends DefaultStyledDocument {

	public static final long serialVersionUID = -1888777777137677771L;

	public static final Log log = Log.getLoggerFor(ExtForumPostDocument.class);

	/** Bundle used for text substitution */
	public static ResourceBundle headerBundle = ExtResourceBundle.forBaseName("framework.Header");

	/**
	 * Create a new document with a default initial length of 512.
	 */
	public ExtForumPostDocument() {
		this(512);
	}

	/**
	 * Create a new document with the given initial length
	 * 
	 * @param len
	 *            Initial length of document
	 */

	public ExtForumPostDocument(int len) {
		super(new GapContent(len), new StyleContext());
	}


	/**
	 * @return A copy of the ExtForumPostDocument with all of its styles, etc.
	 */

	public ExtForumPostDocument createDocument() {
		return ForumDocumentIOWrapper.copyDocument(this);
	}

	/**
	 * @param title
	 *            String title to be inserted
	 * @return Document containing the document with the given title inserted indented 20 points and in blue
	 */

	public ExtForumPostDocument createWithTitle(String title) {
		try {
			ExtForumPostDocument quotedDoc = createDocument();
			// The three specs put the title line in its own paragraph ahead of the copied text:
			// content, close that paragraph, then open the one the old text continues in.
			DefaultStyledDocument.ElementSpec[] parsedAsc = new DefaultStyledDocument.ElementSpec[3];
			parsedAsc[0] = new DefaultStyledDocument.ElementSpec(null, ElementSpec.ContentType, ("-----[" + title + "]-----\n").toCharArray(), 0,
					13 + title.length());
			parsedAsc[1] = new DefaultStyledDocument.ElementSpec(null, ElementSpec.EndTagType);
			parsedAsc[2] = new DefaultStyledDocument.ElementSpec(null, ElementSpec.StartTagType);
			quotedDoc.insert(0, parsedAsc);
			Element textElem = quotedDoc.getParagraphElement(0);
			int start = 0;
			int end = quotedDoc.getLength();
			Element currElem = textElem;
			SimpleAttributeSet sas = new SimpleAttributeSet();
			sas.addAttribute(StyleConstants.Foreground, Color.BLUE);
			SimpleAttributeSet paraStyle = new SimpleAttributeSet();
			paraStyle.addAttribute(StyleConstants.LeftIndent, new Float(20f));
			// Runs over every character of the copy and makes it blue. Each paragraph gets 20
			// points added to its own left indent, so a paragraph already at 20 ends at 40.
			for (int i = start; i < end; i++) {
				Element elem = quotedDoc.getParagraphElement(i);
				quotedDoc.setCharacterAttributes(i, 1, sas, false);
				// Paragraph attributes are set only when a new paragraph element is reached, so
				// each paragraph is indented once and not once per character.
				if (elem != currElem) {
					Float lIndent = (Float) elem.getAttributes().getAttribute(StyleConstants.LeftIndent);
					// A paragraph with no left indent counts as 0, so it ends up at 20.
					if (lIndent == null) {
						lIndent = new Float(0f);
					}
					lIndent = new Float(lIndent.floatValue() + 20.0);
					paraStyle.removeAttribute(StyleConstants.LeftIndent);
					paraStyle.addAttribute(StyleConstants.LeftIndent, lIndent);
					currElem = elem;
					quotedDoc.setParagraphAttributes(i, 1, paraStyle, false);
				}
			}

			// These specs close the quoted block and add one empty trailing paragraph after it.
			// That paragraph is reset to no indent and black text, so whatever is typed after the
			// quote is not styled like it.
			parsedAsc[0] = new DefaultStyledDocument.ElementSpec(null, ElementSpec.EndTagType);
			parsedAsc[1] = new DefaultStyledDocument.ElementSpec(null, ElementSpec.StartTagType);
			parsedAsc[2] = new DefaultStyledDocument.ElementSpec(null, ElementSpec.ContentType, "\n".toCharArray(), 0, 1);
			quotedDoc.insert(end, parsedAsc);
			SimpleAttributeSet sas1 = new SimpleAttributeSet();
			int quoteend = quotedDoc.getLength();

			sas1.addAttribute(StyleConstants.LeftIndent, new Float(0f));
			sas1.addAttribute(StyleConstants.Foreground, Color.BLACK);
			quotedDoc.setParagraphAttributes(quoteend, 1, sas1, false);

			return quotedDoc;

		} catch (Throwable t) {
			ErrorProcessing.report(t);
			return createDocument();
		}
	}

	/**
	 * @return String The plain text from the document, without any HTML markup.
	 * {@link #isHtml()}
	 */

	public String getPlainText() {
		String theText = null;
		try {
			theText = getText(0, getLength());
		} catch (BadLocationException e) {
			ErrorProcessing.report(e);
		}
		return theText;
	}

	/**
	 * @return True if the post consists of html
	 */

	public boolean isHtml() {
		// Counts as HTML only when the whole text, not counting leading and trailing whitespace,
		// is one html element in all-lower or all-upper case. Mixed-case tags such as <Html> do
		// not match.
		if (getPlainText().matches("\\s*<(html|HTML)>(?s:.*?)</(html|HTML)>\\s*")) {
			return true;
		}
		return false;
	}

	/**
	 * @return This document in HTML format, or its text unchanged if it already is HTML.
	 */

	@Override
	public String toString() {
		java.util.List theIconList = new ArrayList();
		java.util.List theImgIdList = new ArrayList();
		String theText = "";
		// An empty document gives "", not an HTML skeleton.
		if (getLength() > 0) {
			if (isHtml()) {
				theText = getPlainText();
			} else {

				theText = toHtml(Util.getSandbox(), theIconList, theImgIdList, false, false);
			}
		}
		return theText;
	}

	/**
	 * @return This document in HTML format with any images replaced with markup for CID inlined headers.
	 */

	public String getHtml() {
		return toHtml(null, null, null, false, false, false);
	}

	/**
	 * @param sb
	 *            Sandbox for collecting any ID's.
	 * @param icons
	 *            List used for returning the collected icons
	 * @param paragraphAlign
	 *            true to use one paragraph for each line.
	 * @return String string containing an HTML representation of this document. Any embedded icons will be returned on
	 *         the icons list.
	 */

	public String toHtml(Sandbox sb, java.util.List icons, boolean paragraphAlign) {
		return toHtml(sb, icons, null, false, paragraphAlign, true);
	}

	/**
	 * @param sb
	 *            Sandbox for collecting any ID's.
	 * @param icons
	 *            List used for returning the collected icons
	 * @param imageIDList
	 *            If non-null the iconID's will be returned on this list.
	 * @param inlineHeaderRefs
	 *            If true, inline header references will be created.
	 * @param paragraphAlign
	 *            true to use one paragraph for each line.
	 * @return String string containing an HTML representation of this document. Any embedded icons will be returned on
	 *         the icons list.
	 */

	public String toHtml(Sandbox sb, java.util.List icons, java.util.List imageIDList, boolean inlineHeaderRefs,
			boolean paragraphAlign) {
		return toHtml(sb, icons, imageIDList, inlineHeaderRefs, paragraphAlign, true);
	}

	/**
	 * @param sb
	 *            Sandbox for collecting any ID's.
	 * @param icons
	 *            List used for returning the collected icons
	 * @param imageIDList
	 *            If non-null the iconID's will be returned on this list.
	 * @param inlineHeaderRefs
	 *            If true, inline header references will be created.
	 * @param paragraphAlign
	 *            true to use one paragraph for each line.
	 * @param paragraphStyle
	 *            true to use the alignment for paragraph
	 * @return String string containing an HTML representation of this document. Any embedded icons will be returned on
	 *         the icons list.
	 */

	public String toHtml(Sandbox sb, java.util.List icons, java.util.List imageIDList, boolean inlineHeaderRefs,
			boolean paragraphAlign, boolean paragraphStyle) {
		return toHtml(sb, icons, imageIDList, inlineHeaderRefs, paragraphAlign, paragraphStyle, false);
	}

	/**
	 * @param sb
	 *            Sandbox for collecting any ID's.
	 * @param icons
	 *            List used for returning the collected icons
	 * @param imageIDList
	 *            If non-null the iconID's will be returned on this list.
	 * @param inlineHeaderRefs
	 *            If true, inline header references will be created.
	 * @param paragraphAlign
	 *            true to use one paragraph for each line.
	 * @param paragraphStyle
	 *            true to use the alignment for paragraph
	 * @param createExchange2007Image
	 *            true to inline the images as base 64 encoded PNG data
	 * @return String string containing an HTML representation of this document. Any embedded icons will be returned on
	 *         the icons list.
	 */

	public String toHtml(Sandbox sb, java.util.List icons, java.util.List imageIDList, boolean inlineHeaderRefs,
			boolean paragraphAlign, boolean paragraphStyle, boolean createExchange2007Image) {
		String html = null;
		try {

			// The output of this plain MinimalHTMLWriter pass is never read. Only the
			// ExtMinimalHTMLWriter pass below makes the result.
			CharArrayWriter scratch = new CharArrayWriter();
			MinimalHTMLWriter scratchWriter = new MinimalHTMLWriter(scratch, this);
			scratchWriter.write();

			StringWriter sw = new StringWriter();
			ExtMinimalHTMLWriter mhw = new ExtMinimalHTMLWriter(sb, sw, this, inlineHeaderRefs, paragraphAlign, paragraphStyle);
			mhw.write();
			List images = mhw.getImageIcons();
			List imageIDs = mhw.getImageIds();
			if (icons != null) {
				if (images != null && images.size() > 0) {
					for (int i = 0; i < images.size(); i++) {
						icons.add(images.get(i));
					}
				}
			}
			if (imageIDList != null) {
				if (imageIDs != null && imageIDs.size() > 0) {
					for (int i = 0; i < imageIDs.size(); i++) {
						imageIDList.add(imageIDs.get(i));
					}
				}
			}

			// Inlining replaces each src="cid:IMAGEn" with a base64 PNG data URI plus height and
			// width. n counts from 1, so images.get(0) is matched by cid:IMAGE1.
			if (createExchange2007Image && images != null && images.size() > 0) {
				StringBuffer sb2 = sw.getBuffer();
				final String IDToken = "src=\"cid:IMAGE";
				final String IDToken2 = "\"";
				StringBuffer replacementstring = new StringBuffer();
				int tokenIdx = 0;
				int endIdx = 0;
				String tmpString = null;
				for (int i = 0; i < images.size(); i++) {
					final ExtImageIcon theIcon = (ExtImageIcon) images.get(i);
					tmpString = IDToken + (i + 1) + IDToken2;
					tokenIdx = sb2.indexOf(tmpString);
					// A match at index 0 is treated the same as no match. That can't happen in
					// practice, because the writer's output always starts with markup before any
					// img tag.
					if (tokenIdx > 0) {
						replacementstring.delete(0, replacementstring.length());
						replacementstring.append(" src=\"data:image/png;base64," + DatatypeConverter.printBase64Binary(theIcon.toPngBytes()) + "\"");
						replacementstring.append(" height=" + (theIcon.getIconHeight()));
						replacementstring.append(" width=" + (theIcon.getIconWidth()));
						// Every use of the same image token is replaced. The search restarts after
						// the old token's end offset.
						do {
							endIdx = tokenIdx + tmpString.length();
							sb2.replace(tokenIdx, endIdx, replacementstring.toString());
							tokenIdx = sb2.indexOf(tmpString, endIdx);
						} while (tokenIdx > 0);
					}
				} // for
				return sb2.toString();
			} else {
				return sw.getBuffer().toString();
			}
		} catch (java.io.IOException ioe) {
			ErrorProcessing.report(ioe);
		} catch (BadLocationException ble) {
			ErrorProcessing.report(ble);
		}
		// Gives null only when writing failed with an IO or location error.
		return html;
	}

	/**
	 * @param icon
	 *            The ImageIcon to be inserted
	 * @param beginLocation
	 *            Offset in the document to begin the delete
	 * @param endLocation
	 *            Offset in the document to end the delete
	 * @return boolean TRUE if the insertion succeeded
	 */

	public boolean insertIcon(ExtImageIcon icon, int beginLocation, int endLocation) {
		// The icon is stored as an attribute on a single space character. That space holds the
		// icon's place in the text and is what collectIcons later finds.
		SimpleAttributeSet style = new SimpleAttributeSet();
		StyleConstants.setIcon(style, icon);
		try {
			// Replaces the range [beginLocation, endLocation) with that space. Equal offsets turn
			// this into a plain insert.
			replace(beginLocation, endLocation - beginLocation, " ", style);
		} catch (Throwable t) {
			return false;
		}
		return true;
	}

	/**
	 * Collect all of the icons in this document and return them in a List.
	 * 
	 * @return A list of icons
	 */
	public List getIcons() {
		List icons = new ArrayList();

		try {
			collectIcons(getDefaultRootElement(), icons);
		} catch (IOException e) {

			e.printStackTrace();
		}
		return icons;
	}

	/*
	 * Utility method for recursively collecting the icons of the specified element into the specified list.
	 */
	private void collectIcons(Element elem, List icons) throws IOException {
		// Only leaf elements carry icon attributes, but recursion still visits all children. A
		// leaf has zero children, so the loop adds nothing for it.
		if (elem.isLeaf()) {

			Icon i = StyleConstants.getIcon(elem.getAttributes());
			if (i != null) {

				icons.add(i);
			}
		}

		int c = elem.getElementCount();
		for (int i = 0; i < c; i++) {

			collectIcons(elem.getElement(i), icons);
		}
	}

	public static class ImageInsertInfo {
	}

	/*
	 * HTML parser callback that fills a document from parsed HTML
	 */
	class HTMLParser extends HTMLEditorKit.ParserCallback {

		public ExtForumPostDocument doc;

		public List images;

		/**
		 * Counts characters appended from text and icon-link strings. It does not count icons or
		 * line breaks.
		 */
		public int length = 0;

		public SimpleAttributeSet currentAttributes = new SimpleAttributeSet();

		public SimpleAttributeSet paragraphAttributes;

		public boolean inFont = false;

		/** Attributes in effect before each open font tag, restored when it closes. */
		private List fontAttributeStack = new ArrayList();

		/** Constructs a new parser over the passed in document. */
		public HTMLParser(ExtForumPostDocument doc, List images) {
			this.doc = doc;
			this.images = images;
		}

		@Override
		public void handleText(char[] data, int pos) {
			try {
				int endOffset = doc.getLength();
				// A copy of currentAttributes is passed, so later tag changes don't change text
				// that was already inserted.
				doc.insertString(endOffset, new String(data), new SimpleAttributeSet(currentAttributes));
				if (paragraphAttributes != null) {
					doc.setParagraphAttributes(endOffset, data.length, paragraphAttributes, false);
				}
				length += data.length;
			} catch (BadLocationException e) {
				e.printStackTrace();
			}
		}

		@Override
		public void handleStartTag(HTML.Tag tag, MutableAttributeSet attrSet, int pos) {
			if (tag == HTML.Tag.P) {
				Object alignO = attrSet.getAttribute(HTML.Attribute.ALIGN);
				if (alignO instanceof String) {
					String align = (String) alignO;
					if (align.equalsIgnoreCase("center")) {
						// An align value that is not center or right falls back to left alignment.
						// A <p> with no align keeps the previous paragraph attributes.
						paragraphAttributes = new SimpleAttributeSet(currentAttributes);
						StyleConstants.setAlignment(paragraphAttributes, StyleConstants.ALIGN_CENTER);
					} else if (align.equalsIgnoreCase("right")) {
						paragraphAttributes = new SimpleAttributeSet(currentAttributes);
						StyleConstants.setAlignment(paragraphAttributes, StyleConstants.ALIGN_RIGHT);
					} else {
						paragraphAttributes = new SimpleAttributeSet(currentAttributes);
						StyleConstants.setAlignment(paragraphAttributes, StyleConstants.ALIGN_LEFT);
					}
				}

			} else if (tag == HTML.Tag.FONT) {
				inFont = true;
				fontAttributeStack.add(currentAttributes);

				// add html attributes to a new style and use that to hold the
				// attributes.
				currentAttributes = new SimpleAttributeSet(attrSet);

				Object colorO = attrSet.getAttribute(HTML.Attribute.STYLE);
				if (colorO instanceof String) {
					StringTokenizer strToker = new StringTokenizer((String) colorO, ":;");
					String prop;
					String value;
					while (strToker.hasMoreTokens()) {

						prop = strToker.nextToken().trim();
						// The style is split on ':' and ';' and read as property/value pairs. A
						// trailing ';' or an odd token count makes nextToken throw
						// NoSuchElementException.
						value = strToker.nextToken().trim();
						if (prop.equals("color")) {

							// Color.decode takes only numeric forms such as "#ff0000". Other
							// values are looked up as color names; an unknown one sets no color.
							try {
								currentAttributes.addAttribute(StyleConstants.CharacterConstants.Foreground, Color.decode(value));
							} catch (NumberFormatException nfe) {
								Color named = new StyleSheet().stringToColor(value);
								if (named != null) {
									currentAttributes.addAttribute(StyleConstants.CharacterConstants.Foreground, named);
								}
							}

						} else if (prop.equals("font-family")) {

							currentAttributes.addAttribute(StyleConstants.CharacterConstants.FontFamily, value);

						} else if (prop.equals("font-size")) {
							StringBuffer pureNumber = new StringBuffer();
							// Only the leading digits are kept, so "12pt" becomes 12 and "large"
							// sets no size.
							for (int i = 0; i < value.length() && Character.isDigit(value.charAt(i)); i++) {
								pureNumber.append(value.charAt(i));
							}

							if (pureNumber.length() > 0) {
								currentAttributes.addAttribute(StyleConstants.CharacterConstants.FontSize,
										Integer.valueOf(pureNumber.toString()));
							}
						}
					}
				}
			} else if (tag == HTML.Tag.B) {
				StyleConstants.setBold(currentAttributes, true);
			} else if (tag == HTML.Tag.I) {
				StyleConstants.setItalic(currentAttributes, true);
			} else if (tag == HTML.Tag.U) {
				StyleConstants.setUnderline(currentAttributes, true);
			} else if (tag == HTML.Tag.A) {
				boolean tmp = true;
			}
		}

		@Override
		public void handleSimpleTag(HTML.Tag tag, MutableAttributeSet attrSet, int pos) {

			// Line breaks are kept only inside a <font> element. A <br> seen before any font tag
			// is dropped.
			if (tag == HTML.Tag.BR && inFont) {
				try {

					int curEnd = doc.getLength();
					doc.insertString(curEnd, "\n", currentAttributes);
				} catch (BadLocationException e) {
					e.printStackTrace();
				}
			} else if (tag == HTML.Tag.IMG) {
				boolean inlineImage = false;
				Object srcO = attrSet.getAttribute(HTML.Attribute.SRC);
				if (srcO instanceof String) {
					String olefile = (String) srcO;

					if (olefile.startsWith("cid:IMAGE")) {
						// The number after "cid:IMAGE" (9 characters) is a 1-based index into
						// images, so "cid:IMAGE3" reads images.get(2). A non-numeric suffix throws
						// NumberFormatException.
						int iconIdx = Integer.parseInt(olefile.substring(9));
						Object srcImg = null;
						if (images != null && images.size() >= iconIdx) {
							Object o = images.get(iconIdx - 1);

							ExtImageIcon theImage = null;
							int tagID = 0;
							if (o instanceof ImageAttachment) {
								ImageAttachment imgAtt = (ImageAttachment) o;
								theImage = imgAtt.getIcon();
								tagID = imgAtt.getTagId();
							} else if (o instanceof ExtImageIcon) {
								theImage = (ExtImageIcon) o;
							}
							// Images without a tag id are embedded as icons, except for the named
							// email layout images, which are skipped.
							if (tagID == 0
									&& !(theImage.getFileName().equalsIgnoreCase("email_image_left.gif") || theImage.getFileName().equalsIgnoreCase("email_image_right.gif")
											|| theImage.getFileName().equalsIgnoreCase("email_shadow_left.gif") || theImage.getFileName().equalsIgnoreCase("email_shadow_body.gif") || theImage
											.getFileName().equalsIgnoreCase("email_bg.gif"))) {
								inlineImage = insertIcon(theImage, doc.getLength(), doc.getLength());
							} else if (tagID > 0) {
								String insertString = "";
								// Tag ids 60 and 61 insert the text from the header bundle. Any
								// other positive id inserts an empty string.
								if (tagID == 60) {
									insertString = headerBundle.getString("_IssueOpenIconLink");
								} else if (tagID == 61) {
									insertString = headerBundle.getString("_IssueOverdueIconLink");
								}
								try {
									doc.insertString(doc.getLength(), insertString, currentAttributes);
									length += insertString.length();
								} catch (BadLocationException e) {
									e.printStackTrace();
								}
							}
						} else {
							log.error((images == null) ? "Null images, failure getting image" : "Failure getting image index " + iconIdx);
						}
					}
				}
			}
		}

		@Override
		public void handleEndTag(HTML.Tag tag, int pos) {
			if (tag == HTML.Tag.P) {
				// Closing a paragraph resets alignment to left for the text after it.
				paragraphAttributes = new SimpleAttributeSet(currentAttributes);
				StyleConstants.setAlignment(paragraphAttributes, StyleConstants.ALIGN_LEFT);
			} else if (tag == HTML.Tag.FONT) {
				if (!fontAttributeStack.isEmpty()) {
					currentAttributes = (SimpleAttributeSet) fontAttributeStack.remove(fontAttributeStack.size() - 1);
				}
				inFont = !fontAttributeStack.isEmpty();
			} else if (tag == HTML.Tag.B) {
				StyleConstants.setBold(currentAttributes, false);
			} else if (tag == HTML.Tag.I) {
				StyleConstants.setItalic(currentAttributes, false);
			} else if (tag == HTML.Tag.U) {
				StyleConstants.setUnderline(currentAttributes, false);
			} else if (tag == HTML.Tag.A) {
				boolean tmp = true;
			}
		}
	}

	/**
	 * @param desc
	 *            String html used to populate the current document.
	 * @param overwrite
	 *            Unused; the current document is always replaced
	 */

	public void setHtml(String desc, boolean overwrite) {
		// Icons are collected before parseHtml clears the document, so cid:IMAGEn references can
		// still find the current icons.
		parseHtml(desc, getIcons());
	}

	/**
	 * @param desc
	 *            String html used to populate the current document.
	 * @param icons
	 *            The icons used for embedding that correspond to tokens inserted into the html
	 */

	public void parseHtml(String desc, List icons) {
		HTMLEditorKit editorKit = new HTMLEditorKit();
		StringReader stringReader = new StringReader(desc);
		new ByteArrayInputStream(desc.getBytes());
		HTMLDocument htmldoc = (HTMLDocument) editorKit.createDefaultDocument();
		try {
			// Clears the whole document first, so the parsed HTML replaces the content and is not
			// added to it.
			remove(0, getLength());

			new ParserDelegator().parse(stringReader, new HTMLParser(this, icons), true);
			// Walks htmldoc, which is never filled, so the loop does nothing to this document.
			ElementIterator ei = new ElementIterator(htmldoc);
			for (Element elem = null; (elem = ei.next()) != null;) {
				Object nameO = (elem.getAttributes().getAttribute(StyleConstants.NameAttribute));
				if (nameO instanceof HTML.Tag) {
					HTML.Tag name = (HTML.Tag) nameO;
					if (name == HTML.Tag.P) {
					}

					if (name == HTML.Tag.CONTENT) {
					} else if (name == HTML.Tag.H1) {
					} else if (name == HTML.Tag.H2) {
					} else if (name == HTML.Tag.H3) {
					}
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		} catch (BadLocationException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Parse the plain text from the document into html
	 * 
	 * @param icons
	 *            List icons used for embedding any icons found in the text
	 */

	public void parseHtml(List icons) {
		String desc = getPlainText();
		// A null or empty text leaves the document untouched.
		if (desc != null && desc.length() != 0) {
			parseHtml(desc, icons);
		}
	}

	/**
	 * end less than start copies from start to the end of the document.
	 */
	public ExtForumPostDocument subDocument(int start, int end) {
		return copyRange(new ExtForumPostDocument(), start, end);
	}

	/**
	 * Copies [start, end) into newDoc one character run at a time, keeping run attributes and
	 * paragraph alignment only. Offsets in newDoc are shifted by -start.
	 */
	public ExtForumPostDocument copyRange(ExtForumPostDocument newDoc, int start, int end) {
		int entryops = 0, parops = 0;

		//if we have a negative value, copy up to the end
		if (end < start) {
			end = getLength();
		}

		Element charElem = getCharacterElement(start);

		int charstart = charElem.getStartOffset();
		int charend = charElem.getEndOffset();
		Element parElem = getParagraphElement(start);
		int parstart = parElem.getStartOffset();
		int parend = parElem.getEndOffset();
		String text = "";
		// Each pass copies one run, trimmed to [start, end). entryops is the write offset in
		// newDoc and grows by each run's length.
		while (charstart < end) {
			//sanity
			if (charstart < start) {
				charstart = start;
			}
			//sanity
			if (charend > end) {
				charend = end;
			}
			try {
				text = getText(charstart, charend - charstart);
				newDoc.insertString(entryops, text, charElem.getAttributes());
				int alignment = StyleConstants.getAlignment(parElem.getAttributes());
				SimpleAttributeSet attr = new SimpleAttributeSet();
				StyleConstants.setAlignment(attr, alignment);
				newDoc.setParagraphAttributes(parops, parend - parstart, attr, false);
			} catch (BadLocationException ble) {

				Verify.reportException(ble, "Bad location in copyDocSegment -- skipping rest of document copy");
				break;
			}
			// The last element ends one past getLength() because of the implied trailing newline,
			// so copying stops there.
			if (charElem.getEndOffset() > getLength()) {
				break;
			}
			parElem = getParagraphElement(charElem.getEndOffset());
			parstart = parElem.getStartOffset();
			parend = parElem.getEndOffset();

			parops = parstart - start;
			charElem = getCharacterElement(charElem.getEndOffset());
			charstart = charElem.getStartOffset();
			charend = charElem.getEndOffset();

			entryops += text.length();
		}
		return newDoc;
	}

	public ExtForumPostDocument copy() {
		return copyRange(new ExtForumPostDocument(), 0, -1);
	}

	/**
	 * Appends newDoc's content into this document at insertionPoint and returns the offset just
	 * after the inserted text. Copying a document into itself first takes a snapshot so the source
	 * isn't changed while it is read.
	 */
	public int copyInto(StyledDocument newDoc, int insertionPoint) {
		int entryops = insertionPoint;
		if (newDoc == this) {
			newDoc = copy();
		}

		int i = 0;
		Element charElem = newDoc.getCharacterElement(i);
		int charstart = charElem.getStartOffset();
		int charend = charElem.getEndOffset();

		Element parElem = newDoc.getParagraphElement(i);
		int parops = entryops;
		int parstart = parElem.getStartOffset();
		int parend = parElem.getEndOffset();

		while (true) {
			String text = "";
			try {

				text = newDoc.getText(charstart, charend - charstart);
				insertString(entryops, text, charElem.getAttributes());
				int alignment = StyleConstants.getAlignment(parElem.getAttributes());
				SimpleAttributeSet attr = new SimpleAttributeSet();
				StyleConstants.setAlignment(attr, alignment);
				setParagraphAttributes(parops, parend - parstart, attr, false);
			} catch (BadLocationException ble) {

				Verify.reportException(ble, "Bad location in copyDocSegment -- skipping rest of document copy");
				return entryops;
			}
			entryops += text.length();
			parElem = newDoc.getParagraphElement(charElem.getEndOffset());
			parstart = parElem.getStartOffset();
			parend = parElem.getEndOffset();

			// Paragraph offsets in the source map to insertionPoint + offset here. For example, a
			// source paragraph at 10 inserted at 5 is styled from 15.
			parops = insertionPoint + parstart;
			// Stops at the run that reaches the source length. That run includes the trailing
			// implied newline, so that newline is also inserted.
			if (charElem.getEndOffset() >= newDoc.getLength()) {
				return entryops;
			}
			charElem = newDoc.getCharacterElement(charElem.getEndOffset());
			charstart = charElem.getStartOffset();
			charend = charElem.getEndOffset();
		}
	}

	/**
	 * @param rhs
	 *            ExtForumPostDocument to compare
	 * @return boolean TRUE if the contents and styles of this and the given document are the same
	 */
	public boolean contentEquals(ExtForumPostDocument rhs) {
		if (this == rhs) {
			return true;
		}

		if (getLength() != rhs.getLength()) {
			return false;
		}

		if (!elementsEqual(getDefaultRootElement(), rhs.getDefaultRootElement(), this, rhs)) {
			return false;
		}

		return true;
	}

	/**
	 * @param element1
	 *            Element to compare
	 * @param element2
	 *            Element to compare
	 * @param doc1
	 *            ExtForumPostDocument to which the first element corresponds
	 * @param doc2
	 *            ExtForumPostDocument to which the second element corresponds
	 * @return boolean TRUE if the recursed contents, styles, and coordinates of the two elements are the same
	 */
	public static boolean elementsEqual(Element element1, Element element2, ExtForumPostDocument doc1, ExtForumPostDocument doc2) {
		// Two elements are equal only when the element trees have the same shape and offsets, the
		// same attributes and the same text, checked recursively.
		if (element1.getElementCount() != element2.getElementCount()) {
			return false;
		}
		if (element1.getStartOffset() != element2.getStartOffset()) {
			return false;
		}
		if (element1.getEndOffset() != element2.getEndOffset()) {
			return false;
		}
		AttributeSet frameAttr1 = element1.getAttributes();
		AttributeSet frameAttr2 = element2.getAttributes();
		if (frameAttr1 == null) {
			if (frameAttr2 != null) {
				return false;
			}
		} else if (frameAttr2 == null) {
			return false;
		} else if (!frameAttr1.isEqual(frameAttr2)) {
			if (frameAttr1.getAttributeCount() != frameAttr2.getAttributeCount()) {
				return false;
			}
			Enumeration<?> e = frameAttr1.getAttributeNames();
			while (e.hasMoreElements()) {
				Object measure = e.nextElement();
				// A resolve parent only has to be present on both sides. Its value is not
				// compared, so documents with different StyleContexts can still match.
				if (measure.equals(StyleConstants.ResolveAttribute)) {
					if (frameAttr2.getAttribute(measure) == null) {
						return false;
					}
				} else {
					if (!frameAttr1.getAttribute(measure).equals(frameAttr2.getAttribute(measure))) {
						if (!frameAttr1.getAttribute(measure).equals(frameAttr2.getAttribute(measure))) {
							return false;
						}
					}
				}
			}
		}
		String str1;
		try {
			str1 = doc1.getText(element1.getStartOffset(), element1.getEndOffset() - element1.getStartOffset());
		} catch (BadLocationException ex) {
			return false;
		}
		String str2;
		try {
			str2 = doc2.getText(element2.getStartOffset(), element2.getEndOffset() - element2.getStartOffset());
		} catch (BadLocationException ex) {
			return false;
		}
		if (str1 == null) {
			if (str2 != null) {
				return false;
			}
		} else if (str2 == null) {
			return false;
		} else if (str1.equals(str2) == false) {
			return false;
		}

		for (int i = 0; i < element1.getElementCount(); i++) {
			if (elementsEqual(element1.getElement(i), element2.getElement(i), doc1, doc2) == false) {
				return false;
			}
		}
		return true;
	}
}
