/*
 * Renders a grid cell as a styled text pane inside a panel, with an optional icon label placed
 * around it. prepareRenderer applies the cell style, turns the context's alignment, colors,
 * underline and font into one attribute set, and reloads the pane's document with the value's text
 * in those attributes. When built to center vertically, paint measures the pane before each paint
 * and stores the spare height in centerOffset, which CenteringBorder adds as extra top inset so
 * short text sits in the middle of a tall cell. A centerOffset of -1 marks the non-centered mode
 * and switches this off.
 */
package com.selsaza.psnext.spreadsheet;

import com.selsaza.psnext.help.Help;
import com.selsaza.psnext.util.ErrorProcessing;
import com.selsaza.psnext.util.ExtJTextPane;
import com.selsaza.psnext.util.NimbusUtilities;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Rectangle;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextPane;
import javax.swing.border.AbstractBorder;
import javax.swing.border.Border;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.Document;
import javax.swing.text.GapContent;
import javax.swing.text.JTextComponent;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyleContext;
import javax.swing.text.StyledDocument;
import javax.swing.text.StyledEditorKit;

public class GridCellTextAreaRenderer extends JPanel implements GridCellRenderer {

	private JTextPane textPane;
	/**
	 * Holds -1 when vertical centering is off; otherwise it is the top padding for the paint in
	 * progress, and it is 0 between paints.
	 */
	private transient int centerOffset = 0;

	public GridCellTextAreaRenderer() {
		this(true);
	}

	public GridCellTextAreaRenderer(boolean centeredVertically) {
		this.setLayout(new BorderLayout(2, 2));

		textPane = new ExtJTextPane() {
			@Override
			public void scrollRectToVisible(Rectangle r) {
				// Climbs the parent chain while each component is visible; only when the chain
				// runs out at null, meaning every ancestor was visible, is the scroll passed on.
				Component c = this;
				while ((c != null) && c.isVisible()) {
					c = c.getParent();
				}
				if (c == null) {
					super.scrollRectToVisible(r);
				}
			}
		};
		Help.getToolTipManager().getComponentName(textPane);
		NimbusUtilities.setContentMargins(textPane, new Insets(3, 3, 3, 3));

		add(textPane, BorderLayout.CENTER);
		if (centeredVertically) {
			textPane.setBorder(new CenteringBorder(null));
		} else {
			centerOffset = -1;
		}
	}

	public GridCellTextAreaRenderer(boolean centeredVertically, boolean useGradientSelection) {
		this(centeredVertically);
		if (textPane instanceof ExtJTextPane) {
			((ExtJTextPane) textPane).setFillBackground(useGradientSelection);
		}
	}

	/**
	 * Define whether or not the field is editable or not.
	 */
	public void setEditable(boolean editable) {
		textPane.setEditable(editable);
	}

	public void setTextFieldName(String name) {
		textPane.setName("tf" + name);
	}

	/**
	 * Set up our little world with the data provided by the model.
	 */
	@Override
	public Component prepareRenderer(GridCellRendererInfo context, Object value) {
		// prep the stuff as a part of GridCellComponent
		GridCellComponent.applyStyle(context, this);

		// Display text area
		textPane.setForeground(context.getForeground());
		textPane.setBackground(context.getBackground());
		textPane.setOpaque(true);
		textPane.setFont(context.getFont());

		SimpleAttributeSet attrs = createAttributes(context);
		// Replacing both paragraph and character attributes on the pane sets the style that
		// setContent's insert then uses for the whole text.
		textPane.setParagraphAttributes(attrs, true); // Attributes are used for
														// next insert
		textPane.setCharacterAttributes(attrs, true); // Attributes are used for
														// next insert

		setContent(value, attrs);

		// Dropping all children first removes the icon label added for an earlier cell, so labels
		// do not pile up as the renderer is reused.
		removeAll();
		add(textPane, BorderLayout.CENTER);

		// Display icon if any
		if (context.getIcon() != null) {
			JLabel jl = new JLabel(context.getIcon());

			// The icon goes on the side opposite the text position: for LEADING in a left-to-right
			// layout the label goes east, leaving the text on the left. A position of -1 puts the
			// label at CENTER, where BorderLayout shows it instead of the text pane. Any other
			// position adds no label.
			switch (context.getTextPosition()) {
			case JLabel.LEADING:
				add(jl, this.getComponentOrientation().isLeftToRight() ? BorderLayout.EAST : BorderLayout.WEST);
				break;
			case JLabel.TRAILING:
				add(jl, this.getComponentOrientation().isLeftToRight() ? BorderLayout.WEST : BorderLayout.EAST);
				break;
			case JLabel.BOTTOM:
				add(jl, BorderLayout.NORTH);
				break;
			case -1:
				add(jl, BorderLayout.CENTER);
				break;
			case JLabel.TOP:
				add(jl, BorderLayout.SOUTH);
				break;
			}
		}

		return this;
	}

