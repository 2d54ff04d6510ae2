package com.selsaza.psnext.criticalchain;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.fieldengine.DatedDoubleSlot;
import com.selsaza.psnext.framework.OrganizedPOList;
import com.selsaza.psnext.framework.Resource;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.framework.TimeScale;
import com.selsaza.psnext.framework.WorkSchedule;
import com.selsaza.psnext.projectplanner.Assignment;
import com.selsaza.psnext.projectplanner.Project;
import com.selsaza.psnext.projectplanner.RateSlot;
import com.selsaza.psnext.projectplanner.Task;
import com.selsaza.psnext.projectplanner.TaskIterator;
import com.selsaza.psnext.projectplanner.TaskLink;
import com.selsaza.psnext.resourcemgr.JobClassification;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.ExtListIterator;
import com.selsaza.psnext.util.LinkedNodeList;
import com.selsaza.psnext.util.OneObjectExtIterator;
import com.selsaza.psnext.util.ScalarHashMap;
import com.selsaza.psnext.util.Verify;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class CritChain {
   public Sandbox sandbox;
   public long snapshotTime;
   public SynchronizeProjectsDialog.SyncPreference syncPreference;
   public Project project;
   public LinkedNodeList<Task> earliestTasks; // tasks with the earliest start date
   public long minStartValue; // the earliest start date for all the tasks
   public LinkedNodeList<Task> latestTasks; // tasks with the latest finish date
   public long maxEndValue; // the latest finish date for all the tasks
   public CCTaskMap taskMap;
   public CritChainStack stack;
   public ParentLinks parentLinks;
   public SortedTasks sortedTasks;
   public CCJobClassMap jobClassMap;
   public ProjList projList;         // Keeps track of all projects to be synced
  
   /**
    * return an iterator over the tasks of the project
    * 
    * @param project
    * 
    * @return TaskIterator
    */
   public static TaskIterator iterateTasks(Project project) {
      OneObjectExtIterator iter = new OneObjectExtIterator(project);      
      return new TaskIterator(iter, null);  
   }

   public static long sqrtBufferLength(List chain, long extraDays, List<Task> bufferedTasks) {
      double total = 0;
      Iterator it = chain.iterator();
      while (it.hasNext()) {
         Task task = (Task) it.next();
         if (task.isBuffer()) {
            continue;
         }
         addBufferedTask(task, bufferedTasks);
         double duration = computeDurationMetric(task, 0, 1.0);
         total = total + duration;
      }
      long bufferLen = (long) (Math.sqrt(total) + extraDays);
      return bufferLen;
   }

   public static long linearBufferLength(List chain, double percent, long extraDays, List<Task> bufferedTasks) {
      double total = 0;
      Iterator it = chain.iterator();
      while (it.hasNext()) {
         Task task = (Task) it.next();
         if (task.isBuffer()) {
            continue;
         }
         addBufferedTask(task, bufferedTasks);
         double duration = computeDurationMetric(task, 1, 1.0);
         total = total + duration;
      }
      long bufferLen = (long) (total*percent + extraDays);
      return bufferLen;
   }

   public static long scaledDurationSum(List chain, double percent, long extraDays) {
      double total = 0;
      Iterator it = chain.iterator();
      while (it.hasNext()) {
         Task task = (Task) it.next();
         if (task.isBuffer()) {
            continue;
         }
         total = total + task.getRemainingDuration();
      }
      long bufferLen = (long) (total*percent + extraDays);
      return bufferLen;
   }

   /*
    * records the task when its baseline duration is set and shorter than its remaining duration
    */
   private static void addBufferedTask(Task task, List<Task> bufferedTasks) {
      if (task.getBaselineDuration() == 0) {
         return;
      }
      if (task.getBaselineDuration() >= task.getRemainingDuration()) {
         return;
      }
      if ((bufferedTasks != null) && (!bufferedTasks.contains(task))) {
         bufferedTasks.add(task);
      }
   }

   /*
    * maps a task chain type to a connection type
    */
   public static int mapChainType(int taskChainType) {
      switch (taskChainType) {
      case 1:
      case 4:
         return 4;
      case 2:
      case 5:
         return 5;
      default:
         return 3;
      }
   }

   /**
    * @param sandbox
    */
   public CritChain(Sandbox sandbox) {
      this(sandbox, null);
   }
   
   /**
    * @param sandbox
    * @param project 
    */
   public CritChain(Sandbox sandbox, Project project) {
      earliestTasks = new LinkedNodeList<Task>();
      latestTasks = new LinkedNodeList<Task>(); 
      syncPreference = sandbox.getPreferences().getSyncPreference();
      this.sandbox = sandbox;
      snapshotTime = sandbox.snapshotTime;      
      taskMap = new CCTaskMap(this);
      stack = new CritChainStack();
      parentLinks = new ParentLinks(project);
      sortedTasks = new SortedTasks();
      projList = new ProjList(sandbox, this);     // Keeps track of all projects to be synced
      jobClassMap = new CCJobClassMap(sandbox);
      this.project = project;
      minStartValue = 0;
      maxEndValue = 0;
   }

   /**
    * returns true if the resource or job class represented by the key object is flagged (marked):
    * a resource is flagged when it is over-allocated, so its tasks take resource links.
    * key can be a Resource or a JobClassification object
    */
   public boolean isResourceFlagged(Object key) {
      boolean flagged = false;
      Object obj = lookupJobClassData(key);
      if (obj instanceof Resource) {
         flagged = ((Resource)obj).isOverallocated();
      } else if (obj instanceof JobClassification) {
         JobClassification jc = (JobClassification)obj;
         flagged = jobClassMap.getData(jc).hasSpecialResource;
      }

      return flagged;
   }

   /**
    * return true if task is excluded
    * 
    * @param task
    * @return
    */
   public boolean isExcludedTask(Task task) {
      return ((task.isBuffer()) || (task.isSummary()) || (task.isMilestone()) || (task.isCompleted()));
   }

   /**
    * collects the tasks at both ends of the chain and rebuilds the task map
    */
   private void rebuildChainLists() {
      earliestTasks.clear();
      latestTasks.clear();
      minStartValue = Long.MAX_VALUE;
      maxEndValue = -1;
      parentLinks.resetLinks();
      stack.clear();
      taskMap.clear();
      jobClassMap.clear();
      // locate tasks with earliest start date and latest end date
      TaskIterator taskIter = iterateTasks(project);
      for (taskIter.toStart(); taskIter.hasNext();) {
         Task task = (Task) taskIter.next();
         
         jobClassMap.addTask(task);
         task.resetChainData();
         task.setSyncRequired(false,false);
         if (!isExcludedTask(task)) {
            if (task.getStart() < minStartValue) {
               minStartValue = task.getStart();
               earliestTasks.clear();
               earliestTasks.addLast2(task);
            } else if (task.getStart() == minStartValue) {
               earliestTasks.addLast2(task);
            }
            if (task.getFinish() > maxEndValue) {
               maxEndValue = task.getFinish();
               latestTasks.clear();
               latestTasks.addLast2(task);
            } else if (task.getFinish() == maxEndValue) {
               latestTasks.addLast2(task);
            }
         }
            
         /*
          * link the original task with it's parent tasks
          */
         parentLinks.collectParentLinks(task);
      }
      ExtListIterator backIter = earliestTasks.nodeIterator();
      for (backIter.toEnd(); backIter.hasPrevious();) {
         Task fromTask = (Task) backIter.previous();
         ExtListIterator predLinkIter = fromTask.predecessorLinks();
         for (predLinkIter.toStart(); predLinkIter.hasNext();) {
            TaskLink pred = (TaskLink) predLinkIter.next();
            if (earliestTasks.contains(pred.getPredecessor())) {
               backIter.remove();
               break;
            }
         }
      }
      ExtListIterator fowdIter = latestTasks.nodeIterator();
      for (fowdIter.toStart(); fowdIter.hasNext();) {
         Task fromTask = (Task) fowdIter.next();
         ExtListIterator succLinkIter = fromTask.successorLinks();
         for (succLinkIter.toStart(); succLinkIter.hasNext();) {
            TaskLink succ = (TaskLink) succLinkIter.next();
            if (latestTasks.contains(succ.getSuccessor())) {
               fowdIter.remove();
               break;
            }
         }
      }
      /**
       * build the array of tasks for the project
       */
      taskMap.build();
      taskMap.linkTasks(earliestTasks, latestTasks);
   }

   /**
    * restores the parent links
    */
   private void resetParentLinks() {
      parentLinks.revertLinks();
   }
   
   /**
    * schedule tasks based on the links (connectivity)
    */
   public void scheduleChain() {
      if (project == null) {
         return;
      }
      rebuildChainLists();
      CCTaskNode rootNode = stack.push(taskMap.head);      // push may return null
      while (rootNode != null) {
         Verify.check(!rootNode.resolved);                      // not resolved
         CCTaskConn sucConn = stack.currentConn();
         if (sucConn != null) {
            stack.advance();
            if (stack.isOnStack(sucConn.node)) {              // stack contains sucConn.node
               sucConn.cyclic = true;
               continue;
            } else if (!sucConn.node.resolved) {              // sucConn.node not resolved
               rootNode = stack.push(sucConn.node);           // push may return null
               continue;
            } else {
               continue;
            }
         } else {
            rootNode.prune();
            rootNode = stack.pop();                             // pop may return null
         }
      }
      taskMap.updateChain();
      resetParentLinks();
      project.updateSchedule();
   }

   /**
    * relink the project
    */
   public void relink() {
      refreshJobClassMap();
      
      /** projList will be reinitialized to store all the projects and corresponding data for synchronization */
      projList = new ProjList(sandbox, this);

      // Link all tasks in this project tree
      CritChainLinks critChainlinks = new CritChainLinks(sandbox, this, project);        
      critChainlinks.linkChain();
      
   }

   /**
    * lookup the representative object for the key
    * 
    * @param key
    * @return Object
    */
   public Object lookupJobClassData(Object key) {
      return jobClassMap.getRepresentative(key);
   }

   /**
    * Rebuild the job class data for the sandbox snapshot.
    */
   private void refreshJobClassMap() {
      jobClassMap.rebuild(sandbox, snapshotTime);
   }
   
   private void refreshJobClassMapIfChanged() {
      if (jobClassMap.hasChanged()) {
         refreshJobClassMap();
      }
   }

   private int loadProjects() {
      projList.clear();
      ExtIterator projIter = sandbox.getProjects(snapshotTime);
      for (projIter.toStart(); projIter.hasNext();) {         
         Project curProject = (Project) projIter.next();
         projList.insertSorted(curProject);
      }
      return projList.size();
   }

   public LinkedNodeList<Object> collectFlaggedResources() {
      LinkedNodeList<Object> resList = new LinkedNodeList<Object>();
      HashSet<Object> uniqueKeys = new HashSet<Object>();
      ExtIterator projectIter = sandbox.getProjects(snapshotTime);
      refreshJobClassMapIfChanged();
      for (projectIter.toStart(); projectIter.hasNext();) {
         TaskIterator taskIter = iterateTasks((Project) projectIter.next());
         for (taskIter.toStart(); taskIter.hasNext();) {
            Task task = (Task) taskIter.next();
            ExtIterator assgnIter = task.getAssignments();
            for (assgnIter.toStart(); assgnIter.hasNext();) {
               Assignment asgn = (Assignment) assgnIter.next();
               Object key = asgn.getOwner();
               if (key == null)
                  continue;
               if (!isResourceFlagged(key)) {
                  continue;
               }
               // Check for duplicates
               if (!uniqueKeys.contains(key)) {
                  resList.add(key);
                  uniqueKeys.add(key);
               }
            }
         }
      }
      return resList;
   }

   public LinkedNodeList<Object> computeResourceOrder() {
      refreshJobClassMapIfChanged();
      LinkedNodeList<Object> compOrder = new LinkedNodeList<Object>();  // output resource compensation order
      LinkedNodeList<Object> flagResList = collectFlaggedResources();   // unordered list of resources to be compensated

      /** order them given their priority (job class or single resource) */
      Collections.sort(flagResList, OrganizedPOList.PRIORITY_COMPARATOR);   // ordered by priority
      projList.changedObjects.clear();
      projList.changedObjects.addAll(flagResList);
      loadProjects();   // Load all projects available

      // 4. Get the scheduled allocation for the flagged resources (all projects).
      HashMap<Object, Double> resExcess = new HashMap<Object, Double>();  // excess work per resource/class
      for (Object obj : flagResList) {
         resExcess.put(obj, 0.0);                 // 0 excess
      }
      ProjListData mergedProj = projList.getFirst(); // merged allocation map
      mergedProj.project = null;           // mark as merged project

      // Copy all assignments in mergedProj
      while (projList.size() > 1) {
         ExtListIterator projIter = projList.nodeIterator();
         projIter.toStart();
         ProjListData current = (ProjListData) projIter.next();
         current.copyAssignments((ProjListData) projIter.next());
         projIter.remove();
      }
      mergedProj.resetAssignments();

      // 5. Measure the excess on all resources or job classes (by their representatives)
      for (Map.Entry<Object, Double> excessEntry : resExcess.entrySet()) {
         Object key = excessEntry.getKey();   // key: resource or jobClass 
         Verify.check(key != null);
         double totalExcess = 0.0;            // total amount of work excess for milestone
         Object keyMap = jobClassMap.getRepresentative(key); // should use the resource & job class representative
         AsgnMapData assignments = mergedProj.assignments.get(keyMap);  // assignment by resource/job class
         Verify.check(assignments != null);
         long mileFinish = -1;         // Keep track of out assignment list does not overlap
         // Gather all excess on all the tasks for one resource. Milestone approach
         ExtListIterator asgnIter = assignments.list.nodeIterator();
         for (asgnIter.toStart(); asgnIter.hasNext();) {
            AsgnListData asgnList = (AsgnListData) asgnIter.next();
            Verify.check(asgnList.start >= mileFinish); // non-overlapping assignment list
            mileFinish = asgnList.finish;          // last finish time 
            if (asgnList.rank > 0) {               // only selected assignments
               double excessWork = asgnList.getExcess(key);       // measure excess
               if (excessWork > 0.0) {
                  double excessDuration = asgnList.finish - asgnList.start;
                  Verify.check(excessDuration >= 0.0);
                  totalExcess += excessDuration * excessWork;     // weighted excess on this asgn list
               }
            }
         }
         // 6. Set milestone excess weight for this resource
         resExcess.put(key, totalExcess);   // excess work weight on this resource
      }

      // 7. Order the resources - larger excess first.
      HashMap<Object, Long> resMileRank = new HashMap<Object, Long>();  // temporary : resource priority
      long mileIndex = 0;
      for (Object obj : flagResList) {
         resMileRank.put(obj, mileIndex);         // initial priority rank.
         mileIndex += 1;
      }
      compOrder.clear();                         // ready to build a new order.
      while (resExcess.size() > 0) {             // until all ranked
         Object resMaxKey = null;                // look for max level resource
         double currentExcessWork = -1.0;
         long currentMileRank = -1;
         for (Map.Entry<Object, Double> excessEntry : resExcess.entrySet()) {
            Object key = excessEntry.getKey();   // key: resource or jobClass
            double totalExcess = excessEntry.getValue();       // get excess weight for this resource
            // Order resources
            Verify.check(resMileRank.containsKey(key));
            long mileRank = resMileRank.get(key);
            if (totalExcess > currentExcessWork || (totalExcess == currentExcessWork && mileRank < currentMileRank)) {
               currentExcessWork = totalExcess;    // gather the one with the largest excess
               resMaxKey = key;
               currentMileRank = mileRank;
            }
         }
         compOrder.addLast2(resMaxKey);  // add last resource to the ordered list
         resExcess.remove(resMaxKey);    // then remove from current list
      }
      return compOrder;
   }

   /**
    * Synchronize all projects
    */
   public void mergeProjects(LinkedNodeList<Object> compOrder) {
      refreshJobClassMap();
      projList.changedObjects.clear();
      projList.changedObjects.addAll(compOrder);
      if (loadProjects() == 0)
         return;

      // Displays errors
      SyncErrors mbErr = new SyncErrors(SyncErrors.MERGE_FAILED);
      SyncErrors asgnErr = new SyncErrors(SyncErrors.ASSIGNMENT_ERRORS);
      SyncErrors taskErr = new SyncErrors(SyncErrors.TASK_ERRORS);
      boolean foundWarning = false;
      
      if (validateConstraints()) {
         // Reset all links and constraints
         if (!syncPreference.isInterleave())
            projList.resetAll();

         // Check synchronized constraints
         SyncErrors constrErr = new SyncErrors(SyncErrors.CONSTRAINT_ERRORS, 0);
         sandbox.getUndoManager().beginEdit(1);
         boolean isConstValid = projList.checkConstraints(constrErr);
         int btn = 0;
         if (isConstValid == false) {
            constrErr.append(SyncErrors.CONSTRAINT_QUESTION);
            btn = constrErr.showDialog();
         }
         if (btn == 0) {            
            ProjListData mergedProj = projList.getFirst(); //assignments
            mergedProj.project = null;           // Flag merged project entry
            while (projList.size() > 1) {
               ExtListIterator projIter = projList.nodeIterator();
               projIter.toStart();
               ProjListData current = (ProjListData) projIter.next();
               ProjListData next = (ProjListData) projIter.next();
               if (!next.project.isReadOnly() && !(constrErr.contains(next.project))) {
                  // Merge assignments and update tasks
                  if (!current.resolveConflicts(next, taskErr, asgnErr)) {
                     mbErr.add(next.project);
                     if (next.project.isScheduledBackward())
                        foundWarning = true;
                  }
               }
               current.copyAssignments(next);
               projIter.remove();
            }
            projList.clear();
         } else {
            sandbox.getUndoManager().undoEdit(1);
         }
         sandbox.getUndoManager().endEdit();
      } 
      
      /**
       * Report errors
       */
      if (mbErr.getItemCount() > 0) {
         if (foundWarning)
            mbErr.append(SyncErrors.WARNING_NOTE);
         mbErr.showDialog();
      }
      taskErr.showDialog();
      asgnErr.showDialog();
   }

   public boolean validateConstraints() {
      boolean result = true;
      if (syncPreference.getMode() == 0 
          || syncPreference.getMode() == 1) {
         SyncErrors syncErrors = new SyncErrors(SyncErrors.OVERLAP_ERRORS, 2, 3);
         Project lastProject = null;
         ExtListIterator projIter = projList.nodeIterator();
         for (projIter.toStart(); projIter.hasNext(); ) {
            ProjListData current = (ProjListData) projIter.next();
            // Scan all tasks of current project
            TaskIterator taskIter = iterateTasks(current.project);
            for (taskIter.toStart(); taskIter.hasNext();) {
               Task task = (Task) taskIter.next();
               boolean containKey = false;
               ExtIterator assignmentIter = task.getAssignments();
               for (assignmentIter.toStart(); assignmentIter.hasNext();) {
                  Assignment assign = (Assignment) assignmentIter.next();
                  Object key = assign.getOwner();
                  if (current.assignments.getData(key) != null) {
                     containKey = true;
                     break;
                  }
               }
               if (containKey) {
                  if ((task.getBaselineDuration() != 0) && (task.getBaselineDuration() < task.getRemainingDuration())) {
                     if (lastProject != current.project) {
                        syncErrors.add(current.project);  
                        lastProject = current.project;
                     }
                     syncErrors.add(task);
                  }
               }
               if (syncErrors.isOverLimit()) {
                  break; // stop scanning
               }
            }
            if (syncErrors.isOverLimit()) {
               break; // stop scanning!
            }
         }
         if (syncErrors.showDialog() != 0) {   // no valid constraints
            result = false;
         }
      }      
      return result;
   }
   
   
   
   public static double minResourceSlot(Resource resource, long start, long finish, boolean isScheduled, double slope) {
      double rate = (double) Long.MAX_VALUE;
      ExtListIterator levelIter = resource.getUnitsIterator();   // its availability over time
      for (levelIter.toStart(); levelIter.hasNext();) {
         DatedDoubleSlot slot = (DatedDoubleSlot) levelIter.next();
         long time = slot.getStart();
         double level = slot.getValue();
         if (time <= start) {
            rate = level;
         } else if (time < finish){
            if (level < rate)
               rate = level;
         }
      }
      if (isScheduled)
         rate = rate * slope;
      return rate;

   }

   public static double maxRate(Assignment asgn) {
      double result=0.0;
      if (asgn != null) {
         double total = 0.0;
         ExtIterator rateIter = asgn.rateSlotIterator();   // its work rates, not its cost rates
         for (rateIter.toStart(); rateIter.hasNext();) {
            RateSlot rslot = (RateSlot) rateIter.next();
            double rate = rslot.getRate();
            if (rate > result) {
               result = rate;  
            }
         }
      }   
      return result;
   }

   /*
    * use specified duration type duration
    */
   public static double computeDurationMetric(Task task, int type, double slope) {
      double duration = 0.0;
      switch (type) {
      case 0:
         duration = task.getBaselineDuration();
         if (duration > 0)
            duration = Math.max(0, duration - task.getRemainingDuration());
         else
            duration = task.getRemainingDuration(); // only use remaining duration
         duration = duration * duration;
         break;
      case 1:
         duration = task.getBaselineDuration();
         if (duration > 0)
            duration = Math.max(0, duration - task.getRemainingDuration());
         else
            duration = task.getRemainingDuration(); // only use remaining duration
         break;
      case 2:
      case 5:
         duration = task.getRemainingDuration();
         break;
      case 3:
         duration = task.getBaselineDuration();
         if (duration > 0) {
            duration = Math.max(0, duration * slope - task.getRemainingDuration());
         } else {
            duration = task.getRemainingDuration(); // only use remaining duration
         }
         duration = duration * duration;
         break;
      case 4:
         duration = task.getBaselineDuration();
         if (duration > 0) {
            duration = Math.max(0, duration * slope - task.getRemainingDuration());
         } else {
            duration = task.getRemainingDuration(); // only use remaining duration
         }
         break;
      default:
         break;
      }// switch
      return duration;
   }

   public static long scaleToCalendar(double duration) {
      long result = 0;
      switch (Client.getPreferences().getSyncPreference().getMode()) {
      case 0:
         result = (long) Math.sqrt(duration);
         break;
      case 1:
         result = (long) (duration * Client.getPreferences().getSyncPreference().getBufferSize());
         break;
      case 2:
         result = (long) (duration * Client.getPreferences().getSyncPreference().getBufferMargin());
         break;
      default:
         break;
      }
      return result;
   }

   /**
    * add the minimum, and then round up to the scale value
    * 
    * @param time
    * @return
    */
   public static long adjustForCalendar(long time) {
      time = time + Client.getPreferences().getSyncPreference().getDuration();
      return (roundUpToScale(time, Client.getPreferences().getSyncPreference().getTimeScale()));
   }

   /**
    * search for a project date that moves the task start (or finish) to the desired moment
    * 
    * @param proj
    * @param task
    * @param now task start or task finish
    * @param desiredTime
    */
   public static boolean moveTaskTowardDate(Project proj, Task task, long now, long desiredTime) {
      if (desiredTime < 0)
         return true;
      if (proj.isReadOnly()) {
         return true;
      }
      boolean start = true;
      WorkSchedule calendar = proj.getWorkSchedule();
      long startTime = task.getStart();
      if (task.getFinish() == now) {
         startTime = task.getFinish();
         start = false;
      } else {
         Verify.check(task.getStart() == now);
      }
      if (startTime == desiredTime) {
         return true;
      }
      boolean found = false;
      int duration = 0;
      boolean collision = false;
      int overFlow = 0;
      long lastGood = 0L;
      long b = 0L;
      long a = 0L;
      long bVal = 0L;
      long aVal = 0L;
      long bsVal = -1;
      long asVal = -1;
      long lastA = -1;
      long lastB = -1;
      long workValue = calendar.getWorkBetween(now, desiredTime);

      if (!proj.isScheduledBackward()) {
         proj.prepareSchedule();
         if (desiredTime < startTime) {
            a = startTime;
            aVal = proj.getEnValue();
         } else {
            b = startTime;
            bVal = proj.getEnValue();
         }
         do {
            found = (startTime == desiredTime);

            if (!found) {

               // compute search step
               long step = 0;
               if (!collision) // if colliding use default else binary search
               {
                  if (workValue != 0) {
                     step = calendar.findWorkEndDefault(proj.getEnValue(), workValue) - proj.getEnValue();
                     workValue = 0;
                  } else if (a != 0 && b != 0) {
                     step = (bVal - proj.getEnValue() + aVal - proj.getEnValue()) / 2;
                  } else {
                     step = lastGood != 0 ? lastGood : desiredTime - startTime;
                  }
               }
               if (step == 0) // if collision
               {
                  if (!collision)
                     overFlow = 0;
                  collision = true;
                  step = desiredTime > startTime ? 1 : -1;
               }
               // compute the new guess
               double guess = proj.getEnValue() + step;
               if (guess < 0)
                  proj.setEnValue(0L);
               else if (guess > Long.MAX_VALUE)
                  proj.setEnValue(Long.MAX_VALUE);
               else
                  proj.setEnValue((long) guess);

               // align the guess with the work schedule
               long t = calendar.findWorkEndDefault(proj.getEnValue(), 0L);
               if (t != proj.getEnValue()) {
                  if (step < 0) {
                     proj.setEnValue(t);
                  } else {
                     proj.setEnValue(calendar.findWorkEndDefault(t, 1L) - 1);
                  }
               }
               proj.reschedule();

               if (start) {
                  startTime = task.getStart();
               } else {
                  startTime = task.getFinish();
               }
               if (startTime == desiredTime) {
                  found = true;
                  break;
               }

               if (startTime > desiredTime) {
                  a = startTime;
                  aVal = proj.getEnValue();
               } else {
                  b = startTime;
                  bVal = proj.getEnValue();
               }

               // Check whether we're going back and forth between the same two
               if (a != 0 && b != 0 && aVal == asVal && bVal == bsVal) {
                  proj.setEnValue(aVal);
                  proj.reschedule();

                  found = true;
               } else {
                  if ((a == 0 || b == 0) && (a != 0 && a == lastA || b != 0 && b == lastB)) {
                     lastGood = 2 * step;
                     // limit to one week in milliseconds
                     if (lastGood > 604800000L) {
                        lastGood = 604800000L;
                     } else if (lastGood < -604800000L) {
                        lastGood = -604800000L;
                     }
                  }

                  // saved the values this iteration
                  asVal = aVal;
                  bsVal = bVal;
                  lastA = a;
                  lastB = b;
               }
            }
            overFlow++;
         } while (!found && overFlow < 1000);
      } else
      {
         if (desiredTime < startTime) {
            a = startTime;
            aVal = proj.getStatusDateValue();
         } else {
            b = startTime;
            bVal = proj.getStatusDateValue();
         }
         do {
            found = (startTime == desiredTime);

            if (!found) {

               // compute search step
               long step = 0;
               if (!collision) // if colliding use default else binary search
               {
                  if (workValue != 0) {
                     step = calendar.findWorkEndDefault(proj.getStatusDateValue(), workValue) - proj.getStatusDateValue();
                     workValue = 0;
                  } else if (a != 0 && b != 0) {
                     step = (bVal - proj.getStatusDateValue() + aVal - proj.getStatusDateValue()) / 2;
                  } else {
                     step = lastGood != 0 ? lastGood : desiredTime - startTime;
                  }
               }
               if (step == 0) // if collision
               {
                  if (!collision)
                     overFlow = 0;
                  collision = true;
                  step = desiredTime > startTime ? 1 : -1;
               }
               // compute the new guess
               double guess = proj.getStatusDateValue() + step;
               if (guess < 0) {
                  proj.setStatusDateValue(0L);
               } else if (guess > Long.MAX_VALUE) {
                  proj.setStatusDateValue(Long.MAX_VALUE);
               } else {
                  proj.setStatusDateValue((long) guess);
               }
               // align the guess with the work schedule
               long t = calendar.findWorkEndDefault(proj.getStatusDateValue(), 0L);
               if (t != proj.getStatusDateValue()) {
                  if (step < 0) {
                     proj.setStatusDateValue(t);
                  } else {
                     proj.setStatusDateValue(calendar.findWorkEndDefault(t, 1L) - 1);
                  }
               }
               proj.reschedule();

               if (start) {
                  startTime = task.getStart();
               } else {
                  startTime = task.getFinish();
               }
               if (startTime == desiredTime) {
                  found = true;
                  break;
               }

               if (startTime > desiredTime) {
                  a = startTime;
                  aVal = proj.getStatusDateValue();
               } else {
                  b = startTime;
                  bVal = proj.getStatusDateValue();
               }

               // Check whether we're going back and forth between the same two
               if (a != 0 && b != 0 && aVal == asVal && bVal == bsVal) {
                  proj.setStatusDateValue(aVal);
                  proj.reschedule();

                  found = true;
               } else {
                  if ((a == 0 || b == 0) && (a != 0 && a == lastA || b != 0 && b == lastB)) {
                     lastGood = 2 * step;
                     // limit to one week in milliseconds
                     if (lastGood > 604800000L) {
                        lastGood = 604800000L;
                     } else if (lastGood < -604800000L) {
                        lastGood = -604800000L;
                     }
                  }
                  // saved the values this iteration
                  asVal = aVal;
                  bsVal = bVal;
                  lastA = a;
                  lastB = b;
               }
            }
            overFlow++;
         } while (!found && overFlow < 1000);
      }
      return found;
   }

   /**
    * search for a project date that brings the project to the desired date
    * 
    * @param proj
    * @param desiredFinishTime
    */
   public static boolean moveProjectFinishTowardDate(Project proj, long desiredFinishTime) {
      if (desiredFinishTime < 0)
         return true;
      if (proj.isReadOnly()) {
         return true;
      }

      boolean found = ((proj.isScheduledBackward() ? proj.getStatusDateValue() : proj.getStartTimeValue()) == desiredFinishTime);
      if (found) {
         return true;
      }
      boolean collision = false;

      int overFlow = 0;
      final long period = 60000L; // one minute
      long b = 0L;
      long a = 0L;
      long bVal = 0L;
      long aVal = 0L;

      if (!proj.isScheduledBackward()) {
         proj.prepareSchedule();
         if (desiredFinishTime < proj.getStartTimeValue()) {
            a = proj.getStartTimeValue();
            aVal = proj.getEnValue();
         } else {
            b = proj.getStartTimeValue();
            bVal = proj.getEnValue();
         }
         do {
            found = (proj.getStartTimeValue() == desiredFinishTime);

            if (!found) {

               // compute search step
               long step = 0;
               if (!collision) // if colliding use default else interpolate
               {
                  if (a != 0 && b != 0) {
                     step = (long) ((desiredFinishTime - proj.getStartTimeValue()) * ((double) (aVal - bVal) / (a - b)) + 0.5);
                  } else {
                     step = desiredFinishTime - proj.getStartTimeValue();
                  }
               }
               if (Math.abs(step) < period) // if collision
               {
                  if (!collision)
                     overFlow = 0;
                  collision = true;
                  step = desiredFinishTime > proj.getStartTimeValue() ? period : -period;
               }
               proj.setEnValue(proj.getEnValue() + step);
               proj.reschedule();

               if (proj.getStartTimeValue() == desiredFinishTime) {
                  found = true;
                  break;
               }

               if (proj.getStartTimeValue() > desiredFinishTime) {
                  a = proj.getStartTimeValue();
                  aVal = proj.getEnValue();
               } else {
                  b = proj.getStartTimeValue();
                  bVal = proj.getEnValue();
               }

               if (collision && aVal - bVal <= period) // no exact solution, use the closest one
               {
                  proj.setEnValue(aVal);
                  proj.reschedule();
                  found = true;
               }
            }
            overFlow++;
         } while (!found && overFlow < 100);
      } else {
         long newFinishTime = proj.getStatusDateValue();
         proj.setStatusDateValue(desiredFinishTime);
         proj.reschedule();
         found = proj.getStatusDateValue() != newFinishTime;
      }
      return found;
   }

   /**
    * search for a project date that brings the project to the desired start date
    * 
    * @param proj
    * @param desiredStartTime
    */
   public static boolean moveProjectStartTowardDate(Project proj, long desiredStartTime) {
      if (desiredStartTime < 0)
         return true;
      if (proj.isReadOnly()) {
         return true;
      }

      long now = proj.isScheduledBackward() ? proj.getFinishTimeValue() : proj.getEnValue();
      boolean found = (now <= desiredStartTime);
      if (found) {
         return true;
      }
      boolean collision = false;

      int overFlow = 0;
      final long period = 60000L; // one minute
      long b = 0L;
      long a = 0L;
      long bVal = 0L;
      long aVal = 0L;

      if (proj.isScheduledBackward()) {
         if (desiredStartTime < proj.getFinishTimeValue()) {
            aVal = proj.getStatusDateValue();
            a = proj.getFinishTimeValue();
         } else {
            bVal = proj.getStatusDateValue();
            b = proj.getFinishTimeValue();
         }
         do {
            found = (proj.getFinishTimeValue() == desiredStartTime);

            if (!found) {

               // compute search step
               long step = 0;
               if (!collision) // if colliding use default else interpolate
               {
                  if (a != 0 && b != 0) {
                     step = (long) ((desiredStartTime - proj.getFinishTimeValue()) * ((double) (aVal - bVal) / (a - b)) + 0.5);
                  } else {
                     step = desiredStartTime - proj.getFinishTimeValue();
                  }
               }
               if (step == 0) // if collision
               {
                  if (!collision)
                     overFlow = 0;
                  collision = true;
                  step = desiredStartTime > proj.getFinishTimeValue() ? period : -period;
               }
               proj.setStatusDateValue(proj.getStatusDateValue() + step);
               proj.reschedule();

               if (proj.getFinishTimeValue() == desiredStartTime) {
                  found = true;
                  break;
               }

               if (proj.getFinishTimeValue() > desiredStartTime) {
                  aVal = proj.getStatusDateValue();
                  a = proj.getFinishTimeValue();
               } else {
                  bVal = proj.getStatusDateValue();
                  b = proj.getFinishTimeValue();
               }

               if (collision && aVal - bVal <= period) // no exact solution, use the closest one
               {
                  proj.setStatusDateValue(bVal);
                  proj.reschedule();
                  found = true;
               }
            }
            overFlow++;
         } while (!found && overFlow < 100);
      } else {
         proj.prepareSchedule();
         long startValue = proj.getEnValue();
         proj.setEnValue(desiredStartTime);
         proj.reschedule();
         found = proj.getEnValue() != startValue;
      }
      return found;
   }

   /*
    * round the time up to a multiple of the scale step
    */
   public static long roundUpToScale(long time, TimeScale stride) {
      long stepValue = 1;
      switch (stride.getOrdinal()) {
         case 2:
             stepValue = TimeScale.MINUTE.getTickLength();
             break;
         case 3:
             stepValue = TimeScale.HOUR.getTickLength();
             break;
         case 4:
             stepValue = TimeScale.DAY.getTickLength();
             break;
         case 5:
             stepValue = TimeScale.WEEK.getTickLength();
             break;
         case 6:
             stepValue = TimeScale.MONTH.getTickLength();
             break;
         default:
             break;
      }      
      long remain = time % stepValue;
      if (remain > 0)
          time = time - remain + stepValue; 
      return time;
   }

}
