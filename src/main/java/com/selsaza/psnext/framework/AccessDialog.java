/*
 * Hosts an AccessPanel in a dialog with OK, Cancel and Help buttons, used either for an access
 * control list or, through the shorter constructor, for the e-mail case. Both public constructors
 * call a private one that builds the panel, derives the dialog key, lays out the buttons and packs
 * the window. OK asks the panel to validate and save and closes the dialog only on success, so
 * getResult then reads 1; Cancel closes it with 0. setLinkedNodes and setOkEnabled act on the
 * built dialog and are called after construction.
 */
package com.selsaza.psnext.framework;

import com.borland.jbcl.layout.BoxLayout2;
import com.borland.jbcl.layout.VerticalFlowLayout;
import com.selsaza.psnext.fieldengine.FieldDataProvider;
import com.selsaza.psnext.util.ErrorProcessing;
import com.selsaza.psnext.util.ExtJButton;
import com.selsaza.psnext.util.ExtJDialog;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.LinkedNodeList;
import com.selsaza.psnext.util.NamedItemList;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.border.Border;

public class AccessDialog extends ExtJDialog
{
    public static ResourceBundle resourceBundle=ExtResourceBundle.getResourceBundle("framework.AccessDialog");
    public JPanel mainPanel=new JPanel();
    public JPanel headerPanel=new JPanel();
    public JPanel buttonPanel=new JPanel();
    public JPanel buttonGridPanel=new JPanel();
    public FlowLayout buttonFlowLayout=new FlowLayout();
    public GridLayout buttonGridLayout=new GridLayout();
    public BorderLayout mainLayout=new BorderLayout();
    public Border mainBorder;
    public BoxLayout2 boxLayout=new BoxLayout2();
    public VerticalFlowLayout verticalLayout=new VerticalFlowLayout();
    public Border buttonBorder;
    public JPanel spacerPanel=new JPanel();
    public ExtJButton okButton=new ExtJButton();
    public ExtJButton cancelButton=new ExtJButton();
    public ExtJButton helpButton=new ExtJButton();
    /**
     * Stays 0 unless OK succeeds, so closing the window any other way also reads as cancelled.
     */
    private int result;
    public AccessPanel accessPanel;
    private String id;
    /**
     * Initial enabled state of the OK button, taken from acceptDefaults.
     */
    private boolean okEnabled;

    public AccessDialog(Frame parent, String title, boolean modal, AccessControlList acl, boolean readOnly, boolean turnDefaultsOn, int type,
                        boolean acceptDefaults, boolean isUserWSAssigned, int protectedObj)
    {
        // Passes isACL false with no access manager, field data or lookups, so the dialog key ends
        // in "EMAIL".
        this(parent, title, modal, acl, null, readOnly, turnDefaultsOn, type, acceptDefaults, isUserWSAssigned, null, protectedObj, null, false, false);
    }

    public AccessDialog(Frame parent, String title, boolean modal, AccessControlList acl, AccessControlManager am, boolean readOnly, boolean turnDefaultsOn,
                        int type, boolean acceptDefaults, boolean isUserWSAssigned, FieldDataProvider fdp, int protectedObj, NamedItemList lookups,
                        boolean showName)
    {
        // Passes isACL true, so the dialog key ends in "ACL" followed by the protected object
        // type.
        this(parent, title, modal, acl, am, readOnly, turnDefaultsOn, type, acceptDefaults, isUserWSAssigned, fdp, protectedObj, lookups, true, showName);
    }

