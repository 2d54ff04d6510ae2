/*
 * Runs an end-to-end round trip against a live session. It logs in, writes a table of field values
 * into organizations, job classifications, skills, resources, cost items, a project, its tasks and
 * their assignments, and saves them; it then replays the same table to read each value back and
 * assert it. Each processX method finds its target by id or Name, or creates it, and then either
 * sets or checks one field. Unsaved edits are held in the lastX fields, and save(mask) flushes
 * them by kind. Each processX except those for tasks and assignments first flushes every other
 * kind, so only one kind is being edited at a time, while tasks and assignments live inside the
 * open project.
 */
package com.selsaza.psnext.api;

import com.selsaza.psnext.util.CollectionExtIterator;
import com.selsaza.psnext.util.ExtIterator;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import junit.framework.TestCase;

public class ApiTest extends TestCase {

  /**
   * Bit flags, one per object kind, so save can take any combination; ALL sets every bit, and ALL
   * & ~RES clears only 0x0008, which flushes every kind except resources.
   */
  public static final int ORG = 0x0001, JCLASS = 0x0002, SKILL = 0x0004,
      RES = 0x0008, COST = 0x0010, PROJ = 0x0020,
      TASK = 0x0040, RESASGN = 0x0080, COSTASGN = 0x0100,
      ALL = 0xFFFF;

  public Session session;

  /**
   * Objects created or locked by the write pass and not yet saved; save sets each one it flushes
   * back to null. In the verify pass only lastProj and lastTask are updated.
   */
  public Organization lastOrg = null;
  public JobClassification lastJClass = null;
  public Skill lastSkill = null;
  public Resource lastRes = null;
  public CostItem lastCost = null;
  public Project lastProj = null;
  public Task lastTask = null;
  public ResAssignment lastResAsgn = null;
  public CostAssignment lastCostAsgn = null;

  /**
   * One row of the test table: kind is one of the bit flags, and id names the target (its id
   * field, or its Name for organizations, classifications and skills). field is the field to set
   * or check, and value is written in the first pass and expected in the second.
   */
  class Data {

    public int kind;
    public String id;

    // string field not value
    public String field;
    public Object value;

    public Data(int aKind, String anId, String aField, Object aValue) {
      kind = aKind;
      id = anId;
      field = aField;
      value = aValue;
    }
  }

