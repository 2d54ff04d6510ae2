/*
 * Drawer list that adds display settings (precision, value format, label font and an index-axis
 * flag) and builds the two fields that show it: a graph field that combines every drawer's field,
 * and a y-axis field labelled with their names. Both built fields carry a FieldGraphFormat that
 * points back at this list, so later changes to these settings reach fields already built. The
 * settings are externalized after the inherited state.
 */
package com.selsaza.psnext.graph;

import com.selsaza.psnext.fieldengine.Field;
import com.selsaza.psnext.fieldengine.FieldDataOperator;
import com.selsaza.psnext.fieldengine.FieldFormat;
import com.selsaza.psnext.fieldengine.FieldMultiData;
import com.selsaza.psnext.fieldengine.FieldSandbox;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.Util;

import java.awt.Font;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class FormatFieldDrawerList extends DefaultFieldDrawerList {
	
	/**
	 * Defaults to two; the renderer hands it to the grapher through FieldGraphFormat.getPrecision.
	 */
	private int precision = 2;
	
	private FieldFormat format;

	private Font font = null;
	
	private boolean indexAxis = false;

	public static final long serialVersionUID = 1L;

	
	public FormatFieldDrawerList() {
	}
	
	public FormatFieldDrawerList(FormatFieldDrawerList fdl) {
		super(fdl);
		// Format and font are shared by reference with the source list.
		format = fdl.format;
		precision = fdl.precision;
		font = fdl.font;
		indexAxis = fdl.indexAxis;
	}
	
	@Override
	public Object clone() {
		return new FormatFieldDrawerList(this);
	}

	@Override
	public void writeExternal(ObjectOutput out) throws IOException {
		out.writeInt(1); // version
		super.writeExternal(out);
		out.writeInt(precision);
		out.writeObject(format);
		out.writeObject(font);
		out.writeBoolean(indexAxis);
	}

	@Override
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		int version = in.readInt();
		super.readExternal(in);
		precision = in.readInt();
		format = (FieldFormat) in.readObject();
		font = Util.checkFont((Font) in.readObject());
		// A version-0 stream ends before the flag, so indexAxis keeps its current value.
		if (version >= 1) {
			indexAxis = in.readBoolean();
		}
	}
	
	public GraphField buildGraphField() {
		GraphField gf = null;
		ExtIterator it;
		StringBuffer displayFormat = new StringBuffer();
		FieldMultiData.MultiSummaryOp op = null;
		
		it = extIterator();
		for (it.reset(); it.hasNext(); ) {
			Field f = ((FieldDrawer) it.next()).getField();
			// The first drawer's field becomes the child of a new graph field and seeds the
			// summary operator. Later fields are added beside it, and the hint joins all field
			// names with spaces, e.g. "Cost Work".
			if (gf == null) {
				gf = new GraphField(f.getFieldData().getSandbox(), f.getProviderId(), -1, 
						-1, null, "", f, FieldDataOperator.getParentOperator());
				op = new FieldMultiData.MultiSummaryOp(-1);
				op.register(f.getDefaultOperator());
			}
			else {
				displayFormat.append(' ');
				gf.addField(f);
				op.register(f.getDefaultOperator());
			}
			displayFormat.append(f.toString());
		}

		// With an empty list no field is built and null is returned.
		if (gf != null) {
			gf.setHint(displayFormat.toString());
			gf.setFormat(new FieldGraphFormat(this));
			gf.setOperator(op);
		}
		return gf;
	}
	
	public YAxisField buildYAxisField() {
		ExtIterator it;
		FieldSandbox sandbox = null;
		StringBuffer buf = new StringBuffer();
		
		it = extIterator();
		for (it.reset(); it.hasNext(); ) {
			Field f = ((FieldDrawer) it.next()).getField();
			// An empty buffer is taken to mean the first field, whose sandbox the y-axis field
			// uses; with no drawers the sandbox stays null and the label is empty.
			if (buf.length() > 0)
				buf.append(' ');
			else
				sandbox = f.getFieldData().getSandbox();
			buf.append(f.toString());
		}
		YAxisField yaf = new YAxisField(sandbox, buf.toString());
		yaf.setFormat(new FieldGraphFormat(this));
		return yaf;
	}
	
	
	public int getPrecision() {
		return precision;
	}
	
	public void setPrecision(int precision) {
		this.precision = precision;
	}
	
	public FieldFormat getFormat() {
		return format;
	}
	
	public void setFormat(FieldFormat format) {
		this.format = format;
	}
	
	public Font getFont() {
		// A 6-point plain SansSerif default is created lazily, only when Util.needsDefaultFont
		// says so; otherwise null can be returned.
		if (font == null && Util.needsDefaultFont()) {
			font = new Font("SansSerif", Font.PLAIN, 6);
		}
		return font;
	}
	
	public void setFont(Font font) {
		this.font = font;
	}
	
	public boolean isIndexAxis() {
		return indexAxis;
	}
	
	public void setIndexAxis(boolean indexAxis) {
		this.indexAxis = indexAxis;
	}
}
