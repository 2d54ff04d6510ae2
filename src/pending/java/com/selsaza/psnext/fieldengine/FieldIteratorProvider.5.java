package com.selsaza.psnext.fieldengine;

import com.selsaza.psnext.approval.ApprovalPerson;
import com.selsaza.psnext.collaboration.ForumFile;
import com.selsaza.psnext.costmgr.Cost;
import com.selsaza.psnext.framework.LoadInterruptedException;
import com.selsaza.psnext.framework.Organization;
import com.selsaza.psnext.framework.ProjectHash;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.mail.BatchAsgnSumPerson;
import com.selsaza.psnext.mail.BatchIssueSumPerson;
import com.selsaza.psnext.mywork.CalendarInputs;
import com.selsaza.psnext.portfoliocontrol.PortfolioFolder;
import com.selsaza.psnext.portfoliocontrol.SandboxRankingData;
import com.selsaza.psnext.projectplanner.AsgnSummaryPerson;
import com.selsaza.psnext.projectplanner.Assignment;
import com.selsaza.psnext.projectplanner.LaborAssignment;
import com.selsaza.psnext.projectplanner.NonLaborAssignment;
import com.selsaza.psnext.projectplanner.Project;
import com.selsaza.psnext.projectplanner.ResourceRequest;
import com.selsaza.psnext.projectplanner.Task;
import com.selsaza.psnext.projectplanner.TaskIterator;
import com.selsaza.psnext.reports.Block;
import com.selsaza.psnext.resourcemgr.LaborResource;
import com.selsaza.psnext.resourcemgr.ResourceCommitment;
import com.selsaza.psnext.util.CollectionExtIterator;
import com.selsaza.psnext.util.CompoundCriteria;
import com.selsaza.psnext.util.Criteria;
import com.selsaza.psnext.util.CriteriaExtIterator;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.LinkedNodeList;
import com.selsaza.psnext.util.LogicalCriteria;
import com.selsaza.psnext.util.OutlineNode;
import com.selsaza.psnext.util.Slot;
import com.selsaza.psnext.util.Verify;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.TreeSet;

///  Iterator generation methods and other core functionality for the FieldDataProvider hierarchy.
///
public class FieldIteratorProvider implements FDPContextProvider
{
   private static final ResourceBundle bundle = ExtResourceBundle.forBaseName("fieldengine.FieldIteratorProvider");
   static public final String[] levelNames = { bundle.getString("None"), bundle.getString("Parents_Only"), bundle.getString("Children_Only"),
                                               bundle.getString("Specific_Levels") };
   static public final boolean[] flags = new boolean[34];

   private Sandbox sandbox;
   private long contextId;
   
   public boolean active = false;
   public long asOfTime;

   /// When set, returned as is by {@link #getProviderIterator(FieldIteratorFilterProvider)}.
   private ExtIterator cachedIterator = null;
   
   ///
   /// A filter for {@link #iteratorFor(int, com.selsaza.psnext.fieldengine.FieldIteratorProvider.FieldIteratorFilterProvider)}.
   ///
   public interface FieldIteratorFilterProvider
   {
      /// Returns the field contributing the outer (scanned) loop if any.
      FilterField getFilterField();

      /// Returns the set chain if any contributing the outer (scanned) loop.
      ExpressionField getExpressionField();

      int getFilterType();

      int getLevel();

      int getDepth();

      Slot getSlot();

      int getMode();

      /// Tests whether a level contributes to the outer (scanned) loop iteration.
      boolean acceptsLevel(int level);

      boolean acceptsType(int type);

      /// Returns true if the provider has field values that may need to be applied to the outer loop.
      boolean hasFilterValues();

      boolean accepts(Sandbox sandbox, FieldDataProvider provider);

      /// Tests whether an object contributes to the outer (scanned) loop iteration.
      boolean acceptsObject(Object object);

      boolean isLevelEnabled(int level);

      boolean isActive();
   }

   /// Criteria that accepts everything, preloading each project it sees.
   static class PreLoadCriteria implements Criteria
   {
      public long loadFlags = 0L;

      public PreLoadCriteria(long loadFlags)
      {
         this.loadFlags = loadFlags;
      }

