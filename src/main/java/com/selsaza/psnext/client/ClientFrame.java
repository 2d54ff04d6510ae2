package com.selsaza.psnext.client;

import com.selsaza.psnext.framework.StaticContainer;
import com.selsaza.psnext.util.Enigma;
import com.selsaza.psnext.util.ErrorProcessing;
import com.selsaza.psnext.util.ExtException;
import com.selsaza.psnext.util.Log;
import com.selsaza.psnext.util.Util;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.net.URL;
import java.util.Properties;

import javax.swing.BorderFactory;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * The frame of the client when it runs as an application: it holds the Client's main panel and a
 * status bar, and closes through Client.exit().
 */
public class ClientFrame extends JFrame {
    public static final long serialVersionUID = 1L;

    private JLabel statusLabel = new JLabel();
    private JLabel gridRowColLabel = new JLabel();
    private JLabel gridLabel = new JLabel();

    public ClientFrame() {
        setName("ClientFrame");
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                Client.exit();
            }
        });
        Util.initFrame(this);
        StaticContainer.getInstance().clientFrame = this;
    }

    /**
     * @return the frame of the running client application, or null (applet or no client)
     */
    public static ClientFrame getInstance() {
        return StaticContainer.getInstance() == null ? null : StaticContainer.getInstance().clientFrame;
    }

    public void setStatusText(String text) {
        statusLabel.setText(text);
    }

    public void setRowColText(String text) {
        gridRowColLabel.setText(text);
    }

    public void setGridText(String text) {
        gridLabel.setText(text);
    }

    /**
     * Puts the client's main panel and the status bar in the frame.
     */
    public void setContents(Client client) {
        getContentPane().setLayout(new BorderLayout());
        getContentPane().add(client.getMainPanel(), BorderLayout.CENTER);
        JPanel statusPanel = new JPanel(new GridLayout(1, 3));
        statusLabel.setName("barStatus");
        gridRowColLabel.setName("barGridRowCol");
        gridLabel.setName("barGrid");
        statusLabel.setBorder(BorderFactory.createLoweredBevelBorder());
        gridRowColLabel.setBorder(BorderFactory.createLoweredBevelBorder());
        gridLabel.setBorder(BorderFactory.createLoweredBevelBorder());
        statusPanel.add(statusLabel);
        statusPanel.add(gridRowColLabel);
        statusPanel.add(gridLabel);
        getContentPane().add(statusPanel, BorderLayout.SOUTH);
    }

    /**
     * Brings the frame up to date after its contents changed (e.g. a project was closed): the
     * title is recomputed and the contents laid out and painted again.
     */
    public void refresh() {
        Client client = Client.getClient();
        if (client != null) {
            client.refreshTitle();
        }
        getContentPane().validate();
        repaint();
    }

    /**
     * Shows the frame and brings it to the front.
     */
    public void showAll() {
        if (!isVisible()) {
            // The client places the frame from the user's saved window state; else it is centred.
            if (getWidth() == 0 || getHeight() == 0) {
                Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
                setSize(Math.min(screen.width, 1280), Math.min(screen.height, 960));
                setLocationRelativeTo(null);
            }
            setVisible(true);
        }
        if ((getExtendedState() & Frame.ICONIFIED) != 0) {
            setExtendedState(getExtendedState() & ~Frame.ICONIFIED);
        }
        toFront();
        // the client selected its tab before its tabs were in this frame: laid out now, the strip
        // shows the tabs before the selected one again (no tabs yet while the log-in shows it)
        Client client = Client.getClient();
        if (client != null && client.getInstanceManager() != null) {
            validate();
            client.getInstanceManager().showSelectedTab();
        }
    }

    /**
     * Starts the client as an application, as ClientApplet does in a browser.
     * Arguments: [servletURL [userId [password]]]; the URL may also come from the system property
     * psnext.url, a training domain from the system property trainingDomainID. Whether the session
     * is online or offline comes from the Mode of the client's ini properties.
     */
    public static void main(String[] args) throws Exception {
        // the servlet's handlers set their input filter after the request's header was read
        // (ProjectHash's resource profiles), which Java 17 allows only with this switch
        System.setProperty("jdk.serialSetFilterAfterRead", "true");
        StringBuffer logName = new StringBuffer();
        Properties clientProperties = ClientSession.loadClientProperties(logName);
        Log log = Log.getLoggerFor(ClientFrame.class);
        log.configureClient(clientProperties, logName.toString());
        StaticContainer.createExclusiveContainer();
        log.applyConfigName();

        String url = args.length > 0 ? args[0] : System.getProperty("psnext.url");
        if (url == null || url.length() == 0) {
            System.err.println("Usage: ClientFrame servletURL [userId [password]]  (or -Dpsnext.url=servletURL)");
            System.exit(2);
        }
        String userName = args.length > 1 ? args[1] : null;
        char[] password = Enigma.encryptString(args.length > 2 ? args[2] : "").toCharArray();
        String trainMode = System.getProperty("trainingDomainID", "");

        Util.setGuiMode(true);
        Util.initLookAndFeel(clientProperties != null && clientProperties.getProperty("UseSystemLookAndFeel") != null);
        final ClientFrame frame = new ClientFrame();
        try {
            Util.setInitializing(true);
            Client client = new Client(null, new URL(url), trainMode, false, userName, password, 0, null, false);
            if (!client.loginSucceeded) {
                Util.exit(1);
                return;
            }
            frame.setContents(client);
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    frame.showAll();
                }
            });
        } catch (Throwable t) {
            ErrorProcessing.process(ExtException.wrap(t, "Starting the client (ClientFrame.main)"));
        } finally {
            Util.setInitializing(false);
        }
    }
}
