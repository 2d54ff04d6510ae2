package com.selsaza.psnext.docking;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.help.ComponentHelpEditDialog;
import com.selsaza.psnext.help.HelpEditInfo;
import com.selsaza.psnext.util.ExtAction;
import com.selsaza.psnext.util.ExtJMenuItem;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.FocusOwnerProvider;
import com.selsaza.psnext.util.MessageDialog;
import com.selsaza.psnext.util.Util;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.ResourceBundle;

import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;

/**
 * To properly use {@link Vessel}, see the following guidelines:
 * <ul>
 * <li>Create an instance and attach a {@link Port} to it.</li>
 * <li>Call {@link #addCargo(Cargo, Constraint)} and {@link #removeCargo(Cargo)}
 * as appropriate to keep the {@link Cargo} list synchronized with the {@link Vessel} instance.</li>
 * </ul>
 */
public class Vessel extends javax.swing.JPanel implements DockableData.Creator, PropertyChangeListener {
    /* ************************************************************************
     * SUB-CLASSES
     * ************************************************************************/

    /**
     * A Constraint implementation that places the cargo at a BorderLayout position.
     */
    public static class CenterConstraint implements Constraint {
        public String position;

        /**
         * Constructs a new CenterConstraint instance.
         */
        public CenterConstraint() {
            this.position = BorderLayout.CENTER;
        }

        @SuppressWarnings("hiding")
        public static final long serialVersionUID = 1L;

        @Override
        public void readLegacy(Port port, java.io.ObjectInput ois) throws IOException,
                ClassNotFoundException {
            this.readExternal(ois);
        }
        

        // javadoc inherited
        public void writeExternal(ObjectOutput out) throws IOException {
            // The leading version int must be written and read first so the stream layout can be
            // told apart later.
            out.writeInt(0); // stream version
            out.writeObject(position);
        }

        // javadoc inherited
        public void readExternal(ObjectInput in) throws IOException,
                ClassNotFoundException {
            in.readInt(); // stream version
            position = (String) in.readObject();
        }
    }

    /**
     * A Constraint implementation that places the Cargo in a specific tab of a
     * {@link Vessel}.
     */
    public static class TabConstraint implements Constraint {
        public int index;

        /**
         * Constructs a new TabConstraint.
         */
        public TabConstraint() {
            // do nothing
        }

        /**
         * Constructs a new TabConstraint with the index specified.
         * @param index The index for the TabConstraint.
         * 
         */
        public TabConstraint(int index) {
            this.index = index;
        }

        @SuppressWarnings("hiding")
        public static final long serialVersionUID = 1L;

        @Override
        public void readLegacy(Port port, java.io.ObjectInput ois) throws IOException,
                ClassNotFoundException {
            this.readExternal(ois);
        }
        // javadoc inherited
        public void writeExternal(ObjectOutput out) throws IOException {
            out.writeInt(0); // stream version
            out.writeInt(this.index);
        }

        // javadoc inherited
        public void readExternal(ObjectInput in) throws IOException,
                ClassNotFoundException {
            in.readInt(); // stream version
            this.index = in.readInt();
        }
    }

    /**
     * A Data implementation tailored for {@link Vessel}.
     */
    public static class Data implements DockableData {
        // fields
        private ArrayList<Cargo.Data> cargoData;
        private boolean cloaked;
        /** The index ID of which serialized {@link Cargo} instance last had focus. */
        public int selectedIndex;

        /**
         * Constructs a new Data instance.
         */
        public Data() {
            selectedIndex = -1;
        }

        /**
         * Constructs a new Data instance from an existing Vessel instance.
         * 
         * @param vessel The Vessel from which something needs to be serialized.
         */
        public Data(Vessel vessel) {
            cloaked = Vessel.getCloaked(vessel);
            cargoData = new ArrayList<Cargo.Data>(Vessel.getCargos(vessel).size());
            for (int i = 0; i < Vessel.getCargos(vessel).size(); i++) {
                Cargo cargo = (Cargo) Vessel.getCargos(vessel).get(i);
                cargoData.add(cargo.getData());
            }
            // A selected tab index is only recorded when the tabbed view is in use. A single cargo
            // is saved with -1, and create then skips restoring the selection.
            selectedIndex = Vessel.getCargos(vessel).size() > 1 ? Vessel.getTabbedPane(vessel).getSelectedIndex() : -1;
        }

        @SuppressWarnings("hiding")
        public static final long serialVersionUID = 1L;

        // javadoc inherited
        public void writeExternal(ObjectOutput out) throws IOException {
            // The write order (version, cloaked flag, count, each cargo, selection) must match
            // readExternal exactly, or the fields are read out of step.
            out.writeInt(0); // stream version
            out.writeBoolean(cloaked);
            out.writeInt(cargoData.size());
            for (int i = 0; i < cargoData.size(); i++) {
                out.writeObject(cargoData.get(i));
            }
            out.writeInt(selectedIndex);
        }

