package com.selsaza.psnext.projectplanner;

import com.selsaza.psnext.dbinterface.DBInterfaceException;
import com.selsaza.psnext.dbinterface.DBMetaData;
import com.selsaza.psnext.dbinterface.DBReqHeader;
import com.selsaza.psnext.dbinterface.Database;
import com.selsaza.psnext.dbinterface.PersistentObject;
import com.selsaza.psnext.dbinterface.ProcessColControl;
import com.selsaza.psnext.framework.DomainConfig;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.framework.SessionData;
import com.selsaza.psnext.framework.ValidateRequirements;
import com.selsaza.psnext.util.ErrorProcessing;
import com.selsaza.psnext.util.ExtException;
import com.selsaza.psnext.util.ServletConnection;
import com.selsaza.psnext.util.Verify;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.sql.ResultSet;

/**
 * Requests and processes updates of the ProjInPortfolio table.
 */

public class ProjInPortfolioProcessor {

  // notify the server of a requested update to the ProjInPortfolio table
  public static void requestUpdate(SessionData userData, DBReqHeader header) throws ExtException {
    try {
    	// initialize the connection with the server
      ServletConnection connection = new ServletConnection(
          userData,
          "updateProjInPortfolio");

      // request through request stream
      connection.getRequestStream().writeObject(header);

      connection.closeRequest();
      connection.getResponseReader();
      connection.closeResponse();
    } catch (Throwable t) {
    	ErrorProcessing.report( t );
      throw ExtException.wrap(t, "Failed during ProjInPortfolioProcessor.updateProjInPortfolio");
    }
  }

	/**
	 * Updates the ProjInPortfolio table on the server side. When the sandbox has no
	 * portfolios the table is cleared; otherwise every active project is opened and
	 * stored again.
	 * @param is the request stream
	 * @param os the output stream
	 * @param userData the session info
	 */
	public static void doUpdate(
			ObjectInputStream is, ObjectOutputStream os, SessionData userData)
	throws Exception {

  	boolean ok = false;
  	Database db = null;
  	ResultSet rs = null;

  	try {
  	  DBReqHeader reqHdr = (DBReqHeader) is.readObject();

  	  db = new Database( reqHdr.getConnParam(), reqHdr.getMetaData(), reqHdr.getTimeout() );
  	  
  	  ValidateRequirements valReqs = new ValidateRequirements();

		  // server side sandbox in which the projects are opened
	  	Sandbox sandbox = DomainConfig.getServerSandboxCopy(db, reqHdr, userData);
	  	db.getConnection().setAutoCommit(false);

	  	is.close();

	  	if (sandbox.getPortfolios().isEmpty()) {
	  		ProjInPortfolio pip = new ProjInPortfolio();
	  		pip.deleteRecordsFromMyTable(db, userData, null);
	  	} else {
	  		DBMetaData meta = db.getMetaData();
	  		String whereClause = "WHERE " + ProjectTableDef.activeCol.getFullName(meta) + " = '1'";
  			ProjInPortfolioProcessor.SimpleProject sp = new ProjInPortfolioProcessor.SimpleProject();
  			rs = sp.select(db, whereClause, null);
  			while (rs.next()) {
        	sp.loadFromResultSet(rs, db.getMetaData(), null);
          Project newProject = Project.openServerProject(sandbox, db, sp.projectId, sp.projectVersion, true);
  				Verify.check(newProject != null, "Project should not be null");
  				if (newProject != null) {
  	        newProject.addValidateRequirements(sandbox, valReqs);
  					sandbox.loadRequirements( db, valReqs, true );
  	      	newProject.prepareForSandbox( sandbox );
  					newProject.prepareForStore();
  	  	  	//  store project in database
  					ProjectProcessor.storeProject(db, userData, newProject);
  					db.getConnection().commit();
  				}
  			}
  		}
  		ok = true;
  	} catch (Throwable t) {
  		ok = false;
  		throw ExtException.wrap(t,
			"Failed during ProjInPortfolioProcessor.doUpdateProjInPortfolioReq.");
    } finally {
    	PersistentObject.close(rs);
	  	if (db != null) {
	  		try {
	  			if (!ok)
	  				db.getConnection().rollback();
	  			else
	  				db.getConnection().commit();
	  		} finally {
	  			db.getConnection().close();
	  		}
	  	}
    }

  	try {
      os.writeObject("basicSuccess");
      os.flush();
    } catch (Throwable e) {
      ErrorProcessing.reportWithContext(
          e,
          "Error when writing response in ProjInPortfolioProcessor.doUpdateProjInPortfolioReq.");
    }
	}

  // minimal project row, used to query the active projects
  public static class SimpleProject extends PersistentObject {
  	public long projectId;
  	public int projectVersion;

    @Override
    public void processColumns( ProcessColControl control )
  	throws DBInterfaceException {
      projectId = processColumn( control, ProjectTableDef.internalIdCol, projectId, true );
      projectVersion = processColumn( control, ProjectTableDef.versionCol, projectVersion, true );
    }
  }

}
