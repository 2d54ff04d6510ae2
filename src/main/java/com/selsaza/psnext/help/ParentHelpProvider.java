package com.selsaza.psnext.help;

/* Marker interface for parent help providers. */

public interface ParentHelpProvider {
	
}
