/*
 * Empty interface with no members, so implementing it adds no methods.
 */
package com.selsaza.psnext.projectplanner;

public interface ApprovalMode {
}
