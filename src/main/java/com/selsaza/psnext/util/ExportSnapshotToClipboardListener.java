/*
 * Action listener that takes the panel from the owning helper's active panel provider and passes
 * it to HEPExportDialog.exportSnapshotToClipboard; the helper must be a PagePrinter.PrintHelper or
 * the cast fails.
 */
package com.selsaza.psnext.util;

import com.selsaza.psnext.freehep.HEPExportDialog;

import java.awt.event.ActionEvent;

public class ExportSnapshotToClipboardListener extends PagePrinter.PrintCommandHelper.PlannerViewActionListener { public ExportSnapshotToClipboardListener(PagePrinter.PrintCommandHelper helper) { helper.super(); this.owner = helper; }

	  public void actionPerformed(ActionEvent e)
	  {
	      HEPExportDialog.exportSnapshotToClipboard(
	          ((PagePrinter.PrintHelper) owner)
	          .activePanelProvider.getPanel());
	  }

public final PagePrinter.PrintCommandHelper owner;

}