        // javadoc inherited
        public void readExternal(ObjectInput in) throws IOException,
                ClassNotFoundException {
            // The version is read to keep the stream aligned. Its value does not change how the
            // rest is read.
            int streamVersion = in.readInt();
            cloaked = in.readBoolean();
            int numCargo = in.readInt();

            cargoData = new ArrayList<Cargo.Data>(numCargo);

            for (int i = 0; i < numCargo; i++) {
                cargoData.add((Cargo.Data) in.readObject());
            }
            
            selectedIndex = in.readInt();
            
        }

        @Override
        public void readLegacy(Port port, java.io.ObjectInput ois) throws IOException, ClassNotFoundException {
            int streamVersion = ois.readInt();
            cloaked = ois.readBoolean();
            int numCargo = ois.readInt();

            cargoData = new ArrayList<Cargo.Data>(numCargo);

            for (int i = 0; i < numCargo; i++) {
                Object cargoDataObject = ois.readObject();
                // Legacy cargo entries are wrapped as they were read, rather than cast to
                // Cargo.Data as readExternal does.
                cargoData.add(new DefaultCargo.CargoSerializableObjectData(cargoDataObject));
            }

            // Legacy streams before version 1 carry no selection. In that case selectedIndex keeps
            // whatever value it already had, which is -1 when built with the no-arg constructor.
            if (streamVersion >= 1) {
                selectedIndex = ois.readInt();
            }

        }

        @Override
        public boolean validate(Sandbox sandbox) {
            // The loop walks backwards so removing entry i does not shift entries that are still
            // to be checked.
            for (int i = cargoData.size() - 1; i >= 0; i--) {
                if (!cargoData.get(i).validate(sandbox)) {
                    cargoData.remove(i);
                }
            }

            // Invalid cargo entries are dropped rather than failing the whole vessel, so
            // validation of the vessel itself always succeeds.
            return true;
        }

        // javadoc inherited
        public boolean referencesItem(Object item) {
            for (int i = cargoData.size() - 1; i >= 0; i--) {
                if (cargoData.get(i).referencesItem(item)) {
                    return true;
                }
            }

            return false;
        }

        @Override
        public DockableData.Creator create(Port port) throws Exception {
            // create a vessel container
            Vessel vessel = new Vessel(port);

            // set the cloaked state
            Vessel.setCloaked(vessel, cloaked);

            // add all cargo
            Iterator iter = cargoData.iterator();

            while (iter.hasNext()) {
                Cargo.Data data = (Cargo.Data) iter.next();
                Cargo cargo = data.create(port);
                vessel.addCargo(cargo, null);
                // Each recreated cargo is added both to the vessel and to the port's cargo list,
                // so the two stay in step after loading.
                port.getCargos().add(cargo);
            }

            // is there a selection to reinstate? (only applies to >1 cargo)
            if ((selectedIndex >= 0) && (selectedIndex < vessel.getTabbedPane().getTabCount())) {
                vessel.getTabbedPane().setSelectedIndex(selectedIndex);
            }

            // register the port's drag listener once on the title bar and the tabs
            vessel.titleBar.removeMouseListener(port.getDragListener());
            vessel.titleBar.removeMouseMotionListener(port.getDragListener());
            vessel.titleBar.addMouseListener(port.getDragListener());
            vessel.titleBar.addMouseMotionListener(port.getDragListener());
            vessel.getTabbedPane().removeMouseListener(port.getDragListener());
            vessel.getTabbedPane().removeMouseMotionListener(port.getDragListener());
            vessel.getTabbedPane().addMouseListener(port.getDragListener());
            vessel.getTabbedPane().addMouseMotionListener(port.getDragListener());


            return vessel;
        }
    }

    // inner classes
    class CloseAction extends ExtAction {
        public CloseAction(Point point) {
            // The action starts disabled and is not tied to a focus owner. isEnabled decides
            // availability from the click point.
            super(resourceBundle, "Close", "Close_Tip", null, null); //$NON-NLS-1$ //$NON-NLS-2$
            setDefaultEnabled(false);
            setFocusOwnerProvider((FocusOwnerProvider) null);
            this.point = point;
        }

        public boolean isEnabled() {
            // Enabled state is recomputed each time the menu asks, from the cargo under the click
            // point.
            Cargo cargo = cargoAt(point);

            return (cargo != null) && cargo.isClosable();
        }

        public void actionPerformed(ActionEvent e) {
            floatCargoAt(point);
        }

        public Point point;
    }

    class EditAction extends ExtAction {
        public EditAction(ResourceBundle bundle, String bundleKey, Point point) {
            super(bundle, bundleKey, null, null);
            setDefaultEnabled(false);
            setFocusOwnerProvider((FocusOwnerProvider) null);
            this.point = point;
        }

