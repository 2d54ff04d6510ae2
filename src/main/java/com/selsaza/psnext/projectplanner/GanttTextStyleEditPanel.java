/*
 * Edits a GanttTextStyle in a panel made of a style sheet chooser, a font panel seeded from the
 * view preference, two labels and a ten-row grid with one row per text level. Grid edits and the
 * font dialog write straight into the LevelStyle objects held by textStyle. The chosen style sheet
 * is copied into textStyle only when apply is called, and apply also ends any open cell edit and
 * reports whether that succeeded. getSelectedFont reads the font panel separately, so storing that
 * font is left to the caller.
 */
package com.selsaza.psnext.projectplanner;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.framework.StyleSheetChooserPanel;
import com.selsaza.psnext.spreadsheet.GridCellEditor;
import com.selsaza.psnext.spreadsheet.GridCellLabelRenderer;
import com.selsaza.psnext.spreadsheet.GridCellRenderer;
import com.selsaza.psnext.spreadsheet.GridCellRendererInfo;
import com.selsaza.psnext.spreadsheet.GridCellTextEditor;
import com.selsaza.psnext.spreadsheet.GridCellWithButtonEditor;
import com.selsaza.psnext.spreadsheet.GridCellWithButtonRenderer;
import com.selsaza.psnext.spreadsheet.GridColHeaderInfo;
import com.selsaza.psnext.spreadsheet.GridDataModel;
import com.selsaza.psnext.spreadsheet.PopupMenuGrid;
import com.selsaza.psnext.util.ExtGridBagLayout;
import com.selsaza.psnext.util.ExtJLabel;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.FontColorDialog;
import com.selsaza.psnext.util.FontPanel;
import com.selsaza.psnext.util.HelpInfo;

import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ResourceBundle;

import javax.swing.JPanel;

public class GanttTextStyleEditPanel extends JPanel implements ActionListener
{
	/**
	 * Loaded once per class; it also supplies the header texts and the font dialog title.
	 */
	public static ResourceBundle resources = ExtResourceBundle.loadBundle("projectplanner.GanttTextStyleEditPanel");
	
	public Sandbox sandbox;
	private static final GridColHeaderInfo[] headerInfos;
	static
	{
		// Two headers, matching the grid's two columns: the level number, then the font and color.
		headerInfos = new GridColHeaderInfo[2];
		headerInfos[0] = new GridColHeaderInfo(resources, "LevelCol");
		headerInfos[1] = new GridColHeaderInfo(resources, "FontColorCol");
	}
	public GanttTextStyle textStyle;
	private StyleGrid styleGrid;
	private TaskGanttView.ViewPreference viewPreference = null;
	private ExtGridBagLayout layout;
	public StyleSheetChooserPanel styleSheetChooser;
	private FontPanel fontPanel;
	
	public GanttTextStyleEditPanel(Sandbox sandbox, GanttTextStyle textStyle, TaskGanttView.ViewPreference viewPreference) {
		layout = new ExtGridBagLayout();
		this.sandbox = sandbox;
		this.textStyle = textStyle;
		this.viewPreference = viewPreference;
		
		styleGrid = new StyleGrid();
		buildLayout();
	}
	
	private void buildLayout()
	{
		setLayout(layout);
		
		// buildLayout runs from the constructor, so viewPreference must already be non-null at
		// that point.
		fontPanel = new FontPanel(viewPreference.getFont(), false);
		ExtJLabel headerLabel = new ExtJLabel(resources, "Spreadsheet_Header_");
		ExtJLabel bodyLabel = new ExtJLabel(resources, "Spreadsheet_Body_");
		
		styleSheetChooser = new StyleSheetChooserPanel(sandbox, textStyle.styleSheet);
		
		// Row counter: the chooser takes row 0, the font panel and header label share row 1, the
		// body label takes row 2 and the grid takes row 3.
		int i=0;
		add(styleSheetChooser, new GridBagConstraints(
				0, i++, 2, 1, 0, 0, GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL,
				new Insets(6, 6, 0, 6), 0, 0));
		// i is not advanced here, so the font panel sits in column 1 beside the header label
		// placed next in column 0.
		add(fontPanel, new GridBagConstraints(
				1, i, 1, 1, 0, 0, GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL,
				new Insets(6, 6, 6, 6), 0, 0));
		add(headerLabel, new GridBagConstraints(
				0, i++, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(2, 6, 0, 6), 0, 0));
		add(bodyLabel, new GridBagConstraints(
				0, i++, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(2, 6, 0, 6), 0, 0));
		// Only the grid has non-zero weights, so it takes all extra space when the panel grows.
		add(styleGrid, new GridBagConstraints(
				0, i++, 2, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
				new Insets(6, 6, 6, 6), 0, 0));
	}
	
	public void actionPerformed(ActionEvent ae)
	{
	}
	
	public boolean apply()
	{
		// The sheet is stored before editing stops, so it is kept even when stopEditing returns
		// false.
		textStyle.styleSheet = styleSheetChooser.getSelectedSheet();
		return styleGrid.stopEditing();
	}
	
