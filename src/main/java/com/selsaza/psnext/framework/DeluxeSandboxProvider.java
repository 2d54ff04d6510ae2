package com.selsaza.psnext.framework;

/**
 * Allows an object to offer a deluxe sandbox
 */
public interface DeluxeSandboxProvider {
}
