/*
 * A Swing panel that shows one collaboration post as a clickable header row (icon, author,
 * subject, date and the buttons that `mode` allows) above a collapsible content area. The content
 * area holds a "posted by" line, a read-only text pane that displays the post's own document, and
 * a grid of attachment panels. Pressing the header toggles the content and asks the owning posts
 * panel to re-layout. Reply, edit and delete open dialogs or lock the containing file or issue,
 * then update the cache node, queue pending writes, fire a save and unlock. The printing callbacks
 * share `rootView`, `pageOffset`, `pendingHeaderHeight`, `totalHeight` and `lastWidth` to page the
 * body text, so they must run in the order setupPage, computePageSize, beginPrint, then paintPage
 * and fitsOnPage for each page, and finally finishPrinting.
 */
package com.selsaza.psnext.collaboration;

import com.selsaza.customnimbus.common.PainterProvider;
import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.framework.PageSetupPreference;
import com.selsaza.psnext.images.ImageUtil;
import com.selsaza.psnext.util.DropShadowLineBreak;
import com.selsaza.psnext.util.ErrorProcessing;
import com.selsaza.psnext.util.ExtGridBagLayout;
import com.selsaza.psnext.util.ExtJLabel;
import com.selsaza.psnext.util.ExtJTextPane;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.ExtSimpleDateFormat;
import com.selsaza.psnext.util.FormattedTextAutoTest;
import com.selsaza.psnext.util.HTMLOutputObject;
import com.selsaza.psnext.util.MessageDialog;
import com.selsaza.psnext.util.NimbusUtilities;
import com.selsaza.psnext.util.PrintPageIterator;
import com.selsaza.psnext.util.Util;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.font.TextLayout;
import java.awt.geom.Rectangle2D;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.ResourceBundle;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.text.DefaultCaret;
import javax.swing.text.Document;
import javax.swing.text.View;

/**
 * The panel registers itself as its own mouse listener with empty handlers; only the inner header
 * panel reacts to presses.
 */
public class ForumMessagePanel extends JPanel implements ForumAttachmentPanelContainer, PrintPageIterator, FormattedTextAutoTest, MouseListener
{
	public static final long serialVersionUID = -5402966536513428078L;
    /**
     * A single static bundle serves every instance for button texts, notices and the prefixes put
     * on reply subjects and dates.
     */
    public static ResourceBundle resourceBundle = ExtResourceBundle.forBaseName("collaboration.ForumMessagePanel");
    public ExtGridBagLayout layout;
    public ImageIcon icon = ImageUtil.loadIcon("post.png");
    public ExtJLabel iconLabel,authorLabel,subjectLabel,dateLabel;
    /**
     * The edit and delete buttons stay null unless the matching permission is set when
     * initComponents runs. The reply button is always created, but it is configured and added only
     * when canReply is set, which is why nameComponents checks each button for null.
     */
    public FlatIconLabelButton replyButton = null, editButton = null, deleteButton = null;
    public ExtJTextPane bodyPane = null;
    public MessageHeaderPanel headerPanel;
    /**
     * Each showContent replaces this panel with a fresh one, and hideContent removes whichever
     * panel is current.
     */
    public JPanel contentPanel = new JPanel();
    public ExtJLabel topRule,bottomRule;
    public ExtJLabel placeholderLabel,postedByLabel,authorNameLabel,postedAtLabel;
    public CollaborationPostsScrollablePanel postsPanel;
    public boolean canDelete;
    public boolean canEdit;
    public boolean canReply;
    public CollaborationDataCache dataCache;
    public ForumMessage message;
    /**
     * When true, no content panel is attached below the header. The constructor sets it from
     * `expanded`, and toggleCollapsed flips it.
     */
    public boolean collapsed = false;
    /**
     * The constructor derives the permissions from this value: 0 and 1 allow nothing; 2 and 3
     * allow reply, plus edit and delete when the ID comparison matches; 4 allows reply and delete,
     * plus edit when it matches. Any other value leaves all three flags at their default of false.
     */
    public int mode;
    /**
     * Zero rows and six columns means rows grow as needed; for example, eight attachments give two
     * rows of six and two. The same layout object is reused by each attachments panel that
     * showContent builds.
     */
    public GridLayout attachmentsLayout = new GridLayout(0,6);
    /**
     * This flag chooses between the file branch and the issue branch in every cache operation, and
     * it is also passed to dataCache.getNodeForFlag.
     */
    public boolean isForum;
    
    /**
     * The constructor stores its arguments, derives the three permission flags from the mode, and
     * then builds and lays out the components. Any exception is reported through ErrorProcessing
     * and not rethrown, so a failed construction still returns a panel.
     */
    public ForumMessagePanel(	CollaborationDataCache dataCache,
								CollaborationPostsScrollablePanel postsPanel,
								ForumMessage message,
								int mode,
								boolean expanded,
								boolean isForum
								)
    {
        super();
        try {
	        this.mode = mode;
        	this.dataCache = dataCache;
        	this.isForum = isForum;
        	this.message = message;
	        this.postsPanel = postsPanel;
	        // layoutComponents reads this value to decide whether to build the content area
	        // straight away.
	        collapsed = !expanded;
	        
	        if (mode==0 || mode==1)
	        {
	            canDelete=false;
	            canEdit=false;
	            canReply=false;
	        }
	        if (mode==2 || mode==3)
	        {
	            // Edit and delete rights in modes 2 and 3 depend on comparing the message's thread
	            // ID with the signed-in client's person ID.
	            if (message.getThreadId()==Client.getInstance().getPersonID())
	            {
	                canDelete=true;
	                canEdit=true;
	            }
	            else
	            {
	                canDelete=false;
	                canEdit=false;
	            }
	            canReply=true;
	        }
	        // Mode 4 always allows delete and reply; only edit still depends on the same ID
	        // comparison.
	        if (mode==4)
	        {
	            canDelete=true;
				canReply = true;
				if (message.getThreadId()==Client.getInstance().getPersonID())
					canEdit=true;
				else
					canEdit=false;
			}
            // initComponents must come before layoutComponents, because layoutComponents
            // configures the labels, buttons and pane created there. Both read the permission
            // flags set above.
            initComponents();
            layoutComponents();
            
            addMouseListener(this);
            
		    // The body font and colors are applied after layout and override whatever the pane had
		    // before.
		    java.awt.Font font=new Font("SansSerif",Font.PLAIN,12);
		    bodyPane.setFont(font);
		    bodyPane.setOpaque(true);
		    bodyPane.setBackground(Color.WHITE);
		    bodyPane.setForeground(Color.black);
        }
        catch (Exception e) {
            ErrorProcessing.reportWithContext(e, "Initialization error in ForumMessagePanel");
        }
    }

