/*
 * A PSException subtype whose two constructors pass the message, the cause and an optional
 * PSObject straight to PSException.
 */
package com.selsaza.psnext.api;

public class ConcurrencyException extends PSException
{

   /**
    * Instantiate Concurrency Exception
    */
   public ConcurrencyException(String message, Throwable cause)
   {
      super(message, cause);
   }

   /**
    * Instantiate Concurrency Exception
    */
   public ConcurrencyException(PSObject objectName, String message, Throwable cause)
   {
      super(objectName, message, cause);
   }
}
