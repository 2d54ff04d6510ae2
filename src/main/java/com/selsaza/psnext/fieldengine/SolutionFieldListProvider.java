package com.selsaza.psnext.fieldengine;

import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.setup.SolutionBundle;
import com.selsaza.psnext.setup.SolutionSetup;

/**
 * class that provides Solution fields .
 */
public class SolutionFieldListProvider extends SampleFieldListProvider {
    /**
     * Constructor of SolutionFieldListProvider.
     */

    public SolutionFieldListProvider() {
        super();
    }

    /**
     * @return the id of this field data provider
     */
    @Override
    public int getFieldDataProviderId() {
        return 32;
    }

    /**
     * @param dataTypeCode the data type code
     * @return true if all bits of the code lie within the mask 5
     */
    @Override
    public boolean supportsField(int dataTypeCode) {
        // Only codes whose set bits are a subset of 5 are accepted: 0, 1, 4 and 5 pass, while 2
        // fails because 2 & 5 is 0.
        return (dataTypeCode & 5) == dataTypeCode;
    }

    /**
     * Get a String representation of this FieldListProvider.
     *
     * @return A String representation of the FieldListProvider.
     */
    @Override
    public String toString() {
        return SolutionSetup.resources.getString("Collection");
    }

    /**
     * Initialize the list of Solution fields.
     *
     * @param sandbox The interface to the database and associated data.
     */
    @Override
    public void initialize(Sandbox sandbox) {
        // Insertion order here is the order the fields are listed in.
        this.insertField(new SolutionBundle.NameField(sandbox));
        this.insertField(new SolutionBundle.MajorVersionField(sandbox));
        this.insertField(new SolutionBundle.MinorVersionField(sandbox));
        this.insertField(new SolutionBundle.BuildField(sandbox));
        this.insertField(new SolutionBundle.LastModifiedByField(sandbox));
    }

	/** 
	 * version id used by serializable. 
	 */
	public static final long serialVersionUID = 6993945841307591172L;	
}
