/*
 * Wraps the forum thread attached to a TimesheetAssignment and acts as the topic that CollabPost
 * objects belong to. One constructor wraps an existing thread; the other creates and saves a new
 * thread, but only if the assignment has none yet. getPosts loads the thread's posts and wraps
 * each in a CollabPost. delete locks the topic, queues every post, its attachment records and the
 * thread with state 4, and writes them in one NotesDialog.saveAllChanges call. lockTopic checks
 * collaboration access, locks type-1 threads through CollaborationUtilities and refreshes mThread
 * from the locked copy; CollabPost calls it before every save or delete.
 */
package com.selsaza.psnext.api;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.collaboration.CollaborationDatabaseOperationResult;
import com.selsaza.psnext.collaboration.CollaborationUtilities;
import com.selsaza.psnext.collaboration.ForumAttachment;
import com.selsaza.psnext.collaboration.ForumAttachmentLink;
import com.selsaza.psnext.collaboration.ForumThread;
import com.selsaza.psnext.mywork.NotesDialog;
import com.selsaza.psnext.util.ErrorProcessing;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.Util;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.ResourceBundle;

public class CollabTopic implements PSObject
{

   public static ResourceBundle res = ExtResourceBundle.forBaseName("api.CollabTopic");

  
   /**
    * Public because CollabPost reads it for ids and counts and passes it to unlockThread. delete
    * sets it to null.
    */
   public ForumThread mThread = null;

   /**
    * Its tsAssign provides and stores the thread, and delete clears its mNotes.
    */
   public TimesheetAssignment mAssignment = null;

   private boolean deleted = false;

   public String getCategoryName()
   {
      return "CollabTopic";
   }

   public String toString()
   {
      if (deleted || mThread == null)
         return "(Undefined)";
      else
         return mThread.getTitle();
   }

   /**
    * Wraps an existing thread without any database access.
    */
   public CollabTopic(TimesheetAssignment assignment, ForumThread topic)
   {
      this.mAssignment = assignment;
      this.mThread = topic;
   }

   private java.util.ArrayList mPendingThreads = new java.util.ArrayList();
   private java.util.ArrayList mPendingPosts = new java.util.ArrayList();
   private java.util.ArrayList mPendingAttachments = new java.util.ArrayList();

   /**
    * Creates a new topic for an assignment and saves it immediately.
    */
   public CollabTopic(TimesheetAssignment assignment)
           throws PSException
   {
      this.mAssignment = assignment;
      // The call with false only looks up the thread; a non-null result means the assignment
      // already has one, so creation is refused.
      this.mThread = this.mAssignment.tsAssign.getThread(Util.getSandbox(), false);

      if (this.mThread != null)
         throw new PSException(
                 res.getString("Can_t_create_topic_this_topic"));

      // The call with true yields the thread to set up. If it returns null, no id is assigned,
      // nothing is saved and mThread stays null.
      this.mThread = this.mAssignment.tsAssign.getThread(Util.getSandbox(), true);

      if (this.mThread != null)
      {
         long newId = Client.newThreadId();
         this.mThread.setCreatorId(Client.getCurrentUser().getPersonID());
         this.mThread.setId(newId);
         this.mThread.setLastPostDate(new Date());
         this.mThread.setLastPosterId(Client.getCurrentUser().getPersonID());
         // Type 1 is the only type lockTopic can lock, so topics made here can be locked by
         // CollabPost.save and delete.
         this.mThread.setType(1);
         // State 2 marks a new thread; delete queues 4 and CollabPost saves queue 3.
         NotesDialog.setStateAndAdd(this.mThread, 2, mPendingThreads);
         NotesDialog.recordReadTime(this.mThread.getId(), this.mThread.getLastPostDate());
         // The thread is stored on the assignment before saveAllChanges writes the pending thread.
         this.mAssignment.tsAssign.updateThread(Util.getSandbox(), this.mThread);
         NotesDialog.saveAllChanges(mPendingAttachments, mPendingThreads,
                 mPendingPosts, null);
      }
   }

   /**
    * Reads the posts from the database. A null result becomes an empty list and sets the post
    * count to 0. A thrown error is reported through ErrorProcessing.report and also yields an
    * empty list, but the post count keeps its old value.
    */
   private ArrayList loadPostsForThread()
   {
      ArrayList posts;
      try
      {
         posts = (ArrayList) CollaborationUtilities
                 .loadPostsByIssue(mThread.getId()).data;
         if (posts == null)
            posts = new ArrayList();

         mThread.setPostCount(posts.size());
      }
      catch (Throwable e)
      {
         ErrorProcessing.report(e);
         posts = new ArrayList();
      }

      return posts;
   }

