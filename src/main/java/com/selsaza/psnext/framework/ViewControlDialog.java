/*
 * Shows the providers returned by the port's openProviders(true) in a tri-state checkbox tree and,
 * on Apply or OK, opens or closes cargos to match the ticks. The constructor builds the tree.
 * Views become leaves under one views node. Forms become leaves under group nodes titled by a
 * template folder name or by their docking affinity label, and group nodes without children are
 * dropped. Each leaf's Data records whether its provider had a cargo when the dialog was built.
 * applyChanges walks the leaves, closing cargos whose state is 0 and placing providers whose state
 * is 1 and that have no cargo, through placeProvider.
 */
package com.selsaza.psnext.framework;

import com.selsaza.psnext.docking.Cargo;
import com.selsaza.psnext.docking.DockingControl;
import com.selsaza.psnext.setup.TemplateSetup;
import com.selsaza.psnext.util.ExtGridBagLayout;
import com.selsaza.psnext.util.ExtJButton;
import com.selsaza.psnext.util.TriStateCheckBoxTree;
import com.selsaza.psnext.util.Util;
import com.selsaza.psnext.util.ExtIterator;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.ResourceBundle;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;

/**
 * Dialog box for administrating cargos.
 */
public class ViewControlDialog extends com.selsaza.psnext.util.ExtJDialog
        implements ActionListener {
    // Messages resource bundle...
    public static ResourceBundle messages = com.selsaza.psnext.util.ExtResourceBundle.forBaseName("framework.ViewControlDialog");

    /**
     * Set once in the constructor and read by applyChanges and, through getPort, by every Data
     * instance.
     */
    private CargoProviderPort port;

    private ExtGridBagLayout gridBagLayout = new ExtGridBagLayout();

    // Action buttons...
    private ExtJButton cancelButton = new ExtJButton(messages, "Cancel");
    private ExtJButton okButton = new ExtJButton(messages, "OK");
    private ExtJButton applyButton = new ExtJButton(messages, "_Apply");
    private ExtJButton helpButton = new ExtJButton(messages, "_Help");

    // Main panel...
    private JPanel mainPanel = new JPanel();

    // Sub-panels...
    private GridLayout buttonLayout = new GridLayout();
    private JPanel buttonPanel = new JPanel();

    /**
     * Every node's user object is a Data, whose state the tree reads and sets through the
     * StateData interface.
     */
    public TriStateCheckBoxTree viewTree = new TriStateCheckBoxTree();

    /**
     * Root of the tree that applyChanges walks; the views node and each forms group are attached
     * only if they have at least one child.
     */
    public DefaultMutableTreeNode rootNode;

    /**
     * Constructor.
     * 
     * @param sandbox
     *   The sandbox.
     * @param port
     *   The cargo provider port.
     */
    public ViewControlDialog(Sandbox sandbox, CargoProviderPort port) {
        super(Util.getMainFrame(), messages, "View_Control", true);

        // Must be assigned before any Data is created, because the Data constructor reads the port
        // through getPort to compute its initial state.
        this.port = port;

        // Initialize GUI objects...
        getFieldData();

        // The root and the views node wrap label-only providers whose getCode supplies the text
        // shown through Data.toString.
        rootNode = new DefaultMutableTreeNode(new Data(new TitledCargoProvider(messages.getString("Views_and_Forms"))));

        DefaultMutableTreeNode viewsNode = new DefaultMutableTreeNode(new Data(new TitledCargoProvider(messages.getString("Views"))));
        // Holds one group node per distinct forms title, in order of first appearance; they are
        // attached to the root only after all providers are sorted.
        ArrayList list = new ArrayList();

        ExtIterator it = port.openProviders(true);
        for (it.reset(); it.hasNext(); ) {
            CargoProvider provider = (CargoProvider) it.next();

            // Null entries from the iterator are skipped, so no node ever wraps a null provider.
            if (provider == null) {
                continue;
            }

            DefaultMutableTreeNode node = new DefaultMutableTreeNode(new Data(provider));

            if (provider instanceof CargoFormProvider) {
                // provider is a form
                CargoFormProvider fp = (CargoFormProvider) provider;

                String title;
                // Forms whose report is a template master report are grouped by the report's
                // folder name; every other form is grouped by the formatted label of its docking
                // affinity.
                if (fp instanceof MasterReportCargoProvider && ((MasterReportCargoProvider) fp).getReport() instanceof TemplateSetup.TemplateMasterReport) {
                    title = ((TemplateSetup.TemplateMasterReport) ((MasterReportCargoProvider) fp).getReport()).getFolderName();
                } else {
                    title = TitledCargoFormProvider.formatFormsTitle(fp);
                }

                boolean added = false;
                // Linear search for an existing group with the same title, matched through
                // getCode, which returns the title. Two forms with the same title end up under one
                // group node, and a form with a new title starts a second one.
                for (int i = 0; i < list.size(); i++) {
                    DefaultMutableTreeNode n = (DefaultMutableTreeNode) list.get(i);
                    CargoFormProvider groupProvider = (CargoFormProvider) ((Data) n.getUserObject()).provider;

                    if (groupProvider instanceof TitledCargoFormProvider && title.equals(groupProvider.getCode())) {
                        n.add(node);
                        added = true;
                        break;
                    }
                }
                if (!added) {
                    // The group's provider takes its affinity from the first form that created the
                    // group.
                    DefaultMutableTreeNode n = new DefaultMutableTreeNode(new Data(new TitledCargoFormProvider(fp, title)));
                    list.add(n);
                    n.add(node);
                }
            } else {
                // provider is a view
                viewsNode.add(node);
            }
        }

        // The views node goes under the root first, then the form groups in list order.
        addNodeIfNotEmpty(viewsNode);

        for (int i = 0; i < list.size(); i++) {
            DefaultMutableTreeNode n = (DefaultMutableTreeNode) list.get(i);
            addNodeIfNotEmpty(n);
        }
        // The model is set only after every node is in place, and initTree follows so it sees the
        // complete tree.
        viewTree.setModel(new DefaultTreeModel(rootNode));
        viewTree.initTree();
        // With a toggle count of ten, single and double clicks do not expand or collapse a node.
        viewTree.setToggleClickCount(10);

        // Treat action events...
        applyButton.addActionListener(this);
        okButton.addActionListener(this);
        cancelButton.addActionListener(this);
        helpButton.addActionListener(this);

        // Pack GUI objects...
        pack();
    }

    /**
     * After attaching a non-empty group, updateParentState is called so the group's tri-state box
     * reflects its children's states.
     */
    private void addNodeIfNotEmpty(DefaultMutableTreeNode n) {
        if (n.getChildCount() > 0) {
            rootNode.add(n);
            viewTree.updateParentState(n);
        }
    }

    /**
     * Initializes the GUI objects.
     */
    public void getFieldData() {

        // Main panel...
        getContentPane().add(mainPanel);
        mainPanel.setLayout(gridBagLayout);

        // Setup button panel...
        buttonPanel.setLayout(buttonLayout);

        // Setup the action buttons...
        buttonLayout.setColumns(4);
        // Four columns give the OK, Cancel, Apply and Help buttons one cell each, spaced 12 pixels
        // apart.
        buttonLayout.setHgap(12);

        // Set the button panel as the root pane's default panel...
        getRootPane().setDefaultButton(okButton);

        buttonPanel.add(okButton, null);
        buttonPanel.add(cancelButton, null);
        buttonPanel.add(applyButton, null);
        buttonPanel.add(helpButton, null);

        // Main panel's GUI objects...
        JScrollPane scrollPane = new JScrollPane(viewTree);
        // The tree's scroll pane takes all extra space in row 0; the button row below keeps its
        // preferred size and sits to the right.
        mainPanel.add(scrollPane,
                new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0
                        , GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(6, 6, 6, 6), 0, 0));
        mainPanel.add(buttonPanel,
                new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0
                        , GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(6, 6, 6, 6), 0, 0));
    }

    /**
     * Treats action events.
     *
     * @param e The event.
     */
    @Override
    public void actionPerformed(ActionEvent e) {
        // OK applies changes before disposing. Cancel disposes without applying, so ticks changed
        // since the last Apply have no effect.
        if (e.getSource() == applyButton) {
            // Apply changes...
            applyChanges();
        } else if (e.getSource() == okButton) {
            // Apply changes...
            applyChanges();

            // Close this screen...
            dispose();
        } else if (e.getSource() == cancelButton) {
            // Close this screen...
            dispose();
        } else if (e.getSource() == helpButton) {
            // The help page key is set just before the help is shown.
            setHelpPage("dlgViewControl");
            showHelp();
        }
    }

    /**
     * Ask the framework to place a provider.
     *
     * Try to dock the provider next to a compatible cargo; if there is none, add it on its own.
     *
     * @param port     the cargo provision port
     * @param provider the provider to place
     */
    public static void placeProvider(CargoProviderPort port, CargoProvider provider) {

        // Records whether the loop docked the cargo; if not, the fallback below docks it on its
        // own.
        boolean res = false;
        
        // first, try to dock the form
        final Cargo cargo = provider.getCargo();
        // A non-null form provider means the new cargo is a form; a null one means it is a view.
        final CargoFormProvider place = port.getFormProvider(cargo);

        ExtIterator it = port.getCargoIterator();
        for (it.reset(); it.hasNext(); ) {
            Cargo c = (Cargo) it.next();
            CargoFormProvider pl = port.getFormProvider(c);
            // A form docks beside the first existing form cargo whose docking affinity is equal to
            // its own. A view docks beside the first cargo that is not a form. Only the first
            // match is used.
            if (place != null) {
                // docking a form
                if (pl == null) {
                    continue;
                }

                CargoFormProvider.DockingAffinity da = place.getDockingAffinity();
                CargoFormProvider.DockingAffinity tda = pl.getDockingAffinity();
                if (da.equals(tda)) {
                    port.dock(c, cargo, 5);
                    res = true;
                    break;
                }
            } else {
                // docking a view
                if (pl != null) {
                    continue;
                }
                port.dock(c, cargo, 2);
                res = true;
                break;
            }

        }

        // With no match, the cargo is docked without a target. A form uses its affinity's priority
        // and a view uses 1.
        if (!res) {
            // No compatible cargo found: add it on its own
            if (place != null) {
                port.dock(null, cargo, new DockingControl(place.getDockingAffinity().getPriority(), true));
            } else {
                port.dock(null, cargo, new DockingControl(1, true));
            }
        }
    }

    /**
     * Apply changes to the GUI.
     */
    private void applyChanges() {
        // Walks every node below the root, but only leaves are acted on, so group nodes never open
        // or close anything.
        com.selsaza.psnext.util.ExtIterator it = new com.selsaza.psnext.util.SubTreeExtIterator(rootNode);

        for (it.reset(); it.hasNext(); ) {
            DefaultMutableTreeNode n = (DefaultMutableTreeNode) it.next();
            if (n.isLeaf()) {
                Data data = (Data) n.getUserObject();
                CargoProvider provider = data.provider;
                Cargo cargo = port.findCargo(provider.getId());
                // The cargo is looked up by provider id at apply time. State 0 closes a cargo that
                // exists, and state 1 places a provider that has none; any other state value
                // changes nothing.
                if (data.state == 0) {
                    if (cargo != null) {
                        port.closeCargo(cargo);
                    }
                } else if (data.state == 1 && cargo == null) {
                    placeProvider(port, provider);
                }
            }
        }

        // Called once after all opens and closes.
        port.toggleReportPanes((Component) null);
    }

    /**
     * Base for label-only providers used by grouping nodes: no cargo, matches no cargo, and an
     * empty id.
     */
    abstract static class EmptyCargoProvider implements CargoProvider {
        @Override
        public Cargo getCargo() {
            return null;
        }

        @Override
        public boolean matchesCargo(Cargo cargo) {
            return false;
        }

        @Override
        public Object getId() {
            return "";
        }
    }

    /**
     * Provider for plain label nodes such as the root and the views node; its title is returned as
     * its code.
     */
    public static class TitledCargoProvider extends EmptyCargoProvider {
        public String title;

        public TitledCargoProvider(String title) {
            this.title = title;
        }

        @Override
        public String getCode() {
            return title;
        }
    }

    /**
     * Provider for forms group nodes: its code is the group title, while affinity index and
     * docking affinity come from the delegate form.
     */
    static class TitledCargoFormProvider extends EmptyCargoProvider implements CargoFormProvider {
        private CargoFormProvider delegate;
        private String title;

        public TitledCargoFormProvider(CargoFormProvider delegate, String title) {
            this.delegate = delegate;
            this.title = title;
        }

        @Override
        public String getCode() {
            return title;
        }

        @Override
        public int getAffinityIndex() {
            return delegate.getAffinityIndex();
        }

        @Override
        public DockingAffinity getDockingAffinity() {
            return delegate.getDockingAffinity();
        }

        public static String formatFormsTitle(CargoFormProvider fp) {
            // The affinity label fills argument {0} of the localized forms-title pattern.
            MessageFormat mf = new MessageFormat(messages.getString("_0_Forms"));
            return mf.format(new Object[]{fp.getDockingAffinity().getLabel()});
        }
    }

    /**
     * Non-static so that its constructor can reach the enclosing dialog's port; state starts at 0
     * or 1 and is then changed by the tree.
     */
    class Data implements TriStateCheckBoxTree.StateData {
        public CargoProvider provider;
        // 0 when the provider has no cargo shown, 1 when it has
        public int state;

        public Data(CargoProvider provider) {
            this.provider = provider;
            // 1 if the port finds a cargo for the provider's id when the node is built, otherwise
            // 0.
            state = (getPort(ViewControlDialog.this).findCargo(provider.getId()) == null) ? 0 : 1;
        }

        @Override
        public String toString() {
            return provider.getCode();
        }

        @Override
        public int getState() {
            return state;
        }

        @Override
        public void setState(int state) {
            this.state = state;
        }
    }

    /**
     * Static accessor through which Data reaches the enclosing dialog's port.
     */
    public static com.selsaza.psnext.framework.CargoProviderPort getPort(ViewControlDialog dialog) {
        return dialog.port;
    }
}
