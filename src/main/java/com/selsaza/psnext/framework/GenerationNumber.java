/*
 * Maps one generation number row: sequence goes to the internal id column and generationNumber to
 * the generation column. processColumns passes each field's current value to processColumn and
 * stores the returned value back, handling sequence first.
 */
package com.selsaza.psnext.framework;

import com.selsaza.psnext.dbinterface.DBInterfaceException;
import com.selsaza.psnext.dbinterface.PersistentObject;
import com.selsaza.psnext.dbinterface.ProcessColControl;

/**
 * Generation number class.
 */

public class GenerationNumber extends PersistentObject {
	public static final long serialVersionUID = 2446169565134772602L;

	public long sequence;
	public long generationNumber;

	public GenerationNumber() {
		super();
		// A new object has sequence 1 until processColumns assigns the value processColumn
		// returns.
		this.setSequence(1);
	}

	@Override
	public void processColumns(ProcessColControl cc) throws DBInterfaceException {
		this.setSequence(processColumn(cc, GenerationNumberTable.internalIdColumn, this.getSequence(), true));
		this.setGenerationNumber(processColumn(cc, GenerationNumberTable.generationNumColumn, this.getGenerationNumber(), false));
	}

	private long getSequence() {
		return sequence;
	}

	private void setSequence(long sequence) {
		this.sequence = sequence;
	}

	public long getGenerationNumber() {
		return generationNumber;
	}

	public void setGenerationNumber(long generationNumber) {
		this.generationNumber = generationNumber;
	}
}
