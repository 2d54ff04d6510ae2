/*
 * Holds a named page-setup preference (margins, orientation, headers and footers, paging, duplex,
 * color, date range and media) and converts it to and from java.awt.print PageFormat and Paper
 * objects and javax.print attribute sets. Margins are stored in microns and exposed in points, so
 * every PageFormat exchange passes through fromPoints and toPoints. writeExternal always writes
 * stream version 11, and readExternal uses a nested chain of version checks so that an older
 * stream fills only the fields it carried. Static helpers store an attribute set in a blob
 * together with its media's MediaSize, so a media name that is unknown when read back can be
 * swapped for the nearest standard size.
 */
package com.selsaza.psnext.framework;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.dbinterface.BlobInputStream;
import com.selsaza.psnext.dbinterface.BlobOutputStream;
import com.selsaza.psnext.fieldengine.Field;
import com.selsaza.psnext.util.DefaultPreferenceItem;
import com.selsaza.psnext.util.PagePrinter;

import java.awt.Insets;
import java.awt.print.PageFormat;
import java.awt.print.Paper;
import java.awt.print.PrinterJob;
import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import javax.print.PrintService;
import javax.print.attribute.Attribute;
import javax.print.attribute.PrintRequestAttributeSet;
import javax.print.attribute.standard.Media;
import javax.print.attribute.standard.MediaPrintableArea;
import javax.print.attribute.standard.MediaSize;
import javax.print.attribute.standard.MediaSizeName;
import javax.print.attribute.standard.OrientationRequested;

/**
 * Contains page setup settings for printing pages.
 */
