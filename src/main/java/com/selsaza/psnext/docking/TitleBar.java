/*
 * A title bar panel for docked cargo: a stretching title label followed by three buttons whose
 * visibility follows the maximized state and the cargo's closability. Its colours come from active
 * and inactive pairs applied by setActive. Tooltips come from the port's cargo whose title matches
 * the bar, and the bar registers with the help system once, on its first attach.
 */
package com.selsaza.psnext.docking;

import com.selsaza.psnext.help.Help;
import com.selsaza.psnext.util.JCustomToolTip;
import com.selsaza.psnext.util.Util;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.MouseEvent;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JToolTip;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;

public class TitleBar extends JPanel {

	public static class IconButton extends JButton {

		public IconButton(Icon icon) {
			setFocusPainted(false);
			setFocusable(false);
			setMargin(new Insets(0, 0, 0, 0));
			setOpaque(true);
			setIcon(icon);
		}
	}

	private JLabel titleLabel;
	private Font titleFont;

	private JButton firstButton; // close
	private JButton secondButton; // maximize
	private JButton thirdButton; // restore

	private Color activeBackground;
	private Color activeForeground;
	private Color inactiveBackground;
	private Color inactiveForeground;

	public boolean active = false;

	public TitleBar(Port port) {
		setLayout(new GridBagLayout());
		setFocusable(false);
		setBorder(new LineBorder(UIManager.getColor("TabbedPane.borderHightlightColor")));

		this.port = port;

		titleLabel = new JLabel();
		titleLabel.setBorder(new EmptyBorder(0, 0, 0, 0));
		setTitleFont(UIManager.getFont("TabbedPane.font"));
		setActiveBackground(UIManager.getColor("TabbedPane.background"));
		setInactiveBackground(Color.GRAY);
		setActiveForeground(UIManager.getColor("TabbedPane.foreground"));
		// Inactive text starts with the active colour, so only the background differs until a
		// setter changes it.
		setInactiveForeground(activeForeground);

		int gap = 1;

		// When this look-and-feel check passes, NimbusDockingButton instances and a 2-pixel gap
		// are used instead of icon buttons taken from the port.
		if (Util.hasLookAndFeel(4)) {
			gap = 2;
			setFirstButton(new NimbusDockingButton(1, this));
			setSecondButton(new NimbusDockingButton(0, this));
			setThirdButton(new NimbusDockingButton(2, this));
		} else {
			setFirstButton(new IconButton(port.getCloseIcon()));
			setSecondButton(new IconButton(port.getMaximizeIcon()));
			setThirdButton(new IconButton(port.getMinimizeIcon()));
		}
		// Only the label has horizontal weight, so it takes all spare width and pushes the buttons
		// to the right edge; columns 3 to 5 show the second, third and first buttons in that
		// order.
		add(titleLabel, new GridBagConstraints(0, 0, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 5, 0, 5), 0, 0));
		add(secondButton, new GridBagConstraints(3, 0, 1, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 0, gap), 0, 0));
		add(thirdButton, new GridBagConstraints(4, 0, 1, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 0, gap), 0, 0));
		add(firstButton, new GridBagConstraints(5, 0, 1, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 0, gap), 0, 0));

		// setActive later replaces this background by copying the label's colour onto the panel.
		setBackground(Color.RED);
		// A zero minimum size lets containers shrink the bar completely.
		setMinimumSize(new Dimension(0, 0));
	}

	public void setTitleFont(Font font) {
		titleFont = font;
		if (titleFont != null) {
			titleLabel.setFont(titleFont);
		}
	}

	public boolean isActive() {
		return active;
	}

	public void setActiveBackground(Color c) {
		activeBackground = c;
	}

	public void setActiveForeground(Color c) {
		activeForeground = c;
	}

	public void setInactiveBackground(Color c) {
		inactiveBackground = c;
	}

	public void setInactiveForeground(Color c) {
		inactiveForeground = c;
	}

	public JButton getFirstButton() {
		return firstButton;
	}

	public void setFirstButton(JButton firstButton) {
		this.firstButton = firstButton;
	}

	public JButton getSecondButton() {
		return secondButton;
	}

	public void setSecondButton(JButton secondButton) {
		this.secondButton = secondButton;
	}

	public JButton getThirdButton() {
		return thirdButton;
	}

	public void setThirdButton(JButton thirdButton) {
		this.thirdButton = thirdButton;
	}

	public void setTitle(String title) {
		titleLabel.setText(title);
	}

	public String getTitle() {
		return titleLabel.getText();
	}

	public void updateButtons(Cargo cargo, boolean maximized, boolean active) {
		// The cargo must not be null. When maximized, only the third button shows; otherwise the
		// second shows, and the first shows as well if the cargo is closable.
		firstButton.setVisible(!maximized && cargo.isClosable());
		secondButton.setVisible(!maximized);
		thirdButton.setVisible(maximized);
	}

	public void setActive(boolean active) {
		titleLabel.setBackground(active ? activeBackground : inactiveBackground);
		titleLabel.setForeground(active ? activeForeground : inactiveForeground);
		// The label is not made opaque, so the colour seen is the panel's background, copied from
		// the label here.
		setBackground(titleLabel.getBackground());
		this.active = active;
		repaint();
	}

	/**
	 * True until the first addNotify registers with Help; nothing here sets it back, so
	 * registration happens at most once per instance.
	 */
	public boolean helpRegistered = true;
	public JToolTip toolTip = null;

	@Override
	public void addNotify() {
		super.addNotify();
		if (helpRegistered) {
			Help.getInstance().register(this);
			helpRegistered = false;
		}
	}

	@Override
	public JToolTip createToolTip() {
		// One tooltip is created lazily and reused for later requests.
		if (toolTip == null) {
			toolTip = new JCustomToolTip(this, true);
			System.out.println("ExtCheckBox.createToolTip created");
		}
		return toolTip;
	}

	@Override
	public void setName(String name_) {
		super.setName(name_);
	}

	public Port port;

	@Override
	public String getToolTipText(MouseEvent event) {
		event.getPoint();
		// The mouse position plays no part: the tooltip depends only on the bar's title, so cargos
		// with the same title give the same lookup result.
		Cargo cargo = port.findCargoByTitle(getTitle());
		if (cargo instanceof DefaultCargo) {
			return ((DefaultCargo) cargo).getToolTip();
		} else {
			// The fallback repeats the same title lookup, so it also returns null when no
			// DefaultCargo matches.
			return getToolTipText();
		}
	}

	@Override
	public String getToolTipText() {
		Cargo cargo = port.findCargoByTitle(getTitle());
		if (cargo instanceof DefaultCargo) {
			return ((DefaultCargo) cargo).getToolTip();
		} else {
			return null;
		}
	}
}
