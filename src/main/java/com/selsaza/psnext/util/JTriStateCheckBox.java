/*
 * Keeps a three-valued state beside the Swing button model's selected flag, where only CHECKED
 * marks the model selected. Clicks go through a custom toggle model whose release handler advances
 * the state with nextState, then fires the change and action events. No look-and-feel icon shows
 * MIXED, so paintComponent draws a dash over the box. Setting MIXED turns the third state on, and
 * turning it off drops MIXED to UNCHECKED.
 */
package com.selsaza.psnext.util;

import java.awt.Graphics;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.util.ResourceBundle;

import javax.swing.Icon;
import javax.swing.JToggleButton;
import javax.swing.UIManager;

/**
 * A check box with a third state, MIXED ("don't care": values differ, or no override), shown as
 * a dash in the box. With the third state enabled a click goes unchecked, checked, mixed, and
 * round again; otherwise it toggles.
 */
public class JTriStateCheckBox extends ExtJCheckBox {

	public static final long serialVersionUID = 1L;

	/** The three states. */
	public static enum State { UNCHECKED, CHECKED, MIXED }

	/**
	 * Several aliases name each state, so any alias compares == to its enum constant.
	 */
	public static final State UNCHECKED = State.UNCHECKED;
	public static final State UNSELECTED = State.UNCHECKED;
	public static final State NOT_SELECTED = State.UNCHECKED;
	public static final State CHECKED = State.CHECKED;
	public static final State SELECTED = State.CHECKED;
	public static final State MIXED = State.MIXED;
	public static final State DONT_CARE = State.MIXED;
	public static final State INDETERMINATE = State.MIXED;

	private State state = State.UNCHECKED;
	private boolean triStateEnabled;

	public JTriStateCheckBox() {
		this(false);
	}

	public JTriStateCheckBox(boolean triStateEnabled) {
		this(triStateEnabled, false);
	}

	/** @param startMixed whether the box starts in the MIXED state */
	public JTriStateCheckBox(boolean triStateEnabled, boolean startMixed) {
		super();
		this.triStateEnabled = triStateEnabled;
		setModel(new TriStateModel());
		// startMixed only counts when the third state is enabled, so (false, true) starts
		// UNCHECKED.
		setState(startMixed && triStateEnabled ? State.MIXED : State.UNCHECKED);
	}

	public State getState() {
		return state;
	}

	public void setState(State newState) {
		state = newState == null ? State.UNCHECKED : newState;
		// Setting MIXED while the third state is disabled enables it, so later clicks cycle
		// through MIXED too.
		if (!triStateEnabled && state == State.MIXED)
			triStateEnabled = true;
		// MIXED leaves the model unselected, so isSelected() reads false for both MIXED and
		// UNCHECKED.
		getModel().setSelected(state == State.CHECKED);
		repaint();
	}

	/** The state as a number: 0 unchecked, 1 checked, 2 mixed. */
	public int getStateValue() {
		// Depends on the declaration order of State, so reordering the constants changes these
		// numbers.
		return state.ordinal();
	}

	public void setStateValue(int value) {
		// Any value other than 1 or 2, negatives included, gives UNCHECKED.
		setState(value == 1 ? State.CHECKED : value == 2 ? State.MIXED : State.UNCHECKED);
	}

	public void setChecked(boolean checked) {
		setState(checked ? State.CHECKED : State.UNCHECKED);
	}

	@Override
	public void setSelected(boolean selected) {
		setState(selected ? State.CHECKED : State.UNCHECKED);
	}

	public void setTriStateEnabled(boolean enabled) {
		triStateEnabled = enabled;
		if (!enabled && state == State.MIXED)
			setState(State.UNCHECKED);
	}

	public void setHelpKey(String key) {
		helpKey = key;
	}

	public void loadBundleText(ResourceBundle bundle, String key) {
		bindBundle(bundle, key);
	}

	private State nextState() {
		switch (state) {
		case UNCHECKED:
			return State.CHECKED;
		case CHECKED:
			// With the third state on, a click cycles UNCHECKED, CHECKED, MIXED, UNCHECKED.
			return triStateEnabled ? State.MIXED : State.UNCHECKED;
		default:
			return State.UNCHECKED;
		}
	}

	@Override
	protected void paintComponent(Graphics g) {
		super.paintComponent(g);
		if (state == State.MIXED) {
			Icon icon = UIManager.getIcon("CheckBox.icon");
			// If the look and feel has no check box icon, a 13 by 13 box is assumed.
			int w = icon != null ? icon.getIconWidth() : 13;
			int h = icon != null ? icon.getIconHeight() : 13;
			Insets in = getInsets();
			int x = in.left;
			int y = (getHeight() - h) / 2;
			g.setColor(isEnabled() ? getForeground() : UIManager.getColor("CheckBox.disabledText") != null
					? UIManager.getColor("CheckBox.disabledText") : getForeground());
			// The dash is half the box wide and 2 pixels high, just above the middle: for 13 by 13
			// it starts 3 in and 5 down and is 6 wide.
			g.fillRect(x + w / 4, y + h / 2 - 1, w / 2, 2);
		}
	}

	/** Moves to the next state when a click is released on the box. */
	private class TriStateModel extends JToggleButton.ToggleButtonModel {
		public static final long serialVersionUID = 1L;

		@Override
		public void setPressed(boolean pressed) {
			// A repeated or disabled press changes nothing and fires no events.
			if (isPressed() == pressed || !isEnabled())
				return;
			// A release while armed (pointer still on the button) is a click, and the state moves
			// on before the change event so listeners see the new state.
			boolean click = !pressed && isArmed();
			if (click)
				setState(nextState());
			if (pressed)
				stateMask |= PRESSED;
			else
				stateMask &= ~PRESSED;
			fireStateChanged();
			if (click)
				fireActionPerformed(new ActionEvent(JTriStateCheckBox.this, ActionEvent.ACTION_PERFORMED,
						getActionCommand(), System.currentTimeMillis(), 0));
		}
	}
}
