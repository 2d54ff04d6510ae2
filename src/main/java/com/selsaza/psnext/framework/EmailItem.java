package com.selsaza.psnext.framework;

import com.selsaza.psnext.collaboration.ExtForumPostDocument;
import com.selsaza.psnext.collaboration.ForumDocumentIOWrapper;
import com.selsaza.psnext.fieldengine.FieldDataProvider;
import com.selsaza.psnext.mail.ImageAttachment;
import com.selsaza.psnext.mail.UserDefinedAttachment;
import com.selsaza.psnext.setup.LocalizableItem;
import com.selsaza.psnext.setup.LocalizableProvider;
import com.selsaza.psnext.util.Cloner;
import com.selsaza.psnext.util.InternalIdProvider;
import com.selsaza.psnext.util.ItemReferencer;
import com.selsaza.psnext.util.LinkedNodeList;
import com.selsaza.psnext.util.Log;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import javax.swing.text.BadLocationException;

/**
 * Base definition of a template or notification e-mail: type, subject, body,
 * access lists, attachments and the keys parsed from subject and body.
 */

public class EmailItem implements Externalizable, Cloner, ItemReferencer, LocalizableProvider, InternalIdProvider {
  /**
   * Used for serialization
   */
  public static final long serialVersionUID = 1L;
  /**
   * Standard logger
   */
  private static Log log = Log.getLoggerFor(EmailItem.class);

  private long internalId;

  public int type;

  private String identifier;

  private AccessControlList readAcl;

  private AccessControlList writeAcl;

  private boolean plainFormat = false; // Send in Plain Format (vs. HTML)

  private String subject; // Subject line of the e-mail

  private Collection subjectKeys = null;

  public ExtForumPostDocument body; // Body text of the e-mail, may contain

  // embedded keys

  private Collection bodyKeys = null;

  private List fileAttachments = null;

  private List userAttachments = null;

  private List imageAttachments = null;

  /**
   * The header keys of the body as parsed for sending (Header.parseDocument), kept so each
   * recipient's copy is built from them (Header.substituteDocument) without parsing again.
   */
  private transient Set objectIds = null;

  private boolean active = true; // Whether the e-mail is active

  /**
   * Generates a default e-mail item.
   */

  public EmailItem() {
    // The default item has id -1, type 22, an empty subject, HTML format and no body.
    this(-1, 22, null, null, null, "", false, null);  //$NON-NLS-1$
  }

  public EmailItem(int type) {
    this(-1, type, null, null, null, "", false, null); //$NON-NLS-1$
  }

  /**
   * With a null source every field keeps its Java default, so type is 0 and active is false,
   * unlike the no-argument constructor.
   */
  public EmailItem(EmailItem item) {
    if (item != null)
      copyFrom(item);
  }

  /**
   * The type argument is used only when there is no source item; a non-null source keeps its own
   * type.
   */
  public EmailItem(EmailItem item, int type) {
    if (item != null) 
      copyFrom(item);
    else
      this.type = type;
  }

  public EmailItem(long internalId, int type, String identifier, AccessControlList readAcl,
          AccessControlList writeAcl, String subject, boolean plainFormat, ExtForumPostDocument body) {
    this.internalId = internalId;
    this.type = type;
    this.identifier = identifier;
    this.readAcl = readAcl;
    this.writeAcl = writeAcl;
    this.subject = subject;
    this.plainFormat = plainFormat;
    this.body = body;
    this.active = true;
  }

  public String toString() {
    return this.getReadAclText();
  }

  public long getInternalId() {
    return internalId;
  }

  public void setInternalId(long internalId) {
    this.internalId = internalId;
  }

  public int getType() {
    return type;
  }

  public void setType(int type) {
    this.type = type;
  }

  /**
   * Returns the integer e-mail type value.
   */

  public int getTypeValue() {
    return this.type;
  }

  public boolean hasSubject() {
    if (this.subject != null && this.subject.length() > 0)
      return true;
    return false;
  }

  public String getSubject() {
    return this.subject;
  }

