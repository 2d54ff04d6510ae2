/*
 * Renders the cell's static text, and for a field that belongs to a solution it prefixes the first
 * solution bundle's name. It prepares the parent component first, then pushes the static text into
 * whichever known component type came back.
 */
package com.selsaza.psnext.spreadsheet;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.fieldengine.FieldStringData;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.setup.SolutionBundle;
import com.selsaza.psnext.util.Util;

import java.awt.Component;

import javax.swing.JLabel;

public class SolutionFieldGridSpecialTextRenderer extends FieldGridSpecialTextRenderer {

	private static final long serialVersionUID = 1L;
	
	private Sandbox sb;

	@Override
	public java.awt.Component prepareRenderer(GridCellRendererInfo info, Object value) {
	
		Component comp = super.prepareRenderer(info, value);
		StringBuffer buf = new StringBuffer();
		
		if(getStaticText() != null){
			// The field code is the value itself, except for FieldStringData. For that type, the
			// text before the first '[' is looked up as a field name; for example, "Cost[2]" looks
			// up "Cost".
			if(Client.hasSolutions()){
				
				Object fieldCode = value;
				
				if(value instanceof FieldStringData) {
					String column = "";
					if (value.toString().contains("[")) {
			           column = value.toString().substring(0, value.toString().indexOf('['));
					} else {
						column = value.toString();
					}
					
					fieldCode = sb.findField(column);
				}
				
				if (sb.isInSolution(fieldCode)) {
					SolutionBundle[] solutionBundleTmp = sb.getSolutionBundles(fieldCode, 1);
					// HTML markup lets the bundle name and its dot take their own font color. Both
					// texts are escaped, so markup inside names or static text shows literally.
					buf.append("<html>");
					buf.append("<font color=#800080>");
					buf.append(Util.escapeHtml(solutionBundleTmp[0].getName()));
					buf.append(".</font>");
					buf.append(Util.escapeHtml(getStaticText()));
					buf.append("</html>");
				} else {
					buf.append(getStaticText());
				}
			}else{
				buf.append(getStaticText());
			}
			
			// Only the SolutionFieldGridSpecialTextRenderer branch uses the built text. The other
			// branches set the plain static text.
			if (comp instanceof GridCellTextAreaRenderer) {
				((GridCellTextAreaRenderer)comp).setValue((Object) this.getStaticText());
			} else if (comp instanceof GridCellLabelRenderer) {
				((GridCellLabelRenderer)comp).setLabelValue(this.getStaticText());
				if (info.getIcon() != null) {
					((GridCellLabelRenderer)comp).setIcon(info.getIcon());
				}
			} else if (comp instanceof GridCellWordWrapRenderer) {
				((GridCellWordWrapRenderer) comp).setText(this.getStaticText());
			} else if (comp instanceof SolutionFieldGridSpecialTextRenderer) {
				// This subclass test has to come before the FieldGridSpecialTextRenderer test,
				// because that broader test would also match it. The new JLabel copies its font
				// from a component prepared with the static text.
				Component tmp = super.prepareRenderer(info, this.getStaticText());
				JLabel comb = new JLabel();
				comb.setFont(tmp.getFont());
				comb.setText(buf.toString());
				
				return comb;
				
			} else if (comp instanceof FieldGridSpecialTextRenderer) {
				return super.prepareRenderer(info, this.getStaticText());
			}
		}
		
		return comp;
	}
	
}
