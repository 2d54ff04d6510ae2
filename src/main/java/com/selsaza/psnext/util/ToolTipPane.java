/*
 * Shows tooltip content as HTML. The constructor installs an HTMLEditorKit and adds rules to the
 * document's style sheet: the look-and-feel label font, headings, monospaced elements, list
 * bullets, and note, tip and warn classes with images loaded as ImageUtil resources. setText also
 * turns inline base64 data images into icons inside the document. setBackground only records the
 * colour that paintComponent fills, plainly or as a gradient, before the text is drawn, and
 * activated links open through HelpUtil.
 */
package com.selsaza.psnext.util;

import com.selsaza.psnext.help.HelpUtil;
import com.selsaza.psnext.images.ImageUtil;

import java.awt.Color;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.net.URL;

import javax.swing.ImageIcon;
import javax.swing.JTextPane;
import javax.swing.UIManager;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.text.Document;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLDocument;
import javax.swing.text.html.HTMLEditorKit;
import javax.swing.text.html.StyleSheet;
import javax.xml.bind.DatatypeConverter;

/**
 * Editor pane that makes popup tooltips render nicely.
 *
 */
public class ToolTipPane extends JTextPane {

	public static final Log log = Log.getLoggerFor(ToolTipPane.class);
	/**
	 * Colour used by paintComponent. With gradientEnd non-null the fill runs vertically from this
	 * colour at the top to gradientEnd at the bottom; with it null the fill is plain.
	 */
	private Color background = Color.white;
	private Color gradientEnd = null;
	
	public ToolTipPane() {
		super();
		
		setOpaque(true);
		// Goes through the override below, so it sets only the field that paintComponent uses.
		setBackground(Color.white);
		addHyperlinkListener(new LinkFollower());

		setContentType("text/html");
		setCaretPosition(0);
		setEditable(false);
		
        HTMLEditorKit htmleditorkit = new HTMLEditorKit();
        // Setting the kit replaces the document, so the style sheet has to be read after this line
        // to get the sheet of the document that is shown.
        setEditorKit(htmleditorkit); 
        
        StyleSheet sheet = ((HTMLDocument) getDocument()).getStyleSheet();
        // Ensure the default label font is being used
        Font font = UIManager.getFont("Label.font");
        
        // fall back to a default font if none is defined
        if (font == null) {
        	font = new Font("SansSerif", Font.PLAIN, 12);
        }
        // Makes the body use the label font's family and point size; 12pt SansSerif applies when
        // the look and feel defines no label font.
        sheet.addRule("body { font-family: "
                + font.getFamily() + "; font-size: "
                + font.getSize() + "pt; color: black;}");
        
		sheet.addRule("h1 {font-weight: bold; margin-top: 0px; margin-bottom: 3px; font-size: 12pt;}");
		sheet.addRule("h2 {color: blue; font-weight: normal; margin-top: 3px; margin-bottom: 3px; font-size: 12pt;}");
		sheet.addRule("pre {font: 12pt monospaced; margin-left: 12pt;}");
		sheet.addRule("code {font: 12pt monospaced; }");
		sheet.addRule("samp {font: 12pt monospaced; }");
		sheet.addRule("cite {font-weight: bold; font-style: normal;}");
		sheet.addRule("kbd {font: 12pt monospaced; font-weight: bold; }");
		sheet.addRule("var {font-weight: normal; }");

		// The resource URLs are put into the list-style-image rules as strings, giving bullets at
		// the first and second nesting levels.
		String ballImgsrc = ImageUtil.class.getResource("grayball.gif").toString();
		String ballImgsrc2 = ImageUtil.class.getResource("ltgrayball.gif").toString();
		log.debug("Tooltip imgsrc: " + ballImgsrc);
		if (ballImgsrc != null)
			sheet.addRule("ul {margin-left: 28pt; list-style-image: " + ballImgsrc + ";}");
		else
			sheet.addRule("ul {margin-left: 28pt; }");
		if (ballImgsrc2 != null)
			sheet.addRule("ul ul {margin-left: 16pt; list-style-image: " + ballImgsrc2 + ";}");
		else
			sheet.addRule("ul ul {margin-left: 16pt; }");
		sheet.addRule("ol {margin-left: 28pt; }");

		// These images become the left-side background icons of the .note, .tip and .warn blocks,
		// with 20px of padding to keep text clear of them.
		String postImgsrc = ImageUtil.class.getResource("post.png").toString();
		String tipImgsrc = ImageUtil.class.getResource("helpclip.png").toString();
		String warnImgsrc = ImageUtil.class.getResource("warn.png").toString();
		sheet.addRule(".type {color: #107710; font-weight: normal; font-size: 12pt; margin-top: 0px;  margin-bottom: 3px; text-align:right;}");
		if (postImgsrc != null)
        	sheet.addRule(".note {display: run-in; margin-top: 6px; background-image: " + postImgsrc + "; background-repeat: no-repeat;  padding-left: 20px;}");
		else
        	sheet.addRule(".note {display: run-in; margin-top: 6px; }");
        sheet.addRule(".notehead {font-weight: bold; margin-top: 3px;}");
        if (tipImgsrc != null)
        	sheet.addRule(".tip {display: run-in; margin-top: 6px; background-image: " + tipImgsrc + "; background-repeat: no-repeat;  padding-left: 20px;}");
		else
        	sheet.addRule(".tip {display: run-in; margin-top: 6px; }");
        sheet.addRule(".tiphead {font-weight: bold; display: run-in; color: 107710;}");
        if (warnImgsrc != null)
        	sheet.addRule(".warn {display: run-in; margin-top: 6px; background-image: " + warnImgsrc + "; background-repeat: no-repeat;  padding-left: 20px;}");
		else
        	sheet.addRule(".warn {display: run-in; margin-top: 6px; }");
        sheet.addRule(".warnhead {font-weight: bold; display: run-in; color: red;}");
	}

