/*
 * Defines the field list for forum posts under provider id 29, and reads each field's value from a
 * ForumPost passed in as the FieldDataProvider. initialize builds thirteen fields with ids 0
 * through 12 and registers each one through addField; the title field is also kept in titleField.
 * In fetchData the plain fields return a neutral value for any provider that is not a ForumPost:
 * -1.0, an empty string, an empty date or an empty list. The reference fields all start from
 * ForumPostReferenceField.resolveTarget2, which looks up the post's parent. Each subclass then
 * narrows that parent to a project, work package, organization, issue or forum file, and its
 * getIterator supplies the target field list from the sandbox.
 */
package com.selsaza.psnext.collaboration;

import com.selsaza.psnext.dbinterface.ColDef;
import com.selsaza.psnext.fieldengine.DefaultField;
import com.selsaza.psnext.fieldengine.Field;
import com.selsaza.psnext.fieldengine.FieldContext;
import com.selsaza.psnext.fieldengine.FieldData;
import com.selsaza.psnext.fieldengine.FieldDataOperator;
import com.selsaza.psnext.fieldengine.FieldDataProvider;
import com.selsaza.psnext.fieldengine.FieldDateData;
import com.selsaza.psnext.fieldengine.FieldDoubleData;
import com.selsaza.psnext.fieldengine.FieldListData;
import com.selsaza.psnext.fieldengine.FieldListProvider;
import com.selsaza.psnext.fieldengine.FieldReferenceData;
import com.selsaza.psnext.fieldengine.FieldRichTextData;
import com.selsaza.psnext.fieldengine.FieldSandbox;
import com.selsaza.psnext.fieldengine.FieldStringData;
import com.selsaza.psnext.fieldengine.ReferenceField;
import com.selsaza.psnext.fieldengine.SampleFieldListProvider;
import com.selsaza.psnext.framework.BasicUser;
import com.selsaza.psnext.framework.Global;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.framework.UserNameField;
import com.selsaza.psnext.importexport.XMLFieldItem;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.Slot;

import java.util.Iterator;
import java.util.ResourceBundle;

public class SampleForumPost extends SampleFieldListProvider
{

    /**
     * Loaded once in the static initializer for "collaboration.SampleForumPost". Every nested
     * field constructor passes it to its superclass along with its own key, such as "TitleFld" or
     * "ProjectRefFld".
     */
    public static ResourceBundle bundle;

    public static final long serialVersionUID = 4020102990789718441L;

    /**
     * Holds the same instance that initialize adds to the list, so callers can reach the title
     * field directly; it stays null until initialize runs.
     */
    public Field titleField;

    static
    {
        bundle = ExtResourceBundle.forBaseName("collaboration.SampleForumPost");
    }

    @Override
    public int getFieldDataProviderId()
    {
        // initialize passes this value to every field constructor, so each field carries its
        // owning provider's id.
        return 29;
    }

    @Override
    public boolean supportsField(int i)
    {
        // Accepts i only if it has no bits outside 0xd (binary 1101). For example, 5 (0101) gives
        // 5 & 13 = 5, so it is accepted; 2 (0010) gives 0, which is not 2, so it is rejected; 0 is
        // accepted.
        return (i & 0xd) == i;
    }

    @Override
    public String toString()
    {
        // The display name comes from FieldListProvider's shared bundle, not from this class's own
        // bundle.
        return FieldListProvider.resourceBundle.getString("PostData");
    }

