/*
 * Holds a criteria or an expression string; each constructor sets one and leaves the other empty.
 */
package com.selsaza.psnext.framework;

public class CriteriaBundle {
	public String criteria = "";
	
	public String expression = "";
	
	public CriteriaBundle(String c) {
		criteria = c;
	}
	
	/**
	 * The boolean only selects this overload; its value is ignored.
	 */
	public CriteriaBundle(String e, boolean notUsed) {
		expression = e;
	}
}
