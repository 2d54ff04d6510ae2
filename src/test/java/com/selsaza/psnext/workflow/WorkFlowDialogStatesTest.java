package com.selsaza.psnext.workflow;

import static org.junit.Assert.assertEquals;

import com.selsaza.psnext.client.LoggedInClient;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.util.MessageDialog;
import com.selsaza.psnext.util.Util;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;

import javax.swing.JTree;
import javax.swing.text.JTextComponent;

import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The state part of the workflow definition dialog (System > Work Flows, New or Edit): a state
 * picked in the drawing shows in the State Properties card, and the tree of cards beside it.
 */
public class WorkFlowDialogStatesTest
{
    static Sandbox sandbox;

    @BeforeClass
    public static void logIn() throws Exception
    {
        // asked before the log-in, which makes the client headless: the dialog needs a display
        Assume.assumeFalse(GraphicsEnvironment.isHeadless());
        sandbox = LoggedInClient.start("wfdialog").sandbox;
    }

    static Component named(Container root, String name)
    {
        for (Component c : root.getComponents()) {
            if (name.equals(c.getName()))
                return c;
            if (c instanceof Container) {
                Component found = named((Container) c, name);
                if (found != null)
                    return found;
            }
        }
        return null;
    }

    static WFStateDefPanel openDialog(WorkFlowItem flow)
    {
        return new WorkFlowDialog(sandbox, 17, flow, false).drawPanel.stateDefPanel;
    }

    /** Showing a state whose name has a text in the user's language leaves both texts as they were. */
    @Test
    public void showingAStateKeepsItsName() throws Exception
    {
        WorkFlowItem flow = new WorkFlowItem("Issue flow", 17);
        WorkflowStatesTest.state(flow, "Open");
        WorkFlowNode closed = WorkflowStatesTest.state(flow, "Closed");
        closed.getLocalizedName().setOverride(Util.getUiLanguage(), "Done");
        WFStateDefPanel states = openDialog(flow);

        states.selectNode((WorkFlowNode) states.workFlowItem.getNodes().get(0));
        WorkFlowNode shown = (WorkFlowNode) states.workFlowItem.getNodes().get(1);
        states.selectNode(shown);

        assertEquals("Done", ((JTextComponent) named(states, "tfStateName")).getText());
        assertEquals("Closed", shown.getLocalizedName().getBase());
        assertEquals("Done", shown.getName());
    }

    /** A card that refuses to be left (blank state name) keeps its own entry selected in the tree. */
    @Test
    public void refusedCardSwitchKeepsTheTreeOnTheShownCard() throws Exception
    {
        WorkFlowItem flow = new WorkFlowItem("Bug flow", 17);
        WorkflowStatesTest.state(flow, "Open");
        WFStateDefPanel states = openDialog(flow);
        states.selectNode((WorkFlowNode) states.workFlowItem.getNodes().get(0));
        ((JTextComponent) named(states, "tfStateName")).setText("");

        MessageDialog.suppressDialogs();
        try {
            // what a double click on a style button of the drawing asks for
            states.refreshAll();
        } finally {
            MessageDialog.resumeDialogs();
        }

        assertEquals("STATE_PROPERTIES", states.currentCard);
        assertEquals(WFStatePropsPanel.title,
                ((JTree) named(states, "trWorkFlow")).getLastSelectedPathComponent().toString());
    }
}
