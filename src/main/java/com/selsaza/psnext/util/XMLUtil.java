/*
 * Declares a public class with no fields or methods of its own.
 */
package com.selsaza.psnext.util;

public class XMLUtil
{
}
