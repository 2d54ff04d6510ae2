package com.selsaza.psnext.api;

import com.selsaza.psnext.fieldengine.Field;
import com.selsaza.psnext.fieldengine.FieldDateData;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.projectplanner.LaborAssignment;
import com.selsaza.psnext.resourcemgr.LaborResource;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.LinkedNodeList;
import com.selsaza.psnext.util.Util;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import unnamed.CsvReader;

/**
 * This program provides a mechanism for recovering deleted assignments.
 * It reads two input files to determine what work needs to be done.
 * One file is a list of projects and the corresponding source, target and save version numbers.
 * Another file lists assignments which are specifically not to be recreated (the NTBD list).
 * Assignments are read from an "old" server and recreated in the projects of a "new" server.
 * Resources are matched between the two servers by their internal id.
 * Each recreated assignment is marked by setting a user-defined date field.
 * A trace of the processing is saved to an output log file so that after the fact, one can perform
 * manual corrections.
 *
 * The name of the configuration file is passed as the only command line argument.
 */
public class AssignmentRecovery
{
   /**
    * Both sessions are left paused between uses; every method that touches one resumes it first
    * and pauses it again in a finally block.
    */
   public Session oldSession = null;
   public Session newSession = null;
   public CsvReader projectReader = null;
   public CsvReader ntbdReader = null;
   public MyWriter log = null;
   public boolean simulate = true;
   public Field udf = null;
   /**
    * Keyed by project id, then task name, then resource code of the old resource; a hit means the
    * assignment is skipped.
    */
   public NTBDMap ntbdMap = null;  //entries represent those assignments that should not be restored
   /**
    * Maps a Long internal id to the LaborResource of the new server, so old resources are matched
    * by id and not by code.
    */
   public HashMap newResMap = null;
   /**
    * Counts assignments that were recreated, or that would be in simulation, and is reported at
    * the end of the run.
    */
   public long createdAssignmentCount = 0;

   /*
    * This inner class represents the NTBD list.  This list has the following fields: project id, task name, resource code.
    * The class manages the list based on these fields.
    */
   class NTBDMap
   {
      /**
       * Two-level map from project id to a map of task name to a set of resource codes. Duplicate
       * rows collapse into one entry.
       */
      public HashMap projMap;

      public NTBDMap()
      {
         projMap = new HashMap();
      }

      public void add(String projId, String taskName, String resCode)
      {
         HashMap taskMap = (HashMap)projMap.get(projId);
         if (taskMap == null)
         {
            taskMap = new HashMap();
            projMap.put(projId, taskMap);
         }

         HashSet resSet = (HashSet)taskMap.get(taskName);
         if (resSet == null)
         {
            resSet = new HashSet(2);
            taskMap.put(taskName, resSet);
         }

         resSet.add(resCode);
      }

      /**
       * Looks up by the old task's project id and its getName15 value, so NTBD rows must use those
       * exact strings; a missing level at any step means the assignment is not excluded.
       */
      public boolean contains(com.selsaza.psnext.projectplanner.Task task, LaborResource oldRes)
      {
         HashMap taskMap = (HashMap)projMap.get(task.getProject().getId());
         if (taskMap == null)
            return false;
         HashSet resSet = (HashSet)taskMap.get(task.getName15());
         if (resSet == null)
            return false;
         return resSet.contains(oldRes.getCode());
      }
   }  //end class NTBDMap


   /**
    * This inner class represents a wrapper around a Writer class.
    * The only difference in this class and its base class is the addition
    * of the method writeln, which writes a line of text followed by a line separator.
    */
   class MyWriter extends BufferedWriter
   {
      /**
       * Buffered, so nothing reaches the file until flush or close; the finally block in the
       * constructor does both.
       */
      public MyWriter(Writer writer)
      {
         super(writer);
      }

      public void writeln(String str) throws IOException
      {
         write(str);
         newLine();
      }
   }  //end class
   

   /**
    * @param args the name of the configuration file
    */
   public static void main(String[] args)
   {
      new AssignmentRecovery(args);
   }

