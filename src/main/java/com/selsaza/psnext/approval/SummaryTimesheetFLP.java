/*
 * Builds the field list for an approval summary grid whose row providers are cast to
 * ApprovalPerson by most fields. initialize wraps every field the sandbox's field manager returns
 * for 4104 in a read-only summarized field whose children are that person's timesheet objects. It
 * then adds login ID, rules, review, rework, organization, name, non-project and notes fields,
 * each built once and cached in a public instance field. The button fields keep the editor made by
 * getEditor in buttonEditor, and actionPerformed acts on that stored editor, so a click must come
 * after the getEditor call that built it.
 */
package com.selsaza.psnext.approval;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.collaboration.ForumThread;
import com.selsaza.psnext.collaboration.ForumThreadProvider;
import com.selsaza.psnext.fieldengine.DefaultField;
import com.selsaza.psnext.fieldengine.DefaultFieldWidthProvider;
import com.selsaza.psnext.fieldengine.Field;
import com.selsaza.psnext.fieldengine.FieldContext;
import com.selsaza.psnext.fieldengine.FieldData;
import com.selsaza.psnext.fieldengine.FieldDataOperator;
import com.selsaza.psnext.fieldengine.FieldDataProvider;
import com.selsaza.psnext.fieldengine.FieldFormat;
import com.selsaza.psnext.fieldengine.FieldIntegerData;
import com.selsaza.psnext.fieldengine.FieldSandbox;
import com.selsaza.psnext.fieldengine.FieldStringData;
import com.selsaza.psnext.fieldengine.HierarchyMaskingField;
import com.selsaza.psnext.fieldengine.SampleFieldListProvider;
import com.selsaza.psnext.fieldengine.SummarizedIndirectField;
import com.selsaza.psnext.framework.FieldCellEditorContainer;
import com.selsaza.psnext.framework.FieldCellRendererContainer;
import com.selsaza.psnext.framework.Organization;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.images.ImageUtil;
import com.selsaza.psnext.mywork.NotesCellRenderer;
import com.selsaza.psnext.mywork.SampleTimesheet;
import com.selsaza.psnext.mywork.TimeRuleDisplayDialog;
import com.selsaza.psnext.spreadsheet.FieldGridCellEditorProvider;
import com.selsaza.psnext.spreadsheet.FieldGridCellRendererProvider;
import com.selsaza.psnext.spreadsheet.GridButtonEditor;
import com.selsaza.psnext.spreadsheet.GridButtonRenderer;
import com.selsaza.psnext.spreadsheet.GridCellEditor;
import com.selsaza.psnext.spreadsheet.GridCellIconRenderer;
import com.selsaza.psnext.spreadsheet.GridCellRenderer;
import com.selsaza.psnext.spreadsheet.GridCellRendererInfo;
import com.selsaza.psnext.util.CollectionExtIterator;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.Slot;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Date;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.ImageIcon;

/**
 * Field list provider for the approval summary timesheet.
 * 
 */
public class SummaryTimesheetFLP extends SampleFieldListProvider {

	/**
	 * Shared by every field below as the bundle passed to its constructor with the field name.
	 */
	static public ResourceBundle resourceBundle = ExtResourceBundle.getBundle("approval.ApprovalTsSumGridDataModel");
	
	/**
	 * Rework cells use the red icon when writable and the black one when not; review cells pair
	 * reviewIcon and reviewDarkIcon the same way.
	 */
	static public final ImageIcon rednotIcon = ImageUtil.loadIcon("rednot.png");
	static public final ImageIcon blacknotIcon = ImageUtil.loadIcon("blacknot.png");
	static public final ImageIcon reviewIcon = ImageUtil.loadIcon("review.png");   
    static public final ImageIcon reviewDarkIcon = ImageUtil.loadIcon("reviewdark.png");  

	private static final long serialVersionUID = 1L;

