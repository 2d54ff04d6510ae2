/*
 * Provides a modal dialog that edits an EmailNamedItem: its name, the To and Cc recipients (held
 * as the item's read and write ACLs), the subject, two format check boxes and a contents panel
 * with attachments. In normal mode the recipient areas are non-editable text and change only
 * through AccessDialog. In sendMode they become suggestion text areas, and parseRecipients turns
 * the typed names into ACLs. onOk runs validations in order and stops at the first failure,
 * leaving the dialog open. Only success sets result to 1. Cancel, or a confirmed window close,
 * sets it to 0. Callers read getFieldData and getItem once the modal show returns.
 */
package com.selsaza.psnext.setup;

import com.borland.jbcl.layout.BoxLayout2;
import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.fieldengine.FieldSandbox;
import com.selsaza.psnext.framework.AccessControlList;
import com.selsaza.psnext.framework.AccessDialog;
import com.selsaza.psnext.framework.AccessItem;
import com.selsaza.psnext.framework.AddAccessDialog;
import com.selsaza.psnext.framework.EmailContentsPanel;
import com.selsaza.psnext.framework.EmailItem;
import com.selsaza.psnext.framework.EmailNamedItem;
import com.selsaza.psnext.framework.PopupMenuTextField;
import com.selsaza.psnext.util.EditableNamedItemList;
import com.selsaza.psnext.util.ErrorProcessing;
import com.selsaza.psnext.util.ExtGridBagLayout;
import com.selsaza.psnext.util.ExtJButton;
import com.selsaza.psnext.util.ExtJCheckBox;
import com.selsaza.psnext.util.ExtJDialog;
import com.selsaza.psnext.util.ExtJLabel;
import com.selsaza.psnext.util.ExtJTextArea;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.JSuggestTextArea;
import com.selsaza.psnext.util.MessageDialog;
import com.selsaza.psnext.util.NamedItemList;
import com.selsaza.psnext.util.Util;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.border.Border;

public class EmailItemDialog extends ExtJDialog
{
   /**
    * Shared by every instance for titles, labels and message keys, and also handed to
    * MessageDialog.
    */
   public static ResourceBundle messages = ExtResourceBundle.forBaseName("setup.EmailItemDialog");
   
   private BoxLayout2 boxLayout = new BoxLayout2();
   private BorderLayout borderLayout = new BorderLayout();
   private FlowLayout flowLayout = new FlowLayout();
   private ExtGridBagLayout gridBagLayout = new ExtGridBagLayout();
   private GridLayout gridLayout = new GridLayout();
   private Border contentBorder;
   private Border buttonBorder;
   private JPanel contentPanel = new JPanel();
   private JPanel formPanel = new JPanel();
   private JPanel southPanel = new JPanel();
   private JPanel contentsPanel = new JPanel();
   private JPanel buttonPanel = new JPanel();
   private ExtJLabel nameLabel = new ExtJLabel();
   private ExtJLabel subjectLabel = new ExtJLabel();
   private PopupMenuTextField nameField = new PopupMenuTextField();
   private JTextArea toArea = null;
   private JTextArea ccArea = null;
   private PopupMenuTextField subjectField = new PopupMenuTextField();
   private ExtJCheckBox htmlCheckBox = new ExtJCheckBox();
   private ExtJCheckBox includeHeaderCheckBox = new ExtJCheckBox();
   private ActionListener formatListener;
   private ExtJButton toButton = new ExtJButton();
   private ExtJButton ccButton = new ExtJButton();
   private ExtJButton okButton = new ExtJButton();
   private ExtJButton cancelButton = new ExtJButton();
   private ExtJButton helpButton = new ExtJButton();

   /**
    * Working item that the controls edit: a copy when showName is true, otherwise the very object
    * passed to the constructor.
    */
   private EmailNamedItem item;
   /**
    * Passed to findByName so that the uniqueness check in onOk does not count the item being
    * edited as a duplicate.
    */
   private EmailNamedItem originalItem;
   private NamedItemList list;
   /**
    * 1 after a successful OK, 0 after Cancel or a confirmed close; it stays 0 if the dialog is
    * disposed any other way.
    */
   private int result;
   
   private int accessType;
   private boolean readOnly = false;
   private boolean showName = true;
   private boolean sendMode = false;
   
