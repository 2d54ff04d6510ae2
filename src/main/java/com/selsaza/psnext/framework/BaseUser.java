package com.selsaza.psnext.framework;

import com.selsaza.psnext.dbinterface.DBInterfaceException;
import com.selsaza.psnext.dbinterface.PersistentObject;
import com.selsaza.psnext.dbinterface.ProcessColControl;
import com.selsaza.psnext.fieldengine.FieldDataProvider;
import com.selsaza.psnext.fieldengine.UserDataBlock;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.Date;

/**
 * This PersistentObject represents a user in the system.
 */
public class BaseUser extends PersistentObject implements java.io.Externalizable {
	public static final long serialVersionUID = 2747133272090041003L;

	/**
	 * Represents a user, stored both in the database and in the externalized stream, along with
	 * its login tracking state.
	 */
	private String userName = "";	
	private String password = "";
	private boolean enabled;
	private String displayName;
	private int accessLevel;
	private long lastLogin;
	private int loginAttempts;
	private boolean loggedIn;
	private UserLoginData loginData;
	private long personId;
	private UserOptions options;
	private User user;

	// Internal.
	private long internalLock = 0;
	/**
	 * Transient, so Java serialization does not keep it, but writeExternal still writes it
	 * explicitly.
	 */
	private transient long sessionToken;
	private UserDataBlock dataBlock;


	public void setUser(User user) {
		this.user = user;
	}

	public BaseUser() {
	}


	public long getInternalLock() {
		return internalLock;
	}

	public void setInternalLock(long newInternalLock) {
		internalLock = newInternalLock;
	}
	
	public long getSessionToken() {
		return sessionToken;
	}

	public void setSessionToken(long newSessionToken) {
		sessionToken = newSessionToken;
	}

	public UserDataBlock getDataBlock() {
		return dataBlock;
	}
	
	public void setDataBlock(UserDataBlock theDataBlock) {
		dataBlock = theDataBlock;
	}

	public long getPersonId() {
		return personId;
	}
	
	public void setPersonId(long personId) {
		this.personId = personId;
	}


	public BaseUser(String aUserName, long aPersonId) {
		setPersonId(aPersonId);
		setUserName(aUserName);
		setSessionToken(0L);
		setDataBlock(new UserDataBlock());
	}

	public BaseUser(User theUser) {
		this.setUser(theUser);
		setPersonId(theUser.getPersonID());
		setSessionToken(0L);
		setDataBlock(new UserDataBlock());
	}


	/** Character set the user's credentials are encoded in for app-server authentication (null = platform default). */
	private transient String charSet;

