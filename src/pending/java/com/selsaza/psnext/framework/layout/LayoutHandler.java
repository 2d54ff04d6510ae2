package com.selsaza.psnext.framework.layout;

public interface LayoutHandler {

	LayoutItem findLayoutItem(String name, boolean reportNotFound);

	void handleActionItem(LayoutActionItem item, boolean newTab);
}