    /**
     * Each component name gets the message ID as a suffix; for example, ID 42 gives
     * "panelCollabMessage42" and "bCollabMsgReply42". The reply button exists even when it isn't
     * shown, so it is named in every case.
     */
    public void nameComponents(int messageId)
    {
        setName("panelCollabMessage"+Integer.toString(messageId));
        if (replyButton != null)
            replyButton.setName("bCollabMsgReply"+Integer.toString(messageId));
        if (editButton != null)
            editButton.setName("bCollabMsgEdit"+Integer.toString(messageId));
        if (deleteButton != null)
            deleteButton.setName("bCollabMsgDelete"+Integer.toString(messageId));
        if (bodyPane != null)
            bodyPane.setName("txtpaneCollabMsgBody"+Integer.toString(messageId));
    }

    /**
     * A 1x1 minimum lets an enclosing layout shrink the message as far as it needs to.
     */
    @Override
    public Dimension getMinimumSize() {
        return new Dimension (1 , 1);
    }
    @Override
    public Dimension getPreferredSize() {
        return new Dimension(postsPanel.getViewportWidth(), (int)super.getPreferredSize().getHeight());
    }
    @Override
    public Dimension getMaximumSize()  {
        return new Dimension(postsPanel.getViewportWidth(),32767);
    }

    /**
     initialize buttons, icons and label components
     */
    public void initComponents()
    {
        // initialize layout
        layout = new ExtGridBagLayout();
        // Label initialization
	    authorLabel = new ExtJLabel();
        // Only the four header labels are created here; their text and fonts are set in
        // layoutComponents.
        subjectLabel = new ExtJLabel();
        dateLabel = new ExtJLabel();
        iconLabel = new ExtJLabel();
        
        // button fields inititialization
        replyButton = new FlatIconLabelButton(); 
        // The edit and delete buttons exist only when permitted, and layoutComponents relies on
        // the same flags before touching them.
        if (canEdit) { 
            editButton = new FlatIconLabelButton(); 
        }
        if (canDelete) { 
            deleteButton = new FlatIconLabelButton(); 
        }
        try
        {
            bodyPane = new ExtJTextPane();
            // The empty adjustVisibility override stops caret moves from calling
            // scrollRectToVisible, so selecting text in the body doesn't scroll the surrounding
            // posts view.
            bodyPane.setCaret(new DefaultCaret()
			{
                @Override
                public void adjustVisibility(Rectangle rectangle) {
                }
			});
            
            // The pane's own initial document is kept so that removeNotify has something to swap
            // in. The pane then displays the post's document itself rather than a copy of its
            // text.
            originalDocument = bodyPane.getDocument();
            bodyPane.setDocument(message.post.getDocument());
        }
        catch (Throwable t) {}
        
        topRule = new ExtJLabel();
        bottomRule = new ExtJLabel();
	        placeholderLabel = new ExtJLabel();
	        postedByLabel = new ExtJLabel();
	        authorNameLabel = new ExtJLabel();
	        postedAtLabel = new ExtJLabel();
    }


    /**
     * This holds the post's document while the panel is not displayable. It stays null until the
     * first removeNotify.
     */
    public Document detachedDocument = null;
    private Document originalDocument; 
    /**
     * On removal the pane is pointed back at its original document, which detaches it from the
     * post's document; addNotify reattaches it. On the first addNotify, detachedDocument is still
     * null, so the document set in initComponents stays in place.
     */
    @Override
    public void removeNotify()
    {
    	super.removeNotify();
    	detachedDocument = bodyPane.getDocument();
    	bodyPane.setDocument(originalDocument);
    }

    @Override
    public void addNotify()
    {
    	super.addNotify();
    	if (detachedDocument != null)
    	{
        	bodyPane.setDocument(detachedDocument);
    	}
    }

    /**
     * The header grid is nine columns wide: icon at 0, author at 1, subject spanning 2 to 4, date
     * at 5, and up to three buttons at 6 to 8. The rules, the header and the content span all of
     * them.
     */
    private int columnCount = 9;
    