   /**
    * Each call reloads the posts and wraps each in a new CollabPost with needCreate false, as a
    * side effect updating mThread's post count.
    */
   public List getPosts()
           throws PSException
   {
      if (deleted)
         throw new PSException(res.getString("CollabTopic_getPosts_This"));

      List dbPosts = loadPostsForThread();
      List coll = new ArrayList();
      for (Iterator ps = dbPosts.iterator(); ps.hasNext(); )
      {
         com.selsaza.psnext.collaboration.ForumPost apiPost = (com.selsaza.psnext.collaboration.ForumPost) ps.next();
         coll.add(new CollabPost(apiPost, this));
      }
      return coll;
   }

   public void delete()
           throws PSException
   {
      if (deleted)
         throw new PSException(res.getString("CollabTopic_getPosts_This1"));

      try
      {
         lockTopic();
      }
      catch (LockException e)
      {
         throw e;
      }
      try
      {
         // The posts are reloaded here, after the lock has been taken. A failed load stops the delete.
         CollaborationDatabaseOperationResult loaded = CollaborationUtilities.loadPostsByIssue(mThread.getId());
         // Unlike loadPostsForThread, a set changed flag or null data aborts here. The
         // IllegalStateException is caught below and wrapped, so nothing is queued for saving.
         if (loaded.changed || loaded.data == null)
            throw new IllegalStateException("Unable to load the posts of the topic");
         Iterator iterpost = ((List) loaded.data).iterator();
         while (iterpost.hasNext())
         {
            // Wrapped only to reach mPost; the same attachment expansion as in CollabPost.delete
            // follows.
            CollabPost cp = new CollabPost(
                    (com.selsaza.psnext.collaboration.ForumPost) iterpost.next(), this);

            NotesDialog.setStateAndAdd(cp.mPost, 4, mPendingPosts);
            Date currentDate = new Date();
            for (int i = 0; i < cp.mPost.attachmentLinks.size(); i++)
            {
               ForumAttachmentLink fal = (ForumAttachmentLink) cp.mPost.attachmentLinks
                       .get(i);
               for (int j = 0; j < fal.getPosition(); j++)
               {
                  NotesDialog
                          .setStateAndAdd(
                                  new ForumAttachment(
                                          fal.getName(), fal.getAttachmentId(), 0L, 0L, currentDate, j),
                                  4, mPendingAttachments);
               }
            }
         }
         // The thread is queued last, and all three lists are written by one call.
         NotesDialog.setStateAndAdd(this.mThread, 4, mPendingThreads);
         NotesDialog.saveAllChanges(mPendingAttachments, mPendingThreads,
                 mPendingPosts, null);
         // Reached only after the save succeeds; afterwards toString gives "(Undefined)" and
         // getPosts and delete throw.
         this.mAssignment.mNotes = null;
         mThread = null;
         this.deleted = true;
      }
      catch (Throwable e)
      {
         throw PSException.wrap(this, e);
      }
   }

   /**
    * Runs its steps in order: access check, then a null thread returns without locking, then the
    * type check, then the lock.
    */
   public void lockTopic()
           throws com.selsaza.psnext.api.LockException,
           com.selsaza.psnext.api.AccessException
   {
      // This runs before the null check, so a user without access gets an AccessException even
      // when no thread is set.
      if (!Client.hasCollaborationAccess())
         throw new AccessException(null, res.getString("The_logged_in_user_does_not"), null);

      if (this.mThread != null)
      {
         // only Notes topics (type 1) can be locked
         if (this.mThread.getType() == 1)
         {
            ForumThread lockedTopic = CollaborationUtilities.lockForumThread(mThread);

            // Two failures are told apart: no locked copy returned, or a copy that the current
            // user does not hold.
            if (lockedTopic == null)
               throw new LockException(this, res.getString("Unable_to_lock_the_Notes_topic_"));
            if (!lockedTopic.isLockedByCurrentUser())
               throw new LockException(this, res.getString("Unable_to_lock_the_Notes_topic_1"));

            // The existing mThread object is kept, since CollabPost holds it through mTopic, and
            // is updated from the locked copy.
            this.mThread.copyFrom(lockedTopic);
         }
         else
         {
            throw new LockException(this, res.getString("Unable_to_lock_non_Notes_CollabTopic"));
         }
      }
      else
      {
         // With no thread, the method returns with no lock and no error.
         return;
      }
   }
}
