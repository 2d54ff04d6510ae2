package com.selsaza.psnext.util;

import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.AWTEventListener;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;

import javax.swing.JComponent;
import javax.swing.JToolTip;
import javax.swing.Popup;
import javax.swing.PopupFactory;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

/**
 * The program's tool tip manager (Swing's shared one is switched off, see help.Help): it follows
 * the mouse over the whole program and, when it rests on a component with a tip text, shows the
 * component's tip (createToolTip) after the initial delay, for the display duration.
 */
public class ExtJToolTipManager implements AWTEventListener {

	private static ExtJToolTipManager instance = null;

	private boolean enabled = true;
	private final Timer showTimer;
	private final Timer hideTimer;
	private JComponent target = null;
	private Point mouse = null;
	private Popup popup = null;
	private boolean held = false;

	private ExtJToolTipManager() {
		showTimer = new Timer(750, new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				showTip();
			}
		});
		showTimer.setRepeats(false);
		hideTimer = new Timer(4000, new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				if (!held)
					hideTip();
			}
		});
		hideTimer.setRepeats(false);
		Toolkit.getDefaultToolkit().addAWTEventListener(this,
				AWTEvent.MOUSE_EVENT_MASK | AWTEvent.MOUSE_MOTION_EVENT_MASK);
	}

	public static synchronized ExtJToolTipManager getInstance() {
		if (instance == null)
			instance = new ExtJToolTipManager();
		return instance;
	}

	public void setInitialDelayMs(int ms) {
		showTimer.setInitialDelay(ms);
	}

	public void setDisplayDurationMs(int ms) {
		hideTimer.setInitialDelay(ms);
	}

	/** Hides the tip a while after the mouse left its component. */
	private final Timer leaveTimer = new Timer(500, new ActionListener() {
		@Override
		public void actionPerformed(ActionEvent e) {
			if (!held)
				hideTip();
		}
	});

	public void setHideDelayMs(int ms) {
		leaveTimer.setInitialDelay(ms);
		leaveTimer.setRepeats(false);
	}

	public void setTooltipsEnabled(boolean on) {
		enabled = on;
		if (!on)
			hideTip();
	}

	@Override
	public void eventDispatched(AWTEvent event) {
		if (!(event instanceof MouseEvent))
			return;
		MouseEvent e = (MouseEvent) event;
		switch (e.getID()) {
		case MouseEvent.MOUSE_PRESSED:
			if (!held)
				hideTip();
			showTimer.stop();
			break;
		case MouseEvent.MOUSE_MOVED:
		case MouseEvent.MOUSE_ENTERED:
			if (!enabled || held)
				return;
			Component c = SwingUtilities.getDeepestComponentAt(e.getComponent(), e.getX(), e.getY());
			JComponent jc = c instanceof JComponent ? (JComponent) c
					: (JComponent) SwingUtilities.getAncestorOfClass(JComponent.class, c);
			if (jc != target) {
				if (popup != null) {
					leaveTimer.setRepeats(false);
					leaveTimer.restart();
				}
				target = jc;
			} else {
				leaveTimer.stop();
			}
			mouse = e.getLocationOnScreen();
			if (popup == null)
				showTimer.restart();
			break;
		case MouseEvent.MOUSE_EXITED:
			if (e.getComponent() == target && !held)
				showTimer.stop();
			break;
		default:
			break;
		}
	}

	private void showTip() {
		JComponent c = target;
		if (!enabled || c == null || !c.isShowing() || mouse == null)
			return;
		String text = c.getToolTipText();
		if (text == null || text.length() == 0)
			return;
		JToolTip tip = c.createToolTip();
		tip.setTipText(text);
		hideTip();
		popup = PopupFactory.getSharedInstance().getPopup(c, tip, mouse.x + 12, mouse.y + 16);
		popup.show();
		hideTimer.restart();
	}

	private int namedCount = 0;

	/**
	 * The name the tip manager knows a component by: its own name, or, when it has none, a name
	 * made from its class that it is given here (so its tips can be told apart from others).
	 */
	public String getComponentName(JComponent c) {
		String name = c.getName();
		if (name == null) {
			name = c.getClass().getName() + "#" + (++namedCount);
			c.setName(name);
		}
		return name;
	}

	/** Keeps the tip shown now open until it is dismissed. */
	public void holdTip() {
		if (popup != null) {
			held = true;
			hideTimer.stop();
		}
	}

	/** Hides the tip shown now. */
	public void hideTip() {
		held = false;
		hideTimer.stop();
		leaveTimer.stop();
		if (popup != null) {
			popup.hide();
			popup = null;
		}
	}
}
