package com.selsaza.psnext.projectplanner;

import com.selsaza.psnext.fieldengine.FieldData;
import com.selsaza.psnext.fieldengine.FieldDataComparator;
import com.selsaza.psnext.fieldengine.FieldDataProvider;
import com.selsaza.psnext.fieldengine.FieldSandbox;
import com.selsaza.psnext.framework.FieldCellEditorContainer;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.resourcemgr.LaborResource;
import com.selsaza.psnext.spreadsheet.GridCellComboBoxEditor;
import com.selsaza.psnext.spreadsheet.GridCellEditorInfo;
import com.selsaza.psnext.util.CollectionExtIterator;
import com.selsaza.psnext.util.CriteriaExtIterator;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.IteratorListModel;
import com.selsaza.psnext.util.Slot;

import java.awt.Component;
import java.util.TreeSet;

/**
 * Combo editor for the indirect field of a labor assignment; its choices are rebuilt from the
 * labor resources each time editing starts.
 */
public class LaborAssignment$LaborAssignmentIndirectField$1_1ComboEditor extends GridCellComboBoxEditor {
	public final FieldCellEditorContainer val$container;
	public final LaborAssignment.LaborAssignmentIndirectField field;

	public LaborAssignment$LaborAssignmentIndirectField$1_1ComboEditor(LaborAssignment.LaborAssignmentIndirectField arg0, FieldCellEditorContainer paramFieldCellEditorContainer) {
super();
this.field = arg0;
this.val$container = paramFieldCellEditorContainer;
// Editable, so the user can also type a value that is not in the list.
setEditable(true);
}

   /**
    * Fills the combo with the labor resources that are valid for the parent task.
    *
    * @param info
    * @param paramObject
    * @return the prepared component for the editor
    */
   @Override
   public Component prepareEditor(GridCellEditorInfo info, Object paramObject)  {
      Sandbox sbox = this.val$container.getSandbox();

      // Sorting in a TreeSet means entries the comparator judges equal show only once, and an
      // empty set still yields an empty model.
      TreeSet resourceList = new TreeSet(new FieldDataComparator(sbox, true));

      LaborAssignment$LaborAssignmentIndirectField$1_1ParentInfo parentInfo = new LaborAssignment$LaborAssignmentIndirectField$1_1ParentInfo( field, val$container );
      // With no task for the cell, the combo is given an empty list rather than every resource.
      if (parentInfo.task != null) {
      	LaborAssignment.LaborAssignmentIndirectField.ValidResCriteria criteria = field.new ValidResCriteria( parentInfo.task.getResourceScope() );

      	ExtIterator iterator = sbox.getLaborResources().iterator();
      	ExtIterator crit = new CriteriaExtIterator(iterator,criteria);

      	// The iterator is reset before walking so the criteria filter starts from the first
      	// resource.
      	crit.reset();
      	while (crit.hasNext()) {
      		LaborResource resource = (LaborResource)crit.next();

      		// Each resource is turned into the indirect field's value with no slot, and that value
      		// is what the combo lists.
      		FieldData prov = field.getIndirectField().fetchData((FieldSandbox)sbox,(FieldDataProvider)resource,(Slot)null);
      		prov.setDisplayField(field.getDisplayField());
      		resourceList.add(prov);
      	}
      }
      // A new model replaces the old one on every call, so choices always match the current task.
      setModel(new IteratorListModel(new CollectionExtIterator(resourceList)));

      return super.prepareEditor(info, paramObject);
   }
}