        public void actionPerformed(ActionEvent e) {
            Cargo cargo = cargoAt(point);
            if (cargo != null) {
                if (cargo instanceof DefaultCargo) {
                    HelpEditInfo helpEditInfo = ((DefaultCargo) cargo).getHelpEditInfo();
                    if (helpEditInfo != null) {
                        String bundleKey = helpEditInfo.getBundleKey();
                        if (bundleKey == null) {
                            MessageDialog.showMessage("HelpEditProvider key:" + cargo.getKey() + " does not have bundle setup to process edits."); //$NON-NLS-1$ //$NON-NLS-2$
                            return;
                        }

                        String helpKey = helpEditInfo.getHelpKey();
                        String helpKeyShort = helpEditInfo.getHelpKeyShort();
                        String textValue = null;
                        String tooltipValue = null;
                        String title = helpEditInfo.getTitle();

                        String tooltip = helpEditInfo.getToolTipText();

                        ComponentHelpEditDialog dialog = new ComponentHelpEditDialog(Client.getMainFrame(),
                                helpEditInfo, bundleKey, helpKey, helpKeyShort,
                                title, tooltip);

                        // When getFieldData returns true, the dialog is not shown and nothing is
                        // edited.
                        if (dialog.getFieldData()) {
                            return;
                        }

                        dialog.show();
                        // Changes are applied only when the result is 1 and something was changed.
                        if (dialog.getResult() == 1) {
                            boolean hasChanged = dialog.isChanged();
                            if (hasChanged) {
                                textValue = dialog.getTextValue();
                                tooltipValue = dialog.getTooltipValue();
                                if (helpKey != null) {
                                    helpEditInfo.setTextValue(textValue);
                                }
                                if (title != null) {
                                    helpEditInfo.setTooltipValue(tooltipValue);
                                }
                                ((DefaultCargo) cargo).setTitle(textValue);
                            }
                        }
                    } else {
                        MessageDialog.showMessage("HelpEditProvider cargo key:" + cargo.getKey() + " does not have bundle setup to process edits."); //$NON-NLS-1$ //$NON-NLS-2$
                    }
                }
            }
        }

        public Point point;
    }

    // inner class
    class FloatAction extends ExtAction {
        public FloatAction(Point point) {
            super(resourceBundle, "Float", "Float_Tip", null, null); //$NON-NLS-1$ //$NON-NLS-2$
            setDefaultEnabled(false);
            setFocusOwnerProvider((FocusOwnerProvider) null);

            this.vessel = Vessel.this;
            this.point = point;
        }

        public boolean isEnabled() {
            Cargo cargo = vessel.cargoAt(point);

            return (cargo != null) && cargo.isFloatable();
        }

        public void actionPerformed(ActionEvent e) {
            Cargo cargo = vessel.cargoAt(point);
            if (cargo != null) {
                vessel.port.floatCargo(cargo);
            }
        }

        public Vessel vessel;
        public Point point;
    }

    class MaximizeAction extends ExtAction {
        public MaximizeAction(Point point) {
            super(resourceBundle, "Maximize", "Maximize_Tip", null, null); //$NON-NLS-1$ //$NON-NLS-2$

            setDefaultEnabled(false);
            setFocusOwnerProvider((FocusOwnerProvider) null);

            this.point = point;
        }

        public void actionPerformed(ActionEvent e) {
            Cargo cargo = cargoAt(point);
            if (cargo != null) {
                port.toggleCargo(cargo);
            }
        }

        public Point point;
    }

    // inner classes for event listeners
    class TabMouseListener extends MouseAdapter {
        public void mousePressed(MouseEvent event) {
            // A middle click detaches a closable cargo from the vessel through floatCargoAt, the
            // same path as the close action.
            if (SwingUtilities.isMiddleMouseButton(event)) {
                    Cargo cargo = cargoAt(event.getPoint());
                    if (cargo != null && cargo.isClosable()) {
                        floatCargoAt(event.getPoint());
                    }
            } else if (event.isPopupTrigger()) {
                showPopup(event);
            } else if (event.getClickCount() > 1) {
                Cargo cargo = cargoAt(event.getPoint());
                if (cargo != null) {
                    port.toggleCargo(cargo);
                }
            } else {
                PortUtilities.requestCargoFocus(cargoAt(event.getPoint()));
            }
        }

        public void mouseReleased(MouseEvent event) {
            if (event.isPopupTrigger()) {
                showPopup(event);
            }
        }
    }

    // inner class for button listeners
    class TitleBarButtonListener implements ActionListener {
        public void actionPerformed(ActionEvent event) {
            // The first button detaches the current cargo. A null point makes cargoAt use the
            // single cargo or the selected tab.
            if (event.getSource() == titleBar.getFirstButton()) {
                floatCargoAt(null);
            } else if ((event.getSource() == titleBar.getSecondButton())
                    || (event.getSource() == titleBar.getThirdButton())) {
                port.toggleCargo(getSelectedCargo());
            }
        }
    }

    // inner classes for event listeners
    class TitleBarMouseListener extends MouseAdapter {
        public void mousePressed(MouseEvent event) {
            // Popup triggers are handled in mouseReleased here, so a press that is a popup trigger
            // does nothing.
            if (!event.isPopupTrigger()) {
                if (event.getClickCount() > 1) {
                    port.toggleCargo(getSelectedCargo());
                } else {
                    PortUtilities.requestCargoFocus(getSelectedCargo());
                }
            }
        }

        public void mouseReleased(MouseEvent event) {
            if (event.isPopupTrigger()) {
                showPopupMenu(event, true);
            }
        }
    }

