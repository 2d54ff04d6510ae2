package com.selsaza.psnext.util;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JColorChooser;

/**
 * The dialog box containing the JColorChooser does not have a getter to 
 * retrieve the selected color. This class solves the problem by keeping
 * track of the latest user selection.
 */
public class ColorTracker implements ActionListener {
	public Color color;
  public JColorChooser chooser;
	
	public ColorTracker(JColorChooser c) {
		chooser = c;
	} 
	@Override
	public void actionPerformed(ActionEvent e) {
		// The chooser's color is recorded on each action, so getColor returns null until the first
		// action arrives.
		color = chooser.getColor();
	} 
	public Color getColor() {
		return color;
	}
}