    /**
     call the appropriate initialization routines for each type of component
     */
    private void layoutComponents()
        throws Exception
    {
        // set the layout
    	this.setLayout(layout);
        // layout subject label
        subjectLabel.setFont(new java.awt.Font("SansSerif", Font.BOLD, 12));
        subjectLabel.setForeground(Color.black);
        // The subject is held at 22 pixels high. Its small preferred width of 50 means its actual
        // width comes from the horizontal fill and weight in the header grid, not from the length
        // of its text.
        subjectLabel.setMaximumSize(new Dimension(20000, 22));
        subjectLabel.setMinimumSize(new Dimension(1, 22));
        subjectLabel.setOpaque(false);
        subjectLabel.setPreferredSize(new Dimension(50, 22));
        // The leading space separates the subject from the author label; it also keeps this text
        // non-empty, which paintPage relies on.
        subjectLabel.setText(" " + message.getText());
        // layout author label
        authorLabel.setFont(new java.awt.Font("SansSerif", Font.BOLD, 12));
        // Each author's name is colored by the posts panel according to the author ID.
        authorLabel.setForeground(postsPanel.colorFor(message.getPost().getAuthorId()));
        authorLabel.setOpaque(false);
        authorLabel.setText(message.getPost().getAuthorName());
        // layout date label.
        dateLabel.setFont(new java.awt.Font("SansSerif", Font.BOLD, 12));
        dateLabel.setForeground(Color.black);
        dateLabel.setOpaque(false);
		// The header uses the locale's short date and time; the content area's "at" line uses a
		// long date with a full time.
		DateFormat format = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
        dateLabel.setText(format.format(message.getDate()));
        dateLabel.setHorizontalAlignment(SwingConstants.RIGHT);
        dateLabel.setHorizontalTextPosition(SwingConstants.RIGHT);
        // layout icon
        iconLabel.setIcon(icon); 

        // Only permitted buttons get a size, tooltip, icon and action. Each action calls the
        // matching method of this panel.
        if (canReply)
        {
            // layout reply button
            replyButton.setMaximumSize(new Dimension(24, 23));
            replyButton.setMinimumSize(new Dimension(24, 23));
            replyButton.setPreferredSize(new Dimension(24, 23));
			replyButton.setBundleText(resourceBundle,"Reply_to_Message");
            replyButton.setFocusPainted(false);
            replyButton.setIcon(ImageUtil.loadIcon("quote.png"));
            replyButton.addActionListener(new ActionListener() 
			{ 
			    @Override
			    public void actionPerformed(ActionEvent e) { replyToMessage(e); }
		    });
        }

        if (canEdit)
        {
            // layout edit button
            editButton.setMaximumSize(new Dimension(24, 23));
            editButton.setMinimumSize(new Dimension(24, 23));
            editButton.setPreferredSize(new Dimension(24, 23));
			editButton.setBundleText(resourceBundle,"Edit_Message");
            editButton.setFocusPainted(false);
            editButton.setIcon(ImageUtil.loadIcon("editwide.png"));
            editButton.addActionListener(new ActionListener() 
			{ 
			    @Override
			    public void actionPerformed(ActionEvent e) { editMessage(e); }
		    });
        }

        if (canDelete)
        {
            // layout delete button
            deleteButton.setMaximumSize(new Dimension(24, 23));
            deleteButton.setMinimumSize(new Dimension(24, 23));
            deleteButton.setPreferredSize(new Dimension(24, 23));
			deleteButton.setBundleText(resourceBundle,"Delete_Message");
            deleteButton.setFocusPainted(false);
            deleteButton.setIcon(ImageUtil.loadIcon("erasewide.png"));
            deleteButton.addActionListener(new ActionListener() 
			{ 
			    @Override
			    public void actionPerformed(ActionEvent e) { deleteMessage(e); }
		    });
        }

        bodyPane.setMargin(new Insets(4,4,4,4));
        bodyPane.setEditable(false);
        
        // The header panel is created only after the buttons are configured, because it adds them
        // and then attaches its listeners to them.
        headerPanel = new MessageHeaderPanel(this);
        setBackground(Color.white);

       {
	        // The two rules are opaque 1x1 labels filled with ruleColor, so they render as
	        // one-pixel lines across the full width they are stretched to.
	        topRule.setBackground(ruleColor);
	        topRule.setMaximumSize(new Dimension(1,1));
	        topRule.setMinimumSize(new Dimension(1,1));
	        topRule.setOpaque(true);
	        topRule.setPreferredSize(new Dimension(1,1));
	
	        bottomRule.setPreferredSize(new Dimension(1,1));
	        bottomRule.setOpaque(true);
	        bottomRule.setMinimumSize(new Dimension(1,1));
	        bottomRule.setMaximumSize(new Dimension(1,1));
	        bottomRule.setBackground(ruleColor);
	        postedByLabel.setForeground(new Color(102,102,152));
	        postedByLabel.setOpaque(true);
			postedByLabel.setBundleText(resourceBundle,"Posted_by");
	        postedByLabel.setBackground(Color.white);
	        postedByLabel.setFont(new java.awt.Font("SansSerif", Font.PLAIN, 12));
	        postedByLabel.setHorizontalAlignment(SwingConstants.LEFT);
	        postedByLabel.setHorizontalTextPosition(SwingConstants.LEFT);
	        
	        authorNameLabel.setBackground(Color.white);
	        authorNameLabel.setFont(new java.awt.Font("SansSerif", Font.BOLD, 12));
	        authorNameLabel.setText(" " + message.getPost().getAuthorName() + " ");
	        authorNameLabel.setForeground(new Color(102,102,152));
	        authorNameLabel.setOpaque(true);
	        authorNameLabel.setHorizontalAlignment(SwingConstants.LEFT);
	        authorNameLabel.setHorizontalTextPosition(SwingConstants.LEFT);
	        
	        postedAtLabel.setBackground(Color.white);
	        postedAtLabel.setFont(new java.awt.Font("SansSerif", Font.PLAIN, 12));
	        // The text is the bundle's "at" string followed by a date in long form and a time in
	        // full form.
	        postedAtLabel.setText(resourceBundle.getString("at") + ExtSimpleDateFormat.getDateTimeFormat(DateFormat.LONG,DateFormat.FULL).format(message.getDate()));
	        postedAtLabel.setForeground(new Color(102, 102, 152));
	        postedAtLabel.setOpaque(true);
	        postedAtLabel.setHorizontalAlignment(SwingConstants.LEFT);
	        postedAtLabel.setHorizontalTextPosition(SwingConstants.LEFT);        
        }        
        
        // This counts the buttons shown, so they can be packed into the columns right after the
        // date.
        int permissionCheckboxes = 0;
        
        if (canDelete) { ++permissionCheckboxes; }
        if (canEdit) { ++permissionCheckboxes; }
        if (canReply) { ++permissionCheckboxes; }
        
        headerPanel.setLayout(new ExtGridBagLayout());
        headerPanel.add(
            topRule,
            new GridBagConstraints(
            0, 0, columnCount, 1, 
            0.1, 0.0,
            (int)GridBagConstraints.SOUTH, (int)GridBagConstraints.HORIZONTAL,
            new Insets(0, 0, 0,  0), 0, 0));

        headerPanel.add(
            iconLabel,
            new GridBagConstraints(
            0, 1, 1, 1, 
            0.0, 0.0,
            (int)GridBagConstraints.CENTER, (int)GridBagConstraints.NONE,
            new Insets(0, 4, 0, 0), 0, 0));
        headerPanel.add(
            authorLabel,
            new GridBagConstraints(
            1, 1, 1, 1, 
            0.0, 0.0,
            (int)GridBagConstraints.CENTER, (int)GridBagConstraints.NONE,
            new Insets(0, 4, 0, 0), 0, 0));
        headerPanel.add(
            subjectLabel,
            new GridBagConstraints(
            2, 1, 3, 1, 
            0.1, 0.0,
            (int)GridBagConstraints.CENTER, (int)GridBagConstraints.HORIZONTAL,
            new Insets(0, 4, 0, 0), 0, 0));
        headerPanel.add(
            dateLabel,
            new GridBagConstraints(
            5, 1, 1, 1, 
            0.0, 0.0,
            (int)GridBagConstraints.CENTER, (int)GridBagConstraints.NONE,
            new Insets(0, 4, 0, 4), 0, 0));
      	
      	// All buttons start in column 6. With reply and delete, delete moves to 7. With all three,
      	// edit goes to 7 and delete to 8. With reply alone, it stays at 6.
      	int postEditIndex = 6;
      	int postDeleteIndex = 6;
      	int postReplyIndex = 6;
      	
      	if(permissionCheckboxes == 2) {
      		postDeleteIndex = 7;
	    }
	    if(permissionCheckboxes == 3) {
      		postEditIndex = 7;
      		postDeleteIndex = 8;		
      	}

        if (canReply)
		{
	      	headerPanel.add(
	            replyButton,
	            new GridBagConstraints(
	            postReplyIndex, 1, 1, 1, 
	            0.0, 0.0,
	            (int)GridBagConstraints.SOUTHEAST, (int)GridBagConstraints.NONE,
	            new Insets(1, 0, 2, 3), 0, 0));
		}
		if (canEdit)
		{
	      	headerPanel.add(
	            editButton,
	            new GridBagConstraints(
	            postEditIndex, 1, 1, 1, 
	            0.0, 0.0,
	            (int)GridBagConstraints.CENTER, (int)GridBagConstraints.NONE,
	            new Insets(1, 0, 2, 3), 0, 0));
		}
		if (canDelete)
		{
	      	headerPanel.add(
	            deleteButton,
	            new GridBagConstraints(
	            postDeleteIndex, 1, 1, 1, 
	            0.0, 0.0,
	            (int)GridBagConstraints.CENTER, (int)GridBagConstraints.NONE,
	            new Insets(1, 0, 2, 3), 0, 0));
		}     
        
        
        // The header sits in row 1 of this panel and the bottom rule in row 2. showContent puts
        // the content at row 3, so it always appears below the rule.
        this.add(
            headerPanel,
            new GridBagConstraints(
            0, 1, columnCount, 1, 
            1.0, 0.0,
            (int)GridBagConstraints.CENTER, (int)GridBagConstraints.HORIZONTAL,
            new Insets(0, 0, 0, 0), 0, 0));

        {
	          this.add(
	              bottomRule,
	                new GridBagConstraints(
	                0, 2, columnCount, 1, 
	                0.0, 0.0,
	                (int)GridBagConstraints.CENTER, (int)GridBagConstraints.HORIZONTAL,
	                new Insets(0, 0, 0, 0), 0, 0));
        }
        // A panel created expanded builds its content now; a collapsed one builds it on its first
        // toggle.
        if (!collapsed)
        	showContent();
        
        // This must run after every header child is added, because only the children present now
        // receive the listener. Presses on those children then reach mousePressed, just like
        // presses on the header background.
        headerPanel.addMouseListenersToChildren();
    }