  public void test() {

    String url, login;
    char pass[];

    url = "http://localhost:8089/psnext";
    login = "psnextadmin";
    pass = "<password>".toCharArray();

    session = null;

    try {
      session = new Session(url);

      // Enable information dialogue boxes, disable input dialogue boxes
      ((Session) session).setDisplayInfoDialogs(true);
      ((Session) session).setDisplayInputDialogs(false);

      // Log into PSNext
      ((Session) session).login(login, pass);

      // Set Distribute Actuals Mode
      ((Session) session).setDistributeActualsMode(2);

      // Dated effort entries, each a start/end range with an amount; the list is later written to
      // a resource assignment's Actual Effort through setDatedData rather than setValue.
      ArrayList effort = new ArrayList();
      DoubleDatedData entry;
      // 2 hrs
      entry = new DoubleDatedData(new Date(106, 8, 1, 7, 30), new Date(106, 8, 1, 9, 30));
      entry.setData(2.0);
      effort.add(entry);
      entry = new DoubleDatedData(new Date(106, 8, 3), new Date(106, 8, 6));
      entry.setData(5.0);
      effort.add(entry);
      entry = new DoubleDatedData(new Date(106, 8, 7), new Date(106, 8, 9));
      entry.setData(4.0);
      effort.add(entry);
      entry = new DoubleDatedData(new Date(106, 8, 11), new Date(106, 8, 16));
      entry.setData(7.0);
      effort.add(entry);

      // Names of the root organization and job classification
      String org = ((Organization) ((Session) session).getSystemData(4))
          .getStringField("Name");
      String jobClass = ((JobClassification) ((Session) session)
          .getSystemData(5)).getStringField("Name");
      ((Skill) ((Session) session).getSystemData(6))
          .getStringField("Name");
      // Performing Organizations takes a list of organization names; here it holds only the root
      // organization's name.
      ArrayList orgList = new ArrayList();
      orgList.add(org);

      // Row order matters. Consecutive rows with the same kind and id edit one object, which is
      // then saved once. A TASK row attaches to the most recent PROJ row, and RESASGN/COSTASGN
      // rows attach to the most recent TASK row. Organization and classification values are dotted
      // paths from the root name, e.g. root name + ".Org 1".
      Data[] tests = {
          new Data(ORG, "Org 1", "Description", "Organization 1"),
          new Data(ORG, "Org 1", "Organization Code", "Q"),
          new Data(ORG, "Org 2", "Description", "Organization 2"),
          new Data(ORG, "Org 3", "Description", "Organization 3"),
          new Data(JCLASS, "Class 1", "Description", "Classification 1"),
          new Data(JCLASS, "Class 2", "Description", "Classification 2"),
          new Data(JCLASS, "Class 3", "Description", "Classification 3"),
          new Data(SKILL, "Skill 1", "Description", "Skill 1"),
          new Data(SKILL, "Skill 2", "Description", "Skill 2"),
          new Data(SKILL, "Skill 3", "Description", "Skill 3"),
          new Data(RES, "resid001", "Last Name", "Resource 1"),
          new Data(RES, "resid001", "Organization", org + "." + "Org 1"),
          new Data(RES, "resid001", "Job Classification", jobClass + "." + "Class 1"),
          new Data(RES, "resid002", "Last Name", "Resource 2"),
          new Data(RES, "resid002", "Organization", org + "." + "Org 2"),
          new Data(RES, "resid002", "Job Classification", jobClass + "." + "Class 2"),
          new Data(RES, "resid003", "Last Name", "Resource 3"),
          new Data(RES, "resid003", "Organization", org + "." + "Org 3"),
          new Data(RES, "resid003", "Job Classification", jobClass + "." + "Class 3"),
          new Data(RES, "resid004", "Last Name", "Resource 4"),
          new Data(RES, "resid005", "Last Name", "Resource 5"),
          new Data(COST, "costid001", "Name", "Cost Item 1"),
          new Data(COST, "costid001", "Organization", org + "." + "Org 1"),
          new Data(COST, "costid002", "Name", "Cost Item 2"),
          new Data(COST, "costid003", "Name", "Cost Item 3"),
          new Data(COST, "costid004", "Name", "Cost Item 4"),
          new Data(COST, "costid005", "Name", "Cost Item 5"),
          new Data(PROJ, "projectid001", "Name", "Project 1"),
          new Data(PROJ, "projectid001", "Performing Organizations", orgList),
          new Data(TASK, "taskid001", "Name", "Task 1"),
          new Data(RESASGN, "resid001", "Rate", new Double(2.0)),
          new Data(RESASGN, "resid002", "Rate", new Double(1.0)),
          new Data(COSTASGN, "costid001", "Rate", new Double(0.5)),
          new Data(TASK, "taskid002", "Name", "Task 2"),
          new Data(RESASGN, "resid005", "Rate", new Double(2.0)),
          new Data(RESASGN, "resid002", "Rate", new Double(1.0)),
          new Data(COSTASGN, "costid002", "Rate", new Double(0.5)),
          new Data(TASK, "taskid003", "Name", "Task 3"),
          new Data(RESASGN, "resid002", "Rate", new Double(2.0)),
          new Data(RESASGN, "resid003", "Rate", new Double(1.0)),
          new Data(COSTASGN, "costid003", "Rate", new Double(0.5)),
          new Data(TASK, "taskid004", "Name", "Task 4"),
          new Data(RESASGN, "resid004", "Rate", new Double(2.0)),
          new Data(RESASGN, "resid005", "Rate", new Double(1.0)),
          new Data(TASK, "taskid005", "Name", "Task 5"),
          new Data(RESASGN, "resid005", "Rate", new Double(2.0)),
          new Data(RESASGN, "resid003", "Rate", new Double(1.0)),
          new Data(TASK, "taskid006", "Name", "Task 6"),
          new Data(RESASGN, "resid002", "Rate", new Double(1.0)),
          new Data(RESASGN, "resid002", "Actual Effort", effort),
          new Data(TASK, "taskid007", "Name", "Task 7"), 
      };

      // Write pass: each row finds or creates its object and sets the field, and the returned
      // object becomes the current unsaved one of its kind.
      for (int i = 0; i < tests.length; ++i) {
        Data test = tests[i];
        switch (test.kind) {
        case ORG:
          lastOrg = processOrganization(test, false);
          break;
        case JCLASS:
          lastJClass = processJobClassification(test, false);
          break;
        case SKILL:
          lastSkill = processSkill(test, false);
          break;
        case RES:
          lastRes = processResource(test, false);
          break;
        case COST:
          lastCost = processCost(test, false);
          break;
        case PROJ:
          lastProj = processProject(test, false);
          break;
        case TASK:
          lastTask = processTask(lastProj, test, false);
          // A new task starts with no current assignment, so an id reused under another task is
          // looked up in the new task. For example, Task 3's resid002 row would otherwise match
          // Task 2's resid002 assignment through lastResAsgn and edit that one instead.
          lastResAsgn = null;
          lastCostAsgn = null;
          break;
        case RESASGN:
          lastResAsgn = processResAsgn(lastTask, test, false);
          break;
        case COSTASGN:
          lastCostAsgn = processCostAsgn(lastTask, test, false);
          break;
        }
      }
      // With this table only the project is still pending here, since each earlier kind was
      // flushed when the next kind began; it is saved and closed.
      save(ALL);

      // Verify pass: save(ALL) cleared the caches, and only projects and tasks keep their return
      // values. Every other lookup therefore searches again, and each field is asserted equal to
      // its row value. The last write row is a TASK, which leaves lastResAsgn and lastCostAsgn
      // null, so assignment lookups also always search.
      for (int i = 0; i < tests.length; ++i) {
        Data test = tests[i];
        switch (test.kind) {
        case ORG:
          processOrganization(test, true);
          break;
        case JCLASS:
          processJobClassification(test, true);
          break;
        case SKILL:
          processSkill(test, true);
          break;
        case RES:
          processResource(test, true);
          break;
        case COST:
          processCost(test, true);
          break;
        case PROJ: {
          Project p = processProject(test, true);
          // Verifying a project opens it and leaves it open, so the previous project is closed
          // only when a different project row arrives; the last one is closed after the loop.
          if (lastProj != null && p != lastProj) {
            lastProj.close();
          }
          lastProj = p;
          break;
        }
        case TASK: {
          lastTask = processTask(lastProj, test, true);
          break;
        }
        case RESASGN: {
          processResAsgn(lastTask, test, true);
          break;
        }
        case COSTASGN: {
          processCostAsgn(lastTask, test, true);
          break;
        }
        }
      }

      if (lastProj != null) {
        lastProj.close();
      }

    } catch (Exception e) {
      // Any exception prints its stack trace and then fails the test.
      e.printStackTrace();
      assertTrue("Exception occurred", false);
    }
  }