   /**
    * Names of the entries in accessItems, offered by the suggestion text areas; filled only in
    * sendMode.
    */
   public Vector suggestions = new Vector();
   /**
    * Candidates that parseRecipients matches typed names against by display name; this list stays
    * empty unless sendMode is on.
    */
   public List accessItems = new ArrayList();
   
   public EmailItemDialog(int accessType, EmailItem item, boolean readOnly)
   {
      // The EmailItem overloads wrap the item with no list and showName false, so the wrapper
      // itself is edited and no name row is shown.
      this(accessType, new EmailNamedItem(item, accessType), null, false, readOnly, false);
   }

   public EmailItemDialog(int accessType, EmailItem item, boolean readOnly, boolean sendMode)
   {
      this(accessType, new EmailNamedItem(item, accessType), null, false, readOnly, sendMode);
   }

   public EmailItemDialog(int accessType, EmailNamedItem item, EditableNamedItemList list, boolean readOnly)
   {
      // List-backed editing always shows the name row, which makes the dialog work on a copy and
      // enables the uniqueness check.
      this(accessType, item, list, true, readOnly, false);
   }

   public EmailItemDialog(int accessType, EmailNamedItem item, EditableNamedItemList list, boolean showName, boolean readOnly, boolean sendMode)
   {
      super(Client.getMainFrame(), "", true);

      this.accessType = accessType;
      this.showName = showName;
      this.originalItem = item;
      this.list = list;

      // With showName the edits go to a copy made by the EmailNamedItem copy constructor;
      // otherwise they go straight into the given item.
      if (showName)
         this.item = new EmailNamedItem(item);
      else
         this.item = item;

      // Resolved with false before initComponents loads the item's name, ACL text and subject into
      // the controls; getItem resolves again with true.
      this.item.resolveAllOptional(Util.getContext(), false);

      this.readOnly = readOnly;
      this.sendMode = sendMode;

      setBundleTitle(messages, "Email_Details_Dialog");

      try
      {
         // Any setup exception is reported rather than thrown, so the dialog is still sized and
         // can be shown in a partly built state.
         initComponents();
         pack();
         
      }
      catch (Exception e)
      {
         ErrorProcessing.reportWithContext(e, "Initialization error in EmailDetailsDialog");
      }
      
      // A fixed 800x600 replaces whatever size pack() computed.
      setSize(800, 600);
      validate();
      
      ((EmailContentsPanel)contentsPanel).updateAttachmentTabs(true);
   }

   public int getFieldData()
   {
      return this.result;
   }

   /**
    * Returns the working item whatever way the dialog ended, and runs resolveAllOptional(true) on
    * every call; getFieldData tells whether OK was pressed.
    */
   public EmailNamedItem getItem()
   {
      this.item.resolveAllOptional(Util.getContext(), true);

      return this.item;
   }

