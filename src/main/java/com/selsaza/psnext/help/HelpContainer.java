package com.selsaza.psnext.help;

/**
 * Marker interface to identify a container
 * that provides help.
 * 
 */
public interface HelpContainer 
{

}