    @Override
    public void initialize(Sandbox systemsandbox)
    {
        // Field ids run from 0 to 12 in the order of these calls. Only the internal id, thread,
        // title and post-date fields get a ForumPostTable column definition; the other fields are
        // built without one.
        addField(new Global.InternalIDField(systemsandbox, getFieldDataProviderId(), 0, ForumPostTable.internalId));
        addField(new ThreadIDField(systemsandbox, getFieldDataProviderId(), 1, ForumPostTable.threadId));
        addField(new PosterUserField(systemsandbox, getFieldDataProviderId(), 2));
        // Assigned to titleField before addField, so the stored reference and the listed field are
        // the same object.
        titleField = new TitleField(systemsandbox, getFieldDataProviderId(), 3, ForumPostTable.title);
        addField(titleField);
        addField(new PostDateField(systemsandbox, getFieldDataProviderId(), 4, ForumPostTable.postDate));
        addField(new DocumentField(systemsandbox, getFieldDataProviderId(), 5));
        addField(new AttachmentsField(systemsandbox, getFieldDataProviderId(), 6));
        // This constructor takes the provider id first and the sandbox last, the reverse of the
        // other constructors in this method.
        addField(new Global.GlobalReferenceField(getFieldDataProviderId(), 7, systemsandbox));
        addField(new ProjectRefField(systemsandbox, getFieldDataProviderId(), 8));
        addField(new WorkPackageRefField(systemsandbox, getFieldDataProviderId(), 9));
        addField(new OrganizationRefField(systemsandbox, getFieldDataProviderId(), 10));
        addField(new IssuesReferenceField(systemsandbox, getFieldDataProviderId(), 11));
        addField(new DocumentsReferenceField(systemsandbox, getFieldDataProviderId(), 12));
    }

    /**
     * Read-only numeric field: isWritable returns false for every input, and its value is computed
     * in fetchData from the post.
     */
    public static class ThreadIDField extends DefaultField
    {
        public static final long serialVersionUID = -7066134949904337061L;

        @Override
        public String getLabelName(boolean flag)
        {
            return "ThreadID";
        }

        @Override
        public boolean isWritable(FieldSandbox fieldsandbox, FieldDataProvider fielddataprovider, Slot slot,
                                  FieldContext fieldcontext)
        {
            return false;
        }

        public ThreadIDField()
        {
            super();
        }

        @Override
        public FieldData fetchData(FieldSandbox fieldsandbox, FieldDataProvider fielddataprovider, Slot slot)
        {
            // For a post, the value comes from getForumId() and is wrapped as a double; any other
            // provider gets -1.0.
            if (fielddataprovider instanceof ForumPost)
            {
                return new FieldDoubleData(fieldsandbox, ((ForumPost) fielddataprovider).getForumId());
            }
            else
            {
                return new FieldDoubleData(fieldsandbox, -1.0D);
            }
        }

        public ThreadIDField(Sandbox systemsandbox, int i, int j, ColDef coldef)
        {
            // The third argument is 1, as for the other plain fields here, whereas the reference
            // fields below pass 16. The default value is an empty FieldDoubleData for the sandbox.
            super(i, j, 1, SampleForumPost.bundle, "ThreadIDFld", new FieldDoubleData(systemsandbox),
                  FieldDataOperator.getParentOperator(), new FieldDoubleData.doubleFormat(0, false));
            setOptionOne(true);
            setColumnDef(coldef);
        }
    }

    /**
     * The poster is not stored in the field; lookupUser finds it from the post's author id each
     * time.
     */
    protected static class PosterUserField extends UserNameField
    {
        public static final long serialVersionUID = 6470373095223639920L;

        @Override
        public boolean isOptionOne()
        {
            return true;
        }

        @Override
        public BasicUser lookupUser(FieldSandbox fieldsandbox, FieldDataProvider fielddataprovider)
        {
            // Stays null unless the sandbox is a Sandbox and the provider is a ForumPost. In that
            // case the post's author id is looked up in the sandbox's user list.
            BasicUser basicuser = null;
            if (fieldsandbox instanceof Sandbox)
            {
                if (fielddataprovider instanceof ForumPost)
                {
                    Sandbox systemsandbox = (Sandbox) fieldsandbox;
                    ForumPost forumpost = (ForumPost) fielddataprovider;
                    basicuser = systemsandbox.getUserList().findById(forumpost.getAuthorId());
                }
            }
            return basicuser;
        }

        /**
         * The body is empty, so assigning a user through this field changes nothing; the poster
         * always comes from the post's author id.
         */
        @Override
        public void setUser(FieldSandbox fieldsandbox, FieldDataProvider fielddataprovider, BasicUser basicuser)
        {
        }


        public PosterUserField()
        {
            super();
        }

        public PosterUserField(Sandbox systemsandbox, int i, int j)
        {
            // Passes null as the last argument and uses the bundle key "PosterUserFld".
            super(systemsandbox, i, j, 1, SampleForumPost.bundle, "PosterUserFld", null);
        }
    }