   /*
    * This class relies on a Java properties file to pass in its parameters.
    * User should specify the name of this file as the only command line option.
    */
   public AssignmentRecovery(String[] args)
   {
      // Every configuration problem sets this flag rather than stopping, so all missing settings
      // are reported in one run before the processing is skipped.
      boolean error = false;
   
      //read Java properties file to determine the parameters needed by this program.
      if (args == null || args.length < 1)
      {
         System.out.println("Command line argument is needed: <configuration file name>");
         System.exit(1);
      }
      Properties props = new Properties();
      try
      {
         FileInputStream propsIn = new FileInputStream(args[0]);
         try
         {
            props.load(propsIn);
         }
         finally
         {
            propsIn.close();
         }
      }
      catch(Exception ex)
      {
         System.out.println("Configuration file specified on the command line " + '"' + args[0] + '"' + " cannot be successfully opened");
         ex.printStackTrace();
         System.exit(1);
      }

      //read command line properties and configuration properties
      String logFileName = null;
      String projectFileName = null;
      String ntbdFileName = null;
      String oldUrl = (String)props.get("old_url");
      String oldUserName = (String)props.get("old_username");
      String oldPassword = (String)props.get("old_password");
      String newUrl = (String)props.get("new_url");
      String newUserName = (String)props.get("new_username");
      String newPassword = (String)props.get("new_password");
      String simulateOption = (String)props.get("simulate");
      String desiredUdf = (String)props.get("date_field");

      //create log file
      logFileName = (String)props.get("log_file");
      if (logFileName == null)
      {
         System.out.println("Log file name " + '"' + "log_file" + '"' + " not specified in configuration file");
         error = true;
      }
      else
      {
         try
         {
            // Opened in append mode, so repeated runs add to the same log file rather than
            // replacing it.
            log = new MyWriter(new OutputStreamWriter(new FileOutputStream(new File(logFileName), true)));
         }
         catch(FileNotFoundException ex)
         {
            ex.printStackTrace();
            error = true;
         }
      }

      //read input file (project list)
      projectFileName = (String)props.get("project_csv");
      if (projectFileName == null)
      {
         System.out.println("Project list file name " + '"' + "project_csv" + '"' + " not specified in configuration file");
         error = true;
      }
      else
      {
         try
         {
            projectReader = new CsvReader(new FileReader(projectFileName));
         }
         catch(FileNotFoundException ex)
         {
            ex.printStackTrace();
            error = true;
         }
      }

      //read input file (ntbd file)
      ntbdFileName = (String)props.get("ntbd_csv");
      if (ntbdFileName == null)
      {
         System.out.println("Not To Be Done (ntbd) file name " + '"' + "ntbd_csv" + '"' + " not specified in configuration file");
         error = true;
      }
      else
      {
         try
         {
            ntbdReader = new CsvReader(new FileReader(ntbdFileName));
         }
         catch(FileNotFoundException ex)
         {
            ex.printStackTrace();
            error = true;
         }
      }

      //connect to old server database
      if (oldUrl == null || oldUserName == null || oldPassword == null)
      {
         System.out.println("" + '"' + "Old" + '"' +  " server parameters (" + '"' + "old_url" + '"' + ", " + ' ' + '"' + "old_username" + '"' + ", " + '"' + "old_password"  + '"' + ") not properly specified in configuration file");
         error = true;
      }
      else
      {         
         try
         {
            oldSession = new Session(oldUrl);
            oldSession.setDisplayInfoDialogs(false);
            oldSession.setDisplayInputDialogs(false);
            // Logs in with the two-argument form; the new session below passes an extra true flag.
            oldSession.login(oldUserName, oldPassword.toCharArray());
            oldSession.pause();  //do not need this session right now
         }
         catch(PSException ex)
         {
            ex.printStackTrace();
            error = true;
         }
      }

      //connect to new server database
      if (newUrl == null || newUserName == null || newPassword == null)
      {
         System.out.println("" + '"' + "New" + '"' +  " server parameters (" + '"' + "new_url" + '"' + ", " + ' ' + '"' + "new_username" + '"' + ", " + '"' + "new_password"  + '"' + ") not properly specified in configuration file");
         error = true;
      }
      else
      {         
         try
         {
            newSession = new Session(newUrl);
            newSession.setDisplayInfoDialogs(false);
            newSession.setDisplayInputDialogs(false);
            newSession.login(newUserName, newPassword.toCharArray(), true);
            newSession.pause();  //do not need this session right now
         }
         catch(PSException ex)
         {
            ex.printStackTrace();
            error = true;
         }
      }

      //validate the user-defined date field name
      if (desiredUdf == null)
      {
         System.out.println("User-defined date field name " + '"' + "date_field" + '"' + " not specified in configuration file");
         error = true;
      }
      else if (newSession != null)
      {
         try
         {
            newSession.resume();
            // The field definition lookup needs the new session to be resumed; the finally block
            // pauses it again even when the lookup fails.
            FieldDefinitions fds = (FieldDefinitions)newSession.getSystemData(1);
            FieldDefinition fd = fds.getField(5, desiredUdf);
            if (fd != null)
            {
               //4 is the date data type
               if (fd.getDataTypeId() == 4)
               {
                  // The marker field is only accepted when its data type id is 4, the date type;
                  // any other type is a configuration error.
                  udf = fd.defaultField;
               }
               else
               {
                  System.out.println("UDF " + '"' + desiredUdf + '"' + " must be of type DATATYPE_DATE");
                  error = true;
               }
            }
            else
            {
               System.out.println("UDF " + '"' + desiredUdf + '"' + " does not exist");
               error = true;
            }
         }
         catch(Exception ex)
         {
            ex.printStackTrace();
            error = true;
         }
         finally
         {
            try
            {
               newSession.pause();  //do not need this session right now
            }
            catch(Exception ex)
            {
               ex.printStackTrace();
               error = true;
            }
         }
      }

      //determine if this program should make modifications to the database or simulate what you expect it would do
      if (simulateOption == null)
      {
         System.out.println("Simulate option " + '"' + "simulate" + '"' + " not specified in configuration file");
         error = true;
      }
      else if (simulateOption.equalsIgnoreCase("yes"))
         simulate = true;
      else if (simulateOption.equalsIgnoreCase("no"))
         simulate = false;
      else
      {
         System.out.println("Simulate option " + '"' + "simulate" + '"' + " should be equal to " + '"' + "yes" + '"' + " or " + '"' + "no" + '"');
         error = true;
      }


      //do conversion now that we have read and validated, the parameters
      try
      {
         //if there were no errors while processing command line, initializing reader and writer, and connecting to the two servers, then proceed
         //with the processing
         if (!error)
         {
            //output starting message to log file
            log.writeln("Assignment Recovery - start: " + new Date().toString());
            log.writeln("Information: old_url = " + oldUrl);
            log.writeln("Information: old_username = " + oldUserName);
            log.writeln("Information: new_url = " + newUrl);
            log.writeln("Information: new_username = " + newUserName);
            log.writeln("Information: project_csv = " + projectFileName);
            log.writeln("Information: ntbd_csv = " + ntbdFileName);
            log.writeln("Information: simulate = " + simulateOption);
            log.writeln("Information: date_field = " + desiredUdf);
            log.writeln("Information: log_file = " + logFileName);

            //map the resources in the new database by their internal id so that old resources can be converted to new resources.
            newResMap = getResourceMap(newSession);

            //load the map that represents the "not to be done" list
            int ntbdLineCnt = 1;
            String[] ntbdLine = null;
            ntbdMap = new NTBDMap();
            // A row with three or more columns is added and extra columns are ignored. Blank lines
            // are skipped without being reported. The counter advances for every row, so reported
            // numbers match the file lines.
            while ((ntbdLine = ntbdReader.readNext()) != null)
            {
               if (ntbdLine.length >= 3)
                  ntbdMap.add(ntbdLine[0], ntbdLine[1], ntbdLine[2]);
               else if (ntbdLine.length == 0 || (ntbdLine.length == 1 && ntbdLine[0].trim().length() == 0))
               {
               	   //skip, this is an empty line
               }
               else
                  log.writeln("Error: Insufficient number of entries in ntbd file on line number: " + ntbdLineCnt);
               ntbdLineCnt++;
            }

            //read the project list file
            int lineCnt = 1;
            String[] line = null;
            while ((line = projectReader.readNext()) != null)
            {
               // Columns are project id, source version, target version and save version. A bad
               // version number or a failure inside one project is logged, and the run moves on to
               // the next row.
               if (line.length >= 4)
               {
                  try
                  {
                     //process project here
                     int sourceVersion = Integer.parseInt(line[1]);
                     int targetVersion = Integer.parseInt(line[2]);
                     int saveVersion = Integer.parseInt(line[3]);
      
                     //do real work now
                     processProject(oldSession, newSession, line[0], sourceVersion, targetVersion, saveVersion);
                  }
                  catch(NumberFormatException ex)
                  {
                     log.writeln("Error: Bad version numbers in project list file on line number: " + lineCnt);
                  }
                  catch(Exception ex)
                  {
                     log.writeln("Error: Problems processing project: " + line[0]);
                     log.writeln(ex.getMessage());
                  }
               }
               else if (line.length == 0 || (line.length == 1 && line[0].trim().length() == 0))
               {
               	   //skip, this is an empty line
               }
               else
                  log.writeln("Error: Insufficient number of entries in project list file on line number: " + lineCnt);
               lineCnt++;
            }  //end while (there are more lines to read from file)

         }  //end if (!error)
      }
      catch(Throwable t)
      {
         //If there are any exceptions, make sure everything is cleaned up...
         if (log != null)
         {
            try
            {
               log.writeln(t.getMessage());
            }
            catch(IOException ex)
            {
               ex.printStackTrace();
            }
         }
         else
            t.printStackTrace();
      }
      finally
      {
         //close output file
         try
         {
            // The summary is written only for a run that passed validation, but the log is always
            // flushed and closed so partial traces survive a failure.
            if (log != null)
            {
               if (!error)
               {
                  if (simulate)
                     log.writeln("Information: Number of assignments that would be recreated: " + createdAssignmentCount);
                  else
                     log.writeln("Information: Number of assignments recreated: " + createdAssignmentCount);
                  log.writeln("Assignment Recovery - end: " + new Date().toString());
               }
               log.writeln("");
               log.flush();
               log.close();
            }
         }
         catch(IOException ioex)
         {
            ioex.printStackTrace();
         }

         //close input file
         try
         {
            if (projectReader != null)
               projectReader.close();
         }
         catch(IOException ioex)
         {
            ioex.printStackTrace();
         }

         //close input file
         try
         {
            if (ntbdReader != null)
               ntbdReader.close();
         }
         catch(IOException ioex)
         {
            ioex.printStackTrace();
         }

         //logout of system (but do not halt()!)
         try
         {
            // A paused session is resumed before logout; a refused one was never paused and holds
            // nothing to log out. The JVM is still ended by System.exit below.
            if (oldSession != null && oldSession.isLoggedIn())
            {
               oldSession.resume();
               oldSession.logout();
            }
            if (newSession != null && newSession.isLoggedIn())
            {
               newSession.resume();
               newSession.logout();
            }
         }
         catch(Exception ex)
         {
            System.out.println("Problem logging out of system");
            ex.printStackTrace();
         }
         
         System.out.flush();
      }

      System.exit(0);
   }

