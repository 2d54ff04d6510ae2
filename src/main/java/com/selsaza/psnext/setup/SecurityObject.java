package com.selsaza.psnext.setup;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.dbinterface.DBInterfaceException;
import com.selsaza.psnext.dbinterface.DBMetaData;
import com.selsaza.psnext.dbinterface.DBReqHeader;
import com.selsaza.psnext.dbinterface.Database;
import com.selsaza.psnext.dbinterface.PersistentObject;
import com.selsaza.psnext.dbinterface.ProcessColControl;
import com.selsaza.psnext.framework.LoginUserDataPO;
import com.selsaza.psnext.framework.POSaver;
import com.selsaza.psnext.framework.SessionData;
import com.selsaza.psnext.framework.SetUpTableDef;
import com.selsaza.psnext.framework.StartupDataProcessor;
import com.selsaza.psnext.framework.User;
import com.selsaza.psnext.sysadmin.PasswordDlg;
import com.selsaza.psnext.util.Cloner;
import com.selsaza.psnext.util.ErrorProcessing;
import com.selsaza.psnext.util.ExtException;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.MessageDialog;
import com.selsaza.psnext.util.ServletConnection;
import com.selsaza.psnext.util.Util;
import com.selsaza.psnext.framework.BasicProject;
import com.selsaza.psnext.mywork.MyWorkProject;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Toolkit;
import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.security.SecureRandom;
import java.sql.ResultSet;
import java.text.MessageFormat;
import java.util.Date;
import java.util.Random;
import java.util.ResourceBundle;
import java.util.Vector;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.swing.JFrame;

/**
 * SecurityObject - a database object holding the password and login security policy
 *
 */
public class SecurityObject extends PersistentObject implements Cloner, Externalizable
{
    /* a resource bundle for this object */
    public static ResourceBundle bundle = ExtResourceBundle.loadBundle("setup.SecurityObject");

    /**
     * ID for serialization.
     */
    public static final long serialVersionUID = 1234567892226422564L;

    /**
     * internal lock time stamp
     */
    public long lockStamp;

    /* valid characters for passwords */
    public static final String[] charSets = new String[] {"ABCDEFGHIJKLMNOPQRSTUVWXYZ", "abcdefghijklmnopqrstuvwxyz", "0123456789", "-_!@#$%^&*+=?"};

    /* password policy settings */
    private int minLength = 4;
    private boolean policyEnabled = false;
    private int maxLoginAttempts = 0;
    private int loginWindow = 0;
    private int lockoutDuration = 0;
    private boolean permanentLockout = false;
    private int maxAge = 0;
    private int minAge = 0;
    private int historySize = 0;
    /** The days to start the reminder. */
     private int reminderDays = 0;
    private String resetSubject = "";
    private String resetMessage = "";

    /**
     * constructor
     *
     */
    public SecurityObject() {
        super();

        minLength = 4;
        policyEnabled = false;
        // These defaults differ from the field initialisers: 3 attempts within 5 minutes give a
        // 15-minute lockout.
        maxLoginAttempts = 3;
        loginWindow = 5;
        lockoutDuration = 15;
        permanentLockout = false;
        maxAge = 0;
        minAge = 0;
        historySize = 0;
        reminderDays = 0;
        resetSubject = bundle.getString("Reset_subject_default");
        resetMessage = bundle.getString("Reset_msg_default");
    }

    /**
     * Constructor
     * @param other Another security object from which to copy
     */
    public SecurityObject(SecurityObject other) {
        // Copies every policy field and the lock stamp.
        super();
        copyFrom(other);
    }

    /**
     * copy an existing object.
     *
     * @param other object to copy
     */
    public void copyFrom(SecurityObject other) {
        lockStamp = other.lockStamp;

        minLength = other.minLength;
        policyEnabled = other.policyEnabled;
        maxLoginAttempts = other.maxLoginAttempts;
        loginWindow = other.loginWindow;
        lockoutDuration = other.lockoutDuration;
        permanentLockout = other.permanentLockout;
        maxAge = other.maxAge;
        minAge = other.minAge;
        historySize = other.historySize;
        reminderDays = other.reminderDays;
        resetSubject = other.resetSubject;
        resetMessage = other.resetMessage;
    }