    /**
     * Read-only text field: fetchData returns the post's subject, and isWritable is false whatever
     * the arguments.
     */
    public static class TitleField extends DefaultField
    {
        public static final long serialVersionUID = 12545456757578690L;

        @Override
        public String getLabelName(boolean flag)
        {
            return "Title";
        }

        @Override
        public boolean isWritable(FieldSandbox fieldsandbox, FieldDataProvider fielddataprovider, Slot slot,
                                  FieldContext fieldcontext)
        {
            return false;
        }


        @Override
        public FieldData fetchData(FieldSandbox fieldsandbox, FieldDataProvider fielddataprovider, Slot slot)
        {
            // Non-post providers get an empty string rather than null.
            if (fielddataprovider instanceof ForumPost)
            {
                return new FieldStringData(fieldsandbox, ((ForumPost) fielddataprovider).getSubject());
            }
            else
            {
                return new FieldStringData(fieldsandbox, "");
            }
        }

        public TitleField()
        {
            super();
        }

        public TitleField(Sandbox systemsandbox, int i, int j, ColDef coldef)
        {
            // The argument order differs from ThreadIDField: null comes before the default
            // FieldStringData, and no format argument is passed.
            super(i, j, 1, SampleForumPost.bundle, "TitleFld", null, new FieldStringData(systemsandbox),
                  FieldDataOperator.getParentOperator());
            setOptionOne(true);
            setColumnDef(coldef);
        }
    }

    /**
     * Does not override isWritable, so whether the date can be written is left to DefaultField.
     */
    protected static class PostDateField extends DefaultField
    {
        public static final long serialVersionUID = -7066134949904337059L;

        @Override
        public boolean isOptionOne()
        {
            return true;
        }

        @Override
        public String getLabelName(boolean flag)
        {
            return "PostDate";
        }


        @Override
        public FieldData fetchData(FieldSandbox fieldsandbox, FieldDataProvider fielddataprovider, Slot slot)
        {
            if (fielddataprovider instanceof ForumPost)
            {
                // The date is passed as epoch milliseconds from getTime(). For a ForumPost,
                // getPostDate() must return a non-null value, or this line throws
                // NullPointerException.
                return new FieldDateData(fieldsandbox, ((ForumPost) fielddataprovider).getPostDate()
                        .getTime(), true);
            }
            else
            {
                // Any other provider gets an empty FieldDateData.
                return new FieldDateData(fieldsandbox);
            }
        }

        /**
         * Unlike its siblings there is no explicit super(), but DefaultField's no-arg constructor
         * still runs implicitly.
         */
        public PostDateField()
        {
        }

        public PostDateField(Sandbox systemsandbox, int i, int j, ColDef coldef)
        {
            // Uses the max operator, while every other field in this file uses the parent
            // operator.
            super(i, j, 1, SampleForumPost.bundle, "PostDateFld", new FieldDateData(systemsandbox),
                  FieldDataOperator.getMaxOperator());
            setOptionOne(true);
            setColumnDef(coldef);
        }

    }


    /**
     * Read-only field that exposes the post body as rich text.
     */
    public static class DocumentField extends DefaultField
    {
        public static final long serialVersionUID = 12545456757578690L;

        @Override
        public String getLabelName(boolean flag)
        {
            return "Post";
        }

        @Override
        public boolean isWritable(FieldSandbox fieldsandbox, FieldDataProvider fielddataprovider, Slot slot,
                                  FieldContext fieldcontext)
        {
            return false;
        }


        @Override
        public FieldData fetchData(FieldSandbox fieldsandbox, FieldDataProvider fielddataprovider, Slot slot)
        {
            if (fielddataprovider instanceof ForumPost)
            {
                // A post yields FieldRichTextData, but other providers get an empty
                // FieldStringData. Callers must therefore not assume this always returns rich
                // text.
                return new FieldRichTextData(fieldsandbox, ((ForumPost) fielddataprovider).getDocument());
            }
            else
            {
                return new FieldStringData(fieldsandbox, "");
            }
        }