      public PreLoadCriteria(PreLoadCriteria criteria)
      {
         loadFlags = criteria.loadFlags;
      }

      @Override
      public boolean equals(Object o)
      {
         return o instanceof PreLoadCriteria;
      }

      @Override
      public boolean accepts(Object o)
      {
         if (Thread.currentThread().isInterrupted())
            return false;
         if (o instanceof Project)
            ((Project) o).preload(loadFlags);
         return true;
      }

      @Override
      public Object clone()
      {
         return new PreLoadCriteria(this);
      }
   }

   /// Criteria that accepts the members of a set.
   static class SetCriteria implements Criteria
   {
      private Set set;

      public SetCriteria(Set set)
      {
         this.set = set;
      }

      @Override
      public boolean accepts(Object o)
      {
         return set.contains(o);
      }

      @Override
      public Object clone()
      {
         return new SetCriteria(set);
      }
   }
   
   ///
   /// This method resolves a FieldDataProvider given another FieldDataProvider
   /// and an indication of what class of provider is needed.  The resolved provider
   /// will relate to the original provider in some logical way (Project owning a Task, etc).
   ///
   /// @param provider the provider that is a starting point for resolving a new provider.
   /// @param id the id of the provider type required by the relationship
   /// @return the provider that from the indicated relationship, or null.
   public FieldDataProvider resolveProvider(FieldDataProvider provider, int id)
   {
      if (provider == null)
         return null;

      int objectId = provider.getFieldDataProviderId();
      // Asking for the provider's own type returns it unchanged, so no relationship lookup is
      // needed.
      if (objectId == id)
         return provider; // shortcut if they're the same.

      // Id 0 always resolves to the sandbox root provider, whatever the starting provider is.
      if (id == 0)
      {
         return sandbox.getRootProvider();
      }

      // A view provider (id below -1) asked for a regular type resolves through its own iterator
      // field, so this check must come before the general view lookup below.
      if (provider.getFieldDataProviderId() < -1 && provider instanceof ViewFieldDataProvider && id > 0)
         return ((ViewFieldDataProvider)provider).resolveIteratorField(this, id);
      // Any requested id below -1 names a view provider, which is found by search rather than by
      // the fixed relationships in the switch.
      if (id < -1)
         return findViewFieldDataProvider(sandbox, provider, id);

      // Each outer case is the starting provider's type and each inner case the requested type;
      // any pairing not listed falls through to null.
      switch (objectId)
      {
         case 1: // project
            switch (id)
            {
               case 7:
                  return currentProject().getOwnerOrganization();
            }
            break;
         case 2: // task
            switch (id)
            {
               case 1:
                  return currentTask().getProject();
               case 5:
                  // The assignment is matched by resource identity, so without a current resource
                  // there is nothing to match and the result is null.
                  if (currentResource() != null)
                  {
                     ExtIterator i = currentTask().laborAssignments();
                     for (i.reset(); i.hasNext();)
                     {
                        Assignment a = (Assignment)i.next();
                        if (a.getResource() == currentResource())
                        {
                           return a;
                        }
                     }
                  }
                  break;
               case 12:
                  // Without a current cost no cost assignment can be matched, so null is returned.
                  if (currentCost() != null)
                  {
                     ExtIterator i = currentTask().costAssignments();
                     for (i.reset(); i.hasNext();)
                     {
                        NonLaborAssignment a = (NonLaborAssignment)i.next();
                        if (a.getCost() == currentCost())
                        {
                           return a;
                        }
                     }
                  }
                  break;
               case 19:
                  return currentTask().getProject().getPortfolioFolder();
            }
            break;
         case 4: // task step
            switch (id)
            {
               case 1:
                  return currentTaskStep().getTask().getProject();
               case 2:
                  return currentTaskStep().getTask();
               case 19:
                  return currentTaskStep().getTask().getProject().getPortfolioFolder();
            }
            break;
         case 5: // labor assignment
            switch (id)
            {
               case 1:
                  return currentAssignment().getProject();
               case 2:
                  return currentAssignment().getTask();
               case 6:
                  return (LaborResource)currentAssignment().getResource();
               case 7:
                  return currentAssignment().getOrganization();
               case 8:
                  return currentAssignment().getJobClassification();
               case 19:
                  return currentAssignment().getProject().getPortfolioFolder();
            }
            break;
         case 6: // labor resource
            switch (id)
            {
               case 5:
                  // Matching needs both a current task and a current resource; without a task the
                  // result is null.
                  if (hasTask())
                  {
                     ExtIterator i = currentTask().laborAssignments();
                     for (i.reset(); i.hasNext();)
                     {
                        Assignment a = (Assignment)i.next();
                        if (a.getResource() == currentResource())
                        {
                           return a;
                        }
                     }
                  }
                  break;
               case 7:
                  return ((LaborResource)getCurrent(6)).getOrganization();
               case 8:
                  return ((LaborResource)getCurrent(6)).getJobClassification();
               case 10:
                  return sandbox.getUserDirectory().findUser(currentResource().getPersonInternalId());
            }
            break;
         case 10: // user
            switch (id)
            {
               case 6:
                  return currentUser().getResource(sandbox);
               case 7:
                  return currentUser().getOrganization();
               case 8:
                  return currentUser().getJobClassification();
            }
            break;
         case 11: // cost
            switch (id)
            {
               case 7:
                  return currentCost().getOrganization();
               case 12:
                  // Matching needs a current task to scan; without one the result is null.
                  if (hasTask())
                  {
                     ExtIterator i = currentTask().costAssignments();
                     for (i.reset(); i.hasNext();)
                     {
                        NonLaborAssignment a = (NonLaborAssignment)i.next();
                        if (a.getCost() == currentCost())
                        {
                           return a;
                        }
                     }
                  }
                  break;
               case 15:
                  return currentCost().getCostCategory();
            }
            break;
         case 12: // cost assignment
            switch (id)
            {
               case 1:
                  return currentNonLabor().getProject();
               case 2:
                  return currentNonLabor().getTask();
               case 7:
                  return currentNonLabor().getOrganization();
               case 11:
                  return (Cost)currentNonLabor().getResource();
               case 15:
                  // A cost assignment may have no resource, in which case no cost category can be
                  // reached and null is returned.
                  if (currentNonLabor().getResource() != null)
                     return ((Cost)currentNonLabor().getResource()).getCostCategory();
                  break;
               case 19:
                  return currentNonLabor().getProject().getPortfolioFolder();
            }
            break;
         case 14: // timesheet
            switch (id)
            {
               case 1:
                  return currentTimesheet().getProject();
               case 2:
                  return currentTimesheet().getTask();
               case 5:
                  return currentTimesheet().getAssignment();
               case 6:
                  return currentTimesheet().getResource();
               case 7:
                  return currentTimesheet().getOrganization();
               case 8:
                  return currentTimesheet().getJobClassification();
               case 10:
                  return sandbox.getUserDirectory().findUser(currentTimesheet().getResource().getInternalId());
               case 19:
                  return currentTimesheet().getProject().getPortfolioFolder();
            }
            break;
         case 15: // cost category
            switch (id)
            {
               case 7:
                  return currentCostCategory().getOrganization();
            }
            break;
         case 16: // task inputs
            switch (id)
            {
               case 1:
                  return currentTaskInputs().getProject(sandbox);
               case 2:
                  return currentTaskInputs().getTask(sandbox);
               case 10:
                  return sandbox.getUserDirectory().findUser(currentTaskInputs().userId);
               case 19:
                  return currentTaskInputs().getProject(sandbox).getPortfolioFolder();
            }
            break;
         case 17: // issue
            switch (id)
            {
               case 1:
                  return currentIssue().getProject(sandbox);
               case 7:
                  return currentIssue().getOwnerOrganization();
               case 19:
               {
                  Project p = currentIssue().getProject(sandbox);
                  // An issue may belong to no project; the folder is only resolved when a project
                  // exists.
                  if (p != null)
                     return p.getPortfolioFolder();
                  break;
               }
            }
            break;
         case 18: // assignment inputs
            switch (id)
            {
               case 1:
                  return currentAssignmentInputs().getProject(sandbox);
               case 2:
                  return currentAssignmentInputs().getTask(sandbox);
               case 5:
                  return currentAssignmentInputs().getAssignment(sandbox);
               case 6:
                  return currentAssignmentInputs().getResource(sandbox);
               case 10:
                  return sandbox.getUserDirectory().findUser(currentAssignmentInputs().userId);
               case 19:
                  return currentAssignmentInputs().getProject(sandbox).getPortfolioFolder();
            }
            break;
         case 20: // resource request
            switch (id)
            {
               case 1:
                  return ((ResourceRequest)getCurrent(20)).getProject(sandbox);
               case 2:
                  return ((ResourceRequest)getCurrent(20)).getTask(sandbox);
               case 7:
                  return ((ResourceRequest)getCurrent(20)).getOrganization();
               case 8:
                  return ((ResourceRequest)getCurrent(20)).getJobClassification();
               case 19:
               {
                  Project p = ((ResourceRequest)getCurrent(20)).getProject(sandbox);
                  if (p != null)
                     return p.getPortfolioFolder();
                  break;
               }
            }
            break;
         case 21: // resource commitment
            switch (id)
            {
               case 1:
               {
                  ResourceCommitment current = (ResourceCommitment)getCurrent(21);
                  // The project is reached through the request, so a commitment whose request
                  // cannot be found yields null.
                  if (current.findRequest(sandbox) != null)
                     return current.getRequest().getProject(sandbox);
                  break;
               }
               case 7:
                  return ((ResourceCommitment)getCurrent(21)).getOrganization();
               case 19:
               {
                  ResourceCommitment current = (ResourceCommitment)getCurrent(21);
                  // Both the request and its project may be missing; either gap yields null rather
                  // than a folder.
                  if (current.findRequest(sandbox) != null)
                  {
                     Project proj = current.getRequest().getProject(sandbox);
                     if (proj != null)
                        return proj.getPortfolioFolder();
                  }
                  break;
               }
               case 20:
                  return ((ResourceCommitment)getCurrent(21)).findRequest(sandbox);
            }
            break;
         case 22: // forum file
            switch(id)
            {
               case 1:
                  return currentForum().getProject(sandbox);
               case 7:
                  return ((ForumFile)getCurrent(22)).getOwnerOrganization();
               case 19:
               {
                  Project p = currentForum().getProject(sandbox);
                  if (p != null)
                     return p.getPortfolioFolder();
                  break;
               }
            }
            break;
         case 23: // approval person
            switch(id)
            {
               case 7:
                  return ((ApprovalPerson)getCurrent(23)).getOrganization();
            }
            break;
         case 24: // calendar inputs
            switch(id)
            {
               case 7:
                  return ((CalendarInputs)getCurrent(24)).getOrganization(sandbox);
            }
            break;
         case 25: // assignment summary person
            switch(id)
            {
               case 1:
                  return ((AsgnSummaryPerson)getCurrent(25)).getProject();
               case 2:
                  return ((AsgnSummaryPerson)getCurrent(25)).getTask();
               case 5:
                  return ((AsgnSummaryPerson)getCurrent(25)).getAssignment();
               case 6:
                  return ((AsgnSummaryPerson)getCurrent(25)).getResource();
               case 7:
                  return ((AsgnSummaryPerson)getCurrent(25)).getOrganization();
            }
            break;
         case 26: // batch assignment summary person
            switch(id)
            {
               case 1:
                  return ((BatchAsgnSumPerson)getCurrent(26)).getProject();
               case 2:
                  return ((BatchAsgnSumPerson)getCurrent(26)).getTask();
               case 5:
                  return ((BatchAsgnSumPerson)getCurrent(26)).getAssignment();
               case 6:
                  return ((BatchAsgnSumPerson)getCurrent(26)).getResource();
               case 7:
                  return ((BatchAsgnSumPerson)getCurrent(26)).getOrganization();
            }
            break;
         case 27: // batch issue summary person
            switch(id)
            {
               case 1:
                  return ((BatchIssueSumPerson)getCurrent(27)).getProject();
               case 2:
                  return ((BatchIssueSumPerson)getCurrent(27)).getTask();
               case 5:
                  return ((BatchIssueSumPerson)getCurrent(27)).getAssignment();
               case 6:
                  return ((BatchIssueSumPerson)getCurrent(27)).getResource();
               case 7:
                  return ((BatchIssueSumPerson)getCurrent(27)).getOrganization();
            }
            break;
         case 28: // portfolio ranking data
            switch(id)
            {
               case 1:
                  return ((SandboxRankingData.RankingDataObject)getCurrent(28)).getProject();
               case 10:
                  return ((SandboxRankingData.RankingDataObject)getCurrent(28)).getUser();
               case 19:
                  return ((SandboxRankingData.RankingDataObject)getCurrent(28)).getPortfolioFolder();
            }
            break;
         // This provider type resolves every requested id through the generic resolver rather than
         // a fixed table.
         case 29:
            return resolveFieldDataProvider(getSandbox(), provider, id);
      }

      return null;
   }

