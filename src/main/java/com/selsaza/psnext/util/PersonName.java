package com.selsaza.psnext.util;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.framework.GlobalUserOptions;
import com.selsaza.psnext.framework.UserOptions;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.text.CollationKey;

/** Value class that encapsulates the first, middle and last name information of a person.
 *
 * The display name is kept as a collation key built with the locale Collator, so that sorting
 * honors the human language rules.<p>
 *
 * Transient properties in this object such as collation keys are not persisted.
 */
public class PersonName implements Serializable {
    public final static long serialVersionUID = 3289854992938190906L;
    /**
     * Bit flags for buildDisplayName, and also the cache key for the last display name built.
     */
    private static final int BUILDFLAG_LASTNAMEFIRST = 0x01;
    private static final int BUILDFLAG_INCLUDEMIDDLENAME = 0x02;
    private static final int BUILDFLAG_INCLUDEID = 0x04;

    private String first;
    private String middle;
    private String last;
    private String ID;
    private transient CollationKey displayName;
    /**
     * Holds -1 until the first build, so any setter or deserialization forces a rebuild.
     */
    private transient int lastBuildFlag;

    /**
     * Creates empty person name where all properties are null
     */    
    public PersonName() {
        super();
        this.lastBuildFlag = -1;
    }

    
     /**
     * Creates person name object with the given First, Middle and Last names.
     * @param first The person's first name
     * @param middle The person's middle name
     * @param last The person's last name
     */
    public PersonName(String first, String middle, String last) {
        this(first, middle, last, "");
    }


    /**
     * Creates person name object with the given names and ID.
     * @param first The person's first name
     * @param middle The person's middle name
     * @param last The person's last name
     * @param ID The person's ID
     */
    public PersonName(String first, String middle, String last, String ID) {
        super();
        this.first = first;
        this.middle = middle;
        this.last = last;
        this.ID = ID;
        this.lastBuildFlag = -1;
    }


    /**
     * Writes the default serialized form; transient values are not written.
     * @param stream Stream to serialize class data to.
     * @throws IOException Indicates problems writing to the stream.
     */
    private void writeObject(java.io.ObjectOutputStream stream) throws IOException {
        stream.defaultWriteObject();
    }


    /**
     * Overrides default strategy to deserialize object and then fix state to handle transient data
     * @param stream Stream to read serialized class data from.
     * @throws IOException Indicates problems reading from the stream.
     */
    private void readObject(java.io.ObjectInputStream stream) throws ClassNotFoundException, IOException {
        stream.defaultReadObject();
        // Transient fields are not restored, so the flag is reset to force the collation key to be
        // rebuilt.
        this.lastBuildFlag = -1;
    }


    /**
     * Sets the person's first name.
     * @param first The person's first name
     */
    public void setFirst(String first) {
        this.first = first;
        this.lastBuildFlag = -1;
    }


    /**
     * Returns the person's first name.
     * @return The person's first name
     */
    public String getFirst() {
        return first;
    }


    /**
     * Sets the person's middle name.
     * @param middle The person's middle name
     */
    public void setMiddle(String middle) {
        this.middle = middle;
        this.lastBuildFlag = -1;
    }


    /**
     * Returns the person's middle name.
     * @return The person's middle name
     */
    public String getMiddle() {
        return middle;
    }


    /**
     * Sets the person's last name.
     * @param last The person's last name
     */
    public void setLast(String last) {
        this.last = last;
        this.lastBuildFlag = -1;
    }


    /**
     * Returns the person's last name.
     * @return The person's last name
     */
    public String getLast() {
        return last;
    }

    /**
     * Sets the person's ID.
     * @param ID The person's ID name
     */
    public void setID(String ID) {
        this.ID = ID;
        this.lastBuildFlag = -1;

    }


    /**
     * Returns the person's ID.
     * @return The person's ID
     */
    public String getID() {
        return ID;
    }


