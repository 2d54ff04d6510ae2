/*
 * Runs a non-modal search over the rows of the grid's data model for the next timesheet slot with
 * status 3, then moves the grid's current cell to that slot. The rows are walked in iterator
 * order, and the firstRun and laborResource fields carry state from one search to the next.
 * laborResource holds the most recent labor resource seen, so that a later task row can be
 * resolved through that resource's assignment. The first search starts at the top. Each later
 * search skips past the item at the grid's current row and replays the iterator from the start up
 * to that item, which rebuilds laborResource before the scan resumes.
 */
package com.selsaza.psnext.projectplanner;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.fieldengine.FieldDataProvider;
import com.selsaza.psnext.fieldengine.FieldDataProviderProvider;
import com.selsaza.psnext.framework.IndexerFieldGridDistrDataModel;
import com.selsaza.psnext.framework.Resource;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.mywork.TimesheetObject;
import com.selsaza.psnext.mywork.TimesheetSlot;
import com.selsaza.psnext.mywork.TimesheetSlotList;
import com.selsaza.psnext.resourcemgr.LaborResource;
import com.selsaza.psnext.spreadsheet.FieldGrid;
import com.selsaza.psnext.util.DateRangeProvider;
import com.selsaza.psnext.util.Equalator;
import com.selsaza.psnext.util.ExtAction;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.ExtJButton;
import com.selsaza.psnext.util.ExtJDialog;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.PlainDate;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.JPanel;

public class SubmittalSearchDialog extends ExtJDialog implements ActionListener, ExtAction.IgnoreFocusContainer
{
	public static ResourceBundle bundle = ExtResourceBundle.forBaseName("projectplanner.SubmittalSearchDialog");
	private Sandbox            			sandbox;
	private FieldGrid 					fieldGrid;
	private ApprovalToolBar             toolBar;
	private IndexerFieldGridDistrDataModel 		dataModel;
	/**
	 * Decides where a search starts: true means from the first row, false means resume after the
	 * item at the grid's current row.
	 */
	private boolean						firstRun = true;
	/**
	 * The labor resource most recently passed while iterating rows; it is null until one is seen.
	 * Task rows that follow are resolved against this resource's assignment.
	 */
	private LaborResource				laborResource = null;

    private JPanel buttonPanel = new JPanel();
    private GridLayout buttonLayout = new GridLayout();
    private ExtJButton helpButton = new ExtJButton();
    private ExtJButton closeButton = new ExtJButton();
    private ExtJButton searchButton = new ExtJButton();

    /** Creates new form */
    public SubmittalSearchDialog(Sandbox sandbox, FieldGrid fieldGrid, ApprovalToolBar toolBar)
    {
        // The dialog is created modal, but getFieldData calls setModal(false) before show, so the
        // dialog is displayed non-modal.
        super(Client.getMainFrame(), true);
		this.sandbox = sandbox;
		this.fieldGrid = fieldGrid;
		this.toolBar = toolBar;
		dataModel = (IndexerFieldGridDistrDataModel)fieldGrid.getDataModel();

        // Builds the layout before pack so the packed size includes the button panel.
        getFieldData();
        searchButton.addActionListener(this);
		closeButton.addActionListener(this);
		helpButton.addActionListener(this);

        pack();
        // The dialog becomes visible as soon as it is constructed, with no separate call needed.
        show();
    }

