package com.selsaza.psnext.collaboration;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.images.ImageUtil;
import com.selsaza.psnext.util.ErrorProcessing;
import com.selsaza.psnext.util.ExtAction;
import com.selsaza.psnext.util.ExtFileFilter;
import com.selsaza.psnext.util.ExtGridBagLayout;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.ExtJButton;
import com.selsaza.psnext.util.ExtJColorChooser;
import com.selsaza.psnext.util.ExtJComboBox;
import com.selsaza.psnext.util.ExtJDialog;
import com.selsaza.psnext.util.ExtJFileChooser;
import com.selsaza.psnext.util.ExtJLabel;
import com.selsaza.psnext.util.ExtJMenu;
import com.selsaza.psnext.util.ExtJMenuBar;
import com.selsaza.psnext.util.ExtJMenuItem;
import com.selsaza.psnext.util.ExtJTextField;
import com.selsaza.psnext.util.ExtJTextPane;
import com.selsaza.psnext.util.ExtJToggleButton;
import com.selsaza.psnext.util.ExtJToolBar;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.LinkedNodeList;
import com.selsaza.psnext.util.MessageDialog;
import com.selsaza.psnext.util.Util;
import com.selsaza.psnext.util.Verify;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.awt.GridBagConstraints;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.FocusEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.ResourceBundle;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingConstants;
import javax.swing.WindowConstants;
import javax.swing.border.Border;
import javax.swing.border.TitledBorder;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;
import javax.swing.event.UndoableEditEvent;
import javax.swing.event.UndoableEditListener;
import javax.swing.text.AttributeSet;
import javax.swing.text.DefaultCaret;
import javax.swing.text.DefaultEditorKit;
import javax.swing.text.Element;
import javax.swing.text.JTextComponent;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledEditorKit;
import javax.swing.text.TextAction;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;
import javax.swing.undo.UndoManager;

/**
  * Dialog used to create and edit forum messages and posts.
  */             
public class ForumMessageEditDialog extends ExtJDialog implements ForumAttachmentPanelContainer, ComponentListener
{
	public static ResourceBundle messages = ExtResourceBundle.load("collaboration.ForumMessageEditDialog"); 

	public ExtGridBagLayout layout = new ExtGridBagLayout();
	public Hashtable editorActions;

	public ExtForumPostDocument document = null;
	public LinkedNodeList attachmentLinks = new LinkedNodeList (); 

	public Color highlightColor = new Color (0xff, 0xff, 0xff); // Default to white background for highlights.

	public boolean debugMode = false; // When set, the dialog fills itself with the debug data and posts when shown.
	public String debugText = "";
	public String debugFilePath = null;
	public int debugAttachmentCount = 0;

	public UndoAction undoAction;
	public RedoAction redoAction;
	public UndoManager undoManager = new UndoManager ();

	public boolean newMessage = false;
	public boolean editing = false;
	public LinkedNodeList existingAttachments = null; // Pointer to forum message existing attachment collection.  Allows new message to be added as part of a Create Action.
	public ForumMessage message = null;

	public ExtGridBagLayout attachmentLayout = new ExtGridBagLayout ();
	public ExtJButton postButton = new ExtJButton ();
	public ExtJTextField subjectField = new ExtJTextField ();
	public ExtJLabel subjectLabel = new ExtJLabel ();
	public boolean posted = false;
	public JScrollPane editorScroll = new JScrollPane ();
	public ExtJToolBar toolBar = new ExtJToolBar ();
	public Border emptyBorder;

	private boolean updatingControls = false; 

	public ExtJTextPane	editorPane = new ExtJTextPane (); 

	public int attachmentCount = 0;

	public TitledBorder titledBorder;
	public ExtJLabel usernameLabel = new ExtJLabel ();
	public LinkedNodeList newAttachments = new LinkedNodeList ();  
	public LinkedNodeList removedAttachments = new LinkedNodeList ();  // Used to delete any old attachments + new added in this session then deleted.
	public ExtJButton insertPictureButton = new ExtJButton ();
	public ExtJButton attachButton = new ExtJButton ();
	public ExtJToggleButton boldToggle = new ExtJToggleButton ( null, false );
	public ExtJToggleButton italicToggle = new ExtJToggleButton ( null, false );
	public ExtJToggleButton underlineToggle = new ExtJToggleButton ( null, false );
	public ExtJButton helpButton = new ExtJButton ();
	public JPanel northPanel = new JPanel ();
	public JPanel centerPanel = new JPanel ();
	public ExtJComboBox fontSizeCombo = new ExtJComboBox ();
	public ExtJComboBox fontFamilyCombo = new ExtJComboBox ();
	public ExtJButton highlightButton = new ExtJButton ();

	public Action boldAction = new StyledEditorKit.BoldAction ();
	public Action italicAction = new StyledEditorKit.ItalicAction ();
	public Action underlineAction = new StyledEditorKit.UnderlineAction ();

	public LinkedNodeList attachmentPanels = new LinkedNodeList (); 

	public CollaborationDataCache dataCache;
	public BasicForumThread thread = null; 
	public ForumFile file = null; 

	public int	defaultColumns = 3; 

	// State variables keeping track of the BIU toggles.

	public boolean boldActive=false;
	public boolean italicActive=false; 
	public boolean underlineActive=false; 

	// Prevent preemptive response in infinite loop.
	public boolean syncingToolbar = false; 

	public CaretListener caretListener = new CaretListener () { 
		public void caretUpdate ( CaretEvent e ) { 
			int caretPosition = editorPane.getCaretPosition ();

			updateToolbarState ( caretPosition ); 
		}
	};

	/**
	  * Shows the caret only while the component has focus.
	  */
	public class MeSHCaret extends DefaultCaret
	{
		public void focusGained ( FocusEvent e )
		{
			setVisible ( true );
		}


		public void focusLost ( FocusEvent e ) 
		{
			setVisible ( false );
		}
	}

	/**
	  * A key listener. When a deleting key is released, refresh the toolbar state for the new caret position.
	  */
	public KeyListener keyListener = new KeyListener () {
			public void    keyTyped ( KeyEvent e )
			{
			};

			public void    keyPressed ( KeyEvent e ) 
			{
			};
			
			public void    keyReleased ( KeyEvent e )
			{
				if ( ( e.getKeyCode() == e.VK_BACK_SPACE ) || ( e.getKeyCode() == e.VK_DELETE ) || ( e.getKeyCode() == e.VK_CLEAR ) )
				{
					updateToolbarState ( editorPane.getCaretPosition ());
				}
			};
					
	};

	/*
	 * Methods for adding, activating and removing components from the 
	 * message edit dialog's attach file panel.  This is all buffered from
	 * the currently accessed message.
	 */ 

	// Search through the panel list for the panel displaying the link.
	public ForumAttachmentPanel findPanel ( ForumAttachmentLink link) 
	{
		for ( ForumAttachmentPanel panel : (LinkedNodeList<ForumAttachmentPanel>) attachmentPanels )
		{
			if ( panel.ownerLink == link ) 
				return panel; 
			
		} // While more attachment panels to process...

		return null; 
	}

