package com.selsaza.psnext.fieldengine;

import com.selsaza.psnext.util.Slot;

import java.text.MessageFormat;
import java.util.ArrayList;

/**
 * <p>Title: PS.NEXT</p>
 * <p>Description: Operator to create a list of tuples of data item
 * given in the parameters.</p>
 */

public class CreateTuplesOperator extends FieldDataOperator {


public CreateTuplesOperator(int firstParamType) {
    super(firstParamType);
    initResource(messages, "CreateTupleList");
}

@Override
public String getTitle() {
    return "CreateTupleList";
}

@Override
public boolean isConstant() {
    return true;
}

@Override
public int getOperatorCode() {
    return 2;
}

/** Any code from 2 up is valid for a parameter. */
@Override
public boolean matchesCode(int code) {
    return (code >= 2);
}

/** Checks that every parameter is a list and returns a list holding the data of all of them.
  * @param context The sandbox class containing the context description.
  * @param parameterList The list of fields given as parameters.
  * @param currentOperator This contains the operator being performed in the field running FieldParam, and may be null if any operator is valid.
  * @return A list containing the data of all the parameter lists.
  */
@Override
public FieldData validate(FieldSandbox context, ArrayList parameterList, FieldDataOperator currentOperator) throws Exception
{
    // The result gathers the data of every parameter list, in parameter order.
    FieldMultiData resultData = new FieldMultiData();

    // Collect the data of each list parameter.
    for (int i = 0; i < parameterList.size(); ++i) {
        // Each parameter must validate to a list; the first one that does not aborts validation
        // with its index, counted from 0, in the message.
        Field param = (Field)parameterList.get(i);
        FieldData paramData = param.validateData(context, currentOperator);
        if (paramData instanceof FieldListData) {
            FieldListData paramFieldList = (FieldListData)paramData;
            resultData.addData(paramFieldList.elementTemplate);
        } else
            throw new Exception(MessageFormat.format(messages.getString("ParamNForFuncXList"),
                                                     new Object [] { Integer.toString(i), getDisplayName()}));
    }
    return new FieldListData(context, resultData);
}

/** Evaluates each parameter as a list and returns a list of tuples, one per position in the lists. */
@Override
public FieldData evaluate(FieldSandbox context, ArrayList fieldList, FieldDataProvider cache, Slot masterSlot, com.selsaza.psnext.util.ExtIterator resultIterator, FieldDataOperator currentOperator, boolean forEdit) throws FieldGetDataException
{
    // First evaluate all the fields independently and create a lazy list data
    // for each.
    FieldMultiData multiData = new FieldMultiData();
    // One iterator and one first data per parameter, indexed like fieldList.
    com.selsaza.psnext.util.ExtIterator [] listOfIterator = new com.selsaza.psnext.util.ExtIterator[fieldList.size()];
    FieldData [] listOfData = new FieldData[fieldList.size()];
    boolean hasData = false;

    for (int i = 0; i < fieldList.size(); ++i) {
        FieldListData listData = evaluateList(context, (Field)fieldList.get(i), cache, masterSlot, resultIterator, null, forEdit, null);

        // The first data of each list seeds the first tuple and stands in for lists that run out
        // before the others.
        listOfData[i] = listData.getFirstData();
        listOfData[i].endEdit();
        multiData.addData(listOfData[i]);

        listOfIterator[i] = listData.getExtIterator();
        // Iterators are reset so the loop below walks every list from its start.
        listOfIterator[i].reset();

        // If at least one list has data to return we must continue
        if (!hasData)
            hasData = listOfIterator[i].hasNext();
    }

    // The first tuple holds the first data of each list.
    FieldListData multiResult = new FieldListData(context, multiData);

    // Now add for each remaining slot the values for each field
    while (hasData) {
        // The loop keeps going only while some list still has an element after the one just taken,
        // so the number of tuples follows the longest list.
        hasData = false;
        FieldMultiData resultData = new FieldMultiData();
        for (int i = 0; i < listOfIterator.length; ++i) {
            if (listOfIterator[i].hasNext()) {
                resultData.addData( (FieldData)listOfIterator[i].next());

                if (!hasData)
                    hasData = listOfIterator[i].hasNext();
            } else {
                // Every tuple keeps one entry per parameter, so positions stay aligned across
                // tuples.
                resultData.addData(listOfData[i]); // Short lists repeat their first data
            }
        }

        multiResult.addData(resultData);
    }

    return multiResult;
}

}