   /**
    * Get the filtered iterator for the given dynamic field ID.
    * 
    * @param objectPart
    *           the dynamic field ID to build the iterator for
    * @param provider
    *           the field data provider used as the current context while
    *           the iterator is built
    * @return an iterator filtered by the criteria of objectPart
    */
   public ExtIterator getFilteredIterator(int objectPart, FieldDataProvider provider)
   {
      int objectId = provider.getFieldDataProviderId();
      
      // View providers carry ids below -1 and cannot be installed as a current by id, so only ids
      // of -1 and above are allowed here.
      Verify.check(objectId >= -1, "getFilteredIterator should not be called with View FDPs.");
      
      // Get the saved current which will be restored later 
      FieldDataProvider saved = getCurrent(objectId);

      // Set the provider as the current
      putContext(objectId, (Object) provider);
      
      // The null filter makes iteratorFor build the unfiltered iterator for objectPart; the
      // criteria for objectPart are applied once, afterwards, to the result.
      ExtIterator i0 = iteratorFor(objectPart, (FieldIteratorFilterProvider)null);

      // Restore the current
      putContext(objectId, (Object) saved);
      
      // Restoring the saved current before returning keeps the provider from leaking into the
      // context seen by later calls, even though the iterator built above was created while it was
      // current.
      return applyCriteria(i0, getCriteria(objectPart));
   }
   