	/**
	 * The same 23 is also passed directly to SummarizedTimesheetField and NonProjField, so all
	 * fields of this provider carry one provider id.
	 */
	@Override
	public int getFieldDataProviderId()
    {
    	return 23;
    }

	@Override
    public void initialize(Sandbox sandbox)
    {
     	// reset is called before walking the iterator so the loop starts from its first element;
     	// the order of the addField calls below sets the order of the field list.
     	ExtIterator i = sandbox.getFieldManager().getFields(4104);
     	i.reset();
     	while (i.hasNext())
     		addField(new SummarizedTimesheetField((Field)i.next()));
     	addField(getLoginIdField((FieldSandbox)sandbox));     	
     	addField(getRulesField((FieldSandbox)sandbox));        		
     	addField(getReviewField((FieldSandbox)sandbox));        		
     	addField(getReworkField(sandbox));        		
     	addField(getOrgField(sandbox));
     	addField(getNameField(sandbox));
     	addField(getNonProjField(sandbox));
     	addField(getNotesField(sandbox));
    }
	
	/**
	 * Read-only wrapper that summarizes a source field over a person's timesheet objects.
	 */
	public static class SummarizedTimesheetField extends SummarizedIndirectField {

		private static final long serialVersionUID = -5840757119071900419L;

		public SummarizedTimesheetField()
		{
			
		}
		
		public SummarizedTimesheetField(Field field)
		{
			// The wrapper's id is the source id plus 1000, so a source field with id 42 becomes
			// field 1042 under provider 23.
			super(23, field.getFieldId()+1000, 1, field);
		}
		
		@Override
		public boolean isWritable(FieldSandbox sandbox, FieldDataProvider fdp, Slot slot, FieldContext context) {
	    	// Summarized values are never editable, whatever the source field allows.
	    	return false;
		}
		
        @Override
        public ExtIterator getChildIterator(FieldDataProvider rootFdp) {
        	// Only ApprovalPerson rows have children here; any other provider gets null instead of
        	// an iterator.
        	if (rootFdp instanceof ApprovalPerson)
        		return new CollectionExtIterator(((ApprovalPerson)rootFdp).getTimesheetObjects());
        	return null;
        }
	}

	
	/**
	 * Cached instance; the getter below builds it on first use.
	 */
	public LoginIDField loginIdField = null;
	
	public LoginIDField getLoginIdField(FieldSandbox sandbox) {
		// The first call creates the field and later calls return that same object, ignoring the
		// sandbox they pass.
		if (loginIdField == null)
			loginIdField = new LoginIDField(sandbox, getFieldDataProviderId());
		return loginIdField;
	}

	/**
	 * LoginID field
	 * 
	 */
	protected static class LoginIDField extends DefaultField {
		private static final long serialVersionUID = 1L;

	    public LoginIDField() {
	    }
	    
	    public LoginIDField(FieldSandbox sandbox, int fdpID) {
	        // Delegates to the constructor with the parameters in the other order.
	        this(fdpID, sandbox);
	    }

	    public LoginIDField(int fdpId, FieldSandbox sandbox) {
	        // Field id 1000 with string data and a null operator.
	        super(fdpId, 1000, 1, resourceBundle, "Login_ID", new FieldStringData(sandbox), null);
	        setOptionOne(true);
	        this.setLabel("fldApprovals.Summary.tabTimesheets.LoginID");
	    }

		@Override
		public FieldData fetchData(FieldSandbox sandbox, FieldDataProvider fdp, Slot slot)
		{
			ApprovalPerson ap = (ApprovalPerson)fdp;
			// Reads getPersonName2 from the row; a provider that is not an ApprovalPerson fails
			// the cast with ClassCastException.
			return new FieldStringData(sandbox, ap.getPersonName2());
		}

		@Override
		public Object resolveSelf(FieldSandbox sandbox)
		{
			// Each field here returns itself from resolveSelf instead of another object.
			return this;
		}		
	}


	
	public RulesField rulesField = null;
	
