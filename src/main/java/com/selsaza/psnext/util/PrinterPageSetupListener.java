/*
 * Action listener that passes the key of the owning helper's provider to
 * PagePrinter.pageSetupByName; the key is read when the action fires, not at construction.
 */
package com.selsaza.psnext.util;

import java.awt.event.ActionEvent;

public class PrinterPageSetupListener extends PagePrinter.PrintCommandHelper.PlannerViewActionListener { public PrinterPageSetupListener(PagePrinter.PrintCommandHelper helper) { helper.super(); this.owner = helper; }

	  public void actionPerformed(ActionEvent e)
	  {
		   PagePrinter.pageSetupByName(
	           ((PagePrinter.PrintHelper) owner).provider.getKey());
	  }

public final PagePrinter.PrintCommandHelper owner;

}
