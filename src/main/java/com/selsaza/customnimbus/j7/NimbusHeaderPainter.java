/*
 * Paints a table header cell by delegating to one of three NimbusTableHeaderPainter instances,
 * built once in the constructor for either row or column headers. paintHeader picks the painter
 * that matches the PLAIN, HOVER or SELECTED code and sizes the paint to the component's current
 * bounds.
 */
package com.selsaza.customnimbus.j7;

import com.selsaza.customnimbus.common.PainterProvider;

import java.awt.Graphics2D;
import java.awt.Rectangle;

import javax.swing.JComponent;
import javax.swing.Painter;

/**
 * Custom painter for JTable Headers
 * 
 */
public class NimbusHeaderPainter implements PainterProvider.HeaderPainter {

    Painter plain_painter;
    Painter hoverOver_painter;
    Painter selected_painter;
    public static final int PLAIN=0;
    public static final int HOVER=1;
    public static final int SELECTED=2;
    /**
     * The painter will be created for row header if true, for column header
     * if false
     */
    public NimbusHeaderPainter(boolean forRows){
        plain_painter=new NimbusTableHeaderPainter(forRows,2);
        hoverOver_painter=new NimbusTableHeaderPainter(forRows,4);
        selected_painter=new NimbusTableHeaderPainter(forRows,6);
    }

    @Override
    public void paintHeader(Graphics2D g2, JComponent comp,int paintType) {
        Rectangle bounds=comp.getBounds();
         // Only the width and height of the bounds are used; a paintType other than 0, 1 or 2
         // matches no case and paints nothing.
         switch(paintType) {
        case PLAIN:
            plain_painter.paint(g2, comp,bounds.width,bounds.height);
        break;
        case HOVER:
            hoverOver_painter.paint(g2, comp,bounds.width,bounds.height);
        break;
        case SELECTED:
            selected_painter.paint(g2, comp,bounds.width,bounds.height);
        break;
    }
    }

}
