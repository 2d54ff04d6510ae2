package com.selsaza.psnext.mail;

/**
 * Marker interface. Simply indicates that JPanels implementing (or extending) this interface contain
 * items of type Attachment. 
 * 
 */
public interface AttachmentContainer {
}
