package com.selsaza.psnext.collaboration;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.fieldengine.EditableFieldModel;
import com.selsaza.psnext.fieldengine.Field;
import com.selsaza.psnext.fieldengine.FieldDataProvider;
import com.selsaza.psnext.fieldengine.FieldSandbox;
import com.selsaza.psnext.fieldengine.FilterList;
import com.selsaza.psnext.framework.DockableComponent;
import com.selsaza.psnext.images.ImageUtil;
import com.selsaza.psnext.reports.StateChangePanel;
import com.selsaza.psnext.util.CursorMgr;
import com.selsaza.psnext.util.DropShadowLineBreak;
import com.selsaza.psnext.util.ErrorProcessing;
import com.selsaza.psnext.util.ExtGridBagLayout;
import com.selsaza.psnext.util.ExtJFileChooser;
import com.selsaza.psnext.util.ExtJLabel;
import com.selsaza.psnext.util.ExtJTextArea;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.ExtSimpleDateFormat;
import com.selsaza.psnext.util.FormattedTextAutoTest;
import com.selsaza.psnext.util.Log;
import com.selsaza.psnext.util.MessageDialog;
import com.selsaza.psnext.util.Slot;
import com.selsaza.psnext.util.Util;
import com.selsaza.psnext.workflow.WorkFlowItem;
import com.selsaza.psnext.workflow.WorkFlowNode;
import com.selsaza.psnext.workflow.WorkFlowState;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.io.File;
import java.text.DateFormat;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.Scrollable;
import javax.swing.SwingConstants;
import javax.swing.text.DefaultCaret;

/**
 * This panel displays the details of a ForumFile.
 */
