package com.selsaza.psnext.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

import com.selsaza.psnext.client.LoggedInClient;
import com.selsaza.psnext.fieldengine.DummyField;
import com.selsaza.psnext.fieldengine.Field;
import com.selsaza.psnext.spreadsheet.FieldGridColumnModel;
import com.selsaza.psnext.spreadsheet.FieldGridColumnModelProvider;
import com.selsaza.psnext.util.PreferenceItem;
import com.selsaza.psnext.util.PreferenceList;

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

    static Field firstColumn(LoggedInClient admin, int map, long tab) {
        PreferenceList list = admin.sandbox.getViewPreferences().getPreferenceList(map, tab);
        PreferenceItem item = (PreferenceItem) list.iterator().next();
        FieldGridColumnModel columns = ((FieldGridColumnModelProvider) item).getFieldGridColumnModel();
        return columns.getField(0);
    }

    @Test
    public void columnsAreTheSandboxFieldsAfterANewLogIn() throws Exception {
        LoggedInClient admin = LoggedInClient.start("viewprefs");
        String projectColumn = firstColumn(admin, ViewPreferences.PROJLIST_MAP, 4L).getName();
        String costColumn = firstColumn(admin, ViewPreferences.COSTITEMDEFINITION_MAP, 8L).getName();
        admin.exit();
        admin.logInAgain();

        Field project = firstColumn(admin, ViewPreferences.PROJLIST_MAP, 4L);
        assertFalse(project instanceof DummyField);
        assertEquals(projectColumn, project.getName());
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
        GlobalUserOptions again = storedAndRead(storedAndRead(options));
        assertEquals(OrientationRequested.LANDSCAPE, again.getPrintAttributes().get(OrientationRequested.class));
    }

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
