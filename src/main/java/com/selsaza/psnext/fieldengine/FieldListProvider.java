package com.selsaza.psnext.fieldengine;

import com.selsaza.psnext.dbinterface.TableDef;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.util.CriteriaExtIterator;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.ExtResourceBundle;

import java.util.HashSet;
import java.util.ResourceBundle;
import java.util.ArrayList;

/**
 * The fields of one kind of data provider (a project, a task, a resource, a custom view...). The
 * built-in kinds are numbered by provider id:
 * 0 globals, 1 project, 2 task, 3 task link, 4 task step, 5 labor assignment, 6 resource,
 * 7 organization, 8 job classification, 9 skill, 10 user, 11 cost, 12 non-labor assignment,
 * 13 reorganization, 14 timesheet, 15 cost category, 16 my task, 17 issue, 18 my assignment,
 * 19 portfolio folder, 20 resource request, 21 resource commitment, 22 document, 23 approval
 * person, 24 calendar inputs, 25 assignment summary, 26 batch assignment summary, 27 batch issue
 * summary, 28 ranking, 29 forum post, 30 user options, 31 configuration item, 32 solution,
 * 33 workspace. Custom views have ids below -1.
 * <p>
 * An implementation gives its provider id and its fields; the lookups are built on those.
 */
public interface FieldListProvider {

    public static final int PROVIDER_COUNT = 34;

    public static final ResourceBundle resources = ExtResourceBundle.forBaseName("fieldengine.FieldListProvider");
    public static final ResourceBundle bundle = resources;
    public static final ResourceBundle resourceBundle = resources;

    /** Names of the kinds as the storage and XML know them, by provider id. */
    public static final String[] XML_TYPE = { "Global", "Project", "Task", "TaskLink", "TaskStep",
            "LaborAssignment", "Resource", "Organization", "JobClassification", "Skill", "User", "Cost",
            "NonLaborAssignment", "ReOrganization", "Timesheet", "CostCategory", "MyTask", "Issue",
            "MyAssignment", "PortfolioFolder", "ResRequest", "ResCommitment", "Document", "ApprovalPerson",
            "CalendarInputs", "AssignmentSummary", "BatchAssignmentSummary", "BatchIssueSummary", "Ranking",
            "ForumPost", "UserOptions", "ConfigItem", "Solution", "Workspace" };

    /** Tables the user fields of each kind are stored in, by provider id. */
    public static final String[] TABLE_NAMES = XML_TYPE;
    public static final String[] tableNames = TABLE_NAMES;
    public static final String[] XML_MAX_UNITS = TABLE_NAMES;

    /** The localized names of the kinds, by provider id. */
    public static final String[] providerNames = Tables.localized("");
    public static final String[] PROVIDER_NAMES = providerNames;
    public static final String[] typeNames = providerNames;
    public static final String[] displayNames = providerNames;
    public static final String[] listNames = providerNames;
    public static final String[] names = providerNames;
    public static final String[] typeLabels = providerNames;
    public static final String[] PROVIDER_LABELS = providerNames;
    public static final String[] DATA_PROVIDER_NAMES = providerNames;
    public static final String[] viewNames = providerNames;
    public static final String[] categoryNames = providerNames;
    public static final String[] CATEGORY_NAMES = providerNames;
    public static final String[] c = providerNames;
    /** Resource keys of the names, for lookups in other languages. */
    public static final String[] viewNameKeys = XML_TYPE;

    /** The names of the current object of each kind ("Current Project"...). */
    public static final String[] currentNames = Tables.localized("Current_");
    public static final String[] CURRENT_FIELDS = currentNames;

    /**
     * The kind each kind belongs to: a task to its project, an assignment to its task, a resource
     * to its organization... (-1 for none).
     */
    public static final int[][] PARENTS = { {}, { 19 }, { 1 }, { 2 }, { 2 }, { 2, 6 }, { 7, 8 }, {}, {}, {}, { 6 },
            { 7, 15 }, { 2, 11 }, {}, { 10 }, {}, { 2 }, { 2 }, { 5 }, {}, { 2, 6 }, { 20, 6 }, { 1, 2 }, { 10 },
            { 10 }, { 6 }, { 10 }, { 10 }, { 1 }, { 22 }, { 10 }, {}, {}, {} };

