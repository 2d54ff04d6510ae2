/*
 * A session for web service callers that adds a session key, an expiry time checked by
 * SessionMaintainer's timer, the caller's rights filter, a per-session cache of timesheets keyed
 * by Util.timesheetHashKey, and an add-task tree. The client is reached through the ClientKeeper
 * accessors and must be set before the session key can be read.
 */
package com.selsaza.psnext.webservices.session;

import com.selsaza.psnext.api.PSException;
import com.selsaza.psnext.api.Session;
import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.mywork.AddTaskTree;
import com.selsaza.psnext.webservices.ClientKeeper;
import com.selsaza.psnext.webservices.Util;
import com.selsaza.psnext.webservices.timesheet.WebServiceTimesheet;
import com.selsaza.webservices.common.RightsFilterType;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Extends the Session class to include added functionality specific to
 * use in a Web Services environment.
 *
 */
public class WebServiceSession extends Session implements ClientKeeper {

    private Client client;
    private String sKey;
    private long killTime;    // for the timer, only used when paused
    private RightsFilterType rightsFilter;
    private Map<String, WebServiceTimesheet> apiTimesheets = new HashMap<String, WebServiceTimesheet>();  // timesheet hash key -> timesheet
    public AddTaskTree addTaskTree;

    public WebServiceSession(String baseUrl, String clientLanguageCode, RightsFilterType rightsFilter) throws PSException {
        super(baseUrl, clientLanguageCode);
        // Starts with a kill time of now plus INIT_SLEEP_TIME (15 minutes); SessionMaintainer
        // resets it each time the session is returned.
        this.killTime = System.currentTimeMillis() + (SessionMaintainer.INIT_SLEEP_TIME);
        this.rightsFilter = rightsFilter;
    }

    public void login(String loginID, char[] password) throws PSException {
        super.login(loginID, password, null, false, false, this);
        // Reads the key from the client, so client must be set during super.login, which receives
        // this session; getSKey returns null until login finishes.
        sKey = client.getPersistentSession().getSessionData().getSkey();
    }

    public Client getClient() {
        return client;
    }

    public void setClient(Client client) {
        this.client = client;
    }

    public String getSKey() {
        return sKey;
    }

    public void addApiTimesheet(Date startDate, Date endDate, Double resourceIID, WebServiceTimesheet apiResource) throws PSException {
        // resourceIID must be non-null; a second timesheet with the same dates and resource
        // replaces the first.
        String timeSheetHashKey = Util.timesheetHashKey(startDate, endDate, resourceIID.doubleValue());

        apiTimesheets.put(timeSheetHashKey, apiResource);
    }

    /**
     * Expects a key built by Util.timesheetHashKey; an unknown key gives null.
     */
    public WebServiceTimesheet getApiTimesheet(String hashKey) {
        return apiTimesheets.get(hashKey);
    }

    public long getKillTime() {
        return killTime;
    }

    public void setKillTime(long killTime) {
        this.killTime = killTime;
    }

    public RightsFilterType getRightsFilter() {
        return rightsFilter;
    }

    public void setAddTaskTree(AddTaskTree tree) {
        this.addTaskTree = tree;
    }

    public AddTaskTree getAddTaskTree() {
        return addTaskTree;
    }
}
