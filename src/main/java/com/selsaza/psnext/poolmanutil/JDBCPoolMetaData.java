package com.selsaza.psnext.poolmanutil;

/**
 * Settings of one JDBCPool: where its connections come from and how many it keeps. Times are
 * in seconds.
 */
public class JDBCPoolMetaData {

    private String poolName;
    private String driver;
    private String url;
    private String user;
    private String password;
    private String dataSource;

    /** SQL run on each new connection of the pool; none when null or empty. */
    private String connectString;

    /** SQL that checks a connection; when null, the driver's own check is used. */
    private String testQuery;

    private int initialConnections = 0;
    private int minConnections = 0;
    private int maxConnections = 100;

    /** When true, maxConnections may be passed; the extra connections close when given back. */
    private boolean sizeIsThreshold = false;

    /** Seconds an unused connection stays open. */
    private int connectionLife = 1200;

    /** Seconds a caller waits for a free connection when the pool is full. */
    private int connectionTimeout = 300;

    /** Seconds between two passes that close the connections unused longer than their life. */
    private int skimmerFrequency = 660;

    /** At most this many connections are closed in one pass. */
    private int shrinkBy = 5;

    private boolean verboseLogging = false;

    public JDBCPoolMetaData() {
    }

    public String getPoolName() { return poolName; }
    public void setPoolName(String poolName) { this.poolName = poolName; }

    public String getDriver() { return driver; }
    public void setDriver(String driver) { this.driver = driver; }

    public String getUrl() { return url; }
    public void setUrl(String url) { this.url = url; }

    public String getUser() { return user; }
    public void setUser(String user) { this.user = user; }

    public String getPassword() { return password; }
    public void setPassword(String password) { this.password = password; }

    public String getDataSource() { return dataSource; }
    public void setDataSource(String dataSource) { this.dataSource = dataSource; }

    public String getConnectString() { return connectString; }
    public void setConnectString(String connectString) { this.connectString = connectString; }

    public String getTestQuery() { return testQuery; }
    public void setTestQuery(String testQuery) { this.testQuery = testQuery; }

    public int getInitialConnections() { return initialConnections; }
    public void setInitialConnections(int initialConnections) { this.initialConnections = initialConnections; }

    public int getMinConnections() { return minConnections; }
    public void setMinConnections(int minConnections) { this.minConnections = minConnections; }

    public int getMaxConnections() { return maxConnections; }
    public void setMaxConnections(int maxConnections) { this.maxConnections = maxConnections; }

    public boolean isSizeIsThreshold() { return sizeIsThreshold; }
    public void setSizeIsThreshold(boolean sizeIsThreshold) { this.sizeIsThreshold = sizeIsThreshold; }

    public int getConnectionLife() { return connectionLife; }
    public void setConnectionLife(int connectionLife) { this.connectionLife = connectionLife; }

    public int getConnectionTimeout() { return connectionTimeout; }
    public void setConnectionTimeout(int connectionTimeout) { this.connectionTimeout = connectionTimeout; }

    public int getSkimmerFrequency() { return skimmerFrequency; }
    public void setSkimmerFrequency(int skimmerFrequency) { this.skimmerFrequency = skimmerFrequency; }

    public int getShrinkBy() { return shrinkBy; }
    public void setShrinkBy(int shrinkBy) { this.shrinkBy = shrinkBy; }

    public boolean isVerboseLogging() { return verboseLogging; }
    public void setVerboseLogging(boolean verboseLogging) { this.verboseLogging = verboseLogging; }
}
