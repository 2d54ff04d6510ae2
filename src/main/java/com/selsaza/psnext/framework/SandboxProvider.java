/*
 * Exposes a Sandbox through its single getter.
 */
package com.selsaza.psnext.framework;

public interface SandboxProvider {
   Sandbox getSandbox();
}
