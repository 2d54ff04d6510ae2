/*
 * A three-pane editor (left, center and right) for a header or footer, shown as a plugin page of
 * the user options dialog. The constructor builds the UI and then binds each pane to the matching
 * document of the Header; setHeader() rebinds them later. reset() and commit() pass each pane's
 * document to the header's load methods. A shared focus listener tracks which pane was used last,
 * so that the toolbar and the insert-field action work on that pane. The first resize sets the
 * split dividers from the panel's real width.
 */
package com.selsaza.psnext.framework;

import com.selsaza.psnext.collaboration.ExtForumPostDocument;
import com.selsaza.psnext.images.ImageUtil;
import com.selsaza.psnext.util.ErrorProcessing;
import com.selsaza.psnext.util.ExtAction;
import com.selsaza.psnext.util.ExtGridBagLayout;
import com.selsaza.psnext.util.ExtJButton;
import com.selsaza.psnext.util.ExtJLabel;
import com.selsaza.psnext.util.ExtJTextPane;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.Util;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.awt.GridBagConstraints;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.util.ArrayList;
import java.util.ResourceBundle;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.border.EmptyBorder;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Element;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;

/**
 * User options plugin panel for editing a header or footer in three panes
 * (left, center and right).
 */
public class HeaderEditPlugin extends JPanel implements UserOptionsDialogPlugin, ComponentListener {

	/** i18n resources for this class */
	public static ResourceBundle resourceBundle = ExtResourceBundle.forBaseName("framework.HeaderEditPlugin");
	
	/** Button that is not placed in the panel. */
	public JButton spareButton = new JButton();
	
	/** Tool bar for managing header options. */
	public StyledDocumentToolBar toolBar;
	
	/** Enclosed header we edit in the dialog */
	private Header header;
	
	/** Corresponding user options dialog hosting the plugin */
	private UserOptionsMasterDialog optionsDialog = null;
	
	/** True if we should show the header/footer name in the dialog's north panel. */
	private boolean showName;
	
	public GridLayout gridLayout = new GridLayout(0, 6);
	
	public ExtGridBagLayout headerLayout = new ExtGridBagLayout();

	public ExtForumPostDocument leftDocument = null;

	public ExtForumPostDocument centerDocument = null;

	public ExtForumPostDocument rightDocument = null;

	public ExtGridBagLayout panelLayout = new ExtGridBagLayout();
	
	public ExtJButton extraButton = new ExtJButton();
	
	public ExtJLabel extraLabel = new ExtJLabel();
	
	/** this is set to <code>false</code> by the constructor */
	public boolean initialized = false;
	public JPanel buttonPanel = new JPanel();
	public JSplitPane outerSplit = null;
	public JSplitPane innerSplit = null;

	public JScrollPane leftScroll = new JScrollPane();
	public JScrollPane centerScroll = new JScrollPane();
	public JScrollPane rightScroll = new JScrollPane();
	
	public ExtJTextPane leftPane = new ExtJTextPane(true);
	public ExtJTextPane centerPane = new ExtJTextPane(true);
	public ExtJTextPane rightPane = new ExtJTextPane(true);
	
	public ExtJLabel hintLabel = new ExtJLabel();
	
	public ExtJButton insertFieldButton = new ExtJButton();
	
	public ExtJLabel nameValueLabel = new ExtJLabel();
	public ExtJLabel nameLabel = new ExtJLabel();
	
	public JPanel northPanel = new JPanel();
	public JPanel centerPanel = new JPanel();
	
	/**
	 * Target of insertField() and of the toolbar. It starts as the left pane and is updated by
	 * MyFocusListener each time one of the three panes gains focus.
	 */
	private ExtJTextPane activePane = null;
	
	/** Focus listener shared by the three panes, added once. */
	private MyFocusListener focusListener = null;
	
  /**
   * Cleared by the first componentResized() call, so the divider layout and the initial focus are
   * applied once only.
   */
  private boolean firstResize = true;
  
	public HeaderEditPlugin(Header header) {
		this(header, true);
	}

