package com.selsaza.psnext.projectplanner;

import com.selsaza.psnext.util.Equalator;

/**
 * The Equalator implementation for the FieldDataProviders
 */
public class ResFDPEqualator implements Equalator
{

	@Override
	public boolean areEqual(final Object value1, final Object value2)
	{
		// The same reference, including two nulls, is equal. Any other first value (the selected
		// resource, say) is equal to the row that shows it as its own provider.
		if (value1 == value2)
		{
			return true;
		}

		if (value1 instanceof ResFDP)
		{
			return value1.equals(value2);
		}
		return value2 instanceof ResFDP && ((ResFDP) value2).provider == value1;
	}

}
