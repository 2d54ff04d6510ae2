package com.selsaza.psnext.spreadsheet;

import com.selsaza.psnext.util.ErrorProcessing;

import java.awt.Color;
import java.awt.Component;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.JComponent;
import javax.swing.JLabel;

/**
 * A header cell renderer that paints a vertical gradient background from the
 * cell foreground color to the cell background color.
 */
public class GridCellHeaderGradientRenderer extends GridCellTextRenderer {
	public JLabel label;
	public Color startColor = Color.white;
	public Color endColor = Color.white;

	/**
	 * Create a cell renderer for a column header.
	 */
	public GridCellHeaderGradientRenderer () {
		// componentIndex 1 makes the text component come after the label added at index 0 on the
		// East side.
		super(null);
		label = new JLabel();

		componentIndex = 1;
		add(label, "East", 0);
	}

	/**
	 * Paint the background with the gradient.
	 * 
	 * @param g The graphics context for painting the header.
	 */
	@Override
	public void paintComponent(Graphics g) {
		Component[] children = this.getComponents();
		for (int i = 0; i < children.length; ++i) {
			// Children are made transparent so the gradient shows through them.
			if (children[i] instanceof javax.swing.JComponent) {
				((javax.swing.JComponent) children[i]).setOpaque(false);
			}
		}
		// Painting is skipped while an error is being handled, so a failing paint does not report
		// again and loop.
		if (!ErrorProcessing.isHandlingError()) {
			try {
				Graphics2D g2d = (Graphics2D) g;

				// Draw the gradient background.
				GradientPaint bkgdGradient = new GradientPaint(0, 0, startColor, 0, this.getHeight(), endColor);
				g2d.setPaint(bkgdGradient);
				g2d.fillRect(0, 0, this.getWidth(), this.getHeight());
			} catch (Throwable t) {
				ErrorProcessing.handleFatal(t, "Error during MyTaskHeaderPanel paint operation.");
			}
		}
	}

	/**
	 * Capture the gradient colors from the cell and render the text in white.
	 * 
	 * @return the component used to paint the cell.
	 */
	@Override
	public Component prepareRenderer(GridCellRendererInfo props, Object value) {
		label.setBackground(props.getBackground());
		// Capture the colors from the cell and set the foreground color to white.
		startColor = props.getForeground();
		endColor = props.getBackground();
		props.setForeground(Color.white);
		return super.prepareRenderer(props, value);
	}
}
