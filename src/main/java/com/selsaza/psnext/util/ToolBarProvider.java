package com.selsaza.psnext.util;

/**
 * Marker interface for tool bar providers.
 */
public  interface ToolBarProvider {
}
