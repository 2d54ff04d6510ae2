package com.selsaza.psnext.fieldengine;

import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.util.ExtIterator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Knows which formula fields (expression fields and user fields with a formula) of a sandbox
 * use which other fields. The graph is worked out from the sandbox's field lists the first time
 * it is asked for and kept until {@link #reset()} (the fields changed, or the client closes).
 */
public class FieldDependencySolver {

    /** For each field, the fields whose formulas use it. */
    private final Map<Field, List<Field>> dependents = new HashMap<Field, List<Field>>();
    private boolean built;

    /** @return the fields whose formulas use the field (empty when none) */
    public synchronized List<Field> getDependents(Sandbox sandbox, Field field) {
        if (!built) {
            build(sandbox);
        }
        List<Field> list = dependents.get(field);
        return list == null ? Collections.<Field>emptyList() : list;
    }

    /** @return true when a formula of the sandbox uses the field */
    public boolean hasDependents(Sandbox sandbox, Field field) {
        return !getDependents(sandbox, field).isEmpty();
    }

    /** Forgets the graph; it is worked out again when next asked for. */
    public synchronized void reset() {
        dependents.clear();
        built = false;
    }

    private void build(Sandbox sandbox) {
        List<Field> all = new ArrayList<Field>();
        ExtIterator providers = sandbox.getFieldListProviders();
        providers.reset();
        while (providers.hasNext()) {
            Object provider = providers.next();
            if (!(provider instanceof FieldListProvider))
                continue;
            ExtIterator fields = ((FieldListProvider) provider).getFields();
            fields.reset();
            while (fields.hasNext()) {
                Object next = fields.next();
                if (next instanceof Field)
                    all.add((Field) next);
            }
        }
        for (Field user : all) {
            if (!user.isExpressionField() && !user.isUserField())
                continue;
            for (Field used : all) {
                if (used != user && user.dependsOn(used)) {
                    List<Field> list = dependents.get(used);
                    if (list == null)
                        dependents.put(used, list = new ArrayList<Field>());
                    list.add(user);
                }
            }
        }
        built = true;
    }
}
