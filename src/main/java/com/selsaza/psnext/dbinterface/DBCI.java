package com.selsaza.psnext.dbinterface;

import com.selsaza.psnext.api.AbstractSession;
import com.selsaza.psnext.api.AccessException;
import com.selsaza.psnext.api.PSException;
import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.domainconfig.ConfigureServerProcessor;
import com.selsaza.psnext.util.Enigma;
import com.selsaza.psnext.util.ExtResourceBundle;

import java.sql.Connection;
import java.sql.Driver;
import java.util.Properties;
import java.util.ResourceBundle;

import javax.sql.DataSource;

/**
 * This object stores the parameters needed to connect to a database (such as driver, source, URL,
 * user name, and schema) in order to return a new database connection.
 * <p>
 * Notice that the password is part of the "top secret data":
 * we don't provide a getPassword() function as it would break
 * the abstractions between client & server side objects.
 * 
 *
 */
public class DBCI
{
	private AbstractSession session = null;
	
	public static ResourceBundle messages = ExtResourceBundle.load("dbinterface.DBCI");


	public DBCI(AbstractSession session_)
	{
	
		session = session_;
	}


	public String getCatalog() throws AccessException, PSException
	{
		if (!session.isLoggedIn())
			throw new AccessException(null, messages.getString("You_must_log_in_first_"), null);

		return Client.getDBReqHeader().getMetaData().getCatalog();
	}

	public String getDriver() throws AccessException, PSException
	{
		if (!session.isLoggedIn())
			throw new AccessException(null, messages.getString("You_must_log_in_first_"), null);

		return Client.getDBReqHeader().getConnParam().getJdbcDriver();
	}

	public String getURL() throws AccessException, PSException
	{
		if (!session.isLoggedIn())
			throw new AccessException(null, messages.getString("You_must_log_in_first_"), null);

		return Client.getDBReqHeader().getConnParam().getJdbcUrl();
	}

	public String getUserName() throws AccessException, PSException
	{
		if (!session.isLoggedIn())
			throw new AccessException(null, messages.getString("You_must_log_in_first_"), null);

		return Client.getDBReqHeader().getConnParam().getDbUser();
	}

	public String getSchema() throws AccessException, PSException
	{
		if (!session.isLoggedIn())
			throw new AccessException(null, messages.getString("You_must_log_in_first_"), null);

		return Client.getDBReqHeader().getMetaData().getSchema();
	}

	public String getDataSourceName() throws AccessException, PSException
	{
		if (!session.isLoggedIn())
			throw new AccessException(null, messages.getString("You_must_log_in_first_"), null);

		return Client.getDBReqHeader().getConnParam().getDataSource();
	}

	private String getPassword()
	{
		return Client.getDBReqHeader().getConnParam().getDbPassword();
	}

	/**
	 * Return a new connection to the database (one different from the one used by the session 
	 * itself).  No information is retained between calls.
	 * The <code>windowsHash</code> must match a value derived from the current time
	 * in order to create this connection for you.
	 * @param	windowsHash A time-based key allowing the connection.
	 * @return	A new database connection.
	 * @throws AccessException	The user must be logged in in order to create the 
	 * connection, and the <code>windowsHash</code> must match.
	 * @throws PSException	Some other exception occurred.
	 */
	public Connection createConnection(long windowsHash) throws AccessException, PSException
	{
		if (!session.isLoggedIn())
			throw new AccessException(null, messages.getString("You_must_log_in_first_"), null);

        // accept the key of the current or the previous millisecond
        long value = (System.currentTimeMillis()<<16)+5540479L;
        if( value != windowsHash &&  value-(1L<<16) != windowsHash )
        	throw new AccessException(null, messages.getString("You_must_have_a_valid_password"), null);

		Connection c = null;

		String dataSourceName = getDataSourceName();

		if (dataSourceName != null && dataSourceName.length() > 0)
		{
			try
			{
				DataSource ds = ConfigureServerProcessor.lookupDataSource(dataSourceName, false);
				if (getUserName() != null && getUserName().length() > 0)
					c = ds.getConnection(getUserName(), getPassword());
				else
					c = ds.getConnection();
			} 
			catch (Throwable t)
			{

				throw new PSException(messages.getString("Datasource_exception"), t);
			}
			if (c == null)
				throw new PSException(messages.getString("No_connection_from_datasource"));
		}
		else
		{
			try
			{
				Driver driver = ( Driver ) Class.forName(getDriver()).newInstance();

				Properties props = new Properties();
				props.put("user", getUserName());
				props.put("password", getPassword());

				if (!driver.acceptsURL(getURL()))
				{

					throw new PSException(messages.getString("Driver_cannot_accept_URL_") + getURL());

				}

				c = driver.connect(getURL(), props);
			} 
			catch (ClassNotFoundException e)
			{
				String errMsg = messages.getString("It_looks_like_the_driver_for");
				throw new PSException(errMsg);

			} 
			catch (Throwable t)
			{

				throw new PSException(messages.getString("The_connection_to_the_database"), t);
			}
			if (c == null)

				throw new PSException(messages.getString("Driver_manager_did_not_return"));
		}
		return c;
	}


	/**
	 * Commandline utility to help encrypt passwords for datasources.  Simply run as
	 * com.selsaza.psnext.dbinterface.DBCI &lt;password&gt;
	 */
	public static void main(String[] args)
	{
		if (args.length < 1)
		{
			System.out.println("Command line argument is needed: <password>");
			System.exit(1);
		}
		System.out.println(encrypt(args[0]));
	}

	/**
	 * Encrypts a string using the Enigma encryption.  See utility "main" in this class.
	 */
	public static String encrypt(String data)
	{
		return Enigma.encryptString(data);
	}
}
