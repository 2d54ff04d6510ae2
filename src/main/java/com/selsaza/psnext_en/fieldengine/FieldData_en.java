/*
 * Supplies English texts shared by field data: format and timescale names, SQL data type names,
 * date options with or without time for server and client, and an error for entering a distributed
 * value as a lump sum.
 */
package com.selsaza.psnext_en.fieldengine;

import java.util.ListResourceBundle;

/** English strings of fieldengine.FieldData. */
public class FieldData_en extends ListResourceBundle
{
	@Override
	protected Object[][] getContents()
	{
		return new Object[][] {
			{ "DefaultFormatString", "Default Format String" },
			{ "DistrLumpSumError", "A distributed value cannot be entered as a lump sum" },
			{ "HiddenTimescaleString", "Hidden Timescale String" },
			{ "N_A", "N A" },
			{ "SQLbooleanDataType", "SQLboolean Data Type" },
			{ "SQLdatetimeDataType", "SQLdatetime Data Type" },
			{ "SQLnumberDataType", "SQLnumber Data Type" },
			{ "SQLtextDataType", "SQLtext Data Type" },
			{ "Unknown", "Unknown" },
			{ "with_Time", "With Time" },
			{ "with_Time_Client", "With Time Client" },
			{ "without_Time", "Without Time" },
			{ "without_Time_Client", "Without Time Client" },
		};
	}
}