   /**
    * Simple fetch of iterator for the ContextId.
    * @return an iterator for the ContextId or the current project.
    */
   public ExtIterator getIterator() {
      return getProviderIterator((FieldIteratorFilterProvider) null);
   }
   
   /**
    * Simple fetch of iterator for the Filter and ContextId.
    * @param otpOrNull a filter or Block provider to check.
    * @return an iterator for the ContextId or the current project.
    */
   public ExtIterator getProviderIterator(FieldIteratorFilterProvider otpOrNull)
   {
      // A cached iterator short-circuits all context checks, including the current project and
      // folder restriction.
      if ( cachedIterator != null )
         return cachedIterator;
      
      ExtIterator i0 = null;
      // A current project narrows the scan to that single project; otherwise the context id picks
      // the project source.
      if (hasProject())
         i0 = singletonIterator(currentProject());
      else
      {
         // Context 128 uses the sandbox's own project iterator when one is set, falling back to
         // this provider.
         if (contextId == 128L)
         {
            i0 = (sandbox.iteratorProvider != null ? sandbox.iteratorProvider : this).projectIterator();
         }
         else if ((contextId & 0x8006L) != 0L)
            i0 = sandbox.getContextProjects(contextId);
         else
            i0 = sandbox.getRootProvider().getProjects(contextId, 1);
         // if the data provider is a folder then restrict to the folder contents
         FieldDataProvider iftt = getCurrent(19);
         // Only a portfolio folder restricts the projects; any other current of type 19, or none,
         // leaves the set as is.
         if (iftt instanceof PortfolioFolder)
         {
            i0 = new CriteriaExtIterator(i0, new PortfolioCriteria((PortfolioFolder) iftt, otpOrNull != null && otpOrNull.isActive(), null));
         }
      }
      // Reset so callers always start from the first project, including on a reused iterator.
      i0.reset();
      return i0;
   }
   
