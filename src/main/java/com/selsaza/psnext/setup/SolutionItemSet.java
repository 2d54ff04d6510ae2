/*
 * Holds a set of serializable reference providers in two identity-hashed buckets. One bucket is
 * for setup items of seven listed kinds (servlet jobs, canned report CFGs, template master
 * reports, workflow items, e-mail items, role items and global CFG fields), and the other is for
 * everything else. add routes each element by its type, while contains and remove match setup
 * items by id fields rather than by identity, so distinct objects describing the same setup item
 * count as one. writeExternal stores each element's serializable reference, and resolveItems or
 * resolveItemsOfClasses later replace elements with what they resolve to in a Sandbox.
 */
package com.selsaza.psnext.setup;

import com.selsaza.psnext.fieldengine.Field;
import com.selsaza.psnext.fieldengine.UserField;
import com.selsaza.psnext.framework.BasicPortfolio;
import com.selsaza.psnext.framework.CorporatePreferenceSet;
import com.selsaza.psnext.framework.EmailNamedItem;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.projectplanner.Portfolio;
import com.selsaza.psnext.reports.CannedReportObject;
import com.selsaza.psnext.servlet.ServletJobDefinition;
import com.selsaza.psnext.util.ConsecutiveIterator;
import com.selsaza.psnext.util.DefaultPreferenceItem;
import com.selsaza.psnext.util.IdentityHashSet;
import com.selsaza.psnext.util.SerializableReferenceProvider;
import com.selsaza.psnext.util.Verify;
import com.selsaza.psnext.workflow.WorkFlowItem;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.AbstractSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;

/**
 * Because this extends AbstractSet, inherited methods such as equals, hashCode and containsAll run
 * through the overridden iterator, size and contains. containsAll therefore gets the id matching
 * below.
 */
public class SolutionItemSet extends AbstractSet<SerializableReferenceProvider> implements Externalizable {
    public static final long serialVersionUID = -6591491261328043480L;
    // Setup items (jobs, reports, templates, workflows, e-mails, roles, global fields), matched by id
    public IdentityHashSet<SerializableReferenceProvider> configItems = new IdentityHashSet();
    // All other items, matched by identity
    public IdentityHashSet<SerializableReferenceProvider> otherItems = new IdentityHashSet();

    /**
     * Externalizable needs a public no-argument constructor; both buckets start empty and
     * readExternal fills them.
     */
    public SolutionItemSet() {
    }

    /**
     * Reads the layout that writeExternal writes: a version int, a count, that many config items,
     * then a count and that many other items. Items go straight into each bucket, without the
     * routing and duplicate check in add, so the buckets come back as they were written.
     */
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        // format version, read but not used
        in.readInt();
        // A count of zero skips the loop and leaves the bucket empty.
        int count = in.readInt();

        int i;
        for (i = 0; i < count; ++i) {
            this.configItems.add((SerializableReferenceProvider) in.readObject());
        }

        count = in.readInt();

