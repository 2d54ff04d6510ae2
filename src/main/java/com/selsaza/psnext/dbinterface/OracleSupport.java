/*
 * Finishes Oracle Thin writes of large binary values. ProcessColControl.setBinary binds an empty
 * LOB from emptyBlob when the running inline total would reach 4000 bytes, and it queues the bytes
 * in blobValues. writeBlobs later copies each queued array into the matching LOB locator of a
 * one-row result set.
 */
package com.selsaza.psnext.dbinterface;

import com.selsaza.psnext.util.Log;

import java.io.IOException;
import java.io.OutputStream;
import java.sql.Blob;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Iterator;

import oracle.sql.BLOB;

/**
 * This class isolates all the Oracle Thin driver dependencies related to LOBs into one class.
 */


public class OracleSupport {
    private static Log log = Log.getLoggerFor(OracleSupport.class);

    /**
     * The result set must hold exactly one row whose columns 1 to n are the LOBs in the same order
     * as blobValues. No row, a second row, or a column that is not an oracle.sql.BLOB each raise
     * DBInterfaceException.
     */
    public static void writeBlobs(ResultSet rs, ProcessColControl control) throws DBInterfaceException, SQLException, IOException
    {
        try {
            if (!rs.next()) {
                throw new DBInterfaceException(null,
                                               "Failed to retrieve LOB pointer in Oracle Thin blob processing.");
            }

            int fieldNumber = 1;
			// writing the data through the blob streams
            Iterator i = control.blobValues.iterator();
            while (i.hasNext()) {
                byte []b = (byte[])i.next();
                BLOB blob = (BLOB)rs.getObject(fieldNumber++);
                OutputStream outputStream = blob.getBinaryOutputStream();
                try {
                int chunkSize = blob.getChunkSize();
                // Writes in chunks of the LOB's chunk size, shrinking only the last one, so a
                // chunk size of 100 and 250 bytes give writes of 100, 100 and 50; an empty array
                // writes nothing.
                for (int offset = 0; offset < b.length; offset += chunkSize) {
                    chunkSize = Math.min(chunkSize, b.length - offset);
                    outputStream.write(b, offset, chunkSize);
                }

				if (log.isDebugEnabled()) {
					log.debug("Thin blob written. size: " + Integer.toString(b.length));
				}

                } finally {
                    // Closed even when a write fails.
                    outputStream.close();
                }
            }

            if (rs.next()) {
                throw new DBInterfaceException(null,
                                               "Non Unique record in Oracle Thin blob processing.");
            }
        } catch (ClassCastException e) { // Exception from oracle.sql.BLOB cast
            throw new DBInterfaceException(e,
                                           "Trying to process non Oracle database using Oracle Thin blobs.");
        }
    }

    public static Blob emptyBlob() throws SQLException {
        return oracle.sql.BLOB.empty_lob();
    }
}
