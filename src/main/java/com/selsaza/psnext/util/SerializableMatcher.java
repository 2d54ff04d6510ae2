/*
 * Decides whether two Serializable objects are equal by serializing each one into a byte array and
 * comparing the arrays byte by byte. Serialization goes through MyObjectOutputStream, whose writes
 * are forwarded to an inner ObjectOutputStream wrapped in GZIP compression, so the compared bytes
 * are the compressed streams. An object whose class is exactly ArrayList is written as its element
 * count followed by each element. Identical references compare equal, a single null compares
 * unequal, and an IOException is reported and treated as unequal.
 */
package com.selsaza.psnext.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.zip.GZIPOutputStream;

/**
 * Utility class to find if two serializable
 * objects are equal.
 * Two objects are equal if their binary streams are equal. 
 */
public class SerializableMatcher
{
  /**
   * To check if two serializable objects are equal. 
   * 
   * @return true if the objects are equal.
   */  
  public static boolean isSerializedEqual (Serializable o1, Serializable o2)
  {
    //If same instance, return true
    if (o1 == o2) return true;
    
    //If any is null, return false
    if (o1 == null || o2 == null) return false;
    
    boolean retval = true;
    
    try
    {
      byte [] bs1 = serialize (o1);
      byte [] bs2 = serialize (o2);
      
      // Streams of different lengths cannot match, so the loop only runs on arrays of equal size.
      if (bs1.length != bs2.length)
      {
        return false;
      }
      
      for (int i = 0; i < bs1.length; i++)
      {
        if (bs1[i] != bs2[i])
        {
          return false;
        }
      }
    }
    catch (IOException io)
    {
      // A failure to serialize either object counts as no match.
      Verify.reportException (io);
      retval = false;
    }
    
    return retval;
  }
  
  /**
   * Serialize the object, and return the content 
   * as an array of bytes.
   */
  private static byte [] serialize (Object obj)
                                         throws IOException {
	  // 10000 is only the starting capacity; the buffer grows as needed.
	  ByteArrayOutputStream out = new ByteArrayOutputStream (10000);

	  MyObjectOutputStream os = new MyObjectOutputStream (out);

	  try {
	    os.writeObject (obj);
	  } finally {
	    // Closing the wrapper closes the inner stream and finishes the GZIP output, so the byte
	    // array read after it is complete.
	    os.close ();
	  }

	  return out.toByteArray ();
  }
  
  /**
   * The inherited no-argument ObjectOutputStream constructor is used, which makes writeObject call
   * writeObjectOverride; every write is forwarded to the inner stream.
   */
  static class MyObjectOutputStream extends ObjectOutputStream {
    private ObjectOutputStream out;

    public MyObjectOutputStream (ByteArrayOutputStream o) throws IOException {
      this.out = new ObjectOutputStream (new GZIPOutputStream (o));
    }

    public void reset () throws IOException {
      this.out.reset();
    }

    public void close () throws IOException {
      this.out.close();
    }

    public void flush () throws IOException {
      this.out.flush ();
    }

    public void write (int i) throws IOException {
      this.out.write (i);
    }

    public void write (byte [] buf) throws IOException {
      this.out.write (buf);
    }

    public void write (byte[] buf, int off, int len) throws IOException {
      this.out.write (buf, off, len);
    }

    public void writeObjectOverride (Object obj) throws IOException {
      // Only the exact ArrayList class is handled here; subclasses and lists nested inside other
      // objects go through normal serialization. For a list of 3 items the stream holds the int 3,
      // then the three elements.
      if ( obj.getClass() == ArrayList.class ) {
        ArrayList arrayList = (ArrayList)obj;
        int count = arrayList.size();
        this.out.writeInt( count );
        for (int i = 0; i < count; ++i)
          this.out.writeObject( arrayList.get(i) );
      }
      else this.out.writeObject( obj );
    }

    public void writeBoolean (boolean b) throws IOException {
      this.out.writeBoolean( b );
    }

    public void writeByte (int i) throws IOException {
      this.out.writeByte( i );
    }

    public void writeBytes (String str) throws IOException {
      this.out.writeBytes( str );
    }

    public void writeChar (int i) throws IOException {
      this.out.writeChar( i );
    }

    public void writeChars (String str) throws IOException {
      this.out.writeChars( str );
    }

    public void writeDouble (double d) throws IOException {
      this.out.writeDouble( d );
    }

    public void writeFloat (float f) throws IOException {
      this.out.writeFloat( f );
    }

    public void writeInt (int i) throws IOException {
      this.out.writeInt( i );
    }

    public void writeLong (long l) throws IOException {
      this.out.writeLong( l );
    }

    public void writeShort (int i) throws IOException {
      this.out.writeShort( i );
    }

    public void writeUTF (String str) throws IOException {
      this.out.writeUTF( str );
    }

  }
}
