/*
 * Sets up the shared static container for each test in this case: setUp creates one only when none
 * is current, and tearDown clears it afterwards.
 */
package com.selsaza.psnext.util;

import com.selsaza.psnext.framework.StaticContainer;

import junit.framework.TestCase;

/**
 * Unit test setup for the MergeWorkSchedule class.
 */
public class MergeWorkScheduleTest extends TestCase {

   public void setUp() {
      if (StaticContainer.getCurrentContainer() == null) {
         StaticContainer.createExclusiveContainer();
      }
   }
   /*
    * @see TestCase#tearDown()
    */
   public void tearDown() throws Exception {
      StaticContainer.clearExclusiveContainer();
   }
}
