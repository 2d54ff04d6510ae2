/*
 * Declares an empty public class with no fields or methods.
 */
package com.selsaza.psnext.framework;

public class GlobalUIContainer {
}