  /**
   * Checks each kind in a fixed order and saves the pending object when its bit is in mask and it
   * is non-null; the project is also closed after saving. Nulling each field makes the next
   * processX call for that kind search or create afresh rather than reuse a saved object.
   */
  private void save(int mask) throws PSException {

    if (((mask & ORG) != 0) && (lastOrg != null)) {
      lastOrg.save(true);
      lastOrg = null;
    }
    if (((mask & JCLASS) != 0) && (lastJClass != null)) {
      lastJClass.save(true);
      lastJClass = null;
    }
    if (((mask & SKILL) != 0) && (lastSkill != null)) {
      lastSkill.save(true);
      lastSkill = null;
    }
    if (((mask & RES) != 0) && (lastRes != null)) {
      lastRes.save(true);
      lastRes = null;
    }
    if (((mask & COST) != 0) && (lastCost != null)) {
      lastCost.save(true);
      lastCost = null;
    }
    if (((mask & PROJ) != 0) && (lastProj != null)) {
      lastProj.save();
      lastProj.close();
      lastProj = null;
    }
  }

  /**
   * Finds the resource whose id field equals the row id, reusing lastRes when it matches and
   * otherwise scanning the working resource list. In verify mode it asserts the field value.
   * Otherwise it creates the resource when none matches, or saves the previous resource and locks
   * this one when it differs from lastRes, and then sets the field.
   */
  private Resource processResource(Data test, boolean verify) throws PSException {

    // Flushes every other kind first; for example, the last skill is saved when the first resource
    // row arrives.
    save(ALL & (~RES));

    Resource r = null;
    if ((lastRes == null) || (!test.id.equals(lastRes.getStringField("id")))) {
      ExtIterator it = new CollectionExtIterator(session.getWorkingResourceList());
      for (it.reset(); it.hasNext();) {
        r = (Resource) it.next();
        if (test.id.equals(r.getStringField("id"))) {
          break;
        } else {
          // Reset on each mismatch, so r ends null when no resource matches.
          r = null;
        }
      }
    } else {
      r = lastRes;
    }

    if (verify) {

      assertNotNull(r);
      assertEquals(r.getValue(test.field), test.value);

    } else {

      if (r == null) {
        save(RES);
        r = new Resource("Entire Organization");
        r.setStringField("id", test.id);
      } else {
        // A resource equal to lastRes is already being edited. The three resid001 rows therefore
        // create it once and set three fields before a single save, which happens when the
        // resid002 row arrives.
        if (r != lastRes) {
          save(RES);
          r.lock();
        }
      }

      r.setValue(test.field, test.value);
    }

    return r;
  }

