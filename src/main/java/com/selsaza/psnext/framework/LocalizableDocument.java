package com.selsaza.psnext.framework;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.collaboration.ExtForumPostDocument;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.Util;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.text.MessageFormat;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.TreeMap;

/**
 * LocalizableDocument holds styled documents keyed by language code. The base
 * document uses the key xx and the edit document uses the key EDIT.
 *
 */

public class LocalizableDocument implements Externalizable, Cloneable {
  /**
   * Localized labels are obtained from this resource bundle.
   */
  public static ResourceBundle resources = ExtResourceBundle.forBaseName ("framework.LocalizableDocument");
  
  /**
   * The serial version UID.
   */
  public static final long serialVersionUID = -1;

  /**
   * Stays null until writeExternal generates a uid for a non-empty document or a caller sets it;
   * reset clears it again.
   */
  private String label;
  /**
   * Keys are "xx" for the base, "EDIT" for the working copy, or a language code; a TreeMap keeps
   * serialization order stable by key.
   */
  private TreeMap<String, ConvertableStyledDocument> documents = new TreeMap<String, ConvertableStyledDocument>();

  
  /**
   * Creates a new empty localized document.
   */
  public LocalizableDocument() {
    this.documents.put ("xx", new ConvertableStyledDocument());
  }
  
  /**
   * Creates a new localized document from a <code>ConvertableStyledDocument</code>.
   * @param doc
   */
  public LocalizableDocument (ConvertableStyledDocument doc) {
    // The end marker is added only when the incoming document already has header keys; an empty or
    // null key list is left untouched.
    if (doc.headerKeys != null && doc.headerKeys.size() > 0) {
      Header.addEndMarker(doc.headerKeys);
    }
    this.documents.put("xx", doc);
  }
  
  /**
   * Creates a new localized document from an <code>ExtForumPostDocument</code>.
   * @param posts
   * @param crossProjectSlicedViews
   */
  public LocalizableDocument (ExtForumPostDocument posts, Collection crossProjectSlicedViews) {
    this(new ConvertableStyledDocument(posts, crossProjectSlicedViews));
  }

  /**
   * Copy constructor: each document is rebuilt through createDocument, so edits to the copy do not
   * reach the source map entries.
   */
  public LocalizableDocument(final LocalizableDocument document) {
    for (final Map.Entry<String, ConvertableStyledDocument> entry : document.documents.entrySet()) {
      this.documents.put (entry.getKey(), (ConvertableStyledDocument)entry.getValue().createDocument());
    }
    this.label = document.label;
  }
  
  /**
   * Returns an empty string.
   *
   */
  public String toString() {
    return "";
  }
  
  /**
   * Gets the label.
   * @return
   */
  public String getLabel() {
    return label;
  }

  
  /**
   * Sets the label.
   *
   * @param label
   *            The new label.
   */
  public void setLabel(String label) {
    this.label = label;
  }

  /**
   * Resets the document to base .
   */
  public void reset() {
    reset (true);
  }

  /**
   * Resets the document.
   *
   * @param userMode
   *            Whether only the current document should be kept, as the base
   *            document.
   */
  public void reset(final boolean userMode) {
    label = null;
    if (userMode) {
      // The current document is taken before clearing, so an EDIT or language copy survives as the
      // new base.
      final ConvertableStyledDocument base = getCurrentDocument();
      documents.clear();
      documents.put ("xx", base);
    }
  }

  /**
   * Gets the current document. If there is no edit document, return the
   * document of the current language, or else the base document.
   *
   * @return The document.
   */
  public ConvertableStyledDocument getCurrentDocument() {
    // An open EDIT copy wins over any language entry, so readers see unsaved edits while editing
    // is in progress.
    ConvertableStyledDocument documentValue = (ConvertableStyledDocument) documents.get ("EDIT");
    if (documentValue == null) {
      documentValue = getDocumentOrDefault (Util.getCurrentLanguageCode());
    }
    return documentValue;
  }

