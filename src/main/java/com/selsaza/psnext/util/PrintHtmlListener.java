/*
 * Action listener that hands the owning PagePrinter.PrintHelper's whole provider, not just its
 * key, to PagePrinter.exportHtml when the action fires.
 */
package com.selsaza.psnext.util;

import java.awt.event.ActionEvent;

public class PrintHtmlListener extends PagePrinter.PrintCommandHelper.PlannerViewActionListener { public PrintHtmlListener(PagePrinter.PrintCommandHelper helper) { helper.super(); this.owner = helper; }

	    public void actionPerformed(ActionEvent e)
	    {
	    	PagePrinter.exportHtml(
	         ((PagePrinter.PrintHelper) owner).provider);
	    }

public final PagePrinter.PrintCommandHelper owner;

}
