/*
 * Assembles an HTML document, in a form carrying the Office and Excel namespaces, around text that
 * callers add. The constructor wraps the stream in a UTF-8 writer and fills head with the opening
 * markup up to an open style comment, and tail with the markup that closes the style block and
 * opens the body. Callers append style rules to getHead() and body content to getTail() between
 * construction and writeAndClose. nextId, getPrefix and getMap give callers a shared counter,
 * prefix and map for their own use.
 */
package com.selsaza.psnext.util;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * This is a class to manage the head, styles and tail of an HTML Document
 *
 */

public class HTMLOutputObject
{
	public HTMLOutputObject (OutputStream out)
	{
		output = out;

		// Build the head of the HTML document
		boolean useUTF8 = true;
		// If UTF-8 is unsupported the platform default encoding is used and the charset meta tag
		// below is left out, so the file does not declare an encoding it was not written in.
		try
		{
			writer = new BufferedWriter (new OutputStreamWriter (out, "UTF-8"));
		}
		catch (UnsupportedEncodingException ex)
		{
			useUTF8 = false;
			writer = new BufferedWriter (new OutputStreamWriter (out));
		}

		if (true)
		{
			head.add ("<html \n" +
					  "xmlns:o=\"urn:schemas-microsoft-com:office:office\" \n" +
					  "xmlns:x=\"urn:schemas-microsoft-com:office:excel\" \n" +
					  "xmlns=\"http://www.w3.org/TR/REC-html40\">\n");
		}
		else
		{
			head.add ("<HTML>\n");
		}
		head.add ("   <HEAD>\n");
		if (useUTF8)
		{
			head.add ("      <meta http-equiv=Content-Type content=\"text/html; charset=UTF-8\">\n");
		}
		head.add ("      <STYLE TYPE=\"text/css\">\n");
		head.add ("      <!--\n");

		tail.add ("      -->\n");
		tail.add ("      </STYLE>\n");
		tail.add ("   </HEAD>");
		tail.add ("   <BODY>\n");
	}

	public ArrayList getHead()
	{
		return head;
	}

	public ArrayList getTail()
	{
		return tail;
	}

	/**
	 * Post-increment: the first call returns 0, then 1, 2 and so on.
	 */
	public int nextId()
	{
		return counter++;
	}

	public String getPrefix()
	{
		return prefix;
	}

	public HashMap getMap()
	{
		return map;
	}

	/**
	 * The closing body and html tags are added to tail here so they follow everything callers
	 * appended. Head entries are written before tail entries, each followed by a line separator.
	 */
	public void writeAndClose() throws IOException
	{
		// Finish up
		tail.add ("   </BODY>\n");
		tail.add ("</HTML>\n");

		try
		{
		int len = head.size ();
		for (int i = 0; i < len; ++i)
		{
			String out = (String)head.get (i);
			writer.write (out);
			writer.newLine ();
		}

		len = tail.size ();
		for (int i = 0; i < len; ++i)
		{
			String out = (String)tail.get (i);
			writer.write (out);
			writer.newLine ();
		}

		}
		finally
		{
			// Runs even if a write fails; closing the BufferedWriter also closes the stream passed
			// to the constructor.
			writer.close ();
		}
	}

	public OutputStream	output;
	public BufferedWriter writer;
	private ArrayList head = new ArrayList();
	private ArrayList tail = new ArrayList();
	private int counter = 0;
	private String prefix = "st";
	private HashMap map = new HashMap();
}
