/*
 * A tree grid of the sandbox's job classification categories that also accepts dragged tasks and
 * assignments. The grid is its own RootProvider, so its root is always the sandbox's job class
 * root. acceptsTransferable and importFieldData check the same two flavors for field types 2 and
 * 5, in the same order. Task drops go to DropProjTaskIdList, assignment drops go to
 * DropProjTaskAsgnIdList, and any other transfer goes to the base class.
 */
package com.selsaza.psnext.framework;

import com.selsaza.psnext.projectplanner.DropProjTaskAsgnIdList;
import com.selsaza.psnext.projectplanner.DropProjTaskIdList;
import com.selsaza.psnext.spreadsheet.DefaultFieldGridColumnModel;
import com.selsaza.psnext.spreadsheet.FieldGrid;

import java.awt.Point;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;

public class JobClassificationTreeGrid extends HierarchicalCategoryTreeGrid implements HierarchicalCategoryTreeGrid.RootProvider
{
    public JobClassificationTreeGrid(Sandbox sandbox,
                               DefaultFieldGridColumnModel colModel,
                               long fldID)
    {
        super(sandbox, sandbox.getJobClassFieldList(), colModel, fldID);
        setGridName("gridJobClassTree");
        // Registering itself means the base class gets the root category from getRootCategory
        // below.
        setRootProvider(this);
        // Categories are shown by the job class name field. The transfer handler installed next
        // pairs each of the two flavors with 3, and its last flag is false only when fldID is 1.
        setField(sandbox.getJobClassFieldList().nameField);

        // Add support for drag&drop tasks and assignments.
        getGridComponent().setTransferHandler(
            new FieldGrid.FieldGridTransferHandler(
                this,
                new FieldGrid.FlavorTransferType[] {
                    new FieldGrid.FlavorTransferType(FDPArrayListDataFlavor.forFieldType(2), 3),
                    new FieldGrid.FlavorTransferType(FDPArrayListDataFlavor.forFieldType(5), 3)
                },
                (fldID == 1) ? false : true));
    }

    @Override
    public HierarchicalCategory getRootCategory()
    {
        // The root is read from the sandbox on each call rather than stored.
        return getSandbox().getJobClassRoot();
    }

    @Override
    public boolean acceptsTransferable(Transferable transferable)
    {
        // A null transferable, or one with neither flavor, is decided by the base class.
        if (transferable != null)
        {
            if (transferable.isDataFlavorSupported(FDPArrayListDataFlavor.forFieldType(2)))
                return true;
            if (transferable.isDataFlavorSupported(FDPArrayListDataFlavor.forFieldType(5)))
                return true;
        }
        return super.acceptsTransferable(transferable);
    }

    @Override
    public boolean importFieldData(
        Transferable transferable,
        Point point,
        boolean useDefault,
        DataFlavor flavor)
    {
        boolean dropped;
        // The task flavor is tried before the assignment flavor. The result tells whether the drop
        // took place.
        if (matchesFlavor(transferable, flavor, FDPArrayListDataFlavor.forFieldType(2)))
        {
            dropped = new DropProjTaskIdList(getSandbox()).drop(this, transferable, point);
        }
        else if (matchesFlavor(transferable, flavor, FDPArrayListDataFlavor.forFieldType(5)))
        {
            dropped = new DropProjTaskAsgnIdList(getSandbox()).drop(this, transferable, point);
        }
        else
        {
        	dropped = super.importFieldData(transferable, point, useDefault, flavor);
        }
        return dropped;
    }
}
