/*
 * Lets one cargo take over a port by swapping the port's first component for a new vessel that
 * holds only that cargo, and later puts everything back. maximize records the cargo's constraint
 * in its vessel, the displaced component and that component's constraint, and marks the cargo's
 * vessel as cloaked. restore depends on those fields: it finds the cloaked vessel inside the
 * displaced component, returns the cargo to it and reinserts the displaced component. Either
 * maximize must run first or the fields must be set through the setters, as Data.create does. Data
 * saves both constraints and the displaced component's own data so the swap can be rebuilt for
 * another port.
 */
package com.selsaza.psnext.docking;

import com.selsaza.psnext.framework.Sandbox;

import java.awt.Component;
import java.awt.Container;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * Special-purpose component used to manage maximization of cargo.
 */
public class Maximizer implements DockableData.Creator
{
    /**
     * constructor - creates a DSL maximizer.
     */
    public Maximizer()
    {
    }

    /**
     * constructor - creates a DSL maximizer.
     */
    public Maximizer(Port port)
    {
        this.port = port;
    }

    /**
     * maximize the specified cargo to the maximizer port - this will remove any existing component
     * from the port, remembering its constraint so that it can be restored later.
     * @param cargo the Cargo to be maximized
     */
    public boolean maximize(Cargo cargo)
    {
        // Only cargo whose component sits inside a Vessel can be maximized; otherwise false is
        // returned.
        Vessel cargoParent = PortUtilities.findVessel(cargo.getComponent());
        if (cargoParent != null)
        {
            // The constraint is read before the cargo is removed from its vessel, so restore can
            // put the cargo back where it was.
            cargoConstraint = cargoParent.getConstraintFor(cargo);
            displacedComponent = port.getFirstComponent();
            if (displacedComponent != null)
            {
                // Cloaking is the marker that findMaximizedVessel searches for during restore.
                cargoParent.setCloaked(true);
                // The constraint is created while the component is still in the port, before it is
                // removed.
                displacedConstraint = port.createConstraint(displacedComponent);
                cargoParent.removeCargo(cargo);
                port.remove(displacedComponent);
                Vessel v = new Vessel(port);
                v.addCargo(cargo, null);
                // Index 0 makes the new vessel the port's first component, which is what restore
                // inspects.
                port.add(v, 0);
                v.refreshTitleBar();
                return true;
            }
        }
        return false;
    }

    /**
     * restore the just-maximized component to its original vessel.
     */
    public Cargo restore()
    {
        // If anything other than the maximizing vessel is first in the port, restore does nothing
        // and returns null.
        Component maximizedTabLight = port.getFirstComponent();
        // Only a vessel holding the maximized cargo can be restored.
        if (maximizedTabLight instanceof Vessel)
        {
            Vessel cargoTempHolder = (Vessel) maximizedTabLight;
            // The cargo put back is whichever one the temporary vessel has selected, not
            // necessarily the one passed to maximize.
            Cargo theCargo = cargoTempHolder.getSelectedCargo();
            if (theCargo != null)
            {
                // The original vessel is only searched for inside the displaced component, so it
                // must be that component or one of its descendants.
                Vessel originalParent = findMaximizedVessel(displacedComponent);
                if (originalParent != null)
                {
                    originalParent.setCloaked(false);
                    // The temporary vessel is removed before the displaced component is
                    // reinserted, so the displaced component gets its slot back under its saved
                    // constraint.
                    port.remove(maximizedTabLight);
                    originalParent.addCargo(theCargo, cargoConstraint);
                    port.addComponent(displacedComponent, displacedConstraint);
                    return theCargo;
                }
            }
        }
        return null;
    }

