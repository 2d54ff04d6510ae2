package com.selsaza.psnext.util;

import java.awt.FlowLayout;
import java.awt.LayoutManager;

import javax.swing.JPanel;

/**
 * JPanel subclass that only re-exposes the standard constructors; each shorter constructor
 * delegates to the full one.
 */
public class ExtJPanel extends JPanel {

   /**
    * Create a new buffered JPanel with the specified layout
    * manager and the specified buffering strategy.
    *
    * @param layout  the LayoutManager to use
    * @param isDoubleBuffered  a boolean, true for double-buffering, which
    *        uses additional memory space to achieve fast, flicker-free
    *        updates
    */
   public ExtJPanel(LayoutManager layout, boolean isDoubleBuffered) {
      super(layout, isDoubleBuffered);
   }

   /**
    * Create a new buffered panel with the specified layout
    * manager.
    * @param layout  the LayoutManager to use
    */
   public ExtJPanel(LayoutManager layout) {
       this(layout, true);
   }

   /**
    * Create a new buffered JPanel with FlowLayout and the specified
    * buffering strategy.
    * If <code>isDoubleBuffered</code> is true, the JPanel
    * will use a double buffer.
    * @param isDoubleBuffered  a boolean, true for double-buffering, which
    *        uses additional memory space to achieve fast, flicker-free
    *        updates
    */
   public ExtJPanel(boolean isDoubleBuffered) {
       // Defaults to a FlowLayout, as JPanel does.
       this(new FlowLayout(), isDoubleBuffered);
   }

   /**
    * Creates a new <code>JPanel</code> with a double buffer
    * and a flow layout.
    */
   public ExtJPanel() {
       // Double-buffered by default.
       this(true);
   }
}
