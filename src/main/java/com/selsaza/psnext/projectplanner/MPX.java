/*
 * Declares MPX as a public class with no members in its body.
 */
package com.selsaza.psnext.projectplanner;

public class MPX {

}
