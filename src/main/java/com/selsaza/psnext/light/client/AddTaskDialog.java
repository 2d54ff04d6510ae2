/*
 * Shows a modal dialog where the user filters projects and tasks, browses them in a table and
 * ticks tasks to add to the timesheet's assignment list. Filter text is kept in cookies, and a
 * saved filter starts a load as soon as the dialog opens. loadTasks asks the service for matching
 * rows, and showBusy swaps in a busy scroll panel while the call runs. renderTable rebuilds the
 * table from the shared tasks list. Project and package lines change that same list and then call
 * renderTable again. Ticking a checkbox sets isNew on its row, and the add button turns each such
 * row into an assignment.
 */
package com.selsaza.psnext.light.client;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.user.client.Cookies;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.ui.Button;
import com.google.gwt.user.client.ui.CheckBox;
import com.google.gwt.user.client.ui.FlexTable;
import com.google.gwt.user.client.ui.HasHorizontalAlignment;
import com.google.gwt.user.client.ui.HasVerticalAlignment;
import com.google.gwt.user.client.ui.HorizontalPanel;
import com.google.gwt.user.client.ui.Image;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.PopupPanel;
import com.google.gwt.user.client.ui.PushButton;
import com.google.gwt.user.client.ui.RootPanel;
import com.google.gwt.user.client.ui.ScrollPanel;
import com.google.gwt.user.client.ui.VerticalPanel;
import com.google.gwt.user.client.ui.Widget;
import com.selsaza.psnext.light.shared.AddTaskData;
import com.selsaza.psnext.light.shared.AddTaskDialogData;
import com.selsaza.psnext.light.shared.AddTaskFilterSet;
import com.selsaza.psnext.light.shared.FilterInfo;
import com.selsaza.psnext.light.shared.TimesheetAssignmentDTO;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class AddTaskDialog extends ExtendedDialogBox
{
	/**
	 * Cookie names under which the search and cancel buttons store the task and project filter
	 * text for 365 days; buildUi reads them back.
	 */
	static public String taskFilterCookieName = "taskFilterInput";
	static public String projFilterCookieName = "projFilterInput";
	/**
	 * Rows shown in the table. Each load replaces this list, and AddTaskProjectLine edits it in
	 * place when a project is expanded.
	 */
	public List<AddTaskData> tasks;
	/**
	 * List supplied by the caller. The add button appends to this same list, so the caller sees
	 * the new assignments without any return value.
	 */
	private List<TimesheetAssignmentDTO> assignments;
	/**
	 * Filters from the server, split by type. createFilterSet picks index 0 or 1 from each list.
	 */
	private List<FilterInfo> projectFilters;
	private List<FilterInfo> taskFilters;
	public Date startDate;
	public Date endDate;
	public Double dayHours;
	private PromptedTextBox projectFilterBox;
	private PromptedTextBox taskFilterBox;
	private FlexTable mainTable;
	private ScrollPanel scrollPanel;
	/**
	 * True once a saved cookie or the search button supplies a filter. renderTable draws nothing
	 * while it is false.
	 */
	private boolean filtersApplied = false;
	/**
	 * Set by the first showBusy call, which brings the add button into view; later calls skip that
	 * layout change.
	 */
	private boolean addButtonShown = false;
	private VerticalPanel layoutPanel;
	private HorizontalPanel buttonPanel;
	private Button addButton;
	private Button cancelButton;
	/**
	 * Scroll offset saved by showBusy and restored by renderTable; -1 means there is nothing to
	 * restore.
	 */
	public int savedScrollPosition = -1;

	/**
	 * Filters with type 0 go to projectFilters and any other type goes to taskFilters; a null
	 * filter list leaves both empty. buildUi then builds and shows the dialog.
	 */
	public AddTaskDialog(List<TimesheetAssignmentDTO> assignments, Date startDate, Date endDate, Double dayHours, AddTaskDialogData data)
	{
		setHTML(timesheet.constants.addTaskTitle());
		this.tasks = data.getAddTaskDataList();
		this.assignments = assignments;
		this.startDate = startDate;
		this.endDate = endDate;
		this.dayHours = dayHours;
		projectFilters = new ArrayList<FilterInfo>();
		taskFilters = new ArrayList<FilterInfo>();
		List<FilterInfo> filters = data.getAddTaskFilterInfoList();
		if (filters != null)
		{
			for (FilterInfo filter : filters)
			{
				if (filter.getType() == 0)
					projectFilters.add(filter);
				else
					taskFilters.add(filter);
			}
		}

		buildUi();
	}

	public void buildUi()
	{

		// main dialog panel
		layoutPanel = new VerticalPanel();
		layoutPanel.setStyleName("addTask-DialogBox");
		layoutPanel.setSpacing(4);
		setWidget(layoutPanel);

		// filtering text boxes
		FlexTable filterPanel = new FlexTable();

		// Scroll panel for main table
		mainTable = new FlexTable();
		scrollPanel = new ScrollPanel();

		layoutPanel.add(filterPanel);

		scrollPanel.setPixelSize(400, 200);
		scrollPanel.setWidget(mainTable);

		mainTable.setSize("100%", "100%");
		mainTable.addStyleName("mainTable");
		mainTable.setBorderWidth(1);
		mainTable.setCellSpacing(0);
		mainTable.setCellPadding(1);

		// add search fields to filter panel
		filterPanel.setWidget(0, 0, new Label(timesheet.constants.projectFilterLabel()));
		projectFilterBox = new PromptedTextBox(timesheet.constants.filterPrompt(), "prompt");
		projectFilterBox.setSize("100%", "100%");
		filterPanel.setWidget(0, 1, projectFilterBox);
		filterPanel.getCellFormatter().addStyleName(0, 1, "SearchTextBox");
		filterPanel.getFlexCellFormatter().setColSpan(0, 1, 3);

		// A non-empty saved project filter is put back into the box and marks filters as applied,
		// so the dialog loads at once.
		String v = Cookies.getCookie(projFilterCookieName);
		if (v != null && !v.isEmpty())
		{
			projectFilterBox.setPromptedValue(v);
			filtersApplied = true;
		}

		filterPanel.setWidget(1, 0, new Label(timesheet.constants.taskFilterLabel()));
		taskFilterBox = new PromptedTextBox(timesheet.constants.filterPrompt(), "prompt");
		taskFilterBox.setSize("100%", "100%");
		filterPanel.getCellFormatter().addStyleName(1, 1, "SearchTextBox");
		filterPanel.setCellPadding(2);
		filterPanel.setWidget(1, 1, taskFilterBox);
		filterPanel.getFlexCellFormatter().setColSpan(1, 1, 3);

		v = Cookies.getCookie(taskFilterCookieName);
		if (v != null && !v.isEmpty())
		{
			taskFilterBox.setPromptedValue(v);
			filtersApplied = true;
		}

		// "Go" button in top right
		Image img = new Image(timesheet.images.getSearchImage());
		// The search button saves both inputs and reloads. An empty box maps to filter index 0 and
		// a non-empty one to index 1; for example, project text "abc" with an empty task box gives
		// createFilterSet(1, 0).
		filterPanel.setWidget(0, 4, new PushButton(img, new ClickHandler()
		{
			public void onClick(ClickEvent event)
			{
				// get entered data + persist
				String taskFilter = taskFilterBox.getEnteredText();
				Cookies.setCookie(taskFilterCookieName, taskFilter, DateUtils.addDays(new Date(), 365));

				String projectFilter = projectFilterBox.getEnteredText();
				Cookies.setCookie(projFilterCookieName, projectFilter, DateUtils.addDays(new Date(), 365));
				
				filtersApplied = true;
				int filterID1 = taskFilter.isEmpty() ? 0 : 1;
				int filterID0 = projectFilter.isEmpty() ? 0 : 1;
				AddTaskFilterSet f = createFilterSet(filterID0, filterID1);
				loadTasks(f);
			}
		}));
		filterPanel.getFlexCellFormatter().setRowSpan(0, 4, 2);
		filterPanel.getFlexCellFormatter().setVerticalAlignment(0, 4, HasVerticalAlignment.ALIGN_MIDDLE);

		setText(timesheet.constants.addTaskTitle());
		// With saved filters the first load uses them. Otherwise a set with project filter id -50
		// is built, but no load happens until the search button is pressed.
		AddTaskFilterSet f;
		if (this.filtersApplied)
		{
			String taskFilter = taskFilterBox.getEnteredText();
			int filterID1 = taskFilter.isEmpty() ? 0 : 1;
			String projectFilter = projectFilterBox.getEnteredText();
			int filterID0 = projectFilter.isEmpty() ? 0 : 1;
			f = createFilterSet(filterID0, filterID1);
		}
		else
		{
			f = new AddTaskFilterSet();
			f.setProjFiltID(-50);
		}

		// add buttons
		addButton = new Button(timesheet.constants.addTasksButton(), new ClickHandler()
		{

			public void onClick(ClickEvent event)
			{
				// Only rows ticked through CheckHandler have isNew set. Each of them becomes a new
				// assignment in the caller's list before the screen is refreshed and saved.
				for (AddTaskData t : tasks)
				{
					if (t.isNew)
					{
						TimesheetAssignmentDTO a = new TimesheetAssignmentDTO(t);
						assignments.add(a);
					}
				}
				timesheet.screen.refresh();
				timesheet.screen.save();
				TimesheetScreen.saveButton.setEnabled(true);
				TimesheetScreen.submitButton.setEnabled(true);
				hide();
			}
		});

		// Cancel keeps the typed filters for next time but does not load anything.
		cancelButton = new Button(timesheet.constants.cancelButton(), new ClickHandler()
		{
			public void onClick(ClickEvent event)
			{
				// persist filters
				Cookies.setCookie(taskFilterCookieName, taskFilterBox.getEnteredText(), DateUtils.addDays(new Date(), 365));
				Cookies.setCookie(projFilterCookieName, projectFilterBox.getEnteredText(), DateUtils.addDays(new Date(), 365));
				hide();
			}
		});

		buttonPanel = new HorizontalPanel();
		buttonPanel.setSpacing(4);
		buttonPanel.setStyleName("addTaskButtonPanel");

		// On the first build addButtonShown is still false, so only cancel shows until showBusy
		// adds the add button.
		if (addButtonShown)
			buttonPanel.add(addButton);
		buttonPanel.add(cancelButton);

		// The table area appears here only when a load will follow; otherwise showBusy inserts it
		// on the first search.
		if (filtersApplied)
			layoutPanel.add(scrollPanel);
		layoutPanel.add(buttonPanel);
		layoutPanel.setCellHorizontalAlignment(buttonPanel, HasHorizontalAlignment.ALIGN_RIGHT);
		setGlassEnabled(true);
		// Centres the dialog horizontally, 25 pixels from the top; for example, a 1000-pixel
		// window and a 400-pixel dialog give left = 300.
		setPopupPositionAndShow(new PopupPanel.PositionCallback()
		{
			public void setPosition(int offsetWidth, int offsetHeight)
			{
				int left = (Window.getClientWidth() - offsetWidth) / 2;
				setPopupPosition(left, 25);
			}
		});
		
		// This step runs last because loadTasks calls showBusy, which needs layoutPanel,
		// buttonPanel and both buttons already built above.
		if (this.filtersApplied)
			loadTasks(f);
	}


	/**
	 * Sets the wait cursor and busy panel, then asks the service for rows matching the filter set.
	 * On success the returned list replaces tasks and the table is redrawn. On failure the cursor
	 * is reset and an error dialog is shown.
	 */
	private void loadTasks(AddTaskFilterSet f)
	{
        RootPanel.get().addStyleName("waitCursor");
        showBusy();
		timesheet.service.getAddTaskProjects(timesheet.labelFour,
							  dayHours, startDate, endDate, f, new AsyncCallback<AddTaskDialogData>()
							  {
								  @Override
								  public void onSuccess(AddTaskDialogData adtd)
								  {
									  handleFilterInfo(adtd.getAddTaskFilterInfoList());
									  tasks = adtd.getAddTaskDataList();
									  renderTable();
									  RootPanel.get().removeStyleName("waitCursor");
								  }

								  public void onFailure(Throwable caught)
								  {
                                      RootPanel.get().removeStyleName("waitCursor");
									  new ErrorDialog(caught).show();
								  }
							  });
	}

	/**
	 * Builds the server filter set from the current box text. filterID0 and filterID1 index into
	 * projectFilters and taskFilters, so each list must hold an entry at every index passed in;
	 * callers pass 0 for an empty box and 1 otherwise.
	 */
	public AddTaskFilterSet createFilterSet(int filterID0, int filterID1)
	{
		AddTaskFilterSet f = new AddTaskFilterSet();
		f.setProjFiltID(projectFilters.get(filterID0).getID());
		f.setProjFiltInput(projectFilterBox.getEnteredText());
		f.setTaskFiltID(taskFilters.get(filterID1).getID());
		f.setTaskFiltInput(taskFilterBox.getEnteredText());
		return f;
	}

	/**
	 * The first call adds a task list label and the scroll panel above the buttons, and puts the
	 * add button before cancel by removing and re-adding cancel. Every call then saves the scroll
	 * offset and leaves the scroll panel empty with a busy style until renderTable refills it.
	 */
	public void showBusy()
	{
		if (!addButtonShown)
		{
			Label l = new Label(timesheet.constants.taskListLabel());
			layoutPanel.remove(buttonPanel);
			layoutPanel.add(l);
			layoutPanel.add(scrollPanel);
			layoutPanel.add(buttonPanel);
			layoutPanel.setCellHorizontalAlignment(buttonPanel, HasHorizontalAlignment.ALIGN_RIGHT);
			buttonPanel.remove(cancelButton);
			buttonPanel.add(addButton);
			buttonPanel.add(cancelButton);
			addButtonShown = true;

		}
		savedScrollPosition = scrollPanel.getVerticalScrollPosition();
		scrollPanel.clear();
		scrollPanel.addStyleName("busy");
	}

	/**
	 * Rebuilds the whole table from tasks. Row 0 holds the headers. After it comes a project row
	 * for each new project id, and a package row for each new package id under an expanded
	 * project. Task rows follow only for expanded projects whose package is not collapsed. A
	 * single counter starting at 1 assigns the row numbers.
	 */
	public void renderTable()
	{
		if (!filtersApplied)
			return;
		scrollPanel.removeStyleName("busy");
		scrollPanel.clear();
		scrollPanel.add(mainTable);
		mainTable.removeAllRows();

		// generate table headings
		mainTable.setText(0, 0, timesheet.constants.nameHeader());
		mainTable.getCellFormatter().addStyleName(0, 0, "headerName");
		mainTable.setText(0, 1, timesheet.constants.idHeader());
		mainTable.getCellFormatter().addStyleName(0, 1, "headerId");
		mainTable.getRowFormatter().addStyleName(0, "subHeader");

		AddTaskProjectLine projectLine = null;
		AddTaskPackageLine packageLine = null;

		String lastProject = "";
		String currentProjectName = "";
		String lastPackage = "";
		String lastPackageName = "";
		int row = 1;
		// projectCollapsed starts true, so task entries seen before any project row are skipped.
		boolean projectCollapsed = true;
		boolean packageCollapsed = true;
		// Records whether the current expanded project has produced at least one task, counting
		// tasks hidden under a collapsed package.
		boolean taskLineAlive = false;

		for (AddTaskData data : tasks)
		{
			// find project line
			if (!data.getProjectId().isEmpty() && !data.getProjectId().equals(lastProject))
			{
				// Before a new project starts, an expanded previous project with no tasks is
				// reported. Its toggle is hidden and its data is marked collapsed and not
				// expandable, so the next render builds it without a toggle.
				if (!projectCollapsed && !taskLineAlive)
				{
					new ErrorDialog(timesheet.constants.noTasksMessage()).show();
					projectLine.hideLine();
					projectLine.getData().setCollapsed(true);
					projectLine.getData().setExpandable(false);
				}
				lastProject = data.getProjectId();
				currentProjectName = data.getProjectName();
				lastPackage = "";
				lastPackageName = "";
				projectLine = addProjectLine(row++, data);
				projectCollapsed = data.isCollapsed();
				taskLineAlive = false;
			}

			// find task package line
			if (!data.getWorkPackageId().isEmpty() && !data.getWorkPackageId().equals(lastPackage))
			{
				// Packages of a collapsed project are not drawn, and continue skips the rest of
				// this entry.
				if (!projectCollapsed)
				{
					lastPackage = data.getWorkPackageId();
					lastPackageName = data.getWorkPackageName();
					addPackageLine(row, data);
					packageCollapsed = data.isCollapsed();
					// The package line takes one row. For example,
					// a package at row 3 puts the next task at row 4.
					row+=1;
				}
				else
					continue;
			}

			if (!data.getTaskId().isEmpty() && !projectCollapsed)
			{
				// Tasks under a collapsed package count as present but get no row.
				if (packageCollapsed && data.getParentId().equals(lastPackage))
				{
					taskLineAlive = true;
					continue;
				}
				taskLineAlive = true;
				// Tasks of the non-project id get the nonProject style and keep their own ids.
				if(data.getProjectId().equals(timesheet.constants.nonProjectId()) ) 
				{
				   mainTable.setWidget(row, 0,createTaskNameWidget(data));
				   mainTable.getCellFormatter().addStyleName(row, 0,"taskName");
				   mainTable.setText(row, 1,data.getTaskId());
				   mainTable.getRowFormatter().addStyleName(row, "taskRow");
				   mainTable.getRowFormatter().addStyleName(row, "nonProject");	
				}
				else 
				{
					mainTable.setWidget(row, 0,createTaskNameWidget(data));
					mainTable.getCellFormatter().addStyleName(row, 0,"taskName");
					mainTable.setText(row, 1,data.getTaskId());
					// A task whose parent is the current package takes that package's id and name.
					// Every other project task takes the current project's id and name, so the
					// assignment the add button builds from it carries them.
					if(data.getParentId().equals(lastPackage)) 
					{
						data.setWorkPackageId(lastPackage);
						data.setWorkPackageName(lastPackageName);
						mainTable.getRowFormatter().addStyleName(row, "taskPackage");
					}
					else
						mainTable.getRowFormatter().addStyleName(row, "taskRow");
					data.setProjectId(lastProject);
					data.setProjectName(currentProjectName);
				}


				

				row++;
			}
		}
		// The last expanded project produced no task rows, so it is reported and marked as not
		// expandable.
		if (!projectCollapsed && !taskLineAlive)
		{
			new ErrorDialog(timesheet.constants.noTasksMessage()).show();
			projectLine.hideLine();
			projectLine.getData().setCollapsed(true);
			projectLine.getData().setExpandable(false);
		}
		// Restores the offset saved by showBusy once, then clears it so a later render without
		// showBusy leaves the scroll alone.
		if (savedScrollPosition >= 0)
       	{
        	scrollPanel.setVerticalScrollPosition(savedScrollPosition);
        	savedScrollPosition = -1;
       	}

	}

	/**
	 * Draws a project row whose toggle image comes from the new line object. setTable hands the
	 * line the table it sits in.
	 */
	private AddTaskProjectLine addProjectLine(int row, AddTaskData data)
	{
		AddTaskProjectLine l = new AddTaskProjectLine(this, data);
		l.setTable(mainTable);
		ProjectLine.ProjectNameWidget p = new ProjectLine.ProjectNameWidget(l.toggleImage, data.getProjectName());
		mainTable.setWidget(row, 0, p);
		mainTable.setText(row, 1, data.getProjectId());
		mainTable.getRowFormatter().addStyleName(row, "projectRow");
		return l;
	}

	private AddTaskPackageLine addPackageLine(int row, AddTaskData data)
	{
		AddTaskPackageLine l = new AddTaskPackageLine(this, data);
		PackageLine.PackageNameWidget p = new PackageLine.PackageNameWidget(l.collapseIcon, data.getWorkPackageName());
		mainTable.setWidget(row, 0, p);
		mainTable.setText(row, 1, data.getWorkPackageId());
		mainTable.getCellFormatter().addStyleName(row, 1,"taskID");
		mainTable.getCellFormatter().addStyleName(row, 0,"taskName");
		mainTable.getRowFormatter().addStyleName(row, "packageRow");
		return l;
	}

	private void handleFilterInfo(ArrayList<FilterInfo> arrayList)
	{
	}

	/**
	 * On every click it copies the checkbox state into isNew for its row, so unticking clears the
	 * flag again.
	 */
	public class CheckHandler implements ClickHandler
	{
		public AddTaskData taskData;

		public CheckHandler(AddTaskData data)
		{
			taskData = data;
		}

		public void onClick(ClickEvent event)
		{
			CheckBox check = (CheckBox) (event.getSource());
			taskData.isNew = check.getValue();
		}

	}

	/**
	 * Each task row gets its own checkbox, bound to its AddTaskData through CheckHandler.
	 */
	private Widget createTaskNameWidget(AddTaskData task)
	{
		CheckBox check = new CheckBox();
		check.addClickHandler(new CheckHandler(task));

		TaskLineLarge.TaskNameWidget name = new TaskLineLarge.TaskNameWidget(check, task.getTaskName());
		return name;

	}
	/**
	 * Returns 0 for an empty box and 1 otherwise, matching the indices the search button passes to
	 * createFilterSet. AddTaskProjectLine uses it when expanding a project.
	 */
	public int projectFilterIndex()
	{
		return projectFilterBox.getEnteredText().isEmpty() ? 0 : 1;
	}
	
	public int taskFilterIndex()
	{
		return taskFilterBox.getEnteredText().isEmpty() ? 0 : 1;
	}

}
