/*
 * Holds the column setup of a task grid as 22 fixed slots; each index carries a localized name, an
 * id, a default and a current width, a visible flag and a pinned flag. visibleIndexes maps display
 * positions to slot indexes and must be rebuilt by updateVisibleIndexes whenever visible changes;
 * resetToDefaults and readExternal both do this. Only the visible flags, the widths and the two
 * fonts are externalized, while names, ids, default widths and pinned flags always come from the
 * constructor.
 */
package com.selsaza.psnext.mywork;

import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.Util;

import java.awt.Font;
import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ResourceBundle;

/**
 * MyTaskGridPreferences provides field preferences for display on the MyTask field grid.
 */
public class MyTaskGridPreferences implements Externalizable {
    public static final long   serialVersionUID = 1615109710344908236L;
    public static ResourceBundle resourceBundle = ExtResourceBundle.loadBundle("mywork.MyTaskGridPreferences");

    // field names
    public String[]                    names            = new String[22];
    // field ids for known fields
    public int[]                       columnIds        = new int[22];
    // indexes of the visible fields, in display order
    public int[]                       visibleIndexes   = new int[22];
    // boolean visible flags for fields
    public boolean[]                   visible          = new boolean[22];
    // default width for each field
    public int[]                       defaultWidths    = new int[22];

    /**
     * Set in the constructor: slots 4, 8 and 15 to 19 are pinned, and the rest are not.
     */
    public boolean[]                   pinned;

    // width for each field
    public int[]                       widths           = new int[22];

    /* Number of visible columns */
    public int                         visibleCount     = 22;

    /**
     * Transient, so it is never written and is null after reading.
     */
    public transient Sandbox           sandbox          = null;

    //Header and cell fonts
    public Font                 headerFont       = new Font("SansSerif", Font.BOLD, 12);
    public Font                 cellFont         = new Font("SansSerif", Font.PLAIN, 12);

    /**
     * Stores the format version, the visible flag and width of each field, and the fonts.
     *
     * @param out ObjectOutput to stream to
     *
     * @throws IOException if an I/O error occurs
     */
    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        // Version 0 is written first; readExternal reads it and ignores it.
        int version = 0;

        out.writeInt(version);

        // Stream layout: an int version, then 22 pairs of boolean visible and int width, then two
        // Font objects. readExternal must read them in this exact order.
        for (int i = 0; i < 22; ++i) {
            out.writeBoolean(visible[i]);
            out.writeInt(widths[i]);
        }

