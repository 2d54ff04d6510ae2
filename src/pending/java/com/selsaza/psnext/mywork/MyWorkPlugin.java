package com.selsaza.psnext.mywork;

import com.selsaza.psnext.framework.ComponentPlugin;

/**
 * Marker type for component plugins of My Work.
 */
public interface MyWorkPlugin extends ComponentPlugin {

}
