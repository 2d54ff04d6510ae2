/*
 * Defines the fields that a forum file exposes to grids, reports and detail views, and hands them
 * in a fixed order to the field list under provider id 22 when initialize runs. Each nested field
 * class reads its value from a ForumFile in fetchData. The writable ones change the ForumFile in
 * storeData and then, outside batch mode, call lockAndUpdateImmediate, putting the old value back
 * if that update throws. Several fields allow edits only when the file's DB state is 2 or its
 * effective permission level is 4, and some supply grid editors with a button that opens a file
 * chooser or a responsible-people dialog. The outer class also answers the SettableType hooks for
 * document types and builds the SQL condition that joins files to their poster and current
 * version.
 */
package com.selsaza.psnext.collaboration;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.dbinterface.ColDef;
import com.selsaza.psnext.dbinterface.DBMetaData;
import com.selsaza.psnext.fieldengine.DefaultField;
import com.selsaza.psnext.fieldengine.Field;
import com.selsaza.psnext.fieldengine.FieldACL;
import com.selsaza.psnext.fieldengine.FieldBooleanData;
import com.selsaza.psnext.fieldengine.FieldContext;
import com.selsaza.psnext.fieldengine.FieldData;
import com.selsaza.psnext.fieldengine.FieldDataOperator;
import com.selsaza.psnext.fieldengine.FieldDataProvider;
import com.selsaza.psnext.fieldengine.FieldDateData;
import com.selsaza.psnext.fieldengine.FieldFormat;
import com.selsaza.psnext.fieldengine.FieldIntegerData;
import com.selsaza.psnext.fieldengine.FieldListData;
import com.selsaza.psnext.fieldengine.FieldPutDataException;
import com.selsaza.psnext.fieldengine.FieldReferenceData;
import com.selsaza.psnext.fieldengine.FieldSandbox;
import com.selsaza.psnext.fieldengine.FieldStringData;
import com.selsaza.psnext.fieldengine.ReferenceField;
import com.selsaza.psnext.fieldengine.SampleFieldListProvider;
import com.selsaza.psnext.fieldengine.ValueMapProvider;
import com.selsaza.psnext.framework.AccessControlManager;
import com.selsaza.psnext.framework.BasicUser;
import com.selsaza.psnext.framework.FieldCellEditorContainer;
import com.selsaza.psnext.framework.FieldCellRendererContainer;
import com.selsaza.psnext.framework.Global;
import com.selsaza.psnext.framework.PersonTable;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.framework.SettableType;
import com.selsaza.psnext.framework.UserNameField;
import com.selsaza.psnext.reports.ReportGrid;
import com.selsaza.psnext.spreadsheet.FieldGridCellEditorProvider;
import com.selsaza.psnext.spreadsheet.FieldGridCellRendererProvider;
import com.selsaza.psnext.spreadsheet.FieldGridTextEditor;
import com.selsaza.psnext.spreadsheet.GridCellComboBoxEditor;
import com.selsaza.psnext.spreadsheet.GridCellComboBoxRenderer;
import com.selsaza.psnext.spreadsheet.GridCellEditor;
import com.selsaza.psnext.spreadsheet.GridCellRenderer;
import com.selsaza.psnext.spreadsheet.GridCellTextRenderer;
import com.selsaza.psnext.spreadsheet.GridCellWithButtonEditor;
import com.selsaza.psnext.spreadsheet.GridCellWithButtonRenderer;
import com.selsaza.psnext.spreadsheet.NullFDPGridCellTextEditor;
import com.selsaza.psnext.util.ErrorProcessing;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.ExtJFileChooser;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.IteratorListModel;
import com.selsaza.psnext.util.LinkedNodeList;
import com.selsaza.psnext.util.Slot;
import com.selsaza.psnext.util.Util;
import com.selsaza.psnext.workflow.WorkFlowHistoryField;
import com.selsaza.psnext.workflow.WorkFlowInfoProvider;
import com.selsaza.psnext.workflow.WorkFlowItem;
import com.selsaza.psnext.workflow.WorkFlowNode;
import com.selsaza.psnext.workflow.WorkFlowState;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