	public RulesField getRulesField(FieldSandbox sandbox) {
		if (rulesField == null)
			rulesField = new RulesField(sandbox, getFieldDataProviderId());
		return rulesField;
	}

	/**
	 * Rules field
	 * 
	 */
	protected static class RulesField extends DefaultField implements FieldGridCellEditorProvider,FieldGridCellRendererProvider,ActionListener { 
		private static final long serialVersionUID = 1L;

		public class MyButtonEditor extends GridButtonEditor {
			/**
			 * Kept with the editor so actionPerformed can hand the violations to the dialog.
			 */
			public TimeRuleDisplayDialog.TimeRuleViolations violations = null;
			public MyButtonEditor(ImageIcon icon, TimeRuleDisplayDialog.TimeRuleViolations tr) {
				super(icon);
				violations = tr;
			}
			
		}
	    /**
	     * Holds the editor most recently made by getEditor, shared by every row of this field;
	     * actionPerformed reads it.
	     */
	    public MyButtonEditor buttonEditor = null;
		
	    public RulesField() {
	        // A no-arg instance has a null sandbox and provider id -1.
	        this(null, -1);
	    }
	    
	    public RulesField(FieldSandbox sandbox, int fdpID) {
	        super(fdpID , 1002, 1, resourceBundle, "Rules", new FieldStringData(sandbox), null);
	        setLabel("fldApprovals.Summary.tabTimesheets.Rules");
	    }
	    
		public boolean isWritable(FieldSandbox sandbox, FieldDataProvider fdp, Slot slot, FieldContext context) {
	    	// Besides the base check, the cell is writable only when the person has a violations
	    	// object, even if that object reports no violations.
	    	if (! super.isWritable(sandbox, fdp, slot, context)) return false;
	        ApprovalPerson ap = (ApprovalPerson)fdp;
		    TimeRuleDisplayDialog.TimeRuleViolations tr = ap.getTimeRuleViolations();
			if (tr != null) 
				return true;
	    	return false;
		}

		
		@Override
		public FieldData fetchData(FieldSandbox sandbox, FieldDataProvider fdp, Slot slot)
		{
			// The field holds no value; its cell content comes entirely from the button renderer
			// and editor.
			return null;
		}

		@Override
		public Object resolveSelf(FieldSandbox sandbox)
		{
			return this;
		}		
		
	
		// The following methods are those for the FieldGridCellEditorProvider and FieldGridCellRendererProvider
		
		@Override
		public GridCellEditor getEditor(FieldCellEditorContainer cec) {
			// The row provider is cast to ApprovalPerson to read its time rule violations.
			FieldDataProvider fdp = cec.getFieldDataProvider();
			
			ApprovalPerson ap = (ApprovalPerson)fdp;
			TimeRuleDisplayDialog.TimeRuleViolations tr = ap.getTimeRuleViolations();
			// With a violations object, a new editor is built using status1-2.gif if hasViolations
			// is true and status2-2.gif otherwise, and this field is registered as its listener.
			if (tr != null) {
				if (tr.hasViolations()) 
					buttonEditor = new MyButtonEditor(ImageUtil.loadIcon("status1-2.gif"), tr);
				else
					buttonEditor = new MyButtonEditor(ImageUtil.loadIcon("status2-2.gif"), tr);
				buttonEditor.addActionListener2(this);
			}
			return buttonEditor;
		}

		@Override
		public GridCellRenderer getRenderer(FieldCellRendererContainer ccr) {
			// Stays null when the person has no violations object, so such rows get no button
			// renderer.
			GridButtonRenderer renderer = null;

			FieldDataProvider fdp = ccr.getFieldDataProvider();
			
			ApprovalPerson ap = (ApprovalPerson)fdp;
			TimeRuleDisplayDialog.TimeRuleViolations tr = ap.getTimeRuleViolations();
			if (tr != null)
				if (tr.hasViolations()) 
					renderer = new GridButtonRenderer(ImageUtil.loadIcon("status1-2.gif"));
				else 
					renderer = new GridButtonRenderer(ImageUtil.loadIcon("status2-2.gif"));
			return renderer;
		}
		
