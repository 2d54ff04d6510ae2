package com.selsaza.psnext.docking;

import java.awt.Component;

/**
 * Interface implemented by subclasses of Container used by the DSL to inject Components into
 * arbitrary containers. A Pier is a Container that supplies a Constraint for any Component to
 * be added, and inserts it into the appropriate location within its layout.
 */
public interface Pier extends DockableData.Creator
{
	/**
	* creates a Constraint to be supplied to the DSL.
	* @param c the Component being added to the DSL via this Pier
	* @return Constraint the Constraint to be used to add the Component to the DSL
	*/
	public Constraint createConstraint(Component c);

	/**
	* add the cargo to the pier using the specified constraint, which is expected
	* to be exactly the type returned by {@link #createConstraint(Component)}.
	* @param c the Component to add to the DSL
	* @param con the Constraint to be associated with the Component
	*/
	public void addComponent(Component c, Constraint con);

	/**
	 * Removes the specified component from the container.
	 *
	 * @param c the component to be removed
	 */
	public void remove(Component c);
}