    /**
     * write to stream.
     *
     * @param s stream
     *
     * @throws IOException
     */
    @Override
    public void writeExternal(ObjectOutput s) throws IOException {
        // A format marker is written first; readExternal reads it and ignores it. Field order must
        // match readExternal exactly.
        s.writeInt(1);
        s.writeLong(lockStamp);

        s.writeInt(minLength);
        s.writeBoolean(policyEnabled);
        s.writeInt(maxLoginAttempts);
        s.writeInt(loginWindow);
        s.writeInt(lockoutDuration);
        s.writeBoolean(permanentLockout);
        s.writeInt(maxAge);
        s.writeInt(minAge);
        s.writeInt(historySize);
        s.writeInt(reminderDays);
        s.writeObject(resetSubject);
        s.writeObject(resetMessage);
    }

    /**
     * read from stream.
     *
     * @param s stream
     *
     * @throws IOException
     * @throws ClassNotFoundException
     */
    @Override
    public void readExternal(ObjectInput s)
    throws IOException, ClassNotFoundException {
        // The marker value is read but not checked, so each later format must keep this field
        // layout.
        s.readInt();
        lockStamp = s.readLong();

        minLength = s.readInt();
        policyEnabled = s.readBoolean();
        maxLoginAttempts = s.readInt();
        loginWindow = s.readInt();
        lockoutDuration = s.readInt();
        permanentLockout = s.readBoolean();
        maxAge = s.readInt();
        minAge = s.readInt();
        historySize = s.readInt();
        reminderDays = s.readInt();
        resetSubject = (java.lang.String)s.readObject();
        resetMessage = (java.lang.String)s.readObject();
    }

    /**
     * clone object.
     *
     * @return object clone
     */
    @Override
    public Object clone() {
        return new SecurityObject(this);
    }
   /**
    * Process the columns of this object
    *
     * @param pc process column
     * @throws DBInterfaceException
     */
    @Override
    public void processColumns(ProcessColControl pc) throws DBInterfaceException {
        // The row is tagged with type "Security"; both load methods select rows by this value.
        processColumn(pc, SetUpTableDef.typeColumn, "Security", true);

        processBlobColumn(pc, SetUpTableDef.setupObjColumn, false);

        // The lock column round-trips through lockStamp, the value that saveSecurity clears.
        setInternalLock(processColumn(pc, SetUpTableDef.internalLockColumn, getInternalLock(), false));
    }

    /**
     * Get the internal lock value for this object
     * @return the internal lock value
     */
    @Override
    public long getInternalLock() {
        return lockStamp;
    }

    /**
     * Set the internal lock value for this object
     * @param b The internal lock value
     */
    @Override
    public void setInternalLock(long b) {
        lockStamp = b;
    }

    /**
     * minimum length
     *
     * @return minLength
     */
    public int getMinLength() {
        return minLength;
    }

    /**
     * set minimum length
     *
     * @param length minLength
     */
    public void setMinLength(int length) {
        this.minLength = length;
    }

    /**
     * policy enabled
     *
     * @return policyEnabled
     */
    public boolean isPolicyEnabled() {
        return policyEnabled;
    }

    /**
     * set policy enabled
     *
     * @param policy policyEnabled
     */
    public void setPolicyEnabled(boolean policy) {
        this.policyEnabled = policy;
    }

    /**
     * maximum login attempts
     *
     * @return maxLoginAttempts maximum number of failed login attempts
     */
    public int getMaxLoginAttempts() {
        return maxLoginAttempts;
    }

    /**
     * set maximum login attempts
     *
     * @param maximum maximum login attempts
     */
    public void setMaxLoginAttempts(int maximum) {
        this.maxLoginAttempts = maximum;
    }

    /**
     * login window
     *
     * @return loginWindow time window in which to track login attempts (in minutes)
     */
    public int getLoginWindow() {
        return loginWindow;
    }

    /**
     * set login window
     *
     * @param window login window, minutes
     */
    public void setLoginWindow(int window) {
        this.loginWindow = window;
    }

