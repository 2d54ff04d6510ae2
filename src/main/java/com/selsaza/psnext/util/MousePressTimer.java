package com.selsaza.psnext.util;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

/**
 * MousePressTimer - this class works like a javax.swing.Timer, with the added
 * ability of handling an auto-repeat property when the pressed mouse button
 * is held.
 */
public class MousePressTimer extends javax.swing.Timer implements MouseListener,
		ActionListener {

	public Component component = null;
	public int initialDelay = 500;
	public int minDelay = 500;

	/**
	 * Constructet method.
	 * 
	 * @param ms
	 *            The number of milliseconds between timer ticks.
	 * @param anActionListener
	 *            The action listener to add.
	 * @param minDelay
	 *            The shortest time possible between timer ticks.
	 * @param component
	 *            the component that will hook itself up to listen to mouse
	 *            events.
	 * 
	 * @see javax.swing.Timer#Timer(int,java.awt.event.ActionListener)
	 */
	public MousePressTimer(Component component, int ms,
			ActionListener anActionListener, int minDelay) {
		super(ms, anActionListener);

		// Kept so mousePressed can restore the starting delay after the delay has shrunk during a
		// repeat.
		this.initialDelay = ms;
		this.minDelay = minDelay;

		setComponent(component);

		// Only need to sign up as an action listener if the
		// auto repeat feature has been set.
		if (minDelay < initialDelay) {
			addActionListener(this);
		}
	}

	/**
	 * When repeat has been enable an action listener is added to the timer, in
	 * order to implement this, so simply change the ticking interval.
	 * 
	 * @param e
	 *            the action event supplied by the timer.
	 * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
	 */
	public void actionPerformed(ActionEvent e) {
		// Only for events coming from a timer.
		if (e.getSource() instanceof javax.swing.Timer) {
			javax.swing.Timer timer = (javax.swing.Timer) e.getSource();
			// Each tick shortens the delay to two thirds, down to minDelay: for example 500, 333,
			// 222 and so on until minDelay is reached.
			timer.setDelay(Math.max(2 * timer.getDelay() / 3, minDelay));
		}
	}

	/**
	 * This method sets the component that needs to have the mouse event
	 * handling listed hooked up.
	 * 
	 * @param aComponent
	 *            the component to listen to mouse events.
	 */
	public void setComponent(Component aComponent) {
		// Remove the old hook
		if (aComponent != component) {
			// Switching components moves the listener, so one timer never listens to two
			// components.
			if (component != null) {
				component.removeMouseListener(this);
			}
			// Add the new
			if (aComponent != null) {
				aComponent.addMouseListener(this);
			}

			component = aComponent;
		}
	}

	/**
	 * implemented mouse listener method
	 * 
	 * @param e
	 *            the mouse event
	 */
	public void mouseClicked(MouseEvent e) {
	}

	/**
	 * implemented mouse listener method
	 * 
	 * @param e
	 *            the mouse event
	 */
	public void mouseEntered(MouseEvent e) {
	}

	/**
	 * implemented mouse listener method
	 * 
	 * @param e
	 *            the mouse event
	 */
	public void mouseExited(MouseEvent e) {
		// Leaving the component stops the repeat, even while the button is still held.
		stop();
	}

	/**
	 * implemented mouse listener method
	 * 
	 * @param e
	 *            the mouse event
	 */
	public void mouseReleased(MouseEvent e) {
		stop();
	}

	/**
	 * implemented mouse listener method
	 * 
	 * @param e
	 *            the mouse event
	 */
	public void mousePressed(MouseEvent e) {
		// Popup-trigger presses and disabled components do not start the timer.
		if (!e.isPopupTrigger()
				&& ((Component) e.getSource()).isEnabled()) {
			// Restores the full starting delay, so every press begins slow and speeds up again.
			setDelay(initialDelay);
			restart();
		}
	}
}
