package com.selsaza.psnext.graph;

import com.selsaza.psnext.fieldengine.FieldMultiData;

/**
 * Allows field graph data to be represented as FieldMultiData.
 */
public class FieldGraphData extends FieldMultiData {

	/**
	 * Constructs a new empty instance.
	 */
	public FieldGraphData() {
	}
	
	/**
	 * Constructs a new instance, copying the values of the given instance.
	 * @param data FieldMultiData objects.
	 */	
	public FieldGraphData(FieldMultiData data) {
		// Copies the given data through the FieldMultiData copy constructor.
		super(data);
	}
}
