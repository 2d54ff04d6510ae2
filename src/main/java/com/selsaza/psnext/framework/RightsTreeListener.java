package com.selsaza.psnext.framework;

/**
 * Implemented by anybody interested in extending the rights tree component.
 * 
 */
public interface RightsTreeListener {
	
	/**
	 * Called by the rights tree when a right gets toggled.
	 * @param node the toggled node
	 */
	public void onRightToggled(Rights.RightsNode node);

}
