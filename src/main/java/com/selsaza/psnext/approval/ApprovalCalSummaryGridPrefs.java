/*
 * Declares an empty class with no fields or methods.
 */
package com.selsaza.psnext.approval;

public class ApprovalCalSummaryGridPrefs {

}
