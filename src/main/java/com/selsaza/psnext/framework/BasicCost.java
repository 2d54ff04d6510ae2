package com.selsaza.psnext.framework;

import com.selsaza.psnext.costmgr.CostTable;
import com.selsaza.psnext.dbinterface.DBInterfaceException;
import com.selsaza.psnext.dbinterface.PersistentObject;
import com.selsaza.psnext.dbinterface.ProcessColControl;
import com.selsaza.psnext.images.ImageUtil;
import com.selsaza.psnext.util.IconProvider;
import com.selsaza.psnext.util.InternalIdProvider;

import javax.swing.Icon;

/**
 * <p>BasicCost is a cost record loaded from the cost table.</p>
 */
public class BasicCost extends PersistentObject implements InternalIdProvider, IconProvider {

    public final static long	serialVersionUID = 3423459961298955632L;

    private long costId;
    private long parentId;
    private long lockVersion;
    private String label;
    private int costType;
    private long amount;

    @Override
    public long getInternalId() {
        return costId;
    }

    @Override
    public long getInternalLock() {
        return lockVersion;
    }

    @Override
    public void setInternalLock(long lockVersion) {
        this.lockVersion = lockVersion;
    }

    /**
     * The value for correspondent column in the Cost table.
     * @return value taken from a column in the table
     */
    public long getParentId() {
        return parentId;
    }

    /**
     * The value for correspondent column in the Cost table.
     * @return value taken from a column in the table
     */
    public String getLabel() {
        return label;
    }

    @Override
    public String toString() {
        // Returns the label as it is, so this gives null for a cost with no label.
        return getLabel();
    }

    @Override
    public Icon getIcon() {
        return ImageUtil.loadIcon("costitem.png");
    }

    @Override
    public void processColumns(ProcessColControl pc) throws DBInterfaceException {

        // Columns are processed in this fixed order on both load and save. The first two are
        // flagged true and the rest false.
        costId = processColumn(pc, CostTable.colInternalId, costId, true);
        // costType is read from the version column, and amount below is read from the generation
        // number column.
        costType = processColumn(pc, CostTable.colVersion, costType, true);
        lockVersion = processColumn(pc, CostTable.colInternalLock, lockVersion, false);
        amount = processColumn(pc, CostTable.colGenerationNum, amount, false);
        parentId = processColumn(pc, CostTable.colOrgId, parentId, false);
        label = processColumn(pc, CostTable.colName, label, false);
    }

    /**
     * The value for correspondent column in the Cost table.
     * @return value taken from a column in the table
     */
    public long getAmount() {
        return amount;
    }
}
