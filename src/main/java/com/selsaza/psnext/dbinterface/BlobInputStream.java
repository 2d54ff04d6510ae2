package com.selsaza.psnext.dbinterface;

import com.selsaza.psnext.util.ExtObjectInputStream;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.zip.GZIPInputStream;

/**
 * BlobInputStream reads back a <code>BlobOutputStream</code> from a byte array, and decompresses
 * it.
 *
 * @see ExtObjectInputStream
 * @see com.selsaza.psnext.dbinterface.BlobOutputStream
 */
public class BlobInputStream extends ExtObjectInputStream
{
	/**
	 * Create a new BlobInputStream from a byte array.
	 */
	public BlobInputStream(byte [] data) throws IOException
	{
			super(new GZIPInputStream(new ByteArrayInputStream(data)));
	}

	/**
	 * Create a new buffered BlobInputStream from a byte array.
	 */
	public BlobInputStream(byte [] data, boolean buffer) throws IOException
	{
			super(new BufferedInputStream(new GZIPInputStream(new ByteArrayInputStream(data))));
	}

	/**
	 * @see java.io.InputStream#markSupported()
	 */
	@Override
	public boolean markSupported()
	{
		return super.getSource().markSupported();
	}

	/**
	 * @see java.io.InputStream#mark(int)
	 */
	@Override
	public synchronized void mark(int readlimit)
	{
		super.getSource().mark(readlimit);
	}
		

	/**
	 * @see java.io.InputStream#reset()
	 */
	@Override
	public synchronized void reset() throws IOException
	{
		super.getSource().reset();
	}

    public static ExtObjectInputStream open(byte[] data, boolean doCompress) throws IOException{
      ExtObjectInputStream istream =  doCompress ?
          new BlobInputStream(data, true) :
          new ExtObjectInputStream(new ByteArrayInputStream(data));
      return istream;
    }	
}
