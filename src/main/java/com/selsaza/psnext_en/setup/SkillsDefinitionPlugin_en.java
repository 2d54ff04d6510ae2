/*
 * Gives English names for skills in singular, plural and numbered form, for lookup by key.
 */
package com.selsaza.psnext_en.setup;

import java.util.ListResourceBundle;

/** English strings of setup.SkillsDefinitionPlugin. */
public class SkillsDefinitionPlugin_en extends ListResourceBundle
{
	@Override
	protected Object[][] getContents()
	{
		// With MessageFormat and 2, Skill_0_ reads Skill 2.
		return new Object[][] {
			{ "Skill", "Skill" },
			{ "Skill_0_", "Skill {0}" },
			{ "Skills", "Skills" },
		};
	}
}
