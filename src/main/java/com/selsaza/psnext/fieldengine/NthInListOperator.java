/*
 * Selects one element of a list-valued first operand, using the second operand as a zero-based
 * index. Validation checks the index type and derives the result type from the first operand after
 * any chain operator. Evaluation either walks a looping reference operand's iterator or evaluates
 * the first operand and picks from a list, a multi-value or a single value. When the index is out
 * of range, it falls back to a default value or to the first element.
 */
package com.selsaza.psnext.fieldengine;

import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.Slot;

import java.util.ArrayList;

/**
 * Returns the nth value in a multi-value. The first parameter is the multi-value,
 * and the second parameter is the index.
 *
 * <p>e.g. NthInList ([6,4,8,2], 2) = 8.
 */
public class NthInListOperator extends FieldDataOperator
{
    public NthInListOperator(int id)
    {
        super(id);
        initResource(messages, "NthInList");//$NON-NLS-1$
    }

    @Override
    public String getTitle()
    {
        return "NthInList"; // $NON-NLS-1$
    }

    @Override
	public boolean isConstant()
    {
    	return true;
    }

	@Override
	public boolean isDated()
	{
		return true;
	}

    @Override
    public int getOperatorCode()
    {
        return 2;
    }

    @Override
    public FieldData operate(FieldSandbox mySandbox, FieldData d1, FieldData d2,
                             LoopControl chainLoop)
    throws FieldOperateException
    {
        // Selection works on the field list in validate and evaluate; the two-operand path always
        // throws.
        throw new FieldOperateException();
    }

    @Override
    public FieldData validate(FieldSandbox sb, ArrayList<Field> fields, FieldDataOperator chainOperator)
    throws Exception
    {
        // The index operand is checked first; a type code other than 0 or 1 fails validation
        // before the first operand is examined.
        Field f1 = fields.get(1);
    	FieldData orig2 = f1.cloneData(sb, chainOperator);
        int c2 = orig2.getTypeCode();
        if ((c2 != 1 && c2 != 0) )
        {
            throw new Exception(java.text.MessageFormat.format(messages.getString("SecondParamInt"), //$NON-NLS-1$
                                                               new Object[]{getDisplayName()}));
        }
        // The first operand is cloned without the chain operator, which is then applied once to
        // the whole value, with null first argument and no loop control.
        FieldData orig = fields.get(0).cloneData(sb, (FieldDataOperator) null);
        if (chainOperator != null)
            orig = chainOperator.operate(sb, null, orig, null);

        // A list yields its element template as the result type; no index check happens here.
        if (orig instanceof FieldListData)
            return ((FieldListData) orig).elementTemplate;

         if (orig instanceof FieldMultiData)
        {
            FieldMultiData md = (FieldMultiData) orig;
            if (md.size4() > 0)
            {
                // With a constant index the result type is the element at that position, e.g.
                // index 2 on four elements gives the third. An out-of-range index is reported with
                // the element count, and any other runtime failure, such as a non-integer constant
                // failing the cast, as an index error.
                if (f1 instanceof ConstantField)
                {
                    try
                    {
                        return md.getData(((FieldIntegerData) f1.getFieldData()).intValue());
                    }
                    catch (IndexOutOfBoundsException e)
                    {
                        throw new Exception(java.text.MessageFormat.format(messages.getString("NthInList_BadIndex"), //$NON-NLS-1$
                                                                           new Object[]{getDisplayName(), f1.getFieldData(), new Integer(md.size4())}));
                    }
                    catch (RuntimeException e)
                    {
                        throw new Exception(java.text.MessageFormat.format(messages.getString("NthInList_IndexError"), //$NON-NLS-1$
                                                                           new Object[]{getDisplayName(), f1.getFieldData()}));
                    }
                }

                // With a computed index any element may be chosen, so all elements must share the
                // first element's type code, and that element stands as the result type.
                FieldData val = md.getData(0);
                int valType = val.getTypeCode();
                for (int i = 1; i < md.size4(); i++)
                {
                    if (valType != md.getData(i).getTypeCode())
                        throw new Exception(java.text.MessageFormat.format(messages.getString("NthInList_SecondParam"), //$NON-NLS-1$
                                                                           new Object[]{getDisplayName()}));
                }

                return val;
            }
        }

        // Reached for any operand that is neither a list nor a non-empty multi-value, including an
        // empty multi-value.
        throw new Exception(java.text.MessageFormat.format(messages.getString("FirstParamList"), //$NON-NLS-1$
                                                           new Object[]{getDisplayName()}));
    }

    /**
     * Returns the wanted value.
     *
     * @return The fieldData value
     */
    @Override
	public FieldData evaluate(FieldSandbox mySandbox, ArrayList<Field> fields, FieldDataProvider provider,
			Slot slot, ExtIterator iter, FieldDataOperator chainOperator, boolean isRollup)
	throws FieldGetDataException
    {
        // The index is read as a double and truncated toward zero by the int cast, e.g. 2.9
        // becomes 2 and -0.5 becomes 0.
        FieldData fo = evaluateField(mySandbox, fields.get(1), provider, slot, iter, null, isRollup);
        int index = (int) fo.getDoubleValue();
        Field origF = fields.get(0);
        // A looping reference operand is not evaluated as a whole: its iterator is reset and
        // walked, each step replacing the provider, and the reference field is evaluated against
        // the provider at the zero-based index.
        if (origF instanceof OperatorField.WithReferenceInterface && ((OperatorField.WithReferenceInterface) origF).getReferenceField() != null && ((OperatorField.WithReferenceInterface) origF).isLoop())
        {
            Object data1 = ((OperatorField) origF).iterate(mySandbox,provider,iter,slot);
            Field subField = ((OperatorField.WithReferenceInterface) origF).getReferenceField();
            if (data1 instanceof ExtIterator)
            {
                ExtIterator e1 = (ExtIterator) data1;
                e1.reset();
                int count = 0;
                while (e1.hasNext())
                {
                    provider = (FieldDataProvider) e1.next();
                    if (count == index)
                        return evaluateField(mySandbox, subField, provider, slot, null, null, isRollup);
                    count++;
                }
            }
            // If the iterator ends before the index, or iterate returned no ExtIterator,
            // getFieldData on the reference field supplies the result.
            return getFieldData(subField);
        }

        fo = evaluateField(mySandbox, fields.get(0), provider, slot, iter, null, isRollup);
        // With 3 items, index 1 returns the second item, while 5 or -1 returns the list's default
        // data after resetState.
        if (fo instanceof FieldListData)
        {
            // return nth entry on the list
            if (index >= 0 && ((FieldListData) fo).itemCount() > index)
                return ((FieldListData) fo).getData(index);

            // if out of range, return default value of list.
            fo = ((FieldListData) fo).getDefaultData();
            fo.resetState();
        }
        else if (fo instanceof FieldMultiData)
        {
            // return nth entry on the multi
            if (index < 0 || ((FieldMultiData) fo).size4() <= index)
                index = 0;
            return (FieldData) ((FieldMultiData) fo).getData(index).clone();
        }
        else if (index != 0)
            // if not a constant or a list, there is only 1 element
            // return default value for a constant
            fo.resetState();
        return fo;
    }
}
