/*
 * Decrypts an input stream with a Blowfish cipher built by createCipher. CryptOutputStream uses
 * the same method to encrypt, so both sides share one key. Reads, skips and the other calls are
 * forwarded to the wrapped stream.
 */
package com.selsaza.psnext.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

public class CryptInputStream extends InputStream
{
    private InputStream stream;

    /**
     * If the cipher cannot be created, the raw stream is read instead, so the data passes through
     * without being decrypted.
     */
    public CryptInputStream(InputStream i)
    {
        try {
            Cipher decipher = createCipher(false);
            stream = new CipherInputStream(i, decipher);
        }
        catch (Exception e) {
            stream = i;
        }
    }

    public int read() throws IOException
    {
        return stream.read();
    }

    public int read(byte[] b) throws IOException
    {
        // Routed through the three-argument read, so both paths reach the same wrapped stream.
        return read(b, 0, b.length);
    }

    public int read(byte[] b, int off, int len) throws IOException
    {
        return stream.read(b, off, len);
    }

    public long skip(long n) throws IOException
    {
        return stream.skip(n);
    }

    public int available() throws IOException
    {
        return stream.available();
    }

    public boolean markSupported()
    {
        return stream.markSupported();
    }

    public void close() throws IOException
    {
        stream.close();
    }

    public static Cipher createCipher(boolean encrypt) throws NoSuchPaddingException, NoSuchAlgorithmException
    {
        Cipher cipher;
        // The key bytes are the UTF-8 encoding of the decrypted string, falling back to the
        // platform default charset; encryption and decryption both build the key here, so they
        // agree.
        String crypt = Enigma.decryptString("8VNAKKKT7YBHZXN4YJ2AJ3V86N");
        byte[] kbytes = null;
        try {
            kbytes = crypt.getBytes("UTF-8");
        }
        catch (UnsupportedEncodingException e) {
            kbytes = crypt.getBytes();
        }
        cipher = Cipher.getInstance("Blowfish");
        if (cipher != null) {
            SecretKeySpec key = new SecretKeySpec(kbytes, "Blowfish");
            try {
                cipher.init(encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, key);
            }
            catch (InvalidKeyException e) {
                // An invalid key is only printed; the cipher is still returned to the caller.
                System.out.println("Something went wrong when intializing the encryption key: " + e.getMessage());
            }
        }
        return cipher;
    }

}