	/**
	 * Overriden to support images embedded in the html to be created using Base64 encoding.
	 * 
	 * @see javax.swing.text.JTextComponent#setText(java.lang.String)
	 */
	public void setText(String text) {
		// The plain HTML is loaded first so that the document exists; embedded images are then
		// replaced inside it.
		super.setText(text);
		
		try {
			// A quick substring test skips the element scan for text without inline data images.
			if (text != null && text.contains("src=\"data:image")) {
				Document doc = getDocument();
				if (doc instanceof HTMLDocument) {
					HTMLDocument hdoc = (HTMLDocument) doc;
					HTMLDocument.Iterator it = hdoc.getIterator(HTML.Tag.IMG);
					while (it.isValid()) {
						String src = (String) it.getAttributes().getAttribute(HTML.Attribute.SRC);
						int offset = it.getStartOffset();
						int length = it.getEndOffset() - offset;
	
						if (src.startsWith("data:")) {
							// The greedy pattern removes everything up to and including the last
							// ";base64,", leaving only the encoded payload to decode.
							byte[] newSrc = DatatypeConverter.parseBase64Binary(src.replaceFirst("^.*;base64,", ""));
							ImageIcon icon = new ImageIcon(newSrc);
	
							// replace the model
							hdoc.remove(offset, length);
							setCaretPosition(offset);
							this.insertIcon(icon);
						}
						
						it.next();
					}
					invalidate();
				}
			}
		} catch (Throwable t) {
			log.error("Failed to replace embedded image. " + t.getMessage());
		}
	}

	
	/**
	 * Stores the colour without passing it on to the superclass.
	 */
	public void setBackground(Color color) {
		background = color;
	}
	
    public void addNotify() {
    	super.addNotify();
    }

    /**
     * Conditionally paints a gradient background if a gradient color is defined.
     */
    public void paintComponent(Graphics g) {
    	// Fills the whole area before the superclass paints, so the background lies under the
    	// text.
    	g.setColor(background);
    	Graphics2D g2 = (Graphics2D)g;
    	if (gradientEnd != null) {
    		g2.setPaint(new GradientPaint(0,0,background,0,getHeight(),gradientEnd));
    		g2.fillRect(0,0,getWidth(),getHeight());
    	} else {
			g.setColor(background);
			g.fillRect(0, 0, getWidth(), getHeight());
    	}
    		
    	// Rendering setup happens after the fill and before the text is drawn, so it applies to
    	// the text.
    	Util.configureGraphics2D(g2, true);
    	Util.configureGraphics(g, true);        
    	g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		
        super.paintComponent(g);
    }

    class LinkFollower implements HyperlinkListener {

        public LinkFollower() {
        }

        /**
         * Only ACTIVATED events open anything.
         */
        public void hyperlinkUpdate(HyperlinkEvent hle) {
            HyperlinkEvent.EventType t = hle.getEventType();
            if (t == HyperlinkEvent.EventType.ACTIVATED) {
            	// if the URL is set open it, otherwise use the description
            	// with surrounding backslashes stripped
            	URL url = null;
            	try {
                	url = hle.getURL();
                	if (url != null){
                		HelpUtil.openHelpPage(url.toString());
                	} else {
                		String desc = hle.getDescription();
                		// Strips at most one backslash at each end; a description written as
                		// \topic\ opens "topic".
                		if (desc.startsWith("\\"))
                			desc = desc.substring(1);
                		if (desc.endsWith("\\"))
                			desc = desc.substring(0,desc.length()-1);
                		HelpUtil.openHelpPage(desc);
                	}
            	} catch (Exception e) {
            		log.debug("ERROR: Trouble fetching url: " + url);
            	}
            } else if (t == HyperlinkEvent.EventType.ENTERED) {
                URL url = hle.getURL();
                if (url != null) {
                	url.toString();
                }
            } else if (t == HyperlinkEvent.EventType.EXITED) {
                URL url = hle.getURL();
                if (url != null) {
                	url.toString();
                }
            }
        }
    }
}
