/*
 * Holds the display settings for one chart axis (visibility, orientation, grid and tick flags,
 * label font and colour) and supplies copying, lazy font building and a versioned externalized
 * form. The base stream writes a version int first and then every field in a fixed order, and
 * readExternal must read them back in that same order. WithRowOptions adds row-label layout
 * settings and an ordered list of time scales, and puts its own version int ahead of the whole
 * base stream. Time scales come back from a stream as the objects that were written for them, and
 * resolveTimeScales replaces each one in place with its form resolved against a sandbox.
 */
package com.selsaza.psnext.reports;

import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.framework.TimeScale;
import com.selsaza.psnext.util.LinkedNodeList;
import com.selsaza.psnext.util.Util;
import com.selsaza.psnext.util.Verify;

import java.awt.Color;
import java.awt.Font;
import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Iterator;
import java.util.ListIterator;

public
class AxisFormatInfo implements Externalizable, Cloneable
{

    public static final long serialVersionUID = 6956776022716393809L;
    
    public boolean visible = true;
    public double angle = 0.0;    
    public boolean rotated = false;
    public boolean inverted = false;    
    public boolean showGrid = true;    
	public boolean showTicks = true;
	public boolean hideLabels = false;
    
    /**
     * Built lazily by getFont from fontName, bold, italic and fontSize; copyFrom clears it, but
     * assigning those font fields directly does not, so a font already built keeps its old values.
     */
    public Font cachedFont = null;
    public boolean fontOverride = false;
    public String fontName = "SansSerif";    
    public int fontSize = 12;
    public boolean outlined = false;
    public boolean bold = false;
    public boolean italic = false;
    public Color color = Color.black;
    
    @Override
    public Object clone()
    {
        // Builds through the copy constructor instead of Object.clone, so cachedFont is reset and
        // WithRowOptions has to override this to return its own type.
        return new AxisFormatInfo(this);
    }
    
    public AxisFormatInfo(AxisFormatInfo src)
    {
    	copyFrom(src);
    }

    public AxisFormatInfo()
    {

    }
    
    /**
     * Copies each setting by plain assignment, so fontName and color become references shared with
     * the source; cachedFont is nulled rather than copied so that getFont rebuilds it.
     */
    public void copyFrom(AxisFormatInfo src)
    {
    	cachedFont = null;
    	fontOverride = src.fontOverride;
    	fontName = src.fontName;
    	fontSize = src.fontSize;
    	outlined = src.outlined;
    	bold = src.bold;
    	italic = src.italic;
    	color = src.color;
    	visible = src.visible;
    	angle = src.angle;
    	rotated = src.rotated;
    	inverted = src.inverted;
    	showGrid = src.showGrid;
    	showTicks = src.showTicks;
    	hideLabels = src.hideLabels;
    }

    public Font getFont()
    {
        // Style bits are OR-ed together, e.g. bold and italic give Font.BOLD | Font.ITALIC = 3,
        // and later calls return this same object until cachedFont is cleared.
        if(cachedFont == null)
            cachedFont = new Font(fontName, (bold ? Font.BOLD : 0) | (italic ? Font.ITALIC : 0),
                              fontSize);
        return cachedFont;
    }

    @Override
    public void writeExternal(ObjectOutput out) throws java.io.IOException
    {
		out.writeInt(1); // version 1, written first
		
        out.writeBoolean(fontOverride);        
        // The cached font is written as an object, which may be null, ahead of the name, size and
        // style fields it was built from.
        out.writeObject(cachedFont);
        out.writeObject(fontName);
        out.writeInt(fontSize);
        out.writeBoolean(outlined);
        out.writeBoolean(bold);
        out.writeBoolean(italic);
        out.writeObject(color);
        out.writeBoolean(visible);
        out.writeDouble(angle);
        out.writeBoolean(rotated);
        out.writeBoolean(inverted);
        out.writeBoolean(showGrid);
        out.writeBoolean(showTicks);
        // Written last to match readExternal, which reads it only when the stored version is above
        // zero.
        out.writeBoolean(hideLabels);		    	
    }

    @Override
    public void readExternal(ObjectInput in) throws java.io.IOException, ClassNotFoundException
    {
		int version = in.readInt();
		
        fontOverride = in.readBoolean();
        cachedFont = (Font)in.readObject();
        // Whatever font was stored is passed through Util.resolveFont, and its result replaces the
        // cached font.
        cachedFont=Util.resolveFont(cachedFont);
        fontName = (String)in.readObject();
        fontSize = in.readInt();
        outlined = in.readBoolean();
        bold = in.readBoolean();
        italic = in.readBoolean();
        color = (Color)in.readObject();
        visible = in.readBoolean();
        angle = in.readDouble();
        rotated = in.readBoolean();
        inverted = in.readBoolean();
        showGrid = in.readBoolean();
        showTicks = in.readBoolean();
        		
		// A version-0 stream ends after showTicks, so hideLabels keeps the value it already had.
		if (version > 0) {
			hideLabels = in.readBoolean();		
		}

    }
    

    /**
     * Axis format with additional row options.
     */
    public static class WithRowOptions extends AxisFormatInfo
    {

    	public static final long serialVersionUID = -8722950850519207864L;
        
        public int rotationDegrees = -45;
        public boolean overlap = false;
        public boolean wrap = false;
		public boolean showLabels = true;
        
        public int stepSize = 1;
        public int maxLines = 3;
        
        // time scales to display, in order
        public LinkedNodeList timeScales = null;

        /** Grid lines are drawn at the ticks of the major (upper) time scale. */
        public boolean majorGrid = false;
        
        @Override
        public Object clone()
        {
            return new WithRowOptions(this);
        }
        
