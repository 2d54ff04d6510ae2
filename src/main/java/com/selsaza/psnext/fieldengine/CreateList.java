package com.selsaza.psnext.fieldengine;

import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.Slot;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * Lazy evaluation of a sequence of expressions to create a list.
 */
public class CreateList extends FieldDataOperator {
	
	public CreateList(int defaultId) {
		super(defaultId);
		
		initResource(messages, "CreateList");
	}
	
	public String getDisplayName() {
		return messages.getString("CreateList");
	}
	
	public String getTitle() {
		return "CreateList";
	}
	
	public int getOperatorCode() {
		return 1;
	}
	
	public boolean matchesCode(int theCode) {
		return theCode > 0;
	}
	
    public boolean isConstant() {
		return true;
	}
    
	public FieldData validate(FieldSandbox theSandbox, ArrayList parameters, 
				FieldDataOperator enclosingOperator) throws Exception {
		
		Iterator iter = parameters.iterator();
		
		// first param is used to initialize the list.
		Field firstField = (Field)iter.next();
		firstField.cloneData(theSandbox, enclosingOperator);
		FieldData firstFieldData = firstField.getDataCopy();
		
		// the remaining values of the list must have the first param's data type
		
		for (int i = 2; iter.hasNext(); i++) {
			Field nextField = (Field)iter.next();
			
			nextField.cloneData(theSandbox, enclosingOperator);
			// Every later element must share the first element's type code; the error reports the
			// element's position, counting from 2.
			if (nextField.getDataTypeCode() != firstFieldData.getTypeCode()) {
				throw new Exception(MessageFormat.format(
						messages.getString("CreateList_SameType"), 
						    new Object[] {getDisplayName(), 
								firstFieldData.getText(), 
								Integer.toString(i),
								nextField.getFieldData().getText()}));
			}
		}
		
		return new FieldListData(theSandbox, firstFieldData);
	}

	public FieldData execute(
			FieldSandbox theSandbox, 
			ArrayList parameters, FieldDataProvider dataProvider, 
			Slot iterator, 
			ExtIterator sublist, 
			FieldDataOperator enclosingOperator,
			boolean currentOnly) throws FieldGetDataException 
	{
        Iterator iter = parameters.iterator();
		
		// first param is used to initialize the list.
		Field firstField = (Field)iter.next();
		FieldData firstFieldData = evaluateField(theSandbox, firstField, dataProvider, iterator,
								sublist, null, currentOnly);
		
		// The first param's data tells us what kind of data this list will hold.
		FieldListData returnValue = new FieldListData(theSandbox, firstField.getDataCopy());
		returnValue.addElement(firstFieldData);
		
		while( iter.hasNext()) {
			returnValue.addElement(evaluateField(theSandbox, (Field)iter.next(), dataProvider, iterator, 
													  sublist, null, currentOnly));
		}
		
		return returnValue;
	}
}
