/*
 * Gives English names for job classifications in singular, plural and numbered form, looked up by
 * key.
 */
package com.selsaza.psnext_en.setup;

import java.util.ListResourceBundle;

/** English strings of setup.JobClassificationDefinitionPlugin. */
public class JobClassificationDefinitionPlugin_en extends ListResourceBundle
{
	@Override
	protected Object[][] getContents()
	{
		// With MessageFormat and 3, Job_Classification_0_ reads Job Classification 3.
		return new Object[][] {
			{ "Job_Classification", "Job Classification" },
			{ "Job_Classification_0_", "Job Classification {0}" },
			{ "Job_Classifications", "Job Classifications" },
		};
	}
}