        for (i = 0; i < count; ++i) {
            this.otherItems.add((SerializableReferenceProvider) in.readObject());
        }

    }

    /**
     * Writes a version of 0, then for each bucket its size followed by one object per item;
     * readExternal must read them in this same order.
     */
    public void writeExternal(ObjectOutput out) throws IOException {
        out.writeInt(0);
        out.writeInt(this.configItems.size());
        Iterator iterator = this.configItems.iterator();

        while (iterator.hasNext()) {
            SerializableReferenceProvider provider = (SerializableReferenceProvider) iterator.next();
            // The reference is written, not the provider itself. readExternal casts what it reads
            // back to SerializableReferenceProvider, so a reference of any other type fails there
            // with ClassCastException.
            out.writeObject(provider.getSerializableReference());
        }

        out.writeInt(this.otherItems.size());
        iterator = this.otherItems.iterator();

        while (iterator.hasNext()) {
            SerializableReferenceProvider provider = (SerializableReferenceProvider) iterator.next();
            out.writeObject(provider.getSerializableReference());
        }

    }

    /**
     * Does nothing when the sandbox is read-only. Otherwise each item is swapped for
     * provider.resolve(sandbox): a null result drops the item, a different object replaces it, and
     * the same object leaves it in place.
     */
    public void resolveItems(Sandbox sandbox) {
        if (!sandbox.readOnly) {
            // Replacements are collected here and added only after the loop, so the loop never
            // reaches an item it has just inserted.
            ArrayList resolved = new ArrayList();
            SerializableReferenceProvider provider;
            SerializableReferenceProvider replacement;

            Iterator iterator = this.configItems.iterator();

            while (iterator.hasNext()) {
                provider = (SerializableReferenceProvider) iterator.next();
                replacement = provider.resolve(sandbox);
                // A resolved UserField that is not already a GlobalCFGField is wrapped in one.
                // This keeps it one of the setup types that add, contains and remove look for in
                // configItems.
                if (replacement instanceof UserField && !(replacement instanceof ConfigItemsTree.GlobalCFGField)) {
                    replacement = new ConfigItemsTree.GlobalCFGField(sandbox, (UserField) replacement);
                }

                // The null check comes after the wrapping; instanceof is false for null, so a null
                // result passes through unwrapped and is dropped.
                if (replacement == null) {
                    iterator.remove();
                } else if (replacement != provider) {
                    iterator.remove();
                    resolved.add(replacement);
                }
            }

            iterator = resolved.iterator();

            while (iterator.hasNext()) {
                provider = (SerializableReferenceProvider) iterator.next();
                // Replacements go straight into configItems, without the id check that add
                // performs.
                this.configItems.add(provider);
            }

            // The list is emptied so the second pass collects only replacements for otherItems.
            resolved.clear();

            // Other items resolve the same way, but a UserField here is kept as it is.
            iterator = this.otherItems.iterator();

            while (iterator.hasNext()) {
                provider = (SerializableReferenceProvider) iterator.next();
                replacement = provider.resolve(sandbox);
                if (replacement == null) {
                    iterator.remove();
                } else if (replacement != provider) {
                    iterator.remove();
                    resolved.add(replacement);
                }
            }

            iterator = resolved.iterator();

            while (iterator.hasNext()) {
                provider = (SerializableReferenceProvider) iterator.next();
                this.otherItems.add(provider);
            }

        }
    }

    /**
     * Resolves only the items whose exact runtime class is in classes, using getClass so
     * subclasses do not match. In otherItems it also resolves any Field when Field.class is
     * requested. Unlike resolveItems it does not check sandbox.readOnly. For example, with classes
     * = {WorkFlowItem.class}, configItems is scanned and only items whose class is exactly
     * WorkFlowItem are resolved; otherItems is scanned too, and an item there resolves only if its
     * exact class is WorkFlowItem.
     */
    public void resolveItemsOfClasses(Sandbox sandbox, HashSet<Class> classes) {
        ArrayList resolved = new ArrayList();
        Iterator iterator;

        SerializableReferenceProvider provider;
        SerializableReferenceProvider replacement;
        // configItems is skipped entirely unless at least one of the seven setup classes is
        // requested.
        if (classes.contains(ServletJobDefinition.class) || classes.contains(CannedReportObject.CFG.class) || classes.contains(TemplateSetup.TemplateMasterReport.class) || classes.contains(WorkFlowItem.class) || classes.contains(EmailNamedItem.class) || classes.contains(PermRolesSetupItem.RoleItem.class) || classes.contains(ConfigItemsTree.GlobalCFGField.class)) {
            iterator = this.configItems.iterator();

            while (iterator.hasNext()) {
                provider = (SerializableReferenceProvider) iterator.next();
                if (classes.contains(provider.getClass())) {
                    replacement = provider.resolve(sandbox);
                    if (replacement instanceof UserField && !(replacement instanceof ConfigItemsTree.GlobalCFGField)) {
                        replacement = new ConfigItemsTree.GlobalCFGField(sandbox, (UserField) replacement);
                    }

                    if (replacement == null) {
                        iterator.remove();
                    } else if (replacement != provider) {
                        iterator.remove();
                        resolved.add(replacement);
                    }
                }
            }

            iterator = resolved.iterator();

            while (iterator.hasNext()) {
                provider = (SerializableReferenceProvider) iterator.next();
                this.configItems.add(provider);
            }
        }

        // Clearing here also covers the case where the config pass was skipped and the list is
        // still empty.
        resolved.clear();

        iterator = this.otherItems.iterator();

        while (iterator.hasNext()) {
            provider = (SerializableReferenceProvider) iterator.next();
            // Since && binds tighter than ||, this reads as an exact class match, or Field.class
            // requested and the provider being any Field.
            if (classes.contains(provider.getClass()) || classes.contains(Field.class) && provider instanceof Field) {
                replacement = provider.resolve(sandbox);
                if (replacement == null) {
                    iterator.remove();
                } else if (replacement != provider) {
                    iterator.remove();
                    resolved.add(replacement);
                }
            }
        }

        iterator = resolved.iterator();

        while (iterator.hasNext()) {
            provider = (SerializableReferenceProvider) iterator.next();
            this.otherItems.add(provider);
        }

    }

    public Iterator<SerializableReferenceProvider> iterator() {
        // The iterator is built from the two bucket iterators, configItems first in the array; its
        // remove behaviour comes from ConsecutiveIterator.
        return new ConsecutiveIterator(new Iterator[]{this.configItems.iterator(), this.otherItems.iterator()});
    }

    public int size() {
        // Counts both buckets; add never puts one element into both.
        return this.configItems.size() + this.otherItems.size();
    }

    public boolean isEmpty() {
        return this.configItems.isEmpty() && this.otherItems.isEmpty();
    }

    /**
     * A null argument is ignored and returns false. Types outside the seven setup kinds go into
     * otherItems by identity, and the result is whatever that set reports.
     */
    public boolean add(SerializableReferenceProvider o) {
        boolean added = false;
        if (o != null) {
            // EmailSetupObject.CfgEmail is not in this list, so add sends it to otherItems, even
            // though contains handles it specially.
            if (!(o instanceof ServletJobDefinition) && !(o instanceof CannedReportObject.CFG) && !(o instanceof TemplateSetup.TemplateMasterReport) && !(o instanceof WorkFlowItem) && !(o instanceof EmailNamedItem) && !(o instanceof PermRolesSetupItem.RoleItem) && !(o instanceof ConfigItemsTree.GlobalCFGField)) {
                added = this.otherItems.add(o);
            } else if (!this.contains(o)) {
                added = this.configItems.add(o);
                // Since contains found no match, the identity set is expected to accept the
                // object.
                Verify.assertTrue(added);
            }
        }

        return added;
    }

    /**
     * For a setup type this removes every config item whose id matches, not just the first one,
     * and returns true if any was removed. Any other object is removed from otherItems by identity
     * only.
     */
    public boolean remove(Object o) {
        boolean removed = false;
        if (o != null) {
            Iterator iterator;
            if (o instanceof CannedReportObject.CFG) {
                for (iterator = this.configItems.iterator(); iterator.hasNext(); ) {
                    Object item = iterator.next();
                    if (item instanceof CannedReportObject.CFG && ((CannedReportObject.CFG) o).getInternalId() == ((CannedReportObject.CFG) item).getInternalId()) {
                        iterator.remove();
                        removed = true;
                    }
                }
            } else if (o instanceof TemplateSetup.TemplateMasterReport) {
                for (iterator = this.configItems.iterator(); iterator.hasNext(); ) {
                    Object item = iterator.next();
                    if (item instanceof TemplateSetup.TemplateMasterReport && ((TemplateSetup.TemplateMasterReport) o).getReportId() == ((TemplateSetup.TemplateMasterReport) item).getReportId()) {
                        iterator.remove();
                        removed = true;
                    }
                }
            } else if (o instanceof WorkFlowItem) {
                for (iterator = this.configItems.iterator(); iterator.hasNext(); ) {
                    Object item = iterator.next();
                    if (item instanceof WorkFlowItem && ((WorkFlowItem) o).getInternalId() == ((WorkFlowItem) item).getInternalId()) {
                        iterator.remove();
                        removed = true;
                    }
                }
            } else if (o instanceof EmailNamedItem) {
                for (iterator = this.configItems.iterator(); iterator.hasNext(); ) {
                    Object item = iterator.next();
                    if (item instanceof EmailNamedItem && ((EmailNamedItem) o).getInternalId() == ((EmailNamedItem) item).getInternalId()) {
                        iterator.remove();
                        removed = true;
                    }
                }
            } else if (o instanceof PermRolesSetupItem.RoleItem) {
                for (iterator = this.configItems.iterator(); iterator.hasNext(); ) {
                    Object item = iterator.next();
                    // Role items must match on both name and combinedIds; the argument's getName()
                    // is dereferenced, so a null name throws here.
                    if (item instanceof PermRolesSetupItem.RoleItem && ((PermRolesSetupItem.RoleItem) o).getName().equals(((PermRolesSetupItem.RoleItem) item).getName()) && ((PermRolesSetupItem.RoleItem) o).combinedIds() == ((PermRolesSetupItem.RoleItem) item).combinedIds()) {
                        iterator.remove();
                        removed = true;
                    }
                }
            } else if (o instanceof ConfigItemsTree.GlobalCFGField) {
                for (iterator = this.configItems.iterator(); iterator.hasNext(); ) {
                    Object item = iterator.next();
                    // A global CFG field matches any Field in configItems whose provider id is 0
                    // and whose field id is the same, whatever its exact class.
                    if (item instanceof Field && ((Field) item).getProviderId() == 0L && ((Field) o).getFieldId() == ((Field) item).getFieldId()) {
                        iterator.remove();
                        removed = true;
                    }
                }
            } else if (o instanceof ServletJobDefinition) {
                for (iterator = this.configItems.iterator(); iterator.hasNext(); ) {
                    Object item = iterator.next();
                    if (item instanceof ServletJobDefinition && ((ServletJobDefinition) o).internalId == ((ServletJobDefinition) item).internalId) {
                        iterator.remove();
                        removed = true;
                    }
                }
            } else {
                // Non-setup objects, including CfgEmail, are looked up by identity in otherItems.
                removed = this.otherItems.remove(o);
            }
        }

        return removed;
    }

    /**
     * Overridden so each element goes through this.remove and setup items are matched by id.
     * AbstractSet's version may instead iterate this set and ask c.contains about each element,
     * which uses the argument collection's rules instead of this class's id matching.
     */
    public boolean removeAll(Collection<?> c) {
        boolean changed = false;

        for (Iterator iterator = c.iterator(); iterator.hasNext(); ) {
            Object item = iterator.next();
            if (this.remove(item)) {
                changed = true;
            }
        }

        return changed;
    }

    public void clear() {
        this.configItems.clear();
        this.otherItems.clear();
    }

    /**
     * Uses the same id matching as remove for setup types and adds three lookups of its own. A
     * WithStandardIcon matches a Portfolio in otherItems with the same internal id. A
     * DefaultPreferenceItem counts as present if any CorporatePreferenceSet in otherItems
     * references it. A CfgEmail is checked through its current item. A null argument falls through
     * to the final identity lookup in otherItems.
     */
    public boolean contains(Object o) {
        Iterator iterator;
        if (o instanceof CannedReportObject.CFG) {
            for (iterator = this.configItems.iterator(); iterator.hasNext(); ) {
                SerializableReferenceProvider item = (SerializableReferenceProvider) iterator.next();
                if (item instanceof CannedReportObject.CFG && ((CannedReportObject.CFG) o).getInternalId() == ((CannedReportObject.CFG) item).getInternalId()) {
                    return true;
                }
            }
        } else if (o instanceof TemplateSetup.TemplateMasterReport) {
            for (iterator = this.configItems.iterator(); iterator.hasNext(); ) {
                SerializableReferenceProvider item = (SerializableReferenceProvider) iterator.next();
                if (item instanceof TemplateSetup.TemplateMasterReport && ((TemplateSetup.TemplateMasterReport) o).getReportId() == ((TemplateSetup.TemplateMasterReport) item).getReportId()) {
                    return true;
                }
            }
        } else if (o instanceof WorkFlowItem) {
            for (iterator = this.configItems.iterator(); iterator.hasNext(); ) {
                SerializableReferenceProvider item = (SerializableReferenceProvider) iterator.next();
                if (item instanceof WorkFlowItem && ((WorkFlowItem) o).getInternalId() == ((WorkFlowItem) item).getInternalId()) {
                    return true;
                }
            }
        } else if (o instanceof EmailNamedItem) {
            for (iterator = this.configItems.iterator(); iterator.hasNext(); ) {
                SerializableReferenceProvider item = (SerializableReferenceProvider) iterator.next();
                if (item instanceof EmailNamedItem && ((EmailNamedItem) o).getInternalId() == ((EmailNamedItem) item).getInternalId()) {
                    return true;
                }
            }
        } else if (o instanceof PermRolesSetupItem.RoleItem) {
            for (iterator = this.configItems.iterator(); iterator.hasNext(); ) {
                SerializableReferenceProvider item = (SerializableReferenceProvider) iterator.next();
                if (item instanceof PermRolesSetupItem.RoleItem && ((PermRolesSetupItem.RoleItem) o).getName().equals(((PermRolesSetupItem.RoleItem) item).getName()) && ((PermRolesSetupItem.RoleItem) o).combinedIds() == ((PermRolesSetupItem.RoleItem) item).combinedIds()) {
                    return true;
                }
            }
        } else if (o instanceof BasicPortfolio.WithStandardIcon) {
            // Only Portfolio items in otherItems are compared here; the argument's internalId
            // field is matched against each one's getInternalId().
            for (iterator = this.otherItems.iterator(); iterator.hasNext(); ) {
                SerializableReferenceProvider item = (SerializableReferenceProvider) iterator.next();
                if (item instanceof Portfolio && ((BasicPortfolio.WithStandardIcon) o).internalId == ((Portfolio) item).getInternalId()) {
                    return true;
                }
            }
        } else {
            SerializableReferenceProvider item;
            if (o instanceof DefaultPreferenceItem) {
                for (iterator = this.otherItems.iterator(); iterator.hasNext(); ) {
                    item = (SerializableReferenceProvider) iterator.next();
                    if (item instanceof CorporatePreferenceSet && ((CorporatePreferenceSet) item).referencesItem(o)) {
                        return true;
                    }
                }

                // When no preference set references the item, the item is looked up directly by
                // identity.
                return this.otherItems.contains(o);
            }

            if (o instanceof ConfigItemsTree.GlobalCFGField) {
                for (iterator = this.configItems.iterator(); iterator.hasNext(); ) {
                    Object candidate = iterator.next();
                    if (candidate instanceof Field && ((Field) candidate).getProviderId() == 0L && ((Field) o).getFieldId() == ((Field) candidate).getFieldId()) {
                        return true;
                    }
                }
            } else {
                // Anything that is not a servlet job is handled inside this block; jobs skip it
                // and fall through to the id scan below.
                if (!(o instanceof ServletJobDefinition)) {
                    if (o instanceof EmailSetupObject.CfgEmail) {
                        // Recurses on the wrapped current item, so the answer follows that item's
                        // own type. For example, an EmailNamedItem current item is matched by
                        // internal id in configItems.
                        return this.contains(((EmailSetupObject.CfgEmail) o).getCurrentItem());
                    }

                    return this.otherItems.contains(o);
                }

                for (iterator = this.configItems.iterator(); iterator.hasNext(); ) {
                    item = (SerializableReferenceProvider) iterator.next();
                    if (item instanceof ServletJobDefinition && ((ServletJobDefinition) o).internalId == ((ServletJobDefinition) item).internalId) {
                        return true;
                    }
                }
            }
        }

        // Reached when a typed scan finds no match; those branches never fall back to an identity
        // lookup.
        return false;
    }

    /**
     * Uses the same selection as resolveItemsOfClasses but only reports whether any item
     * qualifies. It returns true at the first match, and false on empty buckets or an empty
     * classes set.
     */
    public boolean hasItemsOfClasses(HashSet<Class> classes) {
        Iterator iterator;
        SerializableReferenceProvider provider;

        // configItems is scanned only when one of the seven setup classes is requested, matching
        // the guard in resolveItemsOfClasses.
        if (classes.contains(ServletJobDefinition.class) || classes.contains(CannedReportObject.CFG.class) || classes.contains(TemplateSetup.TemplateMasterReport.class) || classes.contains(WorkFlowItem.class) || classes.contains(EmailNamedItem.class) || classes.contains(PermRolesSetupItem.RoleItem.class) || classes.contains(ConfigItemsTree.GlobalCFGField.class)) {
            for (iterator = this.configItems.iterator(); iterator.hasNext(); ) {
                provider = (SerializableReferenceProvider) iterator.next();
                if (classes.contains(provider.getClass())) {
                    return true;
                }
            }
        }

        for (iterator = this.otherItems.iterator(); iterator.hasNext(); ) {
            provider = (SerializableReferenceProvider) iterator.next();
            // As in resolveItemsOfClasses, Field.class in classes matches any Field subclass in
            // otherItems; other classes must match exactly.
            if (classes.contains(provider.getClass()) || classes.contains(Field.class) && provider instanceof Field) {
                return true;
            }
        }

        return false;
    }

}