    /**
     * How the data of one kind reaches another, [from][to]: 1 when a value of "from" has one
     * related "to" (its own kind, its parents, and the globals), 2 when it has many (its
     * children; the globals have many of every kind), 0 when there is no relation.
     */
    public static final int[][] relations = Tables.relations();
    public static final int[][] RELATED = relations;
    public static final int[][] relationTable = relations;
    public static final int[][] providerTable = relations;
    public static final int[][] k = relations;
    /** As {@link #relations}, with -1 where a value cannot be converted at all. */
    public static final int[][] conversionMatrix = Tables.conversions();
    /** Which kinds' fields a view of a kind shows: 1 where a view of the first may show the second. */
    public static final int[][] visibility = Tables.visibility();

    /** Kinds that are part of a project, of the resource pool, of an organization... */
    public static final boolean[] projectCategories = Tables.related(1);
    public static final boolean[] workPackageFlags = projectCategories;
    public static final boolean[] resourceCategories = Tables.related(6);
    public static final boolean[] resourceFlags = resourceCategories;
    public static final boolean[] organizationCategories = Tables.related(7);
    public static final boolean[] organizationFlags = organizationCategories;
    public static final boolean[] jobClassificationCategories = Tables.related(8);
    /** Kinds that are groups of other kinds (organizations, classes, skills, categories, folders). */
    public static final boolean[] groupFlags = Tables.flags(new int[] { 7, 8, 9, 13, 15, 19 });

    /** The kinds a report block can loop on. */
    public static final LoopOn[] loopOns = Tables.loopOns();
    public static final LoopOn[] LOOP_ONS = loopOns;
    public static final LoopOn[] LOOP_ON_CHOICES = loopOns;
    public static final LoopOn[] loopOnEntries = loopOns;
    public static final LoopOn[] providers = loopOns;
    /** The localized names of the kinds' field lists, by provider id (as a filter dialog titles them). */
    public static final String[] fieldLists = providerNames;

    /** Builds the tables above. */
    public static final class Tables {
        private Tables() {
        }

        static String[] localized(String prefix) {
            String[] result = new String[PROVIDER_COUNT];
            for (int i = 0; i < PROVIDER_COUNT; i++)
                result[i] = resources.getString(prefix + XML_TYPE[i]);
            return result;
        }

        /** Whether b is a or is reached from a through the parents. */
        static boolean reaches(int a, int b) {
            if (a == b)
                return true;
            HashSet<Integer> seen = new HashSet<Integer>();
            ArrayList<Integer> todo = new ArrayList<Integer>();
            todo.add(Integer.valueOf(a));
            while (!todo.isEmpty()) {
                int x = todo.remove(todo.size() - 1).intValue();
                if (!seen.add(Integer.valueOf(x)))
                    continue;
                for (int p : PARENTS[x]) {
                    if (p == b)
                        return true;
                    todo.add(Integer.valueOf(p));
                }
            }
            return false;
        }

        static int[][] relations() {
            int[][] r = new int[PROVIDER_COUNT][PROVIDER_COUNT];
            for (int a = 0; a < PROVIDER_COUNT; a++)
                for (int b = 0; b < PROVIDER_COUNT; b++)
                    r[a][b] = b == 0 || reaches(a, b) ? 1 : a == 0 || reaches(b, a) ? 2 : 0;
            return r;
        }

        static int[][] conversions() {
            int[][] r = relations();
            for (int a = 0; a < PROVIDER_COUNT; a++)
                for (int b = 0; b < PROVIDER_COUNT; b++)
                    if (r[a][b] == 0)
                        r[a][b] = -1;
            return r;
        }

        static int[][] visibility() {
            int[][] r = relations();
            for (int a = 0; a < PROVIDER_COUNT; a++)
                for (int b = 0; b < PROVIDER_COUNT; b++)
                    r[a][b] = r[a][b] == 1 ? 1 : 0;
            return r;
        }