    /**
     * A new content panel is built on each expansion, while the same labels and body pane are
     * re-added; Swing moves them out of their previous parent. The attachment panels are recreated
     * from the post's current links each time.
     */
    public void showContent()
    {
    	contentPanel = new JPanel();
    	contentPanel.setBackground(Color.white);
    	contentPanel.setLayout(new ExtGridBagLayout());
    	DropShadowLineBreak dslb = new DropShadowLineBreak();
    	// Rows 3 to 6 stack a drop-shadow separator, the posted-by line, the body and the
    	// attachments. A body weighty of 55 against 0.1 for the attachments gives nearly all extra
    	// height to the body.
    	contentPanel.add(dslb,
	      new GridBagConstraints(
	      0, 3, columnCount, 1, 
	      1.0, 0.0,
	      (int)GridBagConstraints.CENTER, (int)GridBagConstraints.HORIZONTAL,
	      new Insets(0, 0, 0, 0), 0, 1));
	    // The label backgrounds and opacity are set again on every expansion, so the labels paint
	    // white in each new content panel.
	    postedByLabel.setBackground(Color.WHITE);
    	authorNameLabel.setBackground(Color.WHITE);
    	postedAtLabel.setBackground(Color.WHITE);
	    postedByLabel.setOpaque(true);
    	authorNameLabel.setOpaque(true);
    	postedAtLabel.setOpaque(true);
	    contentPanel.add(postedByLabel,
	      new GridBagConstraints(
	      0, 4, 1, 1, 
	      0.0, 0.0,
	      (int)GridBagConstraints.WEST, (int)GridBagConstraints.NONE,
	      new Insets(0, 0, 0, 0), 0, 0));
	    contentPanel.add(authorNameLabel,
	      new GridBagConstraints(
	      1, 4, 1, 1, 
	      0.0, 0.0,
	      (int)GridBagConstraints.CENTER, (int)GridBagConstraints.NONE,
	      new Insets(0, 0, 0, 0), 0, 0));
    	contentPanel.add(postedAtLabel,
	      new GridBagConstraints(
	      2, 4, 4, 1, 
	      1.0, 0.0,
	      (int)GridBagConstraints.CENTER, (int)GridBagConstraints.HORIZONTAL,
	      new Insets(0, 0, 0, 0), 0, 0));
	            
        contentPanel.add(
            bodyPane,
            new GridBagConstraints(
            0, 5, columnCount, 1, 
            0.1, 55.0,
            (int)GridBagConstraints.CENTER, (int)GridBagConstraints.BOTH,
            new Insets(0, 0, 0, 0), 0, 0));
            
        JPanel attachmentsPanel = new JPanel();
        attachmentsPanel.setBackground(Color.WHITE);
        attachmentsPanel.setOpaque(true);
        attachmentsPanel.setLayout(attachmentsLayout);
        
        contentPanel.add(
            attachmentsPanel,
            new GridBagConstraints(
            0, 6, columnCount, 1, 
            1.0, 0.1,
            (int)GridBagConstraints.CENTER, (int)GridBagConstraints.BOTH,
            new Insets(0, 0, 0, 0), 0, 0));
            
        // One attachment panel is created for each link in list order, and the loop index is
        // passed on for component naming. An empty list leaves an empty six-column grid.
        for (int i=0;i < message.post.attachmentLinks.size();i++)
        {
	        ForumAttachmentPanel afp = new ForumAttachmentPanel(this, message, (ForumAttachmentLink)message.post.attachmentLinks.get(i), mode);
	        afp.applyComponentNames(i);
	        attachmentsPanel.add(afp);
        }
        
        // The content goes in row 3 and takes all extra space in both directions, with 1 pixel of
        // internal vertical padding.
        this.add(
            contentPanel,
            new GridBagConstraints(
            0, 3, columnCount, 1, 
            1.0, 1.0,
            (int)GridBagConstraints.CENTER, (int)GridBagConstraints.BOTH,
            new Insets(0, 0, 0, 0), 0, 1));

    }
    
