package com.selsaza.psnext.framework;

/**
 * Provides the work schedule that is effectively in use.
 */
public interface EffectiveWorkScheduleProvider {

    /**
     * @return the effective work schedule
     */
    public abstract WorkSchedule getWorkSchedule();
}
