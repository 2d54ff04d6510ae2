/*
 * Moves rows from four older link tables into UsedInTask objects, grouping the rows by project ID
 * and version, and then inserts those groups. All four subclasses share one column layout, defined
 * by the nested TableDef, and the same field mapping. They differ only in table name and in which
 * UsedInTask kind createTask returns. migrate uses this object as a buffer for one row at a time:
 * it reads sorted rows, opens a new group whenever the project pair changes, and inserts every
 * group only after the result set is closed.
 */
package com.selsaza.psnext.projectplanner;

import com.selsaza.psnext.dbinterface.ColDef;
import com.selsaza.psnext.dbinterface.DBInterfaceException;
import com.selsaza.psnext.dbinterface.Database;
import com.selsaza.psnext.dbinterface.PersistentObject;
import com.selsaza.psnext.dbinterface.ProcessColControl;
import com.selsaza.psnext.framework.SessionData;

import java.sql.ResultSet;
import java.sql.Types;
import java.util.Iterator;
import java.util.LinkedList;

/**
 * This class corresponds to one of the tables: ResInTask, CostInTask, JobClassInTask, SkillInTask.
 */
public abstract class OldUsedInTask extends PersistentObject
{
    /**
     * Migrates the four tables one after another. A failure in one table is passed on to the
     * caller and stops the tables after it.
     */
    public static void migrateAll(Database db, SessionData data)
    {
        (new OldResInTask()).migrate(db, data);
        (new OldCostInTask()).migrate(db, data);
        (new OldJobClassInTask()).migrate(db, data);
        (new OldSkillInTask()).migrate(db, data);
    }

    /**
     * Returns the subclass's shared static table definition; migrate takes the project ID and
     * version column names from it to build the sort clause.
     */
    abstract public TableDef getTableDef();

    /**
     * Copies every row of this object's table into UsedInTask objects, one per project ID and
     * version pair. Any Throwable, including one from the select or from an insert, is passed on
     * to the caller as an unchecked exception. Entries already inserted before a failure stay
     * inserted.
     */
    public void migrate(Database db, SessionData data)
    {
        // Holds every group built while reading; inserts start only once the result set is closed,
        // so reading and writing never overlap.
        LinkedList lst = new LinkedList();
        try
        {
            // The group that rows are currently added to; it stays null until the first row is
            // read.
            UsedInTask usedInTask = null;

            // Sorting by project ID and then version puts all rows of one pair next to each other,
            // and the grouping test below depends on that; unsorted rows of one pair would be
            // split into several groups.
            StringBuffer orderBy =
                new StringBuffer("ORDER BY ");
            orderBy.append(getTableDef().projectIdColumn.getFullName(db.getMetaData()));
            orderBy.append(", ");
            orderBy.append(getTableDef().projectVersionColumn.getFullName(db.getMetaData()));
            ResultSet rs = null;
            try
            {
                rs = select(db, orderBy.toString(), null);
                while (rs.next())
                {
                    // Overwrites this object's public fields with the current row, so each value
                    // has to be copied into the group before the next call to next.
                    this.loadFromResultSet(rs, db.getMetaData(), null);
                    // Starts a new group at the first row or when the pair changes; for rows
                    // (10,1), (10,1), (10,2) the first row opens a group, the second joins it, and
                    // the third opens a second group.
                    if(usedInTask == null 
                       || usedInTask.projectId != projectId
                       || usedInTask.projectVersion != projectVersion)
                    {
                        usedInTask = createTask();
                        usedInTask.projectId = projectId;
                        usedInTask.projectVersion = projectVersion;
                        lst.add(usedInTask);
                    }

                    usedInTask.addObject(objectId, workPackageId, taskId);

                }
            }
            finally
            {
                // Errors from close are ignored, including the case where select threw and rs is
                // still null, so they cannot hide an exception from the read loop.
                try { close(rs); } catch (Throwable t) {}
            }

            // okay, now actually insert the tasks
            Iterator it = lst.iterator();
            while(it.hasNext())
            {
                usedInTask = (UsedInTask)it.next();
                // Each group passes its own project ID and version, which were copied from the
                // first row of that pair.
                usedInTask.insertEntries(usedInTask.projectId, usedInTask.projectVersion, db, data);
            }
            lst.clear();
        }
        catch (Error e) { throw e; }
        catch (RuntimeException e) { throw e; }
        catch (Throwable t) { throw new RuntimeException(t); }
    }

