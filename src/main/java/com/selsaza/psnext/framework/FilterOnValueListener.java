package com.selsaza.psnext.framework;

import com.selsaza.psnext.fieldengine.Field;
import com.selsaza.psnext.fieldengine.FilterField;
import com.selsaza.psnext.spreadsheet.FieldGridDataModel;
import com.selsaza.psnext.util.ActiveItemPreferenceList;
import com.selsaza.psnext.util.ErrorProcessing;
import com.selsaza.psnext.util.Util;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Adds a filter to the view preferences that matches column cells equal to the menu's action
 * command.
 */
public class FilterOnValueListener implements ActionListener {

	public FieldGridDataModel model;
	public OrganizedPOViewPreferenceItem preferenceItem;
	public ActiveItemPreferenceList preferenceList;
	
	public FilterOnValueListener(FieldGridDataModel model, OrganizedPOViewPreferenceItem preferenceItem, ActiveItemPreferenceList preferenceList, int column) {
		this.model = model;
		this.preferenceItem = preferenceItem;
		this.preferenceList = preferenceList;
		this.column = column;
	}

	public int column;

	@Override
	public void actionPerformed(ActionEvent actionEvent) {
      final String filterValue = actionEvent.getActionCommand();
      final FilterField filterField = new FilterField();

      try {
      	// Row 0 and a null provider are passed only to get the column's field name.
      	Field columnField = model.getCellField(0, column, null);
      	String fieldName = columnField.getName();
        // The value goes between double quotes with each quote escaped as \", as a string literal
        // is read back.
        String expr = fieldName + " = \"" + Util.replaceAll(new String[][] {{"\"", "\\\""}}, filterValue, false) + "\"";
         
        // The expression is read against the field list of the column field's provider.
        filterField.parse(Util.getSession(), Util.getSession().getFieldListProvider(columnField.getProviderId()), expr);
        // The filter is added and listeners notified only if parse does not throw.
        this.preferenceItem.getFilters().add(filterField);
        preferenceList.notifyChanged();
           
      } catch (Exception ex) {
         ErrorProcessing.report(ex);
      }
   }

}