    /**
     * lockout duration
     *
     * @return lockoutDuration duration of lockout (in minutes)
     */
    public int getLockoutDuration() {
        return lockoutDuration;
    }

    /**
     * set lockout duration
     *
     * @param duration duration, minutes
     */
    public void setLockoutDuration(int duration) {
        this.lockoutDuration = duration;
    }

    /**
     * permanent lockout
     *
     * @return permanentLockout
     */
    public boolean isPermanentLockout() {
        return permanentLockout;
    }

    /**
     * set permanent lockout
     *
     * @param permanentLockout
     */
    public void setPermanentLockout(boolean permanentLockout) {
        this.permanentLockout = permanentLockout;
    }

    /**
     * minimum age
     *
     * @return minAge minimum age (in days)
     */
    public int getMinAge() {
        return minAge;
    }

    /**
     * set minimum age
     *
     * @param age minimum age, in days
     */
    public void setMinAge(int age) {
        this.minAge = age;
    }

    /**
     * maximum age
     *
     * @return maxAge maximum age (in days)
     */
    public int getMaxAge() {
        return maxAge;
    }

    /**
     * set maximum age
     *
     * @param age maximum age, in days
     */
    public void setMaxAge(int age) {
        this.maxAge = age;
    }

    /**
     * password history size
     *
     * @return historySize
     */
    public int getHistorySize() {
        return historySize;
    }

    /**
     * set password history size
     *
     * @param size historySize
     */
    public void setHistorySize(int size) {
        this.historySize = size;
    }

    /**
     * return the days to start the reminder.
     * @return
     */
     public int getReminderDays() {
        return reminderDays;
     }

     /**
      * Set reminder days.
      * @param days
      */
      public void setReminderDays(int days) {
        reminderDays = days;
      }

    /**
     * password reset subject template
     *
     * @return resetSubject password reset subject template
     */
    public String getResetSubject() {
        return resetSubject;
    }

    /**
     * set password reset subject template
     *
     * @param subject password reset subject template
     */
    public void setResetSubject(String subject) {
        resetSubject = subject;
    }

    /**
     * password reset message template
     *
     * @return resetMessage password reset message template
     */
    public String getResetMessage() {
        return resetMessage;
    }

    /**
     * set password reset message template
     *
     * @param msg password reset message template
     */
    public void setResetMessage(String msg) {
        resetMessage = msg;
    }

    /**
     * Save the security object to the database.
     * @param clearLock Indicates whether to clear the lock
     */
    public void saveSecurity(boolean clearLock) {
        if (clearLock) {
            setInternalLock(0);
        }

        // State 3 is forced and the internal version set to -99 before every save, as in the RBS
        // format plugin.
        setDBstate(3);
        setInternalVersion(-99);
        new POSaver(this).save();
    }

    /**
     * Ends an edit of these settings (the setup panel writes its values straight into this
     * object): they are written to the database, keeping the lock. The plugin's Save action
     * passes false (the edit goes on); leaving edit mode with Yes passes true, and the sandbox
     * then releases the lock (commitSecuritySettings).
     */
    public void endEdit(boolean done) throws ExtException {
        saveSecurity(false);
    }

    public static SecurityObject loadCurrent(boolean raiseErrors)
    throws ExtException {
        // The metadata call is made before loading; its result is not used here.
        Client.getRequestHeader().getMetaData();
        return loadFromRemote(Client.getSessionData(), Client.getRequestHeader(), raiseErrors);
    }

    /**
     * Load the security object from the server
     * @return the populated security object.
     */
    public static SecurityObject loadFromRemote(SessionData sess, DBReqHeader reqHdr,
                                                boolean raiseErrors) throws ExtException {
        DBMetaData metaData = reqHdr.getMetaData();

        String where = "WHERE " + SetUpTableDef.typeColumn.getFullName(metaData) + " = " + jdbcQuote("Security");

        ServletConnection select = beginRemoteBlobSelect(sess, reqHdr,
                                                         SetUpTableDef.setupObjColumn, where, raiseErrors);

        // The first "Security" record wins; the loop below drains the rest so the remote select
        // can be closed.
        SecurityObject security = (SecurityObject)getNextRemoteBlobRecord(select);

        /* read the remaining records, only the first one is used */
        for (SecurityObject anotherone = security; anotherone != null; anotherone = (SecurityObject)getNextRemoteBlobRecord(select))
            ;

        endRemoteBlobSelect(select);

        return security;
    }

