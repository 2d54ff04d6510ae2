package com.selsaza.psnext.util;

import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.images.ExtImageIcon;
import com.selsaza.psnext.images.ImageUtil;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.text.AbstractDocument;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Element;
import javax.swing.text.ElementIterator;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;
import javax.swing.text.html.MinimalHTMLWriter;

/*
 * This class extends the Java class MinimalHTMLWriter to write a styled document as the HTML body of a mail message.
 *    Images used by the message are registered here and referenced by content id, so they can be embedded in the message.
 */
public class ExtMinimalHTMLWriter extends MinimalHTMLWriter
{
	private String paragraphAlign 					= null;
	private String paragraphStyle 					= null;
	private List imageIcons							= null;
	private List imageIds							= null;
	private Sandbox sandbox 						= null;
	private boolean compact							= true;
	private boolean newlines						= true;
	private boolean headerImages					= true;
	private int lineCount							= 0;

	public static ResourceBundle headerBundle		= ExtResourceBundle.forBaseName("framework.Header");

	/*
	 * The Constructor.  The parameters do the following:
	 *    1) PSNext Sandbox so you don't have to go retrieve it.
	 *    2) java.io.Writer for writing the contents of the message to.
	 *    3) StyledDocument containing the contents in the Notification.
	 *    4) boolean compact set to true if the message should be written without line separators.
	 *    5) boolean headerImages set to true if the HTML should use the PSNext images as header for the message.
	 *    6) boolean newlines set to true if the individual lines of the message must be separated by a newline character.
	 *
	 * This HTMLWriter identifies very basic styles and converts them to their HTML equivalent.
	 */
	public ExtMinimalHTMLWriter(Sandbox sandbox, Writer w, StyledDocument doc, boolean compact, boolean headerImages, boolean newlines)
	{
		super(w, doc);
		this.sandbox = sandbox;
		this.compact = compact;
		this.headerImages = headerImages;
		this.newlines = newlines;
		if (compact)
			setLineSeparator("");
		else
			setLineSeparator("\n");
		setCanWrapLines(false);
	}

	/*
	 * Class get method.  Returns a List of the images registered for this message.
	 */
	public List getImageIcons()
	{
		return imageIcons;
	}

	/*
	 * Class get method.  Returns a List of the ids given when registering the images, in the same order as the images.
	 */
	public List getImageIds()
	{
		return imageIds;
	}

	/*
	 * Method to register the existance of an embedded image.  The parameter int id is an identification for the image.
	 *    The returned int is the position in the Lists offset by 1.  i.e. if the id is the 3rd element in the List, this
	 *    method will return 3.  An image with the same file name as a registered one is not added again.
	 */
	public int registerImage(ExtImageIcon icon, int id)
	{
		if (icon != null)
		{
			if (imageIcons == null)
			{
				imageIcons = new ArrayList();
				imageIds = new ArrayList();
			}
			for (int idx = 0; idx < imageIcons.size(); ++idx)
			{
				ExtImageIcon temp = (ExtImageIcon)imageIcons.get(idx);
				if (icon.getFileName().equalsIgnoreCase(temp.getFileName()))
				{
					return idx + 1;
				}
			}

			imageIcons.add(icon);
			imageIds.add(new Integer(id));
			return imageIcons.size();
		}
		return -1;
	}

	public boolean removeImage(int id)
	{
		if (imageIcons != null && imageIcons.size() >= id)
		{
			imageIcons.remove(id - 1);
			imageIds.remove(id - 1);
			return true;
		}
		return false;
	}

	/**
	 * Writes the given text, indented unless compact, followed
	 * by a newline when newlines are enabled.
	 * It <B>DOES NOT</B> check for validity.
	 */
	public void writeLine(String line) throws IOException
	{
		if (!compact && newlines)
			indent();
		write(line);
		if (newlines)
			write('\n');
	}

