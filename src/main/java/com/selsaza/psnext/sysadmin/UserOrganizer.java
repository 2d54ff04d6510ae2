/*
 * Declares an empty class; the user loading lives in UserOrganizerStatics.
 */
package com.selsaza.psnext.sysadmin;

public class UserOrganizer {}
