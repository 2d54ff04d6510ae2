/*
 * Adds a resource bundle and an optional custom label to TimeScale. getDescription returns the
 * label once setDescription has set one, and the inherited description while it is null.
 */
package com.selsaza.psnext.framework;

import java.util.ResourceBundle;

public abstract class BuiltInTimeScale extends TimeScale {
    
    public ResourceBundle bundle;
	public String customLabel = null;
    
	public BuiltInTimeScale(ResourceBundle bundle, String name, String key,	int weight) {
        super(name, key, weight, "");
        this.bundle = bundle;
	}
	
	public BuiltInTimeScale(ResourceBundle bundle, String name, String key, 
			String toolTip, int weight, String id) {
        super(name, key, toolTip, weight, id);
        this.bundle = bundle;
	}

    @Override
    public ResourceBundle getBundle() {
        return bundle;
    }
    
    @Override
    public String getDescription() {
        // Passing null to setDescription restores the inherited description.
        if (customLabel != null) {
            return customLabel;
        } else {
            return super.getDescription();
        }
    }

	@Override
	public void setDescription(String customLabel) {
		this.customLabel = customLabel;
	}	
	
}
