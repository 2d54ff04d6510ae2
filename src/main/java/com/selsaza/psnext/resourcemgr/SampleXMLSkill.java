/*
 * Lists the four fields through which skills are imported and exported as XML under provider id 9,
 * the same id SampleSkill uses. They are the UID field, which gives the internal id as a string,
 * the name, the parent name, which is the parent's full path or an empty string for the root, and
 * the description.
 */
package com.selsaza.psnext.resourcemgr;

import com.selsaza.psnext.fieldengine.DefaultFieldListProvider;
import com.selsaza.psnext.framework.HierarchicalCategory;
import com.selsaza.psnext.framework.Sandbox;

/**
* This class specifies the field layout used for importing and exporting
* skill information as XML.
*/
public class SampleXMLSkill extends DefaultFieldListProvider {
    public static final long serialVersionUID = -7812222111577253568L;

    public int getFieldDataProviderId() {
        return 9;
    }

    public String toString() {
        return "XMLSkill"; //$NON-NLS-1$
    }

    public void initialize(Sandbox sandbox) {
        insertField(new Skill.XMLUIDField(sandbox));
        insertField(new HierarchicalCategory.NameField(getFieldDataProviderId(), 0, 1, sandbox));
        insertField(new Skill.XMLParentNameField(sandbox));
        insertField(new HierarchicalCategory.DescriptionField(getFieldDataProviderId(), 1, 1, sandbox));
    }    

}
