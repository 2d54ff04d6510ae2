package com.selsaza.psnext.framework;

import com.selsaza.psnext.util.Cloner;
import com.selsaza.psnext.util.PlainDate;

/**
 * Functionality needed by clients to set/get sandbox tracking date.
 */
public interface TrackingDate extends Cloner {
    void setDate(PlainDate flushbackUpdateDate);

    void reset();

    PlainDate getDate();

    boolean isActive();

    void start();

    void stop();
}
