package com.selsaza.psnext.framework;

import com.selsaza.psnext.dbinterface.ColDef;
import com.selsaza.psnext.dbinterface.DBInterfaceException;
import com.selsaza.psnext.dbinterface.PersistentObject;
import com.selsaza.psnext.dbinterface.ProcessColControl;

/**
 * A persisted pair of ids linking a source category to a target category. Subclasses name the
 * column for each id.
 */
public abstract class HierarchicalCategoryMapping extends PersistentObject {
    public static final long serialVersionUID = -7558679099386251521L;
    private long sourceId;
    private long targetId;

    /**
     * Gets the sourceId of this mapping.
     *
     * @return The sourceId of this mapping.
     **/
    public long getSourceId() {
        return sourceId;
    }

    /**
     * Sets the sourceId.
     *
     * @param sourceId The sourceId of this mapping.
     **/
    public void setSourceId(long sourceId) {
        this.sourceId = sourceId;
    }

    /**
     * Gets the targetId of this mapping.
     *
     * @return The targetId of this mapping.
     **/
    public long getTargetId() {
        return targetId;
    }

    /**
     * Sets the targetId.
     *
     * @param targetId The targetId of this mapping.
     **/
    public void setTargetId(long targetId) {
        this.targetId = targetId;
    }

    public abstract ColDef getSourceColumn();

    public abstract ColDef getTargetColumn();

    @Override
    public void processColumns(ProcessColControl pc)
            throws DBInterfaceException {
        // The source column is processed first, with the final flag true, and the target second,
        // with false. processColumn's result replaces the stored id either way.
        setSourceId(processColumn(pc, getSourceColumn(), getSourceId(), true));
        setTargetId(processColumn(pc, getTargetColumn(), getTargetId(), false));
    }

}
