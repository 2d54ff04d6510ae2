/*
 * Presents, for one record, the values of a source field from every related record of another
 * provider as a single list value. fetchData first looks in the provider's data block cache. On a
 * miss, collectData walks the records that the source provider's view list provider returns,
 * fetches the source field from each and appends it to a FieldListData, and the result is cached
 * and registered with the sandbox. validateWith rebinds sourceField to the sandbox's matching
 * field, and the grid editor edits the list through a dialog rather than as text.
 */
package com.selsaza.psnext.fieldengine;

import com.selsaza.psnext.framework.FieldCellEditorContainer;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.reports.SimpleInputGridDlg;
import com.selsaza.psnext.spreadsheet.GridCellEditor;
import com.selsaza.psnext.spreadsheet.GridCellTextEditor;
import com.selsaza.psnext.spreadsheet.GridCellWithButtonEditor;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.Slot;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.text.MessageFormat;
import java.util.HashSet;

/**
    a field that stores a list of values, using a normal field found somewhere else
 */
public class ViewBasedListField extends UserField.UserListField implements ViewBasedField
    {

    public static final long serialVersionUID = -3245845739223396635L;
    /** the field that we create a view for */
    public Field sourceField;

    /**
     * Leaves sourceField null until readExternal fills it.
     */
    public ViewBasedListField()
        {
        super();
        }




    public ViewBasedListField(Sandbox sb, Field source, int targetProviderId, int fieldId)
        {
        // The field's own data starts as a copy of the source field's data, and that copy is also
        // the fallback value in fetchData.
        super(sb, targetProviderId, fieldId, 8192, source.getDataCopy(), FieldDataOperator.getParentOperator());
        this.sourceField = source;
        setDefaultText(MessageFormat.format(messages.getString("ListViewFieldName"), source.getBaseName()));
        }

    public ViewBasedListField(ViewBasedListField other)
        {
        // clone goes through here; the source field object is shared between the copies, not
        // duplicated.
        super(other);
        this.sourceField = other.sourceField;
        }

    @Override
    public Object clone()
        {
        return new ViewBasedListField(this);
        }


    /** return the source field for the view */
    @Override
    public Field getSourceField()
        {
        return sourceField;
        }

    /* persistence */

    @Override
    public void writeExternal(ObjectOutput out) throws IOException
        {
        // Leading int 0 is read and discarded by readExternal; the order int, superclass state,
        // source field must match readExternal exactly.
        out.writeInt(0);
        super.writeExternal(out);
        out.writeObject(((DefaultField) sourceField).asGeneric());
        }


    @Override
    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException
        {
        input.readInt();
        super.readExternal(input);
        // The generic form is cast back to DefaultField; validateWith later swaps it for the
        // sandbox's matching field.
        sourceField = (DefaultField) input.readObject();
        }


    @Override
    @SuppressWarnings("unchecked")
    public boolean validateWith(FieldSandbox fs, HashSet hs)
        {
        // A field already in the visited set counts as valid, which ends recursion when fields
        // refer to each other.
        if (containsExact(hs))
            {
            return true;
            }
        if (super.validateWith(fs, null) == true)
            {
            Field fld = FieldSandboxUtilities.resolveMatchingField(fs, sourceField);
            if (fld == null)
                {
                // No matching field in this sandbox makes the view invalid and leaves sourceField
                // unchanged.
                return false;
                }
            sourceField = fld;
            }
        else
            {
            return false;
            }
        // Marked as visited only after a successful check.
        addExact(hs);
        return true;
        }



    @Override
    public UserData getUserValue(FieldSandbox fs, FieldDataProvider formatProvider)
        {
        // Builds a new list value whose element data comes from a copy of the source field's data;
        // collectData fills it.
        return new UserFieldData(new FieldListData(fs, sourceField.getDataCopy()));
        }


    /*  method of UserField ....*/




    @Override
    public void storeData(FieldSandbox fs, FieldDataProvider dprov, FieldData data, Slot viewSlot, FieldContext context) throws FieldPutDataException
        {
        super.storeData(fs, dprov, data, viewSlot, context);
        }






    /* UI related methods */






    @Override
    public GridCellEditor getEditor(final FieldCellEditorContainer container)
        {
        GridCellTextEditor childEditor = new GridCellTextEditor();
        // The cell shows the list as read-only text; changes go through the dialog opened by the
        // button.
        childEditor.getTextComponent().setEditable(false);

        // put a button behind the read-only text editor
        GridCellWithButtonEditor replacement = new GridCellWithButtonEditor(childEditor, false);
        replacement.getButton().addActionListener
                (
                        new ActionListener()
                        {
                        public void actionPerformed(ActionEvent e)
                            {
                            Sandbox sb = container.getSandbox();
                            FieldDataProvider prov = container.getDataProvider();


                            FieldIteratorProvider fip = new FieldIteratorProvider(sb, sb.providerRegistry);
                            // The current record is put in as context so the dialog works on the
                            // source records tied to it.
                            fip.putContext(prov.getFieldDataProviderId(), (Object) prov);

                            SimpleInputGridDlg dlg = new SimpleInputGridDlg(fip, sourceField);
                            dlg.setEnabled(replacement.isCellEnabled());
                            dlg.show();
                            // After the dialog, editing ends and the container refreshes so the
                            // cell shows the new list.
                            container.setEditing(false);
                            container.refresh();

                            // access data block and remove hidden data
                            UserDataBlock block = getDataBlock(prov);
                            // Hidden entries are removed from this provider's data block; a
                            // provider without a block is skipped.
                            if (block != null)
                                {
                                block.removeHidden();
                                }
                            }
                        }
                );
        return replacement;
        }

    @Override
    public FieldData fetchData(FieldSandbox fs, FieldDataProvider formatProvider, Slot viewSlot)
        {
        // lookup data block
        FieldData data = null;
        // Values are cached per provider in its UserDataBlock; with no block the cache is skipped
        // and the default value is returned.
        UserDataBlock dataBlock = getDataBlock(formatProvider);
        if (dataBlock != null)
            {
            UserData value = dataBlock.getUserData((Field) this);
            if (value == null)
                {
                // On a cache miss the list is collected, stored in the block and registered with
                // the sandbox, even when collectData returned null.
                value = collectData((Sandbox) fs, formatProvider);
                dataBlock.setUserData(this, value);
                ((Sandbox) fs).registerUserData(dataBlock, this);
                if (value != null)
                    {
                    data = value.getData(fs, viewSlot);
                    }

                }
            else
                {
                data = value.getData(fs, viewSlot);
                }

            }
        if (data == null)
            {
            // Fallback: a copy of the field's own data with its state reset.
            data = getDataCopy();
            data.resetState();
            }
        return data;
        }

    /**
        collect the data here, it will be cached by the caller
     */
    public UserData collectData(Sandbox sb, FieldDataProvider prov)
        {
        // Without a source field no list is built and null is returned, which fetchData turns into
        // the default value.
        if (sourceField != null)
            {
            UserFieldData result = (UserFieldData) getUserValue(sb, prov);
            FieldListData list = (FieldListData) result.getData();
            ViewFieldListProvider parent = sb.getViewFieldListProvider(sourceField.getProviderId());
            ExtIterator it = parent.iterateRecordsFor(sb, prov, sourceField.getProviderId());
            // reset starts the walk at the first related record.
            it.reset();
            while (it.hasNext())
                {
                FieldDataProvider current = (FieldDataProvider) it.next();
                // Each source value is fetched for its related record and appended in iteration
                // order; three related records give a three-entry list.
                FieldData data = sourceField.fetchData(sb, current, (Slot) null);
                list.addData(data);
                }
            return result;
            }
        return null;
        }


    }
