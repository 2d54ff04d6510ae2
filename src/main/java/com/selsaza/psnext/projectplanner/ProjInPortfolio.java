/*
 * A persistent row linking one project version (id and version number) to a portfolio id and name.
 * The nested TableDef declares the four matching columns, no foreign keys, and a non-unique index
 * on project id and version. processColumns maps each field to the nested TableDef's static column
 * definitions. Those definitions are assigned only in that TableDef's constructor, so the table
 * definition must be built before rows are read or written.
 */
package com.selsaza.psnext.projectplanner;

import com.selsaza.psnext.dbinterface.ColDef;
import com.selsaza.psnext.dbinterface.DBInterfaceException;
import com.selsaza.psnext.dbinterface.PersistentObject;
import com.selsaza.psnext.dbinterface.ProcessColControl;
import com.selsaza.psnext.dbinterface.TableIndex;

import java.sql.Types;

/**
 * The persistent record linking a project version to a portfolio.
 */

public class ProjInPortfolio extends PersistentObject {

  //
  //  Fields
  //
  
  private long projectId;
  private int projectVersion;
  private long portfolioId;
  private String portfolioName;

  public ProjInPortfolio() {
    // A fresh instance holds zeros and an empty portfolio name rather than a null.
    setFields(0L, 0, 0L, "");
  }

  public void setFields(
      long projectId,
      int projectVersion,
      long portfolioId,
      String portfolioName) {
    this.projectId = projectId;
    this.projectVersion = projectVersion;
    this.portfolioId = portfolioId;
    this.portfolioName = portfolioName;
  }

  @Override
  public void processColumns(ProcessColControl control) throws DBInterfaceException {
    // TableDef here is the nested class, not the dbinterface base class, and its static columns
    // are null until it has been constructed.
    projectId = processColumn(control, TableDef.colProjectId, projectId, false);
    projectVersion = processColumn(control, TableDef.colProjectVersion, projectVersion, false);
    portfolioId = processColumn(control, TableDef.colPortfolioId, portfolioId, false);
    portfolioName = processColumn(control, TableDef.colPortfolioName, portfolioName, false);
  }

  //
  // Setup
  //

  public static class TableDef extends com.selsaza.psnext.dbinterface.TableDef {

    public static String getTableName36() {
      return "ProjInPortfolio";
    }

    public TableDef() {
      super(getTableName36());

      colProjectId = addColumnWithLength("ProjectID", Types.DECIMAL, 19, 0);
      colProjectVersion = addColumn("ProjectVersion", Types.INTEGER, 0);
      colPortfolioId = addColumnWithLength("PortfolioID", Types.DECIMAL, 19, 0);
      colPortfolioName = addColumnWithLength("PortfolioName", Types.VARCHAR, 100, 0);
    }

    public static ColDef
      colProjectId,
      colProjectVersion,
      colPortfolioId,
      colPortfolioName;

    /**
     * Empty body: this table declares no foreign keys.
     */
    @Override
    public void defineForeignKeys() {}

    @Override
    public void makeTableIndexes() {
      // Not unique, so one project version can have several rows, one per portfolio.
      TableIndex ndx = addIndex("ProjInPortIDVNdx", false);
      ndx.addCol(colProjectId);
      ndx.addCol(colProjectVersion);
    }
  }

}
