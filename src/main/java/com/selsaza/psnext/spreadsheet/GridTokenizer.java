package com.selsaza.psnext.spreadsheet;

import java.util.Iterator;

/**
 * Splits text contents into a row set supporting internal line breaks using the
 * Excel conventions for splitting cells and lines.
 */
public class GridTokenizer implements Iterator
{
	/**
	 * Splits tab and newline separated text; a cell starting with an odd run of quotes is quoted,
	 * and an even run is taken as plain text.
	 */
	private String	text;
	private int		length;
	private int		position;
	private char	lastChar;

	public GridTokenizer(String s)
	{
		text = s;
		length = text.length();
		position = 0;
		lastChar = '\0';
	}
	
	/**
	 * Counts the number of c's starting at index.
	 */
	private int countRun (char c, int index)
	{
		int scan = index;
		
		// Bounded by length, so an index at the end gives 0.
		while (scan < length && text.charAt(scan) == c)
			++scan;
		
		return scan - index;
	}

	/**
	 * Returns the index of the first character in s that matches any chars.
	 */
	private static int indexOfAny (String s, String any, int from)
	{
		// Loop over the string to find where a character matches one of the
		// chars.
		for (int i = from; i < s.length(); ++i)
		{
			char c = s.charAt(i);

			for (int j = 0; j < any.length(); ++j)
			{
				if (c == any.charAt(j))
					return i;
			}
		}

		return -1;
	}
	
	/**
	 * Reads the next character, but compresses \n\r to \r to improve parsing.
	 */
	private int readChar (int index)
	{
		// At the end of the text lastChar becomes '\0', which lets callers tell end of text from a
		// line end.
		if (index < length)
		{
			lastChar = text.charAt(index++);
			// A "\n\r" or "\r\n" pair is read as one '\r', so it ends a single row and does not
			// produce an empty one.
			if ((lastChar == '\n' || lastChar == '\r') && index < length
					&& text.charAt(index) == (lastChar == '\n' ? '\r' : '\n'))
			{
				lastChar = '\r';
				++index;
			}
		}
		else
			lastChar = '\0';
		
		return index;
	}

	/**
	 * True iff this iterator has more tokens.
	 */
	@Override
	public boolean hasNext()
	{
		return position < length;
	}
	
	/**
	 * Gets the next field or record token in the sequence.
	 */
	@Override
	public Object next()
	{
		String token = null;
		int start = position;
		
		// If the cell is quoted
		int run = countRun('"', position);
		// Example: "" (two quotes) is even and so is read as plain text, while """x" (three
		// quotes) opens a quoted cell.
		if (run % 2 == 1)
		{
			// Skip the quotes
			position += run;
			while (position < length)
			{
				// Skip to next quote
				position = text.indexOf('"', position);
				
				// If there is a quote
				if (position >= 0)
				{
					// If there's an odd number of quotes
					run = countRun('"', position);
					if (run % 2 == 1)
					{
						// End of text, leave, otherwise check if next is field separator.
						if ((position += run) < length && "\t\n\r".indexOf(text.charAt(position)) < 0)
							break;
						
						// Extract the token without quotes and double quote escapes
						token = text.substring(start, position);
						// Quotes are stripped only if the cell has a tab or line break inside, the
						// same case in which quote() adds them; "abc" keeps its quotes. The check
						// > 0 is safe because position 0 is the opening quote.
						if (indexOfAny(token, "\t\n\r", 0) > 0)
						{
							token = token.substring(1, token.length() - 1).replaceAll("\"\"", "\"");
						}
						
						// Scan past the field separator and return the token
						position = readChar(position);
						return token;
					}
					else
						position += run;
				}
				else break;
			}
		}
		
		// Find end of field
		int end = indexOfAny(text, "\t\n\r", start);
		// Without a trailing separator the last cell runs to the end of the text.
		if (end < 0)
			end = length;
		
		// Set the new position and return the token
		position = readChar(end);
		return text.substring(start, end);
	}
	
	/**
	 * Gets the character after the last token.
	 */
	public char getLastChar()
	{
		return lastChar;
	}
	
	/**
	 * Removal is not supported.
	 */
	@Override
	public void remove()
	{
		throw new UnsupportedOperationException();
	}
	
	/**
	 * Quotes the string for exporting
	 * 
	 * @param field
	 *            Field to quote.
	 * @return Quoted (or not) field.
	 */
	public static String quote (String field)
	{
		// Quotes only fields with a tab, CR or LF inside; embedded quotes are doubled, e.g.
		// a"b<TAB>c becomes "a""b<TAB>c".
		if (indexOfAny(field, "\t\n\r", 0) >= 0)
			return '"' + field.replaceAll("\"", "\"\"") + '"';
		
		return field;
	}
}
