/*
 * Contract for components that build layout items, apply layout actions and handle action items.
 */
package com.selsaza.psnext.framework.layout;

public interface LayoutHandler {

	LayoutItem buildLayoutItem(String name, boolean captureThumb);

	void applyLayoutAction(LayoutActionItem item, boolean fullApply);

	void handleActionItem(LayoutActionItem item, boolean newTab);
}
