/*
 * Keeps a list of performing entities (organizations, labor resources and costs) and decides
 * whether resources, tasks and projects fall within such a list. Lists travel by id: writeOrgs
 * writes a type tag and an id per entry, and readOrgs rebuilds placeholder objects from them.
 * resolveObjects must then run against a Sandbox to swap each placeholder for the sandbox's own
 * object, or drop it. An organization entry covers every resource whose organization is that
 * organization or one of its descendants. The static loaders fetch published persons, and costs
 * whose version column is 0, from the server; callers keep the returned list.
 */
package com.selsaza.psnext.framework;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.costmgr.Cost;
import com.selsaza.psnext.costmgr.CostTable;
import com.selsaza.psnext.dbinterface.DBMetaData;
import com.selsaza.psnext.dbinterface.PersistentObject;
import com.selsaza.psnext.fieldengine.OrganizationProvider;
import com.selsaza.psnext.projectplanner.Assignment;
import com.selsaza.psnext.projectplanner.Project;
import com.selsaza.psnext.projectplanner.Task;
import com.selsaza.psnext.resourcemgr.LaborResource;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.ExtListIterator;
import com.selsaza.psnext.util.InternalIdProvider;
import com.selsaza.psnext.util.LinkedNodeList;
import com.selsaza.psnext.util.ServletConnection;
import com.selsaza.psnext.util.Util;
import com.selsaza.psnext.util.Verify;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Collection;

/**
 * Entries are untyped Objects; most methods expect each one to be an Organization, a LaborResource
 * or a Cost, and the containment checks cast entries to InternalIdProvider or Resource.
 */
public class PerformingOrgs extends LinkedNodeList implements Externalizable {
    public static final long serialVersionUID = -7209497121445717894L;

    /**
     * Basic constructor.
     */
    public PerformingOrgs() {
        super();
    }

    /**
     * Copy constructor.
     * 
     * @param orgs the list to copy.
     */
    public PerformingOrgs(PerformingOrgs orgs) {
        super(orgs);
    }

    @Override
    public Object clone() {
        // Built with the copy constructor, so the copy is a PerformingOrgs.
        return new PerformingOrgs(this);
    }

    /**
     * A new list holding the performing organizations given: the elements of a list (each once),
     * a single organization, or none when the source is null.
     */
    public static PerformingOrgs create(Object source) {
        PerformingOrgs orgs = new PerformingOrgs();
        if (source instanceof LinkedNodeList) {
            // A LinkedNodeList source goes through addMissingFrom, so repeats in it are kept once.
            orgs.addMissingFrom((LinkedNodeList) source);
        } else if (source instanceof Collection) {
            // Any other collection is copied element by element with the same indexOf test;
            // elements are not checked to be organizations, resources or costs.
            for (Object item : (Collection) source) {
                if (orgs.indexOf(item) < 0) {
                    orgs.add(item);
                }
            }
        } else if (source instanceof Organization) {
            orgs.add(source);
        }
        // A source that is none of these kinds, such as a String or null, yields an empty list.
        return orgs;
    }

    /**
     * This method adds to this object all element within the specified list which are not
     * already contained within this list.
     * 
     * @param orgs the source list.
     */
    public void addMissingFrom(LinkedNodeList orgs) {
        ExtIterator yer = orgs.extIterator();
        yer.reset();
        while (yer.hasNext()) {
            Object item = yer.next();
            // Each added item is in this list before the next test, so repeats inside orgs are
            // skipped too; example: this [A] and orgs [B, A, B] give [A, B]. Each test is a linear
            // indexOf, so the work grows with the product of both sizes.
            if (indexOf(item) < 0) {
                super.add(item);
            }
        }
    }

