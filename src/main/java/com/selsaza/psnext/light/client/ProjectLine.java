package com.selsaza.psnext.light.client;

import com.google.gwt.core.client.GWT;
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

/**
 * One header row per project; the rows that follow it with task or package styles are toggled by
 * its image.
 */
public class ProjectLine implements Serializable {

	private static final long serialVersionUID = -4067585947151163050L;
	public AddTaskData taskData;
	public int rowIndex;
	public Image toggleImage;
	public FlexTable table;
	public CollapseHandler collapseHandler;
	public boolean collapsed;

	public ProjectLine() {

	}

	public ProjectLine(AddTaskData taskData) {
		this.taskData = taskData;

		// The image and handler are made once here, so addRow reuses the same image and can be
		// called only on a line built with this constructor.
		toggleImage = new Image(timesheet.images.getMinusSignImage());
		// set up a collapse handler for the image
		collapseHandler = new CollapseHandler();
		toggleImage.addClickHandler(collapseHandler);
	}

	/**
	 * Creates a ProjectNameWidget, then adds in the widget, the toggle image
	 * and the project name.
	 * 
	 * @param table
	 *            The table to wherein is placed newly created row.
	 * @param numColumns
	 *            The number of columns in the table.
	 * @return the table
	 */
	public FlexTable addRow(FlexTable table, int numColumns) {

		this.table = table;
		// The row is appended at the end, so its index equals the row count before adding it.
		rowIndex = this.table.getRowCount();

		// Wrap the toggle image and the project name in one widget
		ProjectNameWidget projectNameWidget = new ProjectNameWidget(toggleImage, taskData.getProjectName());

		// With no day columns only the name and id cells are filled and no span is set.
		if (numColumns == 0) {
			this.table.setWidget(rowIndex, 0, projectNameWidget);
			this.table.setText(rowIndex, 1, taskData.getProjectId());
		} else {
			this.table.setWidget(rowIndex, 0, projectNameWidget);
			this.table.setText(rowIndex, 1, taskData.getProjectId());
			this.table.setText(rowIndex, 2, "");
			this.table.setText(rowIndex, 3, "");

			// Let the last cell span the remaining columns
			this.table.getFlexCellFormatter().setColSpan(rowIndex, 4, numColumns + 4);
		}

		// Mark the row as a project row
		this.table.getRowFormatter().addStyleName(rowIndex, "projectRow");

		// Throws a NullPointerException if the project id is null.
		if (taskData.getProjectId().equals("Non-Project")) {
			this.table.getRowFormatter().addStyleName(rowIndex, "nonProject");
		}
		return this.table;
	}

	public static class ProjectNameWidget extends Composite {

		public ProjectNameWidget(Widget anchorWidget, String projectName) {
			FlowPanel panel = new FlowPanel();
			initWidget(panel);
			panel.addStyleName("projectHideOutline");
			panel.addStyleName("projectNameWidget");
			anchorWidget.addStyleName("projectHideOutline");
			anchorWidget.addStyleName("showHide");
			panel.add(anchorWidget);

			Label projectLabel = new Label(projectName);
			projectLabel.setStyleName("projectHideOutline");

			panel.add(projectLabel);
		}
	}

	/**
	 * This class is added as handler to the toggle image on each project row.
	 * It collapses or expands the task and package rows that directly follow
	 * the project row.
	 */
	public class CollapseHandler implements ClickHandler {

		public void onClick(ClickEvent event) {
			boolean isCollapsed = table.getRowFormatter().getStyleName(rowIndex).contains("collapsedRow");

			boolean packageCollapsed = false;
			// Scans down until the first row with none of the task or package styles, which ends
			// this project's block.
			for (int currentRow = rowIndex + 1; currentRow < table.getRowCount(); currentRow++) {
				if (table.getRowFormatter().getStyleName(currentRow)
						.matches(".*(taskRow|packageRow|taskPackage).*")) {
						// Collapsing hides every row in the block, whatever its own state.
						if (!isCollapsed){
							table.getRowFormatter().setVisible(currentRow, false);
						}else{
							// On expand, each package row updates the flag so the tasks under a
							// collapsed package stay hidden; the flag carries over until the next
							// package row.
							if(table.getRowFormatter().getStyleName(currentRow).contains("packageRow")){
								packageCollapsed = table.getRowFormatter().getStyleName(currentRow).contains("collapsedRow");
							}
							GWT.log("collapsed = " + packageCollapsed);
							// Because && binds tighter than ||, the packageCollapsed test applies
							// only to the "taskPackage" clause; plain tasks and package rows are
							// always shown.
							if((table.getRowFormatter().getStyleName(currentRow).contains("taskRow")
									&& !table.getRowFormatter().getStyleName(currentRow).contains("taskPackage"))
									|| table.getRowFormatter().getStyleName(currentRow).contains("packageRow")
									||table.getRowFormatter().getStyleName(currentRow).contains("taskPackage")
									&& !packageCollapsed){
								table.getRowFormatter().setVisible(currentRow,true);
							}
						}
				} else {
					break;
				}
			}
			// The header's style and icon are switched after the loop, which read the old state.
			if (isCollapsed) {
				expandRow(rowIndex);
			} else {
				collapseRow(rowIndex);
			}
		}
	}

	/**
	 * The parameter shadows the field, so any row index can be marked expanded.
	 */
	public void expandRow(int rowIndex) {
		toggleImage.setResource(timesheet.images.getMinusSignImage());
		table.getRowFormatter().removeStyleName(rowIndex, "collapsedRow");
	}

	public void collapseRow(int rowIndex) {
		toggleImage.setResource(timesheet.images.getPlusSignImage());
		table.getRowFormatter().addStyleName(rowIndex, "collapsedRow");
	}

}
