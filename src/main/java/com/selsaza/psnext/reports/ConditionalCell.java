/*
 * Holds an ordered list of condition/result pairs plus a fallback cell. When a report is filled,
 * it returns the result cell of the first condition that evaluates to boolean true, or the
 * fallback if none does. The pairs live in the undo-enabled styles list, and the editing methods
 * address them by index. Both resolve methods walk the list front to back, so list order is
 * priority. The bookkeeping methods (field remapping and collection, reference checks, localizable
 * items) recurse into the fallback and every result cell, and most also into each condition. Undo
 * snapshots keep references to the styles list, fallback and format info, not copies.
 */
package com.selsaza.psnext.reports;

import com.selsaza.psnext.fieldengine.Field;
import com.selsaza.psnext.fieldengine.FieldBooleanData;
import com.selsaza.psnext.fieldengine.FieldData;
import com.selsaza.psnext.fieldengine.FieldDataProvider;
import com.selsaza.psnext.fieldengine.FieldGetDataException;
import com.selsaza.psnext.fieldengine.FieldIteratorProvider;
import com.selsaza.psnext.fieldengine.FilterField;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.setup.LocalizableItem;
import com.selsaza.psnext.undo.ExtUndo;
import com.selsaza.psnext.undo.ExtUndoManager;
import com.selsaza.psnext.util.LinkedNodeList;
import com.selsaza.psnext.util.Slot;
import com.selsaza.psnext.util.Verify;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.JDialog;

/**
 * ConditionalCell - a composite of Cell
 *
 *
 */
public class ConditionalCell extends Cell implements Externalizable {

    public static final long serialVersionUID = 3937095160366075259L;

    /**
     * Every element is cast to ConditionalStyle wherever it is read, so only ConditionalStyle
     * objects may be added. Position is priority: the first style whose condition holds wins.
     */
    public LinkedNodeList styles = new LinkedNodeList();

