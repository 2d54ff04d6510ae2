package com.selsaza.psnext.util;

/**
 * Interface for classes that have a ColorDrawer object available.
 */
public interface ColorDrawerProvider {
    /**
     * Return the appropriate ColorDrawer.
     * 
     * @return the appropriate ColorDrawer.
     */
    public ColorDrawer getDrawer();

    public default ColorDrawer getColorDrawer() {
        return getDrawer();
    }
}