	public Font getSelectedFont() { return fontPanel.getCurrentFont(); }
	
	public static GridColHeaderInfo[] getColumnHeaders() { return headerInfos; }

	/////////////////////////////////////////////////////////////////////////
	public class StyleGrid extends PopupMenuGrid implements GridDataModel, ActionListener
	{
		private GridCellWithButtonRenderer renderer;
		private GridCellWithButtonEditor cellEditor;
		
		public StyleGrid()
		{
			super(null, null, null, false, true);
			// The grid is its own data model, so getCellValue and setCellValue below back every
			// cell.
			setDataModel((GridDataModel)this);
			setColumnCount(2);
			renderer = new GridCellWithButtonRenderer(new GridCellLabelRenderer());
			cellEditor = new GridCellWithButtonEditor(new GridCellTextEditor());
			// The editor's button opens the font and color dialog through actionPerformed below.
			cellEditor.getButton().addActionListener(this);
		}
		
		public GridCellRenderer getCellRenderer(int row, int col, Object value)
		{
		  // Column 1 gets the renderer with a button; column 0 keeps the default renderer.
		  switch (col)
		  {
		  case 1:
				return renderer;
			default:
				return super.getCellRenderer(row, col, value);
		  }
		}
		
		public boolean isCellEditable(int row, int col)
		{
			switch (col)
			{
			case 1:
				return true;
			default:
				return false;
			}
		}
		
		public GridCellEditor getCellEditor(int row, int col, Object value)
		{
			switch (col)
			{
			case 1:
				return cellEditor;
			}
			return null;
		}
		
		public void configureRenderer(int row, int col, GridCellRendererInfo cellInfo)
		{
			super.configureRenderer(row, col, cellInfo);
			// The row maps directly to the level index; highlighted cells keep the selection
			// colors instead of the level's colors.
			if (col == 1 && row >= 0 && !cellInfo.isHighlighted()) {
				GanttTextStyle.LevelStyle level = textStyle.getLevelStyle(row);
				cellInfo.setForeground(level.getColor());
				cellInfo.setBackground(level.getBackgroundColor());
			}
		}
		
		/**
		 * Invoked when an action occurs.
		 * @param ae	Contains the event information
		 */
		 public void actionPerformed(ActionEvent ae)
		 {
			if (ae.getSource() == cellEditor.getButton()) {
				// The current row selects the level, so editing row 3 changes level 3.
				GanttTextStyle.LevelStyle level = textStyle.getLevelStyle(getCurrentRow());
				FontColorDialog dialog = new FontColorDialog(Client.getFrame(), resources.getString("FontDlg"), level.getFont(), level.getColor(), level.getBackgroundColor());

		   		dialog.setHelpId("dlgFont");
		 		dialog.show();

		 		// Font, foreground and background are all replaced only when the dialog reports
		 		// accepted data; the edit is then closed because the LevelStyle already holds the
		 		// new values.
		 		if (dialog.getFieldData()) {
		 			level.setFont(dialog.getSelectedFont());
		 			level.setColor(dialog.getSelectedForeground());
		 			level.setBackgroundColor(dialog.getSelectedBackground());
		 			stopEditing();
		 		}
			}
	 	}
		
		public Object getCellValue(int row, int col)
		{
			switch (col)
			{
			case 0:
				// Column 0 shows the zero-based row number as the level.
				return (new Integer(row));
			case 1:
				// Shown through LevelStyle.toString, which gives the font name followed by its
				// size.
				return textStyle.getLevelStyle(row);
			default:
				return null;
			}
		}
		
		public boolean setCellValue(Object value, int row, int col)
		{
			switch (col)
			{
			case 1:
				// Typed text is parsed by Font.decode, so "SansSerif 12" yields a 12-point
				// SansSerif font; only the font changes and both colors stay as they were.
				Font font = Font.decode(value.toString());
				if (font != null) {
					textStyle.getLevelStyle(row).setFont(font);
					return true;
				}
			}
			// Column 0, and any column other than 1, cannot be set.
			return false;
		}
		
		public boolean clear(int row, int col)
		{
			// Clearing is refused for every cell.
			return false;
		}
		
		public int getNumRows()
		{
			// Ten rows, one for each of GanttTextStyle's ten level styles; getLevelStyle does no
			// range check of its own.
			return 10;
		}
		public Object getRowHeaderValue(int row)
		{
			return "";
		}
		
		public int getNumColumns()
		{
			return 2;
		}
		
		public Object getColumnHeaderValue(int col)
		{
			// Out-of-range columns get an empty header instead of an array error.
			if (col >= 0 && col < getNumColumns())
			{
				return getColumnHeaders()[col].text;
			}
			else
			{
				return "";
			}
		}
		public HelpInfo getColumnHeaderHelpInfo(int col)
		{
			// Columns outside 0 to 1 get null help.
			if (col >= 0 && col < getNumColumns())
				return new HelpInfo(getColumnHeaders()[col]);
			else
				return null;
		}
	}
}