    /**
     * @see com.selsaza.psnext.util.LinkedNodeList#writeExternal(ObjectOutput)
     */
    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        super.writeExternal(out);
        // An int 0 follows the superclass data; readExternal reads it at the same point, so both
        // must change together or the stream goes out of step.
        out.writeInt(0);
    }

    /**
     * @see com.selsaza.psnext.util.LinkedNodeList#readExternal(ObjectInput)
     */
    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        super.readExternal(in);
        // Consumes the int written after the superclass data; its value is not used.
        in.readInt();
    }

    /**
     * Adds this list to the validation requirements, together with each cost or labor resource of this list that
     * is not found in the sandbox, and lets each contained organization add its own requirements.
     * 
     * @param session the sandbox to look the objects up in.
     * @param requirements the requirements object to fill.
     */
    public void collectRequirements(Sandbox session, ValidateRequirements requirements) {
        requirements.addOrgs(this);
        ExtListIterator yer = extListIterator();
        Object item;
        yer.reset();
        while (yer.hasNext()) {
            item = yer.next();
            if (item instanceof Cost) {
                // Costs are looked up by getInternalID and reported through addIdThree; labor
                // resources are looked up by person id and reported through addIdTwo. Only entries
                // absent from the sandbox are reported.
                if (session.getCosts().findById(((Cost) item).getInternalID()) == null) {
                    requirements.addIdThree(((Cost) item).getInternalID());
                }
            } else if (item instanceof LaborResource) {
                if (session.getResources().findById(((LaborResource) item).getPersonInternalId()) == null) {
                    requirements.addIdTwo(((LaborResource) item).getPersonInternalId());
                }
            } else if (item instanceof Organization) {
                // The organization is taken from the sandbox's tree under the top organization, so
                // validateSelf runs on the sandbox's instance, not on the list entry; an
                // organization not found there adds nothing.
                Organization org = (Organization) session.getTopOrganization().findDescendant(((Organization) item).getInternalId(), false);
                if (org != null) {
                    org.validateSelf(session, requirements);
                }
            }
        }
    }

    /**
     * Stream layout: an int 0, then the entry count (-1 for a null list), then for each entry an
     * int tag (0 organization, 1 labor resource, 2 anything else, which is cast to Cost) and a
     * long internal id. Example: [orgA id 5, costB id 9] writes 0, 2, 0, 5L, 2, 9L. readOrgs reads
     * this same layout.
     */
    public static void writeOrgs(ObjectOutput out, PerformingOrgs orgs) throws IOException {
        out.writeInt(0);
        int len = (orgs == null ? -1 : orgs.size());
        Object item;
        ExtIterator yer;
        out.writeInt(len);
        if (len > -1) {
            yer = orgs.extIterator();
            yer.reset();
            while (yer.hasNext()) {
                item = yer.next();
                if (item instanceof Organization) {
                    out.writeInt(0);
                    out.writeLong(((Organization) item).getInternalId());
                } else if (item instanceof LaborResource) {
                    out.writeInt(1);
                    out.writeLong(((LaborResource) item).getInternalId());
                } else {
                    out.writeInt(2);
                    out.writeLong(((Cost) item).getInternalId());
                }
            }
        }
    }

    /**
     * Rebuilds a list written by writeOrgs from Dummy placeholders that hold only ids, so
     * resolveObjects must run before the entries are used as real objects. A count of -1 gives
     * null and 0 gives an empty list, so a null list round-trips as null. A tag other than 0, 1 or
     * 2 adds nothing.
     */
    public static PerformingOrgs readOrgs(ObjectInput in) throws IOException {
        in.readInt();
        PerformingOrgs orgs = null;
        int i, len = in.readInt();
        int type;
        if (len >= 0) {
            orgs = new PerformingOrgs();
            for (i = 0; i < len; i++) {
                type = in.readInt();
                if (type == 0) {
                    orgs.add(new Organization.DummyOrganization(in.readLong()));
                } else if (type == 1) {
                    orgs.add(new LaborResource.DummyLaborResource(in.readLong()));
                } else if (type == 2) {
                    orgs.add(new Cost.DummyCost(in.readLong()));
                }
            }
        }
        return orgs;
    }

    /**
     * Swaps each entry for the object the sandbox holds under the same id: organizations through
     * findOrganization, costs through the cost list, and anything else as a labor resource by
     * person id. An entry with no match is removed. A different instance is removed and its match
     * is added through the iterator unless the list already holds it, so two placeholders for one
     * object collapse into one entry. The result is always true.
     */
    public boolean resolveObjects(Sandbox session) {
        ExtListIterator yer = extListIterator();
        Object item;
        PersistentObject obj2;
        yer.reset();
        while (yer.hasNext()) {
            item = yer.next();
            obj2 = null;
            if (item instanceof Organization) {
                obj2 = session.findOrganization(((Organization) item).getInternalId());
            } else if (item instanceof Cost) {
                obj2 = session.getCosts().findById(((Cost) item).getInternalID());
            } else {
                obj2 = session.getResources().findById(((LaborResource) item).getPersonInternalId());
            }
            if (obj2 == null) {
                yer.remove();
            } else if (obj2 != item) {
                yer.remove();
                if (!contains(obj2)) {
                    yer.add(obj2);
                }
            }
        }
        return true;
    }

    /**
     * Returns the first Organization entry. Until one is seen, each other entry is treated as a
     * Resource and its organization is kept, so with no organization entry the result is the last
     * entry's organization, and an empty list gives null. Example: [resA in X, resB in Y] gives Y;
     * [resA, orgZ, resB] gives Z.
     */
    public Organization findOrganization() {
        Organization org = null;
        ExtIterator yer = extIterator();
        yer.reset();
        while (yer.hasNext()) {
            Object item = yer.next();
            if (item instanceof Organization) {
                org = (Organization) item;
                break;
            } else {
                org = ((Resource) item).getOrganization();
            }
        }
        return org;
    }

    /**
     * True when an entry is rez itself, has rez's internal id, or is an organization equal to
     * rez's organization or an ancestor of it. Example: an entry orgParent and a rez in orgChild
     * beneath it give true through isDescendantOf. Every entry must be an InternalIdProvider.
     */
    public boolean containsResource(Resource rez) {
        ExtIterator yer = extIterator();
        yer.reset();
        while (yer.hasNext()) {
            InternalIdProvider iip = (InternalIdProvider) yer.next();
            if (rez == iip || rez.getInternalID() == iip.getInternalId()) {
                return true;
            } else if (iip instanceof Organization) {
                Organization org = (Organization) iip;
                if (rez.getOrganization() == org) {
                    return true;
                } else if (rez.getOrganization().isDescendantOf(org)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Only organization entries count; resource and cost entries never match here, and an empty
     * list gives false.
     */
    public boolean containsOrganizationOf(OrganizationProvider rez) {
        ExtIterator yer = extIterator();
        yer.reset();
        while (yer.hasNext()) {
            Object item = yer.next();
            if (item instanceof Organization) {
                Organization org = (Organization) item;
                if (rez.getOrganization() == org) {
                    return true;
                } else if (rez.getOrganization().isDescendantOf(org)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Any object that is neither an Organization nor a Resource gives false.
     */
    public boolean containsOrgOrResource(Object rez) {
        if (rez instanceof Organization) {
            return containsOrganizationOf((Organization) rez);
        } else if (rez instanceof Resource) {
            return containsResource((Resource) rez);
        }
        return false;
    }

    /**
     * Tests this list's entries against orgs, not the other way round: true when every entry here
     * is within orgs as containsOrgOrResource decides. An empty list gives true.
     */
    public boolean coversAll(PerformingOrgs orgs) {
        ExtIterator yer = extIterator();
        yer.reset();
        while (yer.hasNext()) {
            if (!orgs.containsOrgOrResource(yer.next())) {
                return false;
            }
        }
        return true;
    }

    public boolean coversAssignment(Assignment assn) {
        Resource rez = assn.getResource();
        // An assignment without a resource counts as covered.
        return (rez == null || containsResource(rez));
    }

    /**
     * True when each assignment of the task has no resource or a resource within orgs; a task
     * without assignments passes.
     */
    private static boolean taskWithinOrgs(Task task, PerformingOrgs orgs) {
        ExtIterator yer = task.assignmentIterator();
        yer.reset();
        Assignment assn;
        Resource rez;
        while (yer.hasNext()) {
            assn = (Assignment) yer.next();
            rez = assn.getResource();
            if (rez != null && !orgs.containsResource(rez)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Result codes: 0 when all tasks pass; 1 when a task that defines its own performing orgs has
     * an entry outside orgs; 2 when a task has an assigned resource outside orgs. The method stops
     * at the first failing task in iteration order, and within one task the code-1 test runs
     * first.
     */
    public static int checkProject(Project project, PerformingOrgs orgs) {
        ExtIterator yer = project.getTaskListIterator();
        yer.reset();
        Task task, linkedTo;
        ExtIterator yip;
        while (yer.hasNext()) {
            task = ((Task) yer.next());
            if (task.definesPerformingOrgs()) {
                yip = task.getPerformingOrgs().extIterator();
                yip.reset();
                while (yip.hasNext()) {
                    if (!orgs.containsOrgOrResource(yip.next())) {
                        return 1;
                    }
                }
            }
            // Assignments are tested only when the task has no linked performing-orgs task or that
            // task's list is empty.
            linkedTo = task.getPerformingOrgsTask();
            if (linkedTo == null || linkedTo.getPerformingOrgs().isEmpty()) {
                if (!taskWithinOrgs(task, orgs)) {
                    return 2;
                }
            }
        }
        return 0;
    }

    /**
     * Precondition, enforced by Verify.checkTrue: the task defines its own performing orgs. An
     * empty orgs gives 0 with no checks. Otherwise the result is 1 when some entry of orgs lies
     * outside the project's performing orgs, and 2 when a task from subtaskIterator has an
     * assigned resource outside orgs. A null iterator skips the subtask test.
     */
    public static int checkTask(Task task, PerformingOrgs orgs) {
        Verify.checkTrue(task.definesPerformingOrgs());
        ExtIterator yer;
        Task ti;
        if (!orgs.isEmpty()) {
            if (!orgs.coversAll(task.getProject().getPerformingOrgs())) {
                return 1;
            }
            yer = task.subtaskIterator();
            if (yer != null) {
                yer.reset();
                while (yer.hasNext()) {
                    ti = (Task) yer.next();
                    if (!taskWithinOrgs(ti, orgs)) {
                        return 2;
                    }
                }
            }
        }
        return 0;
    }

    /**
     * This interface is implemented by classes where the PerformingOrgs list exists on an
     * aggregated object. This interface defines methods for accessing the list and testing
     * matching resources.
     */
    public interface Model {
        public PerformingOrgs getPerformingOrgs();

        public boolean includesResource(Resource rez);
    }

    /**
     * This class is used to sort organizations first, followed by labor resources, followed by costs. Otherwise, sort is
     * lexical.
     */
    public static class PerformingOrgsComparator implements Comparator {
        /**
         * Orders organizations by ascending level, then labor resources, then costs. Ties, and
         * pairs whose kinds give no rule, fall back to Util.compareStrings on toString. Example:
         * levels 1 and 3 give 1 - 3 = -2, so the level-1 organization sorts first.
         */
        @Override
        public int compare(Object po1, Object po2) {
            int res;
            if (po1 instanceof Organization) {
                if (po2 instanceof Organization) {
                    res = ((Organization) po1).getLevel() - ((Organization) po2).getLevel();
                    if (res != 0)
                        return res;
                } else {
                    return -1;
                }
            } else if (po1 instanceof LaborResource) {
                if (po2 instanceof Organization) {
                    return 1;
                } else if (po2 instanceof Cost) {
                    return -1;
                }
            } else if (po1 instanceof Cost && !(po2 instanceof Cost)) {
                return 1;
            }
            return Util.compareStrings(po1.toString(), po2.toString());
        }
    }

    /**
     * Returns a new comparator ordering organizations, then labor resources, then costs.
     */
    public static Comparator comparator() {
        return new PerformingOrgsComparator();
    }

    public void sort() {
        // Sorts this list in place with the organizations-resources-costs order.
        Collections.sort(this, comparator());
    }

    /**
     * Generate a PerformingOrgs list by appending all PerformingOrgs content of each task found within an iteration of
     * tasks.
     * 
     * @param tasks an iterator over Task objects. A PerformingOrgs list shared by several tasks is only evaluated
     *        once.
     * @return a PerformingOrgs list.
     */
    public static PerformingOrgs collectTaskOrgs(ExtIterator tasks) {
        PerformingOrgs out = new PerformingOrgs();
        HashSet doneTasks = new HashSet();
        PerformingOrgs orgs;
        Object task;
        tasks.reset();
        while (tasks.hasNext()) {
            task = tasks.next();
            orgs = ((Task) task).getEffectivePerformingOrgs();
            // The set holds the lists, not the tasks, so tasks that share one effective list add
            // it once; lookups use the lists' own equals and hashCode.
            if (!doneTasks.contains(orgs)) {
                doneTasks.add(orgs);
                out.addMissingFrom(orgs);
            }
        }
        return out;
    }

    /**
     * Generate a PerformingOrgs list by appending all PerformingOrgs content of each project found within an iteration
     * of projects.
     * 
     * @param projects an iterator over Project objects.
     * @return a PerformingOrgs list.
     */
    public static PerformingOrgs collectProjectOrgs(ExtIterator projects) {
        PerformingOrgs out = new PerformingOrgs();
        Object project;
        projects.reset();
        while (projects.hasNext()) {
            project = projects.next();
            // Merged with addMissingFrom, so an entry shared by several projects appears once.
            out.addMissingFrom(((Project) project).getPerformingOrgs());
        }
        return out;
    }

    /**
     * Add resources assigned to specified tasks to the list of PerformingOrgs in this list instance.
     * 
     * @param tasks an iterator over Task objects. This iterator is exhausted in the process of adding the resources.
     */
    public void addResourcesFromTasks(ExtIterator tasks) {
        Task task;
        Assignment assn;
        Resource rez;
        ExtIterator ivy;
        tasks.reset();
        while (tasks.hasNext()) {
            task = (Task) tasks.next();
            ivy = task.assignmentIterator();
            ivy.reset();
            while (ivy.hasNext()) {
                assn = (Assignment) ivy.next();
                rez = assn.getResource();
                // Uses containsResource rather than plain membership, so a resource already
                // covered by an organization entry (its own or an ancestor) or by an entry with
                // its id is not added. Example: list [orgX] and resource R in X leave the list
                // unchanged.
                if (rez != null && !containsResource(rez)) {
                    add(rez);
                }
            }
        }
    }
    
    /**
     * Server row type for persons; organization stays null until a caller, such as the selection
     * dialog, fills it from the tree node the person is placed under.
     */
    public static class OrgBasicPerson extends BasicPerson {
        public static final long serialVersionUID = -4673674767676676761L;
        public Organization organization = null;
    }

    /**
     * Server row type for costs; organization is filled the same way as for OrgBasicPerson.
     */
    public static class OrgBasicCost extends BasicCost {
        public static final long serialVersionUID = -1212121454487678781L;
        public Organization organization = null;
    }

    /**
     * Returns loadData unchanged when it is non-null, so a caller can pass back an earlier result
     * to avoid reloading. Otherwise it runs a remote select of OrgBasicPerson rows whose published
     * column equals '1'. Any Throwable gives an empty LinkedList instead, so the result is never
     * null, and an empty result is then kept as if loaded.
     */
    public static List loadBasicPersons(List loadData) {
        if (loadData == null) {
            OrgBasicPerson toLoad = new OrgBasicPerson();
            try {
                DBMetaData dbmd = Client.getSession().getDBMetaData();
                String where = "WHERE " + PersonTable.publishedRes.getFullName(dbmd) + " = '" + 1 + "'";
                ServletConnection con = PersistentObject.beginRemoteSelect(Client.getSessionData(), Client
                        .getDBReqHeader(), toLoad.getClass()
                        .getName(), where, false, null);
                
                try {
                    loadData = PersistentObject.getRemoteSelectList(con);
                } finally {
                    // Ends the remote select even when reading the list fails.
                    PersistentObject.endRemoteSelect(con);
                }
            } catch (Throwable t) {
                loadData = new LinkedList();
            }
        }
        return loadData;
    }
    /**
     * Same pattern as loadBasicPersons, selecting OrgBasicCost rows whose version column equals 0,
     * written unquoted.
     */
    public static List loadBasicCosts(List loadData) {
        if(loadData == null) {
            OrgBasicCost toLoad = new OrgBasicCost();
            try {
                DBMetaData dbmd = Client.getSession().getDBMetaData();
                String where = "WHERE " + CostTable.colVersion.getFullName(dbmd) + " = " + 0; 
                ServletConnection con = PersistentObject.beginRemoteSelect(
                        Client.getSessionData(), Client.getDBReqHeader(), toLoad.getClass().getName(), where, false, null);
                
                try {
                    loadData = PersistentObject.getRemoteSelectList(con);
                } finally {
                    PersistentObject.endRemoteSelect(con);
                }
            } catch(Throwable t) {
                loadData= new LinkedList();
            }
        }
        return loadData;
    }
}
