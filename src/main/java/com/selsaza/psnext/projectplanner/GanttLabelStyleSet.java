package com.selsaza.psnext.projectplanner;

import com.selsaza.psnext.fieldengine.Field;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.util.Util;

import java.awt.Font;
import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;

/**
 * Holds the label styles: index 0 is built from the unscheduled defaults and indexes 1 and 2 from
 * the scheduled ones.
 */
public class GanttLabelStyleSet implements Externalizable {
    public boolean modified;

    private ArrayList styles;

    private Font font;

    /**
     * Constructs an empty LabelStyleSet without styles.
     */
    public GanttLabelStyleSet() {
        // styles stays null until readExternal runs; any other method called before then throws
        // NullPointerException.
        styles = null;
        modified = false;
    }

    /**
     * Constructs the LabelStyleSet for the specified Sandbox.
     */
    public GanttLabelStyleSet(Sandbox sandbox) {
        styles = new ArrayList();
        for (int i = 0; i < 3; i++) {
            // Only the first style (i == 0) uses the unscheduled defaults.
            styles.add(new GanttLabelStyle(sandbox, (i == 0)));
        }
        font = new Font("SansSerif", Font.PLAIN, 12);
    }

    /**
     * Copy constructor.
     * 
     * @param other the LabelStyleSet to copy
     */
    public GanttLabelStyleSet(GanttLabelStyleSet other) {
        // styles is copied deeply, while the font and the modified flag are copied by value.
        styles = new ArrayList(other.styles.size());
        for (int i = 0; i < other.styles.size(); i++) {
            styles.add(((GanttLabelStyle) other.styles.get(i)).clone());
        }
        font = other.font;
        modified = other.modified;
    }

    /**
     * Clone implementation creates a copy of the object with cloned styles.
     * 
     * @return the newly cloned object
     */
    @Override
    public Object clone() {
        return new GanttLabelStyleSet(this);
    }

    public static final long serialVersionUID = -7237202365315063803L;

    /**
     * Writes data to the specified ObjectOutput stream.
     * 
     * @param out the output stream to write to
     * @exception IOException
     */
    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        // Version 3 layout: styles as an ArrayList, then font, then the modified flag.
        out.writeInt(3);
        out.writeObject(styles);
        out.writeObject(font);
        out.writeBoolean(modified);
    }

    /**
     * Read data from the specified ObjectInput stream.
     * 
     * @param in the input stream to read from
     * @exception IOException
     * @exception ClassNotFoundException
     */
    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        int version = in.readInt();

        Object obj = in.readObject();
        // Streams from older formats stored a GanttLabelStyle array instead of a list, so the
        // array is converted into an ArrayList here.
        if (obj instanceof GanttLabelStyle[]) {
            styles = new ArrayList();
            GanttLabelStyle[] oldStyles = (GanttLabelStyle[]) obj;
            for (int i = 0; i < oldStyles.length; ++i) {
                styles.add(oldStyles[i]);
            }
        } else {
            styles = (ArrayList) obj;
        }
        font = (Font) in.readObject();
        font = Util.normalizeFont(font);
        // Version 0 had no font per FieldSet, so the set-wide font is pushed down into every
        // FieldSet. A version 1 stream has no modified flag, so the flag keeps its default.
        if (version < 1) {
            for (int i = 0; i < styles.size(); i++) {
                ((GanttLabelStyle) styles.get(i)).applyFont(font);
            }
        } else if (version > 1) {
            modified = in.readBoolean();
        }
    }

    /**
     * Gets the indexed label style.
     * 
     * @param num the style index to retrieve
     * @return the GanttLabelStyle at the given index
     */
    public GanttLabelStyle getStyle(int num) {
        return (GanttLabelStyle) styles.get(num);
    }

    /**
     * Get rid of any FieldSet in any Style that has no filter field assigned.
     */
    public void removeEmptySets() {
        for (int i = 0; i < styles.size(); i++) {
            ((GanttLabelStyle) styles.get(i)).removeEmptySets();
        }
    }

    /**
     * Check to see if the parameter field is used by this GanttLabelStyleSet.
     */
    public boolean containsField(Field field) {
        for (int i = 0; i < styles.size(); i++) {
            if (((GanttLabelStyle) styles.get(i)).containsField(field)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Updates all styles based on a sandbox change.
     * 
     * @param sandbox the sandbox being updated
     * @return true if the update was successful, false otherwise
     */
    public boolean updateStyles(Sandbox sandbox) {

        // Update all of the existing styles...
        for (int i = 0; i < styles.size(); i++) {
            // Since updateFieldSets always returns true, this early return is never reached.
            if (!((GanttLabelStyle) styles.get(i)).updateFieldSets(sandbox)) {
                return false;
            }
        }

        // Add a scheduled style when fewer than three styles exist
        if (styles.size() < 3) {
            // At most one style is added per call, and it always uses the scheduled defaults; a
            // set holding 0 or 1 styles stays below three.
            styles.add(new GanttLabelStyle(sandbox, false));
        }
        return true;
    }
}