  /**
   * Gets the localized document, or the base document if there is none.
   *
   * @param key
   *            The key.
   * @return The document.
   */
  public ConvertableStyledDocument getDocumentOrDefault(final String key) {
    // Falls back to the base only when the key is absent; returns null if neither the key nor "xx"
    // is present.
    ConvertableStyledDocument d = (ConvertableStyledDocument) documents.get(key);
    if (d == null) {
      d = (ConvertableStyledDocument) documents.get("xx");
    }
    return d;
  }

  /**
   * Gets the localized document.
   *
   * @param key
   * @return
   */
  public ConvertableStyledDocument getDocument(final String key) {
    final ConvertableStyledDocument d = (ConvertableStyledDocument) documents
        .get(key);
    return d;
  }

  /**
   * Copies the document to an edit document that can be edited.
   */
  public void copyToEdit() {
    // The edit copy is built from what the user currently sees, so editing starts from the EDIT,
    // language or base version in that order.
    final ConvertableStyledDocument current = getCurrentDocument();
    final Object obj = current.createDocument();
    final ConvertableStyledDocument editDoc = (ConvertableStyledDocument) obj;
    putDocument("EDIT", editDoc);
  }

  /**
   * Refreshes and applies the headers of the edit document, or of the current
   * document if there is no edit document. A modified edit document is moved
   * to the current language code.
   *
   * @param sandbox
   *            The Sandbox that is the source of the document values.
   * @param position
   *            The header position.
   *
   */
  public void applyChanges(final Sandbox sandbox, final int position) {
    boolean isEdit = true;
    ConvertableStyledDocument caption = documents.get("EDIT");
    if (caption == null) {
      caption = getCurrentDocument();
      isEdit = false;
    }

    // Headers are refreshed before they are applied; empty documents are skipped entirely.
    if (caption != null && caption.getLength() > 0) {
      caption.refreshHeaders(sandbox, position, false);
      caption.applyHeaders(sandbox, position);
    }
    // An unmodified EDIT copy stays under "EDIT", so it keeps masking the language documents until
    // reset or replaced.
    if (isEdit && caption.modified) {
      documents.remove("EDIT");
      documents.put(Util.getCurrentLanguageCode(), caption);
    }
  }

  /**
   * Sets the document. It is stored under the current language code when a
   * base document exists and either that language already has a document or
   * the workflow style is enabled; otherwise it becomes the base document. A
   * null document removes the entry.
   *
   * @param doc
   *            The document to set.
   */
  public void setDocument(final ConvertableStyledDocument doc) {

    // A language entry is created only once a base exists; the first document ever set always
    // becomes the base.
    if (documents.containsKey("xx") && (documents.containsKey(Util.getCurrentLanguageCode())
        || Util.isClient() && Client.getInstance() != null
        && Client.getInstance().getUserOptions().getGlobalOptions().isWorkflowStyleEnabled())) {
      putDocument(Util.getCurrentLanguageCode(), doc);
    } else {
      putDocument("xx", doc);
    }
  }

  /**
   * Stores the document under the given code, or removes the code when the
   * document is null.
   *
   * @param code
   *            The document code (EDIT, xx or a language code).
   * @param doc
   *            The document to set.
   */
  public void putDocument(final String code, final ConvertableStyledDocument doc) {
    // Passing null deletes the entry, so putDocument("xx", null) leaves the object without a base
    // and getDocumentOrDefault may return null.
    if (doc != null) {
      documents.put(code, doc);
    } else {
      documents.remove(code);
    }
  }

  /**
   * Determines whether there are no documents.
   *
   * @return True or false.
   */
  public boolean isEmpty() {
    return documents.isEmpty();
  }

