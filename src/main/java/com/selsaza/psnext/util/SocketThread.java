/*
 * Runs a local server socket that receives short text calls and turns them into client actions.
 * The constructor binds the first port it can, counting up from the one given. run then accepts
 * connections until accept fails and hands each one to a ConnThread, which starts itself. The
 * first line of a connection names the call. STARTUP_COMM is echoed back. PSNEXT_LAUNCHER_MESSAGE
 * is acknowledged and activates the client when its key line matches. SERVER_MESSAGE and the
 * USER_ALERT calls pass the rest of the stream through Enigma.decryptString and show the result in
 * a dialog. Dialogs and activation are posted to the Swing event thread with invokeLater.
 */
package com.selsaza.psnext.util;

import com.selsaza.psnext.client.Client;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ResourceBundle;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

public class SocketThread
    extends Thread {

  private static Log log = Log.getLoggerFor(SocketThread.class);

  /**
   * ConnThread takes its dialog titles and message prefixes from this bundle.
   */
  public static ResourceBundle messages =
      ExtResourceBundle.forBaseName("util.SocketThread");

  /**
   * Port actually bound, read back from the socket. It differs from the requested port when
   * earlier ports were taken or when 0 was requested.
   */
  private int port;
  private ServerSocket serverSocket;
  public ServerSocket getServerSocket() {
    return this.serverSocket;
  }

  public SocketThread(int sPort) {
    int trialPort = sPort;
    boolean gotPort = false;
    // Tries sPort, then sPort+1, and so on, and the loop ends only when a bind succeeds.
    while (!gotPort) {
      try {
        serverSocket = new ServerSocket(trialPort);
        gotPort = true;
        port = serverSocket.getLocalPort();
      } catch (IOException e) {
        log.warn(
            "SocketTread failed to create socket on port: " + trialPort
                + "");
      }
      if (!gotPort) {
        trialPort++;
      }
    }
  }

  public int getPort() {
    return port;
  }

  @Override
  public void run() {
    // Accepting goes on until accept throws, for example once the server socket is closed, and
    // that ends this thread.
    while (true) {
      try {
        new SocketThread.ConnThread(serverSocket.accept());
      } catch (IOException e) {
        log.warn(
            "SocketThread failed to create ConnThread for socket. (This is normal if you are restarting a PSNext applet in an existing browser session.)");
        break;
      }
    }
  }

  public class ConnThread
      extends Thread {
    public Socket socket;

    /**
     * The thread starts from its constructor, so creating a ConnThread is enough to serve the
     * socket.
     */
    public ConnThread(Socket S) {
      socket = S;
      start();
    }

    @Override
    public void run() {
      BufferedReader is = null;
      BufferedWriter os = null;

      try {
        is =
            new BufferedReader(
                new java.io.InputStreamReader(
                    socket.getInputStream()));

        StringBuffer sb = new StringBuffer();
        char[] readBuff = new char[1024];
        int amtRead = 0;
        String alertText = "";

        // The first line is the call ID. A connection that closes before sending it is dropped,
        // and the finally block still closes the socket.
        final String idcallraw = is.readLine();
        if (idcallraw == null) {
          return;
        }
        getLog()
            .info(
                "ConnThread has new call, ID= "
                    + idcallraw);

        boolean doingStartupComm = idcallraw.equals("STARTUP_COMM");
        // Echoes the ID back, and closing the writer also closes the socket's output stream, so
        // the reply ends there.
        if (doingStartupComm) {
          os =
              new BufferedWriter(
                  new OutputStreamWriter(socket.getOutputStream(), "UTF8"));
          os.write(idcallraw + "\n");
          os.flush();
          os.close();
        }

        boolean doingLauncherMessage =
            idcallraw.equals("PSNEXT_LAUNCHER_MESSAGE");
        // Two more lines follow: a key and a message. An acknowledgement is written only when the
        // key matches the encoded session launcher key, and a non-empty message then also
        // activates the client. Otherwise nothing is sent back.
        if (doingLauncherMessage) {
          final String key = is.readLine();
          final String msg = is.readLine();
          if (Util.keysMatch(key, Util.encodeKey(Util.getSession().getLauncherKey()))) {
            os =
                new BufferedWriter(
                    new OutputStreamWriter(
                        socket.getOutputStream(), "UTF8"));
            os.write("PSNEXT_LAUNCHER_MESSAGE\n");
            os.flush();
            os.close();

            if (msg != null && msg.length() > 0) {
              SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                  Client.activate(msg, false);
                }
              });
            }
          }
        }

        boolean doingModal = idcallraw.equals("SERVER_MESSAGE");

        if (doingModal) {
          // The body is everything up to the end of the stream, so this loop ends only after the
          // sender shuts its output.
          while ((amtRead = is.read(readBuff)) > 0) {
            sb.append(readBuff, 0, amtRead);
          }

          alertText =
              Enigma.decryptString(sb.toString());

          if (alertText != null && alertText.length() > 0) {
            final String useThis = new String(alertText);
            SwingUtilities.invokeLater(new Runnable() {
              @Override
              public void run() {
                // Messages longer than 300 characters go to the scrollable dialog and shorter ones
                // to the plain message dialog.
                if (useThis.length() > 300) {
                  ScrollableMsgDlg.showMessage(
                      Client.getMainFrame(), useThis,
                      messages.getString("Alert_Title"),
                      JOptionPane.INFORMATION_MESSAGE,
                      false);
                } else {
                  MessageDialog.showMessage(useThis);
                }
              }
            });
          }
        }

        else {

          boolean doingAlertErrors =
              idcallraw.equals("USER_ALERT_ERRORS");
          boolean doingRegularAlert =
              idcallraw.equals("USER_ALERT");

          // The three alert calls share one layout: a user name line, then a body read to the end
          // of the stream.
          if ((doingAlertErrors || doingRegularAlert)
              || idcallraw.equals("USER_ALERT_SECONDARY")) {
            final String user = is.readLine();

            while ((amtRead = is.read(readBuff)) > 0) {
              sb.append(readBuff, 0, amtRead);
            }

            alertText =
                Enigma.decryptString(sb.toString());
            boolean error = false;


            // A missing user line, or a name other than the current login, marks an error. The
            // text is then prefixed and logged, and no dialog is shown.
            if (user == null || user.compareTo(Client.getCurrentUser().getLoginName()) != 0) {
              alertText =
                  messages.getString("Incorrect_Alert_User")
                      + user + "\n\n" + alertText;
              getLog().warn(
                  "ConnThread alert error.\n"
                      + alertText);
              error = true;
            }

            // Empty or null decrypted text shows nothing. Otherwise error alerts get an error
            // dialog with a header, regular alerts an information dialog, and secondary alerts the
            // plain message dialog.
            if (!error && (alertText != null && alertText.length() > 0)) {
              if (doingAlertErrors) {
                alertText =
                    messages.getString("Alert_Error_Header")
                        + alertText;
                final String displayThis = new String(alertText);
                SwingUtilities.invokeLater(new Runnable() {
                  @Override
                  public void run() {
                    ScrollableMsgDlg.showMessage(
                        Client.getMainFrame(), displayThis,
                        messages.getString("Alert_Error_Title"),
                        JOptionPane.ERROR_MESSAGE,
                        false);
                  }
                });
              }

              else if (doingRegularAlert) {
                final String displayThis = new String(alertText);
                SwingUtilities.invokeLater(new Runnable() {
                  @Override
                  public void run() {
                    ScrollableMsgDlg.showMessage(
                        Client.getMainFrame(), displayThis,
                        messages.getString("Alert_Title"),
                        JOptionPane.INFORMATION_MESSAGE,
                        false);
                  }
                });
              }

              else if (idcallraw.equals("USER_ALERT_SECONDARY")) {
                final String displayThis = new String(alertText);
                SwingUtilities.invokeLater(new Runnable() {
                  @Override
                  public void run() {
                    MessageDialog.showMessage(displayThis);
                  }
                });
              }
            }
          }
        }
      } catch (IOException e) {
        getLog().warn("IOException on ConnThread.");
      } finally {
        // Runs on every path, including the early return when the ID line is missing.
        try {
          if (is != null) {
            is.close();
          }
          if (os != null) {
            os.close();
          }
          if (this.socket != null) {
            this.socket.close();
          }
        } catch (IOException e) {
          getLog().warn("IOException on closing ConnThread.");
        }
      }
    }
  }

  public static Log getLog() {
    return log;
  }
}
