package com.selsaza.psnext.framework;

import junit.framework.TestCase;

/**
 * Provides testing for {@link TimeScale}.
 */
public class TimeScaleTest extends TestCase {
    /**
     * @see TestCase#setUp()
     */
    @Override
    public void setUp() {
        // Creates an exclusive container only when none exists, so a container already set up
        // elsewhere is reused instead of replaced.
        if (StaticContainer.getCurrentContainer() == null) {
            StaticContainer.createExclusiveContainer();
        }
    }

    /**
     * Clear test variables.
     * 
     * @see junit.framework.TestCase#tearDown()
     */
    @Override
    public void tearDown() throws Exception {
        // Clears the exclusive container after each test, even one that setUp reused.
        StaticContainer.clearExclusiveContainer();
    }

}
