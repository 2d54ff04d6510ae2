package com.selsaza.psnext.docking;

import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.util.ItemReferencer;

import java.awt.Component;
import java.beans.PropertyChangeListener;

/**
 * Represents a portable component that is supported by
 * one or more {@link Port}s.
 *
 */
public interface Cargo {

	/**
	 * The representative object associated with this Cargo.
	 */
	Object getObject();

	/**
	 * The component representing this Cargo.
	 */
	Component getComponent();

	/**
	 * The name of this Cargo.
	 */
	String getName();

	/**
	 * The {@link Data} used to serialize/deserialize the Cargo
	 */
	Data getData();

	/**
	 * Indicates whether this Cargo can be moved from its current location.
	 */
	boolean isMovable();

	/**
	 * Indicates whether this Cargo returns to its original location.
	 */
	boolean isSticky();

	// ---- the same under the other names they are called by ----

	/** The component shown. */
	default Component getContent() {
		return getComponent();
	}

	/** The title shown on the cargo's title bar. */
	default String getTitle() {
		return getName();
	}

	/** The object the cargo stands for (its key in layouts). */
	default Object getKey() {
		return getObject();
	}

	/** Whether the user may close the cargo: a sticky cargo always comes back, so it may not. */
	default boolean isClosable() {
		return !isSticky();
	}

	default Object getId() {
		return getObject();
	}

	/** A cargo that can be moved can be floated off into a window of its own. */
	default boolean isFloatable() {
		return isMovable();
	}

	/**
	 * Indicates whether the Cargo should be rendered when it is docked on a {@link Vessel}
	 */
	boolean isCloaked();

	/**
	 * Indicates whether decorations should be rendered around its component when it is docked on a {@link Vessel}
	 */
	boolean isDecorated();

	/**
	 * Adds a property listener to acknowledge property change.
	 */
	void addPropertyChangeListener(PropertyChangeListener listener);

	/**
	 * Removes a property listener.
	 */
	void removePropertyChangeListener(PropertyChangeListener listener);


	/**
	 * A serializable data for a {@link Cargo}.
	 *
	 */
	public interface Data extends ItemReferencer {
		/**
		 * Resolves the data
		 *
		 * @param sandbox The sandbox where to resolve the data.
		 * @return True if the data are successfully resolved, False otherwise.
		 */
		public boolean resolve(Sandbox sandbox);


		/**
		 * Creates the {@link Cargo} associated to the data.
		 *
		 * @param port The port to be associated with the {@link Cargo}
		 * @return The created {@link Cargo}
		 */
		public Cargo createCargo(Port port);

		public default boolean validate(Sandbox sandbox) {
			return resolve(sandbox);
		}

		public default Cargo create(Port port) throws Exception {
			return createCargo(port);
		}
	}
}