	/**
	  * Remove a reference to an attachment created in this message, either
	  * in the message create or new message add action.
	  */
	@Override
	public void removeAttachment ( ForumAttachmentPanel panel)
	{
		boolean	found = false; 
		try {

			// Attachments added in this session are only buffered in newAttachments, so dropping
			// them from that list is enough to discard them.
			for ( ForumAttachment attachment : (LinkedNodeList<ForumAttachment>) newAttachments ) 
			{
				// Keys are compared with ==, so this match depends on the key type returned by
				// these getters.
				if ( attachment.getAttachmentKey() == panel.ownerLink.getAttachmentId())
				{
					// It's newly created, so can be deleted quickly and efficiently. 
					newAttachments.remove ( attachment ); 
					found = true; 	
					// Stopping right after the removal keeps the loop from moving on over the list
					// it has just changed.
					break; 
				}
			}

			if ( !found ) 
			{
				// Store attachments with null ID numbers for each part to be removed as the attachments 
				// might get held in various queue streams awaiting processing and the only shared attribute
				// is the attachment key value. 

				for ( int i=0;i<panel.ownerLink.position;i++)
				{
					ForumAttachment	attachment = new ForumAttachment (); 
					attachment.setAttachmentKey( panel.ownerLink.getAttachmentId() ); 
					attachment.setPosition ( i ); 
					removedAttachments.add ( attachment ); 
				}
			}

			// Remove from the central attachment link collection.

			attachmentLinks.remove( panel.ownerLink );

			// attachmentCount must stay in step with attachmentLinks and attachmentPanels, because
			// the height formula and new panel names depend on it.
			attachmentCount--; 

			attachmentsPanel.remove  ( panel); 
			attachmentPanels.remove( panel);

			// Attachment panel height is 86 pixels per row of six: 1 to 6 attachments give 86, 7
			// to 12 give 172, 13 give 258.
			int panelHeight = 86 + 86 * (( attachmentCount - 1) / 6 ); 

			// With no attachments the formula would still give 86, so the panel is collapsed to
			// zero height explicitly.
			if ( attachmentCount == 0 ) panelHeight = 0;

			Dimension newSize = new Dimension ( 80, panelHeight ); 

			attachmentsPanel.setMinimumSize ( newSize );
			attachmentsPanel.setPreferredSize ( newSize );

			this.getContentPane().validate(); 
			centerPanel.validate(); 
			editorScroll.validate (); 
			attachmentsPanel.validate (); 

			attachmentsPanel.repaint (); 
		}
		catch ( Throwable t ) 
		{
			ErrorProcessing.handle ( t ); 
		}
	}
	
	
	/**
	 * Creates the dialog for a new or edited message or post.
	 * @param	message	    The message whose content and attachments are edited.
	 * 
	 * @param	existingAttachments	
     *		The message's attachment collection.  When newMessage is set, attachment
     *		additions and deletions made in this dialog are recorded here on post.
	 *
	 * @param 	newMessage	
	 *		Set for messages, clear for posts.  Selects title, help page and where attachment changes go.
	 *
	 * @param 	editing		
	 *     		Set if an existing message or post is being edited.
	 *
	 * @param	dataCache			Receives attachment additions and deletions on post when newMessage is not set.
	 *
	 * @param   thread           Thread to lock and update on post, may be null.
	 *
	 * @param   file               File to lock and update on post, may be null.
	 */
	public ForumMessageEditDialog ( ForumMessage message, LinkedNodeList existingAttachments, boolean newMessage, boolean editing, CollaborationDataCache dataCache, 
									BasicForumThread thread, ForumFile file )
	{
		super ( Client.getMainFrame (), messages, "New_Edit_Message", true ); 

		this.newMessage = newMessage;
		this.editing = editing;
		this.thread = thread; 
		this.file = file; 

		this.dataCache = dataCache;

		// Set Title other label text information and help.

		if ( newMessage )
		{
			if ( editing )
			{
				setBundleTitle (messages, "Edit_Message" ); 
			}
			else
			{
				setBundleTitle (messages, "New_Message" ); 
			}
			setName("dlgCollabNewEditMessage");
			setHelpPage ( "dlgNewEditMessage" ); 

		}
		else
		{
			if ( editing ) 
			{
				setBundleTitle (messages, "Edit_Post" ); 
			}
			else
			{
				setBundleTitle (messages, "New_Post" ); 
			}
			setName("dlgCollabNewEditPost");
			setHelpPage ( "dlgCollaborationNewEditPost" ); 
		}
		
		this.existingAttachments = existingAttachments;

		this.message = message;

		// The links are copied into a separate list, so removals in this dialog leave the post's
		// list unchanged until the message is posted.
		for ( ForumAttachmentLink link : (LinkedNodeList<ForumAttachmentLink>) message.post.attachmentLinks )
		{
			attachmentLinks.append ( link );
		}

		try
		{
			// initComponents builds a panel for every copied link and sets attachmentCount, so the
			// links must be copied before it runs.
			initComponents();
			
			addComponentListener ( this ); 

			// The preferred height is set here because initComponents leaves the attachments panel
			// at zero size.
			if ( attachmentCount > 0 )
			{
				// Resize the attachment panel for the existing attachments.
				// Remember minimum and maximum have to be set dynamically.

				int panelHeight = 86 + 86 * (( attachmentCount - 1) / 6 ); 

				Dimension newSize = new Dimension ( 80, panelHeight ); 

				attachmentsPanel.setMinimumSize ( newSize ); 
				attachmentsPanel.setPreferredSize ( newSize ); 

				this.getContentPane().validate (); 
				centerPanel.validate (); 
				editorScroll.validate (); 
				attachmentsPanel.validate (); 
			}

			// loadContent installs the post's document and builds the action table. The caret
			// listener is added afterwards so that loading does not trigger toolbar refreshes.
			loadContent();

			editorPane.addCaretListener ( caretListener );
			usernameLabel.setFormattedText ( messages, "HTML_body_style_Bold_0", new Object [] {this.message.getPost().getAuthorName() });

			this.message.setParentId ( Client.getCurrentUser().getPersonID () ); 

			editorPane.addKeyListener ( keyListener );

			// Display proper status on the toolbar buttons.
			updateToolbarState (  editorPane.getCaretPosition () ); 

			posted = false; 
			subjectField.requestFocus (); 

		    // Closing from the window frame goes through confirmClose instead of discarding edits
		    // silently.
		    setDefaultCloseOperation ( WindowConstants.DO_NOTHING_ON_CLOSE);
		    addWindowListener ( 
		    	new WindowAdapter () 
		    	{ 
		    		public void windowClosing ( WindowEvent e) 
		    		{ 
		    			confirmClose (e) ; 
		    		} 
		    	} 
		    );
		}
		catch ( Exception e ) 
		{ 
			ErrorProcessing.handleWithMessage (e, "Initialization error in ForumMessageEditDialog" ); 
		}
	}

	/**
	 * Provide accessor marking if data was successfully updated, posted etc.
	 */
	public boolean getFieldData ()
	{
		return posted;
	}

