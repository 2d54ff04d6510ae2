package com.selsaza.psnext.fieldengine;

import com.selsaza.psnext.util.ExtResourceBundle;

import java.util.ResourceBundle;

/**
 * This exception is thrown when a field cannot be computed within its context.
 */
public class FieldContextException extends FieldGetDataException {

   public static ResourceBundle resourceBundle = ExtResourceBundle.forBaseName("fieldengine.FieldContextException");
  

   /**
    * Return string to use in place of data
    * @return String to use in place of data
    */
   @Override
   public String getNoDataMessage()
   {
      // This text is shown in place of a value that cannot be computed in its context.
      return resourceBundle.getString("NoDataString");
   }

}
