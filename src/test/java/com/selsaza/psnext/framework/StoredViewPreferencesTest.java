/*
 * Checks that stored client state comes back intact. After exit and a new log-in, the grid columns
 * in the view preferences resolve to the sandbox's own field objects. Printer attributes survive
 * two write/read rounds of GlobalUserOptions externalization. A default Gantt region set,
 * serialized and read back, still paints its hatch. Only the first test logs a client in; the
 * other two work on in-memory byte streams.
 */
package com.selsaza.psnext.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.selsaza.psnext.client.LoggedInClient;
import com.selsaza.psnext.fieldengine.DummyField;
import com.selsaza.psnext.fieldengine.Field;
import com.selsaza.psnext.projectplanner.GanttBarStyle;
import com.selsaza.psnext.spreadsheet.FieldGridColumnModel;
import com.selsaza.psnext.spreadsheet.FieldGridColumnModelProvider;
import com.selsaza.psnext.util.BarDrawer;
import com.selsaza.psnext.util.PreferenceItem;
import com.selsaza.psnext.util.PreferenceList;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import javax.print.attribute.standard.OrientationRequested;

import org.junit.Test;

/**
 * The view preferences a client stores on exit and reads at its next log-in: the columns of its
 * grids are the sandbox's own fields again (their headers show the fields' names), for the
 * planner's project list as for the cost items' definition view.
 */
public class StoredViewPreferencesTest {

    /**
     * Takes the first preference of the list for this map and tab and returns the field of its
     * column 0. It throws NoSuchElementException if the list is empty, and ClassCastException if
     * that preference provides no column model.
     */
    static Field firstColumn(LoggedInClient admin, int map, long tab) {
        PreferenceList list = admin.sandbox.getViewPreferences().getPreferenceList(map, tab);
        PreferenceItem item = (PreferenceItem) list.iterator().next();
        FieldGridColumnModel columns = ((FieldGridColumnModelProvider) item).getFieldGridColumnModel();
        return columns.getField(0);
    }

    @Test
    public void columnsAreTheSandboxFieldsAfterANewLogIn() throws Exception {
        LoggedInClient admin = LoggedInClient.start("viewprefs");
        // Only the names are kept from before the exit, for comparison after the new log-in,
        // because the Field objects belong to the old sandbox.
        String projectColumn = firstColumn(admin, ViewPreferences.PROJLIST_MAP, 4L).getName();
        String costColumn = firstColumn(admin, ViewPreferences.COSTITEMDEFINITION_MAP, 8L).getName();
        // The exit stores the view preferences that logInAgain then reads back.
        admin.exit();
        admin.logInAgain();

        Field project = firstColumn(admin, ViewPreferences.PROJLIST_MAP, 4L);
        // A DummyField here would mean the stored column was not matched to a field of the new
        // sandbox.
        assertFalse(project instanceof DummyField);
        assertEquals(projectColumn, project.getName());
        // The column must be the very object the provider holds, looked up by provider id and
        // field id, not an equal copy.
        assertSame(admin.sandbox.getFieldListProvider2(project.getProviderId()).getFieldById(project.getFieldId()), project);
        Field cost = firstColumn(admin, ViewPreferences.COSTITEMDEFINITION_MAP, 8L);
        assertFalse(cost instanceof DummyField);
        assertEquals(costColumn, cost.getName());
    }

    /** The printer settings read from stored options are kept when the options are stored again. */
    @Test
    public void printSettingsSurviveTheNextStore() throws Exception {
        GlobalUserOptions options = new GlobalUserOptions();
        options.getPrintAttributes().add(OrientationRequested.LANDSCAPE);
        // Two rounds: the second one writes what the first one read, so the read side must keep
        // the attributes for the next store.
        GlobalUserOptions again = storedAndRead(storedAndRead(options));
        assertEquals(OrientationRequested.LANDSCAPE, again.getPrintAttributes().get(OrientationRequested.class));
    }

    /** A hatched Gantt bar keeps its hatch colour when the bar styles are stored and read again. */
    @Test
    public void hatchedBarsKeepTheirColourAfterTheNextStore() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ObjectOutputStream out = new ObjectOutputStream(bytes);
        out.writeObject(GanttBarStyle.RegionSet.createDefault());
        out.close();
        GanttBarStyle.RegionSet read = (GanttBarStyle.RegionSet) new ObjectInputStream(
                new ByteArrayInputStream(bytes.toByteArray())).readObject();
        // the default set's region 4 is a red back hatch
        BufferedImage image = new BufferedImage(32, 16, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        ((BarDrawer) read.getRegion(4).getDrawer()).paintInterior(g, 0, 0, 31, 15);
        g.dispose();
        // A new TYPE_INT_RGB image starts with every pixel 0 (black), so zero black pixels out of
        // the 512 means the whole area was painted over.
        int red = 0, black = 0;
        for (int x = 0; x < 32; x++)
            for (int y = 0; y < 16; y++) {
                // getRGB returns the pixel with its alpha byte, and the mask drops it so only the
                // colour is compared.
                int rgb = image.getRGB(x, y) & 0xFFFFFF;
                if (rgb == (Color.red.getRGB() & 0xFFFFFF))
                    red++;
                else if (rgb == 0)
                    black++;
            }
        assertTrue(red > 0);
        assertEquals(0, black);
    }

    /**
     * Writes the options with writeExternal into a byte buffer, closing the stream so everything
     * is flushed. It then reads them into a fresh GlobalUserOptions with readExternal.
     */
    static GlobalUserOptions storedAndRead(GlobalUserOptions options) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ObjectOutputStream out = new ObjectOutputStream(bytes);
        options.writeExternal(out);
        out.close();
        GlobalUserOptions read = new GlobalUserOptions();
        read.readExternal(new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())));
        return read;
    }
}
