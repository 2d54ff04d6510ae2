package com.selsaza.psnext.util;

import java.util.Random;

/**
 * Exponential distribution, as a subclass of Random.
 */
public class ExponentialDistribution extends Random {
    /**
     * sample of an exponential distribution with the given mean
     */
    public static double sampleExponential( Random r, double mean ) {
        // Inverse-transform sampling. Using 1 - u keeps the log argument within (0, 1], so log(0)
        // cannot occur.
        return( -mean * Math.log(1.0-r.nextDouble()) );
    }

    /**
     * double desired mean of exponential distribution
     */
    public double mean;

    /**
     * exponential distribution
     * @see Random#nextDouble()
     */
    @Override
    public double nextDouble() {
	// uniform sample from Random itself, as this method is overridden
	return( -mean * Math.log(1.0-super.nextDouble()) );
    }
}