	public String getCharSet() {
		return charSet;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public int getAccessLevel() {
		return accessLevel;
	}
	
	public void setAccessLevel(int accessLevel) {
		this.accessLevel = accessLevel;
	}

	public long getLastLogin() {
		return lastLogin;
	}
	
	public void setLastLogin(long lastLogin) {
		this.lastLogin = lastLogin;
	}


	public void setUserName(String userName) {
		// Names are always stored in lower case, so lookups by name do not depend on case. A null
		// name throws here, and so does readExternal when the stream holds one.
		this.userName = userName.toLowerCase();
	}

	public String getUserName() {
		return userName;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public void changePassword(String newPassword) {
		/* first add the current password as a historical password */
		getLoginData().addHistory(password);
		/* restart the login data tracking */
		getLoginData().setStartDate(new Date());
		/* now reset the password */
		password = newPassword;
		/* reset the login state */
		resetLoginState();
	}

	/**
	 * Changes the password and sets the disabled flag of the login data.
	 * @param newPassword
	 * @param reset
	 */
	public void changePasswordWithReset(String newPassword, boolean reset) {
		changePassword(newPassword);
		/* set the disabled flag */
		getLoginData().setDisabled(reset);
	}

	public String getPassword() {
		return password;
	}

	public void setLoginAttempts(int newAttempts) {
		loginAttempts = newAttempts;
	}

	public int getLoginAttempts() {
		return loginAttempts;
	}

	/**
	 * Sets the logged in state; the user with person id 2 is never
	 * marked as logged in.
	 * @param loggedIn1
	 */
	public void setLoggedIn(boolean loggedIn1) {
		// Person id 2 is never recorded as logged in, whatever the caller passes.
		if (loggedIn1 && getPersonId() == 2) {
			loggedIn = false;
		} else  {
			loggedIn = loggedIn1;
		}
	}

	public boolean isLoggedIn() {
		return loggedIn;
	}
	
	/**
	 * Logs in again with the current number of login attempts.
	 */
	public void refreshLogin() {
		login(getLoginAttempts());
	}
	
	/**
	 * Records a login with the given number of attempts.
	 */
	public void login(int attemps) {
		/* set the logs in time */
		getLoginData().setEndDate(new Date());
		/* set the login attempts */
		setLoginAttempts(attemps);
		/* user is up and running */
		setLoggedIn(true);
	}

	/**
	 * This method is invoked to reset the login state to undefined
	 * values.
	 */
	public void resetLoginState() {
		/* reset the dates */
		getLoginData().setEndDate(null);	
		/* reset the disabled flag from the user */
		getLoginData().setDisabled(false);
		/* reset the number of attempts */
		setLoginAttempts(0);
		/* this user is currently down */
		setLoggedIn(false);
	}

	public void setLoginData(UserLoginData loginData) {
		if (loginData == null) {
			this.loginData = new UserLoginData();
		} else {
			this.loginData = loginData;
		}
	}

	public UserLoginData getLoginData() {
		// Created lazily, so the login methods never see a null.
		if (loginData == null) {
			loginData = new UserLoginData();
		}
		return this.loginData;
	}
	
	/**
	 * Resets the login state of this user.
	 */
	public void clearLogin() {
		resetLoginState();
	}

	public void incrementLoginAttempts() {
		// The end date is recorded only while the user is not logged in.
		if (!isLoggedIn()) {
			getLoginData().setEndDate(new Date());
		}
		loginAttempts += 1;
	}
	
	public void updateLoginAttempts(int loginAttempts1) {
		if (!isLoggedIn()) {
			getLoginData().setEndDate(new Date());
		}
		loginAttempts = loginAttempts1;
	}

	public void setOptions(UserOptions theOptions2) {
		options = theOptions2;
	}

	public String toString() {
		return getUserName();
	}

	public UserOptions getOptions() {
        return options;
	}
	
	public void setOptions2(UserOptions theOptions2) {
		options = theOptions2;
	}
	


	// ----------------------------------------------------------------------
	/* External Implementations. */
	// ----------------------------------------------------------------------
	
	public void writeExternal(java.io.ObjectOutput out) throws java.io.IOException {
		// version
		out.writeInt(5);
		
		super.writeExternal(out);
		
		out.writeLong(getPersonId());
		out.writeLong(getSessionToken());
		out.writeLong(getInternalLock());
		if (getUserName() != null) {
			out.writeObject(getUserName());
		} else {
			out.writeObject(new String(""));
		}
		out.writeObject(getDataBlock());
		out.writeBoolean(isEnabled());
		out.writeObject(getDisplayName());
		out.writeInt(getAccessLevel());
		out.writeLong(getLastLogin());
		if (getPassword() != null) {
			out.writeObject(getPassword());
		} else {
			out.writeObject(new String("")); 
		}
		out.writeInt(getLoginAttempts());
		out.writeBoolean(isLoggedIn());
		out.writeObject(getLoginData());
	}
	
	public void readExternal(java.io.ObjectInput in) throws java.io.IOException, java.lang.ClassNotFoundException {
		// versionable
		int version = in.readInt();
		// The parent class state comes right after the version int, in the same position where
		// writeExternal writes it.
		super.readExternal(in);
		
		setPersonId(in.readLong());
		setSessionToken(in.readLong());
		setInternalLock(in.readLong());
		setUserName((String)in.readObject());
		if (version < 3) {
			setOptions((UserOptions)in.readObject());
		}
		setDataBlock((UserDataBlock) in.readObject());
		
		if (version > 1) {
			setEnabled(in.readBoolean());
			setDisplayName((String)in.readObject());
			setAccessLevel(in.readInt());
			setLastLogin(in.readLong());
		}
		if (version > 3) {
			setPassword((String)in.readObject());
		}
		if (version > 4) {
			setLoginAttempts(in.readInt());
			setLoggedIn(in.readBoolean());
			setLoginData((UserLoginData) in.readObject());
		}
	}


/// Database stuff

	public void processColumns(ProcessColControl theAction) throws DBInterfaceException  {
		// The column names do not match these properties, for example hostColumn holds the display
		// name. The mapping must stay exactly as it is so existing rows keep their meaning.
		setPersonId(processColumn(theAction, UserTable.personIdColumn, getPersonId(), true));
		setInternalLock(processColumn(theAction, UserTable.internalLockColumn, getInternalLock(), false));
		setUserName(processColumn(theAction, UserTable.loginIdColumn, getUserName(), false));
		setPassword(processColumn(theAction, UserTable.passwordColumn, getPassword(), false));
		setEnabled(processColumn(theAction, UserTable.loggedInColumn, isEnabled(), false));
		setDisplayName(processColumn(theAction, UserTable.hostColumn, getDisplayName(), false));
		setAccessLevel(processColumn(theAction, UserTable.portColumn, getAccessLevel(), false));
		setLastLogin(processColumn(theAction, UserTable.primarySessionIdColumn, getLastLogin(), false));
		setSessionToken(processColumn(theAction, UserTable.generationNumColumn, getSessionToken(), false));
		setDataBlock((UserDataBlock) processColumn(theAction, UserTable.fieldDataBlockColumn, getDataBlock(), false));
		setLoggedIn(processColumn(theAction, UserTable.loginLockoutColumn, isLoggedIn(), false));
		setLoginAttempts(processColumn(theAction, UserTable.invalidLoginsColumn, getLoginAttempts(), false));
		setLoginData((UserLoginData) processColumn(theAction, UserTable.loginDataColumn, getLoginData(), false));
		
	}	


	public void fillFields (Sandbox theContext, FieldDataProvider theFieldDataProvider) {
		getDataBlock().refresh(theContext, theFieldDataProvider);
	}
	
	/**
	 * Internal method for looking up a User based on the person id.
	 */
	public static BaseUser findByPersonId(Sandbox theContext, long personId) {
		BaseUser result = null;
		// The where clause is built by string concatenation, which is possible here only because
		// personId is a long. If several rows match, the first one is returned; if none match, the
		// result is null.
		String where = "WHERE " + UserTable.personIdColumn.getFullName(theContext.getDatabase().getMetaData()) + " = " + personId;
		ArrayList users = new ArrayList();
		PersistentObject.selectFromDB(theContext, users, where, BaseUser.class.getName());
		if (!users.isEmpty()) {
			result = (BaseUser) users.get(0);
		}
		return result;
	}

	// The forms other classes use for the members above.

	public String getLoginID() {
		return getUserName();
	}

	public void setLoginID(String loginId) {
		setUserName(loginId);
	}

	// The column names of the values above (UserTable: Host, Port, PrimarySessionId, GenerationNum).
	public String getHost() {
		return getDisplayName();
	}

	public void setHost(String host) {
		setDisplayName(host);
	}

	public int getPort() {
		return getAccessLevel();
	}

	public void setPort(int port) {
		setAccessLevel(port);
	}

	public long getPrimaryID() {
		return getLastLogin();
	}

	public void setPrimaryID(long primaryId) {
		setLastLogin(primaryId);
	}

	public void setGenerationNumber(long gennum) {
		setSessionToken(gennum);
	}

	/** The generation number of the last save (the GenerationNum column), as User.lock compares it. */
	public long getLastModified() {
		return getSessionToken();
	}

	public long getPersonID() {
		return getPersonId();
	}

	public void setPersonID(long personId) {
		setPersonId(personId);
	}

	public int getInvalidLogins() {
		return getLoginAttempts();
	}

	public void setInvalidLogins(int attempts) {
		setLoginAttempts(attempts);
	}

	/** Counts a failed login. */
	public void badLoginAttempt() {
		incrementLoginAttempts();
	}

	public void badLoginAttempt(int attempts) {
		updateLoginAttempts(attempts);
	}

	/** Clears the failed logins and the lock they caused. */
	public void resetLockout() {
		resetLoginState();
	}

	public void clearLoginData() {
		clearLogin();
	}

	/** Locks the account out; the lockout date is the first failure date when none is recorded. */
	public void lockOut() {
		if (getLoginData().getEndDate() == null) {
			getLoginData().setEndDate(new Date());
		}
		getLoginData().setDisabled(true);
	}

	/** True while the account is locked out (its login data is disabled). */
	public boolean isLockedOut() {
		return getLoginData().isDisabled();
	}

	public void setLockedOut(boolean lockedOut) {
		getLoginData().setDisabled(lockedOut);
	}

	/** Locks the account out after the given number of failed logins. */
	public void setLockoutItems(int invalidAttempts) {
		setLoginAttempts(invalidAttempts);
		lockOut();
	}

	/** The user's type: 2 for the built-in administrator (person 2), which no lockout applies to, else 1. */
	public long getUserType() {
		return getPersonId() == 2L ? 2L : 1L;
	}

	/** Binds this login record to its user after loading or an undo. */
	public void resolveReferences(Sandbox sandbox, User theUser) {
		setUser(theUser);
	}

	public UserOptions getUserOptions() {
		return getOptions();
	}

	public void setUserOptions(UserOptions options) {
		setOptions(options);
	}

	public UserDataBlock getUserDataBlock() {
		return getDataBlock();
	}

	public static BaseUser find(Sandbox sandbox, long personId) {
		return findByPersonId(sandbox, personId);
	}
}