// A Sample FieldListProvider that specifies the fields that are going to be on a Document.
// This defines what fields are to be created, and in what order.
public class SampleForumFile extends SampleFieldListProvider
                            implements SettableType.SettableTypeFieldListProvider 
{
	/** Get the resources string bundle. */
	public static ResourceBundle resourceBundle = ExtResourceBundle.getBundle("collaboration.SampleForumFile");

	/** Serialization version */
    public static final long serialVersionUID = -9160610541871079555L;

	/**
	 * Each of these holds the instance that initialize creates and registers, and stays null until
	 * initialize runs. Only projectRefField and workPackageRefField (read in onFieldValidated) and
	 * documentTypeField (returned by getField) are read again in this class; fileNameField and
	 * descriptionField are public so other code can reach them.
	 */
	private Field fileField;
	public  Field fileNameField;
    private Field idField;
    public  Field descriptionField;
    private Field ownerField;
    private Field posterField;
    private Field documentTypeField;
	private Field workFlowField;
	private Field workFlowStateField;
	private Field workFlowPrevStateField;
	private Field checkedOutToField;
	private Field checkoutReasonField;
	private Field checkoutDateField;
	private Field lastModDateField;
	private Field projectRefField;
	private Field workPackageRefField;
	private Field organizationRefField;
	private Field responsibleField;
	private Field isResponsibleField;
	private Field workflowHistoryField;
    private Field linkField;
	private Field projectDocumentField;
	private Field organizationDocumentField;
	private Field taskDocumentField;
	private Field documentLocationField;

    /**
     * The nested field constructors and DocumentsReferenceField.getIterator write 22 as a literal
     * instead of calling this method, so changing the id here alone would leave them out of step.
     */
    @Override
    public int getFieldDataProviderId() { return 22; }
	
    @Override
    public String toString() { return resourceBundle.getString("Documents"); }
    
    /**
     * Returns the ForumFile class name, not readable text; toString supplies the display name from
     * the resource bundle.
     */
    @Override
    public String getDescription() { return ForumFile.class.getName(); }

    /**
     * Builds a WHERE clause from three conditions joined with AND: the file's poster id equals a
     * person's internal id, the file's current version equals a version row's internal id, and the
     * file's internal id equals that version row's file id. Each column name is qualified through
     * getFullName with the metadata passed in, so the same code serves whatever naming that
     * metadata applies.
     */
    @Override
    public String getMetaDescription(DBMetaData p) {
	StringBuffer whereClause = new StringBuffer();
	
    // select Document, DocumentHistory
	whereClause.append("WHERE "+ForumFileTable.posterId.getFullName(p)+" = "+PersonTable.internalId.getFullName(p));				
	// On its own this condition would accept any version row whose id matches the current-version
	// pointer; the next condition also requires that row to belong to this file.
	whereClause.append(" AND ("+ForumFileTable.currentVersion.getFullName(p)+" = "+ForumFileVersionTable.internalId.getFullName(p)+")");	
	whereClause.append(" AND ("+ForumFileTable.internalId.getFullName(p)+" = "+ForumFileVersionTable.fileId.getFullName(p)+")");

	return whereClause.toString();
    } // getWhereClause     

    /**
     * Clears flag 1048576 on fields that have flag 16 without flag 512, and on the project and
     * work-package reference fields whatever their flags; every other field gets 1048576 as a
     * parse flag. For example, a field with flags 16 and 512 set gets the parse flag unless it is
     * one of those two reference fields.
     */
    @Override
    public void onFieldValidated(Field field) {
        boolean found = false;
 	    // The isEquivalent checks compare against the instances stored by initialize, so this hook
 	    // relies on initialize having run first.
 	    if ((field.hasFlags(16) && !field.hasFlags(512)) ||
	    		field.isEquivalent(projectRefField) ||
	    		field.isEquivalent(workPackageRefField)) {
	       found = true;
	    }
	      
	    if (found) {
	        field.clearFlags(1048576);
	    } else {
	        field.addParseFlags(1048576);
	    }
	}

    @Override
    public void initialize(Sandbox sandbox) {
		// Field ids run from 0 to 35, each used once across these calls (version and history
		// fields take 25 to 33, the global reference 14, the vote field 35). register finds fields
		// by id, so a new field needs an id not already taken here.
		fileNameField = new FileNameField(sandbox);
		addField(fileNameField);
		
		fileField = new FileField(sandbox);
		addField(fileField);
		
		idField = new IDField(sandbox);
        addField(idField);
        
		descriptionField = new DescriptionField(sandbox);
        addField(descriptionField);
        
		ownerField = new OwnerField(sandbox);
        addField(ownerField);
        
		posterField = new PosterField(sandbox);
        addField(posterField);
        
		documentTypeField = new DocumentTypeField(sandbox);
        addField(documentTypeField);
        
		workFlowField = new WorkFlowField(sandbox);
        addField(workFlowField);
        
		workFlowStateField = new WorkFlowStateField(sandbox);
        addField(workFlowStateField);
        
		workFlowPrevStateField = new WorkFlowPrevStateField(sandbox);
        addField(workFlowPrevStateField);

		workflowHistoryField = new WorkflowHistoryField(sandbox);
		addField(workflowHistoryField);
        
		checkoutReasonField = new CheckoutReasonField(sandbox);
        addField(checkoutReasonField);
        
		checkoutDateField = new CheckoutDateField(sandbox);
		// Three fields get their label key set here after construction: the checkout date, link
		// and organization-document fields.
		checkoutDateField.setLabel("fldDocuments.CheckoutDate");
        addField(checkoutDateField);
        
		checkedOutToField = new CheckedOutToField(sandbox);
        addField(checkedOutToField);
        
		lastModDateField = new LastModDateField(sandbox);
        addField(lastModDateField);

		responsibleField = new ResponsibleField(sandbox);
		addField(responsibleField);

		isResponsibleField = new IsResponsibleField(sandbox);
		addField(isResponsibleField);

		linkField = new LinkField(sandbox);
		linkField.setLabel("fldDocuments.Link");
		addField(linkField);

        projectDocumentField = new ProjectDocumentField(sandbox);
        addField(projectDocumentField);

        taskDocumentField = new TaskDocumentField(sandbox);
        addField(taskDocumentField);

        organizationDocumentField = new OrganizationDocumentField(sandbox);
        organizationDocumentField.setLabel("fldDocuments.OrganizationDocument");
        addField(organizationDocumentField);

        documentLocationField = new DocumentLocationField(sandbox);
        addField(documentLocationField);
        
		projectRefField = new ProjectRefField(sandbox);
        addField(projectRefField);
        
		workPackageRefField = new WorkPackageRefField(sandbox);
        addField(workPackageRefField);
        
		organizationRefField = new OrganizationRefField(sandbox);
        addField(organizationRefField);

		// Unlike the nested classes, this field takes the provider id from getFieldDataProviderId
		// rather than a literal 22.
		addField(new Global.GlobalReferenceField(getFieldDataProviderId(), 14, sandbox));
		
	    // The four version fields differ only in the index argument (0, 1, 3, 4), the resource key
	    // and the trailing id (25 to 28); index 2 is not used.
	    addField(new ForumFileVersion.ForumFileVersionBaseField(sandbox,0,resourceBundle,"FilenameHistoryFld",22,25));
	    
	    addField(new ForumFileVersion.ForumFileVersionBaseField(sandbox,1,resourceBundle,"VersionFld",22,26));
    
	    addField(new ForumFileVersion.ForumFileVersionBaseField(sandbox,3,resourceBundle,"PostedByFld",22,27));
	  
	    addField(new ForumFileVersion.ForumFileVersionBaseField(sandbox,4,resourceBundle,"NotesFld",22,28));

	    // Five workflow history fields share provider 22 and take ids 29 to 33 in a row.
	    addField(new WorkFlowState.FromStateHistoryField(sandbox,22,29));
	    addField(new WorkFlowState.ToStateHistoryField(sandbox,22,30));
	    addField(new WorkFlowState.DetailHistoryField(sandbox,22,31));
	    addField(new WorkFlowState.UserHistoryField(sandbox,22,32));
	    addField(new WorkFlowState.ActionTypeHistoryField(sandbox,22,33));
	    	    
	    addField(new WorkFlowStateVoteField(sandbox));
    } // initialize  

	/**
	 * Shows the file's title or file name and edits the title.
	 */
	protected static class FileNameField extends DefaultField {
		public static final long serialVersionUID = -2755018106565564482L;

		public FileNameField() {}
		public FileNameField(Sandbox sandbox) {
			// Provider 22, field id 0, options 1; setColDef ties the field to the filename column
			// of the file table.
			super(22, 0,
					1, 
					resourceBundle, "FileNameFld",
					new FieldStringData(sandbox),
					FieldDataOperator.getParentOperator());

			setColDef(ForumFileTable.filename);
		} // constructor
						
		@Override
		public FieldData fetchData(FieldSandbox fs, FieldDataProvider forProvider, Slot slot) {
			// Casts without a type check, so this field expects a ForumFile as provider; any other
			// provider fails with a ClassCastException.
			ForumFile fd = (ForumFile) forProvider;
			String fileName = fd.getTitleOrFileName();
            return new FieldStringData(fs, fileName);
		} // fetchData
        
        @Override
        public void storeData(FieldSandbox sandbox, FieldDataProvider fieldDataProvider, FieldData data, Slot slot, FieldContext fieldContext) throws FieldPutDataException { 
        	if (fieldDataProvider instanceof ForumFile) {
	    		ForumFile forumFile = (ForumFile)fieldDataProvider;
	            // The old name is read with getTitle and the new one written with setTitle; this
	            // old value is what gets restored if the immediate update fails.
	            String oldVal = forumFile.getTitle();
	    		// format2 with a null format turns the edited value into text; the title is set
	    		// before the update so lockAndUpdateImmediate sends the new value.
	    		forumFile.setTitle(data.format2((FieldFormat)null));
	
	            try { 
	                // In batch mode the new title is set without an immediate locked update, and
	                // the catch block has nothing to undo.
	                if (!Util.isBatchMode()) { 
						forumFile.lockAndUpdateImmediate(sandbox, this);  // Note: in a Sandbox
	                }
	            } 
	            catch (FieldPutDataException e) { 
	            	forumFile.setTitle(oldVal);
	            	throw e;
	            }
        	}
        	
        } // storeData        
 
	} // inner class FileNameField

	/**
	 * Shows and edits the local path of a file to upload. Editing is possible only while the
	 * file's DB state is 2, and in that state the grid cell gets a button that opens a file
	 * chooser.
	 */
	protected static class FileField extends DefaultField implements FieldGridCellEditorProvider, FieldGridCellRendererProvider {
		public static final long serialVersionUID = -2755018106565564482L;

		public FileField() {}
		public FileField(Sandbox sandbox) 
		{
			super(22, 34,
					1, 
					resourceBundle, "FileFld",
					new FieldStringData(sandbox),
					FieldDataOperator.getParentOperator());
			
		} // constructor
						
		@Override
		public FieldData fetchData(FieldSandbox fs, FieldDataProvider forProvider, Slot slot) {
			// Providers that are not a ForumFile get an empty string.
			if ((forProvider instanceof ForumFile)) {
				ForumFile f = (ForumFile) forProvider;
				// In state 2 a non-empty file path wins; otherwise the stored file name is shown.
				// For example, state 2 with path "" shows getFileName, and state 2 with a chosen
				// path shows that path.
				if (f.getDBstate() == 2 && 
					f.getFilePath() != null && 
					(!(f.getFilePath()).isEmpty())) {
							String fileName = f.getFilePath();
							return new FieldStringData(fs, fileName);		
				} else {
					String fileName = f.getFileName();
					return new FieldStringData(fs, fileName);					
				}
			}
			return new FieldStringData(fs, "");
		} // fetchData
        
        	/**
         We need to override the default behaviour as data is not
         stored in a column.
         */
        @Override
        public void storeData(FieldSandbox sandbox, FieldDataProvider fieldDataProvider, FieldData data, Slot slot, FieldContext fieldContext) throws FieldPutDataException {
            // The path goes straight to setFilePath with no immediate update and no rollback; a
            // provider that is not a ForumFile is ignored without error.
            if ((fieldDataProvider instanceof ForumFile)) {
                ForumFile f = (ForumFile) fieldDataProvider;
                f.setFilePath(data.toString());
         }
        } // storeData        

        @Override
        public boolean isWritable(FieldSandbox paramFieldSandbox, FieldDataProvider paramFieldDataProvider, Slot paramSlot, FieldContext paramFieldContext) {
        	// Both the base rule and DB state 2 must hold; a file in any other state is read-only
        	// here even when the base class would allow writing.
        	if (super.isWritable(paramFieldSandbox, paramFieldDataProvider, paramSlot, paramFieldContext)) {
        		if (paramFieldDataProvider instanceof ForumFile) {
        			ForumFile f = (ForumFile) paramFieldDataProvider;
        			if (f.getDBstate() == 2) {      				
        				return true;
        			}
        		}
        	}
        	return false;
        }
			
		@Override
		public GridCellRenderer getRenderer(FieldCellRendererContainer fieldCellRendererContainer) {
			FieldDataProvider fdp = fieldCellRendererContainer.getFieldDataProvider();
			if (fdp instanceof ForumFile) {
				ForumFile f = (ForumFile) fdp;
				// The button renderer matches the button editor that getEditor builds in the same
				// state; other states fall back to the default renderer.
				if (f.getDBstate() == 2) {					
					 return new GridCellWithButtonRenderer(new GridCellTextRenderer(), 1);
				}
			}
			return super.getRenderer(fieldCellRendererContainer);
		}

		@Override
		public GridCellEditor getEditor(FieldCellEditorContainer fieldCellEditorContainer) {
			// The text editor is built for every ForumFile, and in state 2 it is wrapped by a
			// button editor; for other states the bare text editor is returned.
			final Sandbox sandbox = fieldCellEditorContainer.getSandbox();
			final FieldDataProvider fdp = fieldCellEditorContainer.getFieldDataProvider();
			if (fdp instanceof ForumFile) {
				final ForumFile file = (ForumFile) fdp;

				final FieldGridTextEditor textEditor = new FieldGridTextEditor(sandbox);
				textEditor.setEditable2(true);
				if (file.getDBstate()==2) {
					final GridCellWithButtonEditor buttonEditor = new GridCellWithButtonEditor(textEditor, true);
					
				    buttonEditor.getButton().addActionListener(new ActionListener() {
				        @Override
				        public void actionPerformed(ActionEvent e) {
				            try {
				            	// The state is checked again at click time because the file may
				            	// have left state 2 between building the editor and pressing the
				            	// button.
				            	if (file.getDBstate()==2) {
				            		ExtJFileChooser fc = ExtJFileChooser.create("COLAB");
				            		
				            		int res = fc.showOpenDialog(Client.getMainFrame());
				            		// Only result 0 takes the selected file; any other result,
				            		// like a thrown exception, falls through to cancelEdit below.
				            		if (res == 0) {
				            			String filePath = fc.getSelectedFile().toString();
				            			// The path is set on the file and mirrored into the text
				            			// editor; commitEdit pushes the text through the editor
				            			// and stopEditing closes it, and the return skips the
				            			// cancelEdit below.
				            			file.setFilePath(filePath);
				            			textEditor.setText(filePath);
				            			textEditor.commitEdit();
				            			// notify the button that we are done
				            			buttonEditor.stopEditing();
				            			return;
				            		}
				            	}
							} catch (Throwable t) {
								// Any failure, including errors, is passed to ErrorProcessing and
								// the edit is then cancelled instead of left open.
								ErrorProcessing.handle(t);							
							}
							buttonEditor.cancelEdit();
				        }		
				    });
					buttonEditor.setEditable2(true);
					return buttonEditor;
				} 
				else {
					return textEditor;
				}
			}
			// Non-ForumFile providers get a placeholder editor.
			return new NullFDPGridCellTextEditor();
		} // getEditor
		
	} // inner class FileField
    
	/**
	 * Shows the file's numeric id as decimal text, for example id 42 becomes "42". It is bound to
	 * the internal id column and casts its provider to ForumFile without a check.
	 */
	protected static class IDField extends DefaultField {
		public static final long serialVersionUID = -2755018106565564482L;

		public IDField() {}
		public IDField(Sandbox sandbox) {
			super(22, 16,
					1, 
					resourceBundle, "IDFld",
					new FieldStringData(sandbox),
					FieldDataOperator.getParentOperator());

			setOptionOne(true);
		
			/* IDField column */
			setColDef(ForumFileTable.internalId);    
		} // constructor
						
		@Override
		public FieldData fetchData(FieldSandbox fs, FieldDataProvider forProvider, Slot slot) {
			ForumFile fd = (ForumFile) forProvider;
            long id = fd.getFileId();
            return new FieldStringData(fs, Long.toString(id));
		} // fetchData
        
	} // inner class IDField

	/**
	 * Shows a sentence naming what the file belongs to, built from resource bundle patterns; it is
	 * not bound to a column.
	 */
	protected static class OwnerField extends DefaultField {
		public static final long serialVersionUID = -2755018106565564481L;

		public OwnerField() {}
		public OwnerField(Sandbox sandbox) {
			super(22, 2,
					1, 
					resourceBundle, "OwnerFld",
					new FieldStringData(sandbox),
					FieldDataOperator.getParentOperator());
			setOptionOne(true);
			
		} // constructor
						
		@Override
		public FieldData fetchData(FieldSandbox fs, FieldDataProvider forProvider, Slot slot) {
			String ownerExplanation = null;
			if ((forProvider instanceof ForumFile)) {
				ForumFile f = (ForumFile) forProvider;
				// A nonzero project id with no loaded project makes getOrCreateProject fill
				// f.project before the checks below read it.
				if (f.getProjectId()!=0 && f.project == null) {
					f.getOrCreateProject((Sandbox)fs);
				}
	            // The order gives work package first, then project, then organization. With a task
	            // and a project both set, the task fills {0} and the project {1} of the
	            // work-package pattern; with none of the three the field shows "".
	            if (f.task != null) {
	            	ownerExplanation = MessageFormat.format(SampleForumFile.resourceBundle.getString("Workpackage_0_1_"), f.task, f.project);
	            }
	            else if (f.project != null) {
            		ownerExplanation = MessageFormat.format(SampleForumFile.resourceBundle.getString("Project_0_"), f.project);
	            }
	            else if (f.organization != null) {
            		ownerExplanation = MessageFormat.format(SampleForumFile.resourceBundle.getString("Organization_0_"),f.organization);
	            }
			}
			if (ownerExplanation!=null)		
            	return new FieldStringData(fs, ownerExplanation);
			else 
				return new FieldStringData(fs, "");
			
		} // fetchData
        
	} // inner class OwnerField

	/**
	 * Shows and sets the file's document type by name, offering only the types the file may use.
	 */
	protected static class DocumentTypeField extends SettableType.SettableTypeField implements FieldGridCellEditorProvider, FieldGridCellRendererProvider {
		public static final long serialVersionUID = -2755018106565564483L;
		
		public DocumentTypeField() { }
		public DocumentTypeField(Sandbox sandbox) {
			super(sandbox, 22, 4,
					resourceBundle, "DocumentTypeFld",
					null);
		} // constructor
		
		@Override
		public boolean isWritable(FieldSandbox paramFieldSandbox, FieldDataProvider paramFieldDataProvider, Slot paramSlot, FieldContext paramFieldContext) {
			
			// Besides the base rule, the file's effective permission level must be exactly 4.
			if (super.isWritable(paramFieldSandbox, paramFieldDataProvider, paramSlot, paramFieldContext)) {		
				// we also require that the user has rights over the document
				if (paramFieldDataProvider instanceof ForumFile) {
					ForumFile f = (ForumFile) paramFieldDataProvider;
					if (f.getEffectivePermissionLevel() == 4) {
						return true;
					}
				}
			}
			return false;
			
		}
						
	    @Override
	    public void storeData(FieldSandbox sandbox, FieldDataProvider fieldDataProvider, FieldData data, Slot slot, FieldContext fieldContext) throws FieldPutDataException {
	        if (fieldDataProvider instanceof ForumFile) {
	        	ForumFile thisDoc = (ForumFile) fieldDataProvider;
	            // An empty value clears the type by setting id 0; outside batch mode the old id is
	            // restored if the immediate update fails.
	            if (Util.areEqual(data.toString(),"")) {
	            	// set no Type
	            	long previous = thisDoc.getDocumentTypeId();
	            	thisDoc.setDocumentTypeId(0);
	            	if (!Util.isBatchMode()) {
		            	try {
		            		thisDoc.lockAndUpdateImmediate(sandbox, this);
		            	} catch (FieldPutDataException e) {
		            		thisDoc.setDocumentTypeId(previous);
		            		throw e;
		            	}
	            	}
	            	return;
	            }
	    		// Types are matched by exact name against the sandbox's document types; a name
	    		// with no match leaves the file unchanged and returns without error.
	    		Iterator iter = ((Sandbox)sandbox).getDocumentTypeIterator();
	    		while (iter.hasNext()) {
	    			DocumentType theType = (DocumentType) iter.next();
	    			if (Util.areEqual(theType.getName(), data.toString())) {
	    				// found
		            	if (!thisDoc.canAccessType(theType)) {
		            		// The access check runs before anything is changed, so a refusal
		            		// leaves the type id untouched.
		            		throw new FieldPutDataException("You do not have permissions to use this Type.");
		            	}
		            	long previous = thisDoc.getDocumentTypeId();
		            	thisDoc.setDocumentTypeId(theType.getTypeId());
		            	// The workflow state is updated for the new type before any action is
		            	// sent.
		            	thisDoc.updateWorkflowState((Sandbox)sandbox,true);
		            	// Files in state 2 skip the workflow actions and the immediate update.
		            	if (!Util.isBatchMode() && thisDoc.getDBstate()!=2) {
		            		// if going out of withdraw, move the doc through the proper workflow
		            		try {
								// Action 36 is sent before the update and its result decides what
								// the call with action 37 after the update may do. Only the type
								// id is put back if the update fails.
								boolean allowMoveTo = WorkFlowInfoProvider.Utilities.sendAction((Sandbox) sandbox, thisDoc, 36, 131072L, false);
		            			thisDoc.lockAndUpdateImmediate(sandbox, this);
								WorkFlowInfoProvider.Utilities.sendAction((Sandbox) sandbox, thisDoc, 37, 131072L, allowMoveTo);
		            		} catch (FieldPutDataException e) {
		            			thisDoc.setDocumentTypeId(previous);
		            			throw e;
		            		}
		            	}
		            	// The type's field data is applied in every matching case, batch mode and
		            	// state 2 included, after the type id is set.
		            	theType.applyFieldData((Sandbox)sandbox,fieldDataProvider);
		            	return;
	    			}
	
	    		}
	    	}
	    }		

		@Override
		public GridCellRenderer getRenderer(FieldCellRendererContainer fieldRendererContainer) {
			return new GridCellComboBoxRenderer();
		} // getRenderer
			
		@Override
		public GridCellEditor getEditor(FieldCellEditorContainer fieldEditorContainer) {
			if (fieldEditorContainer  != null) {
				FieldDataProvider fdp = fieldEditorContainer.getFieldDataProvider();
				if (fdp instanceof ForumFile) {
					ForumFile theFile = (ForumFile) fdp;
					// The combo box lists the accessible types in the order the list gives,
					// unsorted.
					LinkedNodeList/*<DocumentType>*/ accessibleDocumentTypes = theFile.getAccessibleDocumentTypes(fieldEditorContainer.getSandbox());
					return new GridCellComboBoxEditor(new IteratorListModel(accessibleDocumentTypes.nodeIterator())); // no sort

				}
			}
			return new NullFDPGridCellTextEditor(); // no editor
		}
	} // DocumentTypeField

	/**
	 * Shows the name of the file's workflow item and gives the registry's workflow items for
	 * provider 22 as a list and as an id-to-name map.
	 */
	protected static class WorkFlowField extends DefaultField implements ValueMapProvider {
		public static final long serialVersionUID = -2755018106565564485L;

		public WorkFlowField() {}
		public WorkFlowField(Sandbox sandbox) {
			super(22, 5,
					1, 
					resourceBundle, "WorkFlowFld",
					new FieldStringData(sandbox),
					FieldDataOperator.getParentOperator());
			setOptionOne(true);
			
		} // constructor
						
		@Override
		public FieldData fetchData(FieldSandbox fs, FieldDataProvider forProvider, Slot slot) {
			if ((forProvider instanceof ForumFile)) {
				ForumFile f = (ForumFile) forProvider;
				// A file with no workflow item shows "".
				WorkFlowItem wfi = f.getItem((Sandbox) fs);
				if (wfi != null) {
	            	return new FieldStringData(fs, wfi.getName());
				}
			}
			return new FieldStringData(fs, "");
		} // fetchData
		
		// for ValueMapProvider
		@Override
		public List getValueList() {
			List o;
			// Returns null both when no workflow registry exists and when it has no items for this
			// provider id.
			if (Util.getWorkFlowRegistry() != null && (o = Util.getWorkFlowRegistry().getWorkFlowItems(getProviderId())) != null) {
				return o;
			}
			return null;
		}

		@Override
		public Map getValueMap() {
			// Keys are the items' internal ids boxed as Long and values their names; an item with
			// an id seen before replaces the earlier name. With no registry the map is empty, not
			// null.
			Map m = new HashMap();
			List o;
			if (Util.getWorkFlowRegistry() != null && (o = Util.getWorkFlowRegistry().getWorkFlowItems(getProviderId())) != null) {
				Iterator iter = o.iterator();
				while (iter.hasNext()) {
					WorkFlowItem wfi = (WorkFlowItem) iter.next();
					Long theIdLong =  new Long(wfi.getInternalId());
					m.put(theIdLong, wfi.getName());
				}
			}
			return m;
		}
		// End of ValueMapProvider
	} // inner class WorkFlowField
	
	protected static class WorkFlowStateField extends com.selsaza.psnext.workflow.WorkFlowStateField {
		public static final long serialVersionUID = -2755018106565564485L;

		public WorkFlowStateField() {}
		public WorkFlowStateField(Sandbox sandbox) {
			super(sandbox, 22,6,resourceBundle, "WorkFlowStateFld");
		}

		/**
		 * Offers the file's workflow list as the states to choose from; other providers get null.
		 */
		@Override
		public List listStates(Sandbox fs, FieldDataProvider forProvider) {
			if ((forProvider instanceof ForumFile)) {
				ForumFile f = (ForumFile) forProvider;
				List l = f.getWorkflowList(fs);
				return l;
			}
			return null;
		}

		@Override
		public void setState(Sandbox fs, FieldDataProvider forProvider, WorkFlowNode wfn) throws FieldPutDataException {
			// Casts without a type check; nothing happens unless the file has both a workflow item
			// and a state.
			ForumFile f = (ForumFile) forProvider;
			WorkFlowItem wfi = f.getItem(fs);
			WorkFlowState wfs = f.getState(fs);
			if (wfi != null && wfs != null) {
				// Moves the state on behalf of the current user's person id; the file is saved
				// only when moveToNode reports success and not in batch mode, and a failed save is
				// rethrown without undoing the move.
				if (wfs.moveToNode(Client.getCurrentUser().getPersonID(), wfn, wfi, 2, null)) {
					try {
						if (!Util.isBatchMode()) {
							f.lockAndUpdateImmediate(fs,this);
						}
					}
					catch (FieldPutDataException e) {
						throw e;
					}
				}
			}
		}

		@Override
		public boolean isWritable(FieldSandbox paramFieldSandbox, FieldDataProvider paramFieldDataProvider, Slot paramSlot, FieldContext paramFieldContext) {
			
			if (super.isWritable(paramFieldSandbox, paramFieldDataProvider, paramSlot, paramFieldContext)) {		
				// we also require that the user has rights over the document
				if (paramFieldDataProvider instanceof ForumFile) {
					ForumFile f = (ForumFile) paramFieldDataProvider;
					// Needs permission level 4 and a workflow list of more than one entry, so a
					// workflow with a single state is not writable.
					if (f.getEffectivePermissionLevel() == 4) {
						LinkedNodeList l = f.getWorkflowList((Sandbox)paramFieldSandbox);	
						if (l != null && l.size() > 1) {
								return true;
						}
					}
				}
			}
			return false;
			
		}
	} // WorkFlowStateField
	
	// This is the WorkflowStateVoteField object needed for the voting process.
	protected static class WorkFlowStateVoteField extends com.selsaza.psnext.workflow.WorkFlowStateVoteField {
		public static final long serialVersionUID = 1L;

		public WorkFlowStateVoteField() {}
		
		public WorkFlowStateVoteField(Sandbox sandbox) {
			super(sandbox, 22,35,resourceBundle, "WorkFlowStateVoteFld");
			// The label is cleared after construction.
			setLabel((String) null);
		}
	} // WorkFlowStateVoteField	

	/**
	 * Shows the name returned by getWorkflowStateName, or "" when it is null or the provider is
	 * not a ForumFile.
	 */
	protected static class WorkFlowPrevStateField extends DefaultField {
		public static final long serialVersionUID = -2755018111115564485L;

		public WorkFlowPrevStateField() {}
		public WorkFlowPrevStateField(Sandbox sandbox) {
			super(22, 15,
					1, 
					resourceBundle, "WorkFlowPrevStateFld",
					new FieldStringData(sandbox),
					FieldDataOperator.getParentOperator());
			setOptionOne(true);
			
		} // constructor
						
		@Override
		public FieldData fetchData(FieldSandbox fs, FieldDataProvider forProvider, Slot slot) {
			if ((forProvider instanceof ForumFile)) {
				ForumFile f = (ForumFile) forProvider;
				String wfiName = f.getWorkflowStateName((Sandbox) fs);
				if (wfiName != null) {
	            	return new FieldStringData(fs, wfiName);
				}
			}
			return new FieldStringData(fs, "");
		} // fetchData
	} // inner class WorkFlowPrevStateField

	/**
	 * Bound to the checkout reason column, but fetchData shows the file's description while the
	 * file has a nonzero owner user id, and "" otherwise.
	 */
	protected static class CheckoutReasonField extends DefaultField {
		public static final long serialVersionUID = -2755018106565564484L;

		public CheckoutReasonField() {}
		public CheckoutReasonField(Sandbox sandbox) {
			super(22, 8,
					1, 
					resourceBundle, "CheckoutReasonFld",
					new FieldStringData(sandbox),
					FieldDataOperator.getParentOperator());
			setOptionOne(true);
			
			/* CheckoutReasonField column */
			setColDef(ForumFileTable.checkoutReason);
			
		} // constructor
						
		@Override
		public FieldData fetchData(FieldSandbox fs, FieldDataProvider forProvider, Slot slot) {
			String co_Reason = "";
			if ((forProvider instanceof ForumFile)) {
				ForumFile f = (ForumFile) forProvider;
				if (f.getOwnerUserId()!=0) {		
					co_Reason = f.getDescription();
				}
			}
    		return new FieldStringData(fs, co_Reason);
						
		} // fetchData
        
	} // inner class CheckoutReasonField
	
	/**
	 * Bound to the checkout date column; it shows the file's modified date while the owner user id
	 * is nonzero.
	 */
	protected static class CheckoutDateField extends DefaultField  {
		public static final long serialVersionUID = -2755018106565564485L;

		public CheckoutDateField() {}
		public CheckoutDateField(Sandbox sandbox) {
			super(22, 9,
					1, 
					resourceBundle, "CheckoutDateFld",
					new FieldDateData(sandbox),
					FieldDataOperator.getParentOperator());
			setOptionOne(true);
			
			/* CheckoutDateField column */
			setColDef(ForumFileTable.checkoutDate);
			
		} // constructor
						
		@Override
		public FieldData fetchData(FieldSandbox fs, FieldDataProvider forProvider, Slot slot) {
			// A file that is not checked out, or a provider that is not a ForumFile, returns the
			// date data built with -1.
			FieldDateData fld = new FieldDateData(fs, -1, true);
			if ((forProvider instanceof ForumFile)) {
				ForumFile f = (ForumFile) forProvider;
				if (f.getOwnerUserId()!=0) {
					fld.setDateMillis(f.getModifiedDate().getTime());			
				}
			}
    		return fld;
						
		} // fetchData
	} // inner class CheckoutDateField


	/**
	 * Shows the file's summary and writes edits back to it, bound to the description column.
	 */
	protected static class DescriptionField extends DefaultField {
		public static final long serialVersionUID = -2755018106565564486L;

		public DescriptionField() {}
		public DescriptionField(Sandbox sandbox) {
			super(22, 1,
					1, 
					resourceBundle, "DescriptionFld",
					new FieldStringData(sandbox),
					FieldDataOperator.getParentOperator());

			/* DescriptionField column */
			setColDef(ForumFileTable.description);
		} // constructor
						
		@Override
		public FieldData fetchData(FieldSandbox fs, FieldDataProvider forProvider, Slot slot) {
			ForumFile fd = (ForumFile) forProvider;
            return new FieldStringData(fs, fd.getSummary());
		} // fetchData
        
        /**
         * Same pattern as FileNameField: set the summary, update immediately unless in batch mode,
         * and restore the old summary if the update throws.
         */
        @Override
        public void storeData(FieldSandbox fieldSandbox, FieldDataProvider fieldDataProvider, FieldData data, Slot slot, FieldContext fieldContext) throws FieldPutDataException { 
            if (fieldDataProvider instanceof ForumFile) { 
            	ForumFile forumFile = (ForumFile)fieldDataProvider;
            	String oldVal = forumFile.getSummary();
            	forumFile.setSummary(data.format2((FieldFormat)null));

                if (!Util.isBatchMode()) { 
                    try { 
						forumFile.lockAndUpdateImmediate(fieldSandbox, this);  // Note: in a Sandbox
                    } 
                    catch (FieldPutDataException e) { 
                    	forumFile.setSummary(oldVal);
                    	throw e;
                    } 
                }
            } 
        } // storeData        

	} // inner class DescriptionField


	// Read-only user field showing who has the document checked out,
	// mirroring the poster field.
	public static class CheckedOutToField extends UserNameField  {
		public static final long serialVersionUID = -2755018106565564489L;

		public CheckedOutToField() {}
		public CheckedOutToField(Sandbox sandbox) {
			super(sandbox, 22, 7,
					1, 
					resourceBundle, "CheckedOutToFld",
					null);
			setOptionOne(true);
			
		} // constructor

		@Override
		public void setUser(FieldSandbox fs, FieldDataProvider forProvider, BasicUser user) { /* Not relevant */ }		

        /**
         * Reads the file's ownerUser, the same user whose nonzero id makes the checkout reason and
         * date fields show a value.
         */
        @Override
        public BasicUser lookupUser(FieldSandbox fs, FieldDataProvider forProvider) {
			if (forProvider instanceof ForumFile) {
				return ((ForumFile)forProvider).ownerUser;
			}
			return null;
        } // getUser        

	} // inner class CheckedOutToField

	/**
	 * Shows the file's modified date; fetchData casts without a check and expects getModifiedDate
	 * to be non-null.
	 */
	protected static class LastModDateField extends DefaultField  {
		public static final long serialVersionUID = -2755018106565564490L;

		public LastModDateField() {}
		public LastModDateField(Sandbox sandbox) {
			super(22, 10,
					1, 
					resourceBundle, "LastModDateDateFld",
					new FieldDateData(sandbox),
					FieldDataOperator.getParentOperator());
			setOptionOne(true);
		
			/* DateField column */
			setColDef(ForumFileTable.lastModDate);
		} // constructor
						
		@Override
		public FieldData fetchData(FieldSandbox fs, FieldDataProvider forProvider, Slot slot) {
			ForumFile fd = (ForumFile) forProvider;
			FieldDateData rd = new FieldDateData(fs, fd.getModifiedDate().getTime(), true);
            
            return rd;
            
		} // fetchData
        
	} // inner class LastModDateField


	/**
	 * Shows the file's lastUser; setUser ignores edits.
	 */
	public static class PosterField extends UserNameField {
		public static final long serialVersionUID = -2755018106565564491L;

		public PosterField() {}
		public PosterField(Sandbox sandbox) {
			super(sandbox, 22, 3,
					1, 
					resourceBundle, "PosterFld",
					null);
			setOptionOne(true);
			
		} // constructor

		@Override
		public void setUser(FieldSandbox fs, FieldDataProvider forProvider, BasicUser user) { /* Not relevant */ }		

        @Override
        public BasicUser lookupUser(FieldSandbox fs, FieldDataProvider forProvider) {
			if (forProvider instanceof ForumFile) {
				return ((ForumFile)forProvider).lastUser;
			}
			return null;
        } // getUser
        
	} // inner class PosterField
	
	/**
	 * True only for a project document that is not also a task document. For example, project id 5
	 * and task id 0 gives true, while project id 5 and task id 9 gives false.
	 */
	protected static class ProjectDocumentField extends DefaultField {
		public static final long serialVersionUID = -2755018106565564496L;

		public ProjectDocumentField() {}
		public ProjectDocumentField(Sandbox sandbox) {
			super(22, 21,
					1, 
					resourceBundle, "ProjectDocumentFld",
					new FieldBooleanData(sandbox),
					FieldDataOperator.getParentOperator());
			
			setOptionOne(true);
		} // constructor
						
		@Override
		public FieldData fetchData(FieldSandbox fs, FieldDataProvider forProvider, Slot slot) {
			ForumFile fd = (ForumFile) forProvider;
            return new FieldBooleanData(fs, fd.getProjectId() != 0 && fd.getTaskId() == 0);
		} // fetchData

	} // inner class ProjectDocumentField
	
	/**
	 * True whenever the task id is nonzero, whatever the project id.
	 */
	protected static class TaskDocumentField extends DefaultField {
		public static final long serialVersionUID = -2755018106565564497L;

		public TaskDocumentField() {}
		public TaskDocumentField(Sandbox sandbox) {
			super(22, 23,
					1, 
					resourceBundle, "TaskDocumentFld",
					new FieldBooleanData(sandbox),
					FieldDataOperator.getParentOperator());
			
			setOptionOne(true);
		} // constructor
						
		@Override
		public FieldData fetchData(FieldSandbox fs, FieldDataProvider forProvider, Slot slot) {
			ForumFile fd = (ForumFile) forProvider;
            return new FieldBooleanData(fs, fd.getTaskId() != 0);
		} // fetchData

	} // inner class TaskDocumentField

	/**
	 * True whenever the organization id is nonzero.
	 */
	protected static class OrganizationDocumentField extends DefaultField {
		public static final long serialVersionUID = -2755018106565564498L;

		public OrganizationDocumentField() {}
		public OrganizationDocumentField(Sandbox sandbox) {
			super(22, 22,
					1, 
					resourceBundle, "OrgDocumentFld",
					new FieldBooleanData(sandbox),
					FieldDataOperator.getParentOperator());
			
			setOptionOne(true);
		} // constructor
						
		@Override
		public FieldData fetchData(FieldSandbox fs, FieldDataProvider forProvider, Slot slot) {
			ForumFile fd = (ForumFile) forProvider;
            return new FieldBooleanData(fs, fd.getOrganizationId() != 0);
		} // fetchData

	} // inner class OrganizationDocumentField


	/**
	 * Names where the file lives using resource strings.
	 */
	protected static class DocumentLocationField extends DefaultField {
		public static final long serialVersionUID = -2755018106565564495L;

		public DocumentLocationField() {}
		public DocumentLocationField(Sandbox sandbox) {
			super(22, 24,
					1, 
					resourceBundle, "DocumentLocationFld",
					new FieldStringData(sandbox),
					FieldDataOperator.getParentOperator());

			setOptionOne(true);
		} // constructor
						
		@Override
		public FieldData fetchData(FieldSandbox fs, FieldDataProvider forProvider, Slot slot) {
			String val;
			ForumFile fd = (ForumFile) forProvider;
            // The order checks organization first, then task, then project, which differs from
            // OwnerField's order. For example, organization id 3 with project id 5 shows
            // "Organization".
            if (fd.getOrganizationId() != 0) {
            	val = resourceBundle.getString("Organization");
            } else if (fd.getTaskId() != 0) {
            	val = resourceBundle.getString("Task");
            } else if (fd.getProjectId() != 0) {
            	val = resourceBundle.getString("Project");
            } else {
            	val = resourceBundle.getString("Unknown");
            }
            return new FieldStringData(fs, val);
		} // fetchData

	} // inner class DocumentLocationField
	
	/**
	 * A calculated integer field, with options 536870913 instead of 1, whose grid cell uses the
	 * document link renderer and editor.
	 */
	public static class LinkField extends DefaultField implements FieldGridCellRendererProvider, FieldGridCellEditorProvider, ReportGrid.ReportGridEditorProvider {

		public static final long serialVersionUID = -5120811321914424108L;

		public LinkField() {
		}
		public LinkField(Sandbox sandbox) {
			/* FieldDataProviderId, Field Id, options */
			super(22, 20, 536870913, 
					resourceBundle, "Link", 
					new FieldIntegerData(sandbox),
					FieldDataOperator.getParentOperator());
		}

		@Override
		public boolean isWritable(FieldSandbox sandbox, FieldDataProvider forProvider, Slot slot, FieldContext info) {
			// Writable only when linking is enabled and the provider is a ForumFile; only then
			// does the base rule get asked.
			if (Util.isLinkingEnabled()) {
				if (forProvider instanceof ForumFile) {
					return super.isWritable(sandbox, forProvider, slot, info);					
				}
			}
			return false;
		}

		@Override
		public FieldData fetchData(FieldSandbox sandbox, FieldDataProvider forProvider, Slot slot) {
			// The stored value is 0 for every provider.
			return new FieldIntegerData(sandbox, 0);
		}

		@Override
		public GridCellRenderer getRenderer(FieldCellRendererContainer fieldCellRendererContainer) {
			FieldDataProvider fdp = fieldCellRendererContainer.getFieldDataProvider();
			// Non-ForumFile providers get no renderer at all, while getEditor below only checks
			// for a null provider.
			if (fdp != null && fdp instanceof ForumFile) {
				return new DocumentLinkCellRenderer(fieldCellRendererContainer);
			} else {
				return null;
			}
		}
		
		@Override
		public GridCellEditor getEditor(FieldCellEditorContainer fieldCellEditorContainer) {
			if (fieldCellEditorContainer.getFieldDataProvider() != null) {
				return new DocumentLinkCellEditor(fieldCellEditorContainer);
			}
			return new NullFDPGridCellTextEditor();
		}		

		@Override
		public boolean isCalculated() {
			return true;
		}

	}		
	
	/**
	 * Reference from the file to its project, with candidates taken from provider 1.
	 */
	protected static class ProjectRefField extends ReferenceField {
		public static final long serialVersionUID = 8457050054730058972L;

		public ProjectRefField() {}
		public ProjectRefField(Sandbox sandbox) {
			super(22, 11,
					16,
					resourceBundle, "ProjectRefFld",
					new FieldReferenceData(sandbox),
					FieldDataOperator.getParentOperator());
			
			setOptionOne(true);
		} // constructor

         	@Override
         	public String getLabelName(boolean long_flag) {
	        	return "[Project]";
	    	} // getLabelName
        
            /**
              returns false because the classes are different
              */
		@Override
		public boolean isLoop() {
			return false;
		} // isLoop
			
		@Override
		public Object resolveTarget(FieldSandbox fs, FieldDataProvider forProvider) {
			if ((forProvider instanceof ForumFile)) {
				ForumFile f = (ForumFile) forProvider;
				// getOrCreateProject may load the project when it is not yet held, unlike the
				// work-package and organization references, which return the held object as it is.
				return f.getOrCreateProject((Sandbox) fs);
			}	
			return null;
		} // resolveTarget

      	@Override
      	public ExtIterator getIterator(FieldSandbox fs) {
        
          	if (fs instanceof Sandbox) {
            		Sandbox sb = (Sandbox) fs;
            		// Outside a Sandbox there are no candidates and null is returned.
            		return sb.getFieldListProvider(1).elements();
          	} else {
            		return null;
          	}
      	} // getIterator
        
	} // inner class ProjectRefField
	
	protected static class WorkPackageRefField extends ReferenceField {
		public static final long serialVersionUID = 8457050054730058973L;

		public WorkPackageRefField() {}
		public WorkPackageRefField(Sandbox sandbox) {
			super(22, 12,
					16,
					resourceBundle, "WorkPackageRefFld",
					new FieldReferenceData(sandbox),
					FieldDataOperator.getParentOperator());
			
			setOptionOne(true);
		} // constructor
        
            /**
              returns false because the classes are different
              */
		@Override
		public boolean isLoop() {
			return false;
		} // isLoop
			
		@Override
		public Object resolveTarget(FieldSandbox fs, FieldDataProvider forProvider) {
			if ((forProvider instanceof ForumFile)) {
				ForumFile f = (ForumFile) forProvider;
				// Returns the held task, which may be null.
				return f.task;
			}
			return null;
		} // resolveTarget

      	@Override
      	public ExtIterator getIterator(FieldSandbox fs) {
        
          	if (fs instanceof Sandbox) {
            		Sandbox sb = (Sandbox) fs;
            		// Candidates come from provider 2.
            		return sb.getFieldListProvider(2).elements();
          	} else {
            		return null;
          	}
      	} // getIterator
        
	} // inner class WorkPackageRefField
	

	/**
	 A reference field returning the documents directly attached to a provider.
	 */   
	public static class DocumentsReferenceField extends ReferenceField {
	    	/**
	    	 * Reference from any provider to the files attached directly to it, with candidates
	    	 * taken from provider 22.
	    	 */
	    	public static final long serialVersionUID = 6805925807617500387L;

		public DocumentsReferenceField() {}
	        
		/**
		 * The three-argument form uses this class's bundle and the "_Direct_Documents_" key.
		 */
		public DocumentsReferenceField(FieldSandbox fs, int fdpId, int optionsAndFieldId) {
			this(fs, fdpId, optionsAndFieldId, resourceBundle, "_Direct_Documents_");
		} // constructor
		
		public DocumentsReferenceField(FieldSandbox fs, int fdpId, int optionsAndFieldId, ResourceBundle resbundle, String resKey) {
		    super(fdpId, optionsAndFieldId,
			  16,
			  resbundle, resKey, null,
			  new FieldReferenceData(fs),
			  FieldDataOperator.getParentOperator());
	    } // constructor
            
            /**
              This returns the label to use when showing this field in a spreadsheet or detail view.
              */
            @Override
            public String getLabelName(boolean long_flag) {
            	return "[Direct Documents]";
            } // getLabelName
            
            @Override
            public boolean isLoop() {
            	// Unlike the project, work-package and organization references, this one returns
            	// true.
            	return true;
            } // isLoop
            
            @Override
            public Object resolveTarget(FieldSandbox fs, FieldDataProvider forProvider) {
            	if ((fs instanceof Sandbox)) {
            		Sandbox sb = (Sandbox) fs;
            		// Returns an iterator over the files the sandbox's forum file hash holds for
            		// this provider; outside a Sandbox the result is null.
            		return sb.getForumFileHash().iteratorFor(forProvider);
            	}
            	return null;
            } // resolveTarget
            
            @Override
            public ExtIterator getIterator(FieldSandbox dataStore) {
            	if (dataStore instanceof Sandbox) {
            		Sandbox sb = (Sandbox) dataStore;
            		return sb.getFieldListProvider(22).elements();            		
            	} else {
            		return null;
            	}
            } 
            
	} // inner class DocumentsReferenceField

	public static class AllDocumentsReferenceField extends DocumentsReferenceField {
	    	public static final long serialVersionUID = 6805925807617500388L;

            @Override
            public Object resolveTarget(FieldSandbox fs, FieldDataProvider forProvider) {
            	if ((fs instanceof Sandbox)) {
            		Sandbox sb = (Sandbox) fs;
            		// iteratorForRelated is used instead of iteratorFor, so this field widens the
            		// set the direct-documents field returns.
            		return sb.getForumFileHash().iteratorForRelated(forProvider);
            	}
            	return null;
            } // resolveTarget

		/**
		 * Uses the "_All_Documents_" resource key; this class has no no-argument constructor.
		 */
		public AllDocumentsReferenceField(FieldSandbox fs, int fdpId, int optionsAndFieldId) {
			super(fs, fdpId, optionsAndFieldId, resourceBundle, "_All_Documents_");
		} // constructor
            
            /**
              This returns the label to use when showing this field in a spreadsheet or detail view.
              */
            @Override
            public String getLabelName(boolean long_flag) {
            	return "[All Documents]";
            } // getLabelName
   
	} // inner class AllDocumentsReferenceField

	/**
	 * Reference from the file to its organization, with candidates taken from provider 7.
	 */
	protected static class OrganizationRefField extends ReferenceField {
		public static final long serialVersionUID = 8457050054730058974L;

		public OrganizationRefField() {}
		public OrganizationRefField(Sandbox sandbox) {
			super(22, 13,
					16,
					resourceBundle, "OrganizationRefFld",
					new FieldReferenceData(sandbox),
					FieldDataOperator.getParentOperator());
			
			setOptionOne(true);
		} // constructor
			
		@Override
		public boolean isLoop() {
			return false;
		} // isLoop
			
		@Override
		public Object resolveTarget(FieldSandbox fs, FieldDataProvider forProvider) {
			if ((forProvider instanceof ForumFile)) {
				ForumFile f = (ForumFile) forProvider;
				return f.organization;
			}
			return null;
		} // resolveTarget

      	@Override
      	public ExtIterator getIterator(FieldSandbox fs) {
        
          	if (fs instanceof Sandbox) {
            		Sandbox sb = (Sandbox) fs;
            		return sb.getFieldListProvider(7).elements();
          	} else {
            		return null;
          	}
      	} // getIterator
        
	} // inner class OrganizationRefField
	
	
	/**
	 * Lists the users allowed to perform the file's current workflow step and opens a dialog to
	 * manage them.
	 */
	protected static class ResponsibleField extends DefaultField implements FieldGridCellEditorProvider, FieldGridCellRendererProvider {
		public static final long serialVersionUID = -2755018106565564491L;

		public ResponsibleField() {}
		public ResponsibleField(Sandbox sandbox) {
			// Options 100663809 and list-of-string data, unlike the plain string fields above.
			super(22, 17,
					100663809, 
					resourceBundle, "ResponsibleFld",
					new FieldListData(sandbox, new FieldStringData(sandbox)),
					FieldDataOperator.getParentOperator());

			setOptionOne(true);
		} // constructor
						
		@Override
		public FieldData fetchData(FieldSandbox fs, FieldDataProvider forProvider, Slot slot) {
			FieldListData fld = new FieldListData(fs, new FieldStringData(fs));
			
			if (forProvider instanceof ForumFile) {
				ForumFile fd = (ForumFile) forProvider;
				// The list stays empty when the file has no current workflow node or no base ACL.
				if (fd.getCurrentWorkflowNode((Sandbox)fs) != null) {
					FieldACL baseACL = fd.getBaseACL((Sandbox)fs);
					if (baseACL != null) {
	 					// The base ACL is cloned before bind so that binding to this file does not
	 					// change the shared base object.
	 					FieldACL dacl = (FieldACL)baseACL.clone();
	 					dacl.bind(forProvider, (Sandbox)fs);
	 					Iterator iter = fs.getUserList().userIterator(); 
	 					while (iter.hasNext()) {
	 						BasicUser u = (BasicUser) iter.next();
	 						// Every user in the sandbox is checked for "Perform" on the bound ACL;
	 						// for example, three users of whom two pass give a two-entry list
	 						// holding display names with internal ids.
	 						if (AccessControlManager.getInstance().hasPermission(u, dacl, "Perform")) {
	 							fld.addElement(new FieldStringData.WithID(fs, u.getDisplayName2(), u.getInternalId()));
	 						}
		   				} // iter.hasNext()
	           		} // baseACL
				} // workflow node
			}
			return fld;
		}

		@Override
		public GridCellRenderer getRenderer(FieldCellRendererContainer fieldCellRendererContainer) {
			 return new GridCellWithButtonRenderer(new GridCellTextRenderer(), 1);
		}

		@Override
		public GridCellEditor getEditor(FieldCellEditorContainer fieldCellEditorContainer) {
			final Sandbox sandbox = fieldCellEditorContainer.getSandbox();
			FieldDataProvider fdp = fieldCellEditorContainer.getFieldDataProvider();
			if (fdp instanceof ForumFile) {
				final ForumFile file = (ForumFile) fdp;
				final WorkFlowNode workflowNode = file.getCurrentWorkflowNode(sandbox);
				final FieldGridTextEditor textEditor = new FieldGridTextEditor(sandbox);
				// The text field itself is never typed into; setEditable2 on the wrappers controls
				// whether the grid treats the cell as editable.
				textEditor.getTextField().setEditable(false);

				if (workflowNode != null) {
					final GridCellWithButtonEditor buttonEditor = new GridCellWithButtonEditor(textEditor, false);
					
				    buttonEditor.getButton().addActionListener(new ActionListener() {
				        @Override
				        public void actionPerformed(ActionEvent e) {									              				
							// The dialog handles the change and the cell edit is then cancelled,
							// so the editor commits nothing itself.
							ResponsiblePeopleDialog mwd = new ResponsiblePeopleDialog(file, false);
							mwd.show();
							buttonEditor.cancelEdit();
				        }		
				    });
					buttonEditor.setEditable2(true);
					return buttonEditor;
				}
				else if (fieldCellEditorContainer.getGrid() == null)  { /* not editable */
					return new NullFDPGridCellTextEditor(
							"(Not Applicable: not using a type with a workflow)");
				}
				else {
					textEditor.setEditable2(true);
					return textEditor;
				}
			}
			return new NullFDPGridCellTextEditor();
		} // getEditor
		
	} // inner class ResponsibleField
	
	/**
	 * True when the current user passes the same "Perform" check on the bound ACL that
	 * ResponsibleField applies to every user; false without a workflow node or base ACL.
	 */
	protected static class IsResponsibleField extends DefaultField {
		public static final long serialVersionUID = -2755018106565564491L;

		public IsResponsibleField() {}
		public IsResponsibleField(Sandbox sandbox) {
			super(22, 18,
					1, 
					resourceBundle, "IsResponsibleFld", new FieldBooleanData(sandbox),
					FieldDataOperator.getParentOperator());

			setOptionOne(true);
		} // constructor
						
		@Override
		public FieldData fetchData(FieldSandbox fs, FieldDataProvider forProvider, Slot slot) {
			boolean isResponsible = false;
			
			if (forProvider instanceof ForumFile) {
				ForumFile fd = (ForumFile) forProvider;
				if (fd.getCurrentWorkflowNode((Sandbox)fs) != null) {
					FieldACL baseACL = fd.getBaseACL((Sandbox)fs);
					if (baseACL != null) {
	 					FieldACL dacl = (FieldACL)baseACL.clone();
	 					dacl.bind(forProvider, (Sandbox)fs);
	 					if (AccessControlManager.getInstance().hasPermission(Client.getCurrentUser(), dacl, "Perform")) {					
	 						isResponsible = true;
	 					}
	           		} // baseACL
				} // workflow node
			}
			return new FieldBooleanData(fs, isResponsible);
		}
		
	} // inner class IsResponsibleField
	
    /**
     * History field for the file's workflow, with field id 19.
     */
    static class WorkflowHistoryField extends WorkFlowHistoryField {
	    public static final long serialVersionUID = 7031630862526065043L;

	    public WorkflowHistoryField() { }

	    public WorkflowHistoryField(Sandbox fs) {
	        // Before the history is read, prepare refreshes the file's workflow state, passing
	        // forComparison through.
	        super(fs, 22, 19);
	    } // constructor

		// we update the history based on the state field of ForumFile
	    @Override
	    public void prepare(Sandbox fieldSandbox, FieldDataProvider fieldDataProvider, boolean forComparison) {
	    	((ForumFile)fieldDataProvider).updateWorkflowState(fieldSandbox, forComparison);
	    } // prepare
	    
   } // WorkflowHistoryField


// Template implementation of in-memory type

	@Override
	public SettableType.SettableTypeOwner getOwner(Sandbox sandbox) {
		// The template owner is a new ForumFile(false) set to state 2, the same state in which
		// FileField allows edits and DocumentTypeField skips workflow actions.
		ForumFile theFile = new ForumFile(false);
		theFile.setDBstate(2);
		return theFile;
	}

	@Override
	public SettableType resolveType(SettableType type) {
		// Document types are copied; anything else becomes a new DocumentType with an empty name
		// and id -1.
		if (type instanceof DocumentType) {
			return new DocumentType((DocumentType)type);
		}
		return new DocumentType("",-1);
	}

	@Override
	public Field getField() {
		// Null until initialize has run.
		return documentTypeField;
	}

	@Override
	public ColDef getColDef() {
		return ForumFileTable.documentTypeId;
	} 

	/**
	 * Registers a document field (join type 22) that a saved forum grid column brought in, so the
	 * sandbox resolves it: added once, found again by its field id.
	 */
	public void register(Field field) {
		// A field whose id matches a built-in one, for example 5, is not added, since the built-in
		// instance is found first.
		if (findFieldById(field.getFieldId()) == null)
			addField(field);
	}

} // class SampleForumFile