	/**
	 * Confirms actual loss of changes before closing.
	 */
	public void confirmClose ( WindowEvent e)
	{
		// The dialog closes only when the confirmation returns 0. Any other answer keeps it open.
		if ( MessageDialog.confirm ( messages.getString( "Closing_this_dialog" ) , messages.getString( "Discard_changes_" ) ) == 0 )
		{
			dispose (); 
		}
	}


	// Remember that element 0 of a document is the beginning of the document, not actually the first character as is the case with strings and buffers.
	// So any verification for located attributes needs to be offset by one character.

	private int caretOffset = 0; // Remember the caret position the last time it changed, we don't have to reset toolbar attributes otherwise.

	public void updateToolbarState ( int caretPosition )
	{
		// Document offsets are shifted back one character so the attributes read are those of the
		// character before the caret. Position 0 is clamped so it never goes negative.
		caretPosition --; 
		if ( caretPosition < 0 ) caretPosition = 0; 

		// If our state is the same, don't bother resetting...
		if ( caretOffset == caretPosition ) return;

		caretOffset = caretPosition; // Store for compare.

		// While this flag is set, the toggle and combo handlers return at once. Setting their
		// state here therefore does not apply styles back to the text.
		syncingToolbar = true; 

		// Style Toolbar
		ExtForumPostDocument document = (ExtForumPostDocument)editorPane.getDocument();

		Element characterElement = document.getCharacterElement ( caretPosition );
		AttributeSet attributes = characterElement.getAttributes();
		
		// With a selection, each flag begins true and stays true only if every selected character
		// carries that style.
		boolean isBold = true;
		boolean isItalics = true;
		boolean isUnderline = true;

		if ( editorPane.getSelectionStart() != editorPane.getSelectionEnd () )
		{
			int firstSelectionPosition = editorPane.getSelectionStart();
			int lastSelectionPosition = editorPane.getSelectionEnd();

			if ( firstSelectionPosition > lastSelectionPosition )
			{
				int tempPosition = lastSelectionPosition;
				lastSelectionPosition = firstSelectionPosition;
				firstSelectionPosition = tempPosition;
			}

			// The loop covers the half-open range [start, end), so only the characters inside the
			// selection are checked.
			for ( int s=firstSelectionPosition;s<lastSelectionPosition;s++)
			{
				characterElement = document.getCharacterElement ( s );
				attributes = characterElement.getAttributes();

				isBold = isBold && StyleConstants.isBold ( attributes );
				isItalics = isItalics && StyleConstants.isItalic ( attributes );
				isUnderline = isUnderline && StyleConstants.isUnderline ( attributes );
			} 
		} 
		else
		{
			isBold = StyleConstants.isBold ( attributes );
			isItalics = StyleConstants.isItalic ( attributes );
			isUnderline = StyleConstants.isUnderline ( attributes );
		}

		// Set Font
		String fontFamily = StyleConstants.getFontFamily ( attributes );
		
		fontFamilyCombo.setSelectedItem ( fontFamily );

		int fontSize = StyleConstants.getFontSize ( attributes );
		fontSizeCombo.setSelectedItem ( Integer.toString ( fontSize ) );
			
		// A toggle is only changed when its state differs from the stored flag, which avoids
		// needless selection events.
		if ( isBold != boldActive )
		{
			boldActive = isBold;
			boldToggle.setSelected ( boldActive );
		}

		if ( isItalics != italicActive )
		{
			italicActive = isItalics;
			italicToggle.setSelected ( italicActive );
		}

		if ( isUnderline != underlineActive )
		{
			underlineActive = isUnderline; 
			underlineToggle.setSelected ( underlineActive );
		}

		editorPane.requestFocusInWindow();

		syncingToolbar = false;

	}

	public StyledEditorKit	editorKit = new StyledEditorKit();
	public ExtJMenuBar		menuBar = new ExtJMenuBar();

	public ExtJMenu		fileMenu = new ExtJMenu();
	public ExtJMenu		editMenu = new ExtJMenu();
	public ExtJMenu		helpMenu = new ExtJMenu();

	public ExtJMenuItem		postMenuItem = new ExtJMenuItem ();
	public ExtJMenuItem		attachMenuItem = new ExtJMenuItem ();
	public ExtJMenuItem		manageMenuItem = new ExtJMenuItem ();
	public ExtJMenuItem		closeMenuItem = new ExtJMenuItem ();
	public ExtJMenuItem		helpMenuItem = new ExtJMenuItem ();
	
	public JPanel	attachmentsPanel = new JPanel(); // We automatically create an attachment panel. 
	public GridLayout attachmentsLayout = new GridLayout ( 0, 6 ); // Allow for a set number of horizontal attachment displays on wrap rows.

	/**
	 * Load and initialize the UI using the Model data.
	 */
	private void loadContent()
	{
		// updatingControls makes the font combo handlers ignore events fired while the document is
		// being installed.
		updatingControls = true;

		document = message.post.getDocument();
		editorPane.setDocument ( document );

		Font f = new Font ("SansSerif", Font.PLAIN, 12 ); 

		editorPane.setFont ( f ); 

		editorPane.setCaretPosition ( 0 );
		editorPane.setMargin ( new Insets(5,5,5,5) );

		buildActionTable ( editorPane );

	        postButton.setHighlighted ( true );
        	subjectField.setOutlined ( true );

		// Listen for any undoable events and add them to the undo manager.
		document.addUndoableEditListener ( new MyUndoableEditListener () );

		updatingControls = false;
	}

	protected class MyUndoableEditListener implements UndoableEditListener 
   	{
		public MyUndoableEditListener ()
		{
		}

		public void undoableEditHappened ( UndoableEditEvent e)
		{
			undoManager.addEdit ( e.getEdit() );
			// Both actions are refreshed after each edit, because a new edit can enable undo and
			// also clears any redo history.
			undoAction.updateEnabledState();
			redoAction.updateEnabledState();
		}
	}


	/**
	 * Create a hashtable of the editor kit's actions, keyed by action name.
	 */
	private void buildActionTable ( JTextComponent component ) 
	{
		editorActions = new Hashtable();
		// The table is built from the editor kit installed on editorPane, whatever component is
		// passed in. setBold looks up "font-bold" here.
		Action[] actions = editorPane.getEditorKit().getActions ();

		for ( int i=0;i<actions.length;i++) 
		{
			Action action = actions[i];
			editorActions.put ( action.getValue(Action.NAME), action );
		}
	}

	/**
	 * Return an action based on its name
	 */
	private Action getEditorAction ( String name )
	{
		return (Action)editorActions.get ( name ); 
	}

	/**
	 * Return the undo action
	 */
	class UndoAction extends  ExtAction
	{

		public UndoAction ()
		{
			super( messages, "Undo_ctrlZ", "Undo_your_last_action", ImageUtil.getIcon ( "undo.png" ), null );
			setEnabled ( false );
		}

