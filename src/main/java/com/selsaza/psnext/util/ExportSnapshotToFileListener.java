/*
 * Action listener that hands the active panel provider's current panel to
 * HEPExportDialog.exportSnapshotToFile when fired; helper.super() binds it to the helper, which
 * must be a PagePrinter.PrintHelper.
 */
package com.selsaza.psnext.util;

import com.selsaza.psnext.freehep.HEPExportDialog;

import java.awt.event.ActionEvent;

public class ExportSnapshotToFileListener extends PagePrinter.PrintCommandHelper.PlannerViewActionListener { public ExportSnapshotToFileListener(PagePrinter.PrintCommandHelper helper) { helper.super(); this.owner = helper; }

	  public void actionPerformed(ActionEvent e)
	  {
	      HEPExportDialog.exportSnapshotToFile(
	          ((PagePrinter.PrintHelper) owner)
	          .activePanelProvider.getPanel());
	  }

public final PagePrinter.PrintCommandHelper owner;

}