        out.writeObject(headerFont);
        out.writeObject(cellFont);
    }

    /**
     * Reads the format version, the visible flag and width of each field, and the fonts.
     *
     * @param in ObjectInput to stream from
     *
     * @throws IOException            If an I/O error occurs
     * @throws ClassNotFoundException If the serializables class can't be found
     */
    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        in.readInt(); // version, not used

        for (int i = 0; i < 22; ++i) {
            visible[i] = in.readBoolean();
            widths[i] = in.readInt();
        }

        // Fonts read from the stream are passed through Util.resolveFont before use.
        headerFont = Util.resolveFont((Font) in.readObject());
        cellFont = Util.resolveFont((Font) in.readObject());
        // visible was just overwritten, so the display mapping has to be rebuilt.
        updateVisibleIndexes();
    }

    public void resetToDefaults() {
        // Every width goes back to its default. Slots 1, 3, 5, 6, 7, 11 and 12 are hidden, so 15
        // of the 22 slots end up visible.
        for (int i = 0; i < 22; i++) {
            widths[i] = defaultWidths[i];
            visible[i] = false;

            // WBS, the managers, required date, critical and key are hidden by default
            if ((i != 3) && (i != 5) && (i != 6) && (i != 7) && (i != 11) && (i != 12) && (i != 1)) {
                visible[i] = true;
            }
        }

        updateVisibleIndexes();
    }

    public void updateVisibleIndexes() {
        // Compacts the visible slots into the front of visibleIndexes; for example, if only 0, 2
        // and 4 are visible, the array starts 0, 2, 4 and visibleCount is 3. Entries past
        // visibleCount keep whatever they held before.
        int count = 0;

        for (int i = 0; i < 22; i++) {
            if (visible[i]) {
                visibleIndexes[count++] = i;
            }
        }

        visibleCount = count;
    }

    public int getWidth(int column) {
        // Display positions at or past visibleCount have width 0.
        if (column >= getVisibleCount()) {
            return 0;
        }

        return widths[visibleIndexes[column]];
    }

    public int getColumnIndex(int column) {
        // Out-of-range positions are returned unchanged; the range is checked against the array
        // length of 22, not against visibleCount.
        if ((column < 0) || (column >= visibleIndexes.length)) {
            return column;
        }

        return visibleIndexes[column];
    }

    public int getVisibleCount() {
        return visibleCount;
    }


    public MyTaskGridPreferences() {
        for (int i = 0; i < 22; i++) {
            // All ids start at -1, but every slot from 0 to 21 is assigned below, so none stays
            // -1.
            columnIds[i] = -1;
        }

        columnIds[0] = 0;
        defaultWidths[0] = 207;
        names[0] = resourceBundle.getString("Name");

        columnIds[1] = 1;
        defaultWidths[1] = 60;
        names[1] = resourceBundle.getString("KEY");

        columnIds[2] = 2;
        defaultWidths[2] = 58;
        names[2] = resourceBundle.getString("ID");

        columnIds[3] = 3;
        defaultWidths[3] = 60;
        names[3] = resourceBundle.getString("WBS");

        columnIds[4] = 4;
        defaultWidths[4] = 45;
        names[4] = resourceBundle.getString("Notes");

        columnIds[13] = 13;
        defaultWidths[13] = 53;
        names[13] = resourceBundle.getString("Start");

        columnIds[14] = 14;
        defaultWidths[14] = 53;
        names[14] = resourceBundle.getString("Finish");

        columnIds[9] = 9;
        defaultWidths[9] = 56;
        names[9] = resourceBundle.getString("Duration");

        columnIds[10] = 10;
        defaultWidths[10] = 72;
        names[10] = resourceBundle.getString("_Completed");

        columnIds[11] = 11;
        defaultWidths[11] = 82;
        names[11] = resourceBundle.getString("Required_Date");

        columnIds[8] = 8;
        defaultWidths[8] = 80;
        names[8] = resourceBundle.getString("Description");

        columnIds[12] = 12;
        defaultWidths[12] = 60;
        names[12] = resourceBundle.getString("Critical");

        columnIds[5] = 5;
        defaultWidths[5] = 110;
        names[5] = resourceBundle.getString("Manager_1");

        columnIds[6] = 6;
        defaultWidths[6] = 110;
        names[6] = resourceBundle.getString("Manager_2");

        columnIds[7] = 7;
        defaultWidths[7] = 110;
        names[7] = resourceBundle.getString("Manager_3");

        columnIds[15] = 15;
        defaultWidths[15] = 69;
        names[15] = resourceBundle.getString("Actual_Start");

        columnIds[16] = 16;
        defaultWidths[16] = 71;
        names[16] = resourceBundle.getString("Actual_Finish");

        columnIds[17] = 17;
        defaultWidths[17] = 67;
        names[17] = resourceBundle.getString("Completed_Date");

        columnIds[18] = 18;
        defaultWidths[18] = 61;
        names[18] = resourceBundle.getString("Actual_Effort");

        columnIds[19] = 19;
        defaultWidths[19] = 67;
        names[19] = resourceBundle.getString("Remaining_Estimate");

        columnIds[20] = 20;
        defaultWidths[20] = 77;
        names[20] = resourceBundle.getString("Last_Update");

        columnIds[21] = 21;
        defaultWidths[21] = 74;
        names[21] = resourceBundle.getString("Next_Update_Due");

        pinned = new boolean[22];

        for (int i = 0; i < 22; i++) {
            if ((i >= 15) && (i <= 19)) {
                pinned[i] = true;
            } else {
                pinned[i] = false;
            }

            // Current widths start at the defaults; resetToDefaults then sets them again and
            // applies the default visibility.
            widths[i] = defaultWidths[i];
        }

        pinned[4] = true;
        pinned[8] = true;

        resetToDefaults();
    }
}
