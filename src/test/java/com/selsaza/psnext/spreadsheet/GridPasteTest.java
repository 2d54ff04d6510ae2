/*
 * Splits pasted text into rows of cells with GridTokenizer and checks the quote helper: quoted
 * multi-line cells, CRLF line ends and quotes around cells without separators inside them.
 */
package com.selsaza.psnext.spreadsheet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/** Pasting cells into a grid: the clipboard text is split by GridTokenizer as the grid's drop target does. */
public class GridPasteTest
{
	/**
	 * Opens a new row before the first cell and after any cell the tokenizer ended on a line
	 * break, judged by getLastChar; a trailing break opens no empty row because no token follows
	 * it.
	 */
	private static List<List<String>> rows (String text)
	{
		List<List<String>> rows = new ArrayList<List<String>>();
		GridTokenizer tokenizer = new GridTokenizer(text);
		// Starting as '\n' makes the first token open row 0.
		char lastChar = '\n';
		while (tokenizer.hasNext())
		{
			if (lastChar == '\n' || lastChar == '\r')
				rows.add(new ArrayList<String>());
			rows.get(rows.size() - 1).add((String) tokenizer.next());
			lastChar = tokenizer.getLastChar();
		}
		return rows;
	}

	@Test
	public void copiedCellsPasteBackAsTheSameRowsAndColumns ()
	{
		String multiLine = "line one\nline \"two\"";
		String copied = "Task A\t" + GridTokenizer.quote(multiLine) + "\n" + "Task B\t5\n";
		List<List<String>> rows = rows(copied);
		assertEquals(2, rows.size());
		assertEquals("Task A", rows.get(0).get(0));
		assertEquals(multiLine, rows.get(0).get(1));
		assertEquals("5", rows.get(1).get(1));
	}

	@Test
	public void rowsCopiedWithCarriageReturnLineFeedEndsPasteWithoutEmptyRows ()
	{
		List<List<String>> rows = rows("Task A\t3\r\nTask B\t5\r\n");
		assertEquals(2, rows.size());
		assertEquals("Task B", rows.get(1).get(0));
		assertEquals("5", rows.get(1).get(1));
	}

	@Test
	public void quotesStayWhenTheCellHasNoSeparatorInside ()
	{
		// A quoted cell with no tab or line break inside keeps its quotes.
		assertEquals("\"abc\"", rows("\"abc\"\tx").get(0).get(0));
		assertEquals("plain", GridTokenizer.quote("plain"));
		assertFalse(new GridTokenizer("").hasNext());
	}
}