    /**
     * Only the current content panel is removed; toggleCollapsed refreshes the posts panel's
     * layout afterwards.
     */
    public void hideContent()
    {
    	remove(contentPanel);
    }
    
    @Override
    public void removeAttachment(ForumAttachmentPanel afp)
    {
    	// The steps run in order: drop the pending attachment by ID and position, remove the link
    	// from the post, queue the post update, update the display, then fire a save. Any
    	// Throwable is reported, and the steps after it are skipped.
    	try
    	{
	        dataCache.removePendingAttachment(afp.ownerLink.getAttachmentId(), afp.ownerLink.getPosition());
	        message.getPost().attachmentLinks.remove(afp.ownerLink);
	        dataCache.addPendingPostUpdate(message.getPost());
	        remove(afp);
	        doLayout();
	        repaint();
	    	dataCache.fireSaveEvent();
		} catch (Throwable e) {
	    	ErrorProcessing.report(e);
		}
    }

    /**
     * This returns the mode chosen in the constructor; it decides whether the node's file or its
     * issue is used.
     */
    private boolean isForum()
    {
    	return isForum;
    }

    /**
     * This inner class reads the outer panel's postsPanel, so it can exist only inside a
     * ForumMessagePanel. Its height is fixed at 24 pixels.
     */
    class MessageHeaderPanel extends JPanel implements MouseListener
    {
    	public ForumMessagePanel owner;
        
        public MessageHeaderPanel(ForumMessagePanel forumMessagePanel)
        {
        	owner = forumMessagePanel;
            addMouseListener(this);
        }

        public void addMouseListenersToChildren()
        {
            // This takes a snapshot of the current children; components added later get no
            // listener.
            Component[] children = getComponents();
            int length = children.length;
            for (int i=0;i<length;i++)
                children[i].addMouseListener(this);
        }

        @Override
        public Dimension getMinimumSize() {
            return new Dimension (postsPanel.getViewportWidth() , 24);
        }
        @Override
        public Dimension getPreferredSize() {
            return new Dimension(postsPanel.getViewportWidth(), 24);
        }
        @Override
        public Dimension getMaximumSize() {
            return new Dimension(postsPanel.getViewportWidth(),32767);
        }

        /**
         * The painter comes from the Nimbus utilities; when it is null, normal JPanel painting is
         * used instead.
         */
        public PainterProvider.HeaderPainter painter = NimbusUtilities.getHeaderPainter();
        public boolean hovered = false;
        @Override
        public void paintComponent(Graphics g)
        {
        	// Nothing is painted while ErrorProcessing reports that it is handling an error.
        	// Otherwise the painter draws state 1 when hovered and state 0 when not, and any
        	// failure goes to handleFatal.
        	if (painter == null)
        		super.paintComponent(g);
            else if (ErrorProcessing.isHandlingError())
            	return;
            else try
            {
	            Graphics2D g2d = (Graphics2D)g;

                if (hovered)
                	painter.paintHeader(g2d, this, 1);
                else
                	painter.paintHeader(g2d, this, 0);
            	
            }
            catch (Throwable t)
            {
                ErrorProcessing.handleFatal(t, "Error during MyTaskHeaderPanel paint operation.");
            }
        }

        @Override
        public void mousePressed(MouseEvent e)
        {
        	// Presses whose source is a JButton are ignored, so using a button doesn't also
        	// collapse or expand the message.
        	if (!(e.getComponent() instanceof JButton))
        		owner.toggleCollapsed();
        }

        @Override
        public void mouseReleased(MouseEvent mouseEvent) { }

        @Override
        public void mouseClicked(MouseEvent mouseEvent) { }

        @Override
        public void mouseEntered(MouseEvent mouseEvent)
        {
            // A repaint is requested only when the hover state actually changes.
            if (! hovered)
            {
            	hovered = true;
            	repaint();
            }
            hovered = true;
        }

        @Override
        public void mouseExited(MouseEvent mouseEvent)
        {
        	// As with entering, a repaint happens only when leaving clears an active hover.
        	if (hovered)
        	{
        		hovered = false;
        		repaint();
        	}
        	hovered = false;
        }
    }

    /**
     * The outer panel's own listener, registered in the constructor, ignores every event; collapse
     * is handled by the header.
     */
    @Override
    public void mousePressed(MouseEvent e) { }

    /**
     * The flag is flipped first, and then the content is removed or rebuilt to match. Both
     * branches ask the posts panel to refresh its layout, because the message's height changes.
     */
    public void toggleCollapsed()
    {
    	collapsed = !collapsed;
    	if (collapsed)
    	{
    		hideContent();
    		postsPanel.refreshLayout();
    	}
    	else
    	{
    		showContent();
    		postsPanel.refreshLayout();
    	}
    }
    
