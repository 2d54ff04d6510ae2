/*
 * Carries everything needed to reach one domain's database: driver, JDBC URL, user, password, a
 * pool URL, the domain path and a data source name, plus the newest creation time seen among
 * NextAvailID records. It can be filled from a DomainObject or left empty and filled by
 * readExternal, which must read fields in exactly the order writeExternal writes them.
 * loadNextAvailIDCreationTime opens its own Database, scans the NextAvailID table and raises the
 * stored time to the latest record's. equals compares every field except user and password and
 * logs the first field that differs. hashCode uses only driver, URL and pool URL.
 */
package com.selsaza.psnext.dbinterface;

import com.selsaza.psnext.domainconfig.DomainObject;
import com.selsaza.psnext.framework.NextAvailID;
import com.selsaza.psnext.framework.NextAvailIDTable;
import com.selsaza.psnext.util.ExtException;
import com.selsaza.psnext.util.Log;
import com.selsaza.psnext.util.Verify;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.ResultSet;
import java.util.Date;

/**
 * Holds parameters required to establish database connection.
 */
public class DBConnParam implements Externalizable, Cloneable {
    public static final long serialVersionUID = -675520483256645343L;

    private static Log log = Log.getLoggerFor(DBConnParam.class);

    /**
     * Shallow copy from Object.clone, so the clone shares the same String and Date references; the
     * class implements Cloneable, so the catch is not expected to run.
     */
    @Override
    public Object clone() {
        Object clone = null;
        try {
            clone = super.clone();
        } catch (CloneNotSupportedException e) {
            Verify.fail(e, "Can't clone DBConnParam.");
        }
        return clone;
    }

    /**
     * Exception signalling a problem with the database connection parameters.
     */
    public static class ConnectionParameterException extends DBInterfaceException {

        /**
         * Built with no cause and an empty context; DBError.formatMessage recognises this class by
         * name and shows a connection-parameter message for it.
         */
        public ConnectionParameterException() {
            super (null, "");
        }

    }

    public DBConnParam(DomainObject dm) {
        jdbcDriver = dm.getJDBCDriver();
        jdbcUrl = dm.getJDBCURL();
        dbUser = (String) dm.get("DBUser");
        dbPassword = (String) dm.get("DBPassword");
        String domain =  dm.getDomain();
        poolUrl = "jdbc:poolman://" + domain;
        domainPath = dm.getDomain();
        dataSource = dm.getDataSource();
    }

    /**
     * Leaves every field null except the creation time; Externalizable needs this public
     * no-argument constructor before readExternal fills the fields.
     */
    public DBConnParam() {}


    private String jdbcDriver;

    private String jdbcUrl;

    private String dbUser;

    private String dbPassword;

    private String poolUrl;

    private String domainPath;

    private String dataSource;

    /*
     * Creation time of the latest NextAvailID record read from the database.
     */
    private Date nextAvailIDCreationTime = new Date(0);

    /**
     * Starts at epoch zero, so any real record time read later is after it and replaces it.
     */
    public Date getNextAvailIDCreationTime() {
        return nextAvailIDCreationTime;
    }

    public void setNextAvailIDCreationTime(Date timestamp) {
        nextAvailIDCreationTime = timestamp;
    }