   /**
    * Return an iterator over the hashed assignments and cost assignments
    * of the current organization.
    * @param o
    *           an organization object
    * @param dfipo
    *           a field criteria object to be filtered by
    * @return an iterator that contains the collected assignments
    */
   private ExtIterator getOrgHashIterator(Organization o, FieldIteratorFilterProvider dfipo)
   {
      try
      {
         ExtIterator ai;
         ExtIterator ci;
         // An accepted organization takes all its hashes; otherwise only the current
         // organization's own hashes are used.
         if (dfipo.acceptsObject(o))
         {
            ai = sandbox.allAssignmentHashes(currentOrganization());
            ci = sandbox.allCostHashes(currentOrganization());
         }
         else
         {
            ai = sandbox.assignmentHashes(currentOrganization());
            ci = sandbox.costHashes(currentOrganization());
         }

         // Assignments must be loaded before their hashes are read, or the range lookup would see
         // incomplete data.
         ProjectHash.loadAssignmentsFor(sandbox, ai, false);
         ProjectHash.loadCostAssignments(sandbox, ci, false);
         // A set removes items that appear in more than one hash.
         HashSet<Object> s = new HashSet<Object>();

         // add all hashed assignments to the iterator
         addHashedItems(s, ai);
         // then add all the hashed cost assignments as well
         addHashedItems(s, ci);

         return new CollectionExtIterator(s);
      }
      catch (LoadInterruptedException e)
      {
         // An interrupted load yields an empty iterator instead of a partial result.
         return new LinkedNodeList.EmptyListItr<Object>();
      }
   }