   private void initComponents() throws Exception
   {
      this.setName("dlgEmailItem");

      this.toButton.setName("bTo");
      this.ccButton.setName("bCC");
      this.nameField.setName("tfName");
      this.subjectField.setName("tfSubject");
      this.htmlCheckBox.setName("chkRawHTML");
      this.includeHeaderCheckBox.setName("chkIncludeHeader");
      
      this.getContentPane().setLayout(this.boxLayout);
      this.getContentPane().add(contentPanel, null);

      contentBorder = BorderFactory.createEmptyBorder(6, 6, 6, 6);
      contentPanel.setBorder(contentBorder);
      borderLayout.setVgap(0);
      contentPanel.setLayout(borderLayout);

      contentPanel.setMinimumSize(new Dimension(500, 500));
      contentPanel.setPreferredSize(new Dimension(600, 600));
      contentPanel.setSize(new Dimension(600, 600));

      nameLabel.setBundleText(messages, "Name_");
      nameLabel.setLabelFor(nameField);
      nameField.setText(this.item.getName());
      nameField.setResourceKey((String) null);

      toButton.setBundleText(messages, "To...");
      toButton.addActionListener(
         new ActionListener() {
            public void actionPerformed(ActionEvent e)
            {
               onToClick(e);
            }
      });
      
      // The read ACL is normalized against the current context before its text is placed in the To
      // area further down; the write ACL gets the same treatment below.
      if (this.item.getReadAcl() != null)
         this.item.getReadAcl().normalize((FieldSandbox)Util.getContext());

      ccButton.setBundleText(messages, "Cc...");
      ccButton.addActionListener(
         new ActionListener() {
            public void actionPerformed(ActionEvent e)
            {
               onCcClick(e);
            }
         });
      
      if (this.item.getWriteAcl() != null)
         this.item.getWriteAcl().normalize((FieldSandbox)Util.getContext());
      
      if (sendMode)
      {
         // get all the possible suggestions
         this.accessItems = AddAccessDialog.buildAccessItems(this.accessType, true);
         
         for (int i = 0; i < this.accessItems.size(); i++) 
         {
            AccessItem ai = (AccessItem)this.accessItems.get(i);
            suggestions.add(ai.getName());
         }
         
         // The suggestion area shows the formatted ACL text; setModified(false) afterwards makes
         // the preloaded text count as unchanged, so onOk and onToClick re-parse only after the
         // user edits it.
         toArea = new JSuggestTextArea(this, suggestions);
         // display all the resolved text
         toArea.setText(this.item.formatReadAcl(true));
         ((JSuggestTextArea)toArea).setModified(false);
         
         // updateControlStates also turns both buttons off in sendMode, so recipients are edited
         // only by typing.
         toButton.setEnabled(false);
         
         ccArea = new JSuggestTextArea(this, suggestions);
         // display all the resolved text
         ccArea.setText(this.item.formatWriteAcl(true));
         ((JSuggestTextArea)ccArea).setModified(false);
         ccButton.setEnabled(false);
      }
      else
      {
         // Because this is not a JSuggestTextArea, the instanceof branches in onToClick, onCcClick
         // and onOk skip parsing; the ACL changes only through AccessDialog.
         toArea = new ExtJTextArea();
         toArea.setText(this.item.getReadAclText());
         toArea.setEditable(false);
      
         ccArea = new ExtJTextArea();
         ccArea.setText(this.item.getWriteAclText());
         ccArea.setEditable(false);
      }
      
      toArea.setName("tfTo");
      ccArea.setName("tfCC");
      
      subjectLabel.setBundleText(messages, "Subject_");
      subjectLabel.setLabelFor(subjectField);
      subjectField.setText(this.item.getSubject());
      htmlCheckBox.setTextFromBundle(messages, "HTML_based");
      formatListener = 
         new ActionListener() {
            public void actionPerformed(ActionEvent e) {
               onFormatChanged(e);
            }
         };
      // The HTML box is selected when the item is in plain format, and onOk stores it back with
      // setPlainFormat, so selection and plain format always match. Example: a plain-format item
      // opens with the box ticked and Include header disabled.
      htmlCheckBox.setSelected(this.item.isPlainFormat());
      htmlCheckBox.addActionListener(formatListener);
      includeHeaderCheckBox.setTextFromBundle(messages, "Include_header");
      includeHeaderCheckBox.setSelected(this.item.isActive());
      if (this.item.isPlainFormat()) includeHeaderCheckBox.setEnabled(false);

      // Replaces the placeholder JPanel created at field initialization; every later
      // EmailContentsPanel cast depends on this assignment.
      contentsPanel = new EmailContentsPanel(this, accessType, this.item, readOnly);
      formPanel.setLayout(gridBagLayout);
      // Row 0 holds the name only when showName is true; rows 1 to 5 hold To, Cc, subject, the
      // check boxes and the contents panel.
      if (showName)
      {
         formPanel.add(
            nameLabel,
            new GridBagConstraints(
               0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(6, 6, 6, 0), 0, 0));
         formPanel.add(
            nameField,
            new GridBagConstraints(
               1, 0, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(6, 6, 6, 0), 0, 0));
      }
      formPanel.add(
         toButton,
         new GridBagConstraints(
            0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(12, 0, 0, 0), 0, 0));
      formPanel.add(
         toArea,
         new GridBagConstraints(
            1, 1, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(12, 6, 0, 0), 0, 0));
      formPanel.add(
         ccButton,
         new GridBagConstraints(
            0, 2, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(4, 0, 0, 0), 0, 0));
      formPanel.add(
         this.ccArea,
         new GridBagConstraints(
            1, 2, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(4, 6, 0, 0), 0, 0));

      formPanel.add(
         subjectLabel,
         new GridBagConstraints(
            0, 3, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(4, 6, 0, 0), 0, 0));
      formPanel.add(
         subjectField,
         new GridBagConstraints(
            1, 3, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(4, 6, 0, 0), 0, 0));
      formPanel.add(
         htmlCheckBox,
         new GridBagConstraints(
            0, 4, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(6, 0, 0, 0), 0, 0));
      formPanel.add(
         includeHeaderCheckBox,
         new GridBagConstraints(
            1, 4, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(6, 6, 0, 0), 0, 0));
      // The contents panel spans three columns and is the only row with vertical weight, so it
      // takes all extra height.
      formPanel.add(
         contentsPanel,
         new GridBagConstraints(
            0, 5, 3, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(6, 0, 6, 0), 0, 0));

      if (sendMode)
         okButton.setBundleText(messages, "Send");
      else
         okButton.setBundleText(messages, "OK");
      okButton.addActionListener(
         new ActionListener() {
            public void actionPerformed(ActionEvent e)
            {
               onOk(e);
            }
      });
      cancelButton.setBundleText(messages, "Cancel");
      cancelButton.addActionListener(
         new ActionListener() {
            public void actionPerformed(ActionEvent e)
            {
               onCancel(e);
            }
      });
      helpButton.setBundleText(messages, "Help");
      helpButton.addActionListener(
         new ActionListener() {
            public void actionPerformed(ActionEvent e)
            {
               onHelp(e);
            }
      });

      buttonPanel.add(okButton, null);
      buttonPanel.add(cancelButton, null);
      buttonPanel.add(helpButton, null);

      southPanel.add(buttonPanel, null);

      gridLayout.setHgap(5);
      buttonPanel.setLayout(gridLayout);
      flowLayout.setAlignment(FlowLayout.RIGHT);
      flowLayout.setHgap(0);
      flowLayout.setVgap(0);
      southPanel.setLayout(flowLayout);

      buttonBorder = BorderFactory.createEmptyBorder(8, 0, 0, 0);
      southPanel.setBorder(buttonBorder);

      contentPanel.add(formPanel, BorderLayout.CENTER);
      contentPanel.add(southPanel, BorderLayout.SOUTH);

      // set initial control states
      updateControlStates();

      if (!readOnly)
         getRootPane().setDefaultButton(okButton);
      else
         getRootPane().setDefaultButton(cancelButton);

      // Closing is routed to onWindowClosing, which can ask for confirmation and keep the dialog
      // open.
      this.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
      this.addWindowListener(
         new WindowAdapter() {
            public void windowOpened(WindowEvent e)
            {
               // Focus goes to the To area only when the dialog is editable.
               if (!EmailItemDialog.this.readOnly)
                  EmailItemDialog.this.toArea.requestFocus();
            }
            public void windowClosing(WindowEvent e)
            {
               onWindowClosing(e);
            }
      });
   }