	/*
	 * This method inserts the HTML for the upper header portion of the message.  If the class field headerImages
	 *    is set to true, then they will be included.
	 */
	public void writeHeader() throws IOException
	{
		writeStartTag("<head>");
		writeStartTag("<style>");
		writeEndTag("</style>");
		
		writeEndTag("</head>");

		if (headerImages)
		{
			String emailURL = sandbox.getEmailSetup().getEmailURL();

			String email_args = emailURL+"?LinkData=";

			ExtImageIcon imageLeft = ImageUtil.loadExtIconResource("email_image_left.gif");
			ExtImageIcon imageRight = ImageUtil.loadExtIconResource("email_image_right.gif");
			int iLeft = registerImage(imageLeft, -1);
			int iRight = registerImage(imageRight, -1);
			
			if ( (iLeft > -1) || (iRight > -1) )
			{
				writeLine("<!--   Default PSNext Header images -->");
				writeStartTag("<TABLE BORDER=0 CELLPADDING=0 CELLSPACING=0 WIDTH=100%>");
					writeStartTag("<TR>");
						if (iLeft > -1)
							writeLine("<TD ALIGN=LEFT BGCOLOR=\"#FFFFFF\"><IMG src=\"cid:IMAGE"+iLeft+"\" BORDER=0 HSPACE=0 VSPACE=0 VALIGN=\"top\"></TD>");
						if (iRight > -1)
							writeLine("<TD ALIGN=RIGHT BGCOLOR=\"#FFFFFF\"><A HREF=\""+email_args+"\"><IMG src=\"cid:IMAGE"+iRight+"\" BORDER=0 HSPACE=0 VSPACE=0 VALIGN=\"top\" ALT=\"PSNext\"></A></TD>");
					writeEndTag("</TR>");
					writeStartTag("<TR>");
						writeLine("<TD COLSPAN=2 BGCOLOR=\"#000000\"></TD>");
					writeEndTag("</TR>");
					ExtImageIcon shadowLeft = ImageUtil.loadExtIconResource("email_shadow_left.gif");
					ExtImageIcon shadowBody = ImageUtil.loadExtIconResource("email_shadow_body.gif");
					int iShadowLeft = registerImage(shadowLeft, -1);
					int iShadowBody = registerImage(shadowBody, -1);
					if ( (iShadowLeft > -1) && (iShadowBody > -1) )
					{
						writeStartTag("<TR>");
							writeLine("<TD COLSPAN=2 background=\"cid:IMAGE"+iShadowBody+"\" ALIGN=LEFT><IMG SRC=\"cid:IMAGE"+iShadowLeft+"\" BORDER=0 HSPACE=0 VSPACE=0></TD>");
						writeEndTag("</TR>");
					}
					else if (iShadowBody > -1)
					{
						this.removeImage(iShadowBody);
					}
					else if (iShadowLeft > -1)
					{
						this.removeImage(iShadowLeft);
					}
				writeEndTag("</TABLE><BR>");

				writeLineSeparator();
			}
		}
	}

	/*****  Writes the body tag, with the background image when header
	 *****  images are enabled, followed by the paragraphs and content
	 *****  of the document.
	 */
	public void writeBody() throws IOException, BadLocationException
	{
		boolean writingParagraph = false;
		ElementIterator it = getElementIterator();
		it.current();

		int iBG = -1;
		if (headerImages)
		{
			ExtImageIcon image = (ExtImageIcon)ImageUtil.loadExtIconResource("email_bg.gif");
			iBG = registerImage(image, -2);
		}
		if (iBG != -1)
			writeStartTag("<body background=\"cid:IMAGE"+iBG+"\">");
		else
			writeStartTag("<body>");

		for (Element elem = null; (elem = it.next()) != null; ) {
			if (!inRange(elem)) {
				continue;
			}
			if (elem instanceof AbstractDocument.BranchElement) {
				if (writingParagraph) {
					writeEndParagraph();
					writingParagraph = false;

					lineCount = 0;
				}

				writeStartParagraph(elem);
			} else {
				if (isText(elem)) {
					writeContent(elem, !writingParagraph && newlines);
					writingParagraph = true;
				} else {
					writeLeaf(elem);
					writingParagraph = true;
				}
			}
		}
		if (writingParagraph) {
			writeEndParagraph();
		}

		writeEndTag("</body>");
	}

	/*****  Writes the attributes and the text of a content element,
	 *****  indented when requested.
	 */
	public void writeContent(Element elem, boolean needsIndenting) throws IOException, BadLocationException
	{
		AttributeSet attr = elem.getAttributes();

		// Write out the non HTML attributes
		writeNonHTMLAttributes(attr);

		if (needsIndenting)
			indent();
		writeHTMLTags(attr);
		text(elem);
	}

	/*****  Writes the start tag specified by tag.  Paragraph tags get the
	 *****  current alignment and are skipped when there is none; span tags
	 *****  are written as font tags.
	 */
	public void writeStartTag(String tag) throws IOException
	{
		if (tag.startsWith("<body"))
		{
		}
		else
		{
			if (tag.startsWith("<p"))
			{
				if (paragraphAlign == null)
					return;

				tag = tag.substring(0, 2)+paragraphAlign+paragraphStyle+tag.substring(2);
			}
			else if (tag.startsWith("<span"))
			{
				tag = "<font"+tag.substring(5);
			}
		}
		writeLine(tag);
		incrIndent();
	}