   /**
    * Add the hashed items within the sandbox's range to a collection
    * 
    * @param s
    *           the collection to add to
    * @param i
    *           the iterator of hash providers, may be null
    */
   private void addHashedItems(Collection s, ExtIterator i)
   {
      // A null iterator of hash providers adds nothing.
      if (i != null)
      {
         for (i.reset(); i.hasNext();)
         {
            ProjectHash.HashProvider hp = (ProjectHash.HashProvider) i.next();
            // Only items between the sandbox range start and end are taken.
            ExtIterator hi = hp.getHash(sandbox).itemsBetween(sandbox.getRangeStart(), sandbox.getRangeEnd(), false);
            hi.reset();
            while (hi.hasNext())
               s.add(hi.next());
         }
      }
   }

   /**
    * Return an iterator over the assignments and cost assignments of
    * the given organization, or of the current organization's hashes
    * when the filter does not accept it.
    * @param o
    *           an organization object
    * @param dfipo
    *           a field criteria object to be filtered by
    * @return an iterator that contains the collected assignments
    */
   private ExtIterator getOrgAssignmentIterator(Organization o, FieldIteratorFilterProvider dfipo)
   {
      try
      {
         ExtIterator ai;
         ExtIterator ci;
         // When the filter accepts the given organization, its full hashes are used; otherwise the
         // current organization's own hashes are used.
         if (dfipo.acceptsObject(o))
         {
            ai = sandbox.allAssignmentHashes(o);
            ci = sandbox.allCostHashes(o);
         }
         else
         {
            ai = sandbox.assignmentHashes(currentOrganization());
            ci = sandbox.costHashes(currentOrganization());
         }

         ProjectHash.loadAssignmentsFor(sandbox, ai, false);
         // Cost hashes here go through the same assignment loader as labor hashes.
         ProjectHash.loadAssignmentsFor(sandbox, ci, false);
         HashSet<Object> s = new HashSet<Object>();

         // add all the assignments to the set
         addAllHashedItems(s, ai);
         // and add all the cost assignments to the set
         addAllHashedItems(s, ci);

         return new CollectionExtIterator(s);
      }
      catch (LoadInterruptedException e)
      {
         // An interrupted load yields an empty iterator instead of a partial result.
         return new LinkedNodeList.EmptyListItr<Object>();
      }
   }

   /**
    * Copy the hashed objects from the sandbox's range start onwards into a collection
    * 
    * @param s
    *           the collection to add elements to
    * @param i
    *           the iterator of hash providers
    */
   private void addAllHashedItems(Collection s, ExtIterator i)
   {
      // Unlike addHashedItems this takes no null iterator and has no range end, keeping everything
      // from the range start onward.
      for (i.reset(); i.hasNext();)
      {
         ProjectHash.HashProvider hp = (ProjectHash.HashProvider) i.next();
         Iterator hi = hp.getHash(sandbox).itemsFrom(sandbox.getRangeStart());
         while (hi.hasNext())
            s.add(hi.next());
      }
   }
   
