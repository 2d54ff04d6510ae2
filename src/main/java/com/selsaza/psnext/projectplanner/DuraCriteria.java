package com.selsaza.psnext.projectplanner;

import com.selsaza.psnext.fieldengine.Field;
import com.selsaza.psnext.util.Criteria;

/**
 * A Criteria filter class used for selecting fields based on duraFields.
 *
 */
public class DuraCriteria implements Criteria
{
   @Override
   public boolean accepts(Object obj)
   {
      // Non-Field objects throw ClassCastException; null is rejected.
      Field f = (Field) obj;
      // 5 is the duration field type
      return (f != null && f.getFieldType() == 5);
   }

   @Override
   public Object clone()
   {
      return new DuraCriteria();
   }
}