		public void actionPerformed ( ActionEvent e)
		{
			try 
			{
				undoManager.undo();
			}
			catch ( CannotUndoException ex ) 
			{ 
				ErrorProcessing.handleWithMessage (ex, "Unable to undo in ForumMessageEditDialog" ); 
			}

			updateEnabledState ();
			redoAction.updateEnabledState ();
		}

		public void updateEnabledState () 
		{
			if ( undoManager.canUndo () )
			{
				this.setEnabled (true);
			}
			else
			{
				this.setEnabled (false);
			}
		}
	}

	/**
	 * Return the redo action
	 */
	class RedoAction extends ExtAction
	{

		public RedoAction ()
		{
			super( messages, 
				"Redo_ctrlY", 
				"Redo_that_last_undone_action", ImageUtil.getIcon ( "redo.png" ), null );

			setEnabled ( false );
		}

		public void actionPerformed ( ActionEvent e)
		{
			try 
			{
				undoManager.redo ();
			}
			catch ( CannotRedoException ex )
			{
				ErrorProcessing.handleWithMessage (ex, "Unable to redo in ForumMessageEditDialog" ); 
			}

			updateEnabledState ();
			undoAction.updateEnabledState ();
		}

		public void updateEnabledState ()
		{
			if ( undoManager.canRedo () )
			{
				setEnabled (true);
			}
			else
			{
				setEnabled (false);
			}
		}
	}

