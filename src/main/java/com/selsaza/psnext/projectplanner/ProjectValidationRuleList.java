package com.selsaza.psnext.projectplanner;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.LocalizableString;
import com.selsaza.psnext.util.NamedItemList;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.HashSet;

/**
 * List of project validation rules
 */
public class ProjectValidationRuleList extends NamedItemList implements Externalizable {

    /**
     * for serialization
     */
    public static final long serialVersionUID = 1L;

    /**
     * for serialization.
     */
    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        // A zero int follows the list data; readExternal reads and discards it, so both sides must
        // stay in step.
        super.writeExternal(out);
        out.writeInt(0);
    }

    /**
     * for serialization.
     */
    @Override
    public void readExternal(ObjectInput in)
            throws IOException, ClassNotFoundException {
        super.readExternal(in);
        in.readInt();
    }

    /**
     * Find a rule by its internal id
     * @param id internal id
     * @return the rule or null if not found
     */
    @Override
    public ProjectValidationRule findByInternalId(long id)
    {
        ExtIterator i = extIterator();
        for (i.reset(); i.hasNext(); ) {
            ProjectValidationRule item = (ProjectValidationRule)i.next();
            if (item.getInternalId() == id) {
                return item;
            }
        }
        return null;
    }

    /**
     * find a rule by name (localizable id)
     * @param name localizable string
     * @return the rule or null if not found
     */
    public ProjectValidationRule findByName(LocalizableString name)
    {
        ExtIterator i = extIterator();
        for (i.reset(); i.hasNext(); ) {
            ProjectValidationRule item = (ProjectValidationRule)i.next();
            // Only the base of the localizable string is compared, so names that differ only in
            // translation count as the same rule.
            if (item.getLocalizableString().getBase().equals(name.getBase())) {
                return item;
            }
        }
        return null;
    }

    /**
     * Assign internal ids to any validation rules in the list that do not have one.
     */
    public void assignInternalIds() {
        ExtIterator i = extIterator();
        for (i.reset(); i.hasNext(); ) {
            ProjectValidationRule rule = (ProjectValidationRule)i.next();
            // A negative id means none has been assigned yet; rules that already have an id keep
            // it.
            if (rule.getInternalId() < 0) {
                rule.setInternalId(Client.nextInternalId());
            }
        }
    }

    /**
     * Removes every rule for which collecting its references fails.
     * @param sandbox
     * @param referencedFields set to which referenced fields will be added
     * @return always true
     */
    public boolean retainAccessible(Sandbox sandbox, HashSet referencedFields)
    {
        ExtIterator i = extIterator();
        for (i.reset(); i.hasNext(); ) {
            ProjectValidationRule rule = (ProjectValidationRule)i.next();
            // Rules whose references cannot be collected are removed during iteration, through the
            // iterator itself.
            if (!rule.collectReferences(sandbox, referencedFields)) {
                i.remove();
            }
        }
        return true;
    }
}
