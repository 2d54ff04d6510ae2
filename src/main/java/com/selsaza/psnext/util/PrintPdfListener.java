package com.selsaza.psnext.util;

import java.awt.event.ActionEvent;

/**
 * Menu action that prints the view's pages to a PDF file, without the printer's dialog.
 */
public class PrintPdfListener extends PagePrinter.PrintCommandHelper.PlannerViewActionListener { public PrintPdfListener(PagePrinter.PrintCommandHelper helper) { helper.super(); this.owner = helper; }

	  public void actionPerformed(ActionEvent e)
	  {
		   PagePrinter.printWithoutDialog(
	           ((PagePrinter.PrintHelper) owner).provider,
	           owner.listening);
	  }

/**
 * Supplies both the provider and the listening flag passed to the print call.
 */
public final PagePrinter.PrintCommandHelper owner;

}
