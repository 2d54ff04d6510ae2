/*
 * Renders a cell by handing the work to one of two inner renderers, created on first use, and
 * hosting the component it returns at a fixed child index of this panel. The word-wrap renderer is
 * used when the cell is enabled, and the label renderer when it is not. The wordWrap and clipText
 * settings are given to each inner renderer when it is created, and the setters also forward them
 * to an existing word-wrap renderer.
 */
package com.selsaza.psnext.spreadsheet;

import java.awt.BorderLayout;
import java.awt.Component;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.border.Border;

/**
 * This class handles the rendering of cells that have special fonts and color.
 * It reapplies the cell state on each render.
 * 
 */
public class GridCellTextRenderer extends JPanel implements GridCellRenderer {

	private GridCellWordWrapRenderer wordWrapRenderer = null;
	private GridCellLabelRenderer labelRenderer = null;

	public Border border;
	public int componentIndex;
	public boolean wordWrap = false;
	public boolean clipText = false;

	public GridCellTextRenderer() {
		this(null);
	}

	public GridCellTextRenderer(Border b) {
		border = b;
		setOpaque(true);
		setDoubleBuffered(false);
		setLayout(new BorderLayout());
		componentIndex = 0;
	}

	/**
	 * The label renderer receives wordWrap only when it is built, so later calls to setWordWrap do
	 * not change it.
	 */
	private GridCellRenderer getRenderer(boolean usePlainText) {
		if (usePlainText) {
			if (wordWrapRenderer == null) {
				wordWrapRenderer = new GridCellWordWrapRenderer(wordWrap, clipText);
			}
			return wordWrapRenderer;
		} else {
			if (labelRenderer == null) {
				labelRenderer = new GridCellLabelRenderer(wordWrap);
			}
			return labelRenderer;
		}
	}

	/**
	 * Set up our little world with the data provided by the model.
	 */
	@Override
	public Component prepareRenderer(GridCellRendererInfo context, Object value) {
		GridCellComponent.applyStyle(context, this);

		// Use our own border - if we have one
		if (border != null) {
			setBorder(border);
		}

		// Rendering performed here
		JComponent c = (JComponent) getRenderer(context.isEnabled()).prepareRenderer(context, value);
		// The inner component's border is cleared so only this panel's border is drawn.
		c.setBorder(null);

		// If a different component holds the slot, such as the label from a disabled cell before
		// an enabled one is drawn, it is removed, and then the new component is added at the same
		// index.
		if (componentIndex < getComponentCount()) {
			if (getComponent(componentIndex) != c) {
				remove(componentIndex);
			}
		}

		if (c.getParent() != this) {
			add(c, BorderLayout.CENTER, componentIndex);
		}

		return this;
	}

	public int getWrappedHeight(int width) {
		int prefHeight = 0;
		// Returns 0 unless the hosted child is the word-wrap renderer; a child must already be
		// present at componentIndex, as prepareRenderer ensures.
		Component c = getComponent(componentIndex);
		if (c instanceof GridCellWordWrapRenderer) {
			GridCellWordWrapRenderer ww = (GridCellWordWrapRenderer) c;
			prefHeight = ww.getHeightForWidth(width);
		}
		return prefHeight;
	}

	public void setWordWrap(boolean wordWrap) {
		this.wordWrap = wordWrap;
		if (wordWrapRenderer != null) {
			wordWrapRenderer.setWrapEnabled(wordWrap);
		}
	}

	public void setClipText(boolean clipText) {
		this.clipText = clipText;
		if (wordWrapRenderer != null) {
			wordWrapRenderer.setTruncateEnabled(clipText);
		}
	}
}
