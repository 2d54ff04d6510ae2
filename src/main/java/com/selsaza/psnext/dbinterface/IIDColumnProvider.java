/*
 * Declares no methods; implementing it only marks a type for instanceof checks.
 */
package com.selsaza.psnext.dbinterface;

public interface IIDColumnProvider {
}