	public static SimpleAttributeSet createAttributes(GridCellRendererInfo context) {
		SimpleAttributeSet attrs = new SimpleAttributeSet();

		int alignment = StyleConstants.ALIGN_LEFT;
		// Only CENTER and RIGHT map to their paragraph alignments; every other value, LEADING and
		// TRAILING included, falls back to left.
		switch (context.getAlignment()) {
		case JLabel.CENTER:
			alignment = StyleConstants.ALIGN_CENTER;
			break;
		case JLabel.RIGHT:
			alignment = StyleConstants.ALIGN_RIGHT;
			break;
		case JLabel.LEFT:
		default:
			break;
		}
		StyleConstants.setAlignment(attrs, alignment);

		// Colors and font attributes are set only when the context supplies them, so a null leaves
		// the pane's own setting in force. Underline is always written.
		if (context.getBackground() != null) {
			StyleConstants.setBackground(attrs, context.getBackground());
		}

		if (context.getForeground() != null) {
			StyleConstants.setForeground(attrs, context.getForeground());
		}

		StyleConstants.setUnderline(attrs, context.isUnderline());

		if (context.getFont() != null) {
			StyleConstants.setFontFamily(attrs, context.getFont().getFamily());
			StyleConstants.setFontSize(attrs, context.getFont().getSize());
			StyleConstants.setBold(attrs, context.getFont().isBold());
			StyleConstants.setItalic(attrs, context.getFont().isItalic());
		}

		return attrs;
	}

	public void setContent(Object value, SimpleAttributeSet attrs) {
		try {
			StyledDocument doc = textPane.getStyledDocument();
			// The whole document is cleared before inserting, so a null value leaves the pane
			// empty.
			doc.remove(0, doc.getLength());

			if (value != null) {
				doc.insertString(0, value.toString(), attrs);
			}
		} catch (BadLocationException ex) {
		}
	}

	public void setValue(Object object) {
		// Passes no attribute set, so the text is inserted without the style that createAttributes
		// builds.
		setContent(object, null);
	}

	/**
	 * Make sure the text pane has a usable size in both dimensions before
	 * computing the preferred size.
	 */
	@Override
	public Dimension getPreferredSize() {
		// A negative width or height is replaced before asking the layout: both negative gives 0
		// by 0, while one negative dimension becomes Short.MAX_VALUE and the other is kept.
		if (textPane.getWidth() < 0) {
			if (textPane.getHeight() < 0) {
				textPane.setSize(new Dimension(0, 0));
			} else {
				textPane.setSize(new Dimension(Short.MAX_VALUE, textPane.getHeight()));
			}
		} else if (textPane.getHeight() < 0) {
			textPane.setSize(new Dimension(textPane.getWidth(), Short.MAX_VALUE));
		}

		return super.getPreferredSize();
	}

	@Override
	/**
	 * Override paint to trap exceptions.
	 */
	public void paint(Graphics g) {
		// Painting is skipped entirely while an error is already being handled.
		if (ErrorProcessing.isHandlingError()) {
			return;
		}

		try {
			if (centerOffset != -1) {
				// Resetting to 0 first keeps the pane's preferred height from including the
				// padding of an earlier paint. For example, a preferred height of 20 in a pane 50
				// high gives an offset of (50 - 20) / 2 = 15.
				centerOffset = 0;
				int prefHeight = this.textPane.getPreferredSize().height;
				int currentHeight = this.textPane.getHeight();
				if (prefHeight < currentHeight) {
					centerOffset = (currentHeight - prefHeight) / 2;
				} else {
					centerOffset = 0;
				}
			}
			super.paint(g);
			// The offset is cleared after painting so layout code that reads the insets later sees
			// no extra padding.
			if (centerOffset > 0) {
				centerOffset = 0;
			}
		} catch (Throwable exc) {
			ErrorProcessing.handleFatal(exc, "Error during GridCellTextAreaRenderer paint operation.");
		}
	}

	public JTextComponent getTextComponent() {
		return textPane;
	}

	/**
	 * Paints through an optional inner border; its insets are the inner border's insets, or zeros,
	 * plus centerOffset on top when that is positive.
	 */
	class CenteringBorder extends AbstractBorder {
		public Border innerBorder = null;

		public CenteringBorder(Border inner) {
			this.innerBorder = inner;
		}

		@Override
		public void paintBorder(Component c, Graphics g, int x, int y, int width, int height) {
			if (innerBorder != null) {
				innerBorder.paintBorder(c, g, x, y, width, height);
			}
		}

		@Override
		public Insets getBorderInsets(Component c) {
			final Insets result;
			if (innerBorder != null) {
				result = innerBorder.getBorderInsets(c);
			} else {
				result = new Insets(0, 0, 0, 0);
			}

			if (centerOffset > 0) {
				result.top += centerOffset;
			}

			return result;
		}
	}

	public static int getCenterOffset(GridCellTextAreaRenderer renderer) {
		return renderer.centerOffset;
	}

	/**
	 * Each default document gets a fresh StyleContext and a 256-slot gap buffer, so styles defined
	 * in one document are not shared with documents from other kits.
	 */
	public static class SeparateStylesEditorKit extends StyledEditorKit {
		@Override
		public Document createDefaultDocument() {
			return new DefaultStyledDocument(new GapContent(256), new StyleContext());
		}
	}
}
