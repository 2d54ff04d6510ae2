/*
 * Builds a user alert report and, if it has any text, sends it over a new socket to the host and
 * port held in its fields. The caller must set the public fields before starting the thread,
 * because run reads them and takes no arguments. UserProcessor.sendUserAlerts produces the report.
 * The message sent is a fixed tag line, then the return address line, then the report, written as
 * UTF-8. Connection and write failures are printed to standard output and never rethrown, so the
 * thread simply ends.
 */
package com.selsaza.psnext.sysadmin;

import com.selsaza.psnext.dbinterface.Database;
import com.selsaza.psnext.util.LinkedNodeList;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.ConnectException;
import java.net.Socket;
import java.net.UnknownHostException;

/**
 * Builds the user alert report and sends it back to the given host and port.
 */

public class AlertThread extends Thread
{
    public Database database;
    public String userName;
    public LinkedNodeList users;
    public String returnAddress;
    public String host;
    public int    port;

    @Override
    public void run()
    {
        String alertReport;
        Socket s;
        BufferedWriter out;

        // The host and port go to the report builder as well as being used for the socket below.
        alertReport = UserProcessor.sendUserAlerts(database, userName, users, host, port);

        // Only send something if the report is not empty.
        if (alertReport.length() > 0)
        {
            try
            {
                s = new Socket(host, port);
                if (s != null)
                {
                    try
                    {
                        out = new BufferedWriter(new OutputStreamWriter(s.getOutputStream(),
                                                                        "UTF8"));

                        // The two header lines come before the report, so the report text starts
                        // on the third line of the stream.
                        out.write("USER_ALERT_ERRORS\n");
                        out.write(returnAddress + "\n");

                        out.write(alertReport);
                        out.flush();
                        // Closing the writer also closes the socket's output stream.
                        out.close();
                    }
                    finally
                    {
                        // Runs even when a write throws, so the socket is closed on every path
                        // once it is open.
                        s.close();
                    }
                }
            }
            catch (UnknownHostException uhe)
            {
                // UnknownHostException and ConnectException are subclasses of IOException, so they
                // must be caught before it.
                System.out.println("Failed to send return alert to: " + returnAddress + "reason: " +
                                   uhe.getMessage());
            }
            catch (ConnectException ce)
            {
                System.out.println("Failed to send return alert to: " + returnAddress + "reason: " +
                                   ce.getMessage());
            }
            catch (IOException ioe)
            {
                System.out.println("Failed to send return alert to: " + returnAddress + "reason: " +
                                   ioe.getMessage());
            }
            catch (Throwable t)
            {
                // The last handler also catches runtime errors, so nothing escapes run.
                System.out.println("Failed to send return alert to: " + returnAddress + "reason: " +
                                   t.getMessage());
            }
        }
    }
}
