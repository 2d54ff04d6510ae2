/*
 * Renders one message as a panel: a title row with reply, edit and delete buttons, a posted-by row
 * with author and date, a read-only body showing the post's document, and a grid of attachment
 * panels. The mode and the current user decide which buttons exist, and buildLayout arranges only
 * those. Each action edits the shared NotesDialog: it changes dialog.messages or the post, queues
 * changed records through NotesDialog.setStateAndAdd into dialog.contents, dialog.threadList or
 * dialog.attachments, and ends with dialog.addMessage. Reply and edit also unlock the thread after
 * a successful post.
 */
package com.selsaza.psnext.mywork;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.collaboration.BasicForumThread;
import com.selsaza.psnext.collaboration.CollaborationUtilities;
import com.selsaza.psnext.collaboration.ForumAttachment;
import com.selsaza.psnext.collaboration.ForumAttachmentLink;
import com.selsaza.psnext.collaboration.ForumAttachmentPanel;
import com.selsaza.psnext.collaboration.ForumAttachmentPanelContainer;
import com.selsaza.psnext.collaboration.ForumMessage;
import com.selsaza.psnext.collaboration.ForumMessageEditDialog;
import com.selsaza.psnext.collaboration.ForumToolbarButton;
import com.selsaza.psnext.images.ImageUtil;
import com.selsaza.psnext.util.BundleString;
import com.selsaza.psnext.util.ErrorProcessing;
import com.selsaza.psnext.util.ExtGridBagLayout;
import com.selsaza.psnext.util.ExtJLabel;
import com.selsaza.psnext.util.ExtJTextPane;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.ExtSimpleDateFormat;
import com.selsaza.psnext.util.MessageDialog;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Date;
import java.util.ResourceBundle;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingConstants;
import javax.swing.text.DefaultCaret;

