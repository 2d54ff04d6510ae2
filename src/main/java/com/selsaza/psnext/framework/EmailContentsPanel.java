/*
 * Builds the editing area for an email message: a styled text pane under a toolbar, and a vertical
 * split whose lower half holds tabs for file, user-defined and image attachments. The constructor
 * copies the body and attachment lists from the message, then initComponents wires the actions,
 * lays out the panels, loads the existing attachments and applies the read-only state. setHtmlMode
 * converts the shared document between styled text and HTML markup, moving embedded icons into the
 * image tab when entering HTML and passing them to the document parser when leaving it. A tab is
 * shown only while its panel has items, and updateAttachmentTabs keeps this in step after
 * additions.
 */
package com.selsaza.psnext.framework;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.collaboration.ExtForumPostDocument;
import com.selsaza.psnext.images.ExtImageIcon;
import com.selsaza.psnext.images.ImageUtil;
import com.selsaza.psnext.mail.Attachment;
import com.selsaza.psnext.mail.AttachmentItemPanel;
import com.selsaza.psnext.mail.FileAttachment;
import com.selsaza.psnext.mail.ImageAttachment;
import com.selsaza.psnext.mail.UserDefinedAttachment;
import com.selsaza.psnext.mail.UserDefinedAttachmentDialog;
import com.selsaza.psnext.util.ErrorProcessing;
import com.selsaza.psnext.util.ExtAction;
import com.selsaza.psnext.util.ExtFileFilter;
import com.selsaza.psnext.util.ExtGridBagLayout;
import com.selsaza.psnext.util.ExtJButton;
import com.selsaza.psnext.util.ExtJFileChooser;
import com.selsaza.psnext.util.ExtJLabel;
import com.selsaza.psnext.util.ExtJMenuItem;
import com.selsaza.psnext.util.ExtJTabbedPane;
import com.selsaza.psnext.util.ExtJTextPane;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.MessageDialog;
import com.selsaza.psnext.util.Util;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.io.File;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Element;

public class EmailContentsPanel extends JPanel implements ComponentListener, ActionListener {
    public static final long serialVersionUID = -1423677777777773031L;
    public static ResourceBundle bundle = ExtResourceBundle
            .forBaseName("framework.EmailContentsPanel");

    private ExtForumPostDocument document = null;
    /**
     * Replaced by the constructor's aContext; -1 leaves the Insert Field button off the toolbar,
     * and the value is passed to the insert-field and user-defined attachment dialogs.
     */
    private int fieldMode = 22;
    public ExtGridBagLayout contentsLayout = new ExtGridBagLayout();
    public ExtGridBagLayout attachmentsLayout = new ExtGridBagLayout();
    public ExtJButton actionButton = new ExtJButton();
    public ExtJLabel headerLabel = new ExtJLabel();
    public boolean initialized = false;
    public JScrollPane scrollPane = new JScrollPane();
    public StyledDocumentToolBar toolBar;
    public ExtJTextPane textPane = new ExtJTextPane(true);
    public ExtJLabel label = new ExtJLabel();
    public ExtJButton insertPictureButton = new ExtJButton();
    public ExtJButton insertFieldButton = new ExtJButton();
    public ExtJButton attachButton = new ExtJButton();
    public final JPopupMenu attachMenu = new JPopupMenu();
    public ExtJLabel infoLabel = new ExtJLabel();
    public ExtJLabel hintLabel = new ExtJLabel();
    public JPanel topPanel = new JPanel();
    public JPanel centerPanel = new JPanel();
    public JPanel bottomPanel = new JPanel();
    public JPanel leftPanel = new JPanel();
    public JPanel rightPanel = new JPanel();
    public JPanel footerPanel = new JPanel();
    /** File attachments. */
    public AttachmentItemPanel attachmentPanel = null;
    /** User-defined attachments. */
    public AttachmentItemPanel userAttachmentPanel = null;
    /** Images attachments. */
    public AttachmentItemPanel imagePanel = null;
    public ExtJTabbedPane tabbedPane = new ExtJTabbedPane();
    public JSplitPane splitPane;

    public boolean expanded = false;
    /**
     * When true, toolbar group 120 is disabled and pictures are inserted as IMG tags pointing at
     * image attachments instead of as icons in the text.
     */
    public boolean htmlMode = false;
    public boolean loaded = false;
    public boolean readOnly = false;