    /**
     * Load the security object from the database server
     * @param conn The database connection
     * @return the security object
     */
    public static SecurityObject loadFromDatabase(Database conn) throws ExtException
    {
        DBMetaData meta = conn.getMetaData();

        String where = "WHERE " + SetUpTableDef.typeColumn.getFullName(meta) + " = " + jdbcQuote("Security");

        ResultSet query = null;
        try {

            query = blobSelect(conn, where, SetUpTableDef.setupObjColumn);

            // No "Security" row gives null rather than an exception; callers must handle a missing
            // policy.
            if (!query.next())
                return null;

            SecurityObject security = (SecurityObject)loadFromBlobResultSet(query, SetUpTableDef.setupObjColumn, conn.getMetaData());

            return security;
        }
        catch (Throwable e) {
            // Any failure, including a cast or read error, is wrapped into a DBInterfaceException;
            // the finally block still closes the result set.
            throw DBInterfaceException.wrap(e, null, "Failed during SecurityObject.load");
        }
        finally {
            close(query);
        }
    }

    /**
     * Determine if the password contains information from all four of the character sets
     * @param password The password to be checked
     * @param minLen The minimum length
     * @return True if the password contains information from all four character sets
     */
    public static boolean isStrongPassword(String password, int minLen) {
        // A null password always fails, whatever minLen is.
        if ((password == null) || (password.length() < minLen)) {
            return false;
        }

        /* the password MUST include uppercase and lowercase characters and a digit */
        if ((!password.matches("^.*\\p{Upper}.*$")) || (!password.matches("^.*\\p{Lower}.*$")) ||
                (!password.matches("^.*\\p{Digit}.*$"))) {
            return false;
        }

        /* it MUST include a symbol from the set above */
        if (!password.matches("^.*[" + charSets[3] + "].*$")) {
            return false;
        }

        return true;
    }

    /**
     * Validate the password against password policies in the security dialog
     * @param loginData The user's login data object
     * @param password The password to be checked
     * @param loginName The login name
     * @param includePersonId True if the ID should be included
     * @param promptToReset True if the minimum age should be checked
     * @param optional True if the password history should be checked
     * @return the result of the checks
     */
    public int validateLoginPassword(LoginUserDataPO loginData, String password, String loginName,
                               boolean includePersonId, boolean promptToReset, boolean optional) {
        /* get the old password */
        String oldpwd = loginData.getPassword();

        int result = 0;

        /* check for strong passwords if the policy is enabled */
        if (isPolicyEnabled() && !SecurityObject.isStrongPassword(password, getMinLength())) {
            return 2;
        }

        /* must be longer than or equal to the minimum length */
        if ((password == null) || (password.length() < getMinLength())) {
            return 1;
        }

        /* check for passwords that are too recent */
        if (promptToReset && (getMinAge() > 0)) {
            Date today = new Date();
            Date lastSet = loginData.getLoginData().getStartDate();

            // With no recorded last change, the minimum-age check is skipped.
            if (lastSet != null) {
                long now = today.getTime();
                long last = lastSet.getTime();
                // The minimum age is in days and is widened to long before multiplying by
                // 86400000. Example: 2 days makes 172800000 ms.
                long delta = ((long)getMinAge()) * 86400000L;
                Date earliest = new Date(last + delta);

                if (earliest.getTime() > now) {
                    return 4;
                }
            }
        }

        int histSize = getHistorySize();

        /* don't reuse passwords */
        if (optional && (histSize > 0)) {
            Vector hist = loginData.getLoginData().getHistory();

            if (hist == null) {
                hist = new Vector();
            }

            long userID = -1;

            // The hash is salted with the login name and, only when includePersonId is true, the
            // user ID; otherwise -1 is used.
            if (includePersonId) {
                userID = loginData.getPersonId();
            }

            String ecrPassword = Util.hashPassword(password, loginName, userID);

            // Matching the current password returns at once; a match in the history only sets
            // result to 3, so the scan goes on.
            if (ecrPassword.equals(oldpwd)) {
                return 3;
            }

            int size = hist.size();

            for (int i = 0; i < size; i++) {
                // Only the first histSize-1 entries are compared, since the current password
                // counts as one entry. Example: with historySize 3, entries 0 and 1 are checked.
                if (i < (histSize - 1)) {
                    String histentry = (String)hist.get(i);

                    if (ecrPassword.equals(histentry)) {
                        result = 3;
                    }
                }
                else {
                    // Entries past that limit are removed at index histSize-1 on each later pass,
                    // which trims the local history vector.
                    hist.remove(histSize - 1);
                }
            }
        }

        return result;
    }

