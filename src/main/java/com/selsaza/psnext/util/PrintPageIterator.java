package com.selsaza.psnext.util;

import com.selsaza.psnext.framework.PageSetupPreference;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Rectangle;

public interface PrintPageIterator {
    /**
     * Lets a caller choose how the horizontal and vertical fit ratios combine into one print
     * scale.
     */
    public static interface PageScaler {
        /**
         * Computes the ratio used to rescale the components to fit the canvas.
         * @param horizontalRatio the ratio between the print canvas size (horizontal) and the 
         * component size (horizontal)
         * @param verticalRatio the ratio between the print canvas size (vertical) and the 
         * component size (vertical)
         * @param pageConstraints the page constraints object to produce the resize ratio
         * @return a ratio to be used to rescale the components to fit the canvas
         */
   		public double scale(double horizontalRatio, double verticalRatio, PageSetupPreference pageConstraints);
    }
    /**
     * A scaler that also reports the usable page rectangle.
     */
    public static interface ConstraintsProvider extends PageScaler {
        /**
         * Returns the rectangle representing the usable space on the page.
         * @return a rectangle describing the margins. 
         */
        public Rectangle getConstraints();
    }
    public static interface SettableConstraintsProvider extends ConstraintsProvider {
        public void setConstraints(Rectangle size);
    }

    /**
     * Sets up the internal data layout based on the given page setup
     * before the actual print begins.
     * @param pageSetup the page setup to operate with after this call 
     */
    public abstract void beginPrint(PageSetupPreference pageSetup);
    /**
     * Counterpart of beginPrint, called with the same page setup after printing.
     */
    public abstract void endPrint(PageSetupPreference pageSetup);

	/**
	 * The scaled variant checks the fit after applying the page scaling, the other at native size.
	 */
	public abstract boolean fitsOnPage(PageSetupPreference pageSetup, Dimension nativeCanvasSize, boolean landscape);
	public abstract boolean fitsOnPageScaled(PageSetupPreference pageSetup, Dimension nativeCanvasSize, boolean landscape);
        
	/**
     * Compute the page size for a scaled document.  
	 * @param pageSetup the page setup
	 * @param pageSize print space of page
	 * @param landscape orientation
	 * @param expandOnly whether the size may only grow
     * @return resulting size of page required.
	 */

    public abstract Dimension computePageSize(
        PageSetupPreference pageSetup, Dimension pageSize, 
        boolean landscape, boolean expandOnly
    );
    
    /**
     * Paints the next set of components according to the layout determined in beginPrint, in
     * the given clip.
     * @param g graphic area-impl must be a Graphics2D
     * @param clip the area in which to paint
     */
    public abstract void paintPage(Graphics g, Dimension clip);
    
    /**
     * Writes html for the page layout.
     * @param data the html generator
     * @param clip the virtual metrics used to produce proportional html metrics
     */
    public abstract void writeHtmlPage(HTMLOutputObject data, Dimension clip);

    /**
     * Checks if last invocation of paintPage cleared all the components, or if
     * there are still components not drawn.
     * @return if there are more components not drawn.
     */
	public abstract boolean hasMorePages();

    /**
     * Checks if the last invocation of paintPage has cleared all the components.
     * @return true if there are no more components to print
     */
    public abstract boolean isDone();

    /**
     * Sets up the page based on the given page setup.
     * @param pageSetup 
     */
    public abstract void setupPage(PageSetupPreference pageSetup);

    /**
     * Finish the invocation of printing.
     */
    public abstract void finishPrinting();


}
