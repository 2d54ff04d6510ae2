/*
 * Declares a single clean method for implementers to define.
 */
package com.selsaza.psnext.util;

public interface GUICleaner {
    public void clean();
}