	/**
	  * Component initialization.
	  */
	private void initComponents() throws Exception 
	{
		editorPane.setName ( "tfMessage" ); //LOCALIZED ACTION SCRIPT  LABEL

		fontSizeCombo.setBundle ( messages, "cbFontSize" );  //LOCALIZEDLABEL
		subjectLabel.setName ( "labelLabel5" ); //LOCALIZEDLABEL must be unique
		attachButton.setName ( "bAttach" ); //LOCALIZEDNAME
		usernameLabel.setName ( "labelUsername" ); //LOCALIZEDNAME
		helpButton.setName ( "bHelp" ); //LOCALIZEDNAME
		insertPictureButton.setName ( "bInsertPicture" ); //LOCALIZEDNAME
		highlightButton.setName ( "bHighlight" ); //LOCALIZEDNAME

		// POST action creation.

		ImageIcon icon = ImageUtil.getIcon ( "newpost.png" );

		ExtAction postAction = new ExtAction ( messages, "Post_Message", "Save_and_display_this_post", icon, null, true )

		{
			public void actionPerformed ( ActionEvent e )
			{
				postMessage ( e );
			}
		};

		postAction.setResourceKey(  "PostMessage" ); 

		// Italics action creation
		ExtAction italicsAction = new ExtAction ( messages, "", "Set_text_to_italic", ImageUtil.getIcon ( "i18italic.png" ) )

		{
			public void actionPerformed ( ActionEvent e )
			{
				setItalic ( e );
			}
		};
		italicsAction.setResourceKey ( "SetItalic" );
		italicsAction.setPrimaryText ( "tbactionFontItalic" );
		italicToggle.bindAction ( italicsAction );

		// Bold action creation
		ExtAction boldAction = new ExtAction ( messages, "", "Set_text_to_bold", ImageUtil.getIcon ( "i18bold.png" ) )
		{
			public void actionPerformed ( ActionEvent e )
			{
				setBold ( e );
			}
		};
		boldAction.setResourceKey ( "SetBold" );
		boldAction.setPrimaryText ( "tbactionFontBold" );
		boldToggle.bindAction ( boldAction );


		// Font color action creation
		ExtAction highlightAction = new ExtAction ( messages, "", "Set_font_color", ImageUtil.getIcon ( "font_color.png" ) )
		{
			public void actionPerformed ( ActionEvent e )
			{
				chooseHighlight ( e );
			}
		};
		highlightAction.setResourceKey ( "SetColor" );
		highlightAction.setPrimaryText ( "tbactionFontColor" );
		highlightButton.installAction ( highlightAction );

		// Underline action creation
		ExtAction underlineAction = new ExtAction ( messages, "", "Underline_text", ImageUtil.getIcon ( "underline.png" ) )
		{
			public void actionPerformed ( ActionEvent e )
			{
				setUnderline ( e );
			}
		};
		underlineAction.setResourceKey ( "SetUnderline" );
		underlineAction.setPrimaryText ( "tbactionFontUnderlined" );
		underlineToggle.bindAction ( underlineAction );

		// Insert picture action creation
		ExtAction insertPictureAction = new ExtAction ( messages, "", "Insert_a_picture_in_the_post", ImageUtil.getIcon ( "insertpicture.png" ) )
		{
			public void actionPerformed ( ActionEvent e )
			{
				insertPicture ( e );
			}
		};
		insertPictureAction.setResourceKey ( "InsertPicture" );
		insertPictureAction.setPrimaryText ( "tbactionInsertPicture" );
		insertPictureButton.installAction ( insertPictureAction );
		insertPictureButton.setRolloverEnabled ( true );

		// ATTACH Action Creation
		ImageIcon attachIcon = ImageUtil.getIcon ( "paperclip.png" );

		ExtAction attachAction = new ExtAction ( messages, "Add_Attachment_", "Add_files_to_attach_to_this", attachIcon )
		{
			public void actionPerformed ( ActionEvent e )
			{
				addAttachment ( e );
			}
		};
		attachAction.setResourceKey ( "AddAttachment" );

		// MANAGE Action Creation

		ExtAction manageAction = new ExtAction ( messages, "Manage_Attachments_", "Manage_the_files_attached", null )
		{
			public void actionPerformed ( ActionEvent e )
			{
				manageAttachments ( e );
			}
		};
		manageAction.setResourceKey ( "ManageAttachments" );

		// CLOSE Action Creation

		ExtAction closeAction = new ExtAction ( messages, "Close", "Close_this_window", null )
		{
			public void actionPerformed ( ActionEvent e )
			{
				closeDialog ( e );
			}
		};

		// Undo action creation.

		undoAction = new UndoAction ();

		// Redo action creation.

		redoAction = new RedoAction ();

		// Cut copy and paste action creation.

		ExtAction cutAction = new ExtAction ( messages, "Cut_ctrlX", "Cut_data", ImageUtil.getIcon ( "cut.png" ), null )
		{
			public TextAction cutDelegate = new DefaultEditorKit.CutAction ();

			public void actionPerformed ( ActionEvent e )
			{
				cutDelegate.actionPerformed ( e );
			}
		};

		cutAction.setResourceKey ( "Cut" ); 

		ExtAction copyAction = new ExtAction ( messages, "Copy_ctrlC", "Copy_data", ImageUtil.getIcon ( "copy.png" ), null )
		{
			public TextAction copyDelegate = new DefaultEditorKit.CopyAction ();

			public void actionPerformed ( ActionEvent e )
			{
				copyDelegate.actionPerformed ( e );
			}
		};

		copyAction.setResourceKey ( "Copy" );

		ExtAction pasteAction = new ExtAction ( messages, "Paste_ctrlV", "Paste_data" , ImageUtil.getIcon ( "paste.png" ), null )
		{
			public TextAction delegate = new DefaultEditorKit.PasteAction ();

			public void actionPerformed ( ActionEvent e )
			{
				delegate.actionPerformed ( e );
			}
		};

		pasteAction.setResourceKey ( "Paste" );

		// Help action

		ExtAction helpAction = new ExtAction ( messages, 
			"Help", "Help1", null )
		{
			public void actionPerformed ( ActionEvent e )
			{
				showHelp (e);
			}
		};

		// Select all action

		ExtAction selectAllAction = new ExtAction ( messages, "Select_All_ctrlA", "Select_all_the_text", null, null )
		{
			public void actionPerformed ( ActionEvent e )
			{
				selectAll ( e );
			}
		};

		selectAllAction.setResourceKey ( "SelectAll" );


		// Assign actions and attributes and build listeners. Finish constructing components and layouts.

		northPanel.setLayout ( new BorderLayout () );

		emptyBorder = BorderFactory.createEmptyBorder ();
		titledBorder = Util.createTitledBorder ( "" ); 

		centerPanel.setLayout ( attachmentLayout );
		this.getContentPane().setLayout ( new BorderLayout () );
		this.getContentPane().add ( northPanel, "North" );
		this.getContentPane().add ( centerPanel, "Center" );

		postButton.setHorizontalAlignment ( SwingConstants.LEFT ); 
		postButton.setRolloverEnabled ( true );
		postButton.installAction ( postAction );
		postButton.setBundleText ( messages, "Post_Message" );  //LOCALIZED BUTTON

		helpButton.setRolloverEnabled ( true );
		helpButton.installAction ( helpAction );
		helpButton.setText ( "" );
		helpButton.setIcon ( ImageUtil.getIcon ( "help.png" )  );

		subjectField.setText ( message.getText () );
		subjectLabel.setBundleText ( messages, "Subject_" );  //LOCALIZED LABEL
		subjectField.setName ( "tfSubject" ); //LOCALIZEDNAME

		subjectLabel.setLabelFor ( subjectField );

		attachButton.setIcon ( ImageUtil.getIcon ( "paperclip.png" ) );
		attachButton.installAction ( attachAction );
		attachButton.setText ( "" );

		toolBar.setAlignmentY ( 0.1F );
		toolBar.setBorder ( null );
		toolBar.setRollover ( true );
		toolBar.setFloatable ( false );

		editorScroll.getViewport ().setBackground ( Color.white );
		editorScroll.setAutoscrolls ( true );
		editorScroll.setDoubleBuffered ( true );

		usernameLabel.setFont ( new Font ( "SansSerif", Font.PLAIN, 12 ) );

		// Do font family

		String fontFamilies[] = GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames ();
		ArrayList fontFamiliesArrayList = new ArrayList ();

		for ( int i=0;i<fontFamilies.length;i++ )
		{
			Font currentFont = new Font (fontFamilies[i], Font.PLAIN, 12 ); 
			// Only families that can draw the letter 'a' are offered in the font list.
			if ( currentFont.canDisplay ( 'a' ) ) fontFamiliesArrayList.add ( fontFamilies[i] ); // Ensures this is a valid font.
		}

		// The combo is replaced here with a new instance. The field must not be used before this
		// line or it will point to the discarded combo.
		fontFamilyCombo = new ExtJComboBox ( fontFamiliesArrayList.toArray () );
		fontFamilyCombo.setMaximumSize ( fontFamilyCombo.getPreferredSize() );
		fontFamilyCombo.setSelectedItem ( "SansSerif" );
		fontFamilyCombo.setBundle ( messages, "cbFont" );  //LOCALIZED SELECTION LIST

		fontSizeCombo.addItem ( "6" );
		fontSizeCombo.addItem ( "8" );
		fontSizeCombo.addItem ( "10" );
		fontSizeCombo.addItem ( "12" );
		fontSizeCombo.addItem ( "14" );
		fontSizeCombo.addItem ( "16" );
		fontSizeCombo.addItem ( "18" );
		fontSizeCombo.addItem ( "20" );
		fontSizeCombo.addItem ( "22" );
		fontSizeCombo.addItem ( "24" );
		fontSizeCombo.addItem ( "26" );
		fontSizeCombo.addItem ( "28" );
		fontSizeCombo.addItem ( "36" );
		fontSizeCombo.addItem ( "48" );
		fontSizeCombo.addItem ( "72" );

		// Index 2 selects "10" in the list above.
		fontSizeCombo.setSelectedIndex ( 2 ); 
		fontSizeCombo.setPrototypeDisplayValue ( "MMM" );

		fontSizeCombo.addActionListener ( 
				new ActionListener ( ) {
					public void actionPerformed ( ActionEvent e ) { fontSizeChanged(e); } 
				});

		fontFamilyCombo.addActionListener ( new ActionListener () 
				{
					public void actionPerformed ( ActionEvent e ) { fontFamilyChanged ( e ); }
				} 
			);

		// Setup menu items and mnemonics and listeners.

		fileMenu.initFromBundle ( messages, "File" ); //LOCALIZED MENU
		editMenu.initFromBundle ( messages, "Edit" ); //LOCALIZED MENU
		helpMenu.initFromBundle ( messages, "Help" ); //LOCALIZED MENU

		postMenuItem.setAction ( postAction ); 
		postMenuItem.setIcon ( null );

		// ATTACH FILE MENU ITEM

		attachMenuItem.setIcon ( null );
		attachMenuItem.initFromBundle ( messages, "Add_Attachment_" ); //LOCALIZED MENU ITEM
		attachMenuItem.setAction ( attachAction );
		attachMenuItem.setIcon ( null );

		// MANAGE ATTACHMENTS MENU ITEM

		manageMenuItem.setAction ( manageAction );
		manageMenuItem.initFromBundle ( messages, "Manage_Attachments_" ); //LOCALIZED MENU ITEM
		
		// CLOSE MENU ITEM
		closeMenuItem.initFromBundle ( messages, "Close" ); //LOCALIZED MENU ITEM
		closeMenuItem.setAction ( closeAction );

		// HELP MENU ITEM

		helpMenuItem.initFromBundle ( messages, "PSNext_Help" ); //LOCALIZED MENU ITEM
		helpMenuItem.setAction ( helpAction );
		
		// Customize toggle buttons:

		boldToggle.setMargin ( new Insets (1,1,1,1) );
		italicToggle.setMargin ( new Insets (1,1,1,1) );
		underlineToggle.setMargin ( new Insets (1,1,1,1) );

		// Set up the attachments panel.

		attachmentsPanel.setBackground( Color.white ); 
		attachmentsPanel.setMinimumSize ( new Dimension ( 0,0 )); // No panel by default.
		attachmentsPanel.setPreferredSize (new Dimension ( 0,0) );

		attachmentsPanel.setLayout ( attachmentsLayout );

		// Add components to the layout.  

		centerPanel.add ( subjectField,    new GridBagConstraints ( 2, 1, 1, 1, 0.1, 0.01, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets ( 0, 4, 0, 4 ), 0, 0 ) );
		centerPanel.add ( subjectLabel,    new GridBagConstraints ( 1, 1, 1, 1, 0.0, 0.01, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets ( 0, 4, 0, 0 ), 0, 0 ) );

		centerPanel.add ( editorScroll,     new GridBagConstraints( 1, 2, 2, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets ( 4, 0, 0, 0 ), 0, 0 ) );

		editorScroll.getViewport ().add ( editorPane,null );

		// Place buttons on toolbar.

		toolBar.add ( postButton, null );
		toolBar.addSeparator ();
		toolBar.add ( insertPictureButton, null );
		toolBar.add ( attachButton, null );
		toolBar.addSeparator ();

		toolBar.addAction ( cutAction );
		toolBar.addAction ( copyAction );
		toolBar.addAction ( pasteAction );

		toolBar.addSeparator ();

		toolBar.addAction ( undoAction );
		toolBar.addAction ( redoAction );

		// Toolbutton style, font, photo.
		toolBar.addSeparator ();
	
		toolBar.add ( fontFamilyCombo, null );
		toolBar.addSeparator ();
		toolBar.add ( fontSizeCombo, null );
		toolBar.addSeparator ();

		toolBar.add ( highlightButton, null );

		toolBar.addSeparator ();

		toolBar.add ( boldToggle, null );
		toolBar.add ( italicToggle, null );
		toolBar.add ( underlineToggle, null );

		toolBar.addSeparator ();
		toolBar.add ( helpButton, null );

		centerPanel.add ( usernameLabel,     new GridBagConstraints( 1, 0, 2, 1, 0.1, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets ( 0, 4, 4, 0 ), 0, 0 ) );

		menuBar.add ( fileMenu );
		menuBar.add ( editMenu ); 
		menuBar.add ( helpMenu ); 

		fileMenu.add ( postMenuItem ); 
		fileMenu.addSeparator (); 
		fileMenu.add ( attachMenuItem ); 
		fileMenu.add ( manageMenuItem ); 
		fileMenu.addSeparator (); 
		fileMenu.add ( closeMenuItem ); 

		editMenu.addActionItem ( undoAction );
		editMenu.addActionItem ( redoAction );
		editMenu.addSeparator ();
		editMenu.addActionItem ( cutAction );
		editMenu.addActionItem ( copyAction );
		editMenu.addActionItem ( pasteAction );
		editMenu.addActionItem ( selectAllAction);

		helpMenu.add ( helpMenuItem ); 

		menuBar.setBorder ( BorderFactory.createEmptyBorder() );
		toolBar.setBorder ( BorderFactory.createEmptyBorder() );

		northPanel.add ( menuBar, "North" );
		northPanel.add ( toolBar, "South" );
		centerPanel.add ( attachmentsPanel, new GridBagConstraints ( 1, 3, 3, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets ( 0, 0, 0, 0 ), 0, 0 ) );

		// Set up any attachments to the message into the panel.

		attachmentCount = attachmentLinks.size (); 
		int count=0;

		for ( ForumAttachmentLink link : (LinkedNodeList<ForumAttachmentLink>) attachmentLinks )
		{
			ForumAttachmentPanel panel = new ForumAttachmentPanel ( this, this.message, link,  4 );
			panel.applyComponentNames(count ); //LOCALIZEDNAMES

			attachmentsPanel.add ( panel );
			attachmentPanels.add ( panel );
			count++; 
		}
	}