  /**
   * Whether the item is referenced in any of the documents.
   *
   * @param item
   *            The item to check.
   * @return True or false.
   */
  public boolean referencesItem(Object item) {
    for (final Iterator<ConvertableStyledDocument> i = documents.values().iterator(); i.hasNext();) {
      if ((i.next()).referencesItem(item)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Propagates header changes to all documents in the collection.
   *
   * @param sandbox
   * @param offset
   * @param oldItems
   */
  public void applyToAll(final Sandbox sandbox, final int offset, final Set oldItems) {
    for (final Iterator<ConvertableStyledDocument> i = documents.values().iterator(); i.hasNext();) {
      final ConvertableStyledDocument doc = (ConvertableStyledDocument) i.next();
      doc.propagateHeaders(sandbox, offset, oldItems);
    }
  }

  /**
   * Writes the documents and the label to an object stream.
   *
   * @param out
   *            The output object stream of data.
   */
  public void writeExternal(final ObjectOutput out) throws IOException {
    // format version
    out.writeInt(1);
    // Stream layout: version int, then key and content pairs, then a null key as terminator, then
    // the label.
    for (final Iterator<Map.Entry<String, ConvertableStyledDocument>> i = documents.entrySet().iterator(); i.hasNext();) {
      final Map.Entry<String, ConvertableStyledDocument> entry = (Map.Entry<String, ConvertableStyledDocument>) i
          .next();
      out.writeObject(entry.getKey());
      final ConvertableStyledDocument document = (ConvertableStyledDocument) entry.getValue();
      document.writeContent(out);
    }
    // The null key ends the loop in readExternal; it must be written even when the map is empty.
    out.writeObject(null);

    // a non-empty document always gets a label
    if (!isEmpty() && label == null) {
      // Writing mutates the object: a non-empty document without a label gets a fresh uid, which
      // persists after serialization.
      label = Util.generateUid();
    }
    out.writeObject(label);
  }

  /**
   * Reads from an object stream.
   *
   * @param in
   *            The input object stream of data.
   */
  public void readExternal(final ObjectInput in) throws IOException, ClassNotFoundException {
    final int version = in.readInt();
    // Version 0 streams hold whole serialized documents; later versions hold only content read by
    // readContent.
    for (Object key = in.readObject(); key != null; key = in.readObject()) {
      ConvertableStyledDocument doc;
      if (version == 0) {
        doc = (ConvertableStyledDocument) in.readObject();
      } else {
        doc = new ConvertableStyledDocument();
        doc.readContent(in);
      }
      // Entries are added to the existing map, so a freshly constructed instance keeps its empty
      // "xx" base unless the stream supplies one.
      documents.put((String) key, doc);
    }

    label = (String) in.readObject();
  }

  public Object clone() {
    return new LocalizableDocument(this);
  }
  
  /**
   * Sets the Status Bar string to empty in WorkFlow Style UI only
   */
  public static void clearStatusBar()
  {
    if (Util.isClient() && Client.getInstance() != null && Client.getInstance().getUserOptions().getGlobalOptions().isWorkflowStyleEnabled())
    {
      GlobalUserOptions gUO = Client.getInstance().getUserOptions().getGlobalOptions();
      Client.setStatusText("");
    }
  }
 
  public void updateStatusBar()
  {
    if (Util.isClient() && Client.getInstance() != null && Client.getInstance().getUserOptions().getGlobalOptions().isWorkflowStyleEnabled())
    {
      GlobalUserOptions gUO = Client.getInstance().getUserOptions().getGlobalOptions();
      // The help url value is used as the document key here; a missing key falls back to the base
      // document.
      final ConvertableStyledDocument caption = getDocumentOrDefault(gUO.getHelpUrl());
      String captionString = Util.toDisplayText(resources.getString("EMPTY"));
      if (caption != null)
      {
          captionString = caption.toText(Util.getSandbox());
      }
      Client.setStatusText(MessageFormat.format(resources.getString("Status_bar_text_0_1"), gUO.getHelpUrl(), captionString));
    }
  }
}
