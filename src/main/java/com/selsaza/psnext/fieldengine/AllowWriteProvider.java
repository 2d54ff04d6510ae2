package com.selsaza.psnext.fieldengine;

/**
 * Lets the context decide, field by field, whether user edits are allowed.
 */
public interface AllowWriteProvider extends FieldContext
{
   /**
    * Indicates whether the field should allow the user to write its content.
    *
    * @param field the field in question
    * @return whether the field should allow the user to write its content
    */
   boolean allowWrite( final Field field );
}
