/*
 * JUnit fixture that creates an exclusive static container when none exists before each test and
 * clears it after each test.
 */
package com.selsaza.psnext.util;

import com.selsaza.psnext.framework.StaticContainer;

import junit.framework.TestCase;

public class SlotChangeIteratorTest extends TestCase {

    public void setUp() throws Exception {
        if(StaticContainer.getCurrentContainer() == null)
            StaticContainer.createExclusiveContainer();
    }
    
    public void tearDown() throws Exception {
        StaticContainer.clearExclusiveContainer();
    }
}
