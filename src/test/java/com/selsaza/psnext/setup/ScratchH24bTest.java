package com.selsaza.psnext.setup;

import com.selsaza.psnext.client.LoggedInClient;
import com.selsaza.psnext.framework.*;
import com.selsaza.psnext.util.Util;
import org.junit.Test;

public class ScratchH24bTest {
    @Test
    public void explore() throws Throwable {
        System.out.println("HEADLESS " + java.awt.GraphicsEnvironment.isHeadless());
        LoggedInClient admin = LoggedInClient.start("scratch24b");
        System.setProperty("java.awt.headless", "false");
        Util.setClientMode(true);
        Organization root = admin.sandbox.getOrgRoot();
        System.out.println("ROOT " + root + " expanded=" + root.isExpanded() + " children=" + root.hasChildren() + " id=" + root.getInternalId());
        SetupComponent setup = new SetupComponent();
        OrganizationDefinitionPlugin plugin = new OrganizationDefinitionPlugin(admin.sandbox, setup, "Organizations");
        System.out.println("CAT " + plugin.getCategory() + " same=" + (plugin.getCategory() == root) + " expanded=" + plugin.getCategory().isExpanded());
        System.out.println("ROWS " + plugin.getGrid().getDataModel().getNumRows());
        for (int i = 0; i < plugin.getGrid().getDataModel().getNumRows(); i++)
            System.out.println(" row " + i + " " + plugin.getGrid().getDataModel().getProvider(i, 0, false));
        javax.swing.JFrame frame = new javax.swing.JFrame();
        frame.getContentPane().add(setup);
        setup.saveState();
        frame.pack(); frame.setVisible(true);
        Thread.sleep(1000);
        
        plugin = null;
        for (int i = 0; i < setup.pluginList.getModel().getSize(); i++)
            if (setup.pluginList.getModel().getElementAt(i) instanceof OrganizationDefinitionPlugin) { final int k = i; javax.swing.SwingUtilities.invokeAndWait(() -> setup.pluginList.setSelectedIndex(k)); plugin = (OrganizationDefinitionPlugin) setup.pluginList.getModel().getElementAt(i); }
        Thread.sleep(1000);
        final OrganizationDefinitionPlugin p = plugin;
        javax.swing.SwingUtilities.invokeAndWait(() -> { try { setup.designAction.actionPerformed(new java.awt.event.ActionEvent(setup, 0, "")); } catch (Throwable t) { t.printStackTrace(); } });
        Thread.sleep(500);
        System.out.println("PENDING " + p.isPending() + " expanded=" + p.getCategory().isExpanded() + " cat=" + p.getCategory() + " gridroot=" + p.getGrid().getDataModel().getRootCategory());
        javax.swing.SwingUtilities.invokeAndWait(() -> { p.getGrid().setSelection(0, 0, 0, 0); p.getGrid().requestFocusInWindow(); });
        Thread.sleep(500);
        System.out.println("FOCUS " + java.awt.KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner());
        System.out.println("DBG canModify=" + p.canModifyGrid() + " listeners=" + p.insertAfterAction.getListeners() + " found=" + p.insertAfterAction.findListener(p.insertAfterAction.getFocusOwner2()) + " owner2=" + p.insertAfterAction.getFocusOwner2() + " cur=" + p.getGrid().getCurrentRow() + " prov=" + p.getGrid().getDataModel().getProvider(p.getGrid().getCurrentRow(), 0, false) + " expanded=" + p.getCategory().isExpanded() + " parent=" + p.getCategory().getParentCategory());
        javax.swing.SwingUtilities.invokeAndWait(() -> p.insertAfterAction.actionPerformed(new java.awt.event.ActionEvent(p, 0, "")));
        Thread.sleep(500);
        System.out.println("IDENT gridroot==cat " + (p.getGrid().getDataModel().getRootCategory() == p.getCategory()) + " gridroot.list=" + p.getGrid().getDataModel().getRootCategory().getChildList() + " gridroot.expanded=" + p.getGrid().getDataModel().getRootCategory().isExpanded());
        System.out.println("ACTION list=" + p.getCategory().getChildList() + " expanded=" + p.getCategory().isExpanded() + " ids=" + com.selsaza.psnext.client.Client.getNewIds(1) + "," + com.selsaza.psnext.client.Client.getNewIds(1));
        BasicHierarchicalCategory c1 = p.getCategory().insertChild(admin.sandbox, "Sales");
        System.out.println("DIRECT " + c1 + " id=" + (c1 == null ? 0 : c1.getInternalId()) + " parent=" + (c1 == null ? null : c1.getParentCategory()) + " rootHas=" + p.getCategory().hasChildren() + " list=" + p.getCategory().getChildList() + " newid=" + com.selsaza.psnext.client.Client.getNewIds(1));
        System.out.println("AFTER children=" + p.getCategory().hasChildren() + " rows=" + p.getGrid().getDataModel().getNumRows());
        for (int i = 0; i < p.getGrid().getDataModel().getNumRows(); i++)
            System.out.println(" row " + i + " " + p.getGrid().getDataModel().getProvider(i, 0, false));
        ((BasicHierarchicalCategory) p.getGrid().getDataModel().getProvider(1, 0, false)).setName("Research");
        ((BasicHierarchicalCategory) p.getGrid().getDataModel().getProvider(2, 0, false)).insertChild(admin.sandbox, "Field sales");
        javax.swing.SwingUtilities.invokeAndWait(() -> { try { p.validateNames(); 
            com.selsaza.psnext.util.LinkedNodeList tri = new com.selsaza.psnext.util.LinkedNodeList(); BasicHierarchicalCategory.collectNodes(p.getExplicitCategory(), tri, true); System.out.println("TRI " + tri + " utilSandbox==" + (Util.getSandbox() == admin.sandbox) + " sandboxMode=" + Util.isSandboxMode());
            p.applyChanges(); System.out.println("APPLIED " + admin.sandbox.getOrgRoot().getChildList() + " explicit=" + p.getExplicitCategory().getChildList());
            p.onFinish(); System.out.println("FINISHED " + admin.sandbox.getOrgRoot().getChildList()); p.exitEditMode(); } catch (Throwable t) { t.printStackTrace(); } });
        System.out.println("SAVED root children " + admin.sandbox.getOrgRoot().getChildList());
        Util.setClientMode(false);
        admin.logInAgain();
        Util.setClientMode(true);
        Organization r2 = admin.sandbox.getOrgRoot();
        System.out.println("RELOADED " + r2 + " children=" + r2.getChildList());
        java.util.Iterator it = r2.getSubtreeIterator();
        while (it.hasNext()) System.out.println("  sub " + it.next());
    }
}
