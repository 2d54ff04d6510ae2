/*
 * Renders Double values with timesheet.numberFormat; ExtendedDoubleBox uses the shared instance.
 */
package com.selsaza.psnext.light.client;

import com.google.gwt.text.shared.AbstractRenderer;
import com.google.gwt.text.shared.Renderer;

public class NumberRenderer
extends AbstractRenderer<Double> {
	
	private static NumberRenderer instance;
	public static Renderer<Double> getInstance() {
		// Created on the first call and reused after that.
		if (instance == null)
			instance = new NumberRenderer();
		return instance;
	}
	
	@Override
	public String render(Double object) {
		// A null value renders as an empty box.
		if(object == null)
			return("");
		return(timesheet.numberFormat.format(object));
	}
}
