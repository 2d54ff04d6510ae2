/*
 * Holds the widgets of an active-filter dialog and, in the nested Options class, the saved filter
 * state of a view: lists of filter fields keyed by a long id plus a list of active filters.
 * Options writes version 2 and stores each active filter by its reference; reading version 0
 * instead captures legacy primary and secondary filters. After reading, resolveFilters must run
 * against a sandbox before the lists are used. It turns legacy options into a combined filter
 * under id 4, or else validates every stored filter, replacing it with the validated field and
 * dropping any result that is not a FilterField.
 */
package com.selsaza.psnext.projectplanner;

import com.selsaza.psnext.fieldengine.ConstantField;
import com.selsaza.psnext.fieldengine.DefaultFieldListProvider;
import com.selsaza.psnext.fieldengine.Field;
import com.selsaza.psnext.fieldengine.FieldDataOperator;
import com.selsaza.psnext.fieldengine.FieldSandbox;
import com.selsaza.psnext.fieldengine.FieldSandboxUtilities;
import com.selsaza.psnext.fieldengine.FilterField;
import com.selsaza.psnext.fieldengine.FilterFieldBuilder;
import com.selsaza.psnext.fieldengine.OperatorField;
import com.selsaza.psnext.fieldengine.WhiteSpaceField;
import com.selsaza.psnext.util.ExtGridBagLayout;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.ExtJButton;
import com.selsaza.psnext.util.ExtJDialog;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.LinkedNodeList;
import com.selsaza.psnext.util.LongObjectList;

import java.awt.GridLayout;
import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.ResourceBundle;

import javax.swing.JPanel;

public class ActiveFilterDialog extends ExtJDialog {
    public static ResourceBundle bundle = ExtResourceBundle.getBundle("projectplanner.ActiveFilterDialog");
    // Attributes
    private JPanel optionsPanel = new JPanel();
    private JPanel buttonPanel = new JPanel();
    private ExtGridBagLayout layout = new ExtGridBagLayout();
    private ExtJButton okButton = new ExtJButton();
    private ExtJButton cancelButton = new ExtJButton();
    private ExtJButton helpButton = new ExtJButton();
    private GridLayout buttonLayout = new GridLayout();

    /**
     * Describes a Filter Option list.
     */
    public static class Options implements Externalizable {
        
        /**
         * Maps each id to an ArrayList of filter fields; entries are made by
         * IdActiveFilterList.newEntry.
         */
        private IdActiveFilterList filterLists = new IdActiveFilterList();
        /**
         * After readExternal this holds the objects read from the stream, which become Field
         * objects only after resolveFiltersWith.
         */
        private ArrayList activeFilters = new ArrayList();
        
        /**
         * Set only when a version-0 stream is read, and cleared by the next resolve so the
         * conversion runs once.
         */
        private OldOpts legacyOptions = null;
        public static final long serialVersionUID = 2072063771452979628L;

        /**
         * @param out ObjectOutput
         * @throws IOException
         */
        public void writeExternal(ObjectOutput out) throws IOException {
            // Writes the version, the id lists, the active filter count, then each filter's
            // reference, with null for an empty slot. Legacy options are never written, so a
            // resolved legacy state comes back as version 2.
            out.writeInt(VERSION_2);
            
            filterLists.writeExternal(out);
            
            int smax = activeFilters.size();
            out.writeInt(smax);
            for (int s = 0; s < smax; ++s) {
                Field field = (Field) activeFilters.get(s);
                out.writeObject((field != null) ? field.getReference() : null);
            }
        }

        /**
         * @param in ObjectInput
         * @throws IOException
         * @throws ClassNotFoundException
         */
        public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
            
            // Only version 0 uses the legacy layout; every other value, 2 included, is read in the
            // layout writeExternal produces. Filters read here are appended to activeFilters.
            switch (in.readInt()) {
                case VERSION_0:
                    legacyOptions = new OldOpts();
                    legacyOptions.readFields(in);
                    break;
                default:
                    filterLists.readExternal(in);
                    int smax = in.readInt();
                    for (int s = 0; s < smax; ++s) {
                        activeFilters.add(in.readObject());
                    }
                    break;
            }
        }

        public boolean resolveFilters(FieldSandbox sb) {
            return resolveFiltersWith(sb, new HashSet());
        }
        