  /**
   * Subject keys are rebuilt from scratch in a new sorted set; the return value is whatever
   * Header.parseString reports for this subject.
   */
  public int setSubjectAndParse(Sandbox sb, String subject, boolean lenient) {
    this.subject = subject;
    this.subjectKeys = new TreeSet();
    return Header.parseString(sb, subject, this.subjectKeys, true, Header.getParseListForId(sb, type), lenient);
  }

  public int parseSubject(Sandbox sb) {
    this.subjectKeys = new TreeSet();
    return Header.parseString(sb, this.subject, this.subjectKeys, true, Header.getParseListForId(sb, type), true);
  }

  public Collection getSubjectKeys() {
    return this.subjectKeys;
  }

  public boolean isPlainFormat() {
    return this.plainFormat;
  }

  /**
   * @return the image mode of the sent body (the boolean of ExtForumPostDocument.toHtml(sb, icons,
   *         mode), which reaches ExtMinimalHTMLWriter as headerImages): an HTML-format item goes out
   *         with the header and background images, as the e-mail editor shows it
   *         (EmailContentsPanel.setHtmlMode from outside); a plain-format item carries none.
   */
  public boolean getImageMode() {
    return !plainFormat;
  }

  public void setPlainFormat(boolean plainFormat) {
    this.plainFormat = plainFormat;
  }

  public boolean isActive() {
    return this.active;
  }

  public void setActive(boolean active) {
    this.active = active;
  }

  public boolean hasBody() {
    if (this.body != null && this.body.getLength() > 0)
      return true;
    return false;
  }

  public ExtForumPostDocument getBody() {
    return this.body;
  }

  /**
   * Throws NullPointerException when there is no body; check hasBody first.
   */
  public String getBodyText() {
    return this.body.getPlainText();
  }

  /**
   * Resets fileAttachments to a new empty list as a side effect, discarding any attachments set
   * before rendering.
   */
  public String renderBody(Sandbox sb) {
    List keys = new ArrayList();
    List users = new ArrayList();
    fileAttachments = new ArrayList<String>();
    String tempHtml = "";
    String retStr = "";
    if(this.plainFormat){
      retStr = getBodyText();
    } else {
      retStr = body.toHtml(sb, keys, users, false, false);
    }
    
    return retStr;
  }

  public int parseBody(Sandbox sb, ExtForumPostDocument body, boolean lenient) {
    this.body = body;
    this.bodyKeys = new TreeSet();
    return Header.parseDocumentText(sb, body, this.bodyKeys, true, Header.getParseListForId(sb, type), lenient);
  }

  public int parseBodyKeysDefault(Sandbox sb) {
    return this.parseBodyKeys(sb, true);
  }

  public int parseBodyKeys(Sandbox sb, boolean lenient) {
    this.bodyKeys = new TreeSet();
    return Header.parseDocumentText(sb, body, this.bodyKeys, true, Header.getParseListForId(sb, type), lenient);
  }

  /**
   * Wraps plain text in a new document and parses it as the body, replacing the current body and
   * body keys. An insertion failure is ignored, leaving the document empty.
   */
  public int parseBodyText(Sandbox sb, String bodyText, boolean lenient) {
    ExtForumPostDocument doc = new ExtForumPostDocument();

    try {
      doc.insertString(0, bodyText, null);
    } catch (BadLocationException badLocationException) {
    }

    return parseBody(sb, doc, lenient);
  }

  public boolean hasBodyKeys() {
    if (this.bodyKeys != null && this.bodyKeys.size() > 0)
      return true;
    return false;
  }

  /**
   * The parameter shadows the type field; it is compared with each key's code, not with the e-mail
   * type.
   */
  public boolean hasBodyKeyOfType(int type) {
    if (this.bodyKeys != null && this.bodyKeys.size() > 0) {
      Iterator i = this.bodyKeys.iterator();

      while (i.hasNext()) {
        Header.Key k = (Header.Key) i.next();

        if (k.code == type)
          return true;
      }
    }

    return false;
  }

  public Collection getBodyKeys() {
    return this.bodyKeys;
  }

  public void setBodyKeys(Collection bodyKeys) {
    this.bodyKeys = copyKeys(bodyKeys);
  }

