/*
 * Prepares a JUnit fixture against a local server. setUp logs a session in, turns undo on, imports
 * a project from the XML resource beside this class, saves it under a date-stamped ID and name,
 * closes it and reopens it by that name and ID. tearDown switches undo off and clears the
 * exclusive static container.
 */
package com.selsaza.psnext.projectplanner;

import com.selsaza.psnext.api.PSException;
import com.selsaza.psnext.api.Session;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.framework.StaticContainer;
import com.selsaza.psnext.undo.ExtUndoManager;
import com.selsaza.psnext.util.Util;

import java.util.Date;

import junit.framework.TestCase;

public class ProjectModifiedTest extends TestCase
{

	public Session session;
	public Sandbox sandbox;

	/**
	 * Prepare test data
	 */
	@Override
	public void setUp()
	{
		String server = "http://localhost:8089/psnext";
		String user = "psnextadmin";
		String pswd = "a";

		try
		{
			session = null;
			session = new Session(server);

			// We don't want the API to prompt for any user input in case of a
			// problem
			// in XML import
			session.setDisplayInfoDialogs(true);
			session.setDisplayInputDialogs(false);

			session.login(user, pswd.toCharArray());
		}
		catch (PSException e)
		{
			e.printStackTrace();
			// Rethrowing unchecked makes a failed login abort setUp, so JUnit reports an error
			// instead of running with no logged-in session.
			throw new RuntimeException(e);
		}

		ExtUndoManager.setUndoEnabled(true);

		sandbox = Util.getSandbox();

		StringBuffer errorBuf = new StringBuffer();

		try
		{
			// Import project
			com.selsaza.psnext.api.Project project = com.selsaza.psnext.api.Project.importXML(getClass().getResource("projecttest.xml").getFile(), 2117631L, null, null, false, null, errorBuf);

			// set project ID
			String id = "ID" + new Date();
			// Both the ID and the name embed the current date, so repeated runs save new projects
			// instead of clashing with earlier ones.
			project.setStringField("ID", id);
			// Save project
			String projName = "XML Test " + new Date();
			project.saveAs(projName, 1);
			project.close();

			// Open project
			com.selsaza.psnext.api.Project projReload = new com.selsaza.psnext.api.Project(projName, id, 1);
			// The reload uses the same name and ID that were just saved, and version 1 as passed
			// to saveAs.
			projReload.open(true);
		}
		catch (PSException e)
		{
			e.printStackTrace();
			throw new RuntimeException(e);
		}

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see junit.framework.TestCase#tearDown()
	 */
	@Override
	public void tearDown() throws Exception
	{
		// Undo was enabled through a static switch in setUp, so it is reset here to keep it from
		// carrying into later tests.
		ExtUndoManager.setUndoEnabled(false);
		StaticContainer.clearExclusiveContainer();
	}

}