    	public WithRowOptions(AxisFormatInfo.WithRowOptions src)
    	{
    	    // Dispatches to this class's copyFrom override, which copies both the base fields and
    	    // the row fields.
    	    copyFrom(src);
    	}
    	
        public WithRowOptions()
        {
            
        }
        
        @Override
        public void copyFrom(AxisFormatInfo src)
        {  	    
            super.copyFrom(src);            
            // Base fields are copied for any source, but row fields only when the source is also a
            // WithRowOptions; for a plain base source Verify.check(false, ...) is reached and the
            // row fields keep their current values.
            if(src instanceof AxisFormatInfo.WithRowOptions)
            {
                AxisFormatInfo.WithRowOptions aa = (AxisFormatInfo.WithRowOptions)src;
                rotationDegrees = aa.rotationDegrees;
                overlap = aa.overlap;
                wrap = aa.wrap;
                stepSize = aa.stepSize;
                maxLines = aa.maxLines;
                // A new list is built so the copy and the source never share one list, though the
                // elements in it are shared; a null source list leaves this one null.
                timeScales = null;
                if (aa.timeScales != null) {
                    timeScales = new LinkedNodeList();
                    for (Iterator it = aa.timeScales.iterator(); it.hasNext(); )
                        timeScales.add(it.next());
                }
				showLabels = aa.showLabels;
                majorGrid = aa.majorGrid;
            }
            else
            {
                Verify.check(false, "AxisFormatInfo.WithRowOptions: Shouldn't be calling copyFrom with base class as the source.");
            }
        }
        
        @Override
        public void writeExternal(ObjectOutput out) throws java.io.IOException
        {
			// Stream layout is this version, then the full base stream with its own version, then
			// the row fields, a time-scale count followed by that many objects, and showLabels
			// when the version is above one.
			int version = 2;
			
            out.writeInt(version); // version 2
            
            super.writeExternal(out);
            
            out.writeInt(rotationDegrees);
            out.writeBoolean(overlap);
            out.writeBoolean(wrap);
            out.writeInt(stepSize);
            out.writeInt(maxLines);
            if (timeScales != null) {
                out.writeInt(timeScales.size());
                for (Iterator it = timeScales.iterator();  it.hasNext(); ) {
                  final TimeScale ts = (TimeScale) it.next();
                  // Each scale is stored as the object returned by toDummy, not as the scale
                  // itself.
                  out.writeObject(ts.toDummy());
                }
            }
            else
            {
                // A null list and an empty list both write a count of 0, and both read back as
                // null because readExternal builds a list only when the count is above zero.
                out.writeInt(0);
            }
			if (version > 1) {
				out.writeBoolean(showLabels);
			}

        }

        @Override
        public void readExternal(ObjectInput in) throws java.io.IOException, ClassNotFoundException
        {
            // Read before super.readExternal because the writer puts this int ahead of the base
            // stream's own version.
            int version = in.readInt();
            
            super.readExternal(in);
            
            rotationDegrees = in.readInt();
            overlap = in.readBoolean();
            wrap = in.readBoolean();
            stepSize = in.readInt();
            maxLines = in.readInt();
            // A version-0 stream stops after maxLines; the count, the scales and showLabels appear
            // only in later versions.
            if (version > 0) {
                final int len = in.readInt();
                if (len > 0) {
                   timeScales = new LinkedNodeList();
                   for (int i = 0; i < len; ++i) {
                     // Elements are the objects written by toDummy and stay as they are until
                     // resolveTimeScales replaces them.
                     final Object o = in.readObject();
                     timeScales.add(o);
                   }
                }
				if (version > 1)
				{
					showLabels=in.readBoolean();
				}
            }
        }
    	
        /**
         * Resolves the time scales against the given sandbox.
         * @param s
         */        
        public boolean resolveTimeScales(Sandbox s)
        {
            // Each element is cast to TimeScale and swapped through the list iterator's set, so
            // the order is kept; a null list is left alone, and true is returned in every case.
            if(timeScales != null)
            {
                final ListIterator i = timeScales.listIterator();
                while(i.hasNext())
                {
                    TimeScale ts = (TimeScale)i.next();
                    i.set(ts.resolve(s));
                }
            }                        
            return true;
        }
        
        public static WithRowOptions createRowDefault()
        {
            // Uses the same base values as createDefault, but rotationDegrees is 0 instead of the
            // field default -45; timeScales stays null and majorGrid false.
            WithRowOptions r = new WithRowOptions();
            r.visible = false;
            r.angle = 0.0;
            r.rotated = false;
            r.inverted = false;
            r.showGrid = true;
            r.showTicks = true;
            r.hideLabels = false;
            r.cachedFont = null;
            r.fontOverride = false;
            r.fontName = null;
            r.fontSize = 12;
            r.outlined = false;
            r.bold = false;
            r.italic = false;
            r.color = Color.black;
            
            r.rotationDegrees = 0;
            r.overlap = false;
            r.wrap = false;
			r.showLabels=true;
            
            r.stepSize = 1;
            r.maxLines = 3;
            
            return r;
        }
        
    }
    
    
    
    /**
     * Create a format, by default not visible.
     */
    public static AxisFormatInfo createDefault()
    {
        AxisFormatInfo r = new AxisFormatInfo();
        // Differs from the field defaults in that visible is false and fontName is null.
        r.visible = false;
        r.angle = 0.0;
        r.rotated = false;
        r.inverted = false;
        r.showGrid = true;
        r.showTicks = true;
        r.hideLabels = false;
        r.cachedFont = null;
        r.fontOverride = false;
        r.fontName = null;
        r.fontSize = 12;
        r.outlined = false;
        r.bold = false;
        r.italic = false;
        r.color = Color.black;
        
        return r;
    }
    
}
