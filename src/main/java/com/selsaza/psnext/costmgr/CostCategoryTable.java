package com.selsaza.psnext.costmgr;

import com.selsaza.psnext.dbinterface.ColDef;
import com.selsaza.psnext.dbinterface.DBInterfaceException;
import com.selsaza.psnext.dbinterface.Database;
import com.selsaza.psnext.dbinterface.TableDef;
import com.selsaza.psnext.framework.SessionData;

/**
 * <p> Table description classes for the CostCategory entity.
 */
public class CostCategoryTable extends TableDef {

  public static final long serialVersionUID = -3677672765931718815L;

  /**
   * @return the name of the table associated with this TableDef
   */
  public static String getCostCategoryTableName() {
    return "CostCategory";
  }

  //declare the columns
  public static ColDef internalId;
  public static ColDef internalLock;
  public static ColDef generationNum;
  public static ColDef name;
  public static ColDef compoundName;
  public static ColDef acctCode;
  public static ColDef orgId;
  public static ColDef reOrgId;
  public static ColDef fieldDataBlock;

  /**
   * Construct the TableDef, including all of its columns.
   */
  public CostCategoryTable() {
    super(getCostCategoryTableName());
    // Each column is declared with a type code and a length; the numbers given here must stay in
    // step with the stored table.
    internalId = addKeyColumn("InternalID", 3, 19);
    name = addColumnWithLength("Name", 12, 100, 0);
    compoundName= addColumnWithLength("CompoundName", 12, 500, 0);
    acctCode= addColumnWithLength("AcctCode", 12, 100, 0);
    orgId = addColumnWithLength("OrgID", 3, 19, 0);
    reOrgId = addColumnWithLength("ReOrgID", 3, 19, 0);
    // FieldDataBlock is the largest column, allowing up to 524000 of its length unit.
    fieldDataBlock = addColumnWithLength("FieldDataBlock", 2004, 524000, 0);
    generationNum = addColumnWithLength("GenerationNum", 3, 19, 0);
    internalLock= addColumnWithLength("InternalLock", 3, 19, 0);
  }


  /**
   * No indexes are created for this table.
   */
  @Override
  public void makeTableIndexes() { 
  }


  /**
   * No records are created for this table.
   */
  @Override
  public void createRecords(Database db, SessionData creator) throws DBInterfaceException {
  }

}
