/*
 * Provides the options-dialog page for editing the default duration and effort time scales. The
 * constructor lays out two labelled combos and fills both with every time scale from
 * TimeScale.iterator(false) except second and minute. onOptionChanged receives the
 * DefaultTimeScaleOptions and selects its current values, and reset() writes the combo selections
 * back into it. reset() therefore depends on onOptionChanged having run first.
 */
package com.selsaza.psnext.projectplanner;

import com.selsaza.psnext.framework.TimeScale;
import com.selsaza.psnext.framework.UserOptionItem;
import com.selsaza.psnext.framework.UserOptionsDialogPlugin;
import com.selsaza.psnext.framework.UserOptionsMasterDialog;
import com.selsaza.psnext.framework.UserOptionsTreeNode;
import com.selsaza.psnext.util.ExtGridBagLayout;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.ExtJComboBox;
import com.selsaza.psnext.util.ExtJLabel;
import com.selsaza.psnext.util.ExtJTitledPanel;
import com.selsaza.psnext.util.ExtResourceBundle;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JPanel;

public class DefaultTimeScalePlugin extends JPanel implements UserOptionsDialogPlugin {
    public static ResourceBundle resourceBundle = ExtResourceBundle.forBaseName("projectplanner.DefaultTimeScalePlugin");
    
    // The options to edit
    private DefaultTimeScaleOptions options;
    
    // Child controls
    private ExtJTitledPanel titledPanel = new ExtJTitledPanel();
    private ExtJLabel durationLabel = new ExtJLabel();
    private ExtGridBagLayout gridLayout = new ExtGridBagLayout();
    private ExtJLabel effortLabel = new ExtJLabel();
    private ExtJComboBox durationCombo = new ExtJComboBox();
    private ExtJComboBox effortCombo = new ExtJComboBox();
    private BorderLayout borderLayout = new BorderLayout();

    public DefaultTimeScalePlugin() {
	try {
	    this.buildLayout();
            
            // Both combo models are built on this one vector, but each model keeps its own
            // selection.
            Vector timeScales = new Vector();
            ExtIterator iter = TimeScale.iterator(false);
            // The iterator is read through current() before next() advances it, so the loop visits
            // each scale once, starting from the rewound position.
            iter.rewind();
            while (iter.hasNext()) {
                TimeScale ts = (TimeScale)iter.current();
                // Second and minute are not offered as default scales.
                if (ts != TimeScale.second && ts != TimeScale.minute)
                    timeScales.addElement(ts);
                iter.next();
            }
            
            durationCombo.setModel(new DefaultComboBoxModel(timeScales));
            effortCombo.setModel(new DefaultComboBoxModel(timeScales));
	    
	} catch (Exception exception) {
	    // A failure while building the panel is printed, and the panel is still created with
	    // whatever was set up so far.
	    exception.printStackTrace();
	}
    }

    public void onOptionChanged(UserOptionItem item) {
	// Keeps the item so that reset() can write into it later.
	this.options = (DefaultTimeScaleOptions)item;
	
	durationCombo.setSelectedItem(this.options.getDurationScale());
        effortCombo.setSelectedItem(this.options.getEffortScale());
    }

    public void attachDialog(UserOptionsMasterDialog dialog) {
    }
    
    public boolean isAvailable() {
	return true;
    }
    
    public void reset() {
        // Copies the combo selections into the options held since the last onOptionChanged call.
        this.options.setDurationScale(
            (TimeScale)durationCombo.getSelectedItem());
        
        this.options.setEffortScale(
            (TimeScale)effortCombo.getSelectedItem());
    }
    
    public Component asComponent() {
	return this;
    }
    
    public String getHelpKey(UserOptionsTreeNode node) {
	// The help key is the same for every tree node.
	return "dlgOptions.cmpGlobal.DefaultTimeScales";
    }
    
    private void buildLayout() throws Exception {
	durationCombo.setBundle(resourceBundle, "cbDuration");
        effortCombo.setBundle(resourceBundle, "cbEffort");
	titledPanel.setCompoundTitle(resourceBundle, "DefaultTimeScaleBox");
	
	this.setLayout(borderLayout);
	this.add(titledPanel, BorderLayout.NORTH);
	
        durationLabel.setBundleText(resourceBundle, "DuraScaleLbl");
        durationLabel.setLabelFor(durationCombo);
        
	titledPanel.setLayout(gridLayout);
	
        effortLabel.setBundleText(resourceBundle, "EffortScaleLbl");
        effortLabel.setLabelFor(effortCombo);
        
	// Duration label and combo share row 0, with the label in column 0 and the combo spanning
	// columns 1 to 2. In row 1, the effort label spans columns 0 to 1 and the effort combo sits in
	// column 2.
	titledPanel.add(durationLabel, new GridBagConstraints(0, 0, 1, 1, 0, 0
	    , GridBagConstraints.WEST
	    , GridBagConstraints.NONE
	    , new Insets(6, 6, 6, 6), 0, 0));

	titledPanel.add(durationCombo, new GridBagConstraints(1, 0, 2, 1, 1, 0
	    , GridBagConstraints.CENTER
	    , GridBagConstraints.HORIZONTAL
	    , new Insets(6, 6, 6, 6), 0, 0));

	titledPanel.add(effortLabel, new GridBagConstraints(0, 1, 2, 1, 0, 0
	    , GridBagConstraints.WEST
	    , GridBagConstraints.NONE
	    , new Insets(6, 6, 6, 6), 0, 0));

	titledPanel.add(effortCombo, new GridBagConstraints(2, 1, 1, 1, 1, 0
	    , GridBagConstraints.CENTER
	    , GridBagConstraints.HORIZONTAL
	    , new Insets(6, 6, 6, 6), 0, 0));
    }
}
