/*
 * Blurs an image with a separable Gaussian: a one-dimensional kernel is built from the radius, and
 * filter applies it twice. convolve writes its output transposed. The first pass therefore blurs
 * rows into a column-major buffer, and the second pass, run with width and height swapped, blurs
 * the former columns and transposes back. Premultiplication by alpha happens only on the first
 * pass and is undone only on the second, using the inherited alpha and premultiplyAlpha flags.
 */
package com.selsaza.psnext.util;

import java.awt.image.BufferedImage;
import java.awt.image.Kernel;

public class GaussianFilter extends ConvolveFilter {

	public float radius;
	public Kernel kernel;

	public GaussianFilter() {
		this(2);
	}

	public GaussianFilter(float radius) {
		setRadius(radius);
	}

	/**
	 * Rebuilds the kernel whenever the radius is set through this method, so the two stay in step.
	 */
	public void setRadius(float radius) {
		this.radius = radius;
		kernel = createGaussianKernel(radius);
	}

	public BufferedImage filter(BufferedImage src, BufferedImage dst) {
		int width = src.getWidth();
		int height = src.getHeight();

		if (dst == null)
			dst = createCompatibleDestImage(src, null);

		int[] inPixels = new int[width * height];
		int[] outPixels = new int[width * height];
		src.getRGB(0, 0, width, height, inPixels, 0, width);

		// A radius of 0 or less skips both passes, and the source pixels are copied unchanged.
		if (radius > 0) {
			convolve(kernel, inPixels, outPixels, width, height, alpha, alpha && premultiplyAlpha, false, 1);
            // The second pass reads outPixels with height as its row length, which is the layout
            // the first pass wrote, and its transposed output lands back in row-major order in
            // inPixels.
            convolve(kernel, outPixels, inPixels, height, width, alpha, false, alpha && premultiplyAlpha, 1);
		}
		dst.setRGB(0, 0, width, height, inPixels, 0, width);
		return dst;
	}

	/**
	 * edgeAction 1 clamps to the edge pixel and edgeAction 2 wraps around the row. Any other value
	 * leaves an index outside the row as it is.
	 */
	public static void convolve(Kernel kernel, int[] inPixels, int[] outPixels, int width, int height, boolean alpha, boolean premultiply, boolean unpremultiply, int edgeAction) {
		float[] matrix = kernel.getKernelData(null);
		int cols = kernel.getWidth();
		// Half-width of the kernel, so moffset + col runs from 0 to cols-1; for example a 7-wide
		// kernel gives cols2 3 and col from -3 to 3.
		int cols2 = cols/2;

		for (int y = 0; y < height; y++) {
			// Output is transposed: pixel (x, y) goes to index x*height + y, so with width 3 and
			// height 2, pixel (2, 1) lands at 5.
			int outIndex = y;
			int index = y * width;

			for (int x = 0; x < width; x++) {
				float r = 0, g = 0, b = 0, a = 0;
				int moffset = cols2;
				for (int col = -cols2; col <= cols2; col++) {
					float f = matrix[moffset+col];

					// Zero weights, such as the tails createGaussianKernel zeroes, are skipped
					// without reading a pixel.
					if (f != 0) {
						int ix = x+col;
						if (ix < 0) {
							if (edgeAction == 1)
								ix = 0;
							else if (edgeAction == 2)
								ix = ((ix % width) + width) % width;
						} else if (ix >= width) {
							if (edgeAction == 1)
								ix = width-1;
							else if (edgeAction == 2)
								ix = ix % width;
						}
						int rgb = inPixels[index+ix];
						int pa = (rgb >> 24) & 0xff;
						int pr = (rgb >> 16) & 0xff;
						int pg = (rgb >> 8) & 0xff;
						int pb = rgb & 0xff;
						// Scales each colour channel by alpha/255 before summing, so transparent
						// pixels add little colour to the blur.
						if (premultiply) {
							float a255 = pa * (1/255.0f);
							pr *= a255;
							pg *= a255;
							pb *= a255;
						}
						a += f * pa;
						r += f * pr;
						g += f * pg;
						b += f * pb;
					}
				}
				// Divides the summed channels by a/255 to undo premultiplication; a of 0 is
				// skipped to avoid dividing by zero, and 255 needs no change.
				if (unpremultiply && a != 0 && a != 255) {
					float f = 255.0f / a;
					r *= f;
					g *= f;
					b *= f;
				}
				// Channels are rounded by adding 0.5 before truncating; without alpha the result
				// is made fully opaque.
				outPixels[outIndex] = (alpha ? (PixelUtils.clamp((int)(a+0.5)) << 24) : 0xff000000)
						| (PixelUtils.clamp((int)(r+0.5)) << 16)
						| (PixelUtils.clamp((int)(g+0.5)) << 8)
						| PixelUtils.clamp((int)(b+0.5));
				outIndex += height;
			}
		}
	}
	
	public static Kernel createGaussianKernel(float radius) {
		// Kernel size comes from the rounded-up radius: radius 2.5 gives radius2 3 and 7 columns,
		// with sigma 2.5/3.
		int radius2 = (int)Math.ceil(radius);
		int columns = radius2*2+1;
		float[] matrix = new float[columns];
		float sigma = (float)radius/3;
		float sigma22 = 2*sigma*sigma;
		float sigmaPi2 = (float)(2*Math.PI)*sigma;
		float sqrtSigmaPi2 = (float)Math.sqrt(sigmaPi2);
		float radius2PlusOne = radius*radius;
		float sum = 0;
		int index = 0;

		for (int col = -radius2; col <= radius2; col++) {

			float distance = col*col;
			// Weights beyond the radius are zeroed: for radius 2.5, col ±3 gives distance 9, which
			// exceeds 6.25.
			if (distance > radius2PlusOne)
				matrix[index] = 0;
			else 
				matrix[index] = (float)Math.exp(-(distance)/sigma22) / sqrtSigmaPi2;
			sum += matrix[index];
			index++;
		}

		// Normalising by the sum makes the weights add up to 1, so the blur keeps overall
		// brightness and the constant factor of the formula cancels.
		for (int i = 0; i < columns; i++)
			matrix[i] /= sum;

		return new Kernel(columns, 1, matrix);
	}

	public String toString() {
		return "Blur/Gaussian Blur...";
	}


}