   public void onWindowClosing(WindowEvent e)
   {
      // A read-only dialog closes without asking; an editable one closes only when the
      // confirmation returns YES.
      int opt = JOptionPane.YES_OPTION;

      if (!this.readOnly)
         opt = MessageDialog.showAlertConfirm(messages, "Close_without_saving");

      if (opt == JOptionPane.YES_OPTION)
      {
         this.result = 0;
         dispose();
      }
   }

   public void show()
   {
      super.show();
   }

   /**
    * readOnly disables every input, hides OK and relabels Cancel as Close. sendMode hides both
    * format boxes and keeps the To and Cc buttons disabled. Include header is enabled only when
    * the HTML box is clear.
    */
   public void updateControlStates()
   {
      this.toButton.setEnabled(!this.readOnly && !this.sendMode);
      this.ccButton.setEnabled(!this.readOnly && !this.sendMode);
      this.nameField.setEnabled(!this.readOnly);
      this.toArea.setEnabled(!this.readOnly);
      this.ccArea.setEnabled(!this.readOnly);
      this.subjectLabel.setEnabled(!this.readOnly);
      this.subjectField.setEnabled(!this.readOnly);
      this.htmlCheckBox.setEnabled(!this.readOnly);
      this.includeHeaderCheckBox.setEnabled(!this.readOnly && !this.htmlCheckBox.isSelected());
      if (this.sendMode)
      {
         this.htmlCheckBox.setVisible(false);
         this.includeHeaderCheckBox.setVisible(false);
      }
      
      if (this.readOnly)
      {
         this.okButton.setVisible(false);
         this.cancelButton.setBundleText(messages, "Close");
         this.getRootPane().setDefaultButton(cancelButton);
      }
      else
      {
         this.cancelButton.setBundleText(messages, "Cancel");
         if (this.sendMode)
            okButton.setBundleText(messages, "Send");
         else
            okButton.setBundleText(messages, "OK");
         this.getRootPane().setDefaultButton(okButton);
      }
   }

