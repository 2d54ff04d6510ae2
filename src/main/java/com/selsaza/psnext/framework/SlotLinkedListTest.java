/*
 * A JUnit 3 fixture that makes sure a StaticContainer exists before each test and clears it
 * afterward. It also supplies a TestSlot holding a single char.
 */
package com.selsaza.psnext.framework;

import com.selsaza.psnext.util.Slot;

import junit.framework.TestCase;

public class SlotLinkedListTest extends TestCase
{

   public void setUp() throws Exception
   {
      // A new exclusive container is created only when no container is current.
      if (StaticContainer.getCurrentContainer() == null)
         StaticContainer.createExclusiveContainer();
   }

   public void tearDown() throws Exception
   {
      // The container is cleared unconditionally, even when setUp found an existing one.
      StaticContainer.clearExclusiveContainer();
   }

   static class TestSlot extends Slot
   {
      public char value;

      public TestSlot( TestSlot slotToCopy )
      {
         super((Slot)slotToCopy);
         // After the base Slot copy, the char value is copied so that clone returns an equal
         // TestSlot.
         this.value = ((TestSlot)slotToCopy).value;
      }

      @Override
      public Object clone()
      {
         return new TestSlot(this);
      }

      @Override
      public boolean accepts4(Slot otherSlot)
      {
         TestSlot other = (TestSlot)otherSlot;
         // One slot accepts another only when their chars match.
         return this.value == other.value;
      }

   }

}
