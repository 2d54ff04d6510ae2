/*
 * Holds the project data used by My Work. On top of what the base class carries, it keeps tracking
 * options, a closed flag and the project's user field data block. An instance is either copied
 * from a full Project or created empty and filled through processColumns, which handles those
 * three fields after the base columns. The field engine then uses the block both as this
 * provider's user data and as a value cache, and falls back to the field's default whenever the
 * block has no value. validateReferences drops the block for non-project entries. After that,
 * cached reads return defaults and cached writes do nothing until getUserDataBlock creates a new,
 * empty block.
 */
package com.selsaza.psnext.mywork;

import com.selsaza.psnext.dbinterface.DBInterfaceException;
import com.selsaza.psnext.dbinterface.ProcessColControl;
import com.selsaza.psnext.fieldengine.Field;
import com.selsaza.psnext.fieldengine.FieldCacher;
import com.selsaza.psnext.fieldengine.FieldData;
import com.selsaza.psnext.fieldengine.FieldDataOperator;
import com.selsaza.psnext.fieldengine.FieldDataProvider;
import com.selsaza.psnext.fieldengine.FieldListProvider;
import com.selsaza.psnext.fieldengine.FieldPutDataException;
import com.selsaza.psnext.fieldengine.FieldSandbox;
import com.selsaza.psnext.fieldengine.UserDataBlock;
import com.selsaza.psnext.framework.BasicProject;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.projectplanner.Project;
import com.selsaza.psnext.projectplanner.ProjectTableDef;
import com.selsaza.psnext.projectplanner.TrackingOptions;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.Slot;

public class MyWorkProject extends BasicProject.WithACL implements FieldDataProvider, FieldCacher {
	public static final long serialVersionUID = -5028672393834819422L;
	
	public TrackingOptions trackingOptions = new TrackingOptions();
	
	public UserDataBlock exposedFieldDataBlock;

	public boolean closed;

	public MyWorkProject() {
		super();
	}

	/**
	 * @param proj
	 */
	public MyWorkProject(Project proj) {
		super(proj);
		// Collects the project's user data with a null iterator; the result becomes the block the
		// cache methods read and write.
		exposedFieldDataBlock = proj.collectUserData((ExtIterator) null);
		// The closed state is copied once, when the object is constructed from the Project.
		closed = proj.isClosed();
	}

	/**
	 * DB I/O proc.
	 */
	@Override
	public void processColumns(ProcessColControl pc) throws DBInterfaceException {
		super.processColumns(pc);

		// These three fields follow the base columns in a fixed order: tracking options, then the
		// raw user data block, then closed. Each one is assigned the value that processColumn or
		// processRawData returns.
		trackingOptions = (TrackingOptions) processColumn(pc,
				ProjectTableDef.trackingOptionsCol, trackingOptions, true);
		
		exposedFieldDataBlock = (UserDataBlock) processRawData(pc,
				exposedFieldDataBlock);
		
		closed = processColumn(pc, ProjectTableDef.closedCol, closed, false);
	}

	
	//////////////////////////////
	//DATA PROVIDER
	//

	/**
	 * @see com.selsaza.psnext.fieldengine.FieldDataProvider#getFieldDataProviderId()
	 */
	@Override
	public int getFieldDataProviderId() {
		return 1;
	}

	/**
	 * @see com.selsaza.psnext.fieldengine.FieldDataProvider#getFieldListProvider(FieldSandbox)
	 */
	@Override
	public FieldListProvider getFieldListProvider(FieldSandbox sb) {
		return null;
	}

	/**
	 * @see com.selsaza.psnext.fieldengine.FieldDataProvider#getSummaryIterator()
	 */
	@Override
	public ExtIterator getSummaryIterator() {
		return null;
	}
	
	/**
	 * @see com.selsaza.psnext.fieldengine.FieldDataProvider#getInternalId()
	 */
	@Override
	public long getInternalId() {
		// Returns the internal id kept by the base class.
		return mInternalID;
	}
	

	/**
	 * @see com.selsaza.psnext.fieldengine.FieldDataProvider#getUserDataBlock()
	 */
	@Override
	public UserDataBlock getUserDataBlock() {
		// Created on demand, so this method never returns null. Once it has run, getCachedValue
		// and putCachedValue find a block again.
		if (exposedFieldDataBlock == null) {
			exposedFieldDataBlock = new UserDataBlock();
		}
		return exposedFieldDataBlock;
	}

	
	//////////////////////////////
	//BIDIRECTIONAL REFERENCES VALIDATION
	//

	/**
	 * @see com.selsaza.psnext.fieldengine.EntityData#validateReferences(com.selsaza.psnext.framework.Sandbox)
	 */
	@Override
	public void validateReferences(Sandbox sb) {
		// When an ACL is present, its access level is set to 1 against the sandbox before the data
		// block is checked.
		if (mProjectACL != null)
			mProjectACL.setAccessLevel(1, sb);
		
		//handle non-project case
		if (isNonProject()) {
			exposedFieldDataBlock = null; //remove computed block
		}

		if (exposedFieldDataBlock == null)
			return;
		
		exposedFieldDataBlock.refresh((FieldSandbox) sb,
				(FieldDataProvider) null); //remove garbage
	}

	
	//////////////////////////////
	//UNDO SUPPORT
	//

	/**
	 * @see com.selsaza.psnext.fieldengine.EntityData#isUndoable()
	 */
	@Override
	public boolean isUndoable() {
		return false;
	}

	
	//////////////////////////////
	//CACHING 
	//

	/**
	 * @see com.selsaza.psnext.fieldengine.FieldCacher#getCachedValue(com.selsaza.psnext.fieldengine.FieldSandbox,
	 *      com.selsaza.psnext.fieldengine.Field,
	 *      com.selsaza.psnext.util.Slot)
	 */
	@Override
	public FieldData getCachedValue(FieldSandbox sb, Field field, Slot slot) {
		// Looks in the block first. A missing block or a null value from it yields the field's
		// default, computed with a null operator.
		FieldData fd = null;
		if (exposedFieldDataBlock != null)
			fd = exposedFieldDataBlock.getFieldData(sb, field, slot);
		if (fd == null)
			fd = field.getDefaultValue(sb, (FieldDataOperator) null);
		return fd;
	}

	/**
	 * @see com.selsaza.psnext.fieldengine.FieldCacher#putCachedValue(com.selsaza.psnext.fieldengine.FieldSandbox,
	 *      com.selsaza.psnext.fieldengine.Field,
	 *      com.selsaza.psnext.fieldengine.FieldData,
	 *      com.selsaza.psnext.util.Slot)
	 */
	@Override
	public void putCachedValue(FieldSandbox sb, Field field, FieldData fd, Slot slot) {
		// Writes only when a block exists, passing this object as the provider. A
		// FieldPutDataException is caught, so a failed put is abandoned without the caller being
		// told.
		if (exposedFieldDataBlock != null) {
			try {
				exposedFieldDataBlock.putFieldData(sb, field, this, fd, slot);
			} catch (FieldPutDataException fpde) {
			}
		}
	}

	
}
