/*
 * Adds a localizable name to an e-mail item and keeps it through copying, equality and
 * serialization. Serialization wraps the superclass data between a name-level version number and
 * the name itself. Comparison checks the name and then the type and body text. A reference copy
 * carries just the name, internal id and an empty body. In by-name resolve mode, that reference is
 * matched to a template from the sandbox's e-mail setup.
 */
package com.selsaza.psnext.framework;

import com.selsaza.psnext.collaboration.ExtForumPostDocument;
import com.selsaza.psnext.setup.EmailSetupObject;
import com.selsaza.psnext.setup.LocalizableItem;
import com.selsaza.psnext.util.ItemReferencer;
import com.selsaza.psnext.util.LocalizableNamedItem;
import com.selsaza.psnext.util.LocalizableString;
import com.selsaza.psnext.util.MutableNamedItem;
import com.selsaza.psnext.util.ResolveMode;
import com.selsaza.psnext.util.SerializableReferenceProvider;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * E-mail item with a localizable name.
 */

public class EmailNamedItem extends EmailItem implements MutableNamedItem, Externalizable,
        SerializableReferenceProvider, LocalizableNamedItem, ItemReferencer {
  /**
   * Used for serialization
   */
  public static final long serialVersionUID = 1L;

  /**
   * May be null, as after the no-argument or EmailItem-copy constructors; getName and setName
   * create an empty one on first use.
   */
  private LocalizableString localizedName;

  public EmailNamedItem() {
  }

  /**
   * If src is null, only the type is set; the name is cleared either way.
   */
  public EmailNamedItem(EmailItem src, int type) {
    super(src, type);
    this.localizedName = null;
  }

  /**
   * The implicit super() first runs EmailItem's default constructor, which sets type 22 and an
   * empty subject; the type is then overwritten here.
   */
  public EmailNamedItem(String name, int type) {
    this.localizedName = new LocalizableString(name);
    super.type = type;
  }

  public EmailNamedItem(EmailNamedItem src) {
    super(src);
    this.localizedName = new LocalizableString(src.localizedName);
  }

  public void writeExternal(ObjectOutput out) throws IOException {
    // This name-level version is written before the superclass's own version, so readExternal must
    // read it first to keep the stream aligned.
    out.writeInt(1);
    super.writeExternal(out);
    out.writeObject(localizedName);
  }

  public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
    int ver = in.readInt();
    super.readExternal(in);
    // Version 0 streams store the name as a plain String, which is wrapped into a
    // LocalizableString here.
    if (ver > 0) {
      localizedName = (LocalizableString) in.readObject();
    } else {
      String name = (String) in.readObject();
      localizedName = new LocalizableString(name);
    }
  }

  public boolean equals(Object obj) {
    if (obj == null || !(obj instanceof EmailNamedItem))
      return false;
    EmailNamedItem other = (EmailNamedItem) obj;
    // A null name matches only another null name.
    if (localizedName == null ? other.localizedName != null : !localizedName.equals(other.localizedName))
      return false;
    // Only reached when the names match; the superclass then compares type and body plain text.
    return super.equals(other);
  }

  public String getName() {
    if (this.localizedName == null)
      this.localizedName = new LocalizableString();
    return this.localizedName.getLocalized();
  }

  public LocalizableString getLocalizedName() {
    return this.localizedName;
  }

  public void setName(String name) {
    if (this.localizedName == null)
      this.localizedName = new LocalizableString();
    this.localizedName.setValue(name);
  }

  public String toString() {
    return getName();
  }

  public void copyNamedFrom(EmailNamedItem src) {
    this.localizedName = new LocalizableString(src.localizedName);
    super.copyFrom(src);
    return;
  }

  public void shallowCopyNamedFrom(EmailNamedItem src) {
    // The name object is shared with src, so setName on either item changes both.
    this.localizedName = src.localizedName;
    super.shallowCopyFrom(src);
    return;
  }

  public Object clone() {
    return new EmailNamedItem(this);
  }

  public SerializableReferenceProvider getSerializableReference() {
    EmailNamedItem i = new EmailNamedItem();
    // An empty document keeps the body non-null in the reference copy.
    i.body = new ExtForumPostDocument();
    i.localizedName = this.localizedName;
    i.setInternalId(getInternalId());
    return i;
  }

  public SerializableReferenceProvider resolve(Sandbox sb) {
    // In any other resolve mode, the item resolves to itself.
    if (sb.getResolveMode() == ResolveMode.BY_NAME) {
      EmailSetupObject dictionary = sb.getEmailSetup();
      Integer typeId = getType();
      EmailNamedItem i = EmailSetupObject.findTemplateEmail((EmailNamedItemList) dictionary.getTemplateHash().get(
              typeId), getName(), -1);
      if (i == null) {
        // If no match turns up in the main template list for this type, each language's map is
        // searched for the same type and name.
        if (dictionary.getTemplateLangMap() != null) {
          for (Iterator q = dictionary.getTemplateLangMap().values().iterator(); q.hasNext();) {
            i = EmailSetupObject.findTemplateEmail((EmailNamedItemList) ((HashMap) q.next()).get(typeId), getName(), -1);
            if (i != null)
              break;
          }
        }
        // A match found in a language map is swapped for the main-list entry with the same
        // internal id. Without such an entry, the language match itself is returned.
        if (i != null) {
          EmailNamedItemList list = (EmailNamedItemList) dictionary.getTemplateHash().get(typeId);
          if (list != null)
          for (Iterator q = list.iterator(); q.hasNext();) {
            EmailNamedItem peer = (EmailNamedItem) q.next();
            if (i.getInternalId() == peer.getInternalId())
              return peer;
          }
        }
      }
      if (i != null)
        return i;
    }
    return this;
  }

  public boolean referencesItem(Object item) {
    // An item always counts as referencing itself, before its keys, access lists and attachments
    // are checked.
    if (this == item)
      return true;
    return super.referencesItem(item);
  }

  public LocalizableString getLocalizableString() {
    return localizedName;
  }

  public void getLocalizableItems(Object sandbox, long filters, String namespace, List<LocalizableItem> receiver) {
  }
}
