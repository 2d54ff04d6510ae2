package com.selsaza.psnext.images;

import java.awt.Component;
import java.awt.Graphics;
import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import javax.swing.Icon;

/**
 * This class represents a wrapper for an Icon.
 */
public class CustomOrBuiltinIcon implements Externalizable, Icon {
    
    /**
     * Fixed so streams written by this class keep their identity across builds of the class.
     */
    public static final long serialVersionUID = 1202558132262013159L;
    /**
     * This variable holds the wrapped icon.
     */
    public Icon icon = null;
    
    /**
     * Carried alongside the icon and written after it, so it survives externalization.
     */
    public String fileName = null;
    
    public String tooltip = null;
    
    /**
     * This is the default constructor.
     */
    public CustomOrBuiltinIcon() {       
    }
    
    /**
     * This is the copy constructor.
     * 
     * @param otherIcon -
     *            This is the Custom or Builtin Icon that this object will
     *            be copying.
     */
    public CustomOrBuiltinIcon( CustomOrBuiltinIcon otherIcon ) {
        // Copies references only, so the new wrapper shares the same icon object as otherIcon.
        copyFrom( otherIcon );
    }    
    
    
    /**
     * This method will return the icon width of this object.
     */
    public int getIconWidth() {
        // A wrapper with no icon reports zero size, so layouts can treat it as an empty slot.
        if ( icon != null ) {
            return icon.getIconWidth();
        } else {
            return 0;
        }
    }
    
    /**
     * This method will return the icon height of this object.
     */
    public int getIconHeight() {
        if ( icon != null ) {
            return icon.getIconHeight();
        } else {
            return 0;
        }
    }
    
    /**
     * This method will paint, in the correct co-ordinates, this icon.
     * 
     * @param c -
     *            the Component where this object will paint this icon.
     * @param g -
     *            The Graphics object where this object will paint this icon.
     * @param x -
     *            the x co-ordinate where we will paint this icon.
     * @param y -
     *            The y co-ordinate where we will paint this icon.
     */    
    public void paintIcon( Component c, Graphics g, int x, int y) {
        // With no wrapped icon nothing is drawn; the call is a no-op.
        if ( icon != null ) {
            icon.paintIcon( c, g, x, y);
        }
    }
        
    /**
     * This method will copy from the other icon, its values.
     * 
     * @param otherIcon -
     *            This is the CustomOrBuiltinIcon that we will be copying from.
     */
    public void copyFrom( CustomOrBuiltinIcon otherIcon ) {
        // The fields are shared by reference, not cloned, and they are taken as they are, without
        // unwrapping.
        icon = otherIcon.icon;
        fileName = otherIcon.fileName;
        tooltip = otherIcon.tooltip;
    }
    
    /**
     * This method will return the Icon contained in this object.
     */
    public Icon getIcon() {
        return icon;
    }
    
    /**
     * This method will set the icon contained in this object.
     *  
     * @param newIcon -
     *            Replaces the current icon in this object.
     */
    public void setIcon(Icon newIcon) { 
        // Unwraps any chain of wrappers so that, after this call, icon is never itself a
        // CustomOrBuiltinIcon. For example, a wrapper of a wrapper of an ImageIcon stores the
        // ImageIcon.
        while (newIcon instanceof CustomOrBuiltinIcon) {
            newIcon = ((CustomOrBuiltinIcon)newIcon).getIcon();
        }

        icon = newIcon;
    }
    
    /**
     * This method writes out the object and its values.
     * 
     * @param out -
     *            This is the object output for this object.
     */
    public void writeExternal(ObjectOutput out) throws IOException {
        // Format marker read back and ignored by readExternal. The order of fields written here
        // must match the order read there.
        out.writeInt( 0 );
        // Writes either encoded PNG data followed by its two ints and cache key, or a single
        // serialized object (null included).
        ImageUtil.writeIcon(icon, out);
        out.writeObject(fileName);
        out.writeObject(tooltip);        
    }
    
    /**
     * This method will read in or de-serialize an object.
     * 
     * @param in -
     *            This is the object input stream for this object.
     */
    public void readExternal( ObjectInput in) throws java.io.IOException, ClassNotFoundException
    {            
        // The value is consumed to stay aligned with the stream, but it is not checked.
        in.readInt(); // format version
        
        // An int[] means the icon data was encoded by ImageUtil.writeImageIcon; any other object,
        // including null, is the icon itself.
        Object iconObj = in.readObject();
        if (iconObj instanceof int[]) {
            int[] pixels = (int[]) iconObj;
            // The width may be -1 and the height may be the PNG byte count; ImageUtil.createIcon
            // decodes using those values.
            int iconWidth = in.readInt();
            int iconHeight = in.readInt();
            String key = (String) in.readObject();
            Icon bogus = null;

            // The key lets equal images read from a stream resolve to one cached ImageIcon.
            icon = ImageUtil.createIcon( key, iconWidth, iconHeight, pixels ); 
        } else {
            icon = (Icon) iconObj;
        }
        
        fileName = (String) in.readObject();      
        tooltip  = (String) in.readObject();
        
    }

}
