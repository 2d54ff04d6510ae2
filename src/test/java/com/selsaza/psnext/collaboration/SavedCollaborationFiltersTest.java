package com.selsaza.psnext.collaboration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.client.LoggedInClient;
import com.selsaza.psnext.fieldengine.Field;
import com.selsaza.psnext.fieldengine.FieldListProvider;
import com.selsaza.psnext.fieldengine.FilterField;
import com.selsaza.psnext.framework.FilterControl;
import com.selsaza.psnext.util.ExtIterator;

import org.junit.Test;

/**
 * The documents' and issues' filters the user makes (field id -1, as Set Filter's New makes them)
 * are kept in the user options; at the next log-in they resolve and are registered with the
 * sandbox's document and issue filter trackers, not with the system filters of the field lists.
 */
public class SavedCollaborationFiltersTest {

    static LoggedInClient admin;

    /** One server a JVM: the tests share the administrator's log-in. */
    static LoggedInClient admin() throws Exception {
        if (admin == null)
            admin = LoggedInClient.start("collabfilters");
        return admin;
    }

    static FilterField setActiveFilter(LoggedInClient admin, int kind) {
        FilterField filter = (FilterField) admin.sandbox.createFilterField(kind, "All " + kind).clone();
        Client.getUserOptions().getFilterOptionsByKind(kind).getActiveFilters().add(filter);
        return filter;
    }

    @Test
    public void documentAndIssueFiltersComeBackAfterANewLogIn() throws Exception {
        LoggedInClient admin = admin();
        String document = setActiveFilter(admin, 22).getName();
        String issue = setActiveFilter(admin, 17).getName();
        admin.exit();
        admin.logInAgain();

        Field saved = (Field) Client.getUserOptions().getFilterOptionsByKind(22).getActiveFilters().get(0);
        assertEquals(document, saved.getName());
        assertEquals(-1, saved.getFieldId());
        assertTrue(admin.sandbox.getActiveFieldTracker().contains(saved));
        assertFalse(contains(admin.sandbox.getDocumentFilterFields(), saved));
        saved = (Field) Client.getUserOptions().getFilterOptionsByKind(17).getActiveFilters().get(0);
        assertEquals(issue, saved.getName());
        assertTrue(admin.sandbox.getOtherActiveFieldTracker().contains(saved));
        assertFalse(contains(admin.sandbox.getIssueFilterFields(), saved));
    }

    /** The filter editors of the documents' and issues' options list their own fields, not the project's. */
    @Test
    public void documentAndIssueFilterEditorsListTheirOwnFields() throws Exception {
        LoggedInClient admin = admin();
        assertEquals(22, editedFields(new ForumDocumentOptionsDialogPlugin(new ForumDocumentPreference(admin.sandbox))));
        assertEquals(17, editedFields(new ForumIssueOptionsDialogPlugin(new ForumIssuePreference(admin.sandbox))));
    }

    /** The documents' options show the filter the preference applies (as read back after a restart). */
    @Test
    public void documentOptionsShowTheAppliedFilter() throws Exception {
        LoggedInClient admin = admin();
        ForumDocumentPreference preference = new ForumDocumentPreference(admin.sandbox);
        FilterField applied = (FilterField) admin.sandbox.createFilterField(22, "Mine").clone();
        preference.getFilterList().add(applied);
        Object control = field(new ForumDocumentOptionsDialogPlugin(preference), "filterControl");
        javax.swing.JComboBox combo = (javax.swing.JComboBox) field(control, "combo");
        assertEquals(applied.toString(), ((javax.swing.text.JTextComponent) combo.getEditor().getEditorComponent()).getText());
        assertFalse(applied.toString().isEmpty());
    }

    /** Typing a saved filter's name picks that filter, also when a filter listed before it has a longer name starting with it. */
    @Test
    public void typingAFilterNamePicksThatFilterBesideALongerName() throws Exception {
        LoggedInClient admin = admin();
        java.util.ArrayList saved = Client.getClient().getDocumentModule().getOwner();
        FilterField longer = (FilterField) admin.sandbox.createFilterField(22, "Mine and others").clone();
        FilterField mine = (FilterField) admin.sandbox.createFilterField(22, "Mine").clone();
        saved.add(longer);
        saved.add(mine);
        try {
            ForumDocumentPreference preference = new ForumDocumentPreference(admin.sandbox);
            Object control = field(new ForumDocumentOptionsDialogPlugin(preference), "filterControl");
            javax.swing.JComboBox combo = (javax.swing.JComboBox) field(control, "combo");
            javax.swing.text.Document typed = ((javax.swing.text.JTextComponent) combo.getEditor().getEditorComponent()).getDocument();
            typed.remove(0, typed.getLength());
            typed.insertString(0, "Mine", null);
            assertEquals("Mine", String.valueOf(combo.getSelectedItem()));
            assertEquals("Mine", typed.getText(0, typed.getLength()));
        } finally {
            saved.remove(longer);
            saved.remove(mine);
        }
    }

    static Object field(Object owner, String name) throws Exception {
        java.lang.reflect.Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    static int editedFields(Object plugin) throws Exception {
        java.lang.reflect.Field control = plugin.getClass().getDeclaredField("filterControl");
        control.setAccessible(true);
        java.lang.reflect.Field fields = FilterControl.class.getDeclaredField("fieldProvider");
        fields.setAccessible(true);
        return ((FieldListProvider) fields.get(control.get(plugin))).getFieldDataProviderId();
    }

    static boolean contains(FieldListProvider list, Field field) {
        assertNotNull(list);
        ExtIterator it = list.getFields();
        for (it.reset(); it.hasNext();)
            if (it.next() == field)
                return true;
        return false;
    }
}