    /**
     * Returns a CollationKey for the DisplayName expression. This is
     * the preferred value for performing collation based comparisons since the
     * value is cached and only rebuilt after a state change. 
     *  @return The DisplayName CollationKey for performing comparisons
     */         
    public CollationKey getDisplayNameKey() {
        // Default format is "Last, First Middle"; the ID is appended only in client mode with
        // hide-details set.
        int buildFlags = BUILDFLAG_LASTNAMEFIRST | BUILDFLAG_INCLUDEMIDDLENAME;
        if (Util.isClientMode()) {
            UserOptions userOptions = Client.getUserOptions();
            if (userOptions != null) {
                GlobalUserOptions options = userOptions.getGlobalOptions();
                if ((options != null) && (options.isHideDetails())) {
                    buildFlags |= BUILDFLAG_INCLUDEID;
                }
            }
        }
        buildDisplayName(buildFlags);
        return displayName;
    }

    /**
     * Returns a String for the DisplayName expression. Be aware that using
     * default String ordering on these values will not honor language rules.
     *  @return The DisplayName string for display.
     */         
    public String getDisplayName() {
        return getDisplayNameKey().getSourceString();
    }    

    /**
     * Returns full name in the format: First Middle Last (with missing parts skipped).
     */
    public String getFullName() {
        StringBuffer buffer = new StringBuffer(25);
        appendName(buffer, first, false);
        appendName(buffer, middle, false);
        appendName(buffer, last, false);
        return buffer.toString();
    }


    /**
     * Returns initials in the form FML, where letters are skipped if name is null or missing.
     */
    public String getInitials() {
        // Takes the first letter of each non-empty part, e.g. "Ann", null, "Lee" gives "AL".
        String initials = "";
        if (first != null && first.length() > 0) {
            initials = first.substring(0, 1);
        }
        if (middle != null && middle.length() > 0) {
            initials = initials + "" + middle.substring(0, 1);
        }
        if (last != null && last.length() > 0) {
            initials = initials + "" + last.substring(0, 1);
        }

        return initials;
    }

    /**
    * Appends a non-empty name part, separated by a space and optionally a comma.
    */
    private boolean appendName(StringBuffer buffer, String s, boolean useComma) {
        // Null or empty parts are skipped, and the separator is added only after existing text.
        boolean result =  (s != null && s.length() > 0);
        if (buffer.length() > 0 && result) {
            if (useComma) {
                buffer.append(',');
            }
            buffer.append(' ');
        }
        if (result) {
            buffer.append(s);
        }
        return result;
    }


    private void buildDisplayName(int basebuildFlags) {
        // Non-short-circuit OR; a rebuild is needed when nothing is cached or the flags differ
        // from the last build.
        if (displayName == null | basebuildFlags != lastBuildFlag) {
            StringBuffer namePart = new StringBuffer (25);
            boolean isLastNameFirst  = ((basebuildFlags & BUILDFLAG_LASTNAMEFIRST) != 0);
            boolean lastWasWritten = false;
            if (isLastNameFirst ) {
                lastWasWritten = appendName(namePart, last, false);
            }
            // A comma follows the last name only when a last name was written, e.g. "Lee, Ann
            // Marie".
            boolean firstWasWritten = appendName(namePart, first, lastWasWritten);
            if ( (basebuildFlags & BUILDFLAG_INCLUDEMIDDLENAME) != 0) {
                // With no first name the comma goes before the middle name instead, e.g. "Lee,
                // Marie".
                appendName(namePart, middle, (lastWasWritten && !firstWasWritten));
            }
            if (!isLastNameFirst) {
                appendName(namePart, last, false);
            }

            if ((basebuildFlags & BUILDFLAG_INCLUDEID) != 0) {
                namePart.append(" (");
                // A null ID shows as "(null)" here.
                namePart.append(ID);
                namePart.append(")");
            }
            lastBuildFlag = basebuildFlags;
            // The key is built with the shared collator so that sorting follows language rules.
            displayName = Util.getCollator().getCollationKey(namePart.toString());
        }
    }
    
}