    /* ************************************************************************
     * CONSTANTS
     * ************************************************************************/

    /**
     * The ResourceBundle used for internationalization.
     */
    public static ResourceBundle resourceBundle = ExtResourceBundle.forBaseName("docking.Vessel"); //$NON-NLS-1$

    /* ************************************************************************
     * FIELDS
     * ************************************************************************/
    /** The Vessel's Cargo items. */
    private ArrayList cargos;

    // set if the vessel is cloaked;
    // this is independent of cloaking of individual cargo,
    // set separately when docking all cargo
    private boolean cloaked = false;

    // the MouseListener for the TitleBar
    private TitleBarMouseListener titleBarMouseListener;

    // the ActionListener for the TitleBar buttons
    private TitleBarButtonListener titleBarButtonListener;

    // the MouseListener for the TabbedPane
    private TabMouseListener tabMouseListener;

    /** The Port that contains this Vessel. */
    public Port port;

    /** The titlebar for this vessel. */
    public TitleBar titleBar;

    // the tabbed pane, once it is initialized
    private TabbedPane tabbedPane;

    public static final long serialVersionUID = 1L;

    /* ************************************************************************
     * CONSTRUCTORS
     * ************************************************************************/

    /**
     * Constructs a Vessel instance.
     * 
     * @param port The Port to attach to this Vessel instance.
     */
    public Vessel(Port port) {
        this();
        attachPort(port);
    }

    /**
     * Constructs a new Vessel that is not attached to a Port.
     * 
     * @see #attachPort(Port)
     */
    public Vessel() {
        super();
        setLayout(new BorderLayout());
        // The panel itself does not take focus. Clicks pass focus to the cargo through
        // PortUtilities.requestCargoFocus.
        setFocusable(false);

        cargos = new ArrayList();
        titleBarMouseListener = new TitleBarMouseListener();
        titleBarButtonListener = new TitleBarButtonListener();
        tabMouseListener = new TabMouseListener();

        // A zero minimum size lets a parent layout shrink the vessel completely.
        setMinimumSize(new Dimension(0, 0));
    }

    /* ************************************************************************
     * METHODS
     * ************************************************************************/

    // javadoc inherited
    public void addNotify() {
        super.addNotify();

        // Listeners are attached only while the vessel is displayable. removeNotify detaches the
        // same set, and the two lists must be kept in step or listeners leak or fire twice.
        titleBar.addMouseListener(titleBarMouseListener);
        titleBar.getFirstButton().addActionListener(titleBarButtonListener);
        titleBar.getSecondButton().addActionListener(titleBarButtonListener);
        titleBar.getThirdButton().addActionListener(titleBarButtonListener);
        tabbedPane.addMouseListener(tabMouseListener);
        // There is no port until attachPort is called, so drag listeners are only wired when one
        // exists.
        if (port != null) {
            titleBar.removeMouseListener(port.getDragListener());
            titleBar.removeMouseMotionListener(port.getDragListener());
            tabbedPane.removeMouseListener(port.getDragListener());
            tabbedPane.removeMouseMotionListener(port.getDragListener());
            titleBar.addMouseListener(port.getDragListener());
            titleBar.addMouseMotionListener(port.getDragListener());
            tabbedPane.addMouseListener(port.getDragListener());
            tabbedPane.addMouseMotionListener(port.getDragListener());
        }

        refreshTitleBar();
    }

    // javadoc inherited
    public void removeNotify() {
        super.removeNotify();

        titleBar.removeMouseListener(titleBarMouseListener);
        titleBar.getFirstButton().removeActionListener(titleBarButtonListener);
        titleBar.getSecondButton().removeActionListener(titleBarButtonListener);
        titleBar.getThirdButton().removeActionListener(titleBarButtonListener);
        tabbedPane.removeMouseListener(tabMouseListener);
        if (port != null) {
            titleBar.removeMouseListener(port.getDragListener());
            titleBar.removeMouseMotionListener(port.getDragListener());
            tabbedPane.removeMouseListener(port.getDragListener());
            tabbedPane.removeMouseMotionListener(port.getDragListener());
        }
    }

