/*
 * Maps one row of the project-in-portfolio table into four public fields; processColumns is its
 * only behaviour.
 */
package com.selsaza.psnext.framework;

import com.selsaza.psnext.dbinterface.DBInterfaceException;
import com.selsaza.psnext.dbinterface.PersistentObject;
import com.selsaza.psnext.dbinterface.ProcessColControl;
import com.selsaza.psnext.projectplanner.ProjInPortfolio;

/**
 * Lightweight persistent link between a portfolio and a project.
 */
public class BasicPortfolioProjectLink extends PersistentObject
{

	public static final long serialVersionUID = -7135899755261043502L;
	public long portfolioId = 0;
	public String label = null;
	public long projectId = 0;
	public int position = 0;

	@Override
	public void processColumns(ProcessColControl proc) throws DBInterfaceException
	{
		projectId = processColumn(proc, ProjInPortfolio.TableDef.colProjectId, projectId, false);
		// The field is filled from the project version column.
		position = processColumn(proc, ProjInPortfolio.TableDef.colProjectVersion, position, false);
		portfolioId = processColumn(proc, ProjInPortfolio.TableDef.colPortfolioId, portfolioId, false);
		// The label is filled from the portfolio name column.
		label = processColumn(proc, ProjInPortfolio.TableDef.colPortfolioName, label, false);
	}
}
