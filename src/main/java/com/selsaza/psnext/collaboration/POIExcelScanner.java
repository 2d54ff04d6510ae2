/*
 * Listens to the record stream of an Excel workbook and gathers its text into one buffer as the
 * records arrive. It collects sheet names, numeric cell values, every string of the shared string
 * table and the table index of each label cell, each followed by a space; start-of-file records
 * add nothing.
 */
package com.selsaza.psnext.collaboration;

import org.apache.poi.hssf.eventusermodel.HSSFListener;
import org.apache.poi.hssf.record.BOFRecord;
import org.apache.poi.hssf.record.BoundSheetRecord;
import org.apache.poi.hssf.record.LabelSSTRecord;
import org.apache.poi.hssf.record.NumberRecord;
import org.apache.poi.hssf.record.Record;
import org.apache.poi.hssf.record.SSTRecord;

public class POIExcelScanner implements HSSFListener {
	
   private SSTRecord sstRecord;
   
   private StringBuffer text = null;
   
   /**
    * Must be called before any record is fed in, since the buffer starts null; calling it again
    * discards the earlier text.
    */
   public void reset() {
	   text = new StringBuffer();
   }
   
   public StringBuffer getText() {
	   return text;
   }

	public void processRecord(Record record) {
		switch (record.getSid()) {
		case BoundSheetRecord.sid:
			BoundSheetRecord bsr = (BoundSheetRecord) record;
			text.append(bsr.getSheetname() + " ");
			break;

		case BOFRecord.sid:
			BOFRecord bof = (BOFRecord) record;
			if (bof.getType() == BOFRecord.TYPE_WORKSHEET) {
				// Ignore this sheet
			} else if (bof.getType() == BOFRecord.TYPE_WORKBOOK) {
				// Ignore the start
			}
			break;

		case NumberRecord.sid:
			NumberRecord num = (NumberRecord) record;
			text.append(num.getValue() + " ");
			break;

		case SSTRecord.sid:
			sstRecord = (SSTRecord) record;
			for (int k = 0; k < sstRecord.getNumUniqueStrings(); k++) {
				text.append(sstRecord.getString(k) + " ");
			}
			break;

		case LabelSSTRecord.sid:
			LabelSSTRecord lsRecord = (LabelSSTRecord) record;
			text.append(lsRecord.getSSTIndex() + " ");
			break;

		}
	}

}