   public void onToClick(ActionEvent e)
   {
      boolean showADs = false;
      boolean showGroups = false;
      boolean searchRemoteAccounts = false;
      boolean showRemoteMode = false;

      // we need to reassign the item read ACL with the to area
      if (this.toArea instanceof JSuggestTextArea)
      {
         if (((JSuggestTextArea)this.toArea).isModified())
         {
            AccessControlList acl = parseRecipients(this.toArea, this.item.getReadAcl());
            if (acl == null)
            {
               this.toArea.requestFocus();
               return;
            }
            this.item.setReadAcl(acl);
            ((JSuggestTextArea)this.toArea).setModified(false);
         }
         // Only the suggestion-area path formats the refreshed text with remote mode on.
         showRemoteMode = true;
      }
      
      // The dialog is given the item's read ACL directly; when it returns result 1 the area text
      // is rebuilt from that ACL.
      AccessDialog dlg =
         new AccessDialog(
            Client.getMainFrame(), this.messages.getString("To_recipients"), true, this.item.getReadAcl(),
            this.readOnly, searchRemoteAccounts, 1, showADs, showGroups, this.item.getTypeValue());
      dlg.setHelpPage("dlgToRecipients");
      dlg.showRelativeTo(Client.getMainFrame());

      if (dlg.getResult() == 1)
      {
         this.toArea.setText(this.item.formatReadAcl(showRemoteMode));
         // Moves the caret to the end of the current selection after replacing the text.
         this.toArea.setCaretPosition(this.toArea.getSelectionEnd());
         this.toArea.requestFocus();
      }
   }

   public void onCcClick(ActionEvent e)
   {
      // Differs from onToClick only in enabling showADs and in using the write ACL, the Cc title
      // and the Cc help page.
      boolean showADs = true;
      boolean showGroups = false;
      boolean searchRemoteAccounts = false;
      boolean showRemoteMode = false;

      // we need to reassign the item write ACL with the cc area
      if (this.ccArea instanceof JSuggestTextArea)
      {
         if (((JSuggestTextArea)this.ccArea).isModified())
         {
            AccessControlList acl = parseRecipients(this.ccArea, this.item.getWriteAcl());
            if (acl == null)
            {
               this.ccArea.requestFocus();
               return;
            }
            this.item.setWriteAcl(acl);
            ((JSuggestTextArea)this.ccArea).setModified(false);
         }
         
         showRemoteMode = true;
      }
         
      AccessDialog dlg =
         new AccessDialog(
            Client.getMainFrame(), this.messages.getString("Cc_recipients"), true, this.item.getWriteAcl(),
            this.readOnly, searchRemoteAccounts, 1, showADs, showGroups, this.item.getTypeValue());
      dlg.setHelpPage("dlgCcRecipients");
      dlg.showRelativeTo(Client.getMainFrame());

      if (dlg.getResult() == 1)
      {
         this.ccArea.setText(this.item.formatWriteAcl(showRemoteMode));
         this.ccArea.setCaretPosition(this.ccArea.getSelectionEnd());
         this.ccArea.requestFocus();
      }
   }
   
