/*
 * Multi-field whose results from both fetch paths are wrapped as FieldGraphData, so graph cells
 * get the graph data type. When given a MultiIterator, each child field is read over its own
 * iterator, pairing the n-th iterator with the n-th child, and the results are gathered into one
 * multi data; other iterators go to the inherited code. It reports every provider as readable and
 * matching.
 */
package com.selsaza.psnext.graph;

import com.selsaza.psnext.fieldengine.Field;
import com.selsaza.psnext.fieldengine.FieldData;
import com.selsaza.psnext.fieldengine.FieldDataOperator;
import com.selsaza.psnext.fieldengine.FieldDataProvider;
import com.selsaza.psnext.fieldengine.FieldGetDataException;
import com.selsaza.psnext.fieldengine.FieldMultiData;
import com.selsaza.psnext.fieldengine.FieldSandbox;
import com.selsaza.psnext.fieldengine.MultiField;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.ExtIteratorAdapter;
import com.selsaza.psnext.util.LinkedNodeList;
import com.selsaza.psnext.util.Slot;

import java.util.ResourceBundle;

public class GraphField extends MultiField {
	
	/**
	 * Holds one iterator per child field, in the same order as the children, for getDataOver to
	 * pair up.
	 */
	public static class MultiIterator extends ExtIteratorAdapter {
		public LinkedNodeList iterators = new LinkedNodeList();
		
		public void addIterator(ExtIterator it) {
			iterators.add(it);
		}
		
		public ExtIterator getIterator() {
			return iterators.extIterator();
		}
	}
	
	public GraphField(FieldSandbox sandbox, int opID, int optParam, int optParam2, ResourceBundle bundle, String id, Field childField,
			FieldDataOperator op) {
		super(sandbox, opID, optParam, optParam2, bundle, id, childField, op);
	}
	
	@Override
	public FieldData fetchData(FieldSandbox sandbox, FieldDataProvider p, Slot slot) {
		FieldData data = super.fetchData(sandbox, p, slot);
		return new FieldGraphData((FieldMultiData) data);
	}

	@Override
	public FieldData getDataOver(FieldSandbox sandbox, FieldDataProvider p, Slot slot, ExtIterator it, FieldDataOperator op, boolean forced) 
		throws FieldGetDataException {
		FieldMultiData data = null;
		if (it instanceof MultiIterator) {
			ExtIterator itMulti = ((MultiIterator) it).getIterator();
			ExtIterator itChilds = fields.extIterator();
			
			// The loop stops at the shorter of the two lists, so extra iterators or children are
			// ignored; with none, data stays null and null is wrapped.
			for (itMulti.reset(), itChilds.reset(); itMulti.hasNext() && itChilds.hasNext();) {
				FieldData childData;
				ExtIterator itField = (ExtIterator) itMulti.next();
				Field field = (Field) itChilds.next();
				
				if (forced)
					childData = field.getDataForced(sandbox, p, slot, itField, op);
				else
					childData = field.getDataSafe(sandbox, p, slot, itField, op);
				// The first child's data seeds the multi data; later ones are appended in child
				// order.
				if (data == null)
					data = new FieldMultiData(sandbox, childData);
				else
					data.addData(childData);
			}
		}
		else
			data = (FieldMultiData) super.getDataOver(sandbox, p, slot, it, op, forced);
		return new FieldGraphData(data);
	}

	@Override
	public boolean hasAnyMatch(FieldSandbox sandbox, FieldDataProvider p, Slot slot, ExtIterator it, FieldDataOperator op) {
		return true;
	}

	@Override
	public boolean canRead(FieldSandbox sandbox, FieldDataProvider p, Slot slot) {
		return true;
	}
}
