/*
 * Mutable counter and stop flag handed to operate calls.
 */
package com.selsaza.psnext.fieldengine;

public class LoopControl {

	public int count = 0;

	public boolean stopped = false;

}