   /**
    * Each comma-separated name is resolved by display name, first in the given ACL, then in
    * accessItems, then as a raw email address. Example: "Ann,,Joe" becomes ["Ann", "", "Joe"]; the
    * blank is skipped, and Ann and Joe are inserted sorted if they match. One name that matches
    * nothing and is not a valid email aborts the whole parse with null.
    */
   public AccessControlList parseRecipients(JTextArea toArea, AccessControlList acl)
   {
      AccessControlList newAcl = new AccessControlList();
      
      boolean quoted = false;
      
      String text = toArea.getText();
      // Only the platform line separator is removed, so a name wrapped across lines joins back
      // together before the split.
      text = text.replace(System.getProperty("line.separator"), "");
      StringBuffer sb = null;
      
      // split it on commas
      String[] recips = text.split("[,]");
      
      for (int i = 0; i < recips.length; i++) 
      {
         String name = recips[i].trim();
         String toName = null;
         AccessItem ai = null;
         
         boolean resolved = false;
         
         if (name.length() == 0)
            continue;
         
         // first we look for the name in the original acl, if we find it there,
         // we continue on
         if (acl != null && acl.size() > 0)
         {
            for (Iterator ii = acl.iterator(); ii.hasNext(); )
            {
               ai = (AccessItem)ii.next();
               if (name.equals(ai.getDisplayName()))
               {
                  newAcl.insertSorted((Object) ai);
                  resolved = true;
                  break;
               }
            }
         }
         
         // then look into the loaded access items
         if (!resolved)
         {
               for (Iterator ii = this.accessItems.iterator(); ii.hasNext(); )
               {
                  ai = (AccessItem)ii.next();
                  if (name.equals(ai.getDisplayName()))
                  {
                     newAcl.insertSorted((Object) ai);
                     resolved = true;
                     break;
                  }
               }
         }
         
         if (!resolved)
         {
            // try the name being a raw email address
            if (Util.isValidEmail(name))
            {
               // Unmatched but valid addresses get a new AccessItem and are appended with addItem
               // rather than insertSorted.
               ai = new AccessItem(11, -1L, name);
               newAcl.addItem(ai);
            }
            else
            {
               // Shows the offending name and returns null; every caller then refocuses the area
               // and keeps its previous ACL.
               MessageDialog.showMessage(messages, "Invalid_email_address_0", new Object[]{name}, JOptionPane.INFORMATION_MESSAGE);
               return null;
            }
         }
      }
      
      // Text made only of blanks or commas yields an empty ACL; onOk then rejects an empty To
      // list.
      return newAcl;
   }

   /**
    * The check box has already toggled when this fires, so html is the new state. YES switches the
    * contents panel and sets Include header to match; NO puts the box back.
    */
   public void onFormatChanged(ActionEvent e)
   {
      boolean html = this.htmlCheckBox.isSelected(), header = this.includeHeaderCheckBox.isSelected();
      String message;

      if (html)
         message = "Change_Message_Format_HTML";
      else
         message = "Change_Message_Format_RTF";

      int opt = MessageDialog.showAlertConfirm(this, messages, message, "dlgChangeMsgFormat");

      if (opt == JOptionPane.YES_OPTION)
      {
         if (html)
         {
            ((EmailContentsPanel)this.contentsPanel).setHtmlMode(true,header);
            this.includeHeaderCheckBox.setEnabled(false);
         }
         else
         {
            ((EmailContentsPanel)this.contentsPanel).setHtmlMode(false,header);
            this.includeHeaderCheckBox.setEnabled(true);
         }
      }
      else
      {
         // The listener is detached while the box is restored, so the restore cannot re-enter this
         // handler.
         this.htmlCheckBox.removeActionListener(this.formatListener);
         this.htmlCheckBox.setSelected(html ? false : true);
         this.htmlCheckBox.addActionListener(this.formatListener);
      }
   }
   
   public void insertFile(File file)
   {
      ((EmailContentsPanel)this.contentsPanel).addFileAttachment(file);
   }

