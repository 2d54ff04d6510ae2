package com.selsaza.psnext.setup;

/**
 * Marker interface.
 */
public interface CfgLoadable
{
}
