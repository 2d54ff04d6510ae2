/*
 * A marker interface with no members, so implementing it adds only the type.
 */
package com.selsaza.psnext.util;


public interface SortableObject {

}
