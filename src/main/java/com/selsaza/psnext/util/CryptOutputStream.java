/*
 * Encrypts everything written with the cipher from CryptInputStream.createCipher(true), so
 * CryptInputStream can read it back.
 */
package com.selsaza.psnext.util;

import java.io.IOException;
import java.io.OutputStream;

import javax.crypto.Cipher;
import javax.crypto.CipherOutputStream;

public class CryptOutputStream extends OutputStream
{
    private OutputStream stream;

    /**
     * Falls back to writing the bytes unencrypted when the cipher cannot be created.
     */
    public CryptOutputStream(OutputStream o)
    {
        try {
            Cipher cipher = CryptInputStream.createCipher(true);
            stream = new CipherOutputStream(o, cipher);
        }
        catch (Exception e) {
            stream = o;
        }
    }

    public void write(int b) throws IOException
    {
        stream.write(b);
    }

    public void write(byte[] b) throws IOException
    {
        write(b, 0, b.length);
    }

    public void write(byte[] b, int off, int len) throws IOException
    {
        stream.write(b, off, len);
    }

    public void flush() throws IOException
    {
        stream.flush();
    }

    /**
     * Closing a CipherOutputStream writes the final padded block, so the stream must be closed for
     * the data to be complete.
     */
    public void close() throws IOException
    {
        stream.close();
    }

}
