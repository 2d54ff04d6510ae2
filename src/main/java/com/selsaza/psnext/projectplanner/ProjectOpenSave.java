/*
 * Wraps one entry of the project open/save tree: a type code plus an arbitrary object. That object
 * may be a live portfolio, project, work package or Project, or a lightweight SimpleMembers
 * snapshot. Every accessor dispatches on the object's runtime class and returns -1 or an empty
 * string for classes it does not handle. Externalization writes the accessor values and reads them
 * back into a SimpleMembers, so a read node keeps name, internal id, version, ID and type but
 * loses the lock owner and modification date. Equality and hashing combine type, identity fields
 * and parent node.
 */
package com.selsaza.psnext.projectplanner;

import com.selsaza.psnext.fieldengine.FieldDataProvider;
import com.selsaza.psnext.framework.BasicPortfolio;
import com.selsaza.psnext.framework.BasicProject;
import com.selsaza.psnext.framework.BasicUser;
import com.selsaza.psnext.framework.BasicWorkPackage;
import com.selsaza.psnext.framework.CombinedBasicProject;
import com.selsaza.psnext.framework.PurgeProject;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.util.Criteria;
import com.selsaza.psnext.util.DefaultOutlineListNode;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.OutlineNode;
import com.selsaza.psnext.util.Util;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ResourceBundle;

public class ProjectOpenSave extends DefaultOutlineListNode implements ProjectOpenNode, Externalizable
{
   public static ResourceBundle bundle = ExtResourceBundle.forBaseName("projectplanner.ProjectOpenSave"); //$NON-NLS-1$;

   public static final long serialVersionUID = -5433820719248045554L;

   private int type;

   /**
    * The wrapped object; its runtime class decides the result of every accessor below.
    */
   private Object object;

   public ProjectOpenSave()
   {
      // The no-argument form is required for Externalizable; readExternal then replaces both
      // fields.
      this(0, ""); //$NON-NLS-1$
   }

   public ProjectOpenSave(int type, Object object)
   {
      this.type = type;
      this.object = object;
   }

   /**
    * The copy refers to the same wrapped object, so clone yields a shallow copy that shares it.
    */
   public ProjectOpenSave(ProjectOpenSave copy)
   {
      this.type = copy.type;
      this.object = copy.object;
   }

   /**
    * Project nodes store a SimpleMembers snapshot of the Project, so later renames or version
    * changes on that Project do not show through this node.
    */
   public ProjectOpenSave(Project proj)
   {
      type = 2;
      object = new SimpleMembers(proj);
   }

   public ProjectOpenSave(PurgeProject proj)
   {
      type = 2;
      object = new SimpleMembers(proj);
   }
   
   /**
    * The snapshot gets an empty name and a null ID, so getDisplayName shows nothing and getId2
    * returns null for such nodes.
    */
   public ProjectOpenSave(int type, long anInternalId, int aVersion)
   {
      this.type = type;
      object = new SimpleMembers(anInternalId, "", aVersion); //$NON-NLS-1$
   }

   public Object clone()
   {
      return new ProjectOpenSave(this);
   }

   public void setPortfolioFolder(BasicPortfolio.WithPortfolioFolder folder)
   {
      // Types 1 and 102 are kept; any other code, such as 2, is forced to 1 before the folder is
      // stored.
      if (type != 1 && type != 102)
         type = 1;
      object = folder;
   }

   public void writeExternal(ObjectOutput out) throws IOException
   {
      // Write order must match readExternal: format version, superclass state, internal id, name,
      // version number, ID, last-modified date, type, lock owner.
      out.writeInt(2); // version
      super.writeExternal(out);
      out.writeLong(getInternalId8());
      out.writeObject(getDisplayName());
      out.writeInt(getVersion3());
      out.writeObject(getId2());
      out.writeLong(getLastModDate());
      out.writeInt(getType());
      out.writeObject(getLockOwner());
   }

   public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException
   {
      // Fields are read in writeExternal's order, and the format version decides which optional
      // fields are present. For version 2, as written above, the ID is kept while the
      // last-modified long and the lock-owner object are read and discarded. A version 0 stream
      // carries neither the ID nor those extras, leaving id null.
      int version = in.readInt();
      SimpleMembers members = new SimpleMembers();
      super.readExternal(in);
      members.internalId = in.readLong();
      members.name = (String) in.readObject();
      members.version = in.readInt();
      if (version >= 1)
      {
         members.id = (String) in.readObject();
         if (version < 3)
            in.readLong();
      }
      type = in.readInt();
      if (version >=2 && version < 3)
         in.readObject();
      // Because the object becomes a SimpleMembers, a read node reports -1 as its last-modified
      // date and an empty lock owner.
      object = members;
   }

   public String toString()
   {
      return getDisplayName();
   }