		public void actionPerformed(ActionEvent e)
		{
		    // The dialog receives a one-element Vector holding the violations stored in the last
		    // editor built by getEditor.
		    Vector v = new Vector();
		    v.add(buttonEditor.violations);
		    TimeRuleDisplayDialog trdd = new TimeRuleDisplayDialog(v, 0, -1, true, 1);
		    trdd.show();
		    // Editing is stopped only after show returns.
		    buttonEditor.stopEditing();
		}

	}
	
	/**
	 * Button field base class
	 * 
	 */
	protected static class ButtonField extends DefaultField implements ActionListener {
		private static final long serialVersionUID = 1L;

		/**
		 * Set by the subclasses' getEditor so that actionPerformed can act on the editor that
		 * raised the event.
		 */
		public GridButtonEditor buttonEditor = null;

	    public ButtonField(FieldSandbox sandbox, int fieldID, String fieldName, int fdpID) {
	        super(fdpID, fieldID, 1, resourceBundle, fieldName, new FieldStringData(sandbox), null);
	    }
	    
		/**
		 * Checks run in order: base writability, then a read-only ApprovalPerson sandbox, then a
		 * period lock; the first failure returns false.
		 */
		public boolean isWritable(FieldSandbox sandbox, FieldDataProvider fdp, Slot slot, FieldContext context) {
	    	if (! super.isWritable(sandbox, fdp, slot, context)) return false;
	        
	        ApprovalPerson ap = (ApprovalPerson)fdp;
	        Sandbox s = ap.getSandbox();
	        if (s.isReadOnly()) return false;
	        if (ap.isLockedForPeriod()) return false;
	        
	    	return true;
		}
		
		@Override
		public FieldData fetchData(FieldSandbox sandbox, FieldDataProvider fdp, Slot slot)
		{
			// Button cells carry no data; a click is reported through the editor instead.
			return null;
		}

		@Override
		public Object resolveSelf(FieldSandbox sandbox)
		{
			return this;
		}		
		
		@Override
		public void actionPerformed(ActionEvent e)
		{
			// The value change is reported while the editor is still active, and only then is
			// editing stopped.
			buttonEditor.notifyValueChanged();
			buttonEditor.stopEditing();
		}

	}
	
	public ReviewField reviewField = null;
	
	public ReviewField getReviewField(FieldSandbox sandbox) {
		if (reviewField == null)
			reviewField = new ReviewField(sandbox, getFieldDataProviderId());
		return reviewField;
	}
	
	/**
	 * Review field 
	 * 
	 */
	protected static class ReviewField extends ButtonField implements FieldGridCellEditorProvider,FieldGridCellRendererProvider { 
		private static final long serialVersionUID = 1L;

	    public ReviewField() {
	        this(null, -1);
	    }
	    
	    public ReviewField(FieldSandbox sandbox, int fdpID) {
	        super(sandbox, 1003, "ReviewBtn", fdpID);
	        this.setLabel("fldApprovals.Summary.Timesheets.Review");
	    }

	    /**
	     * Review adds two rules on top of ButtonField: the person's period max value must be
	     * exactly 3, and the client must have approval rights.
	     */
	    public boolean isWritable(FieldSandbox sandbox, FieldDataProvider fdp, Slot slot, FieldContext context) {
	    	if (! super.isWritable(sandbox, fdp, slot, context)) return false;
	        ApprovalPerson ap = (ApprovalPerson)fdp;
	        if (ap.getPeriodMaxValue() != 3)
	        	return false;

	    	if (!Client.hasApprovalRights())
	    		return false;
	    	return true;
		}
	    
		@Override
		public GridCellEditor getEditor(FieldCellEditorContainer cec) {
			// A fresh editor is made on each call and stored for actionPerformed.
			buttonEditor = new GridButtonEditor(reviewIcon);
			buttonEditor.addActionListener2(this);
			return buttonEditor;
		}

