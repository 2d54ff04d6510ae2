/*
 * Grid text editor that ignores the cell's value and always opens on the text it holds, which is
 * given at construction or later through setText.
 */
package com.selsaza.psnext.resourcemgr;

import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.spreadsheet.FieldGridTextEditor;
import com.selsaza.psnext.spreadsheet.GridCellEditorInfo;

import java.awt.Component;

public class SpecialTextFieldGridTextEditor extends FieldGridTextEditor {
	public String text;
	
	public SpecialTextFieldGridTextEditor(Sandbox sandbox, String text) {
		super(sandbox);
		this.text = text;
	}
	
    @Override
    public Component prepareEditor(GridCellEditorInfo info, Object value) {
        // The incoming value is discarded; the current text goes to the base editor instead.
        return super.prepareEditor(info, text);
    }
    
    public void setText(String text) {
        this.text = text;
    }
}
