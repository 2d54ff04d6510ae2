/*
 * Represents a user whose three email addresses and email-options string come from the person row
 * joined to the user row, and builds a GlobalUserEmailOptions object from them. processColumns and
 * readExternal both refill the four stored strings and then call initEmailOptions. Because
 * emailOptions is transient, it is rebuilt whenever data arrives from the database or from a
 * stream. The static loader fetches users either directly from a Database or, when none is given,
 * through a remote servlet select. It attaches the given sandbox to each user before adding it to
 * the caller's list.
 */
package com.selsaza.psnext.framework;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.dbinterface.DBInterfaceException;
import com.selsaza.psnext.dbinterface.DBMetaData;
import com.selsaza.psnext.dbinterface.Database;
import com.selsaza.psnext.dbinterface.PersistentObject;
import com.selsaza.psnext.dbinterface.ProcessColControl;
import com.selsaza.psnext.fieldengine.FieldSecurityException;
import com.selsaza.psnext.util.ErrorProcessing;
import com.selsaza.psnext.util.ExtException;
import com.selsaza.psnext.util.LinkedNodeList;
import com.selsaza.psnext.util.ServletConnection;
import com.selsaza.psnext.util.ServletError;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.ResultSet;
import java.util.Arrays;
import java.util.List;

public class BasicEmailUser extends BasicUser
{
	public static final long serialVersionUID = 1L;

	/**
	 * Not written by writeExternal; set through setSandbox, which also hands it to attachSandbox
	 * in the superclass.
	 */
	public transient Sandbox sandbox = null;

	public void setSandbox(Sandbox sandbox)
	{
		this.sandbox = sandbox;
		attachSandbox(sandbox);
	}

	@Override
	public Sandbox getSandbox()
	{
		return sandbox;
	}

	@Override
	public List getEmailRecipients(boolean unique)
	{
		// Relies on emailOptions having been built by initEmailOptions first; the unique flag is
		// passed straight to getEnabledEmails.
		return Arrays.asList(emailOptions.getEnabledEmails(unique));
	}

	public BasicEmailUser()
	{
	}

	@Override
	public void requirePerson() throws FieldSecurityException
	{
		// no check is done for email users
	}

	/**
	 * Email address 1 from the PERSON table.
	 *
	 * @see #getEmailOptions
	 */
	public String emailAddress1;

	/**
	 * Email address 2 from the PERSON table.
	 *
	 * @see #getEmailOptions
	 */
	public String emailAddress2;

	/**
	 * Email address 3 from the PERSON table.
	 *
	 * @see #getEmailOptions
	 */
	public String emailAddress3;

	/**
	 * Raw value of the email options column in the PERSON table.
	 *
	 * @see #getEmailOptions
	 */
	public String emailOptionsValue;

	/**
	 * Email options built from emailOptionsValue and the three email addresses.
	 *
	 * @see #initEmailOptions
	 */
	public transient GlobalUserEmailOptions emailOptions;

	@Override
	public String getEmailAddress1()
	{
		return emailAddress1;
	}

	@Override
	public String getEmailAddress2()
	{
		return emailAddress2;
	}

	@Override
	public String getEmailAddress3()
	{
		return emailAddress3;
	}

	@Override
	public GlobalUserEmailOptions getEmailOptions()
	{
		return emailOptions;
	}

	@Override
	public void writeExternal(ObjectOutput out) throws IOException
	{
		super.writeExternal(out);
		// The version int sits between the superclass data and the four strings; readExternal
		// reads and discards it, so the write and read order of these fields must stay identical.
		int version = 0;
		out.writeInt(version);
		out.writeObject(emailAddress1);
		out.writeObject(emailAddress2);
		out.writeObject(emailAddress3);
		out.writeObject(emailOptionsValue);
	}