    /**
     * Adds a Cargo instance to the Vessel.
     * 
     * @param cargo The Cargo instance to add.
     * @param constraint An optional Constraint instance that controls where the Cargo 
     * placed.
     * 
     * @see CenterConstraint
     * @see TabConstraint
     */
    public void addCargo(Cargo cargo, Constraint constraint) {
        // Adding a second cargo switches the vessel from the single view to the tabbed view. Later
        // additions only insert a tab.
        if (cargos.size() >= 1) {
            if (cargos.size() == 1) {
                // transition from one item to multiple items ...
                // switch from the single display view to the tabbed view.

                // remember if the single Cargo was showing
                Cargo singleCargo = (Cargo) cargos.get(0);
                // If the single cargo was cloaked (its component hidden), it gets no tab here. The
                // tabbed view then holds only visible cargo, while the cargos list still holds
                // every cargo.
                boolean singleCargoHidden = !singleCargo.getComponent().isVisible();
                // remove the current contents
                removeAll();
                // add the tabbed view
                add(tabbedPane, BorderLayout.CENTER);
                // add the first tab to the tabbed view
                if (!singleCargoHidden) {
                    tabbedPane.addTab(singleCargo.getTitle(), singleCargo.getComponent());
                }
            }

            // insert the new cargo at the specified position;
            // a tab index of -1 means to append the cargo at the end.
            int tabIndex = -1;
            if (constraint instanceof TabConstraint) {
                tabIndex = ((TabConstraint) constraint).index;
                // An index at or past the current tab count becomes -1, so the cargo is appended
                // rather than passed to insertTab with an out-of-range index.
                if (tabIndex >= tabbedPane.getTabCount()) {
                    tabIndex = -1;
                }
            }
            // insertCargo also adds the cargo to the cargos list. That is why this branch has no
            // cargos.add of its own, unlike the single-cargo branch below.
            insertCargo(cargo, tabIndex, true);
        } else { // cargos.size() < 1
            // this is the first item ...
            // add the cargo (in this case, a view) to the single center view
            titleBar.setTitle(cargo.getTitle());
            titleBar.getFirstButton().setVisible(cargo.isClosable());
            if ((cargo instanceof DefaultCargo) && (((DefaultCargo) cargo).getHelpEditInfo() != null)) {
                titleBar.setToolTipText(((DefaultCargo) cargo).getHelpEditInfo().getToolTipText());
            }

            String position = BorderLayout.CENTER;
            // Only a CenterConstraint changes the region. Any other constraint, or null, uses
            // CENTER.
            if (constraint instanceof CenterConstraint) {
                position = ((CenterConstraint) constraint).position;
            }

            add(cargo.getComponent(), position);
            cargos.add(cargo);
        }

        refreshTitleBar();

        // hide the cargo if it is cloaked
        if (cargo.isCloaked()) {
            hideCargo(cargo);
        }

        // register this vessel as a listener on the cargo
        cargo.addPropertyChangeListener(this);
    }

    /**
     * 
     * @param g The Graphics instance to paint.
     */
    public void paint(Graphics g) {
        super.paint(g);

        // paint the "no views" string if no views are visible
        boolean showMessage = false;
        // The message is shown when nothing is visible: either the only cargo is hidden, or the
        // tabbed view has no tabs. An empty vessel shows nothing.
        if (cargos.size() == 1) {
            Cargo singleCargo = (Cargo) cargos.get(0);
            showMessage = !singleCargo.getComponent().isVisible();
        } else if (cargos.size() > 1) {
            showMessage = (tabbedPane.getTabCount() == 0);
        }
        if (showMessage) {
            // The message comes from the port, so painting this message needs an attached port.
            String message = port.getNoViewsMessage();
            FontMetrics fontMetrics = g.getFontMetrics();
            g.setColor(Color.BLACK);
            // This centres the text. For example, with width 200, text width 80, height 100 and
            // font height 20, the text is drawn with x = 60 and baseline y = 60.
            g.drawString(message, (getWidth() - fontMetrics.stringWidth(message)) / 2,
                    (getHeight() + fontMetrics.getHeight()) / 2);
        }
    }

    /**
     * Attaches the specified {@link Port} to this {@link Vessel} and takes its
     * title bar and tabbed pane from it.
     * 
     * @param port The Port to attach to this Vessel instance.
     */
    public void attachPort(Port port) {
        this.port = port;
        // attachPort must run before addNotify or addCargo, since both use titleBar and
        // tabbedPane, which are null until this point.
        this.titleBar = this.port.createTitleBar();
        titleBar.setActive(false);
        tabbedPane = this.port.getTabbedPane();
        tabbedPane.setName("tbpVessel");
        // The title bar is added at NORTH once. removeCargo re-adds it after removeAll.
        add(titleBar, BorderLayout.NORTH);
    }

    /**
     * Returns the {@link Cargo} instance at the specified point in this {@link Vessel}.
     * 
     * @param point The point at which the {@link Cargo} instance is to be returned.
     * 
     * @return The {@link Cargo} instance at <code>point</code>, or null
     * if the point does not contain a {@link Cargo} instance.
     */
    public Cargo cargoAt(Point point) {
        Cargo result = null;

        if (cargos.size() == 1) {
            result = (Cargo) cargos.get(0);
        } else if (cargos.size() > 1) {
            int tabIndex = tabIndexAt(point);
            // A point that is not over any tab header falls back to the selected tab's cargo.
            result = findCargo((tabIndex < 0) ? tabbedPane.getSelectedComponent() : tabbedPane.getComponentAt(tabIndex));
        }

        return result;
    }

