/*
 * Wraps one forum post that belongs to a CollabTopic and writes its changes through NotesDialog. A
 * post is either wrapped after loading (needCreate false) or built from a subject and text
 * (needCreate true), and save picks its create or update branch from that flag. save and delete
 * first lock the topic through CollabTopic.lockTopic. They then queue the post and its thread with
 * a state code into the pending lists and write everything with one NotesDialog.saveAllChanges
 * call. The thread is unlocked in a finally block. Once delete succeeds, the deleted flag makes
 * every later getter, setter, save and delete throw.
 */
package com.selsaza.psnext.api;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.collaboration.BasicForumThread;
import com.selsaza.psnext.collaboration.CollaborationUtilities;
import com.selsaza.psnext.collaboration.ExtForumPostDocument;
import com.selsaza.psnext.collaboration.ForumAttachment;
import com.selsaza.psnext.collaboration.ForumAttachmentLink;
import com.selsaza.psnext.collaboration.ForumPost;
import com.selsaza.psnext.mywork.NotesDialog;
import com.selsaza.psnext.util.ExtResourceBundle;

import java.util.ArrayList;
import java.util.Date;
import java.util.ResourceBundle;

import javax.swing.text.BadLocationException;

public class CollabPost implements PSObject
{

   public static ResourceBundle res = ExtResourceBundle.forBaseName("api.CollabPost");


   /**
    * Public so that CollabTopic.delete can read it directly to queue the post for deletion.
    */
   public ForumPost mPost = null;

   /**
    * Supplies the lock and the thread whose id, post count and last-post fields save and delete
    * update.
    */
   private CollabTopic mTopic = null;

   /**
    * Chooses the branch in save: the loaded-post constructor sets it false, the text constructor
    * sets it true, and only a successful create resets it.
    */
   private boolean needCreate = true;

   /**
    * Set only after delete's saveAllChanges returns; from then on toString gives "(Undefined)" and
    * the other public methods throw.
    */
   private boolean deleted = false;

   /**
    * Used for posts loaded from the database, for example by CollabTopic.getPosts, so a later save
    * takes the update branch rather than inserting again.
    */
   public CollabPost(ForumPost post, CollabTopic topic)
   {
      mPost = post;
      this.mTopic = topic;
      this.needCreate = false;
   }


   public String getCategoryName()
   {
      return "CollabPost";
   }

   public String toString()
   {
      if (deleted || mPost == null)
         return "(Undefined)";
      else
         return mPost.getSubject();
   }


   /**
    * Builds an unsaved post; nothing reaches the database until save is called. The subject, topic
    * and text checks each throw with their own message.
    */
   public CollabPost(CollabTopic topic, String subject, String plaintext)
           throws PSException
   {
      this.mTopic = topic;

      if (subject.length() == 0)
         throw new PSException(res.getString("CollabPost_constructor_failed_"));

      if (mTopic == null)
         throw new PSException(res.getString("CollabPost_constructor_failed_1"));

      if (plaintext.length() == 0)
         throw new PSException(res.getString("CollabPost_constructor_failed_2"));

      mPost = new ForumPost();
      // setPlaintext below compares the author id with the current user's person id.
      mPost.setAuthorId(Client.getCurrentUser().getPersonID());
      mPost.setSubject(subject);
      // The fresh document must be in place before setPlaintext, which empties and refills it.
      mPost.setDocument(new ExtForumPostDocument());
      setPlaintext(plaintext);

      needCreate = true;
   }


   public String getSubject()
           throws PSException
   {
      if (deleted)
         throw new PSException(res.getString("This_CollabPost_was_deleted"));

      return mPost.getSubject();
   }


   /**
    * Returns the whole document text. A BadLocationException yields "" instead of an exception,
    * while the deleted check's PSException still propagates.
    */
   public String getPlaintext()
           throws PSException
   {
      try
      {
         if (deleted)
            throw new PSException(res.getString("This_CollabPost_was_deleted1"));
         return mPost.getDocument().getText(0, mPost.getDocument().getLength());
      }
      catch (BadLocationException e)
      {
         return "";
      }
   }


   /**
    * Replaces the entire body. Only the post's author may do this: the author id is compared with
    * the current user's person id. Null text and empty text are rejected with separate messages.
    */
   public void setPlaintext(String text)
           throws PSException
   {
      if (deleted)
         throw new PSException(res.getString("This_CollabPost_was_deleted2"));

      if (mPost.getAuthorId() != Client.getCurrentUser().getPersonID())
         throw new PSException(res.getString("CollabPost_setPlaintext_You"));

      if (text == null)
         throw new PSException(res.getString("CollabPost_setPlaintext_txt"));

      if (text.length() <= 0)
         throw new PSException(
                 res.getString("CollabPost_setPlaintext_txt1"));

      try
      {
         // Removing everything and then inserting at 0 leaves exactly the new text; for example,
         // old "abc" and new "xy" give remove(0,3), then "xy".
         mPost.getDocument().remove(0, mPost.getDocument().getLength());
         mPost.getDocument().insertString(0, text, null);
      }
      catch (Throwable e)
      {
         // Any failure, runtime ones included, surfaces as a PSException with the cause kept.
         throw new PSException(
                 res.getString("Error_in_CollabPost_setPlaintext_"), e);
      }
   }

   /**
    * Filled by NotesDialog.setStateAndAdd and passed to saveAllChanges in the order attachments,
    * threads, posts.
    */
   private java.util.ArrayList mPendingAttachments = new java.util.ArrayList();
   private java.util.ArrayList mPendingPosts = new java.util.ArrayList();
   private java.util.ArrayList mPendingThreads = new java.util.ArrayList();