        public DocumentField()
        {
            super();
        }

        public DocumentField(Sandbox systemsandbox, int i, int j)
        {
            // Uses the bundle key "PostFld", and no column definition is set for it.
            super(i, j, 1, SampleForumPost.bundle, "PostFld", null, new FieldRichTextData(systemsandbox, ""),
                  FieldDataOperator.getParentOperator());
            setOptionOne(true);
        }
    }

    /**
     * List-valued field holding one string per attachment link of a post.
     */
    public static class AttachmentsField extends DefaultField
    {
        public static final long serialVersionUID = -1L;


        @Override
        public FieldData fetchData(FieldSandbox sb, FieldDataProvider provider, Slot slot)
        {
            // The list is created before the type check, with an empty FieldStringData as its
            // element template. Non-post providers therefore get an empty list, never null.
            FieldListData fld = new FieldListData(sb, new FieldStringData(sb));
            if (provider instanceof ForumPost)
            {
                // Each link is turned into text with toString() and appended in the iteration
                // order of attachmentLinks. For example, a post with two links yields a list of
                // two strings.
                for (Iterator fileIter = ((ForumPost) provider).attachmentLinks.iterator(); fileIter.hasNext();)
                {
                    fld.add(new FieldStringData(sb, fileIter.next().toString()));
                }
            }
            return fld;
        }

        public AttachmentsField()
        {
            super();
        }

        public AttachmentsField(Sandbox sb, int fdpId, int fldId)
        {
            super(fdpId, fldId, 1, SampleForumPost.bundle, "Attachments", new FieldListData(sb,
                                                                            new FieldStringData(sb)),
                  FieldDataOperator.getParentOperator());
            setOptionOne(true);
            // The label is cleared to null after construction, and this class does not override
            // getLabelName.
            setLabel((String) null);
        }
    }

    /**
     * Base class for the five post reference fields: each subclass calls resolveTarget2 first and
     * then narrows its result.
     */
    protected abstract static class ForumPostReferenceField extends ReferenceField
    {
        public static final long serialVersionUID = 8457050054730058973L;


        /**
         * Returns whatever the post's resolveParent gives, or null for any provider that is not a
         * ForumPost. The sandbox is cast to Sandbox without a check, so callers must pass a
         * Sandbox or get a ClassCastException.
         */
        public FieldDataProvider resolveTarget2(FieldSandbox fieldsandbox, FieldDataProvider fielddataprovider)
        {
            if (fielddataprovider instanceof ForumPost)
            {
                ForumPost forumpost = (ForumPost) fielddataprovider;
                return forumpost.resolveParent((Sandbox) fieldsandbox);
            }
            else
            {
                return null;
            }
        }

        public ForumPostReferenceField()
        {
            super();
        }

        public ForumPostReferenceField(int i, int j, int k, ResourceBundle resourcebundle, String s,
                                       FieldReferenceData fieldreferencedata, FieldDataOperator fielddataoperator)
        {
            // Every reference field built through this constructor gets a null XMLFieldItem.
            super(i, j, k, resourcebundle, s, (XMLFieldItem) null, fieldreferencedata, fielddataoperator);
        }
    }

    /**
     * Resolves a post's project through its parent issue or forum file.
     */
    protected static class ProjectRefField extends ForumPostReferenceField
    {
        public static final long serialVersionUID = 8457050054730058972L;


        @Override
        public String getLabelName(boolean flag)
        {
            return "[" + "Project" + "]";
        }

        @Override
        public boolean isLoop()
        {
            return false;
        }


        @Override
        public Object resolveTarget(FieldSandbox fieldsandbox, FieldDataProvider fielddataprovider)
        {
            // An issue parent gives loadProject and a forum-file parent gives getOrCreateProject.
            // Any other parent, including null (instanceof is false for null), gives null.
            FieldDataProvider p = resolveTarget2(fieldsandbox, fielddataprovider);
            if (p instanceof IssueObject)
            {
                IssueObject issue = (IssueObject) p;
                return issue.loadProject((Sandbox) fieldsandbox);
            }
            if (p instanceof ForumFile)
            {
                ForumFile ff = (ForumFile) p;
                return ff.getOrCreateProject((Sandbox) fieldsandbox);
            }
            return null;
        }


