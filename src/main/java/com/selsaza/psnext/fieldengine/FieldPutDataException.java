/*
 * Checked exception for failures while storing field data, with or without a message.
 */
package com.selsaza.psnext.fieldengine;

public class FieldPutDataException extends Exception
{

    public FieldPutDataException()
    {
    }

    public FieldPutDataException(String message)
    {
        super(message);
    }
}