   /*
    * This method does the actual work on a given project.
    * The basic approach is to scan all the assignments in the tasks of the "old" project.  If an assignment
    * exists in the "old" database, but not in the new database (and the assignment is not listed in the NTBD list), then
    * recreate that assignment in the new database.  To mimic the old assignment, the old assignment is cloned
    * and then its resource and task are reset.  The finish date of the task is compared before and after the
    * recreation, and a warning is logged if it changed or if the new assignment finishes earlier than the task.
    */
   private void processProject(Session oldSess, Session newSess, String projectName, int sourceVersion, int targetVersion, int saveVersion) throws Exception
   {
      boolean doSave = false;

      //output starting message to log file
      log.writeln("Information: Processing project: " + projectName + "  source version: " + sourceVersion + "  target version: " + targetVersion + "  save version: " + saveVersion);

      //open the target project (get a handle to the project object from the new session)
      com.selsaza.psnext.api.Project newProjectAPI = openProject(newSess, projectName, targetVersion, simulate || (targetVersion != saveVersion));
      // When the target cannot be opened, the source is never opened and nothing is saved.
      if (newProjectAPI != null)
      {
         try
         {
         //open the source project (get a handle to the project object from the old session)
         com.selsaza.psnext.api.Project oldProjectAPI = openProject(oldSess, projectName, sourceVersion, true);
         if (oldProjectAPI != null)
         {
            try
            {
            //get the wrapped project objects (not the API wrappers)
            com.selsaza.psnext.projectplanner.Project newProject = (com.selsaza.psnext.projectplanner.Project)newProjectAPI.getWrappedObject();
            com.selsaza.psnext.projectplanner.Project oldProject = (com.selsaza.psnext.projectplanner.Project)oldProjectAPI.getWrappedObject();
   
            //add resources to Performing Orgs if necessary - get a list of resources used in the old project and add if they don't exist in new
            LinkedNodeList resList = null;
            LaborResource laborRes;
            ExtIterator iter = oldProject.getPerformingOrgs().extIterator();
            iter.reset();
            while(iter.hasNext())
            {
               Object obj = iter.next();
               if (obj instanceof LaborResource)
               {
                  laborRes = (LaborResource)obj;
                  if (!newProject.getPerformingOrgs().containsResource((com.selsaza.psnext.framework.Resource)laborRes))
                  {
                     //not in the new project's performing orgs lst - add it
                     if ((LaborResource)newResMap.get(new Long(laborRes.getInternalId())) == null)
                        log.writeln("Warning: Resource not added to Perfroming Orgs because resource does not exist in " + '"' + "new" + '"' + " database: " + newProject.getId() + ", " + ((LaborResource)laborRes).getCode());
                     else if (simulate)
                        log.writeln("Simulation: New resource would be added to Performing Organizations: " + newProject.getId() + ", " + ((LaborResource)laborRes).getCode());
                     else
                     {
                        log.writeln("Information: New resource added to Performing Organizations: " + newProject.getId() + ", " + ((LaborResource)laborRes).getCode());
                        if (resList == null)
                           resList = new LinkedNodeList();
                        resList.add(newResMap.get(new Long(laborRes.getInternalId())));
                     }
                  }
               }
            }

            //save performing orgs
            if (resList != null)
            {
               try
               {
                  newSess.resume();
                  newProject.getPerformingOrgs().addMissingFrom(resList);
                  doSave = true;
               }
               finally
               {
                  newSess.pause();
               }
            }

            //get a list of tasks from the destination project
            HashMap newTaskMap = getTaskMap(newProject);

            //check for differences in old and new
            ExtIterator oldIter = oldProject.getTaskListIterator();
            oldIter.reset();
            com.selsaza.psnext.projectplanner.Task oldTask;
            com.selsaza.psnext.projectplanner.Task newTask;
            LaborAssignment oldAsmt;
            LaborAssignment newAsmt;
            LaborResource oldRes;
            LaborResource newRes;
            while(oldIter.hasNext())
            {
               oldTask = (com.selsaza.psnext.projectplanner.Task)oldIter.next();

               // Only old leaf tasks are considered. The matching new task must still be a leaf
               // and must allow work to be scheduled.
               if (oldTask.isLeaf())
               {
                  //does the same task also exist in the new list?
                  newTask = (com.selsaza.psnext.projectplanner.Task)newTaskMap.get(new Long(oldTask.getInternalId()));
                  if (newTask == null)
                     log.writeln("Warning: Task doesn't exist in " + '"' + "new" + '"' + " database: " + newProject.getId() + ", " + oldTask.getName15());
                  else if (newTask.isParent())
                     log.writeln("Warning: Task is now a parent: " + newProject.getId() + ", " + newTask.getName15());
                  else if (!newTask.isWorkSchedulable())
                     log.writeln("Warning: Assignment not allowed due to Tracking Options: " + newProject.getId() + ", " + newTask.getName15());
                  else
                  {
                  	boolean addedAssignments = false;
                    //for every assignment on this task in the old project, does the same assignment
                    //exist for the same resource in the new project - if not, then recreate it.
                    long initialFinish = newTask.getFinish();
                    ExtIterator asmtIter = oldTask.getAssignmentIterator();
                    asmtIter.reset();
                    while(asmtIter.hasNext())
                    {
                       oldAsmt = (LaborAssignment)asmtIter.next();
                       oldRes = (LaborResource)oldAsmt.getResource();
                       // An assignment is treated as present when the new task already has one for
                       // the same resource internal id. Old assignments with no resource are
                       // ignored.
                       if (oldRes != null && newTask.findLaborAssignmentById(oldRes.getInternalId()) == null)
                       {
                          //missing assignment: create assignment in new db if not on NTBD list and resource exists in new db
                          if (ntbdMap.contains(oldTask, oldRes))
                             //create this message to list which assignments didn't get created due to list limitations.
                             log.writeln("Information: Assignment not recreated due to NTBD list: " + newProject.getId() + ", " + newTask.getName15() + ", " + oldRes.getCode());
                          else
                          {
                             newRes = (LaborResource)newResMap.get(new Long(oldRes.getInternalId()));
                             if (newRes == null)
                                log.writeln("Warning: Assignment not recreated because resource does not exist in " + '"' + "new" + '"' + " database: " + newProject.getId() + ", " + newTask.getName15() + ", " + oldRes.getCode());
                             else
                             {
                                if (simulate)
                                   log.writeln("Simulation: New assignment would be recreated: " + newProject.getId() + ", " + newTask.getName15() + ", " + oldRes.getCode());
                                else
                                {
                                	addedAssignments = true;
                                	
                                   try
                                   {
                                      newSess.resume();
                                      //recreate assignment by cloning the old assignment, switching the task and resource pointers, and adding it
                                      Sandbox sb = Util.getSandbox();
                                      // A clone keeps the old assignment's settings; the task and
                                      // resource are then pointed at new-server objects before the
                                      // assignment is attached.
                                      newAsmt = (LaborAssignment)oldAsmt.clone();
                                      newAsmt.setTask(newTask);
                                      newAsmt.setResource(newRes);
                                      newTask.addAssignment(newAsmt);
                                      //Note: if we get here, it means we really have made save-able changes to the new database
                                      log.writeln("Information: New assignment recreated: " + newProject.getId() + ", " + newTask.getName15() + ", " + oldRes.getCode());
                                      //mark this assignment as a recovered assignment using user-defined date field
                                      udf.storeData(sb, newAsmt, new FieldDateData(sb, sb.getCurrentTime(), true), null, null);
                                      //recalculate the task and check the finish dates
                                      newTask.recalculate();
                                      long afterRecalcFinish = newTask.getFinish();
                                      if (afterRecalcFinish != initialFinish)
                                         log.writeln("Warning: Newly added assignment has changed this task's finish date: " + newProject.getId() + ", " + newTask.getName15());
                                      else if (newAsmt.getFinish() < afterRecalcFinish)
                                         log.writeln("Warning: Newly added assignment finishes earlier than the task: " + newProject.getId() + ", " + newTask.getName15() + ", " + oldRes.getCode());
                                   }
                                   finally
                                   {
                                      newSess.pause();
                                   }
                                   doSave = true;
                                }
                                // Incremented for both simulated and real recreations.
                                createdAssignmentCount++;
                             }
                          }
                       }
                    }
                    //if successfully added an assignment, recalculate the project
                    if (addedAssignments)
                    {
	        	    	try
		    	        {
		                   newSess.resume();
		                   newProject.recalculate();
						}
		                finally
		                {
		                   newSess.pause();
		                }
                    }
                  }
               }
               
            }  //end while we have more tasks to scan
            }
            finally
            {
            
            //close the old project
            try
            {
               oldSess.resume();
               oldProjectAPI.close();
            }
            finally
            {
               oldSess.pause();
            }

            }
         }  //end if source project is opened
         }
         finally
         {

         // The new project is always closed, and saved only if something changed. When the save
         // version differs from the target version, saveAs creates that version.
         try
         {
            //save the project (as a new version if the save version differs from the target version)
            newSess.resume();
            try
            {
               if (doSave)
               {
                  if (targetVersion == saveVersion)
                     newProjectAPI.save();
                  else
                     //time to start a new version of the project
                     newProjectAPI.saveAs(saveVersion);
               }
            }
            finally
            {
               //always close the new project, even if you failed to change it.
               newProjectAPI.close();
            }
         }
         finally
         {
            newSess.pause();
         }
         
         }
      }  //end if target project is opened
   }

