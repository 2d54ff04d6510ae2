/*
 * A Runnable that writes a title line, a subtitle line and then the message body to the given
 * socket as UTF-8, and then closes the socket. An IOException is reported on standard output and
 * not rethrown.
 */
package com.selsaza.psnext.sysadmin;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.Socket;

/**
 * Writes a title, a subtitle and a message body to a socket and closes it.
 */

public class MessageRunner implements Runnable
{
    public BufferedReader reader = null;
    public Socket sock = null;
    public String body;
    public String title;
    public String subtitle;

    /**
     * The arguments come in the order title, message, subtitle; the message is stored as body.
     */
    public MessageRunner(Socket s, String title, String message, String subtitle)
    {
        sock = s;
        body = message;
        this.title = title;
        this.subtitle = subtitle;
    }

    @Override
    public void run()
    {
        BufferedWriter out;

        try
        {
            out = new BufferedWriter(new OutputStreamWriter(sock.getOutputStream(),
                                                            "UTF8"));

            out.write(title + "\n");
            out.write(subtitle + "\n");

            out.write(body);
            out.flush();
            out.close();
            sock.close();
        }
        catch (IOException ioe)
        {
            System.out.println("IOException in MessageThread.run.");
        }
        finally
        {
            try
            {
                // Closes the socket on every path, including when writing failed; an exception
                // from close is ignored.
                sock.close();
            }
            catch (IOException e)
            {
            }
        }
    }
}
