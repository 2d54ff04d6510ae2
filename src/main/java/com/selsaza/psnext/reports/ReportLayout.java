package com.selsaza.psnext.reports;

import com.selsaza.psnext.undo.ArchiveRectangle;
import com.selsaza.psnext.undo.ExtUndo;
import com.selsaza.psnext.undo.ExtUndoManager;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.LayoutManager2;
import java.awt.Rectangle;
import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.HashMap;

import javax.swing.SwingUtilities;

/**
 * This layout manager supports a customizable way to position the report
 * controls. It enables support for a variable number of components by
 * indexing each cell and using a map to associate cell with constraints
 */
public class ReportLayout implements LayoutManager2 {

	public ReportLayout(boolean pixelMode) {
		pixelBounds = pixelMode;
	}
    /**
     * Constraints lookup map. Used to referense the panels to position
     * inside the scroll control.
     */
    public HashMap constraints = new HashMap();


    /**
     * When set the rectangles are used as pixel bounds, otherwise each
     * unit represents 1% of the container size.
     */
    public boolean pixelBounds = false;



    public boolean repaintPending = false;

    /**
     * It pretty much ignores it.
     *
     * @see java.awt.LayoutManager#addLayoutComponent(java.lang.String, java.awt.Component)
     */
    public void addLayoutComponent(String name, Component comp) {
    }


    /**
     * Remove the component and its associated constraint.
     *
     * @see java.awt.LayoutManager#removeLayoutComponent(java.awt.Component)
     */
    public void removeLayoutComponent(Component comp) {
        constraints.remove(comp);
    }


    /**
     * Preferred size is the same as the scolling control size
     *
     * @param parent container to examine
     * @return the scrolling control preferred size
     *
     * @see java.awt.LayoutManager#preferredLayoutSize(java.awt.Container)
     */
    public Dimension preferredLayoutSize(Container parent) {
        return parent.getSize();
    }


    /**
     * Minimum size is 100x100 pixels.
     *
     * @param parent container to examine
     * @return the scrolling control minimum size
     *
     * @see java.awt.LayoutManager#minimumLayoutSize(java.awt.Container)
     */
    public Dimension minimumLayoutSize(Container parent) {
        return new Dimension(100,100);
    }