	/**
	 * The header must be non-null, because both buildUi() and setupDocuments() read from it.
	 */
	public HeaderEditPlugin(Header header, boolean showName) {
		try {
			this.header = header;
			this.showName = showName;
			// Set before any pane has had focus, so insertField() already has a pane to insert
			// into.
			activePane = leftPane;
			// buildUi() runs first because it places the panes in their scroll panes;
			// setupDocuments() then gives them their documents, fonts and alignment.
			buildUi();
			setupDocuments();
			initialized = false;
			addComponentListener(this);
		} catch (Throwable e) {
			// Any failure is reported and swallowed, so the constructor returns a panel that may
			// be only partly built.
			ErrorProcessing.report(e);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public void attachDialog(UserOptionsMasterDialog dlg) {
		optionsDialog = dlg;
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean isAvailable() {
		return true;
	}

	/**
	 * {@inheritDoc}
	 */
	public void reset() {
		// Hands each pane's document to the header's matching load method, using the current
		// sandbox.
		Sandbox sandbox = Util.getSandbox();
		header.loadLeftPane(sandbox, leftDocument);
		header.loadCenterPane(sandbox, centerDocument);
		header.loadRightPane(sandbox, rightDocument);
	}

	/**
	 * Stores the three edited pane documents into the header (each becomes the header's current
	 * document of its position).
	 */
	public void commit() {
		Sandbox sandbox = Util.getSandbox();
		header.loadLeftPane(sandbox, leftDocument);
		header.loadCenterPane(sandbox, centerDocument);
		header.loadRightPane(sandbox, rightDocument);
	}

	/**
	 * {@inheritDoc}
	 */
	public Component asComponent() {
		return this;
	}

	/**
	 * {@inheritDoc}
	 */
	public void onOptionChanged(UserOptionItem source) {
	}

	/**
	 * {@inheritDoc}
	 */
	public void setEnabled(boolean isEnable) {
		// Only the three text panes are switched; the toolbar and the insert button keep their own
		// state.
		leftPane.setEnabled(isEnable);
		centerPane.setEnabled(isEnable);
		rightPane.setEnabled(isEnable);
	}

	/*
	 * Assigns a different header and rebinds the panes to its documents.
	 */
	public void setHeader(Header header)
	{
	  // The panes are rebound to the new header's documents; the focus listener from the first
	  // setup is reused rather than added again.
	  this.header = header;
	  setupDocuments();
	}
	
	/**
	 * Associates the header/footers panes with {@link Header} documents.
	 */
	private void setupDocuments()
	{
    // The header's post documents are used directly as the pane documents, so edits in the panes
    // change these same objects.
    leftDocument = header.getLeftPostDocument();
    centerDocument = header.getCenterPostDocument();
    rightDocument = header.getRightPostDocument();

    ((ConvertableStyledDocument)leftDocument).removeHeaders(Util.getSandbox(), -1);
    ((ConvertableStyledDocument)centerDocument).removeHeaders(Util.getSandbox(), -1);
    ((ConvertableStyledDocument)rightDocument).removeHeaders(Util.getSandbox(), -1);
    
		leftPane.setDocument(leftDocument);
		centerPane.setDocument(centerDocument);
		rightPane.setDocument(rightDocument);
		
		// Alignment follows the pane's position: center 0.5, right 1.0, left stays at its default.
		centerPane.setAlignmentX(0.5f);
		rightPane.setAlignmentX(1.0f);
		
		// The listener is added on the first call only. Calling setHeader() again reuses it.
		if (focusListener == null) {
			focusListener = new MyFocusListener();
			leftPane.addFocusListener(focusListener);
			centerPane.addFocusListener(focusListener);
			rightPane.addFocusListener(focusListener);
		}

		Font f = new Font("SansSerif", Font.PLAIN, 12);
		leftPane.setFont(f);
		centerPane.setFont(f);
		rightPane.setFont(f);
	
    {
      // The existing paragraph attributes are copied and only the alignment is changed. Passing
      // false merges this into the paragraph instead of replacing its other attributes.
      SimpleAttributeSet sas = new SimpleAttributeSet(leftPane.getParagraphAttributes());
      StyleConstants.setAlignment(sas, StyleConstants.ALIGN_LEFT);
      leftPane.setParagraphAttributes(sas, false);
    }

    {
      SimpleAttributeSet sas = new SimpleAttributeSet(centerPane.getParagraphAttributes());
      StyleConstants.setAlignment(sas, StyleConstants.ALIGN_CENTER);
      centerPane.setParagraphAttributes(sas, false);
    }

    {
      SimpleAttributeSet sas = new SimpleAttributeSet(rightPane.getParagraphAttributes());
      StyleConstants.setAlignment(sas, StyleConstants.ALIGN_RIGHT);
      rightPane.setParagraphAttributes(sas, false);
    }

		// Each caret starts at the beginning of its document, so a field insert before any click
		// goes to offset 0.
		leftPane.setCaretPosition(0);
		leftPane.setMargin(new Insets(5, 5, 5, 5));
		centerPane.setCaretPosition(0);
		centerPane.setMargin(new Insets(5, 5, 5, 5));
		rightPane.setCaretPosition(0);
		rightPane.setMargin(new Insets(5, 5, 5, 5));
	}
	
	/**
	 * Lays out the north panel (toolbar and optional name row) and the center panel (hint label
	 * above the split panes), and wires the insert-field button.
	 */
	private void buildUi() throws Exception {
		setBorder(new EmptyBorder(8, 8, 8, 8));

		// UI Managers and Listeners
		ExtAction action = new ExtAction(resourceBundle, "", "InsertField_Tip", ImageUtil.loadMenuIcon("newinput.png")) {public void actionPerformed(ActionEvent e) {insertField(e);}};
		// The button's action calls insertField(), which acts on whichever pane is currently
		// active.
		insertFieldButton.setActionCommand("myinsertfieldaction");

		action.setPrimaryText("tbactionInsertField");

		insertFieldButton.installAction(action);
		
		// Layouts
		{ // panel layout
			northPanel.setLayout(new BorderLayout());
			centerPanel.setLayout(panelLayout);

			setLayout(new BorderLayout());
			add(northPanel, BorderLayout.NORTH);
			add(centerPanel, BorderLayout.CENTER);
		}
		
		buttonPanel.setLayout(new GridLayout(1, 3, 4, 4));

		// The inner split holds center and right, and the outer split holds left and the inner
		// split, which gives three panes with two dividers.
		innerSplit = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, centerScroll, rightScroll);
		innerSplit.setResizeWeight(0.5);
		
		outerSplit = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, leftScroll, innerSplit);	
		
		// Extra width goes 30% to the left pane and 70% to the inner split, which shares its part
		// evenly between center and right.
		outerSplit.setResizeWeight(0.3);
		
		innerSplit.setBorder(null);
		outerSplit.setBorder(null);
		
		leftScroll.getViewport().setBackground(Color.white);
		leftScroll.setAutoscrolls(true);
		leftScroll.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
		leftScroll.setDoubleBuffered(true);
		centerScroll.getViewport().setBackground(Color.white);
		centerScroll.setAutoscrolls(true);
		centerScroll.setDoubleBuffered(true);
		centerScroll.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
		rightScroll.getViewport().setBackground(Color.white);
		rightScroll.setAutoscrolls(true);
		rightScroll.setDoubleBuffered(true);
		rightScroll.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
		
		// Widget Managers
		hintLabel.setFont(new Font("SansSerif", Font.PLAIN, 12));
		
    // Collects into a local list the font family names whose plain 12-point font can display the
    // character 'a'.
    GraphicsEnvironment ge =
        GraphicsEnvironment.getLocalGraphicsEnvironment();
    String[] fonts = ge.getAvailableFontFamilyNames();
    ArrayList f = new ArrayList();
    for (int i = 0; i < fonts.length; i++)
    {
        Font font = new Font(fonts[i], Font.PLAIN, 12);
        if (font.canDisplay('a'))
        {
            f.add(fonts[i]);
        }
    }
		// The split area sits in row 2, spanning two columns, and takes all spare space in both
		// directions.
		centerPanel.add(outerSplit, new GridBagConstraints(1, 2, 2, 1, 1.0, 1.0
		        ,GridBagConstraints.CENTER, GridBagConstraints.BOTH,
		        new Insets(4, 0, 0, 0), 0, 0));
		
		leftScroll.getViewport().add(leftPane, null);
		centerScroll.getViewport().add(centerPane, null);
		rightScroll.getViewport().add(rightPane, null);

	    // The styling toolbar acts on the pane passed to setTextPane() by the focus listener; the
	    // insert-field button is placed after a separator.
	    toolBar = new StyledDocumentToolBar(63);
	    toolBar.addSeparator();
	    toolBar.add(insertFieldButton, null);
	    
		centerPanel.add(hintLabel,    new GridBagConstraints(1, 0, 2, 1, 0.1, 0.0
				,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL
				,new Insets(0, 4, 4, 0), 0, 0));
		northPanel.add(toolBar, BorderLayout.SOUTH);
		
		// The name row is shown only when showName is true and the header has a non-empty name.
		if (showName && header.getName() != null && header.getName().length() > 0) {

      JPanel namePanel = new JPanel();
      namePanel.setLayout(new ExtGridBagLayout());

      nameLabel.setBundleText(resourceBundle, "Name_");
      nameValueLabel.setName("tfName");
      
      nameLabel.setLabelFor(nameValueLabel);
      nameValueLabel.setText(header.getName());
      
      namePanel.add(nameLabel, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0
          ,GridBagConstraints.WEST, GridBagConstraints.NONE
          ,new Insets(0, 6, 12, 2), 0, 0));
      namePanel.add(nameValueLabel, new GridBagConstraints(1, 0, 1, 1, 0.1, 0.0
          ,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL
          ,new Insets(0, 0, 12, 6), 0, 0));
      northPanel.add(namePanel, BorderLayout.CENTER);
		}
    
    // Proportional positions are set here; componentResized() replaces them with pixel positions
    // once the panel has a real width.
    innerSplit.setDividerLocation(0.5);  
    outerSplit.setDividerLocation(0.33);
	}
	

