package com.selsaza.psnext.mail;

import com.selsaza.psnext.images.ImageUtil;
import com.selsaza.psnext.util.CursorMgr;
import com.selsaza.psnext.util.ErrorProcessing;
import com.selsaza.psnext.util.ExtAction;
import com.selsaza.psnext.util.ExtActionList;
import com.selsaza.psnext.util.ExtGridBagLayout;
import com.selsaza.psnext.util.ExtJButton;
import com.selsaza.psnext.util.ExtJLabel;
import com.selsaza.psnext.util.ExtJMenu;
import com.selsaza.psnext.util.ExtJToolBar;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.MessageDialog;
import com.selsaza.psnext.util.Util;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.WindowEvent;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenuBar;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.Border;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import org.apache.log4j.BasicConfigurator;

/**
 * Application frame for batch mail client.
 * 
 */
public class BatchEmailFrame extends JFrame
{
    public static final long serialVersionUID = -9182402304977880963L;

    public Frame ownerFrame = null;
    public static ResourceBundle messages = ExtResourceBundle.forBaseName("mail.BatchEmailFrame");
    public String servletUrl = "";
    public boolean autoStart = false;
    public JPanel contentPanel;

    public JPanel formPanel = new JPanel();// panel with the form
    public JLabel statusLabel = new JLabel(); // status
    public BorderLayout borderLayout = new BorderLayout();
    public Border emptyBorder;
    public FlowLayout flowLayout = new FlowLayout();
    public JPanel buttonPanel = new JPanel(); // panel with buttons
    public Border buttonPanelBorder;
    public Border loweredBevelBorder = BorderFactory.createLoweredBevelBorder();
    public ExtGridBagLayout gridBagLayout = new ExtGridBagLayout();
    private ExtAction batchEmailAction; // toolbar and menu action
    private ExtAction exitAction;
    private ExtAction aboutAction;
    private JMenuBar menuBar;
    private ExtJMenu fileMenu;
    private ExtJMenu helpMenu;
    public DocumentListener urlListener; // listens to URL field, used to disable
    // initiate button
    private ExtJToolBar toolBar;
    public ExtJButton initiateButton = new ExtJButton();
    private Border formBorder;
    private BorderLayout contentLayout = new BorderLayout();
    // text field with URL of servlet to be contacted
    private JTextField urlField = new JTextField();
    private ExtJLabel urlLabel = new ExtJLabel();

    /**
     * Set the text in the status bar.
     * 
     * @param text
     *            status text.
     */
    public void setStatus(String text) {
        statusLabel.setText(text);
    }

    /**
     * Constructs the frame.
     * 
     * @param url
     *            servlet url to be contacted
     * @param autoStart
     *            if true, email is initiated immediately and application is
     *            exited, false means that application stays open
     */
    public BatchEmailFrame(String url, boolean autoStart)
    {
        this.autoStart = autoStart;
        servletUrl = url;
        ownerFrame = this;
        if (autoStart) { // if auto start, initiate email and exit
            if (servletUrl == null || servletUrl.length() < 1) {
                MessageDialog.showMessage(BatchEmailFrame.messages.getString("PSNextBatchEmail_must_have"), 0);
                this.exit();
            }
            initiateEmail(servletUrl);
            this.exit();
        }
        Util.setMainFrame(this);
        Util.setStandalone(true);
        enableEvents(AWTEvent.WINDOW_EVENT_MASK); // enable listening to window
        // events
        try {
            layoutComponents(); // build the GUI
            pack(); // sizes the frame to its contents
        } catch (Throwable e) {
            ErrorProcessing.reportWithContext(e, "Exception caught in DomainConfigFrame");
        }
    }

