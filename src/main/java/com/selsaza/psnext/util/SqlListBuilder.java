package com.selsaza.psnext.util;

import java.util.Iterator;

/**
 * Build a commas separated list of items in SQL.
 * The list is limited in number of items and in length.
 */
public class SqlListBuilder {

   /**
    * The best method to call unless you know the specific limitation
    * of the underlying database.
    */
   public static String joinSql( Iterator i ) {
      // At most 999 items or roughly 5000 characters, whichever limit is reached first.
      return joinSqlLimited( i, 999, 5000 );
   }

   /**
    * Join the list using a comma separation.
    * @param i the items to join
    * @param maxItems limit the number of words in SQL
    * @param maxLength limit the length in characters
    */
   public static String joinSqlLimited( Iterator i, int maxItems, int maxLength ) {
      StringBuffer sb = new StringBuffer();
      boolean seenOne = false;
      int count = 0;

      // Length is checked before each append, so the result can run past maxLength by one item.
      // Remaining items are silently left in the iterator.
      while ( i.hasNext() && count < maxItems && sb.length() < maxLength ) {
         Object next = i.next();
         if ( seenOne ) {
            sb.append( ", " );
         }
         else {
            seenOne = true;
         }
         // Items are appended with toString and no quoting; a null item throws
         // NullPointerException.
         sb.append( next.toString() );
         ++count;
      }
      return sb.toString();
   }
}