  /**
   * The same find-or-create flow as processResource, over the working cost item list; a new item's
   * id is set with setValue.
   */
  private CostItem processCost(Data test, boolean verify) throws PSException {

    save(ALL & (~COST));

    CostItem c = null;
    if ((lastCost == null) || (!test.id.equals(lastCost.getStringField("id")))) {
      ExtIterator it = new CollectionExtIterator(session.getWorkingCostItemList());
      for (it.reset(); it.hasNext();) {
        c = (CostItem) it.next();
        if (test.id.equals(c.getStringField("id"))) {
          break;
        } else {
          c = null;
        }
      }
    } else {
      c = lastCost;
    }

    if (verify) {

      assertNotNull(c);
      assertEquals(c.getValue(test.field), test.value);

    } else {

      if (c == null) {
        save(COST);
        c = new CostItem("Entire Organization");
        c.setValue("id", test.id);
      } else {
        if (c != lastCost) {
          save(COST);
          c.lock();
        }
      }

      c.setValue(test.field, test.value);
    }

    return c;
  }

  /**
   * Depth-first pre-order search of the organization tree by Name. It returns the first match, so
   * a duplicate Name later in the walk is never reached, and returns null when nothing matches. A
   * null child list is treated as a leaf.
   */
  private Organization find(Organization o, String name) throws PSException {
    if (name.equals(o.getStringField("Name"))) {
      return o;
    } else {
      List l = (List) o.getChildren();
      if (l != null) {
        for (Iterator it = l.iterator(); it.hasNext();) {
          Organization i = (Organization) it.next();
          Organization r = find(i, name);
          if (r != null) {
            return r;
          }
        }
      }
    }
    return null;
  }

  /**
   * Organizations are matched by Name anywhere under the root from getSystemData(4). A missing one
   * is added as a direct child of that root, which fits the root name + ".Org n" paths used by the
   * resource and cost rows.
   */
  private Organization processOrganization(Data test, boolean verify) throws PSException {

    save(ALL & (~ORG));

    Organization o = null;
    Organization system = (Organization) session.getSystemData(4);
    if ((lastOrg == null) || (!test.id.equals(lastOrg.getStringField("Name")))) {
      o = find(system, test.id);
    } else {
      o = lastOrg;
    }

    if (verify) {

      assertNotNull(o);
      assertEquals(o.getValue(test.field), test.value);

    } else {

      if (o == null) {
        save(ORG);
        o = system.addChild();
        o.setValue("Name", test.id);
      } else {
        if (o != lastOrg) {
          save(ORG);
          o.lock();
        }
      }

      o.setValue(test.field, test.value);
    }

    return o;
  }