    /**
     * Sets the title and the button labels, and lays the three buttons out in a padded
     * three-column grid; it reads no grid data.
     */
    public void getFieldData() {

        this.setTitleFromBundle(bundle, "SubmitSearchTitle");

        this.setModal(false);
        this.getContentPane().add(buttonPanel, BorderLayout.CENTER);

        searchButton.setBundleText( bundle, "SearchBtn" );
        closeButton.setBundleText( bundle, "CloseBtn" );
        helpButton.setBundleText( bundle, "HelpBtn" );

		// Pressing Enter runs a search.
		this.getRootPane().setDefaultButton(searchButton);

        buttonLayout.setColumns(3);
        buttonLayout.setHgap(12);

        buttonPanel.setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));
        buttonPanel.setLayout(buttonLayout);
        buttonPanel.add(searchButton, null);
        buttonPanel.add(closeButton, null);
        buttonPanel.add(helpButton, null);
    }

	public void actionPerformed(ActionEvent e)
	{
		if (e.getSource() == searchButton)
		{
			search();
		}
		else if (e.getSource() == closeButton)
		{
			dispose();
		}
		else if (e.getSource() == helpButton)
		{
			openHelp("dlgSubmittalSearch");
		}
	}

	/**
	 * Used only while replaying rows: it updates laborResource when the item is a LaborResource
	 * and ignores other types. A FieldDataProviderProvider is unwrapped recursively, so a wrapped
	 * labor resource also counts.
	 */
	private void selectResource(Object object)
	{
		if (object instanceof Project)
			return;
		if (object instanceof Task)
			return;
		if (object instanceof LaborResource)
			laborResource = (LaborResource)object;
		else if (object instanceof LaborAssignment)
			return;
		else if (object instanceof TimesheetObject)
			return;
		else if (object instanceof FieldDataProviderProvider)
		{
			FieldDataProvider fdp = ((FieldDataProviderProvider)object).getFieldDataProvider();
			selectResource(fdp);
		}
	}

	/**
	 * Resolves a row item to its timesheet object, or returns null. A Task goes through its
	 * assignment for the current laborResource, and a LaborAssignment is looked up in the sandbox
	 * timesheet hash. A LaborResource is recorded and gives null, and a wrapped provider is
	 * unwrapped recursively.
	 */
	private TimesheetObject findTimesheetObject(Object object)
	{
		if (object instanceof Project)
			return null;
		else if (object instanceof Task)
		{
			if (laborResource != null)
			{
				Task task = (Task)object;
				// With no labor resource seen yet, task rows never resolve.
				Assignment assignment = task.findAssignment((Resource)laborResource, (Assignment)null);
				if (assignment != null)
					return sandbox.getTimesheetHash().findObjectForAssignment(assignment);
			}
			return null;
		}
		else if (object instanceof LaborResource)
		{
			laborResource = (LaborResource)object;
			return null;
		}
		else if (object instanceof LaborAssignment)
		{
			return sandbox.getTimesheetHash().findObjectForAssignment((LaborAssignment)object);
		}
		else if (object instanceof TimesheetObject)
			return (TimesheetObject)object;
		else if (object instanceof FieldDataProviderProvider)
		{
			FieldDataProvider fdp = ((FieldDataProviderProvider)object).getFieldDataProvider();
			return findTimesheetObject(fdp);
		}
		return null;
	}

	/**
	 * Treats two items as equal when they are the same reference, or when the first is a
	 * FieldDataProviderProvider that equals the second. It is used both to find the resume point
	 * and to locate the matching grid row.
	 */
	class MyEqualator implements Equalator
	{
		public MyEqualator()
		{
		}

		public boolean areEqual(Object item1, Object item2)
		{
			if (item1 == item2)
				return true;
			if (item1 instanceof FieldDataProviderProvider)
				return item1.equals(item2);
			return false;
		}
	}

	private void search()
	{
		Equalator eq = new MyEqualator();
		ExtIterator iter = dataModel.getRowIterator();
		if (firstRun)
		{
			iter.reset();
			firstRun = false;
		}
		else
		{
			Object lastItem = null;
			Object item = null;

			// Fast forward to the end of the selection.
			int numRows = dataModel.getIndexer().size();
			// Example: rows 4 and 5 hold item X and row 6 holds Y, with the current row at 4. Then
			// lastItem becomes X and the loop breaks at row 6, so the replay below stops at X and
			// the search resumes after X.
			for (int row = fieldGrid.getCurrentRow() ; row <= numRows ; row++)
			{
				item = dataModel.getIndexer().getItem(row);
				if (lastItem == null)
				{
					lastItem = item;
				}
				else if (item != lastItem)
				{
					break;
				}
			}
			// With no item found, the search ends and the grid does not move.
			if (item == null)
				return;
			// Replays the iterator from the start up to the selected item, so the labor resource
			// state matches that position and the resume item comes next.
			iter.reset(); // position it at the start.
			Object objectToDelete = null;
			while(iter.hasNext())
			{
				objectToDelete = iter.next();
				// If no replayed item matches lastItem, the iterator is exhausted and the main
				// loop below finds nothing.
				selectResource(objectToDelete);
				if (eq.areEqual(objectToDelete, lastItem))
					break;
			}
		}

		while(iter.hasNext())
		{
			Object object = iter.next();
			TimesheetObject timesheetObject = findTimesheetObject(object);
			if (timesheetObject == null)
				continue;
			// Rows whose slot list comes back null are skipped.
			TimesheetSlotList slots = timesheetObject.ensureSlotList(false);
			if (slots == null)
				continue;
			ExtIterator iter2 = slots.iterator();
			iter2.reset();
			while(iter2.hasNext())
			{
				TimesheetSlot slot = (TimesheetSlot)iter2.next();
				// Only slots with status 3 count as a hit, and the first hit ends the search.
				if (slot.getStatus() != 3)
					continue;
				// When the slot's start lies outside the date range the data model currently
				// shows, the toolbar moves the range to that date, in the sandbox time zone,
				// before the column index is looked up.
				if (!((DateRangeProvider)dataModel).getSlot().contains(slot.getStart()))
				{
					PlainDate date = new PlainDate(sandbox.getTimeZone(), slot.getStart());
					toolBar.setDateRange(date);
				}
				int col = dataModel.indexOf(slot.getStart());
				// The row is found with the same equalator, so a wrapped provider matches its row.
				int row = dataModel.indexOf(object, eq);
				fieldGrid.setCurrentCell(row, col);
				fieldGrid.refreshGrid();
				return;
			}
		}
	}
}
