/*
 * Serializable class with no members beyond its serialization id.
 */
package com.selsaza.psnext.light.client;

import java.io.Serializable;

public class TaskLineSmall implements Serializable {

	private static final long serialVersionUID = 6695477546522720904L;
}
