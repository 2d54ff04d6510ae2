/*
 * Lets an object expose its job classification from the resource manager.
 */
package com.selsaza.psnext.fieldengine;

import com.selsaza.psnext.resourcemgr.JobClassification;

public interface JobClassificationProvider
{
	JobClassification getJobClassification();
}