        static boolean[] related(int kind) {
            boolean[] f = new boolean[PROVIDER_COUNT];
            for (int i = 0; i < PROVIDER_COUNT; i++)
                f[i] = i != 0 && (reaches(i, kind) || reaches(kind, i));
            return f;
        }

        static boolean[] flags(int[] ids) {
            boolean[] f = new boolean[PROVIDER_COUNT];
            for (int id : ids)
                f[id] = true;
            return f;
        }

        static LoopOn[] loopOns() {
            int[] ids = { 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 14, 15, 17, 19, 20, 21, 22 };
            LoopOn[] result = new LoopOn[ids.length];
            for (int i = 0; i < ids.length; i++) {
                int id = ids[i];
                result[i] = new LoopOn(XML_TYPE[id], id, -1);
            }
            return result;
        }
    }

    /**
     * The edit right (a primary right bit of framework.Rights: 0 resources, 2 planner, 3 cost
     * items, 4 approval, 5 my work, 6 collaboration, 8 system, 9 users, 10 reorganization, 15
     * portfolio control, 16 resource requests, 17 documents) that editing the fields of each kind
     * needs, by provider id; -1 where no edit right is needed (globals, default views, summaries,
     * the user's own options). Field.isWritable asks the client for the right.
     */
    public static final class Editability {
        public static final int NONE = -1;

        private static final int[] RIGHTS = { -1, 2, 2, 2, 2, 2, 0, 0, 0, 0, 9, 3, 2, 10, 5, 3, 5, 6, 5, 15, 16,
                16, 17, 4, 5, -1, -1, -1, 15, 6, -1, 8, 8, 8 };

        private Editability() {
        }

        /** @return the edit right the fields of this provider kind need, or -1 for none */
        public static int forProviderId(int providerId) {
            return providerId >= 0 && providerId < RIGHTS.length ? RIGHTS[providerId] : NONE;
        }
    }

    /**
     * A kind of data a report block can loop over: a provider id (also its level, as the block
     * stores it), the only kind of parent block it is offered under (-1 for any) and its loop type.
     */
    public static class LoopOn {
        public String tableName;
        public int providerId;
        public int ownerProviderId;
        public int level;
        /** The kind of loop: 103/106 special loops, field index + 1000 for field loops, -1 none. */
        public int loopType = -1;

        public LoopOn() {
            this("", -1, -1);
        }

        public LoopOn(String tableName, int providerId, int ownerProviderId) {
            this(tableName, providerId, -1, ownerProviderId);
        }

        public LoopOn(String tableName, int providerId, int loopType, int ownerProviderId) {
            this.tableName = tableName;
            this.loopType = loopType;
            this.providerId = providerId;
            this.ownerProviderId = ownerProviderId;
            this.level = providerId;
        }

        public int getFieldDataProviderId() {
            return providerId;
        }

        /** The localized name of the kind. */
        public String getDisplayName() {
            if (providerId >= 0 && providerId < PROVIDER_COUNT)
                return providerNames[providerId];
            return tableName;
        }

        public String getLabel() {
            return getDisplayName();
        }

        public String getViewName() {
            return tableName;
        }

        public String getAliasName() {
            return tableName;
        }

        /** The kind of view: 0 for the built-in kinds. */
        public int getViewType() {
            return 0;
        }

        /** Whether the loop takes fields of the given display flags. */
        public boolean fitsMask(int flag) {
            return true;
        }

        /** How this kind reaches the target kind, as in {@link FieldListProvider#relations}. */
        public int resolveJoin(Sandbox sandbox, int target) {
            if (providerId >= 0 && providerId < PROVIDER_COUNT && target >= 0 && target < PROVIDER_COUNT)
                return relations[providerId][target];
            return target == providerId ? 1 : 0;
        }

        @Override
        public String toString() {
            return getDisplayName();
        }
    }

    /** A loop choice named by its table name rather than by the resources. */
    public static class LoopOnNobundle extends LoopOn {
        public LoopOnNobundle() {
            super();
        }

