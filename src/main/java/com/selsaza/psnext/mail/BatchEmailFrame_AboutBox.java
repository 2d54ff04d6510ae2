package com.selsaza.psnext.mail;

import com.selsaza.psnext.images.ImageUtil;
import com.selsaza.psnext.util.ErrorProcessing;
import com.selsaza.psnext.util.ExtJButton;
import com.selsaza.psnext.util.ExtJDialog;
import com.selsaza.psnext.util.ExtResourceBundle;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * "About" dialog box for the application.
 */
public class BatchEmailFrame_AboutBox extends ExtJDialog
{
    public static final long serialVersionUID = -3875584725791134332L;

    public JPanel outerPanel = new JPanel();
    public JPanel bodyPanel = new JPanel();
    public JPanel buttonBar = new JPanel();
    public JPanel headerPanel = new JPanel();
    public JPanel detailsPanel = new JPanel();
    public ExtJButton okButton = new ExtJButton();
    public JLabel iconLabel = new JLabel();
    public JLabel productLabel = new JLabel();
    public static ResourceBundle messages = ExtResourceBundle.forBaseName("mail.BatchEmailFrame_AboutBox");

    public JLabel versionLabel = new JLabel();
    public JLabel servletUrlLabel = new JLabel();
    public JLabel detailLabel = new JLabel();
    public BorderLayout outerLayout = new BorderLayout();
    public BorderLayout bodyLayout = new BorderLayout();
    public FlowLayout flowLayout = new FlowLayout();
    public GridLayout detailsLayout = new GridLayout();

    public String product = "";
    public String version = "1.0";
    public String copyright = messages.getString("Copyright_c_2003");
    public String detailText = "";
    public String servletUrl = "";
    public String title = null;
    // default constructor
    public BatchEmailFrame_AboutBox() {
        this(null, "", "", true);;
    }

    /**
     * Create the dialog.
     * 
     * @param frame
     *            the parent frame
     * @param title
     *            the window title
     * @param servletUrl
     *            the servlet url to be contacted
     * @param modal
     *            if true then the dialog is modal
     */
    public BatchEmailFrame_AboutBox(Frame frame, String title, String servletUrl, boolean modal)
    {
        super(frame, title, modal);
        this.title = title;
        this.servletUrl = servletUrl;
        enableEvents(AWTEvent.WINDOW_EVENT_MASK);
        try {
            buildLayout();
        }
        catch (Exception e) {
            ErrorProcessing.reportQuietlyWithContext(e, "Initialization error in BatchEmailFrame_AboutBox");
        }
        //size the box
        pack();
    }

    /**
     * Build the dialog.
     * 
     * @exception Exception
     *                thrown on exception
     */
    private void buildLayout() throws Exception {
        ImageIcon icon = ImageUtil.loadIcon("statussplash.png");
        //set the control's icon image
        iconLabel.setIcon(icon);
        //set the title
        setTitle(this.title);
        setResizable(false);
        // setup the layout
        outerPanel.setLayout(outerLayout);
        bodyPanel.setLayout(bodyLayout);
        buttonBar.setLayout(flowLayout);
        headerPanel.setLayout(flowLayout);
        headerPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        detailsLayout.setRows(4);
        detailsLayout.setColumns(1);
        // set the text on the labels
        productLabel.setText("Product: Batch Email Utility");
        versionLabel.setText(messages.getString("Version_1_0"));
        servletUrlLabel.setText(messages.getString("Servlet_URL_path_") + servletUrl);
        detailLabel.setText(detailText);
        detailsPanel.setLayout(detailsLayout);
        detailsPanel.setBorder(BorderFactory.createEmptyBorder(10, 60, 10, 10));
        okButton.setHorizontalAlignment(4);
        okButton.setBundleText(messages,"OK");
        okButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                onOkClicked(e);
            }
        });

        headerPanel.add(iconLabel, null);
        bodyPanel.add(headerPanel, BorderLayout.NORTH);
        getContentPane().add(outerPanel, null);
        // add the labels to the form
        detailsPanel.add(productLabel, null);
        detailsPanel.add(versionLabel, null);
        detailsPanel.add(servletUrlLabel, null);
        detailsPanel.add(detailLabel, null);
        bodyPanel.add(detailsPanel, BorderLayout.CENTER);
        buttonBar.add(okButton, null);
        // add the button bar to the form
        outerPanel.add(buttonBar, BorderLayout.SOUTH);
        outerPanel.add(bodyPanel, BorderLayout.CENTER);
    }

    /**
     * Process window events.
     * We dismiss the dialog upon closing.
     * @param e the <code>WindowEvent</code> to be processed
     * @see WindowEvent
     */
    @Override
    public void processWindowEvent(WindowEvent e) {
        if (e.getID() == WindowEvent.WINDOW_CLOSING) {
            getFieldData();
        }
        super.processWindowEvent(e);
    }

    /**
     * Dismiss the dialog.
     */
    public void getFieldData() {
        dispose();
    }

    /**
     * Called when the OK button is pressed; dismisses the dialog.
     */
    public void onOkClicked(ActionEvent e) {
        getFieldData();
    }
}
