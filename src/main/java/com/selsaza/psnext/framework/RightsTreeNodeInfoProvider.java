package com.selsaza.psnext.framework;

/**
 * Supplies the display state of the nodes of a rights tree.
 * @see RightsTree
 *
 */

public interface RightsTreeNodeInfoProvider {
	
	  /**
	    Checks if the specified node should display a checked item
	    Note: this is not to say that the "right" behind the node
	    is granted, the same can happen when the "right" is disabled
	    @param node - the node to check
	    @return true if it should be checked otherwise false
	  */
	  public boolean isChecked(Rights.RightsNode node) ;
	  
	  /**
	    Checks if the specified node should display a greyed item
	    greyed item means that it cannot be toggled in any way
	    @param node - the node to check
	    @return true if it should be disabled otherwise false
	  */
	  public boolean isDisabled(Rights.RightsNode node) ;
	  
	  /**
	    Checks if the specified node should display a partially checked item
	    @param node - the node to check
	    @return true if it should be partially checked otherwise false
	  */
	  public boolean isPartial(Rights.RightsNode node) ;
    
}