    /**
     * Returns a newly created {@link Constraint} instance equivalent to the 
     * specified {@link Cargo} instance
     * 
     * @param cargo The Cargo instance for which a Constraint instance is needed.
     * 
     * @return A newly created Constraint instance equivalent to <code>cargo</code>.
     */
    public Constraint getConstraintFor(Cargo cargo) {
        Constraint result = null;

        // One cargo maps to a CenterConstraint. With several cargos, a cloaked cargo has no tab
        // and gets null, as does an empty vessel.
        if (cargos.size() == 1) {
            result = new CenterConstraint();
        } else if (cargos.size() > 1) {
            for (int index = 0; index < tabbedPane.getTabCount(); ++index) {
                if (tabbedPane.getComponentAt(index) == cargo.getComponent()) {
                    result = new TabConstraint(index);
                    break;
                }
            }
        }

        return result;
    }

    /**
     * Returns the selected {@link Cargo} instance in this {@link Vessel}.
     * 
     * @return The selected {@link Cargo} instance in this {@link Vessel}.
     */
    public Cargo getSelectedCargo() {
        Cargo result = null;

        if (cargos.size() == 1) {
            result = (Cargo) cargos.get(0);
        } else if (cargos.size() > 1) {
            result = findCargo(tabbedPane.getSelectedComponent());
            if (result == null) {
                // If the selected component belongs to no cargo, for example when every cargo is
                // cloaked and no tab is selected, the first cargo in the list is returned instead
                // of null.
                result = (Cargo) cargos.get(0);
            }
        }

        return result;
    }

    /**
     * Selects the specified {@link Cargo} instance. No action takes place unless this
     * {@link Vessel} holds more than one {@link Cargo} instance.
     * 
     * @param cargo The Cargo instance to select.
     */
    public void selectCargo(Cargo cargo) {
        // With zero or one cargo there is no tabbed view to select in, so the call does nothing.
        if (cargos.size() > 1) {
            tabbedPane.setSelectedComponent(cargo.getComponent());
        }
    }

    // sets the active state of the title bar when a single cargo is shown
    public void setTitleBarActive(boolean active) {
        // The active state is only applied with exactly one cargo. Otherwise the title bar is not
        // used to show a cargo.
        if (cargos.size() == 1) {
            titleBar.setActive(active);
        }
    }

    /**
     * Returns a new instance of {@link Data} that represents this Vessel instance.
     * 
     * @return A new instance of {@link Data} that represents this Vessel instance.
     */
    @Override
    public DockableData createData() {
        return new Data(this);
    }

    /**
     * Refreshes the visual state of this {@link Vessel} instance's titlebar.
     */
    public void refreshTitleBar() {
        // The title bar is only updated in single-cargo mode. In tabbed mode the tabs carry the
        // titles.
        if (!hasMultipleCargos()) {
            Cargo selectedCargo = getSelectedCargo();
            // The bar is hidden when there is no cargo or when the sole cargo is not decorated.
            titleBar.setVisible(selectedCargo != null && selectedCargo.isDecorated());
            if (selectedCargo != null) {
                titleBar.updateButtons(selectedCargo, port.isCargoActive(selectedCargo), port
                        .isCargoFloating(selectedCargo));
            }
        }
    }

    /**
     * Removes a {@link Cargo} instance from this {@link Vessel}.
     * 
     * @param cargo The {@link Cargo} instance to remove from this {@link Vessel}.
     */
    public void removeCargo(Cargo cargo) {
        // The cargo is taken out of the tabs before it is removed from the list, so the remaining
        // tab count reflects only the cargos that are left.
        if (cargos.size() > 1) {
            // remove the cargo from the tabbed view
            tabbedPane.remove(cargo.getComponent());
            cargos.remove(cargo);
            if (cargos.size() == 1) {
                // transition from more than one item to one item;
                // check if the view was showing before the remove
                boolean showingCargo = (tabbedPane.getTabCount() >= 1);

                // remove the tabs and the individual views
                removeAll();

                // add the titlebar
                add(titleBar, BorderLayout.NORTH);

                // add the remaining view
                Cargo firstCargo = (Cargo) cargos.get(0);
                titleBar.setTitle(firstCargo.getTitle());
                titleBar.getFirstButton().setVisible(firstCargo.isClosable());
                add(firstCargo.getComponent(), BorderLayout.CENTER);

                // hide the view if it needs to be hidden
                if (!showingCargo) {
                    hideCargo(firstCargo);
                }
            }
        } else { // cargos.size() <= 1
            // this is the last item ...
            // remove the cargo from the single center view and update the cargos list
            remove(cargo.getComponent());
            cargos.remove(cargo);
            // When the last cargo goes, the title is cleared so the empty bar shows no stale name.
            titleBar.setTitle(""); //$NON-NLS-1$
        }

        refreshTitleBar();

        // unregister the vessel as a listener from the cargo
        cargo.removePropertyChangeListener(this);
    }

    /**
     * Hides the cargo.
     * 
     * @param cargo The Cargo to be hidden.
     */
    private void hideCargo(Cargo cargo) {
        // Only a cargo whose component is inside this vessel is hidden. Otherwise a component that
        // is not shown here would be removed from the tabs or made invisible.
        if (isAncestorOf(cargo.getComponent())) {
            if (cargos.size() == 1) {
                cargo.getComponent().setVisible(false);
                titleBar.setTitle(""); //$NON-NLS-1$
            } else if (cargos.size() > 1) {
                // In tabbed mode, hiding means removing the tab. The cargo stays in the cargos
                // list so showCargo can put it back in its original order.
                tabbedPane.remove(cargo.getComponent());
            }
        }
    }