  public String getReadAclText() {
    return formatReadAcl(false);
  }

  /**
   * When filterBlanks is true, display names are joined; otherwise raw names are. Without a read
   * access list the result is an empty string.
   */
  public String formatReadAcl(boolean filterBlanks) {
    String retAcl = "";
    if (this.readAcl != null) {
      if(filterBlanks)
        retAcl = this.readAcl.joinDisplayNames();
      else
        retAcl = this.readAcl.joinNames();
    }
    return retAcl;
  }

  /**
   * Lazily creates an empty list so callers never get null; the Text and Names methods instead
   * treat null as empty.
   */
  public AccessControlList getReadAcl() {
    if (readAcl == null)
      readAcl = new AccessControlList();
    return this.readAcl;
  }

  public String [] getReadAclNames(Sandbox sb) {
    String [] retVal = new String[0];
    if (this.readAcl != null) {
      // The work list is emptied once the names have been copied into the array.
      LinkedNodeList poolList = new LinkedNodeList();
      List names = readAcl.collectNames(sb, poolList);
      retVal = (String[]) names.toArray(new String[0]);  
      poolList.clear();
    }
    return retVal;
  }

  public void setReadAcl(AccessControlList readAcl) {
    this.readAcl = readAcl;
  }

  public String getWriteAclText() {
    return formatWriteAcl(false);
  }

  public String formatWriteAcl(boolean filterBlanks) {
    String retAcl = "";
    if (this.writeAcl != null) {
      if(filterBlanks)
        retAcl = this.writeAcl.joinDisplayNames();
      else
        retAcl = this.writeAcl.joinNames();
    }
    return retAcl;
  }

  public AccessControlList getWriteAcl() {
    if (writeAcl == null)
      writeAcl = new AccessControlList();
    return this.writeAcl;
  }

  public String [] getWriteAclNames(Sandbox sb) {
    String [] retVal = new String[0];
    if (this.writeAcl != null) {
      List names = writeAcl.collectNames(sb, (LinkedNodeList) null);
      retVal = (String[]) names.toArray(new String[0]);  
    }
    return retVal;
  }

  public void setWriteAcl(AccessControlList writeAcl) {
    this.writeAcl = writeAcl;
  }

  public boolean hasAttachments() {
    return hasFileAttachments() || hasUserAttachments();
  }

  /**
   * Returns null, not an empty list, when there are neither file nor user attachments. Image
   * attachments are never included.
   */
  public List getAttachments() {
    if(hasAttachments()){
      List ret = new ArrayList();
      if (fileAttachments != null)
        ret.addAll(fileAttachments);
      if (userAttachments != null)
        ret.addAll(userAttachments);
      return ret;
    }
      
    return null;
  }

  public boolean hasFileAttachments() {
    return (fileAttachments != null && fileAttachments.size() > 0);
  }

  public List getFileAttachments() {
    return fileAttachments;
  }

  /**
   * Copies the given elements into this item's own list, so later changes to the caller's list do
   * not show here; null clears it.
   */
  public void setFileAttachments(List fileAttachments) {
    if(this.fileAttachments == null)
      this.fileAttachments = new ArrayList();
    this.fileAttachments.clear();
    if (fileAttachments != null)
      this.fileAttachments.addAll(fileAttachments);
  }
  
  public boolean hasUserAttachments() {
    return (userAttachments != null && userAttachments.size() > 0);
  }

  public List getUserAttachments() {
    return userAttachments;
  }

  /**
   * Whether the user attachments hold header keys, whose values are substituted into their
   * content for each recipient.
   */
  public boolean isHeaderSubstitution() {
    if (hasUserAttachments()) {
      for (int i = 0; i < userAttachments.size(); i++) {
        Collection keys = ((UserDefinedAttachment) userAttachments.get(i)).headerKeys;
        if (keys != null && !keys.isEmpty())
          return true;
      }
    }
    return false;
  }

  public void setUserAttachments(List userAttachments) {
    if (this.userAttachments == null)
      this.userAttachments = new ArrayList();
    this.userAttachments.clear();
    if (userAttachments != null)
      this.userAttachments.addAll(userAttachments);
  }
  
