package com.selsaza.psnext.util;

import java.util.Random;

/**
 * Generator for uniform distribution
 */
public class UniformDistribution extends Random {
	
	// ==============================================
	// Fields
    
    public double min;
    public double max;
    
	// ==============================================
	// Implementation
    
	/**
	 * @return A random sample from the distribution
	 */
    public static double sample(Random rng, double min, double max) 
    {
        // Maps [0,1) onto [min,max). For example, min 2, max 5 and a draw of 0.5 give 3.5.
        return min + rng.nextDouble() * (max - min);
    }
    
	@Override
	public double nextDouble() {
		return min + super.nextDouble() * (max - min);
	}
}