public class ForumFilePanel extends JPanel implements FormattedTextAutoTest,
        Scrollable, EditableFieldModel, ComponentListener
{
    public static final long serialVersionUID = -1595391056693909386L;
    private static Log log = Log.getLoggerFor(ForumFilePanel.class);
    
    /** resource bundle that holds the language dependent texts of this panel. */
    public static ResourceBundle resourceBundle = ExtResourceBundle.forBaseName("collaboration.ForumFilePanel");
    
    // Class-specific components
    /** This header panel displays the filename and the edit button of this file. */
    public CollaborationDetailsView.DetailsHeaderPanel detailsHeader = new CollaborationDetailsView.DetailsHeaderPanel();
    
    // Components for containing panel
    public ExtGridBagLayout mainLayout = new ExtGridBagLayout();
    
    // Display components
    public ExtJLabel filenameLabel = new ExtJLabel();
    public ExtGridBagLayout headerLayout = new ExtGridBagLayout();
    public FlatIconLabelButton openButton = new FlatIconLabelButton();
    public FlatIconLabelButton checkoutButton = new FlatIconLabelButton();
    public ExtJTextArea descriptionArea = new ExtJTextArea();
    public ExtJLabel descriptionLabel = new ExtJLabel();
    public ExtJLabel stateChangeLabel = new ExtJLabel();
    public ExtJLabel usernameLabel = new ExtJLabel();
    public ExtJLabel typeLabel = new ExtJLabel();
    public ExtJLabel dateLabel = new ExtJLabel();
    public ExtJLabel line1Label = new ExtJLabel();
    public ExtJLabel line2Label = new ExtJLabel();
    public ExtJLabel reasonLabel = new ExtJLabel();
    public ExtJLabel checkoutStatusLabel = new ExtJLabel();
    public FlatIconLabelButton editButton = new FlatIconLabelButton();
    public ExtJTextArea checkoutReasonArea = new ExtJTextArea();
    public static final Color borderColor = new Color(64,64,64);
    
    // Icons for checkout status
    public ImageIcon checkoutIcon;
    public ImageIcon checkoutDisabledIcon;
    public ImageIcon checkinIcon;
    public ImageIcon checkinDisabledIcon;
    public ImageIcon cannotCheckoutIcon;
    
    private ExtJLabel responsibleLabel = new ExtJLabel();
    private ExtJLabel responsibleNameLabel = new ExtJLabel();
    public ForumToolbarButton responsibleButton = null;
    
    public boolean canCheckOut = false;
    public boolean checkedOutByMe = false;
    public int accessLevel = 0;
    
    /** ForumFile this panel is displaying information about. */
    public ForumFile forumFile;
    
    public FlatIconLabelButton historyButton = new FlatIconLabelButton();
    public FlatIconLabelButton saveButton = new FlatIconLabelButton();
    public DockableComponent dockable;
    
    /** the data cache is used to communicate actions to the tree view. when
     *  an action is performed on a document in the right panel, the change
     *  must also be made in the tree view.
     */
    public CollaborationDataCache dataCache = null;
    
    /** this is the scrollpane the panel is added to. the width of the
     *  this panel must be same as the enclosing scrollpane to avoid
     *  an horizontal scroll bar.
     */
    private JScrollPane scrollPane = null;
    
    /** a vector of strings that keeps the texts of the permissable
     *  ForumFile state change buttons.
     */
    private Vector stateChangeItems = new Vector();
    
    /** the responsible text string. whenever possible this should
     *  hold the complete list of the responsible users for a
     *  particular ForumFile. it is generally used to get the complete
     *  text of the responsible user, in case what is displayed in the
     *  panel is clipped and could not be displayed fully.
     */
    private String responsibleText = "";
    
    /** this is the number of rows displayed in the state change
     *  panel. used to calculate the required gridbag constraints.
     */
    private int stateOffset = 0;
    
    public ForumFilePanel(DockableComponent dockable, CollaborationDataCache dataCache,
            JScrollPane scrollPane, ForumFile forumFile)
    {
        super();
        this.dockable = dockable;
        this.forumFile = forumFile;
        this.dataCache = dataCache;
        this.accessLevel = this.dataCache.getDocumentNode().getAccessLevel(true);
        this.scrollPane = scrollPane;
        checkinIcon = ImageUtil.loadIcon("checkin.png");
        checkinDisabledIcon = ImageUtil.loadIcon("checkind.png");
        checkoutIcon = ImageUtil.loadIcon("checkout.png");
        checkoutDisabledIcon = ImageUtil.loadIcon("checkoutd.png");
        cannotCheckoutIcon = ImageUtil.loadIcon("cannotcheckout.png");
        this.addComponentListener(this);

        try
        {
            // load data about file versions
            CollaborationUtilities.loadFileVersions(this.forumFile);
            
            // Initialize all the display controls
            initComponents();
            
            // text areas use a caret that never scrolls
            descriptionArea.setCaret(new noSelectionCaret());
            checkoutReasonArea.setCaret(new noSelectionCaret());

            // Checkout reason is always red
            reasonLabel.setForeground(Color.red);
            reasonLabel.setFont(reasonLabel.getFont().deriveFont(Font.BOLD));
            reasonLabel.setBundleText(resourceBundle,"Checkout_Reason_");
            
            descriptionArea.setWrapStyleWord(true);
            descriptionArea.setLineWrap(true);

            updateDetails();
            
            // Integer division truncates, so any file under 1024 bytes gives 0 here and is
            // labelled with its byte count instead; for example 3000 bytes gives 2 KB.
            int sizeKb = (int) this.forumFile.getFileSize()/1024;
            // An access level below 1 shows only the restricted-access text, hiding the size
            // whatever it is.
            if (accessLevel < 1)
            {
                filenameLabel.setFormattedText(resourceBundle,
                        "Access_restricted", new Object []{forumFile.getTitleOrFileName()});
            }
            else if (sizeKb == 0)
            {
                filenameLabel.setFormattedText(resourceBundle,
                        "file_bytes_", new Object []{forumFile.getTitleOrFileName(),
                                                     Long.valueOf(forumFile.getFileSize())});
            }
            else
            {
                filenameLabel.setFormattedText(resourceBundle,
                        "file_k_", new Object []{forumFile.getTitleOrFileName(),
                                                 Integer.valueOf(sizeKb)});
            }
            
            // The open button label is set only when the effective level is not 0; at level 0
            // initComponents has already hidden the content controls.
            if (getAccessLevel() != 0)
            {
                openButton.setBundleText(resourceBundle,"_HTML_B_Open_B_");
            }
        }
        catch(Exception e)
        {
            ErrorProcessing.reportWithContext(e, "Initialization error in ForumFilePanel");
        }
    }
    
    /** returns the access level for the enclosing ForumFile of this
     *  display panel.
     *  @return access level to the displayed ForumFile
     */
    private int getAccessLevel()
    {
        // a level of 4 on the parent document applies to the file too
        if (accessLevel == 4)
        {
            return 4;
        }
        
        // check if an access level has been set for us
        int perm = forumFile.getEffectivePermissionLevel();
        if (perm != -1)
        {
            return perm;
        }
        
        return accessLevel;
    }
    
    public Dimension getMinimumSize()
    {
        return new Dimension(1,1);
    }

    public Dimension getPreferredSize()
    {
        // set the horizontal width of the panel to match the enclosing
        // scroll pane -- otherwise a horizontal scrollbar is displayed
        int scrollWidth = scrollPane.getViewport().getWidth();
        return new Dimension(scrollWidth, (int) super.getPreferredSize().getHeight());
    }

    public Dimension getMaximumSize()
    {
        // set the horizontal width of the panel to match the enclosing
        // scroll pane -- otherwise a horizontal scrollbar is displayed
        int scrollWidth = scrollPane.getViewport().getWidth();
        return new Dimension(scrollWidth, Short.MAX_VALUE);
    }

    public void componentHidden(ComponentEvent e)
    {
    }

    public void componentMoved(ComponentEvent e)
    {
    }
    
    /** method called when the component is resized.
     *  @param ce The resize event being received.
     */
    public void componentResized(ComponentEvent ce)
    {
       updateResponsibleName();
    }

    public void componentShown(ComponentEvent e)
    {
        updateResponsibleName();
    }
    
    /** updates name of the responsible people for this ForumFile.
     *  the individual names are shown separated by comma and cut
     *  with '...' if the panel width is not enough; if the other
     *  names text loses less when fitted, that one is shown instead.
     */
    private void updateResponsibleName()
    {
        // Without a current workflow node the label keeps whatever text it has, and
        // responsibleText mirrors it so the formatted text stays consistent.
        if (forumFile.getCurrentWorkflowNode(Util.getSandbox()) != null)
        {
            String access = "";
            access = forumFile.getAccessNamesText();
            responsibleText = access;
            String fixedstring = fitTextToWidth(access);
            String grp = "";
            
            // A zero length difference means fitTextToWidth removed nothing, so the full names
            // text is shown unchanged.
            if (access.length() - fixedstring.length() == 0)
            {
                // no merging required, the given text is with in the size
                // of the panel
                access = access;
            }
            else
            {
                // text was truncated, compare with the other names text
                grp = forumFile.getAccessNames();
                String fixedgrp = fitTextToWidth(grp);
                // Whichever candidate loses fewer characters to truncation is shown; on a tie the
                // truncated names text is kept.
                if (grp.length() - fixedgrp.length() < access.length() - fixedstring.length())
                {
                    // use the grp text
                    access = fixedgrp;
                }
                else
                {
                    // use the truncated names
                    access = fixedstring;
                }
            }
            responsibleNameLabel.setText(access);
        }
        else
        {
            responsibleText = responsibleNameLabel.getText();
        }
    }
    
    /** helper method that returns a string with specified length to
     *  make sure that it can fit better in the panel horizontally.
     *  Specially useful to add ..., whenever the actual string is
     *  clipped.
     *
     *  @param text The actual text.
     *  @return The truncated text
     */
    private String fitTextToWidth(String text)
    {
        if (forumFile.getCurrentWorkflowNode(Util.getSandbox()) != null)
        {
            // truncate the text to required length
            responsibleLabel.setBundleText(resourceBundle,"_HTML_B_Responsible_B_HTML_");
            double width;
            // The 60 pixels leave room for the responsible button and insets beside the label. If
            // the panel is narrower, width goes negative and the loop cuts down to the first name.
            width = (double) getWidth() - responsibleLabel.getWidth() -60;
            // getGraphics returns null while the panel is not displayable, so this is only safe to
            // call once the panel has been shown or resized.
            while (width < getGraphics().getFontMetrics(responsibleNameLabel.getFont()).getStringBounds(text , getGraphics()).getWidth() )
            {
                // One trailing comma-separated name is dropped per pass. Each cut adds "..." but
                // lastIndexOf still finds the previous comma, so "A, B, C" becomes "A, B..." and
                // then "A...".
                int index = text.lastIndexOf(',');
                // With no comma left, or one only at position 0, the text cannot be shortened
                // further and is returned even if it still overflows.
                if (index>0)
                {
                    text = text.substring(0, index) + "...";
                }
                else
                {
                    break;
                }
            }
        }
        return text;
    }
    
    /** refreshes data displayed in the control. needed whenever actions such as
     *  check in / check out / responsible change etc are performed.
     */
    private void updateDetails()
    {
        // sanity check: must have versions!
        if (forumFile.versions.size() <= 0)
        {
            descriptionArea.setBundleText(resourceBundle,"This_file_appears_to_have");
            return;
        }
        
        ForumFileVersion ffv = (ForumFileVersion) forumFile.versions.getLast();
        long userId = forumFile.getOwnerUserId();
        // An owner id of 0 means the file is checked in. These flags are only ever set to true
        // here, so callers clear them before calling again, as onCheckoutClicked does.
        if (userId == 0)
        {
            this.canCheckOut = true;
        }
        else if (userId == Client.getCurrentUser().getPersonID())
        {
            this.checkedOutByMe = true;
        }
        
        // One reason for cannot check out is if it's checked out by
        // someone else, display username and checkout reason to let
        // user know.
        String chkoutReason = "";
        if (userId != 0)
        {
            String text = "";
            text += resourceBundle.getString("_HTML_FONT_COLOR") + Client.getPersonNameCache().getPersonName(userId).getDisplayName();
            text += resourceBundle.getString("_B_on_B_") + 
                    ExtSimpleDateFormat.getDateTimeFormat(DateFormat.LONG,DateFormat.FULL).format(forumFile.getModifiedDate());
            text += resourceBundle.getString("_BR_Reason_FONT_HTML_");
            reasonLabel.setText(text);
            
            // Show 'Checkout Reason' label since it's been filled in
            add(reasonLabel,  new GridBagConstraints(0, 17 + stateOffset, 2, 1, 1, 0.0
                    ,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                    new Insets(0, 12, 4, 12), 0, 0));
            checkoutReasonArea.setText(forumFile.getDescription());
        }
        else
        {
            // Hide 'Checkout Reason' label since it's empty
            remove(reasonLabel);
            checkoutReasonArea.setText("");
        }
        
        // load the summary field with the file description
        descriptionArea.setText(forumFile.getSummary());
        
        // If user has at least read permissions:
        if (accessLevel > 0)
        {
            // Show 'Posted by posted on' filled in with info
            if (ffv.getVersion() == 1)
            {
                usernameLabel.setFormattedText(resourceBundle,"_HTML_B_Posted_by_B_",
                        new Object[] {forumFile.getAuthorName()});
                dateLabel.setText(
                        resourceBundle.getString("_HTML_B_Posted_on_B_")
                        + ExtSimpleDateFormat.getDateTimeFormat(DateFormat.LONG,DateFormat.FULL).format(forumFile.getCreatedDate())
                        + resourceBundle.getString("_HTML_1"));
            }
            else
            {
                // originally
                // posted by _____ on _____
                // version _____ posted by _____ on _____
                usernameLabel.setFormattedText(resourceBundle,
                        "_HTML_B_Originally",
                        new Object []{forumFile.getAuthorName()});
                dateLabel.setText(
                        resourceBundle.getString("_HTML_B_Posted_by_start")
                        + Long.toString(forumFile.getLatestVersionId())
                        + resourceBundle.getString("_HTML_B_Posted_by_B_1")
                        + ffv.getPosterName() + resourceBundle.getString("_B_on_B_1")
                        + ExtSimpleDateFormat.getDateTimeFormat(DateFormat.LONG,DateFormat.FULL).format(ffv.getVersionDate()) + resourceBundle.getString("_HTML_1"));
            }
            
            // load the document type name on the input control
            DocumentType dt = forumFile.getDocumentType(Util.getSandbox());
            if (dt!=null)
            {
                typeLabel.setFormattedText(resourceBundle, "Document_type_", new Object []{dt.getName()});
                // A workflow item id of 0 or below means the document type has no workflow, and
                // the plain type text set above stays.
                if (dt.getWorkFlowItemId() > 0)
                {
                    WorkFlowState state = forumFile.getBinaryDetails().getWorkflowState();
                    if (state!=null)
                    {
                        forumFile.updateWorkflowState(Util.getSandbox(), false);
                        long nodeId = state.getLatestNodeId();
                        WorkFlowItem item = Util.getSandbox().getWorkFlowItems().findItemById(dt.getWorkFlowItemId());
                        if (item!=null)
                        {
                            WorkFlowNode node = item.findNodeById(nodeId);
                            if (node != null)
                            {
                                // When the workflow node resolves, this text replaces the plain
                                // document-type text with the state name and the type name.
                                typeLabel.setFormattedText(resourceBundle,
                                    "_HTML_B_State_FONT_COLOR_1111DD_",
                                    new Object[] {node.getName(), dt.getName()});         
                            }
                        }
                    }
                }
            }
            else
            {
                typeLabel.setText("");
            }
            
            // enable or disable the checkout button based on permissions
            checkoutStatusLabel.setText("");
            // Below level 2 the file can still be checked in by its owner; everyone else gets a
            // disabled button.
            if (getAccessLevel() < 2 && checkedOutByMe == false)
            {
                // checkout/checkin controls -- only enabled if you can do it
                checkoutButton.setBundleText(resourceBundle,"_HTML_B_Can_t_Check");
                checkoutButton.setIcon(cannotCheckoutIcon);
                checkoutButton.setDisabledIcon(cannotCheckoutIcon);
                checkoutButton.setEnabled(false);
            }
            else
            {
                if(canCheckOut)
                {
                    checkoutButton.setBundleText(resourceBundle,"_HTML_B_Check_Out_B_");
                    checkoutButton.setIcon(checkoutIcon);
                    checkoutButton.setEnabled(true);
                }
                else if(checkedOutByMe)
                {
                    checkoutButton.setBundleText(resourceBundle,"_HTML_B_Check_In_B_");
                    checkoutButton.setIcon(checkinIcon);
                    checkoutButton.setEnabled(true);
                }
                else
                {
                    // This branch is reached only when another user holds the checkout, so userId
                    // is non-zero and the person lookup has an id to resolve.
                    checkoutButton.setText(resourceBundle.getString("_HTML_B_Can_t_Check1")
                        + Client.getPersonNameCache().getPersonName(userId).getDisplayName() 
                        + resourceBundle.getString("_B_B_HTML_"));
                    checkoutButton.setTipFromBundle(resourceBundle,"Cant_checkout_Tip");
                    checkoutButton.setIcon(cannotCheckoutIcon);
                    checkoutButton.setDisabledIcon(cannotCheckoutIcon);
                    checkoutButton.setEnabled(false);
                }
            }
            
            // load the responsible person  field with the names assigned
            responsibleLabel.setBundleText(resourceBundle,"_HTML_B_Responsible_B_HTML_");
            if (forumFile.getCurrentWorkflowNode(Util.getSandbox()) != null)
            {
                responsibleNameLabel.setText( forumFile.getAccessNames());
            }
            responsibleText = forumFile.getAccessNamesText();
        } // end user has at least read access
        
        // update setup
        this.validate();
        detailsHeader.validate();
    }
    
    /** Sets the visibility of controls that constitute the content,
     *  ie everything under the header.
     */
    private void setContentVisible(boolean visible)
    {
        openButton.setVisible(visible);
        checkoutButton.setVisible(visible);
        historyButton.setVisible(visible);
        saveButton.setVisible(visible);
        editButton.setVisible(visible);

        // Only the name is set here, so the filename label stays visible when the content is
        // hidden.
        filenameLabel.setName("labelFilename");
        descriptionLabel.setVisible(visible);
        stateChangeLabel.setVisible(visible);
        if (responsibleButton != null)
        {
            responsibleButton.setVisible(visible);
        }
        typeLabel.setVisible(visible);
        dateLabel.setVisible(visible);
        reasonLabel.setVisible(visible);
        checkoutStatusLabel.setVisible(visible);
        responsibleLabel.setVisible(visible);
        responsibleNameLabel.setVisible(visible);
        descriptionArea.setVisible(visible);
    
        checkoutReasonArea.setVisible(visible);
    }
    
    private void initComponents() throws Exception
    {
        this.setName("panelCollabFiles");
        openButton.setName("bCollabFilesOpen");
        checkoutButton.setName("bCollabFilesCheckOut");
        historyButton.setName("bCollabFilesHistory");
        saveButton.setName("bCollabFilesSave");
        editButton.setName("bEditDocument");
        filenameLabel.setName("labelFilename");
        descriptionLabel.setName("labelLabel2");
        stateChangeLabel.setName("labelStateChange");
        usernameLabel.setName("labelUsername");
        typeLabel.setName("labelType");
        dateLabel.setName("labelDate");
        line1Label.setName("labelLine1");
        line2Label.setName("labelLine2");
        reasonLabel.setName("labelReason");
        checkoutStatusLabel.setName("labelCheckoutStatus");
        responsibleLabel.setName("labelResponsiblePersonLabel");
        responsibleNameLabel.setName("labelResponsiblePerson");
        descriptionArea.setName("taDesc");
        checkoutReasonArea.setName("taCheckoutReason");
        this.setBackground(Color.white);
        this.setOpaque(true);
        this.setLayout(mainLayout);
        line1Label.setBackground(borderColor);
        line1Label.setOpaque(true);
        line2Label.setBackground(borderColor);
        line2Label.setOpaque(true);
        detailsHeader.setOpaque(true);
        detailsHeader.setLayout(headerLayout);
        filenameLabel.setFont( new java.awt.Font("Dialog", Font.BOLD, 12));
        filenameLabel.setHorizontalAlignment(SwingConstants.LEFT);
        filenameLabel.setBundleText(resourceBundle,"File_not_loaded");
        checkoutButton.addActionListener(new ActionListener(){
            public void actionPerformed(ActionEvent e)
            {
                onCheckoutClicked(e);
            }});
        checkoutButton.setIcon(ImageUtil.loadIcon("checkout.png"));
        checkoutButton.setFocusPainted(false);
        descriptionArea.setBorder(null);
        descriptionArea.setBorder(BorderFactory.createEmptyBorder());
        descriptionArea.setBackground(Color.white);
        descriptionArea.setForeground(Color.black);
        descriptionArea.setOpaque(true);
        descriptionLabel.setFont( new java.awt.Font("Dialog", Font.BOLD, 12));
        descriptionLabel.setBundleText(resourceBundle,"Description");
        descriptionLabel.setLabelFor(descriptionArea);
        stateChangeLabel.setFont( new java.awt.Font("Dialog", Font.BOLD, 12));
        stateChangeLabel.setBundleText(resourceBundle,"Change_document_state_");

        historyButton.setFocusPainted(false);
        historyButton.setIcon(ImageUtil.loadIcon("history.png"));
        historyButton.addActionListener(new ActionListener(){
            public void actionPerformed(ActionEvent e)
            {
                onHistoryClicked(e);
            }});
        historyButton.setBundleText(resourceBundle,"_HTML_B_History_B");
        saveButton.setBundleText(resourceBundle,"_HTML_B_Save_As_B");
        saveButton.addActionListener(new ActionListener(){
            public void actionPerformed(ActionEvent e)
            {
                onSaveAs(e);
            }});

        editButton.setOpaque(false);
        editButton.setMaximumSize(new Dimension(24, 23));
        editButton.setMinimumSize(new Dimension(24, 23));
        editButton.setPreferredSize(new Dimension(24, 23));
        editButton.setTipFromBundle(resourceBundle,"Edit_File_Description");
        editButton.setFocusPainted(false);
        editButton.setIcon(ImageUtil.loadIcon("editwide.png"));
        editButton.addActionListener(new java.awt.event.ActionListener()
                {public void actionPerformed(ActionEvent e){
                    onEditDocument(e);
                } });
        
        // this adds all the state change buttons and updates the label so
        // we have to add it into the layout before calling layoutComponents().
        stateOffset = addStateChangePanel();
        layoutComponents();
        
        checkoutReasonArea.setForeground(new Color(88,0,0));
        checkoutReasonArea.setBackground(Color.white);
        checkoutReasonArea.setOpaque(true);
        checkoutReasonArea.setFont(new java.awt.Font("SansSerif", 0, 12));
        checkoutReasonArea.setAlignmentY((float) 0.0);
        checkoutReasonArea.setWrapStyleWord(true);
        checkoutReasonArea.setLineWrap(true);
        checkoutReasonArea.setEditable(false);
        checkoutReasonArea.setBorder(BorderFactory.createEmptyBorder());
        
        descriptionArea.setFont(new java.awt.Font("SansSerif", 0, 12));
        descriptionArea.setAlignmentY((float) 0.0);
        descriptionArea.setEditable(false);
        
        // Level 0 hides all content controls and shows only the restricted-access text with its
        // icon.
        if (getAccessLevel() == 0)
        {
            usernameLabel.setIcon(cannotCheckoutIcon);
            usernameLabel.setBundleText(resourceBundle,"Access_to_doc_restricted");
            setContentVisible(false);
        }
        else
        {
            usernameLabel.setIcon(null);
            setContentVisible(true);
            
            // towards the top of the page -- open and save as
            openButton.setTipFromBundle(resourceBundle,"File_Open_Desc");
            openButton.setIcon(ImageUtil.loadIcon("fileopen.png"));
            openButton.setFocusPainted(false);
            openButton.setHorizontalAlignment(SwingConstants.LEFT);
            openButton.addActionListener(new ActionListener(){
                public void actionPerformed(ActionEvent e)
                {
                    onOpenFile(e);
                }});
            saveButton.setIcon(ImageUtil.loadIcon("filesave.png"));
            saveButton.setFocusPainted(false);
        }
    }
    
    private void layoutComponents()
    {
        if (forumFile.getCurrentWorkflowNode(Util.getSandbox()) != null)
        {
            responsibleButton = new ForumToolbarButton();
            responsibleButton.setName("bResponsible");
            responsibleButton.setMaximumSize(new Dimension(20,20));
            responsibleButton.setMinimumSize(new Dimension(20,20));
            responsibleButton.setPreferredSize(new Dimension(20,20));
            responsibleButton.setContentAreaFilled(false);
            responsibleButton.setText("");
            responsibleButton.addActionListener(new ActionListener(){
                public void actionPerformed(ActionEvent e)
                {
                    onResponsibleClicked(e);
                }});
            
            responsibleButton.setIcon(ImageUtil.loadIcon("responsiblepeople.png"));
    
            // the responsible label, names and button share their own panel
            JPanel responsibleInnerPanel = new JPanel();
            responsibleInnerPanel.setOpaque(false);
            responsibleInnerPanel.setLayout(new ExtGridBagLayout());
            responsibleInnerPanel.setBorder(BorderFactory.createEmptyBorder());
            responsibleInnerPanel.add(responsibleLabel,  new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0
                ,GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(0, 6, 0, 6), 0, 0));
            responsibleInnerPanel.add(responsibleNameLabel,  new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0
                ,GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0), 0, 0));
            responsibleInnerPanel.add(responsibleButton,  new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0
                ,GridBagConstraints.CENTER, GridBagConstraints.NONE,
                new Insets(0, 6, 0, 0), 0, 0));
    
            // Row 9 places the responsible line between the checkout status at row 8 and the
            // buttons at row 10.
            this.add(responsibleInnerPanel,  new GridBagConstraints(0, 9, 2, 1, 1.0, 0.0
                ,GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(0, 6, 6, 0), 0, 0));
        }
        
        this.add(line1Label,   new GridBagConstraints(0, 0, 2, 1, 1, 0.0,GridBagConstraints.NORTH, 
                GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 1));
        detailsHeader.add(filenameLabel,  new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0
                ,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                new Insets(0, 12, 0, 0), 0, 0));

        // The edit button appears for level 4, or for level 2 and up when the current user is the
        // last user of the file.
        if (getAccessLevel() == 4 ||
            (getAccessLevel() >= 2 && forumFile.getLastUserId() == Client.getCurrentUser().getPersonID()))
        {
            detailsHeader.add(editButton,  new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0
                    ,GridBagConstraints.EAST, GridBagConstraints.NONE,
                    new Insets(0, 12, 0, 6), 0, 0));
            
        }
        else
        {
            // if we don't have edit permissions, need to add some empty space to keep the
            // filename label on the left hand side.
            final JPanel emptyFiller1 = new JPanel();
            emptyFiller1.setOpaque(false);
            emptyFiller1.setMinimumSize(new Dimension(32, 22));
            emptyFiller1.setPreferredSize(new Dimension(32, 22));
            emptyFiller1.setMaximumSize(new Dimension(32, 22));
            // The filler takes the edit button's cell so the filename keeps the same place in both
            // cases.
            detailsHeader.add(emptyFiller1,  new GridBagConstraints(1, 0, 2, 1, 0.0, 0.0
                    ,GridBagConstraints.EAST, GridBagConstraints.NONE,
                    new Insets(0, 12, 0, 6), 0, 0));
        }
        
        this.add(detailsHeader,  new GridBagConstraints(0, 1, 2, 1, 1.0, 0.0
                , GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL,
                new Insets(0, 0, 0, 0), 0, 0));
        this.add(line2Label,   new GridBagConstraints(0, 2, 2, 1, 1, 0.0,
                GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 1));
        this.add(new DropShadowLineBreak(),   new GridBagConstraints(0, 4, 2, 1, 1.0, 0.0
                ,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                new Insets(0, 0, 0, 0), 0, 1));
        this.add(usernameLabel,  new GridBagConstraints(0, 5, 2, 1, 1.0, 0.0
                ,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                new Insets(6, 12, 6, 0), 0, 0));
        this.add(typeLabel,  new GridBagConstraints(0, 7, 2, 1, 1.0, 0.0
                ,GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL,
                new Insets(0, 12, 0, 0), 0, 0));
        this.add(dateLabel,  new GridBagConstraints(0, 6, 2, 1, 1.0, 0.0
                ,GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL,
                new Insets(0, 12, 6, 0), 0, 0));
        this.add(checkoutStatusLabel,  new GridBagConstraints(0, 8, 2, 1, 1.0, 0.0
                ,GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL,
                new Insets(0, 12, 6, 0), 0, 0));

        JPanel buttonPanel = new JPanel();
        buttonPanel.setLayout(new GridBagLayout());
        buttonPanel.setOpaque(false);
        buttonPanel.add(openButton,           new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0
                ,GridBagConstraints.NORTHWEST, GridBagConstraints.NONE,
                new Insets(0, 0, 1, 0), 0, 0));

        // Without access the history button moves to column 0 of row 1 with no inset; with access
        // it sits in column 1 beside the save button.
        int row = 0;
        int leftInset = 0;
        if (getAccessLevel() != 0)
        {
            buttonPanel.add(saveButton,     new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0
                    ,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL
                    ,new Insets(0, 0, 0, 0), 0, 0));
            buttonPanel.add(checkoutButton, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0
                    ,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL
                    ,new Insets(0, 12, 1, 0), 0, 0));
            row = 1;
            leftInset = 12;
        }
        buttonPanel.add(historyButton,  new GridBagConstraints(row, 1, 1, 1, 0.0, 0.0
                ,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL
                ,new Insets(0, leftInset, 0, 0), 0, 0));
        
        JPanel buttonPanelOuter = new JPanel();
        buttonPanelOuter.setOpaque(false);
        buttonPanelOuter.setLayout(new BorderLayout());
        buttonPanelOuter.add(buttonPanel,BorderLayout.WEST);  
        this.add(buttonPanelOuter,  new GridBagConstraints(0, 10, 2, 1, 1.0, 0.0
                ,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL
                ,new Insets(3, 12, 9, 0), 0, 0));

        checkoutReasonArea.setBorder(BorderFactory.createLineBorder(Color.green));
        this.add(descriptionLabel,   new GridBagConstraints(0, 15 + stateOffset, 2, 1, 0.0, 0.0
                ,GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(6, 12, 6, 0), 0, 0));
        this.add(descriptionArea,   new GridBagConstraints(0, 16 + stateOffset, 2, 1, 1.0, 1.0
                ,GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                new Insets(0, 12, 12, 12), 0, 0));
        // The large weighty gives this area almost all spare vertical space, keeping the rows
        // above it packed at the top.
        this.add(checkoutReasonArea,   new GridBagConstraints(0, 18 + stateOffset, 2, 1, 1.0, 55.0
                ,GridBagConstraints.NORTH, GridBagConstraints.BOTH,
                new Insets(0, 12, 12, 12), 0, 0));
    }
    
    /** Encapsulates checking if a field supports editing for this panel. */
    private boolean isEditableField(Field field)
    {
        // Field ids 4, 5 and 6 of the file's own data provider are the ones that count as editable
        // file attributes.
        return ((field.getProviderId() == forumFile.getFieldDataProviderId()) &&
            (field.getFieldId() == 6 ||
             field.getFieldId() == 4 ||
             field.getFieldId() == 5));
    }
    
    /** Returns whether the file may be edited, treating an unknown
     *  result as not allowed. */
    private boolean getWorkflowFlag()
    {
        // A null result means the permission is unknown and is treated as not allowed.
        Boolean allowed = forumFile.checkEditPermission(false);
        if (allowed == null)
        {
            return false;
        }
        return allowed.booleanValue();
    }

    private int addStateChangePanel()
    {
        if (getWorkflowFlag() != false)
        {
            int retval = 0;
            DocumentType dt = forumFile.getDocumentType(Util.getSandbox());
            if (dt!=null && dt.getWorkFlowItemId() > 0)
            {
                WorkFlowState state = forumFile.getBinaryDetails().getWorkflowState();
                if (state!=null)
                {
                    // update the state
                    forumFile.updateWorkflowState(Util.getSandbox(), false);
                    long nodeId = state.getLatestNodeId();
                    WorkFlowItem item = Util.getSandbox().getWorkFlowItems().findItemById(dt.getWorkFlowItemId());
                    if (item!=null)
                    {
                        WorkFlowNode node = item.findNodeById(nodeId);
                        if (node!=null && node.getActions().size() > 0)
                        {
                            StateChangePanel panel = new StateChangePanel(forumFile);
                            // The row count drives stateOffset; the label and panel sit in rows 13
                            // and 14, ahead of the offset rows.
                            retval = panel.getRowCount();
                            stateChangeItems = panel.getButtonTexts();
                            this.add(stateChangeLabel, new GridBagConstraints(0, 13, 2, 1, 1.0, 0.0
                              ,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                              new Insets(6, 12, 6, 0), 0, 0));

                            this.add(panel,   new GridBagConstraints(0, 14, 1, 1, 1.0, 0.0
                                    ,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                                    new Insets(0, 10, 0, 0), 0, 0));
                        }
                    }
                }
            }
            return retval;
        }
        return 0;
    }

    /** applies the requested workflow state to the displayed ForumFile.
     *
     *  @param state Which WorkFlow Action to use.
     */
    public void setFileState(int state)
    {
        forumFile.performWorkflowAction(Util.getSandbox(), state);
    }  // end method

    /** Sets the file state directly (without using the ForumFilePanel or the
     *  data cache).
     *  @param file The ForumFile to update.
     *  @param state Which WorkFlow Action to use.
     */
    public static void setFileState(ForumFile file, int state)
    {
        // apply the workflow transition.
        file.performWorkflowAction(Util.getSandbox(), state);
    }  // end method
    
    
    /** A maintenance dialog has been ordered for the displayed file.
     *  @param e The button press event triggering this action.
     */
    public void onEditDocument(ActionEvent e)
    {
        // Edits run only when the selected tree node still holds this exact instance, compared by
        // identity.
        if(dataCache.getDocumentNode() == null || dataCache.getDocumentNode().file == null ||
           dataCache.getDocumentNode().file != forumFile)
            return;
        
        // Need to make sure our copy of the ForumFile is current, so we
        // lock and fetch a new one and refresh our contents.  Also save old
        // node ID so we can tell if somebody changed it since we loaded this.
        long oldNodeId = forumFile.getCurrentNodeId();
        // The node id is captured before locking so a workflow move made by someone else since
        // loading can be detected after the refresh.
        ForumFile refreshedFile = CollaborationUtilities.lockFile(forumFile);
        
        if(refreshedFile == null)
        {
            // Locking of file failed
            MessageDialog.showNotice(Client.getMainWindow(),
                    resourceBundle.getString("This_file_could_not_be_found_") +
                    resourceBundle.getString("since_you_started_PSNext_or") +
                    resourceBundle.getString("the_file_properties_right"));
            return;
        }
        // A non-null result may still be locked by another user, so lock ownership has to be
        // checked separately.
        if(!refreshedFile.isLockedByCurrentUser())
        {
            // Lock is held by somebody else
            MessageDialog.showNotice(Client.getMainWindow(),
                    resourceBundle.getString("This_file_is_currently_locked") +
                    refreshedFile.getLockHoldingUserName() +
                    resourceBundle.getString("_You_cannot_edit_the_file"));
            return;
        }
        
        // Lock was acquired, now get our instance of the ForumFile fully up to date
        // with what's in the repository and reload the file versions.
        forumFile.copyFrom(refreshedFile);
        forumFile.versions.clear();
        CollaborationUtilities.loadFileVersions(forumFile);
        
        // Check if primary workflow node changed
        if(oldNodeId != forumFile.getCurrentNodeId())
        {
            // it changed while we were saving!
            MessageDialog.showNotice(Client.getMainWindow(),
                    resourceBundle.getString("Since_it_was_loaded_this2") +
                    forumFile.getCurrentWorkflowNode(Util.getSandbox()).getName() +
                    resourceBundle.getString("_Your_action_has_been_aborted_1"));
            // Every exit after a lock is taken must release it; this abort path unlocks before
            // moving the tree selection.
            CollaborationUtilities.unlockFile(forumFile,false);    // release lock
            dataCache.moveSelectedNodeUp(true);

            return;
        }
        
        // Open maintenance dialog
        ForumFileInsertDialog ffi = new ForumFileInsertDialog(Client.getMainWindow(), 
            dataCache.getDocumentTargetNode(), dataCache.getDocumentNode());
        ffi.showCentered(Client.getMainWindow().getBounds());
        updateDetails();
        boolean mustRemove = false;
        // Preference 15 supplies the view's filter list. If the edited file no longer passes it,
        // the node and its parent are refreshed so the file can drop out of the tree.
        FilterList filterList = ((ForumDocumentPreference) dockable.getInstanceState().getPreference(
            15)).getFilterList();
        if (filterList != null)
        {
            if (!filterList.evaluateAll(Util.getSandbox(), forumFile))
            {
                mustRemove = true;
            }
        }
        if (mustRemove && dataCache.getDocumentNode() != null)
        {
            dataCache.refreshNodeAndParent(dataCache.getDocumentNode(), true);
        }
        else
        {
            dataCache.moveSelectedNodeUp(true);
        }
        // The lock is released only after the dialog closes and the tree has been updated.
        CollaborationUtilities.unlockFile(forumFile, false);    // release lock
    }
    
    /** Launch the specified file with the native application on this
     *  platform, display an error if this fails.
     */
    public static void openFile(ForumFile ff, Component parent)
    {
        // there are instances where this can take a while, so set the wait cursor
        try
        {
            CursorMgr.pushWaitCursor(parent);
            String tempdir = System.getProperty("java.io.tmpdir"); 
            // prefix the file name with a random number to keep it unique
            String token = "SelsazaOpen";
            // A random number from 0 to 9999 cuts down name clashes between repeated opens in the
            // temp directory but does not rule them out.
            int num = ((int) (Math.random() * 10000));
            token += Integer.toString(num);
            String filename = token + ff.getFileName();
            char []chars = filename.toCharArray();
            // Whitespace and parentheses are replaced, so "a (1).doc" becomes "a_P1Q.doc" after
            // the prefix.
            for (int i=0, l=chars.length; i<l; ++i)
            {
                if (Character.isWhitespace(chars[i]))
                {
                    chars[i] = '_';
                }
                if (chars[i] == '(')
                {
                    chars[i] = 'P';
                }
                if (chars[i] == ')')
                {
                    chars[i] = 'Q';
                }
            }
            filename = new String(chars);
            File tempFile = new File(tempdir, filename);
    
            if(!ForumAttachmentPanel.saveToFile("", ff.getSequence(), 
                ff.getFileType(), tempFile))
            {
                // This early return pops the cursor itself because it skips the pop at the end.
                CursorMgr.popCursor(parent);
                return;
            }
    
            // The temporary copy is removed only when the JVM exits, not when the viewer closes.
            tempFile.deleteOnExit();
        
            Util.openLocalFile(tempFile, ff.getFileName());
        }
        catch(Throwable e)
        {
            ErrorProcessing.report(e);
        }
        
        CursorMgr.popCursor(parent);
    }
    
    /** Launch the displayed file with the native application on this
     *  platform, display an error if this fails.
     */
    public void onOpenFile(ActionEvent e)
    {
        openFile(forumFile, this);
    }
    
    /** Checkout or checkin is happening from within the viewer.  Call the
     *  appropriate routine.
     */
    public void onCheckoutClicked(ActionEvent e)
    {
        // Both flags are cleared before updateDetails, which only ever sets them, so the refresh
        // recomputes them from the owner id.
        if(canCheckOut)
        {
            checkOutFile(forumFile, dataCache);
            
            // we know it's no longer available to us
            canCheckOut = false;
            checkedOutByMe = false;
            updateDetails();
        }
        else if(checkedOutByMe)
        {
            checkInFile(forumFile, dataCache);
            
            // we know it's now available to us
            canCheckOut = false;
            checkedOutByMe = false;
            updateDetails();
        }
        // else we can't check out it out or do anything with it, no action.
        // note -- button should be disabled but we check again just to be safe
    }
    
    /** A new instance of the ForumFile is fetched and locked, the checkout
     *  dialog is shown, the selected node is refreshed and the file is
     *  unlocked again.
     */
    public static void checkOutFile(ForumFile ff, CollaborationDataCache dataCache)
    {
        // Need to make sure our copy of the ForumFile is current, so we
        // lock and fetch a new one and refresh our contents.  Also save old
        // node ID so we can tell if somebody changed it since we loaded this.
        long oldNodeId = ff.getCurrentNodeId();
        ForumFile refreshedFile = CollaborationUtilities.lockFile(ff);
        
        if(refreshedFile == null)
        {
            // Locking of file failed
            MessageDialog.showNotice(Client.getMainWindow(),
                    resourceBundle.getString("This_file_could_not_be_found_1") +
                    resourceBundle.getString("since_you_started_PSNext_or1") +
                    resourceBundle.getString("out_this_file_right_now_You"));
            return;
        }
        if(!refreshedFile.isLockedByCurrentUser())
        {
            // Lock is held by somebody else
            MessageDialog.showNotice(Client.getMainWindow(),
                    resourceBundle.getString("This_file_is_currently_locked1") +
                    refreshedFile.getLockHoldingUserName() +
                    resourceBundle.getString("_You_cannot_check_out_this"));
            return;
        }
        
        // Lock was acquired, now get our instance of the ForumFile fully up to date
        // with what's in the repository and reload the file versions.
        ff.copyFrom(refreshedFile);
        ff.versions.clear();
        CollaborationUtilities.loadFileVersions(ff);
        
        // Check if file is still checked in (if not, somebody checked it out
        // while we were saving!)
        if (ff.getOwnerUserId() != 0)
        {
            MessageDialog.showNotice(Client.getMainWindow(), 
                resourceBundle, "This_file_has_been_checked");
            CollaborationUtilities.unlockFile(ff,false);    // release lock
            return;
        }
        
        // Check if primary workflow node changed
        if(oldNodeId != ff.getCurrentNodeId())
        {
            // it changed while we were saving!
            MessageDialog.showNotice(Client.getMainWindow(),
                    resourceBundle.getString("Since_it_was_loaded_this3") +
                    ff.getCurrentWorkflowNode(Util.getSandbox()).getName() +
                    resourceBundle.getString("_Your_action_has_been_aborted_2"));
            CollaborationUtilities.unlockFile(ff,false);    // release lock
            dataCache.moveSelectedNodeUp(true);

            return;
        }
        
        // Open checkout dialog
        ForumCheckoutDialog dlg = new ForumCheckoutDialog(
            Client.getMainWindow(), ff);
        dlg.showCentered(Client.getMainWindow().getBounds());

        dataCache.moveSelectedNodeUp(true);
        
        CollaborationUtilities.unlockFile(ff, false);    // release lock
    }  // end method
    
    /** A new instance of the ForumFile is fetched and locked, the checkin
     *  dialog is shown, the selected node is refreshed and the file is
     *  unlocked again.
     */
    public static void checkInFile(ForumFile ff, CollaborationDataCache dataCache)
    {
        // Need to make sure our copy of the ForumFile is current, so we
        // lock and fetch a new one and refresh our contents.  Also save old
        // node ID so we can tell if somebody changed it since we loaded this.
        long oldNodeId = ff.getCurrentNodeId();
        ForumFile refreshedFile = CollaborationUtilities.lockFile(ff);
        
        if(refreshedFile == null)
        {
            // Locking of file failed
            MessageDialog.showNotice(Client.getMainWindow(),
                    resourceBundle.getString("This_file_could_not_be_found_2") +
                    resourceBundle.getString("since_you_started_PSNext_or2") +
                    resourceBundle.getString("in_this_file_right_now_You"));
            return;
        }
        if(!refreshedFile.isLockedByCurrentUser())
        {
            // Lock is held by somebody else
            MessageDialog.showNotice(Client.getMainWindow(),
                    resourceBundle.getString("This_file_is_currently_locked2") +
                    refreshedFile.getLockHoldingUserName() +
                    resourceBundle.getString("_You_cannot_check_in_this"));
            return;
        }
        
        // Lock was acquired, now get our instance of the ForumFile fully up to date
        // with what's in the repository and reload the file versions.
        ff.copyFrom(refreshedFile);
        ff.versions.clear();
        CollaborationUtilities.loadFileVersions(ff);
                
        // Check if primary workflow node changed
        if(oldNodeId != ff.getCurrentNodeId())
        {
            // it changed while we were saving!
            MessageDialog.showNotice(Client.getMainWindow(),
                    resourceBundle.getString("Since_it_was_loaded_this4") +
                    ff.getCurrentWorkflowNode(Util.getSandbox()).getName() +
                    resourceBundle.getString("_Your_action_has_been_aborted_3"));
            CollaborationUtilities.unlockFile(ff,false);    // release lock
            dataCache.moveSelectedNodeUp(true);

            return;
        }
        
        // Open checkin dialog
        ForumCheckinDialog dlg = new ForumCheckinDialog(
            Client.getMainWindow(), ff);
        // The size is set before showCentered so the dialog is centered at its final size.
        dlg.setSize(500, 300);
        dlg.showCentered(Client.getMainWindow().getBounds());
        dataCache.moveSelectedNodeUp(true);

        CollaborationUtilities.unlockFile(ff, false);    // release lock
    }  // end method
    
    /** User has requested that the version overlay be shown. */
    public void onHistoryClicked(ActionEvent e)
    {
        try
        {
            // get an up to date list of all versions
            CollaborationUtilities.loadFileVersions(forumFile);
            
            // Open history dialog
            ForumHistoryDialog dlg = new ForumHistoryDialog(dataCache,
                Client.getMainWindow(), forumFile, getAccessLevel());
            dlg.setSize(790, 400);
            dlg.showCentered(Client.getMainWindow().getBounds());
            updateDetails();
            this.repaint();
        }
        catch(Throwable t)
        {
            ErrorProcessing.report(t);
        }
    }
    
    /** Show the user a save dialog to choose where he wants to save the
     *  document, confirm overwriting an existing file, then save the file
     *  there.
     */
    public static void saveFileAs(ForumFile ff, Component parent)
    {
        boolean restoreMouse = false;
        try
        {
            // make a new file chooser and open the dialog.
            ExtJFileChooser fc = ExtJFileChooser.create("COLAB");
            fc.setSelectedFile(new File(ff.getFileName()));
            int result = fc.showSaveDialog(Client.getMainWindow());
            if(result == ExtJFileChooser.APPROVE_OPTION)
            {
                // if the file exists, make sure the user wants to overwrite...
                File bif = fc.getSelectedFile();
                if(bif.exists())
                {
                    // A confirm result of 1 cancels the save and keeps the existing file.
                    if( MessageDialog.showConfirm(resourceBundle.getString("Are_you_sure_you_wish") + bif.getAbsolutePath() + 
                        resourceBundle.getString("KEY2"), resourceBundle.getString("Confirm_overwrite")) == 
                        1)
                    {
                        return;
                    }
                }
                
                File newFile = fc.getSelectedFile();
                // The wait cursor is pushed before the save so it covers the save itself.
                CursorMgr.pushWaitCursor(parent);
                restoreMouse = true;  // the cursor was pushed, so enable restore mouse.
                if(!ForumAttachmentPanel.saveToFile("", ff.getSequence(), 
                       ff.getFileType(), newFile))
                {
                    // This early return pops the cursor itself because it skips the pop at the end.
                    CursorMgr.popCursor(parent);
                    return;
                }
            }
        }
        catch(Throwable e)
        {
            ErrorProcessing.report(e);
        }
        
        if(restoreMouse)
        {
            CursorMgr.popCursor(parent);
        }
    }
    
    /** Lets the user save the displayed file with a new location and filename. */
    public void onSaveAs(ActionEvent e)
    {
        saveFileAs(forumFile, this);
    }
    
    /** The preferred viewport size is the preferred size of the panel. */
    public Dimension getPreferredScrollableViewportSize()
    {
        return getPreferredSize();
    }
    
    /** No real unit, increasing requires a little scrollage. */
    public int getScrollableUnitIncrement(Rectangle visibleRect, int orientation, int direction)
    {
        // A fixed 30 pixels per unit scroll, whatever the orientation or direction.
        return 30;
    }
    
    /** Horizontal size is always set to fit the same width as the enclosing viewport. */
    public boolean getScrollableTracksViewportWidth()
    {
        return true;
    }
    
    /** Height does not track the viewport, so the panel scrolls vertically. */
    public boolean getScrollableTracksViewportHeight()
    {
        return false;
    }
    
    /** a block scrolls half of the visible height. */
    public int getScrollableBlockIncrement(Rectangle visibleRect, int orientation, int direction)
    {
        return (int)(visibleRect.getHeight() / 2);
    }

    /** Show dialog with info about who is responsible for this file. */
    public void onResponsibleClicked(ActionEvent e)
    {
        boolean showFormatText = false;
        new ResponsiblePeopleDialog(forumFile, showFormatText).show();
    }
    
    /** a field is writable here only if the field itself is writable and
     *  the access level to the displayed file is high enough. */
    @Override
    public boolean isEditable(FieldSandbox sb, FieldDataProvider provider, Field field, Slot slot)
    {
        // two checks required, first is the field writable and second is the
        // access level to the enclosed document
        int access = getAccessLevel();
        boolean fieldWritable = field.isWritable(sb, provider, slot, null);
        // Writing needs both a writable field and an effective level of at least 3.
        if (fieldWritable && access > 2)
        {
            return true;
        }

        return false;
    }

    /** returns the displayed texts as a single string: the filename,
     *  the posted by text, optionally the date, the type, the responsible
     *  text, the state change button texts and the description area text,
     *  all separated by newline.
     *
     *  @param extended Provide extended formatted text
     *  @return Formatted Text including filename etc.
     */
    public final String getFormattedText(boolean extended)
    {
        // Concatenating an empty string turns the char into a String of one newline.
        final String nl = '\n' + "";
        String retstring = filenameLabel.getText() + nl + usernameLabel.getText();
        if (extended)
        {
            retstring += nl + dateLabel.getText();
        }
        retstring += nl + typeLabel.getText();

        retstring += nl + responsibleText;

        // The state-change texts follow in button order, one line per button.
        for (int j = 0; j < stateChangeItems.size(); j++)
        {
            retstring += nl + (String) stateChangeItems.get(j);
        }

        retstring += nl + descriptionArea.getText();

        return retstring;
    }

    /** for more details see method getFormattedText(boolean) */
    public final String getFormattedText() 
    {
        return getFormattedText(false);
    }

    private class StateButtonListener implements ActionListener
    {
        private int state;
        public  ForumFilePanel panel;
        /** Called when the user selects the button associated with this
         *  listener.  Read the desired state from the member variable
         *  and change the state of the corresponding field.
         *
         *  @param e The button press event.
         */
        public void actionPerformed(ActionEvent e)
        {
            panel.setFileState(state);
        }

    } // end embedded StateButtonListener class

    /**
     * Overriding adjustVisibility with no body keeps read-only text areas from scrolling the panel
     * when their text changes.
     */
    private class noSelectionCaret extends DefaultCaret
    {
        public static final long serialVersionUID = 1494456847642091304L;

        /**
         * Never scroll to make the caret visible.
         */
        public void adjustVisibility(Rectangle nloc) 
        {
        }

    } // end embedded noSelectionCaret class

    // Accessors used by the state change listener
    public static boolean isEditableField(ForumFilePanel fp, Field field)
    {
        return fp.isEditableField(field);
    }
    public static void updateDetails(ForumFilePanel fp)
    {
        fp.updateDetails();
    }
}
