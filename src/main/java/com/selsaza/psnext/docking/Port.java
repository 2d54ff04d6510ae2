package com.selsaza.psnext.docking;

import com.selsaza.psnext.framework.Sandbox;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.KeyboardFocusManager;
import java.awt.Point;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.EventListener;
import java.util.Iterator;
import java.util.List;

import javax.swing.ImageIcon;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.EventListenerList;

public class Port
    extends PanelPier
{
    //==========================================================================
    // members
    //--------------------------------------------------------------------------
    public static final long serialVersionUID = 1;
    private FloatingWindowList floatingWindows;     // our floating windows
    private FocusOwnerListener focusOwnerListener;  // keyboard focus owner prop change listener
    private CargoSerializer cargoSerializer;        // cargo saver/restorer
    private ArrayList cargos = new ArrayList();     // our cargos
    private DragListener dragListener = new DragListener(this);
    private Maximizer maximizer;                    // our maximized cargo wrapper
    private Cargo activeCargo;                      // the currently active cargo
    private Cargo focusedCargo;                     // the cargo that last had keyboard focus
    private EventListenerList listenerList;         // our cargo listeners

//==========================================================================
    // allows our "activeCargo" field to be updated when any component
    // anywhere within the port (or floating windows) gains the focus
    //--------------------------------------------------------------------------
    class FocusOwnerListener implements PropertyChangeListener
    {
        public FocusOwnerListener()
        {
        }

        @Override
        public void  propertyChange(PropertyChangeEvent event)
        {
            Cargo cargo = null;
            // The new focus owner can be null when focus leaves the application. The code passes
            // it on to findPort and getAncestorOfClass as it is.
            Component focusOwner = (Component) event.getNewValue();

            // only set 'active' cargo if the focus owner is within this port
            if (PortUtilities.findPort(focusOwner) == Port.this)
            {
                Vessel vessel =
                    (Vessel) SwingUtilities.getAncestorOfClass(Vessel.class, focusOwner);

                if (vessel != null)
                    cargo = vessel.getSelectedCargo();
            }
            // This branch runs only when the cargo that owns focus changes. Moving focus between
            // components of the same cargo fires nothing.
            if (cargo != activeCargo)
            {
                // The old cargo is deactivated before the new one is activated. If a listener
                // vetoes the deactivation, the method returns early, so activeCargo and
                // focusedCargo stay unchanged and no activation event fires.
                if (activeCargo != null)
                {
                    // fire a deactivating event (5) - if none of the listeners
                    // veto it then proceed with deactivating the active cargo.
                    CargoEvent deactivating =
                        Port.this.fireCargoEvent(5, activeCargo);

                    // check if a listener vetoed the deactivation
                    if (deactivating == null || !deactivating.isVetoed())
                    {
                        Vessel vessel =
                            (Vessel) SwingUtilities.getAncestorOfClass(Vessel.class, activeCargo.getComponent());

                        if (vessel != null)
                            vessel.setTitleBarActive(false);

                        // fire a deactivated event (6)
                        Port.this.fireCargoEvent(6, activeCargo);

                    }
                    else return;
                }
                // When focus leaves this port, cargo is null, so the active cargo is cleared.
                // focusedCargo is only overwritten with a non-null cargo, so it keeps the last
                // cargo that had focus.
                activeCargo = cargo;
                if (cargo != null)
                    focusedCargo = cargo;

                if (activeCargo != null)
                {
                    Vessel vessel =
                        (Vessel) SwingUtilities.getAncestorOfClass(Vessel.class, activeCargo.getComponent());

                    if (vessel != null)
                        vessel.setTitleBarActive(true);

                    // OK let everyone else know about the newly active cargo (4).
                    Port.this.fireCargoEvent(4, activeCargo);
                }
            }
        }
    }

//==========================================================================
    // inner class for managing all the port's floating windows
    //--------------------------------------------------------------------------
    static class FloatingWindowList
    {
        public ArrayList windows = new ArrayList();
        public WindowListener windowListener = new MyWindowListener();

        public FloatingWindowList()
        {
        }

        public void add(FloatingWindow window)
        {
            windows.add(window);
            window.addWindowListener(windowListener);
        }
        public void remove(FloatingWindow window)
        {
            windows.remove(window);
            window.removeWindowListener(windowListener);
        }

        public Iterator iterator()
        {
            return windows.iterator();
        }

        public void showAll()
        {
            // show them in the reverse order to which they are stored in our
            // 'windows' array so that the most recently activated window
            // ends up being the 'active' window
            for (int count = windows.size() - 1; count >= 0; count--)
            {
                FloatingWindow window =
                    ((FloatingWindow) windows.get(count));

                window.setVisible(true);
            }
        }
        public void disposeAll()
        {
            // Iterating backwards lets a dispose listener remove entries from the list without
            // skipping any.
            for (int count = windows.size() - 1; count >= 0; count--)
            {
                FloatingWindow window =
                    ((FloatingWindow) windows.get(count));

                window.dispose();
            }
        }
        // allows us to keep our 'windows' list ordered so that the most recently
        // activated window is at the top of the list
        class MyWindowListener extends WindowAdapter
        {
            public MyWindowListener()
            {
            }

            @Override
            public void windowActivated(WindowEvent event)
            {
                // Moving an activated window to index 0 keeps the list ordered from most to least
                // recently activated. showAll depends on this order.
                windows.remove(event.getWindow());
                windows.add(0, event.getWindow());
            }
        }
    }
//==========================================================================
    public static class Data
        extends PanelPier.Data
    {
        public static final long serialVersionUID = 1;
        public  Maximizer.Data maximizerData;
        public List<FloatingWindow.Data> floatingWindowData;
        public Object selectedCargoData;    // the id of the selected cargo

        public Data()
        {
            floatingWindowData = new ArrayList<FloatingWindow.Data>();
        }
        public Data(Port port)
        {
            super(port);
            maximizerData = (port.getMaximizer() != null)
                ? (Maximizer.Data) port.getMaximizer().createData()
                :  null;

            floatingWindowData = new ArrayList<FloatingWindow.Data>();
            Iterator windows = port.getFloatingWindowIterator();
            while (windows.hasNext())
            {
                FloatingWindow window = (FloatingWindow) windows.next();
                FloatingWindow.Data wdata = (FloatingWindow.Data) window.createData();
                floatingWindowData.add(wdata);
            }
            // Only the active cargo's id is saved. If no cargo is active, the field stays null and
            // no focus is restored on load.
            if (port.getActiveCargo() != null)
                selectedCargoData =
                    port.getActiveCargo().getId();
        }
        @Override
        public void writeExternal(ObjectOutput output) throws IOException
        {
            // writeExternal always writes version 0, and readExternal reads this int and ignores
            // it. The two methods must keep the same field order: version, pier data, maximizer,
            // window count, each window, selected cargo id.
            output.writeInt(0); // version

            super.writeExternal(output);
            output.writeObject(maximizerData);
            final int dataCount = floatingWindowData.size();
            output.writeInt(dataCount);
            for (int index = 0; index < dataCount; index++)
            {
                FloatingWindow.Data data =
                    floatingWindowData.get(index);
                output.writeObject(data);
            }
            output.writeObject(selectedCargoData);
        }
        @Override
        public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException
        {
            // The version is read only to move past it. The rest is read in the exact order
            // writeExternal wrote it.
            input.readInt(); // version

            super.readExternal(input);
            maximizerData = (Maximizer.Data) input.readObject();
            final int dataCount = input.readInt();
            // Windows are appended to the list built by the no-arg constructor, so calling
            // readExternal twice on one instance would duplicate them.
            for (int index  = 0; index < dataCount; index++)
            {
                FloatingWindow.Data data =
                    (FloatingWindow.Data) input.readObject();
                floatingWindowData.add(data);
            }
            selectedCargoData = input.readObject();
        }
        @Override
        public void readFrom(Port port, ObjectInput input) throws IOException, ClassNotFoundException
        {
            // Stored data carries a leading version int. Sections added later are read only when
            // the version is high enough: 1 adds the selected cargo id, 2 adds the floating
            // windows. Version 0 data yields only the pier and maximizer parts.
            final int version = input.readInt();

            super.readFrom(port, input);
            maximizerData = (Maximizer.Data)
                PortUtilities.readSerializer(port, input);

            if (version >= 2)
            {
                // read our floating windows
                final int dataCount = input.readInt();
                for (int index = 0; index < dataCount; index++)
                {
                    FloatingWindow.Data wdata = (FloatingWindow.Data)
                        PortUtilities.readSerializer(port, input);

                    floatingWindowData.add(wdata);
                }
            }
            if (version >= 1)
                selectedCargoData = input.readObject();
        }
        /**
         * Floating windows whose data fails the sandbox check are dropped from the list in place.
         * Failures in the maximizer data or the pier data are not acted on, and the method always
         * returns true.
         */
        @Override
        public boolean checkSandbox(Sandbox sandbox)
        {
            super.checkSandbox(sandbox);

            if (maximizerData != null)
                maximizerData.checkSandbox(sandbox);

            Iterator windowDataIterator = floatingWindowData.iterator();
            while (windowDataIterator.hasNext())
            {
                FloatingWindow.Data wdata =
                    (FloatingWindow.Data) windowDataIterator.next();

                // Removing through the iterator avoids a ConcurrentModificationException while the
                // list is being walked.
                if (!wdata.checkSandbox(sandbox))
                    windowDataIterator.remove();
            }
            return true;
        }
        @Override
        public boolean referencesItem(Object key)
        {
            if (super.referencesItem(key))
                return true;

            if (maximizerData != null && maximizerData.referencesItem(key))
                return true;

            for (FloatingWindow.Data data : floatingWindowData)
            {
                if (data.referencesItem(key)) return true;
            }
            return false;
        }
        @Override
        public DockableData.Creator create(Port port) throws Exception
        {
            // The pier's first restored component is moved into the port at index 0. Any maximizer
            // is then rebuilt on top of that child.
            PanelPier panel = (PanelPier)super.create(port);
            if (panel.getFirstComponent() != null)
                port.add( panel.getFirstComponent(), 0);

            port.setMaximizer( (maximizerData != null)
                               ? (Maximizer) maximizerData.create(port)
                               : null);

            // A restored maximizer without a child in the port is treated as corrupt data, and the
            // exception makes loadData undo the partial load.
            if (port.getMaximizer() != null)
            {
                // a maximizer requires a child component in the port
                if (port.getFirstComponent() == null)
                    throw new Exception("Bad port child");

                if (port.getFirstComponent() instanceof Vessel)
                {
                    Vessel vessel = (Vessel) port.getFirstComponent();
                        vessel.refreshTitleBar();
                }
            }


            // restore the floating windows
            for (final FloatingWindow.Data wdata : floatingWindowData)
            {
                // Window data that creates null is skipped, so only windows that were built are
                // tracked.
                FloatingWindow window = (FloatingWindow)
                    wdata.create(port);
                    if (window != null)
                        getFloatingWindows(port).add(window);
            }
            // finally, request the focus for the selected cargo
            if (selectedCargoData != null)
                PortUtilities.requestCargoFocus(port.findCargo(selectedCargoData));
            return port;
        }
    }

//==========================================================================

    public Port()
    {
        cargoSerializer = new DemoCargoSerializer();
        focusOwnerListener = new FocusOwnerListener();
        listenerList = new EventListenerList();
        floatingWindows = new FloatingWindowList();
        maximizer = null;
    }

    @Override
    public void addNotify()
    {
        super.addNotify();

        KeyboardFocusManager activeManager =
            KeyboardFocusManager.getCurrentKeyboardFocusManager();

        // The listener is added to the global focus manager only while this port is displayable,
        // and removeNotify takes it off again. Both sides must stay paired, or a removed port
        // would keep getting focus events.
        activeManager.addPropertyChangeListener("focusOwner", focusOwnerListener);
    }

    @Override
    public void removeNotify()
    {
        super.removeNotify();

        KeyboardFocusManager activeManager =
            KeyboardFocusManager.getCurrentKeyboardFocusManager();

        activeManager.removePropertyChangeListener("focusOwner", focusOwnerListener);
    }

    public ArrayList getCargos()
    {
        return cargos;
    }

    public Cargo[] getCargoArray()
    {
        return (Cargo[]) cargos.toArray(new Cargo[cargos.size()]);
    }
    public void setCargoSerializer(CargoSerializer value)
    {
        cargoSerializer = value;
    }

    public Cargo getActiveCargo()
    {
        // make sure that the active cargo pointed to is still in this port
        if (activeCargo != null)
        {
            Port port =
                PortUtilities.findPort(activeCargo.getComponent());
            if (port != this)
                activeCargo = null;
        }
        return activeCargo;
    }

    public Cargo getFocusedCargo()
    {
        if (focusedCargo != null)
        {
            // make sure the focused cargo is still valid and
            // hasn't been removed from the port
            if (PortUtilities.findPort(focusedCargo.getComponent()) != this)
                focusedCargo = null;
        }
        return focusedCargo;
    }

    public Component getFocusedComponent()
    {
        Cargo focusedCargo = getFocusedCargo();
        return (focusedCargo != null )
            ? focusedCargo.getComponent()
            : null;
    }

    public Iterator getFloatingWindowIterator()
    {
        return floatingWindows.iterator();
    }

    // recursive search for the vessel that has the specified
    // cargo as a child the vessel.
    private Vessel findVessel(Component component, Cargo cargo)
    {
        // A vessel that does not contain the cargo is not searched further, so a vessel nested
        // inside another vessel would be missed.
        if (component instanceof Vessel)
        {
            Vessel vessel = (Vessel) component;
            if (vessel.containsCargo(cargo))
                return vessel;
        }
        else if (component instanceof Container)
        {
            Container container = (Container) component;
            for (int index = 0; index < container.getComponentCount(); index++)
            {
                Vessel vessel = findVessel(container.getComponent(index), cargo);
                if (vessel != null)
                    return vessel;
            }
        }
        return null;
    }

    /**
     * Returns the vessel that the specified cargo resides within
     * or null if the cargo is not in the port.
     */
    public Vessel getVessel(Cargo cargo)
    {
        // Direct ancestor lookup is tried first. The recursive search over the whole component
        // tree is the fallback for cargos whose component is not currently parented inside their
        // vessel.
        Vessel vessel = PortUtilities.findVessel(cargo.getComponent());
        return (vessel != null)
            ? vessel
            : findVessel((Component) this, cargo);
    }

    public void showCargo(Cargo cargo)
    {
        Vessel vessel = PortUtilities.findVessel(cargo.getComponent());
        if (vessel != null)
            vessel.selectCargo(cargo);
    }

    /**
     * Lays the docked cargos out again; with a component, then shows the cargo holding it.
     */
    public void arrangeComponents(Component component)
    {
        invalidate();
        validate();
        if (component != null)
        {
            Cargo cargo = findCargoByComponent(component);
            if (cargo != null)
                showCargo(cargo);
        }
        repaint();
    }

    public boolean closeAll()
    {
        // close all but let's keep track of the return values
        // so that we can return false if any of the cargos
        // didn't close.
        boolean ok = true;
        // Cargos are closed from the end because each successful close removes its cargo from the
        // list, which would shift later indexes.
        for (int count = cargos.size() - 1; count >= 0 ; count--)
        {
            if (!closeCargo((Cargo) cargos.get(count)))
                ok = false;
        }

        // if we closed all then we can just remove all the
        // components in the port
        if (ok)
            removeAll();

        return ok;
    }

    private void addCargo(PanelPier pier, Cargo cargo)
    {
        Vessel vessel = new Vessel(this);
            vessel.addCargo(cargo, null);

        pier = (pier != null) ? pier : (PanelPier) this;
        pier.add(vessel, 0);

        cargos.add(cargo);
        fireCargoEvent(1, cargo); // added
        pier.validate();
    }

    public boolean detachCargo(Vessel vessel, Component content, boolean notify)
    {
        Component result = null;
        Pier pier = PortUtilities.findPier(vessel);
        Cargo cargo = vessel.findCargo(content);

        // Nothing happens, and false is returned, unless both the pier and the cargo are found.
        // When notify is false no events fire, so the removal cannot be vetoed.
        if (pier != null && cargo != null)
        {
            // first notify our cargo listeners if required
            if (notify)
            {
                CargoEvent event =
                    fireCargoEvent(2, cargo); // removing

                if (event != null && event.isVetoed())
                    return false;
            }

            // remove the cargo and the necessary component hierarchy
            if (vessel.hasMultipleCargos())
            {
                // this is the easy way out - just remove the cargo
                vessel.removeCargo(cargo);
                result = vessel;
            }
            else if (pier instanceof SplitPier)
            {
                // the vessel is already in a split pane. Remove the split pane
                // and put the vessel's sibling in the position previously
                // occupied by the split pane.
                Component sibling = ((SplitPier)pier).getSibling(vessel);
                Pier grandParent =
                    PortUtilities.findPier((Component) pier);
                if (grandParent != null)
                {
                    Constraint constraint =
                        grandParent.createConstraint((Component) pier);

                    grandParent.remove((Component)pier);
                    grandParent.addComponent(sibling, constraint);
                    result = (Component) grandParent;
                }
            }
            else
            {
                // the vessel's parent is a pier so we have to remove the vessel itself
                FloatingWindow window = (FloatingWindow)
                    SwingUtilities.getAncestorOfClass(FloatingWindow.class, vessel);

                pier.remove(vessel);
                // if the cargo was removed from a floating window that is no
                // longer valid then we stop tracking the window
                if (window != null && !window.isValid())
                    floatingWindows.remove(window);

                result = (Component) pier;
            }
            // update our cargo information
            cargos.remove(cargo);
            if (notify)
                fireCargoEvent(3, cargo); // removed

            if (result != null)
            {
                result.validate();
                result.repaint();
            }
            return true;
        }
        return false;
    }

    private void replaceCargo(Cargo oldCargo, Cargo newCargo)
    {
        // replaces the old cargo with the new one in the same vessel
        if (oldCargo != null)
        {
            Vessel vessel = getVessel(oldCargo);
            if (vessel != null)
            {
                CargoEvent event =
                    fireCargoEvent(2, oldCargo); // removing
                // A veto on the removing event leaves both cargos as they were, and the new cargo
                // is not added. A null old cargo, or one with no vessel, also makes the method do
                // nothing.
                if (event == null || !event.isVetoed())
                {
                    // The constraint is captured before removal so the new cargo takes exactly the
                    // old cargo's slot.
                    Constraint constraint = vessel.getConstraintFor(oldCargo);
                    vessel.removeCargo(oldCargo);
                    // add the new cargo in its place
                    vessel.addCargo(newCargo, constraint);
                    // remove the old cargo instance
                    cargos.remove(oldCargo);
                    fireCargoEvent(3, oldCargo); // removed
                    // add the new cargo instance
                    cargos.add(newCargo);
                    fireCargoEvent(1, newCargo); // added

                    vessel.validate();
                    vessel.repaint();
                }
            }
        }
    }
    private void dockToPier(Pier pier,
                            Cargo pierCargo,
                            Cargo newCargo,
                            DockingControl control,
                            boolean notify)
    {
        Component docked = null;
        // For an outer dock the whole current content of the pier is split with the new vessel.
        // Otherwise only the target cargo's vessel is split, and the pier becomes that vessel's
        // own parent pier.
        if (control.isOuter())
        {
            // placing our cargo somewhere on the border of the
            // dock port so we have to get that components
            docked = ((PanelPier)pier).getFirstComponent();
        }
        else if (pierCargo != null)
        {
            // placing our cargo next to the vessel of the
            // specified cargo
            docked = getVessel(pierCargo);
            if (docked != null)
            {
                pier = PortUtilities.findPier(docked);
            }
        }
        if (pier != null)
        {
            Constraint constraint = null;
            if (docked != null)
            {
                // The constraint must be taken before the docked component is removed, because
                // afterwards the pier can no longer place it. The split is then added where the
                // docked component was.
                constraint = pier.createConstraint(docked);
                pier.remove(docked);
            }
            // create a vessel for the new cargo and add our cargo to it
            Vessel vessel = new Vessel(this);
                vessel.addCargo(newCargo, null);

            // if a docked component exists then we create a split pier
            // for the two components
            if (docked != null)
            {
                SplitPier split = createSplitPier();
                    split.layoutComponents(docked, vessel, control);

                pier.addComponent(split, constraint);
            }
            else
            {
                // This path runs when there is no component to split with. It uses a fresh cell
                // constraint and the new vessel fills the pier.
                pier.addComponent(vessel, new PanelPier.CellConstraint());
            }
            cargos.add(newCargo);
            if (notify)
                fireCargoEvent(1, newCargo); // added

            ((Component)pier).validate();
            ((Component)pier).repaint();
        }
    }
    //dock to existing vessel
    private void dockToVessel(Cargo siblingOfNew,
                              Cargo newCargo,
                              DockingControl control,
                              boolean notify)
    {
        // Docking next to a cargo that is null or not in a vessel silently does nothing, and the
        // new cargo is not added to the cargos list.
        if (siblingOfNew != null)
        {
            Vessel vessel = getVessel(siblingOfNew);
            if (vessel != null)
            {
                vessel.addCargo(newCargo, control.getConstraint());
                cargos.add(newCargo);
                if (notify)
                    fireCargoEvent(1, newCargo); // added

                vessel.validate();
                vessel.repaint();
            }
        }
    }
    public boolean isMaximized()
    {
        return (maximizer != null);
    }

    public void maximize(Cargo cargo)
    {
        if (cargo != null && maximizer == null)
        {
            // create a maximizer instance to wrap our cargo
            maximizer = new Maximizer(this);
            // If the maximizer refuses the cargo, it is discarded, so isMaximized stays false.
            if (maximizer.maximize(cargo))
                fireCargoEvent(7, cargo); // maximized
            else
                maximizer = null;
        }
    }

    public void restore()
    {
        if (maximizer != null)
        {
            Cargo cargo = maximizer.restore();

            // get rid of the maximizer so we know there's no longer a maximized cargo
            maximizer = null;

            // Restore clears the maximizer before firing the event, so listeners already see
            // isMaximized() as false. findVessel must not return null here, or refreshTitleBar
            // throws.
            if (cargo != null)
            {
                Vessel vessel = PortUtilities.findVessel(cargo.getComponent());

                // refresh the vessel's title bar
                vessel.refreshTitleBar();

                fireCargoEvent(8, cargo); // restored
            }
        }
    }

    public void toggleCargo(Cargo cargo)
    {
        FloatingWindow floatingWindow =
            (FloatingWindow)SwingUtilities.getAncestorOfClass(
                 FloatingWindow.class, cargo.getComponent());

        if (floatingWindow != null)
        {
            // Floating windows maximize within their own frame and never use the port's maximizer.
            if (floatingWindow.isMaximized())
                floatingWindow.restoreBounds();
            else
            {
                floatingWindow.saveBounds();
                floatingWindow.maximize();
            }
        }
        else
        {
            // restore the port if a cargo is maximized, otherwise maximize this one
            if (maximizer != null)
                restore();
            else
                maximize(cargo);

            // The port layout is rebuilt fully after maximize or restore, because the top-level
            // child changes.
            invalidate();
            validate();
            repaint();
        }
        PortUtilities.requestCargoFocus(cargo);
    }

    public void floatCargo(Cargo cargo)
    {
        // step one - find the vessel that contains the cargo
        Vessel vessel = PortUtilities.findVessel(cargo.getComponent());
        if (vessel != null)
        {
            FloatingWindow window = (FloatingWindow)
                SwingUtilities.getAncestorOfClass(FloatingWindow.class, vessel);

            // A cargo that is already floating is docked back into the port with hint 3 and no
            // sibling. So "float" on a floating cargo returns it to the main layout.
            if (window != null)
            {
                // the cargo is already in a floating window
                closeCargo(cargo);
                dock((Cargo) null, cargo, new DockingControl(3, true));
            }
            else
            {
                // the new window takes the vessel's size and screen location
                Dimension size = vessel.getSize();
                Point location = vessel.getLocation();

                SwingUtilities.convertPointToScreen(location, vessel.getParent());

                // close the cargo and float it again..
                closeCargo(cargo);

                FloatingWindow floater = new FloatingWindow(this);
                    // The window is tracked before docking, so it is saved by Data and kept in
                    // activation order.
                    floatingWindows.add(floater);

                dock(floater.getPier(), (Cargo) null, cargo, new DockingControl(3, true), true);

                floater.setSize(size);
                floater.setLocation(location);

                floater.validate();
                floater.setVisible(true);
            }
        }
    }

    @Override
    public void paint(Graphics graphics)
    {
        super.paint(graphics);
        if (cargos.isEmpty())
        {
            String message =
                getEmptyMessage();

            FontMetrics fm = graphics.getFontMetrics();
            graphics.setColor(Color.BLACK);
            graphics.drawString(message,
                                (getWidth() - fm.stringWidth(message)) / 2,
                                (getHeight() + fm.getHeight()) / 2);
        }
    }

    public void dock(PanelPier pier,
                     Cargo pierCargo,
                     Cargo newCargo,
                     DockingControl control,
                     boolean notify)
    {
        // make sure a cargo was specified
        if (newCargo != null)
        {
            // if there are no cargos then there can be no docking
            // actions specified so we can just add the cargo to the
            // port
            if (cargos.isEmpty())
            {
                addCargo(pier, newCargo);
            }
            else
            {
                // any maximized cargo needs to be restored first
                restore();

                // now we can dock our cargo
                switch (control.getHint())
                {
                    case 1 :
                    case 2 :
                    case 3 :
                    case 4 :
                    // Hints 1 to 4 split a pier. This path casts the PanelPier to Pier.
                    dockToPier((Pier) pier, pierCargo, newCargo, control, notify);
                    break;

                    case 5 :
                        dockToVessel(pierCargo, newCargo, control, notify);
                        break;

                    // replace the old cargo with the new one
                    default :
                        replaceCargo(pierCargo, newCargo);
                        break;
                }
            }
        }
    }

    public void dock(Cargo pierCargo,
                     Cargo newCargo,
                     DockingControl control,
                     boolean notify)
    {
        dock(this, pierCargo, newCargo, control, notify);
    }

    public void dock(Cargo pierCargo,
                     Cargo newCargo,
                     DockingControl control)
    {
        dock(pierCargo, newCargo, control, true);
    }

    public void dock(Cargo pierCargo,
                     Cargo newCargo,
                     int hintCode)
    {
        dock(pierCargo, newCargo, new DockingControl(hintCode));
    }

    public boolean closeCargo(Cargo cargo)
    {
        // step one - restore any maximized cargo
        restore();

        // if the cargo is in the port then detach it from its vessel
        Vessel vessel = getVessel(cargo);
        return (vessel != null)
            ? detachCargo(vessel, cargo.getComponent(), true)
            : true;
    }

    /**
     * Returns the cargo whose ID value equals the key specified or null
     * if no such cargo is found in this port
     */
    public Cargo findCargo(Object key)
    {
        Cargo result = null;

        for (int count = 0; count < cargos.size(); count++)
        {
            Cargo cargo = (Cargo) cargos.get(count);
            // getId() must not return null for any cargo in the list. The search uses the cargo's
            // equals against the key.
            if (cargo.getId().equals(key))
            {
                result = cargo;
                break;
            }
        }
        return result;
    }

    /**
     * Returns the cargo whose associated component is the specified
     * component - or null if no such cargo is found in the port. This
     * method will NOT look for a cargo for which the specified component
     * is the cargo's focused component.
     */
    public Cargo findCargoByComponent(Component component)
    {
        Cargo result = null;

        for (int count = 0; count < cargos.size(); count++)
        {
            Cargo cargo = (Cargo) cargos.get(count);
            // Identity comparison is used, so only the cargo's own top-level component matches.
            if (cargo.getComponent() == component)
            {
                result = cargo;
                break;
            }
        }
        return result;
    }
    /**
     * Returns the cargo whose name equals the specified name
     */
    public Cargo findCargoByTitle(String title)
    {
        return findCargoByName(title);
    }

    public Cargo findCargoByName(String name)
    {
        Cargo result = null;

        for (int count = 0; count < cargos.size(); count++)
        {
            Cargo cargo = (Cargo) cargos.get(count);
            // Every cargo must have a non-null name, or this throws.
            if (cargo.getName().equals(name))
            {
                result = cargo;
                break;
            }
        }
        return result;
    }

    public void focusCargo(Cargo cargo)
    {
        Component component = cargo.getComponent();
        Vessel vessel  = (Vessel)
            SwingUtilities.getAncestorOfClass(Vessel.class, component);

        if (vessel != null)
        {
            vessel.selectCargo(cargo);
            // The component may hand focus to an inner child. Requesting focus triggers
            // FocusOwnerListener, which updates the active cargo.
            if (component instanceof PortUtilities.BestFocusableComponentProvider)
            {
                component =
                    ((PortUtilities.BestFocusableComponentProvider)component).getFocusComponent();
            }
            component.requestFocus();
        }
    }

    public boolean isCargoActive(Cargo cargo)
    {
        FloatingWindow parent = (FloatingWindow)
            SwingUtilities.getAncestorOfClass(FloatingWindow.class, cargo.getComponent());

        // For a floating cargo, "active" means its window is maximized. The port's maximizer is
        // not consulted in that case.
        if (parent != null)
            return parent.isMaximized();

        if (maximizer != null)
        {
            Component child = getFirstComponent();
            if (child instanceof Vessel)
                return (cargo == ((Vessel)child).getSelectedCargo());
        }
        return false;
    }

    public boolean isCargoFloating(Cargo cargo)
    {
        // the cargo is floating if it is hosted within some
        // ancestor floating window
        FloatingWindow parent = (FloatingWindow)
            SwingUtilities.getAncestorOfClass(FloatingWindow.class, cargo.getComponent());

        return (parent != null);
    }
    @Override
    public DockableData createData()
    {
        Data data = new Port.Data(this);
        return data;
    }
    public void loadData(Data data) throws Exception
    {
        if (data != null)
        {
            // close all cargos first
            closeAll();
            try
            {
                data.create(this);
            }
            catch (Exception exception)
            {
                // If the load fails, all components, windows, cargos and the maximizer are torn
                // down before rethrowing. The partial layout is not kept.
                removeAll();
                floatingWindows.disposeAll();
                floatingWindows.windows.clear();
                cargos.clear();
                maximizer = null;
                throw exception;
            }
            finally
            {
                // remove any cargos whose UnresolvedCargoPanels are still
                // present in the vessel.
                for (int index = cargos.size() - 1; index >= 0; index--)
                {
                    Cargo cargo = (Cargo) cargos.get(index);
                    Component component = cargo.getComponent();
                    if (component instanceof UnresolvedCargoPanel)
                    {
                        // restore the layout to keep things simple
                        restore();

                        Vessel vessel = PortUtilities.findVessel(component);
                        if (vessel != null)
                            detachCargo(vessel, component, false);
                    }
                }
                // show all floating windows on the EDT
                SwingUtilities.invokeLater(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            Port.getFloatingWindows(Port.this).showAll();
                        }
                    });

                // notify listeners on the layout change (9)
                fireCargoEvent(9, null);
                repaint();
            }
        }
    }

    public void addCargoEventListener(CargoEventListener listener)
    {
        listenerList.add(CargoEventListener.class, listener);
    }
    public void removeCargoEventListener(CargoEventListener listener)
    {
        listenerList.remove(CargoEventListener.class, listener);
    }
    public CargoEvent fireCargoEvent(int eventType, Cargo cargo)
    {
        CargoEvent cargoEvent = null;
        EventListener list[] = listenerList.getListeners(CargoEventListener.class);

        for (int count = 0; count < list.length; count++)
        {
            // The event object is created lazily, so null is returned when there are no listeners.
            // All listeners share one instance, so a veto set by any of them is seen by the
            // caller.
            if (cargoEvent == null)
                cargoEvent = new CargoEvent(eventType, cargo);

            ((CargoEventListener) list[count]).onCargoEvent(cargoEvent);
        }
        return cargoEvent;
    }

    public DragListener getDragListener()
    {
        return dragListener;
    }

    public TabbedPane getTabbedPane()
    {
        final TabbedPane tabbedPane =  createTabbedPane();
            tabbedPane.addChangeListener(new ChangeListener()
            {
                // The tracked previous cargo belongs to this one tabbed pane. Each call to
                // getTabbedPane creates a new pane with its own tracking.
                public Cargo previousCargo = null;

                @Override
                public void stateChanged(ChangeEvent e)
                {
                    Component component =
                        tabbedPane.getSelectedComponent();
                        Cargo cargo = (component != null)
                        ? findCargoByComponent(component)
                        : null;

                        // tab deselected event (12) for the previously selected cargo
                        if (previousCargo != null && previousCargo != cargo)
                            fireCargoEvent(12, previousCargo);

                        // tab selected event (13) for the newly selected cargo
                        if (cargo != null)
                            fireCargoEvent(13, cargo);

                        previousCargo = cargo;
                }
            });
            return tabbedPane;
    }

    // factory methods for the port's components
    public TabbedPane createTabbedPane()
    {
        return new TabbedPane(Port.this);
    }

    public TitleBar createTitleBar()
    {
        return new TitleBar(Port.this);
    }

    public SplitPier createSplitPier()
    {
        return new SplitPier();
    }

    public String getEmptyMessage()
    {
        return "No views have been selected";
    }

    public String getNoViewsMessage()
    {
        return "There are no views available.";
    }

    public ImageIcon getCloseIcon()
    {
        // The icons are loaded relative to the runtime class, so a subclass in another package
        // needs these resources next to it.
        return new ImageIcon(getClass().getResource("closedock.png"));
    }

    public ImageIcon getMaximizeIcon()
    {
        return new ImageIcon(getClass().getResource("maxdock.png"));
    }

    public ImageIcon getMinimizeIcon()
    {
        return new ImageIcon(getClass().getResource("mindock.png"));
    }

    //==========================================================================
    // accessors used by the dockable data class
    //--------------------------------------------------------------------------
    public Maximizer getMaximizer()
    {
        return maximizer;
    }

    public void setMaximizer(Maximizer value)
    {
        maximizer = value;
    }
    //==========================================================================
    // accessor giving direct access to the otherwise private
    // floatingWindows field
    //--------------------------------------------------------------------------
    public static FloatingWindowList getFloatingWindows(Port port)
    {
        return port.floatingWindows;
    }
    //==========================================================================
    // accessors to the otherwise private activeCargo and focusedCargo fields
    //--------------------------------------------------------------------------
    public static Cargo getActiveCargo(Port port)
    {
        return port.activeCargo;
    }
    public static Cargo setActiveCargo(Port port, Cargo cargo)
    {
        port.activeCargo = cargo;
        return cargo;
    }
    public static Cargo setFocusedCargo(Port port, Cargo cargo)
    {
        port.focusedCargo = cargo;
        return cargo;
    }

}
