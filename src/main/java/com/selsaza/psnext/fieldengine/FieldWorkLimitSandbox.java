/*
 * An empty sandbox subclass that work limit fields can use.
 */
package com.selsaza.psnext.fieldengine;

public class FieldWorkLimitSandbox extends EmptyFieldSandbox
{
}
