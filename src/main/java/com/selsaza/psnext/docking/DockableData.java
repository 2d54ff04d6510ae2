package com.selsaza.psnext.docking;

import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.util.ItemReferencer;

import java.io.Externalizable;

public interface DockableData extends Serializer, ItemReferencer, Externalizable {
	public interface Creator {
		/** The data of the creator's state; called create, createData or toData, each the next. */
		public default DockableData create() {
			return createData();
		}

		public default DockableData createData() {
			return toData();
		}

		public default DockableData toData() {
			return create();
		}
	}

	/**
	 * Builds a Creator tied to the given port; implementations may throw any exception.
	 */
	/** Makes what the data describes; called createCreator or create, each the other. */
	public default Creator createCreator(Port port) throws Exception {
		return create(port);
	}

	public default Creator create(Port port) throws Exception {
		return createCreator(port);
	}

	/** Resolves the references of the data; called resolve or validate, each the other. */
	public default boolean resolve(Sandbox sandBox) {
		return validate(sandBox);
	}

	public default boolean validate(Sandbox sandBox) {
		return checkSandbox(sandBox);
	}

	public default boolean checkSandbox(Sandbox sandBox) {
		return initSandbox(sandBox);
	}

	/** One of resolve, validate, checkSandbox and initSandbox is overridden by every implementer. */
	public default boolean initSandbox(Sandbox sandBox) {
		return resolve(sandBox);
	}
}
