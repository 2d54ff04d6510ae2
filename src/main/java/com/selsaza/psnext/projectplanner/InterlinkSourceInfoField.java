package com.selsaza.psnext.projectplanner;

import com.selsaza.psnext.fieldengine.DefaultField;
import com.selsaza.psnext.fieldengine.FieldContext;
import com.selsaza.psnext.fieldengine.FieldData;
import com.selsaza.psnext.fieldengine.FieldDataOperator;
import com.selsaza.psnext.fieldengine.FieldDataProvider;
import com.selsaza.psnext.fieldengine.FieldPutDataException;
import com.selsaza.psnext.fieldengine.FieldSandbox;
import com.selsaza.psnext.fieldengine.FieldStringData;
import com.selsaza.psnext.framework.FieldCellEditorContainer;
import com.selsaza.psnext.framework.FieldCellRendererContainer;
import com.selsaza.psnext.framework.InterLink;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.importexport.XMLFieldItem;
import com.selsaza.psnext.spreadsheet.FieldGridCellEditorProvider;
import com.selsaza.psnext.spreadsheet.FieldGridCellRendererProvider;
import com.selsaza.psnext.spreadsheet.FieldGridTextEditor;
import com.selsaza.psnext.spreadsheet.FieldGridTextRenderer;
import com.selsaza.psnext.spreadsheet.GridCellEditor;
import com.selsaza.psnext.spreadsheet.GridCellRenderer;
import com.selsaza.psnext.spreadsheet.GridCellWithButtonEditor;
import com.selsaza.psnext.spreadsheet.GridCellWithButtonRenderer;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.Slot;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ResourceBundle;

/**
 * Custom Field for the Field Engine Planner which displays interlink information.
 * The information can be entered and created through a gridcellediting
 * using the interlinkedit dialog.
 */
public abstract class InterlinkSourceInfoField 
	extends DefaultField 
	implements FieldGridCellRendererProvider, FieldGridCellEditorProvider {
	/**
	 * Method to supply the interlinked source for a field.
	 */
	public abstract InterLink getLink( FieldDataProvider provider );
	
	/**
	 * Method to set an interlink for a field.
	 * The provided interLink parameter must be null, if the interlink should be 
	 * removed.
	 */
	public abstract void setLink( FieldDataProvider provider, InterLink interLink );
	
	public static ResourceBundle messages = ExtResourceBundle.getBundle( "projectplanner.InterlinkSourceInfoField" );
	public static final long serialVersionUID = -2651471959511972248L;

	/** Constructor for serialization */
	public InterlinkSourceInfoField() {
	}
	
	public InterlinkSourceInfoField( Sandbox sandbox, int mfid, int access ) {
		super( mfid, access, 1, messages, "ILinkSrcFld", null, new FieldStringData( sandbox ), FieldDataOperator.getParentOperator() );
	}
	
	public InterlinkSourceInfoField( Sandbox sandbox, int mfid, int access, XMLFieldItem fieldItem ) {
		super( mfid, access, 1, messages, "ILinkSrcFld", fieldItem, new FieldStringData( sandbox ), FieldDataOperator.getParentOperator() );
	}
	
	/**
	 * Determines whether the field is writable or not.
	 */
	@Override
	public boolean isWritable( FieldSandbox sandbox, FieldDataProvider provider, Slot slot, FieldContext ctx ) {
		// Writable whenever there is a row provider; the text itself stays read-only and editing
		// goes through the button dialog.
		return ( provider != null );
	}
	
	/**
	 * Store the data provided for the field.  An empty text removes the interlink.
	 */
	@Override
	public void storeData( FieldSandbox fbox, FieldDataProvider provider, FieldData data, Slot slot, FieldContext ctx ) throws FieldPutDataException {
		final FieldStringData stringData = ( FieldStringData )data;
		// Only clearing is handled here: an empty or blank text removes the link, and any other
		// text is ignored.
		if ( stringData.getText().trim().length() == 0 ) {
			setLink( provider, (InterLink)null );
		}
	}

	/** Fetch data for the field: the project and task names of the interlink source. */
	@Override
	public FieldData fetchData( FieldSandbox fbox, FieldDataProvider provider, Slot slot ) {
		String srcDisplay = "";
		if ( provider != null ) {
			InterLink interLink = getLink( provider );
			if ( interLink != null ) {
				// Each part is shown only when non-empty; with no link the cell shows an empty
				// string.
				if ( interLink.getProjectName() != null && interLink.getProjectName().length() > 0 ) {
					srcDisplay += messages.getString( "ProjLabel" ) + interLink.getProjectName();
				}
				if ( interLink.getTaskName() != null && interLink.getTaskName().length() > 0 ) {
					srcDisplay += messages.getString( "TaskLabel" ) + interLink.getTaskName();
				}
			}
		}
		return new FieldStringData( fbox, srcDisplay );
	}

	/** Returns the renderer to use with this field */
	@Override
	public GridCellRenderer getRenderer( FieldCellRendererContainer container ) {
		return new GridCellWithButtonRenderer( new FieldGridTextRenderer() );
	}

	/** Returns the cell editor to use when dealing with this field */
	@Override
	public GridCellEditor getEditor( final FieldCellEditorContainer container ) {
		final Sandbox sandbox = container.getSandbox();
		final FieldGridTextEditor editor = new FieldGridTextEditor( sandbox );
		// The text cannot be typed into; changes go only through the dialog opened by the button.
		editor.getTextComponent().setEditable(false);
		final GridCellWithButtonEditor buttonEditor = new GridCellWithButtonEditor( editor );
		buttonEditor.getButton().addActionListener( new ActionListener() {
			@Override
			public void actionPerformed( ActionEvent e ) {
				FieldDataProvider provider = container.getFieldDataProvider();
				if ( provider != null ) {
					// retrieving or creating one interLink if none exists yet
					InterLink interLink = getLink( provider );
					if ( interLink == null ) {
						interLink = new InterLink();
					}
					// The whole dialog session runs in one transaction, which is ended even when
					// the user cancels.
					container.getSandbox().getTransactionManager().beginTransaction( "Edit_Planner_Field", getName(), 101 );
					InterLinkEditDialog interLinkDialog = new InterLinkEditDialog( sandbox, interLink, provider);
					interLinkDialog.show();
					if ( interLinkDialog.getFieldData() == true ) {
						// transfer data to table
						if ( interLink.getInternalId() != -1 || interLink.getSourceId() != null ) {
							// if the created or edited interlink does not have a source Id
							// no interlink exists and the value for "interlink" is to be 
							// set to null.
							setLink( provider, interLink);
						} else {
							setLink( provider, (InterLink)null );
						}
						buttonEditor.notifyValueChanged();
					}
					container.getSandbox().getTransactionManager().endTransaction();
				}
				// Called on every path, including when there is no provider, so the editor always
				// leaves button mode.
				buttonEditor.closeEditor();
			}
		} );
		return buttonEditor;
	}
}