        /**
         * The same resolved set is passed to every validateField call in one pass. Always returns
         * true.
         */
        public boolean resolveFiltersWith(FieldSandbox sb, HashSet resolved) {
            if (legacyOptions != null) {
                legacyOptions.resolve(sb);
                Field filter = null;
                activeFilters = legacyOptions.buildFilterList();
                // Example: with both legacy switches on and both a primary P and a secondary S
                // present, activeFilters becomes [S, C], where C combines them, and C goes into
                // list 4. If the builder gives no C, S is used. With only the first switch on and
                // P present, P is used. With the first switch off, filter stays null and list 4 is
                // cleared.
                if (legacyOptions.includeFilterA) {
                    if (legacyOptions.includeFilterB && (legacyOptions.secondaryFilter != null)) {
                        if (legacyOptions.hasPrimary && (legacyOptions.primaryFilter != null)
                                && (activeFilters.size() > 1)) {
                            // buildFilterList puts the secondary filter first and the combined
                            // filter second, so index 1 is picked when the combined filter exists.
                            filter = (Field) activeFilters.get(1);
                        } //
                        else {
                            filter = (Field) activeFilters.get(0);
                        }
                    } //
                    else if (legacyOptions.hasPrimary && (legacyOptions.primaryFilter != null)) {
                        filter = legacyOptions.primaryFilter;
                    }
                }
                addFilter(4L, (FilterField) filter);
                legacyOptions = null;
            } //
            else {
                // Walking the indexes downward lets remove(f) drop an entry without shifting the
                // ones still to be visited.
                for (int s = filterLists.size() - 1; s >= 0; --s) {

                    ArrayList list = (ArrayList) ((IdFilterList) filterLists.get(s)).getData();
                    for (int f = list.size() - 1; f >= 0; --f) {
                        // A validated FilterField replaces the stored entry; any other result,
                        // null included, removes it.
                        Field field = Field.validateField(sb, (Field) list.get(f), resolved);
                        if (field instanceof FilterField) {
                            list.set(f, field);
                        } //
                        else {
                            list.remove(f);
                        }
                    }
                }
                for (int f = activeFilters.size() - 1; f >= 0; --f) {
                    Field field = Field.validateField(sb, (Field) activeFilters.get(f), resolved);
                    if (field instanceof FilterField) {
                        activeFilters.set(f, field);
                    } //
                    else {
                        activeFilters.remove(f);
                    }
                }
            }
            return true;
        }

        public ArrayList getActiveFilters() {
            return activeFilters;
        }

        /** The live list of active filters (same as getActiveFilters). */
        public ArrayList getFilters() {
            return activeFilters;
        }

        /** The filter list these options hold for their view, which a filter list dialog edits (as getFilters). */
        public ArrayList getOwner() {
            return activeFilters;
        }
        
        /**
         * Creates and stores an empty list on the first request, so the result is never null and
         * is the live list held by filterLists.
         */
        public ArrayList getFilterList(long whichId) {
            if (filterLists.getValue(whichId) == null) {
                ArrayList list = new ArrayList();
                filterLists.put(whichId, list);
            }
            return (ArrayList) filterLists.getValue(whichId);
        }
        
        /**
         * A null filter clears the list for that id instead of adding an entry.
         */
        private void addFilter(long whichId, FilterField filter) {
            ArrayList list = getFilterList(whichId);
            if (filter == null) {
                list.clear();
            }
            else {
                list.add(filter);
            }
        }
        
        // Nested Classes
        static class IdField extends LongObjectList.Entry {
            public static final long serialVersionUID = 6432276078872655966L;

            public Field getField() {
                return (Field) getData();
            }
            
            /**
             * Yields the field's reference rather than the field, or null when no field is held.
             */
            @Override
            public Object getValue() {
                Field field = getField();
                return ((field != null) ? field.getReference() : null);
            }
        }
        
        static class IdFilterList extends LongObjectList.Entry {
            public static final long serialVersionUID = 6432276078872655966L;
            
            public transient FilterField filter = null;
            public transient int index = 0;

            public IdFilterList(long id, Object value) {
                super(id, value);
            }
        }
        
        static class IdActiveFilterList extends LongObjectList {
            public IdActiveFilterList() {
            }

