/*
 * English message prefixes of the domain license processor for its allocation and properties
 * requests.
 */
package com.selsaza.psnext_en.sysadmin;

import java.util.ListResourceBundle;

/** English texts of sysadmin.DomainLicenseProcessor. */
public class DomainLicenseProcessor_en extends ListResourceBundle {
    /**
     * Overrides ListResourceBundle.getContents without the annotation. Two texts end in a colon
     * and a space, unlike the one whose key ends in 1.
     */
    protected Object[][] getContents() {
        return new Object[][] {
            { "in_DomainLicenseProcessor_doGetDomainLicAllocationReq_", "In DomainLicenseProcessor doGetDomainLicAllocationReq: " },
            { "in_DomainLicenseProcessor_doGetDomainLicAllocationReq_1", "In DomainLicenseProcessor doGetDomainLicAllocationReq 1" },
            { "in_DomainLicenseProcessor_doGetDomainPropertiesReq_", "In DomainLicenseProcessor doGetDomainPropertiesReq: " },
        };
    }
}
