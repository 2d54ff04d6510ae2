/*
 * Describes a named portfolio built from a filter field, with an internal id and a localizable
 * name. It serializes with a version int so that older streams without a stored name rebuild it
 * from the filter. getSerializableReference makes a light copy holding only the id and name, and
 * resolve maps such a reference back to a portfolio in a sandbox, by name or by id.
 */
package com.selsaza.psnext.projectplanner;

import com.selsaza.psnext.fieldengine.Field;
import com.selsaza.psnext.fieldengine.FieldDataOperator;
import com.selsaza.psnext.fieldengine.FieldSandbox;
import com.selsaza.psnext.fieldengine.FilterField;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.images.ImageUtil;
import com.selsaza.psnext.setup.LocalizableItem;
import com.selsaza.psnext.util.IconProvider;
import com.selsaza.psnext.util.LocalizableString;
import com.selsaza.psnext.util.ResolveMode;
import com.selsaza.psnext.util.SerializableReferenceProvider;
import com.selsaza.psnext.util.SolutionItem;
import com.selsaza.psnext.util.UnresolvableMode;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.HashSet;
import java.util.List;

import javax.swing.Icon;

public class Portfolio implements Externalizable, IconProvider, SolutionItem {
    public static final long serialVersionUID = -5346914102539601795L;
    public static final Icon portfolioIcon = ImageUtil.loadIcon("portfolio.png");
    /**
     * Stays -1 until setInternalId, copyFrom or readExternal assigns it.
     */
    private long internalId = -1;
    private long lastUpdated = 0;
    private FilterField filterField;
    private LocalizableString localizedName;

    public Portfolio() {
        this((FieldSandbox) null);
    }

    public Portfolio(FieldSandbox sandbox) {
        // The no-arg constructor reaches this with a null sandbox, and that null is passed on to
        // the default FilterField.
        this(sandbox, new FilterField(sandbox, 1, -1, 4, FieldDataOperator.getParentOperator()));
    }

    public Portfolio(FieldSandbox sandbox, FilterField filter) {
        filterField = filter;

        // A null filter gives an empty name instead of a null localizedName, so getName still
        // works.
        localizedName = new LocalizableString(filterField != null ? filterField.getName() : "");
    }

    public Portfolio(Portfolio that) {
        copyFrom(that);
    }

    @Override
    public Object clone() {
        return new Portfolio(this);
    }

    public void copyFrom(Portfolio that) {
        internalId = that.internalId;
        lastUpdated = that.lastUpdated;
        // Copies the filter and the name so that edits to the copy leave the source unchanged; a
        // source with a null filterField throws NullPointerException here.
        filterField = (FilterField) that.filterField.clone();
        localizedName = new LocalizableString(that.localizedName);
    }

    @Override
    public void setInternalId(long id) {
        internalId = id;
    }

    @Override
    public long getInternalId() {
        return internalId;
    }

    @Override
    public String toString() {
        return getName();
    }

    @Override
    public String getName() {
        // Every constructor and readExternal set localizedName, so it is non-null here.
        return localizedName.getLocalized();
    }

    @Override
    public void setName(String name) {
        if (localizedName == null) {
            localizedName = new LocalizableString();
        }

        localizedName.setValue(name);
    }

    @Override
    public void writeExternal(ObjectOutput stream) throws IOException {
        // Version 1 writes localizedName after the filter, while version 0 streams end at the
        // filter.
        stream.writeInt(1);
        stream.writeLong(internalId);
        stream.writeLong(lastUpdated);
        stream.writeObject(filterField);
        stream.writeObject(localizedName);
    }

    @Override
    public void readExternal(ObjectInput stream) throws IOException, ClassNotFoundException {
        int version = stream.readInt();
        internalId = stream.readLong();
        lastUpdated = stream.readLong();
        filterField = (FilterField) stream.readObject();

        // Version 0 streams carry no name, so it is rebuilt from the filter's name.
        if(version > 0) {
            localizedName = (LocalizableString) stream.readObject();
        }
        else {
            localizedName = new LocalizableString(filterField.getName());
        }
    }

    public FilterField getFilterField() {
        return filterField;
    }

    public void renameFilter(String val) {
        // Sets the filter name and the display name together so the two stay the same.
        filterField.setFilterName(val);
        setName(val);
    }

    public boolean validateFilter(Sandbox sandbox, HashSet errorSet) {
        return filterField.validateWith(sandbox, errorSet);
    }

    @Override
    public boolean referencesItem(Object item) {
        return Field.refersTo(filterField, item);
    }

    /*
     * com.selsaza.psnext.util.IconProvider
     */

    @Override
    public Icon getIcon() {
        return portfolioIcon;
    }

	/*
     * com.selsaza.psnext.util.SolutionItem
     */

    @Override
    public SerializableReferenceProvider getSerializableReference() {
        // The reference gets a fresh default filter renamed to this name, plus the id and name.
        // The real filter criteria are not carried, since resolve only looks up by name or id.
        Portfolio p = new Portfolio();
        p.setInternalId(getInternalId());
        p.filterField.setFilterName(getName());
        p.localizedName = new LocalizableString(localizedName);
        return p;
    }

    @Override
    public SerializableReferenceProvider resolve(Sandbox sandbox) {
        Portfolio p = null;

        // In BY_NAME mode the lookup uses the name; any other mode uses internalId. For example, a
        // reference with id 42 resolves to the sandbox portfolio with id 42 even if that portfolio
        // has been renamed.
        if(sandbox.getResolveMode() == ResolveMode.BY_NAME) {
            p = sandbox.getPortfolioByName(getName());
        }
        else {
            p = sandbox.getPortfolioById(internalId);
        }

        // With KEEP mode an unresolved reference returns itself; otherwise the result can be null.
        if((sandbox.getUnresolvableMode() == UnresolvableMode.KEEP) && (p == null)) {
            p = this;
        }

        return p;
    }

    @Override
    public LocalizableString getLocalizableString() {
    	return localizedName;
    }

    @Override
    public void getLocalizableItems(Object parent, long version, String prefix, List<LocalizableItem> items) {
    	// The key is prefix + ".Name", so the prefix "p3" gives "p3.Name".
    	items.add(new LocalizableItem(this,  version, prefix + ".Name", getLocalizableString()));
    }
}