   /**
    * Two nodes match when their types agree, their identities agree and their parents are equal or
    * both null. Identity is internal id plus version when this node's id is not -1, otherwise
    * equality of the wrapped objects. With id -1 and a null object the result is false.
    */
   public boolean equals(Object that)
   {
	   if (that instanceof ProjectOpenSave)
		   {
		   ProjectOpenSave saveThat = (ProjectOpenSave) that;
		   if (type == saveThat.type)
		   {
			   boolean areEqual = false;
			   long internalId = getInternalId8();
			   if (internalId != -1)
			   {
				   areEqual = internalId == saveThat.getInternalId8() 
				   && getVersion3() == saveThat.getVersion3();
			   }
			   else if(object!= null)
			   {
				   areEqual = object.equals(saveThat.object);
			   }
			   if (areEqual)
			   {
				   OutlineNode parent =getParent2();
				   OutlineNode saveParent = saveThat.getParent2();
				   if(parent != null)
					   return parent.equals(saveParent);
				   else
					   return saveParent == null;
			   }
		   }
	   }
	   
	   return false;
   }

   /**
    * Mixes parent, identity and type with the 31-multiplier scheme. It picks id plus version, or
    * the object's hash, on the same -1 test as equals. The long id is folded to an int by xoring
    * its high and low halves.
    */
   public int hashCode()
   {
      int retVal = 1;
      
      OutlineNode parent = getParent2();
      
      retVal = 31*retVal + ((parent != null) ? parent.hashCode() : 0);

      long internalId = getInternalId8();
      if (internalId != -1)
      {
         retVal = 31*retVal + (int) (internalId ^ (internalId >>> 32));
         retVal = 31*retVal + getVersion3();
      }
      else
      {
         retVal = 31*retVal + ((object == null) ? 0 : object.hashCode());
      }
      
      retVal = 31*retVal + type;
      return retVal;
   }

   /**
    * A work package under a project node (type 2) shows only its task name; elsewhere it is
    * prefixed by its project name. For example, project Alpha and task Design give "Alpha :
    * Design".
    */
   public String getDisplayName()
   {
      if (object instanceof BasicPortfolio)
         return ((BasicPortfolio) object).name;
      else if (object instanceof BasicProject)
         return ((BasicProject) object).getName();
      else if (object instanceof BasicWorkPackage)
      {
         ProjectOpenNode parent = (ProjectOpenNode) getParent2();
         BasicWorkPackage pwp = (BasicWorkPackage) object;
         if (parent != null && parent.getType() == 2)
            return pwp.taskName;
         else
            return pwp.projectName + " : " + pwp.taskName; //$NON-NLS-1$
      }
      else if (object instanceof Project)
         return ((Project) object).getName();
      else if (object instanceof SimpleMembers)
         return ((SimpleMembers) object).name;
      else if (object != null)
         return object.toString();
      else
         return ""; //$NON-NLS-1$
   }

   public int getVersion3()
   {
      if (object instanceof BasicPortfolio)
         return -1;
      if (object instanceof BasicProject)
         return ((BasicProject) object).mVersion;
      else if (object instanceof BasicWorkPackage)
         return ((BasicWorkPackage) object).version;
      else if (object instanceof Project)
         return ((Project) object).getVersion();
      else if (object instanceof SimpleMembers)
         return ((SimpleMembers) object).version;
      else
         return -1;
   }

   public long getInternalId8()
   {
      if (object instanceof BasicPortfolio)
         return ((BasicPortfolio) object).internalId;
      if (object instanceof BasicProject)
         return ((BasicProject) object).mInternalID;
      else if (object instanceof BasicWorkPackage)
         return ((BasicWorkPackage) object).workPackageId;
      else if (object instanceof Project)
         return ((Project) object).getInternalId();
      else if (object instanceof SimpleMembers)
         return ((SimpleMembers) object).internalId;
      else
         return -1;
   }

   public String getId2()
   {
      if (object instanceof BasicPortfolio)
         return ""; //$NON-NLS-1$
      if (object instanceof BasicProject)
         return ((BasicProject) object).mID;
      else if (object instanceof BasicWorkPackage)
         return ""; //$NON-NLS-1$
      else if (object instanceof Project)
         return ((Project) object).getId();
      else if (object instanceof SimpleMembers)
         return ((SimpleMembers) object).id;
      else
         return ""; //$NON-NLS-1$
   }

   /**
    * Decodes a lock value. Long.MAX_VALUE is the system and Long.MAX_VALUE - 1 is pending. A
    * positive value is a user id looked up in the sandbox, and zero or a negative value gives an
    * empty string.
    */
   public static String getUserName(long lock)
   {
      if (lock == Long.MAX_VALUE)
         return bundle.getString("SYSTEM"); //$NON-NLS-1$
      else if (lock == 9223372036854775806L)
         return bundle.getString("PENDING"); //$NON-NLS-1$
      else if (lock > 0)
      {
         Sandbox sandbox = Util.getSandbox();
         BasicUser obUser = sandbox.getUsers().getUserById(lock);
         if (obUser != null)
            return obUser.getDisplayName2();
         else
            return bundle.getString("UNKNOWN"); //$NON-NLS-1$
      }
      return ""; //$NON-NLS-1$
   }

