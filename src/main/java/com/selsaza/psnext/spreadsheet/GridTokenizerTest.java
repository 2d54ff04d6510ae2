/*
 * Swing harness for round-tripping spreadsheet clipboard text. Paste reads the system clipboard as
 * a string, echoes it into the text area, splits it with GridTokenizer into ragged rows and shows
 * them in a JTable. Copy writes the selected table cells back to the clipboard, tab-separated, one
 * line per row, quoted with GridTokenizer.quote.
 */
package com.selsaza.psnext.spreadsheet;

import java.awt.BorderLayout;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.table.AbstractTableModel;

public class GridTokenizerTest
{
	public JFrame frame = new JFrame();
	
	public JTable table = new JTable();
	
	public PasteTextArea pasteArea = new PasteTextArea();
	
	/**
	 * Builds and shows the frame at once: the paste echo goes north, the table in the centre and
	 * both buttons south.
	 */
	public GridTokenizerTest()
	{
		PasteButton pasteButton = new PasteButton();
		CopyButton copyButton = new CopyButton();
		
		frame.setLayout(new BorderLayout());
		
		JPanel panel = new JPanel();
		panel.add(pasteButton);
		panel.add(copyButton);
		
		frame.add(new JScrollPane(pasteArea), BorderLayout.NORTH);
		frame.add(new JScrollPane(table), BorderLayout.CENTER);
		frame.add(panel, BorderLayout.SOUTH);
		
		frame.pack();
		frame.setVisible(true);
	}
	
	class PasteTextArea extends JTextArea
	{
		public PasteTextArea()
		{
			setRows(10);
			setColumns(50);
		}
		
		/**
		 * Turns tab, LF and CR into visible two-character escapes, so "a\tb\r\n" shows literally,
		 * then adds a real newline so each paste fills one line.
		 */
		@Override
		public void append(String string)
		{
			// Create a buffer of what we were given
			StringBuffer sb = new StringBuffer();
			for (int idx = 0; idx < string.length(); ++idx)
			{
				char c = string.charAt(idx);
				if (c == '\t')
					sb.append("\\t");
				else if (c == '\n')
					sb.append("\\n");
				else if (c == '\r')
					sb.append("\\r");
				else
					sb.append(c);
			}
			sb.append('\n');
			
			super.append(sb.toString());
		}
	}
	
	class PasteButton extends JButton implements ActionListener
	{
		public PasteButton()
		{
			super("Paste");
			addActionListener(this);
		}
		
		@Override
		public void actionPerformed(ActionEvent event)
		{
			// Get the clipboard contents
			Clipboard clipboard = frame.getToolkit().getSystemClipboard();
			
			// Create a list of the rows that have been pasted in
			final ArrayList rows = new ArrayList();
			
			// Iterate the clipboard and build the rows
			ArrayList columns = null;
			try
			{
				// Create a tokenizer
				String text = (String) clipboard.getContents(null).getTransferData(DataFlavor.stringFlavor);
				
				// Create a buffer of what we were given
				pasteArea.append(text);
				
				GridTokenizer tokenizer = new GridTokenizer(text);
				while (tokenizer.hasNext())
				{
					// A null list means the next token starts a new row.
					if (columns == null)
					{
						columns = new ArrayList();
						rows.add(columns);
					}
					
					columns.add(tokenizer.next());

					// getLastChar is the separator consumed after the token. For "a\tb\nc", the
					// rows come out as [a, b] and [c], because the '\n' after "b" resets the list.
					if (tokenizer.getLastChar() == '\n' || tokenizer.getLastChar() == '\r')
						columns = null;
				}
			}
			catch (Exception exception)
			{
				// A failed read only prints the trace; rows built before it still reach the table.
				exception.printStackTrace();
			}
			
			// Create the model
			AbstractTableModel model = new AbstractTableModel()
			{
				@Override
				public int getColumnCount()
				{
					// Rows can differ in length, so the column count is that of the widest row;
					// getValueAt returns null past a row's end.
					int columnCount = 0;
					for (int idx = 0; idx < rows.size(); ++idx)
					{
						ArrayList row = (ArrayList) rows.get(idx);
						columnCount = Math.max(row.size(), columnCount);
					}
					return columnCount;
				}
				
				@Override
				public int getRowCount()
				{
					return rows.size();
				}
				
				@Override
				public Object getValueAt(int rowIndex, int columnIndex)
				{
					if (rowIndex < rows.size())
					{
						ArrayList row = (ArrayList) rows.get(rowIndex);
						if (columnIndex < row.size())
							return row.get(columnIndex);
					}
					return null;
				}
				
				@Override
				public void setValueAt(Object value, int rowIndex, int columnIndex)
				{
					// Edits to cells beyond a row's length are dropped, since the row list is not
					// extended.
					if (rowIndex < rows.size())
					{
						ArrayList row = (ArrayList) rows.get(rowIndex);
						if (columnIndex < row.size())
							row.set(columnIndex, value);
					}
				}
				@Override
				public boolean isCellEditable(int rowIndex, int columnIndex)
				{
					return true;
				}
			};

			// Update the table
			table.setModel(model);
		}
	}
	
	class CopyButton extends JButton implements ActionListener
	{
		public CopyButton()
		{
			super("Copy");
			addActionListener(this);
		}
		
		@Override
		public void actionPerformed(ActionEvent event)
		{
			// The copy covers every selected row crossed with every selected column; null values
			// are written as empty text.
			int[] columns = table.getSelectedColumns();
			int[] rows = table.getSelectedRows();
			
			// Get the clipboard contents
			Clipboard clipboard = frame.getToolkit().getSystemClipboard();
			StringBuffer buffer = new StringBuffer();
			for (int idxRow = 0; idxRow < rows.length; ++idxRow)
			{
				for (int idxColumn = 0; idxColumn < columns.length; ++idxColumn)
				{
					if (idxColumn > 0)
						buffer.append('\t');
					
					Object value = table.getValueAt(rows[idxRow], columns[idxColumn]);
					buffer.append(
						GridTokenizer.quote(value != null ? value.toString() : ""));
				}
				buffer.append('\n');
			}
			// The clipboard is given no owner, so no lost-ownership callback occurs.
			clipboard.setContents(new StringSelection(buffer.toString()), null);
		}
	}
}
