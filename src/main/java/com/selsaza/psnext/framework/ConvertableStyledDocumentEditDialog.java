/*
 * A dialog that edits a copy of a ConvertableStyledDocument in a StyledDocumentEditPanel, built by
 * createContentPanel during construction. The original document is touched only in getFieldData,
 * which hands it to the panel's attachDocument.
 */
package com.selsaza.psnext.framework;

import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.OkCancelHelpDialog;
import com.selsaza.psnext.util.Verify;

import java.awt.Dimension;
import java.awt.Toolkit;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.JPanel;
import javax.swing.text.BadLocationException;

public class ConvertableStyledDocumentEditDialog extends OkCancelHelpDialog
{
	public final static ResourceBundle resources = 
		ExtResourceBundle.forBaseName("framework.HeaderEditPlugin");
	
	private StyledDocumentEditPanel editPanel; 
	
	private ConvertableStyledDocument document;
	private boolean editable = false;
	
	public ConvertableStyledDocumentEditDialog(
		ConvertableStyledDocument document, boolean canUseImages, boolean editable)
	{
		this(null, null, document, canUseImages, editable);
		setTitleFromBundle(resources, "EditDocumentDialogTitle");
	}
	
	public ConvertableStyledDocumentEditDialog(
		ResourceBundle toUse, String keyRoot,
		ConvertableStyledDocument document, boolean canUseImages, boolean editable)
	{
		super(toUse, keyRoot);

		this.document = document;
		this.editable = editable;
		buildDialog(canUseImages, false);

		// The width is capped at the screen width while the height is kept.
		int initialDialogWidth = getWidth();
		int initialDialogHeight = getHeight();
		Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
		if (initialDialogWidth > screenSize.width)
			setPreferredSize(new Dimension(screenSize.width, initialDialogHeight));
	}

	/**
	 * Applies the same leading space rule as readExternal to the edited copy before attaching the
	 * original document to the panel.
	 */
	@Override
	public boolean getFieldData()
	{
		try {
			List icons = getDocument().getIcons();
			String html = getDocument().getHtml();
			if( ( icons.size() > 0 && !html.contains( "<font" ) ) || ( html.contains( "<img" ) && html.contains( "<font" ) && html.indexOf( "<font" ) > html.indexOf( "<img" ) ) )
				getDocument().insertString( 0, " ", null );
		} catch (BadLocationException e) {
			Verify.reportException( e );
		}
		editPanel.attachDocument(document);
		return true;
	}

	/**
	 * This is the panel's copy, not the document given to the constructor.
	 */
	public ConvertableStyledDocument getDocument()
	{
		return editPanel.document;
	}

	/**
	 * Called from buildDialog, so document must be set before that call; the panel gets a copy
	 * from createDocument.
	 */
	@Override
	public JPanel createContentPanel()
	{
		editPanel = new StyledDocumentEditPanel( (ConvertableStyledDocument) document.createDocument(), editable);
		return editPanel; 
	}
}