    /** File attachments. */
    public List fileAttachments = null;
    /** User-defined attachments. */
    public List userAttachments = null;
    /** Images attachments. */
    public List imageAttachments = null;

    /**
     * Parent window for the user-defined attachment dialog.
     */
    public JDialog owner;

    /**
     * Constructor.
     *
     * @param owner the owner dialog.
     * @param aContext the context.
     * @param message the email message object.
     * @param readOnly whether the contents can be edited.
     */
    public EmailContentsPanel(
            JDialog owner,
            int aContext,
            EmailNamedItem message,
            boolean readOnly)
    {
        // Any failure while building is reported rather than thrown, so the caller always gets a
        // panel object, possibly only partly built.
        try
        {
            this.owner = owner;
            this.fieldMode = aContext;
            this.document = message.getBody();
            this.fileAttachments = message.getFileAttachments();
            this.userAttachments = message.getUserAttachments();
            this.imageAttachments = message.getImageAttachments();
            this.htmlMode = message.isPlainFormat();
            this.loaded = message.isActive();
            this.readOnly = readOnly;

            // initComponents reads document, fieldMode, htmlMode, readOnly and the three
            // attachment lists, so all of them must be set before this call.
            this.initComponents();

            this.initialized = false;

            addComponentListener(this);
        }
        catch (Throwable t)
        {
            ErrorProcessing.report(t);
        }
    }

    /**
     * Conversion happens only when the mode actually changes; calling with the current mode just
     * refreshes the toolbar state.
     */
    public void setHtmlMode(boolean status, boolean fromOutside) {

        boolean oldHtmlMode = htmlMode;
        htmlMode = status;

        this.setToolBarEnabled(!status);

        // Entering HTML: the document renders itself to markup while filling icons and ids as
        // parallel lists, the whole content is replaced by that markup text, and each icon is then
        // registered as an image attachment under the id the markup was generated with.
        if (!oldHtmlMode && status) {
            List icons = new ArrayList();
            List ids = new ArrayList();
            String contents = document.toHtml(Util.getSandbox(), icons, ids, false, fromOutside);
            try {
                document.replace(0, document.getLength(), contents, null);
            } catch (BadLocationException e) {
                ErrorProcessing.report(e);
            }
            // icons.get(i) pairs with ids.get(i); the two lists must stay the same length.
            for (int i = 0; i < icons.size(); ++i) {
                addImageAttachment((ExtImageIcon)icons.get(i), ((Integer)ids.get(i)).intValue());
            }
        }

        // Leaving HTML: the markup is parsed back using the current image attachments, after which
        // the image panel is emptied.
        if(oldHtmlMode && !status) {
            try {
                document.parseHtml(getImageAttachments());
                imagePanel.clearItems();
                repaint();
            } catch (Exception e) {
                ErrorProcessing.report(e);
            }
        }

    }

    public void setToolBarEnabled(boolean status) {
        // Called with the inverse of htmlMode, so these toolbar controls are off while the text
        // holds raw markup.
        toolBar.setGroupsEnabled(120, status);
    }
    public void updateEnabledState()
    {
        // Every editing control follows readOnly; hiding the caret as well keeps a read-only pane
        // from looking editable.
        boolean state = !readOnly;

        toolBar.setGroupsEnabled(125, state);

        /* Disable additional components. */
        insertPictureButton.setEnabled(state);
        attachButton.setEnabled(state);
        insertFieldButton.setEnabled(state);

        imagePanel.setEnabled(state);
        userAttachmentPanel.setEnabled(state);
        attachmentPanel.setEnabled(state);

        textPane.setEditable(state);
        textPane.getCaret().setVisible(state);
    }

    public ExtForumPostDocument getDocument() {
        return document;
    }

    public List getFileAttachments()
    {
        // Reads from the panel, not the list given to the constructor, so the result includes
        // attachments added or removed in this panel.
        return attachmentPanel.getAttachments();
    }

    public List getUserAttachments()
    {
        return userAttachmentPanel.getAttachments();
    }

    public List getImageAttachments()
    {
        return imagePanel.getAttachments();
    }