    /**
     * Validate password compliance with login policies
     * @param u The specific user
     * @param password The password to be checked
     * @param promptToReset True if the minimum age should be checked
     * @return The result of the validation
     */
    public int validateUserPassword(User u, String password, boolean promptToReset) {
        /* get the old password */
        String oldpwd = u.getPassword();

        int result = 0;

        /* check for strong passwords if the policy is enabled */
        if (isPolicyEnabled() && !SecurityObject.isStrongPassword(password, getMinLength())) {
            return 2;
        }

        /* must be longer than or equal to the minimum length */
        if ((password == null) || (password.length() < getMinLength())) {
            return 1;
        }

        /* check for passwords that are too recent */
        if (promptToReset && (getMinAge() > 0)) {
            Date today = new Date();
            Date lastSet = u.getLoginData().getStartDate();

            if (lastSet != null) {
                long now = today.getTime();
                long last = lastSet.getTime();
                long delta = ((long)getMinAge()) * 86400000L;
                Date earliest = new Date(last + delta);

                if (earliest.getTime() > now) {
                    return 4;
                }
            }
        }

        int histSize = getHistorySize();

        /* don't reuse passwords */
        if (histSize > 0) {
            Vector hist = u.getLoginData().getHistory();

            if (hist == null) {
                hist = new Vector();
            }

            // The hash comes from the User object rather than from the login name and ID.
            String ecrPassword = Util.encryptPassword(password, u);

            if (ecrPassword.equals(oldpwd)) {
                return 3;
            }

            int size = hist.size();

            for (int i = 0; i < size; i++) {
                if (i < (histSize - 1)) {
                    String histentry = (String)hist.get(i);

                    if (ecrPassword.equals(histentry)) {
                        result = 3;
                    }
                }
                else {
                    hist.remove(histSize - 1);
                }
            }
        }

        return result;
    }

    /**
     * @param errorCode The error code to check
     * @return the password error for an invalid password
     */
    public String getPasswordError(int errorCode) {
        String errText;

        if (errorCode == 1) {
            errText = MessageFormat.format(bundle.getString("Min_length_password_error_0"),
                                           new Object[] {Integer.toString(getMinLength())});
        }
        else if (errorCode == 2) {
            // The strong-password text is given the minimum length and the symbol set.
            errText = MessageFormat.format(bundle.getString("Strong_password_check_error_0_1"),
                                           new Object[] {Integer.toString(getMinLength()), charSets[3]});
        }
        else if (errorCode == 3) {
            errText = bundle.getString("Previous_password_match_error");
        }
        else if (errorCode == 4) {
            errText = bundle.getString("Min_age_password_error_");
        }
        else {
            errText = bundle.getString("Invalid_password");
        }

        return errText;
    }

