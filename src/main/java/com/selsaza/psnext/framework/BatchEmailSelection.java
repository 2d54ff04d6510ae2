/*
 * Holds a batch email choice, an enabled flag and an int mode, that can be serialized, cloned,
 * copied and shown as text. The Swing fields are transient: serialization and copyFrom both skip
 * them.
 */
package com.selsaza.psnext.framework;

import com.selsaza.psnext.util.Cloner;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import javax.swing.JCheckBox;
import javax.swing.JTextField;

public class BatchEmailSelection implements Externalizable, Cloner {
	
	public static final long serialVersionUID = 6418430312660476073L;
	
	/**
	 * Written first by writeExternal; readExternal reads this slot before the two fields.
	 */
	private static final int FILE_VERSION = 0;

	private boolean enabled;
	private int mode;
	
	public transient JTextField emailTextField;
	public transient JCheckBox notifyCheckBox;
	
	public BatchEmailSelection() {
		// Public no-argument constructor needed by Externalizable; it starts disabled with mode
		// -1.
		this(false, -1);
	}
	
	@Override
	public void readExternal(ObjectInput in)
			throws IOException, ClassNotFoundException {
		int version = in.readInt();
		enabled = in.readBoolean();
		mode = in.readInt();
	}

	@Override
	public void writeExternal(ObjectOutput out)
			throws IOException {
		out.writeInt(FILE_VERSION);
		out.writeBoolean(enabled);
		out.writeInt(mode);
	}
			
	public String asString() {
		// Enabled with mode 3 gives "1 3"; disabled with mode -1 gives "0 -1".
		String str = "";
		str = str + (enabled ? "1" : "0");
		str = str + " ";
		str = str + Integer.toString(mode);
		return str;
	}

	public BatchEmailSelection(boolean enabled, int mode) {
		this.enabled = enabled;
		this.mode = mode;
	}

	public boolean isEnabled() {
		return enabled;
	}
	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}
	public int getMode() {
		return mode;
	}
	public void setMode(int mode) {
		this.mode = mode;
	}
	
	@Override
	public Object clone() {
		return new BatchEmailSelection(this);
	}
	
	public BatchEmailSelection(BatchEmailSelection src) {
		copyFrom(src);
	}
	
	public void copyFrom(BatchEmailSelection src) {
		this.enabled = src.enabled;
		this.mode = src.mode;
	}

}
