/*
 * Copies an object graph by serializing it with ObjectOutputStream into an in-memory byte buffer
 * and reading it back through ExtObjectInputStream. The nested output stream grows its array as
 * bytes are written, and toInputStream hands that same array and the written count to the nested
 * input stream, so no bytes are copied between the two phases.
 */
package com.selsaza.psnext.util;

import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;

/**
 * A collection of methods use for copying object.
 */

public class DeepCopy
{

	
    /**
     * A java serializing deep copy routine.
     * @param obj
     * @return
     * @throws ExtException
     */
    
    public static Object deepCopy(Object obj) throws ExtException {
    	Object copy = null;
    	try {
	        FastByteArrayOutputStream bos = new FastByteArrayOutputStream();
	        ObjectOutputStream out = new ObjectOutputStream(bos);
		    out.writeObject(obj);
		    out.flush();
		    out.close();
	
		    
		    ExtObjectInputStream in = new ExtObjectInputStream(bos.toInputStream());
		    copy = in.readObject();
    	}
	    catch (Throwable t) {
	    	// Any failure, including an object in the graph that cannot be serialized, reaches the
	    	// caller only as an ExtException built by ExtException.wrap.
	    	throw ExtException.wrap(t, null);
	    }
		return copy;
    }
    
    /**
     * A fast output stream.
     * 
     */
    
    public static class FastByteArrayOutputStream extends OutputStream 
    {
		public byte[] buf = null; // data buffer containing data

		public int count = 0; // current count in buffer

		public FastByteArrayOutputStream() {
			this( 5 * 1024 ); // default size
		}

		public FastByteArrayOutputStream(int bufSize) {
			this.count = 0;
			this.buf = new byte[bufSize];
		}

		private void ensureCapacity(int reqSize) {
			if (reqSize > this.buf.length) {
				byte[] old = this.buf;
				// Grows to at least double: with the default 5120-byte array and a write needing
				// 5200 bytes, the new size is max(5200, 10240) = 10240, and the old contents are
				// copied over.
				int newBufSize = Math.max(reqSize, 2 * this.buf.length);
				this.buf = new byte[newBufSize];
				System.arraycopy(old, 0, this.buf, 0, old.length);
				old = null;
			}
		}

		public final void write(byte b[]) {
			this.ensureCapacity( this.count + b.length );
			System.arraycopy(b, 0, this.buf, this.count, b.length);
			this.count += b.length;
		}

		public final void write(byte b[], int off, int len) {
    		this.ensureCapacity( this.count + len );
			System.arraycopy(b, off, this.buf, this.count, len);
			this.count += len;
		}

		public final void write(int b) {
    		this.ensureCapacity( this.count + 1 );
			this.buf[this.count++] = (byte) b;
		}

		public InputStream toInputStream() {
			// The input stream shares this array instead of copying it, and it reads only up to
			// the count at this moment.
			InputStream in = new FastByteArrayInputStream(this.buf, this.count);
			return in;
		}
	}

    /**
	 * A fast InputStream with direct access to its buffer.
	 */

	public static class FastByteArrayInputStream extends InputStream {
		public byte[] buf = null;

		public int pos = 0;

		public int limit = 0;

		public FastByteArrayInputStream(byte[] buf, int count) {
			this.buf = buf;
			this.limit = count;
		}

		public final int available() {
			return this.limit - this.pos;
		}

		public final int read() {
			int ret = -1;
			if (this.pos < this.limit) {
				ret = (this.buf[this.pos++] & 0xff);
			}
			return ret;
		}

		public final int read(byte[] b, int off, int len) {
			int ret;
			if (this.pos >= this.limit) {
				ret = -1;
			} else {
				// A read past the end is clamped to what remains: with pos 8, limit 10 and len 5,
				// two bytes are copied and 2 is returned; at or past the limit it returns -1.
				if (this.pos + len > this.limit) {
					len = this.limit - this.pos;
				}
				System.arraycopy(this.buf, this.pos, b, off, len);
				this.pos += len;
				ret = len;
			}
			return ret;
		}

		public final long skip(long n) {
			long ret;
			if (this.pos + n > this.limit) {
				n = this.limit - this.pos;
			}
			// A negative n leaves pos unchanged and skips nothing.
			if (n < 0) {
				ret = 0;
			} else {
				this.pos += n;
				ret = n;
			}
			return ret;
		}
	}
}