        public LoopOnNobundle(String tableName, int providerId, int ownerProviderId) {
            super(tableName, providerId, ownerProviderId);
        }

        public LoopOnNobundle(String tableName, int providerId, int loopType, int ownerProviderId) {
            super(tableName, providerId, loopType, ownerProviderId);
        }

        @Override
        public String getDisplayName() {
            return tableName;
        }
    }

    // ------------------------------------------------------------------ what an implementation gives

    /** The provider id of the kind. */
    public int getFieldDataProviderId();

    /** All fields of the kind. */
    public ExtIterator getFields();

    /** Adds a field to the kind (a user field, a formula, a view column). */
    public void addField(Field field);

    /** Removes the field from the kind. */
    public void removeField(Field field);

    // ------------------------------------------------------------------ built on those

    public default ExtIterator getFieldsOfType(int flags) {
        return new CriteriaExtIterator(getFields(), new DefaultFieldListProvider.FieldTypeCriteria(flags));
    }

    public default ExtIterator getFieldsByTypeAndDistr(int flags, int distr) {
        return new CriteriaExtIterator(getFields(), new DefaultFieldListProvider.FieldTypeAndDistrCriteria(flags, distr));
    }

    public default ExtIterator getFields(int flags) {
        return getFieldsOfType(flags);
    }

    public default ExtIterator fieldIterator() {
        return getFields();
    }

    public default ExtIterator getFieldIterator() {
        return getFields();
    }

    public default ExtIterator getAllFields() {
        return getFields();
    }

    public default ExtIterator allFields() {
        return getFields();
    }

    public default ExtIterator iterateFields() {
        return getFields();
    }

    public default ExtIterator getFieldIterator(int flags) {
        return getFieldsOfType(flags);
    }

    public default ExtIterator getIterator(int flags) {
        return getFieldsOfType(flags);
    }

    public default ExtIterator fieldsOfType(int flags) {
        return getFieldsOfType(flags);
    }

    public default ExtIterator fieldIterator(int flags, int distr) {
        return getFieldsByTypeAndDistr(flags, distr);
    }

    public default ExtIterator getFieldIterator(int flags, int distr) {
        return getFieldsByTypeAndDistr(flags, distr);
    }

    /** Whether the provider takes fields of the kind (see supportsField), as a list of providers offers it. */
    public default boolean hasFieldsOfType(int flags) {
        return supportsField(flags);
    }

    /** Whether the provider takes fields of the kind (see supportsField), as a list of providers offers it. */
    public default boolean hasFlag(int flags) {
        return supportsField(flags);
    }

    public default int getFieldCount() {
        int n = 0;
        ExtIterator it = getFields();
        for (it.reset(); it.hasNext(); it.next())
            n++;
        return n;
    }

    public default int size2() {
        return getFieldCount();
    }

    /** The field at an index of the list, null past the end. */
    public default Field getField(int index) {
        ExtIterator it = getFields();
        it.reset();
        for (int i = 0; it.hasNext(); i++) {
            Object f = it.next();
            if (i == index)
                return (Field) f;
        }
        return null;
    }

    public default Field getFieldById(int id) {
        ExtIterator it = getFields();
        for (it.reset(); it.hasNext();) {
            Field f = (Field) it.next();
            if (f != null && f.getFieldId() == id)
                return f;
        }
        return null;
    }

    public default boolean supportsField(int id) {
        return getFieldById(id) != null;
    }

    /** The field with the name (case ignored), other than except; null when none. */
    public default Field getFieldByName(String name, Field except) {
        if (name == null)
            return null;
        ExtIterator it = getFields();
        for (it.reset(); it.hasNext();) {
            Field f = (Field) it.next();
            if (f != null && f != except && name.equalsIgnoreCase(f.getName()))
                return f;
        }
        return null;
    }

    public default Field getFieldByName(String name) {
        return getFieldByName(name, null);
    }

