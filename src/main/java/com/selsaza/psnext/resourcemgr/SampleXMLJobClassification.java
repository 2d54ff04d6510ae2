/*
 * Lists, in order, the fields through which job classifications are imported and exported as XML
 * under provider id 8: the UID, the name, the parent name, the description and the cost rate.
 */
package com.selsaza.psnext.resourcemgr;

import com.selsaza.psnext.fieldengine.DefaultFieldListProvider;
import com.selsaza.psnext.framework.HierarchicalCategory;
import com.selsaza.psnext.framework.Sandbox;

/**
* This class specifies the field layout used for importing and exporting
* job classification information as XML.
*/
public class SampleXMLJobClassification extends DefaultFieldListProvider {
    public static final long serialVersionUID = 1959163994803334415L;

    public int getFieldDataProviderId() {
        return 8;
    }

    public String toString() {
        return "XMLJobClassification"; //$NON-NLS-1$
    }

    @Override
    public void initialize(Sandbox sandbox) {
        insertField(new JobClassification.XMLUIDField(sandbox));
        // Name, description and cost rate take field ids 0, 1 and 2 with this provider's id.
        insertField(new HierarchicalCategory.NameField(getFieldDataProviderId(), 0, 1, sandbox));
        insertField(new JobClassification.XMLParentNameField(sandbox));
        insertField(new HierarchicalCategory.DescriptionField(getFieldDataProviderId(), 1, 1, sandbox));
        insertField(new HierarchicalCategory.CostRateField(getFieldDataProviderId(), 2, 1, sandbox));
    }    
}