   /**
    * Locks the parent topic first, so a LockException stops the save before anything is changed.
    * The thread is unlocked once the save ends, whether or not it succeeded.
    */
   public void save() throws PSException
   {
      if (deleted)
         throw new PSException(
                 res.getString("This_CollabPost_was_deleted3"));
      try
      {
         // A LockException is rethrown unchanged. The lock is taken outside the try blocks below,
         // so a failure here never reaches their finally unlock.
         mTopic.lockTopic();
      }
      catch (LockException e)
      {
         throw e;
      }

      if (needCreate)
      {
         try
         {
            // A new id is drawn on every create attempt. Because needCreate is reset only after
            // success, a retry after a failed create gets a fresh id.
            long newId = Client.nextId();
            mPost.setInternalId(newId);
            mPost.setAuthorId(Client.getCurrentUser().getPersonID());
            mPost.setForumId(mTopic.mThread.getId());
            mPost.setPostDate(new Date());
            // State 2 is used for a new post; the update branch passes 3 and delete passes 4.
            // CollabTopic passes the same codes for its thread.
            mPost.setDBstate(2);
            mPost.setAuthor(Client.getCurrentUser().getPersonName());
            // Sets the post's sent and edit times to its own posting time.
            mPost.setSentTime(mPost.getPostDate().getTime());
            mPost.setEditTime(mPost.getPostDate().getTime());
            // Creating adds one to the thread's stored count (for example, 4 becomes 5); the
            // update branch leaves the count unchanged.
            mTopic.mThread.setPostCount(mTopic.mThread.getPostCount() + 1);
            mTopic.mThread.setLastPostDate(mPost.getPostDate());
            NotesDialog.recordReadTime(mTopic.mThread.getId(), mTopic.mThread.getLastPostDate());
            mTopic.mThread.setLastPosterId(Client.getCurrentUser().getPersonID());
            mTopic.mThread.setPersonName(Client.getCurrentUser().getPersonName());
            // The post and the thread are both queued and then written together by the single
            // saveAllChanges call below.
            NotesDialog.setStateAndAdd(mPost, 2, mPendingPosts);
            NotesDialog.setStateAndAdd(mTopic.mThread, 3, mPendingThreads);
            NotesDialog.saveAllChanges(mPendingAttachments,
                    mPendingThreads, mPendingPosts, null);
            needCreate = false;
         }
         catch (Throwable e)
         {
            // Wraps any failure as a PSException tied to this post; needCreate stays true, so the
            // next save tries to create again.
            throw PSException.wrap(this, e);
         }
         finally
         {
            // Runs after the create succeeds or fails, releasing the lock that lockTopic took.
            CollaborationUtilities.unlockThread((BasicForumThread) mTopic.mThread);
         }
      }
      else
      {
         try
         {
            // An update moves the post date to now and makes this post the thread's latest one.
            // The sent and edit times set at creation are not touched.
            mPost.setPostDate(new Date());
            mTopic.mThread.setLastPostDate(mPost.getPostDate());
            NotesDialog.recordReadTime(mTopic.mThread.getId(), mTopic.mThread.getLastPostDate());
            mTopic.mThread.setLastPosterId(Client.getCurrentUser().getPersonID());
            mTopic.mThread.setPersonName(Client.getCurrentUser().getPersonName());
            NotesDialog.setStateAndAdd(mPost, 3, mPendingPosts);
            NotesDialog.setStateAndAdd(mTopic.mThread, 3, mPendingThreads);
            NotesDialog.saveAllChanges(mPendingAttachments,
                    mPendingThreads, mPendingPosts, null);
         }
         catch (Throwable e)
         {
            throw PSException.wrap(this, e);
         }
         finally
         {
            CollaborationUtilities.unlockThread((BasicForumThread) mTopic.mThread);
         }
      }
   }


   /**
    * Returns true when the topic held at most one post just before this delete. The author check
    * runs before any lock is taken.
    */
   public boolean delete()
           throws PSException
   {
      if (deleted)
         throw new PSException(res.getString("CollabTopic_getPosts_This"));

      if (mPost.getAuthorId() != Client.getCurrentUser().getPersonID())
         throw new PSException(res.getString("You_cannot_delete_this_post_"));

      try
      {
         mTopic.lockTopic();
      }
      catch (LockException e)
      {
         throw e;
      }
      try
      {
         NotesDialog.setStateAndAdd(mPost, 4, mPendingPosts);

         Date currentDate = new Date();
         // For each attachment link, queues getPosition() ForumAttachment records for deletion,
         // indexed by j from 0. For example, position 3 queues j = 0, 1, 2, and position 0 queues
         // none.
         for (int i = 0; i < mPost.attachmentLinks.size(); i++)
         {
            ForumAttachmentLink fal = (ForumAttachmentLink) mPost.attachmentLinks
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
         // getPosts reloads the posts and resets the thread's count to the loaded number, so it
         // must run before the decrement. For example, 3 loaded gives count 3, then 2, and
         // lastPost false; 1 loaded gives 1, then 0, and lastPost true.
         boolean lastPost = (mTopic.getPosts().size() <= 1);
         mTopic.mThread.setPostCount(mTopic.mThread.getPostCount() - 1);
         NotesDialog.setStateAndAdd(mTopic.mThread, 3, mPendingThreads);
         NotesDialog.saveAllChanges(mPendingAttachments, mPendingThreads,
                 mPendingPosts, null);
         // Reached only after saveAllChanges returns, so a failed delete leaves the post usable.
         deleted = true;
         return lastPost;
      }
      catch (Throwable e)
      {
         throw PSException.wrap(this, e);
      }
      finally
      {
         CollaborationUtilities.unlockThread((BasicForumThread) mTopic.mThread);
      }
   }
}
