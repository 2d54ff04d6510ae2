/*
 * Pairs a value with a localizable string so it can be listed, sorted and translated. The
 * constructor builds a label of the form sanitized name, dot, UID when the string carries a UID,
 * and otherwise a label starting with "***", setting the invalid and uidMissing flags to match.
 * Items sort by that label, getLocalizedText reads text for one language, and getEffectiveValue
 * prefers the alternate value.
 */
package com.selsaza.psnext.setup;

import com.selsaza.psnext.collaboration.ExtForumPostDocument;
import com.selsaza.psnext.util.LocalizableString;

import java.util.Comparator;

public class LocalizableItem implements Comparable {
    private String label;
    public long itemId;
    public Object value = null;
    /**
     * Replaces value in getEffectiveValue whenever it is non-null.
     */
    public Object alternateValue = null;
    public boolean visible = true;


    public LocalizableString localizableString;
    public transient boolean uidCleared;

    /**
     * Set for both starred labels; uidMissing is set only when a string exists but has no UID.
     */
    public transient boolean invalid = false;
    public transient boolean uidMissing = false;


    public LocalizableItem(Object value, long id, String label,
                           LocalizableString localizedString) {
        // Delegates with no alternate value and with visible set to true.
        this(null, value, id, label, localizedString, true);
    }


    public LocalizableItem(Object value, long id, String label,
                           LocalizableString localizedString, boolean visible) {
        this(null, value, id, label, localizedString, visible);
    }

    public LocalizableItem(Object alternate, Object value, long id, String label,
                           LocalizableString localizedString, boolean visible) {

        this.alternateValue = alternate;
        this.value = value;
        this.itemId = id;

        // format is "name.uid"; items without a localizable string or UID are marked with "***"
        this.label = "";
        this.uidMissing = false;
        if (localizedString == null || localizedString.isEmpty()) {
            // Example: label "Due date" with a null string gives "***Due_date (Localizable item
            // not set)".
            this.label = this.label + "***" + sanitizeName(label) + " (Localizable item not set)";
            invalid = true;
        }
        else if (localizedString.getUid() != null && !localizedString.getUid().isEmpty()) {
            // Example: label "Status" with UID "u1" gives "Status.u1".
            this.label = sanitizeName(label) + "." + localizedString.getUid();
            invalid = false;
        }
        else {
            this.label = "***" + sanitizeName(label) + " (UID not set)";
            invalid = true;
            this.uidMissing = true;
        }

        this.localizableString = localizedString;
        this.visible = visible;
    }

    public long getItemId() {
        return this.itemId;
    }

    public String getLabel() {
        return this.label;
    }


    /**
     * A document container yields the plain text of that language's document, or "" when no such
     * document exists; a null string yields ""; a null or empty language id yields the base text;
     * any other id yields that language's override, and a null result becomes "".
     */
    public String getLocalizedText(String langId) {
        String text = "";
        if (this.localizableString != null && this.localizableString instanceof LocalizableString.DocumentContainer) {
            ExtForumPostDocument document = ((LocalizableString.DocumentContainer) this.localizableString).findDocument(langId, false);
            if (document == null)
                return text;
            text = document.getPlainText();
        }
        else if (this.localizableString == null) {
            return text;
        }
        else if (langId == null || langId.isEmpty()) {
            text = this.localizableString.getBase();
        }
        else {
            text = this.localizableString.getOverride(langId);
        }
        if (text == null)
            text = "";
        return text;
    }


    public LocalizableString getLocalizableString() {
        return this.localizableString;
    }

    public Object getValue() {
        return this.value;
    }

    public Object getObject() {
        return this.value;
    }

    /**
     * The alternate value wins whenever it is set, even if value is also set.
     */
    public Object getEffectiveValue() {
        if (this.alternateValue != null)
            return this.alternateValue;
        else
            return this.value;
    }

    /**
     * Requires a non-null localizable string, since it is dereferenced directly; the label gets a
     * suffix, so it no longer has the plain name-dot-UID form.
     */
    public void clearUid() {
        this.localizableString.resetWithBase(false);
        this.label = this.label + " (Clear UID)";
    }

    /**
     * Keeps letters, digits and the listed symbols and turns any other character into "_"; null or
     * empty input gives "". Example: "Due date/2" becomes "Due_date_2".
     */
    public static String sanitizeName(String initialName) {
        StringBuffer result = new StringBuffer();
        String allowed = ".@#$%^&*()_+[]<>";

        if (initialName == null || "".equals(initialName))
            return "";
        for (int i = 0; i < initialName.length(); i++) {
            char c = initialName.charAt(i);
            // indexOf returns -1 for a character absent from the allowed set, so this test holds
            // only for characters outside it; isLetterOrDigit also accepts non-ASCII letters.
            if (!Character.isLetterOrDigit(c) && allowed.indexOf(c) <= -1)
                result.append("_");
            else
                result.append(c);
        }
        return result.toString();
    }

    @Override
    public int compareTo(Object o) {
        // Sorting by plain String.compareTo puts labels starting with "***" before labels that
        // start with a letter, digit or underscore.
        if (!(o instanceof LocalizableItem))
            throw new ClassCastException();
        return this.getLabel().compareTo(((LocalizableItem) o).getLabel());
    }

    public class LocalizableItemComparator implements Comparator<LocalizableItem> {
        @Override
        public int compare(LocalizableItem item1, LocalizableItem item2) {
            return 0;
        }
    }
}