   /*
    * Convenience method to open a project with a given name and version.
    */
   private Project openProject(Session sess, String projectName, int versionNumber, boolean enableUpdate) throws Exception
   {
      Project projectAPI = null;
      boolean needErrorMsg = true;

      try
      {
         sess.resume();

         boolean found = false;
         // Each listed project's ID field is compared with projectName by exact, case-sensitive
         // match, and only the first match is opened.
         List projList = sess.getProjectList(versionNumber, 2);
         for (Iterator iter = projList.iterator(); iter.hasNext();)
         {
            projectAPI = (com.selsaza.psnext.api.Project)iter.next();
            String id = projectAPI.getStringField("ID");
            if (id.equals(projectName))
            {
               found = true;
               try
               {
                  projectAPI.open(enableUpdate);
               }
               catch(Exception ex)
               {
                  //problem opening project
                  log.writeln("Error: Problem opening project: " + projectName + "  version: " + versionNumber);
                  log.writeln(ex.getMessage());
                  projectAPI = null;
                  needErrorMsg = false;
               }
               break;
            }
         }

         if (!found)
            projectAPI = null;

         if (projectAPI == null && needErrorMsg)
            log.writeln("Error: Cannot find project: " + projectName + "  version: " + versionNumber);
      }
      finally
      {
         sess.pause();
      }

      return projectAPI;
   }

   /*
    * Determine the current list of resources and store them in a map based on the internal id.
    */
   private HashMap getResourceMap(Session sess) throws Exception
   {
      HashMap resMap = new HashMap();

      try
      {
         sess.resume();

         for (Iterator iter = sess.getPublishedResourceList().iterator(); iter.hasNext();)
         {
            Resource resApi = (Resource)iter.next();
            LaborResource labRes = (LaborResource)resApi.getLaborResource();
            resMap.put(new Long(labRes.getInternalId()), labRes);
         }
      }
      finally
      {
         sess.pause();
      }

      return resMap;
   }


   /*
    * Determine a list of tasks associated with this project and store them in a map based on their internal id.
    */
   private HashMap getTaskMap(com.selsaza.psnext.projectplanner.Project newProject) throws Exception
   {
      HashMap taskMap = new HashMap();

      ExtIterator newIter = newProject.getTaskListIterator();
      newIter.reset();
      while(newIter.hasNext())
      {
         com.selsaza.psnext.projectplanner.Task newTask = (com.selsaza.psnext.projectplanner.Task)newIter.next();
         taskMap.put(new Long(newTask.getInternalId()), newTask);
      }

      return taskMap;
   }

}
