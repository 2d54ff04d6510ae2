package com.selsaza.psnext.framework;

import com.selsaza.psnext.util.ExtJToolTip;

import javax.swing.Timer;

/**
 * Shows a tool tip a while after it is asked for: a scheduled provider replaces the one still
 * waiting, and when its delay has passed the tip of a requested provider becomes the shown tip.
 */
public class ToolTipScheduler {
    private Timer timer;
    private ExtJToolTip.ToolTipProvider pending;
    private String shownTip;

    /** Schedules the provider's tip to be shown after the delay in milliseconds. */
    public void schedule(ExtJToolTip.ToolTipProvider provider, int delay) {
        pending = provider;
        if (timer != null)
            timer.stop();
        timer = new Timer(delay, e -> {
            ExtJToolTip.ToolTipProvider p = pending;
            pending = null;
            if (p != null && p.active)
                shownTip = p.tipText;
        });
        timer.setRepeats(false);
        timer.start();
    }
}
