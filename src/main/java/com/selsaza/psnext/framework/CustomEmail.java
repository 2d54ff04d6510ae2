/*
 * Holds one configurable email rule: a type, a localizable name, an optional filter field with a
 * filter list, a bit set of trigger ids that act as recipients, and the EmailItem that carries the
 * message. When a trigger fires, sendTriggered checks that trigger's bit, resolves fields against
 * the sandbox, evaluates the filter against the provider and hands the EmailItem to
 * MailServerProcessor. sendToAll instead passes a provider list and a project collection to
 * MailClientProcessor and shows any errors in a dialog. As a SolutionItem it can be reduced to a
 * name, id and batch reference and later resolved back to a live entry in the sandbox's batch or
 * custom list. Its fields are written through Externalizable behind a version number, so older
 * streams still load.
 */
package com.selsaza.psnext.framework;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.fieldengine.Field;
import com.selsaza.psnext.fieldengine.FieldBooleanData;
import com.selsaza.psnext.fieldengine.FieldData;
import com.selsaza.psnext.fieldengine.FieldDataProvider;
import com.selsaza.psnext.fieldengine.FieldListProvider;
import com.selsaza.psnext.fieldengine.FilterField;
import com.selsaza.psnext.mail.MailClientProcessor;
import com.selsaza.psnext.mail.MailServerProcessor;
import com.selsaza.psnext.projectplanner.AsgnSummaryPerson;
import com.selsaza.psnext.setup.LocalizableItem;
import com.selsaza.psnext.util.ExtException;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.LinkedNodeList;
import com.selsaza.psnext.util.LocalizableString;
import com.selsaza.psnext.util.Log;
import com.selsaza.psnext.util.ResolveMode;
import com.selsaza.psnext.util.ScrollableMsgDlg;
import com.selsaza.psnext.util.SerializableReferenceProvider;
import com.selsaza.psnext.util.Slot;
import com.selsaza.psnext.util.SolutionItem;
import com.selsaza.psnext.util.UnresolvableMode;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.BitSet;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ResourceBundle;
import java.util.Vector;

import unnamed.TriggerRegistry;

/**
 * Every field is public and mutable; the copy constructors, copyFrom and shallowCopyFrom differ in
 * which referenced objects the copy shares with its source.
 */
public class CustomEmail implements Externalizable, SolutionItem {
    public static ResourceBundle messages = ExtResourceBundle.forBaseName("framework.CustomEmail");
    private static Log log = Log.getLoggerFor(CustomEmail.class);
    public static final long serialVersionUID = 1;
    /**
     * Used as an index into FieldListProvider.typeNames; the values 25 and 26 get special handling
     * in getEffectiveType and the special-type helpers.
     */
    public int type;
    public LocalizableString name;
    public Field field;
    public Vector filters;
    /**
     * One bit per trigger id; sendTriggered and getRecipientNames test the bit for a trigger's id.
     * Construction and readExternal both replace null with an empty set.
     */
    public BitSet recipientBits;
    public EmailItem emailItem;
    public boolean active;
    public boolean sendOnce = false;
    public boolean batch = false;
    /**
     * Stays -1 until setInternalId, a copy, or a version 4 or later stream sets it; resolve in
     * BY_ID mode matches on this value.
     */
    public long internalId = -1;
    public int position;
    /**
     * Not written by writeExternal, so an object that is read back starts with false.
     */
    public transient boolean triggered = false;

    public static class EmailException extends RuntimeException {
    }

    /**
     * readExternal needs this public no-argument constructor; delegating with type 1 leaves
     * filters and recipientBits non-null before any stream data is applied.
     */
    public CustomEmail() {
        this(1);
    }

    public CustomEmail(int type) {
        this(type, "", null, null, null, true, false, false);
    }

    public CustomEmail(int type, boolean batchFlag) {
        this(type, "", null, null, null, true, false, batchFlag);
    }

    /**
     * Treats the named item as a plain CustomEmail and makes a non-shallow copy through the copy
     * constructor.
     */
    public CustomEmail(CustomEmailNamedItem c) {
        this((CustomEmail) c);
    }

    public CustomEmail(int type, String name, Field field, BitSet recipients, EmailItem emailItem, boolean active, boolean sendOnce, boolean batch) {
        this.type = type;
        this.name = new LocalizableString(name);
        this.field = field;
        this.recipientBits = recipients;
        // A null recipient set is replaced by an empty one, so later bit lookups do not meet null.
        if (recipients == null) {
            this.recipientBits = new BitSet();
        }
        this.emailItem = emailItem;
        this.active = active;
        this.sendOnce = sendOnce;
        this.batch = batch;
        initFilters();
    }