            @Override
            public Entry newEntry(long id, Object value) {
                ArrayList list;
                if (value instanceof Field) {
                    list = new ArrayList();
                    list.add(value);
                } else {
                    list = (ArrayList) value; 
                }
                return new IdFilterList(id, list);
            }
        }
        
        /**
         * Holds the version-0 layout; readFields must read its five values in the order they were
         * written.
         */
        static class OldOpts {
            public boolean includeFilterA;
            public boolean hasPrimary;
            public FilterField primaryFilter;
            public boolean includeFilterB;
            public FilterField secondaryFilter;

            public OldOpts() {
            }

            public void readFields(ObjectInput in) throws IOException, ClassNotFoundException {
                includeFilterA = in.readBoolean();
                hasPrimary = in.readBoolean();
                primaryFilter = (FilterField) in.readObject();
                includeFilterB = in.readBoolean();
                secondaryFilter = (FilterField) in.readObject();
            }

            /**
             * The primary is replaced by its resolved self, and hasPrimary is cleared when that
             * gives null. A secondary that fails validation is dropped and includeFilterB is
             * cleared, while a valid secondary is kept unchanged.
             */
            public void resolve(FieldSandbox sb) {
                primaryFilter =
                        (primaryFilter != null) ? ((FilterField) primaryFilter.resolveSelf(sb))
                            : null;
                if (primaryFilter == null) {
                    hasPrimary = false;
                }

                if (secondaryFilter != null && secondaryFilter.validateWith(sb, (HashSet) null) == false) {
                    includeFilterB = false;
                    secondaryFilter = null;
                }
            }

            /**
             * Returns an empty list when there is no secondary filter. It returns [secondary] when
             * there is no primary or the builder returns null, and [secondary, combined]
             * otherwise.
             */
            public ArrayList buildFilterList() {
                ArrayList fields = new ArrayList();
                if (secondaryFilter != null) {
                    fields.add(secondaryFilter);
                    if (primaryFilter != null) {
                        // The combined filter is built in the secondary's sandbox, with the
                        // provider found by the secondary's provider id.
                        FieldSandbox sb = secondaryFilter.getDataCopy().getSandbox();
                        DefaultFieldListProvider pp =
                                (DefaultFieldListProvider) FieldSandboxUtilities.findProvider(sb,
                                                                                   secondaryFilter.getProviderId());
                        FilterFieldBuilder builder = new FilterFieldBuilder(sb, pp);
                        LinkedNodeList list = new LinkedNodeList();
                        // The token list is the primary, a space, operator 30, a space and
                        // operator 26, then the secondary's tokens, then operator 27, which is
                        // added after the loop.
                        list.add(primaryFilter);
                        list.add(new WhiteSpaceField(sb, " "));
                        list.add(new OperatorField(sb, FieldDataOperator.getOperator(30)));
                        list.add(new WhiteSpaceField(sb, " "));
                        list.add(new OperatorField(sb, FieldDataOperator.getOperator(26)));
                        int startIndex = -1;
                        String label = "";
                        ExtIterator it = secondaryFilter.fieldIterator();
                        // Reset so that iteration starts from the secondary's first token.
                        it.reset();
                        while (it.hasNext()) {
                            Field field = (Field) it.next();
                            // Operators are rebuilt with the same operator, and spaces and
                            // constants are cloned, while other fields are added as the same
                            // objects the secondary holds.
                            if (field instanceof OperatorField) {
                                OperatorField operator =
                                    new OperatorField(sb, ((OperatorField) field).getOperator());
                                list.add(operator);
                            } //
                            else if (field instanceof WhiteSpaceField ||
                                     field instanceof ConstantField) {
                                list.add(field.clone());
                            } //
                            else {
                                list.add(field);
                            }
                        }
                        list.add(new OperatorField(sb, FieldDataOperator.getOperator(27)));
                        FilterField filterField =
                            builder.buildFilter(null, label, startIndex,
                                                4,
                                                list, FieldDataOperator.getDefault());
                        if (filterField != null) {
                            fields.add(filterField);
                        }
                    }
                }
                return fields;
            }
        }

        // Constants
        private static final int VERSION_0 = 0; // Legacy
        /**
         * Only VERSION_0 gets its own reading path; VERSION_2 is what writeExternal records.
         */
        private static final int VERSION_2 = 2; 
    }

    /**
     * Declares no methods.
     */
    public interface OptionsProvider {
    }
}
