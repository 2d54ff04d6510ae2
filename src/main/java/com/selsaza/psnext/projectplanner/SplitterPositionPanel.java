/*
 * Edits a splitter column preference through a check box and a number field. It reads the value
 * from a Pref when built and writes it back when savePreference is called. A negative column
 * stands for no splitter, shown as a cleared box and an empty field.
 */
package com.selsaza.psnext.projectplanner;

import com.selsaza.psnext.util.ExtGridBagLayout;
import com.selsaza.psnext.util.ExtJCheckBox;
import com.selsaza.psnext.util.ExtJTextField;
import com.selsaza.psnext.util.ExtResourceBundle;

import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ResourceBundle;

import javax.swing.JPanel;

public class SplitterPositionPanel
	extends JPanel
	implements ActionListener
{
	public static ResourceBundle bundle = ExtResourceBundle.forBaseName("projectplanner.SplitterPositionPanel");

	public interface Pref
	{
		int getSplitterColumn();
		void setSplitterColumn(int col);
	}

	private Pref prefs;
	private ExtJCheckBox enableCheckBox = new ExtJCheckBox(bundle, "SplitterPosBtn");
	private ExtJTextField columnField = new ExtJTextField();

	public SplitterPositionPanel(Pref prefs)
	{
		this.prefs = prefs;
		setLayout(new ExtGridBagLayout());
		columnField.setColumns(4);

		add(enableCheckBox, new GridBagConstraints(0,0,1,1,0.0,0.0
												    ,GridBagConstraints.WEST,GridBagConstraints.NONE,new Insets(6,0,6,6),0,0));
		add(columnField, new GridBagConstraints(1,0,1,1,1.0,0.0
														 ,GridBagConstraints.WEST,GridBagConstraints.NONE,new Insets(6,6,6,6),0,0));

		// fill in controls with current preferences

		int col = prefs.getSplitterColumn();
		enableCheckBox.setSelected(col >= 0);
		columnField.setText(col >= 0 ? Integer.toString(col) : "");
		// Sets the field's enabled state to match the box at start, since the listener reacts only
		// to later toggles.
		columnField.setEnabled(enableCheckBox.isSelected());

		enableCheckBox.addActionListener(this);
		columnField.bindResource(bundle, "tfSplitterCol");
	}

	public void savePreference()
	{
		int col = -1;

		if (enableCheckBox.isSelected())
 		{
 			try
 			{
 				String text = columnField.getText();
 				// Text that can't be parsed leaves col at -1, and any negative number is clamped
 				// to -1; for example, "7" saves 7, while "-5" and "abc" both save -1.
 				col = Math.max(-1, Integer.parseInt(text));
 			}
 			catch (NumberFormatException ex) {}
  		}

		prefs.setSplitterColumn(col);
	}

	public void actionPerformed(ActionEvent e)
	{
		// Keeps the number field usable only while the check box is ticked.
		if (e.getSource() == enableCheckBox)
			columnField.setEnabled(enableCheckBox.isSelected());
	}
}
