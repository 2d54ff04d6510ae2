/*
 * Evaluates a loop whose arguments come in pairs. A pair is either a global user-defined field
 * followed by the value to assign to it, or a yes/no test followed by an operator with id 124 or
 * 125. When an assigned value is a list and the field is not, the pairs are replayed once per list
 * position until the longest list is used up. An odd trailing argument is an else clause, and its
 * value becomes the result. Every assigned field is recorded in restoreList, and the finally block
 * writes back the values those fields held before evaluation began.
 */
package com.selsaza.psnext.fieldengine;

import com.selsaza.psnext.framework.Global;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.Slot;
import com.selsaza.psnext.util.Verify;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

public class ForLoopOperator extends FieldDataOperator {

    public ForLoopOperator(int eigenvalue) {
        super(eigenvalue);
        initResource(messages, "For");
    }

    @Override
    public String getTitle() {
        return "For";
    }

    @Override
    public int getOperatorCode() {
        return 2;
    }

    /**
     * Matches every operator code of 2 or more, not only its own code.
     */
    @Override
    public boolean matchesCode(int n) {
        return n >= getOperatorCode();
    }
    @Override
    public boolean isDated() {return true;}

	@Override
	public boolean isConstant() {return true;}
	@Override
	public boolean isLazy() {return false;}
	@Override
	public boolean isSimple() {return false;}

	/**
	 * One entry of restoreList. The assignment constructor sets operatorType to -1 and keeps the
	 * field, its value expression, a clone of the field's prior value and the list being stepped
	 * through. The test constructor keeps the test expression and the id of the operator that
	 * follows it.
	 */
	class MyGuy {
	    public MyGuy(UserField target, Field before, UserData savedData,
                FieldListData savedList) {
            this.target = target;
            this.operand = before;
            this.savedData = savedData;
            this.listData = savedList;
            this.operatorType = -1;
        }
	    public MyGuy(Field before, int operType) {
	        this.operand = before;
	        this.operatorType = operType;
	    }
	    public int operatorType;
	    public UserField target;
	    public Field operand;
	    public UserData savedData;
	    public FieldListData listData;
	}

	@Override
	public FieldData validate(FieldSandbox as, ArrayList entry,
			FieldDataOperator onbehalfofOptional) throws Exception {
        FieldData rc = null;
        // Steps through the arguments two at a time. With an odd count, the last argument is left
        // for the else handling after the loop.
        for (int i = 0; i < entry.size() - 1; i += 2) {
            Field bparam = (Field)entry.get(i);
            FieldData rcData = bparam.cloneData(as, onbehalfofOptional);
            Field nextParam = (Field)entry.get(i + 1);
            FieldDataOperator onbehalfOfOverride = null;
            if (nextParam instanceof OperatorField) {
                onbehalfOfOverride = ((OperatorField)nextParam).operator;
                if (onbehalfOfOverride.getOperatorId() != 124
                		&& onbehalfOfOverride.getOperatorId() != 125)
                	onbehalfOfOverride = null;
                else {
                    // The left side of a test pair must be a boolean, which is type code 3.
                    if (rcData == null || rcData.getTypeCode() != 3)
                        throw new Exception(MessageFormat.format("{0}: The field preceding a {1} must be a boolean.", new Object[] {getDisplayName(), onbehalfOfOverride}));
                }
            }
            if (onbehalfOfOverride == null) {
                // we cut off a reference operator if it is there
                if (bparam instanceof OperatorField
                		&& ((OperatorField)bparam).operator instanceof ReferenceOperator) {
                	ArrayList referenceEntry = ((OperatorField)bparam).fields;
                	bparam = (Field) referenceEntry.get(referenceEntry.size() - 1);
                }
                if (bparam == null || bparam.getProviderId() != 0
                		|| !bparam.isOptionEight()
                		|| !(bparam instanceof UserField))
                	throw new Exception(MessageFormat.format("{1}: Parameter {0} must be a Global user defined field.\n(Or a yes/no expression to start a break/continue pair)", new Object[] {Integer.toString(i + 1), getDisplayName()}));
                FieldData bparamData = nextParam.cloneData(as, onbehalfofOptional);
                // When the value is a list (type 12) but the target is not, the list's element
                // type is checked instead, because evaluate assigns one element at a time.
                if (bparamData.getTypeCode() == 12
                		&& rcData.getTypeCode() != 12)
                	bparamData = ((FieldListData)bparamData).createElement();
                FieldData coercedTo = bparamData.coerceTo(as,
                        rcData, false);
                if (coercedTo == null) {
                		throw new Exception(MessageFormat
                				.format("{0}: The data type ({1}) for parameter {3} is not compatible with parameter {4} ({2}).",
                                        new Object[] {getDisplayName(),
                                                bparamData.getText(),
                                                rcData.getText(),
                                                Integer.toString(i + 2),
                                                Integer.toString(i + 1)}));
                }
                // The result type is that of the last assigned field, unless an else clause
                // replaces it.
                rc = rcData;
            }
        }
        if ((entry.size() & 1) == 1)
        	// if it has an else clause...
        	rc = ((Field)entry.get(entry.size()-1)).cloneData(as, onbehalfofOptional);
		return rc;
	}