public class NotesMessagePanel extends JPanel 
implements ForumAttachmentPanelContainer {
    public static final long serialVersionUID = -6044511510413266261L;
    public static ResourceBundle resourceBundle = ExtResourceBundle.forBaseName("mywork.NotesMessagePanel");

    public ExtGridBagLayout layout;
    public ExtJLabel titleLabel;
    public ForumToolbarButton replyButton;
    public ForumToolbarButton editButton;
    public ForumToolbarButton deleteButton;
    public ExtJTextPane bodyPane;
    public ExtJLabel topSeparator,
                 bottomSeparator,
                 postedByLabel,
                 authorLabel,
                 dateLabel;
    public JScrollPane scrollPane;
    public boolean canDelete,
                 canEdit,
                 canReply;
    public NotesDialog dialog;
    public ForumMessage message;
    /**
     * Only the values 0 to 4 are tested; any other mode leaves canDelete, canEdit and canReply at
     * false.
     */
    public int mode;
    
    public JPanel attachmentPanel = new JPanel ();
    /**
     * The 0 rows argument lets the grid add a new row for every three attachment panels.
     */
    public GridLayout attachmentLayout = new GridLayout (0, 3);
    
   
    public NotesMessagePanel (NotesDialog dialog, JScrollPane scrollPane, ForumMessage message, int mode) 
    {
        try 
        {
            this.dialog = dialog;
            this.mode = mode;
            this.message = message;
            this.scrollPane = scrollPane;

           
            // Modes 0 and 1 allow no action, so the panel is display only.
            if (this.mode == 0 || this.mode == 1)
                canDelete = canEdit = canReply = false;

            
            if (this.mode == 2 || this.mode == 3) 
            {
                // Edit and delete require the message's getThreadId() to equal the current user's
                // person ID; replying is allowed either way.
                if (message.getThreadId() == Client.getCurrentUser().getPersonID()) 
                {
                    canDelete = true;
                    canEdit = true;
                } 
                else 
                {
                    canDelete = false;
                    canEdit = false;
                }
                
                canReply = true;
            }

           
            // Mode 4 always allows delete and reply, while edit still needs the same ID match.
            if (this.mode == 4) 
            {
                canDelete = true;
                canReply = true;
                if (message.getThreadId() == Client.getCurrentUser().getPersonID())
                    canEdit = true;
                else
                    canEdit = false;
            }

            // The permission flags must be set first because createComponents and buildLayout
            // create and place buttons only for allowed actions; the body font is applied after
            // buildLayout.
            createComponents ();
            buildLayout ();
            Font font = new Font("SansSerif", Font.PLAIN, 12);
            bodyPane.setFont(font);
        } 
        catch (Exception e) 
        {
            ErrorProcessing.logError(e, "Initialization error in NotesMessagePanel");
        }
    }

    public void createComponents ()
    {
        layout = new ExtGridBagLayout ();
        titleLabel = new ExtJLabel ();
        replyButton = new ForumToolbarButton ();
        
        // Edit and delete buttons are created only when allowed and stay null otherwise, so every
        // later use checks the same flag.
        if (canEdit)
            editButton = new ForumToolbarButton ();
        
        if (canDelete)
            deleteButton = new ForumToolbarButton ();

        try
        {
            bodyPane = new ExtJTextPane ();
            bodyPane.setCaret (new DefaultCaret () {
                @Override
                public void adjustVisibility (Rectangle r) 
                {
                    // This is to ensure the JTextPane never tries to scroll (forcibly) itself.
                }
            });

            // The non-scrolling caret is installed before the document is set, so loading the
            // document already uses it.
            bodyPane.setDocument (message.post.getDocument());
        }
        catch (Throwable th)
        {
        }

        topSeparator = new ExtJLabel ();
        bottomSeparator = new ExtJLabel ();
        postedByLabel = new ExtJLabel ();
        authorLabel = new ExtJLabel ();
        dateLabel = new ExtJLabel ();
    }

    /**
     * Lays the panel out in six grid rows: top separator, title with buttons, bottom separator,
     * posted-by line, body, and attachments. The title spans columns 0 to 2 and the buttons take
     * the columns after it, so wide rows span 3 plus the button count.
     */
    private void buildLayout () 
        throws Exception
    {
        setLayout(layout);

        titleLabel.setBackground(new Color(255,255,192));
        titleLabel.setFont(new Font("SansSerif", Font.BOLD, 12));
        titleLabel.setForeground(Color.black);
        titleLabel.setMaximumSize(new Dimension(20000, 22));
        titleLabel.setMinimumSize(new Dimension(1, 22));
        titleLabel.setPreferredSize(new Dimension(50, 22));
        // The leading space keeps the title text off the panel's left edge.
        titleLabel.setText(" " + message.getText());

        if (canReply) 
        {
            replyButton.setBackground(new Color(255,255,192));
            replyButton.setBorder(null);
            replyButton.setMaximumSize(new Dimension(32, 22));
            replyButton.setMinimumSize(new Dimension(32, 22));
            replyButton.setPreferredSize(new Dimension(32, 22));
            replyButton.setToolTipText(resourceBundle.getString("Reply_to_Message"));
            replyButton.setFocusPainted(false);
            replyButton.setIcon(ImageUtil.loadIcon("quote.png"));
            replyButton.setPressedIcon(ImageUtil.loadIcon("quotedown.png"));
            replyButton.setMargin(new Insets(1, 1, 1, 1));
            replyButton.addActionListener (new ActionListener () 
            {                        
                @Override
                public void actionPerformed (ActionEvent e) 
                {
                    onReplyClicked (e);
                }
            });        
        }

        if (canEdit) 
        {
            editButton.setBackground(new Color(255,255,192));
            editButton.setMaximumSize(new Dimension(32, 22));
            editButton.setMinimumSize(new Dimension(32, 22));
            editButton.setPreferredSize(new Dimension(32, 22));
            editButton.setToolTipText(resourceBundle.getString("Edit_Message"));
            editButton.setFocusPainted(false);
            editButton.setIcon(ImageUtil.loadIcon("editwide.png"));
            editButton.setPressedIcon(ImageUtil.loadIcon("editwided.png"));
            editButton.setMargin(new Insets(1, 1, 1, 1));
            editButton.addActionListener (new ActionListener () 
            {
                @Override
                public void actionPerformed (ActionEvent e) 
                {
                    onEditClicked (e);
                }
            });
        }

        if (canDelete) 
        {
            deleteButton.setBackground(new Color(255,255,192));
            deleteButton.setBorder(null);
            deleteButton.setMaximumSize(new Dimension(32, 22));
            deleteButton.setMinimumSize(new Dimension(32, 22));
            deleteButton.setPreferredSize(new Dimension(32, 22));
            deleteButton.setToolTipText(resourceBundle.getString("Delete_Message"));
            deleteButton.setFocusPainted(false);
            deleteButton.setIcon(ImageUtil.loadIcon("erasewide.png"));
            deleteButton.setPressedIcon(ImageUtil.loadIcon("erasewided.png"));
            deleteButton.setMargin(new Insets(1, 1, 1, 1));
            deleteButton.addActionListener (new ActionListener () 
            {
                @Override
                public void actionPerformed (ActionEvent e) 
                {
                    onDeleteClicked (e);
                }
            });
        }

        bodyPane.setMargin(new Insets(4, 4, 4, 4));
        // The body only displays the message; changes go through the edit dialog.
        bodyPane.setEditable (false);

        setBackground(new Color(255,255,192));
        topSeparator.setBackground(Color.black);
        topSeparator.setMaximumSize(new Dimension(1, 1));
        topSeparator.setMinimumSize(new Dimension(1, 1));
        topSeparator.setOpaque(true);
        topSeparator.setPreferredSize(new Dimension(1, 1));
        
        bottomSeparator.setPreferredSize(new Dimension(1, 1));
        bottomSeparator.setOpaque(true);
        bottomSeparator.setMinimumSize(new Dimension(1, 1));
        bottomSeparator.setMaximumSize(new Dimension(1, 1));
        bottomSeparator.setBackground(Color.black);

        postedByLabel.setForeground(new Color(102,102, 152));
        postedByLabel.setOpaque(true);
        postedByLabel.setBundleText(resourceBundle, "Posted_by");
        postedByLabel.setBackground(Color.white);
        postedByLabel.setFont(new Font("SansSerif", Font.PLAIN, 12));
        postedByLabel.setHorizontalAlignment(SwingConstants.LEFT);
        postedByLabel.setHorizontalTextPosition(SwingConstants.LEFT);

        authorLabel.setBackground(Color.white);
        authorLabel.setFont(new Font("SansSerif", Font.BOLD, 12));
        authorLabel.setText(" " + message.getPost().getAuthorName() + " ");
        authorLabel.setForeground(new Color(102,102, 152));
        authorLabel.setOpaque(true);
        authorLabel.setHorizontalAlignment(SwingConstants.LEFT);
        authorLabel.setHorizontalTextPosition(SwingConstants.LEFT);

        dateLabel.setBackground(Color.white);
        dateLabel.setFont(new Font("SansSerif", Font.PLAIN, 12));
        dateLabel.setText(resourceBundle.getString("at") +  ExtSimpleDateFormat.
                                                        getDateTimeFormat(1, 0).
                                                        format(message.getDate()));
        dateLabel.setForeground(new Color(102,102, 152));
        dateLabel.setOpaque(true);
        dateLabel.setHorizontalAlignment(SwingConstants.LEFT); 
        dateLabel.setHorizontalTextPosition(SwingConstants.LEFT);

        int numButtons = 0;
        if (canDelete)
            numButtons++;
        if (canEdit)
            numButtons++;
        if (canReply)
            numButtons++;
        
        // Example: with all three buttons numColsTotal is 6; with only reply it is 4.
        int numColsTotal = 3 + numButtons;

        add(topSeparator, new GridBagConstraints(0, 0, numColsTotal, 1, 0.100, 0.0, 
                                                 GridBagConstraints.SOUTH, GridBagConstraints.HORIZONTAL,
                                                 new Insets(0, 0, 0, 0), 
                                                 0, 0)); 
        add(titleLabel, new GridBagConstraints(0, 1, 3, 1, 0.100, 0.0,
                                               GridBagConstraints.CENTER,
                                               GridBagConstraints.HORIZONTAL,
                                               new Insets(0, 0, 0, 0), 
                                               0, 0));
        
        // Buttons sit left to right in the order reply, edit, delete from column 3: with three
        // buttons they take columns 3, 4 and 5; with two, delete moves to column 4; with one, it
        // takes column 3.
        int replyCol = 3;
        int editCol = 3;
        int deleteCol = 3;
        
        if (numButtons == 2) 
        {
            deleteCol = 4;
        }   
       
        if (numButtons == 3)
        {
            editCol = 4;
            deleteCol = 5;
        }
        
        if (canReply)
            add(replyButton, new GridBagConstraints(replyCol, 1, 1, 1, 0.0, 0.0,
                                                    GridBagConstraints.SOUTHEAST,
                                                    GridBagConstraints.NONE,
                                                    new Insets(0, 0, 0, 0), 
                                                    0, 0));
        if (canEdit)
            add(editButton, new GridBagConstraints(editCol, 1, 1, 1, 0.0, 0.0,
                                                   GridBagConstraints.CENTER,
                                                   GridBagConstraints.NONE,
                                                   new Insets(0, 0, 0, 0), 
                                                   0, 0));    
        
        if (canDelete)
            add(deleteButton, new GridBagConstraints(deleteCol, 1, 1, 1, 0.0, 0.0,
                                                     GridBagConstraints.CENTER,
                                                     GridBagConstraints.NONE,
                                                     new Insets(0, 0, 0, 0), 
                                                     0, 0));

        add(bottomSeparator, new GridBagConstraints(0, 2, numColsTotal, 1, 0.0, 0.0, 
                                                    GridBagConstraints.CENTER, 
                                                    GridBagConstraints.HORIZONTAL,
                                                    new Insets(0, 0, 0, 0), 
                                                    0, 0));  
        add(postedByLabel, new GridBagConstraints(0, 3, 1, 1, 0.0, 0.0,
                                                  GridBagConstraints.WEST,
                                                  GridBagConstraints.NONE,
                                                  new Insets(0, 0, 0, 0), 
                                                  0, 0));
        add(authorLabel, new GridBagConstraints(1, 3, 1, 1, 0.0, 0.0,
                                                GridBagConstraints.CENTER,
                                                GridBagConstraints.NONE,
                                                new Insets(0, 0, 0, 0), 
                                                0, 0));
        // The date label starts at column 2, spans four columns and has the row's only nonzero
        // horizontal weight, so it absorbs the spare width after the two fixed labels.
        add(dateLabel, new GridBagConstraints(2, 3, 4, 1, 1.000, 0.0,
                                              GridBagConstraints.CENTER,
                                              GridBagConstraints.HORIZONTAL,
                                              new Insets(0, 0, 0, 0), 
                                              0, 0));
        // Weighty 55 against 0.1 for the attachment row gives the body nearly all spare vertical
        // space.
        add(bodyPane, new GridBagConstraints(0, 4, numColsTotal, 1, 0.100, 55.0,
                                             GridBagConstraints.CENTER,
                                             GridBagConstraints.BOTH,
                                             new Insets(0, 0, 0, 0), 
                                             0, 0));
        // Layout the attachment panel.
        attachmentPanel.setBackground (Color.WHITE);
        attachmentPanel.setLayout (attachmentLayout);
        add (attachmentPanel, new GridBagConstraints(0, 5, numColsTotal, 1, 1.0, 0.1, 
                                                     GridBagConstraints.CENTER, 
                                                     GridBagConstraints.BOTH,
                                                     new Insets(0, 0, 0, 0), 
                                                     0, 0));             
        
        
        // Each attachment link of the post gets its own panel, built with the same mode that set
        // this panel's permissions.
        for (int idx = 0; idx < message.post.attachmentLinks.size(); idx++)
        {
            ForumAttachmentPanel panel = new ForumAttachmentPanel (this, 
                                                                   message, 
                                                                   (ForumAttachmentLink) message.post.attachmentLinks.get (idx), 
                                                                   mode);
            attachmentPanel.add (panel);
        }
    }
    
    /**
     * Removes an attachment from the message and from the user interface.
     */
    @Override
    public void removeAttachment (ForumAttachmentPanel panel)
    {
        // The deletion call runs first in the same try block, so if it throws, the link list and
        // the UI are left unchanged and the error is reported.
        try
        {
            // Record deletion of attachments.
            CollaborationUtilities.deleteAttachments (panel.ownerLink.getAttachmentId(), panel.ownerLink.getPosition () /* # of segments */);
            
            // Update the posting in the local list.
            message.getPost ().attachmentLinks.remove (panel.ownerLink);
            // The post is queued in dialog.contents with state 3 after its link list has changed.
            NotesDialog.setStateAndAdd (message.getPost (), 3, dialog.contents);
            
            // Remove panel from UI.
            remove (panel);
            
            // Refresh UI.
            doLayout();
            repaint();
            
            // Refresh parent panel.
            dialog.addMessage(message);
        }
        catch (Throwable th)
        {
            ErrorProcessing.report (th);
        }
    }
    
  
    /**
     * Deletes this message after confirmation: it removes it from dialog.messages, queues each
     * attachment segment and the post for deletion, queues the thread as changed, and hands the
     * message to dialog.addMessage.
     */
    public void onDeleteClicked (ActionEvent e) 
    {
        // 0 is the confirming answer; any other answer leaves everything unchanged.
        if (MessageDialog.showConfirmation(dialog, new BundleString(resourceBundle, "Are_you_sure_you_want"),
                                           new BundleString(resourceBundle, "Confirm_Post_Deletion")) == 0) {
  
            dialog.messages.remove(message);
   
            Date deleteDate = new Date();
   
            for (int idx = 0; idx < message.post.attachmentLinks.size(); idx++)
            {
                ForumAttachmentLink link = (ForumAttachmentLink) message.post.attachmentLinks.get (idx);
                // One ForumAttachment record per segment is queued with state 4; a link with
                // position 3 yields records for segments 0, 1 and 2, all sharing deleteDate.
                for (int pos = 0; pos < link.getPosition(); pos++)
                    NotesDialog.setStateAndAdd (new ForumAttachment (link.getName(), link.getAttachmentId (), 0L, 0L, deleteDate, pos), 
                                                4, dialog.attachments);
            }
        
            // The post goes to dialog.contents with state 4 and the thread to dialog.threadList
            // with state 3.
            NotesDialog.setStateAndAdd (message.getPost(), 4, dialog.contents);
   
            NotesDialog.setStateAndAdd(dialog.thread, 3, dialog.threadList);

            dialog.addMessage(message);
        }
    }
    
    /**
     * Builds a reply draft, lets the user edit it in ForumMessageEditDialog, and if it is posted,
     * adds it to the thread, updates the thread's last poster, post count and date, queues both
     * records, refreshes the dialog and unlocks the thread.
     */
    public void onReplyClicked (ActionEvent e) 
    {
        try
        {
            // The draft's title is the original title with the Re_ prefix and its body is the
            // original document under a quoting header.
            ForumMessage dummyPost = new ForumMessage();
            dummyPost.setParentId(Client.getCurrentUser().getPersonID());
            dummyPost.getPost().setAuthor(Client.getCurrentUser().getPersonName());
            dummyPost.setText(resourceBundle.getString("Re_") + message.getText());

            // The header reads On, the original date in the same format as dateLabel, a comma, the
            // author name, then posted_.
            String quote = resourceBundle.getString("On") +  ExtSimpleDateFormat.
                                                                getDateTimeFormat(1, 0).
                                                                format(message.getDate()) + ", " 
                                                          + message.getPost().getAuthorName() + resourceBundle.getString("posted_");
            dummyPost.getPost().setDocument (message.getPost().getDocument().createWithTitle (quote));

            ForumMessageEditDialog editDialog = new ForumMessageEditDialog(dummyPost, dialog.attachments,
                                                                          true, false, null, dialog.thread, 
                                                                          null);
            editDialog.show();
    
            // getFieldData() reports whether the draft was posted; when false nothing is queued
            // and the draft is dropped.
            boolean posted = editDialog.getFieldData();
    
            if (posted) 
            {
                // Thread key, a new ID from Client.getNextId(1) and the forum ID from the thread's
                // parent are set only after posting.
                dummyPost.setThreadId(dialog.thread.getThreadKey());
                dummyPost.setId (Client.getNextId(1));
                dummyPost.getPost().setForumId(dialog.thread.getParentId());
                dialog.messages.add(dummyPost);
    
                // The thread now shows the current user as last poster and gains one post.
                dialog.thread.setUserId(Client.getCurrentUser().getPersonID());
                dialog.thread.setDescription(Client.getCurrentUser().getPersonName().getDisplayName());
                dialog.thread.setPostCount(dialog.thread.getPostCount() + 1L);
                
                Date now = new Date();
                dialog.thread.setCreatedDate (now);
                // The read time is set to the thread's new created date, so this activity already
                // counts as read for the user.
                NotesDialog.recordReadTime(dialog.thread.getThreadKey (), dialog.thread.getCreatedDate());
    
                // The new post is queued with state 2 and the thread with state 3.
                NotesDialog.setStateAndAdd (dummyPost.getPost(), 2, dialog.contents);
                NotesDialog.setStateAndAdd (dialog.thread, 3, dialog.threadList);
    
                dialog.addMessage (dummyPost);
                // Unlock thread.
                CollaborationUtilities.unlockThread ((BasicForumThread) dialog.thread);
            }
        }
        catch (Throwable th)
        {
            ErrorProcessing.report (th);
        }
    }
    

    /**
     * Opens the edit dialog on this message; when posted, it marks the body and panel for
     * relayout, queues the post and thread with state 3, refreshes the dialog and unlocks the
     * thread.
     */
    public void onEditClicked (ActionEvent e) 
    {
        ForumMessageEditDialog editDialog = new ForumMessageEditDialog(message, dialog.attachments, 
                                                                      true, true, null, dialog.thread, 
                                                                      null);
        editDialog.show();
   
        boolean posted = editDialog.getFieldData();
        
        if (posted) 
        {
            bodyPane.invalidate();
            invalidate();
        
            NotesDialog.setStateAndAdd(message.getPost(), 3, dialog.contents);
            NotesDialog.setStateAndAdd(dialog.thread, 3, dialog.threadList);
  
            dialog.addMessage(message);
    
            // Unlock thread.
            CollaborationUtilities.unlockThread ((BasicForumThread) dialog.thread);    
        }
    }

}
