package com.selsaza.psnext.util;

import java.io.Serializable;

/**
 * Holds the cell sizes and weights of a grid bag layout.
 * 
 */
public class GridBagLayoutInfo implements Serializable
{
	public int width;
	public int height;
	public int startX;
	public int startY;
	public int minWidths[];
	public int minHeights[];
	public double weightX[];
	public double weightY[];

	/**
	 * Only the arrays are sized. The width and height fields stay 0 until set.
	 */
	public GridBagLayoutInfo(int width, int height)
	{
		minWidths = new int[width];
		minHeights = new int[height];
		weightX = new double[width];
		weightY = new double[height];
	}
}