    public void deleteMessage(ActionEvent e)
    {
	    	// A return value of 0 is treated as confirmation; any other answer leaves the method
	    	// without changing anything.
	    	int returnValue = MessageDialog.showConfirm(this, resourceBundle.getString("Are_you_sure_you_want"), resourceBundle.getString("Confirm_Post_Deletion"),"dlgConfirmPostDelete");
	    	if (returnValue==0)
	    	{
 				// The children of this post are loaded before anything is deleted, and the result
 				// decides whether deletion may go ahead.
 				CollaborationDatabaseOperationResult result = CollaborationUtilities.loadPostsByParent(message.getPost().getPostId()); 
				if (result.changed || result.success)
				{
		            MessageDialog.showNotice(resourceBundle, "PSNext_was_unable_to_verify");
		        	return;
				}
				// Null data, or a null or empty list, marks the post as shadowed; a notice is
				// shown and the deletion stops.
				boolean shadowedPost = false;
				if (result.data == null)
					shadowedPost = true;
				else
				{
					ArrayList shadowedPosts = (ArrayList)result.data;
					if (shadowedPosts == null)
						shadowedPost = true;
					else if (shadowedPosts.size() <= 0)
						shadowedPost = true;
				}
				if (shadowedPost)
				{
		            MessageDialog.showNotice(resourceBundle, "The_post_you_are_attempting");
		        	return;
				}

	    		if (isForum())
	    		{
			        // lockFile returns the file's current state. A null state, or a lock held by
			        // another user, stops the deletion with a notice that names the holder.
			        // Otherwise the cached file takes that state, the message leaves the node,
			        // rank and the flags count drop by one, the post is removed from the tree and
			        // search data, a save is fired, and the file is unlocked.
			        ForumFile actualForumFileState = CollaborationUtilities.lockFile(dataCache.getNodeForFlag(isForum).file);
				    if (actualForumFileState == null)
				    {
						MessageDialog.showNotice(this, resourceBundle, "The_file_that_contains_the");
				        return;
				    }
				    if (!actualForumFileState.isLockedByCurrentUser())
				    {
						MessageDialog.showNotice(this,resourceBundle.getString("This_document_is_currently_locked")+actualForumFileState.getLockHoldingUserName()+resourceBundle.getString("_nYou_cannot_delete_this"));
				        return;
				    }
				    dataCache.getNodeForFlag(isForum).file.copyFrom(actualForumFileState);
			        dataCache.getNodeForFlag(isForum).messages_list.remove(message);
			        dataCache.getNodeForFlag(isForum).rank--;
	    			// The file's flags value is decremented here and incremented by one in
	    			// replyToMessage when a reply is added.
	    			dataCache.getNodeForFlag(isForum).file.setFlags(dataCache.getNodeForFlag(isForum).file.getFlags()-1);
			        dataCache.deletePostFromTree(message.getPost());
					dataCache.analyzePostSearch(message.post);
			    	dataCache.fireSaveEvent();
	    			CollaborationUtilities.unlockFile(dataCache.getNodeForFlag(isForum).file,true);
	    		}
	    		else
	    		{
			        // The issue branch follows the same steps as the file branch. The issue's
			        // status value selects which localized notice is shown, and an issue update is
			        // also queued before the save.
			        IssueObject actualIssueState = CollaborationUtilities.lockIssue(dataCache.getNodeForFlag(isForum).issue);
				    if (actualIssueState == null)
				    {
				    	if (dataCache.getNodeForFlag(isForum).issue.getStatus() == 2)
							MessageDialog.showNotice(this, resourceBundle, "The_issue_you_are_attempting");
								
				    	else if (dataCache.getNodeForFlag(isForum).issue.getStatus() == 0)
							MessageDialog.showNotice(this, resourceBundle, "The_topic_you_are_attempting");
												
						else
							MessageDialog.showNotice(this, resourceBundle, "The_Notes_you_are_attempting");
												
				        return;
				    }
				    if (!actualIssueState.isLockedByCurrentUser())
				    {	                	
				    	if (dataCache.getNodeForFlag(isForum).issue.getStatus() == 2)
							MessageDialog.showNotice(this,resourceBundle.getString("This_issue_is_currently_locked")+actualIssueState.getLockHoldingUserName()+resourceBundle.getString("_nYou_cannot_delete_this"));

        						else if (dataCache.getNodeForFlag(isForum).issue.getStatus() == 0)
							MessageDialog.showNotice(this,resourceBundle.getString("This_topic_is_currently_locked")+actualIssueState.getLockHoldingUserName()+resourceBundle.getString("_nYou_cannot_delete_this1"));
												
	                		 	else							
							MessageDialog.showNotice(this,resourceBundle.getString("These_Notes_are_currently")+actualIssueState.getLockHoldingUserName()+resourceBundle.getString("_nYou_cannot_delete_this2"));
						return;
					}
				    dataCache.getNodeForFlag(isForum).issue.copyFrom(actualIssueState);
			        dataCache.getNodeForFlag(isForum).messages_list.remove(message);
			        dataCache.getNodeForFlag(isForum).rank--;
			        dataCache.deletePostFromTree(message.getPost());
					dataCache.analyzePostSearch(message.post);
		            dataCache.addPendingIssueUpdate(dataCache.getNodeForFlag(isForum).issue);
			    	dataCache.fireSaveEvent();
					// The issue is unlocked through the thread unlock, and a workflow email is
					// scheduled only when the status is 2.
					CollaborationUtilities.unlockThread((BasicForumThread)dataCache.getNodeForFlag(isForum).issue);
					if (dataCache.getNodeForFlag(isForum).issue.getStatus() == 2)
						CollaborationUtilities.sendIssueWorkflowEmailWithDelay(dataCache.getNodeForFlag(isForum).issue, 26, message.getPost().getPostId());
	    		}
	    	}
    }

