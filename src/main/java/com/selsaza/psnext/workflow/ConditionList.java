/*
 * Holds the validator conditions of a workflow action as a list that is itself the command.
 * validate runs evaluate, which requires every condition to pass, and on failure shows the HTML
 * table from getResultHtml listing failed rows before passed ones. edit copies the conditions into
 * ConditionListEditDlg and swaps them back in only when the dialog was confirmed. writeExternal
 * and readExternal share one stream layout: a version int, then the conditions, then a null
 * marker.
 */
package com.selsaza.psnext.workflow;

import com.selsaza.psnext.fieldengine.FieldDataProvider;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.images.ImageUtil;
import com.selsaza.psnext.setup.LocalizableItem;
import com.selsaza.psnext.setup.LocalizableProvider;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.ItemReferencer;
import com.selsaza.psnext.util.ScrollableMsgDlg;
import com.selsaza.psnext.util.Util;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.ResourceBundle;

import unnamed.WorkflowActionEvent;

/**
 * Represents a list of validator conditions. 
 */
public class ConditionList extends ArrayList<WFActionCondition> //
		 implements BaseActionCommand, ItemReferencer, LocalizableProvider {
	
	/**
	 * Serial UID
	 */
	private static final long serialVersionUID = -6842600462745217586L;
	
	/**
	 * Supplies the display name, the summary's empty text and the column headers of the result
	 * table.
	 */
	public static ResourceBundle bundle = ExtResourceBundle.forBaseName("workflow.WorkFlowAction");

	public ConditionList() {
	}

	/**
	 * Copies each condition through its copy constructor, so the two lists can be edited
	 * separately; a null source gives an empty list.
	 */
	public ConditionList(ConditionList conditionList) {
				if (conditionList != null) {
					for (WFActionCondition cmd : conditionList) {
						add(new WFActionCondition(cmd));
					}
				}
	}

	@Override
	public String toString() {

		return bundle.getString("Validator");

	}

	/**
	 * Joins the filter names, stopping once the text passes 20 characters while more names remain,
	 * e.g. "StatusCheck", "OwnerSet", "DueDate" gives "StatusCheck, OwnerSet,..." because the
	 * length reaches 21 after the second name.
	 */
	@Override
	public String getSummary() {
		StringBuffer strbuf = new StringBuffer();
		for (Iterator<WFActionCondition> i = this.iterator(); i.hasNext();) {
			WFActionCondition cmd = i.next();
			strbuf.append(cmd.getFilterName());
			if (i.hasNext()) {
				// If string buffer too long, indicate there are more items and
				// stop adding to the string buffer
				if (strbuf.length() > 20) {
					strbuf.append(",...");
					break;
				} else {
					strbuf.append(", ");
				}
			}
		}
		if (strbuf.length() > 0) {
			return strbuf.toString();
		} else {
			return bundle.getString("Empty");
		}
	}

	/**
	 * The dialog works on copies, so cancelling leaves this list unchanged; the result is true
	 * even when the edit is cancelled.
	 */
	@Override
	public boolean edit(Sandbox sandbox, int index) {
		ConditionListEditDlg dlg = new ConditionListEditDlg(sandbox, this, index);
		dlg.show();
		if (dlg.getFieldData()) {
			clear();
			addAll(dlg.getConditions());
		}
		return true;
	}

	@Override
	public boolean validate(Sandbox sandbox, WorkflowActionEvent msg) {
		if (!evaluate(sandbox, msg.getProvider())) {
			// The HTML flag comes from the prefix that getResultHtml writes when at least one
			// condition exists.
			boolean isHtml = getResultHtml(sandbox, msg.getProvider()).startsWith("<HTML>");
			ScrollableMsgDlg.showMessage(Util.getActiveWindow(), getResultHtml(sandbox, msg.getProvider()), "", 2, isHtml);
			
			return false;
		}
		return true;
	}

	

	/**
	 * Every condition must pass, and a condition that throws counts as failing; an empty list
	 * passes.
	 */
	public boolean evaluate(Sandbox sandbox, FieldDataProvider dataProvider) {
		for (WFActionCondition condition : this) {
			try {
				if (!condition.evaluate(sandbox, dataProvider)) {
					return false;
				}
			} catch (Throwable e) {
				return false;
			}
		}
		return true;

	}

	@Override
	public boolean isUserCommand() {
		return false;
	}
	
	@Override
	public boolean hasCustomParams() {
		// Nothing implemented
		return false;
	}
	
	/**
	 * An empty list yields an empty string. Each condition is evaluated once per pass, so all
	 * conditions run twice here.
	 */
	public String getResultHtml(Sandbox sandbox, FieldDataProvider dataProvider) {
		StringBuffer sb = new StringBuffer();
		if (size() > 0) {
			sb.append("<HTML><table width=\"100%\" border=\".5\" bordercolor=\"#EEEEEE\" cellspacing=\"0\" cellpadding=\"10\">");
			sb.append("<tr bgcolor=\"#CCCCCC\">");
			sb.append("<th align=\"left\" width=\"10%\">" + bundle.getString("Pass_Fail") + "</th>");
			sb.append("<th align=\"left\" width=\"90%\">" + bundle.getString("Description") + "</th>");
			sb.append("</tr>");
			// Toggled before each row, so the first row is unshaded and later rows alternate
			// shading across both passes.
			boolean alternate = true;
			for (WFActionCondition condition : this) {
				try {
					if (!condition.evaluate(sandbox, dataProvider)) {
						alternate = !alternate;
						if (alternate) {
							sb.append("<tr bgcolor=\"#F0F0F0\">");
						} else {
							sb.append("<tr>");
						}
						sb.append("<td align=\"center\"><img src=\"" + ImageUtil.class.getResource("x_red.png") + "\"></td>");
						sb.append("<td VALIGN=\"TOP\">" + condition.getDisplayText() + "</td>");
						sb.append("</tr>");
					}
				} catch (Throwable e) {
					alternate = !alternate;
					if (alternate) {
						sb.append("<tr bgcolor=\"#F0F0F0\">");
					} else {
						sb.append("<tr>");
					}
					sb.append("<td align=\"center\"><img src=\"" + ImageUtil.class.getResource("x_red.png") + "\"></td>");
					sb.append("<td VALIGN=\"TOP\">" + condition.getDisplayText() + "<br><br><B>Error during evaluation.</b><br>" + e.getMessage() + "</td>");
					sb.append("</tr>");

				}
			}
			// Second pass adds the passing conditions; any that throw are skipped here because the
			// first pass already listed them.
			for (WFActionCondition condition : this) {
				try {
					if (condition.evaluate(sandbox, dataProvider)) {
						alternate = !alternate;
						if (alternate) {
							sb.append("<tr bgcolor=\"#F0F0F0\">");
						} else {
							sb.append("<tr>");
						}
						sb.append("<td align=\"center\"><img src=\"" + ImageUtil.class.getResource("approve.png") + "\"></td>");
						sb.append("<td VALIGN=\"TOP\">" + condition.getDisplayText() + "</td>");
						sb.append("</tr>");
					}
				} catch (Throwable e) {
				}
			}
			sb.append("</table></HTML>");
		}
		return sb.toString();
	}

	
	@Override
	public List<WFActionCmdInfo.CommandParam> getParams() {
		return null;
	}

	@Override
	public void setParams(List<WFActionCmdInfo.CommandParam> params) {
	}

	@Override
	public WFActionCmdInfo.CommandInfoProvider copy() {
		return new ConditionList(this);
	}

	@Override
	public boolean resolveAndValidate(Sandbox sandbox, int index, HashSet invalidItems) {
		// A null set is replaced by a local one, so the caller sees no collected items in that
		// case.
		if (invalidItems == null) invalidItems = new HashSet();
		for (WFActionCondition wac : this) {
			// Null entries are skipped, and checking stops at the first condition whose filter
			// does not resolve.
			if (wac != null && !wac.resolveFilter(sandbox, invalidItems)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Returns true if the given object is referenced by this command List. 
	 * @param item item test for.
	 * @return true if the given object is referenced by this command List.
	 * Otherwise, returns false.
	 */
	@Override
	public boolean referencesItem(Object item) {
		for (WFActionCondition wfaComman : this) {
			if (wfaComman.matches(item)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public void writeExternal(ObjectOutput out) throws IOException {
				// Version marker, read back and ignored by readExternal.
				out.writeInt(0);
				for (WFActionCondition action : this) {
					if (action != null) { 
						out.writeObject(action);
					}
				}
				// Null terminator that ends the read loop in readExternal; this is why null
				// entries are not written.
				out.writeObject(null);				
	}
	
	@Override
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
				in.readInt(); // version
				// Conditions are appended to whatever this list already holds.
				Object item = in.readObject();
				while (item != null) {
					this.add((WFActionCondition) item);
					item = in.readObject();
				}
	}

	@Override
	public String getName() {
		// Returns the localized validator name from toString.
		return toString();
	}

	@Override
	public void getLocalizableItems(Object owner, long fieldID, String qualifier, List<LocalizableItem> items) {
		for (WFActionCondition item : this) {
			item.getLocalizableItems(owner, fieldID, qualifier, items);
		}
	}




}
