/*
 * Combines ConfigItem and SerializableReferenceProvider into one type without adding members.
 */
package com.selsaza.psnext.util;

public interface SolutionItem
    extends ConfigItem, SerializableReferenceProvider {

}
