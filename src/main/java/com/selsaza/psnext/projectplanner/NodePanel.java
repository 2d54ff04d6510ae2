/*
 * A panel that, before each paint, has its content style fill its labels from the data provider,
 * iterator and row index, then paints its children with antialiasing turned on.
 */
package com.selsaza.psnext.projectplanner;

import com.selsaza.psnext.fieldengine.FieldDataProvider;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.Util;

import java.awt.Graphics;

import javax.swing.JPanel;

/**
 * Panel that fills its node labels from the content style before painting.
 */
public class NodePanel extends JPanel {

  private FieldDataProvider dataProvider;
  private NodeContentStyle contentStyle;
  private ExtIterator iterator;
  private int rowIndex;
  public com.selsaza.psnext.framework.Sandbox sandbox;

  @Override
  public void paint(Graphics g) {
    // When no content style is set, the labels are left as they are and the panel still paints.
    if (contentStyle != null) {
    contentStyle.fillLabels(this, sandbox, dataProvider, iterator, rowIndex);
   }
   Util.setAntialiasing(g, true);
   super.paint(g);
  }


}
