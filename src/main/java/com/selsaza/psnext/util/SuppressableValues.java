package com.selsaza.psnext.util;

import com.selsaza.psnext.fieldengine.ValueMapProvider;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

/**
 * This is a contract which includes a ValueMap that also implements the
 * idea of suppressed objects.
 *
 * The suppressed objects may be ignored for some purposes.
 */
public interface SuppressableValues extends ValueMapProvider {

   /**
    * Narrows the inherited contract so that suppressed objects can be judged against this value
    * map.
    */
   @Override
   public Map getValueMap();

   /**
    * Return the set of objects suppressed from view.
    *
    * @return The current suppression set.
    */
   public HashSet getSuppressed();

   /**
    * Sets the objects which are suppressed from view.
    *
    * @param s The set of suppressed objects
    */
   public void setSuppressed( HashSet s );

   /**
    * The values of the value map, in its order.
    */
   public default List getValueList() {
      Map m = getValueMap();
      return m == null ? new ArrayList() : new ArrayList(m.values());
   }
}