        @Override
        public ExtIterator getIterator(FieldSandbox fieldsandbox)
        {
            // The list of target fields comes from getFieldListProvider2(1). A FieldSandbox that
            // is not a Sandbox gets null.
            if (fieldsandbox instanceof Sandbox)
            {
                Sandbox systemsandbox = (Sandbox) fieldsandbox;
                FieldListProvider fieldlistprovider = systemsandbox.getFieldListProvider2(1);
                return fieldlistprovider.getFields();
            }
            else
            {
                return null;
            }
        }

        public ProjectRefField()
        {
            super();
        }

        public ProjectRefField(Sandbox systemsandbox, int i, int j)
        {
            // The third argument is 16 for all the reference fields in this file, against 1 for
            // the plain fields.
            super(i, j, 16, SampleForumPost.bundle, "ProjectRefFld", new FieldReferenceData(systemsandbox),
                  FieldDataOperator.getParentOperator());
            setOptionOne(true);
        }
    }

    /**
     * Has no getLabelName override, so its label comes from the inherited implementation and the
     * "WorkPackageRefFld" key.
     */
    protected static class WorkPackageRefField extends ForumPostReferenceField
    {
        public static final long serialVersionUID = 8457050054730058973L;


        @Override
        public boolean isLoop()
        {
            return false;
        }


        @Override
        public Object resolveTarget(FieldSandbox fieldsandbox, FieldDataProvider fielddataprovider)
        {
            // An issue parent gives loadTask and a forum-file parent gives getTask; any other
            // parent, null included, gives null.
            FieldDataProvider p = resolveTarget2(fieldsandbox, fielddataprovider);
            if (p instanceof IssueObject)
            {
                IssueObject issue = (IssueObject) p;
                return issue.loadTask((Sandbox) fieldsandbox);
            }
            if (p instanceof ForumFile)
            {
                ForumFile ff = (ForumFile) p;
                return ff.getTask((Sandbox) fieldsandbox);
            }
            return null;
        }

        @Override
        public ExtIterator getIterator(FieldSandbox fieldsandbox)
        {
            if (fieldsandbox instanceof Sandbox)
            {
                Sandbox systemsandbox = (Sandbox) fieldsandbox;
                // Same pattern as ProjectRefField, but reads provider 2 from the sandbox.
                FieldListProvider fieldlistprovider = systemsandbox.getFieldListProvider2(2);
                return fieldlistprovider.getFields();
            }
            else
            {
                return null;
            }
        }

        public WorkPackageRefField()
        {
            super();
        }

        public WorkPackageRefField(Sandbox systemsandbox, int i, int j)
        {
            super(i, j, 16, SampleForumPost.bundle, "WorkPackageRefFld", new FieldReferenceData(systemsandbox),
                  FieldDataOperator.getParentOperator());
            setOptionOne(true);
        }
    }

    protected static class OrganizationRefField extends ForumPostReferenceField
    {
        public static final long serialVersionUID = 8457050054730058974L;


        @Override
        public boolean isLoop()
        {
            return false;
        }


        @Override
        public Object resolveTarget(FieldSandbox fieldsandbox, FieldDataProvider fielddataprovider)
        {
            // Both parent kinds answer through getOrganization() with no sandbox argument; any
            // other parent gives null.
            FieldDataProvider p = resolveTarget2(fieldsandbox, fielddataprovider);
            if (p instanceof IssueObject)
            {
                IssueObject issue = (IssueObject) p;
                return issue.getOrganization();
            }
            if (p instanceof ForumFile)
            {
                ForumFile ff = (ForumFile) p;
                return ff.getOrganization();
            }
            return null;
        }


        @Override
        public ExtIterator getIterator(FieldSandbox fieldsandbox)
        {
            if (fieldsandbox instanceof Sandbox)
            {
                Sandbox systemsandbox = (Sandbox) fieldsandbox;
                // Same pattern as the other reference fields, using provider 7.
                FieldListProvider fieldlistprovider = systemsandbox.getFieldListProvider2(7);
                return fieldlistprovider.getFields();
            }
            else
            {
                return null;
            }
        }

