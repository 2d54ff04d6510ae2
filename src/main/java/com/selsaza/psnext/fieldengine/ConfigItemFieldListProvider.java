/*
 * Field list provider with id 31 for config items. initialize registers the name, type,
 * description, category, field kind, field data type, formula text and collection fields, followed
 * by a global reference field. Its display string comes from the ConfigItemDataProvider resource
 * bundle.
 */
package com.selsaza.psnext.fieldengine;

import com.selsaza.psnext.framework.ConfigItemDataProvider;
import com.selsaza.psnext.framework.Global;
import com.selsaza.psnext.framework.Sandbox;

/**
 * Global/Config Item interface
 *
 */
public class ConfigItemFieldListProvider extends com.selsaza.psnext.fieldengine.SampleFieldListProvider {
    public static final long serialVersionUID = -4442983957228784035L;
    
    public int getFieldDataProviderId() {
        return 31;
    }
    
    public boolean supportsField(int fieldOptions) {
        // only options within the mask 5 are supported
        return (fieldOptions & 5) == fieldOptions;
    }
    
    public String toString() {
        return ConfigItemDataProvider.resourceBundle.getString("CfgItem");
    }
     
    public void initialize(Sandbox theSandbox) {
        insertField(new ConfigItemDataProvider.NameField(theSandbox));
        insertField(new ConfigItemDataProvider.TypeField(theSandbox));
        insertField(new ConfigItemDataProvider.DescriptionField(theSandbox));
        
        insertField(new ConfigItemDataProvider.CategoryField(theSandbox));
        insertField(new ConfigItemDataProvider.FieldKindField(theSandbox));
        insertField(new ConfigItemDataProvider.FieldDataTypeField(theSandbox));
        insertField(new ConfigItemDataProvider.FormulaTextField(theSandbox));
        insertField(new ConfigItemDataProvider.CollectionField(theSandbox));
        
        // The reference field is built with this provider's own id, so it stays tied to provider
        // 31.
        insertField(new Global.GlobalReferenceField(getFieldDataProviderId(),9,theSandbox));
    }
}
