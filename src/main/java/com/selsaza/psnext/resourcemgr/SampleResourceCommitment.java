/*
 * Describes the fields of resource commitment objects for field data provider 21. initialize
 * creates the name and commitment effort fields kept as members and builds a global reference
 * field labelled in place. It registers nine fields with addField, name first; the rest exist only
 * in the list.
 */
package com.selsaza.psnext.resourcemgr;

import com.selsaza.psnext.fieldengine.Field;
import com.selsaza.psnext.fieldengine.SampleFieldListProvider;
import com.selsaza.psnext.framework.Global;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.util.ExtResourceBundle;

import java.util.ResourceBundle;

/**
 * Sample Resource Commitment object
 *  
 */
public class SampleResourceCommitment extends SampleFieldListProvider {

	public static ResourceBundle resourceBundle = ExtResourceBundle.getBundle("resourcemgr.SampleResourceCommitment");
	
	public static final long serialVersionUID = 1L;
    
    public ResourceCommitment.NameField nameField;
    public ResourceCommitment.CommitmentEffortField commitmentEffortField;
    /** The field a contract view sorts the commitments of a request by: their name. */
    public ResourceCommitment.NameField defaultItem;

	/* (non-Javadoc)
	 * @see com.selsaza.psnext.fieldengine.FieldListProvider#toString()
	 */
	@Override
	public String toString() {
		return resourceBundle.getString("Resource_Commitment");
	}

	/* (non-Javadoc)
	 * @see com.selsaza.psnext.fieldengine.FieldDataProvider#getFieldDataProviderId()
	 */
	@Override
	public int getFieldDataProviderId() {
		// The global reference field in initialize is built with this id and index 8.
		return 21;
	}


	/* (non-Javadoc)
	 * @see com.selsaza.psnext.fieldengine.FieldListProvider#initialize(com.selsaza.psnext.framework.Sandbox)
	 */
	@Override
	public void initialize(Sandbox sb) {
		commitmentEffortField = new ResourceCommitment.CommitmentEffortField(sb);
		nameField =  new ResourceCommitment.NameField(sb);
		// defaultItem refers to the same object as nameField, not a copy.
		defaultItem = nameField;
		// Index 8 is given explicitly here; the other fields take only the sandbox.
		Field globalRef = new Global.GlobalReferenceField(getFieldDataProviderId(), 8, sb);
		globalRef.setLabel("refResourceCommitment.Global");
		
		addField(nameField);
		addField(new ResourceCommitment.ResNumField(sb));
		addField(new ResourceCommitment.RBSField(sb));
		addField(new ResourceCommitment.ResIdField(sb));
		addField(commitmentEffortField);
		addField(new ResourceCommitment.RequestReferenceField(sb));
		addField(new ResourceCommitment.ResourceReferenceField(sb));
		addField(globalRef);
		addField(new ResourceCommitment.CommitmentRateField(sb));
	}

}
