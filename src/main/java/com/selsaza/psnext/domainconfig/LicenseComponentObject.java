/*
 * An empty class with no fields or methods, holding no data.
 */
package com.selsaza.psnext.domainconfig;

public class LicenseComponentObject {
}
