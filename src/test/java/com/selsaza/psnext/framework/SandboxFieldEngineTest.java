package com.selsaza.psnext.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.selsaza.psnext.client.LoggedInClient;
import com.selsaza.psnext.dbinterface.ViewDefinition;
import com.selsaza.psnext.fieldengine.Field;
import com.selsaza.psnext.fieldengine.FieldListProvider;
import com.selsaza.psnext.fieldengine.ViewFieldListProvider;

import java.util.ArrayList;

import org.junit.Test;

/**
 * The field engine's members of the sandbox after the administrator's log-in: fields, field lists,
 * views and view definitions come from the field lists and view definitions the sandbox holds.
 */
public class SandboxFieldEngineTest {

    @Test
    public void fieldsListsAndViewsComeFromTheSandboxAfterLogIn() throws Exception {
        LoggedInClient admin = LoggedInClient.start("fieldengine");
        Sandbox sandbox = admin.sandbox;

        // the task fields (provider 2), by id and by name, as the planner's and the reports' columns ask them
        FieldListProvider tasks = sandbox.getFieldListProvider2(2);
        Field first = tasks.getField(0);
        assertSame(first, sandbox.getField(2, first.getFieldId()));
        assertSame(first, sandbox.findField(2, first.getFieldId()));
        assertSame(first, sandbox.getField(2, first.getFieldId()));
        assertSame(first, sandbox.getFieldByName(2, first.getName()));
        assertNull(sandbox.findFieldByName(2, "no such field"));
        assertSame(tasks, sandbox.getProvider(2));
        assertSame(tasks, sandbox.getProviderType(2));
        assertSame(tasks, sandbox.getFieldListProviderByName(tasks.toString()));
        assertSame(sandbox.getProviderFieldList(33), sandbox.fieldListFor(33));

        // a data view the reports make: its definition, its field list and its row cache
        ViewDefinition definition = ViewDefinition.create(2, "TaskNotes", new ArrayList());
        definition.setName("Task Notes");
        definition.refreshIds();
        sandbox.getViewDefinitionList().addDefinition(definition);
        int viewId = (int) definition.getInternalId();
        assertSame(definition, sandbox.getViewDefinition(viewId));
        assertSame(definition, sandbox.findViewDefinitionByName("Task Notes"));
        assertSame(definition, sandbox.findViewDefinitionByTable("TASKNOTES"));
        ViewFieldListProvider view = sandbox.getViewProvider(viewId);
        assertNotNull(view);
        assertSame(view, sandbox.getFieldListProvider2(viewId));
        assertSame(view, sandbox.getViewFieldList("Task Notes"));
        assertSame(view, sandbox.findViewProvider("TaskNotes"));
        assertSame(sandbox.getViewHash(viewId), sandbox.getViewHash(viewId));
        assertEquals(viewId, sandbox.newProvider(viewId).getFieldDataProviderId());
        assertNull(sandbox.getViewProvider(-99));
        // the edits flushed (as an XML export does) keep what the sandbox holds
        Object held = sandbox.getEditSupport();
        sandbox.flushEdits();
        assertTrue(sandbox.isRegistered(held));
    }
}
