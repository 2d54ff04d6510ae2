package com.selsaza.psnext.collaboration;

import com.selsaza.psnext.dbinterface.PersistentObject;
import com.selsaza.psnext.fieldengine.FieldDataProvider;
import com.selsaza.psnext.fieldengine.FieldSandbox;
import com.selsaza.psnext.fieldengine.UserDataBlock;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.workflow.WorkFlowState;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * Holds the workflow state and the user data of a forum file.
 */
public class ForumFileBinaryDetails implements Externalizable {

    //-------------------------------------------------------------------------
    // Class variables. 
    //-------------------------------------------------------------------------
    public static final long serialVersionUID = 2000000000000000001L;

    //-------------------------------------------------------------------------
    // Instance variables. 
    //-------------------------------------------------------------------------
    private WorkFlowState workflowState = null;
    /**
     * userData stays null until getUserData or copyUserData runs, and readExternal may also leave
     * it null.
     */
    private UserDataBlock userData;                 // Created lazily on first request

    //-------------------------------------------------------------------------
    // Methods. 
    //-------------------------------------------------------------------------
    public WorkFlowState getWorkflowState() {
        return workflowState;
    }

    public void setWorkflowState(WorkFlowState state) {
        workflowState = state;
    }

    public UserDataBlock getUserData(PersistentObject owner) {
        if (userData == null) {
            // The first owner passed here is bound to the block; later calls return the same block
            // and ignore their owner argument.
            userData = new UserDataBlock.WithWriteOnPutData(owner);
        }
        return userData;
    }

    public void copyUserData() {
        if (userData != null) {
            // Replaces the block with a copy built by the UserDataBlock copy constructor, or an
            // empty block if none exists. Either way it is no longer a WithWriteOnPutData, so
            // setOwner has no effect afterwards.
            userData = new UserDataBlock(userData);
        } else {
            userData = new UserDataBlock();
        }
    }

    public void setOwner(PersistentObject file) {
        // Only write-on-put blocks carry an owner; plain blocks and null are left unchanged.
        if (userData instanceof UserDataBlock.WithWriteOnPutData) {
            ((UserDataBlock.WithWriteOnPutData) userData).setPersistentObject(file);
        }
    }

    //-------------------------------------------------------------------------
    // Implementation details. 
    //-------------------------------------------------------------------------
    /**
     * Saves the object state into the external object output.
     *
     * @param out -- Object output.
     * @throws IOException -- if a I/O error occurs.
     */
    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        // Format version 1 means that userData follows. Version 0 streams carry only the workflow
        // state.
        out.writeInt(1);
        out.writeObject(workflowState);
        out.writeObject(userData);
    }

    /**
     * Gets the object data from the object input.
     *
     * @param in -- Object input.
     * @throws IOException -- if a I/O error occurs.
     * @throws ClassNotFoundException -- if an unknown class is found during
     * unserialization.
     */
    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        int ver = in.readInt();
        workflowState = (WorkFlowState) in.readObject();

        // Only streams of version 1 or later contain userData. It may be the write-on-put
        // subtype or a plain block written after copyUserData.
        if(ver > 0) {
            userData = (UserDataBlock) in.readObject();
        }

    }

    public void applyUserData(final Sandbox sandbox) {
        if (userData != null) {
            // The sandbox must be a FieldSandbox or the cast throws; the refresh runs with no data
            // provider.
            userData.refresh( (FieldSandbox)sandbox, (FieldDataProvider) null );
        }
    }
}
