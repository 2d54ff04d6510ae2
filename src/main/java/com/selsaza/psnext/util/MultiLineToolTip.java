package com.selsaza.psnext.util;

/**
 *	This component is used as a tool tip to provide support for multiple
 *	line text.
 */
public class MultiLineToolTip extends javax.swing.JToolTip {

	public MultiLineToolTip() {
	    // The multi-line UI is not installed when option 4 is set.
	    if (!Util.hasOption(4))
	    	setUI(new MultiLineToolTipUI());
	}

}