	@Override
	public FieldData evaluate(FieldSandbox as,
			ArrayList entry, FieldDataProvider provider, Slot slot,
			ExtIterator exIt, FieldDataOperator operator, boolean isEigenvalue)
			throws FieldGetDataException {
		List restoreList = new ArrayList();
		Global userFieldContext = ((Sandbox)as).getGlobal();
		Field elseField = null;
		if ((entry.size() & 1) == 1)
			elseField = (Field)entry.get(entry.size()-1);
		try {
		boolean listsAreFinished = true;
		boolean brokeOut  = false;
		FieldData rc = null;
		FieldData lastStored = null;
        for (int i = 0; i < entry.size() - 1; i += 2) {
            Field bparam = (Field)entry.get(i);
            Field nextParam = (Field)entry.get(i + 1);
            FieldDataOperator onbehalfOfOverride = null;
            if (nextParam instanceof OperatorField) {
                onbehalfOfOverride = ((OperatorField)nextParam).operator;
                if (onbehalfOfOverride.getOperatorId() != 124
                		&& onbehalfOfOverride.getOperatorId() != 125)
                	onbehalfOfOverride = null;
                else {
                	// If the test is true, id 124 ends the whole loop at once. Id 125 sets
                	// brokeOut, so the rest of this first pass assigns nothing. Unless the loop
                	// ended, the pair is recorded for replay.
                	FieldData breakOrContinueTest = evaluateField(as, bparam, provider, slot, exIt, null, isEigenvalue);
                	if (((FieldBooleanData)breakOrContinueTest).getValue()) {
                		if (onbehalfOfOverride.getOperatorId() == 124) {
                			listsAreFinished = true;
                			break;
                		}
            			brokeOut = true;
                	}
                	restoreList.add(new MyGuy(bparam, onbehalfOfOverride.getOperatorId()));
                }
            }
            if (onbehalfOfOverride == null) {
                // we cut off a reference operator if it is there
                if (bparam instanceof OperatorField
                		&& ((OperatorField)bparam).operator instanceof ReferenceOperator) {
                	ArrayList referenceEntry = ((OperatorField)bparam).fields;
                	bparam = (Field) referenceEntry.get(referenceEntry.size() - 1);
                }
                if (!(bparam instanceof UserField) || bparam.getProviderId() != 0) {
                	Verify.check(false, "Trying to while non global or non UDF.  How did it get through validation?");
                	rc = null;
                	listsAreFinished = true;
                	break;
                }
                UserField udf = (UserField) bparam;
                // The prior value is cloned before any store so the finally block can restore it.
                // A field with no value is restored to null.
                UserData previousUserData = udf.getUserData(userFieldContext);
                if (previousUserData != null)
                	// we have to save up these old values so we can load them back in later
                	previousUserData = (UserData) previousUserData.clone();
                FieldListData rcList = null;
                rc = evaluateField(as, nextParam, provider, slot, exIt, null, isEigenvalue);
                // A list value assigned to a non-list field supplies element 0 now. A list with
                // more than one element requires more passes.
                if (rc.getTypeCode() == 12
                		&& bparam.getDataTypeCode() != 12) {
                	rcList = (FieldListData) rc;
                	rc = rcList.getElement(0);
                	if (rcList.getCount() > 1)
                		listsAreFinished = false;
                }
                restoreList.add(new MyGuy(udf, nextParam, previousUserData, rcList));
                try {
					if (brokeOut == false) {
						lastStored = rc;
						udf.storeData(as, userFieldContext, rc, slot, null);
					}
				} catch (FieldPutDataException e) {
					// A store failure is rethrown as FieldGetDataException, the only checked
					// exception evaluate declares. The original cause is not kept.
					throw new FieldGetDataException();
				}            
            }
        }
        // Each later pass replays restoreList in order at position linearListIndex. Example: a
        // 3-element list supplies element 0 first, then element 1 (1+1<3, so more passes follow),
        // then element 2 (3<3 fails, so the loop ends). Math.min clamps a shorter list to its last
        // element, so the longest list sets the number of passes.
        int linearListIndex = 1;
        while (!listsAreFinished) {
        	listsAreFinished = true;
        	Iterator iter = restoreList.iterator();
        	searchfornextone:
        	while (iter.hasNext()) {
        		MyGuy myGuy = (MyGuy) iter.next();
        		if (myGuy.listData != null) {
        			rc = myGuy.listData.getElement(Math.min(linearListIndex, myGuy.listData.getCount() - 1));
        			if (linearListIndex + 1 < myGuy.listData.getCount())
        				listsAreFinished = false;
        		} else
        			rc = evaluateField(as, myGuy.operand, provider, slot, exIt, null, isEigenvalue);
        		if (myGuy.operatorType == -1) {
        			lastStored = rc;
                    try {
						myGuy.target.storeData(as, userFieldContext, rc, slot, null);
					} catch (FieldPutDataException e) {
						throw new FieldGetDataException();
					}
        		} else {
                	// A true test with id 124 stops all passes. Otherwise the rest of this pass is
                	// skipped, and passes continue only if some list, before or after the test,
                	// still has elements past the next position.
                	if (((FieldBooleanData)rc).getValue()) {
	            		if (myGuy.operatorType == 124) {
	            			listsAreFinished = true;
	            			break searchfornextone;
	            		}
	            		if (!listsAreFinished)
	            			break searchfornextone;
	            		while (iter.hasNext()) {
	            			MyGuy checker = (MyGuy) iter.next();
	            			if (checker.listData != null
	            					&& linearListIndex + 1 < checker.listData.getCount()) {
	            				listsAreFinished = false;
	            				break searchfornextone;
	            			}
	            		}
	            		break searchfornextone;
                	}
        		}
        	}
        	linearListIndex++;
        }
        // The else clause is evaluated while the assigned fields still hold their loop values.
        if (elseField != null)
        	return evaluateField(as, elseField, provider, slot, exIt, null, isEigenvalue);
        if (lastStored == null) {
        	// find the last variable we set and return it
        	if (!restoreList.isEmpty()) {
	            ListIterator iterator = restoreList.listIterator(restoreList.size());
	            iterator.previous();
	            while (iterator.hasPrevious()) {
	            	MyGuy wentin = (MyGuy) iterator.previous();
	            	if (wentin.operatorType == -1)
	            		return evaluateField(as, wentin.target, userFieldContext, slot, exIt, null, isEigenvalue);
	            }
        	}
    	    // Falls back to the variable of the last pair, read through the global context. With
    	    // four arguments, that is index 2.
    	    return evaluateField(as, (Field) entry.get(entry.size()-2), userFieldContext, slot, exIt, null, isEigenvalue);
    	}
		return lastStored;
   		} finally {
			// Runs on every exit, including exceptions. Each assigned field gets back the value it
			// held before evaluate started.
			Iterator iter = restoreList.iterator();
			while (iter.hasNext()) {
				MyGuy oldStuff = (MyGuy) iter.next();
				if (oldStuff.operatorType == -1)
					oldStuff.target.setUserData(userFieldContext, oldStuff.savedData);
			}
		}
   	}
}
