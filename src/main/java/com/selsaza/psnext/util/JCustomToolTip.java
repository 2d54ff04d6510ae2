package com.selsaza.psnext.util;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Insets;

import javax.swing.JComponent;
import javax.swing.JToolTip;

/**
 * The program's tool tip: the tip text shown in a ToolTipPane (HTML with links and pictures).
 * The tip shown now (see ExtJToolTipManager) can be held open to follow its links (F2, help
 * mode) and dismissed (Escape, or a click outside it).
 */
public class JCustomToolTip extends JToolTip {

	public static final long serialVersionUID = 1L;

	/** The tip on the screen now, or null. */
	private static JCustomToolTip shownTip = null;

	private final ToolTipPane pane = new ToolTipPane();
	private final boolean rich;

	/**
	 * @param component the component whose tip this is
	 * @param rich whether the text is shown as HTML in a ToolTipPane (else as a plain tip)
	 */
	public JCustomToolTip(JComponent component, boolean rich) {
		super();
		this.rich = rich;
		setComponent(component);
		if (rich) {
			setLayout(new BorderLayout());
			add(pane, BorderLayout.CENTER);
		}
	}

	@Override
	public void setTipText(String tipText) {
		super.setTipText(tipText);
		if (rich) {
			String text = tipText == null ? "" : tipText;
			pane.setText(text.startsWith("<html>") ? text : "<html><body>" + Util.escapeHtml(text).replace("\n", "<br>") + "</body></html>");
		}
	}

	@Override
	public Dimension getPreferredSize() {
		if (!rich)
			return super.getPreferredSize();
		Dimension d = pane.getPreferredSize();
		if (d.width > 400) {
			pane.setSize(400, Short.MAX_VALUE);
			d = pane.getPreferredSize();
			d = new Dimension(400, d.height);
		}
		Insets in = getInsets();
		return new Dimension(d.width + in.left + in.right, d.height + in.top + in.bottom);
	}

	@Override
	public void addNotify() {
		super.addNotify();
		shownTip = this;
	}

	@Override
	public void removeNotify() {
		if (shownTip == this)
			shownTip = null;
		super.removeNotify();
	}

	/** Holds the tip on the screen now open, so its links can be followed. */
	public static void activateHelpMode() {
		if (shownTip != null)
			ExtJToolTipManager.getInstance().holdTip();
	}

	/** Hides the tip on the screen now. */
	public static void dismissTip() {
		ExtJToolTipManager.getInstance().hideTip();
	}

	/** Hides the tip on the screen now unless the point (on the screen) is inside it. */
	public static void hideIfMouseOutside(int x, int y) {
		JCustomToolTip tip = shownTip;
		if (tip == null || !tip.isShowing())
			return;
		Point p = tip.getLocationOnScreen();
		if (!new Rectangle(p.x, p.y, tip.getWidth(), tip.getHeight()).contains(x, y))
			dismissTip();
	}
}
