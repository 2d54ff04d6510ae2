/*
 * Declares an empty class with no fields or methods.
 */
package com.selsaza.psnext.costmgr;

public class CostOrganizer {
}
