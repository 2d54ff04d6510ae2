package com.selsaza.psnext.util;

/**
 * Accepts every object that is not null.
 */
public class NonNullCriteria implements Criteria {
	/**
	 * The criteria holds no state, so clone just returns a new instance.
	 */
	@Override
	public Object clone() {
		return new NonNullCriteria();
	}
    
    @Override
    public boolean accepts(Object o) {
       return o != null;
    } 
}
