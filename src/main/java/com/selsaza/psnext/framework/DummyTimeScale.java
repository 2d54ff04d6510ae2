/*
 * Builds a TimeScale whose other constructor arguments are null and whose kind defaults to -1.
 */
package com.selsaza.psnext.framework;

import com.selsaza.psnext.util.PlainDate;

/**
 * Placeholder time scale; any date operation on it throws.
 */
public class DummyTimeScale extends TimeScale {

	public static final long serialVersionUID = 659904791039949873L;

	public DummyTimeScale() {
		this(-1);
	}

	public DummyTimeScale(int timeScaleKind) {
		super(null, null, timeScaleKind, null);
	}

	public void floor(PlainDate date) {
		throw new RuntimeException("Trying to truncate dummyTimeScale");
	}

	public void ceil(PlainDate date) {
		throw new RuntimeException("Trying to increment dummyTimeScale");
	}

	public void roundToUnit(PlainDate date) {
		throw new RuntimeException("Trying to decrement dummyTimeScale");
	}
}
