/*
 * Renders a daily-notes cell as a bevelled button whose icon shows whether the timesheet object
 * behind the cell has a note in the cell's slot. Each render reuses one panel to pick up the grid
 * cell style and copies its background onto the button, and both the button and the renderer turn
 * non-opaque for transparent cells.
 */
package com.selsaza.psnext.mywork;

import com.selsaza.psnext.framework.FieldCellRendererContainer;
import com.selsaza.psnext.images.ImageUtil;
import com.selsaza.psnext.spreadsheet.GridButtonRenderer;
import com.selsaza.psnext.spreadsheet.GridCellComponent;
import com.selsaza.psnext.spreadsheet.GridCellRendererInfo;
import com.selsaza.psnext.util.ExtJButton;

import java.awt.Color;
import java.awt.Component;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JPanel;

public class DailyNotesCellRenderer extends GridButtonRenderer
{
  static final public ImageIcon noNotesIcon = ImageUtil.loadIcon("nodailynotes.png"); //$NON-NLS-1$
  static final public ImageIcon noNotesDisabledIcon = ImageUtil.loadIcon("nodailynotesd.png"); //$NON-NLS-1$
  static final public ImageIcon notesIcon = ImageUtil.loadIcon("dailynotes.png"); //$NON-NLS-1$
  static final public ImageIcon notesDisabledIcon = ImageUtil.loadIcon("dailynotesd.png"); //$NON-NLS-1$

  public boolean opaque = false;
  /**
   * Shared scratch panel that only carries the cell style so its background can be read.
   */
  public JPanel p = new JPanel();
  public FieldCellRendererContainer container;

  public DailyNotesCellRenderer(FieldCellRendererContainer c)
  {
    super(new DailyNotesButton(c));
    this.container = c;
  }
  
  @Override
  public Component prepareRenderer(GridCellRendererInfo info, Object value)
  {
    // Set the color of the button to match the grid cell
    GridCellComponent.applyStyle(info, p);
    getButton().setBackground(p.getBackground());
    getButton().setOpaque(info.isTransparent() ? false:true);
    setOpaque(info.isTransparent() ? false:true);
    
    return this;
  }

  public static class DailyNotesButton extends ExtJButton
  {
    public Color backgroundColor = new Color(195, 222, 255);
    
    public DailyNotesButton(FieldCellRendererContainer c)
    {
      super();
      // The content area is not filled, so the opaque background set below shows in place of the
      // default button face.
      setContentAreaFilled(false);
      setOpaque(true);
      setIcon(null);
      setPressedIcon(null);

      // The icon pair is chosen once, here, from the container's current data provider and slot; a
      // null timesheet object gets the no-notes icons.
      TimesheetObject tmrAssignment = SampleTimesheet.toTimesheetObject(c.getDataProvider());
      
      setBackground(backgroundColor);

      // choose the icons depending on whether the slot has a note
      if (tmrAssignment != null && tmrAssignment.hasNoteInSlot(c.getSlot()))
      {
        setPressedIcon(notesDisabledIcon);
        setIcon(notesIcon);
      }
      else
      {
        setPressedIcon(noNotesDisabledIcon);
        setIcon(noNotesIcon);
      }
      setBorder(BorderFactory.createRaisedBevelBorder());
    }
  }
}
