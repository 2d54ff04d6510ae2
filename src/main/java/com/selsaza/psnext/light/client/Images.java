/*
 * Resource bundle for the image files under images/ that the client shows; GWT generates its
 * implementation, and each method returns the resource for its @Source file, resolved relative to
 * this package.
 */
package com.selsaza.psnext.light.client;

import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.DataResource;
import com.google.gwt.resources.client.ImageResource;

public interface Images extends ClientBundle {

    @Source("images/unpinned.png")
	public ImageResource getUnpinnedImage();

    @Source("images/pinneddown.png")
	public ImageResource getPinnedDownImage();

    @Source("images/miniasgn.png")
	public ImageResource getMiniAssignImage();

    @Source("images/nodailynotes.png")
	public ImageResource getNoDailyNotesImage();

    @Source("images/dailynotesd.png")
	public ImageResource getDailyNotesDownImage();
    
    /**
     * The plus and minus signs are GIF files while most others are PNG; both kinds load as an
     * ImageResource.
     */
    @Source("images/plussignwhite.gif")
    public ImageResource getPlusSignImage();
    
    @Source("images/minussignwhite.gif")
	public ImageResource getMinusSignImage();
    
    @Source("images/save.png")
	public ImageResource getSaveImage();
    
    @Source("images/submittimesheet.png")
	public ImageResource getSubmitTimesheetImage();

    @Source("images/stepprev.png")
	public ImageResource getStepPrevImage();

    @Source("images/stepnext.png")
	public ImageResource getStepNextImage();

    /**
     * Returned as a DataResource, whose getSafeUri gives a URL that LoginScreen loads into an
     * Image sized 224 by 45 pixels.
     */
    @Source("images/selsaza.png")
	public DataResource getSelsazaLogoResource();
    
    @Source("images/exitpsnext.png")
	public ImageResource getExitImage();

    @Source("images/search.png")
	public ImageResource getSearchImage();
}
