/*
 * Edits a list of Slot objects as a one-column grid of start dates, acting as its own data model
 * and cell renderer. Each row shows one slot's start, and while the grid is enabled a blank row
 * follows the last slot. Column 0 edits through a text editor paired with a button. The button
 * opens a calendar seeded from the selected slot and commits the picked date as text. setCellValue
 * and validateSlots both report a start date that two slots share.
 */
package com.selsaza.psnext.spreadsheet;

import com.selsaza.psnext.fieldengine.FieldDateData;
import com.selsaza.psnext.framework.CalendarDialog;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.HelpInfo;
import com.selsaza.psnext.util.LinkedNodeList;
import com.selsaza.psnext.util.PlainDate;
import com.selsaza.psnext.util.Slot;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Comparator;
import java.util.ResourceBundle;
import java.util.HashSet;

public class SlotGrid extends PopupMenuGrid implements ActionListener, GridDataModel, GridCellRenderer {
	private static ResourceBundle resourceBundle = ExtResourceBundle.forBaseName("spreadsheet.SlotGrid");
    public static final GridColHeaderInfo dateColumnHeaderInfo = new GridColHeaderInfo(resourceBundle, "DateCol");

	private Sandbox sb;
	private FieldGridTextEditor textEditor;
	private GridCellWithButtonEditor buttonEditor;
	private GridCellRenderer textRenderer;
	private GridCellWithButtonRenderer buttonRenderer;
	private FieldDateData dateData;
	public LinkedNodeList slots;
	
	/**
	 * Builds a new list of clones in iteration order, so edits in the grid leave the source slots
	 * untouched. A null iterator gives an empty list.
	 */
	public static LinkedNodeList copySlots(ExtIterator it) {
		LinkedNodeList list = new LinkedNodeList();
	    if (it != null) {
		    for (it.first(); it.hasNext(); it.next()) {
		        Slot s = (Slot)it.current();
		        list.addLast2(s.clone());
		    }
	    }
	    return list;
	}   

	
	public SlotGrid(Sandbox sb, LinkedNodeList slots) {
		super(null, null, null, false, true);
		this.sb = sb;
		this.slots = slots;
		setDataModel((GridDataModel) this);
		setSelectionMode(2);
		textRenderer = new FieldGridTextRenderer();
		buttonRenderer = new GridCellWithButtonRenderer(textRenderer);
		textEditor = new FieldGridTextEditor(sb);
		buttonEditor = new GridCellWithButtonEditor(textEditor);
		// Routes the editor button's clicks to actionPerformed below.
		buttonEditor.getButton().addActionListener(this);
		dateData = new FieldDateData(sb);
	}


	public Sandbox getSandbox() {
		return sb;
	}
	
	public GridCellRenderer getCellRenderer(int row, int column, Object value) {
		return this;
	}

	public GridCellEditor getCellEditor(int row, int column, Object value) {
		if (column == 0) {
			return buttonEditor;
		}
		return super.getCellEditor(row, column, value);
	}

    /**
     * Called when buttonEditor's button is pressed
     */
    public void actionPerformed(ActionEvent e) {
		if (e.getSource() == buttonEditor.getButton()) {
        	// A selected row past the last slot, such as the blank row, has no slot, so the
        	// calendar starts from a fresh PlainDate instead.
        	Slot sel = (ClearSelection() < slots.size()? (Slot)slots.get(ClearSelection()) : null);
        	PlainDate start = (sel != null ? new PlainDate(sb.getDateContext(), sel.getStart()) : new PlainDate(sb.getDateContext()));
        	CalendarDialog dlg = CalendarDialog.createForDate(this, sb, sb.getDefaultCalendar(), start);
        	dlg.show();
        	FieldDateData.StyleDateFormat form = new FieldDateData.StyleDateFormat(3, 3, false);  
    		form.initDateFormat();
        	String tmp = dlg.formatSelectedDate(form);
			// If the dialog yields no formatted date, nothing is committed, but the edit is still
			// ended.
			if (tmp != null) {
				textEditor.setEditorText(tmp);
            	commitEdit();
			}
			endEdit();
			
		}
    }
        
	// GridModel methods ================================================================
	public int getNumRows() {
		// The extra blank row exists only while the grid is enabled, so a disabled grid shows
		// exactly one row per slot.
		return (isEnabled()? slots.size()+1 : slots.size());
	}

	public int getNumColumns() {
		return 1;
	}
	
	public Object getRowHeaderValue(int row) {
		return "";
	}

	public Object getColumnHeaderValue(int column) {
		if (column == 0) {
			return SlotGrid.dateColumnHeaderInfo.text;
		}
		return null;
	}

    public HelpInfo getColumnHeaderHelpInfo(int column) {
    	if (column == 0)
    		return new HelpInfo(SlotGrid.dateColumnHeaderInfo);
    	return null;
    }

    // GridDataModel methods ================================================================
	public Object getCellValue(int row, int col) {
		// Rows at or past slots.size(), such as the blank row, show an empty string.
		if (col >= 0 && row < slots.size()) {
			Slot slot = (Slot)slots.get(row);
			return new FieldDateData(sb, slot.getStart());
		} else {
			return "";
		}
	}
	
	public boolean setCellValue(Object cellValue, int row, int col) {
		boolean result = false;
		// The text is accepted only if it parses and yields a positive date. The new start is
		// written to the slot before the duplicate scan, so it stays set even when a match makes
		// the result false.
		if (dateData.parse2(cellValue.toString(), null) > 0 && dateData.getLongValue() > 0) {
			result = true;
			Slot slot = (Slot)slots.get(row);
			slot.setStart(dateData.getLongValue());
			ExtIterator it = slots.extIterator();
			for (it.first(); it.hasNext(); ) {
				Slot sltTmp = (Slot)it.next();
				// The identity check skips the slot being edited. For example, if another slot
				// already starts on the same day, the method returns false.
				if (sltTmp != slot && sltTmp.getStart() == slot.getStart()) {
					result = false;
				}
			}
		}
		return result;
	}


	/**
	 * Ends the edit in progress and checks that no two slots start on the same date.
	 */
	public boolean validateSlots() {
		// Fails at once if the edit in progress cannot be stopped.
		if (!stopEditing())
			return false;
		HashSet starts = new HashSet();
		ExtIterator it = slots.extIterator();
		for (it.first(); it.hasNext(); ) {
			Slot slot = (Slot) it.next();
			// HashSet.add returns false for a start already seen, which marks a duplicate.
			if (!starts.add(Long.valueOf(slot.getStart())))
				return false;
		}
		return true;
	}

	public boolean isCellEditable(int row, int column) {
		// The first cell is never editable.
		if (row == 0 && column == 0) return false;
		if (row >= slots.size() && column > 0) return false;
		return true;
	}

	public boolean clear(int row, int col) {
		return false;
	}

	// GridCellRenderer methods ================================================================
	@Override
	public Component prepareRenderer(GridCellRendererInfo info, Object value) {
		// Only the focused cell of column 0 draws the button. Every other cell, including
		// unfocused date cells, draws as plain text.
		return (info.getColumn() == 0 && info.isFocused()? buttonRenderer.prepareRenderer(info, value) : textRenderer.prepareRenderer(info, value));
	}

	public static class SlotCompare implements Comparator {
		public int compare(Object o1, Object o2) {
			// The sign of the start difference gives -1, 0 or 1. For example, starts of 100 and 40
			// give a difference of 60, which returns 1.
			long diff = ((Slot)o1).getStart() - ((Slot)o2).getStart();
			return (diff > 0 ? 1 : (diff < 0 ? -1 : 0));
		}
	}
}
