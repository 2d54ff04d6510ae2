/*
 * English texts for api.JobClassification messages about the root and same classification and
 * about access rights. None has a placeholder, so each value is shown exactly as written when
 * fetched by its key.
 */
package com.selsaza.psnext_en.api;

import java.util.ListResourceBundle;

/** English strings of api.JobClassification. */
public class JobClassification_en extends ListResourceBundle
{
	@Override
	protected Object[][] getContents()
	{
		return new Object[][] {
			{ "Job_Classification", "Job classification" },
			{ "The_root_job_classification_may", "The root job classification may" },
			{ "The_same_job_classification_may", "The same job classification may" },
			{ "This_job_classification_is", "This job classification is" },
			{ "You_do_not_have_access_to", "You do not have access to" },
		};
	}
}