    public CustomEmail(CustomEmail source) {
        this(source, false);
    }

    /**
     * A shallow copy shares name, field, filters and recipient bits with the source; a deep copy
     * clones the name and recipient bits but still shares field, emailItem and the filters Vector.
     * Both forms copy sendOnce.
     */
    public CustomEmail(CustomEmail source, boolean isShallow) {
        if (isShallow) {
            shallowCopyFrom(source);
        } else {
            this.type = source.type;
            this.name = new LocalizableString(source.name);
            this.field = source.field;
            this.recipientBits = (BitSet) source.recipientBits.clone();
            this.emailItem = source.emailItem;
            if (source.filters == null) {
                initFilters();
            } else {
                this.filters = source.filters;
            }
            this.active = source.active;
            this.batch = source.batch;
            this.sendOnce = source.sendOnce;
        }
        // internalId and position are copied on both paths; shallowCopyFrom does not touch them,
        // so the shallow path gets them only here.
        this.internalId = source.internalId;
        this.position = source.position;
    }

    /**
     * Makes the most independent copy: the filter field, every filter and the email item are
     * rebuilt as new objects and the bit set is cloned. A null source filter field leaves this
     * object's field as it was, and because initFilters keeps an existing Vector, the copied
     * filters are appended after any filters this object already holds.
     */
    public void copyFrom(CustomEmail source) {
        this.type = source.type;
        this.name = new LocalizableString(source.name);
        if (source.getFilterField() != null) {
            this.field = new FilterField(source.getFilterField());
        }
        this.recipientBits = (BitSet) source.recipientBits.clone();
        this.emailItem = new EmailItem(source.emailItem);
        initFilters();
        if (source.filters != null) {
            for (int i = 0; i < source.filters.size(); i++) {
                FilterField f = (FilterField) source.filters.get(i);
                this.filters.add(new FilterField(f));
            }
        }
        this.active = source.active;
        this.batch = source.batch;
        this.sendOnce = source.sendOnce;
        this.internalId = source.internalId;
        this.position = source.position;
    }

    /**
     * Copies references only, except that emailItem becomes a new EmailItem filled by its own
     * shallowCopyFrom; internalId and position are left unchanged.
     */
    public void shallowCopyFrom(CustomEmail source) {
        this.type = source.type;
        this.name = source.name;
        this.field = source.field;
        this.filters = source.filters;
        this.recipientBits = source.recipientBits;
        this.emailItem = new EmailItem();
        this.emailItem.shallowCopyFrom(source.emailItem);
        this.active = source.active;
        this.batch = source.batch;
        this.sendOnce = source.sendOnce;
    }

    /**
     * Delegates to the email item's resolveAll and does nothing when there is no email item.
     */
    public void prepareItem(Sandbox sandbox) {
        if (this.emailItem != null) {
            this.emailItem.resolveAll(sandbox);
        }
    }

    /**
     * Counterpart of prepareItem, delegating to refreshKeys on the email item when one exists.
     */
    public void releaseItem(Sandbox sandbox) {
        if (this.emailItem != null) {
            this.emailItem.refreshKeys(sandbox);
        }
    }

    /**
     * Binds the main field and each filter to the sandbox: a negative field id means the field is
     * prepared in place, otherwise findIn looks up the sandbox's instance, which replaces the
     * stored one. The result is true only when every non-null field and filter resolved; a failure
     * sets false but the loop keeps going, so the remaining filters are still processed.
     */
    public boolean resolveFields(Sandbox sandbox) {
        boolean dropped = true;
        if (this.field != null) {
            if (this.field.getFieldId() < 0) {
                if (!this.field.prepare(sandbox)) {
                    dropped = false;
                }
            } else {
                Field newField = (Field) this.field.findIn(sandbox);
                if (newField != null) {
                    this.field = newField;
                } else {
                    dropped = false;
                }
            }
        }
        if (this.filters != null && this.filters.size() > 0) {
            for (int i = 0; i < this.filters.size(); i++) {
                Field filterField = (Field) this.filters.get(i);
                if (filterField != null) {
                    if (filterField.getFieldId() < 0) {
                        if (!filterField.prepare(sandbox)) {
                            dropped = false;
                        }
                    } else {
                        // The found filter replaces its entry in the filters Vector, just as the
                        // main field is swapped in.
                        Field newFilterField = (Field) filterField.findIn(sandbox);
                        if (newFilterField != null) {
                            this.filters.set(i, newFilterField);
                        } else {
                            dropped = false;
                        }
                    }
                }
            }
        }
        return dropped;
    }

