/*
 * Supplies the cells of a grid in which each row is one person from the shared data's filtered
 * list and each column is a field from the summary preference item's column model. The person
 * object itself is the data provider for every cell of its row, and the column's field decides
 * what is shown. getIterator hands that field the person's timesheet objects, narrowed to
 * non-project entries for the non-project field. Replacing the preference item through setPrefItem
 * fires a data change so the grid reads the new set of columns.
 */
package com.selsaza.psnext.approval;

import com.selsaza.psnext.fieldengine.Field;
import com.selsaza.psnext.fieldengine.FieldDataProvider;
import com.selsaza.psnext.framework.DockableComponent;
import com.selsaza.psnext.framework.PluginParent;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.mywork.TimesheetObject;
import com.selsaza.psnext.spreadsheet.FieldGridDataModel;
import com.selsaza.psnext.util.CollectionExtIterator;
import com.selsaza.psnext.util.Criteria;
import com.selsaza.psnext.util.CriteriaExtIterator;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.Log;
import com.selsaza.psnext.util.PlainDate;
import com.selsaza.psnext.util.Slot;

import java.util.ResourceBundle;

public class ApprovalTsSumGridDataModel extends FieldGridDataModel {

	public static ResourceBundle bundle = ExtResourceBundle.forBaseName("approval.ApprovalTsSumGridDataModel");

	private static Log log = Log.getLoggerFor(ApprovalTsSumGridDataModel.class);
	private ApprovalSharedData sharedData;
	
	private ApprovalSummaryPrefItem prefItem;
	
	
	public ApprovalTsSumGridDataModel(Sandbox sandbox, PluginParent parent,
			ApprovalSharedData sharedData) {
		super(sandbox);
		this.sharedData = sharedData;
		
		// Reads preference 26 from the parent's instance state, so the parent must be a
		// DockableComponent; the owning grid later replaces this item through setPrefItem when it
		// reloads.
		prefItem = (ApprovalSummaryPrefItem) ((DockableComponent)parent).getInstanceState().getPreference(26);
			

	}
	public PlainDate getStartDate(){
		return sharedData.getFromDate();
	}
	
	public PlainDate getEndDate(){
		return sharedData.getToDate();
	}
	


	@Override
	public int getNumRows() {
		// The row count follows the shared filtered person list, so a change to that filter
		// changes the number of rows with no step here.
		return sharedData.getFilteredPersons().size();
	}

	@Override
	public int getNumColumns() {
		return prefItem.columnModel.getColumnCount();
	}

	public boolean isRulesColumn(int index){
		Field field = prefItem.columnModel.getField(index);
		return field instanceof SummaryTimesheetFLP.RulesField;
	}
	public boolean isReviewColumn(int c) {
		Field field = prefItem.columnModel.getField(c);
		return field instanceof SummaryTimesheetFLP.ReviewField;
	}

	public boolean isReworkColumn(int c) {
		Field field = prefItem.columnModel.getField(c);
		return field instanceof SummaryTimesheetFLP.ReworkField;
	}
	/**
	 * Left empty: rows always take their provider from the filtered person list, so a provider set
	 * through this method is dropped.
	 */
	@Override
	public void setProvider(int r, int c, FieldDataProvider value) {
	}

	@Override
	public Field getField(int r, int c, FieldDataProvider value) {
		return prefItem.columnModel.getField(c);
	}

	@Override
	public FieldDataProvider getProvider(int r, int c, boolean force) {

		// Negative row numbers have no person, so they get a null provider and getIterator then
		// returns null for them.
		if (r >= 0) {
			ApprovalPerson ap = (ApprovalPerson) sharedData.getFilteredPersons().get(r);
			return ap;
		} else {
			return null;
		}
	}

	@Override
	public ExtIterator getIterator(int r, int c,
			Field field, FieldDataProvider value) {


		ApprovalPerson ap = (ApprovalPerson) value;
		if (ap == null) {
			return null;
		}

		// Non-project fields see only the entries accepted by NonProjectCriteria; every other
		// field iterates over all of the person's timesheet objects.
		if(field instanceof SummaryTimesheetFLP.NonProjField){
			Criteria dateCriteria = new NonProjectCriteria();
			return new CriteriaExtIterator(ap.getTimesheetObjects(), dateCriteria);
		}
		
		return new CollectionExtIterator(ap.getTimesheetObjects());
		

	}



	public void setPrefItem(ApprovalSummaryPrefItem prefItem){
		this.prefItem = prefItem;
		fireDataChanged();
	}

	@Override
	public Slot getSlot(int rownumber, int column) {
		ApprovalPerson approvalPerson = (ApprovalPerson) sharedData.getFilteredPersons().get(
				rownumber);
		if (approvalPerson == null) {
			return null;
		}
		// The slot spans the person's own start and end dates in milliseconds, not the shared
		// from/to range returned by getStartDate and getEndDate.
		return new Slot(approvalPerson.getStartDate2().getMillis(), approvalPerson.getEndDate2().getMillis());
	}
	
	// accepts timesheet entries whose project id is -99
	public static class NonProjectCriteria implements Criteria {

		@Override
		public boolean accepts(Object obj) {
			if (obj instanceof TimesheetObject) {
				TimesheetObject tsObj = (TimesheetObject) obj;
				return tsObj.projectId == -99;
			}
			return false;
		}


		@Override
		public Object clone() {
			return new NonProjectCriteria();
			
		}

		
		
	}

}
