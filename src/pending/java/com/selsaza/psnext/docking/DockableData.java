package com.selsaza.psnext.docking;

import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.util.ItemReferencer;

import java.io.Externalizable;

public interface DockableData extends Serializer, ItemReferencer, Externalizable {
	public interface Creator {
		public DockableData create();
	}

	/**
	 * Builds a Creator tied to the given port; implementations may throw any exception.
	 */
	public Creator createCreator(Port port) throws Exception;

	public boolean resolve(Sandbox sandBox);
}
