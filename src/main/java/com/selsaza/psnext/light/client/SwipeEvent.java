/*
 * Names the two swipe directions, vertical and horizontal.
 */
package com.selsaza.psnext.light.client;

public class SwipeEvent {
	public enum Type{
		Vertical,
		Horizontal
	}
}
