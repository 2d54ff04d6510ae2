package com.selsaza.psnext.light.client;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.FlexTable;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.Image;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.Widget;
import com.selsaza.psnext.light.shared.AddTaskData;

import java.io.Serializable;
import java.util.Date;

/**
 * One header row per work package; the task rows that follow it must carry the "taskPackage" style
 * to be toggled by its image.
 */
public class PackageLine implements Serializable{

	private static final long serialVersionUID = -4067585947151163050L;
	private AddTaskData taskData;
	private int rowIndex;
	private Image toggleImage;
	private FlexTable table;


	public PackageLine(AddTaskData taskData) {
		this.taskData = taskData;
	}
	
	/**
	 * Creates a ProjectNameWidget holding the toggle image and the work package name,
	 * and adds it as a new row to the table.
	 * @param table The table to wherein is placed newly created row.
	 * @param date Not used.
	 * @param numColumns The number of columns in the table.
	 * @return the table
	 */
	public FlexTable addRow(
			FlexTable table,
			Date date, 
			int numColumns) {

		this.table = table;
		// The new row is appended, so its index is the current row count; the collapse handler
		// relies on this index staying valid, so rows must not be inserted above it later.
		rowIndex = this.table.getRowCount();
		
		
		 // Package rows start expanded, matching the absence of "collapsedRow" on the new row.
		 toggleImage = new Image(timesheet.images.getMinusSignImage());
			// set up a collapse handler for the image
			CollapseHandler collapseHandler = new CollapseHandler();
			toggleImage.addClickHandler(collapseHandler);
			
		// Wrap the toggle image and the work package name in one widget
		ProjectLine.ProjectNameWidget workPackageNameWidget = new ProjectLine.ProjectNameWidget(
				toggleImage,
				taskData.getWorkPackageName());

		this.table.setWidget(
				rowIndex,
				0, 
				workPackageNameWidget);
		
		// Column 0 holds the toggle and name, column 1 the package id, columns 2 and 3 stay blank.
		this.table.getCellFormatter().addStyleName(
				rowIndex,
				0,
				"taskName");
		
		this.table.setText(
				rowIndex,
				1, 
				taskData.getWorkPackageId());
		
		this.table.getCellFormatter().addStyleName(
				rowIndex, 
				1, 
				"taskID");

		
		this.table.setText(
				rowIndex,
				2, 
				"");
		
		this.table.setText(
				rowIndex, 
				3, 
				"");
		

		// Let the last cell span the remaining columns
		this.table.getFlexCellFormatter().setColSpan(
				rowIndex,
				4,
				numColumns + 5);
		
		// The "packageRow" style is what the project handler matches to find and restore package
		// rows.
		this.table.getRowFormatter().addStyleName(
				rowIndex, 
				"packageRow");
		
		return this.table;
	}
	/**
	 * Static accessors keep the fields private while letting other classes reach a line's row,
	 * table and image.
	 */
	public static int getRowIndex(PackageLine pl) {
		return pl.rowIndex;
	}
	public static FlexTable getTable(PackageLine pl) {
		return pl.table;
	}
	public static Image getToggleImage(PackageLine pl) {
		return pl.toggleImage;
	}
	/**
	 * This class is added as handler to the toggle image on each package row. It collapses or expands
	 * the task rows that directly follow the package row.
	 */
	public class CollapseHandler implements ClickHandler {
		
		public void onClick(ClickEvent event) {
			
			// The row style, not a field, holds the collapsed state, so it survives other code
			// touching the row.
			Boolean collapsed = table.getRowFormatter().getStyleName(rowIndex).contains(
					"collapsedRow");
			
			// Only the contiguous run of "taskPackage" rows below belongs to this package; the
			// first other row ends the scan.
			for(int currentRow = rowIndex + 1; currentRow < table.getRowCount(); currentRow++) {
				if(table.getRowFormatter().getStyleName(currentRow).contains(
						"taskPackage")) {
					// Rows are shown when the package was collapsed and hidden when it was
					// expanded, so the flag doubles as the new visibility.
					table.getRowFormatter().setVisible(currentRow, collapsed);
				} else {
					break;
				}
			}
			
			if (collapsed) {
				
				table.getRowFormatter().removeStyleName(rowIndex, "collapsedRow");
				toggleImage.setResource(timesheet.images.getMinusSignImage());
			} else {
				
				table.getRowFormatter().addStyleName(rowIndex, "collapsedRow");
				toggleImage.setResource(timesheet.images.getPlusSignImage());
			}
		}

	}
	
	public static class PackageNameWidget extends Composite {

		
		public PackageNameWidget(
				Widget anchorWidget, 
				String packageName) {
			FlowPanel panel = new FlowPanel();
			initWidget(panel);
			panel.addStyleName("projectHideOutline");
			panel.addStyleName("packageNameWidget");
			anchorWidget.addStyleName("projectHideOutline");
			anchorWidget.addStyleName("showHide");
			panel.add(anchorWidget);
			
			Label projectLabel = new Label(packageName);
			projectLabel.addStyleName("packageName");
			projectLabel.addStyleName("projectHideOutline");
			panel.add(projectLabel);
		}
	}


}
