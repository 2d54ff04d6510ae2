package com.selsaza.psnext.graph;

import com.selsaza.psnext.util.ExtGridBagLayout;
import com.selsaza.psnext.util.ExtJRadioButton;
import com.selsaza.psnext.util.ExtJTitledPanel;

import java.awt.GridLayout;
import java.util.ResourceBundle;

import javax.swing.ButtonGroup;

/**
 * Bar style panel.
 */
public class BarStylePanel extends ExtJTitledPanel {

	/** Resource bundle.*/
	public static ResourceBundle resources = com.selsaza.psnext.util.
			ExtResourceBundle.loadBundle("graph.BarStylePanel");
	
	/**
	 * Preference.
	 */
	private Pref pref;
	
	/** Groups the bar style radio buttons.*/
	private ButtonGroup group = new ButtonGroup();
	/** Button for 'Side by side'.*/
	private ExtJRadioButton sideBySideButton = new ExtJRadioButton(resources, 
	"Side_by_side");
	/** Button for 'Stacked'.*/
	private ExtJRadioButton stackedButton = new ExtJRadioButton(resources, 
			"Stacked");
	/**
	 *  Button for 'Overlapped'.
	 */
	private ExtJRadioButton overlappedButton = new ExtJRadioButton(resources, 
			"Overlapped");
	
	/**
	 * Constructs a new instance, saving a reference to the given preferences.
	 * @param pref preference
	 */
	public BarStylePanel(Pref pref) {
		this.pref = pref;
		setLayout(new ExtGridBagLayout());
		
		setTitleFromBundle(resources, "MultibarBox");
		// The GridLayout replaces the ExtGridBagLayout set above, so the three buttons stack in
		// one column, one per row.
		setLayout(new GridLayout(3, 1));
		add(sideBySideButton);
		add(stackedButton);
		add(overlappedButton);
		
		group.add(sideBySideButton);
		group.add(stackedButton);
		group.add(overlappedButton);
		// styles: 0 = side by side, 1 = stacked, 2 = overlapped
		sideBySideButton.setSelected(pref.getStyle() == 0);
		// A style other than 0, 1 or 2 leaves every button unselected, and save() then keeps that
		// value unchanged.
		stackedButton.setSelected(pref.getStyle() == 1);
		overlappedButton.setSelected(pref.getStyle() == 2);
	}
	
	/**
	 * Saves the bar style for the dialog box.
	 */
	public void save() {
		// Writes nothing when no button is selected, so an out-of-range style read at construction
		// survives a save.
		if (sideBySideButton.isSelected())
			pref.setStyle(0);
		else if (stackedButton.isSelected())
			pref.setStyle(1);
		else if (overlappedButton.isSelected())
			pref.setStyle(2);
	}
	
	/**
	 * Interface for accessing the bar style preferences.
	 */
	public interface Pref {
		
		/**
		 * Returns the style for the bar.
		 * @return int bar style
		 */
		int getStyle();
		
		/**
		 *  Sets the style for the bar.
		 *  
		 * @param style int bar style
		 */
		void setStyle(int style);
	}
}
