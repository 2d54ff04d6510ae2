/*
 * Action listener that calls PagePrinter.showPreview with the client's base frame as parent, plus
 * the helper's provider and listening value; the helper must be a PagePrinter.PrintHelper.
 */
package com.selsaza.psnext.util;

import com.selsaza.psnext.client.Client;

import java.awt.event.ActionEvent;

public class PrintPreviewListener extends PagePrinter.PrintCommandHelper.PlannerViewActionListener { public PrintPreviewListener(PagePrinter.PrintCommandHelper helper) { helper.super(); this.owner = helper; }

	  public void actionPerformed(ActionEvent e)
	  {
		  PagePrinter.showPreview(Client.getBaseFrame(),
	          ((PagePrinter.PrintHelper) owner).provider,
	          owner.listening);
	  }

public final PagePrinter.PrintCommandHelper owner;

}