		@Override
		public GridCellRenderer getRenderer(FieldCellRendererContainer ccr) {
			GridButtonRenderer renderer = null;
			// The renderer reuses isWritable with a null context, so a row that cannot be reviewed
			// shows the dark icon.
			if (isWritable(ccr.getSandbox(), ccr.getFieldDataProvider(), ccr.getSlot(), null))  
			    renderer = new GridButtonRenderer(reviewIcon);
			else
			    renderer = new GridButtonRenderer(reviewDarkIcon);
			return renderer;
		}
	}

	public ReworkField reworkField = null;
	
	public ReworkField getReworkField(FieldSandbox sandbox) {
		if (reworkField == null)
			reworkField = new ReworkField(sandbox, getFieldDataProviderId());
		return reworkField;
	}
	
	/**
	 * Rework field 
	 * 
	 */
	protected static class ReworkField extends ButtonField implements FieldGridCellEditorProvider,FieldGridCellRendererProvider { 
		private static final long serialVersionUID = 1L;

	    public ReworkField() {
	        this(null, -1);
	    }
	    
	    public ReworkField(FieldSandbox sandbox, int fdpID) {
	        super(sandbox, 1004, "ReworkBtn", fdpID);
	        this.setLabel("fldApprovals.Summary.Timesheets.Rework");
	    }

	    public boolean isWritable(FieldSandbox sandbox, FieldDataProvider fdp, Slot slot, FieldContext context) {
	    	if (! super.isWritable(sandbox, fdp, slot, context)) return false;
	        ApprovalPerson ap = (ApprovalPerson)fdp;
	        // Rework accepts period max values 3, 4 or 5, so a row at 4 can be reworked but not
	        // reviewed.
	        if (ap.getPeriodMaxValue() != 3 && ap.getPeriodMaxValue() != 4 && ap.getPeriodMaxValue() != 5)
	        	return false;
	        
	    	if (!Client.hasApprovalRights())
	    		return false;
	    	return true;
		}
	    
		@Override
		public GridCellEditor getEditor(FieldCellEditorContainer cec) {
			buttonEditor = new GridButtonEditor(rednotIcon);
			buttonEditor.addActionListener2(this);
			return buttonEditor;
		}

		@Override
		public GridCellRenderer getRenderer(FieldCellRendererContainer ccr) {
			GridButtonRenderer renderer = null;
			// Same writable test as the review renderer; non-writable rows show blacknotIcon.
			if (isWritable(ccr.getSandbox(), ccr.getFieldDataProvider(), ccr.getSlot(), null)) 
			    renderer = new GridButtonRenderer(rednotIcon);
			else
			    renderer = new GridButtonRenderer(blacknotIcon);
			return renderer;
		}
	}


	
	
	public NameField nameField = null;
	
	public NameField getNameField(FieldSandbox sandbox) {
		if (nameField == null)
			nameField = new NameField(sandbox, getFieldDataProviderId());
		return nameField;
	}

	/**
	 * Name field
	 * 
	 */
	protected static class NameField extends DefaultField { 
		private static final long serialVersionUID = 1L;

	    public NameField() {
	    }
	    
	    public NameField(FieldSandbox sandbox, int fdpID) {
	        // Field id 1005 with string data and no operator.
	        super(fdpID , 1005, 1, resourceBundle, "Name", new FieldStringData(sandbox), null);
	        setOptionOne(true);
	        this.setLabel("fldApprovals.Summary.tabTimesheets.Name");
	    }

		@Override
		public FieldData fetchData(FieldSandbox sandbox, FieldDataProvider fdp, Slot slot)
		{
			ApprovalPerson ap = (ApprovalPerson)fdp;
			// Shows the display name of getPersonName rather than the login value used by
			// LoginIDField.
			return new FieldStringData(sandbox, ap.getPersonName().getDisplayName());
		}

		@Override
		public Object resolveSelf(FieldSandbox sandbox)
		{
			return this;
		}		
	}