	/**
	 * A new message is built with the subject prefixed by the bundle's "Re_" string and a body
	 * created from the original document under a quoted title. Nothing is stored unless the edit
	 * dialog's getFieldData returns true; any Throwable is reported.
	 */
	public void replyToMessage(ActionEvent e)
	{
		try
		{
		    ForumMessage reply = new ForumMessage();
		    reply.setParentId(Client.getInstance().getPersonID());
		    reply.getPost().setAuthor(Client.getInstance().getPersonName());
		    reply.setText( resourceBundle.getString("Re_") + message.getText());
		    String quote = resourceBundle.getString("On") + ExtSimpleDateFormat.getDateTimeFormat(java.text.DateFormat.LONG,java.text.DateFormat.FULL).format(message.getDate())+", "+message.getPost().getAuthorName()+resourceBundle.getString("posted_");
		    reply.getPost().setDocument(message.getPost().getDocument().createWithTitle(quote));
		    
		    ForumMessageEditDialog ed = null;
    		if (isForum())
	    		ed = new ForumMessageEditDialog(reply, null,false, false, dataCache, null, dataCache.getNodeForFlag(isForum).file);
    		else
	    		ed = new ForumMessageEditDialog(reply,null,false, false,dataCache,dataCache.getNodeForFlag(isForum).issue,null);

	        ed.show();
		    // After acceptance, the reply gets the file ID or the issue's thread key as its thread
		    // ID, and the current date.
		    if (ed.getFieldData())
		    {
    			if (isForum())
	            	reply.setThreadId(dataCache.getNodeForFlag(isForum).file.getFileId());
    			else
	    			reply.setThreadId(dataCache.getNodeForFlag(isForum).issue.getThreadKey());
	            reply.setDate(new Date(Util.getCurrentDate()));
		        ForumTreeNode parent;
    			if (isForum())
					parent = (ForumTreeNode)dataCache.getNodeForFlag(isForum).getParent();
    			else
	    			parent = (ForumTreeNode)dataCache.getNodeForFlag(isForum).getParent();
		        // A task-level parent is skipped by moving one level up. The remaining parent then
		        // fixes the owner IDs; for example, a work package sets both the project ID, from
		        // workPackage.projectId, and its own sort ID as the work package ID.
		        if (parent.isTask)
		            parent = (ForumTreeNode)parent.getParent();
		        if (parent.isProject)
		            reply.getPost().setProjectId(parent.getSortId());
		        if (parent.isWorkPackage)
		        {
		            reply.getPost().setProjectId(parent.workPackage.projectId);
		            reply.getPost().setWorkPackageId(parent.getSortId());
		        }
		        if (parent.isOrganization)
		            reply.getPost().setOrganizationId(parent.getSortId());
                ForumTreeNode node;
    			if (isForum())
	    			node = dataCache.getNodeForFlag(isForum);
    			else
	    			node = dataCache.getNodeForFlag(isForum);
		        // The reply is added to the node's message list, the node takes the reply's date,
		        // and rank rises by one, mirroring the decrement on delete.
		        node.messages_list.add(reply);
                node.setDate(reply.getDate());
		        node.rank++;
                Date now = new Date(); 
                if (isForum())
    			{
				    dataCache.getNodeForFlag(isForum).file.setFlags(dataCache.getNodeForFlag(isForum).file.getFlags()+1);
				    dataCache.getNodeForFlag(isForum).file.setLastPostDate(now);
			        dataCache.addPendingPostWrite(reply.getPost());
                    // The thread is marked read up to the node's new date, which is the reply's
                    // date.
                    Client.getUserOptions().getCollaborationOptions().setLastRead(dataCache.getNodeForFlag(isForum).file.getFileId(), dataCache.getNodeForFlag(isForum).getDate());
	    			dataCache.fireSaveEvent();
    				CollaborationUtilities.unlockFile(dataCache.getNodeForFlag(isForum).file,true);
    			}
    			else
    			{
				    // For issues, the post count rises by one and the created date is set to now.
				    // An issue update is queued, a save is fired, and the thread is unlocked, with
				    // the same status-2 email as on delete.
				    dataCache.getNodeForFlag(isForum).issue.setPostCount(dataCache.getNodeForFlag(isForum).issue.getPostCount() + 1L);
    				dataCache.getNodeForFlag(isForum).issue.setCreatedDate(now);
			        dataCache.addPendingPostWrite(reply.getPost());
                    Client.getUserOptions().getCollaborationOptions().setLastRead(dataCache.getNodeForFlag(isForum).getIssue().getThreadKey(), dataCache.getNodeForFlag(isForum).getDate());
	                dataCache.addPendingIssueUpdate(dataCache.getNodeForFlag(isForum).issue);
		    		dataCache.fireSaveEvent();
					CollaborationUtilities.unlockThread((BasicForumThread)dataCache.getNodeForFlag(isForum).issue);
					if (dataCache.getNodeForFlag(isForum).issue.getStatus() == 2)
						CollaborationUtilities.sendIssueWorkflowEmailWithDelay(dataCache.getNodeForFlag(isForum).issue, 26, message.getPost().getPostId());		            	
				}
		    }
		} catch (Throwable e2) {
			ErrorProcessing.report(e2);
		}
	}

	public void editMessage(ActionEvent e)
	{
		// A collapsed message is expanded first, so the body is attached when the dialog edits it.
		if (collapsed)
			toggleCollapsed();

		ForumMessageEditDialog ed = null;
		if (isForum())
	        ed = new ForumMessageEditDialog(message, null, false, true, dataCache, null, dataCache.getNodeForFlag(isForum).file);
		else
	        ed = new ForumMessageEditDialog(message, null, false, true, dataCache, dataCache.getNodeForFlag(isForum).issue, null);
		ed.show();
        // On acceptance, the post is re-indexed for search and queued for update. Depending on
        // whether the node has an issue or a file, a save is fired and that item is unlocked; if
        // the node is null, no save is fired here.
        if (ed.getFieldData())
        {
	        bodyPane.invalidate();
	        invalidate();
            dataCache.analyzePostSearch(message.getPost());
            dataCache.addPendingPostUpdate(message.getPost());
	    	if (dataCache.getNodeForFlag(isForum) != null && dataCache.getNodeForFlag(isForum).issue != null)
	    	{
	            dataCache.addPendingIssueUpdate(dataCache.getNodeForFlag(isForum).issue);
		    	dataCache.fireSaveEvent();
				CollaborationUtilities.unlockThread((BasicForumThread)dataCache.getNodeForFlag(isForum).issue);
				if (dataCache.getNodeForFlag(isForum).issue.getStatus() == 2)
					CollaborationUtilities.sendIssueWorkflowEmailWithDelay(dataCache.getNodeForFlag(isForum).issue, 26, message.getPost().getPostId());	
	        }
	    	else if (dataCache.getNodeForFlag(isForum) != null && dataCache.getNodeForFlag(isForum).file != null)
	    	{
		    	dataCache.fireSaveEvent();
				CollaborationUtilities.unlockFile(dataCache.getNodeForFlag(isForum).file,true);
			}
	    }
	}	
	
