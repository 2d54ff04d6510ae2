package com.selsaza.psnext.util;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;

/**
 * This layout manager distributes free space in the layout to
 * the visible dynamic spacers.
 */
public class ToolBarLayout extends WrappingFlowLayout {

    /**
     * Distributes remaining space between {@link ExtJToolBar.DynamicSpacer} components.
     */
    @Override
    public void layoutContainer(Container target) {
        // Spacer widths must be set before the flow layout runs, because it places components at
        // their preferred sizes.
        distributeSpace(target);
        
        super.layoutContainer(target);
    }
    
    @Override
    public Dimension minimumLayoutSize(Container target) {
        // Spacers are zeroed so widths left from the last layout do not count toward the reported
        // size.
        resetSpacers(target);
        
        return super.minimumLayoutSize(target);
    }
    
    @Override
    public Dimension preferredLayoutSize(Container target) {
        resetSpacers(target);
        
        return super.preferredLayoutSize(target);
    }
    
    /**
     * Zero out all dynamic spacers before the preferred or minimum layout size is computed.
     */
    private void resetSpacers(Container target) {
        int n = target.getComponentCount();
        for (int i = 0; i < n; i++) {
            Component component = target.getComponent(i);
            if (component instanceof ExtJToolBar.DynamicSpacer) {
                ((ExtJToolBar.DynamicSpacer) component).setPreferredSize(new Dimension(0,0));
            }
        }
    }
    
    private void distributeSpace(Container target) {
    	Insets insets = target.getInsets();
        int dynamics = 0;
        int n = target.getComponentCount();
        // The free width is the inner width minus the preferred widths of the visible non-spacer
        // components. Hidden components are ignored.
        int privWidth = target.getWidth() - (insets.right + insets.left);
        
        // look through components, tally sizes
        for (int i = 0; i < n; i++) {
            Component component = target.getComponent(i);
            if (!component.isVisible()) {
                continue;
            }

            if (component instanceof ExtJToolBar.DynamicSpacer) {
                ++dynamics;
                ((ExtJToolBar.DynamicSpacer) component).setPreferredSize(new Dimension(0,0));
            } else {
                privWidth -= component.getPreferredSize().width;
            }
        }
        
        // distribute space between dynamic items if positive space left
        if (privWidth > 0 && dynamics > 0) {
            // resize each dynamic item to utilize available space
            int privHeight = 0;
            
            for (int i = 0; i < n; i++) {
                Component component = target.getComponent(i);
                if (component instanceof ExtJToolBar.DynamicSpacer && component.isVisible()) {
                    // Each share is recomputed from what remains, so the rounding remainder goes
                    // to the later spacers. For example, 100 px over 3 spacers gives 33, 33 and
                    // 34.
                    int targetWidth = privWidth / dynamics;
                    ((ExtJToolBar.DynamicSpacer)component).setPreferredSize(new Dimension(targetWidth,privHeight));

                    privWidth -= targetWidth;
                    --dynamics;
                }
            }
        }
    }
}