	/*****  Writes the end tag specified by endTag.  Paragraph end tags are
	 *****  skipped when the paragraph has no alignment; span end tags are
	 *****  written as font end tags.
	 */
	public void writeEndTag(String endTag) throws IOException {
		if (endTag.startsWith("</p>"))
		{
			if (paragraphAlign == null)
				return;
		}
		else if (endTag.startsWith("</span>"))
			endTag = "</font>";
		else if (endTag.startsWith("</body"))
		{
		}

		decrIndent();

		writeLine(endTag);
	}

	/*****  This method just makes sure it can handle all of different
	 *****  types of paragraph alignment, i.e. left, center, & right.
	 */
	public void writeStartParagraph(Element elem) throws IOException
	{
		try
		{
			AttributeSet attr = elem.getAttributes();

			paragraphAlign = null;
			paragraphStyle = null;
			Integer alignment = (Integer) attr.getAttribute(StyleConstants.Alignment);
			if (alignment != null && alignment.intValue() == StyleConstants.ALIGN_CENTER)
			{
				paragraphAlign = " align=\"center\" ";
				paragraphStyle = " style=\"margin-top:0in; margin-bottom:0in; text-align: 'center'\" ";
			}
			else if (alignment != null && alignment.intValue() == StyleConstants.ALIGN_RIGHT)
			{
				paragraphAlign = " align=\"right\" ";
				paragraphStyle = " style=\" margin-top:0in; margin-bottom:0in; text-align: 'right'\" ";
			}

			super.writeStartParagraph(elem);
		}
		catch(Throwable tb)
		{
			throw tb;
		}
	}

	/*****  Overridden so that components are never written.
	 */
	public void writeComponent(Element elem) throws IOException {
	}

	/*****  Registers the icon of the element and writes an img tag
	 *****  referring to it by content id.
	 */
	public void writeImage(Element elem) throws IOException {
		AttributeSet		attr = elem.getAttributes();
		int					count = attr.getAttributeCount();
		ExtImageIcon		ileon = (ExtImageIcon)StyleConstants.getIcon(attr);

		String				name = ileon.getFileName();
		String				alt_name = ileon.getDescription();
		int					height = ileon.getIconHeight();

		int iId = registerImage(ileon, 0);
		write("<img src=\"cid:IMAGE"+iId+"\">");
	}

