/*
 * Pairs a condition field with the cell shown when that condition is true, forming one element of
 * ConditionalCell's styles list. It passes reference checks, field resolution and localization on
 * to the result cell and, where relevant, to the condition. The condition is exposed through
 * column-indexed get/set accessors, which also let UndoObjectEdit restore it.
 */
package com.selsaza.psnext.reports;

import com.selsaza.psnext.fieldengine.DummyField;
import com.selsaza.psnext.fieldengine.ExpressionField;
import com.selsaza.psnext.fieldengine.Field;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.setup.LocalizableItem;
import com.selsaza.psnext.setup.LocalizableProvider;
import com.selsaza.psnext.undo.ExtUndo;
import com.selsaza.psnext.undo.ExtUndoManager;
import com.selsaza.psnext.undo.UndoObjectEdit;
import com.selsaza.psnext.util.ItemReferencer;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.text.MessageFormat;
import java.util.List;

/**
 * ConditionalStyle
 *
 *
 */
public class ConditionalStyle implements Externalizable, UndoObjectEdit.ObjectChanger, LocalizableProvider, ItemReferencer {
    
	public static final long serialVersionUID = 7316776848740052031L;
	/**
	 * May be null. ConditionalCell skips styles with a null condition when resolving, and validate
	 * reports them as errors.
	 */
	public Field conditionField;
    /**
     * Most methods dereference it without a null check, so it must be set before use.
     */
    public Cell resultCell;
    
    /**
     * Swaps savedCell and savedField with style's live values, and both undo and redo swap.
     * Nothing shown here fills these fields.
     */
    class UndoConditionalStyleEdit extends ExtUndo {

        public Cell savedCell;
        public Field savedField;
        public ConditionalStyle style;

        private void swapState() {
            Cell oldFcn = style.resultCell;
            style.resultCell = savedCell;
            savedCell = oldFcn;

            Field oldField = style.conditionField;
            style.conditionField = savedField;
            savedField = oldField;
        }

        @Override
        public void undo() {
            super.undo();
            swapState();
        }

        @Override
        public void redo() {
            super.redo();
            swapState();
        }
    }

    /**
     * Needed for Externalizable.
     */
    public ConditionalStyle() {
    }

    public ConditionalStyle(ConditionalStyle source) {
    	// A condition with a negative field id is cloned; any other is shared with source. The
    	// result cell is always duplicated, so edits to the copy's cell leave the source's cell
    	// untouched.
    	if ((source.conditionField != null) && (source.conditionField.getFieldId() < 0))
			this.conditionField = (Field) source.conditionField.clone();
    	else
    		this.conditionField = source.conditionField;
        this.resultCell = (Cell)source.resultCell.duplicate();
    }

    public ConditionalStyle(Field field, Cell cell) {
        this.conditionField = field;
        this.resultCell = cell;
    }
    
    
    //////////////////////////////////////////////////////////////////////////////////
    // Support for the conditional style table component
    //////////////////////////////////////////////////////////////////////////////////
    public Object getValueAt(int col) {
    	// The column index is ignored, because the condition field is the only value exposed.
    	return conditionField;
    }
    
    public void setValueAt(int col, Object object) {
    	// Casts to Field, so any other non-null object throws ClassCastException. The column index
    	// is ignored.
    	conditionField = (Field) object;
    }

    // Undo of an edit of the condition field (UndoObjectEdit.ObjectChanger)
    public Object get(int index) {
    	return getValueAt(index);
    }

    public void set(int index, Object value) {
    	setValueAt(index, value);
    }
    


    /**
     * Does nothing when field is the same reference. Otherwise, inside an active undo sequence, an
     * UndoObjectEdit on this style is registered before the assignment happens.
     */
    public void setConditionField(Field field) {
        if (field != this.conditionField) {
            if (ExtUndoManager.getActiveManager() != null && ExtUndoManager.getActiveManager().isSequenceActive()) {
                ExtUndoManager.getActiveManager().addUndo(new UndoObjectEdit(this,"Conditional Style Field Change edit"));
            }
            this.conditionField = field;
        }
    }
    
    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
		out.writeInt(0); // version - not used
		// The condition is written through DummyField.toDummy. readExternal stores whatever it
		// reads, and validate later replaces it with the result of Cell.resolveField.
		out.writeObject(DummyField.toDummy(conditionField));
        out.writeObject(resultCell);
    }

    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
    	in.readInt(); // version - not used
        conditionField = (Field) in.readObject();
        resultCell = (Cell)in.readObject();
    }
	
    public boolean isAffectedBy(int fieldId) {
        // True when the result cell references fieldId or the condition matches that provider id.
        // A null condition counts only through the result cell.
        return (resultCell.referencesFieldId(fieldId) ||
                ((conditionField != null && conditionField.matchesProvider(fieldId)))) ;
    }

    public boolean referencesField(Field field) {
        return (resultCell.refersToField(field) ||
                ((conditionField != null && conditionField.isEquivalent(field)))) ;
    }

    public void validate(Sandbox sb, MasterReport.ContextProvider prov) {
        // Points the provider's context at this pair, resolves the result cell's fields, then
        // either logs a null-condition error or swaps in the resolved condition.
        // ConditionalCell.resolveFields clears this context afterwards.
        prov.setConditionalCell(resultCell);
        prov.setField(conditionField);

        resultCell.resolveFields(sb, prov);
        if (conditionField == null) {
            String errMsg = MessageFormat.format(Report.strings.getString("Condition_is_null"), new Object[]{resultCell});
            prov.recordError(errMsg, (ExpressionField) null, (Exception) null);
        } else {
            String desc = MessageFormat.format(Report.strings.getString("Condition_context"), new Object[]{conditionField});
            conditionField = Cell.resolveField(desc, sb, conditionField, prov);
        }
    }

	@Override
	public void getLocalizableItems(Object tHandle, long currentProjectID, String steeringCode, List<LocalizableItem> items) {
		resultCell.getLocalizableItems(tHandle, currentProjectID, steeringCode, items);
	}
	
	@Override
	public boolean referencesItem(Object item) {
	    // True when the condition refers to item or the result cell references it.
	    return (Field.refersTo(conditionField, item) || resultCell.referencesItem(item));
	}
}