    /**
     * @param minLen The length of the password to generate
     * @return a valid password
     */
    public static String generatePassword(int minLen) {
        Random rand = new SecureRandom();
        StringBuffer newpassword = new StringBuffer();
        int index1 = 0;
        int index2 = 0;
        int k = 0;

        while (true) {
            if (k >= minLen) {
                break;
            }

            // The first four characters take one character from each set in turn, so a password of
            // at least 4 characters has an uppercase letter, a lowercase letter, a digit and a
            // symbol. Later characters come from a randomly chosen set.
            int nextChar0 = k;

            // With minLen below 4, only the first minLen sets are covered; 0 or a negative value
            // gives an empty string.
            if (k > 3) {
                nextChar0 = rand.nextInt(4);
            }

            index2 = rand.nextInt(charSets[nextChar0].length());
            newpassword.append(charSets[nextChar0].charAt(index2));
            k++;
        }

        // Shuffling keeps the fixed set order of the first four characters from being visible.
        return shuffleString(newpassword.toString());
    }

    /**
     * Randomize the string
     * @param s The initial string
     * @return the randomized string
     */
    public static String shuffleString(String s) {
        Random rand = new SecureRandom();
        StringBuffer newpassword = new StringBuffer(s);
        int k = 0;

        while (k < s.length()) {
            // Each position is swapped with a random one, which may be itself; the length never
            // changes.
            int src = rand.nextInt(newpassword.length());
            char temp = newpassword.charAt(k);
            newpassword.setCharAt(k, newpassword.charAt(src));
            newpassword.setCharAt(src, temp);
            k++;
        }

        return newpassword.toString();
    }

    /**
     * Check to see how many unsuccessful login attempts have occurred
     * @param conn The database connection
     * @param userSess The current user session
     * @param dbHdr The header
     * @param security The current security restrictions
     * @param u The specific user
     * @param lastStatus Indicates if the login happened
     * @return The current status
    */
    public static int checkLoginAttempts(Database conn, SessionData userSess, DBReqHeader dbHdr, SecurityObject security,
                                          User u, int lastStatus) {
        int status = lastStatus;
        boolean savedata = false;

        if ((security == null) || (u == null)) {
            return lastStatus;
        }

        /* get the current date and time */
        Date now = new Date();
        long currentTime = now.getTime();

        /* get user login information */
        boolean isLocked = u.getLockout();
        int invalidAttempts = u.getInvalidLogins();
        Date firstFailure = u.getLoginData().getEndDate();
        boolean forcePasswordChange = u.getLoginData().isDisabled();
        boolean passwordReset = u.getLoginData().isPasswordNeverExpires();

        /* get security policy */
        long timeWindow = ((long)security.getLoginWindow()) * 60000L;
        // The window is in minutes and becomes milliseconds as a long. The lockout time stays an
        // int: 15 minutes gives 900000 ms.
        int numAttempts = security.getMaxLoginAttempts();
        boolean permanent = security.isPermanentLockout();
        int minutes = security.getLockoutDuration();
        int lockoutTime = minutes * 60000;

        // Status 200 means the login succeeded; any other status counts as a failed attempt.
        if (lastStatus != 200) {
            invalidAttempts++;
            u.setInvalidLogins(invalidAttempts);

            if (!isLocked) {
                if ((firstFailure != null) &&
                    ((firstFailure.getTime() + timeWindow) < currentTime)) {
                    invalidAttempts = 1;
                }

                // The account locks only after more failures than allowed. Example: with 3 allowed
                // attempts, the 4th failure inside the window locks it.
                if (invalidAttempts > numAttempts) {
                    /* lock the account */
                    u.setLockoutItems(invalidAttempts);
                    isLocked = true;
                }
                else {
                    /* record the failed attempt */
                    u.badLoginAttempt(invalidAttempts);
                }

                u.getLoginData().getEndDate();
            }

            savedata = true;
        }
        else if (!forcePasswordChange) {
            if (isLocked) {
                long lockTime;

                // A locked user with no failure date is given one here, so the lockout time below
                // always has a date to start from.
                if (firstFailure == null) {
                    u.setLockout(true);
                    savedata = true;
                    firstFailure = u.getLoginData().getEndDate();
                }

                lockTime = firstFailure.getTime();

                // A temporary lock is lifted only on a successful login after the lockout time has
                // passed; a permanent lock is never lifted here.
                if (!permanent && ((lockTime + lockoutTime) < currentTime)) {
                    u.resetLockout();
                    isLocked = false;
                    savedata = true;
                }
            }
            else if (invalidAttempts > 0) {
                /* clear out previous attempts */
                u.clearLoginData();
                savedata = true;
            }
        }

        // User type 2 never receives a lockout status, even when locked. Status 702 means
        // permanent and 703 means temporary.
        if (isLocked && (u.getBaseUser().getUserType() != 2L)) {
            if (permanent) {
                status = 702;
            }
            else {
                status = 703;
            }
        }

        if (savedata) {
            // Login data is written straight to the database connection; a failure is swallowed
            // and returns false.
            saveLoginDataDb(conn, userSess, dbHdr, u);
        }

        return status;
    }

