package com.selsaza.psnext.help;

/* Marker interface for help containers. */

public interface ParentHelpContainer {
}