	public String getText(Element elem) throws BadLocationException
	{
		int indexOf;
		StringBuffer sb = new StringBuffer(super.getText(elem));

		if ((indexOf = sb.indexOf("http")) > -1)
		{
			//check for which type of HTTP it is.
			if (sb.substring(indexOf).startsWith("http://") || sb.substring(indexOf).startsWith("https://"))
			{
				int iFirstQ = 0;
				int iLastIndex = sb.length();
				for (int i = indexOf +5; i < sb.length(); i++)
				{
					if (sb.charAt(i) == '\"')
						iFirstQ = (iFirstQ == 0) ? 1 : 0;

					if (iFirstQ == 0 && Character.isWhitespace(sb.charAt(i)))
					{
						iLastIndex = i;
						break;
					}
				}
				String subString = sb.substring(indexOf, iLastIndex);
				if (subString.endsWith(".ICON60"))
				{
					String fullIcon = "issueopen.png";
					int iImage = registerImage(ImageUtil.loadExtIconResource(fullIcon), 60);
					String reference = sb.substring(indexOf, iLastIndex-7); //the seven drops the .ICON60 postfix from the link.
					sb.replace(indexOf, iLastIndex, "<a href=\""+reference+"\"><img src=\"cid:IMAGE"+iImage+"\" style=\"border-style: none\"/></a>");
				}
				else if (subString.endsWith(".ICON61"))
				{
					String fullIcon = "issueoverdue.png";
					int iImage = registerImage(ImageUtil.loadExtIconResource(fullIcon), 61);
					String reference = sb.substring(indexOf, iLastIndex-7); //the seven drops the .ICON61 postfix from the link.
					sb.replace(indexOf, iLastIndex, "<a href=\""+reference+"\"><img src=\"cid:IMAGE"+iImage+"\" style=\"border-style: none\"/></a>");
				}
				else
					sb.replace(indexOf, iLastIndex, "<a href=\""+subString+"\">"+subString+"</a>");
			}
		}

		if (!compact)
		{
			indexOf = sb.indexOf(headerBundle.getString("_URLLink"));
			int iPlannerLink     = sb.indexOf(headerBundle.getString("_PlannerURLLink"));
			int iMyWorkLink      = sb.indexOf(headerBundle.getString("_MyWorkURLLink"));
			int iApprovalLink    = sb.indexOf(headerBundle.getString("_ApprovalsURLLink"));
			int iCollaborateLink = sb.indexOf(headerBundle.getString("_CollabURLLink"));
			int iDocsLink        = sb.indexOf(headerBundle.getString("_DocsURLLink"));

			int iIssueOpen       = sb.indexOf(headerBundle.getString("_IssueOpenIconLink"));
			int iIssueOverdue    = sb.indexOf(headerBundle.getString("_IssueOverdueIconLink"));

			String strHREF = "";
			int iImage = 0;

			if (indexOf > -1)
			{
				int iEndIndex = indexOf+headerBundle.getString("_URLLink").length();
				String reference = sb.substring(indexOf, iEndIndex);
				sb.replace(indexOf, iEndIndex, "<a href=\""+reference+"\">"+reference+"</a>");
			}
			else if (iPlannerLink > -1)
			{
				int iEndIndex = iPlannerLink+headerBundle.getString("_PlannerURLLink").length();
				String reference = sb.substring(iPlannerLink, iEndIndex);
				sb.replace(iPlannerLink, iEndIndex, "<a href=\""+reference+"\">"+reference+"</a>");
			}
			else if (iMyWorkLink > -1)
			{
				int iEndIndex = iMyWorkLink+headerBundle.getString("_MyWorkURLLink").length();
				String reference = sb.substring(iMyWorkLink, iEndIndex);
				sb.replace(iMyWorkLink, iEndIndex, "<a href=\""+reference+"\">"+reference+"</a>");
			}
			else if (iApprovalLink > -1)
			{
				int iEndIndex = iApprovalLink+headerBundle.getString("_ApprovalsURLLink").length();
				String reference = sb.substring(iApprovalLink, iEndIndex);
				sb.replace(iApprovalLink, iEndIndex, "<a href=\""+reference+"\">"+reference+"</a>");
			}
			else if (iCollaborateLink > -1)
			{
				int iEndIndex = iCollaborateLink+headerBundle.getString("_CollabURLLink").length();
				String reference = sb.substring(iCollaborateLink, iEndIndex);
				sb.replace(iCollaborateLink, iEndIndex, "<a href=\""+reference+"\">"+reference+"</a>");
			}
			else if (iDocsLink > -1)
			{
				int iEndIndex = iDocsLink+headerBundle.getString("_DocsURLLink").length();
				String reference = sb.substring(iDocsLink, iEndIndex);
				sb.replace(iDocsLink, iEndIndex, "<a href=\""+reference+"\">"+reference+"</a>");
			}
			else if (iIssueOpen > -1)
			{
				int iEndIndex = iIssueOpen+headerBundle.getString("_IssueOpenIconLink").length();

				String fullIcon = "issueopen.png";
				iImage = registerImage(ImageUtil.loadExtIconResource(fullIcon), 60);
				String reference = sb.substring(iIssueOpen, iEndIndex);
				sb.replace(iIssueOpen, iEndIndex, "<a href=\""+reference+"\"><img src=\"cid:IMAGE"+iImage+"\" style=\"border-style: none\"/></a>");
			}
			else if (iIssueOverdue > -1)
			{
				int iEndIndex = iIssueOverdue+headerBundle.getString("_IssueOverdueIconLink").length();

				String fullIcon = "issueoverdue.png";
				iImage = registerImage(ImageUtil.loadExtIconResource(fullIcon), 61);
				String reference = sb.substring(iIssueOverdue, iEndIndex);
				sb.replace(iIssueOverdue, iEndIndex, "<a href=\""+reference+"\"><img src=\"cid:IMAGE"+iImage+"\" style=\"border-style: none\"/></a>");
			}
		}

		int index = 0;
		while ((index = sb.indexOf("\t", index)) > -1)
		{
			sb.replace(index, index+1, "&nbsp;&nbsp;&nbsp;");
		}

		index = 0;
		while ((index = sb.indexOf("   ", index)) > -1)
		{
			sb.replace(index, index+3, "&nbsp;");
		}

		Util.escapeCharacters(sb);

		index = 0;
		while ((index = sb.indexOf("\n", index)) > -1)
		{
			sb.replace(index, index+1, "<br>");
		}

		return sb.toString();
	}
}
