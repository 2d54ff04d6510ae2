/*
 * Declares one conversion from any object to another object.
 */
package com.selsaza.psnext.util;

public interface GenericToSolutionObjectConverter 
{
    public Object convert(Object o);
}