    @Override // com.selsaza.psnext.util.SolutionItem
    public boolean referencesItem(Object o) {
        if (this.field != null && (o instanceof Field)) {
            if (this.field.getFieldId() < 0 && this.field.isEquivalent((Field) o)) {
                return true;
            }
            if (this.field == o) {
                return true;
            }
        }
        if (this.filters != null && this.filters.size() > 0 && (o instanceof Field)) {
            for (int i = 0; i < this.filters.size(); i++) {
                Field f = (Field) this.filters.get(i);
                if (f != null) {
                    if (f.getFieldId() < 0 && f.isEquivalent((Field) o)) {
                        return true;
                    }
                    if (f == o) {
                        return true;
                    }
                }
            }
        }
        if (this.emailItem == o) {
            return true;
        }
        return this.emailItem != null && this.emailItem.referencesItem(o);
    }

    @Override // com.selsaza.psnext.util.SolutionItem
    public void getLocalizableItems(Object owner, long itemId, String itemName, List<LocalizableItem> l) {
    }

    public boolean isActive() {
        return this.active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public boolean isBatch() {
        return this.batch;
    }

    public boolean isTriggered() {
        return this.triggered;
    }

    public void setTriggered(boolean flag) {
        this.triggered = flag;
    }

    @Override // java.lang.Object
    public String toString() {
        return this.name.getLocalized();
    }

    @Override // com.selsaza.psnext.util.SolutionItem
    public void setName(String name) {
        // Creates the name holder on first use, so setName works even when no name was ever
        // assigned.
        if (this.name == null) {
            this.name = new LocalizableString();
        }
        this.name.setValue(name);
    }

    @Override // com.selsaza.psnext.util.SolutionItem
    public String getName() {
        return this.name.getLocalized();
    }

    public LocalizableString getLocalizedName() {
        return this.name;
    }

    public int getType() {
        return this.type;
    }

    public String getTypeLabel() {
        // The type indexes typeNames directly, so a type outside the array bounds throws
        // ArrayIndexOutOfBoundsException.
        return FieldListProvider.typeNames[this.type];
    }

    public void setType(int type) {
        this.type = type;
    }

    /**
     * The cast throws ClassCastException when field holds a Field that is not a FilterField; null
     * passes through unchanged.
     */
    public FilterField getFilterField() {
        return (FilterField) this.field;
    }

    public void setField(Field field) {
        this.field = field;
    }

    /**
     * Types 25 and 26 report as type 1; for example, an email of type 26 yields typeNames[1] from
     * getEffectiveTypeLabel.
     */
    public int getEffectiveType() {
        if (this.type == 25 || this.type == 26) {
            return 1;
        }
        return this.type;
    }

    public String getEffectiveTypeLabel() {
        return FieldListProvider.typeNames[getEffectiveType()];
    }

    /**
     * Only type 25 counts as special; type 26 is folded into type 1 by getEffectiveType but is not
     * special.
     */
    public boolean isSpecialType() {
        if (this.type == 25) {
            return true;
        }
        return false;
    }

    /**
     * Type 25 maps to index 5, which getSpecialLabel looks up in typeNames; every other type gives
     * -1 here and an empty label there.
     */
    public int getSpecialIndex() {
        if (this.type == 25) {
            return 5;
        }
        return -1;
    }

    public String getSpecialLabel() {
        if (this.type == 25) {
            return FieldListProvider.typeNames[getSpecialIndex()];
        }
        return "";
    }

    /**
     * Returns null unless the type is special and at least one filter is stored.
     */
    public FilterField getFirstFilter() {
        if (!isSpecialType() || this.filters.isEmpty()) {
            return null;
        }
        return (FilterField) getFilter(0);
    }

    /**
     * getFilters makes sure a Vector exists, then setFilter(0) swaps in a new Vector, so after the
     * call the given filter is the only entry.
     */
    public void addFilter(Field filter) {
        getFilters();
        setFilter(0, filter);
    }

    public Vector getFilters() {
        if (this.filters == null) {
            this.filters = new Vector();
        }
        return this.filters;
    }

    /**
     * An out-of-range index is reported on standard output and yields null rather than an
     * exception.
     */
    public Field getFilter(int index) {
        getFilters();
        try {
            return (Field) this.filters.get(index);
        } catch (Throwable e) {
            System.out.println("Error getting filter List item " + index);
            return null;
        }
    }

    /**
     * Always starts from a new empty Vector, so earlier filters are discarded; only index 0 can be
     * inserted, and a larger index fails inside the catch, leaving the new Vector empty.
     */
    public void setFilter(int index, Field filter) {
        this.filters = new Vector();
        try {
            this.filters.add(index, filter);
        } catch (Throwable e) {
            System.out.println("Error setting filter List item " + index);
        }
    }

    /**
     * Keeps an existing Vector and replaces only a null one.
     */
    public void initFilters() {
        if (this.filters == null) {
            this.filters = new Vector();
        }
    }

    /**
     * False when there is no email item or its body length is zero or below.
     */
    public boolean hasBodyText() {
        if (this.emailItem == null || this.emailItem.getBody().getLength() <= 0) {
            return false;
        }
        return true;
    }

    public EmailItem getEmailItem() {
        return this.emailItem;
    }

    public void setEmailItem(EmailItem item) {
        this.emailItem = item;
    }

    /**
     * Both send methods delegate to the email item and need a non-null emailItem; sendAndCount
     * passes on the int returned by parseBodyText.
     */
    public void send(Sandbox sandbox, String baseHRef) {
        this.emailItem.setSubjectAndParse(sandbox, baseHRef, false);
    }

    public int sendAndCount(Sandbox sandbox, String baseHRef) {
        return this.emailItem.parseBodyText(sandbox, baseHRef, false);
    }

    public BitSet getRecipientBits() {
        return this.recipientBits;
    }

    /**
     * An absent or empty bit set means no recipients, so the answer is false without reading the
     * bit.
     */
    public boolean hasRecipient(int id) {
        if (this.recipientBits == null || this.recipientBits.isEmpty()) {
            return false;
        }
        return this.recipientBits.get(id);
    }

    /**
     * Walks the trigger registry in its iteration order and joins the description of every async
     * trigger that has a non-null key and whose id bit is set. For example, with bits set for two
     * such triggers described as A and B, the result is "A, B"; with none it is the empty string.
     */
    public String getRecipientNames() {
        String recipients = "";
        Iterator iterator = TriggerRegistry.triggerIterator();
        while (iterator.hasNext()) {
            TriggerRegistry.TriggerInfo info = (TriggerRegistry.TriggerInfo) iterator.next();
            if (info.isAsyncTrigger() && info.key != null && hasRecipient(info.triggerId)) {
                if (recipients.length() > 0) {
                    recipients = recipients + ", ";
                }
                recipients = recipients + info.description;
            }
        }
        return recipients;
    }

    public boolean hasRecipients() {
        if (this.recipientBits == null || this.recipientBits.isEmpty()) {
            return false;
        }
        return true;
    }

    /**
     * Wraps the single provider in a one-element list and reuses sendToAll.
     */
    public static void sendToProvider(int id, Sandbox sandbox, FieldDataProvider provider, Collection projects) throws ExtException {
        LinkedNodeList providerList = new LinkedNodeList();
        providerList.add(provider);
        sendToAll(id, sandbox, projects, providerList);
    }

    /**
     * Nothing is sent when the providers or the projects are null or empty. A thrown error is
     * logged and shown with its stack trace; errorText then stays empty, so the second dialog
     * appears only when sendTriggeredEmails returns non-empty error text.
     */
    public static void sendToAll(int id, Sandbox sandbox, Collection projects, LinkedNodeList allProviders) throws ExtException {
        if (allProviders != null && allProviders.size() > 0 && projects != null && projects.size() > 0) {
            String errorText = "";
            try {
                errorText = MailClientProcessor.sendTriggeredEmails(id, sandbox, projects, allProviders);
            } catch (Throwable e) {
                String text = messages.getString("Errors_sending_custom_email") + e.getMessage() + "\n";
                log.error(text);
                ScrollableMsgDlg.showMessage(Client.getMainFrame(), text + ExtException.getStackTraceString(e), messages.getString("Custom_email_exception_title"), 0, false);
            }
            if (errorText != null && errorText.length() > 0) {
                String text2 = messages.getString("Errors_sending_custom_email") + errorText;
                log.error(text2);
                ScrollableMsgDlg.showMessage(Client.getMainFrame(), text2, messages.getString("Custom_email_error_title"), 0, false);
            }
        }
    }

    /**
     * Acts only when this trigger id's recipient bit is set and the provider is a
     * FieldDataProvider; otherwise it returns the empty string. Fields are resolved first so the
     * filter and email item see sandbox instances, and the result of resolveFields is not checked.
     */
    public String sendTriggered(Sandbox sandbox, int id, Object provider, String baseHRef) {
        String errorText = "";
        if (this.recipientBits.get(id)) {
            resolveFields(sandbox);
            if (provider instanceof FieldDataProvider) {
                // For an AsgnSummaryPerson the filter is evaluated against the person's project
                // rather than the person, and on a match the person receives the first filter as
                // its field before the mail is sent.
                if (provider instanceof AsgnSummaryPerson) {
                    AsgnSummaryPerson person = (AsgnSummaryPerson) provider;
                    if (filterMatches(sandbox, getFilterField(), person.getProject())) {
                        person.setField(getFirstFilter());
                        errorText = MailServerProcessor.sendHTMLEmail(sandbox, baseHRef, this.emailItem, (FieldDataProvider) provider);
                    }
                } else if (filterMatches(sandbox, getFilterField(), (FieldDataProvider) provider)) {
                    errorText = MailServerProcessor.sendHTMLEmail(sandbox, baseHRef, this.emailItem, (FieldDataProvider) provider);
                }
            }
        }
        // Error text from the mail server is logged here as well as returned to the caller.
        if (errorText != null && errorText.length() > 0) {
            log.error("Failed sending triggered email.\n" + errorText);
        }
        return errorText;
    }

    public static boolean filterMatches(Sandbox sandbox, FilterField filter, FieldDataProvider provider) {
        return filterMatchesInSlot(sandbox, filter, provider, null);
    }

    /**
     * A null filter lets everything through; otherwise the provider matches only when the filter's
     * data is a FieldBooleanData whose value is true, so a null or non-boolean result counts as no
     * match.
     */
    public static boolean filterMatchesInSlot(Sandbox sandbox, FilterField filter, FieldDataProvider provider, Slot slot) {
        if (filter != null) {
            FieldData data = filter.getData(sandbox, provider, slot);
            return (data instanceof FieldBooleanData) && ((FieldBooleanData) data).getValue();
        }
        return true;
    }

    /**
     * Gives the same outcome as filterMatches with this email's own filter field; the null check
     * happens here and again inside filterMatchesInSlot.
     */
    public boolean matchesFilters(Sandbox sandbox, FieldDataProvider provider) {
        if (getFilterField() != null) {
            return filterMatches(sandbox, getFilterField(), provider);
        }
        return true;
    }

    @Override // java.io.Externalizable
    public void writeExternal(ObjectOutput out) throws IOException {
        // Format version 4 comes first, then the fields in the exact order readExternal reads
        // them; readExternal relies on that version to decide which later fields exist.
        out.writeInt(4);
        out.writeInt(this.type);
        out.writeObject(this.name);
        out.writeObject(this.field);
        out.writeObject(this.recipientBits);
        out.writeObject(this.emailItem);
        out.writeBoolean(this.active);
        out.writeObject(this.filters);
        out.writeBoolean(this.batch);
        out.writeBoolean(this.sendOnce);
        out.writeLong(this.internalId);
        out.writeInt(this.position);
    }

    @Override // java.io.Externalizable
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        // Fields are gated by version: below 3 the name is a plain String, from 1 the filters
        // Vector follows, from 2 batch and sendOnce, and from 4 internalId and position. For
        // example, a version 2 stream leaves internalId at -1 and position at 0 from the
        // no-argument constructor, and a version 0 stream keeps the empty filters Vector that
        // constructor created.
        int version = in.readInt();
        this.type = in.readInt();
        if (version > 2) {
            this.name = (LocalizableString) in.readObject();
        } else {
            this.name = new LocalizableString((String) in.readObject());
        }
        this.field = (Field) in.readObject();
        // Anything other than a BitSet, including null, becomes an empty set, so recipientBits
        // stays non-null.
        Object o = in.readObject();
        if (o instanceof BitSet) {
            this.recipientBits = (BitSet) o;
        } else {
            this.recipientBits = new BitSet();
        }
        this.emailItem = (EmailItem) in.readObject();
        this.active = in.readBoolean();
        if (version >= 1) {
            this.filters = (Vector) in.readObject();
        }
        if (version >= 2) {
            this.batch = in.readBoolean();
            this.sendOnce = in.readBoolean();
        }
        if (version > 3) {
            this.internalId = in.readLong();
            this.position = in.readInt();
        }
    }