    /**
     * Builds the GUI frame.
     * 
     * @exception Exception
     */
    private void layoutComponents() throws Exception {
        ImageIcon icon = ImageUtil.loadIcon("r3logo16.gif");
        formBorder = BorderFactory.createEmptyBorder(0, 12, 12, 12);
        setIconImage(icon.getImage());
        createActions(); // create the actions in toolbar/menu
        createToolBar(); // create the toolbar
        createMenuBar(); // create the menu
        contentPanel = (JPanel) getContentPane();
        emptyBorder = BorderFactory.createEmptyBorder();
        // set the title of the application frame
        setTitle(messages.getString("PSNext_Batch_Email_Utility"));
        statusLabel.setBorder(loweredBevelBorder);
        statusLabel.setText(" "); // blank/empty status text
        // add the menubar to the form
        setJMenuBar(menuBar);
        urlListener = new DocumentListener() {
            /** This listener listens on the URL text field. 
             * If the URL is not empty, then the initiate button is enabled. 
             * 
             * @param e the DocumentEvent containing the Document that 
             * was changed.
             * @see DocumentListener
             * @see DocumentEvent
             */
            @Override
            public void changedUpdate(DocumentEvent e) {
                onUrlChanged(e);
            }

            @Override
            public void insertUpdate(DocumentEvent e) {
                onUrlChanged(e);
            }

            @Override
            public void removeUpdate(DocumentEvent e) {
                onUrlChanged(e);
            }
        };

        // setup the layout
        formPanel.setLayout(gridBagLayout);
        formPanel.setBorder(formBorder);
        contentPanel.setBorder(emptyBorder);
        contentLayout.setHgap(12);
        contentPanel.setLayout(contentLayout);
        urlField.setText(""); // initially the url field is blank
        // but if a servlet url is given, we show it as the default
        if (servletUrl != null && servletUrl.length() > 0)
            urlField.setText(servletUrl);
        // we attach a listener to the URL field
        urlField.getDocument().addDocumentListener(urlListener);
        Dimension size = urlField.getPreferredSize(); // get usual height of
        // urlField
        // set the customized width of the urlField
        urlField.setPreferredSize(new Dimension(200, size.height));
        urlLabel.setBundleText(messages, "ServletURLLabel");

        // put the controls on the form
        formPanel.add(urlLabel, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.NORTHWEST,
                GridBagConstraints.HORIZONTAL, new Insets(12, 0, 0, 0), 0, 0));
        formPanel.add(urlField, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST,
                GridBagConstraints.HORIZONTAL, new Insets(0, 0, 12, 0), 0, 0));
        // we use the flowlayout on the button panel to facilitate the
        // right-justified button
        flowLayout.setAlignment(FlowLayout.RIGHT);
        flowLayout.setHgap(0);
        flowLayout.setVgap(0);
        buttonPanel.setLayout(flowLayout);
        buttonPanelBorder = BorderFactory.createEmptyBorder(2, 0, 0, 0);
        buttonPanel.setBorder(buttonPanelBorder);
        buttonPanel.add(initiateButton, null);
        initiateButton.setBundleText(messages, "Initiate_Email");
        initiateButton.addActionListener(batchEmailAction);
        // sets default area of status text
        setStatus(messages.getString("Servlet_URL_") + servletUrl);

        // lay out the rest of the form
        formPanel.add(buttonPanel, new GridBagConstraints(0, 2, 1, 1, 0.0, 1.0, GridBagConstraints.SOUTHEAST,
                GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        // add the panels to the form
        contentPanel.add(toolBar, BorderLayout.NORTH);
        contentPanel.add(formPanel, BorderLayout.CENTER);
        contentPanel.add(statusLabel, BorderLayout.SOUTH);
        // basic configurator initializes the log4j package
        BasicConfigurator.configure();
    }

    /**
     * Called when the contents of the URL text field is changed. Enables the
     * initiate button if the URL text field is not empty.
     * 
     * @param e
     *            the <code>DocumentEvent</code> received
     * @see DocumentEvent
     */
    public void onUrlChanged(DocumentEvent e) {
        boolean enable = urlField.getText().length() > 0;
        initiateButton.setEnabled(enable);
        batchEmailAction.setEnabled(enable);
        setStatus(messages.getString("Servlet_URL_") + urlField.getText());
    }

    /**
     * It is expected that the user has
     * supplied us with a servlet url to contact. If so, "initiate email" button
     * triggers this call.
     * 
     * @param servletUrl
     */
    public void initiateEmail(String servletUrl) {
        if (!autoStart)
            setStatus(messages.getString("Servlet_URL_") + servletUrl); // status
        int severity = 1;
        try {
            CursorMgr.pushWaitCursor(this);
            // call processor that handles servlet job
            String msg = MailClientProcessor.initiateBatchEmail(servletUrl);
            CursorMgr.popCursor(this);

            if (msg.length() > 0){ // there is an error
                severity = 0;
            }else{
                //message shown upon successful batch email initiation
                msg = messages.getString("Successful_Batch_Email_Initiation") + "\n" + msg;
            }
            MessageDialog.showMessage(msg,severity);
        } catch (Throwable t) {
            CursorMgr.popCursor(this);
            //show the exception in a dialog and write it to the log
            ErrorProcessing.reportWithContext(t, "Exception caught in BatchEmailFrame:initiateServerEmail");
        }
    }

    /**
     * Create actions for the menu and toolbar.
     */
    private void createActions() {
        ExtActionList actions = new ExtActionList();
        batchEmailAction = actions.addAction(new BatchEmailAction());
        exitAction = actions.addAction(new ExitAction());
        aboutAction = actions.addAction(new AboutAction());
    }

    /**
     * Create toolbar.
     */
    private void createToolBar() {
        toolBar = new ExtJToolBar();
        // self-explanatory, call an action
        toolBar.addAction(batchEmailAction);
        toolBar.addSeparator();
        toolBar.addAction(exitAction);
        toolBar.addSeparator();
        toolBar.addAction(aboutAction);
    }

    /**
     * Create menu.
     */
    private void createMenuBar() {
        menuBar = new JMenuBar();

        fileMenu = new ExtJMenu();
        fileMenu.initFromBundle(messages, "File");
        fileMenu.addActionItem(batchEmailAction);
        fileMenu.addSeparator();
        fileMenu.addActionItem(exitAction);

        helpMenu = new ExtJMenu();
        helpMenu.initFromBundle(messages, "Help");
        helpMenu.addActionItem(aboutAction);
        // setup menu
        menuBar.add(fileMenu);
        menuBar.add(helpMenu);
    }

    /** Method for handling window events.
     * We close the app if the "close" button is pressed.
     * @param e the <code>WindowEvent</code> to be processed
     * @see WindowEvent
     */
    @Override
    public void processWindowEvent(WindowEvent e) {
        super.processWindowEvent(e);
        if (e.getID() == WindowEvent.WINDOW_CLOSING)
            exit();
    }

    /**
     * Exit the application.
     */
    public void exit() {
        BatchEmailApp.exitApp();
    }

    /**
     * Show the "about" dialog.
     */
    public void showAbout() {
        BatchEmailFrame_AboutBox dlg = new BatchEmailFrame_AboutBox(ownerFrame, messages.getString("About_PSNext_Batch_Email_Utility"),
                servletUrl, true);
        dlg.showRelativeTo(ownerFrame);
    }

    /** Called when the "initiate email" button along URL text field
     * is pressed. A check is made so the URL is not empty, and it initiates
     * email.
     */
    class BatchEmailAction extends ExtAction
    {
        public BatchEmailAction() {
            super(messages, "Initiate_Batch_Email", "Initiate_Batch_Email_desc", ImageUtil.loadIcon("email.png"),
                    null);
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            servletUrl = BatchEmailFrame.getUrlField(BatchEmailFrame.this).getText();
            if (servletUrl.length() > 0)
                initiateEmail(servletUrl);
            else {
                MessageDialog.showMessage(messages.getString("Missing_ServletURL"), 0);
                BatchEmailFrame.getUrlField(BatchEmailFrame.this).requestFocus();
            }

        }

    };

    public static JTextField getUrlField(BatchEmailFrame f) {
        return f.urlField;
    }

    /**
     * Typical exit action.
     */
    class ExitAction extends ExtAction
    {
        public ExitAction() {
            super(messages, "E_xit_altX", "Exit_BatchEmailApp", ImageUtil.loadIcon("exit.gif")
                    , null);
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            exit();
        }

    };

    /**
     * Shows the "about" dialog.
     */
    class AboutAction extends ExtAction
    {
        public AboutAction() {
            super(messages, "_About_PSNext_Batch_Email", "About_PSNext_Batch_Email_Utility_desc",
                    ImageUtil.loadIcon("help.png"), null);
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            showAbout();
        }

    };
}