    /**
     * Update all viewer controls positions based on their constraints
     *
     * @param parent container
     *
     * @see java.awt.LayoutManager#layoutContainer(java.awt.Container)
     */
    public void layoutContainer(Container parent) {
        synchronized(parent.getTreeLock()) {
            // get current control dimension to use it to avoid getting the size all
            // the time
            Dimension d = parent.getSize();

            int len = parent.getComponentCount();
            for (int i=0; i<len; i++) {
                Component comp = parent.getComponent(i);
                ReportLayoutConstraint theConstraint =
                    (ReportLayoutConstraint)constraints.get(comp);
                if (theConstraint != null) {
                    if (pixelBounds) {
                        // Negative origins are clamped to 0. Extended sides stretch to the
                        // container's far edge.
                        Rectangle newBounds = new Rectangle(theConstraint);
                        if (theConstraint.x < 0)
                            newBounds.x = 0;
                        if (theConstraint.y < 0)
                            newBounds.y = 0;
                        if (theConstraint.extendHeight)
                            newBounds.height = d.height-newBounds.y;
                        if (theConstraint.extendWidth)
                            newBounds.width = d.width-newBounds.x;
                        comp.setBounds(newBounds);
                    } else {
                        //TODO: handle extend on percentages.
                        comp.setBounds((theConstraint.x *d.width)/100,
                                (theConstraint.y * d.height)/100,
                                (theConstraint.width * d.width)/100,
                                (theConstraint.height * d.height)/100);
                    }
                    // Grouped grids recompute after their bounds change.
                    if (comp instanceof ReportGrid) {
                        if (((ReportGrid)comp).isGrouped())
                            ((ReportGrid)comp).recalculate();
                    }
                }
            }
        }
        // Only one repaint is queued at a time, because repaint triggers layout. The flag is not
        // cleared here, so later layouts do not queue another repaint until some other code resets
        // it.
        if (pixelBounds && !repaintPending) {
            // delay the repaint to avoid reentrant layaouts
            repaintPending = true;
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    parent.repaint();
                }
            });
        }
    }


    /**
     * <p>Associate the component with the position constraints</p>
     *
     * @see java.awt.LayoutManager2#addLayoutComponent(java.awt.Component, java.lang.Object)
     */
    public void addLayoutComponent(Component newComponent, Object value) {
        // Components whose constraint is not a Rectangle get no entry, and layoutContainer leaves
        // them unplaced.
        if (value instanceof ReportLayoutConstraint)
            constraints.put(newComponent,value);
        else if (value instanceof Rectangle)
            constraints.put(newComponent,new ReportLayoutConstraint((Rectangle)value,false,false));
    }


    /**
     * Maximum size is 32000x32000 pixels.
     *
     * @param target container to examine
     * @return the scrolling control maximum size
     *
     * @see java.awt.LayoutManager2#maximumLayoutSize(java.awt.Container)
     */
    public Dimension maximumLayoutSize(Container target) {
        return new Dimension(32000,32000);
    }


    /**
     * Use default alignment
     *
     * @see java.awt.LayoutManager2#getLayoutAlignmentX(java.awt.Container)
     */
    public float getLayoutAlignmentX(Container target) {
        return (float)0.0;
    }


    /**
     * Use default alignment
     *
     * @see java.awt.LayoutManager2#getLayoutAlignmentY(java.awt.Container)
     */
    public float getLayoutAlignmentY(Container target) {
        return (float)0.0;
    }


    /**
     * Nothing changes to invalidate.
     *
     * @see java.awt.LayoutManager2#invalidateLayout(java.awt.Container)
     */
    public void invalidateLayout(Container target) {
    }

    /**
     * Constraint container is just a rectangle with boolean indicating it
     * it should be resize to the edges.
     *
     * @see java.awt.Rectangle
     *
     */
    public static class ReportLayoutConstraint extends Rectangle
        implements Externalizable {


        private static final long serialVersionUID = 7193388969314831784L;

        /**
         * If set the constraint ignores the width and extends it to the edge
         */
        public boolean extendWidth;

        /**
         * If set the constraint ignores the height and extends it to the edge
         */
        public boolean extendHeight;

        /**
         * If set the component scrolls its content inside the constraint (a memo field gets a
         * scroll pane) instead of growing with it
         */
        public boolean scrollable;

        /**
         * Cached copy of the constraint bounds
         */
        public Rectangle bounds = new Rectangle();
        /**
         * @return the cached bounds
         */
        public Rectangle getRectangle() {
        	return bounds;
        }

        /**
         * Copy the constraint bounds into the cached bounds
         */
        public void syncBounds() {
        	// The cached bounds keep a separate copy. Changes made after this call are not
        	// reflected until it is called again.
        	bounds.setBounds(this);
        }

        /**
         * This empty constructor is required so this can be externalizable
         */
        public ReportLayoutConstraint() {
        }
        
        public void editBounds(int i,int j,int k,int l) {
        	// The previous bounds are archived before the change so the edit can be undone.
        	ArchiveRectangle.archive(this, "Report rectangle edit");
        	this.setBounds(i, j, k, l); 
        }
        
        /**
         * Create a rectangle from specific coordinates.
         *
         * @param x abscissa
         * @param y ordinate
         * @param w width
         * @param h height
         * @param ew extend width
         * @param eh extend height
         */
        public ReportLayoutConstraint(int x, int y,
                int w, int h, boolean ew, boolean eh) {
            super(x,y,w,h);
            extendWidth = ew;
            extendHeight = eh;
        }


        /**
         * Create a rectangle from the coordinates of the point and set
         * the size to zero and the resize options to false
         *
         * @param x abscissa
         * @param y ordinate
         */
        public ReportLayoutConstraint(int x, int y) {
            super(x,y);
            extendWidth = false;
            extendHeight = false;
        }


        /**
         * Create a rectangle from another rectangle plus two none
         * rectangle properties of the resize options
         *
         * @param source dimensions
         * @param ew extend width
         * @param eh extend height
         */
        public ReportLayoutConstraint(Rectangle source, boolean ew, boolean eh) {
            super(source);
            extendWidth = ew;
            extendHeight = eh;
        }


        /**
         * Rectangle object has a standard clone method but does not
         * contain the additional properties of this rectangle so we
         * must add it here (cloneable)
         *
         * @return a deep copy of clone
         */
        public Object clone() {
            // The cached bounds are not copied. The clone starts with an empty rectangle.
            return new ReportLayoutConstraint(x,y,width,height,extendWidth,extendHeight);
        }


        /**
         * Externalize the constraint dimensions
         *
         * @param oo output stream
         * @throws IOException
         */
        public void writeExternal(ObjectOutput oo) throws IOException {
            // Field order is the serialized format. readExternal must read the same order: x, y,
            // width, height, then the two flags.
            oo.writeInt(x);
            oo.writeInt(y);

            oo.writeInt(width);
            oo.writeInt(height);

            oo.writeBoolean(extendWidth);
            oo.writeBoolean(extendHeight);

        }


        /**
         * Read the constraint dimensions
         *
         * @param oi input stream
         * @throws IOException
         */
        public void readExternal(ObjectInput oi)
            throws IOException, ClassNotFoundException {

            x = oi.readInt();
            y = oi.readInt();

            width = oi.readInt();
            height = oi.readInt();

            extendWidth = oi.readBoolean();
            extendHeight = oi.readBoolean();
        }


        /**
         * <p>Coordinates can be set using method from the superclass, but
         * the resize options cannot. To avoid the property attribution
         * a method to do both tasks is required</p>
         *
         * @param ew extend width
         * @param eh extend height
         */
        public void setExtend(boolean ew, boolean eh) {
        		// An undo entry is recorded only while an undo sequence is active and something
        		// actually changes.
        		if (ew != extendWidth || eh != extendHeight) {
        			if (ExtUndoManager.getActiveManager() != null &&
        					ExtUndoManager.getActiveManager().isSequenceActive()) {
        				ExtUndoManager.getActiveManager().addEdit(new UndoChangeExtend("Cell edit"));
        			}
		            extendWidth = ew;
		            extendHeight = eh;
        		}
        }

        private class UndoChangeExtend extends ExtUndo {

    			public boolean savedExtendWidth;
    			public boolean savedExtendHeight;

    			public UndoChangeExtend(String message) {
    				super(message);
    				// Captures the values from before the change, because it is created before the
    				// assignment in setExtend.
    				savedExtendWidth = extendWidth;
    				savedExtendHeight = extendHeight;
    			}

    			/**
    			 * Swapping makes one method serve both undo and redo. Each call exchanges the live
    			 * flags with the saved ones.
    			 */
    			private void swapExtend() {
    				boolean sw = extendWidth;
    	            extendWidth = savedExtendWidth;
    	            savedExtendWidth = sw;
    	            sw = extendHeight;
    	            extendHeight = savedExtendHeight;
    	            savedExtendHeight = sw;
    			}

    			@Override
    			public void undo() {
    				super.undo();
    				swapExtend();
    			}

    			@Override
    			public void redo() {
    				super.redo();
    				swapExtend();
    			}

        }

    }
}
