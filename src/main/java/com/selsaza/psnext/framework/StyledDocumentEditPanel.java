/*
 * Swing panel that edits a ConvertableStyledDocument in a text pane. Around the pane sit a
 * formatting toolbar, a wrap toggle, an optional insert-field button and a raw-HTML check box.
 * setDocument() strips the headers for editing unless the panel is read-only, and attachDocument()
 * copies the edited content into a target document and refreshes or reapplies the headers there.
 * updateControls() syncs the check box and toolbar groups with document.isHtml(). While it sets
 * the box, suppressEvents makes onFormatChanged() ignore events. A user toggle asks for
 * confirmation, then loads or releases images through convertFormat() and resyncs the controls.
 */
package com.selsaza.psnext.framework;

import com.selsaza.psnext.collaboration.ExtForumPostDocument;
import com.selsaza.psnext.images.ImageUtil;
import com.selsaza.psnext.util.ErrorProcessing;
import com.selsaza.psnext.util.ExtAction;
import com.selsaza.psnext.util.ExtJButton;
import com.selsaza.psnext.util.ExtJCheckBox;
import com.selsaza.psnext.util.ExtJTextPane;
import com.selsaza.psnext.util.ExtJToggleButton;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.MessageDialog;
import com.selsaza.psnext.util.Util;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ResourceBundle;

import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JToolBar;
import javax.swing.border.EmptyBorder;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;

public class StyledDocumentEditPanel extends JPanel  {
	static public ResourceBundle resourceBundle = ExtResourceBundle.forBaseName("framework.HeaderEditPlugin");

	/**
	 * After setDocument this is never null: a null argument is replaced by an empty
	 * ConvertableStyledDocument.
	 */
	public ConvertableStyledDocument document = null;

    public StyledDocumentToolBar toolBar;
    private JScrollPane scrollPane = new JScrollPane();
    public ExtJTextPane textPane = new ExtJTextPane(false);

    private ExtJButton insertFieldButton = new ExtJButton();
    
    public ExtJCheckBox rawHtmlCheckBox = new ExtJCheckBox(resourceBundle, "Edit_Raw_HTML");
   
    private boolean suppressEvents = false;
    
    /**
     * Passed to the header remove, refresh and apply calls and to the insert-field dialog; -1 also
     * leaves the insert button off the toolbar.
     */
    private int fieldContext = -1;
    
    /**
     * When true, headers are neither removed nor reapplied, and updateControls() disables the
     * check box and toolbar group 2.
     */
    private boolean readOnly = false;
    
    // field context -1 means no insert field button
    public StyledDocumentEditPanel(ConvertableStyledDocument doc, int hdContxt ) {
        this(doc, hdContxt, false);
    }
    
    public StyledDocumentEditPanel(ConvertableStyledDocument doc, boolean ro ){
    	this(doc, -1, ro);
    }
    
    public StyledDocumentEditPanel ( ConvertableStyledDocument doc, int hdContxt, boolean ro ){
    	fieldContext = hdContxt;
    	readOnly = ro;    	
        // initComponents() must run first: setDocument() ends in updateControls(), which does
        // nothing until toolBar exists. Any failure is reported rather than thrown, which can
        // leave the panel partly built.
        try {
            initComponents();
            setDocument(doc);
        } catch (Throwable t) {
            ErrorProcessing.report(t);
        }
    }

    public void updateControls() {
        // not fully created yet
        if (toolBar != null) {
            boolean html = document.isHtml();
            
            // block events because changes below may affect check box state
            suppressEvents = true;
            
            rawHtmlCheckBox.setSelected(html);
            suppressEvents = false;
                                    
            // The groups selected by 120 are disabled while the document is raw HTML and
            // re-enabled for styled text.
            toolBar.setGroupsEnabled(120, !html); 

            // Runs after the line above on every sync, so in read-only mode group 2 stays disabled
            // even when the HTML state would enable it.
            if(readOnly){          	
            	rawHtmlCheckBox.setEnabled(false);
            	toolBar .setGroupsEnabled(2, false);
        
            }    
        }
    }
    
    /**
     * Counterpart of setDocument(): the edited content goes into doc, whose headers are refreshed
     * and, unless read-only, applied again.
     */
    public void attachDocument(ConvertableStyledDocument doc) {
    		// copy the document into the passed in argument.
    		document.copyInto(doc);    
    		
    		doc.refreshHeaders(Util.getSandbox(), fieldContext, readOnly);
    		
    		if ( !readOnly ){
    			doc.applyHeaders(Util.getSandbox(), fieldContext);
    		}
    }

    public void setDocument(ConvertableStyledDocument doc) {
        if (doc != null) {
            document = doc;
            
            if (!readOnly) {
            	// Headers are taken out while editing; attachDocument() puts them back into the
            	// target document.
            	document.removeHeaders(Util.getSandbox(), fieldContext);
            }
            
        }else {
            document = new ConvertableStyledDocument();
        }
        
        textPane.setDocument(document);
        updateControls();
    }

