/*
 * Action listener that opens PagePrinter.showNamedPageSetupDialog for the key of the owning
 * helper's provider; the helper is cast to PagePrinter.PrintHelper, so it must be one.
 */
package com.selsaza.psnext.util;

import java.awt.event.ActionEvent;

public class PageSetupListener extends PagePrinter.PrintCommandHelper.PlannerViewActionListener { public PageSetupListener(PagePrinter.PrintCommandHelper helper) { helper.super(); this.owner = helper; }

    	public void actionPerformed(ActionEvent e)
    	{
    		PagePrinter.showNamedPageSetupDialog(
    				((PagePrinter.PrintHelper) owner).provider.getKey());
    	}

public final PagePrinter.PrintCommandHelper owner;

}
