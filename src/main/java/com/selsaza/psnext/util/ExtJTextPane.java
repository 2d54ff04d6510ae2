package com.selsaza.psnext.util;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.io.StringWriter;

import javax.swing.BorderFactory;
import javax.swing.JTextPane;
import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.Document;
import javax.swing.text.EditorKit;
import javax.swing.text.GapContent;
import javax.swing.text.StyleContext;
import javax.swing.text.StyledEditorKit;
import javax.swing.text.html.HTMLEditorKit;

/**
 * Override JTextPane class to do:
 * - background color
 * - stretch/shrink width to fit the viewport, or keep a fixed width
 * - provide the text in HTML format
 */

public class ExtJTextPane extends JTextPane implements FormattedTextAutoTest {

	/** shared editor kit to provide html rendering to the test system */
	public static final HTMLEditorKit htmlEditorKit = new HTMLEditorKit();
	
	public Color background = null;
	public ExtJTextPane() {
		super();
		// Opaque before the colour is set, because setOpaque(false) would null the remembered
		// colour.
		setOpaque(true); // so background is not transparent any longer!
		setBackground(Color.white);
	}
	
	@Override
	public void setBackground(Color c) {
		background = c;
		// in fixed mode, make the component background transparent
		if (!fillBackground)
			super.setBackground(new Color(7, 7, 7, 0));
	}

	@Override
	public void setOpaque(boolean flag) {
		super.setOpaque(flag);
		// if flag is false, nullify background so it doesn't paint!
		if (!flag) background = null;		
	}
	
	/**
	 * Styled editor kit whose documents use a fresh StyleContext.
	 */
    @Override
	public EditorKit createDefaultEditorKit() {
		EditorKit editor = new StyledEditorKit() {
			@Override
			public Document createDefaultDocument() {
				return new DefaultStyledDocument(
						new GapContent(256), new StyleContext());
			}
		};
		return editor;
	}
    
    private boolean fillBackground = true;
    public void setFillBackground(boolean yes) {
    	fillBackground = yes;
		// force a resize event by changing the size
		setSize(getWidth() , getHeight() + (fillBackground ? -1 : 1));
		// restore background and border when stretching
		if (fillBackground) {
			// Puts back the colour that fixed mode hid behind a transparent one.
			super.setBackground(background);
			setBorder(BorderFactory.createLineBorder(Color.gray , 1));
		}
		repaint();
    }

    public ExtJTextPane(boolean stretch) {
    	this();
    	fillBackground = !stretch;
    }

    @Override
	public void paintComponent(Graphics g) {
    	// fill background
    	Util.setAntialiasing(g, true);
    	Color bg = background;
    	if (bg != null) {
			Graphics2D g2 = (Graphics2D) g;
			g2.setPaint(bg);
			Rectangle r = getBounds();
			g2.fill(new Rectangle(0, 0, r.width, r.height));
    	}

    	// paint contents
        super.paintComponent(g);
    }
    
	@Override
	public boolean getScrollableTracksViewportWidth() {
		// forces text wrap to fill viewport width if we're in stretching mode
		return fillBackground;
	}

	@Override
	public void setSize(Dimension d) {
		// in fixed mode, never become narrower than the parent
		if (!fillBackground) // we're in fixed mode	
		    if (d.width < getParent().getSize().width)
		    	d.width = getParent().getSize().width;
		super.setSize(d);
	}

	@Override
	public final String getFormattedText(boolean justTheTextPlease) {
		Document doc = getDocument();
		StringWriter writer = new StringWriter();
		try {
			// The length is a fixed upper bound on the characters written.
			htmlEditorKit.write(writer, doc, 0, 10000000);
			// normalise line endings to \n
			String html = writer.toString().replaceAll("\r\n", "\n");
			// remove the head section
			int start = html.indexOf("<head>");
			int end = html.indexOf("</head>");
			if (start > 0 && end > 0 && end > start) {
				// Seven is the length of "</head>", so the whole head element is cut out; a head
				// at index 0 is kept because start must be above 0.
				html = html.substring(0 , start) + html.substring(end + 7 , html.length());
			}
			
			// strip out date/time stamp if present
			if (!justTheTextPlease) {
				// find the prefix date
				int prefixStart = html.indexOf("-----[");
				int prefixEnd = html.indexOf("]-----");
			    if (prefixStart > 0 && prefixEnd > 0 && prefixEnd > prefixStart) {
			    	ParseData data = new ParseData();
					// go up and thru prefix to see if we can find a prefix date
					ExtSimpleDateFormat dateFormat = new ExtSimpleDateFormat();
					// Skips the six characters of "-----[" and tries a date parse at each later
					// position; the first success cuts the parsed date out, leaving the brackets.
					for (int i = prefixStart + 6; i < prefixEnd; i++) {
						data.setIndex(i);
						if (dateFormat.parseDate(html, data) != null && data.getParseStatus() > 0) {
						    return html.substring(0, i) + html.substring(data.getIndex() , html.length());
						}
					}
			    }
			}
			// return as is
			return html;
		} catch (Throwable t) {
		}
		// Any failure, including an Error, ends in this fixed marker text instead of an exception.
		return "***Exception in ExtJTextPane.getFormattedText()";
	}
	
	/** test framework formatting - just the content please */
	@Override
	public final String getFormattedText() {
		return getFormattedText(false);
	}
}
