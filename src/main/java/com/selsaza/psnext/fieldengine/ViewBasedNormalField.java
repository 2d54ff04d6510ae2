/*
 * Shows, for a record, one field of a related record in another provider, and writes edits back to
 * it. The constructor and validateWith set the read-only state. With a combining operator the
 * field is read-only; without one it is editable only when the source column exists and is not a
 * primary key. fetchData caches values in the provider's data block. On a miss, buildData either
 * takes the single related record's value or folds all related values through the operator.
 * storeData saves locally, then finds or creates the related record and persists the value through
 * a DynamicPersistentObject.
 */
package com.selsaza.psnext.fieldengine;

import com.selsaza.psnext.dbinterface.ColDef;
import com.selsaza.psnext.dbinterface.DynamicPersistentObject;
import com.selsaza.psnext.dbinterface.PersistentObject;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.util.ErrorProcessing;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.Slot;
import com.selsaza.psnext.util.Verify;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
    this is a field that provides access to a copy of an existing field from another source provider
    using the same data provider, optionally combining multiple values with an operator
 */
public class ViewBasedNormalField extends UserField implements ViewBasedField
    {


    /** the field that we create a view for */
    public DefaultField sourceField;
    /** the operator to use to combine multiple values */
    public FieldDataOperator operator;

    public static final long serialVersionUID = -5031193988460937191L;

    public static UserField create(int providerId, int fieldId)
        {
        // Starts with string data and leaves sourceField and operator unset.
        return new ViewBasedNormalField(providerId, fieldId, new FieldStringData(), FieldDataOperator.getParentOperator());
        }

    public ViewBasedNormalField()
        {
        // Placeholder ids of -1 and no data or operator; readExternal fills in the state.
        super(-1, -1, 0, null, null);
        operator = null;
        }

    /** need to pass the operator here to be certain about read only state */
    public ViewBasedNormalField(DefaultField source, FieldDataOperator operator, int targetProviderId, int fieldId)
        {
        this(targetProviderId, fieldId, source.getDataCopy(), FieldDataOperator.getParentOperator());
        this.sourceField = source;
        this.operator = operator;
        // Stays read-only unless the no-operator branch finds a column without a primary key.
        boolean readOnly = true;
        if (operator != null)
            {
            try
                {
                // A sample copy is combined with itself and prepared for a count of one, so the
                // field's data takes the operator's result type. Any failure keeps the source's
                // data copy set just before.
                FieldData oi = source.getDataCopy();
                FieldData result = operator.operate(null, oi, oi, null);
                setFieldData(operator.prepare(null, result, 1));
                }
            catch (Throwable e)
                {
                }
            }
        else
            {

            // get ColDef corresponding to the source field and look to see if there is a constraint on the column.
            // - if not, nothing precludes allowing the user to edit the data.
            ColDef column = source.getColDef();
            // A missing ColDef or a primary key column keeps the field read-only.
            if (column != null && column.isPrimaryKey() == false)
                {
                readOnly = false;
                }
            }

        // Option one carries the read-only state; validateWith recomputes it with the same rule.
        setOptionOne(readOnly);
        }

    public ViewBasedNormalField(int providerId, int fieldId, FieldData fieldData, FieldDataOperator defaultDataOperator)
        {
        // The operator given here goes to the superclass as its default data operator; the
        // combining operator field stays null.
        super(providerId, fieldId, 8192, fieldData, defaultDataOperator);
        this.operator = null;
        }

    public ViewBasedNormalField(ViewBasedNormalField other)
        {
        // Source field and operator are shared with the original, not copied.
        super(other);
        this.sourceField = other.sourceField;
        this.operator = other.operator;
        }




    @Override
    public boolean remapIds(Map map, Set visited)
        {
        // The source field is remapped only when the superclass remap returns true, using the same
        // map and visited set.
        if (super.remapIds(map, visited))
            {
            if (sourceField != null)
                {
                sourceField.remapIds(map, visited);
                }
            return true;
            }
        return false;
        }

    @Override
    public void remapProvider(int from, int to)
        {
        // The source follows the same provider move, so it keeps pointing at the renumbered
        // provider.
        super.remapProvider(from, to);
        if (sourceField != null)
            {
            sourceField.remapProvider(from, to);
            }
        }

    @Override
    public Object clone()
        {
        return new ViewBasedNormalField(this);
        }


    @Override
    public Field getSourceField()
        {
        return sourceField;
        }

    /* persistence */

    @Override
    public void writeExternal(ObjectOutput out) throws IOException
        {
        // Layout is leading int 0, superclass state, operator id (-1 for none), then the source
        // field's generic form or null; readExternal reads the same order.
        out.writeInt(0);
        super.writeExternal(out);
        out.writeInt(operator == null ? -1 : operator.getId());
        out.writeObject(sourceField != null ? sourceField.asGeneric() : null);
        }


    @Override
    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException
        {
        input.readInt();
        super.readExternal(input);
        int id = input.readInt();
        sourceField = (DefaultField) input.readObject();
        // Reset first so an id of -1 leaves no operator from earlier state.
        operator = null;
        if (id != -1)
            {
            operator = FieldDataOperator.getOperator(id);
            }
        }

    @Override
    public boolean validateWith(FieldSandbox fs, HashSet visited)
        {
        // Already-visited fields count as valid, which ends recursion.
        if (containsExact(visited))
            {
            return true;
            }
        if (super.validateWith(fs, null) == false)
            {
            return false;
            }
        if (sourceField != null)
            {
            // The source is replaced by the sandbox's matching field, which can be null.
            sourceField = (DefaultField) FieldSandboxUtilities.resolveMatchingField(fs, sourceField);
            }


        // - check if we can not be edited if we do not have an operator attached
        setOptionOne(false);
        // Same rule as the constructor: editable only with no operator, a resolved source and a
        // column without a primary key. A null source lands in the else branch and makes the field
        // read-only.
        if (operator == null && sourceField != null)
            {
            // look for constraints specific to column
            ColDef colDef = sourceField.getColDef();
            if (colDef != null && colDef.isPrimaryKey() == false)
                {
                // column has no constraints, cell can be edited - CAN'T BE MADE READ ONLY
                }
            else
                {
                // no ColDef found
                // or has a ColDef that is a primary key - MAKE READ ONLY
                setOptionOne(true);
                }
            }
        else
            {
            setOptionOne(true);
            }





        // Valid only when the source field resolved.
        return sourceField != null;
        }

    @Override
    public void beforePut(FieldSandbox fs, FieldDataProvider formatProvider, FieldFormat format, FieldData newData)
        {
        // condition the data before the put.
        FieldData currentValue = fetchData(fs, formatProvider, (Slot) null);
        // newData is overwritten from the value currently fetched for this provider; that fetch
        // may build and cache the value first.
        newData.copyFrom(currentValue);
        }

    @Override
    public UserData getUserValue(FieldSandbox fs, FieldDataProvider formatProvider)
        {
        // A copy of the field's own data, not a value read from the source.
        return new UserFieldData(getDataCopy());
        }


    /* method of UserField */

    @Override
    public void storeData(FieldSandbox fs, FieldDataProvider dprov, FieldData data, Slot viewSlot, FieldContext context) throws FieldPutDataException
        {
        // Stored in this field's data block first; the rest pushes the value to the related source
        // record.
        super.storeData(fs, dprov, data, viewSlot, context);
        // send modified value to the data provider for storing
        try
            {
            // A null sourceField or any other failure below is caught and reported, so the
            // write-back never throws to the caller.
            ViewFieldListProvider sourceFieldListProvider = ((Sandbox) fs).getViewFieldListProvider(sourceField.getProviderId());
            if (sourceFieldListProvider != null)
                {
                ViewFieldDataProvider targetProvider = null;

                // Records of the source provider tied to dprov; at most one is expected here.
                ExtIterator it = sourceFieldListProvider.iterateRecordsFor((Sandbox) fs, dprov, sourceField.getProviderId());

                // should return only one or zero records
                it.reset();
                if (it.hasNext())
                    {
                    // we take the first only
                    targetProvider = (ViewFieldDataProvider) it.next();
                    // A record in state 2 keeps it; any other state becomes 3.
                    int resolvedDBstate = targetProvider.getDBstate();
                    if (resolvedDBstate != 2)
                        {
                        targetProvider.setDBstate(3);
                        }

                    if (it.hasNext())
                        {
                        // A second record only triggers a verification failure; the first record
                        // is still the one written.
                        Verify.check(false, "More that one record for View Based Field");
                        }
                    }
                else
                    {
                    // we have to create it
                    targetProvider = ViewFieldDataProvider.create((Sandbox) fs, sourceFieldListProvider, dprov, true);
                    }
                // try to save the data to the view provider but through a persistent object

                if (targetProvider != null)
                    {
                    // store the field data in the provider as usual
                    sourceField.storeData(fs, targetProvider, data, viewSlot, new PersistentObject.NoPickListValidation());
                    // The persistent object is created once per target provider, seeded with its
                    // current DB state, and reused on later stores.
                    if (targetProvider.dynamicObject == null)
                        {
                        targetProvider.dynamicObject = new DynamicPersistentObject((Sandbox) fs, targetProvider, targetProvider.getDBstate());
                        }
                    ColDef column = sourceField.getColDef();
                    // The value is put under the source field's column and saved via dprov, with
                    // shouldStore supplying the flag.
                    targetProvider.dynamicObject.putData(column, data);
                    targetProvider.dynamicObject.saveUsing(dprov, shouldStore());
                    }
                }
            }
        catch (Throwable T)
            {
            ErrorProcessing.reportWithContext(T, "Problems processing save of View data");
            }
        }

    public boolean shouldStore()
        {
        // True here; subclasses can override it to change the flag passed to saveUsing.
        return true;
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
                // Cache miss: build, store in the block and register with the sandbox, even when
                // buildData returned null.
                value = buildData((Sandbox) fs, formatProvider);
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

    public UserData buildData(Sandbox sb, FieldDataProvider prov)
        {
        try
            {
            if (sourceField == null)
                {
                // Null means no value; fetchData then returns a reset copy of the field's own
                // data.
                return null;
                }
            FieldData total = null;

            ViewFieldListProvider sourceFieldListProvider = sb.getViewFieldListProvider(sourceField.getProviderId());
            ExtIterator populateIt = sourceFieldListProvider.iterateRecordsFor(sb, prov, sourceField.getProviderId());
            // without an operator this expects a one-to-one relationship
            populateIt.reset();
            if (operator == null)
                {
                // Only the first related record is used; extra records just print a message.
                if (populateIt.hasNext())
                    {
                    FieldDataProvider sourceFieldDataProvider = (FieldDataProvider) populateIt.next();
                    FieldData value = sourceField.fetchData(sb, sourceFieldDataProvider, (Slot) null);
                    if (populateIt.hasNext())
                        {
                        System.out.println("Too much");
                        }
                    return new UserFieldData(value);
                    }
                else
                    {
                    // No related record gives null.
                    return null;
                    }
                }
            else
                {
                // feed total with the complete stuff
                LoopControl control = new LoopControl();
                // Folds every related value into total, starting from null, and the operator can
                // end the loop early through control.stopped. For example, three records call
                // operate three times and leave count at 3, then prepare receives total and 3.
                while (populateIt.hasNext() && control.stopped == false)
                    {
                    FieldDataProvider sourceFieldDataProvider = (FieldDataProvider) populateIt.next();

                    FieldData value = sourceField.fetchData(sb, sourceFieldDataProvider, (Slot) null);
                    total = operator.operate(sb, total, value, control);
                    control.count++;
                    }
                // Nothing was folded, so there is nothing to prepare.
                if (control.count <= 0)
                    {
                    return null;
                    }
                FieldData finalData = operator.prepare(sb, total, control.count);
                return new UserFieldData(finalData);
                }
            }
        catch (FieldOperateException ex)
            {
            // A failure to combine or fetch yields null rather than a partial result.
            return null;
            }
        catch (FieldGetDataException ex)
            {
            return null;
            }
        }


    /* identifier method */

    @Override
    public boolean hasProviderId(int id)
        {
        if (super.hasProviderId(id) == true)
            {
            return true;
            }
        // Besides its own ids, the field also matches any provider id its source field matches.
        if (sourceField != null && sourceField.hasProviderId(id))
            {
            return true;
            }

        return false;
        }

    @Override
    public boolean isAliasOf(Field aField)
        {
        if (super.isAliasOf(aField) == true)
            {
            return true;
            }
        // Also an alias of whatever the source field is an alias of.
        if (sourceField != null && sourceField.isAliasOf(aField))
            {
            return true;
            }
        return false;
        }

    @Override
    public ExpressionField getExpressionField()
        {
        if (expression != null)
            {
            return expression;
            }
        return null;
        }



    }
