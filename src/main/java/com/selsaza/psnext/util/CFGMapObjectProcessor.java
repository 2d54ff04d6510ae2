package com.selsaza.psnext.util;

import java.util.Map;

/**
 * Implementations create the actual object described by a parsed cfg
 * properties map.
 */
public interface CFGMapObjectProcessor {
	/**
	 * Each implementation reads the properties from the map and creates the object they describe.
	 */
	void process(Map propertiesMap); // read the properties from it and create
										// the actual object
}
