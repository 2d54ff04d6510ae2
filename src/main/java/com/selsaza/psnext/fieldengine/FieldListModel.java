package com.selsaza.psnext.fieldengine;

import com.selsaza.psnext.util.Criteria;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.Util;

import javax.swing.DefaultComboBoxModel;

/**
 * A combo box model of the fields of a provider that meet a criteria, sorted as the provider
 * lists them. Extra entries (a blank, a formula...) can be put in front with insertItem.
 */
public class FieldListModel extends DefaultComboBoxModel {
    public static final long serialVersionUID = 3197350261851322407L;

    /** Accepts every field. */
    public static final Criteria NO_CRITERIA = new Criteria() {
        public boolean accepts(Object o) {
            return o instanceof Field;
        }

        public Object clone() {
            return this;
        }
    };

    /** The fields shown by default: every field of the list (as a data set without a field set offers them). */
    public static final Criteria DEFAULT_CRITERIA = new Criteria() {
        public boolean accepts(Object o) {
            return o instanceof Field;
        }

        public Object clone() {
            return this;
        }
    };
    public static final Criteria defaultCriteria = DEFAULT_CRITERIA;
    public static final Criteria e = DEFAULT_CRITERIA;

    /** Fields that can serve as filters: yes/no fields. */
    public static final Criteria filterCriteria = new DefaultFieldListProvider.FieldDataTypeCriteria(3);

    /** Fields that hold data of their own (not references or lists): the data columns of a view. */
    public static final Criteria DATA_FIELDS = new Criteria() {
        public boolean accepts(Object o) {
            if (!(o instanceof Field))
                return false;
            FieldData d = ((Field) o).getFieldData();
            return d != null && d.getTypeCode() != 11 && d.getTypeCode() != 12;
        }

        public Object clone() {
            return this;
        }
    };

    /** Accepts fields whose values come from a list of choices. */
    public static class FieldHasValueListCriteria implements Criteria {
        public boolean accepts(Object o) {
            if (!(o instanceof Field))
                return false;
            FieldData d = ((Field) o).getFieldData();
            return d != null && d.getChoices() != null && d.getChoices().size() > 0;
        }

        public Object clone() {
            return new FieldHasValueListCriteria();
        }
    }

    /** Whether a view's fields may be listed: views the user may read. */
    public static boolean isListable(ViewFieldListProvider provider) {
        return provider != null && !provider.readDenied;
    }

    public static boolean isUsable(ViewFieldListProvider provider) {
        return isListable(provider);
    }

    public static boolean accepts(ViewFieldListProvider provider) {
        return isListable(provider);
    }

    private FieldListProvider provider;
    private Criteria criteria;

    /**
     * @param source a FieldListProvider, or a data provider whose fields are meant; null for none
     * @param criteria the fields to show, null for all
     */
    public FieldListModel(Object source, Criteria criteria) {
        setSource(source, criteria);
    }

    public FieldListProvider getProvider() {
        return provider;
    }

    public Criteria getCriteria() {
        return criteria;
    }

    /** Shows the fields of another provider; the selection is cleared. */
    public void setSource(Object source, Criteria criteria) {
        this.provider = toProvider(source);
        this.criteria = criteria;
        removeAllElements();
        if (provider == null)
            return;
        ExtIterator it = provider.getFields();
        for (it.reset(); it.hasNext();) {
            Object f = it.next();
            if (f != null && (criteria == null || criteria.accepts(f)))
                addElement(f);
        }
    }

    public void setProvider(Object source, Criteria criteria) {
        setSource(source, criteria);
    }

    public void reload(Object source, Criteria criteria) {
        setSource(source, criteria);
    }

    /** Lists the provider's fields again, keeping the selection when it is still there. */
    public void update(Object source, Criteria criteria) {
        Object selected = getSelectedItem();
        setSource(source, criteria);
        if (selected != null && getIndexOf(selected) >= 0)
            setSelectedItem(selected);
    }

    private static FieldListProvider toProvider(Object source) {
        if (source instanceof FieldListProvider)
            return (FieldListProvider) source;
        if (source instanceof FieldDataProvider)
            return ((FieldDataProvider) source).getFieldListProvider(Util.getSandbox());
        return null;
    }

    /** Puts an entry (a field, a formula, a text...) at an index. */
    public void insertItem(int index, Object item) {
        insertElementAt(item, Math.max(0, Math.min(index, getSize())));
    }

    public void insertAt(int index, Object item) {
        insertItem(index, item);
    }

    public void insertField(int index, Object item) {
        insertItem(index, item);
    }

    /** Replaces the entry at an index (or adds it when the index is the end). */
    public void setEntry(int index, Object item) {
        if (index < getSize()) {
            boolean wasSelected = getElementAt(index) == getSelectedItem();
            removeElementAt(index);
            insertElementAt(item, index);
            if (wasSelected)
                setSelectedItem(item);
        } else {
            addElement(item);
        }
    }
}
