/*
 * Declares an empty class with no fields or methods of its own.
 */
package com.selsaza.psnext.framework;

public class RoleRightsObject {
}
