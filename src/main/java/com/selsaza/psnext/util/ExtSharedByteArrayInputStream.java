package com.selsaza.psnext.util;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import javax.mail.internet.SharedInputStream;

/*****  A ByteArrayInputStream that can create streams sharing its array.
 */
public class ExtSharedByteArrayInputStream extends ByteArrayInputStream implements SharedInputStream 
{
	public int offset = 0;

	/*****  Create a SharedByteArrayInputStream.
	 *****  The array is <strong>not</strong> copied.
	 */
	public ExtSharedByteArrayInputStream(byte[] buf, int offset, int length) 
	{
		super(buf, offset, length);
		this.offset = offset;
	}

	/*****  Return the current position within the InputStream,
	 *****  as an offset from the beginning of the InputStream.
	 */
	public long getPosition() 
	{
		return pos - offset;
	}

	/*****  Return a new InputStream representing a subset
	 *****  of the data from this InputStream, starting at
	 *****  start (inclusive) up to end (exclusive).
	 *****  start is an offset from the beginning of this
	 *****  InputStream; an end of -1 means the end of this
	 *****  InputStream. Can be used even after this
	 *****  stream is closed.
	 */
	public InputStream newStream(long start, long end) 
	{
		if (start < 0)
			throw new IllegalArgumentException("start < 0");
		if (end == -1)
			end = count - offset;
	
		return new ExtSharedByteArrayInputStream(buf, offset + (int)start, (int)(end - start));
	}
}
