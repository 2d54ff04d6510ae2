/*
 * A FormatInfo that adds a line start and end position, both stored as shorts and defaulting to
 * -1, and written after the base class fields.
 */
package com.selsaza.psnext.reports;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class LineFormatInfo extends FormatInfo
{
    public static final long serialVersionUID = -99L;
	public short lineStart = -1;
	public short lineEnd = -1;

	public LineFormatInfo() { }
	/**
	 * The line fields are copied only from another LineFormatInfo; any other source leaves them at
	 * -1.
	 */
	public LineFormatInfo(FormatInfo source)
	{
		super(source);
		if (source instanceof LineFormatInfo)
		{
			LineFormatInfo sSource = (LineFormatInfo) source;
			lineStart = sSource.lineStart;
			lineEnd = sSource.lineEnd;
		}
	}
	
	public FormatInfo copy()
	{
		return new LineFormatInfo(this);
	}
	
  public void writeFormatInfo(ObjectOutput out) throws IOException { super.writeExternal(out); }
  public void writeLineFields(ObjectOutput out) throws IOException 
  {
    out.writeShort(lineStart);
    out.writeShort(lineEnd);
  }

	
	/**
	 * Base fields come first, then lineStart and lineEnd, and readExternal reads them back in the
	 * same order.
	 */
	public void writeExternal(ObjectOutput out) throws IOException
	{
		writeFormatInfo(out);
		writeLineFields(out);
	}

  public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException
	{
	  readFormatInfo(in);
	  readLineFields(in);
	}

	   public void readFormatInfo(ObjectInput in) throws IOException, ClassNotFoundException { super.readExternal(in); }
	   public void readLineFields(ObjectInput in) throws IOException, ClassNotFoundException
	   {
	     lineStart = in.readShort();
	     lineEnd = in.readShort();
	   }


	/**
	 * The narrowing cast wraps values outside the short range; for example, 40000 is stored as
	 * -25536.
	 */
	public void setLineStart(int yPos) { lineStart = (short) yPos; }
	public void setLineEnd(int yPos) { lineEnd = (short) yPos; }
	public short getLineStart() { return lineStart; }
	public short getLineEnd() { return lineEnd; }
}
