package com.selsaza.psnext.spreadsheet;

import com.selsaza.psnext.fieldengine.FieldCostData;
import com.selsaza.psnext.fieldengine.FieldCostData.costFormat;
import com.selsaza.psnext.fieldengine.FieldFormat;
import com.selsaza.psnext.framework.FieldCellEditorContainer;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.images.ImageUtil;
import com.selsaza.psnext.util.ExtJMenuItem;
import com.selsaza.psnext.util.LinkedNodeList;
import com.selsaza.psnext.util.Util;

import java.awt.Component;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.MessageFormat;

import javax.swing.Icon;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

/**
 * A derivative text component editor with an auxiliary format button.
 */
public class GridCellCostEditor extends GridCellWithButtonEditor implements ActionListener {
	/**
	 * Refreshed after a format change. It is either a FieldCellEditorContainer or a Grid; any
	 * other type is ignored.
	 */
	public Object target;
	public Sandbox sandbox;
	public boolean useCostValue = false;
	public boolean enabled = true;
	public Object costValue;

	/**
	 * Create the editor with the given parent container.
	 * @param container for relayout calls
	 *
	 */
	public GridCellCostEditor(Object container) {
		super(new FieldGridTextEditor(Util.getSandbox()));

		getButton().addActionListener(this);
		getButton().setMargin(new Insets(1, 0, 1, 0));
		sandbox = Util.getSandbox();
		requireEnabled = false;
		target = container;
	}

	/**
	 * Defined as true if the component's value has been changed since the
	 * component's value was last set with a call to setValue3, or the component's
	 * value was last reset using a call to {@link #resetEdit}(), or the value on
	 * the units button has been changed.
	 * 
	 * @return true if the value has been changed.
	 */
	@Override
	public boolean hasEdit() {
		// A change of format is an edit even if the text was not touched.
		return useCostValue || super.hasEdit();
	}

	/**
	 * Reset the edit status of the text component to false.
	 */
	@Override
	public void resetEdit() {
		useCostValue = false;
		super.resetEdit();
	}

	/**
	 * Refresh the target, which is either a field cell editor container or a
	 * grid.
	 */
	public void refreshTarget() {
		if (target instanceof FieldCellEditorContainer) {
			((FieldCellEditorContainer) target).isEditing();
		} else if (this.target instanceof Grid) {
			((Grid) target).refresh();
		}
	}

	/**
	 * When a button is pressed, display a menu of the available cost formats.
	 * 
	 * @param actionEvent
	 */
	@Override
	public void actionPerformed(ActionEvent actionEvent) {
		JPopupMenu items = buildFormatMenu(sandbox, costValue);
		items.show(getButton(), getButton().getWidth(), 0);
	}

	/**
	 * Set the value in the component.
	 *
	 * @param value A value for the component
	 */
	@Override
	public void setValue3(Object value) {
		costValue = value;
		super.setValue3(value);
	}

	/**
	 * Return the value of the editor.
	 *
	 * @return The value displayed in the editor.
	 */
	@Override
	public Object getValue3() {
		// After a format is picked, the converted cost value replaces the text in the field.
		if (useCostValue) {
			return costValue;
		}

		return super.getValue3();
	}

	/**
	 * Apply the selected cost format to the cost value with the proper conversion
	 * into the appropriate currency.
	 * 
	 * @param desiredFormat
	 */
	public void applyFormat(costFormat desiredFormat) {
		// avoid changing if read only!
		if (enabled) {
			useCostValue = true;
			// With no existing cost, the new value is 1000 in the chosen currency.
			double amount = 1000D;
			String currency = desiredFormat.currencyCode;
			if (costValue instanceof FieldCostData) {
				FieldCostData oldValue = (FieldCostData) costValue;
				FieldFormat oldFormat = oldValue.getFormat();
				if (oldFormat instanceof costFormat) {
					String storage = ((costFormat) oldFormat).storageCode;
					// The amount is converted into the old storage currency, not the chosen one. A
					// null storage code converts with "", and the "K" storage code keeps the
					// chosen currency.
					if (storage == null) {
						currency = "";
					} else if (!"K".equals(storage)) {
						currency = ((costFormat) oldFormat).storageCode;
					}
				}
				amount = oldValue.valueIn(currency);
			}
			FieldCostData newValue = new FieldCostData(sandbox, amount, currency);
			costValue = newValue;
			refreshTarget();
		}
	}

	/**
	 * Return the component used to paint the editor.
	 *
	 * @param cellProperties The cell attributes, needed for border and color
	 *          attributes.
	 * @param value the value to show in the editor.
	 * @return the component used to paint the editor.
	 */
	@Override
	public Component prepareEditor(GridCellEditorInfo cellProperties, Object value) {
		Component component = super.prepareEditor(cellProperties, value);

		// use the grid as the target when there is one
		if (cellProperties.getGrid() != null) {
			target = cellProperties.getGrid();
		}

		// turn on or off
		this.enabled = cellProperties.isCellEditable();

		// determine if we have an allowable value
		boolean goodOne = false;

		if (value instanceof FieldCostData) {
			FieldCostData costData = (FieldCostData) value;
			FieldFormat displayValue = costData.getFormat();
			costValue = value;
			// The button shows only for a FieldCostData whose format passes isValidFormat; any
			// other value hides it.
			if (GridCellCostRenderer.isValidFormat(displayValue)) {
				goodOne = true;
				// we have one set up, use it
				Icon icon = null;
				if (displayValue instanceof costFormat) {
					icon = ((costFormat) displayValue).getIcon();
				}

				// if we don't have one then use a default
				if (icon == null) {
					icon = ImageUtil.loadIcon("dotdotdot.gif");
				}
				getButton().setIcon(icon);
				getButton().refreshIcon();
			}
		}
		getButton().setVisible(goodOne);
		return component;
	}

