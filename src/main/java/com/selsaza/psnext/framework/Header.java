/*
 * Defines a named header or footer made of left, center and right styled documents whose text
 * holds tags that are replaced, at print time, with dates, page numbers, user data, field values
 * or repeated loop content. Text is scanned by parseBuffer against a parse list of ParseItem
 * entries, which yields Key records holding start/end offsets, a code and, after a provider tag,
 * the longest matching field. substituteKeys and substituteDocumentKeys write keys back as tags or
 * labels, while substituteDocument and substituteStrings replace them with values taken from a
 * HeaderDataProvider. Parse lists are either fixed static lists or are built per provider id by
 * buildParseList and kept in a static cache. printHeader fills three shared text panes with the
 * substituted documents, measures the tallest and paints them, and the Externalizable methods
 * store the documents under a version number so that older stream layouts can still be read.
 */
package com.selsaza.psnext.framework;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.collaboration.ExtForumPostDocument;
import com.selsaza.psnext.collaboration.ForumDocumentIOWrapper;
import com.selsaza.psnext.collaboration.ForumPostDocument;
import com.selsaza.psnext.fieldengine.DummyField;
import com.selsaza.psnext.fieldengine.Field;
import com.selsaza.psnext.fieldengine.FieldData;
import com.selsaza.psnext.fieldengine.FieldDataProvider;
import com.selsaza.psnext.fieldengine.FieldGetDataException;
import com.selsaza.psnext.fieldengine.FieldListProvider;
import com.selsaza.psnext.fieldengine.ViewFieldListProvider;
import com.selsaza.psnext.setup.LocalizableItem;
import com.selsaza.psnext.setup.LocalizableProvider;
import com.selsaza.psnext.util.DefaultPreferenceItem;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.ExtJTextPane;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.ExtSimpleDateFormat;
import com.selsaza.psnext.util.ItemReferencer;
import com.selsaza.psnext.util.LinkedNodeList;
import com.selsaza.psnext.util.Log;
import com.selsaza.psnext.util.MessageDialog;
import com.selsaza.psnext.util.PagePrinter;
import com.selsaza.psnext.util.Util;
import com.selsaza.psnext.util.Verify;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ResourceBundle;
import java.util.TreeSet;
import java.util.Set;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultCaret;
import javax.swing.text.Element;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.Style;
import javax.swing.text.StyleConstants;

/**
 * Header/Footer definition holding the left, center and right documents, and
 * the parse lists used to recognize and substitute header tags.
 */