    /**
     * Returns a new, empty UsedInTask of the kind that matches this table; migrate sets its
     * project pair and fills it.
     */
    abstract public UsedInTask createTask();

    /**
     * These fields hold only the most recently loaded row; processColumns reads and writes them.
     */
    public long objectId;
    public long workPackageId;
    public long projectId;
    public int projectVersion;
    public long taskId;

    /* Constructor */

    public OldUsedInTask()
    {
        super();
        // Sets all five fields to zero so that a new instance never holds values left from an
        // earlier row.
        setValues(0, 0, 0, 0, 0L);
    }

    /* Methods */

    @Override
    abstract public void processColumns(ProcessColControl control) throws DBInterfaceException;

    /**
     * The parameter order (object, project, version, work package, task) differs from the order of
     * the field declarations, so callers must go by the parameter names.
     */
    public void setValues(long objectId, long projectId, int projectVersion, long workPackageId, long taskId)
    {
        this.objectId = objectId;
        this.projectId = projectId;
        this.projectVersion = projectVersion;
        this.workPackageId = workPackageId;
        this.taskId = taskId;
    }

    /* Inner classes */

    public static class OldCostInTask extends OldUsedInTask
    {
        /**
         * A single definition shared by all instances of this subclass; it carries the table name
         * and the column definitions used by processColumns.
         */
        public static final OldUsedInTask.TableDef tableDef = new TableDef();

        @Override
        public UsedInTask createTask()
        {
            return new CostInTask();
        }

        /* getter/setter */

        @Override
        public OldUsedInTask.TableDef getTableDef()
        {
            return tableDef;
        }

        /* Inner classes */

        public static class TableDef extends OldUsedInTask.TableDef
        {
            public TableDef()
            {
                // tableName is static, which lets it be called before the superclass constructor
                // has run.
                super(tableName());
            }

            public static String tableName()
            {
                return "CostInTask";
            }
        }

        /* methods */

        @Override
        public void processColumns(ProcessColControl control) throws DBInterfaceException
        {
            // Each call passes the current field value and stores the result back into the same
            // field; this lets one method serve both loading and saving, depending on the control.
            // The mapping matches the other three subclasses.
            objectId = processColumn(control, tableDef.objectIdColumn, objectId, true);
            projectId = processColumn(control, tableDef.projectIdColumn, projectId, true);
            projectVersion = processColumn(control, tableDef.projectVersionColumn, projectVersion, true);
            workPackageId = processColumn(control, tableDef.workPackageIdColumn, workPackageId, true);
            taskId = processColumn(control, tableDef.taskIdColumn, taskId, true);
        }
    }

    /**
     * Same layout and mapping as the other kinds; rows become ResInTask groups.
     */
    public static class OldResInTask extends OldUsedInTask
    {
        public static final OldUsedInTask.TableDef tableDef = new TableDef();

        @Override
        public UsedInTask createTask()
        {
            return new ResInTask();
        }

        /* getter/setter */

        @Override
        public OldUsedInTask.TableDef getTableDef()
        {
            return tableDef;
        }

        /* Inner classes */

        public static class TableDef extends OldUsedInTask.TableDef
        {
            public TableDef()
            {
                // Passes this subclass's fixed table name to the shared column setup.
                super(tableName());
            }

            public static String tableName()
            {
                return "ResInTask";
            }
        }

        /* methods */

        @Override
        public void processColumns(ProcessColControl control) throws DBInterfaceException
        {
            // The mapping matches CostInTask, except that the columns come from this subclass's
            // table definition.
            objectId = processColumn(control, tableDef.objectIdColumn, objectId, true);
            projectId = processColumn(control, tableDef.projectIdColumn, projectId, true);
            projectVersion = processColumn(control, tableDef.projectVersionColumn, projectVersion, true);
            workPackageId = processColumn(control, tableDef.workPackageIdColumn, workPackageId, true);
            taskId = processColumn(control, tableDef.taskIdColumn, taskId, true);
        }
    }

