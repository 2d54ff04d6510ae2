/*
 * Header cell renderer that sets grey-toned colours for columns 0 to 2, then forces a white
 * foreground and adds bold to the cell font before handing off to the gradient header renderer.
 * Columns 0 and 2 get the same colours and column 1 a darker pair; other columns keep the colours
 * already in the renderer info.
 */
package com.selsaza.psnext.mywork;

import com.selsaza.psnext.spreadsheet.GridCellHeaderGradientRenderer;
import com.selsaza.psnext.spreadsheet.GridCellRendererInfo;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;

public class MyTaskHeaderRenderer extends GridCellHeaderGradientRenderer {
    @Override
    public Component prepareRenderer(GridCellRendererInfo rendererInfo, Object value) {

        if (rendererInfo.getColumn() == 0) {
            rendererInfo.setForeground(new Color(0x94, 0x94, 0x94));
            rendererInfo.setBackground(new Color(0x58, 0x58, 0x58));
        }

        if (rendererInfo.getColumn() == 1) {
            rendererInfo.setForeground(new Color(0x62, 0x62, 0x62));
            rendererInfo.setBackground(new Color(0x28, 0x28, 0x28));
        }

        if (rendererInfo.getColumn() == 2) {
            rendererInfo.setForeground(new Color(0x94, 0x94, 0x94));
            rendererInfo.setBackground(new Color(0x58, 0x58, 0x58));
        }

        // This runs for every column and overrides the per-column foregrounds set above, so only
        // the backgrounds from those branches remain.
        rendererInfo.setForeground(Color.white);

        Font f = rendererInfo.getFont();

        int style = f.getStyle();    // Font.PLAIN = 0, Font.BOLD = 1, Font.ITALIC = 2
        String name = f.getName();
        int size = f.getSize();

        // OR-ing adds bold while keeping any italic bit; for example, ITALIC (2) | BOLD (1) = 3.
        // Name and size are carried over unchanged.
        style = style | Font.BOLD;

        f = new Font(name, style, size);
        rendererInfo.setFont(f);

        return super.prepareRenderer(rendererInfo, value);
    }
}
