package com.selsaza.psnext.framework;

import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.ExtJComboBox;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.DefaultComboBoxModel;

/**
 * A convenience component that binds two comboboxes together to present a TimeScale and DateLabelPattern
 * as a logical unit, and empties the pattern combo for "none".
 */
public class TimeIntervalFormat implements ActionListener{
	private boolean fullLabels;
	
	/** 
	 * Combo with the scale
	 */
	public ExtJComboBox scaleCombo = new ExtJComboBox();
	
	/** 
	 * Combo with the pattern
	 */
	public ExtJComboBox patternCombo = new ExtJComboBox();

	
	public TimeIntervalFormat(Sandbox sandbox, TimeScale scale, DateLabelPattern pattern, boolean includeNone) {
		this(sandbox, scale, pattern, includeNone, false);
	}

	/**
	 * Create a TimeIntervalFormat
	 * @param sandbox context
	 * @param scale to select
	 * @param pattern to select
	 * @param includeNone whether to include an option for "none"
	 */
	public TimeIntervalFormat(Sandbox sandbox, TimeScale scale, DateLabelPattern pattern, boolean includeNone, boolean fullLabels) {
		this.fullLabels = fullLabels;
		
		scaleCombo.setName("cbScale");
		patternCombo.setName("cbPattern");
		
		Vector scales = new Vector();
		
		// "none" is placed first in the list, ahead of the built-in scales.
		if (includeNone)
			scales.addElement(TimeScale.none);
		
		ExtIterator stsIter = TimeScale.iterator(false);
		// The loop reads current() and then calls next() to advance; it does not use the value
		// that next() returns.
		for(stsIter.reset(); stsIter.hasNext();) {
			TimeScale ts = (TimeScale) stsIter.current();

			// Second and minute scales are never offered.
			if (ts != TimeScale.second && ts != TimeScale.minute)
				scales.addElement(ts);

			stsIter.next();
		}
		
		// fiscal time units
		ExtIterator fcridrIter = sandbox.getFiscalTimeScales().extIterator();
		for(fcridrIter.reset(); fcridrIter.hasNext();) {
			scales.addElement(fcridrIter.current());
			fcridrIter.next();
		}

		scaleCombo.setModel(new DefaultComboBoxModel(scales));
		scaleCombo.setSelectedItem(scale);

		// For "none", the pattern combo is emptied, so getPattern returns null.
		if (scale == TimeScale.none) {
			patternCombo.setModel(new DefaultComboBoxModel());
			patternCombo.setSelectedItem(null);
		}
		else {
			// A fiscal scale uses the patterns of its unit list.
			if (scale instanceof FiscalTimeScale) 
				scale = ((FiscalTimeScale) scale).getUnitList();

			patternCombo.setModel(new DefaultComboBoxModel(DateLabelPattern.getPatterns(scale, fullLabels)));
			patternCombo.setSelectedItem(pattern);
		}

		// Listeners are added after the first selections are made, so building the combos does not
		// fire onScaleChanged or onPatternChanged.
		scaleCombo.addActionListener(this);
		patternCombo.addActionListener(this);
	}
	
	public void actionPerformed(ActionEvent e) {
		if(e.getSource() == scaleCombo) {
			TimeScale ts = (TimeScale) scaleCombo.getSelectedItem();

			if (ts == TimeScale.none) {
				patternCombo.setModel(new DefaultComboBoxModel());
				patternCombo.setSelectedItem(null);
			}
			else {
				if (ts instanceof FiscalTimeScale)
					ts = ((FiscalTimeScale) ts).getUnitList();

				patternCombo.setModel(new DefaultComboBoxModel(DateLabelPattern.getPatterns(ts, fullLabels)));
				// Changing the scale drops the previous pattern and selects the default pattern
				// for the new scale.
				patternCombo.setSelectedItem(DateLabelPattern.getDefaultPattern(ts));
			}

			onScaleChanged(e);
		} else if(e.getSource() == patternCombo) {
			onPatternChanged(e);
		}
	}

	/**
	 * Override in order to react to changes
	 */
	public void onScaleChanged(ActionEvent evt) {
		
	}

	/**
	 * Override in order to react to changes
	 */
	public void onPatternChanged(ActionEvent evt) {
		
	}

	/** 
	 * Get the selected scale
	 * @return the selected TimeScale
	 */
	public TimeScale getScale() {
		return (TimeScale) scaleCombo.getSelectedItem();
	}

	/** 
	 * Get the selected date pattern
	 * @return DateLabelPattern or null if the scale is none.
	 */
	public DateLabelPattern getPattern() {
		return (DateLabelPattern) patternCombo.getSelectedItem();
	}
	
}
