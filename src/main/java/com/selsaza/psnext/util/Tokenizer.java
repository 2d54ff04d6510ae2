/*
 * Splits a string on one delimiter character, either one piece at a time as an Iterator or all at
 * once with split. position holds the index where the next piece starts, or -1 once the source is
 * used up. Adjacent delimiters give empty pieces; "a,,b" on ',' yields "a", "" and "b".
 */
package com.selsaza.psnext.util;

import com.selsaza.psnext.fieldengine.FieldListData;

import java.util.Iterator;
import java.util.Vector;

/**
 * Simple implementation of a tokenizer/splitter.
 * java.util.StringTokenizer or String.split do
 * special processing of certain characters, but
 * these really just need a character.  You can
 * use this to break a string 
 * on any delimiter. 
 */
public class Tokenizer implements Iterator {
	
   public Tokenizer() {
       delimiter = FieldListData.delimiter;
   }

   public Tokenizer( char delim ) {
       delimiter = delim;
   }

   public Tokenizer( char delim, String value ) {
       delimiter = delim;
       setSource( value );
   }
   
   public void setSource( String value ) {
      source = value;
      // An empty source yields no pieces at all, while split on an empty string returns one empty
      // string. A null value throws NullPointerException here.
      if ( value.length() == 0 ) {
         position = -1;
      } else {
         position = 0;
      }
   }

   public boolean hasNext() {
       return position != -1;
   }

   /**
    * Call only while hasNext is true. A trailing delimiter gives a final empty piece: for "a," the
    * second call finds no further ',' at index 2 and returns substring(2), which is "".
    */
   public Object next() {
      int last = position;
      position  = source.indexOf( delimiter, position );
      if ( position == -1 ) {
         return source.substring( last );
      } 
      else {
         ++position;
         return source.substring( last, position-1 );
      }
   }
   
   public String source;
   public int position;
   public char delimiter;

   public void remove() {
      throw new UnsupportedOperationException();
   }
   
   public static String[] split( char delim, String value ) {
      Vector v = new Vector();
      // toArray fills this array when the result holds exactly one piece and allocates a new one
      // otherwise.
      String[] l = new String[1];
      int from = 0;
      int at = value.indexOf( delim, from );
      while ( at > -1 ) {
         v.add( value.substring(from, at) );
         from = at + 1;
         at = value.indexOf( delim, from );
      }
      v.add( value.substring(from) );
      return (String[]) v.toArray( l );
 }

}