    /**
     * Check the minimum and maximum ages for passwords
     * @param userSess
     * @param dbHdr
     * @param security The current security restrictions
     * @param u The specific user
     * @return true if there is no need for other prompts
     */
    public static boolean checkPasswordAge(SessionData userSess, DBReqHeader dbHdr, SecurityObject security, User u)
    throws ExtException {
        boolean saveData = false;
        boolean result = true;

        if ((security == null) || (u == null)) {
            return true;
        }

        /* get the current date and time */
        Date now = new Date();
        long currentTime = now.getTime();

        /* get user login information */
        Date lastChange = u.getLoginData().getStartDate();
        boolean forcePasswordChange = u.getLoginData().isDisabled();
        boolean passwordReset = u.getLoginData().isPasswordNeverExpires();

        /* get security policy */
        int maxdays = security.getMaxAge();

        /* if this is a reset, do not force the change */
        if (passwordReset) {
            // A reset password is not expired by age; maxdays 0 turns off both the expiry check
            // and the reminder.
            maxdays = 0;
        }

        long maxDaysMillis = ((long)maxdays) * 86400000L;
        long reminderMillis = ((long)security.getReminderDays()) * 86400000L;

        if (forcePasswordChange) {
            // A forced change needs an interactive client; in server or batch mode this alerts,
            // throws during start-up, and otherwise returns false.
            if (Util.isServerMode() || Util.isBatchMode()) {
                alertOrThrow(bundle, "ForceChangePS_use_client_");
                return false;
            }

            if (!promptPasswordReset(u, bundle, "Force_reset_password_instructions_", false)) {
                result = false;
            }
            else {
                saveData = true;
                u.clearLoginData();
            }
        }

        /* check for expired password */
        if (result && !forcePasswordChange && (maxdays > 0) && (lastChange != null)) {
            // With no recorded last change, the maximum-age check is skipped.
            if ((lastChange.getTime() + maxDaysMillis) < currentTime) {
                if (!promptPasswordReset(u, bundle, "Force_reset_password_instructions_", false)) {
                    result = false;
                }
                else {
                    saveData = true;
                }
            }
            else if ((lastChange.getTime() + maxDaysMillis - reminderMillis) < currentTime) {
                int daysLeft = (int)((lastChange.getTime() + maxDaysMillis - currentTime) / 86400000L);
                String daysLeftString = Integer.toString(daysLeft);
                MessageFormat.format(bundle.getString("Optional_reset_password_instructions_0"),
                                     new Object[] {daysLeftString});
                // The optional prompt only asks for a save when the user accepts the change;
                // declining does not change the result.
                saveData |= showPasswordResetDialog(u, bundle, "Optional_reset_password_instructions_0",
                                                    new Object[] {daysLeftString}, false);
            }
        }

        if (saveData) {
            saveLoginData(userSess, dbHdr, u);
        }

        return result;
    }

    /**
     * Show the message, or throw it as a start-up error
     * @param b
     * @param key
     * @throws StartupDataProcessor.StartupException
     */
    public static void alertOrThrow(ResourceBundle b, String key)
    throws StartupDataProcessor.StartupException {
        if (Util.canShowDialogs()) {
            // When dialogs can be shown, the user sees the message first; during start-up it is
            // then also thrown.
            MessageDialog.showMessage(b, key, 1);
        }

        if (Util.isStartup()) {
            throw new StartupDataProcessor.StartupException(b.getString(key));
        }
    }