	/**
	 * Opens the field dialog. If it returns field data and a non-null text, that text is written
	 * into the active pane, and focus then goes back to that pane even when the dialog was
	 * cancelled.
	 */
	public void insertField(ActionEvent event) {
	    InsertHeaderFieldsDlg dlg = new InsertHeaderFieldsDlg(Util.getSandbox(), 0, false);
	    dlg.show();
	    if (dlg.getFieldData() && dlg.getSelectedText() != null) {
	      ExtForumPostDocument doc = (ExtForumPostDocument)activePane.getDocument();
	      int caretPos = activePane.getCaretPosition();
	      // The inserted text copies the attributes of the character at the caret, so it picks up
	      // the surrounding style.
	      Element e = doc.getCharacterElement(caretPos);
	      AttributeSet as = e.getAttributes();

	      // Inserting text into document
	      int startIdx = activePane.getSelectionStart();
	      int endIdx = activePane.getSelectionEnd();
	      // Puts the selection bounds in ascending order so that the length passed to replace() is
	      // never negative.
	      if (endIdx < startIdx) {
	        int m = startIdx;
	        startIdx = endIdx;
	        endIdx = m;
	      }
	      try {
	        // With a selection from 3 to 7, replace(3, 4, text, as) swaps out those 4 characters;
	        // with no selection, the text is inserted at the caret.
	        if (startIdx != endIdx) {
		      doc.replace(startIdx, endIdx - startIdx, dlg.getSelectedText(), as);
	        } else {
	          doc.insertString(caretPos, dlg.getSelectedText(), as);
	        }
	      } catch (BadLocationException ble) {
	        ErrorProcessing.report(ble);
	      }

	    }
	    // The caret is made visible again because the modal dialog took the focus away from the
	    // pane.
	    activePane.requestFocusInWindow();
	    activePane.getCaret().setVisible(true);
	  }