	/**
	 * Select all of the document text
	 */
	public void selectAll ( ActionEvent e) 
	{
		editorPane.selectAll ();
	}

	/**
	 * Show the help panel. 
	 */
	public void showHelp ( ActionEvent e )
	{
		openHelp(getHelpPage());
	}

	/**
	 * Insert a picture (GIF, JPEG, PNG) into the message text.
	 */
	public void insertPicture ( ActionEvent e )
	{
		if ( syncingToolbar ) return;

		ExtJFileChooser fileChoose = ExtJFileChooser.create("PLANNER");
		fileChoose.setFileFilter ( new ExtFileFilter (new String[] { "gif", "jpg", "jpeg", "png" },
				messages.getString( "Picture_files" ) ) );

		fileChoose.setDialogTitle( messages.getString( "Insert_Picture1" ) );

		if ( fileChoose.showOpenDialog( Client.getMainFrame () ) == ExtJFileChooser.APPROVE_OPTION )
		{
			File fileChosen = fileChoose.getSelectedFile ();
			ImageIcon imageIcon = ImageUtil.loadExtIcon ( fileChosen.getAbsolutePath() );

			editorPane.insertIcon ( imageIcon );
		}

		editorPane.requestFocusInWindow();
	}
	
	/**
	 * Post the message to the forum.  Required subject not null.
	 */
	public void postMessage ( ActionEvent e ) 
	{
		String subject = subjectField.getText ();
		if ( subject.length () == 0 )
		{
			MessageDialog.showMessage ( messages.getString( "You_need_to_enter_a" ) , messages.getString( "What_are_you_trying" ) , 0 ); 
			return;
		}
		// A post needs either body text or at least one attachment.
		if ( ( editorPane.getText ().length () == 0 ) && ( attachmentLinks.size () == 0 ) )
		{
			MessageDialog.showMessage ( messages.getString( "Your_message_is_blank" ) , messages.getString( "What_are_you_trying" ) , 0 ); 
			return;
		}

		// The thread is locked before anything is written. Any lock failure or foreign lock leaves
		// the message unchanged and the dialog open.
		if ( thread != null ) 
		{
			// Status 2 and 1 only choose which message wording is shown.
			boolean	issueState = thread.getStatus() == 2; 
			boolean	notesState = thread.getStatus() == 1; 

			// Lock the thread before updating it.

			BasicForumThread lockedThread = CollaborationUtilities.lockBasicForumThread( thread );
			if ( lockedThread == null )
			{
				if ( issueState )
				{
					MessageDialog.showLocalized ( this , messages, "The_issue_this_post_is_being" ) ; 
				} 
				else if ( notesState ) 
				{
					MessageDialog.showLocalized ( this , messages, "The_Notes_information_has" ) ; 
				}
				else
				{
					MessageDialog.showLocalized ( this , messages, "The_topic_this_post_is_being" ) ; 
				}

				return;
			}
			else if ( !lockedThread.isLockedByCurrentUser() ) 
			{
				// Another user holds the lock.

				if ( issueState )
				{
					MessageDialog.showPlain ( this, messages.getString( "The_issue_this_post_is_being1" ) + lockedThread.getLockHoldingUserName() + messages.getString( "_nYou_cannot_post_this_message" ) ); 
				}
				else
				if ( notesState )
				{
					MessageDialog.showPlain ( this , messages.getString( "Another_user_is_currently" ) + lockedThread.getLockHoldingUserName() + messages.getString( "_nYou_cannot_post_right_now_" ) ) ; 
				}
				else
				{
					MessageDialog.showPlain ( this , messages.getString( "The_topic_this_post_is_being1" ) + lockedThread.getLockHoldingUserName() + messages.getString( "_nYou_cannot_post_this_message1" ) ); 
				}
				return;

			}
			else
			{
				// We get the returned thread and apply our changes so we get the correct update count. 

				this.thread.copyFrom ( lockedThread ); 
			}
		}

		if ( file != null ) 
		{
			ForumFile lockedFile = CollaborationUtilities.lockFile( file );
			if ( lockedFile == null )
			{
					MessageDialog.showLocalized ( this , messages, "The_document_this_post_is" ) ; 
					return;
			}
			else if ( !lockedFile.isLockedByCurrentUser()) 
			{
				// Another user holds the lock.
					MessageDialog.showPlain ( this , messages.getString( "The_document_this_post_is1" ) + lockedFile.getLockHoldingUserName() + messages.getString( "_nYou_cannot_post_this_message" ) ); 
				return;

			}
			else
			{
				file.copyFrom ( lockedFile ) ; 
			}
		}


		// Load the editable content into the message.
		message.post.setDocument ( document );

		// Load the attachments into the message. 

		message.post.attachmentLinks = attachmentLinks; 
		message.setText ( subject );

		Date currentDate = new Date ();
		message.setDate ( currentDate ); 

		// We have to extract the text here.
		editorPane.setSelectionStart ( 0 ); 
		editorPane.setSelectionEnd ( 10000000 ); 

		message.post.body = editorPane.getSelectedText ();

		// Now handle the new attachments.

		ExtIterator it = newAttachments.extIterator();
		it.rewind();
		while ( it.hasNext () )
		{
			ForumAttachment attachment = (ForumAttachment)it.next();

			// Messages record their attachment changes in the shared collection with a state
			// marker. Posts send them to the data cache instead.
			if ( newMessage )
			{
				if ( existingAttachments != null )
				{
					attachment.setDBstate ( 2 );

					// Test for repetitions in case the old and new message
					// point to the same attachment collection.

					if ( existingAttachments.indexOf ( attachment ) == -1 ) 
					{
						existingAttachments.add ( attachment ); 
						
					}
				}
			}
			else
			{
				Verify.check( dataCache != null, "ForumMessageEditDialog: Expected non-null master panel." );
				dataCache.addPendingAttachment ( attachment ) ; 
			}
		}

		// Remove the items from the deleted input method that have been created AND deleted so far in this session.
		// The attachment key values will be used as they are propagated for use in other streams.

		ExtIterator it2 = removedAttachments.extIterator();
		it2.rewind();
		while ( it2.hasNext () )
		{
			ForumAttachment attachment = (ForumAttachment)it2.next();

			if ( newMessage )
			{
				if ( existingAttachments != null )
				{
					// Removal markers get state 4, while additions above get state 2.
					attachment.setDBstate ( 4 );

					if ( existingAttachments.indexOf ( attachment ) == -1 )
					{
						existingAttachments.add ( attachment ); 
						
					}
				}
			}
			else
			{
				Verify.check( dataCache != null, "ForumMessageEditDialog: Expected non-null master panel." );

					dataCache.deleteAttachment ( attachment ); 
			}
		}
	
		// Only removals are cleared. newAttachments keeps its entries after posting.
		removedAttachments.clear (); 

		// Set Posted to true and return to the main panel.

		posted = true; 

		dispose ();
	}