   /**
    * Picks the task source from the most specific current in a fixed order: task, issue, forum
    * file, labor assignment, timesheet, cost assignment, task step, then broader contexts.
    */
   private ExtIterator getDefaultIterator(FieldIteratorFilterProvider otp)
   {
      if (hasTask())
      {
         return singletonIterator(currentTask());
      }
      else if (currentIssue() != null)
      {
         if (currentIssue().getTask(sandbox) != null)
            return singletonIterator(currentIssue().getTask(sandbox));
         else
            return new LinkedNodeList.EmptyListItr<Object>();
      }
      else if (currentForum() != null)
      {
         if (currentForum().getTask(sandbox) != null)
            return singletonIterator(currentForum().getTask(sandbox));
         else
            return new LinkedNodeList.EmptyListItr<Object>();
      }
      else if (hasAssignment())
      {
         LaborAssignment asgn = currentAssignment();
         Task t = asgn.getTask();
         // An assignment whose task link is not set is resolved by lookup; if that also fails the
         // result is empty.
         if( t == null )
         {
           t = asgn.findTask(); 
         }
         if( t != null )
            return new TaskIterator(t, null);
         return new LinkedNodeList.EmptyListItr<Object>();   
      }
      else if (currentTimesheet() != null)
      {
         Task t = currentTimesheet().getTask();
         return new TaskIterator(t, null);
      }
      else if (hasCurrent(12))
      {
         NonLaborAssignment nla = currentNonLabor();
         Task t = nla.getTask();
         if( t == null )
         {
            // As with labor assignments, an unlinked task is looked up, and an empty iterator is
            // returned when none is found.
            t = nla.findTask(); 
         }
         if( t != null )
            return new TaskIterator(t, null);
         return new LinkedNodeList.EmptyListItr<Object>();   
      }
      else if (currentTaskStep() != null)
      {
         return new TaskIterator(currentTaskStep().getTask(), null);
      }
      else
      {
         // a task filter field carrying the 0x40000 flag is resolved through a query
         if( otp != null )
         {
            FilterField ff = otp.getFilterField();
            // A task filter field with flag 0x40000 is turned into a where clause and run as a
            // task query over the context projects.
            if( ff != null && ff.getProviderId() == 2 && 
                  (ff.getFlags() & 0x40000)!=0 )
            {
               String where = ff.toSqlClause(sandbox, 2, (Slot) null);
               return sandbox.getTaskQuery().select(getProviderIterator(otp), where);
            }
         }

         // Resource, cost, job class and skill are tried in that order; only the first one present
         // decides the tasks.
         if (currentResource() != null)
            return ProjectHash.tasksFor(sandbox, getProviderIterator(otp), currentResource());
         else if (currentCost() != null)
            return ProjectHash.tasksFor(sandbox, getProviderIterator(otp), currentCost());
         else if (currentJobClass() != null)
            return ProjectHash.tasksFor(sandbox, getProviderIterator(otp), currentJobClass());
         else if (currentSkill() != null)
            return ProjectHash.tasksFor(sandbox, getProviderIterator(otp), currentSkill());
         else if (currentOrganization() != null)
            return getOrgAssignmentIterator(currentOrganization(), otp);
         else if (hasProject())   
            return createTaskIterator(sandbox, singletonIterator(currentProject()), null);
         else
            return createTaskIterator(sandbox, getProviderIterator(otp), null);
      }
   }
   
   /**
    * Create a TaskIterator for tasks within the Projects in this iterator,
    * first handing each project that needs loading to the sandbox.
    * 
    * @param originator the sandbox holding the projects
    * @param i0 the iterator of Projects.
    * @param criteria an optional iterator criteria.
    * @return an iterator of tasks within the given projects.
    */
   static public ExtIterator createTaskIterator(Sandbox originator, ExtIterator i0, Criteria criteria )
   {
      // Every project that needs loading is loaded before tasks are iterated, and the same
      // iterator is then reused for the tasks.
      i0.reset();
      for (; i0.hasNext();)
      {
         Project p = (Project) i0.next();
         if (p.needsLoading())
               originator.loadProject(p);
      }

      return new TaskIterator(i0, criteria);
   }
   
