/*
 * Declares an empty interface with no methods, usable only as a type marker.
 */
package com.selsaza.psnext.collaboration;

public interface CollaborationIDProvider {
}