    /**
     * Shows the cargo.
     * 
     * @param cargo The Cargo to be shown.
     */
    public void showCargo(Cargo cargo) {
        if (cargos.size() == 1) {
            cargo.getComponent().setVisible(true);
            titleBar.setTitle(cargo.getTitle());
        } else if (cargos.size() > 1) {
            if (!isAncestorOf(cargo.getComponent())) {
                // The insert position is the number of cargos before this one in list order that
                // currently have a tab. For example, with list [A, B, C, D], where B is cloaked
                // and C is being shown, A is counted and B is not, so C is inserted at tab 1.
                int tabIndex = 0;
                for (int i = 0; i < cargos.size(); ++i) {
                    Cargo someCargo = (Cargo) cargos.get(i);
                    if (someCargo == cargo) {
                        break;
                    } else if (tabbedPane.isAncestorOf(someCargo.getComponent())) {
                        ++tabIndex;
                    }
                }

                // If every earlier cargo is tabbed and none follow, the computed index equals the
                // tab count. In that case the cargo is appended instead.
                if (tabIndex < tabbedPane.getTabCount()) {
                    tabbedPane.insertTab(cargo.getTitle(), null, cargo.getComponent(), null, tabIndex);
                } else {
                    tabbedPane.addTab(cargo.getTitle(), cargo.getComponent());
                }
            }
        }
    }

    /**
     * Returns the cloaked state of this {@link Vessel}.
     * 
     * @return True if this {@link Vessel} is cloaked; false otherwise.
     */
    public boolean getCloaked() {
        return cloaked;
    }

    /**
     * Sets the cloaked state of this {@link Vessel}.
     * 
     * @param cloak The new cloaked state.
     */
    public void setCloaked(boolean cloak) {
        cloaked = cloak;
    }

    /**
     * Returns true if this {@link Vessel} contains the specified {@link Cargo} instance;
     * false otherwise.
     * 
     * @param cargo The {@link Cargo} instance for which this {@link Vessel} may contain.
     * 
     * @return True if this {@link Vessel} contains the specified {@link Cargo} instance;
     * false otherwise.
     */
    public boolean containsCargo(Cargo cargo) {
        return cargos.contains(cargo);
    }

    /**
     * Returns the index representing the tab over which the specified point lies.
     * <p>
     * If the point value does not represent a tab, -1 is returned. Otherwise, it
     * returns the index of the tab over which the point lies.
     * 
     * @param point The point at which the tab index is needed.
     * 
     * @return The index of the tab; -1 if the point is not a tab.
     */
    public int tabIndexAt(Point point) {
        // The tab header bounds are checked in order, and the first one containing the point wins.
        for (int i = 0; i < tabbedPane.getTabCount(); ++i) {
            if (tabbedPane.getBoundsAt(i).contains(point)) {
                return i;
            }
        }

        return -1;
    }
    
    /**
     * Returns a boolean value indicating whether this Vessel has more than one Cargo.
     * @return A boolean value indicating whether this Vessel has more than one Cargo.
     */
    public boolean hasMultipleCargos() {
        return (cargos.size() > 1);
    }

    /**
     * Adds the cargo as a tab; a negative index appends it, otherwise it is
     * inserted before the cargo currently shown at that tab index.
     * 
     * @param cargo The Cargo instance to insert.
     * @param tabIndex The tab index at which the cargo is inserted, or -1 to append.
     * @param select Whether the inserted cargo becomes the selected tab.
     */
    private void insertCargo(Cargo cargo, int tabIndex, boolean select) {
        if (tabIndex < 0) {
            cargos.add(cargo);
            tabbedPane.addTab(cargo.getTitle(), cargo.getComponent());
        } else {
            Cargo cargoAtIndex = findCargo(tabbedPane.getComponentAt(tabIndex));
            // The cargos list is kept in the same relative order as the tabs. The new cargo goes
            // into the list just before the cargo that currently owns the target tab. For example,
            // with tabs [A, B, C] and tabIndex 1, both the list and the tabs become [A, new, B,
            // C].
            cargos.add(cargos.indexOf(cargoAtIndex), cargo);
            tabbedPane.insertTab(cargo.getTitle(), null, cargo.getComponent(), null, tabIndex);
        }
        if (select) {
            tabbedPane.setSelectedComponent(cargo.getComponent());
        }
    }

    /**
     * Returns the Cargo instance in this {@link Vessel} for the specified component that
     * represents its view.
     * 
     * @param component The component for which the Cargo instance is needed.
     * 
     * @return The Cargo instance for the specified <code>component</code>.
     */
    public Cargo findCargo(Component component) {
        // find the cargo in the local collection
        for (int i = 0; i < cargos.size(); ++i) {
            Cargo cargo = (Cargo) cargos.get(i);
            if (cargo.getComponent() == component) {
                return cargo;
            }
        }

        // tab not found; return null
        return null;
    }

