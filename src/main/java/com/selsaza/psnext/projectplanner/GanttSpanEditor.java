/*
 * Declares no members, so implementing it requires no methods.
 */
package com.selsaza.psnext.projectplanner;

public interface GanttSpanEditor {
}