    public void initComponents() throws Exception {     
        setBorder(new EmptyBorder(8, 8, 8, 8));

        WrapAction wrapAction = new WrapAction();

        // header field insert 
        ExtAction insertFieldAction = new ExtAction(resourceBundle, "", "Insert_Tip", ImageUtil.loadMenuIcon("newinput.png")) {
            @Override
            public void actionPerformed(ActionEvent e) {
                StyledDocumentEditPanel.this.insertField(e);
            }
        };
        insertFieldButton.setActionCommand("myinsertfieldaction");
        insertFieldAction.setPrimaryText("tbactionInsertField");
        
        insertFieldButton.installAction(insertFieldAction);
        
        scrollPane.getViewport().setBackground(Color.white);
        scrollPane.setAutoscrolls(true);
        scrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        scrollPane.setDoubleBuffered(true);

        scrollPane.getViewport().add(textPane, null);

        // tool bar
        toolBar = new StyledDocumentToolBar(127);
        toolBar.add(new JToolBar.Separator());
        toolBar.add(wrapAction.getButton(), null);
        
        // header insert field button 
        if (fieldContext != -1){
        	toolBar.add ( new JToolBar.Separator());
        	toolBar.add(insertFieldButton, null);
        }
        
        toolBar.setTextPane(textPane);

        Font font = new Font("SansSerif", Font.PLAIN, 12);
        
        textPane.setFont(font);
        textPane.setCaretPosition(0);
        textPane.setMargin(new Insets(5, 5, 5, 5));
                
        rawHtmlCheckBox.addActionListener(
                                         new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                StyledDocumentEditPanel.this.onFormatChanged(e);
            }
        });
        
        this.setLayout(new BorderLayout());
        this.add(toolBar, BorderLayout.NORTH);
        this.add(scrollPane, BorderLayout.CENTER);

        this.add(rawHtmlCheckBox, BorderLayout.SOUTH);

    } // initComponents
    
    /**
     * Runs the field dialog and, if it returns data and selected text, writes that text at the
     * caret or over the selection. The cast needs the pane's document to be an
     * ExtForumPostDocument, or a ClassCastException is thrown.
     */
    public void insertField(ActionEvent e) {
        InsertHeaderFieldsDlg dlg = new InsertHeaderFieldsDlg(Util.getSandbox(), fieldContext, false);
        dlg.show();
        
       
        if (dlg.getFieldData() && dlg.getSelectedText() != null) {
            ExtForumPostDocument document = (ExtForumPostDocument)textPane.getDocument();

            int outSel = textPane.getCaretPosition();
            // The inserted text takes the attributes of the character at the caret so it matches
            // the surrounding style.
            AttributeSet as = document.getCharacterElement(outSel).getAttributes();

            // replace selection if there is one
            int selStart = textPane.getSelectionStart();
            int selEnd = textPane.getSelectionEnd();
            // Normalizes the range; for example, start 10 and end 4 become a replace from offset 4
            // of length 6.
            if (selEnd < selStart) {
                // swap start and end
                int temp = selStart;
                selStart = selEnd;
                selEnd = temp;
            }

            try{
                if (selStart != selEnd) {
                    document.replace(selStart, selEnd - selStart, dlg.getSelectedText(), as);
                }
                else{
                    document.insertString(outSel, dlg.getSelectedText(), as);
                }
                
            }catch (BadLocationException ble){
               ErrorProcessing.report(ble);
            }
        }
            
        // wake the focus so we can see the caret
        textPane.requestFocusInWindow();        
        // Runs even when the dialog was cancelled, so the caret is always shown again after it
        // closes.
        textPane.getCaret().setVisible(true);
    }

    public void onFormatChanged(ActionEvent ae) {
        if (!suppressEvents) {
            // The box already shows the new state; on a refusal, updateControls() below resets it
            // from document.isHtml().
            boolean html = rawHtmlCheckBox.isSelected();
            String remove;
            boolean textToHtml= false;
            
            // Turning raw HTML on warns that formatting may be lost; turning it off warns that
            // images will be lost.
            remove = html ? "Change_msg_format_may_destory" : "Change_msg_format_loose_images";
            int rc = MessageDialog.showAlertConfirm(this, StyledDocumentEditPanel.resourceBundle,remove , "dlgChangeMsgFormat");
            
            // user confirmed: convert the document format
            if (rc == JOptionPane.YES_OPTION)                            
                    convertFormat(html, textToHtml);                
                
            // resync the controls with the document
            updateControls();
        }    
    }


    public boolean convertFormat (boolean html, boolean textToHtml){
    	
        // Reads the box again. Because onFormatChanged() passes html from the same box, checking
        // it leads to loadImages and clearing it leads to releaseImages. Returns true in every
        // case.
        boolean textMed =  !rawHtmlCheckBox.isSelected();
        
     
        if ( !textMed && html){ 
        		document.loadImages( Util.getSandbox());
        		
        }else if ( textMed && !html) {
        	  document.releaseImages();
       }        	

        repaint();
    
        return (true);    	
    }

    // toggles line wrapping of the text pane
    public class WrapAction extends ExtAction {
        public boolean wrapText = true;
        public WrapAction() {
            super(StyledDocumentEditPanel.resourceBundle, "", "WrapText_Tip", ImageUtil.loadMenuIcon("wraptext.png"));
            getButton().setName("bWrapText");
            setPrimaryText("tbactionWrapText");
            getButton().setSelected(wrapText);
        }

        @Override
        public void actionPerformed(ActionEvent ev) {
            if (StyledDocumentEditPanel.this.textPane != null) {
                wrapText = !wrapText;
                getButton().setSelected(wrapText);
                StyledDocumentEditPanel.this.textPane.setFillBackground(wrapText);
            }
        }

        @Override
        public ExtJToggleButton getButton() {
            // Creates the toggle button on first use; the constructor calls this, so the button
            // exists before any action fires.
            if (super.getButton() == null)
                    setButton(new ExtJToggleButton(this));
            return ((ExtJToggleButton)super.getButton());
        }
     }
}
