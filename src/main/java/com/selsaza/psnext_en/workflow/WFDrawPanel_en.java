/*
 * Supplies toolbar tooltips, zoom accelerator names and messages for a workflow state drawing
 * panel.
 */
package com.selsaza.psnext_en.workflow;

import java.util.ListResourceBundle;

/** English strings of workflow.WFDrawPanel. */
public class WFDrawPanel_en extends ListResourceBundle
{
	@Override
	protected Object[][] getContents()
	{
		// The zoom _accel and _tip keys hold the same text but are looked up separately, so
		// changing one leaves the other as it is. In_use_delete_msg is phrased as a yes or no
		// question.
		return new Object[][] {
			{ "Background_color", "Background color" },
			{ "Insert_tip", "Insert State" },
			{ "Delete_tip", "Delete State" },
			{ "AutoArrange_tip", "Auto Arrange" },
			{ "History_tip", "View Deleted State History" },
			{ "BackgroundColor_tip", "Background Color" },
			{ "In_use_delete_msg", "This work flow is in use. Delete the selected states?" },
			{ "Cannot_remove_all", "Cannot remove all" },
			{ "No_history", "No history" },
			{ "Style_tip", "Style" },
			{ "ZoomIn_accel", "Zoom In" },
			{ "ZoomIn_tip", "Zoom In" },
			{ "ZoomOut_accel", "Zoom Out" },
			{ "ZoomOut_tip", "Zoom Out" },
		};
	}
}
