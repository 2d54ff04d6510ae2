/*
 * A label renderer that, when a value belongs to a solution, shows the first solution bundle's
 * name and a dot before the value text. A bound value, if one is set, takes the place of the shown
 * value in the solution lookup.
 */
package com.selsaza.psnext.spreadsheet;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.setup.SolutionBundle;
import com.selsaza.psnext.util.SerializableReferenceProvider;
import com.selsaza.psnext.util.Util;

public class SolutionGridCellLabelRenderer extends GridCellLabelRenderer {

	private Object boundValue;						// when set, used instead of the rendered value to look up the solution
	private Sandbox sb;
	
	public SolutionGridCellLabelRenderer(Sandbox sb){
		super();
		this.sb = sb;
	}

	@Override
	public void setLabelValue(Object value) {
		
		// The icon is cleared on every call, so nothing left over from a previous cell shows.
		setIcon(null);
		
		if(value == null || value.toString() == null || value.toString().isEmpty()){
			setText("");
		}else{
		
			Object fieldCode = value;
			if(boundValue != null){
				fieldCode = boundValue;
			}
			
			// Only SerializableReferenceProvider keys are looked up, and only when solutions
			// exist. Anything else falls through to plain text.
			if (fieldCode instanceof SerializableReferenceProvider) {
					
				SolutionBundle[] solutionBundleTmp = (Client.hasSolutions()? sb.getSolutionBundles(fieldCode, 1) : new SolutionBundle[0]);
				if (solutionBundleTmp.length > 0) {
					
					StringBuffer text = new StringBuffer();
					// Both the bundle name and the value are HTML-escaped before being wrapped in
					// markup.
					text.append("<HTML>");
					text.append("<FONT COLOR=#800080>");
					text.append(Util.escapeHtml(solutionBundleTmp[0].getName() + '.'));
					text.append("</FONT>");
					text.append(Util.escapeHtml(value.toString()));
					text.append("</HTML>");
					
					setText(text.toString());
					return;
				}
			}
		
			setText(value.toString());
		}
	}

	public void setBoundValue(Object boundValue) {
		this.boundValue = boundValue;
	} 
}
