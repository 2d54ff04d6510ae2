/*
 * Returns the first value of a list-valued argument. validate gives the element type of the
 * argument's list, or the argument's own data when it is a looping reference. evaluate takes the
 * first provider of a looping reference and evaluates the referenced field against it, or else
 * takes item 0 of an evaluated list. When this operator aggregates, operate stops the loop after
 * the first value.
 */
package com.selsaza.psnext.fieldengine;

import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.Slot;

import java.text.MessageFormat;
import java.util.ArrayList;

public class FirstInListOperator extends FieldDataOperator {
    public FirstInListOperator(int eigenvalueType) {
        super(eigenvalueType);
        initResource(messages,"FirstInList");
    }

    @Override
    public String getTitle() {
        return "First";
    }

    @Override
    public boolean isConstant() {
        return true;
    }

    @Override
    public int getOperatorCode() {
        return 1;
    }

    @Override
    public FieldData operate(FieldSandbox as,
            FieldData altogether, FieldData adOptional,
            LoopControl loopControlOptional)
            throws FieldOperateException {
        // Setting stopped tells the caller's loop to pass no more values, so only the first value
        // seen is kept.
        if (loopControlOptional!=null) loopControlOptional.stopped = true;

        // altogether holds the result so far. On the first call it is null and the incoming value
        // adOptional becomes the result; later calls keep the earlier value.
        if (altogether == null)
            return adOptional;
        return altogether;
    }

    @Override
    public FieldData validate(FieldSandbox as, ArrayList entry,
            FieldDataOperator onbehalfofOptional) throws Exception {
        Field f = (Field)entry.get(0);

        // A reference that loops over several providers already yields the element type, so its
        // data is cloned with this operator passed as the operator acting on its behalf.
        if (f instanceof OperatorField.WithReferenceInterface) {
            if (((OperatorField.WithReferenceInterface)f).getReferenceField() != null
                    && ((OperatorField.WithReferenceInterface)f).isLoop()) {
                return f.cloneData(as, this);
            }
        }

        FieldData aData = ((Field) entry.get(0)).cloneData(as, null);
        // An enclosing operator may change the argument's type, so the list check below sees the
        // changed type.
        if (onbehalfofOptional != null)
            aData = onbehalfofOptional.operate(as, null, aData, null);

        if (aData instanceof FieldListData)
            return ((FieldListData) aData).elementTemplate;
        else
            throw new Exception(MessageFormat.format(messages
                    .getString("FirstParamList"), new Object[] { getDisplayName() }));
    }

    @Override
    public FieldData evaluate(FieldSandbox as,
            ArrayList entry, FieldDataProvider provider, Slot slot,
            ExtIterator exIt, FieldDataOperator operator, boolean isEigenvalue)
            throws FieldGetDataException {
        Field f = (Field) entry.get(0);
        if (f instanceof OperatorField.WithReferenceInterface) {
            if (((OperatorField.WithReferenceInterface)f).getReferenceField() != null
                    && ((OperatorField.WithReferenceInterface)f).isLoop()) {
                // iterate returns either one provider or an iterator of providers. For an
                // iterator, reset rewinds it and only its first element is used.
                Object result = ((OperatorField) f).iterate(as, provider, exIt, slot);
                FieldDataProvider fdp = null;
                if (result instanceof FieldDataProvider) {
                    fdp = (FieldDataProvider) result;
                } else if (result != null) {
                    ExtIterator ei = (ExtIterator) result;
                    ei.reset();
                    if (ei.hasNext()) {
                        fdp = (FieldDataProvider) ei.next();
                    }
                }
                f = ((OperatorField)f).getReferenceField();
                // With no provider at all, the referenced field's own data is returned without
                // evaluating it.
                if (fdp == null) {
                    return getFieldData(f);
                }
                return evaluateField(as, f, fdp, slot, (ExtIterator) null, (FieldDataOperator) null, isEigenvalue);
            }
        }
        FieldData aData = evaluateField(as, (Field) entry.get(0), provider,
                slot, exIt, null, isEigenvalue);
        if (aData instanceof FieldListData) {
            // A non-editable list yields its item 0. An editable list instead returns a newly
            // created element with its state reset.
            if (!aData.isEditable())
                aData = ((FieldListData) aData).getItem(0);
            else {
                FieldData result = ((FieldListData)aData).createElement();
                result.resetState();
                return result;
            }
        }
        return aData;
    }
}
