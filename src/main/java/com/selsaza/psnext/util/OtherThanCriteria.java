/*
 * Criteria that rejects only the excluded object, compared by reference, so an equal but distinct
 * object is still accepted.
 */
package com.selsaza.psnext.util;

/**
 * Accepts every object except the excluded one.
 */
public class OtherThanCriteria implements Criteria {
	private Object excluded;

	public OtherThanCriteria(Object excluded) {
		this.excluded = excluded;
	}

	@Override
	public boolean accepts(Object o) {
		return o != excluded;
	}

	@Override
	public Object clone() {
		return new OtherThanCriteria(excluded);
	}
}
