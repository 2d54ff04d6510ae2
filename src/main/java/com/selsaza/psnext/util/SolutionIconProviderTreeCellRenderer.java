/*
 * Renders tree nodes with the superclass and, in solution mode, prefixes the node text with the
 * name of the first solution bundle that holds the node's object. The node is first unwrapped to
 * its option item or user object. An optional GenericToSolutionObjectConverter may then map it
 * before the sandbox is asked about it. The two nested converters map report categories and canned
 * report trees to objects the sandbox can find.
 */
package com.selsaza.psnext.util;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.framework.UserOptionsTreeNode;
import com.selsaza.psnext.reports.CannedReportObject;
import com.selsaza.psnext.reports.MasterReport;
import com.selsaza.psnext.reports.ReportDisplayPanel;
import com.selsaza.psnext.setup.SolutionBundle;

import java.awt.Component;
import java.util.ArrayList;

import javax.swing.JLabel;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;

public class SolutionIconProviderTreeCellRenderer extends
    IconProvider.IconProviderTreeCellRenderer {
  private static final long serialVersionUID = 1L;

  /**
   * Captured when the renderer is created, whereas the nested converters ask Util for the sandbox
   * on each call.
   */
  public Sandbox sandbox = Util.getSandbox();
  private GenericToSolutionObjectConverter converter;

  public SolutionIconProviderTreeCellRenderer() {
  }

  /**
   * Without a converter, the unwrapped object is checked against the sandbox as it is.
   */
  public SolutionIconProviderTreeCellRenderer(GenericToSolutionObjectConverter converter) {
    this();
    this.converter = converter;
  }

  @Override
  public Component getTreeCellRendererComponent(
      JTree tree,
      Object value,
      boolean sel,
      boolean expanded,
      boolean leaf,
      int row,
      boolean hasFocus) {

    JLabel comp =
        (JLabel) super.getTreeCellRendererComponent(tree, value,
            sel, expanded, leaf, row, hasFocus);

    String orig = value != null ? value.toString() : "";
    Object item = value;

    // An option node uses its option item when that is set and otherwise keeps the node itself;
    // other mutable tree nodes give their user object.
    if (value instanceof UserOptionsTreeNode) {
      if (((UserOptionsTreeNode) value).mOptionItem != null) {
        item = ((UserOptionsTreeNode) value).mOptionItem;
      }
    }
    else if (value instanceof DefaultMutableTreeNode) {
      item = ((DefaultMutableTreeNode) value).getUserObject();
    }

    if (converter != null) {
      item = converter.convert(item);
    }

    // Both the bundle name and the label are HTML-escaped. For example, label Tasks in bundle B
    // shows a purple "B." followed by Tasks.
    if (Client.isSolutionMode()
        && sandbox.isSolutionObject(item)) {
      SolutionBundle[] bundles = sandbox.getSolutionBundles(item, 1);
      if (bundles.length > 0) {
        StringBuffer buff = new StringBuffer();
        buff.append("<HTML>");
        buff.append("<FONT COLOR=#800080>");
        buff.append(Util.escapeHtml(bundles[0].getName()));
        buff.append(".</FONT>");
        buff.append(Util.escapeHtml(orig));
        buff.append("</HTML>");
        orig = buff.toString();
      }
    }
    // The text is always replaced, so the label text the superclass set gives way to
    // value.toString() or its prefixed form.
    comp.setText(orig);
    return comp;
  }

  public static class ReportCategoryConverter implements
      GenericToSolutionObjectConverter {
    @Override
    public Object convert(Object genericObject) {
      Object solutionObject = genericObject;
      // Outside solution mode, or for objects of other types, the input is returned unchanged;
      // otherwise the category is looked up by name.
      if (genericObject instanceof MasterReport.ReportCategory
          && Client.isSolutionMode()) {
        solutionObject =
            Util.getSandbox().findReportCategory(
                ((MasterReport.ReportCategory) genericObject).getName());
      }
      return solutionObject;
    }
  }

  public static class StaticReportConverter implements
      GenericToSolutionObjectConverter {
    @Override
    public Object convert(Object genericObject) {
      Object solutionObject = genericObject;
      if (Client.isSolutionMode()) {
        if (genericObject instanceof CannedReportObject.ReportTree) {
          // The loop does not stop at a match, so if several canned reports share the name, the
          // last one wins. With no match, the tree object itself is returned.
          for (CannedReportObject.CFG cfg :
              (ArrayList<CannedReportObject.CFG>) ReportDisplayPanel.getCannedReports()) {
            if (cfg.getName().equals(
                ((CannedReportObject.ReportTree) genericObject).getName())) {
              solutionObject = cfg;
            }
          }
        }
      }
      return solutionObject;
    }
  }

}