   /**
    * Checks run in this order: name, To, Cc, subject, body. Each failure shows a message and
    * returns with result unchanged, but the type, name and any re-parsed ACLs already written to
    * the item stay written.
    */
   public void onOk(ActionEvent e)
   {
      this.item.setType(this.accessType);
      String name = this.nameField.getText().trim();
      // Name checks apply only when the name row is shown and a list is present; findByName leaves
      // originalItem out of the duplicate search.
      if (this.showName && this.list != null)
      {
         if (name.length() == 0)
         {
            MessageDialog.showMessage(messages, "BlankNameErr", JOptionPane.ERROR_MESSAGE);
            this.nameField.requestFocus();
            return;
         }
         if (this.list.findByName(name, this.originalItem) != null)
         {
            MessageDialog.showMessage(messages, "Name_must_be_unique", JOptionPane.ERROR_MESSAGE);
            this.nameField.requestFocus();
            return;
         }
      }
      this.item.setName(name);
      
      String to = this.toArea.getText();
      if (this.toArea instanceof JSuggestTextArea)
      {
         if (((JSuggestTextArea)this.toArea).isModified())
         {
            AccessControlList acl = parseRecipients(this.toArea, this.item.getReadAcl());
            if (acl == null)
            {
               this.toArea.requestFocus();
               return;
            }
            this.item.setReadAcl(acl);
            ((JSuggestTextArea)this.toArea).setModified(false);
         }
      }

      // The non-suggestion path checks only the ACL that AccessDialog left, since the text area
      // cannot be edited.
      if (this.item.getReadAcl().size() < 1)
      {
         MessageDialog.showMessage(messages, "To_recipients_blank", JOptionPane.ERROR_MESSAGE);
         this.toArea.requestFocus();
         return;
      }
      
      String cc = this.ccArea.getText();
      if (this.ccArea instanceof JSuggestTextArea)
      {
         if (((JSuggestTextArea)this.ccArea).isModified())
         {
            AccessControlList acl = parseRecipients(this.ccArea, this.item.getWriteAcl());
            // As with To, a Cc parse failure shows the message and keeps the dialog open.
            if (acl == null)
            {
               this.ccArea.requestFocus();
               return;
            }
            this.item.setWriteAcl(acl);
            ((JSuggestTextArea)this.ccArea).setModified(false);
         }
      }

      String subject = this.subjectField.getText();
      // Untrimmed length, so a subject of only spaces passes this check.
      if (subject.length() < 1)
      {
         MessageDialog.showMessage(messages, "Subject_line_must_not_be_blank_n", JOptionPane.ERROR_MESSAGE);
         this.subjectField.requestFocus();
         return;
      }
      // Codes 2 and 3 have their own messages; any other nonzero code returns silently with focus
      // on the subject.
      int errCode = this.item.setSubjectAndParse(Util.getContext(), subject, false);

      if (errCode != 0)
      {
         if (errCode == 2)
            MessageDialog.showMessage(messages, "Loop_within_loop", JOptionPane.ERROR_MESSAGE);
         else if (errCode == 3)
            MessageDialog.showMessage(messages, "Unbalanced_BeginEnd_tags", JOptionPane.ERROR_MESSAGE);
         this.subjectField.requestFocus();
         return;
      }

      // The format flags must be set before parseBody runs, which reads the body from the contents
      // panel's document.
      this.item.setPlainFormat(this.htmlCheckBox.isSelected());
      this.item.setActive(this.includeHeaderCheckBox.isSelected());
      errCode =
         this.item.parseBody(Util.getContext(), ((EmailContentsPanel)this.contentsPanel).getDocument(), false);

      if (errCode != 0)
      {
         if (errCode == 2)
            MessageDialog.showMessage(messages, "Loop_within_loop", JOptionPane.ERROR_MESSAGE);
         else if (errCode == 3)
            MessageDialog.showMessage(messages, "Unbalanced_BeginEnd_tags", JOptionPane.ERROR_MESSAGE);
         return;
      }
      // Emptiness is checked on the parsed body, not on the raw document.
      if (this.item.getBody().getLength() < 1)
      {
         MessageDialog.showMessage(messages, "Contents_must_not_be_blank_n", JOptionPane.ERROR_MESSAGE);
         return;
      }

      // Stores the same trimmed name that the uniqueness check above used.
      this.item.setName(name);
      // Attachments are copied from the panel only after every check passes, so a failed OK leaves
      // the item's attachments as they were.
      this.item.setFileAttachments(((EmailContentsPanel)this.contentsPanel).getFileAttachments());
      this.item.setUserAttachments(((EmailContentsPanel)this.contentsPanel).getUserAttachments());
      this.item.setImageAttachments(((EmailContentsPanel)this.contentsPanel).getImageAttachments());

      // Only this path reports success to getFieldData.
      this.result = 1;
      dispose();
   }

   public void onCancel(ActionEvent e)
   {
      this.result = 0;
      dispose();
   }

   public void onHelp(ActionEvent e)
   {
      // sendMode uses a different help page from the normal editing mode.
      if (this.sendMode)
         this.openHelp("dlgReportEmailMessageContent");
      else
         this.openHelp("dlgEmailMessageContent");
   }
}
