/*
 * Operation failure that is also a FieldGetDataException, so handlers for that type catch it too.
 */
package com.selsaza.psnext.fieldengine;

public class FieldOperateException extends FieldGetDataException
{

    public FieldOperateException()
    {
    }
}
