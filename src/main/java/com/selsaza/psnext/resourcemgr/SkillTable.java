/*
 * Defines the Skill table. The constructor adds the key column and six other columns and stores
 * each ColDef in a static field, which Skill.processColumns and SampleSkill read. createRecords
 * inserts the root skill, and the generation and internal id columns are reported as the primary
 * and secondary columns.
 */
package com.selsaza.psnext.resourcemgr;

import com.selsaza.psnext.dbinterface.ColDef;
import com.selsaza.psnext.dbinterface.DBInterfaceException;
import com.selsaza.psnext.dbinterface.Database;
import com.selsaza.psnext.dbinterface.TableDef;
import com.selsaza.psnext.framework.HCColumnProvider;
import com.selsaza.psnext.framework.SessionData;
import com.selsaza.psnext.util.ExtResourceBundle;

import java.util.ResourceBundle;

/**
 * data model class for Skill categories.
 * This records the table structure for the hierarchical category objects <BR />
 * ONLY MODIFY IF YOU KNOW EXACTLY WHAT YOU ARE DOING!!!
 */
public class SkillTable extends TableDef implements HCColumnProvider {

    public static final long serialVersionUID = 5988516488660127427L;
    public static ResourceBundle resourceBundle = ExtResourceBundle.forBaseName("resourcemgr.SkillTable"); //$NON-NLS-1$
            
	/**
	 * Each SkillTable construction overwrites these statics, so they hold the columns of the last
	 * table built and are null before the first one is built.
	 */
	public static ColDef internalIdCol; 
	public static ColDef nameCol;
	public static ColDef descriptionCol;
	public static ColDef parentIdCol;
	public static ColDef generationCol;
	public static ColDef lockCol;
	public static ColDef dataBlockCol;
	
    public static String getSkillTableName()
    {
        return "Skill"; //$NON-NLS-1$
    }
	
	public SkillTable() {
		super(getSkillTableName());
		//                     name       type            maxSize         processingMode
		internalIdCol = addKeyColumn("InternalID", 3, 19);

		nameCol = addColumnWithLength("Name", 12, 100, 1);
		descriptionCol = addColumnWithLength("Description", 12, 100, 0);
		// The root skill stores -1 here, and loadDefaultSkill finds the root by that value.
		parentIdCol = addColumnWithLength("ParentSkillID", 3, 19, 0);
        dataBlockCol = addColumnWithLength("FieldDataBlock", 2004, 524000, 0);
		
		// Skill.loadChangedSince counts the rows whose value here is greater than a given
		// generation number to decide whether to reload the tree.
		generationCol = addColumnWithLength("GenerationNum", 3, 19, 0);
		lockCol = addColumnWithLength("InternalLock", 3, 19, 0);
	}

    public void makeTableIndexes() {
    }
    
	public void createRecords(Database conn, SessionData sessionData) throws DBInterfaceException {
		//create the root Skill
		Skill defaultSkill = new Skill(null, 1L, resourceBundle.getString("Skills")); //$NON-NLS-1$
        // Overrides the 1L passed to the constructor as the parent id, so the record gets the -1
        // parent that marks the root.
        defaultSkill.setParentId(-1L);
		try {
            defaultSkill.insertIfNew(conn, sessionData, false);
        } catch (Throwable t) {
            throw DBInterfaceException.wrap(t, defaultSkill, "Exception occurred while calling createRecords method for the " + getSkillTableName() + " table.");
        }
	}

	public ColDef getPrimaryColumn() {
		return generationCol;
	}

	public ColDef getSecondaryColumn() {
		return internalIdCol;
	}
	
}
