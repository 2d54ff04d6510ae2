/*
 * Renders list entries as text and, in solution mode, prefixes the name of the first solution
 * bundle that holds the entry. The superclass renders the chosen string, not the entry itself.
 */
package com.selsaza.psnext.util;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.setup.SolutionBundle;

import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JLabel;
import javax.swing.JList;

public class SolutionListCellRenderer
    extends DefaultListCellRenderer {
  private static final long serialVersionUID = 1L;

  private Sandbox sandbox = Util.getSandbox();
  private GenericToSolutionObjectConverter converter;

  public SolutionListCellRenderer() {
    Verify.require(this instanceof JLabel);
  }

  @Override
  public Component getListCellRendererComponent(
      JList list,
      Object genericObject,
      int index,
      boolean isSelected, boolean cellHasFocus) {
    Object origObj = genericObject;
    String orig =
        genericObject != null ? genericObject.toString() : "";
    // Separator entries are their own components and skip text rendering.
    if (genericObject instanceof SeparatorLabel) {
      return (Component) genericObject;
    }

    if (converter != null) {
      genericObject = converter.convert(genericObject);
    }


    // The prefixed text uses the entry's own toString even when a converter mapped the entry to
    // another object.
    if (Client.isSolutionMode()
        && sandbox.isSolutionObject(genericObject)) {
      SolutionBundle[] bundles = sandbox.getSolutionBundles(genericObject, 1);
      if (bundles.length > 0) {
        StringBuffer buff = new StringBuffer();
        buff.append("<HTML>");
        buff.append("<FONT COLOR=#800080>");
        buff.append(Util.escapeHtml(bundles[0].getName()));
        buff.append(".</FONT>");
        buff.append(Util.escapeHtml(origObj != null ? origObj.toString() : ""));
        buff.append("</HTML>");
        orig = buff.toString();
      }
      else {
        // A solution object with no bundle and empty text gets an HTML non-breaking space rather
        // than an empty string.
        if (origObj.toString().equals("")) {
          orig = "<HTML>&nbsp;</HTML>";
        }
      }
    }

    return super.getListCellRendererComponent(list, orig, index,
        isSelected, cellHasFocus);
  }

}
