/*
 * Declares an empty interface used as a type marker.
 */
package com.selsaza.psnext.projectplanner;

public interface DateScrollable {
}