  public boolean hasImageAttachments() {
    return (imageAttachments != null && imageAttachments.size() > 0);
  }

  public List getImageAttachments() {
    return imageAttachments;
  }

  /**
   * Returns null when there are no image attachments; each element must be an ImageAttachment.
   */
  public List getImageAttachmentNames(){
    
    if(hasImageAttachments()){
      List imageAttachmentNames = new ArrayList();
      for(int i = 0 ; i < imageAttachments.size(); i++){
        imageAttachmentNames.add(((ImageAttachment)imageAttachments.get(i)).getName());
      }
      return imageAttachmentNames;
    }
    return null;
  }
  
  public void setImageAttachments(List imageAttachments) {
    if(this.imageAttachments == null)
      this.imageAttachments = new ArrayList();
    this.imageAttachments.clear();
    if(imageAttachments != null)
      this.imageAttachments.addAll(imageAttachments);
  }

  public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
    int version = in.readInt();
    this.internalId = in.readLong();
    this.type = in.readInt();
    this.identifier = (String) in.readObject();
    this.readAcl = (AccessControlList) in.readObject();
    this.writeAcl = (AccessControlList) in.readObject();
    this.subject = (String) in.readObject();
    this.plainFormat = in.readBoolean();
    // Version 2 onward stores the body inside a ForumDocumentIOWrapper; older streams hold the
    // bare document object, so both read paths must stay.
    if (version >= 2) {
      ForumDocumentIOWrapper wrap = (ForumDocumentIOWrapper) in.readObject();
      this.body = wrap.getDocument();
    } else {
      ExtForumPostDocument compatDoc = (ExtForumPostDocument) in.readObject();
      this.body = compatDoc;
    }

    // Streams before version 1 carry no body keys, so bodyKeys keeps its field default of null.
    if (version >= 1)
      this.bodyKeys = (Collection) in.readObject();

    // Attachment lists exist from version 3; on older streams all three stay null rather than
    // empty.
    if (version >= 3) {
      this.fileAttachments = (List) in.readObject();
      this.userAttachments = (List) in.readObject();
      this.imageAttachments = (List) in.readObject();
    }

    // Items saved before version 4 had no active flag and are treated as active.
    if (version >= 4)
      this.active = in.readBoolean();
    else
      this.active = true;

    if (version >= 5)
      this.subjectKeys = (Collection) in.readObject();