  /**
	 * {@inheritDoc}
*  
  */
	public void componentHidden(ComponentEvent e) {
		// Clears the status bar when the page is hidden, in the same way as when a pane loses
		// focus.
		LocalizableDocument.clearStatusBar();
	}
	
  /**
	 * {@inheritDoc}
  */
	public void componentMoved(ComponentEvent e) {
	}
	
  /**
	 * {@inheritDoc}
   */
	public void componentResized(ComponentEvent e) {
    
    // On first resize, split the width equally between the three panes
    // and give the focus to the left pane.
    
    if (firstResize)
    {
      leftPane.requestFocus();
      this.firstResize = false;
      // For a width of 624, loc = (624 - 24) / 3 = 200. Both dividers are set to 200, the outer
      // one from the panel's left edge and the inner one inside the inner split, so the left and
      // center panes each get about 200 pixels and the right pane takes the rest.
      int loc = this.getWidth() - 24;
      loc /= 3;
      innerSplit.setDividerLocation(loc);
      outerSplit.setDividerLocation(loc);
    }
	}
	
  /**
	 * {@inheritDoc}
   */
	public void componentShown(ComponentEvent e) {
	}

	/**
	 * {@inheritDoc}
	 */
	public String getHelpKey(final UserOptionsTreeNode tested) {
		// Uses the footer help key only when a dialog is attached and the tested node lies under
		// its footers node; otherwise the header key is returned.
		String res = "dlgOptions.cmpGlobal.modHeaders.Header";
		if (optionsDialog != null && tested.isNodeAncestor(optionsDialog.footersNode)) {
			res = "dlgOptions.cmpGlobal.modFooters.Footer";
		}
		return res;
	}
	
	
	/**
	 * Shared by all three panes. It keeps activePane and the toolbar pointed at the pane that has
	 * focus, and it clears the status bar when focus leaves.
	 */
	class MyFocusListener extends FocusAdapter {
		
		public void focusGained(FocusEvent fe) {
			if (fe.getSource() == leftPane || fe.getSource() == centerPane || fe.getSource() == rightPane) {
				activePane = (ExtJTextPane)fe.getSource();
		        // Points the toolbar at the newly focused pane, so its style actions apply to that
		        // pane.
		        toolBar.setTextPane(activePane);
		        if (fe.getSource() == leftPane) {
		        	// Clears the modified flag of the header's current document for this position
		        	// on each focus gain.
		        	header.getLeftDocument().getCurrentDocument().clearModified();
		        } else if (fe.getSource() == centerPane) {
		        	header.getCenterDocument().getCurrentDocument().clearModified();
		        } else if (fe.getSource() == rightPane) {
		        	header.getRightDocument().getCurrentDocument().clearModified();
		        }
			}
		}
		
		public void focusLost(FocusEvent fe) {
			if (fe.getSource() == leftPane || fe.getSource() == centerPane || fe.getSource() == rightPane) {
				// Only events from the three panes clear the status bar; events from other sources
				// are ignored.
				LocalizableDocument.clearStatusBar();
			}
		}
		
	}

}
