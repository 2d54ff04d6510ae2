package com.selsaza.psnext.framework;

import com.selsaza.psnext.util.PlainDate;

/**
 * Built-in time scale for unit-based dates.
 */
public class UnitTimeScale extends BuiltInTimeScale 
{
	/**
	 * Serialization version ID for this timescale.
	 */
	public static final long serialVersionUID = 2946321455473070606L;
	
	/**
	 * Constructor.
	 *
	 * @param value identifier of this timescale.
	 */
	public UnitTimeScale (int value)
	{
		super (TimeScale.resources,
				"Unit", "Units",
				"unitLabel",
				value,
				"u");
	}
	
	/**
	 * Unimplemented for unit-based timescales.
	 */
	@Override
	public void floor (PlainDate pl)
	{
		throw new RuntimeException (
				"Trying to truncate a date using UNIT timescale");
	}
	
	/**
	 * Unimplemented for unit-based timescales.
	 */
	@Override
	public void ceil (PlainDate pl)
	{
		throw new RuntimeException (
				"Trying to increment a date using UNIT timescale");
	}
	
	/**
	 * Unimplemented for unit-based timescales.
	 */
	@Override
	public void roundToUnit (PlainDate pl)
	{
		throw new RuntimeException (
				"Trying to decrement a date using UNIT timescale");
	}
}
