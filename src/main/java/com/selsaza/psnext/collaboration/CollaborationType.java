/*
 * Declares a SettableType subclass that adds no members of its own.
 */
package com.selsaza.psnext.collaboration;

import com.selsaza.psnext.framework.SettableType;

public class CollaborationType extends SettableType
{
}