  /**
   * The same search as the organization overload, over job classifications.
   */
  private JobClassification find(JobClassification jc, String name) throws PSException {
    if (name.equals(jc.getStringField("Name"))) {
      return jc;
    } else {
      List l = (List) jc.getChildren();
      if (l != null) {
        for (Iterator it = l.iterator(); it.hasNext();) {
          JobClassification i = (JobClassification) it.next();
          JobClassification r = find(i, name);
          if (r != null) {
            return r;
          }
        }
      }
    }
    return null;
  }

  /**
   * The same flow as processOrganization, over the job classification tree from getSystemData(5).
   */
  private JobClassification processJobClassification(Data test, boolean verify) throws PSException {

    save(ALL & (~JCLASS));

    JobClassification jc = null;
    JobClassification system = (JobClassification) session.getSystemData(5);
    if ((lastJClass == null) || (!test.id.equals(lastJClass.getStringField("Name")))) {
      jc = find(system, test.id);
    } else {
      jc = lastJClass;
    }

    if (verify) {

      assertNotNull(jc);
      assertEquals(jc.getValue(test.field), test.value);

    } else {

      if (jc == null) {
        save(JCLASS);
        jc = system.addChild();
        jc.setValue("Name", test.id);
      } else {
        if (jc != lastJClass) {
          save(JCLASS);
          jc.lock();
        }
      }

      jc.setValue(test.field, test.value);
    }

    return jc;
  }

  /**
   * The same search as the organization overload, over skills.
   */
  private Skill find(Skill s, String name) throws PSException {
    if (name.equals(s.getStringField("Name"))) {
      return s;
    } else {
      List l = (List) s.getChildren();
      if (l != null) {
        for (Iterator it = l.iterator(); it.hasNext();) {
          Skill i = (Skill) it.next();
          Skill r = find(i, name);
          if (r != null) {
            return r;
          }
        }
      }
    }
    return null;
  }

  /**
   * The same flow as processOrganization, over the skill tree from getSystemData(6).
   */
  private Skill processSkill(Data test, boolean verify) throws PSException {

    save(ALL & (~SKILL));

    Skill s = null;
    Skill system = (Skill) session.getSystemData(6);
    if ((lastSkill == null) || (!test.id.equals(lastSkill.getStringField("Name")))) {
      s = find(system, test.id);
    } else {
      s = lastSkill;
    }

    if (verify) {

      assertNotNull(s);
      assertEquals(s.getValue(test.field), test.value);

    } else {

      if (s == null) {
        save(SKILL);
        s = system.addChild();
        s.setValue("Name", test.id);
      } else {
        if (s != lastSkill) {
          save(SKILL);
          s.lock();
        }
      }

      s.setValue(test.field, test.value);
    }

    return s;
  }

  /**
   * Projects are matched by id in the list from getProjectList(1, 2). A new project is created and
   * saveAs'd before its fields are set. An existing project that differs from lastProj is opened
   * only after the previous one is saved and closed. In verify mode the project is opened before
   * its value is read, and the caller closes it.
   */
  private Project processProject(Data test, boolean verify) throws PSException {

    save(ALL & (~PROJ));

    Project p = null;
    if ((lastProj == null) || (!test.id.equals(lastProj.getStringField("id")))) {
      List l = session.getProjectList(1, 2);
      ExtIterator it = new CollectionExtIterator(l);
      for (it.reset(); it.hasNext();) {
        p = (Project) it.next();
        if (test.id.equals(p.getStringField("id"))) {
          break;
        } else {
          p = null;
        }
      }
    } else {
      p = lastProj;
    }

    if (verify) {

      assertNotNull(p);

      p.open(false);
      assertEquals(p.getValue(test.field), test.value);

    } else {

      if (p == null) {
        save(PROJ);
        p = new Project("", test.id, 1);
        p.saveAs("zzz", 1);
      } else {
        if (p != lastProj) {
          save(PROJ);
          p.open(false);
        }
      }

      p.setValue(test.field, test.value);
    }

    return p;
  }