    /**
     * Float the Cargo at the speciifed point. If there is no Cargo instance at the
     * specified point, no action will be taken.
     * 
     * @param point The point at which a Cargo instance is to be floated.
     */
    public void floatCargoAt(Point point) {
        Cargo cargo = cargoAt(point);
        if (cargo != null) {
            port.detachCargo(this, cargo.getComponent(), true);
        }
    }

    /**
     * Returns the tabbed pane used by this {@link Vessel} instance.
     * 
     * @return The tabbed pane used by this {@link Vessel} instance.
     */
    public JTabbedPane getTabbedPane() {
        return tabbedPane;
    }
 
    /**
     * Display the appropriate popup menu based on the contents of the {@link Vessel}.
     * @param me The mouse event that triggered the popup.
     * 
     * @see #showPopupMenu(MouseEvent, boolean)
     */
    public void showPopup(MouseEvent me) {
        showPopupMenu(me, false);
    }
    
    /**
     * Display the appropriate popup menu based on the contents of the {@link Vessel}
     * and the specified settings.
     * @param me The mouse event that triggered the popup.
     * @param showEditActionIfApplicable A boolean value indicating whether only the edit
     * action should be displayed in the popup menu, provided help editing is enabled.
     */
    public void showPopupMenu(MouseEvent me, boolean showEditActionIfApplicable) {
        JPopupMenu popup = new JPopupMenu();
        // From the title bar, with help editing on, the popup offers only the edit item.
        if (showEditActionIfApplicable && Util.isHelpEditEnabled()) {
            // The title bar's point is taken into the tab pane's space, where it lies above every
            // tab, so the edit goes to the selected cargo the title bar shows.
            popup.add(new ExtJMenuItem(new EditAction(resourceBundle, "Edit_Title", SwingUtilities.convertPoint(me.getComponent(), me.getPoint(), tabbedPane)))); //$NON-NLS-1$
            popup.show(me.getComponent(), me.getX(), me.getY());
        } else {
            popup.add(new ExtJMenuItem(new CloseAction(me.getPoint())));
            popup.add(new ExtJMenuItem(new MaximizeAction(me.getPoint())));
            // "Float" command omitted
            if (Util.isHelpEditEnabled()) {
                popup.addSeparator();
                popup.add(new ExtJMenuItem(new EditAction(resourceBundle, "Edit_Tab", me.getPoint()))); //$NON-NLS-1$
            }
            popup.show(me.getComponent(), me.getX(), me.getY());
        }
    }

    public void propertyChange(PropertyChangeEvent evt) {
        // The cargos only send these property names. "decorated" is rejected outright rather than
        // handled.
        if (evt.getPropertyName().equals("name")) { //$NON-NLS-1$
            if (cargos.size() == 1) {
                titleBar.setTitle((String) evt.getNewValue());
            } else {
                // In tabbed mode, the tab holding the cargo's component is retitled. A cloaked
                // cargo has no tab and gets its title when it is shown again.
                int tabIndex = tabbedPane.indexOfComponent(((Cargo) evt.getSource()).getComponent());
                if (tabIndex >= 0) {
                    tabbedPane.setTitleAt(tabIndex, (String) evt.getNewValue());
                }
            }
        } else if (evt.getPropertyName().equals("close")) { //$NON-NLS-1$
            if (cargos.size() == 1) {
                Cargo cargo = (Cargo) evt.getSource();
                titleBar.getFirstButton().setVisible(cargo.isClosable());
            }
        } else if (evt.getPropertyName().equals("float")) { //$NON-NLS-1$
            if (cargos.size() == 1) {
                Cargo cargo = (Cargo) evt.getSource();
                titleBar.getFirstButton().setVisible(cargo.isFloatable());
            }
        } else if (evt.getPropertyName().equals("cloak")) { //$NON-NLS-1$
            Cargo cargo = (Cargo) evt.getSource();
            // The new value is expected to be a Boolean. Cloaking hides the cargo and uncloaking
            // shows it again in its list order.
            boolean cloak = ((Boolean) evt.getNewValue()).booleanValue();
            if (cloak) {
                hideCargo(cargo);
            } else {
                showCargo(cargo);
            }
        } else if (evt.getPropertyName().equals("decorated")) { //$NON-NLS-1$
            // Changing decoration while the cargo is docked is not supported, and this event
            // always throws.
            throw new UnsupportedOperationException();
        }
    }

    public static boolean getCloaked(Vessel vessel) {
        return vessel.cloaked;
    }

    /**
     * The live list is returned, not a copy. Data reads it directly while building a snapshot.
     */
    public static ArrayList getCargos(Vessel vessel) {
        return vessel.cargos;
    }

    /**
     * This returns the vessel's own TabbedPane type, unlike getTabbedPane(), which returns
     * JTabbedPane.
     */
    public static TabbedPane getTabbedPane(Vessel vessel) {
        return vessel.tabbedPane;
    }

    /**
     * This returns the value just assigned, so a call can be used as an expression.
     */
    public static boolean setCloaked(Vessel vessel, boolean cloaked) {
        return vessel.cloaked = cloaked;
    }
}
