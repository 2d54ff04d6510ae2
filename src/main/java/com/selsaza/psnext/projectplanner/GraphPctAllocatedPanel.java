/*
 * A panel with a checkbox that turns the percent text field and its label on or off together.
 */
package com.selsaza.psnext.projectplanner;

import com.selsaza.psnext.util.ExtJCheckBox;
import com.selsaza.psnext.util.ExtJLabel;
import com.selsaza.psnext.util.ExtJTextField;
import com.selsaza.psnext.util.ExtResourceBundle;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ResourceBundle;

import javax.swing.JPanel;

/**
 * The GraphPctAllocatedPanel provides the ability to set the
 * percent graph node filter options.
 */
public class GraphPctAllocatedPanel extends JPanel implements ActionListener {
	public static ResourceBundle bundle = ExtResourceBundle.forBaseName("projectplanner.GraphPctAllocatedPanel");

	public static interface Pref {
	}

	private ExtJCheckBox percentCheckBox;
	private ExtJTextField percentField;
	private ExtJLabel percentLabel;

	@Override
	public void addNotify() {
		// Font metrics are read only once the panel is added to a displayable parent. At that
		// point, the field's preferred width is set to the width of "000.00", while its preferred
		// height is kept.
		super.addNotify();
		Dimension pf = percentField.getPreferredSize();
		pf.width = getFontMetrics(getFont()).stringWidth("000.00");
		percentField.setPreferredSize(pf);
	}

	private void updateEnabledState() {
		percentField.setEnabled(percentCheckBox.isSelected());
		percentLabel.setEnabled(percentCheckBox.isSelected());
	}

	@Override
	public void actionPerformed(ActionEvent evt) {
		// Only the checkbox's events change the enabled state.
		if (evt.getSource() == percentCheckBox) {
			updateEnabledState();
		}
	}
}
