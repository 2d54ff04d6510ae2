/*
 * Drives FieldGridColumnModelEditPanel without a display over a three-column
 * DefaultFieldGridColumnModel built from the sample organization's fields. The client is started
 * once for the class, and client mode is on for every test and switched off after the last one.
 * Each test looks up the panel's buttons by component name through a recursive search of its
 * component tree. A delete is driven by setting the grid's focus cell and clicking bDelete, then
 * checking the column model the panel was given, which it edits in place.
 */
package com.selsaza.psnext.spreadsheet;

import static org.junit.Assert.*;

import com.selsaza.psnext.client.LoggedInClient;
import com.selsaza.psnext.fieldengine.Field;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.framework.SampleOrganization;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.Util;

import java.awt.Component;
import java.awt.Container;

import javax.swing.AbstractButton;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The column editor of the view options (Tools > Options > a view's spreadsheet page), as
 * OrgTreeView builds it: its tool bar buttons and the delete button on the selected row.
 */
public class FieldGridColumnModelEditPanelTest
{
    /**
     * Shared by every test: started once in logIn, and its sandbox supplies the sample
     * organization each test builds its panel from.
     */
    static LoggedInClient admin;
    static Sandbox sandbox;

    @BeforeClass
    public static void logIn() throws Exception
    {
        admin = LoggedInClient.start("columnedit");
        sandbox = admin.sandbox;
        // Stays on for all tests of the class; clientModeOff resets it so later test classes in
        // the same JVM do not start in client mode.
        Util.setClientMode(true);
    }

    @AfterClass
    public static void clientModeOff()
    {
        Util.setClientMode(false);
    }

    /**
     * Depth-first search that returns the first AbstractButton whose name equals the given one, or
     * null when nothing in the tree matches; the comparison calls equals on the argument, so a
     * null name throws.
     */
    private static AbstractButton findButton(Container container, String name)
    {
        for (Component component : container.getComponents()) {
            if (component instanceof AbstractButton && name.equals(component.getName()))
                return (AbstractButton) component;
            // Every Swing component is a Container, so this also descends into buttons whose name
            // did not match.
            if (component instanceof Container) {
                AbstractButton found = findButton((Container) component, name);
                if (found != null)
                    return found;
            }
        }
        return null;
    }

    private static DefaultFieldGridColumnModel threeColumns(SampleOrganization organization)
    {
        DefaultFieldGridColumnModel columns = new DefaultFieldGridColumnModel();
        ExtIterator fields = organization.getFieldIterator(8207);
        fields.reset();
        // Fields are taken in iterator order after the reset; the loop stops at three columns or
        // when the iterator runs out, and the assert below fails the test if fewer than three were
        // found.
        while (fields.hasNext() && columns.getFieldCount() < 3)
            columns.addColumnWithWidth((Field) fields.next(), 80);
        assertEquals(3, columns.getFieldCount());
        return columns;
    }

    @Test
    public void theDeleteButtonRemovesTheSelectedRowsColumn() throws Exception
    {
        SampleOrganization organization = sandbox.getSampleOrganization();
        DefaultFieldGridColumnModel columns = threeColumns(organization);
        Field first = columns.getField(0);
        Field third = columns.getField(2);
        FieldGridColumnModelEditPanel panel = new FieldGridColumnModelEditPanel(sandbox, columns, organization);

        // Row 1 of the panel's grid stands for the middle column, so the delete must leave the
        // first and third fields, in that order and as the same objects.
        panel.grid.setFocusCell(1, 1);
        findButton(panel, "bDelete").doClick();

        assertEquals(2, columns.getFieldCount());
        assertSame(first, columns.getField(0));
        assertSame(third, columns.getField(1));
    }

    @Test
    public void anEditorOpenOnTheDeletedRowDoesNotWriteItsFieldBack() throws Exception
    {
        SampleOrganization organization = sandbox.getSampleOrganization();
        DefaultFieldGridColumnModel columns = threeColumns(organization);
        Field first = columns.getField(0);
        Field third = columns.getField(2);
        FieldGridColumnModelEditPanel panel = new FieldGridColumnModelEditPanel(sandbox, columns, organization);

        panel.grid.setFocusCell(1, 1);
        // An editor is open on the row when it is deleted; stopEditing afterwards must not write
        // into the model, so the count stays 2 and the remaining fields are unchanged.
        panel.grid.editCellAt(1, 1);
        findButton(panel, "bDelete").doClick();
        panel.grid.stopEditing();

        assertEquals(2, columns.getFieldCount());
        assertSame(first, columns.getField(0));
        assertSame(third, columns.getField(1));
    }

    @Test
    public void theIconButtonsShowNoKeyAsText() throws Exception
    {
        SampleOrganization organization = sandbox.getSampleOrganization();
        FieldGridColumnModelEditPanel panel =
                new FieldGridColumnModelEditPanel(sandbox, threeColumns(organization), organization);

        AbstractButton delete = findButton(panel, "bDelete");
        // The icon buttons have empty text and keep their label only as the tool tip.
        assertEquals("", delete.getText());
        assertEquals("Delete", delete.getToolTipText());
        assertEquals("", findButton(panel, "bUp").getText());
    }
}
