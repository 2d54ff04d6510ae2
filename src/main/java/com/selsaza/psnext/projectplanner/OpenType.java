/*
 * Declares a single-method test on an object, with Fixed as an implementation that gives the same
 * answer for every object.
 */
package com.selsaza.psnext.projectplanner;

public interface OpenType
	{
	public boolean accepts5(Object object);

	public static class Fixed implements OpenType
		{
		public Fixed(boolean resultToAlwaysReturn)
			{
			this.result = resultToAlwaysReturn;
			}

		@Override
		public boolean accepts5(Object object)
			{ return result; }

		public boolean result;
		}
	}