    /**
     * The flag the list holds for the whole sandbox, as flag data: whether the list is enabled
     * (a list that cannot be switched off always is).
     */
    public default FieldData getFieldData(FieldSandbox sandbox) {
        boolean enabled = !(this instanceof DefaultFieldListProvider) || ((DefaultFieldListProvider) this).isEnabled();
        return new FieldBooleanData(sandbox, enabled);
    }

    public default Field getFieldByLowerName(String name) {
        return getFieldByName(name, null);
    }

    public default Field getFieldByNameExcluding(String name, Field except) {
        return getFieldByName(name, except);
    }

    public default Field findField(String name, Field except) {
        return getFieldByName(name, except);
    }

    public default Field lookupField(String name, Field except) {
        return getFieldByName(name, except);
    }

    public default Field findOtherFieldByName(String name, Field except) {
        return getFieldByName(name, except);
    }

    public default boolean isNameAvailable(String name) {
        return getFieldByName(name, null) == null;
    }

    public default boolean isNameTaken(FieldSandbox sandbox, String name, Field except) {
        return getFieldByName(name, except) != null;
    }

    public default boolean isNameInUse(Sandbox sandbox, String name, Field except) {
        return isNameTaken(sandbox, name, except);
    }

    /** The name, or the name with the first free number after it. */
    public default String makeUniqueName(FieldSandbox sandbox, String base) {
        if (isNameAvailable(base))
            return base;
        for (int i = 2;; i++) {
            String name = base + " " + i;
            if (isNameAvailable(name))
                return name;
        }
    }

    public default String uniqueFieldName(Sandbox sandbox, String base) {
        return makeUniqueName(sandbox, base);
    }

    public default String getUniqueName(Sandbox sandbox, String base) {
        return makeUniqueName(sandbox, base);
    }

    public default String uniqueName(Sandbox sandbox, String base) {
        return makeUniqueName(sandbox, base);
    }

    /** The next free field id. */
    public default int nextFieldId() {
        int max = 0;
        ExtIterator it = getFields();
        for (it.reset(); it.hasNext();) {
            Field f = (Field) it.next();
            if (f != null)
                max = Math.max(max, f.getFieldId());
        }
        return max + 1;
    }

    /** How this kind reaches another kind: see {@link #relations}; custom views relate only to themselves. */
    public default int getRelation(Sandbox sandbox, int otherProviderId) {
        int id = getFieldDataProviderId();
        if (id >= 0 && id < PROVIDER_COUNT && otherProviderId >= 0 && otherProviderId < PROVIDER_COUNT)
            return relations[id][otherProviderId];
        return id == otherProviderId ? 1 : 0;
    }

    /** The built-in kind a custom view belongs to, null for the built-in kinds. */
    public default FieldListProvider getParentProvider() {
        return null;
    }

    public default FieldListProvider getOwner() {
        return getParentProvider();
    }

    /**
     * Rebuilds what the list keeps about its fields (its lookups by id and name) after fields were
     * added to it or removed from it; lists that keep nothing have nothing to rebuild.
     */
    public default void refresh(Sandbox sandbox) {
    }

    /** Makes the changes made to the list's field definitions take effect (see {@link #refresh}). */
    public default void applyPendingUpdate() {
        refresh(null);
    }

    /** The provider id, as a category of fields. */
    public default int getCategory() {
        return getFieldDataProviderId();
    }

    public default int getProviderType() {
        return getFieldDataProviderId();
    }

    /** The table the kind's fields are stored in, if any. */
    public default TableDef getTableDef() {
        return null;
    }

    public default String getTableName() {
        TableDef td = getTableDef();
        if (td != null)
            return td.getTableName();
        int id = getFieldDataProviderId();
        return id >= 0 && id < PROVIDER_COUNT ? TABLE_NAMES[id] : null;
    }

    /** Checks the fields in the sandbox; validated collects what the check changed. */
    public default boolean validate(FieldSandbox sandbox, HashSet validated) {
        boolean ok = true;
        ExtIterator it = getFields();
        for (it.reset(); it.hasNext();) {
            Field f = (Field) it.next();
            if (f != null && !f.validateWith(sandbox, validated))
                ok = false;
        }
        return ok;
    }
}