	public OrgField orgField = null;
	
	public OrgField getOrgField(FieldSandbox sandbox) {
		if (orgField == null)
			orgField = new OrgField(sandbox, getFieldDataProviderId());
		return orgField;
	}

	/**
	 * Organization field
	 * 
	 */
	static protected class OrgField extends DefaultField implements DefaultFieldWidthProvider, HierarchyMaskingField { 
		private static final long serialVersionUID = 1L;

	    public OrgField() {
	    }
	    
	    public OrgField(FieldSandbox sandbox, int fdpID) {
	        // Unlike the other fields, this one uses type 16385 and the parent operator.
	        super(fdpID , 1006, 16385, resourceBundle, "Organization", new FieldStringData(sandbox), FieldDataOperator.getParentOperator());
	        this.setOptionOne(true);
	        this.setLabel("fldApprovals.Summary.tabTimesheets.Organization");
	    }

		@Override
		public FieldData fetchData(FieldSandbox sandbox, FieldDataProvider fdp, Slot slot)
		{
			if (fdp instanceof ApprovalPerson) {
				ApprovalPerson ap = (ApprovalPerson)fdp;
				// As in maskLabel and getLevel, a missing organization gives no organization name.
				Organization org = ap.getOrganization();
				if (org != null)
					return new FieldStringData(sandbox, org.getName());
			}
			return null;
		}

		@Override
		public Object resolveSelf(FieldSandbox sandbox)
		{
			return this;
		}		
		
		@Override
		public int getWidth() {
			// Fixed default column width of 150.
			return 150;
		}


		@Override
		public String maskLabel(FieldDataProvider fdp, int begin, int end)
		{
		    // Stays empty for non-person rows or a person with no organization; otherwise it holds
		    // the organization's masked name for begin and end.
		    String currentOrganization = "";
		    if (fdp instanceof ApprovalPerson) {
		        ApprovalPerson ap = (ApprovalPerson)fdp;
		        Organization org = ap.getOrganization();
		        if (org != null) 
		            currentOrganization = org.getMaskedName(begin, end);
		    }			
		    return currentOrganization;
		}

		@Override
		public int getLevel(FieldDataProvider fdp)
		{
		    // Level 0 is returned for any row without an organization, the same case where
		    // maskLabel gives an empty string.
		    int iLevel = 0;
		    if (fdp instanceof ApprovalPerson) {
		        ApprovalPerson ap = (ApprovalPerson)fdp;
		        Organization org = ap.getOrganization();
		        if (org != null) 
		            iLevel = org.getLevel();
		    }			
		    return iLevel;
		}
	}


	public NonProjField nonProjField = null;
	
	public NonProjField getNonProjField(Sandbox sandbox) {
		if (nonProjField == null)
			nonProjField = new NonProjField(sandbox);
		return nonProjField;
	}

	/**
	 * Non Project Effort field
	 * 
	 */
	static class NonProjField extends SampleTimesheet.ActualsEffortField { 
		public static final long serialVersionUID = 1L;

	    public NonProjField() {
	    }
	    
	    public NonProjField(Sandbox sandbox) {
	        // Passes 23 directly, the same value getFieldDataProviderId returns, with field id
	        // 1008.
	        super(23, sandbox, 1008, resourceBundle, "Non_Project");
	        setOptionOne(true);
	        this.setLabel("fldApprovals.Summary.tabTimesheets.NonProject");
	    }

	    @Override
	    public FieldFormat getDefaultFormat() {
	        // Borrows the format of the sandbox's actual effort timesheet field so both show
	        // effort alike; the field data's sandbox must be a Sandbox for the cast to succeed.
	        return ((Sandbox)(getFieldData().getSandbox())).getTimesheetFields().actualEffortField.getDefaultFormat();
	    }

	    @Override
	    public Object resolveSelf(FieldSandbox sandbox)
	    {
	        return this;
	    }           
	}