  /**
   * Tasks are matched by id in the project's task outline list, and a new task is appended to that
   * list. Nothing is saved here; only the project is saved, in save.
   */
  private Task processTask(Project p, Data test, boolean verify) throws PSException {

    Task t = null;
    List l = null;
    if ((lastTask == null) || (!test.id.equals(lastTask.getStringField("id")))) {
      l = p.getTaskOutlineList();
      ExtIterator it = new CollectionExtIterator(l);
      for (it.reset(); it.hasNext();) {
        t = (Task) it.next();
        if (test.id.equals(t.getStringField("id"))) {
          break;
        } else {
          t = null;
        }
      }
    } else {
      t = lastTask;
    }

    if (verify) {

      assertNotNull(t);
      assertEquals(t.getValue(test.field), test.value);

    } else {

      // l is non-null here, because t can only be null after the search branch, which assigned l.
      if (t == null) {
        t = new Task("", test.id, p);
        l.add(t);
      }

      t.setValue(test.field, test.value);
    }

    return t;
  }

  /**
   * Assignments are keyed by the resource id written into their id field. List values are treated
   * as dated data: they are written with setDatedData and skipped during verification, so only
   * scalar fields such as Rate are asserted.
   */
  private ResAssignment processResAsgn(Task t, Data test, boolean verify) throws PSException {

    ResAssignment r = null;
    List l = null;
    if ((lastResAsgn == null) || (!test.id.equals(lastResAsgn.getStringField("id")))) {
      l = t.getResAssignmentList();
      ExtIterator it = new CollectionExtIterator(l);
      for (it.reset(); it.hasNext();) {
        r = (ResAssignment) it.next();
        if (test.id.equals(r.getStringField("id"))) {
          break;
        } else {
          r = null;
        }
      }
    } else {
      // Consecutive rows for one assignment reuse it. Task 6's resid002 Rate row creates the
      // assignment, and the next Actual Effort row matches lastResAsgn, so its effort goes into
      // that same assignment.
      r = lastResAsgn;
    }

    if (verify) {

      assertNotNull(r);
      if (!(test.value instanceof List)) {
        assertEquals(r.getValue(test.field), test.value);
      }

    } else {

      if (r == null) {
        r = new ResAssignment(t);
        r.setValue("id", test.id);
        l.add(r);
      }

      if (test.value instanceof List) {
        r.setDatedData(test.field, (List) test.value);
      } else {
        r.setValue(test.field, test.value);
      }
    }

    return r;
  }

  /**
   * Same as processResAsgn for cost assignments keyed by cost item id, without the dated-data
   * branch.
   */
  private CostAssignment processCostAsgn(Task t, Data test, boolean verify) throws PSException {

    CostAssignment c = null;
    List l = null;
    if ((lastCostAsgn == null) || (!test.id.equals(lastCostAsgn.getStringField("id")))) {
      l = t.getCostAssignmentList();
      ExtIterator it = new CollectionExtIterator(l);
      for (it.reset(); it.hasNext();) {
        c = (CostAssignment) it.next();
        if (test.id.equals(c.getStringField("id"))) {
          break;
        } else {
          c = null;
        }
      }
    } else {
      c = lastCostAsgn;
    }

    if (verify) {

      assertNotNull(c);
      assertEquals(c.getValue(test.field), test.value);

    } else {

      // As in processTask, l was assigned by the search branch whenever c can be null here.
      if (c == null) {
        c = new CostAssignment(t);
        c.setValue("id", test.id);
        l.add(c);
      }

      c.setValue(test.field, test.value);

    }

    return c;
  }

}