    /**
     * Opens a separate database connection and keeps the latest creation time found
     * among the NextAvailID records.
     */
    public void loadNextAvailIDCreationTime(DBConnParam paramReference, DBMetaData metadataReference) throws ExtException {
        Database db = null;
        ResultSet res = null;
        try {
            // Uses the given parameters and metadata rather than this object's fields, and the
            // connection is always closed in the finally block.
            db = new Database(paramReference, metadataReference, 60);
            // If the table is absent, nothing is read and the stored time stays as it was.
            if (TableDef.tableExists(db, NextAvailIDTable.tableName())) {
                PersistentObject.close(res);

                NextAvailIDWithTimestamp id = new NextAvailIDWithTimestamp();
                // Empty criteria selects every NextAvailID row; the same id object is reloaded for
                // each row.
                res = id.select(db, "", null);
                while(res.next()) {
                    id.loadFromResultSet(res, metadataReference, null);
                    // Keeps a running maximum, so the time is only ever raised: starting at epoch
                    // 0 with rows at T1 and a later T2, it ends at T2.
                    if (nextAvailIDCreationTime.before(id.getTimestamp2())) {
                        nextAvailIDCreationTime = id.getTimestamp2();
                    }
                }
            }
        } catch(Throwable e) {
            // Any failure, including errors from the constructor or the table check, leaves as one
            // ExtException.
            throw ExtException.wrap(e, "Failed while reading creation time of NextAvailID record from database");
        } finally {
            // Failures while closing are only logged at debug level, so they never replace an
            // exception already on its way out of the try.
            try {
                PersistentObject.close(res);
                if (db != null) db.close2();
            } catch(Throwable e) {
                if (log.isDebugEnabled())
                    log.debug("setNextAvailIDCreationTime: Error rs/db:", e);
            }
        }
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        // A format version of 0 comes first; readExternal reads it and ignores it.
        int majVer = 0;
        out.writeInt(majVer);
        out.writeObject(jdbcDriver);
        out.writeObject(jdbcUrl);
        out.writeObject(dbUser);
        out.writeObject(dbPassword);
        out.writeObject(poolUrl);
        out.writeObject(domainPath);
        // The Date is stored as milliseconds since the epoch, and readExternal rebuilds it from
        // that long.
        out.writeLong(nextAvailIDCreationTime.getTime());
        out.writeObject(dataSource);
    }


    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        // format version
        in.readInt();
        jdbcDriver = (String) in.readObject();
        jdbcUrl = (String) in.readObject();
        dbUser = (String) in.readObject();
        dbPassword = (String) in.readObject();
        poolUrl = (String) in.readObject();
        domainPath = (String) in.readObject();
        nextAvailIDCreationTime = new Date(in.readLong());
        dataSource = (String) in.readObject();
    }


    public String getJdbcDriver() {
        return jdbcDriver;
    }


    public String getJdbcUrl() {
        return jdbcUrl;
    }


    public void setDbUser(String dbUser) {
        this.dbUser = dbUser;
    }


    public String getDbUser() {
        return dbUser;
    }


    public void setDbPassword(String dbPassword) {
        this.dbPassword = dbPassword;
    }

    public String getDbPassword() {
        return dbPassword;
    }


    public String getDataSource() {
        return dataSource;
    }

    /**
     * True only for a non-null, non-empty name; an empty string counts as no data source.
     */
    public boolean hasDataSource() {
        return dataSource != null && dataSource.length() > 0;
    }

    public String getPoolUrl() {
        return poolUrl;
    }


    public String getDomainPath() {
        return domainPath;
    }

    /** @return the path that names the domain on the server (see {@link #getDomainPath()}); PSServlet.getConfigData takes it. */
    public String getDomainName() {
        return domainPath;
    }

    /**
     * Returns the domain path, the same value as getDomainPath and getDomainName.
     */
    public String getConnectionString() {
        return domainPath;
    }

    /** @return the database user (see {@link #getDbUser()}). */
    public String getUserName() {
        return dbUser;
    }

    /** @return the database password (see {@link #getDbPassword()}). */
    public String getPassword() {
        return dbPassword;
    }

    @Override
    public boolean equals(Object objectToCompare) {
        boolean equal = false;
        // Anything that is not a DBConnParam, null included, is unequal; the && chain stops at the
        // first mismatch, so at most one warning is logged.
        if (objectToCompare instanceof DBConnParam) {
            DBConnParam connParamToCompare = (DBConnParam) objectToCompare;
            equal = DBConnParam.valuesMatch("jdbcDriver", this.jdbcDriver, connParamToCompare.jdbcDriver) &&
                    DBConnParam.valuesMatch("jdbcUrl", this.jdbcUrl, connParamToCompare.jdbcUrl) &&
                    DBConnParam.valuesMatch("poolUrl", this.poolUrl, connParamToCompare.poolUrl) &&
                    DBConnParam.valuesMatch("domainPath", this.domainPath, connParamToCompare.domainPath) &&
                    DBConnParam.valuesMatch("dsName", this.dataSource, connParamToCompare.dataSource) &&
                    DBConnParam.valuesMatch("nextAvailIDCreationTime", this.nextAvailIDCreationTime, connParamToCompare.nextAvailIDCreationTime);
        }
        return equal;
    }

    /**
     * Two nulls match, and one null against a value does not; on a mismatch both values are
     * written to the warning log.
     */
    static private boolean valuesMatch(String name, Object obj1, Object obj2) {
        boolean match = false;
        if (obj1 != null && obj2 != null)
            match = obj1.equals(obj2);
        else if (obj1 == null && obj2 == null)
            match = true;

        if (!match) {
            log.warn(name +" mismatch: " + obj1 + ", conn= " + obj2);
        }
        return match;
    }

    @Override
    public int hashCode() {
        // Uses only fields that equals also compares, so equal objects always hash alike; null
        // fields count as 0.
        return (this.jdbcDriver == null ? 0 : this.jdbcDriver.hashCode()) ^
               (this.jdbcUrl == null ? 0 : this.jdbcUrl.hashCode()) ^
               (this.poolUrl == null ? 0 : this.poolUrl.hashCode());
    }

    public static class NextAvailIDWithTimestamp extends NextAvailID {
        public static final long serialVersionUID = -3516243232309999541L;
        public Date timestamp;

        @Override
        public void processColumns(ProcessColControl control) throws DBInterfaceException
        {
            // Handles the base NextAvailID columns first, then adds the creation time column into
            // timestamp.
            super.processColumns(control);
            timestamp = processColumn(control, NextAvailIDTable.creationTimeColumn, timestamp, false);
        }

        public void setTimestamp(Date timestamp) {
            this.timestamp = timestamp;
        }

        public Date getTimestamp2() {
            return timestamp;
        }
    }

    public static class NextAvailIDJustTimestamp extends NextAvailIDWithTimestamp {
        // This just processes the time stamp of the NextAvailID record.
        public static final long serialVersionUID = -3516243232309999542L;

        @Override
        public void processColumns(ProcessColControl control) throws DBInterfaceException
        {
            // Does not call the superclass, so only the creation time column is handled and the
            // other NextAvailID columns are skipped.
            timestamp = processColumn(control, NextAvailIDTable.creationTimeColumn, timestamp, false);
        }

}

}
