/*
 * Shows up to eight fuzzy translation-memory matches for an editable English source string in a
 * non-modal dialog. Each search rebuilds the internal entries from help content into a new static
 * TMXMatchFinder, carrying over any TMX imported from a file. showMatches renders the results as
 * text blocks and records each block's character span. selectMatch and the mouse handler use those
 * spans to highlight a match or to hand its translation to an owner that implements InputAcceptor.
 * OK and Cancel record the outcome in result and dispose the dialog.
 */
package com.selsaza.psnext.help;

import com.selsaza.psnext.util.CursorMgr;
import com.selsaza.psnext.util.ErrorProcessing;
import com.selsaza.psnext.util.ExtFileFilter;
import com.selsaza.psnext.util.ExtJButton;
import com.selsaza.psnext.util.ExtJDialog;
import com.selsaza.psnext.util.ExtJFileChooser;
import com.selsaza.psnext.util.ExtJLabel;
import com.selsaza.psnext.util.MessageDialog;
import com.selsaza.psnext.util.Util;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JFileChooser;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextPane;
import javax.swing.ScrollPaneConstants;
import javax.swing.WindowConstants;
import javax.swing.text.AttributeSet;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;

import org.omegat.core.data.LegacyTM;
import org.omegat.core.data.StringEntry;
import org.omegat.core.matching.NearString;
import org.omegat.util.Token;