	/**
	 * Return true if the button should be visible when the more buttons are to be
	 * shown, where false otherwise.
	 * 
	 * @param showAll True if all button detail is to be shown.
	 */
	@Override
	public boolean isButtonVisible(boolean showAll) {
		// A visible format button stays shown even when the base class would hide it.
		return super.isButtonVisible(showAll) || getButton().isVisible();
	}

	/**
	 * Build a menu for the formats
	 * 
	 * @param sandbox The field engine sandbox for calculations.
	 * @param value The value of the field.
	 * @return the popup menu
	 */
	public JPopupMenu buildFormatMenu(Sandbox sandbox, Object value) {
		JPopupMenu items = new JPopupMenu();

		// menu item used to measure text widths
		ExtJMenuItem sizer = new ExtJMenuItem();

		// figure out the largest text and value widths
		int maxTextWidth = 0;
		int maxValueWidth = 0;

		double cost = 1000D;
		FieldCostData costData = null;
		costFormat current = null;
		if (value instanceof FieldCostData) {
			costData = ((FieldCostData) value);
			// The menu shows the rates for the cost value taken with the "" currency, or for 1000
			// when there is no cost.
			cost = costData.valueIn("");
			current = (costFormat) costData.getFormat();
		}

		if (current == null) {
			if (costData == null) {
				current = sandbox.getDefaultCostFormat();
			} else {
				current = (costFormat) costData.getDefaultFormat();
			}
		}
		// Get the formats and find the max widths
		LinkedNodeList<costFormat> array;
		// Without input codes every sandbox format is listed. Otherwise only the listed codes are
		// used, and codes the sandbox does not know are skipped.
		if (current.inputCodes == null) {
			array = sandbox.getCostFormats();
		} else {
			array = new LinkedNodeList<costFormat>();
			for (int i = 0; i < current.inputCodes.length; i++) {
				costFormat cur = sandbox.getCostFormat(current.inputCodes[i], null);
				if (cur != null) {
					array.add(cur);
				}
			}
		}
		for (costFormat c : array) {
			maxTextWidth = measureMaxWidth(sizer, c.getDisplayName(), maxTextWidth);
			maxValueWidth = measureMaxWidth(sizer, c.formatValue(cost), maxValueWidth);
		}

		// fudge factor for some insets
		int emptyWidth = measureMaxWidth(sizer, "", 0);

		// adjust the string by these widths in a new table string
		// create the text
		String formatter = MessageFormat.format("<html><table CELLPADDING=\"0\"><tr><td  width=\"{0}\">"+"'{'0'}'"
				+"<b></td><td width=\"{1}\" align=RIGHT>"+"'{'1'}'"+"</b></td></tr></table></html>", maxTextWidth - emptyWidth, maxValueWidth - emptyWidth);

		// Menu items, in the order of the format list
		for (costFormat c : array) {
			// Exclude the internal one
			if (!"I".equals(c.currencyCode)) {
				CurrencyFormatMenuItem item = new CurrencyFormatMenuItem(c, formatter, cost);
				items.add(item);
				// Assumes every format has a currencyCode.
				if (c.currencyCode.equals(current.currencyCode)) {
					items.setSelected(item);
				}
			}
		}
		return items;
	}


	/**
	 * A menu item built around a currency format.
	 */
	class CurrencyFormatMenuItem extends ExtJMenuItem implements ActionListener {
		public costFormat format;

		/**
		 * Create a new CurrencyFormatMenuItem from a format and a text pattern.
		 * 
		 * @param costFormat {@link costFormat}
		 * @param pattern The format {@link MessageFormat} e.g. "'{'0'}' <b> '{'1'}' </b>"
		 * @param valueK The value in Thousand of currency that will be actually converted
		 */
		public CurrencyFormatMenuItem(costFormat costFormat, String pattern, double valueK) {
			super(MessageFormat.format(pattern, costFormat.getDisplayName(), costFormat.formatValue(valueK)));
			setIcon(costFormat.getIcon());
			format = costFormat;
			addActionListener(this);
			// Items are shown but disabled when the cell is read only.
			setEnabled(GridCellCostEditor.this.enabled);
		}

		/**
		 * Apply the format of this item.
		 */
		@Override
		public void actionPerformed(ActionEvent event) {
			applyFormat(format);
		}
	};

	/**
	 * Measure what the maximum width would be if the text were displayed in this
	 * component and return the largest value.
	 * 
	 * @param testText The text to use for the display calculation.
	 * @param maxWidth the maximum width of as many as have been calculated thus
	 *          far.
	 * @return the maximum width
	 */
	private static int measureMaxWidth(JMenuItem component, String testText, int maxWidth) {
		component.setText(testText);
		int testWidth = component.getPreferredSize().width;
		return testWidth > maxWidth ? testWidth : maxWidth;
	}

}