    /**
     * Returned when no condition holds. setSlot, setRowIndex, equals and resolveIterated
     * dereference it without a null check, so those need it non-null.
     */
    public Cell fallbackCell = null;
    /**
     * Read only by referencesItem, where a match on any key or value counts as a reference.
     * writeExternal here does not write it.
     */
    public HashMap lookupMap;

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        // The order must mirror readExternal: base state, then styles, then fallback.
        super.writeExternal(out);
        out.writeObject(styles);
        out.writeObject(fallbackCell);
    }

    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        super.readExternal(in);
        styles = (LinkedNodeList) in.readObject();
        // A list restored from a stream gets undo tracking re-enabled, matching what the
        // constructors do.
        styles.setUndoEnabled(true);
        // version comes from the base state read just above. Streams at version 1 or less hold no
        // fallback object, so a blank Cell is substituted and the stream is not read further.
        if (version > 1) {
            fallbackCell = (Cell) in.readObject();
            // merge the fallback's format info into this cell's format info
            if (fallbackCell != null && formatInfo != null) {
                formatInfo.mergeFrom(fallbackCell.formatInfo);
            }
        } else {
            fallbackCell = new Cell("");
        }
    }

    /**
     * Delegates to the one-argument constructor, then appends items in array order, so items[0]
     * becomes the highest-priority style. Elements should be ConditionalStyle objects, such as
     * those from createStyle.
     */
    public ConditionalCell(Cell fall, Object []items) {
		this(fall);
		for (int i = 0; i < items.length; i++)
			styles.add(items[i]);
    }
    
    /**
     * Returns a new condition/result pair typed as Object, fit for the items array of the
     * constructor above.
     */
    public static Object createStyle(Field f, Cell c) {
    	return new ConditionalStyle(f, c);
    }

    /**
     * Used by deserialization. fallbackCell stays null until readExternal assigns it.
     */
    public ConditionalCell() {
        styles.setUndoEnabled(true);
    }

    /**
     * Copies the fallback's fieldId and pushes this cell's time-distributed flag down to it. A
     * null fall leaves fieldId at its default and the fallback null.
     */
    public ConditionalCell(Cell fall) {
        styles.setUndoEnabled(true);
        fallbackCell = fall;
        if (fallbackCell != null) {
            fieldId = fallbackCell.fieldId;
            fallbackCell.setTimeDistributed(isTimeDistributed());
        }
    }

    @Override
    public boolean equals(Object obj) {

        // Equality needs equal fallbacks, the same number of styles, pairwise-equal result cells
        // and conditions in the same order, and equal base state. The same styles in a different
        // order are unequal.
        if (obj instanceof ConditionalCell) {
            ConditionalCell other = (ConditionalCell) obj;
            if (!fallbackCell.equals(other.fallbackCell))
                return false;

            if (styles.size() != other.styles.size())
                return false;

            Iterator it = styles.iterator();
            Iterator otherIt = other.styles.iterator();

            while (it.hasNext()) {
                ConditionalStyle style = (ConditionalStyle) it.next();
                ConditionalStyle otherStyle = (ConditionalStyle) otherIt.next();

                if (!style.resultCell.equals(otherStyle.resultCell))
                    return false;

                // Two conditions match when they are the same reference (both null included) or
                // equals says so. One null and one non-null never match.
                if (style.conditionField != otherStyle.conditionField
                        && (style.conditionField == null
                        || otherStyle.conditionField == null
                        || !style.conditionField.equals(otherStyle.conditionField))) {
                    return false;
                }
            }

            return super.equals(obj);
        }

        return false;
    }

    @Override
    public String toString() {
        // The label is the localized prefix, then the name of the parent line's corresponding cell
        // field in parentheses when there is one, then the time-distributed suffix.
        String prefix = Report.strings.getString("Conditional_Cell");
        Line parent = getLine();
        if (parent != null) {
            Cell siblingCell = parent.getCorrespondingCell(this);
            if (siblingCell != null && siblingCell.field != null) {
                // function fields are labelled with the cell's display text
                String displayName;
                if(siblingCell.field.getFieldId() == -99)
                    displayName = siblingCell.getDisplayText();
                else
                    displayName = siblingCell.field.getName();
                prefix += " (" + displayName + ")";
            }
        }

        if (isTimeDistributed())
            prefix += Report.strings.getString("_Time_Distributed_");
        return prefix;
    }

    @Override
    public void setSlot(Slot slot) {
        // Keeps the fallback on this cell's slot. Result cells receive a slot only at the moment
        // they are resolved.
        super.setSlot(slot);
        fallbackCell.setSlot(slot);
    }

    /**
     * Deep copy: each style and the format info are copied, as in the two-argument constructor
     * with false.
     */
    public ConditionalCell(ConditionalCell source) {
        this(source, false);
    }
    
    /**
     * With fromReportPanel true, the copy shares the source's ConditionalStyle objects and format
     * info, so editing a style shows in both cells. Otherwise each style is copied through
     * ConditionalStyle's copy constructor and the format info is copied.
     */
    public ConditionalCell(ConditionalCell source, boolean fromReportPanel) {
        super(source, fromReportPanel);

        if (fromReportPanel) {
        	styles.addAll(source.styles);
        	formatInfo = source.formatInfo;  // shallow copy : underlying composite styles are still referenced
        }
        else {
	        styles.setUndoEnabled(true);
	        for (Iterator iter = source.styles.iterator(); iter.hasNext();) {
	            ConditionalStyle style = (ConditionalStyle) iter.next();
	            styles.add(new ConditionalStyle(style));
	        }
	        formatInfo = new CellFormatInfo(source.formatInfo);
        }

        // The fallback is duplicated rather than shared, and a missing one becomes a blank Cell,
        // so every copy ends up with a non-null fallback.
        if (source.fallbackCell != null)
            fallbackCell = source.fallbackCell.duplicate();
        else
            fallbackCell = new Cell("");
        // Runs after super(...) so isTimeDistributed reflects the state copied from source.
        fallbackCell.setTimeDistributed(isTimeDistributed());
    }

    /**
     * Replaces the styles reference with a new undo-enabled list of copies and leaves src
     * unchanged. Because a new list is assigned, an UndoCellEdit recorded beforehand still holds
     * the old list and can swap it back.
     */
    public void copyStyles(LinkedNodeList src) {
        styles = new LinkedNodeList();
        styles.setUndoEnabled(true);
        for (Iterator iter = src.iterator(); iter.hasNext();) {
            ConditionalStyle style = (ConditionalStyle) iter.next();
            styles.add(new ConditionalStyle(style));
        }
    }

    @Override
    public void recordUndo() {
        // A snapshot is taken only inside an active undo sequence; edits made outside one cannot
        // be undone. Call this before changing styles, fallback, time distribution or format, so
        // the snapshot holds the prior state.
        if (ExtUndoManager.getActiveManager() != null && ExtUndoManager.getActiveManager().isSequenceActive()) {
            ExtUndoManager.getActiveManager().addUndo(new UndoCellEdit("Cell edit"));
        }
    }

    /**
     * Captures the outer cell's styles, fallback, time-distributed flag and format info when it is
     * built. Undo and redo both call swapState, which exchanges the snapshot with the live values,
     * so each call toggles between the two states.
     */
    class UndoCellEdit extends ExtUndo {

        public LinkedNodeList savedStyles;
        public Cell savedCell;
        public boolean savedDistributed;
        public CellFormatInfo savedFormat;

        public UndoCellEdit(String name) {
            super(name);
            // Only references are kept, so later in-place changes to this list or to the saved
            // cells are not reverted by undo.
            savedStyles = styles;
            savedCell = fallbackCell;
            savedDistributed = isTimeDistributed();
            savedFormat = formatInfo;
        }

        private void swapState() {

            LinkedNodeList oldStyles = savedStyles;
            savedStyles = styles;
            styles = oldStyles;

            Cell oldFcn = savedCell;
            savedCell = fallbackCell;
            fallbackCell = oldFcn;

            boolean oldState = savedDistributed;
            savedDistributed = isTimeDistributed();
            setTimeDistributed(oldState);

            CellFormatInfo oldFormat = savedFormat;
            savedFormat = formatInfo;
            formatInfo = oldFormat;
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

    @Override
    public boolean isBlank() {
        // Always reports blank, whatever the styles or fallback contain.
        return true;
    }

    @Override
    public Cell resolveGridCell(Sandbox sb, FieldDataProvider provider, ReportGrid.ReportFieldDataModel model, Block bl) {

        // With a null provider no condition is evaluated and the fallback is returned directly.
        // The chosen result cell is mutated (slot and time flag) before it is returned, so the
        // same object is reused across calls.
        if (provider != null) {
            // A time-distributed cell uses its own slot. Any other cell takes the block's slot, so
            // bl must be non-null then. That slot is also stamped onto the chosen result cell.
            Slot slot = isTimeDistributed() ? getSlot() : bl.getSlot();

            for (Iterator iter = styles.iterator(); iter.hasNext();) {
                ConditionalStyle style = (ConditionalStyle) iter.next();
                try {
                    if (style.conditionField == null) {
                        continue;
                    }
					// Each condition gets its own provider and iterator from the model, keyed by
					// the condition's provider id, since it may draw data from somewhere other
					// than the cell's field.
					FieldDataProvider prov = model.resolveProvider(provider, style.conditionField, bl);
					FieldData fData = style.conditionField.getDataForced(sb, prov, slot, model.getIterator(style.conditionField.getProviderId(), style.conditionField, prov), null);

                    // Only a FieldBooleanData holding true selects a style. Other data types,
                    // false, and a FieldGetDataException (caught and ignored) all move on to the
                    // next style.
                    if (fData instanceof FieldBooleanData && ((FieldBooleanData) fData).getValue()) {
                        style.resultCell.setSlot(slot);
                        style.resultCell.setTimeDistributed(isTimeDistributed());
                        return style.resultCell;
                    }
                } catch (FieldGetDataException ex) {
                }
            }
        }
        return fallbackCell;
    }

    /**
     * Applies the same first-true-wins rule as resolveGridCell, but evaluates each condition on
     * this cell's own slot with an iterator built by iterprov. Conditions are evaluated even when
     * provider is null. Data errors are ignored. Any other throwable is reported through Verify
     * only when provider is non-null. After any failure the next style is tried.
     */
    @Override
    public Cell resolveIterated(Sandbox sb, FieldDataProvider provider, FieldIteratorProvider iterprov) {
        for (Iterator it = styles.iterator(); it.hasNext();) {
            ConditionalStyle sty = (ConditionalStyle) it.next();
            try {
                if (sty.conditionField == null) {
                    continue;
                }
                FieldData fData = sty.conditionField.getDataForced(sb, provider, getSlot(),
                        iterprov.buildIterator(provider, sty.conditionField.getProviderId(), null), null);

                if (fData instanceof FieldBooleanData && ((FieldBooleanData) fData).getValue()) {
                    // The result cell takes the fallback's slot, not this cell's, which needs
                    // fallbackCell to be non-null.
                    sty.resultCell.setSlot(fallbackCell.getSlot());
                    sty.resultCell.setTimeDistributed(isTimeDistributed());
                    return sty.resultCell;
                }
            } catch (FieldGetDataException ex) {
            } catch (Throwable t) {
                if (provider != null) {
                    Verify.reportException(t);
                }
            }
        }
        return fallbackCell;
    }

    public Field getFieldAt(int index) {
        // Returns null both for an out-of-range index and for a style without a condition.
        return (index >= 0 && index < styles.size()) ? ((ConditionalStyle) styles.get(index)).conditionField : null;
    }

    /**
     * Out-of-range indices are ignored. The field is assigned directly, so unlike
     * ConditionalStyle.setConditionField no undo entry is recorded.
     */
    public void setFieldAt(int index, FilterField field) {
        if (index >= 0 && index < styles.size()) {
            ((ConditionalStyle) styles.get(index)).conditionField = field;
        }
    }

    public Cell getCellAt(int index) {
        // Any index outside the style range, such as -1 or styles.size(), returns the fallback,
        // and creates a blank one first if it is missing.
        if (index >= 0 && index < styles.size()) {
            return ((ConditionalStyle) styles.get(index)).resultCell;
        } else {
            if (fallbackCell == null) {
                fallbackCell = new Cell("");
            }
            return fallbackCell;
        }
    }

    public void insertStyle(int index, FilterField condField, Cell cell) {
        // The new pair goes in at index, and styles from index onward each drop one step in
        // priority.
        styles.add(index, new ConditionalStyle(condField, cell));
    }

    public void moveStyleUp(int index) {
        // Swaps the entry with the one before it, raising its priority by one. Index 0 or an index
        // at or beyond size does nothing.
        if (index > 0 && index < styles.size()) {
            Object obj = styles.get(index);
            styles.set(index, styles.get(index - 1));
            styles.set(index - 1, obj);
        }
    }

    public void moveStyleDown(int index) {
        // Swaps the entry with the one after it, lowering its priority. The last index or beyond
        // does nothing.
        if (index < styles.size() - 1) {
            Object obj = styles.get(index);
            styles.set(index, styles.get(index + 1));
            styles.set(index + 1, obj);
        }
    }

    public void removeStyle(int index) {
        // Indices at or beyond size are ignored.
        if (index < styles.size()) {
            styles.remove(index);
        }
    }

    @Override
    public Cell copyCell(boolean fromReportPanel) {
        // The flag selects a shared (panel) or deep copy, as described at the two-argument
        // constructor.
        return new ConditionalCell(this, fromReportPanel);
    }

    @Override
    public Cell duplicate() {
        // Always a deep copy.
        return new ConditionalCell(this);
    }

    @Override
    public boolean referencesFieldId(int fieldId) {
        // True when the base cell, the fallback, or any style's result cell or condition provider
        // matches fieldId. The checks stop at the first hit.
        if (super.referencesFieldId(fieldId)) {
            return true;
        } else if (fallbackCell != null && fallbackCell.referencesFieldId(fieldId)) {
            return true;
        } else {
            for (Iterator iter = styles.iterator(); iter.hasNext();) {
                ConditionalStyle style = (ConditionalStyle) iter.next();
                if (style.isAffectedBy(fieldId)) {
                    return true;
                }
            }
            return false;
        }
    }

    @Override
    public void getLocalizableItems(Object tHandle, long currentProjectID, String steeringCode, List<LocalizableItem> items) {

        // Items are appended in order: base cell, fallback, then each result cell in style order.
        // Conditions contribute nothing here.
        super.getLocalizableItems(tHandle, currentProjectID, steeringCode, items);

        if (fallbackCell != null) {
            fallbackCell.getLocalizableItems(tHandle, currentProjectID, steeringCode, items);
        }
        for (Iterator iter = styles.iterator(); iter.hasNext();) {
            ConditionalStyle style = (ConditionalStyle) iter.next();
            style.getLocalizableItems(tHandle, currentProjectID, steeringCode, items);
        }
    }

    @Override
    public boolean refersToField(Field field) {
        // Conditions are tested with isEquivalent inside ConditionalStyle.referencesField, not by
        // identity.
        if (super.refersToField(field)) {
            return true;
        }

        if (fallbackCell != null && fallbackCell.refersToField(field)) {
            return true;
        }

        for (Iterator iter = styles.iterator(); iter.hasNext();) {
            ConditionalStyle style = (ConditionalStyle) iter.next();
            if (style.referencesField(field)) {
                return true;
            }
        }

        return false;
    }

    @Override
    public void remapFields(Sandbox sb, Map map) {
        if (fallbackCell != null) {
            fallbackCell.remapFields(sb, map);
        }

        for (Iterator it = styles.iterator(); it.hasNext();) {
            ConditionalStyle style = (ConditionalStyle) it.next();
            style.resultCell.remapFields(sb, map);
            // The condition goes through setConditionField, so a remapped condition is recorded
            // for undo when a sequence is active, while an unchanged reference records nothing.
            style.setConditionField(remapFieldInternal(sb, style.conditionField, map, true));
        }
    }

    @Override
    public void collectFields(Sandbox sb, int groupByID, Set fset) {
        if (fallbackCell != null) {
            fallbackCell.collectFields(sb, groupByID, fset);
        }

        for (Iterator it = styles.iterator(); it.hasNext();) {
            ConditionalStyle style = (ConditionalStyle) it.next();
            style.resultCell.collectFields(sb, groupByID, fset);
            collectFieldsOf(style.conditionField, groupByID, fset);
        }
    }

    @Override
    public void collectReferencedFields(Set fset) {
        if (fallbackCell != null) {
            fallbackCell.collectReferencedFields(fset);
        }

        for (Iterator it = styles.iterator(); it.hasNext();) {
            ConditionalStyle style = (ConditionalStyle) it.next();
            style.resultCell.collectReferencedFields(fset);
            collectFieldRefs(style.conditionField, fset);
        }
    }

    @Override
    public boolean hasField() {

        // True only when the fallback and every result cell have a field. With no styles, the
        // answer rests on the fallback alone. Conditions are not considered.
        if (fallbackCell == null || !fallbackCell.hasField())
            return false;

        for (Iterator iter = styles.iterator(); iter.hasNext();) {
            ConditionalStyle style = (ConditionalStyle) iter.next();
            if (style.resultCell == null || !style.resultCell.hasField())
                return false;
        }

        return true;
    }

    @Override
    public void remapForms(Sandbox sb, Map idMap) {
        // Remaps the base cell, then the fallback, then each non-null result cell.
        super.remapForms(sb, idMap);

        if (fallbackCell != null) {
            fallbackCell.remapForms(sb, idMap);
        }

        for (Iterator it = styles.iterator(); it.hasNext();) {
            ConditionalStyle style = (ConditionalStyle) it.next();
            Cell rightCell = style.resultCell;

            if (rightCell != null) {
                rightCell.remapForms(sb, idMap);
            }
        }
    }

    @Override
    public void applyMap(Sandbox sb, Map map) {
        // Applies the map in the same order as remapForms: base, fallback, then non-null result
        // cells.
        super.applyMap(sb, map);

        if (fallbackCell != null) {
            fallbackCell.applyMap(sb, map);
        }

        for (Iterator it = styles.iterator(); it.hasNext();) {
            ConditionalStyle style = (ConditionalStyle) it.next();
            Cell rightCell = style.resultCell;

            if (rightCell != null)
                rightCell.applyMap(sb, map);
        }
    }

    @Override
    public void resolveFields(Sandbox sb, MasterReport.ContextProvider prov) {
        try {
            // This cell becomes the provider's context before the base and fallback are resolved.
            // Each style's validate then switches the provider's conditional cell and field to its
            // own pair.
            prov.setCell(this);
            super.resolveFields(sb, prov);

            if (fallbackCell != null) {
                fallbackCell.resolveFields(sb, prov);
            }

            for (Iterator iter = styles.iterator(); iter.hasNext();) {
                ConditionalStyle style = (ConditionalStyle) iter.next();
                style.validate(sb, prov);
            }
        } finally {
            // Clears all three context values even if resolution throws, so the next cell resolved
            // does not inherit stale context.
            prov.setConditionalCell(null);
            prov.setField((Field) null);
            prov.setCell((Cell) null);
        }
    }

    @Override
    public boolean editCellAt(JDialog parent, Sandbox sb, Line line, Cell params, ReportComponent ctx, int ival) {

        // The line-aware dialog is used when a line is given. Because the dialog is modal, show
        // blocks until it closes, and its modified flag is then returned.
        ReportConditionalCellDlg dlg = (line != null)
                ? new ReportConditionalCellDlg(parent, sb, line, this, params, ctx)
                : new ReportConditionalCellDlg(sb, this, params, ctx);

        dlg.setModal(true);
        dlg.show();
        return dlg.modified;
    }

    @Override
    public void setRowIndex(int newIndex) {
        super.setRowIndex(newIndex);
        // Pushes the row index down to the fallback and every result cell. Result cells get the
        // field set directly rather than through setRowIndex.
        fallbackCell.setRowIndex(newIndex);
        for (Iterator it = styles.iterator(); it.hasNext(); ) {
            ConditionalStyle sty = (ConditionalStyle)it.next();
            sty.resultCell.rowIndex = newIndex;
        }
    }

    @Override
    public boolean referencesItem(Object item) {
        
        // Checks the fallback first, then each style (condition and result cell), then lookupMap
        // keys and values, and finally the base state.
        if (fallbackCell != null && fallbackCell.referencesItem(item))
            return true;

        if (styles != null) {
            for (Iterator it = styles.iterator(); it.hasNext(); ) {
                ConditionalStyle sty = (ConditionalStyle)it.next();
                if (sty.referencesItem(item))
                    return true;
            }
        }

        if (lookupMap != null && !lookupMap.isEmpty() &&
            (lookupMap.containsKey(item) || lookupMap.containsValue(item))) {
            return true;
        }

        return super.referencesItem(item);
    }
}