    @Override // java.lang.Object
    public Object clone() {
        // Builds the copy with the non-shallow copy constructor rather than Object.clone, so
        // field, emailItem and the filters Vector are shared with this object.
        return new CustomEmail(this);
    }

    @Override // com.selsaza.psnext.util.SolutionItem
    public LocalizableString getLocalizableString() {
        return this.name;
    }

    @Override // com.selsaza.psnext.util.SolutionItem
    public long getInternalId() {
        return this.internalId;
    }

    @Override // com.selsaza.psnext.util.SolutionItem
    public void setInternalId(long id) {
        this.internalId = id;
    }

    @Override // com.selsaza.psnext.util.SolutionItem
    public SerializableReferenceProvider getSerializableReference() {
        // The reference keeps only what resolve needs: the name for BY_NAME, the internal id for
        // BY_ID, and the batch flag that chooses between the batch and custom lists.
        CustomEmail ref = new CustomEmail();
        ref.name = new LocalizableString(this.name);
        ref.internalId = this.internalId;
        ref.batch = this.batch;
        return ref;
    }

    @Override // com.selsaza.psnext.util.SolutionItem
    public SerializableReferenceProvider resolve(Sandbox sandbox) {
        // Looks up the live CustomEmail in the sandbox's batch or custom list, chosen by the batch
        // flag, using the sandbox's resolve mode.
        UnresolvableMode unresolvableMode = sandbox.getUnresolvableMode();
        ResolveMode resolveMode = sandbox.getResolveMode();
        CustomEmail c = null;
        // In name mode a later item with the same localized name overrides an earlier one, because
        // the loop does not stop at a match.
        if (resolveMode == ResolveMode.BY_NAME) {
            Vector list = isBatch() ? sandbox.getCustomEmailLists().getBatchList() : sandbox.getCustomEmailLists().getCustomList();
            Iterator i = list.iterator();
            while (i.hasNext()) {
                CustomEmail item = (CustomEmail) i.next();
                if (item.getName().equals(getName())) {
                    c = item;
                }
            }
            // When no current item carries the name, the language maps are searched for an item
            // with that name; the first one found supplies an internal id, which is then matched
            // against the live list.
            if (c == null) {
                HashMap map = isBatch() ? sandbox.getCustomEmailLists().getBatchLangMap() : sandbox.getCustomEmailLists().getCustomLangMap();
                long archivedId = -1;
                Iterator j = map.values().iterator();
                while (j.hasNext()) {
                    Iterator k = ((Vector) j.next()).iterator();
                    while (k.hasNext()) {
                        CustomEmail item2 = (CustomEmail) k.next();
                        if (item2.getName().equals(getName())) {
                            archivedId = item2.getInternalId();
                            break;
                        }
                    }
                    if (archivedId != -1) {
                        break;
                    }
                }
                if (archivedId != -1) {
                    Iterator j2 = list.iterator();
                    while (j2.hasNext()) {
                        CustomEmail item3 = (CustomEmail) j2.next();
                        if (item3.internalId == archivedId) {
                            c = item3;
                        }
                    }
                }
            }
        } else if (resolveMode == ResolveMode.BY_ID) {
            Vector list2 = isBatch() ? sandbox.getCustomEmailLists().getBatchList() : sandbox.getCustomEmailLists().getCustomList();
            Iterator j3 = list2.iterator();
            while (j3.hasNext()) {
                CustomEmail item4 = (CustomEmail) j3.next();
                if (item4.internalId == this.internalId) {
                    c = item4;
                }
            }
        }
        // An unresolved reference becomes null under DROP and stays as this object under KEEP; any
        // other mode also yields null.
        if (c == null) {
            if (unresolvableMode == UnresolvableMode.DROP) {
                return c;
            }
            if (unresolvableMode == UnresolvableMode.KEEP) {
                return this;
            }
        }
        return c;
    }

    @Override // java.lang.Object
    public boolean equals(Object o) {
        if (!(o instanceof CustomEmail)) {
            return false;
        }
        CustomEmail c = (CustomEmail) o;
        // Name, batch flag and internal id must all match before super.equals is consulted.
        if (!this.name.getLocalized().equals(c.name.getLocalized()) || this.batch != c.batch || this.internalId != c.internalId) {
            return false;
        }
        return super.equals(c);
    }

    public int getListIndex() {
        // Batch emails map to list index 0 and all others to 1.
        if (isBatch()) {
            return 0;
        }
        return 1;
    }
}
