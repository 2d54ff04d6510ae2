package com.selsaza.psnext.dbinterface;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.zip.GZIPOutputStream;

/**
 * A BlobOutputStream stores an object as a binary object. The objects saved
 * into this stream are compressed with GZIP. BlobInputStream can read objects
 * in such a stream.
 * 
 * @see BlobInputStream
 */
public class BlobOutputStream extends ObjectOutputStream
{
	/**
     * This is a buffer derived from ByteArrayOutputStream used by a BlobOutputStream.
     * We use a derived class to get access protected variables of ByteArrayOutputStream.
	 *
	 */
    private static class ExtByteArrayOutputStream extends ByteArrayOutputStream
    {
    /** Create a new ExtByteArrayOutputStream of given size. */ 
    public ExtByteArrayOutputStream(int size)
	{
		super(size);
	}
	/** Access to protected variable buf of ByteArrayOutputStream. */
	public byte[] getBuffer()
	{
		return buf;
	}
    }

	private ExtByteArrayOutputStream buffer;

	/**
	 * Create a new compressed BlobOutputStream writing into the given buffer.
	 */
	private BlobOutputStream(ExtByteArrayOutputStream buffer_) throws IOException
	{
		super(new GZIPOutputStream(buffer_));
		buffer = buffer_;
	}

	/**
	 * Create a new uncompressed BlobOutputStream writing into the given buffer.
	 */
    private BlobOutputStream(ExtByteArrayOutputStream buffer_, boolean doCompress) throws IOException
	{
        super(buffer_);
		buffer = buffer_;
	}

	/**
	 * Create a new compressed BlobOutputStream with given initial capacity.
	 */
    public BlobOutputStream(int initialCapacity) throws IOException
	{
		this(new ExtByteArrayOutputStream(initialCapacity));
	}

    public static BlobOutputStream createWithCapacity(int initialCapacity, boolean doCompress) throws IOException
	{
		BlobOutputStream ostream = (!doCompress) ?
			// uncompressed:
			new BlobOutputStream(new ExtByteArrayOutputStream(initialCapacity), false) :
			// regular blob:
			new BlobOutputStream(new ExtByteArrayOutputStream(initialCapacity));
		return ostream;
	}

    public static BlobOutputStream create(boolean doCompress) throws IOException
	{
		BlobOutputStream ostream = createWithCapacity(128, doCompress);
		return ostream;
	}

	/**
	 * @return The number of bytes written to this OutputStream.
	 */
	public int size()
	{
		return buffer.size();
	}

	/**
	 * @return The byte array encoding this BlobOutputStream.
	 */
	public byte[] getBytes()
	{
	        // close the stream so that all data is written to the buffer
	        try
	        { close();
            }
	        catch (IOException e)
	        {} // ignore this
	
		// special ways of getting either the direct bytes without copying, or a copy
		// if too much space overhead
		double overhead = (double) (buffer.getBuffer().length) ;
		overhead -= size();
		if (overhead > 1000. || (overhead / size()) > 0.10)
			return buffer.toByteArray();
		else
			return buffer.getBuffer();
	}
}
