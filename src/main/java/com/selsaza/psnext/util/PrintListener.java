/*
 * Action listener that calls PagePrinter.printWithDialog with the helper's provider and listening
 * value; a helper that is not a PagePrinter.PrintHelper fails the cast.
 */
package com.selsaza.psnext.util;

import java.awt.event.ActionEvent;

public class PrintListener extends PagePrinter.PrintCommandHelper.PlannerViewActionListener { public PrintListener(PagePrinter.PrintCommandHelper helper) { helper.super(); this.owner = helper; }

	  public void actionPerformed(ActionEvent e)
	  {
		   PagePrinter.printWithDialog(
	           ((PagePrinter.PrintHelper) owner).provider,
	           owner.listening);
	  }

public final PagePrinter.PrintCommandHelper owner;

}