	@Override
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException
	{
		super.readExternal(in);
		in.readInt(); // format version, written as 0
		emailAddress1 = (String) in.readObject();
		emailAddress2 = (String) in.readObject();
		emailAddress3 = (String) in.readObject();
		emailOptionsValue = (String) in.readObject();
		// emailOptions is transient and is not in the stream, so it must be rebuilt from the
		// strings just read.
		initEmailOptions();
	}

	/**
	 * Replaces emailOptions with a new object on each call, so any changes made to the previous
	 * options object are dropped; the timestamp is taken from getInternalID().
	 */
	public void initEmailOptions()
	{
		emailOptions = new GlobalUserEmailOptions(emailOptionsValue);
		emailOptions.setTimestamp(getInternalID());
		emailOptions.setEmail1(emailAddress1);
		emailOptions.setEmail2(emailAddress2);
		emailOptions.setEmail3(emailAddress3);
	}

	@Override
	public void processColumns(ProcessColControl proc) throws DBInterfaceException
	{
		super.processColumns(proc);
		emailAddress1 = processColumn(proc, PersonTable.emailAddr1, emailAddress1, false);
		emailAddress2 = processColumn(proc, PersonTable.emailAddr2, emailAddress2, false);
		emailAddress3 = processColumn(proc, PersonTable.emailAddr3, emailAddress3, false);
		emailOptionsValue = processColumn(proc, PersonTable.emailOptions, emailOptionsValue, true);
		// Runs after every pass through the columns, so emailOptions always reflects the current
		// field values, whichever direction proc moves data.
		initEmailOptions();
	}

	/**
	 * The where clause always joins the user table's person id to the person table's internal id;
	 * a non-null requestedWhereClause "X" yields "WHERE <user.personId> = <person.internalId> AND
	 * X". A null db selects the remote path using the client's session and database.
	 */
	public static void loadBasicEmailUsers(Database db, Sandbox sb, LinkedNodeList list, String requestedWhereClause)
			throws Throwable
	{
		DBMetaData meta;
		if (db != null)
			meta = db.getMetaData();
		else
			meta = Client.getDatabase().getMetaData();
		String whereClause = "WHERE " + UserTable.personIdColumn.getFullName(meta) + " = "
				+ PersonTable.internalId.getFullName(meta);
		if (requestedWhereClause != null)
			whereClause += " AND " + requestedWhereClause;
		List errList = null;
		if (db != null)
		{
			ResultSet rset = null;
			try
			{
				// A throwaway instance only runs the select; each row then fills a fresh
				// BasicEmailUser.
				rset = new BasicEmailUser().select(db, whereClause, null);
				while (rset.next())
				{
					BasicEmailUser user = new BasicEmailUser();
					user.loadFromResultSet(rset, db.getMetaData(), null);
					user.setSandbox(sb);
					list.add(user);
				}
			}
			catch (Throwable t)
			{
				// Any failure is rethrown wrapped, and the finally block still closes the result
				// set.
				throw ExtException.wrap(t, "framework.BasicUserEmail.loadBasicEmailUsers()");
			}
			finally
			{
				PersistentObject.close(rset);
			}
		}
		else
		{
			try
			{
				ServletConnection con = beginRemoteSelect(Client.getServerSession(), Client.getDatabase(),
						"com.selsaza.psnext.framework.BasicEmailUser", whereClause, errList);
				// Remote users are added to the caller's list before endRemoteSelect collects the
				// error list, which is then reported as a message rather than thrown.
				List users = getRemoteSelectList(con);
				// Each user gets the sandbox, as on the database path.
				for (int i = 0; i < users.size(); i++)
					((BasicEmailUser) users.get(i)).setSandbox(sb);
				list.addAll(users);
				errList = endRemoteSelect(con);
				ErrorProcessing.reportMessage(ServletError.errListToString(errList, true, true));
			}
			catch (Throwable t)
			{
				throw ExtException.wrap(t, "BasicEmailUser.loadBasicEmailUsers()");
			}
		}
	}
}
