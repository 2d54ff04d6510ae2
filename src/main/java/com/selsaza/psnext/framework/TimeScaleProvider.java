package com.selsaza.psnext.framework;

/**
 * Interface for a container of a time scale
 */
public interface TimeScaleProvider
{
    /**
     * Gives you the time scale
     * 
     * @return the time scale
     */
    public TimeScale getTimeScale();
}