    /**
     * The order matters: actions and menu first, then the toolbar, layout and split pane;
     * loadAttachments needs the three panels and splitPane, and updateEnabledState needs toolBar
     * and the panels.
     */
    private void initComponents() throws Exception {

        textPane.setName("tfContents");

        /* Insert Picture button. */
        ExtAction pictureAction = new ExtAction(bundle, "", "Insert_Picture_tip", ImageUtil.loadMenuIcon("insertpicture.png")) {
            public void actionPerformed(ActionEvent e) {
                onInsertPicture(e);
            }
        };
        pictureAction.setResourceKey("InsertPicture");
        pictureAction.setPrimaryText("tbactionInsertPicture");
        insertPictureButton.installAction(pictureAction);

        /* Attach button. */
        ExtAction attachAction = new ExtAction(bundle, "", "Add_attachment_tip", ImageUtil.loadMenuIcon("paperclip_dropdown.gif")) {
            public void actionPerformed(ActionEvent e) {
                showAttachMenu(e);
            }
        };
        attachAction.setResourceKey("Attach");
        attachAction.setPrimaryText("tbactionEmailAddAttachment");
        attachButton.installAction(attachAction);

        /* Insert Field button. */
        ExtAction fieldAction = new ExtAction(bundle, "", "Insert_field_tip", ImageUtil.loadMenuIcon("newinput.png")) {
            public void actionPerformed(ActionEvent e) {
                onInsertField(e);
            }
        };
        fieldAction.setResourceKey("InsertField");
        fieldAction.setPrimaryText("tbactionEmailInsertField");
        insertFieldButton.setActionCommand("myinsertfieldaction");
        insertFieldButton.installAction(fieldAction);

        label.setFont(new Font("SansSerif", Font.PLAIN, 12));

        // pop-up menu
        ExtJMenuItem sysAttach = new ExtJMenuItem(bundle, "System_attachment");
        // Both menu items report to this panel's actionPerformed, which tells them apart by action
        // command.
        sysAttach.addActionListener(this);
        attachMenu.add(sysAttach);

        ExtJMenuItem userDefinedAttach = new ExtJMenuItem(bundle,"User_defined_attachment");
        userDefinedAttach.addActionListener(this);
        attachMenu.add(userDefinedAttach);

        // A message without a body gets an empty document, so textPane, insertText and setHtmlMode
        // always have one to work on.
        if (document == null) {
            document = new ExtForumPostDocument();

        }
        textPane.setDocument(document);

        textPane.setFont(new Font("SansSerif", Font.PLAIN, 12));
        textPane.setCaretPosition(0);
        textPane.setMargin(new Insets(5,5,5,5));
        textPane.setForeground(Color.black);


        toolBar = new StyledDocumentToolBar();
        toolBar.addGroups(1);
        toolBar.addSeparator();
        toolBar.add(insertPictureButton);
        toolBar.add(attachButton);
        toolBar.addGroups(124);
        // With fieldMode -1 the separator and Insert Field button are left out entirely.
        if (fieldMode != -1)
        {
            toolBar.addSeparator();
            toolBar.add(insertFieldButton);
        }

        // Binds the toolbar to this pane so its style controls act on the pane's document.
        toolBar.setTextPane(textPane);

        /* First, the top panel */
        topPanel.setLayout(new BorderLayout());
        topPanel.setBorder(BorderFactory.createEmptyBorder(5,5,5,5));

        topPanel.add(toolBar, BorderLayout.SOUTH);

        /* Second the center panel, configuration is done through the next operations */
        centerPanel.setLayout(attachmentsLayout);
        centerPanel.setBorder(BorderFactory.createEmptyBorder(0,0,0,0));

        /* Now compose the whole stuff */
        setLayout(new BorderLayout());
        add(topPanel, BorderLayout.NORTH);
        add(centerPanel, BorderLayout.CENTER);

        scrollPane.getViewport().setBackground(Color.white);
        scrollPane.setAutoscrolls(true);
        scrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);

        scrollPane.setDoubleBuffered(true);
        scrollPane.getViewport().add(textPane, null);

        // All three panels share the readOnly flag and report back to this panel.
        imagePanel = new AttachmentItemPanel(this, readOnly);
        userAttachmentPanel = new AttachmentItemPanel(this, readOnly);
        attachmentPanel = new AttachmentItemPanel(this, readOnly);