   private ExtIterator getBlockIterator(FieldIteratorFilterProvider otp)
   {
      // Block iteration applies only when the filter accepts the task level; otherwise the default
      // iterator is filtered.
      if (otp != null && otp.acceptsLevel(2))
      {
         if (otp.hasFilterValues() && otp instanceof Block)
         {
            Block theBlock = (Block) otp;
            // Hierarchy level 0 builds the full loop set once; deeper levels reuse it to accept
            // child tasks.
            if (theBlock.hierarchyLevel == 0)
            {
               // we are pre-loading the projects...
               {
                  // force loading of projects
                  ExtIterator ci2 = iteratorFor(1, (FieldIteratorFilterProvider) null);
                  // Load flags of -1 preload every project; stepping through the iterator to the
                  // end triggers the loading.
                  ci2 = new CriteriaExtIterator(ci2, new PreLoadCriteria(-1L));
                  // let's run the iterator to load all the projects...
                  ci2.reset();
                  while (ci2.hasNext())
                     ci2.next();
               }

               ExtIterator oi = getDefaultIterator(otp);
               // do ALL the CPU work in this iterator...
               Criteria test = buildCriteria(otp);
               // Criteria are set on a task iterator directly when it allows that once; otherwise
               // the iterator is wrapped.
               if ( !(oi instanceof TaskIterator) ||
                  !((TaskIterator)oi).setCriteriaOnce(test))
                  oi = new CriteriaExtIterator(oi, test);
               
               // Ordering by the task comparator keeps the set in task order, and parents added
               // below are not duplicated.
               theBlock.loopSet = new TreeSet<>( ProjectHash.taskComparator );
               
               for (oi.reset(); oi.hasNext(); )
               {
                  Object inItem = oi.next();
                  theBlock.loopSet.add(inItem);
                  // add parents if available
                  if (inItem instanceof OutlineNode)
                  {
                     // Ancestors of each matching task are added so the outline keeps the path
                     // down to every match.
                     OutlineNode onn = ((OutlineNode) inItem).getParent2();
                     while (onn != null)
                     {
                        theBlock.loopSet.add(onn);
                        onn = onn.getParent2();
                     }
                  }
               }

               oi = new CriteriaExtIterator( new CollectionExtIterator(theBlock.loopSet), levelCriteria(otp));
               return oi;
            }
            else
            {
               Task psTask = currentTask();
               if (psTask != null)
               {
                  psTask.loadChildren();

                  ExtIterator i1 = psTask.childIterator();
                  // A task without a child iterator yields null, not an empty iterator.
                  if (i1 == null)
                  {
                     return null;
                  }
                  
                  Criteria childCrit = buildCriteria(otp);
                  LogicalCriteria test = new LogicalCriteria();
                  Criteria taskComparison;
                  if (childCrit != null)
                  {
                     taskComparison = new CompoundCriteria( childCrit, new TaskCurrentsCriteria());
                  } else
                  {
                     taskComparison = new TaskCurrentsCriteria();
                  }

                  // A child passes if it is in the top-level loop set or matches the filter and
                  // task currents, provided its level is allowed.
                  test.addAlternative(new SetCriteria(((Block)otp).loopSet));
                  test.addAlternative(taskComparison);

                  test.setPrerequisite( getLevelCriteria(otp, 2) );
                  return new CriteriaExtIterator(i1, test);
               } 
            }
            
         }
         // A current task limits the scan to its loaded children; a null child iterator again
         // yields null.
         if (hasTask())
         {
            currentTask().loadChildren();
            ExtIterator i = currentTask().childIterator();
            if (i == null)
            {
               return null;
            }
            return applyFilter(i, otp, 2);
         }
         else if (currentResource() == null && currentOrganization() == null && currentJobClass() == null && currentSkill() == null)
         {
            return createTaskIterator(sandbox, getProviderIterator(otp), levelCriteria(otp));
         }
      }
      return applyFilter(getDefaultIterator(otp), otp, 2);
   }
}
