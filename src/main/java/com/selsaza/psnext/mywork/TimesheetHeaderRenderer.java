/*
 * Sets fixed gray colors for header columns 0 to 2 and a bold version of the cell font, then lets
 * the gradient header renderer draw the cell.
 */
package com.selsaza.psnext.mywork;

import com.selsaza.psnext.spreadsheet.GridCellHeaderGradientRenderer;
import com.selsaza.psnext.spreadsheet.GridCellRendererInfo;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;

/**
 * Renderer for the timesheet header cells.
 */
public class TimesheetHeaderRenderer extends GridCellHeaderGradientRenderer {

    
    /**
     * Make the fonts bold and of a color that's not the default.
     */
    @Override
	public Component prepareRenderer(final GridCellRendererInfo info, Object value) {
    	
		// Columns 0 and 2 get the same lighter grays and column 1 darker ones; other columns keep
		// the colors already in info.
		if (info.getColumn() == 0) {
			info.setForeground(new Color(148,148,148));
			info.setBackground(new Color(88,88,88));
		}
		if (info.getColumn() == 1) {
			info.setForeground(new Color(98,98,98));
			info.setBackground(new Color(40,40,40));
		}
		if (info.getColumn() == 2) {
			info.setForeground(new Color(148,148,148));
			info.setBackground(new Color(88,88,88));
		}
		Font f;
		f=info.getFont();
		String fn = f.getName();
		// OR-ing keeps any existing style bit, so ITALIC (2) | BOLD (1) gives bold italic (3).
		int fa = f.getStyle()|Font.BOLD;
		int fs = f.getSize();
		f = new Font(fn, fa, fs);
		info.setFont(f);
		return super.prepareRenderer(info, value);
    }
}
