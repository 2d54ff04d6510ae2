/*
 * Grid field that shows and edits which corporate preference set an object uses, by the set's
 * name. Subclasses read and write the set on a data provider through getPreferenceSet and
 * setPreferenceSet. storeData turns typed text into a set from the current client's sandbox,
 * fetchData turns a set back into its name, and the combo-box editor lists the sandbox's sets.
 */
package com.selsaza.psnext.framework;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.fieldengine.ComparingField;
import com.selsaza.psnext.fieldengine.DefaultField;
import com.selsaza.psnext.fieldengine.FieldContext;
import com.selsaza.psnext.fieldengine.FieldData;
import com.selsaza.psnext.fieldengine.FieldDataOperator;
import com.selsaza.psnext.fieldengine.FieldDataProvider;
import com.selsaza.psnext.fieldengine.FieldPutDataException;
import com.selsaza.psnext.fieldengine.FieldSandbox;
import com.selsaza.psnext.fieldengine.FieldStringData;
import com.selsaza.psnext.spreadsheet.FieldGridCellEditorProvider;
import com.selsaza.psnext.spreadsheet.FieldGridCellRendererProvider;
import com.selsaza.psnext.spreadsheet.GridCellComboBoxEditor;
import com.selsaza.psnext.spreadsheet.GridCellComboBoxRenderer;
import com.selsaza.psnext.spreadsheet.GridCellEditor;
import com.selsaza.psnext.spreadsheet.GridCellRenderer;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.IteratorListModel;
import com.selsaza.psnext.util.Slot;

import java.util.ResourceBundle;

public abstract class CorporatePreferenceSetField extends DefaultField 
    implements FieldGridCellRendererProvider, FieldGridCellEditorProvider, ComparingField {

	public static final long serialVersionUID = 1L;

    public static ResourceBundle resources = ExtResourceBundle.load( "framework.CorporatePreferenceSetField" );

    /**
     * When true, a blank entry clears the set; the flag is also passed to the editor's list model.
     */
    private boolean allowEmpty;

    public CorporatePreferenceSetField() {}
    
	public CorporatePreferenceSetField(Sandbox sandbox, int fieldType, int uiType, int uiAssist, boolean allowEmpty) {
		super(fieldType, uiType, uiAssist, resources, "CorpPrefSetFld", null, new FieldStringData(sandbox), FieldDataOperator.getParentOperator());
        this.allowEmpty = allowEmpty;
		setLabel((String) null);
	}

	public abstract CorporatePreferenceSet getPreferenceSet(FieldDataProvider provider);
	
	public abstract void setPreferenceSet(FieldDataProvider provider, CorporatePreferenceSet set);

	@Override
	public void storeData(FieldSandbox sandbox, FieldDataProvider provider,
			FieldData data, Slot slot, FieldContext context) throws FieldPutDataException {

		// Trimmed before the check, so text made only of whitespace counts as blank.
		String name = ((FieldStringData) data).getString().trim();
		if (name.length() == 0 && allowEmpty) {
		    setPreferenceSet(provider, (CorporatePreferenceSet) null);
	        return;
		}

        // Looks in the current client's sandbox rather than the sandbox argument; a blank name
        // also reaches this lookup when allowEmpty is false.
        CorporatePreferenceSet set = (CorporatePreferenceSet) Client.getCurrent().getSandbox().getCorporatePreferenceSets().getByName(name);
        if (set != null) {
            setPreferenceSet(provider, set);
            return;
        }

        // An unknown name is rejected with a localized message, and the provider's set is left
        // unchanged.
        throw new FieldPutDataException(resources.getString("CorpPrefSetNoFoundErr"));
	}

	@Override
	public FieldData fetchData(FieldSandbox sandbox,
			FieldDataProvider provider, Slot slot) {

		CorporatePreferenceSet set = getPreferenceSet(provider);
		// A missing set is shown as an empty string.
		String name = "";
		if (set != null) {
            name = set.getName();
        }

		return new FieldStringData(sandbox, name);
	}

    @Override
    public GridCellRenderer getRenderer(FieldCellRendererContainer container) {
        return new GridCellComboBoxRenderer();
    }

    @Override
    public GridCellEditor getEditor(FieldCellEditorContainer container) {
        // The editor's choices are built from the list of sets at the time of each call.
        return new GridCellComboBoxEditor(new IteratorListModel(Client.getCurrent().getSandbox().getCorporatePreferenceSets().extendedIterator(), allowEmpty));
    }
}