	public NotesField notesField = null;
	
	public NotesField getNotesField(Sandbox sandbox) {
		if (notesField == null)
			notesField = new NotesField(sandbox, getFieldDataProviderId());
		return notesField;
	}

    public static class NoteIconRenderer extends GridCellIconRenderer {
		private static final long serialVersionUID = 1L;

		public NoteIconRenderer()
        {
            super();
            setHorizontalAlignment(0);
        }

        @Override
        public Component prepareRenderer(GridCellRendererInfo cr, Object value)
        {
            // Defaults to the new-notes icon; an integer value of 1 picks the read icon, 2 the
            // unread icon, and any other value or a non-integer keeps the default.
            ImageIcon image = NotesCellRenderer.newNotesIcon;
            if (value instanceof FieldIntegerData) {
            	FieldIntegerData data = (FieldIntegerData)value;
            	if (data != null) {
	            	switch (data.getIntValue()) {
	            	    case 1 : image = NotesCellRenderer.readNotesIcon; break;
	            	    case 2 : image = NotesCellRenderer.unreadNotesIcon; break;
	            	}
	    		}
            }
            // The chosen icon, not the raw value, is handed to the base renderer.
            return super.prepareRenderer(cr, image);
        }
    }
	

	/**
	 * Note field
	 * 
	 */
    static class NotesField extends SampleTimesheet.NotesField {
		private static final long serialVersionUID = 1L;

	    public NotesField() {
	    }
	    
	    public NotesField(FieldSandbox sandbox, int fdpID) {
	        // Field id 1009 with integer data combined by the max operator.
	        super(fdpID , 1009, 1, resourceBundle, "Note", new FieldIntegerData(sandbox), FieldDataOperator.getMaxOperator());
	        setOptionOne(true);
	        this.setLabel("fldApprovals.Summary.tabTimesheets.Note");
	    }

		@Override
        public FieldData fetchData(FieldSandbox sandbox, FieldDataProvider fdp, Slot slot)
        {
			// The sandbox is cast to Sandbox to reach the session's forum cache.
			Sandbox stdMaxSandbox = (Sandbox)sandbox;
			ForumThread thread = null;
			// Only rows that provide forum threads can report note status; getThread is called
			// with false here.
			if (fdp instanceof ForumThreadProvider) {
			    thread = ((ForumThreadProvider)fdp).getThread(stdMaxSandbox, false);
			    if (thread != null) {
                    long threadKey = thread.getThreadKey();
                    Date latestDate = stdMaxSandbox.getSession().getForumCache().getLatestDate(threadKey);
                    // -1 stands in when the cache has no latest date, so only the thread's created
                    // time is tested against the slot.
                    long latestTime = -1;
                    if (latestDate != null)
                        latestTime = latestDate.getTime();
				    // Inherited note data is used only if the slot contains the thread's created
				    // time or its latest post time; a thread created before the slot with no later
				    // post falls through to 0.
				    if (slot.contains(thread.getCreatedDate().getTime()) || slot.contains(latestTime)) {
				    	return super.fetchData(sandbox, fdp, slot);
				    }			    
			    }
			}
			// Value 0 makes NoteIconRenderer show the new-notes icon.
			return new FieldIntegerData(stdMaxSandbox, 0);
        }
		
		@Override
		public GridCellEditor getEditor(FieldCellEditorContainer cec) {
			// No editor is offered, so note cells are display only.
			return null;
		}

		@Override
		public GridCellRenderer getRenderer(FieldCellRendererContainer ccr) {
			return new NoteIconRenderer();
		}
		
		@Override
		public Object resolveSelf(FieldSandbox sandbox)
		{
			return this;
		}		
    }



	@Override
	public boolean supportsField(int fieldType) {
		// True only when fieldType has no bits outside 8: for 8, 8 & 8 is 8 and matches; 0 also
		// matches; for 12, 12 & 8 is 8, which differs from 12.
		return ((fieldType & 8) == fieldType);
	}
}
