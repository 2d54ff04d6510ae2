package com.selsaza.psnext.projectplanner;

import com.selsaza.psnext.util.ExtJCheckBox;

/**
 * Specialized checkbox which allows the user to set whether zeroes should
 * be hidden
 */
public class HideZeroValuesPanel extends ExtJCheckBox {

	private Options options;

	/**
	 * Creates the checkbox and sets its selection according to the <code>options</code> setting.
	 * @param options {@link Options} that holds whether zeroes should be hidden.
	 */
	public HideZeroValuesPanel(Options options) {
		super(DistrFieldsEditPanel.resourceBundle, "HideZeroes");
		this.options = options;
		setSelected(options.isHideZeroes());
	}

	/**
	 * Sets the "Hide Zero Values" behavior based on this checkbox's selection state
	 */
	public void apply() {
		options.setHideZeroes(isSelected());
	}

	/**
	 * The interface which holds the setting edited by a HideZeroValuesPanel
	 */
	public static interface Options {
		/**
		 * Whether zeroes should be hidden
		 * @return true if zeroes should be hidden, false otherwise
		 */
		boolean isHideZeroes();

		/**
		 * Sets whether zeroes should be hidden
		 * @param b true if zeroes should be hidden, false otherwise
		 */
		void setHideZeroes(boolean b);
	}
}