public class PageSetupPreference extends DefaultPreferenceItem
		implements Externalizable, ViewPreferences.IndexProvider
{
	/** Margin type choices */
	public enum MarginType { NARROW, NORMAL, WIDE, CUSTOM };

	/** Default media size */
	public static final MediaSizeName DEFAULT_MEDIA_SIZE = MediaSizeName.NA_LETTER;
	
	
	/** The serial version. */
	public static final long serialVersionUID = -8429963544871118700L;

	/** The margins, left, top, right, bottom, in microns */
	private double topMargin = 12700.0;
	/**
	 * All four margins use the same unit as the top margin. The default of 12700 microns is half
	 * an inch, which toPoints reports as 36 points.
	 */
	private double bottomMargin = 12700.0;
	private double leftMargin = 12700.0;
	private double rightMargin = 12700.0;

	/**
	 * Stores microns directly, with no conversion. fillAttributes builds javax.print areas in
	 * microns and reads the margins through these raw accessors.
	 */
	public void setTopRaw(double d)
	{
		topMargin = d;
	}

	/** Converts points to microns. */
	public static double fromPoints(double d)
	{
		// One inch is 72 points and also 25400 microns, so 72 points become 25400 microns and 36
		// points become 12700.
		return d * 25400d / 72d;
	}

	public double getTopRaw()
	{
		return topMargin;
	}

	/**
	 * Takes points, as PageFormat and Insets supply them, and stores microns. getTop converts
	 * back, so a set followed by a get returns the same number up to floating-point rounding.
	 */
	public void setTop(double d)
	{
		double superResult = d;

		topMargin = fromPoints(superResult);
	}

	/** Converts microns to points. */
	public static double toPoints(double d)
	{
		// Inverse of fromPoints: 12700 microns times 72 over 25400 gives 36 points.
		return d * 72d / 25400d;
	}

	public double getTop()
	{
		return toPoints(topMargin);
	}

	public void setBottomRaw(double d)
	{
		bottomMargin = d;
	}

	public double getBottomRaw()
	{
		return bottomMargin;
	}

	public void setBottom(double d)
	{
		double superResult = d;

		bottomMargin = fromPoints(superResult);
	}

	public double getBottom()
	{
		return toPoints(bottomMargin);
	}

	public void setLeftRaw(double d)
	{
		leftMargin = d;
	}

	public double getLeftRaw()
	{
		return leftMargin;
	}

	public void setLeft(double d)
	{
		double superResult = d;

		leftMargin = fromPoints(superResult);
	}

	public double getLeft()
	{
		return toPoints(leftMargin);
	}

	public void setRightRaw(double d)
	{
		rightMargin = d;
	}

	public double getRightRaw()
	{
		return rightMargin;
	}

	public void setRight(double d)
	{
		double superResult = d;

		rightMargin = fromPoints(superResult);
	}

	public double getRight()
	{
		return toPoints(rightMargin);
	}

	/**
	 * @post $result instanceof PageSetupEditPlugin.
	 *
	 */
	@Override
	public UserOptionsDialogPlugin getDialogPlugin()
	{
		return new PageSetupEditPlugin(this);
	}

	/**
	 * These public settings are copied in the copy constructor and written by writeExternal in a
	 * fixed order. Adding a field means changing both places together, plus adding a new version
	 * branch in readExternal.
	 */
	public int headerMode;
	public int footerMode;
	public int scale;
	public boolean showHeaders = true;
	public boolean showFooters = true;
	public boolean showPageNumbers = true;
	public boolean rotated = false;
	public boolean printBackground = false;
	public int horizontalPages = 1;

	public boolean useDefaultMargins = true;
	public int verticalPages = 1;
	public int zoomPercent = 100;

	public Header pageHeader;
	public Header pageFooter;

	/** Color choices */
	public int colorMode = 0;

	/** Duplex choices */
	public int duplexMode = 2;
	
	/** Sides choices */
	public int printSides = 3;
	
	public int collation = 0;
	
	/** Orientation choices */
	public int orientation = 0;

	/**
	 * flagT and flagU are read only from stream version 3 onward; a reader given an older stream
	 * leaves them as they were.
	 */
	public boolean flagT = true;
	public boolean flagU = true;
	
	/** Selected date range */
	public ExpressionDateRange dateRange = null;

	/** Selected date format */
	public int dateFormat = 0;

	/** Selected sort order */
	public int sortOrder = 0;
	
	/** Manual filtering */
	public boolean filterEnabled = false;
	
	/** Print % scale */
	public int percentScale = 100;
	
	/** Media size choice */
	public MediaSizeName mediaSize = null;


	/**
	 * Default constructor
	 *
	 */
	public PageSetupPreference()
	{
	}

	/**
	 * Constructor
	 *
	 */
	public PageSetupPreference(String name)
	{
		// Only the name is set; every other setting keeps its field default.
		setName(name);
	}

	/**
	 * Copy constructor
	 *
	 */
	public PageSetupPreference(PageSetupPreference copy)
	{
		// After the superclass copy, the fields are copied one by one. dateRange is cloned, so
		// edits to the copy's range never reach the original. pageHeader, pageFooter and mediaSize
		// are shared references.
		super(copy);

		headerMode = copy.headerMode;
		footerMode = copy.footerMode;
		scale = copy.scale;
		showHeaders = copy.showHeaders;
		showFooters = copy.showFooters;
		showPageNumbers = copy.showPageNumbers;
		printBackground = copy.printBackground;
		useDefaultMargins = copy.useDefaultMargins;
		rotated = copy.rotated;
		flagT = copy.flagT;
		flagU = copy.flagU;
		duplexMode = copy.duplexMode;
		collation = copy.collation;
		horizontalPages = copy.horizontalPages;
		verticalPages = copy.verticalPages;
		zoomPercent = copy.zoomPercent;
		topMargin = copy.topMargin;
		bottomMargin = copy.bottomMargin;
		leftMargin = copy.leftMargin;
		rightMargin = copy.rightMargin;
		orientation = copy.orientation;
		pageHeader = copy.pageHeader;
		pageFooter = copy.pageFooter;
		mediaSize = copy.mediaSize;
		colorMode = copy.colorMode;
		printSides = copy.printSides;
		dateRange = (copy.dateRange != null) ? (ExpressionDateRange)copy.dateRange.clone() : null;
		dateFormat = copy.dateFormat;
		sortOrder = copy.sortOrder;
		filterEnabled = copy.filterEnabled;
		percentScale = copy.percentScale;
	}

	
	/** @return #PageSetupPreference(this). */
	@Override
	public Object clone()
	{
		PageSetupPreference copy = new PageSetupPreference(this);
		return copy;
	}

	/**
	 * Returns the name of this object.
	 *
	 */
	@Override
	public String toString()
	{
		return getName();
	}

	// implements IndexProvider ------------------------------------------------------------------

	/** The item's type: the index of the preference list holding it. */
	public int getItemType() {
	    // Delegates to getIndex, so the item type and the index are the same constant.
	    return getIndex();
	}

	/**
	 * @return the type value for this preference
	 */
	@Override
	public int getIndex()
	{
		return 34;
	}

	/**
	 * @return the tab id: always 0, page setups belong to no tab
	 */
	@Override
	public long getTabId()
	{
		return 0L;
	}

	/**
	 * Report whether this object uses a Field.
	 */
	@Override
	public boolean acceptsField(Field f)
	{
		// With no date range set, no field is used.
		return (dateRange != null) ? dateRange.usesField(f) : false;
	}

	/**
	 * Passes the sandbox on to the date range and headers; always returns true.
	 */
	@Override
	public boolean isValid(Sandbox sandbox)
	{
		// The headers' validity results are discarded. The method only passes the sandbox down and
		// never rejects the preference.
		if (dateRange != null) dateRange.setSandbox(sandbox);
		if (pageHeader != null) pageHeader.isValid(sandbox);
		if (pageFooter != null) pageFooter.isValid(sandbox);
		return true;
	}

	/**
	 * @return true if this preference references o.
	 */
	@Override
	public boolean referencesItem(Object o)
	{
		// Same test as acceptsField; any object that is not a Field is never referenced.
		return (dateRange != null) && (o instanceof Field) && dateRange.usesField((Field)o);
	}

	// implements Externalizable -----------------------------------------------------------------

	/**
	 * Writes the preference bean.
	 *
	 */
	@Override
	public void writeExternal(ObjectOutput output) throws IOException
	{
		// This number must match the highest branch readExternal understands, because the reader
		// compares against it to decide which fields follow.
		output.writeInt(11); // writing the version number

		// store the default margins
		output.writeBoolean(useDefaultMargins);
		
		// call for parent
		super.writeExternal(output);

		// useDefaultMargins was written before the superclass data because readExternal reads it
		// before calling super.readExternal. Every field below must keep this exact order.
		output.writeInt(headerMode);
		output.writeInt(footerMode);
		output.writeInt(scale);
		output.writeBoolean(showHeaders);
		output.writeBoolean(showFooters);
		output.writeBoolean(showPageNumbers);
		output.writeBoolean(printBackground);
		output.writeInt(horizontalPages);
		output.writeInt(verticalPages);
		output.writeInt(zoomPercent);
		output.writeDouble(topMargin);
		output.writeDouble(bottomMargin);
		output.writeDouble(leftMargin);
		output.writeDouble(rightMargin);
		output.writeInt(orientation);
		output.writeObject(pageHeader);
		output.writeObject(pageFooter);
		output.writeBoolean(flagT);
		output.writeBoolean(flagU);
		output.writeInt(duplexMode);
		output.writeInt(collation);
		output.writeInt(colorMode);
		output.writeInt(printSides);
		output.writeObject(dateRange);
		output.writeInt(dateFormat);
		output.writeInt(sortOrder);
		output.writeBoolean(filterEnabled);
		output.writeInt(percentScale);
		output.writeBoolean(rotated);
		// write media size
		output.writeObject(mediaSize);
	}

	/**
	 * Reads the preference bean.
	 * <p>
	 */
	@Override
	public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException
	{
		// Retrieving the version number
		int i = input.readInt();

		// Only streams newer than version 7 carry the useDefaultMargins flag ahead of the
		// superclass data. Older streams are treated as using custom margins.
		if (i > 7)
		{
			// retriving the default margins
			useDefaultMargins = input.readBoolean();
		}
		else
		{
			useDefaultMargins = false;
		}

		// call for parent
		super.readExternal(input);

		headerMode = input.readInt();
		footerMode = input.readInt();
		scale = input.readInt();
		showHeaders = input.readBoolean();
		showFooters = input.readBoolean();
		showPageNumbers = input.readBoolean();

		// Each nested check guards the fields added in that stream version. For example, a version
		// 4 stream reads up to colorMode and printSides and stops, leaving dateRange and the later
		// fields untouched.
		if (i > 0)
		{
			printBackground = input.readBoolean();
			horizontalPages = input.readInt();
			verticalPages = input.readInt();
			zoomPercent = input.readInt();
			topMargin = input.readDouble();
			bottomMargin = input.readDouble();
			leftMargin = input.readDouble();
			rightMargin = input.readDouble();
			orientation = input.readInt();

			if (i > 1)
			{
				pageHeader = (Header)input.readObject();
				pageFooter = (Header)input.readObject();

				if (i > 2)
				{
					flagT = input.readBoolean();
					flagU = input.readBoolean();
					duplexMode = input.readInt();
					collation = input.readInt();

					if (i > 3)
					{
						colorMode = input.readInt();
						printSides = input.readInt();

						if (i > 4)
						{
							dateRange = (ExpressionDateRange)input.readObject();
							dateFormat = input.readInt();
							sortOrder = input.readInt();
							filterEnabled = input.readBoolean();
							percentScale = input.readInt();

							if (i > 5)
							{
								rotated = input.readBoolean();

								// Version 7 and 8 streams stop after rotated; they carry no media
								// size.
								if (i > 8)
								{
									try
									{
										// A media name that fails to deserialize becomes null
										// instead of failing the whole read. resolvePaper then
										// falls back to the container's paper.
										mediaSize = (MediaSizeName)input.readObject();
									}
									catch (Exception e)
									{
										mediaSize = null;
									}
								}
									
								// Version 11, the one writeExternal produces, ends after the media
								// size with nothing extra to skip.
								if (i == 10)
								{
									// version 10 holds one more value, which is skipped.
									input.readDouble();
								}
							}
						}
					}
				}
			}
		}

		// Change old values to microns
		if (i > 0 && i < 7)
		{
			// Versions 1 to 6 stored margins in inches, so multiplying by 25400 yields microns;
			// for example, 0.5 becomes 12700. Version 0 streams carry no margins, and version 7
			// onward already holds microns.
			topMargin *= 25400.0;
			bottomMargin *= 25400.0;
			leftMargin *= 25400.0;
			rightMargin *= 25400.0;
		}
	}

	/**
	 * Apply this preference to PageFormat.
	 */
	public void applyToFormat(PageFormat pf)
	{
		// Example: on letter paper, 612 by 792 points, the default 36-point margins give an
		// imageable area at x 36, y 36 with width 540 and height 720.
		Paper p = pf.getPaper();
		p.setImageableArea(getLeft(), getTop(),
				p.getWidth() - (getLeft() + getRight()),
				p.getHeight() - (getTop() + getBottom()));
		pf.setPaper(p);
		// orientation holds PageFormat's own constants, so it passes straight through.
		pf.setOrientation(orientation);
	}

	/**
	 * Read this preference from PageFormat.
	 */
	public void readFromFormat(PageFormat pf)
	{
		Paper p = pf.getPaper();
		// The right and bottom margins are whatever the paper leaves beyond the imageable
		// rectangle. A 612-point width with x 36 and width 540 gives a 36-point right margin.
		setLeft(p.getImageableX());
		setTop(p.getImageableY());
		setRight(p.getWidth() - p.getImageableWidth() - p.getImageableX());
		setBottom(p.getHeight() - p.getImageableHeight() - p.getImageableY());
		orientation = pf.getOrientation();
	}
	
	/**
	 * Report whether this preference differs from the given PageFormat.
	 */
	public boolean differsFrom(PageFormat pf)
	{
		Paper p = pf.getPaper();
		// Derives each margin the same way readFromFormat does, then compares the doubles exactly.
		return 	getLeft() != p.getImageableX() ||
				getTop() != p.getImageableY() ||
				getRight() != p.getWidth() - p.getImageableWidth() - p.getImageableX() ||
				getBottom() != p.getHeight() - p.getImageableHeight() - p.getImageableY() ||
				orientation != pf.getOrientation();
	}
	
	/**
	 * Writes the print attributes to an object output stream.
	 */
	public static void writeAttributes(ObjectOutput output, PrintRequestAttributeSet attrs) throws IOException
	{
		if (attrs != null)
		{
			// The attribute set and its MediaSize go into one blob, so readAttributes can recover
			// the physical dimensions even when the media name is unknown on the reading side. The
			// blob's bytes are then written as a single object.
			BlobOutputStream out = BlobOutputStream.create(false);
			out.writeObject(attrs);
			MediaSize media = null;
	    	Attribute a = attrs.get(Media.class);
	    	if (a instanceof MediaSizeName)
	    	{
	    		media = MediaSize.getMediaSizeForName((MediaSizeName)a);
	    	}
		    out.writeObject(media);
		    output.writeObject(out.getBytes());
		}
		else
		{
			// Writing a null marker means readBytes still reads exactly one object.
			output.writeObject(null);
		}
	}
	
	/**
	 * Reads print attributes as bytes from an object input stream.
	 */
	public static byte[] readBytes(ObjectInput in) throws IOException, ClassNotFoundException
	{
		// Reads the raw blob that writeAttributes wrote, which may be null; deserializeAttributes
		// turns it back into a set.
		return (byte[])in.readObject();
	}

	/**
	 * Retrieves the print attributes from an array of bytes.
	 */
	public static PrintRequestAttributeSet deserializeAttributes(byte[] bytes) throws IOException, ClassNotFoundException
	{
		if (bytes == null)
		{
			return null;
		}
		// Reads with initAttributes set to true, so an unknown media name may trigger a query of
		// the installed printers.
		return readAttributes(BlobInputStream.open((byte[])bytes, false), true);
	}
	
	/**
	 * Look for any unsupported media sizes.
	 */
	private static void initSupportedAttributes()
	{
		try
		{
			PrintService ps[] = PrinterJob.lookupPrintServices();
	    	// A failure here is only logged at debug level; any media name still unknown is
	    	// handled by the nearest-size fallback in readAttributes.
	    	for (int i = ps.length - 1; i >= 0; i--)
	    	{
	    		// this queries the printer for the supported media, to make
	    		//  sure that we can look up the value correctly.
	    		ps[i].getSupportedAttributeValues(Media.class, null, null);
	    	}
		}
		catch (Throwable t)
		{
			PagePrinter.log.debug("Problems initializing supported attributes for Page Setup", t);
		}
	}
	
	/**
	 * Reads print attributes from an object input stream.
	 */
	public static PrintRequestAttributeSet readAttributes(ObjectInput in, boolean initAttributes) throws IOException, ClassNotFoundException
	{
		// Reads in the order writeAttributes wrote: first the set, then the MediaSize, which is
		// present only when the set was not null.
		PrintRequestAttributeSet attrs = (PrintRequestAttributeSet)in.readObject();
		if (attrs != null)
		{
			MediaSize media = (MediaSize)in.readObject();
			if (media != null)
			{
		    	Attribute a = attrs.get(Media.class);
		    	if (a instanceof MediaSizeName)
		    	{
		    		MediaSize size = MediaSize.getMediaSizeForName((MediaSizeName)a);
		    		// Printers are queried only when the name is unknown and the caller allows it,
		    		// then the lookup is tried once more.
		    		if (size == null && initAttributes)
		    		{
		    			// no media size found, probably because not all of them have been queried yet.
		    			// query all of them.
		    			initSupportedAttributes();
		    			
		    			// now re-retrieve.
		    			size = MediaSize.getMediaSizeForName((MediaSizeName)a);
		    		}
	    		    if (size == null)
		    		{
		    			// the media size is still unknown, so use
		    			//  the closest standard size.
		    		    Media newMedia = MediaSize.findMedia(media.getX(MediaSize.INCH), media.getY(MediaSize.INCH), MediaSize.INCH);
		    		    // If findMedia returns some other kind of Media, the set keeps its
		    		    // original entry. Adding a MediaSizeName replaces the existing Media
		    		    // entry, because an attribute set holds one value per category.
		    		    if (newMedia instanceof MediaSizeName)
		    		    {
		    		    	attrs.add((MediaSizeName)newMedia);
		    		    }
		    		}
	    		}
			}
		}
		return attrs;
	}
	
	/**
	 * Apply the set of attributes to the page format.
	 */
	public static void applyAttributes(PageFormat pf, PrintRequestAttributeSet attrs)
	{
		Paper p = pf.getPaper();
		
	    // Orientation is checked in the order portrait, landscape, reverse landscape. A set
	    // holding none of them leaves pf's orientation unchanged.
	    if (attrs.containsValue(OrientationRequested.PORTRAIT))
	    {
	    	pf.setOrientation(PageFormat.PORTRAIT);
	    }
	    else if (attrs.containsValue(OrientationRequested.LANDSCAPE))
	    {
	    	pf.setOrientation(PageFormat.LANDSCAPE);
	    }
	    else if (attrs.containsValue(OrientationRequested.REVERSE_LANDSCAPE))
	    {
	    	pf.setOrientation(PageFormat.REVERSE_LANDSCAPE);
	    }
	    
	    Attribute a = attrs.get(Media.class);
	    if (a instanceof MediaSizeName)
	    {
	    	MediaSize newMedia = MediaSize.getMediaSizeForName((MediaSizeName)a);
	    	if (newMedia != null)
	    	{
	    		MediaPrintableArea mpa = (MediaPrintableArea)attrs.get(MediaPrintableArea.class);
	    		// The paper changes only when both a known media name and a printable area are
	    		// present. Unit 1 asks javax.print for microns, which toPoints turns into Paper's
	    		// points.
	    		if (mpa != null)
	    		{
	    			// sizes are read in microns
				    p.setImageableArea(
				      toPoints(mpa.getX(1)),
				      toPoints(mpa.getY(1)),
				      toPoints(mpa.getWidth(1)),
				      toPoints(mpa.getHeight(1)));
	    			p.setSize(toPoints(newMedia.getX(1)),
	    					toPoints(newMedia.getY(1)));
				    pf.setPaper(p);
	    		}
	    	}
	    }
	}
	
    /**
     * Finds the closest media for a given page format.
     */
    public static Media findMedia(PageFormat pf, PrinterJob pj)
    {
    	// The page size is converted from points to microns, so unit 1 below means microns
    	// throughout.
    	Media m = null;

    	// sizes in microns
    	float width = (float)fromPoints(pf.getPaper().getWidth());
    	float height = (float)fromPoints(pf.getPaper().getHeight());

    	if (pj != null)
    	{
	    	PrintService ps = pj.getPrintService();
	    	if (ps != null)
	    	{
	    		// closestMedia throws IllegalArgumentException for a null or empty list or a
	    		// non-positive page size. The exception is swallowed, leaving m null, and the
	    		// printer's default media is used instead.
	    		Media sizes[] = (Media[])ps.getSupportedAttributeValues(Media.class, null, null);
	    		try
	    		{
	    			m = closestMedia(sizes, width, height, 1);
	    		}
	    		catch (IllegalArgumentException e)
	    		{
	    		}
	    		if (m == null || !ps.isAttributeValueSupported(m, null, null))
	    		{
	    		    m = (Media)ps.getDefaultAttributeValue(Media.class);
	    		}
	    		return m;
	    	}
    	}
    	
		// Without a printer job or print service, returns the nearest standard size known to
		// MediaSize.
		return MediaSize.findMedia(width, height, 1);
    }

    public static Media closestMedia(Media[] sizes, float width, float height, int units)
    {
        // units must be at least 1; findMedia passes 1, meaning microns.
        if ((width <= 0f) || (height <= 0f) || (units < 1))
        {
            throw new IllegalArgumentException();
        }

        if ((sizes == null) || (sizes.length == 0))
        {
            throw new IllegalArgumentException();
        }

        double min = Double.MAX_VALUE;
        Media closeMedia = null;

        // Only MediaSizeName entries with a registered MediaSize are measured; any other Media
        // kind is skipped.
        for (int i = 0; i < sizes.length; i++)
        {
            if (sizes[i] instanceof MediaSizeName)
            {
	            MediaSize ms = MediaSize.getMediaSizeForName((MediaSizeName)sizes[i]);
	    			
	            if (ms != null)
	            {
	                float size[] = ms.getSize(units);
	                if ((width == size[0]) && (height == size[1]))
	                {
	                    return sizes[i];
	                }
	                float w = width - size[0];
	                float h = height - size[1];
	                // The smallest squared distance wins, and an earlier entry wins a tie.
	                // Example: an A4 page, 210000 by 297000 microns, against letter, 215900 by
	                // 279400, gives w -5900 and h 17600, a distance squared of about 3.45e8.
	                double distSq = (w * w) + (h * h);
	                if (distSq < min)
	                {
	                    min = distSq;
	                    closeMedia = sizes[i];
	                }
	            }
            }
        }
        // Null when no entry could be measured.
        return closeMedia;
    }
	
	/**
	 * Fills in the attributes for the given printer job.
	 */
	public void fillAttributes(PrintRequestAttributeSet attrs, PrinterJob pj)
	{
		OrientationRequested orient;
		// Any orientation value other than landscape or reverse landscape becomes portrait.
		switch (orientation)
		{
		case PageFormat.LANDSCAPE:
			orient = OrientationRequested.LANDSCAPE;
			break;
				
		case PageFormat.REVERSE_LANDSCAPE:
			orient = OrientationRequested.REVERSE_LANDSCAPE;
			break;
				
		case PageFormat.PORTRAIT:
		default:
			orient = OrientationRequested.PORTRAIT;
			break;
		}
		attrs.add(orient);
		
	    Attribute a = attrs.get(Media.class);
	    
	    // When the set has no media yet, the printer's default is used only to size the printable
	    // area; it is not added to the set.
	    if (a == null)
	    {
	    	PrintService ps = pj.getPrintService();
	    	if (ps != null)
	    	{
	    		Object defaultMedia = ps.getDefaultAttributeValue(Media.class);
	    		if (defaultMedia instanceof MediaSizeName)
	    		{
	    			a = (MediaSizeName)defaultMedia;
	    		}
	    	}
	    }
	    
    	if (a instanceof MediaSizeName)
    	{
	    	MediaSize newMedia = MediaSize.getMediaSizeForName((MediaSizeName)a);
	    	if (newMedia != null)
	    	{
	    		// sizes in microns
	    		float x = (float)getLeftRaw();
	    		// Example: letter width 215900 microns with the default 12700-micron margins gives
	    		// x 12700 and width 190500.
	    		float w = (float)(newMedia.getX(1)-(getLeftRaw() + getRightRaw()));
	    		float y = (float)getTopRaw();
	    		float h = (float)(newMedia.getY(1)-(getTopRaw() + getBottomRaw()));
	    		try
	    		{
	    			// MediaPrintableArea rejects negative origins and non-positive sizes with
	    			// IllegalArgumentException. Margins wider than the page therefore leave the
	    			// set without a printable area instead of failing.
	    			MediaPrintableArea mpa = new MediaPrintableArea(x, y, w, h, 1);
	    			attrs.add(mpa);
	    		}
	    		catch (IllegalArgumentException e)
	    		{
	    		}
	    	}
    	}
	}
		    
	/**
	 * Fills in the print attributes from the given page format.
	 */
	public static void toAttributes(PrintRequestAttributeSet attrs, PageFormat pf, PrinterJob pj)
	{
		// A null page format adds nothing.
		if (pf != null)
		{
			Media media = findMedia(pf, pj);
			if (media != null)
			{
				attrs.add(media);
			}
		    
			OrientationRequested orient;
		    switch (pf.getOrientation())
		    {
		    case PageFormat.LANDSCAPE:
		    	orient = OrientationRequested.LANDSCAPE;
		    	break;
		    
		    case PageFormat.REVERSE_LANDSCAPE:
		    	orient = OrientationRequested.REVERSE_LANDSCAPE;
		    	break;
		    
		    case PageFormat.PORTRAIT:
		    default:
		    	orient = OrientationRequested.PORTRAIT;
		    	break;
		    }
		    attrs.add(orient);
		    
		    Paper paper = pf.getPaper();
		    // Unlike fillAttributes, this area comes from the PageFormat's imageable rectangle,
		    // not from this preference's margins.
		    float x = (float)fromPoints(paper.getImageableX());
		    float w = (float)fromPoints(paper.getImageableWidth());
		    float y = (float)fromPoints(paper.getImageableY());
		    float h = (float)fromPoints(paper.getImageableHeight());
		    
		    try
		    {
			    MediaPrintableArea mpa = new MediaPrintableArea(x, y, w, h, 1);
			    attrs.add(mpa);
		    }
		    catch (IllegalArgumentException e)
		    {
		    }
		}
	}

	/**
	 * Accounts for Landscape Mode when retrieving orientation of Insets
	 */
	public Insets getOrientedInsets()
	{
		Insets i;
		// Values are truncated to whole points. In landscape, the left margin becomes the inset
		// top, bottom becomes left, right becomes bottom and top becomes right; reverse landscape
		// rotates the other way. setInsets undoes exactly this mapping.
		if (orientation == PageFormat.PORTRAIT)
		{
		    i = new Insets((int)getTop(), (int)getLeft(), (int)getBottom(), (int)getRight());
		}
		else if (orientation == PageFormat.LANDSCAPE)
		{
		    i = new Insets((int)getLeft(), (int)getBottom(), (int)getRight(), (int)getTop());
		}
		else
		{
		    i = new Insets((int)getRight(), (int)getTop(), (int)getLeft(), (int)getBottom());
		}
		return i;
	}

	/**
	 * Insets pertaining to this Page Setup
	 */
	public Insets getInsets()
	{
		// Unrotated margins in points, truncated to int.
		return new Insets((int)getTop(), (int)getLeft(),
		    (int)getBottom(), (int)getRight());
	}

	/**
	 * Retrieve attached header or system default
	 */
	public Header getHeader()
	{
		if (pageHeader != null)
		{
			return pageHeader;
		}
		// Without its own header, returns the active item of the user's header list; getFooter
		// uses the secondary list the same way.
		return (Header)Client.getUserOptions().getHeaderPreferenceList().getActiveItem();
	}

	/**
	 * Retrieve attached footer or system default
	 */
	public Header getFooter()
	{
		if (pageFooter != null)
		{
			return pageFooter;
		}
		return (Header)Client.getUserOptions().getSecondaryHeaderPreferenceList().getActiveItem();
	}

	/**
	 * Provide Insets pertaining to Page Setup
	 */
	public void setInsets(Insets i)
	{
		// Inverse of getOrientedInsets: in landscape, an inset top of 10 sets the left margin to
		// 10 points, the same value getOrientedInsets would report as top.
		if (orientation == PageFormat.PORTRAIT)
		{
		    setLeft(i.left);
		    setTop(i.top);
		    setRight(i.right);
		    setBottom(i.bottom);
		}
		else if (orientation == PageFormat.LANDSCAPE)
		{
		    setLeft(i.top);
		    setTop(i.right);
		    setRight(i.bottom);
		    setBottom(i.left);
		}
		else
		{
		    setLeft(i.bottom);
		    setTop(i.left);
		    setRight(i.top);
		    setBottom(i.right);
		}
	}
	
	/**
	 * Values are in points: 36, 72 and 108 are half an inch, one inch and one and a half inches.
	 * CUSTOM has no fixed size and returns null, so callers must handle null.
	 */
	public static Insets insetsFor(MarginType margin)
	{
		Insets result = null;

		switch(margin)
		{
		case NARROW:
			result = new Insets(36,36,36,36);
			break;
			
		case NORMAL:
			result = new Insets(72,72,72,72);
			break;
			
		case WIDE:
			result = new Insets(108,108,108,108);
			break;
			
		default:
			break;
		}
		
		return result;
	}

	public static String nameOf(MarginType margin)
	{
		// Returns the enum constant's name, such as NORMAL.
		return margin.toString();
	}
	
	public void resolveHeaders(HeaderPreferenceList headerList, HeaderPreferenceList footerList)
	{
		// Replaces each held header with whatever the list returns for the same name, so the
		// preference points at the list's own object.
		if (pageHeader != null)
		{
			pageHeader = (Header)headerList.findByName(pageHeader.getName());
		}

		if (pageFooter != null)
		{
			pageFooter = (Header)footerList.findByName(pageFooter.getName());
		}
	}
	
	public Paper resolvePaper(Paper paper)
	{
		Paper result;
		
		// check each of the potential options to 
		// get a paper object
		try
		{
			// Tries the given paper first, then a paper built from mediaSize, then the current
			// container's page-format paper. A NullPointerException on any of these paths, for
			// example from a media name MediaSize has not registered, falls back to a blank Paper.
			result = (paper != null)
				? paper 
				: (mediaSize != null)
					? paperForMedia(mediaSize)
					: StaticContainer.getCurrentContainer().pageFormat.getPaper();
		}
		catch (NullPointerException npe)
		{
			// last resort--default to empty paper
			result = new Paper();
		}
		
		return result;
	}
	
	private Paper paperForMedia(MediaSizeName mediaSize)
	{
		Paper result = new Paper();
		
		MediaSize media = MediaSize.getMediaSizeForName(mediaSize);
		
		// MediaSize inches times 72 gives points. The imageable area is then inset by this
		// preference's margins, as in applyToFormat.
		double w = (media.getX(MediaSize.INCH)*72f);
		double h = (media.getY(MediaSize.INCH)*72f);

		result.setSize(w, h);
		result.setImageableArea(getLeft(),getTop(),w-(getLeft()+getRight()),h-(getTop()+getBottom()));

		return result;
	}
}