        // All tabs are appended here; loadAttachments then calls updateAttachmentTabs, which
        // removes each tab whose panel is empty.
        tabbedPane.appendBundleTab(bundle,"Attachment_tab",attachmentPanel);
        tabbedPane.appendBundleTab(bundle,"User_Attachment_tab",userAttachmentPanel);
        tabbedPane.appendBundleTab(bundle,"HTML_Images_tab",imagePanel);
        tabbedPane.setMinimumSize(new Dimension(0,0));
        splitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT,scrollPane,tabbedPane);
        // A resize weight of 1.0 gives all extra height to the text area, so the attachment tabs
        // keep their size when the dialog grows.
        splitPane.setResizeWeight(1.0);
        splitPane.setDividerLocation(splitPane.getSize().height - splitPane.getInsets().bottom - splitPane.getDividerSize());
        centerPanel.add(splitPane, new GridBagConstraints(1, 2, 2, 1, 1.0, 1.0 ,
                GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(4,0,0,0),0,0));
        setToolBarEnabled(!htmlMode);

        loadAttachments();

        updateEnabledState();
    }

    /**
     * Callback method invoked when menu item
     * is selected.
     *
     * @param e the <code>ActionEvent</code> object.
     */
    public void actionPerformed(ActionEvent e) {
        // Each command is compared with the bundle text for the matching menu item key.
        if (e.getActionCommand() == bundle.getString("System_attachment")) {
            addSystemAttachment();
        } else if (e.getActionCommand() == bundle.getString("User_defined_attachment")) {
            addUserDefinedAttachment();
        }
    }

    /**
     * Callback method for the "Insert Picture" button.
     * Displays a file browser using the Picture
     * description.
     *
     * @param e the <code>ActionEvent</code> object.
     */
    public void onInsertPicture(ActionEvent e) {

        // The chooser only offers gif, jpg, jpeg and png files; cancelling leaves the document
        // unchanged.
        ExtJFileChooser browser = ExtJFileChooser.create("PLANNER");
        browser.setFileFilter(new ExtFileFilter(new String [] { "gif", "jpg", "jpeg", "png" }, bundle
                .getString("Picture_files")));
        browser.setDialogTitle(bundle.getString("Insert_Picture"));
        if (browser.showOpenDialog(Client.getFrame()) != JFileChooser.APPROVE_OPTION)
            return;

        File file = browser.getSelectedFile();
        // In HTML mode the picture becomes an image attachment and an IMG tag referencing it is
        // typed at the caret; an id of 3 gives the source "cid:IMAGE3". Otherwise the icon goes
        // straight into the styled text.
        if (htmlMode) {
            int id = addImage(new ExtImageIcon(file.getAbsolutePath()));
            String cid = "IMAGE"+id;
            insertText("<IMG SRC=\"cid:"+cid+"\" BORDER=0 HSPACE=0 VSPACE=0>");
        } else {
            textPane.insertIcon(ImageUtil.loadExtIcon(file.getAbsolutePath()));
        }
    }

    /**
     * Uses the attributes of the character at the caret so the new text matches its surroundings;
     * a selection is replaced, otherwise the text is inserted at the caret.
     */
    public void insertText(String text) {

        ExtForumPostDocument doc = (ExtForumPostDocument)textPane.getDocument();
        int pos = textPane.getCaretPosition();
        Element elem = doc.getCharacterElement(pos);
        AttributeSet aset = elem.getAttributes();
        int s= textPane.getSelectionStart();
        int e = textPane.getSelectionEnd();
        // Selection ends are ordered first: start 10 and end 4 become s=4, e=10, so 6 characters
        // are replaced.
        if(e < s) {
            int tmp = s;
            s = e;
            e = tmp;
        }
        try {
        if(s!=e) {
            doc.replace(s,e-s,text,aset);
        } else {
            doc.insertString(pos,text,aset);
        }
        } catch (BadLocationException ex) {
            ErrorProcessing.report(ex);
        }
    }

    /**
     * Same insertion rules as insertText, with the text chosen in the field dialog; nothing is
     * inserted unless the dialog reports success and returns non-null text.
     */
    public void onInsertField(ActionEvent e) {

        final InsertHeaderFieldsDlg dlg = new InsertHeaderFieldsDlg(Util.getSandbox(), fieldMode, true);
        dlg.show();
        if(dlg.getFieldData() && (dlg.getSelectedText() != null) ) {
            ExtForumPostDocument doc = (ExtForumPostDocument)textPane.getDocument();
            int pos = textPane.getCaretPosition();
            Element elem = doc.getCharacterElement(pos);
            AttributeSet aset = elem.getAttributes();
            int s= textPane.getSelectionStart();
            int end = textPane.getSelectionEnd();
            if(end < s) {
                int tmp = s;
                s = end;
                end = tmp;
            }
            try {
                if(s!=end) {
                    doc.replace(s,end-s,dlg.getSelectedText(),aset);
                } else {
                    doc.insertString(pos,dlg.getSelectedText(),aset);
                }
            } catch (BadLocationException be) {
                ErrorProcessing.report(be);
            }
        }
        // make sure the text pane gets activated no matter what
        textPane.requestFocusInWindow();
        // Focus and caret are restored even when the dialog was cancelled, since the modal dialog
        // took focus away from the pane.
        textPane.getCaret().setVisible(true);
    }


    /**
     * Displays the pop-up menu next to the
     * attach button.
     *
     * @param e the <code>ActionEvent</code> object.
     */
    public void showAttachMenu(ActionEvent e)
    {
	    // Opens the menu directly below the button by using the button height as the y offset.
	    attachMenu.show(attachButton, 0, attachButton.getHeight());
    }

    /**
     * Adds an image with a generated cid.
     *
     * @param icon the <code>ImageIcon</code> object.
     */
    public int addImage(ExtImageIcon icon) {
        // A cid of 0 asks for a generated one; onInsertPicture uses the returned number as the
        // cid.
        return addImageAttachment(icon, 0);
    }

    /**
     * Add an image. Cid is generated if 0.
     *
     * @param icon the <code>ImageIcon</code> object.
     */
    public int addImageAttachment(ExtImageIcon icon, int cid) {
        ImageAttachment image = new ImageAttachment(icon,cid);
        // Goes through addAttachment, so the image tab is refreshed and selected.
        return addAttachment(imagePanel,image);
    }

    /**
     * Adds an user-defined file field.
     *
     */
    public void addUserDefinedAttachment() {

        UserDefinedAttachmentDialog dlg = new UserDefinedAttachmentDialog(owner, fieldMode);
        dlg.show();
        // Only a dialog result of 1 adds the attachment; any other value discards it.
        if( dlg.getFieldData() == 1 ) {
            UserDefinedAttachment att = new UserDefinedAttachment(dlg.getAttachment());
            addAttachment(userAttachmentPanel,att);
        }
    }

    /**
     * Adds a file object.
     *
     * @param file the <code>File</code> object.
     */
    public void addFileAttachment(File file) {
        // Errors while creating the attachment are reported instead of being thrown to the caller.
        try {
            FileAttachment att = new FileAttachment(file);
            addAttachmentAndShow(attachmentPanel, att, true);
        } catch (Throwable t) {
            ErrorProcessing.report(t);
        }
    }

    /**
     * Adds a system-wide file object.
     *
     */
    public void addSystemAttachment() {
        try {
            ExtJFileChooser browser = ExtJFileChooser.create("EMAIL");
            int status = browser.showOpenDialog(this);
            if (status != JFileChooser.APPROVE_OPTION) return;

            File file = browser.getSelectedFile();
            // The chosen file must exist, be non-empty and be at most 1048576 bytes; each failed
            // check shows its own error and adds nothing.
            if (!file.exists()) {
                MessageDialog.showMessage(bundle,"File_does_not_exist","File_Not_Found",
                                            JOptionPane.ERROR_MESSAGE);
                return;
            }

            if (file.length() == 0) {
                MessageDialog.showMessage(bundle,"File_empty","Invalid_File",
                                            JOptionPane.ERROR_MESSAGE);
                return;
            }
            // A 2000000-byte file fails this test and triggers the too-large message with the
            // limit 1048576 as its argument.
            if (file.length() <= 1048576L) {
                FileAttachment att = new FileAttachment(file);
                addAttachmentAndShow(attachmentPanel, att, true);
            } else {
                MessageFormat.format(EmailContentsPanel.bundle.getString("File_too_large_0"),
                        Long.toString(1048576L));
                MessageDialog.showMessage(bundle,"File_too_large_0",
                        new Object[] { Long.toString(1048576L) },
                        "Invalid_File",
                        JOptionPane.ERROR_MESSAGE);

            }
        } catch (Throwable t) {
            ErrorProcessing.report(t);
        }
    }

    /**
     * Shows all of the attachments.
     */
    public void loadAttachments()
    {
        // Items are added with showTab false so tabs are not rebuilt per item; one
        // updateAttachmentTabs(true) at the end settles tabs and divider once. Each list must hold
        // the attachment type cast here, or the cast throws.
        if (fileAttachments != null)
        {
            // attachments
            for (int i = 0; i < fileAttachments.size(); i++)
            {
                addAttachmentAndShow(attachmentPanel, (FileAttachment) fileAttachments.get(i), false);
            }
        }

        if (userAttachments != null)
        {
            // attachments
            for (int i = 0; i < userAttachments.size(); i++)
            {
                addAttachmentAndShow(userAttachmentPanel, (UserDefinedAttachment) userAttachments.get(i), false);
            }
        }

        if (imageAttachments != null)
        {
            // attachments
            for (int i = 0; i < imageAttachments.size(); i++)
            {
                addAttachmentAndShow(imagePanel, (ImageAttachment) imageAttachments.get(i), false);
            }
        }

        // Passing true forces the divider to be set even if the tab area was already visible.
        updateAttachmentTabs(true);
    }

    /**
     * Enable/disable attachment tabs if attachment lists are empty.
     */
    public void updateAttachmentTabs(boolean resize)
    {
        // Empty panels lose their tab and non-empty ones get one, so the tab area only lists kinds
        // that have items.
        boolean hasFileAtt = attachmentPanel.hasItems();
        boolean hasUserAtt = userAttachmentPanel.hasItems();
        boolean hasImageAtt = imagePanel.hasItems();

        if (hasFileAtt)
            tabbedPane.appendBundleTab(bundle,"Attachment_tab",attachmentPanel);
        else
            tabbedPane.remove(attachmentPanel);

        if (hasUserAtt)
            tabbedPane.appendBundleTab(bundle,"User_Attachment_tab",userAttachmentPanel);
        else
            tabbedPane.remove(userAttachmentPanel);

        if (hasImageAtt)
            tabbedPane.appendBundleTab(bundle,"HTML_Images_tab",imagePanel);
        else
            tabbedPane.remove(imagePanel);

        boolean viewable = tabbedPane.isVisible();
        // The whole tab area is hidden when all three panels are empty.
        tabbedPane.setVisible(hasFileAtt || hasUserAtt || hasImageAtt);
        if ((!viewable && tabbedPane.isVisible()) || (resize && tabbedPane.isVisible()))
        {
            // Showing the tabs gives them 120 pixels plus inset and divider; with split height
            // 500, bottom inset 0 and divider size 5, tabHeight is 125 and the divider goes to
            // 375.
            int tabHeight = 120 + splitPane.getInsets().bottom + splitPane.getDividerSize();
            tabbedPane.setSize(tabbedPane.getWidth(),tabHeight);
            splitPane.setDividerLocation(splitPane.getSize().height - tabHeight);
        }
        else if (viewable && !tabbedPane.isVisible())
            splitPane.setDividerLocation(splitPane.getSize().height - splitPane.getInsets().bottom - splitPane.getDividerSize());
    }

    public int addAttachment(AttachmentItemPanel panel, Attachment item)
    {
        return addAttachmentAndShow(panel, item, true);
    }

    /**
     * showTab only controls whether tabs are refreshed; the panel's tab is selected either way,
     * and the panel's return value is passed through.
     */
    public int addAttachmentAndShow(AttachmentItemPanel panel, Attachment item, boolean showTab)
    {
        int result = panel.addAttachment(item);
        if (showTab)
            updateAttachmentTabs(false);
        tabbedPane.setSelectedComponent(panel);
        return result;
    }

    /**
     * Makes sure focus moves to the text pane only on the first resize, not on every later one.
     */
    private boolean focusPending = true;
    /**
     * @see java.awt.event.ComponentListener#componentResized(java.awt.event.ComponentEvent)
     */
    public void componentResized(ComponentEvent ce)
    {
        //avoid focus problems
        if (focusPending)
        {
            // The first resize comes once the panel has been laid out, the point where a focus
            // request can reach the text pane.
            textPane.requestFocus();
            focusPending = false;
        }
    }

    /**
     * @see java.awt.event.ComponentListener#componentMoved(java.awt.event.ComponentEvent)
     */
    public void componentMoved(ComponentEvent ce)
    {
    }

    /**
     * @see java.awt.event.ComponentListener#componentShown(java.awt.event.ComponentEvent)
     */
    public void componentShown(ComponentEvent ce)
    {
    }

    /**
     * @see java.awt.event.ComponentListener#componentHidden(java.awt.event.ComponentEvent)
     */
    public void componentHidden(ComponentEvent ce)
    {
    }
}
