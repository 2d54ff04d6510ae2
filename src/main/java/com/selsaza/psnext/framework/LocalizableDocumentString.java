package com.selsaza.psnext.framework;

import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.LocalizableString;
import com.selsaza.psnext.util.Util;

import java.util.List;
import java.util.ResourceBundle;

/**
 * LocalizableDocumentString overrides LocalizableString so that its values are
 * kept in a LocalizableDocument, such as a header, a footer or a report
 * document.
 * 
 *
 */
public class LocalizableDocumentString extends LocalizableString implements
    LocalizableString.DocumentContainer {
  
  public static ResourceBundle resources = ExtResourceBundle.forBaseName ("framework.LocalizableDocumentString");
  /**
   * The order must match sectionIndex values: 0 header, 1 footer, 2 report document.
   */
  public final static String[] sectionNames = { resources.getString ("Header"), resources.getString ("Footer"), resources.getString ("Report_Document")};
  
  public LocalizableDocument document;
  
  // the header position within the document
  public int index = -1;
  /**
   * -1 means no section, so getDocumentName returns the generic item name.
   */
  public int sectionIndex = -1;

  public LocalizableDocumentString (final LocalizableDocument document, final int index, final int sectionIndex) {
    this(document, index);
    this.sectionIndex = sectionIndex;
  }

  public LocalizableDocumentString (final LocalizableDocument document, final int index) {
    this(document);
    this.index = index;
  }
  
  public LocalizableDocumentString (final LocalizableDocument document) {
    this.document = document;
    // The uid is stored in the wrapped document's label, so two strings sharing a document share
    // one uid.
    super.setUid(this.document.getLabel());
  }

  public String getUid() {
    return document.getLabel();
  }

  public void setUid(final String uid) {
    document.setLabel(uid);
  }

  public void reset() {
    document.reset();
  }

  public void resetWithBase(boolean userMode) {
    document.reset (userMode);
  }


  /**
   * LocalizableDocumentStrings are never empty.
   */
  public boolean isEmpty4() {
    return false;
  }

  /**
   * Gets the overridden document value for the document code.
   * @param code The code for the document such as local code of "EDIT".
   * @return The localized document.
   */
  public String getOverride(final String code) {
    final ConvertableStyledDocument caption = document.getDocument(code);
    // Both a missing and an empty document read as "", so callers cannot tell them apart.
    if (caption != null && caption.getLength() > 0) {
      return caption.toText(Util.getSandbox());
    }
    return "";
  }

  /**
   * Sets the overridden value for the document.
   * @param code The code for the document such as local code of "EDIT".
   * @param value The new overridden value. 
   */
  public void setOverride(final String code, final String value) {
    // A new document replaces the old one instead of being edited in place; items come from the
    // existing language or base document.
    final ConvertableStyledDocument caption = new ConvertableStyledDocument();
    final List contentItems = getItemList(code);
    caption.insertContent(value, this.index, contentItems);
    document.putDocument(code, caption);
  }

  /**
   * Attaches the refreshed header or footer document.
   * @param sandbox
   * @param code
   */
  public void attachDocument(final Sandbox sandbox, final String code) {
    final ConvertableStyledDocument caption = document.getDocument(code);
    if (caption != null) {
      caption.refreshHeaders(sandbox, index, true);
    }
  }

  /**
   * Sets the value  for the currently selected language.
   * @param value The new value.
   */
  public void setValue(final String value) {
    setOverride(Util.getCurrentLanguageCode(), value);
  }

  /**
   * Clears the overrides, but retains the base value.
   */
  public void clearOverrides() {
    for (int i = 0; i < Util.getLanguageCodes().length; i++) {
      // An empty value yields an empty document rather than removing the entry, so getOverride
      // returns "" while getDocument still finds it.
      setOverride(Util.getLanguageCodes()[i], "");
    }
  }

  /**
   * Gets the base document value.
   * @return value
   */
  public String getBase() {
    return getOverride("xx");
  }

  /**
   * Sets the base document value.
   * @param value The new base value.
   */
  public void setBase(final String value) {
    setOverride("xx", value);
  }

  /**
   * Returns a clone of this LocalizableDocumentString
   */
  public Object clone() {
    // The clone shares the same LocalizableDocument, so document changes through either object are
    // seen by both.
    return new LocalizableDocumentString(document, index, sectionIndex);
  }

  /**
   * Gets the item list for the specified key.
   * 
   * @param key
   *            The language code; an empty key, or one without content, uses
   *            the base document xx.
   * @return The item list.
   */
  public List getItemList (String key)
  {
    // Falls back to base items for an empty key or a missing or empty document; a null key throws
    // here.
    if (key.isEmpty() || document.getDocument(key) == null || document.getDocument(key).getLength() == 0)
    {
      key = "xx";
    }
    ConvertableStyledDocument doc = document.getDocument(key);
    if (doc != null)
    {
      return ((ConvertableStyledDocument) doc).getImages();
    }
    return null;
  }

  /**
   * Gets the document for the code.
   * 
   * @param code
   *            The code; an empty code means xx for base.
   * @param create
   *            Whether the document should be created if not found.
   * @return The document.
   */
  public ConvertableStyledDocument findDocument(String code, final boolean create)
  {
    if (code.isEmpty())
    {
      code = "xx";
    }
    ConvertableStyledDocument d = document.getDocument(code);
    // With create false, a missing code returns null and the map is unchanged.
    if (d == null && create)
    {
      d = new ConvertableStyledDocument();
      document.putDocument(code, d);
    }
    return d;
  }

  /**
   * Gets a user friendly name for the document.
   * 
   * @return The name of the document.
   */
  public String getDocumentName()
  {
    if (sectionIndex != -1) {
      return sectionNames[sectionIndex];
    }
    return resources.getString("Document_Item");
  }

}
