package com.selsaza.psnext.graph;

import com.selsaza.psnext.fieldengine.FieldData;
import com.selsaza.psnext.fieldengine.FieldFormat;
import com.selsaza.psnext.fieldengine.FieldListData;
import com.selsaza.psnext.fieldengine.FieldMultiData;
import com.selsaza.psnext.util.ExtIterator;

/**
 * Graphs field data, reading numeric values with a field format.
 *  
 */
public class FieldDataGrapher extends DataGrapher {
	
    /** Field format*/
	private FieldFormat format;
	
	/**
	 * Constructs a new instance, saving a reference to the given format.
	 * @param iterator iterator with all the bars and lines.
	 * @param range graph range 
	 * @param mode mode
	 * @param format field format
	 */
	public FieldDataGrapher(ExtIterator iterator, GraphRange range, int mode, FieldFormat format) {
		super(iterator, range, mode);
		this.format = format;
	}
	
	/**
	 * Returns the field format.
	 * @return format field format
	 */
	public FieldFormat getFormat() {
		return format;
	}

    /**
     * Sets the field format.
     * @param format field format
     */
	public void setFormat(FieldFormat format) {
		this.format = format;
	}
	
    /**
     * Returns the Double value of the data object for the specified index.
     *  @see com.selsaza.psnext.graph.DataGrapher#getValue(java.lang.Object, int)
     */
	@Override
	public double getValue(Object data, int index) {
		FieldData fieldData;
		// FieldMultiData is checked before FieldData in case one type extends the other, so the
		// indexed element is used instead of the whole object.
		if (data instanceof FieldMultiData) {
			fieldData = ((FieldMultiData) data).getData(index);
		}
		else if (data instanceof FieldListData) {
			fieldData = ((FieldListData) data).getData(index);
		}
		else if (data instanceof FieldData) {
			fieldData = (FieldData) data;
		}
		else
			return 0;
		
		// Any other data type plots as zero.
		return fieldData.getNumericValue(format);
	}
}
