/*
 * Grid cell renderer and editor showing, for a dataset row, a tri-state check box and a message
 * telling how many of the report's fields that dataset supplies. updateCounts must run before each
 * paint: it fills message and the three flags, and paintState reads them to set the check state,
 * visibility and the cell background. One panel serves both rendering and editing; key events on
 * the panel are forwarded to the check box, and any check box action ends editing. A mouse click
 * starts editing only when it lands on the check box itself.
 */
package com.selsaza.psnext.reports;

import com.selsaza.psnext.spreadsheet.AbstractGridCellEditor;
import com.selsaza.psnext.spreadsheet.GridCellComponent;
import com.selsaza.psnext.spreadsheet.GridCellEditorInfo;
import com.selsaza.psnext.spreadsheet.GridCellRenderer;
import com.selsaza.psnext.spreadsheet.GridCellRendererInfo;
import com.selsaza.psnext.util.ExtGridBagLayout;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.JTriStateCheckBox;

import java.awt.Color;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.text.MessageFormat;
import java.util.BitSet;
import java.util.EventObject;
import java.util.ResourceBundle;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

public class AffinityRenderer
                extends AbstractGridCellEditor
                implements KeyListener, ActionListener, GridCellRenderer {

	public static ResourceBundle bundle = ExtResourceBundle.forBaseName("reports.AffinityRenderer"); // NOI18N

	private JTriStateCheckBox checkBox;
	public JPanel panel = new JPanel();
	public String message;
	/**
	 * Written by updateCounts and read by paintState.
	 */
	public boolean allUsed,  matchesDataset,  emptyReport;

	/**
	 * Shows message text next to the check box.
	 */
	public JLabel label = new JLabel();;

	public AffinityRenderer() {
		panel.setLayout(new ExtGridBagLayout());
		panel.setOpaque(true);

		checkBox = new JTriStateCheckBox(true);
		checkBox.setFocusPainted(false);
		checkBox.setHorizontalAlignment(JCheckBox.LEFT);

		panel.add(checkBox, new GridBagConstraints(0, 0, 1, 1, 0, 0,
						GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

		panel.add(label, new GridBagConstraints(1, 0, 1, 1, 1, 1,
						GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

		// Keys reaching the panel are passed to the check box so it can be toggled from the
		// keyboard; its action then stops editing.
		panel.addKeyListener(this);
		checkBox.addActionListener(this);
	}

	/**
	 * A dataset that is not a field source counts every report field as used with none extra or
	 * needed. Otherwise the bits left in the dataset mask after andFieldBits count as used: a
	 * dataset with 10 fields and a 6-field report sharing 4 gives used 4, unused 6, need 2.
	 */
	public void updateCounts(ReportDataset ds, MasterReport report)
	{
		int used, unused, need;
		if (!ds.isFieldSource())
		{
			used = report.fieldCount;
			unused = 0;
			need = 0;
		}
		else
		{
			BitSet fm = ds.getFieldMask();
			report.andFieldBits(fm);
			used = fm.cardinality();
			unused = ds.getFieldCount()-used;
			need = report.fieldCount - used;
		}

		// Both formats get the same three arguments in the order used, unused, need; only the
		// format choice depends on need.
		if (need > 0)
		{
			message = MessageFormat.format(bundle.getString("Need_2_Used_0_Extra_1_"), Integer.toString(used), Integer.toString(unused), Integer.toString(need));
		}
		else
		{
			message = MessageFormat.format(bundle.getString("Used_0_Extra_1_"), Integer.toString(used), Integer.toString(unused), Integer.toString(need));
		}
		// allUsed holds only when need is exactly zero, which is always the case for a dataset
		// that is not a field source.
		allUsed = (need == 0);
		matchesDataset = (report.getDataset() == ds);
		emptyReport = (report.fieldCount == 0);
	}

	public void paintState(GridCellRendererInfo info)
	{
		// Checked only when this dataset is the report's current dataset and no field is missing.
		checkBox.setSelected(matchesDataset && allUsed);
		label.setVisible(!emptyReport);
		label.setEnabled(!emptyReport);
		checkBox.setVisible(!emptyReport);

		boolean highlighted = false;
		// A row counts as highlighted only if the grid marks it highlighted and its row index is
		// also among the selected rows.
		if (info.isHighlighted())
		{
			int[] hl = info.getGrid().getSelectedRows(true);
			if (hl != null)
			{
				for (int i = 0; i < hl.length; ++i)
				{
					if (hl[i] == info.getRow())
					{
						highlighted = true;
						break;
					}
				}
			}
		}

		info.setForeground(Color.BLACK);

		// Highlighted rows take their background from a separate set of colours; within each set
		// the choice goes by matchesDataset first, then emptyReport (checked only for a
		// non-matching dataset), then allUsed.
		if (highlighted)
		{
			if (matchesDataset)
			{
				if (allUsed)
					info.setBackground(new Color(0x60ae80));
				else
					info.setBackground(new Color(0xff6060));
			}
			else
			{
				if (emptyReport)
					info.setBackground(new Color(0xc0c0c0));
				else
				if (allUsed)
					info.setBackground(new Color(0x8080c0));
				else
					info.setBackground(new Color(0xff6060));
			}
		}
		else
		{
			if (matchesDataset)
			{
				if (allUsed)
					info.setBackground(new Color(0xc3ffde));
				else
					info.setBackground(new Color(0xff6060));
			}
			else
			{
				if (emptyReport)
					info.setBackground(new Color(0xf2f2f2));
				else
				if (allUsed)
					info.setBackground(new Color(0xa5deff));
				else
					info.setBackground(new Color(0xffdec3));
			}
		}

		// The check box and label copy the cell's final colours so they blend into the styled
		// background; focus painting is turned off for the cell.
		GridCellComponent.applyStyle(info, panel);
		info.setFocused(false);

		checkBox.setBackground(info.getBackground());
		label.setBackground(info.getBackground());
		checkBox.setForeground(info.getForeground());
		label.setForeground(info.getForeground());

		label.setText(message);
		checkBox.setEnabled(true);
		// The check box stays enabled when there is no grid and is disabled only for a
		// non-editable cell inside a grid.
		if (null != info.getGrid() && !info.isCellEditable())
			checkBox.setEnabled(false);
		
	}

	// renderer interface implementation
	@Override
	public Component prepareRenderer(GridCellRendererInfo info, Object value)
	{
		paintState(info);
		
		// Tabbing from the check box moves focus to the grid component.
		if (null != info.getComponent())
			checkBox.setNextFocusableComponent(info.getComponent());
		
		return panel;
	}

	// editor interface implementation
	@Override
	public Component prepareEditor(GridCellEditorInfo info, Object value)
	{
		paintState(info);
		return panel;
	}

	// editor interface implementation
	@Override
	public void setValue3(Object value)
	{
		// Null or any non-Boolean value unchecks the box.
		checkBox.setSelected(value instanceof Boolean && ((Boolean) value).booleanValue());
	}

	// editor interface implementation
	@Override
	public Object getValue3()
	{
		return new Boolean(checkBox.isSelected());
	}

	@Override
	public boolean isEditStart(GridCellEditorInfo info, int row, int col, Rectangle bounds)
	{
		// A mouse event starts editing only if it hits the check box; other events use the base
		// class rule.
		if (!info.isCellEditable())
			return false;

		if (info.getEvent() instanceof MouseEvent)
		{
			if (bounds != null)
			{
				// The panel is briefly added to the grid component at the cell bounds and
				// validated so the point conversion and hit test see the real layout, then removed
				// again.
				panel.setBounds(bounds);
				info.getComponent().add(panel);
				panel.validate();
				Point pt = SwingUtilities.convertPoint(info.getComponent(), ((MouseEvent) info.getEvent()).getPoint(), panel);
				Component co = SwingUtilities.getDeepestComponentAt(panel, pt.x, pt.y);
				info.getComponent().remove(panel);

				if (co instanceof JCheckBox)
				{
					return true;
				}
			}
			// A mouse event without cell bounds, or one that lands on the label or empty space,
			// never starts editing.
			return false; // don't start the editing
		}
		else
		{
			return super.isEditStart(info, row, col, bounds); // use default
		}
	}

	// focus interface implementation
	@Override
	public void focusEditor(EventObject evt, Component target, GridCellEditorInfo info)
	{
		checkBox.setNextFocusableComponent(target);
	}

	@Override
	public boolean shouldStartEdit(EventObject evt)
	{
		// The actual gate for editing is isEditStart.
		return true;
	}

	// keyboard interface implementation
	@Override
	public void keyTyped(KeyEvent e)
	{
		// Typed, pressed and released keys all go to the check box so its own key handling toggles
		// it.
		checkBox.dispatchEvent(e);
	}

	// keyboard interface implementation
	@Override
	public void keyPressed(KeyEvent e)
	{
		checkBox.dispatchEvent(e);
	}

	// keyboard interface implementation
	@Override
	public void keyReleased(KeyEvent e)
	{
		checkBox.dispatchEvent(e);
	}

	// actionPerformed() implementation
	@Override
	public void actionPerformed(ActionEvent ae)
	{
		// Toggling the check box commits the value at once instead of waiting for focus to leave.
		stopEditing();
	}

}
