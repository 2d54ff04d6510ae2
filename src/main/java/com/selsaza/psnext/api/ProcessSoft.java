package com.selsaza.psnext.api;

import com.selsaza.psnext.dbinterface.DBCI;
import com.selsaza.psnext.fieldengine.Field;
import com.selsaza.psnext.fieldengine.FieldStringData;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.projectplanner.Assignment;
import com.selsaza.psnext.projectplanner.LaborAssignment;
import com.selsaza.psnext.resourcemgr.LaborResource;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.LinkedNodeList;
import com.selsaza.psnext.util.Util;
import com.selsaza.psnext.util.Verify;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class ProcessSoft
{
    /**
     *  Defines the common interface for assignment table records and
     *  original assignment data used in this updater.
     */
    public interface AsgnData
    {
        public abstract Object getResKey();
        public abstract Object getTaskKey();
        public abstract Object getProjectKey();

        public abstract boolean isEquivalent(
            LaborAssignment labor,
            AsgnData data);
    }
    public abstract class AsgnLikeList extends LinkedNodeList
    {
        /**
         *  @return Returns an AsgnLikeList with the same type as this;
         *          used in creating the result of getEquivalents().
         */
        public abstract AsgnLikeList createList ();

        /**
         *  Returns true if the given labor task assignment matches the attributes
         *  of the given list element.
         */
        public abstract boolean equivalent (LaborAssignment laborAsgn, Object data);

        /**
         *  Returns a subset of this list containing all of the elements
         *  that match the attributes of the given LaborAssignment.
         */
        public AsgnLikeList getEquivalents (LaborAssignment laborAsg)
        {
            AsgnLikeList subset = createList();

            ExtIterator it = extIterator();

            for (it.reset(); it.hasNext();) {
                Object data = it.next();

                if (equivalent(laborAsg, data))
                    subset.add(data);
            }

            return subset;
        }
    }
    /**
     *  Extends LinkedNodeList to store List of LaborAssignments.
     */
    public class AssignmentList extends AsgnLikeList
    {
        public AsgnLikeList createList ()
        {
            return new AssignmentList();
        }

        public boolean equivalent (LaborAssignment lasg, Object data)
        {
            LaborAssignment laborAsg2 = (LaborAssignment) data;

            return
                lasg == laborAsg2 ||
                (
                    ProcessSoft.close(lasg.getActualEffort(), ((LaborAssignment)data).getActualEffort()) &&
                    ProcessSoft.close(lasg.getRemainingWork(), ((LaborAssignment)data).getRemainingWork()) &&
                    ProcessSoft.close(lasg.getTotalWork(), ((LaborAssignment)data).getTotalWork()) &&
                    lasg.getStart() == ((LaborAssignment)data).getStart() &&
                    lasg.getFinish() == ((LaborAssignment)data).getFinish());
        }

        /**
         *  Resolve from the given list of AsgnData objects.
         */
        public int resolve (AsgnLikeList soft) throws Exception
        {
            int resolved = 0;

            ExtIterator it = extIterator();

            // Each matched assignment takes the first element of soft, and the loop stops once soft
            // is empty. So the number resolved is never more than the smaller of the two list
            // sizes.
            for (it.reset(); it.hasNext() && !soft.isEmpty();) {
                LaborAssignment lasg = (LaborAssignment) it.next();
                // Surplus assignments are left untouched when soft runs out first.
                AsgnData data = (AsgnData) soft.removeFirst();

                LaborResource resource = findResource(data.getResKey());

                // When the resource key is missing from resMap, this assignment is reported and
                // skipped. It is not counted, and the loop goes on with the next assignment.
                if (resource == null) {
                    reportUnresolvable(lasg.getTask(), "Cannot find resource");
                    continue;
                }

                // A task may hold a given resource only once. If the resource is already on this
                // task, the assignment is reported and left without a resource.
                if( lasg.getTask().findAssignment( (com.selsaza.psnext.framework.Resource) resource, (Assignment) null) != null )
                {
                  reportUnresolvable(lasg.getTask(), "Resource already assigned");
                  continue;
                }

                // The UDF is written before the resource is set, so the resource name gets
                // recorded on the assignment that is being resolved.
                Sandbox sb = Util.getSandbox();

                /*
                 *  Set UDF.
                 */
                udf.storeData(sb, lasg, new FieldStringData(sb, resource.getName()), null, null);

                /*
                 *  Set resource.
                 */
                lasg.setResource(resource);

                resolved++;
            }

            return resolved;
        }
    }
    /**
     *  Extends LinkedNodeList to store List of AsgnData objects.
     */
    public class AsgnDataList extends AsgnLikeList
    {
        public AsgnLikeList createList ()
        {
            return new AsgnDataList();
        }

        public boolean equivalent (LaborAssignment lasg, Object asgnData)
        {
            AsgnData data = (AsgnData) asgnData;

            // The element is passed in as both the receiver and the argument, so isEquivalent
            // compares the assignment with this element's own data.
            return data.isEquivalent( lasg, data );
        }
    }
    /**
     *  Refers to ASSNINFO table columns.
     */
    public static class AssnInfo implements AsgnData
    {
        public String projStrId;
        public String taskStrId;
        public String resStrId;
        public double actUnits;

        public AssnInfo (ResultSet rs) throws SQLException
        {
            projStrId = rs.getString(1);
            taskStrId = rs.getString(2);
            resStrId  = rs.getString(3);
            actUnits  = rs.getDouble(4);
            // The fourth column is multiplied by 3.6E06 to scale it to the units used by the
            // assignment's getActualEffort() value. For example, a column value of 2.0 becomes 7,200,000.
            actUnits *= 3.6E06;
        }

        public Object getResKey ()
        {
            return resStrId;
        }
        public Object getTaskKey ()
        {
            return taskStrId;
        }
        public Object getProjectKey ()
        {
            return projStrId;
        }

        public boolean isEquivalent (
            LaborAssignment labor,
            AsgnData data)
        {
            // For ASSNINFO records, only the scaled actual units are compared with getActualEffort(). Records
            // for one task are told apart only by that value.
            return ProcessSoft.close(labor.getActualEffort(), ((AssnInfo)data).actUnits);
        }
    }
    public static class OldAsgn implements AsgnData
    {

        public long projId;
        public long taskId;
        public long resId;
        public double actualEffort;

        public OldAsgn (ResultSet rs) throws SQLException
        {
            projId = rs.getLong(1);
            taskId = rs.getLong(2);
            resId    = rs.getLong(3);
            // The effort is read from the tenth column of the row, not the fourth, and it is
            // compared with getActualEffort() without any scaling.
            actualEffort  = rs.getDouble(10);
        }

        public Object getResKey ()
        {
            // The keys are boxed as Long so that they match the Long keys built into resMap and
            // into the task map when pcl is false.
            return new Long(resId);
        }
        public Object getTaskKey ()
        {
            return new Long(taskId);
        }
        public Object getProjectKey ()
        {
            return new Long(projId);
        }

        public boolean isEquivalent (
            LaborAssignment labor,
            AsgnData data)
        {
            return ProcessSoft.close(labor.getActualEffort(), ((OldAsgn)data).actualEffort);
        }
    }

    public Session  session;
    public String   tablename;
    public Field    udf;
    public boolean  loose;
    public boolean  pcl;
    public HashMap  resMap     = null;
    public long     totalCount = 0;
    public long     totalResolvedCount = 0;
    public long     tooManyExternal    = 0;
    public long     noMatchingRecord   = 0;
    public long     noMatchingRecordNoActualEffort = 0;
    public int      totalZeroActuals = 0;

    // version flags, in the same order as vliteral
    public boolean  version[] = { true, false, false, false, false, false, false};
    // display literals for these versions
    public String[] vliteral  = { "Working ", "Working 2", "Working 3", "Working 4", "Working 5", "Template"  };

    public ProcessSoft (String[] args)
    {
        String serverURL;
        String userName;
        String password;
        String udfName;

        if (args == null || args.length < 5) {
            System.out.println(
                "Command line arguments are needed: " +
                "<server URL> <login ID> <password> <table name> " +
                "<Labor Assignment UDF name> [/loose] [/version:{1,2,3,4,5,t}]");
            System.exit(1);
        }

        serverURL = args[0];
        userName  = args[1];
        password  = args[2];
        tablename = args[3];
        // The string key path is chosen only when the table name is exactly "ASSNINFO", with the
        // same case. Every other table uses the numeric internal ids.
        pcl       = tablename.equals("ASSNINFO");
        udfName   = args[4];

        // handle optional args
        for( int argIndex = 5; argIndex < args.length; argIndex++ )
        {
          if( args[argIndex].equals( "/loose" ))
          {
            loose = true;
          }
          else if( args[argIndex].startsWith( "/version:" ) )
          {
            // Anything shorter than 10 characters means nothing follows the colon.
            if( args[argIndex].length() < 10 )
            {
                  System.out.println("The /version: argument must be followed by one or more characters indicating which verisons to process (1,2,3,4,5,t)");
                  System.exit(1);
            }

            // disable the default working version
            version[0] = false;

            // parse the requested version characters
            for( int charIndex = 9; charIndex < args[argIndex].length(); charIndex++ )
            {
                switch( args[argIndex].charAt( charIndex ))
                {
                  case 'w':
                  case '1':
                    version[0] = true;
                    break;

                  case '2':
                    version[1] = true;
                    break;

                  case '3':
                    version[2] = true;
                    break;

                  case '4':
                    version[3] = true;
                    break;

                  case '5':
                    version[4] = true;
                    break;

                  case 't':
                    version[5] = true;
                    break;

                  case ',':
                    break;

                  default:
                  {
                    System.out.println("The only inputs allow for version are 1,2,3,4,5 or t");
                    System.exit(1);
                  }
                }
            }
          }
          else
          {
            System.out.println("Unidentified optional argument: " + args[argIndex] + "\nOnly \"/loose\" and \"/version:\" are currently supported.");
            System.exit(1);
          }
        }

        System.out.println ("ProcessSoft");
        System.out.println ("  using table: " + tablename);
        System.out.println ("  using UDF: " + udfName);
        if (loose)
            System.out.println ("  using loose matching");

        System.out.print   ("  processing version(s):");
        String prefix = " ";
        for( int versionIndex = 0; versionIndex < version.length; versionIndex++ )
        {
          if( version[versionIndex] )
          {
            System.out.print( prefix );
            prefix = ", ";
            System.out.print( vliteral[versionIndex] );
          }
        }
        System.out.println ();
        System.out.println ();

        session = null;

        try {
            session = new Session(serverURL);

            session.setDisplayInfoDialogs(false); // Disable popups from server requests
            session.setDisplayInputDialogs(false);

            session.login(userName, password.toCharArray());

            /*
             *  Validate the given UDF.
             */
            FieldDefinition def;

            FieldDefinitions defs = (FieldDefinitions) session.getSystemData(1);

            if ((def = defs.getField(5, udfName)) == null)
                throw new Exception("UDF \"" + udfName + "\" does not exist.");
            if (def.getDataTypeId() != 2)
                throw new Exception("UDF \"" + udfName + "\" must be of type DATATYPE_STRING.");

            udf = def.defaultField;

            /*
             *  Build resources hash map.
             */
            resMap = new HashMap();

            Iterator it = ((List) session.getPublishedResourceList()).iterator();

            while (it.hasNext()) {
                Resource res = (Resource) it.next();
                LaborResource lres = res.getLaborResource();

                // The map key type has to match the key that getResKey returns for the chosen
                // record type: the string id for ASSNINFO, otherwise a Long internal id.
                if( pcl )
                  resMap.put(lres.getCode(), lres);
                else
                  resMap.put(new Long( lres.getInternalId()), lres);
            }

            if (version[0])
                processProjects(1);
            if (version[1])
                processProjects(2);
            if (version[2])
                processProjects(3);
            if (version[3])
                processProjects(4);
            if (version[4])
                processProjects(5);
            // Version type 15 is the template version, which matches the literal at index 5.
            if (version[5])
                processProjects(15);

        } catch (Throwable e) {
            e.printStackTrace();

        } finally {
            try {
                if (session != null && session.isLoggedIn())
                    session.logout();

            } catch (Exception e) {
                System.out.println("Problem logging out of system.");

                e.printStackTrace();

            } finally {
                System.out.flush();
            }
        }
        // The program always exits with status 0 here, even after a Throwable has been caught
        // above.
        System.exit(0);
    }

    public static void main (String[] args)
    {
        new ProcessSoft(args);
    }

    private void processProjects (int versionType)
    {
        try {

            // Collect the project list for this version.
            List initialInstanceList = (List) session.getProjectList(versionType, 2);

            for (Iterator iterProj = initialInstanceList.iterator(); iterProj.hasNext(); ) {
                Project proj = (Project) iterProj.next();

                try {
                    // The project is always closed in the finally block, whether or not opening or
                    // processing succeeded. It is saved only when at least one assignment was
                    // resolved.
                    proj.open(false);

                    try {
                        if (processProject(proj))
                            proj.save();

                    } catch (Exception e) {
                        System.out.println("Cannot successfully process project " + proj.toString() + " version " + proj.getStringField( "Version"));

                        e.printStackTrace();
                    }

                } catch (Exception e) {
                    System.out.println("Cannot successfully open project " + proj.toString() + " version " + proj.getStringField( "Version"));

                    e.printStackTrace();

                } finally {
                    proj.close();
                }
            }

        } catch (Exception e) {

            e.printStackTrace();
        }
    }

    private boolean processProject (Project proj) throws Exception
    {
        com.selsaza.psnext.projectplanner.Project wproj = (com.selsaza.psnext.projectplanner.Project) proj.getWrappedObject();
        System.out.println ("Project: " + wproj.getName());

        // Projects with no soft assignments skip the database query completely, and nothing is
        // printed for them.
        int softCount = getSoftAssignmentCount(wproj);
        int resolved  = 0;
        int unresolvedZeros = 0;

        if (softCount > 0) {
            /*
             *  Retrieve all asssign table data for this project, grouped by task.
             */
            HashMap asgnDataMap = getAsgnDataMap(wproj);

            ExtIterator infoIte = wproj.getTaskListIterator();

            for (infoIte.reset(); infoIte.hasNext(); /*empty*/) {

                com.selsaza.psnext.projectplanner.Task wtask =
                    (com.selsaza.psnext.projectplanner.Task) infoIte.next();

              if (getSoftAssignmentCount(wtask) > 0) {

                AsgnDataList asgnDataList = null;

                // The task lookup key has to match getTaskKey for the record type: the getId() string
                // for ASSNINFO, otherwise a Long internal id.
                if( pcl)
                  asgnDataList = (AsgnDataList) asgnDataMap.get( wtask.getId());
                else
                  asgnDataList = (AsgnDataList) asgnDataMap.get( new Long( wtask.getInternalId()));

                AssignmentList aals = getLaborAssignments(wtask);

                if (asgnDataList == null) {

                  // If every assignment on the task is soft and there are no records, assignments
                  // with zero actual effort are counted as unresolved zeros. The task is reported
                  // only if some of its assignments have actual effort.
                  if( getSoftAssignmentCount(wtask) == aals.size() )
                  {
                    //  No external records for this task found.

                    //  Check actual effort on the assignments for this task

                    int numberReported = 0;
                    ExtIterator it = aals.extIterator();
                    while (it.hasNext()) {
                      LaborAssignment lasg = (LaborAssignment) it.next();
                      if (lasg.getActualEffort() == 0.0) numberReported++;
                    }

                    if( numberReported != aals.size() )
                      reportUnresolvable(wtask, "All soft, no ASSNINFO records. Total " + Integer.toString( aals.size()) + " with actuals: " + Integer.toString( aals.size() - numberReported ));

                    unresolvedZeros += numberReported;
                    totalZeroActuals += numberReported;
                  }
                  else
                    reportUnresolvable(wtask, "No external records for this task found");

                  continue;
                }

                  /*
                  *  Remove assignments with resources, and their corresponding external records.
                  */
                ExtIterator it = aals.extIterator();

                for (it.reset(); it.hasNext(); /**/) {
                    LaborAssignment lasg = (LaborAssignment) it.next();

                    // Each hard assignment is removed from the working list, and so is at most one
                    // external record for the same resource. The remaining lists then hold only
                    // soft assignments and unclaimed records.
                    if (lasg.getResource() != null) { // This is a hard assignment

                        it.remove();

                        long lres = ((LaborResource) lasg.getResource()).getInternalId();
                        String resStrId = ((LaborResource) lasg.getResource()).getCode();

                        ExtIterator eit = asgnDataList.extIterator();

                        for (eit.reset(); eit.hasNext(); /**/) {

                          if( pcl )
                          {
                            // next() is called inside the branch, so every pass through the loop
                            // advances the iterator by exactly one record.
                            if( resStrId.equals(((AssnInfo)eit.next()).resStrId))
                            {
                              eit.remove();
                              break;
                            }
                          }
                          else
                          {
                              if (lres == ((OldAsgn)eit.next()).resId) {

                              eit.remove();
                              break;
                            }
                          }
                        }
                    }
                }

                  // If all the records were claimed by hard assignments, the remaining soft
                  // assignments cannot be resolved. Only the ones with nonzero actual effort make
                  // the task get reported.
                  if (asgnDataList.isEmpty()) {

                    //  All external records for this task matched to a hard assignment.

                    //  Check actual effort on the remaining assignments for this task

                    int numberReported = 0;

                    ExtIterator zit = aals.extIterator();
                    while (zit.hasNext()) {
                      LaborAssignment lasg = (LaborAssignment) zit.next();

                      if (lasg.getActualEffort() == 0.0) numberReported++;
                    }

                    if (numberReported != aals.size()) {
                      reportUnresolvable(wtask, "All ASSNINFO records matched to hard assignments. Asgns:" + Integer.toString( aals.size()) + " with actuals " + Integer.toString( aals.size() - numberReported));
                    }

                  unresolvedZeros += numberReported;
                  totalZeroActuals += numberReported;

                  continue;
                }

                  /*
                   *  Iterate through the list of assignments without resources
                   *  and attempt to match them to external data elements
                   *  by comparing key attributes.
                   */
                  for (ExtIterator lasgIte = aals.extIterator();
                    lasgIte.hasNext();
                    /**/) {
                    LaborAssignment lasg = (LaborAssignment) lasgIte.next();
                    // This relies on the hard-assignment removal above. Only soft assignments
                    // should reach this point.
                    Verify.verify(lasg.getResource() == null);

                    AssignmentList aals2 = (AssignmentList) aals.getEquivalents(lasg);

                    /*
                     *  Special handling for the 'loose' argument.
                     *  If all remaining assignments match lasg's attributes
                     *  and there are at least as many of them as there are
                     *  external records remaining for this task, then
                     *  resolve them all at once.
                     *  This may result in potential mismatches.
                     */
                    if (loose && aals2.size() == aals.size() && aals2.size() >= asgnDataList.size()) {
                        resolved += aals2.resolve(asgnDataList);

                  break;
                    }

                    /*
                     *  Now attempt to similarly "tag" the external data
                     *  that "corresponds" to this LaborAssignment.
                     */
                    AsgnDataList adl2 = (AsgnDataList) asgnDataList.getEquivalents(lasg);

                    if (adl2.size() > 0) {

                      /* Resolve when there are at least as many matching assignments
                       * as matching external records; otherwise report the surplus
                       * of external records, split into active and inactive resources.
                       */
                      if (aals2.size() >= adl2.size()) {
                          asgnDataList.removeAll(adl2);
                          resolved += aals2.resolve(adl2);
                      } else {
                       int resourcesMissingButOkay = 0;
                       boolean missingButOkay = false;

                       if( lasg.getActualEffort() == 0.0)
                       {
                         // Only the first matching record is examined. The inactive count is
                         // therefore at most 1, even when several records match.
                         LaborResource researchRecord = findResource(((AsgnData) adl2.iterator().next()).getResKey());

                         // A record whose resource key is not in resMap is counted as
                         // active.
                         if (researchRecord != null && researchRecord.getStatus() == 2) {
                           resourcesMissingButOkay++;
                           missingButOkay = true;
                         }
                       }

                       tooManyExternal += aals2.size();

                       reportUnresolvable(wtask,
                           "Too many matching external records found. Need " + aals2.size() +
                           "; Have Active = " + Integer.toString( adl2.size() - resourcesMissingButOkay) +
                           "; Have Inactive = " + Integer.toString( resourcesMissingButOkay ));

                       if (missingButOkay) {
                         unresolvedZeros += resourcesMissingButOkay;
                         totalZeroActuals += resourcesMissingButOkay;
                       }
                      }

                      /*
                       *  Remove all of the Assignments that
                       *  "correspond" to these AsgnData elements,
                       *  and "restart" the loop.
                       */
                      aals.removeAll(aals2);
                      // aals has shrunk, so the iteration starts again from the beginning. Each
                      // pass removes at least one assignment, either through removeAll, which
                      // includes lasg itself, or through remove, so the loop ends.
                      lasgIte.reset();

                    } else {

                      ++noMatchingRecord;

                      if (! lasg.hasActuals())
                        ++noMatchingRecordNoActualEffort;

                      reportUnresolvable(wtask, "No matching external record found");

                      // The unmatched assignment is dropped so that it is not examined again.
                      lasgIte.remove();
                    }
                }
              }
            }

            // The project is only marked through markChangedAndFire() when something changed. This matches the
            // save condition in processProjects.
            if (resolved > 0)
                wproj.markChangedAndFire();

            totalCount += softCount;
            totalResolvedCount += resolved;
        }

        if (softCount != 0) {
            System.out.println();
            System.out.println("  Soft assignment count:            " + softCount);
            System.out.println("  Resolved count:                   " + resolved);
            if (unresolvedZeros > 0)
              System.out.println("  Unresolved zero actuals count:    " + unresolvedZeros);
            System.out.println("  Cumulative soft assignment count: " + totalCount);
            System.out.println("  Cumulative resolved count:        " + totalResolvedCount);
          System.out.println("  Cumulative unresolved zero actual:" + totalZeroActuals);
          System.out.println("  Cumulative 'too many records to match': " + tooManyExternal );
          System.out.println("  Cumulative 'no matching external record'/'with no actuals': " + noMatchingRecord + "/" + noMatchingRecordNoActualEffort );
            System.out.println();
            System.out.println();
        }

        // A true result makes the caller save the project.
        return resolved > 0;
    }

    /**
     * Determine the number of soft assignments in the project.
     */
    private int getSoftAssignmentCount (com.selsaza.psnext.projectplanner.Project pr)
    {
        int count = 0;

        ExtIterator infoIte = pr.getTaskListIterator();

        for (infoIte.reset(); infoIte.hasNext(); /*empty*/) {
            com.selsaza.psnext.projectplanner.Task wtask =
                (com.selsaza.psnext.projectplanner.Task) infoIte.next();

            count += getSoftAssignmentCount(wtask);
        }

        return count;
    }

    /**
     * Determine the number of soft assignments in the task.
     */
    private int getSoftAssignmentCount (com.selsaza.psnext.projectplanner.Task task)
    {
        int count = 0;

        ExtIterator it = task.laborAssignmentIterator();

        for (it.reset(); it.hasNext(); /**/) {
            LaborAssignment lasg = (LaborAssignment) it.next();

            if (lasg.getResource() == null)
                count += 1;
        }
        return count;
    }

    /**
     * This returns null for a task with no assignments. Callers only reach it for tasks that have
     * at least one soft assignment, so the list is never null there.
     */
    private AssignmentList getLaborAssignments (com.selsaza.psnext.projectplanner.Task task)
    {
        AssignmentList als = null;

        ExtIterator it = task.laborAssignmentIterator();

        for (it.reset(); it.hasNext(); /**/) {
            LaborAssignment lasg = (LaborAssignment) it.next();

            if (als == null)
                als = new AssignmentList();  // Create this AssignmentList only on demand

            als.add(lasg); // Add assignment to the list
        }

        return als;
    }

    private void reportUnresolvable (com.selsaza.psnext.projectplanner.Task task, String reason)
    {
        System.out.println ("  \"" + task.getName() + "\" : " + reason);
    }

    /**
     *  @return Return true if the given doubles are within .01% of each other.
     *          A 0.0 first argument is instead compared absolutely: the second
     *          must be smaller than 0.0001 in magnitude.
     */
    static private boolean close (double a, double b)
    {
        if (a == b)
            return true;

        if (a == 0.0)
            return Math.abs(b) < 0.0001;

        double relativeError = (a - b) / a;

        return -0.0001 < relativeError && relativeError < 0.0001;
    }

    private LaborResource findResource (Object key)
    {
        return (LaborResource) resMap.get(key);
    }

    /**
     *  @return Returns a map of AsgnData elements associating the external
     *          Assignment Actuals data with particular Tasks.  Tasks are
     *          keyed by their task key from the table (a String for ASSNINFO,
     *          otherwise a Long).
     *                Elements in the map are of type AsgnDataList, a List that
     *                contains one or more AsgnData elements.
     */
    private HashMap getAsgnDataMap (com.selsaza.psnext.projectplanner.Project sciProj)
    {
        HashMap asgnDataMap = new HashMap();
        Connection conn = null;
        Statement stmt = null;

        try {
            DBCI dbci = new DBCI(session);
            // The value passed to createConnection is built from the current time shifted left 16
            // bits, plus a fixed number.
            conn = dbci.createConnection((System.currentTimeMillis() << 16) + 5540479L);

            if( pcl )
            {
              // For ASSNINFO, the project id is bound as a string parameter. Other tables get the
              // numeric internal id placed directly into the SQL, and the table name is always
              // placed directly into the SQL.
              PreparedStatement pstmt = conn.prepareStatement("SELECT * FROM " + dbci.getSchema() + ".\"ASSNINFO\" WHERE PROJECTID = ?");
              pstmt.setString(1, String.valueOf(sciProj.getId()));
              pstmt.execute();
              stmt = pstmt;
            }
            else
            {
              stmt = conn.createStatement();
              stmt.execute("SELECT * FROM " + dbci.getSchema() + ".\"" + tablename + "\" WHERE \"ProjectID\" = " + sciProj.getInternalId());
            }

            ResultSet rs = stmt.getResultSet();

            //  Running through the table and identifying the key fields
            while (rs.next()) {

                AsgnData assignData = null;

                if( pcl)
                  assignData = new AssnInfo(rs);
              else
                  assignData = new OldAsgn(rs);

                // Records are grouped by task key, and rows for the same task keep the order in
                // which the result set returned them.
                AsgnDataList adl = (AsgnDataList)asgnDataMap.get(assignData.getTaskKey());

                if (adl != null)
                    adl.add(assignData);

                else {
                    adl = new AsgnDataList();
                    adl.add(assignData);

                    asgnDataMap.put(assignData.getTaskKey(), adl);
                }
            }

        } catch (Exception e) {
            // If the query fails, any rows already read stay in the map and are returned. A
            // failure before any row is read gives an empty map, and every task is then reported
            // as having no records.
            e.printStackTrace();

        } finally {

            /*
            *  Cleanup.
            */
            if (conn != null) {
                try {
                    conn.close();

                } catch (SQLException e) {
                    System.out.println("Problems closing DBCI connection. Continuing.");

                    e.printStackTrace();
                }
            }
        }

        return asgnDataMap;
    }
}