	/**
	 * Exit the window.
	 */
	public void closeDialog ( ActionEvent e)
	{
		dispose ();
	}

	/**
	 * Size and center the dialog before showing it.
	 */
	@Override
	public void show ()
	{
		setSize ( 800, 500 );
		setLocationRelativeTo ( null ); 
		
		super.show ();
	}

	/**
	 * Call up the manage attachments dialog.
	 */
	public void manageAttachments ( ActionEvent e ) 
	{
		ForumAttachmentManageDialog panel = new ForumAttachmentManageDialog ( Client.getMainFrame (), this, attachmentLinks );

		panel.setSize ( 450, 300 );
		panel.showCentered ( this.getBounds() );

	}

	/**
	 * Add an attachment to the message, but with a delayed action.
	 */
	public void addAttachment ( ActionEvent e ) 
	{
		try 
		{
			ExtJFileChooser fc = ExtJFileChooser.create("COLAB");
			int option = fc.showOpenDialog( this );
			if ( option != ExtJFileChooser.APPROVE_OPTION ) return; 

			File attachedFile = (File)fc.getSelectedFile();
			if ( !attachedFile.exists() )
			{
				MessageDialog.showMessage ( messages.getString( "The_file_you_specified_does" ) , messages.getString( "File_Not_Found" ) , 0 ); 
				return;
			}
			if ( attachedFile.length() == 0 )
			{
				MessageDialog.showMessage ( messages.getString( "The_file_you_specified_contains" ) , messages.getString( "Invalid_File" ) , 0 ); 
				return;
			}

			ForumAttachment attachment = new ForumAttachment ( );
			attachment.setFile ( attachedFile );

			// Assign some of the attachment defaults.
			attachment.setUploadDate ( new Date () ); 
			attachment.setRevision ( 0L ); // attachments of posts have no versions
			attachment.setOwnerId ( message.post.getPostId() ); 
			// A fresh key ties the attachment to its link and panel. removeAttachment matches on
			// this key.
			attachment.setAttachmentKey ( Client.generateKey (1 ) );

			// We now have to create a thumbnail panel and model attached to that.
			
			long fileLength = attachedFile.length (); 
			int		blockCount; 

			// The block count derived from the file length is stored on the link. removeAttachment
			// uses the link's position to emit removal markers.
			blockCount = ForumAttachment.countBlocks ( fileLength );

			ForumAttachmentLink newLink = new ForumAttachmentLink ( attachment.getAttachmentKey(), attachment.getFileName(), blockCount, fileLength ); 
			newLink.file = attachedFile; 
			attachmentLinks.add ( newLink );

			ForumAttachmentPanel newPanel = new ForumAttachmentPanel ( this, message, newLink, 4 ); 
			newPanel.applyComponentNames ( attachmentCount ); //LOCALIZEDNAMES

			attachmentCount++; 
			// This is the zero-based row index for six panels per row. The sixth attachment gives
			// 0 and the seventh gives 1.
			int	newHeight = ( attachmentCount - 1 )/ 6; 
	
			newAttachments.add ( attachment );

			// Change the size of the panel as components are added.

			Dimension newSize = new Dimension ( 80, 86 + 86 * newHeight );

			attachmentsPanel.add ( newPanel );
			attachmentPanels.add ( newPanel );

			attachmentsPanel.setMinimumSize ( newSize );
			attachmentsPanel.setPreferredSize ( newSize );

			this.getContentPane().validate (); 
			this.getContentPane().repaint (); 
			this.repaint (); 

			centerPanel.validate (); 
			editorScroll.validate (); 
			editorScroll.repaint ();

			attachmentsPanel.validate (); 
			attachmentsPanel.repaint (); 

			newPanel.validate (); 
			newPanel.repaint (); 

			// Preserve the text focus to allow it to be typed into.
			
			editorPane.requestFocusInWindow();
		}
		catch ( Throwable t )
		{
			ErrorProcessing.handle ( t );
		}
	}

