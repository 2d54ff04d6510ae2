/*
 * Renders a ranking grid cell as a label with a fixed rank icon and a number painted in white bold
 * over that icon. prepareRenderer styles and aligns the label and sets its text from the cell
 * value, while the painted number comes only from the value field set through setValue, so callers
 * must set both.
 */
package com.selsaza.psnext.util;

import com.selsaza.psnext.images.ImageUtil;
import com.selsaza.psnext.spreadsheet.GridCellComponent;
import com.selsaza.psnext.spreadsheet.GridCellRenderer;
import com.selsaza.psnext.spreadsheet.GridCellRendererInfo;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;

import javax.swing.ImageIcon;
import javax.swing.JLabel;

public class RankingGridIconCellRenderer extends JLabel implements GridCellRenderer
{
  public ImageIcon icon = ImageUtil.loadIcon("rankgridicon.png"); // icon to show
  public Font font = new Font("SansSerif", Font.BOLD, 12);

  /**
   * Number drawn over the icon by paint; it starts at 0 and is independent of the label text.
   */
  public int value = 0;

  public RankingGridIconCellRenderer(boolean isPrintRenderer)
  {
    super();
    setOpaque(true);
    setDoubleBuffered(false);
    setIcon(icon);
    setEnabled(!isPrintRenderer);
  }

  @Override
  public void paint(Graphics g)
  {
    super.paint(g);
    Rectangle b = null;
    if (g != null)
    {
      b = g.getClipBounds();
    }
    g.setColor(Color.white);
    Graphics2D g2d = (Graphics2D) g;
    String value_text = Integer.toString(value);

    g.setFont(font);
    // Center the number horizontally over the icon.
    int len_pixels = g2d.getFontMetrics().charsWidth(value_text.toCharArray(), 0, value_text.length());
    // The text starts half its width left of x = 13, with its baseline at y = 18; for example, a
    // 14-pixel-wide "12" is drawn from x = 6.
    g2d.drawChars(value_text.toCharArray(), 0, value_text.length(), 13 - len_pixels / 2, 18);

  }

  @Override
  public Component prepareRenderer(GridCellRendererInfo info, Object value)
  {
    GridCellComponent.applyStyle(info, this);

    info.resolveAlignment(value, null);
    setHorizontalAlignment(info.getAlignment());

    setValueText(value);
    return this;
  }

  public void setValueText(Object value)
  {
    if (value != null)
    {
      setText(value.toString());
    }
    else
    {
      setText("");
    }
  }

  public void setValue(int p_value)
  {
    this.value = p_value;
  }

}
