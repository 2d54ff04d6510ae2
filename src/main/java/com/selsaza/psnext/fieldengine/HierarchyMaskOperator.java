/*
 * Builds the level-masked label of an object in a hierarchical field, with an optional start and
 * end level. validate checks that the first argument, after an operator field is unwrapped to its
 * reference, is a MinimalHierarchyMaskingField. It also checks that any level arguments have type
 * code 0, then reports a string result. evaluate finds the provider, or the iterator of providers,
 * to label and works out the level range. It then either folds the labels of all iterated
 * providers through the given operator or labels a single provider.
 */
package com.selsaza.psnext.fieldengine;

import com.selsaza.psnext.resourcemgr.LaborResource;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.Slot;

import java.text.MessageFormat;
import java.util.ArrayList;

public class HierarchyMaskOperator extends FieldDataOperator {

    @Override
    public int getOperatorCode() {
        return 1;
    }

    @Override
    public boolean matchesCode(int i) {
        // Accepts operator codes 1 through 3.
        return i > 0 && i < 4;
    }

    public HierarchyMaskOperator(int eigenvalue) {
        super(eigenvalue);
        initResource(messages, "getQualifiedName");
    }

    @Override
    public String getTitle() {
        return "GetQualifiedName";
    }

    @Override
    public boolean isConstant() {
        return true;
    }

    @Override
    public FieldData validate(FieldSandbox as, ArrayList entries, FieldDataOperator onbehalfofOptional) throws Exception {
        Field f = (Field) entries.get(0);
        if (f instanceof OperatorField) {
            f = ((OperatorField)f).getReferenceField();
        }
        if (!(f instanceof MinimalHierarchyMaskingField))
            throw new Exception(MessageFormat.format(messages
                    .getString("FirstParamHierarchy"), new Object[] { getDisplayName() }));

        if (entries.size() > 1) {
	        FieldData number1 = ((Field)entries.get(1)).cloneData(as, onbehalfofOptional);
	        // Type code 0 is required because evaluate reads these values as FieldIntegerData.
	        if (number1.getTypeCode() != 0)
	            throw new Exception(MessageFormat.format(messages
	                    .getString("SecondParamIndex"), new Object[] { getDisplayName()}));
           if (entries.size() > 2) {
		   FieldData number2 = ((Field)entries.get(2)).cloneData(as, onbehalfofOptional);
		   if (number2.getTypeCode() != 0)
		       throw new Exception(MessageFormat.format(messages
			       .getString("ThirdParamIndex"), new Object[] { getDisplayName()}));
           }
        }
        if (onbehalfofOptional != null) {
        	// An enclosing operator may change the result type, so the empty string template is
        	// passed through it.
        	return onbehalfofOptional.operate(as, null, new FieldStringData(as, ""), null);
        }
        return new FieldStringData(as, "");
    }

    @Override
    public FieldData evaluate(FieldSandbox as, ArrayList entry, FieldDataProvider provider, Slot slot, ExtIterator exIt, FieldDataOperator operator, boolean isEigenvalue) throws FieldGetDataException {
        FieldDataProvider fo = provider;
        Field f = (Field) entry.get(0);
        if (f instanceof OperatorField) {
            // iterate returns either one provider or an iterator. With an iterator, fo is cleared
            // and providers are taken from exIt.
            Object result = ((OperatorField) f).iterate(as, provider, exIt, slot);
            if (result instanceof FieldDataProvider) {
                fo = (FieldDataProvider) result;
            } else {
                exIt = (ExtIterator) result;
                fo = null;
            }
            f = ((OperatorField)f).getReferenceField();
        }

        MinimalHierarchyMaskingField hierarchicalField = (MinimalHierarchyMaskingField) f;
        FieldData rc = null;
        int n1 = 0;
        // By default the range runs from 0 to 9999. A single index argument sets both bounds, so
        // an argument of 2 gives the range 2 to 2.
        int n2 = 9999;

        if (entry.size() > 1) {
	        FieldData aData1 = evaluateField (as, (Field) entry.get (1), fo, slot, exIt, null, isEigenvalue);
	        n1 = ((FieldIntegerData) aData1).value;
	        if (entry.size() > 2) {
		       FieldData aData2 = evaluateField(as, (Field) entry.get (2), fo, slot, exIt, null, isEigenvalue);
		       n2 = ((FieldIntegerData) aData2).value;
	        } else
	        	n2 = n1;
        }
        // The fold path runs when there is an iterator and an operator. It is skipped when a
        // provider of the field's own provider id is present and the operator is the parent
        // operator.
        if (exIt != null
        		&& operator != null
        		&& (fo == null
        				|| operator != FieldDataOperator.getParentOperator()
        				|| fo.getFieldDataProviderId() != f.getProviderId())) {
        	// The blank operator skips the fold and falls through to the empty-string result at
        	// the end.
        	if (operator != FieldDataOperator.getBlankOperator()) {
	        	exIt.reset();
	            while (exIt.hasNext()) {
	                fo = (FieldDataProvider) exIt.current();
	                String x;
	                // Org history fields format the path as of the slot's start, and other fields
	                // use maskLabel.
	                if (slot != null && hierarchicalField instanceof LaborResource.OrgHistoryField)
	                	x = LaborResource.OrgHistoryField.formatOrgPath(slot.getStart(), fo, n1, n2);
	                else
	                	x = hierarchicalField.maskLabel(fo, n1, n2);
                    // Each label is folded into rc. exIt is read with current() and then advanced
                    // with next().
                    rc = operator.operate(as, rc, new FieldStringData (as, x), null);
	                exIt.next();
	            }
	            // A fold that produced a value is returned directly, without the final operate
	            // call below.
	            if (rc != null)
	            	return rc;
        	}
        } else {
	        // Without a provider of the field's own provider id, the iterator is rewound and its
	        // current element is used.
	        if ((fo == null || fo.getFieldDataProviderId() != f.getProviderId())
	        		&& exIt != null) {
	            exIt.reset();
	            fo = (FieldDataProvider) exIt.current();
	        }

	        if (fo != null) {
                String x;
                if (slot != null && hierarchicalField instanceof LaborResource.OrgHistoryField)
                	x = LaborResource.OrgHistoryField.formatOrgPath(slot.getStart(), fo, n1, n2);
                else
                	x = hierarchicalField.maskLabel(fo, n1, n2);
	        	rc = new FieldStringData(as, x);
	        }
        }
        // With no label, the result is an empty string. The operator is then called once with a
        // null accumulator.
        if (rc == null)
        	rc = new FieldStringData(as, "");
        if (operator != null)
        	rc = operator.operate(as, null, rc, null);
        return rc;
    }
}