    /**
     * Same layout and mapping as the other kinds; rows become JobClassInTask groups.
     */
    public static class OldJobClassInTask extends OldUsedInTask
    {
        public static final OldUsedInTask.TableDef tableDef = new TableDef();

        @Override
        public UsedInTask createTask()
        {
            return new JobClassInTask();
        }

        /* getter/setter */

        @Override
        public OldUsedInTask.TableDef getTableDef()
        {
            return tableDef;
        }

        /* Inner classes */

        public static class TableDef extends OldUsedInTask.TableDef
        {
            public TableDef()
            {
                super(tableName());
            }

            public static String tableName()
            {
                return "JobClassInTask";
            }
        }

        /* methods */

        @Override
        public void processColumns(ProcessColControl control) throws DBInterfaceException
        {
            // The mapping matches the other subclasses, but it reads this subclass's static
            // tableDef.
            objectId = processColumn(control, tableDef.objectIdColumn, objectId, true);
            projectId = processColumn(control, tableDef.projectIdColumn, projectId, true);
            projectVersion = processColumn(control, tableDef.projectVersionColumn, projectVersion, true);
            workPackageId = processColumn(control, tableDef.workPackageIdColumn, workPackageId, true);
            taskId = processColumn(control, tableDef.taskIdColumn, taskId, true);
        }
    }

    /**
     * Same layout and mapping as the other kinds; rows become SkillInTask groups.
     */
    public static class OldSkillInTask extends OldUsedInTask
    {
        public static final OldUsedInTask.TableDef tableDef = new TableDef();

        @Override
        public UsedInTask createTask()
        {
            return new SkillInTask();
        }

        /* getter/setter */

        @Override
        public OldUsedInTask.TableDef getTableDef()
        {
            return tableDef;
        }

        /* Inner classes */

        public static class TableDef extends OldUsedInTask.TableDef
        {
            public TableDef()
            {
                super(tableName());
            }

            public static String tableName()
            {
                return "SkillInTask";
            }
        }

        /* methods */

        @Override
        public void processColumns(ProcessColControl control) throws DBInterfaceException
        {
            // The mapping matches the other subclasses; only the table definition behind the
            // columns differs.
            objectId = processColumn(control, tableDef.objectIdColumn, objectId, true);
            projectId = processColumn(control, tableDef.projectIdColumn, projectId, true);
            projectVersion = processColumn(control, tableDef.projectVersionColumn, projectVersion, true);
            workPackageId = processColumn(control, tableDef.workPackageIdColumn, workPackageId, true);
            taskId = processColumn(control, tableDef.taskIdColumn, taskId, true);
        }
    }

    /**
     * Column layout shared by all four link tables. The key is made of object ID, project ID,
     * project version and task ID; the work package ID is a plain column.
     */
    public static class TableDef extends com.selsaza.psnext.dbinterface.TableDef
    {
        /* columns */

        public ColDef objectIdColumn;
        public ColDef projectIdColumn;
        public ColDef projectVersionColumn;
        public ColDef workPackageIdColumn;
        public ColDef taskIdColumn;

        /* Constructor */

        public TableDef(String tableName)
        {
            super(tableName);
            // The ID columns are declared as DECIMAL with length 19, which fits the long fields
            // they are loaded into.
            objectIdColumn = addKeyColumn("ObjectID", Types.DECIMAL, 19);
            projectIdColumn = addKeyColumn("ProjectID", Types.DECIMAL, 19);
            // The version is an INTEGER, matching the int field, so no length is given.
            projectVersionColumn = addKeyColumn("ProjectVersion", Types.INTEGER, 0);
            taskIdColumn = addKeyColumn("TaskID", Types.DECIMAL, 19);
            // The work package is declared with addColumnWithLength rather than as a key column,
            // so it is not part of the row's key.
            workPackageIdColumn = addColumnWithLength("WorkPackageID", Types.DECIMAL, 19, 0);
        }
    }
}