	/**
	 * Set the bold attribute
	 */
	public void setBold ( ActionEvent e) 
	{
		if ( syncingToolbar  ) return;

		// Bold uses the editor kit's own "font-bold" action from the table, replacing the field's
		// initial action.
		boldAction = getEditorAction ( "font-bold" );
		boldAction.actionPerformed ( e );
		boldActive = boldToggle.isSelected ();

		editorPane.requestFocusInWindow();
	}

	/**
	 * Set the italic aspect.
	 */
	public void setItalic ( ActionEvent e) 
	{
		if ( syncingToolbar ) return;

		italicAction.actionPerformed ( e );  
		italicActive = italicToggle.isSelected();
		editorPane.requestFocusInWindow();
	}
	
	/**
	 * Set the underline aspect.
	 */
	public void setUnderline ( ActionEvent e) 
	{
		if ( syncingToolbar ) return;

		underlineAction.actionPerformed ( e ); 
		underlineActive = underlineToggle.isSelected();

		editorPane.requestFocusInWindow();
	}

	public void fontFamilyChanged ( ActionEvent e )
	{
		if ( syncingToolbar ) return;

		if ( updatingControls ) return;


		String fontFamily = fontFamilyCombo.getSelectedItem().toString(); 
		// The comparison is by reference, so it only skips the exact empty-string instance.
		if ( fontFamily != "" ) {

			new StyledEditorKit.FontFamilyAction ( "newfont", fontFamily ).actionPerformed ( e );
			if ( !updatingControls )
			{
				editorPane.getCaret().setVisible ( true );
				editorPane.requestFocusInWindow();
			}
		}
	}

	/**
	 * Changed the font size.
	 */
	public void fontSizeChanged ( ActionEvent e )
	{

		if ( syncingToolbar ) return;

		if ( updatingControls ) return;

		String fontSizeString = (String)fontSizeCombo.getSelectedItem();   
		
		int fontSize; 

		try {
			fontSize = Integer.parseInt ( fontSizeString );
		}
		catch ( NumberFormatException x )
		{
			return; 
		}

		// A size of 0 still passes this check. Non-numeric entries were already rejected above.
		if ( fontSize >= 0 )
		{
			new StyledEditorKit.FontSizeAction ( "newsize", fontSize ).actionPerformed ( e );

			if ( !updatingControls ) 
			{
				editorPane.getCaret().setVisible ( true );
				editorPane.requestFocusInWindow();
			}
		}
	}

	/**
	 * Allow a color selection for the selected text.
	 */
	public void chooseHighlight ( ActionEvent e)
	{
		// Despite the field name, the chosen color is applied as the foreground color of the
		// selected text.
		Color newColor = ExtJColorChooser.chooseColor ( this, messages.getString( "Choose_Highlight") , highlightColor );
		if ( newColor == null ) 
		{
			// Cancel case, do nothing.
			return ; 
		}

		highlightColor = newColor; 	
		int startPosition = editorPane.getSelectionStart();
		int endPosition = editorPane.getSelectionEnd();

		if ( startPosition > endPosition ) 
		{
			int tempPosition = startPosition;
			startPosition = endPosition;
			endPosition = tempPosition;
		}

		SimpleAttributeSet changeAttribute = new SimpleAttributeSet ();

		StyleConstants.setForeground ( changeAttribute, newColor );
		// Passing false merges the new attribute into the existing ones, so bold, italic and size
		// are kept.
		editorPane.setCharacterAttributes ( changeAttribute, false );

		editorPane.getCaret().setVisible ( true );
		editorPane.requestFocusInWindow();
	}


	/**
	 * Set until the dialog has been shown once.
	 */
	private boolean firstShow = true; 

	public void componentResized (ComponentEvent e)
	{
	}

	public void componentMoved (ComponentEvent e)
	{
	}

	/**
	 * Put the cursor at the end if there is existing text in the dialog.
	 */
	public void componentShown (ComponentEvent e)
	{
		// Caret placement happens only on the first show. Later shows leave the caret and focus as
		// they are.
		if ( firstShow )
		{
			if ( editorPane.getDocument().getLength() > 0 ) 
			{
				editorPane.setCaretPosition ( editorPane.getDocument().getLength() ); 
				editorPane.requestFocus (); 
			}
			else
			{
					subjectField.requestFocus ();
			}
			
			firstShow = false; 
		}

		// In debug mode each show inserts the debug text, adds the debug attachments and posts at
		// once.
		if ( debugMode )
		{
			try {
				editorPane.getDocument().insertString ( 0, debugText, null ); // Use null attributes for this init test.
				subjectField.setText ( "Debug Subject" ); 

				if ( debugFilePath != null ) 
				{
					for ( int i=0 ; i<debugAttachmentCount;i++)
					{
						ForumAttachment debugAttachment = new ForumAttachment ();

						File debugFile = new File ( debugFilePath );
						debugAttachment.content = new byte [ (int)debugFile.length() ];

						FileInputStream inputStream;
						inputStream = new FileInputStream ( debugFile );

						inputStream.read ( debugAttachment.content );
						inputStream.close(); 

						debugAttachment.setFileName ( debugFile.getName() ); 

						Date currentDate = new Date ();

						debugAttachment.setUploadDate ( currentDate );
						debugAttachment.setPosition ( 0 );
						debugAttachment.setRevision ( 0L ); // attachments of posts have no versions
						debugAttachment.setOwnerId ( message.post.getPostId() ); 
						debugAttachment.setAttachmentKey ( Client.generateKey (1 ) );


						// We now have to create a thumbnail panel and model attached to that.
						ForumAttachmentLink newLink = new ForumAttachmentLink ( debugAttachment.getAttachmentKey(), debugAttachment.getFileName(), 1, 1L ); 
						newLink.file = debugFile; 
						attachmentLinks.add ( newLink );

						ForumAttachmentPanel newPanel = new ForumAttachmentPanel ( this, message, newLink, 4 ); 
						newPanel.applyComponentNames ( attachmentCount ); //LOCALIZEDNAMES

						attachmentCount++; 
						int	newHeight = ( attachmentCount - 1 )/ 6; 
				
						newAttachments.add ( debugAttachment );

						Dimension newSize = new Dimension ( 80, 86 + 86 * newHeight );

						attachmentsPanel.add ( newPanel );
						attachmentPanels.add ( newPanel );

						attachmentsPanel.setMinimumSize ( newSize );
						attachmentsPanel.setPreferredSize ( newSize );

						this.getContentPane().validate (); 
						this.getContentPane().repaint (); 
						this.repaint (); 

						centerPanel.validate (); 
						editorScroll.validate (); 
						editorScroll.repaint ();

						attachmentsPanel.validate (); 
						attachmentsPanel.repaint (); 

						newPanel.validate (); 
						newPanel.repaint (); 
					}
				}

				postMessage ( null ); 
			}
			catch ( Throwable t )
			{
				ErrorProcessing.handle ( t ); 
			}
		}
	}

	public void componentHidden (ComponentEvent e)
	{
	}
}