    // Key collections from streams before version 6 get an end marker added, so every loaded item
    // carries one just as items written by the current version do.
    if (version < 6) {
      if (this.subjectKeys != null && this.subjectKeys.size() > 0)
        Header.addEndMarker(this.subjectKeys);
      if (this.bodyKeys != null && this.bodyKeys.size() > 0)
        Header.addEndMarker(this.bodyKeys);
    }
  }

  public void writeExternal(ObjectOutput out) throws IOException {
    // Bump this and add a matching "version >=" branch in readExternal whenever a field is
    // appended; the write order below must match the read order exactly.
    int version = 6;
    out.writeInt(version);
    out.writeLong(this.internalId);
    out.writeInt(this.type);
    out.writeObject(this.identifier);
    out.writeObject(this.readAcl);
    out.writeObject(this.writeAcl);
    out.writeObject(this.subject);
    out.writeBoolean(this.plainFormat);
    // The body is always written wrapped, which is why readExternal only takes the unwrapped path
    // for versions below 2.
    ForumDocumentIOWrapper wrap = new ForumDocumentIOWrapper(this.body);
    out.writeObject(wrap);
    out.writeObject(this.bodyKeys);
    out.writeObject(this.fileAttachments);
    out.writeObject(this.userAttachments);
    out.writeObject(this.imageAttachments);
    out.writeBoolean(this.active);
    out.writeObject(this.subjectKeys);
  }

  /**
   * Two e-mail items are equal when their type and body text match.
   */

  public boolean equals(Object o) {
    if (o instanceof EmailItem) {
      EmailItem i = (EmailItem) o;

      String s1 = "";
      String s2 = "";

      if (body != null)
        s1 = body.getPlainText();

      if (i.body != null)
        s2 = i.body.getPlainText();

      if ((this.type == i.type) && (s1.equals(s2)))
        return true;
    }

    return false;
  }

  public int hashCode() {
    String s = "";

    if (body != null)
      s = body.getPlainText();

    return 31 * this.type + s.hashCode();
  }

  public Object clone() {
    return new EmailItem(this);
  }

  /**
   * Deep copy: access lists, body and keys are duplicated, while attachment lists are new lists
   * holding the same elements. A null key or attachment list in the source leaves this item's
   * current value in place.
   */
  public void copyFrom(EmailItem src) {
    this.internalId = src.internalId;
    this.type = src.type;
    this.identifier = src.identifier;
    if (src.readAcl != null) {
      this.readAcl = new AccessControlList();
      this.readAcl.copyFrom(src.readAcl);
    } else {
      this.readAcl = null;
    }
    if (src.writeAcl != null) {
      this.writeAcl = new AccessControlList();
      this.writeAcl.copyFrom(src.writeAcl);
    } else {
      this.writeAcl = null;
    }
    this.subject = src.subject;
    this.plainFormat = src.plainFormat;
    if (src.body != null)
      this.body = src.body.copy();
    else
      this.body = null;
    if (src.bodyKeys != null)
      this.bodyKeys = copyKeys(src.bodyKeys);
    if (src.fileAttachments != null) {
      this.fileAttachments = new ArrayList();
      this.fileAttachments.addAll(src.fileAttachments);
    }
    if (src.userAttachments != null) {
      this.userAttachments = new ArrayList();
      this.userAttachments.addAll(src.userAttachments);
    }
    if (src.imageAttachments != null) {
      this.imageAttachments = new ArrayList();
      this.imageAttachments.addAll(src.imageAttachments);
    }
    this.active = src.active;
    if (src.subjectKeys != null)
      this.subjectKeys = copyKeys(src.subjectKeys);
    return;
  }

  /**
   * Shares access lists, key collections and attachment lists with the source; only the subject
   * string and body are copied. Throws NullPointerException when the source subject is null.
   */
  public void shallowCopyFrom(EmailItem src) {
    this.internalId = src.internalId;
    this.type = src.type;
    this.identifier = src.identifier;
    this.readAcl = src.readAcl;
    this.writeAcl = src.writeAcl;
    this.subject = new String(src.subject);
    this.subjectKeys = src.subjectKeys;
    this.plainFormat = src.plainFormat;
    if (src.body != null)
      this.body = src.body.copy();
    else
      this.body = null;
    this.bodyKeys = src.bodyKeys;
    this.fileAttachments = src.fileAttachments;
    this.userAttachments =src.userAttachments;
    this.imageAttachments = src.imageAttachments;
    this.active = src.active;
    return;
  }

  /**
   * Makes a uniquely-allocated copy of the specified key collection.
   */

  private Collection copyKeys(Collection src) {
    TreeSet keys = new TreeSet();

    if (src != null) {
      Iterator i = src.iterator();

      while (i.hasNext()) {
        // Each key is rebuilt with Header.Key's copy constructor, so the new set shares no key
        // objects with the source.
        Header.Key k = new Header.Key(i.next());
        keys.add(k);
      }
    }

    return keys;
  }
  
  ///////////////////////////////////////////////////////
  //
  // Referencing
  //
  ///////////////////////////////////////////////////////
  
  /**
   * Determines whether this object references the specified item through its
   * subject and body keys, access lists or user attachments.
   * 
   * @param item
   *          Item to find references to within this object.
   * @return True if the item is referenced within the Email item.
   */
  
  public boolean referencesItem(Object item) {
    if (hasSubject() && this.subjectKeys != null) {
      Iterator q = this.subjectKeys.iterator();
      while (q.hasNext()) {
        Header.Key k = (Header.Key) q.next();
        if (k.referencesItem(item))
          return true;
      }
    }
    if (hasBody() && this.bodyKeys != null) {
      Iterator q = this.bodyKeys.iterator();
      while (q.hasNext()) {
        Header.Key k = (Header.Key) q.next();
        if (k.referencesItem(item))
          return true;
      }
    }
    if(readAcl != null && readAcl.referencesItem(item))
        return true;
    if(writeAcl != null && writeAcl.referencesItem(item))
        return true;
    if(hasUserAttachments()){
      for(int i = 0; i < userAttachments.size(); i++){
        if (((UserDefinedAttachment)userAttachments.get(i)).referencesItem(item))
          return true;
      }
    }
    return false;
  }
  
  ///////////////////////////////////////////////////////
  //
  // Key substitution
  //
  ///////////////////////////////////////////////////////

  /**
   * Refreshes the subject and body keys against the current field values and
   * rewrites the subject and body text accordingly.
   */
  
  public void refreshKeys(Sandbox sb) {
    if (hasSubject()) {
      StringBuffer sb1 = new StringBuffer(this.subject);

      // Subject keys are parsed strictly the first time; after substitution the rewritten text is
      // reparsed leniently.
      if (this.subjectKeys == null || this.subjectKeys.size() == 0) {
        this.subjectKeys = new TreeSet();
        Header.parseString(sb, sb1.toString(), this.subjectKeys, true, Header.getParseListForId(sb, type), false);
      }

      if (this.subjectKeys.size() > 0) {
        Iterator i = this.subjectKeys.iterator();

        while (i.hasNext())
          ((Header.Key) i.next()).resolveField(sb);
        // Removes the end marker before substitution; the reparse that follows builds the set
        // again from the new text.
        Header.removeEndMarker(this.subjectKeys);
        Header.substituteKeys(sb, sb1, this.subjectKeys, Header.getParseListForId(sb, type));
        Header.parseString(sb, sb1.toString(), this.subjectKeys, true, Header.getParseListForId(sb, type), true);
      }

      this.subject = sb1.toString();
    }

    if (hasBody()) {
      // With no body keys the body is only parsed, not substituted in that branch; the size check
      // below then decides on substitution.
      if (this.bodyKeys == null) {
        this.bodyKeys = new TreeSet();
        Header.parseDocumentText(sb, body, this.bodyKeys, true, Header.getParseListForId(sb, type), false);
      } else {
        Iterator i = this.bodyKeys.iterator();

        while (i.hasNext())
          ((Header.Key) i.next()).resolveField(sb);
        Header.removeEndMarker(this.bodyKeys);
      }

      if (this.bodyKeys.size() > 0) {
        Header.substituteDocumentKeys(sb, body, bodyKeys, Header.getParseListForId(sb, type), true);
        Header.parseDocumentText(sb, body, bodyKeys, true, Header.getParseListForId(sb, type), true);
      }
    }
  }

  /** The header keys of the body parsed for sending, or null when not collected yet. */
  public Set getObjectIds() {
    return objectIds;
  }

  public void setObjectIds(Set objectIds) {
    this.objectIds = objectIds;
  }

  /**
   * Readies a template for use in the given sandbox: its subject and body are parsed for the
   * header keys they hold.
   */
  public void prepareTemplate(Sandbox sb) {
    parseSubject(sb);
    parseBodyKeysDefault(sb);
  }

  /**
   * Lets go of what prepareTemplate bound to the sandbox: the parsed subject and body keys.
   */
  public void releaseTemplate(Sandbox sb) {
    this.subjectKeys = null;
    this.bodyKeys = null;
  }

  /**
   * Substitutes key references in the e-mail, filtering out references on
   * NULL items.
   */

  public boolean resolveAll(Sandbox sb) {
    return resolveAllFields(sb, null, false, true);
  }

  /**
   * Substitutes key references in the e-mail with the given NULL filtering.
   */
  
  public boolean resolveAllOptional(Sandbox sb, boolean filterNull) {
    return resolveAllFields(sb, null, false, filterNull);
  }

  /**
   * Substitutes key references in the subject and body, applies field access
   * to the access lists and resolves the user attachments.
   * 
   * @param sb
   *          Resolution context.
   * @param role
   *          Field data for the access lists; when null, the e-mail type is
   *          used.
   * @param partial
   *          When true, keys are resolved but the text is not rewritten.
   * @param filterNull
   *          Whether to filter out references on NULL items.
   */

  public boolean resolveAllFields(Sandbox sb, FieldDataProvider role, boolean partial, boolean filterNull) {
    // When the body keys carried an end marker, refreshKeys runs first so the subject and body are
    // reparsed before the per-key resolution below.
    if (Header.removeEndMarker(this.bodyKeys))
      refreshKeys(sb);

    if (hasSubject()) {
      StringBuffer sb1 = new StringBuffer(this.subject);

      this.subjectKeys = resolveSubjectKeys(sb, sb1, this.subjectKeys, partial, filterNull);

      this.subject = sb1.toString();
    }

    if (hasBody()) {
      this.bodyKeys = resolveBodyKeys(sb, this.body, this.bodyKeys, partial, filterNull);
    }
    // A role supplies field access for the access lists; without one the e-mail type sets the
    // access level.
    if (readAcl != null) {
      if(role != null)
        readAcl.applyFieldAccess(role, sb);
      else
        readAcl.setAccessLevel(getTypeValue(), sb);
    }
    if (writeAcl != null) {
      if(role != null)
        writeAcl.applyFieldAccess(role, sb);
      else
        writeAcl.setAccessLevel(getTypeValue(), sb);
    }
    if(hasUserAttachments()){
      for(int i = 0; i < userAttachments.size(); i++){
        ((UserDefinedAttachment)userAttachments.get(i)).resolveContent(sb, partial);
      }
    } 
    return true;
  }

  /**
   * Resolves the keys defined over the subject string in the e-mail
   * 
   * @param sb
   *          Context for resolution
   * @param sb1
   *          Subject string buffer to change
   * @param keys
   *          Key collection for the subject string
   * @param partial
   *          When true, the subject text is not rewritten
   * @param filterNull
   *          Whether to filter out references on NULL items.
   * @return Collection (subselected or newly initialized)
   */

  private Collection resolveSubjectKeys(Sandbox sb, StringBuffer sb1, Collection keys, boolean partial,
          boolean filterNull) {
    // A null key set is replaced with an empty one, which the parse below then fills when partial
    // is false.
    if (keys == null) {
      keys = new TreeSet();
    } else { // Substitute with field data
      Iterator i = keys.iterator();

      while (i.hasNext())
        ((Header.Key) i.next()).resolveField(sb);

      if (!partial)
        Header.substituteKeys(sb, sb1, keys, Header.getParseListForId(sb, type), filterNull);
    }

    if (!partial)
      Header.parseString(sb, sb1.toString(), keys, true, Header.getParseListForId(sb, type), filterNull);

    return keys;
  }

  /**
   * Resolves the keys defined over the body document in the e-mail
   * 
   * @param sb
   *          Context for resolution
   * @param doc
   *          Body document to change
   * @param keys
   *          Key collection for the body document
   * @param partial
   *          When true, the body text is not rewritten
   * @param filterNull
   *          Whether to filter out references on NULL items.
   * @return Collection (subselected or newly initialized)
   */

  private Collection resolveBodyKeys(Sandbox sb, ExtForumPostDocument doc, Collection keys, boolean partial,
          boolean filterNull) {
    if (keys == null) {
      keys = new TreeSet();
    } else {
      Iterator i = keys.iterator();

      while (i.hasNext())
        ((Header.Key) i.next()).resolveField(sb);

      if (!partial)
        Header.substituteDocumentKeys(sb, doc, keys, Header.getParseListForId(sb, type), filterNull);
    }

    if (!partial) {
      // A non-zero parse result is logged and otherwise ignored; the method still returns the
      // keys.
      if (Header.parseDocumentText(sb, doc, keys, true, Header.getParseListForId(sb, type), filterNull) != 0) {
        log.error("Email has mistached content, check inserted Begin/End loops.  Type: " + type + " Subject: " + subject); //$NON-NLS-1$  //$NON-NLS-2$
      }
    }

    return keys;
  }
  
  ///////////////////////////////////////////////////////
  //
  // Localization
  //
  ///////////////////////////////////////////////////////
  
  public void getLocalizableItems(Object sandbox, long filters, 
      String namespace, List<LocalizableItem> receiver) {
  }
}