        public OrganizationRefField()
        {
            super();
        }

        public OrganizationRefField(Sandbox systemsandbox, int i, int j)
        {
            super(i, j, 16, SampleForumPost.bundle, "OrganizationRefFld", new FieldReferenceData(systemsandbox),
                  FieldDataOperator.getParentOperator());
            setOptionOne(true);
        }
    }

    /**
     * Resolves to the post's parent only when that parent is an issue.
     */
    public static class IssuesReferenceField extends ForumPostReferenceField
    {
        public static final long serialVersionUID = 6805925807617500387L;


        @Override
        public String getLabelName(boolean flag)
        {
            return "[" + "Issue" + "]";
        }

        @Override
        public boolean isLoop()
        {
            return false;
        }

        @Override
        public Object resolveTarget(FieldSandbox fieldsandbox, FieldDataProvider fielddataprovider)
        {
            // The parent itself is the target. A post whose parent is a forum file resolves to
            // null here, but resolves through DocumentsReferenceField instead.
            FieldDataProvider p = resolveTarget2(fieldsandbox, fielddataprovider);
            if (p instanceof IssueObject)
                return p;
            return null; 
        }


        @Override
        public ExtIterator getIterator(FieldSandbox fieldsandbox)
        {
            if (fieldsandbox instanceof Sandbox)
            {
                Sandbox systemsandbox = (Sandbox) fieldsandbox;
                // Target fields come from the sandbox's issue field list rather than from a
                // numbered provider.
                return systemsandbox.getIssueFieldList().getFields();
            }
            else
            {
                return null;
            }
        }

        public IssuesReferenceField()
        {
            super();
        }

        /**
         * Supplies this class's bundle and the key "IssueRefFld". Unlike the project, work-package
         * and organization references, neither constructor calls setOptionOne(true).
         */
        public IssuesReferenceField(FieldSandbox fieldSandbox, int i, int j)
        {
            this(fieldSandbox, i, j, SampleForumPost.bundle, "IssueRefFld");
        }

        /**
         * Lets other code reuse this reference with its own bundle and key.
         */
        public IssuesReferenceField(FieldSandbox fieldSandbox, int i, int j,
                                    ResourceBundle resourcebundle, String s)
        {
            super(i, j, 16, resourcebundle, s, new FieldReferenceData(fieldSandbox),
                  FieldDataOperator.getParentOperator());
        }
    }

    /**
     * Mirrors IssuesReferenceField, but targets a parent that is a forum file.
     */
    public static class DocumentsReferenceField extends ForumPostReferenceField
    {
        public static final long serialVersionUID = 6805925807617500387L;


        @Override
        public String getLabelName(boolean flag)
        {
            return "" + "[Document]";
        }

        @Override
        public boolean isLoop()
        {
            return false;
        }

        @Override
        public Object resolveTarget(FieldSandbox fieldsandbox, FieldDataProvider fielddataprovider)
        {
            FieldDataProvider p = resolveTarget2(fieldsandbox, fielddataprovider);
            // Returns the parent only when it is a ForumFile; issue parents give null.
            if (p instanceof ForumFile)
                return p;
            return null;
        }


        @Override
        public ExtIterator getIterator(FieldSandbox fieldsandbox)
        {
            if (fieldsandbox instanceof Sandbox)
            {
                Sandbox systemsandbox = (Sandbox) fieldsandbox;
                // Target fields come from the sandbox's document field list.
                return systemsandbox.getDocumentFieldList().getFields();
            }
            else
            {
                return null;
            }
        }

        public DocumentsReferenceField()
        {
            super();
        }

        public DocumentsReferenceField(FieldSandbox fieldSandbox, int i, int j)
        {
            // Default bundle key is "ForumFileRefFld".
            this(fieldSandbox, i, j, SampleForumPost.bundle, "ForumFileRefFld");
        }

        public DocumentsReferenceField(FieldSandbox fieldSandbox, int i, int j,
                                       ResourceBundle resourcebundle, String s)
        {
            super(i, j, 16, resourcebundle, s, new FieldReferenceData(fieldSandbox),
                  FieldDataOperator.getParentOperator());
        }
    }
}
