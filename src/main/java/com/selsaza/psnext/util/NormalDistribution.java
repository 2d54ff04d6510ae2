/*
 * Random subclass whose nextDouble returns a normal value scaled by standardDeviation and shifted
 * by mean, e.g. mean 10, deviation 2, gaussian 0.5 gives 11.
 */
package com.selsaza.psnext.util;

import java.util.Random;

/** Random source whose nextDouble returns normally distributed values.
 * 
 */
public class NormalDistribution extends Random {
	public double mean;
	public double standardDeviation;

	public static double sampleGaussian( Random generator, double m, double s) {
		return s * generator.nextGaussian() + m; 
	}

	@Override
	public double nextDouble() {
		return sampleGaussian(new Random(super.nextLong()), mean, standardDeviation);
	}
}
