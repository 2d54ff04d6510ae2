/*
 * Draws triangular samples by inverse transform: a uniform U below the cut (mode-min)/(max-min)
 * maps to the rising side, otherwise to the falling side.
 */
package com.selsaza.psnext.util;

import java.util.Random;

/**
 * Generator for Triangular distribution
 */
public class TriangularDistribution extends Random {
	
	// ==============================================
	// Fields
    
    public double min;
    public double mode;
    public double max;
    
	// ==============================================
	// Implementation
    
	/**
	 * @return A random sample from the distribution
	 */
    public static double sample(Random rng, double min, double mode, double max) 
    {
        double U = rng.nextDouble();
        double d1 = mode - min;
        double d2 = max - min;
        // For example, with min 0, mode 2 and max 4 the cut is 0.5, and U = 0.5 gives 0 +
        // sqrt(0.5*4*2) = 2, the mode.
        if (U <= d1 / d2)
            return min + Math.sqrt(U * d2 * d1);
        else return max - Math.sqrt((1d - U) * d2 * (max - mode));
    }
    
	@Override
	public double nextDouble() {
		return sample(new Random(super.nextLong()), min, mode, max);
	}
}
