package com.selsaza.psnext.util;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Insets;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.SwingConstants;

/**
 * A navigation bar button: a flat icon (its own component, which can show a hover icon) above the
 * button's caption.
 */
public class FlatIconNavbarButton extends ExtJButton {

	public static final long serialVersionUID = 1L;

	/** The bundle and key of the caption (help). */
	protected String bundleName = null;
	protected String textKey = null;

	protected IconComponent iconComponent;

	/** @param flat whether the button draws no content area or border of its own */
	public FlatIconNavbarButton(boolean flat) {
		super();
		iconComponent = new IconComponent();
		setLayout(new BorderLayout());
		add(iconComponent, BorderLayout.NORTH);
		setVerticalAlignment(SwingConstants.BOTTOM);
		if (flat) {
			setContentAreaFilled(false);
			setBorderPainted(false);
		}
	}

	/** The icon goes to the icon component. */
	@Override
	public void setIcon(Icon icon) {
		if (iconComponent == null)
			super.setIcon(icon);
		else
			iconComponent.setIcon(icon);
	}

	@Override
	public Icon getIcon() {
		return iconComponent == null ? super.getIcon() : iconComponent.getIcon();
	}

	/** The icon shown while the mouse is over the button. */
	public void setHoverIcon(Icon icon) {
		iconComponent.hoverIcon = icon;
	}

	/** Enables or disables the button and its icon. */
	public void refreshEnabled(boolean enabled) {
		setEnabled(enabled);
		iconComponent.setEnabled(enabled);
	}

	/** Room for the icon above the caption. */
	@Override
	public Dimension getPreferredSize() {
		Dimension icon = iconComponent.getPreferredSize();
		Insets in = getInsets();
		FontMetrics fm = getFontMetrics(getFont());
		String text = getText();
		int textWidth = 0;
		int textHeight = 0;
		if (text != null && text.length() > 0) {
			JLabel probe = new JLabel(text);
			probe.setFont(getFont());
			Dimension t = probe.getPreferredSize();
			textWidth = t.width;
			textHeight = Math.max(t.height, fm.getHeight());
		}
		return new Dimension(Math.max(icon.width, textWidth) + in.left + in.right,
				icon.height + textHeight + in.top + in.bottom);
	}

	/**
	 * The icon of the button; while highlighted (see setHighlighted) it shows the hover icon when
	 * the mouse is over it.
	 */
	public static class IconComponent extends JLabel {
		public static final long serialVersionUID = 1L;

		private Icon hoverIcon = null;
		private Icon normalIcon = null;
		private boolean highlighted = true;
		private boolean over = false;

		public IconComponent() {
			super();
			setHorizontalAlignment(SwingConstants.CENTER);
			addMouseListener(new MouseAdapter() {
				@Override
				public void mouseEntered(MouseEvent e) {
					over = true;
					showIcon();
				}

				@Override
				public void mouseExited(MouseEvent e) {
					over = false;
					showIcon();
				}
			});
		}

		@Override
		public void setIcon(Icon icon) {
			normalIcon = icon;
			showIcon();
		}

		public void setHighlighted(boolean highlighted) {
			this.highlighted = highlighted;
			showIcon();
		}

		private void showIcon() {
			super.setIcon(highlighted && over && hoverIcon != null ? hoverIcon : normalIcon);
		}
	}
}