    @Override
    public void mouseReleased(MouseEvent e) { }

    @Override
    public void mouseClicked(MouseEvent e) { }

    @Override
    public void mouseEntered(MouseEvent e) { }

    @Override
    public void mouseExited(MouseEvent e) { }

    /**
     * The same dark gray color is shared by both rule lines of every instance.
     */
    public static final Color ruleColor = new Color(64,64,64);
	@Override
	public void paintPage(Graphics graphics, Dimension dimension) {
	    Graphics2D g2d = (Graphics2D)graphics;

	    if (pendingHeaderHeight != 0)
	    {
	    	// The joined header text is never empty, because the subject label always starts with
	    	// a space; TextLayout rejects empty strings.
	    	String headerText = subjectLabel.getText();
	    	headerText = headerText + postedByLabel.getText();
	    	headerText = headerText + authorNameLabel.getText();
	    	headerText = headerText + postedAtLabel.getText();
			TextLayout textLayout = new TextLayout(headerText, headerFont, g2d.getFontRenderContext());
			textLayout.draw(g2d, 0, (int)textLayout.getBounds().getHeight() );
	    }
	    // The clip height covers everything from the top of the view down to the bottom of the
	    // current page, in unshifted view coordinates.
	    Rectangle2D.Double r = new Rectangle2D.Double(0d,0d,dimension.getWidth(),dimension.getHeight()+pageOffset-pendingHeaderHeight);
		g2d.translate(0, -pageOffset+pendingHeaderHeight);
		try
		{
			// A RuntimeException during painting is printed, and the translation below still
			// restores the graphics for the caller.
			rootView.paint(g2d, r);
		}
		catch (RuntimeException e)
		{
			e.printStackTrace();
		}
		g2d.translate(0, +pageOffset-pendingHeaderHeight);
	}
	
	/**
	 * This font is used only for the printed header line.
	 */
	public Font headerFont = new Font("SansSerif",Font.BOLD,12);

	@Override
	public void writeHtmlPage(HTMLOutputObject out, Dimension dimension) {
    }

	/**
	 * pageOffset is the body's vertical position at the top of the current page, and totalHeight
	 * is the body's preferred height. pendingHeaderHeight is the space reserved for the header,
	 * and it is non-zero only until the first page is counted.
	 */
	public double pageOffset;
	public double totalHeight;
	public double pendingHeaderHeight;
	
	@Override
	public void beginPrint(PageSetupPreference pageSetupPreferences)
	{
		pageOffset = 0;
		// The header space is one and a half times the subject label's current height; for
		// example, a 22-pixel label reserves 33 pixels.
		pendingHeaderHeight = subjectLabel.getSize().height*1.5;
	}

	@Override
	public void endPrint(PageSetupPreference pageSetupPreferences)
	{
	}
	
	@Override
	public boolean fitsOnPage(PageSetupPreference pageSetupPreferences,	Dimension dimension, boolean allowEmptyPages)
	{
		// Each call moves the offset down by the page height minus any header space, then clears
		// the header space. The result is true while the offset is still within the body; for
		// example, with totalHeight 1000 and 700-pixel pages, the first call gives 667 and true,
		// and the second gives 1367 and false.
		pageOffset += dimension.getHeight()-pendingHeaderHeight;
		pendingHeaderHeight = 0;
		return pageOffset <= totalHeight;
	}

	@Override
	public boolean fitsOnPageScaled(PageSetupPreference pageSetupPreferences, Dimension dimension, boolean allowEmptyPages)
	{
		// Scaled paging is not offered; this always reports that the content doesn't fit.
		return false;
	}

	public int lastWidth;
	@Override
	public Dimension computePageSize(PageSetupPreference pageSetupPreferences, Dimension dimension, boolean isHtml, boolean forCalculation)
	{
		// The root view is resized, and the body height measured, only when the page width
		// changes. setupPage sets lastWidth to -1 so that the first call always measures. The
		// dimension is returned unchanged.
		if (lastWidth != dimension.width)
		{
			rootView.setSize((float)dimension.getWidth(), (float)dimension.getHeight());
	    	totalHeight = bodyPane.getUI().getRootView(bodyPane).getPreferredSpan(View.Y_AXIS);
	    	lastWidth = dimension.width;
		}
		return dimension;
	}

	@Override
	public boolean hasMorePages()
	{
		// Both this method and isDone always return false; how far the body is paged is tracked
		// only through fitsOnPage.
		return false;
	}

	@Override
	public boolean isDone()
	{
		return false;
	}

	@Override
	public void setupPage(PageSetupPreference pageSetupPreferences)
	{
		// force a re-layout of the body view on the next page size computation
		lastWidth = -1;
		// The root view must be fetched here before computePageSize or paintPage can use it;
		// finishPrinting clears it again.
		rootView = bodyPane.getUI().getRootView(bodyPane);
	}

	@Override
	public void finishPrinting()
	{
		rootView = null;
	}
	
	public View rootView;

    @Override
    public final String getFormattedText(boolean insertTimeStamps)
    {
    	String subject = subjectLabel.getText();
    	String output = subject + '\n';
    	output = output + authorNameLabel.getText();
    	if (insertTimeStamps)
    	{
        	output = output + '\n';
    		output = output + postedAtLabel.getText();
    	}
    	return output + '\n' + bodyPane.getFormattedText();
    }    
    
    @Override
    public final String getFormattedText()
    {
    	// The no-argument form always leaves out the timestamp line.
    	return getFormattedText(false);
    }
    
}
