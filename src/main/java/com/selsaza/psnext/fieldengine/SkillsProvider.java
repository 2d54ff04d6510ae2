package com.selsaza.psnext.fieldengine;

import com.selsaza.psnext.util.LinkedNodeList;

/**
 * Interface used to get skills.
 */
public interface SkillsProvider {
    /**
     * Get the skill list associated with the object.
     * 
     * @return the skills
     */
    LinkedNodeList getSkills();
}