public class TMXMatchesDialog extends ExtJDialog 
 {
  /**
   * Implemented by an owner dialog that wants to receive a chosen match's translation through
   * insertSelectedMatch.
   */
  public interface InputAcceptor {
	public void acceptText(String text);
  }
  
  /**
   * Static and replaced by each findMatches call; an imported TMX is carried over to the new
   * finder.
   */
  public static TMXMatchFinder matchFinder = null;  
	
  /**
   * 1 after OK; 0 after Cancel or closing the window.
   */
  public int result = 0;
  private int selectedIndex;
  private String sourceText;
  private List<NearString> matches = new ArrayList<NearString>();
  /**
   * Character offsets of the match blocks in matchPane: entry i is where block i starts and entry
   * i + 1 where it ends, so there is always one more offset than shown matches.
   */
  private final List<Integer> matchOffsets = new ArrayList<Integer> ();

  public JPanel contentPanel = new JPanel();
  public BorderLayout contentLayout = new BorderLayout();
  public JScrollPane scrollPane = new JScrollPane();
  public JPanel buttonPanel = new JPanel();
  public JTextPane matchPane = new JTextPane();
  public ExtJButton cancelButton = new ExtJButton();
  public JPanel formPanel = new JPanel();
  public GridLayout gridLayout = new GridLayout();
  public JPanel footerPanel = new JPanel();
  public JPanel sourcePanel = new JPanel();
  public GridBagLayout sourceLayout = new GridBagLayout();
  public GridBagLayout formLayout = new GridBagLayout();
  public GridLayout buttonLayout = new GridLayout();
  public FlowLayout footerLayout = new FlowLayout();
  public ExtJButton okButton = new ExtJButton();
  public ExtJButton extraButton = new ExtJButton();
  public ExtJLabel fuzzyLabel = new ExtJLabel();
  public ExtJLabel sourceLabel = new ExtJLabel();
  public ExtJLabel tmxFileLabel = new ExtJLabel();
  public ExtJLabel internalSegmentsLabel = new ExtJLabel();
  public JTextArea sourceTextArea = new JTextArea();
  public ExtJButton searchButton = new ExtJButton();
  public ExtJButton importButton = new ExtJButton();
  public ExtJButton saveButton = new ExtJButton();

  public Dialog owner = null;

  /**
   * buildLayout must run before findMatches because showMatches writes into matchPane. The two
   * label updates come after it because they read the finder that findMatches creates. Any failure
   * is reported rather than thrown, leaving a partly built dialog.
   */
  public TMXMatchesDialog(Dialog parent, String text)
   {
	super(parent, false);
	try
	 {
	  owner = parent;	
	  setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
	  setTitle("TMX Matches");
	  buildLayout();
	  setSourceText(text);
	  sourceText = text;
	  findMatches(sourceText);
    matchPane.setCaretPosition(0);
	  getFieldData();
    updateMemoryLabel();
	  setPreferredSize(new Dimension (500,600));
	  pack();
	 } 
	catch(Throwable ex)
	 {
	  ErrorProcessing.report(ex);
	 }
   }

  public void setSourceText(String text)
   {
		sourceText = text;
		sourceTextArea.setText(sourceText);
   }
  
  public void setFuzzyLabel(String fuzzyText)
   {
    fuzzyLabel.setText(fuzzyText);
   }


  /**
 * Component initialization.
 */
  private void buildLayout() throws Exception 
   {
    setName("dlgTMXMatches");
    
    matchPane.setName("taTextPane");
    // Closing through the title bar counts as a cancel.
    this.addWindowListener(new WindowAdapter() 
     {
      public void windowClosing(WindowEvent e) 
       {
        result = 0;
        dispose();
       }
     });
    sourcePanel.setLayout(sourceLayout);
    sourceLabel.setText("Source EN string:");
    searchButton.setText("Search");
    searchButton.addActionListener(new ActionListener() 
     {
      public void actionPerformed(ActionEvent e) 
       {
        onSearch(e);
       }
     });
    importButton.setText("Import TMX...");
    importButton.addActionListener(new ActionListener() 
     {
      public void actionPerformed(ActionEvent e) 
       {
        onImport(e);
       }
     });
    saveButton.setText("Save TMX...");
    saveButton.addActionListener(new ActionListener() 
     {
      public void actionPerformed(ActionEvent e) 
       {
        onSave(e);
       }
     });
    contentPanel.setLayout(contentLayout);
    scrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
    scrollPane.setViewportBorder(BorderFactory.createLoweredBevelBorder());
    buttonPanel.setLayout(buttonLayout);
    matchPane.setText("No Matches");
    setFuzzyLabel("Fuzzy matches");
    scrollPane.add(matchPane, null);
    scrollPane.setViewportView(matchPane);
    scrollPane.setMinimumSize(new Dimension(400,250));
    scrollPane.setPreferredSize(new Dimension(400,400));
    formPanel.setLayout(formLayout);
    // add: sourceLabel
    int row = 0;
    int col = 0;
    formPanel.add(
				    sourceLabel,
				    new GridBagConstraints(col,row++,3,1,1.0,0.0,
				                           GridBagConstraints.NORTHWEST,GridBagConstraints.HORIZONTAL,
				                           new Insets(12,12,0,12),0,0));
    col=0;
    // add: sourceTextArea
    formPanel.add(
      sourceTextArea,
      new GridBagConstraints(col,row++,4,1,1.0,0.0,
                             GridBagConstraints.NORTHWEST,GridBagConstraints.HORIZONTAL,
                             new Insets(0,12,12,12),0,0));
    col=0;
    // add: searchButton
    formPanel.add(
      searchButton,
      new GridBagConstraints(col,row,1,1,0.0,0.0,
                             GridBagConstraints.NORTHWEST,GridBagConstraints.NONE,
                             new Insets(0,12,6,12),0,0));
    col++;
    // add: importButton
    formPanel.add(
      importButton,
      new GridBagConstraints(col,row,1,1,0.0,0.0,
                             GridBagConstraints.NORTHWEST,GridBagConstraints.NONE,
                             new Insets(0,0,6,12),0,0));
    col++;
    // add: saveButton
    formPanel.add(
      saveButton,
      new GridBagConstraints(col,row,1,1,0.0,0.0,
                             GridBagConstraints.NORTHWEST,GridBagConstraints.NONE,
                             new Insets(0,0,6,12),0,0));
    // col is not reset after this label, so tmxFileLabel lands in column 3 of the next row,
    // directly under this label.
    col++;
    // add: internalSegmentsLabel
    formPanel.add(
      internalSegmentsLabel,
      new GridBagConstraints(col,row++,1,1,1.0,0.0,
                             GridBagConstraints.NORTHWEST,GridBagConstraints.HORIZONTAL,
                             new Insets(0,12,6,12),0,0));
    // add: tmxFileLabel
    formPanel.add(
      tmxFileLabel,
      new GridBagConstraints(col,row++,1,1,1.0,0.0,
                             GridBagConstraints.NORTHWEST,GridBagConstraints.HORIZONTAL,
                             new Insets(0,12,6,12),0,0));
    col=0;  
    // add: fuzzyLabel
    formPanel.add(fuzzyLabel,
				    new GridBagConstraints(col,row++,4,1,1.0,0.0,
				                           GridBagConstraints.NORTHWEST,GridBagConstraints.HORIZONTAL,
				                           new Insets(0,12,0,12),0,0));
    col=0;  
    // add: scrollPane
    formPanel.add(scrollPane,
			            new GridBagConstraints(col,row++,4,1,1.0,1.0,
			                                   GridBagConstraints.NORTHWEST,GridBagConstraints.BOTH,
			                                   new Insets(0,12,0,12),0,0));

    this.getContentPane().add(contentPanel);
    cancelButton.setText("Cancel");
    cancelButton.addActionListener(new ActionListener() 
     {
      public void actionPerformed(ActionEvent e) 
       {
        onCancel(e);
       }
     });
    okButton.setText("OK");
    okButton.addActionListener(new ActionListener() 
     {
      public void actionPerformed(ActionEvent e) 
       {
        onOk(e);
       }
     });
    // Enter in the dialog triggers OK.
    getRootPane().setDefaultButton(okButton);
    footerPanel.setLayout(footerLayout);
    footerLayout.setAlignment(FlowLayout.RIGHT);
    footerLayout.setHgap(16);
    footerLayout.setVgap(16);
    buttonPanel.add(okButton, null);
    buttonPanel.add(cancelButton, null);
    footerPanel.add(buttonPanel, null);
    contentPanel.add(formPanel, BorderLayout.CENTER);
    contentPanel.add(footerPanel, BorderLayout.SOUTH);
    contentPanel.setMinimumSize(new Dimension(400,250));
    contentPanel.setPreferredSize(new Dimension(400,275));
    matchPane.setMinimumSize(new Dimension(400,250));
    matchPane.setPreferredSize(new Dimension(400,400));
    // Clicks go through the static dispatcher to handleMouseEvent, which maps the click position
    // to a match block.
    matchPane.addMouseListener(new MouseAdapter()
     {
      public void mouseClicked(MouseEvent e)
       {
        dispatchMouseEvent(TMXMatchesDialog.this, e);
       }
     });
	 }

	/**
	 * Shows the attached TMX's name and segment count, or clears the label when there is no finder
	 * or no TMX.
	 */
	public void getFieldData() 
	 {
	  if (matchFinder==null||matchFinder.getLegacyTM()==null)
	   tmxFileLabel.setText("");
	  else
		  tmxFileLabel.setText("TMX File: "+matchFinder.getLegacyTM().getName()+" ("+matchFinder.getLegacyTM().getStrings().size()+ " segments)");
	}

	/**
	 * Shows how many internal entries the current finder holds, or clears the label when there is
	 * none.
	 */
	public void updateMemoryLabel() 
	 {
	  if (matchFinder==null || matchFinder.getEntries()==null)
	    internalSegmentsLabel.setText("");
	  else
		  internalSegmentsLabel.setText("Internal TMX segments: "+matchFinder.getEntries().size());
	 }

	public void onSearch(ActionEvent e) 
	 {
	  findMatches(sourceTextArea.getText());
	 }
	
  /**
   * Lets the user pick a .tmx file, loads it, attaches it to the current finder, and reruns the
   * search so its strings are scored. Missing or empty files are rejected with a message before
   * anything is loaded.
   */
  public void onImport(ActionEvent e) 
   {
	  File selectedFile = null;
    try
     {
      ExtJFileChooser  chooser = ExtJFileChooser.create((new File (".")).getAbsolutePath());
      ExtFileFilter filter = new ExtFileFilter(new String []{"tmx"}, "TMX Files");
      chooser.setFileFilter(filter);
      chooser.addChoosableFileFilter(filter);
      if (chooser.showOpenDialog(this)!=JFileChooser.APPROVE_OPTION)
       return;
      // The wait cursor is pushed just before selectedFile is assigned, so a non-null file in the
      // finally block means there is a cursor to pop, including on the early returns below.
      CursorMgr.pushWaitCursor(this);
      selectedFile = chooser.getSelectedFile();
      
			if (!selectedFile.exists())
       {
        MessageDialog.showMessage("Must select a valid file.", "File Not Found", 0);
        return;
       }
      else if (selectedFile.length()==0)
       {
        MessageDialog.showMessage("Must select a valid file.", "Empty File", 0);
        return;
       }
			
			// Loaded with EN-US as the source language and the upper-cased UI language code as the
			// target.
			LegacyTM legacyTM = OmegaTUtil.loadTmx(selectedFile, "EN-US", Util.getLanguageCode().toUpperCase());
			matchFinder.setLegacyTM(legacyTM);
			
      getFieldData();
      // findMatches builds a new finder and carries the TMX set on the old one over to it.
      findMatches(sourceTextArea.getText());
     }
    catch (Exception excep) 
     {
      MessageDialog.showError("Exception loading TMX file." + excep.getMessage());
     }
    finally
     {
      if (selectedFile!=null)
       CursorMgr.popCursor(this);
     }
   }
	
  /**
   * Writes the current finder's internal entries to a chosen .tmx file, asking before it
   * overwrites an existing file.
   */
  public void onSave(ActionEvent e) 
   {
    File selectedFile=null;
    try
     {
      ExtJFileChooser  chooser = ExtJFileChooser.create((new File (".")).getAbsolutePath());
      ExtFileFilter filter = new ExtFileFilter(new String []{"tmx"}, "TMX Files");
      chooser.setFileFilter(filter);
      chooser.addChoosableFileFilter(filter);
      if (chooser.showSaveDialog(this)==JFileChooser.APPROVE_OPTION)
       {
        CursorMgr.pushWaitCursor(this);
        selectedFile = chooser.getSelectedFile();
        // A confirm result of 1 abandons the save; the finally block still pops the cursor.
        if (selectedFile.exists() && (MessageDialog.showConfirm(this, "Do you wish to continue and overwrite the existing file?", "Existing file found")==1))
         {
          return;
         }
        selectedFile.getName();
    		OmegaTUtil.saveTmx(selectedFile.getPath(), matchFinder.getEntries(), Util.getLanguageCode());
       }
			// Runs whether or not a file was chosen, so the match list is always refreshed.
			findMatches(sourceTextArea.getText());
     }
    catch (Exception excep) 
     {
      MessageDialog.showError("Exception loading TMX file." + excep.getMessage());
     }
    finally
     {
      if (selectedFile!=null)
       CursorMgr.popCursor(this);
     }
   }

  /**
   * Each search builds a fresh finder whose entries come from English help content and the current
   * help content, so the match list follows those contents. Errors are shown in a message instead
   * of being thrown.
   */
  public void findMatches(String text)
   {
    try
     {
      sourceText = text;

      List entries = TmxUtil.buildTmxEntries("en", Help.getContent("en"), Util.getLanguageCode(), Help.getCurrentContent());

      // The imported TMX is read from the old finder before it is replaced; this carry-over is the
      // only way it survives a search.
      LegacyTM legacyTM = matchFinder == null ? null : matchFinder.getLegacyTM();
      matchFinder = new TMXMatchFinder();
      matchFinder.setEntries(entries);
      if (legacyTM != null)
       matchFinder.setLegacyTM(legacyTM);
      // matches may be null when the text yields no word tokens; showMatches then shows "No
      // matches".
      matches = matchFinder.findMatches(new StringEntry(sourceText));
      
      showMatches(matches);
     }
    catch (Exception excep) 
     {
      MessageDialog.showError("Exception finding fuzzy match." + excep.getMessage());
     }
   }

  /**
   * Renders each match as "[n] source", then its translation, then "<score/unstemmed/adjusted%
   * origin >". Consecutive blocks are separated by a blank line, and each block's end offset is
   * recorded for selection and click mapping.
   */
  public void showMatches(List<NearString> v)
   {
		matchPane.setText("");
		// Clearing the selection first makes the selectMatch(0) call below restyle even when match
		// 0 was already selected.
		selectedIndex = -1;
	  matchOffsets.clear();
	  matchOffsets.add(new Integer(0));
	  StringBuffer mText = new StringBuffer();
	  NearString s = null;
	  if (v == null)
      {
    	//do nothing
      }
	  else
	   {
	   	  for(int i=0;i<v.size();i++)
	   	   {
	   		  s = (NearString) v.get(i);
	   		  
	          String str = MessageFormat.format(
	        		  "[{0}] {1}\n{2}\n<{3}/{4}/{5}% {6} >",
	                  new Object[] {
	                      new Integer(i + 1),
	                      s.str.getSrcText(), s.str.getTranslation(),
	                      new Integer(s.score),
	          			  new Integer(s.scoreNoStem),
	                      new Integer(s.adjustedScore),
	                      s.proj
	                  });
	
	          mText.append(str);
	          if (i<v.size()-1)
	           {
	            mText.append("\n\n");
	           }
	          // The separator is appended before this offset is recorded, so it counts toward the
	          // preceding block. Example: a 30-character first block gives offsets 0 and 32, and
	          // the next block starts at 32.
	          matchOffsets.add(new Integer(mText.length()));
	   	   }
	   }

	  if (mText.length() == 0)
	   {
			matchPane.setText("No matches");
	   }
	  else
	   {
			matchPane.setText(mText.toString());
			selectMatch(0);
	   }
    
    matchPane.setCaretPosition(0);
   }

  /**
   * Returns null when nothing is selected or the index is out of range.
   */
  public NearString getSelectedMatch()
   {
    if (selectedIndex < 0 || selectedIndex >= matches.size())
     return null;
    else
     return matches.get(selectedIndex);
   }

  /**
   * Only non-null arguments are set, so calling it with all nulls yields an empty set, which
   * selectMatch uses to clear styling.
   */
  public static AttributeSet createStyle(Color foreground, Color background, Boolean bold, Boolean italic)
   {
    SimpleAttributeSet style = new SimpleAttributeSet();
    if (foreground != null)
     StyleConstants.setForeground(style, foreground);
    if (background != null)
      StyleConstants.setBackground(style, background);
    if (bold != null)
      StyleConstants.setBold(style, bold.booleanValue());
    if (italic != null)
      StyleConstants.setItalic(style, italic.booleanValue());
    return style;
   }
  
  /**
   * Uses the current selection rather than its argument, which is why the Insert Match action
   * calls selectMatch first. Nothing happens unless the owner implements InputAcceptor.
   */
  public void insertSelectedMatch(int index)
   {
    NearString s = getSelectedMatch();
    if (s != null && owner instanceof InputAcceptor)
     {
      InputAcceptor acceptor = (InputAcceptor)owner;
      acceptor.acceptText(s.str.getTranslation());
     }
   }

  /**
   * Restyles the pane for one match: it clears all styling, colours the match's source tokens by
   * their similarity flags, bolds the whole block and scrolls to it. Re-selecting the current
   * index does nothing.
   */
  public void selectMatch(int index)
   {
		if (index < 0 || index >= matches.size())
		   return;
		if (selectedIndex != index)
		 {
			selectedIndex = index;
			// Selecting all text first lets the replacing empty style below clear every earlier
			// highlight.
			matchPane.selectAll();
			matchPane.getStyledDocument();
			// reset
			matchPane.setCharacterAttributes (createStyle(null, null, null, null), true);
			// text bounds of the selected match
			int start = matchOffsets.get(index).intValue();
			int end = matchOffsets.get(index+1).intValue();
      NearString n = matches.get(index);
      Token[] sourceTokens = TMXMatchFinder.getTokenizer().tokenizeAllExactly(n.str.getSrcText());
      byte[] diff = n.attr;
			// color the source tokens by their similarity flags
			for (int i=0; i<sourceTokens.length; ++i)
			 {
				Token t = sourceTokens[i];
				// Blocks start with "[n] " and the finder caps results at eight, so n is one digit
				// and the source text always begins four characters after start.
				int s = start+4+t.getOffset();
				int e = start+4+t.getOffset()+t.getLength();
	
				matchPane.select(s, e);
				// Each token is coloured by its flag from the finder's per-token similarity data:
				// bit 1 gives blue, and bit 2 gives green only if bit 1 is clear. Tokens with
				// neither bit keep the plain reset style.
				if ((diff[i] & 1) != 0)
				 {
					AttributeSet highlight = createStyle (new Color(100,100,255), null, null, null);
					matchPane.setCharacterAttributes (highlight, false);
				 }
				else if ((diff[i] & 2) != 0)
				 {
          AttributeSet highlight = createStyle (new Color(0, 155, 0), null, null, null);
					matchPane.setCharacterAttributes (highlight, false);
				 }
			 }
			// bold the whole match
			matchPane.select(start, end);
			AttributeSet highlight = createStyle(null, null, Boolean.TRUE, null);
			matchPane.setCharacterAttributes (highlight, false);
			// Moves the caret near the block's end and then to its start, which scrolls the pane
			// toward the block and leaves the caret at its beginning.
			matchPane.setCaretPosition(end-2);
			matchPane.setCaretPosition(start);
		 }
   }
  
  /**
   * Maps the click position to a match block. A left double-click selects that match; a popup
   * trigger or right click opens a menu to select the match or insert its translation.
   */
  private void handleMouseEvent(MouseEvent e) 
   {
    if (matches == null || matches.isEmpty())
     return;

    int index = -1;
    JTextPane s = (JTextPane)e.getSource();
    int pos = s.viewToModel(e.getPoint());
    // A position inside a blank-line separator falls in the preceding block, since each separator
    // is counted within its block's span.
    for (int i = 0; i < matchOffsets.size()-1; i++)
     {
      int start = matchOffsets.get(i).intValue();
      int end = matchOffsets.get(i+1).intValue();
      if (pos >= start && pos < end)
       {
        index = i;
        break;
       }
     }
    if (e.getButton() == MouseEvent.BUTTON1 && e.getClickCount() == 2)
     {
      if (index == -1)
       index = matchOffsets.size()-2;
      selectMatch(index);
     }
    else if (e.isPopupTrigger() || e.getButton() == MouseEvent.BUTTON3)
     {
      // Final copy lets the menu listeners capture the index; a click past the last match falls
      // back to that match.
      final int matchIndex = index == -1 ? matchOffsets.size()-2: index;
      JPopupMenu menu = new JPopupMenu();
      JMenuItem item = menu.add("Select Match");
      item.addActionListener(new ActionListener()
       {
        public void actionPerformed(ActionEvent e)
         {
          selectMatch(matchIndex);
         }
       });
      item = menu.add("Insert Match");
      item.addActionListener(new ActionListener()
       {
        public void actionPerformed(ActionEvent e)
         {
          selectMatch(matchIndex);
          insertSelectedMatch(matchIndex);
         }
       });
      menu.show(s, e.getX(), e.getY());
     }
   }

  /**
   * Marks the dialog as cancelled before closing it.
   */
  public void onCancel(ActionEvent e) 
   {
		result = 0;
		dispose();
   }
	
  /**
   * Marks the dialog as accepted before closing it.
   */
  public void onOk(ActionEvent e) 
   {
		result = 1;
		dispose();
   }

  /**
   * Static entry point used by the match pane's mouse listener to reach the private handler.
   */
  public static void dispatchMouseEvent(TMXMatchesDialog tmxDlg, MouseEvent e)
   {
    tmxDlg.handleMouseEvent(e);
   }
	
}
