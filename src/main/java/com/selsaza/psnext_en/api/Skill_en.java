/*
 * English texts for api.Skill messages about the root and same skill, membership and access, plus
 * the Skill label. All are plain strings without placeholders.
 */
package com.selsaza.psnext_en.api;

import java.util.ListResourceBundle;

/** English strings of api.Skill. */
public class Skill_en extends ListResourceBundle
{
	@Override
	protected Object[][] getContents()
	{
		return new Object[][] {
			{ "Skill", "Skill" },
			{ "The_root_skill_may", "The root skill may" },
			{ "The_same_skill_may", "The same skill may" },
			{ "This_skill_is_not_part_of", "This skill is not part of" },
			{ "You_do_not_have_access_to", "You do not have access to" },
		};
	}
}
