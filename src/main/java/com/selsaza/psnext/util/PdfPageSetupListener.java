/*
 * Action listener that passes its helper's provider key to PagePrinter.editPageSetup;
 * helper.super() is needed because the superclass is an inner class of the helper.
 */
package com.selsaza.psnext.util;

import java.awt.event.ActionEvent;

public class PdfPageSetupListener extends PagePrinter.PrintCommandHelper.PlannerViewActionListener { public PdfPageSetupListener(PagePrinter.PrintCommandHelper helper) { helper.super(); this.owner = helper; }

	  public void actionPerformed(ActionEvent e)
	  {
		   PagePrinter.editPageSetup(
	           ((PagePrinter.PrintHelper) owner).provider.getKey());
	  }

public final PagePrinter.PrintCommandHelper owner;

}