public class Header extends DefaultPreferenceItem implements
        Externalizable, ViewPreferences.IndexProvider, ItemReferencer,
        LocalizableProvider {

    /**
     * Shared bundle for every label, display text and message in this class. The static
     * initializer near the end of the class reads it, and static initializers run in textual
     * order, so this field is already set when that block runs.
     */
    public static ResourceBundle resourceBundle = ExtResourceBundle
            .getBundle("framework.Header"); //$NON-NLS-1$

    private static Log log = Log.getLog(Header.class);

    public static final long serialVersionUID = -8429963544871118700L;

    /**
     * Each call creates a new edit plugin that is handed this header, so the dialog works on this
     * instance rather than on a copy.
     */
    @Override
    public UserOptionsDialogPlugin getDialogPlugin() {
        return new HeaderEditPlugin(this);
    }

    /**
     * Cache of built parse lists keyed by an Integer from buildParseList: the id itself when URL
     * link items are included, and the id plus 1000 when the basic items are used instead. Nothing
     * shown removes entries, so a list stays cached for the life of the class and callers share
     * the same list object.
     */
    private static HashMap parseListCache = new HashMap(10);

    /**
     * Each side is a LocalizableDocument whose current document carries the header keys
     * (headerKeys) that the build methods substitute; left, center and right are kept apart so
     * that printHeader can align each one differently.
     */
    private LocalizableDocument leftDocument;
    private LocalizableDocument centerDocument;
    private LocalizableDocument rightDocument;

    /**
     * Public no-argument constructor needed by Externalizable. The three documents stay null until
     * readExternal assigns them, so the document methods must not be called on an instance made
     * this way before it has been read.
     */
    public Header() {
    }

    /**
     * Starts each side with an empty document and an empty TreeSet of keys; a TreeSet keeps keys
     * in Key.compareTo order, which the substitution methods rely on.
     */
    public Header(String name, boolean isWide) {
        super();
        leftDocument = new LocalizableDocument(new ExtForumPostDocument(512),
                new TreeSet());
        centerDocument = new LocalizableDocument(new ExtForumPostDocument(512),
                new TreeSet());
        rightDocument = new LocalizableDocument(new ExtForumPostDocument(512),
                new TreeSet());

        setName(name);
        setWide(isWide);
    }

    /**
     * @param source
     *            the header to copy
     */
    public Header(Header source) {
        // Name and the other base preference data come from the superclass copy; the documents are
        // copied separately below through the LocalizableDocument copy constructor.
        super(source);
        leftDocument = new LocalizableDocument(source.leftDocument);
        centerDocument = new LocalizableDocument(source.centerDocument);
        rightDocument = new LocalizableDocument(source.rightDocument);
        // The text panes are not copied: they are instance field initializers, so the copy gets
        // fresh panes of its own.
        wide = source.wide;
    }

    /** The item's type: the index of the preference list holding it. */
    public int getItemType() {
        // The item type is the same number as getIndex, so it changes with the wide flag.
        return getIndex();
    }

    /**
     * Replaces the left document with the given post document wrapped in a new
     * ConvertableStyledDocument that starts with an empty key set. The headers are reset first and
     * then applied with -1, so the keys are rebuilt from the new text instead of being carried
     * over from the old one.
     */
    public void loadLeftPane(Sandbox sandbox, ExtForumPostDocument pDocument) {
        leftDocument.setDocument(new ConvertableStyledDocument(pDocument,
                new TreeSet()));
        this.leftDocument.getCurrentDocument().resetHeaders(sandbox, false);
        this.leftDocument.getCurrentDocument().applyHeaders(sandbox, -1);

    }

    /**
     * Same steps as loadLeftPane for the center side: wrap the given document with an empty key
     * set, reset its headers, then apply them with -1.
     */
    public void loadCenterPane(Sandbox sandbox, ExtForumPostDocument pDocument) {
        centerDocument.setDocument(new ConvertableStyledDocument(pDocument,
                new TreeSet()));
        this.centerDocument.getCurrentDocument().resetHeaders(sandbox, false);
        this.centerDocument.getCurrentDocument().applyHeaders(sandbox, -1);

    }

    /**
     * Same steps as loadLeftPane for the right side: wrap the given document with an empty key
     * set, reset its headers, then apply them with -1.
     */
    public void loadRightPane(Sandbox sandbox, ExtForumPostDocument pDocument) {
        rightDocument.setDocument(new ConvertableStyledDocument(pDocument,
                new TreeSet()));
        this.rightDocument.getCurrentDocument().resetHeaders(sandbox, false);
        this.rightDocument.getCurrentDocument().applyHeaders(sandbox, -1);
    }

    /**
     * Returns the live document held by this header, not a copy, so changes made through it change
     * this header.
     */
    public LocalizableDocument getLeftDocument() {
        return leftDocument;
    }

    public LocalizableDocument getCenterDocument() {
        return centerDocument;
    }

    public LocalizableDocument getRightDocument() {
        return rightDocument;
    }

    /**
     * Produces a post document from the current left document through createDocument; the center
     * and right variants below do the same for their sides.
     */
    public ExtForumPostDocument getLeftPostDocument() {
        return leftDocument.getCurrentDocument().createDocument();
    }

    public ExtForumPostDocument getCenterPostDocument() {
        return centerDocument.getCurrentDocument().createDocument();
    }

    public ExtForumPostDocument getRightPostDocument() {
        return rightDocument.getCurrentDocument().createDocument();
    }

    /**
     * Builds the printable left side: substituteDocument works on a copy of the current document
     * and replaces each of its header keys with the value from dataProvider, so the stored
     * document and its keys stay as they are.
     */
    public ExtForumPostDocument buildLeftDocument(Sandbox sandbox,
            HeaderDataProvider dataProvider) {

        return substituteDocument(sandbox, leftDocument.getCurrentDocument(),
                leftDocument.getCurrentDocument().headerKeys, dataProvider);

    }

    /**
     * Printable center side, built the same way as buildLeftDocument from the center document and
     * its keys.
     */
    public ExtForumPostDocument buildCenterDocument(Sandbox sandbox,
            HeaderDataProvider dataProvider) {

        return substituteDocument(sandbox, centerDocument.getCurrentDocument(),
                centerDocument.getCurrentDocument().headerKeys, dataProvider);

    }

    /**
     * Printable right side, built the same way as buildLeftDocument from the right document and
     * its keys.
     */
    public ExtForumPostDocument buildRightDocument(Sandbox sandbox,
            HeaderDataProvider dataProvider) {

        return substituteDocument(sandbox, rightDocument.getCurrentDocument(),
                rightDocument.getCurrentDocument().headerKeys, dataProvider);

    }

    /*
     * (non-Javadoc)
     * 
     * @see com.selsaza.psnext.framework.ViewPreferences.IndexProvider#getIndex()
     */
    @Override
    public int getIndex() {
        // Wide and narrow headers report different indexes (33 and 32), so toggling setWide moves
        // a header between the two preference lists.
        return wide ? 33 : 32;
    }

    @Override
    public long getTabId() {
        // Headers belong to no tab: the tab id is always 0.
        return 0L;
    }

    /**
     * Two headers are equal when their names are equal; documents and the wide flag are not
     * compared.
     */
    @Override
    public boolean equals(Object object) {
        boolean ret = false;
        if (object instanceof Header) {
            ret = ((Header) object).getName().equals(getName());
        }
        return ret;
    }

    /**
     * This class is used for the parsing lists inside the Header/Footer
     * Dialogs.
     */
    public static class ParseItem {
        /**
         * Stored upper case. parseBuffer lower-cases it before matching, because the text it scans
         * is lower-cased too.
         */
        private String tag;
        private String label;

        /**
         * Together with fdpId this decides how the item is classified (see isFieldEntry,
         * isViewEntry and isSpecialField). Special items use positive codes, and formatKeyValue
         * switches on them (4 to 22 and 50 to 69); loop items use codes from 80 upward, which go
         * to the data provider as a whole.
         */
        public int code;
        /**
         * -1 marks a special item with no field after its tag; any other value names the field
         * list provider whose fields parseBuffer tries to match right after the tag.
         */
        public int fdpId;
        /**
         * Text shown by toString when non-empty. getRecognizedItems overwrites it with the view
         * name, which also changes items held in cached or static lists.
         */
        public String display;

        /**
         * Loop begin and end markers are built with primary false, so getPrimarySpecialItems
         * offers the combined begin-and-end item and leaves out the separate markers.
         */
        public boolean primary;
        public boolean loopStart;
        public boolean loopEnd;

        /**
         * A constructor which generates the tag from the fdpId.
         */
        public ParseItem(String label, String display, int code, int fdpId) {
            // The tag comes from getTagForId, e.g. "&" plus the upper-cased provider name plus
            // ":", and the item is primary and is no loop marker.
            this(getTagForId(fdpId), label, display, code, fdpId, true, false,
                    false);
        }

        /**
         * A constructor for a primary item which is no loop marker.
         */
        public ParseItem(String tag, String label, String display, int code,
                int fdpId) {
            this(tag, label, display, code, fdpId, true, false, false);
        }

        /**
         * The full constructor; the tag is stored upper case.
         */
        public ParseItem(String tag, String label, String display, int code,
                int fdpId, boolean primary, boolean loopStart, boolean loopEnd) {
            this.tag = tag.toUpperCase();
            if (tag.charAt(0) != '&')
                tag = "&" + tag; //$NON-NLS-1$
            this.label = label;
            this.display = display;
            this.code = code;
            this.fdpId = fdpId;
            this.primary = primary;
            this.loopStart = loopStart;
            this.loopEnd = loopEnd;
        }

        public String getLabel() {
            return label;
        }

        /**
         * Used by parseBuffer when it matches labels instead of tags; the scanned buffer is
         * lower-case, so the label must be lower-case too.
         */
        public String getLowerLabel() {
            return label.toLowerCase();
        }

        public String getTag() {
            return tag;
        }

        public boolean isPrimary() {
            return primary;
        }

        public boolean isLoopStart() {
            return loopStart;
        }

        public boolean isLoopEnd() {
            return loopEnd;
        }

        /**
         * True for provider items whose fields can follow the tag: a non-negative provider id with
         * a code of zero or below, e.g. fdpId 6 with code -6.
         */
        public boolean isFieldEntry() {
            return fdpId >= 0 && code <= 0;
        }

        /**
         * True for view provider items, whose ids are below -1 and whose codes are negative; the
         * -1 id is kept for special items.
         */
        public boolean isViewEntry() {
            return fdpId < -1 && code < 0;
        }

        /**
         * True for items with no provider (fdpId -1) and a positive code, i.e. the date, page,
         * link and loop entries.
         */
        public boolean isSpecialField() {
            return fdpId == -1 && code > 0;
        }

        /**
         * Matches when the code is the negated provider id: fdpId 6 with code -6 matches, fdpId 6
         * with code 6 does not. buildParseList gives its main provider items matching codes and
         * additional providers positive codes, so only the main ones pass this test (except id 0,
         * where both are 0).
         */
        public boolean isMatchingFdp() {
            return -fdpId == code;
        }

        @Override
        public String toString() {
            // Lists show the display text when there is one and fall back to the label, e.g. the
            // provider items built with "" display their label.
            if (display != null && display.length() > 0) {
                return display;
            }
            return label;
        }

        /**
         * Static accessors give the comparator and parseBuffer the raw label and tag, as opposed
         * to the lower-cased label from getLowerLabel.
         */
        public static String labelOf(ParseItem item) {
            return item.label;
        }

        public static String tagOf(ParseItem item) {
            return item.tag;
        }

    }

    /**
     * Orders parse items by their label, ignoring case.
     */
    public static class ParseItemComparator implements Comparator {
        /*
         * (non-Javadoc)
         * 
         * @see java.util.Comparator#compare(java.lang.Object, java.lang.Object)
         */
        @Override
        public int compare(Object o1, Object o2) {
            // Labels are compared after lower-casing, so "Cost" and "cost" sort together; equal
            // labels compare as 0.
            return (ParseItem.labelOf((ParseItem) o1).toLowerCase())
                    .compareTo((ParseItem.labelOf((ParseItem) o2)
                            .toLowerCase()));
        }
    }

    public static final LinkedNodeList getParseList(Sandbox sandbox,
            FieldDataProvider fieldProvider) {
        // A null provider gives null, which callers must handle; otherwise the list is built (or
        // taken from the cache) for the provider's id with URL link items.
        if (fieldProvider != null) {
            int fdpId = fieldProvider.getFieldDataProviderId();
            return getParseListForId(sandbox, fdpId);
        }
        return null;
    }

    public static final LinkedNodeList getParseListForId(Sandbox sandbox,
            int productFdpId) {
        // Always asks for the URL link variant, so the list is cached under the id itself rather
        // than under the id plus 1000.
        return buildParseList(sandbox, productFdpId, true);
    }

    public static String getProviderTag(FieldListProvider provider) {
        // A fixed set of provider ids each maps to its own localized label from the bundle; a view
        // provider gets "&" plus its view name plus ":", e.g. a view named Tasks gives "&Tasks:".
        // The result is used as the label of parse items.
        int fdpId = provider.getFieldDataProviderId();
        if (fdpId == 0) {
            return resourceBundle.getString("_Global_"); //$NON-NLS-1$
        } else if (fdpId == 22) {
            return resourceBundle.getString("_Document_"); //$NON-NLS-1$
        } else if (fdpId == 7) {
            return resourceBundle.getString("_Org_"); //$NON-NLS-1$
        } else if (fdpId == 17) {
            return resourceBundle.getString("_Issue_"); //$NON-NLS-1$
        } else if (fdpId == 19) {
            return resourceBundle.getString("_PortfolioFolder_"); //$NON-NLS-1$
        } else if (fdpId == 1) {
            return resourceBundle.getString("_Project_"); //$NON-NLS-1$
        } else if (fdpId == 6) {
            return resourceBundle.getString("_Resource_"); //$NON-NLS-1$
        } else if (fdpId == 11) {
            return resourceBundle.getString("_Cost_"); //$NON-NLS-1$
        } else if (fdpId == 23) {
            return resourceBundle.getString("_TSSummary_"); //$NON-NLS-1$
        } else if (fdpId == 24) {
            return resourceBundle.getString("_Calendar_"); //$NON-NLS-1$
        } else if (fdpId == 25) {
            return resourceBundle.getString("_AsgnSummary_"); //$NON-NLS-1$
        } else if (fdpId == 26) {
            return resourceBundle.getString("_BatchAsgn_"); //$NON-NLS-1$
        } else if (fdpId == 27) {
            return resourceBundle.getString("_BatchIssue_"); //$NON-NLS-1$
        } else if (fdpId == 20) {
            return resourceBundle.getString("_ResRequest_"); //$NON-NLS-1$
        } else if (fdpId == 16) {
            return resourceBundle.getString("_MyWorkTasks_"); //$NON-NLS-1$
        } else if (provider instanceof ViewFieldListProvider) {
            ViewFieldListProvider viewProvider = (ViewFieldListProvider) provider;
            return "&" + viewProvider.getViewName() + ":"; //$NON-NLS-1$//$NON-NLS-2$
        }
        // Any other id indexes the PROVIDER_LABELS array directly.
        return "&" + FieldListProvider.PROVIDER_LABELS[fdpId] + ":"; //$NON-NLS-1$//$NON-NLS-2$
    }

    public static String getProviderTagFor(FieldListProvider provider) {
        // Builds the tag that parsing matches, as opposed to the localized label from
        // getProviderTag: views use their upper-cased table name and other providers use
        // getTagForId.
        int fdpId = provider.getFieldDataProviderId();
        if (provider instanceof ViewFieldListProvider) {
            ViewFieldListProvider viewProvider = (ViewFieldListProvider) provider;
            // View providers get a tag built from the upper-cased table name of the view (not localized), ending with
            // a colon.
            return "&" + viewProvider.viewDefinition.getTableName().toUpperCase() + ":"; //$NON-NLS-1$
        }
        return getTagForId(fdpId);
    }

    public static String getTagForId(int fdpId) {
        // Ids inside the PROVIDER_NAMES range give "&" plus the upper-cased provider name plus
        // ":".
        if (fdpId >= 0 && fdpId < FieldListProvider.PROVIDER_NAMES.length) {
            return "&" + FieldListProvider.PROVIDER_NAMES[fdpId].toUpperCase() + ":"; //$NON-NLS-1$ //$NON-NLS-2$
        }
        // Out-of-range ids give a text that no tag starts with, e.g. -5 yields "UNKNOWN_FDPID-5".
        return "UNKNOWN_FDPID" + fdpId; //$NON-NLS-1$
    }

    public static final LinkedNodeList getUrlLinkItems(Sandbox sandbox,
            int productFdpId) {
        // Each branch lists the link and loop items offered for a product id; buildParseList
        // appends them after the provider items. Link codes (50 to 61) go to the data provider
        // through formatKeyValue, and loop codes (80 and up) go to substituteLoop.
        LinkedNodeList parseList = new LinkedNodeList();
        if (productFdpId == 22) {
            parseList.add(new ParseItem("&DOCURLLINK", //$NON-NLS-1$
                    resourceBundle.getString("_DocsURLLink"), //$NON-NLS-1$
                    resourceBundle.getString("DocsURLLink"), 53, -1)); //$NON-NLS-1$
        } else if (productFdpId == 17) {
            parseList.add(new ParseItem("&ISSUEURLLINK", //$NON-NLS-1$
                    resourceBundle.getString("_CollabURLLink"), //$NON-NLS-1$
                    resourceBundle.getString("CollabURLLink"), 53, -1)); //$NON-NLS-1$
        } else if (productFdpId == 1) {
            parseList.add(new ParseItem("&PLANNERURLLINK", //$NON-NLS-1$
                    resourceBundle.getString("_PlannerURLLink"), //$NON-NLS-1$
                    resourceBundle.getString("PlannerURLLink"), 51, -1)); //$NON-NLS-1$
            parseList.add(new ParseItem("&MYWORKURLLINK", //$NON-NLS-1$
                    resourceBundle.getString("_MyWorkURLLink"), //$NON-NLS-1$
                    resourceBundle.getString("MyWorkURLLink"), 52, -1)); //$NON-NLS-1$
        } else if (productFdpId == 6
                || productFdpId == 11
                || productFdpId == 19) {
            parseList.add(new ParseItem("&URLLINK", //$NON-NLS-1$
                    resourceBundle.getString("_URLLink"), //$NON-NLS-1$
                    resourceBundle.getString("URLLink"), 50, -1)); //$NON-NLS-1$
        } else if (productFdpId == 23
                || productFdpId == 24) {
            parseList.add(new ParseItem("&MYWORKURLLINK", //$NON-NLS-1$
                    resourceBundle.getString("_MyWorkURLLink"), //$NON-NLS-1$
                    resourceBundle.getString("MyWorkURLLink"), 52, -1)); //$NON-NLS-1$
            parseList.add(new ParseItem("&APPROVALSURLLINK", //$NON-NLS-1$
                    resourceBundle.getString("_ApprovalsURLLink"), //$NON-NLS-1$
                    resourceBundle.getString("ApprovalsURLLink"), 57, -1)); //$NON-NLS-1$
        } else if (productFdpId == 20) {
            parseList.add(new ParseItem("&PLANNERURLLINK", //$NON-NLS-1$
                    resourceBundle.getString("_PlannerURLLink"), //$NON-NLS-1$
                    resourceBundle.getString("PlannerURLLink"), 51, -1)); //$NON-NLS-1$
            parseList.add(new ParseItem("&RESURLLINK", //$NON-NLS-1$
                    resourceBundle.getString("_ResourceURLLink"), //$NON-NLS-1$
                    resourceBundle.getString("ResourceURLLink"), 55, -1)); //$NON-NLS-1$
        } else if (productFdpId == 25) {
            parseList.add(new ParseItem("&MYWORKURLLINK", //$NON-NLS-1$
                    resourceBundle.getString("_MyWorkURLLink"), //$NON-NLS-1$
                    resourceBundle.getString("MyWorkURLLink"), 52, -1)); //$NON-NLS-1$
            // The combined item inserts a begin and an end marker separated by a blank line in one
            // step; it is primary, so it is the one getPrimarySpecialItems offers for this loop.
            parseList.add(new ParseItem("&ASGNLOOPBEGIN\n\n&ASGNLOOPEND", //$NON-NLS-1$
                    resourceBundle.getString("_AsgnLoop"), //$NON-NLS-1$
                    resourceBundle.getString("AsgnLoop"), 80, -1)); //$NON-NLS-1$
            // Begin marker, built with loopStart true: parseBuffer raises the nesting depth when
            // it meets it.
            parseList.add(new ParseItem("&ASGNLOOPBEGIN", //$NON-NLS-1$
                    resourceBundle.getString("_AsgnLoopBegin"), //$NON-NLS-1$
                    resourceBundle.getString("AsgnLoopBegin"), 81, -1, false, //$NON-NLS-1$
                    true, false));
            // End marker, built with loopEnd true: parseBuffer pairs it with the innermost open
            // begin.
            parseList.add(new ParseItem("&ASGNLOOPEND", //$NON-NLS-1$
                    resourceBundle.getString("_AsgnLoopEnd"), //$NON-NLS-1$
                    resourceBundle.getString("AsgnLoopEnd"), 82, -1, false, //$NON-NLS-1$
                    false, true));
        } else if (productFdpId == 26) {
            parseList.add(new ParseItem("&MYWORKURLLINK", //$NON-NLS-1$
                    resourceBundle.getString("_MyWorkURLLink"), //$NON-NLS-1$
                    resourceBundle.getString("MyWorkURLLink"), 52, -1)); //$NON-NLS-1$
            parseList.add(new ParseItem(
                    "&ASGNDUELOOPBEGIN\n\n&ASGNDUELOOPEND", //$NON-NLS-1$
                    resourceBundle.getString("_AsgnDueLoop"), //$NON-NLS-1$
                    resourceBundle.getString("AsgnDueLoop"), 90, -1)); //$NON-NLS-1$
            parseList.add(new ParseItem("&ASGNDUELOOPBEGIN", //$NON-NLS-1$
                    resourceBundle.getString("_AsgnDueLoopBegin"), //$NON-NLS-1$
                    resourceBundle.getString("AsgnDueLoopBegin"), 91, -1, //$NON-NLS-1$
                    false, true, false));
            parseList.add(new ParseItem("&ASGNDUELOOPEND", //$NON-NLS-1$
                    resourceBundle.getString("_AsgnDueLoopEnd"), //$NON-NLS-1$
                    resourceBundle.getString("AsgnDueLoopEnd"), 92, -1, //$NON-NLS-1$
                    false, false, true));
            parseList
                    .add(new ParseItem(
                            "&ASGNOVERDUELOOPBEGIN\n\n&ASGNOVERDUELOOPEND", //$NON-NLS-1$
                            resourceBundle.getString("_AsgnOverdueLoop"), //$NON-NLS-1$
                            resourceBundle.getString("AsgnOverdueLoop"), 93, //$NON-NLS-1$
                            -1));
            parseList.add(new ParseItem("&ASGNOVERDUELOOPBEGIN", //$NON-NLS-1$
                    resourceBundle.getString("_AsgnOverdueLoopBegin"), //$NON-NLS-1$
                    resourceBundle.getString("AsgnOverdueLoopBegin"), 94, -1, //$NON-NLS-1$
                    false, true, false));
            parseList.add(new ParseItem("&ASGNOVERDUELOOPEND", //$NON-NLS-1$
                    resourceBundle.getString("_AsgnOverdueLoopEnd"), //$NON-NLS-1$
                    resourceBundle.getString("AsgnOverdueLoopEnd"), 95, -1, //$NON-NLS-1$
                    false, false, true));
            parseList.add(new ParseItem("&PROJLINEBEGIN\n\n&PROJLINEEND", //$NON-NLS-1$
                    resourceBundle.getString("_ProjectLine"), //$NON-NLS-1$
                    resourceBundle.getString("ProjectLine"), 96, -1)); //$NON-NLS-1$
            parseList.add(new ParseItem("&PROJLINEBEGIN", //$NON-NLS-1$
                    resourceBundle.getString("_ProjLineBegin"), //$NON-NLS-1$
                    resourceBundle.getString("ProjLineBegin"), 97, -1, false, //$NON-NLS-1$
                    true, false));
            parseList.add(new ParseItem("&PROJLINEEND", //$NON-NLS-1$
                    resourceBundle.getString("_ProjLineEnd"), //$NON-NLS-1$
                    resourceBundle.getString("ProjLineEnd"), 98, -1, false, //$NON-NLS-1$
                    false, true));
        } else if (productFdpId == 27) {
            parseList.add(new ParseItem("&ISSUEURLLINK", //$NON-NLS-1$
                    resourceBundle.getString("_CollabURLLink"), //$NON-NLS-1$
                    resourceBundle.getString("CollabURLLink"), 53, -1)); //$NON-NLS-1$
            parseList.add(new ParseItem("&ISSUEOPENICONLINK", //$NON-NLS-1$
                    resourceBundle.getString("_IssueOpenIconLink"), //$NON-NLS-1$
                    resourceBundle.getString("IssueOpenIconLink"), 60, -1)); //$NON-NLS-1$
            parseList.add(new ParseItem("&ISSUEOVERDUEICONLINK", //$NON-NLS-1$
                    resourceBundle.getString("_IssueOverdueIconLink"), //$NON-NLS-1$
                    resourceBundle.getString("IssueOverdueIconLink"), 61, -1)); //$NON-NLS-1$
            parseList
                    .add(new ParseItem(
                            "&ISSUEDUELOOPBEGIN\n\n&ISSUEDUELOOPEND", //$NON-NLS-1$
                            resourceBundle.getString("_IssueDueLoop"), //$NON-NLS-1$
                            resourceBundle.getString("IssueDueLoop"), 100, -1)); //$NON-NLS-1$
            parseList.add(new ParseItem("&ISSUEDUELOOPBEGIN", //$NON-NLS-1$
                    resourceBundle.getString("_IssueDueLoopBegin"), //$NON-NLS-1$
                    resourceBundle.getString("IssueDueLoopBegin"), 101, -1, //$NON-NLS-1$
                    false, true, false));
            parseList.add(new ParseItem("&ISSUEDUELOOPEND", //$NON-NLS-1$
                    resourceBundle.getString("_IssueDueLoopEnd"), //$NON-NLS-1$
                    resourceBundle.getString("IssueDueLoopEnd"), 102, -1, //$NON-NLS-1$
                    false, false, true));
            parseList
                    .add(new ParseItem(
                            "&ISSUEOVERDUELOOPBEGIN\n\n&ISSUEOVERDUELOOPEND", //$NON-NLS-1$
                            resourceBundle.getString("_IssueOverdueLoop"), //$NON-NLS-1$
                            resourceBundle.getString("IssueOverdueLoop"), 103, //$NON-NLS-1$
                            -1));
            parseList.add(new ParseItem("&ISSUEOVERDUELOOPBEGIN", //$NON-NLS-1$
                    resourceBundle.getString("_IssueOverdueLoopBegin"), //$NON-NLS-1$
                    resourceBundle.getString("IssueOverdueLoopBegin"), 104, //$NON-NLS-1$
                    -1, false, true, false));
            parseList.add(new ParseItem("&ISSUEOVERDUELOOPEND", //$NON-NLS-1$
                    resourceBundle.getString("_IssueOverdueLoopEnd"), //$NON-NLS-1$
                    resourceBundle.getString("IssueOverdueLoopEnd"), 105, -1, //$NON-NLS-1$
                    false, false, true));
            parseList.add(new ParseItem("&LOCLINEBEGIN\n\n&LOCLINEEND", //$NON-NLS-1$
                    resourceBundle.getString("_LocationLine"), //$NON-NLS-1$
                    resourceBundle.getString("LocationLine"), 106, -1)); //$NON-NLS-1$
            parseList.add(new ParseItem("&LOCLINEBEGIN", //$NON-NLS-1$
                    resourceBundle.getString("_LocLineBegin"), //$NON-NLS-1$
                    resourceBundle.getString("LocLineBegin"), 107, -1, false, //$NON-NLS-1$
                    true, false));
            parseList.add(new ParseItem("&LOCLINEEND", //$NON-NLS-1$
                    resourceBundle.getString("_LocLineEnd"), //$NON-NLS-1$
                    resourceBundle.getString("LocLineEnd"), 108, -1, false, //$NON-NLS-1$
                    false, true));
        } else if (productFdpId < 0) {
            // Negative ids are view providers; each link item is added only when the view offers a
            // field from the matching provider, and an unknown view gives an empty list.
            ViewFieldListProvider viewProvider = sandbox
                    .getViewFieldListProvider(productFdpId);
            if (viewProvider != null) {
                if (viewProvider
                        .isFieldAvailable(1)) {
                    parseList.add(new ParseItem("&PLANNERURLLINK", //$NON-NLS-1$
                            resourceBundle.getString("_PlannerURLLink"), //$NON-NLS-1$
                            resourceBundle.getString("PlannerURLLink"), 51, //$NON-NLS-1$
                            -1));
                }
                if (viewProvider
                        .isFieldAvailable(22)) {
                    parseList.add(new ParseItem("&DOCURLLINK", //$NON-NLS-1$
                            resourceBundle.getString("_DocsURLLink"), //$NON-NLS-1$
                            resourceBundle.getString("DocsURLLink"), 59, -1)); //$NON-NLS-1$
                }
                if (viewProvider.isFieldAvailable(17)) {
                    parseList.add(new ParseItem("&ISSUEURLLINK", //$NON-NLS-1$
                            resourceBundle.getString("_CollabURLLink"), //$NON-NLS-1$
                            resourceBundle.getString("CollabURLLink"), 53, -1)); //$NON-NLS-1$
                }
            }
        } else {
            // Other non-negative ids have no link items; buildParseList checks for null before
            // appending.
            return null;
        }
        return parseList;
    }

    /**
     * Builds (and caches) the parse list for a field data provider or view id.
     * With hasLine the url link items are appended, else the basic items.
     */
    public static final LinkedNodeList buildParseList(Sandbox sandbox, int id,
            boolean hasLine) {
        LinkedNodeList parseList = new LinkedNodeList();

        // Keeps the two variants of one id apart: id 1 is cached under 1 with URL link items and
        // under 1001 with the basic items.
        Integer cacheKey = new Integer(id + (hasLine ? 0 : 1000));
        if (parseListCache.containsKey(cacheKey)) {
            return (LinkedNodeList) parseListCache.get(cacheKey);
        } else if (id <= 0 && id >= -1) {
            if (hasLine) {
                return null;
            } else {
                return defaultItems;
            }
        } else if (id < -1
                && (sandbox.getViewFieldListProvider(id) == null)) {
            // Ids below -1 must name a known view; an unknown one is logged and gives null rather
            // than an empty list.
            Header.log.error("getParseListForFdpId, Bad view id: " + id); //$NON-NLS-1$
            return null;
        } else {
            int projectIndex = -1;
            int orgIndex = -1;
            // Adds one item per field list provider of the id, with the provider's tag and label
            // and a code equal to the negated provider id, so that isMatchingFdp and
            // hasProviderItem recognize these items.
            for (Iterator iter = (sandbox.getFieldListProviders(id))
                    .iterator(); iter.hasNext();) {
                FieldListProvider provider = (FieldListProvider) iter.next();
                int productFdpId = provider.getFieldDataProviderId();
                String tag = getProviderTagFor(provider);
                String label = getProviderTag(provider);
                parseList
                        .add(new ParseItem(tag, label, "", -productFdpId, productFdpId)); //$NON-NLS-1$
            }
            // For id 1 two more provider items (ids 7 and 19) are added unless a matching item is
            // already present, so they are never listed twice.
            if (id == 1) {
                ParseItem tempItem = new ParseItem(
                        resourceBundle.getString("_Org_"), "", -7, 7); //$NON-NLS-1$ //$NON-NLS-2$
                if (!hasProviderItem(parseList, 7)) {
                    parseList.add(tempItem);
                }
                tempItem = new ParseItem(
                        resourceBundle.getString("_PortfolioFolder_"), "", -19, 19); //$NON-NLS-1$ //$NON-NLS-2$
                if (!hasProviderItem(parseList, 19)) {
                    parseList.add(tempItem);
                }
            }

            // Only the provider items are sorted by label; the items appended below keep their
            // insertion order after them.
            Collections.sort(parseList, new ParseItemComparator());

            // Additional providers get a positive code equal to their id, so isMatchingFdp is
            // false for them and getRecognizedItems and hasProviderItem skip them, although
            // parseBuffer still matches their tags and fields.
            List additionalIds = sandbox.getAdditionalFieldListProviders(id);
            if (additionalIds != null && additionalIds.size() > 0) {
                for (Iterator iter = additionalIds.iterator(); iter.hasNext();) {
                    FieldListProvider estimateProvider = (FieldListProvider) iter
                            .next();
                    int productFdpId = estimateProvider.getFieldDataProviderId();
                    String tag = getProviderTagFor(estimateProvider);
                    String label = getProviderTag(estimateProvider);
                    parseList.add(new ParseItem(tag, label,
                            "", productFdpId, productFdpId)); //$NON-NLS-1$
                }
            }

            // With URL links the product's link and loop items are appended; otherwise the shared
            // basicItems (date formats and user name) are used.
            if (hasLine) {
                LinkedNodeList urlLinkItems = getUrlLinkItems(sandbox, id);
                if (urlLinkItems != null) {
                    parseList.addAll(urlLinkItems);
                }
            } else {
                parseList.addAll(basicItems);
            }

            // Only lists built here are cached; the null and defaultItems results above are
            // returned without an entry.
            parseListCache.put(cacheKey, parseList);
            return parseList;
        }
    }

    /**
     * True when the list already has a main provider item for fdpId, i.e. one whose code is
     * -fdpId.
     */
    private static boolean hasProviderItem(LinkedNodeList list, int fdpId) {
        for (int i = 0; i < list.size(); i++) {
            ParseItem item = (ParseItem) list.get(i);
            if (item.fdpId == fdpId && item.isMatchingFdp()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Date format items (codes 4 to 11) and the user name item (code 12), filled in the static
     * block below; defaultItems and buildParseList append them to other lists.
     */
    public static final LinkedNodeList basicItems = new LinkedNodeList();
    /**
     * Fixed parse lists filled in the static block below. defaultItems serves ids -1 and 0 through
     * buildParseList; each of the other lists starts with its product's provider items using codes
     * -1, -2 and so on, followed by link and loop items.
     */
    public static final LinkedNodeList defaultItems;
    public static final LinkedNodeList documentItems;
    public static final LinkedNodeList issueItems;
    public static final LinkedNodeList portfolioItems;
    public static final LinkedNodeList projectItems;
    public static final LinkedNodeList resourceItems;
    public static final LinkedNodeList costItems;
    public static final LinkedNodeList timesheetItems;
    public static final LinkedNodeList calendarItems;
    public static final LinkedNodeList assignmentItems;
    public static final LinkedNodeList resRequestItems;
    public static final LinkedNodeList batchAssignmentItems;
    public static final LinkedNodeList batchIssueItems;

    /**
     * This method is used to get replacement text from the Header parse list. It
     * returns the label for viewing or the tag for the stored Header.
     * 
     * @return replacement text
     */
    public static String getReplacementText(LinkedNodeList parseList, Key key,
            boolean tagView) {
        ParseItem item;
        for (int j = 0; j < parseList.size(); j++) {
            item = (ParseItem) parseList.get(j);
            // For a key without a field this reduces to matching the code; for a field key only
            // the provider id counts. The first item in list order that matches wins, and "" is
            // returned when none does.
            if ((item.code == key.code || (key.field != null && key.field
                    .getProviderId() == item.fdpId))
                    && (key.field == null || (key.field != null && key.field
                            .getProviderId() == item.fdpId))) {
                return (tagView ? item.getTag() : item.getLabel());
            }
        }
        return ""; //$NON-NLS-1$
    }

    /**
     * Returns the field and view entries of the parse list, with their display
     * set from the sandbox, plus a "special fields" entry if the list holds
     * special fields.
     */
    public static final List getRecognizedItems(Sandbox sandbox,
            LinkedNodeList parseList) {
        // Keeps main provider items and view items for the field chooser and folds all special
        // items into one trailing "&SPECIAL" entry; a null list gives null.
        List fieldList = new ArrayList();
        boolean hasSpecial = false;

        if (parseList == null)
            return null;

        ParseItem item;
        for (int i = 0; i < parseList.size(); i++) {
            item = (ParseItem) parseList.get(i);
            if ((item.isFieldEntry() && item.isMatchingFdp())
                    || item.isViewEntry()) {
                // Writes the view name into the item's display; the item object is shared with the
                // list it came from, so the change stays there.
                item.display = Global.getViewName(sandbox, item.fdpId);
                fieldList.add(item);
            } else if (item.isSpecialField()) {
                hasSpecial = true;
            }
        }

        if (hasSpecial) {
            fieldList.add(new ParseItem(
                    "&SPECIAL", resourceBundle //$NON-NLS-1$
                            .getString("Special_fields"), resourceBundle //$NON-NLS-1$
                            .getString("Special_fields"), -1, -1)); //$NON-NLS-1$
        }

        return fieldList;
    }

    /**
     * Returns the special field entries of the parse list which are primary.
     */
    public static final List getPrimarySpecialItems(LinkedNodeList parseList) {
        // Returns the special items marked primary, which excludes the separate loop begin and end
        // markers.
        List fieldList = new ArrayList();

        for (int i = 0; i < parseList.size(); i++) {
            ParseItem item = (ParseItem) parseList.get(i);
            if (item.isSpecialField() & item.isPrimary()) {
                fieldList.add(item);
            }

        }
        return fieldList;
    }

    /**
     * Zero or negative ids become a single space, e.g. a total of 0 pages prints " " while page
     * index 0 prints "1".
     */
    private static String formatOptionalId(int id) {
        if (id > 0) {
            return Integer.toString(id);
        }
        return " "; //$NON-NLS-1$
    }

    public static String formatKeyValue(Sandbox sandbox, Key key,
            HeaderDataProvider dataProvider, Date date, String defaultValue) {
        // Field keys get the field's formatted value through resolveValue; the switch below
        // handles special codes only.
        if (key.field != null) {
            return key.resolveValue(sandbox, dataProvider);
        }
        // Without a data provider only codes below 14 are formatted (dates, user name, title);
        // codes 14 and up need the provider and fall through to a single space.
        if (dataProvider != null || key.code < 14) {
            switch (key.code) {
            // Codes 4 to 7 format the date alone in SHORT, MEDIUM, LONG and FULL style; codes 8 to
            // 11 format date and time in the same four styles.
            case 4:
                return ExtSimpleDateFormat.getDateFormat(DateFormat.SHORT)
                        .format(date);
            case 5:
                return ExtSimpleDateFormat.getDateFormat(DateFormat.MEDIUM)
                        .format(date);
            case 6:
                return ExtSimpleDateFormat.getDateFormat(DateFormat.LONG)
                        .format(date);
            case 7:
                return ExtSimpleDateFormat.getDateFormat(DateFormat.FULL)
                        .format(date);
            case 8:
                return ExtSimpleDateFormat.getDateTimeFormat(DateFormat.SHORT,
                        DateFormat.SHORT).format(date);
            case 9:
                return ExtSimpleDateFormat.getDateTimeFormat(
                        DateFormat.MEDIUM, DateFormat.MEDIUM).format(date);
            case 10:
                return ExtSimpleDateFormat.getDateTimeFormat(DateFormat.LONG,
                        DateFormat.LONG).format(date);
            case 11:
                return ExtSimpleDateFormat.getDateTimeFormat(DateFormat.FULL,
                        DateFormat.FULL).format(date);
            // Code 12 is the client's user name and code 13 the print title; neither uses the data
            // provider.
            case 12:
                return Client.getInstance().getUserName();
            case 13:
                return Client.getPrintTitle();
            case 14:
                return formatOptionalId(dataProvider.getTotalPages());
            // Page, row and column come from the provider zero-based and are shown one-based, e.g.
            // getPage() returning 2 prints "3".
            case 15:
                return formatOptionalId(dataProvider.getPage() + 1);
            case 16:
                return formatOptionalId(dataProvider.getRow() + 1);
            case 17:
                return formatOptionalId(dataProvider.getCol() + 1);
            case 18:
            case 19:
            case 20:
            case 21:
            case 22:
                // Codes 18 to 22 are passed to the provider shifted down to 0 to 4, e.g. code 20
                // asks for text 2.
                return dataProvider.getSubstitutionText(key.code - 18, null);
            case 50:
            case 51:
            case 52:
            case 53:
            case 54:
            case 55:
            case 56:
            case 57:
            case 58:
            case 59:
            case 60:
            case 61:
            case 62:
            case 63:
            case 64:
            case 65:
            case 66:
            case 67:
            case 68:
            case 69:
                // Link codes 50 to 69 are passed to the provider unchanged.
                return dataProvider.getSubstitutionText(key.code, null);
            default:
                break;
            }
        }
        // Unknown codes, and codes needing a missing provider, become a single space so the tag
        // still takes up some room.
        return " "; //$NON-NLS-1$
    }

    /**
     * Exact, case-sensitive comparison of pKey against the buffer at pAt; a key running past the
     * end of the buffer never matches. Callers lower-case both sides first.
     */
    private static boolean matchesAt(String pKey, StringBuffer pText, int pAt) {
        if (pAt + pKey.length() > pText.length()) {
            return false;
        }
        for (int i = 0; i < pKey.length(); i++) {
            if (pKey.charAt(i) != pText.charAt(pAt + i)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Updates the header keys of the three documents.
     * 
     * @return always true
     */
    @Override
    public boolean isValid(Sandbox sandbox) {
        // Refreshes the header keys of all three documents with -1 and reports the header as valid
        // in every case.
        leftDocument.getCurrentDocument().updateHeaders(sandbox, -1);
        centerDocument.getCurrentDocument().updateHeaders(sandbox, -1);
        rightDocument.getCurrentDocument().updateHeaders(sandbox, -1);
        return true;
    }

    @Override
    public boolean referencesItem(Object item) {
        // A header references an item when any of its three documents does.
        return leftDocument.referencesItem(item)
                || centerDocument.referencesItem(item)
                || rightDocument.referencesItem(item);
    }

    /**
     * Drops the keys whose field could not be resolved in the sandbox (still a stored
     * stand-in after resolveField). Returns true when some key was dropped.
     */
    public static boolean purgeKeys(Collection keyCollection) {
        // A key still holding a DummyField after reading could not be tied to a sandbox field, so
        // it is removed through the iterator, which is safe to do while iterating.
        boolean purged = false;
        for (Iterator iter = keyCollection.iterator(); iter.hasNext();) {
            Key key = (Key) iter.next();
            if (key.field instanceof DummyField) {
                iter.remove();
                purged = true;
            }
        }
        return purged;
    }

    /**
     * Adds the end marker key (code -99) to a non-empty collection which does
     * not hold one yet.
     */
    public static boolean addEndMarker(Collection keyCollection) {
        // A null or empty collection gets no marker; a collection already holding one is left
        // alone and false is returned.
        if (keyCollection != null && keyCollection.size() > 0) {
            for (Iterator iter = keyCollection.iterator(); iter.hasNext();) {
                Key key = (Key) iter.next();
                if (key.code == -99) {
                    return false;
                }
            }
            // The marker's offsets are -1; in a TreeSet ordered by Key.compareTo it therefore
            // comes after every key with a real position. The substitution methods skip code -99.
            return keyCollection.add(new Key(-99,
                    -1, -1));
        }
        return false;
    }

    /**
     * Removes the first end marker key (code -99) from the collection.
     */
    public static boolean removeEndMarker(Collection keyCollection) {
        // Only the first marker found is removed; null or empty collections give false.
        if (keyCollection != null && keyCollection.size() > 0) {
            for (Iterator iter = keyCollection.iterator(); iter.hasNext();) {
                Key key = (Key) iter.next();
                if (key.code == -99) {
                    iter.remove();
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * This class stores information about location of possible headers.
     */
    public static class Key implements Comparable, Externalizable,
            ItemReferencer {
        /**
         * Key has its own serialVersionUID; its stream layout is written by writeExternal with its
         * own version number.
         */
        public static final long serialVersionUID = -1319141330775732304L;

        /**
         * The location of the header's start in the text.
         */
        public int start;

        /**
         * The location of the header's end in the text.
         */
        public int end;

        /**
         * The header's code.
         */
        public int code;

        /**
         * The field the key represents if applicable.
         */
        public Field field;

        /**
         * levels of loop nesting: 0 = no loop, 1 = outermost loop, 2 = inner
         * loop; loop end keys add 100
         */
        public int loopLevel = 0;

        /**
         * The key's field seen as the reference the header makes: it reads field when used, so
         * it follows every change of field.
         */
        public final transient Reference reference = new Reference();

        /** What a header key refers to, for collecting the fields a document's headers show. */
        public class Reference {
            /** Adds the key's field to fields when it belongs to the provider (-1: any). */
            public void collectAffected(int providerId, Set fields) {
                // Reads the enclosing key's field at call time, so a field replaced later by
                // resolveField is the one collected; a key without a field adds nothing.
                if (field != null)
                    field.collectFields(providerId, fields);
            }
        }

        /**
         * Public no-argument constructor required by Externalizable; readExternal fills the
         * fields.
         */
        public Key() {
            super();
        }

        /**
         * Our own version of a copy constructor.
         */
        public Key(Object source) {
            // Copies the position, code, field and loop level of another key; the field object is
            // shared, not copied. A source that is not a Key leaves every value at its default (0,
            // null, level 0).
            super();
            if (source instanceof Key) {
                Key key = (Key) source;
                this.start = key.start;
                this.end = key.end;
                this.code = key.code;
                this.field = key.field;
                this.loopLevel = key.loopLevel;
            }
        }

        /**
         * Plain key outside any loop: loop level 0, no field.
         */
        public Key(int sourceCode, int sourceStart, int sourceEnd) {
            this(sourceCode, sourceStart, sourceEnd, 0, false);
        }

        public Key(int sourceCode, int sourceStart, int sourceEnd,
                int sourceLoop, boolean isLoopEnd) {
            super();
            this.start = sourceStart;
            this.end = sourceEnd;
            this.code = sourceCode;
            this.field = null;
            this.loopLevel = sourceLoop;
            // End markers get 100 added to their depth, e.g. the end of a depth 2 loop has level
            // 102, while its begin has level 2.
            if (isLoopEnd) {
                this.loopLevel += 100;
            }
        }

        @Override
        public int compareTo(Object toCompare) {
            // Orders keys by descending start, so a TreeSet iterates from the end of the text to
            // the beginning; replacing ranges back to front leaves the offsets of keys still to be
            // processed valid. Two keys with the same start compare equal, so a TreeSet keeps only
            // one of them.
            if (toCompare instanceof Key) {
                Key key = (Key) toCompare;
                return key.start - start;
            }
            return -1;
        }

        /**
         * True for both loop begin and loop end keys (levels above 0), which is why
         * substituteDocument looks for the partner of whichever one it meets first.
         */
        public boolean isLoopBegin() {
            return loopLevel > 0;
        }

        public int getStart() {
            return start;
        }

        public int getEnd() {
            return end;
        }

        public void setStart(int pStart) {
            start = pStart;
        }

        public void setEnd(int pEnd) {
            end = pEnd;
        }

        /**
         * Looks up the field data provider for the field's provider id, reads the field's data and
         * formats it with the field's default format. Missing field, missing data provider or null
         * data give "".
         */
        public String resolveValue(Sandbox sandbox,
                HeaderDataProvider dataProvider) {
            if (field != null && dataProvider != null) {
                FieldDataProvider fieldProvider = dataProvider
                        .getFieldDataProvider(field.getProviderId());
                // Provider ids of 1 or more need a field data provider; without one the value is
                // "" instead of a failed lookup. Ids below 1 go on with a null provider.
                if (field.getProviderId() >= 1 && fieldProvider == null) {
                    return ""; //$NON-NLS-1$
                }
                try {
                    FieldData fieldData = field.getDataChecked(sandbox,
                            fieldProvider, null);
                    if (fieldData == null)
                        return ""; //$NON-NLS-1$
                    return fieldData.format2(field.getDefaultFormat());
                } catch (FieldGetDataException fieldGetDataException) {
                    // Data errors show their own display text in the header; any other failure is
                    // printed to standard output, reported in debug mode, and yields "".
                    return fieldGetDataException.getDisplayText();
                } catch (Throwable t) {
                    t.printStackTrace(System.out);
                    if (Util.isDebugMode()) {
                        Verify.reportError(t,
                                "trying to evaluate field for header: " + field.getBaseName()); //$NON-NLS-1$
                    }
                }
            }
            return ""; //$NON-NLS-1$
        }

        /*
         * (non-Javadoc)
         * 
         * @see java.io.Externalizable#writeExternal(java.io.ObjectOutput)
         */
        @Override
        public void writeExternal(ObjectOutput out) throws IOException {
            // Writes version 2: start, end, code, the field through DummyField.toSerializable,
            // then the loop level; readExternal must read in the same order.
            final int classVersion = 2;
            out.writeInt(classVersion);
            out.writeInt(start);
            out.writeInt(end);
            out.writeInt(code);
            out.writeObject(DummyField.toSerializable(field));
            out.writeInt(loopLevel);
        }

        /*
         * (non-Javadoc)
         * 
         * @see java.io.Externalizable#readExternal(java.io.ObjectInput)
         */
        @Override
        public void readExternal(ObjectInput in) throws IOException,
                ClassNotFoundException {
            // Version 1 streams hold an extra boolean after the field, read and dropped, and no
            // loop level, so that stays 0; version 2 and later read the loop level.
            int version = in.readInt();
            start = in.readInt();
            end = in.readInt();
            code = in.readInt();
            field = (Field) in.readObject();
            if (version == 1) {
                in.readBoolean(); // obsolete flag, ignored
            } else if (version >= 2) {
                loopLevel = in.readInt();
            }
        }

        /**
         * Replaces the field with the one resolveSelf finds in the sandbox; when nothing is found
         * the old field stays, and purgeKeys can then drop the key.
         */
        public void resolveField(Sandbox sandbox) {
            if (field != null) {
                Field resolvedField = (Field) field.resolveSelf(sandbox);
                if (resolvedField != null) {
                    field = resolvedField;
                }
            }
        }

        /*
         * (non-Javadoc)
         * 
         * @see com.selsaza.psnext.util.ItemReferencer#referencesItem(java.lang.Object)
         */
        @Override
        public boolean referencesItem(Object item) {
            // Delegates to Field.refersTo with the key's field, which may be null.
            return Field.refersTo(field, item);
        }

    }

    /**
     * Parses with the static defaultItems list; the result code from parseDocumentText is dropped.
     */
    public static void parseDefaultDocument(Sandbox sandbox,
            ExtForumPostDocument document, Collection keyCollection,
            boolean alertUser, boolean useTags) {
        parseDocumentText(sandbox, document, keyCollection, alertUser,
                defaultItems, useTags);
    }

    /**
     * Parses against the given list, matching tags rather than labels, and returns
     * parseDocumentText's result code.
     */
    public static int parseDocument(Sandbox sandbox,
            ExtForumPostDocument document, Collection keyCollection,
            boolean alertUser, LinkedNodeList parseList) {
        return parseDocumentText(sandbox, document, keyCollection, alertUser,
                parseList, true);
    }

    /**
     * This model parses the plain text of the document for matches to the
     * ParseList. When a match is found it makes note of the set of fields.
     * Alters the given Collection to label the locations of specific entries.
     * Returns 0 when the keyCollection is valid, 1 when the document text could
     * not be read and 3 when the loop markers do not match.
     */
    public static int parseDocumentText(Sandbox sandbox,
            ExtForumPostDocument document, Collection keyCollection,
            boolean alertUser, LinkedNodeList parseList, boolean useTags) {
        // The whole document text is lower-cased before scanning, so matching ignores case and
        // tags are compared in lower case.
        StringBuffer sb;
        try {
            sb = new StringBuffer(document.getText(0, document.getLength())
                    .toLowerCase());
        } catch (BadLocationException e) {
            // Unreadable text gives 1 and leaves keyCollection untouched.
            return 1;
        }

        // With no parse list the result is 0 and keyCollection is not cleared, since clearing
        // happens inside parseBuffer.
        if (parseList != null) {
            return parseBuffer(sandbox, sb, keyCollection, alertUser,
                    parseList, useTags);
        }
        return 0;
    }

    /**
     * Parses Strings working like our document parsing.
     */
    public static int parseString(Sandbox sandbox, String textString,
            Collection keyCollection, boolean alertUser,
            LinkedNodeList parseList, boolean useTags) {
        // Same as parseDocumentText but on a string: it is lower-cased and then scanned by
        // parseBuffer.
        StringBuffer sb;
        sb = new StringBuffer(textString.toLowerCase());
        if (parseList != null) {
            return parseBuffer(sandbox, sb, keyCollection, alertUser,
                    parseList, useTags);
        }
        return 0;
    }

    public static int parseBuffer(Sandbox sandbox, StringBuffer sb,
            Collection keyCollection, boolean alertUser,
            LinkedNodeList parseList, boolean useTags) {
        // Current loop nesting depth: begin markers raise it and give their key that depth, end
        // markers get depth plus 100 and then lower it. Nested begin, begin, end, end yields
        // levels 1, 2, 102, 101; pairing is by depth alone, not by marker type.
        int loopCount = 0;

        // Any earlier keys are dropped first, so the collection holds only the keys of this text.
        keyCollection.clear();

        ParseItem item;
        Key key;
        boolean warningPrinted;
        int i, j;
        for (i = 0; i < sb.length(); i++) {
            warningPrinted = false;
            // At each position the items are tried in list order and the first match wins, so list
            // order settles overlapping tags; e.g. the combined loop item precedes its begin
            // marker, so text holding the whole combined sequence becomes a single key with the
            // combined code.
            for (j = 0; j < parseList.size(); j++) {
                item = (ParseItem) parseList.get(j);
                String targetTag = useTags ? item.getTag().toLowerCase() : item
                        .getLowerLabel();
                if (matchesAt(targetTag, sb, i)) {
                    key = null;
                    // Items with a provider need a field name after the tag; matching starts right
                    // after the tag and uses the fields the provider returns from getFields(8203).
                    if (item.fdpId != -1) {
                        Key matchedField = matchFieldAt(
                                i
                                        + (useTags ? ParseItem.tagOf(item)
                                                .length() : ParseItem
                                                .labelOf(item).length()), sb,
                                sandbox
                                        .getFieldListProvider(item.fdpId)
                                        .getFields(8203), useTags);
                        // No field name follows: a message may be shown (at most once per text
                        // position, depending on alertUser) and the next item is tried at the same
                        // position.
                        if (matchedField.field == null) {
                            if (!alertUser && !warningPrinted) {
                                MessageDialog
                                        .showMessage(MessageFormat
                                                .format(
                                                        Header.resourceBundle
                                                                .getString("There_was_no_recognized_field"), //$NON-NLS-1$
                                                        new String[] { item
                                                                .getLowerLabel() }));
                                warningPrinted = true;
                            }
                            continue;
                        }
                        // The field key found by matchFieldAt ends after the field name; its start
                        // is moved back to the tag, so the key covers tag and name together.
                        matchedField.start = i;
                        matchedField.code = item.code;
                        key = matchedField;
                    } else if (item.isLoopStart()) {
                        loopCount++;
                        key = new Key(item.code, i, i
                                + (useTags ? ParseItem.tagOf(item).length()
                                        : ParseItem.labelOf(item).length()),
                                loopCount, item.isLoopEnd());
                    } else if (item.isLoopEnd()) {
                        if (loopCount != 0) {
                            key = new Key(item.code, i, i
                                    + (useTags ? ParseItem.tagOf(item).length()
                                            : ParseItem.labelOf(item).length()),
                                    loopCount, item.isLoopEnd());
                            loopCount--;
                        } else {
                            // An end marker with no open loop stops the scan at once with 3; keys
                            // found so far stay in the collection.
                            return 3;
                        }
                    } else {
                        key = new Key(item.code, i, i
                                + (useTags ? ParseItem.tagOf(item).length()
                                        : ParseItem.labelOf(item).length()));
                    }

                    if (key != null) {
                        keyCollection.add(key);
                        // Scanning resumes right after the key: e.g. a 5-character tag at 10 gives
                        // a key 10 to 15, i becomes 14 and the outer loop's increment moves it to
                        // 15.
                        i = key.end - 1;
                        break;
                    }

                }
            }
        }
        // A begin marker left open at the end of the text also gives 3.
        if (loopCount != 0) {
            return 3;
        }
        return 0;
    }

    /**
     * Skips white space from start and returns a key ending after the longest
     * field name that matches there; its field stays null if none matches.
     * 
     * @param start
     *            position to start matching at
     */
    public static Key matchFieldAt(int start, StringBuffer sb,
            ExtIterator fieldIterator, boolean useTags) {
        // The key starts where the caller asked and its end starts there too, so any field name
        // that matches lies beyond it and becomes the first candidate.
        Key largest = new Header.Key(0, start, start);
        ExtIterator fields = fieldIterator;
        int end;

        // Spaces, tabs and line breaks between tag and field name are skipped, but the key's start
        // stays before them.
        while (start < sb.length()
                && " \t\n\r".indexOf(sb.charAt(start)) >= 0) { //$NON-NLS-1$
            start++;
        }

        if (fields != null) {
            fields.reset();
            while (fields.hasNext()) {
                Field field = (Field) fields.next();
                // Tags are matched against the field's case name, labels against its display name.
                String label = useTags ? field.getCaseName(false, useTags)
                        : field.getName();
                end = start + label.length();
                // The longest matching name wins: with fields "start" and "start date" both
                // matching, "start date" ends later and is kept. Names running past the end of the
                // buffer are skipped, and the comparison ignores case.
                if (sb.length() >= end && Util.equalsIgnoreCase(label,
                        sb.substring(start, end)) && (end > largest.end)) {
                    largest.field = field;
                    largest.end = end;
                }
            }
        }

        return largest;
    }

    public static void substituteKeys(Sandbox sandbox, StringBuffer sb,
            Collection keyCollection, LinkedNodeList parseList) {
        // Writes tags rather than labels.
        substituteKeys(sandbox, sb, keyCollection, parseList, true);
    }

    /**
     * Replaces each key's range in the buffer with its tag (or label) from the
     * parse list, followed by the field name for field keys.
     */
    public static void substituteKeys(Sandbox sandbox, StringBuffer sb,
            Collection keyCollection, LinkedNodeList parseList, boolean useTags) {
        // Reverse of parsing: each key's range is overwritten with its tag or label from the parse
        // list, plus the field name for field keys. The buffer changes length as this goes on, so
        // the keys must come in descending start order (as a TreeSet of keys gives) for later
        // ranges to stay valid.
        Key key = null;
        String keyString;
        String fieldString;

        for (Iterator iter = keyCollection.iterator(); iter.hasNext();) {
            key = (Key) iter.next();
            // The end marker has no range in the text and is skipped.
            if (key.code == -99)
                continue;

            keyString = getReplacementText(parseList, key, useTags);

            if (key.field != null) {
                // In tag form the field's case name is upper-cased so it reads like the upper-case
                // tag before it, e.g. a provider tag followed by NAME; in label form the display
                // name is used unchanged.
                fieldString = useTags ? key.field.getCaseName(false, useTags)
                        .toUpperCase() : key.field.getName();
                if (fieldString != null && fieldString.length() != 0) {
                    keyString = keyString + fieldString;
                }
            }
            try {
                // A key whose range no longer fits the buffer is logged and left out; the other
                // keys are still processed.
                sb.delete(key.start, key.end);
                sb.insert(key.start, keyString);
            } catch (StringIndexOutOfBoundsException e) {
                Header.log
                        .error("Bad index location removing from " + key.start + " to " + key.end); //$NON-NLS-1$ //$NON-NLS-2$
            }
        }
    }

    /**
     * Like substituteKeys, on a document, keeping the character attributes.
     */
    public static void substituteDocumentKeys(Sandbox sandbox,
            ExtForumPostDocument pExtForumPostDocument, Collection keyCollection,
            LinkedNodeList parseList, boolean useTags) {
        // Same steps as substituteKeys, but on the document itself, and the new text gets the
        // attributes of the first replaced character so its font and style stay the same.
        Key key = null;
        String keyString;
        AttributeSet attributes;
        String fieldString;

        for (Iterator iter = keyCollection.iterator(); iter.hasNext();) {
            key = (Key) iter.next();
            if (key.code == -99)
                continue;

            keyString = getReplacementText(parseList, key, useTags);

            if (key.field != null) {
                fieldString = useTags ? key.field.getCaseName(false, useTags)
                        .toUpperCase() : key.field.getName();
                if (fieldString != null && fieldString.length() != 0) {
                    keyString = keyString + fieldString;
                }
            }
            try {
                // Attributes are read before the range is removed, since after removal that offset
                // belongs to other text.
                attributes = pExtForumPostDocument.getCharacterElement(key.start)
                        .getAttributes();
                pExtForumPostDocument.remove(key.start, key.end - key.start);
                pExtForumPostDocument.insertString(key.start, keyString,
                        attributes);
            } catch (BadLocationException e) {
                Header.log
                        .error("Bad Location removing from " + key.start + " to " + key.end); //$NON-NLS-1$ //$NON-NLS-2$
            }
        }
    }

    /**
     * Performs the string substitutions on the headerText in the header footer
     * keys. Loop keys are not supported here and are logged.
     */
    public static String substituteStrings(Sandbox sandbox, String headerText,
            Collection keyCollection, HeaderDataProvider dataProvider) {
        // Plain text cannot hold loops, so loop keys are logged and left as they are; all other
        // keys are replaced with their formatted values, working from the buffer's existing
        // offsets.
        StringBuffer buf = new StringBuffer(headerText);
        // One date is taken for the whole call, so every date and time key in the text shows the
        // same instant.
        Date date = new Date();

        Key key;
        for (Iterator iter = keyCollection.iterator(); iter.hasNext();) {
            key = (Key) iter.next();
            if (key.code == -99)
                continue;

            try {
                // isLoopBegin is true for begin and end keys alike, so both kinds are skipped
                // here.
                if (key.isLoopBegin()) {
                    Header.log
                            .error("doStringSubstitutions: " + "Error replacing Loop data from " + key.start + " to " + key.end); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                    continue;
                }

                // The key's current text is passed as the default value; the range is then
                // replaced by the formatted value.
                String keyString = formatKeyValue(sandbox, key, dataProvider,
                        date, buf.substring(key.start, key.end));
                buf.delete(key.start, key.end);
                buf.insert(key.start, keyString);

            } catch (StringIndexOutOfBoundsException e) {
                Header.log
                        .error("Bad index location removing from " + key.start + " to " + key.end); //$NON-NLS-1$ //$NON-NLS-2$
            }
        }

        return buf.toString();
    }

    /**
     * Copies the document and replaces each key's range with the value from
     * the data provider; loops are handed to the data provider as a whole.
     * Returns the copy.
     */
    public static ExtForumPostDocument substituteDocument(Sandbox sandbox,
            ExtForumPostDocument doc, Collection keyCollection,
            HeaderDataProvider dataProvider) {
        // Works on a copy made through copyRange into a new document whose styleChanged does
        // nothing, so the stored document keeps its tags and keys and the copy ignores style
        // change notices.
        ExtForumPostDocument dDoc = doc.copyRange(
                new ExtForumPostDocument() {
                    @Override
                    public void styleChanged(Style pStyle) {
                    }
                }, 0, -1);
        // One date for the whole document, so every date key shows the same instant.
        Date dateObject = new Date();

        AttributeSet attributes;
        Key key;
        for (Iterator iter = keyCollection.iterator(); iter.hasNext();) {
            key = (Key) iter.next();
            if (key.code == -99)
                continue;

            try {
                // A loop is handed to the data provider in one piece: this key and every following
                // key up to its partner are copied into a TreeSet and consumed here, so the outer
                // loop never substitutes them one by one.
                if (key.isLoopBegin()) {
                    TreeSet loopKeys = new TreeSet();
                    loopKeys.add(new Key(key));
                    int loopStart = key.start;
                    int loopEnd = loopStart;
                    int loopLevel = key.loopLevel;
                    int loopCode = key.code;
                    // The partner has the other level of the pair: an end key at 101 looks for 1,
                    // a begin key at 1 looks for 101. With keys in descending start order the end
                    // key is met first, and this also works when the begin comes first.
                    if (loopLevel > 100) {
                        loopLevel -= 100;
                    } else {
                        loopLevel += 100;
                    }

                    boolean done = false;
                    // Stops at the partner or when the keys run out; keys of inner loops are
                    // collected along the way and passed inside loopKeys.
                    while (iter.hasNext() && !done) {
                        key = (Key) iter.next();
                        loopKeys.add(new Key(key));
                        if (key.loopLevel == loopLevel) {
                            done = true;
                            loopEnd = key.end;
                        }
                    }

                    // The provider edits the copy directly using the loop keys and the code of the
                    // first key met; on false the loop is logged and the remaining keys are still
                    // processed.
                    if (!dataProvider
                            .substituteLoop(dDoc, loopKeys, loopCode)) {
                        Header.log.error("doHeaderSubstitutions: Error replacing Loop data from " + loopStart + " to " + loopEnd); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                        continue;
                    }
                } else {
                    // This takes the proper formatted output of the date or
                    // username for the replacement string.
                    String keyString = formatKeyValue(sandbox, key,
                            dataProvider, dateObject, dDoc.getText(key.start,
                                    key.end - key.start));

                    // The replacement keeps the attributes of the first replaced character; they
                    // are read before the range is removed.
                    attributes = dDoc.getCharacterElement(key.start)
                            .getAttributes();
                    dDoc.remove(key.start, key.end - key.start);
                    dDoc.insertString(key.start, keyString, attributes);
                }
            } catch (BadLocationException e) {
                Header.log
                        .error("Bad Location removing from " + key.start + " to " + key.end); //$NON-NLS-1$ //$NON-NLS-2$
            }
        }

        return dDoc;
    }

    /**
     * Returns a copy of this object.
     */
    @Override
    public Object clone() {
        // Copies through the copy constructor, so the clone gets its own document copies and new
        // panes.
        return new Header(this);
    }

    /**
     * Chooses between the two preference lists through getIndex; it is written and read by the
     * external form.
     */
    private boolean wide = false;

    /**
     * @param pWide
     *            wide
     */
    public void setWide(boolean pWide) {
        wide = pWide;
    }

    /**
     * @return boolean
     */
    public boolean isWide() {
        return wide;
    }

    @Override
    public String toString() {
        // Lists show the header's name.
        return getName();
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.io.Externalizable#writeExternal(java.io.ObjectOutput)
     */
    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        // Writes version 4: the version, the superclass data, the three LocalizableDocument
        // objects, then the wide flag; readExternal must read them in this order.
        final int classVersion = 4;
        out.writeInt(classVersion);

        super.writeExternal(out);
        out.writeObject(leftDocument);
        out.writeObject(centerDocument);
        out.writeObject(rightDocument);
        out.writeBoolean(wide);

    }

    /*
     * (non-Javadoc)
     * 
     * @see java.io.Externalizable#readExternal(java.io.ObjectInput)
     */
    @Override
    public void readExternal(ObjectInput in) throws IOException,
            ClassNotFoundException {
        int version = in.readInt();
        // The version comes first in the stream, so it is read before the superclass data,
        // mirroring writeExternal.
        super.readExternal(in);
        // Load the data
        Collection leftKeys = null;
        Collection centerKeys = null;
        Collection rightKeys = null;
        // Version 4 and later hold the three documents and the wide flag as written by
        // writeExternal.
        if (version > 3) {
            leftDocument = (LocalizableDocument) in.readObject();
            centerDocument = (LocalizableDocument) in.readObject();
            rightDocument = (LocalizableDocument) in.readObject();
            wide = in.readBoolean();
        } else {
            ExtForumPostDocument leftPost;
            ExtForumPostDocument centerPost;
            ExtForumPostDocument rightPost;

            // Versions 1 to 3 hold the documents in ForumDocumentIOWrapper objects; version 0
            // holds plain ForumPostDocument objects, converted through
            // ForumDocumentIOWrapper.convertDocument.
            if (version > 0) {
                ForumDocumentIOWrapper readDoc = (ForumDocumentIOWrapper) in
                        .readObject();
                leftPost = readDoc.getDocument();
                readDoc = (ForumDocumentIOWrapper) in.readObject();
                centerPost = readDoc.getDocument();
                readDoc = (ForumDocumentIOWrapper) in.readObject();
                rightPost = readDoc.getDocument();
            } else {
                ForumPostDocument tempDoc = (ForumPostDocument) in
                        .readObject();
                leftPost = ForumDocumentIOWrapper.convertDocument(tempDoc);
                tempDoc = (ForumPostDocument) in.readObject();
                centerPost = ForumDocumentIOWrapper.convertDocument(tempDoc);
                tempDoc = (ForumPostDocument) in.readObject();
                rightPost = ForumDocumentIOWrapper.convertDocument(tempDoc);
            }

            // The wide flag is present from version 2; version 0 and 1 headers stay narrow.
            if (version > 1) {
                wide = in.readBoolean();
            }
            // Key collections are present from version 3; earlier versions pass null keys to
            // LocalizableDocument.
            if (version > 2) {
                leftKeys = (Collection) in.readObject();
                centerKeys = (Collection) in.readObject();
                rightKeys = (Collection) in.readObject();
            }
            leftDocument = new LocalizableDocument(leftPost,
                    leftKeys);
            centerDocument = new LocalizableDocument(
                    centerPost, centerKeys);
            rightDocument = new LocalizableDocument(rightPost,
                    rightKeys);

        }
    }

    /**
     * Panes reused by every printHeader call, which replaces their documents and sizes each time;
     * they are not written by writeExternal.
     */
    public ExtJTextPane leftPane = new ExtJTextPane();
    public ExtJTextPane centerPane = new ExtJTextPane();
    public ExtJTextPane rightPane = new ExtJTextPane();

    static {
        // Fills the static lists. basicItems must be filled before defaultItems and buildParseList
        // copy it, which the order of steps in this block ensures.
        basicItems.add(new ParseItem("&DATESHORT", //$NON-NLS-1$
                resourceBundle.getString("_dateshort"), //$NON-NLS-1$
                resourceBundle.getString("dateshort"), 4, -1)); //$NON-NLS-1$
        basicItems.add(new ParseItem("&DATEMEDIUM", //$NON-NLS-1$
                resourceBundle.getString("_datemedium"), //$NON-NLS-1$
                resourceBundle.getString("datemedium"), 5, -1)); //$NON-NLS-1$
        basicItems.add(new ParseItem("&DATELONG", //$NON-NLS-1$
                resourceBundle.getString("_datelong"), //$NON-NLS-1$
                resourceBundle.getString("datelong"), 6, -1)); //$NON-NLS-1$
        basicItems.add(new ParseItem("&DATEFULL", //$NON-NLS-1$
                resourceBundle.getString("_datefull"), //$NON-NLS-1$
                resourceBundle.getString("datefull"), 7, -1)); //$NON-NLS-1$
        basicItems.add(new ParseItem("&DATETIMESHORT", //$NON-NLS-1$
                resourceBundle.getString("_datetimeshort"), //$NON-NLS-1$
                resourceBundle.getString("datetimeshort"), 8, -1)); //$NON-NLS-1$
        basicItems.add(new ParseItem("&DATETIMEMEDIUM", //$NON-NLS-1$
                resourceBundle.getString("_datetimemedium"), //$NON-NLS-1$
                resourceBundle.getString("datetimemedium"), 9, -1)); //$NON-NLS-1$
        basicItems.add(new ParseItem("&DATETIMELONG", //$NON-NLS-1$
                resourceBundle.getString("_datetimelong"), //$NON-NLS-1$
                resourceBundle.getString("datetimelong"), 10, -1)); //$NON-NLS-1$
        basicItems.add(new ParseItem("&DATETIMEFULL", //$NON-NLS-1$
                resourceBundle.getString("_datetimefull"), //$NON-NLS-1$
                resourceBundle.getString("datetimefull"), 11, -1)); //$NON-NLS-1$
        basicItems.add(new ParseItem("&USERNAME", //$NON-NLS-1$
                resourceBundle.getString("_username"), //$NON-NLS-1$
                resourceBundle.getString("username"), 12, -1)); //$NON-NLS-1$

        // For ids -1 and 0: provider items, the basic items, then title, page count, page, row,
        // column and the span and filter texts (codes 13 to 22). Each provider appears twice with
        // different codes, e.g. code 0 and code -1 with provider id 1.
        defaultItems = new LinkedNodeList();
        defaultItems.add(new ParseItem(resourceBundle.getString("_Project_"), "", 0, 1)); //$NON-NLS-1$ //$NON-NLS-2$
        defaultItems.add(new ParseItem(resourceBundle.getString("_Global_"), "", 1, 0)); //$NON-NLS-1$ //$NON-NLS-2$
        defaultItems.add(new ParseItem(resourceBundle.getString("_Resource_"), "", 2, 6)); //$NON-NLS-1$ //$NON-NLS-2$
        defaultItems.add(new ParseItem(resourceBundle.getString("_Cost_"), "", 3, 11)); //$NON-NLS-1$ //$NON-NLS-2$
        defaultItems.add(new ParseItem(resourceBundle.getString("_Project_"), "", -1, 1)); //$NON-NLS-1$ //$NON-NLS-2$
        defaultItems.add(new ParseItem(resourceBundle.getString("_Global_"), "", 0, 0)); //$NON-NLS-1$ //$NON-NLS-2$
        defaultItems.add(new ParseItem(resourceBundle.getString("_Resource_"), "", -6, 6)); //$NON-NLS-1$ //$NON-NLS-2$
        defaultItems.add(new ParseItem(resourceBundle.getString("_Cost_"), "", -11, 11)); //$NON-NLS-1$ //$NON-NLS-2$
        defaultItems.addAll(basicItems);
        defaultItems.add(new ParseItem("&TITLE", //$NON-NLS-1$
                resourceBundle.getString("_title"), //$NON-NLS-1$
                resourceBundle.getString("title"), 13, -1)); //$NON-NLS-1$
        defaultItems.add(new ParseItem("&TOTALPAGES", //$NON-NLS-1$
                resourceBundle.getString("_totalpages"), //$NON-NLS-1$
                resourceBundle.getString("totalpages"), 14, -1)); //$NON-NLS-1$
        defaultItems.add(new ParseItem("&PAGE", //$NON-NLS-1$
                resourceBundle.getString("_page"), //$NON-NLS-1$
                resourceBundle.getString("page"), 15, -1)); //$NON-NLS-1$
        defaultItems.add(new ParseItem("&ROW", //$NON-NLS-1$
                resourceBundle.getString("_row"), //$NON-NLS-1$
                resourceBundle.getString("row"), 16, -1)); //$NON-NLS-1$
        defaultItems.add(new ParseItem("&COL", //$NON-NLS-1$
                resourceBundle.getString("_col"), //$NON-NLS-1$
                resourceBundle.getString("col"), 17, -1)); //$NON-NLS-1$
        defaultItems.add(new ParseItem("&STARTSPAN", //$NON-NLS-1$
                resourceBundle.getString("_StartSpan"), //$NON-NLS-1$
                resourceBundle.getString("StartSpan"), 18, -1)); //$NON-NLS-1$
        defaultItems.add(new ParseItem("&ENDSPAN", //$NON-NLS-1$
                resourceBundle.getString("_EndSpan"), //$NON-NLS-1$
                resourceBundle.getString("EndSpan"), 19, -1)); //$NON-NLS-1$
        defaultItems.add(new ParseItem("&RESOURCE", //$NON-NLS-1$
                resourceBundle.getString("_Resource"), //$NON-NLS-1$
                resourceBundle.getString("Resource"), 20, -1)); //$NON-NLS-1$
        defaultItems.add(new ParseItem("&MANAGER", //$NON-NLS-1$
                resourceBundle.getString("_Manager"), //$NON-NLS-1$
                resourceBundle.getString("Manager"), 21, -1)); //$NON-NLS-1$
        defaultItems.add(new ParseItem("&STATUSFILTER", //$NON-NLS-1$
                resourceBundle.getString("_StatusFilter"), //$NON-NLS-1$
                resourceBundle.getString("StatusFilter"), 22, -1)); //$NON-NLS-1$

        // Each product list starts with its own provider items numbered -1, -2 and so on; these
        // codes are not -fdpId, so isMatchingFdp differs from buildParseList's items.
        documentItems = new LinkedNodeList();
        documentItems.add(new ParseItem(resourceBundle.getString("_Document_"), "", -1, 22)); //$NON-NLS-1$ //$NON-NLS-2$
        documentItems.add(new ParseItem(resourceBundle.getString("_Global_"), "", -2, 0)); //$NON-NLS-1$ //$NON-NLS-2$
        documentItems.add(new ParseItem(resourceBundle.getString("_PortfolioFolder_"), "", -3, 19)); //$NON-NLS-1$ //$NON-NLS-2$
        documentItems.add(new ParseItem(resourceBundle.getString("_Project_"), "", -4, 1)); //$NON-NLS-1$ //$NON-NLS-2$
        documentItems.add(new ParseItem(resourceBundle.getString("_Org_"), "", -5, 7)); //$NON-NLS-1$ //$NON-NLS-2$
        documentItems.add(new ParseItem("&DOCURLLINK", //$NON-NLS-1$
                resourceBundle.getString("_DocsURLLink"), //$NON-NLS-1$
                resourceBundle.getString("DocsURLLink"), 53, -1)); //$NON-NLS-1$

        issueItems = new LinkedNodeList();
        issueItems.add(new ParseItem(resourceBundle.getString("_Issue_"), "", -1, 17)); //$NON-NLS-1$ //$NON-NLS-2$
        issueItems.add(new ParseItem(resourceBundle.getString("_Global_"), "", -2, 0)); //$NON-NLS-1$ //$NON-NLS-2$
        issueItems.add(new ParseItem(resourceBundle.getString("_PortfolioFolder_"), "", -3, 19)); //$NON-NLS-1$ //$NON-NLS-2$
        issueItems.add(new ParseItem(resourceBundle.getString("_Project_"), "", -4, 1)); //$NON-NLS-1$ //$NON-NLS-2$
        issueItems.add(new ParseItem(resourceBundle.getString("_Org_"), "", -5, 7)); //$NON-NLS-1$ //$NON-NLS-2$
        issueItems.add(new ParseItem("&ISSUEURLLINK", //$NON-NLS-1$
                resourceBundle.getString("_CollabURLLink"), //$NON-NLS-1$
                resourceBundle.getString("CollabURLLink"), 53, -1)); //$NON-NLS-1$

        portfolioItems = new LinkedNodeList();
        portfolioItems.add(new ParseItem(resourceBundle.getString("_PortfolioFolder_"), "", -1, 19)); //$NON-NLS-1$ //$NON-NLS-2$
        portfolioItems.add(new ParseItem(resourceBundle.getString("_Global_"), "", -2, 0)); //$NON-NLS-1$ //$NON-NLS-2$
        portfolioItems.add(new ParseItem("&URLLINK", //$NON-NLS-1$
                resourceBundle.getString("_URLLink"), //$NON-NLS-1$
                resourceBundle.getString("URLLink"), 50, -1)); //$NON-NLS-1$

        projectItems = new LinkedNodeList();
        projectItems.add(new ParseItem(resourceBundle.getString("_Project_"), "", -1, 1)); //$NON-NLS-1$ //$NON-NLS-2$
        projectItems.add(new ParseItem(resourceBundle.getString("_Global_"), "", -2, 0)); //$NON-NLS-1$ //$NON-NLS-2$
        projectItems.add(new ParseItem(resourceBundle.getString("_Org_"), "", -3, 7)); //$NON-NLS-1$ //$NON-NLS-2$
        projectItems.add(new ParseItem(resourceBundle.getString("_PortfolioFolder_"), "", -4, 19)); //$NON-NLS-1$ //$NON-NLS-2$
        projectItems.add(new ParseItem("&PLANNERURLLINK", //$NON-NLS-1$
                resourceBundle.getString("_PlannerURLLink"), //$NON-NLS-1$
                resourceBundle.getString("PlannerURLLink"), 51, -1)); //$NON-NLS-1$
        projectItems.add(new ParseItem("&MYWORKURLLINK", //$NON-NLS-1$
                resourceBundle.getString("_MyWorkURLLink"), //$NON-NLS-1$
                resourceBundle.getString("MyWorkURLLink"), 52, -1)); //$NON-NLS-1$

        resourceItems = new LinkedNodeList();
        resourceItems.add(new ParseItem(resourceBundle.getString("_Resource_"), "", -1, 6)); //$NON-NLS-1$ //$NON-NLS-2$
        resourceItems.add(new ParseItem(resourceBundle.getString("_Global_"), "", -2, 0)); //$NON-NLS-1$ //$NON-NLS-2$
        resourceItems.add(new ParseItem(resourceBundle.getString("_Org_"), "", -3, 7)); //$NON-NLS-1$ //$NON-NLS-2$
        resourceItems.add(new ParseItem(resourceBundle.getString("_User_"), "", -4, 10)); //$NON-NLS-1$ //$NON-NLS-2$
        resourceItems.add(new ParseItem(resourceBundle.getString("_JobClass_"), "", -5, 8)); //$NON-NLS-1$ //$NON-NLS-2$
        resourceItems.add(new ParseItem("&URLLINK", //$NON-NLS-1$
                resourceBundle.getString("_URLLink"), //$NON-NLS-1$
                resourceBundle.getString("URLLink"), 50, -1)); //$NON-NLS-1$

        costItems = new LinkedNodeList();
        costItems.add(new ParseItem(resourceBundle.getString("_Cost_"), "", -1, 11)); //$NON-NLS-1$ //$NON-NLS-2$
        costItems.add(new ParseItem(resourceBundle.getString("_Global_"), "", -2, 0)); //$NON-NLS-1$ //$NON-NLS-2$
        costItems.add(new ParseItem(resourceBundle.getString("_Org_"), "", -3, 7)); //$NON-NLS-1$ //$NON-NLS-2$
        costItems.add(new ParseItem(resourceBundle.getString("_CostCategory_"), "", -4, 15)); //$NON-NLS-1$ //$NON-NLS-2$
        costItems.add(new ParseItem("&URLLINK", //$NON-NLS-1$
                resourceBundle.getString("_URLLink"), //$NON-NLS-1$
                resourceBundle.getString("URLLink"), 50, -1)); //$NON-NLS-1$

        timesheetItems = new LinkedNodeList();
        timesheetItems.add(new ParseItem(resourceBundle.getString("_TSSummary_"), "", -1, 23)); //$NON-NLS-1$ //$NON-NLS-2$
        timesheetItems.add(new ParseItem(resourceBundle.getString("_Global_"), "", -2, 0)); //$NON-NLS-1$ //$NON-NLS-2$
        timesheetItems.add(new ParseItem(resourceBundle.getString("_Org_"), "", -3, 7)); //$NON-NLS-1$ //$NON-NLS-2$
        timesheetItems.add(new ParseItem("&MYWORKURLLINK", //$NON-NLS-1$
                resourceBundle.getString("_MyWorkURLLink"), //$NON-NLS-1$
                resourceBundle.getString("MyWorkURLLink"), 52, -1)); //$NON-NLS-1$
        timesheetItems.add(new ParseItem("&APPROVALSURLLINK", //$NON-NLS-1$
                resourceBundle.getString("_ApprovalsURLLink"), //$NON-NLS-1$
                resourceBundle.getString("ApprovalsURLLink"), 57, -1)); //$NON-NLS-1$

        calendarItems = new LinkedNodeList();
        calendarItems.add(new ParseItem(resourceBundle.getString("_Calendar_"), "", -1, 24)); //$NON-NLS-1$ //$NON-NLS-2$
        calendarItems.add(new ParseItem(resourceBundle.getString("_Global_"), "", -2, 0)); //$NON-NLS-1$ //$NON-NLS-2$
        calendarItems.add(new ParseItem(resourceBundle.getString("_Org_"), "", -3, 7)); //$NON-NLS-1$ //$NON-NLS-2$
        calendarItems.add(new ParseItem("&MYWORKURLLINK", //$NON-NLS-1$
                resourceBundle.getString("_MyWorkURLLink"), //$NON-NLS-1$
                resourceBundle.getString("MyWorkURLLink"), 52, -1)); //$NON-NLS-1$
        calendarItems.add(new ParseItem("&APPROVALSURLLINK", //$NON-NLS-1$
                resourceBundle.getString("_ApprovalsURLLink"), //$NON-NLS-1$
                resourceBundle.getString("ApprovalsURLLink"), 57, -1)); //$NON-NLS-1$

        assignmentItems = new LinkedNodeList();
        assignmentItems.add(new ParseItem(resourceBundle.getString("_AsgnSummary_"), "", -1, 25)); //$NON-NLS-1$ //$NON-NLS-2$
        assignmentItems.add(new ParseItem(resourceBundle.getString("_Global_"), "", -2, 0)); //$NON-NLS-1$ //$NON-NLS-2$
        assignmentItems.add(new ParseItem(resourceBundle.getString("_Org_"), "", -3, 7)); //$NON-NLS-1$ //$NON-NLS-2$
        assignmentItems.add(new ParseItem(resourceBundle.getString("_Project_"), "", -4, 1)); //$NON-NLS-1$ //$NON-NLS-2$
        assignmentItems.add(new ParseItem(resourceBundle.getString("_Task_"), "", -5, 2)); //$NON-NLS-1$ //$NON-NLS-2$
        assignmentItems.add(new ParseItem(resourceBundle.getString("_Assignment_"), "", -6, 5)); //$NON-NLS-1$ //$NON-NLS-2$
        assignmentItems.add(new ParseItem("&MYWORKURLLINK", //$NON-NLS-1$
                resourceBundle.getString("_MyWorkURLLink"), //$NON-NLS-1$
                resourceBundle.getString("MyWorkURLLink"), 52, -1)); //$NON-NLS-1$
        assignmentItems.add(new ParseItem("&ASGNLOOPBEGIN\n\n&ASGNLOOPEND", //$NON-NLS-1$
                resourceBundle.getString("_AsgnLoop"), //$NON-NLS-1$
                resourceBundle.getString("AsgnLoop"), 80, -1)); //$NON-NLS-1$
        assignmentItems.add(new ParseItem("&ASGNLOOPBEGIN", //$NON-NLS-1$
                resourceBundle.getString("_AsgnLoopBegin"), //$NON-NLS-1$
                resourceBundle.getString("AsgnLoopBegin"), 81, -1, false, //$NON-NLS-1$
                true, false));
        assignmentItems.add(new ParseItem("&ASGNLOOPEND", //$NON-NLS-1$
                resourceBundle.getString("_AsgnLoopEnd"), //$NON-NLS-1$
                resourceBundle.getString("AsgnLoopEnd"), 82, -1, false, //$NON-NLS-1$
                false, true));

        resRequestItems = new LinkedNodeList();
        resRequestItems.add(new ParseItem(resourceBundle.getString("_ResRequest_"), "", -1, 20)); //$NON-NLS-1$ //$NON-NLS-2$
        resRequestItems.add(new ParseItem(resourceBundle.getString("_Global_"), "", -2, 0)); //$NON-NLS-1$ //$NON-NLS-2$
        resRequestItems.add(new ParseItem(resourceBundle.getString("_Resource_"), "", -3, 6)); //$NON-NLS-1$ //$NON-NLS-2$
        resRequestItems.add(new ParseItem(resourceBundle.getString("_Project_"), "", -4, 1)); //$NON-NLS-1$ //$NON-NLS-2$
        resRequestItems.add(new ParseItem(resourceBundle.getString("_Task_"), "", -5, 2)); //$NON-NLS-1$ //$NON-NLS-2$
        resRequestItems.add(new ParseItem(resourceBundle.getString("_Org_"), "", -6, 7)); //$NON-NLS-1$ //$NON-NLS-2$
        resRequestItems.add(new ParseItem(resourceBundle.getString("_JobClass_"), "", -7, 8)); //$NON-NLS-1$ //$NON-NLS-2$
        resRequestItems.add(new ParseItem("&PLANNERURLLINK", //$NON-NLS-1$
                resourceBundle.getString("_PlannerURLLink"), //$NON-NLS-1$
                resourceBundle.getString("PlannerURLLink"), 51, -1)); //$NON-NLS-1$
        resRequestItems.add(new ParseItem("&RESURLLINK", //$NON-NLS-1$
                resourceBundle.getString("_ResourceURLLink"), //$NON-NLS-1$
                resourceBundle.getString("ResourceURLLink"), 55, -1)); //$NON-NLS-1$

        batchAssignmentItems = new LinkedNodeList();
        batchAssignmentItems.add(new ParseItem(resourceBundle.getString("_BatchAsgn_"), "", -1, 26)); //$NON-NLS-1$ //$NON-NLS-2$
        batchAssignmentItems.add(new ParseItem(resourceBundle.getString("_Global_"), "", -2, 0)); //$NON-NLS-1$ //$NON-NLS-2$
        batchAssignmentItems.add(new ParseItem(resourceBundle.getString("_Org_"), "", -3, 7)); //$NON-NLS-1$ //$NON-NLS-2$
        batchAssignmentItems.add(new ParseItem(resourceBundle.getString("_Project_"), "", -4, 1)); //$NON-NLS-1$ //$NON-NLS-2$
        batchAssignmentItems.add(new ParseItem(resourceBundle.getString("_Task_"), "", -5, 2)); //$NON-NLS-1$ //$NON-NLS-2$
        batchAssignmentItems.add(new ParseItem(resourceBundle.getString("_Assignment_"), "", -6, 5)); //$NON-NLS-1$ //$NON-NLS-2$
        batchAssignmentItems.add(new ParseItem("&MYWORKURLLINK", //$NON-NLS-1$
                resourceBundle.getString("_MyWorkURLLink"), //$NON-NLS-1$
                resourceBundle.getString("MyWorkURLLink"), 52, -1)); //$NON-NLS-1$
        batchAssignmentItems.add(new ParseItem(
                "&ASGNDUELOOPBEGIN\n\n&ASGNDUELOOPEND", //$NON-NLS-1$
                resourceBundle.getString("_AsgnDueLoop"), //$NON-NLS-1$
                resourceBundle.getString("AsgnDueLoop"), 90, -1)); //$NON-NLS-1$
        batchAssignmentItems.add(new ParseItem("&ASGNDUELOOPBEGIN", //$NON-NLS-1$
                resourceBundle.getString("_AsgnDueLoopBegin"), //$NON-NLS-1$
                resourceBundle.getString("AsgnDueLoopBegin"), 91, -1, //$NON-NLS-1$
                false, true, false));
        batchAssignmentItems.add(new ParseItem("&ASGNDUELOOPEND", //$NON-NLS-1$
                resourceBundle.getString("_AsgnDueLoopEnd"), //$NON-NLS-1$
                resourceBundle.getString("AsgnDueLoopEnd"), 92, -1, //$NON-NLS-1$
                false, false, true));
        batchAssignmentItems.add(new ParseItem(
                "&ASGNOVERDUELOOPBEGIN\n\n&ASGNOVERDUELOOPEND", //$NON-NLS-1$
                resourceBundle.getString("_AsgnOverdueLoop"), //$NON-NLS-1$
                resourceBundle.getString("AsgnOverdueLoop"), 93, -1)); //$NON-NLS-1$
        batchAssignmentItems.add(new ParseItem("&ASGNOVERDUELOOPBEGIN", //$NON-NLS-1$
                resourceBundle.getString("_AsgnOverdueLoopBegin"), //$NON-NLS-1$
                resourceBundle.getString("AsgnOverdueLoopBegin"), 94, -1, //$NON-NLS-1$
                false, true, false));
        batchAssignmentItems.add(new ParseItem("&ASGNOVERDUELOOPEND", //$NON-NLS-1$
                resourceBundle.getString("_AsgnOverdueLoopEnd"), //$NON-NLS-1$
                resourceBundle.getString("AsgnOverdueLoopEnd"), 95, -1, //$NON-NLS-1$
                false, false, true));
        batchAssignmentItems.add(new ParseItem("&PROJLINEBEGIN\n\n&PROJLINEEND", //$NON-NLS-1$
                resourceBundle.getString("_ProjectLine"), //$NON-NLS-1$
                resourceBundle.getString("ProjectLine"), 96, -1)); //$NON-NLS-1$
        batchAssignmentItems.add(new ParseItem("&PROJLINEBEGIN", //$NON-NLS-1$
                resourceBundle.getString("_ProjLineBegin"), //$NON-NLS-1$
                resourceBundle.getString("ProjLineBegin"), 97, -1, false, //$NON-NLS-1$
                true, false));
        batchAssignmentItems.add(new ParseItem("&PROJLINEEND", //$NON-NLS-1$
                resourceBundle.getString("_ProjLineEnd"), //$NON-NLS-1$
                resourceBundle.getString("ProjLineEnd"), 98, -1, false, //$NON-NLS-1$
                false, true));

        batchIssueItems = new LinkedNodeList();
        batchIssueItems.add(new ParseItem(resourceBundle.getString("_BatchIssue_"), "", -1, 27)); //$NON-NLS-1$ //$NON-NLS-2$
        batchIssueItems.add(new ParseItem(resourceBundle.getString("_Global_"), "", -2, 0)); //$NON-NLS-1$ //$NON-NLS-2$
        batchIssueItems.add(new ParseItem(resourceBundle.getString("_Org_"), "", -3, 7)); //$NON-NLS-1$ //$NON-NLS-2$
        batchIssueItems.add(new ParseItem(resourceBundle.getString("_Project_"), "", -4, 1)); //$NON-NLS-1$ //$NON-NLS-2$
        batchIssueItems.add(new ParseItem(resourceBundle.getString("_Task_"), "", -5, 2)); //$NON-NLS-1$ //$NON-NLS-2$
        batchIssueItems.add(new ParseItem("&ISSUEURLLINK", //$NON-NLS-1$
                resourceBundle.getString("_CollabURLLink"), //$NON-NLS-1$
                resourceBundle.getString("CollabURLLink"), 53, -1)); //$NON-NLS-1$
        batchIssueItems.add(new ParseItem("&ISSUEOPENICONLINK", //$NON-NLS-1$
                resourceBundle.getString("_IssueOpenIconLink"), //$NON-NLS-1$
                resourceBundle.getString("IssueOpenIconLink"), 60, -1)); //$NON-NLS-1$
        batchIssueItems.add(new ParseItem("&ISSUEOVERDUEICONLINK", //$NON-NLS-1$
                resourceBundle.getString("_IssueOverdueIconLink"), //$NON-NLS-1$
                resourceBundle.getString("IssueOverdueIconLink"), 61, -1)); //$NON-NLS-1$
        batchIssueItems.add(new ParseItem(
                "&ISSUEDUELOOPBEGIN\n\n&ISSUEDUELOOPEND", //$NON-NLS-1$
                resourceBundle.getString("_IssueDueLoop"), //$NON-NLS-1$
                resourceBundle.getString("IssueDueLoop"), 100, -1)); //$NON-NLS-1$
        batchIssueItems.add(new ParseItem("&ISSUEDUELOOPBEGIN", //$NON-NLS-1$
                resourceBundle.getString("_IssueDueLoopBegin"), //$NON-NLS-1$
                resourceBundle.getString("IssueDueLoopBegin"), 101, -1, //$NON-NLS-1$
                false, true, false));
        batchIssueItems.add(new ParseItem("&ISSUEDUELOOPEND", //$NON-NLS-1$
                resourceBundle.getString("_IssueDueLoopEnd"), //$NON-NLS-1$
                resourceBundle.getString("IssueDueLoopEnd"), 102, -1, //$NON-NLS-1$
                false, false, true));
        batchIssueItems.add(new ParseItem(
                "&ISSUEOVERDUELOOPBEGIN\n\n&ISSUEOVERDUELOOPEND", //$NON-NLS-1$
                resourceBundle.getString("_IssueOverdueLoop"), //$NON-NLS-1$
                resourceBundle.getString("IssueOverdueLoop"), 103, -1)); //$NON-NLS-1$
        batchIssueItems.add(new ParseItem("&ISSUEOVERDUELOOPBEGIN", //$NON-NLS-1$
                resourceBundle.getString("_IssueOverdueLoopBegin"), //$NON-NLS-1$
                resourceBundle.getString("IssueOverdueLoopBegin"), 104, //$NON-NLS-1$
                -1, false, true, false));
        batchIssueItems.add(new ParseItem("&ISSUEOVERDUELOOPEND", //$NON-NLS-1$
                resourceBundle.getString("_IssueOverdueLoopEnd"), //$NON-NLS-1$
                resourceBundle.getString("IssueOverdueLoopEnd"), 105, -1, //$NON-NLS-1$
                false, false, true));
        batchIssueItems.add(new ParseItem("&LOCLINEBEGIN\n\n&LOCLINEEND", //$NON-NLS-1$
                resourceBundle.getString("_LocationLine"), //$NON-NLS-1$
                resourceBundle.getString("LocationLine"), 106, -1)); //$NON-NLS-1$
        batchIssueItems.add(new ParseItem("&LOCLINEBEGIN", //$NON-NLS-1$
                resourceBundle.getString("_LocLineBegin"), //$NON-NLS-1$
                resourceBundle.getString("LocLineBegin"), 107, -1, false, //$NON-NLS-1$
                true, false));
        batchIssueItems.add(new ParseItem("&LOCLINEEND", //$NON-NLS-1$
                resourceBundle.getString("_LocLineEnd"), //$NON-NLS-1$
                resourceBundle.getString("LocLineEnd"), 108, -1, false, //$NON-NLS-1$
                false, true));
    }

    /**
     * @param pExtJtextPane
     *            ExtJtextPane
     */
    private void configurePane(ExtJTextPane pExtJtextPane,
            ExtForumPostDocument pDocument, int pAlignValue) {

        // Puts in a caret whose adjustVisibility does nothing, so caret moves never try to scroll
        // the pane.
        pExtJtextPane.setCaret(new DefaultCaret() {
            @Override
            public void adjustVisibility(Rectangle nloc) {
            }
        });
        // Left alignment keeps the document's own paragraph attributes; other alignments copy the
        // first paragraph's attributes, set the alignment and apply them to the whole text,
        // merging rather than replacing (false).
        if (pAlignValue != StyleConstants.ALIGN_LEFT) {
            Element paragraph = pDocument.getParagraphElement(0);
            SimpleAttributeSet paragraphAttributes;
            if (paragraph != null) {
                paragraphAttributes = new SimpleAttributeSet(paragraph
                        .getAttributes());
            } else {
                paragraphAttributes = new SimpleAttributeSet();
            }
            StyleConstants.setAlignment(paragraphAttributes, pAlignValue);
            pDocument.setParagraphAttributes(0, pDocument.getLength(),
                    paragraphAttributes, false);
        }

        // The document is set after the alignment is applied.
        pExtJtextPane.setDocument(pDocument);
    }

    /**
     * Configures the three panes with the substituted documents and computes
     * the height of the tallest one. If given a null graphics nothing is
     * printed but the height is still computed.
     * 
     * @return unzoomedHeight the height used by the header, including the line
     *         thickness when a line is drawn
     */
    public int printHeader(HeaderDataProvider printer, Graphics g, int boxWidth,
            int baseY, boolean drawLine, boolean dynamicWidth, boolean topRule,
            int lineThickness) {

        // All three sides are substituted from the same data provider, then put in panes with
        // left, center and right alignment.
        Sandbox sandbox = Util.getSandbox();

        configurePane(leftPane, buildLeftDocument(sandbox, printer),
                StyleConstants.ALIGN_LEFT);
        configurePane(centerPane, buildCenterDocument(sandbox, printer),
                StyleConstants.ALIGN_CENTER);
        configurePane(rightPane, buildRightDocument(sandbox, printer),
                StyleConstants.ALIGN_RIGHT);

        int unzoomedHeight = 0;

        // first, calculate which is the longest header.
        leftPane.setOpaque(true);
        // Sizes are reset to 0 before reading preferred sizes, so each measurement comes from the
        // content; the tallest of the three sets the header height.
        leftPane.setSize(0, 0);
        centerPane.setSize(0, 0);
        rightPane.setSize(0, 0);

        Dimension prefSize = leftPane.getPreferredSize();
        if (prefSize.height > unzoomedHeight) {
            unzoomedHeight = prefSize.height;
        }

        prefSize = centerPane.getPreferredSize();
        if (prefSize.height > unzoomedHeight) {
            unzoomedHeight = prefSize.height;
        }

        prefSize = rightPane.getPreferredSize();
        if (prefSize.height > unzoomedHeight) {
            unzoomedHeight = prefSize.height;
        }

        // With no graphics only the height is computed and returned; nothing is painted.
        if (g != null) {

            leftPane.setOpaque(false);
            centerPane.setOpaque(false);
            rightPane.setOpaque(false);

            int boxLeftSide = 0;
            int moveBase = 0;

            // A positive baseY anchors the header's bottom at baseY: e.g. baseY 700 and height 40
            // move the origin down by 660, so the header fills 660 to 700. The move is undone
            // after painting.
            if (baseY > 0) {
                moveBase = baseY - unzoomedHeight;
                g.translate(0, moveBase);
            }

            // The three transparent panes are painted over the same full-width box, so the
            // differently aligned texts share one band.
            leftPane.setSize(new Dimension(boxWidth, unzoomedHeight));
            leftPane.printAll(g);

            centerPane.setSize(new Dimension(boxWidth, unzoomedHeight));
            centerPane.printAll(g);
            rightPane.setSize(new Dimension(boxWidth, unzoomedHeight));
            rightPane.printAll(g);

            if (drawLine) {
                g.setColor(Color.black);
                if (dynamicWidth) {
                    // With dynamic width the box starts one line thickness up and left and is 2
                    // pixels wider and taller than the text band.
                    g.drawRect(-lineThickness, -lineThickness, boxWidth + 2,
                            unzoomedHeight + 2);
                } else {
                    g.drawRect(0, -lineThickness, boxWidth, unzoomedHeight + 2);

                    if (topRule) {
                        g.drawRect(boxLeftSide + 1, 0, boxWidth - 2,
                                unzoomedHeight);
                    }
                }
            }

            if (moveBase != 0) {
                g.translate(0, -moveBase);
            }
        }

        // returns with the line thickness added.
        if (drawLine) {
            // The returned height includes the line above and below, e.g. 40 pixels of text with
            // thickness 1 gives 42.
            return unzoomedHeight + 2 * lineThickness;
        }

        return unzoomedHeight;
    }

    @Override
    public void getLocalizableItems(Object parent, long id, String path,
            List<LocalizableItem> items) {
        super.getLocalizableItems(parent, id, path, items);
        // After the superclass items, one item per side is added under the given path plus
        // ".LeftPane", ".CenterPane" or ".RightPane", each wrapping the live document.
        items.add(new LocalizableItem(parent, id, path + ".LeftPane",
                new LocalizableDocumentString(leftDocument), false)); //$NON-NLS-1$
        items
                .add(new LocalizableItem(parent, id, path + ".CenterPane", new LocalizableDocumentString(centerDocument), //$NON-NLS-1$
                        false));
        items
                .add(new LocalizableItem(parent, id, path + ".RightPane", new LocalizableDocumentString(rightDocument), //$NON-NLS-1$
                        false));
    } // getLocalizableItems()

    /**
     * Supplies the values substituted into a header.
     */
    public interface HeaderDataProvider {
        /**
         * @param hfpCode
         *            hfpCode
         * @param defaultText
         *            defaultText
         * @return substitutionText
         */
        public String getSubstitutionText(int hfpCode, String defaultText);

        /**
         * @param pCurrentDocument
         *            pCurrentDocument
         * @param loopKeys
         *            loopKeys
         * @param loopCode
         *            loopCode
         * @return boolean
         */
        public boolean substituteLoop(ExtForumPostDocument pCurrentDocument,
                Collection loopKeys, int loopCode);

        /**
         * @param fieldDataProviderId
         *            fieldDataProviderId
         * @return fieldDataProvider
         */
        public FieldDataProvider getFieldDataProvider(int fieldDataProviderId);

        /**
         * @return getTotalPages
         */
        public int getTotalPages();

        /**
         * @return getPage
         */
        public int getPage();

        /**
         * @return getRow
         */
        public int getRow();

        /**
         * @return getCol
         */
        public int getCol();
    }

}