    /**
     * Save the login data.
     * @param userSess
     * @param dbHdr
     * @param u
     * @return True if the login data is saved correctly
     */
    public static boolean saveLoginData(SessionData userSess, DBReqHeader dbHdr, User u) {
        try {
            if (u == null) {
                return false;
            }

            LoginUserDataPO loginData = new LoginUserDataPO(u);

            /* reset the stamp value */
            loginData.setInternalLock(0);


            loginData.remoteSave(userSess, dbHdr, loginData);
        }
        catch (Throwable t) {
            ErrorProcessing.report(t);
            return false;
        }

        return true;
    }

    /**
     * Save the login data when logging in locally.
     * @param conn Database connection
     * @param userSess
     * @param dbHdr
     * @param u The specific user
     * @return True if the login data is saved correctly
     */
    public static boolean saveLoginDataDb(Database conn, SessionData userSess, DBReqHeader dbHdr, User u) {
        try {
            if (u == null) {
                return false;
            }

            LoginUserDataPO loginData = new LoginUserDataPO(u);

            /* reset the stamp value */
            loginData.setInternalLock(0);

            loginData.updateInDatabase(conn, userSess, dbHdr);
        }
        catch (Throwable t) {
            return false;
        }

        return true;
    }

    /**
     * Prompt to change password
     * @param u
     * @param b
     * @param key
     * @param isCurrentUser
     * @return True if the change is accepted
     */
    public static boolean promptPasswordReset(User u, ResourceBundle b, String key,
                                        boolean isCurrentUser) {
        return showPasswordResetDialog(u, b, key, null, isCurrentUser);
    }

    /**
     * Put up the dialog to require changing the password.
     * @param u
     * @param b
     * @param key
     * @param args
     * @param isCurrentUser
     * @return True if the change is accepted
     */
    public static boolean showPasswordResetDialog(User u, ResourceBundle b, String key,
                                            Object[] args, boolean isCurrentUser) {

        try 
        {
            /* only put up the dialog if we should! */
            if (Util.isServerMode() || Util.isBatchMode()) {
                return false;
            }

            /* no user, nothing to reset */
            if (u == null) {
                return false;
            }

            Frame selectFrm = new JFrame();

            // With no main frame, or one 200 pixels wide or less, a screen-sized frame is made for
            // the dialog instead.
            if ((Util.getMainFrame() == null) || (Util.getMainFrame().getWidth() <= 200)) {
                Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
                selectFrm.setSize(screenSize.width, screenSize.height);
            }
            else {
                selectFrm.dispose();
                selectFrm = Util.getMainFrame();
            }

            PasswordDlg dlg = new PasswordDlg(selectFrm, u, b, key, args, false, false, isCurrentUser);

            dlg.setHelpPage("dlgBuiltInAuthenticationPassword_ForceReset");
            dlg.show();

            if (selectFrm != Util.getMainFrame()) {
                selectFrm.dispose();
            }

            // Only a field-data result of 1 counts as acceptance; any other result leaves the
            // password unchanged.
            if (dlg.getFieldData() != 1) {
                return false;
            }

            String newPassword = dlg.getEncryptedPassword();

            if ((newPassword == null) || (newPassword.length() <= 0)) {
                MessageDialog.showNotice(bundle, "MD5_password_error");
                return false;
            }

            /* store the password */
            u.changePassword(newPassword);

            LoginUserDataPO loginData = new LoginUserDataPO(u);

            /* always be done with prompting */
            return true;
        }
        catch (Throwable t) {
            ErrorProcessing.report(t);
            return false;
        }
    }

    /**
     * The security predicates of the current user: the ids (Long) of the published projects the
     * user may read, which limit what is loaded for the user when security is enabled.
     */
    public Set getPredicates() {
        Set ids = new HashSet();
        List projects = Client.getHierarchyManager().loadProjects(0, null, null,
                MyWorkProject.class.getName(), false, true);
        for (Iterator it = projects.iterator(); it.hasNext();)
            ids.add(Long.valueOf(((BasicProject) it.next()).getInternalId()));
        return ids;
    }
}
