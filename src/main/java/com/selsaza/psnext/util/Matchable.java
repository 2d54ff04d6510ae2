/*
 * Empty marker interface: it declares no methods, so implementing it only adds a type.
 */
package com.selsaza.psnext.util;

public interface Matchable {
}
