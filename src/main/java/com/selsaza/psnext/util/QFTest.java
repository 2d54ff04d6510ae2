/*
 * Declares a public class that has no fields, constructors or methods.
 */
package com.selsaza.psnext.util;

public class QFTest {
}
