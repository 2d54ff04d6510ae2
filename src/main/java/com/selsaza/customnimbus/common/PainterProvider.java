package com.selsaza.customnimbus.common;

import java.awt.Graphics2D;

import javax.swing.JComponent;

/**
 * Interface to be implemented by a Painter provider.
 */ 
public interface PainterProvider
{
	/**
	 * Painter used for table row and column headers; the state value passed in selects which of
	 * its painters is drawn.
	 */
	public interface HeaderPainter
	{
		/**
		 * The state value is one of the PLAIN, HOVER or SELECTED codes defined on the implementing
		 * painter; any other value may draw nothing.
		 */
		public void paintHeader(Graphics2D g, JComponent c, int state);
	}

	/**
	 * Painter used for button states that Nimbus itself does not override, such as mouse over and
	 * pressed.
	 */
	public interface ButtonPainter
	{
		/**
		 * Width and height are given separately from the component, so an implementation paints
		 * within the size it is given and not the component bounds.
		 */
		public void paintButton(Graphics2D g, JComponent c, int w, int h);
	}
	
	/**
	 * Set the overrides for Nimbus components.
	 * @param maxZoom the maximum zoom.
	 */
	public void initCustomNimbus(double maxZoom);

	/**
	 * Override the UIDefault keys of the specified TextField.
	 * @param comp the TextField.
	 */
	public void setTextFieldOverrides(JComponent comp);

	/**
	 * Set the background Painter for a disabled text field.
	 * @param overrideLafPainter the Painter.
	 */
	public void setbackgroundDisabledPainter(Object overrideLafPainter);

	/**
	 * Set the background Painter for an enabled text field.
	 * @param overrideLafPainter the Painter.
	 */
	public void setbackgroundEnabledPainter(Object overrideLafPainter);

	/**
	 * Set the background Painter for a selected text field.
	 * @param overrideLafPainter the Painter.
	 */
	public void setbackgroundSelectedPainter(Object overrideLafPainter);

	/**
	 * Set the border Painter for a disabled text field.
	 * @param overrideLafPainter the Painter.
	 */
	public void setborderDisabledPainter(Object overrideLafPainter);

	/**
	 * Set the border Painter for a focused text field.
	 * @param overrideLafPainter the Painter.
	 */
	public void setborderFocusedPainter(Object overrideLafPainter);
	
	/**
	 * Set the border Painter for an enabled text field.
	 * @param overrideLafPainter the Painter.
	 */
	public void setborderEnabledPainter(Object overrideLafPainter);
	
	/**
	 * Get the table column header painter.
	 * @return the column header painter.
	 */
	public HeaderPainter getOverrideHeaderPainterForColumns();

	/**
	 * Set the table column header painter.
	 * @param overrideHeaderPainterForColumns the column header painter.
	 */
	public void setOverrideHeaderPainterForColumns(HeaderPainter overrideHeaderPainterForColumns);
	
	/**
	 * Get the table row header painter.
	 * @return the row header painter.
	 */
	public HeaderPainter getOverrideHeaderPainterForRows();

	/**
	 * Set the table row header painter.
	 * @param overrideHeaderPainterForRows the row header painter.
	 */
	public void setOverrideHeaderPainterForRows(HeaderPainter overrideHeaderPainterForRows);

	/**
	 * Get the button painter for mouse over state.
	 * @return the button painter for mouse over state.
	 */
	public ButtonPainter getOverrideMouseOverButtonPainter();

	/**
	 * Set the button painter for mouse over state.
	 * @param overrideMouseOverButtonPainter the button painter for mouse over state.
	 */
	public void setOverrideMouseOverButtonPainter(ButtonPainter overrideMouseOverButtonPainter);

	/**
	 * Get the button painter for pressed state.
	 * @return the button painter for pressed state.
	 */
	public ButtonPainter getOverridePressedButtonPainter();

	/**
	 * Set the button painter for pressed state.
	 * @param overridePressedButtonPainter the button painter for pressed state.
	 */
	public void setOverridePressedButtonPainter(ButtonPainter overridePressedButtonPainter);
}
