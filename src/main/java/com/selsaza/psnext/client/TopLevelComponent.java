package com.selsaza.psnext.client;

/**
 * Marker interface with no members.
 */
public interface TopLevelComponent {

}