    private AccessDialog(Frame parent, String title, boolean modal, AccessControlList acl, AccessControlManager am, boolean readOnly, boolean turnDefaultsOn,
                         int type, boolean acceptDefaults, boolean isUserWSAssigned, FieldDataProvider fdp, int protectedObj, NamedItemList lookups,
                         boolean isACL, boolean showName)
    {
        super(parent, title, modal);

        setName("dlgAccess");

        accessPanel=new AccessPanel(this,acl, am, readOnly, turnDefaultsOn, type, acceptDefaults, isUserWSAssigned, fdp, protectedObj, lookups, isACL, showName);
        // OK starts enabled only when acceptDefaults is true; setOkEnabled can change this later.
        okEnabled=acceptDefaults;

        //the dialog key tells ACL dialogs of each protected object type and e-mail dialogs apart
        if (isACL)
            this.id=super.getDialogKey().toString()+"ACL"+Integer.toString(protectedObj);
        else
            this.id=super.getDialogKey().toString()+"EMAIL";

        // Layout failures are reported and swallowed, so the dialog is still created, possibly
        // with incomplete contents.
        try
        {
            buildLayout(readOnly);
            // pack runs after all components are added, so the window takes their preferred size.
            pack();
        }
        catch (Exception ex)
        {
            ErrorProcessing.reportWithContext(ex, "Initialization error in AccessDialog");
        }
    }

    /**
     * Returns the key built in the constructor, which calls super.getDialogKey() directly because
     * this override would still return null at that point.
     */
    @Override
    public Object getDialogKey()
    {
        return id;
    }

    private void buildLayout(boolean readOnly) throws Exception
    {
        setLayout(new BorderLayout());

        add(mainPanel, BorderLayout.CENTER);

        mainBorder=BorderFactory.createEmptyBorder(12, 12, 12, 12);

        mainPanel.setBorder(mainBorder);
        mainLayout.setVgap(12);
        mainLayout.setHgap(12);
        mainPanel.setLayout(mainLayout);

        buttonFlowLayout.setAlignment(FlowLayout.RIGHT);
        buttonFlowLayout.setHgap(0);
        buttonFlowLayout.setVgap(0);

        buttonPanel.setLayout(buttonFlowLayout);
        buttonBorder=BorderFactory.createEmptyBorder(2, 0, 0, 0);
        buttonPanel.setBorder(buttonBorder);

        // A read-only dialog has no OK button, so only Cancel or closing the window ends it, and
        // getResult stays 0.
        if (!readOnly)
        {
            buttonGridPanel.add(okButton, null);
            okButton.setBundleText(resourceBundle, "OK");
            // Pressing Enter in the dialog triggers OK.
            this.getRootPane().setDefaultButton(okButton);
            okButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e)
                {
                    onOk(e);
                }
            });
        }

        buttonGridPanel.add(cancelButton, null);
        buttonGridPanel.add(helpButton, null);
        buttonGridLayout.setHgap(5);
        // The default GridLayout puts all the buttons in one row of equal-size cells, 5 pixels
        // apart.
        buttonGridPanel.setLayout(buttonGridLayout);
        buttonPanel.add(buttonGridPanel, null);
        // Applies okEnabled even when the OK button was not added.
        okButton.setEnabled(okEnabled);
        cancelButton.setBundleText(resourceBundle, "Cancel");
        cancelButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e)
            {
                onCancel(e);
            }
        });
        helpButton.setBundleText(resourceBundle, "Help");
        helpButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e)
            {
                onHelp(e);
            }
        });

        mainPanel.add(accessPanel, BorderLayout.CENTER);
        mainPanel.add(buttonPanel, BorderLayout.SOUTH);
    }

    public void setLinkedNodes(LinkedNodeList nodes)
    {
        accessPanel.setNodeList(nodes);
    }

    /**
     * @return 1 if the dialog was closed with OK, 0 if it was cancelled
     */
    public int getResult()
    {
        return result;
    }

    public void setOkEnabled(boolean isEnabled)
    {
        okButton.setEnabled(isEnabled);
    }

    public void onOk(ActionEvent actionEvent)
    {
        // When the panel rejects the input, the dialog stays open and result is left unchanged.
        if (!accessPanel.validateAndSave())
        {
            return;
        }
        result=1;
        dispose();
    }

    public void onHelp(ActionEvent actionEvent)
    {
        showHelp();
    }

    public void onCancel(ActionEvent actionEvent)
    {
        result=0;
        dispose();
    }
}