    /**
     * Recursive method that traverses the component hierarchy to locate the cloaked vessel.
     *
     * @param comp the component to search in.
     * @return the cloaked vessel, or null if none is found.
     */
    private Vessel findMaximizedVessel(Component comp)
    {
        // A cloaked Vessel is returned at once without searching its children; a null component
        // matches neither test and yields null.
        if (comp instanceof Vessel && ((Vessel) comp).getCloaked())
        {
            return (Vessel) comp;
        }
        else if (comp instanceof Container)
        {
            Container container = (Container) comp;
            // Children are searched depth-first in index order, and the first cloaked vessel found
            // wins.
            for (int i = 0; i < container.getComponentCount(); i++)
            {
                Component subComp = container.getComponent(i);
                Vessel subVes = findMaximizedVessel(subComp);
                if (subVes != null)
                {
                    return subVes;
                }

            }
        }
        return null;
    }

    /**
     * Serializable state of a Maximizer.
     */
    public static class Data implements DockableData
    {
        /**
         * Default constructor - to be used for reading/de-serialization only.
         */
        public Data()
        {
        }

        /**
         * Explicit constructor.
         */
        public Data(Maximizer m)
        {
            cargoConstraint = m.getCargoConstraint();
            displacedConstraint = m.getDisplacedConstraint();
            // The displaced component has to implement DockableData.Creator, or this cast throws
            // ClassCastException.
            displacedData = m.getDisplacedComponent() != null ? ((DockableData.Creator) m.getDisplacedComponent()).createData() : null;
        }

        public void writeExternal(ObjectOutput out) throws java.io.IOException
        {
            // Stream layout is an int, then the cargo constraint, the displaced constraint and the
            // displaced data; both read methods consume them in this same order.
            out.writeInt(0);
            out.writeObject(cargoConstraint);
            out.writeObject(displacedConstraint);
            out.writeObject(displacedData);
        }

        public void readExternal(ObjectInput in) throws java.io.IOException, ClassNotFoundException
        {
            in.readInt();
            cargoConstraint = (Constraint) in.readObject();
            displacedConstraint = (Constraint) in.readObject();
            displacedData = (DockableData) in.readObject();
        }

        public void readFrom(Port port, ObjectInput in) throws java.io.IOException, ClassNotFoundException
        {
            in.readInt();
            // All three values go through the port's serializer here, unlike readExternal's plain
            // readObject.
            cargoConstraint = (Constraint) PortUtilities.readSerializer(port, in);
            displacedConstraint = (Constraint) PortUtilities.readSerializer(port, in);
            displacedData = (DockableData) PortUtilities.readSerializer(port, in);
        }

        public boolean checkSandbox(Sandbox s)
        {
            // With no displaced data the sandbox check passes and referencesItem reports no
            // reference.
            return displacedData != null ? displacedData.checkSandbox(s) : true;
        }

        public boolean referencesItem(Object item)
        {
            return displacedData != null ? displacedData.referencesItem(item) : false;
        }

        public DockableData.Creator create(Port port) throws Exception
        {
            // The rebuilt maximizer gets the new port, and its displaced component is recreated
            // from its saved data, so restore can work on it.
            Maximizer m = new Maximizer(port);
            m.setCargoConstraint(cargoConstraint);
            m.setDisplacedConstraint(displacedConstraint);
            if (displacedData != null)
                m.setDisplacedComponent((Component) displacedData.create(port));

            return m;
        }

        public Constraint cargoConstraint;
        public Constraint displacedConstraint;
        public DockableData displacedData;
        public static final long serialVersionUID = 1L;
    }

    public DockableData createData()
    {
        return new Data(this);
    }

    public Constraint getCargoConstraint()
    {
        return cargoConstraint;
    }
    public void setCargoConstraint(Constraint c)
    {
        cargoConstraint = c;
    }
    public Constraint getDisplacedConstraint()
    {
        return displacedConstraint;
    }
    public void setDisplacedConstraint(Constraint c)
    {
        displacedConstraint = c;
    }
    public Component getDisplacedComponent()
    {
        return displacedComponent;
    }
    public void setDisplacedComponent(Component c)
    {
        displacedComponent = c;
    }

    private Constraint cargoConstraint;
    private Component displacedComponent;
    private Constraint displacedConstraint;
    private Port port;

    public static final long serialVersionUID = 1L;
}
