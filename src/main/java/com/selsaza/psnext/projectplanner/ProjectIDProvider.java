/*
 * Identifies a project by its id together with a version number.
 */
package com.selsaza.psnext.projectplanner;

public interface ProjectIDProvider
{
	public long getProjectID();
	public int getVersion();
}