   public String getLockOwner()
   {
      // Stays -1 for unhandled object classes, which getUserName maps to an empty string.
      long lock = -1;
      if (object instanceof BasicPortfolio)
         return ""; //$NON-NLS-1$
      if (object instanceof BasicProject)
         lock = ((BasicProject) object).internalLock;
      else if (object instanceof BasicWorkPackage)
         lock = ((BasicWorkPackage) object).internalLock;
      else if (object instanceof Project)
         lock = ((Project) object).getInternalLock();
      else if (object instanceof SimpleMembers)
         return ""; //$NON-NLS-1$
      return getUserName(lock);
   }

   public long getLastModDate()
   {
      if (object instanceof BasicPortfolio)
         return -1;
      if (object instanceof BasicProject)
         return ((BasicProject) object).lastModDate;
      else if (object instanceof BasicWorkPackage)
         return -1;
      else if (object instanceof Project)
         return ((Project) object).getLastModDate();
      else if (object instanceof SimpleMembers)
         return -1;
      return -1;
   }

   public FieldDataProvider getFieldDataProvider()
   {
      // A combined project yields its loaded Project only when that Project is summary-only;
      // otherwise the combined object itself serves as the provider. This branch is tested before
      // the plain BasicProject one.
      if (object instanceof CombinedBasicProject)
      {
         CombinedBasicProject combinedProject = (CombinedBasicProject) object;
         Project proj = combinedProject.getProject(null, false);
         return proj != null && proj.isSummaryOnly() ? proj : combinedProject;
      }
      else if (object instanceof BasicProject)
         return ((BasicProject) object).getProject();
      else if (object instanceof BasicWorkPackage)
      {
         // Prefers the work package's single task and falls back to the work package itself, cast
         // to FieldDataProvider.
         Task task = ((BasicWorkPackage) object).getSingleTask();
         return task != null ? task : (FieldDataProvider) object;
      }
      else if (object instanceof BasicPortfolio.WithPortfolioFolder)
         return ((BasicPortfolio.WithPortfolioFolder) object).getFolder();
      else if (object instanceof FieldDataProvider)
         return (FieldDataProvider) object;
      else
         return null;
   }

   public int getFieldDataProviderId()
   {
      FieldDataProvider fdp = getFieldDataProvider();
      // Returns -1 when no provider can be resolved for the wrapped object.
      if (fdp != null)
         return fdp.getFieldDataProviderId();
      else
         return -1;
   }

   public int getType()
   {
      return type;
   }

   public Object getObject()
   {
      return object;
   }

   /**
    * Accepts only projects the current user manages and work packages the current user is assigned
    * to; every other object is rejected.
    */
   static class MyCriteria implements Criteria
   {
      public MyCriteria()
      {
      }

      public boolean accepts(Object o)
      {
         if (o instanceof BasicProject)
            return ((BasicProject) o).managedByMe();
         else if (o instanceof BasicWorkPackage)
            return ((BasicWorkPackage) o).isCurrentUserAssigned();
         else
            return false;
      }

      public Object clone()
      {
         return new MyCriteria();
      }
   }

   /**
    * Plain snapshot of a node's identity, used for project nodes and for nodes rebuilt by
    * readExternal; its fields are public and set directly.
    */
   public static class SimpleMembers
   {
      public long internalId;
      public String name;
      public int version;
      public String id;

      public SimpleMembers()
      {
      }

      public SimpleMembers(Project proj)
      {
         internalId = proj.getInternalId();
         name = proj.getName();
         version = proj.getVersion();
         id = proj.getId();
      }
      
      /**
       * For purge projects, getVersion3 and getId2 therefore report the status and the code.
       */
      public SimpleMembers(PurgeProject proj)
      {
         internalId = proj.getInternalId();
         name = proj.getName();
         version = proj.getStatus(); // get status instead of version
         id = proj.getCode(); // get code instead of ID
      }

      public SimpleMembers(WorkPackage wp)
      {
         internalId = wp.getInternalId();
         // The display name joins the project name with the task's notes, and the ID is empty
         // rather than null.
         name = wp.getProject().getName() + " : " + wp.getTask().getNotes(); //$NON-NLS-1$
         version = wp.getProject().getVersion();
         id = ""; //$NON-NLS-1$
      }

      public SimpleMembers(long internalId, String name, int version)
      {
         this.internalId = internalId;
         this.name = name;
         this.version = version;
      }
   }

}
