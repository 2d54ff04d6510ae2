/*
 * Describes the PortfolioFolder table and fills it with a root folder. The constructor adds the
 * primary key and the other columns and stores each in a static field, so every construction
 * replaces those shared references. createRecords inserts the root folder with id 1 and parent id
 * -1 under a name taken from the resources. As an HCColumnProvider, the table reports the
 * generation column as primary and the internal id as secondary.
 */
package com.selsaza.psnext.portfoliocontrol;

import com.selsaza.psnext.dbinterface.ColDef;
import com.selsaza.psnext.dbinterface.DBInterfaceException;
import com.selsaza.psnext.dbinterface.Database;
import com.selsaza.psnext.dbinterface.TableDef;
import com.selsaza.psnext.framework.HCColumnProvider;
import com.selsaza.psnext.framework.SessionData;
import com.selsaza.psnext.util.ExtResourceBundle;

import java.util.ResourceBundle;

/**
 * Table definition for portfolio folders
 * 
 * @see PortfolioFolder
 */
public class PortfolioFolderTable extends TableDef implements HCColumnProvider
{
    public static final long serialVersionUID = 1L;

    public static ResourceBundle resources = ExtResourceBundle.forBaseName("portfoliocontrol.PortfolioFolderTable");

    /**
     * Set by the constructor and null until a PortfolioFolderTable has been built.
     */
    public static ColDef internalIdCol;
    public static ColDef nameCol;
    public static ColDef descriptionCol;
    public static ColDef parentIdCol;
    public static ColDef folderObjCol;
    public static ColDef generationCol;
    public static ColDef lockCol;

    public static String getTableName31()
    {
        return "PortfolioFolder";
    }

    public PortfolioFolderTable()
    {
        super(getTableName31());

        internalIdCol = addPrimaryKeyColumn("InternalID", 3);
        nameCol = addColumnWithLength("Name", 12, 100, 0);
        descriptionCol = addColumnWithLength("Description", 12, 100, 0);
        parentIdCol = addColumnWithLength("ParentPortFolderID", 3, 19, 0);

        folderObjCol = addColumnWithLength("FolderObj", 2004, 524000, 0);

        generationCol = addColumnWithLength("GenerationNum", 3, 19, 0);
        lockCol = addColumnWithLength("InternalLock", 3, 19, 0);
    }

    /**
     * Create root portfolio folder
     * 
     */
    @Override
    public void createRecords(Database db, SessionData defaultSessionData) throws DBInterfaceException
    {
        // The root folder gets id 1 and parent id -1.
        PortfolioFolder newObj = new PortfolioFolder(1L);
        newObj.setName(resources.getString("rootName"));
        newObj.setParentId(-1L);
        try {
            newObj.insertIfNew(db, defaultSessionData, true);
        }
        catch (Throwable tr) {
            // Any failure, Errors included, is wrapped in a DBInterfaceException that names this
            // table.
            throw DBInterfaceException.wrap(tr, newObj, "Exception occurred while calling createRecords method for the " + getTableName31() + " table.");
        }
    }

    /**
     * Returns the primary column or null if there is none.
     */
    @Override
    public ColDef getPrimaryColumn()
    {
        return generationCol;
    }

    /**
     * Returns the optional secondary column or null if there is none.
     */
    @Override
    public ColDef getSecondaryColumn()
    {
        return internalIdCol;
    }
}
