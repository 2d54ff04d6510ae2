package com.selsaza.psnext.collaboration;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.dbinterface.DBMetaData;
import com.selsaza.psnext.dbinterface.DBReqHeader;
import com.selsaza.psnext.dbinterface.Database;
import com.selsaza.psnext.dbinterface.PersistentObject;
import com.selsaza.psnext.framework.DomainConfig;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.framework.SessionData;
import com.selsaza.psnext.servlet.PSServlet;
import com.selsaza.psnext.util.ExtException;
import com.selsaza.psnext.util.Log;
import com.selsaza.psnext.util.ServletConnection;
import com.selsaza.psnext.util.Util;

import java.io.ByteArrayInputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;

public class FilePlaintextExtractionReqProcessor {
	private static Log log = Log.getLoggerFor(FilePlaintextExtractionReqProcessor.class);

	/**
	 * Determines whether a plaintext and/or Solr index should be generated for the file. If so, issues a request
	 * to the server to do the work.
	 *
	 * @param fileName name of the file including extension
	 * @param fileOrPostId ID of the file or post the binary file belongs to
	 * @param binaryFileId ID of the binary file
	 * @param fileSize size of the file in bytes
	 * @param forceIndexImmediately passed on to the server together with the request
	 * @return true when the file is skipped or the request was sent
	 */
	public static boolean requestPlaintextStorage(String fileName, long fileOrPostId, long binaryFileId, int fileSize, boolean forceIndexImmediately) throws ExtException {
		String localFileName = new String(fileName);

		if(Util.getSandbox().getIssueTypeObject().getCustomIcons()) {
			if(!isArchiveOrDocumentFile(localFileName))
				return true;
		}
		else {
			if(!isExtractableFile(localFileName))
				return true;
		}

		ServletConnection sc = null;
		try {
			sc = new ServletConnection(Client.getSession(), "storeFilePlaintext");
			sc.getOutputStream().writeObject(Client.getRequestHeader());
			sc.getOutputStream().writeLong(fileOrPostId);
			sc.getOutputStream().writeLong(binaryFileId);
			sc.getOutputStream().writeInt(fileSize);
			sc.getOutputStream().writeObject(localFileName);
			sc.getOutputStream().writeBoolean(forceIndexImmediately);
			sc.getOutputStream().writeObject(Util.getLanguage());
			sc.send();
			sc.readResponse();
			sc.close();
		} catch (Throwable t) {
			if (sc != null) {
				try {
					sc.close();
				} catch (Throwable ignored) {
				}
			}
			throw ExtException.wrap(t, "Failed while requesting plaintext extraction of binary file ID " + binaryFileId);
		}
		return true;
	}

	public static void handlePlaintextExtractionRequest(ObjectInputStream inputStream, ObjectOutputStream outputStream, SessionData sessionData) throws ExtException {
		DBReqHeader reqHeader = null;
		long fileOrPostId;
		long binaryFileId;
		long fileSize;
		String fileName;
		boolean forceIndexImmediately;
		String storageKey;

		try {
			reqHeader = (DBReqHeader) inputStream.readObject();
			fileOrPostId = inputStream.readLong();
			binaryFileId = inputStream.readLong();
			fileSize = inputStream.readInt();
			fileName = (String) inputStream.readObject();
			forceIndexImmediately = inputStream.readBoolean();
			storageKey = (String) inputStream.readObject();
			inputStream.close();

			extractPlaintext(reqHeader, sessionData, fileOrPostId, binaryFileId, fileSize, fileName, forceIndexImmediately, storageKey);

		} catch (Throwable t) {
			throw ExtException.wrap(t, "Failed while performing file plaintext extraction request " + "(FilePlaintextExtractionReqProcessor.doFilePlaintextExtractionReq()).");
		}

		// send OK response
		try {
			outputStream.writeObject("basicSuccess");
			outputStream.flush();
		} catch (Throwable t) {
			ExtException ee = ExtException.wrap(t, "Failed while writing identifier response " + "(FilePlaintextExtractionReqProcessor.doFilePlaintextExtractionReq()).");
			log.error(ee.buildReport());
		}
	}

	public static void extractPlaintext(DBReqHeader reqHeader, SessionData sessionData, long fileOrPostId, long binaryFileId, long fileSize, String fileName, boolean forceIndexImmediately, String storageKey) throws ExtException {
		Database db = null;
		try {
			// get file from the database
			db = new Database(reqHeader.getConnParam(), reqHeader.getMetaData(), reqHeader.getTimeout());
			DBMetaData mdata = reqHeader.getMetaData();
			ArrayList<PersistentObject> filePieces = selectObjects(db, "com.selsaza.psnext.collaboration.ForumAttachment", " WHERE " + ForumAttachmentTable.internalIdColumn.getFullName(mdata) + " = " + Long.toString(binaryFileId) + " ORDER BY " + ForumAttachmentTable.segmentColumn.getFullName(mdata));

			// get sandbox to find out whether Solr indexing is used
			Sandbox sb = DomainConfig.getServerSandboxCopy(db, reqHeader, sessionData);
			boolean useSolr = sb.getIssueTypeObject().getCustomIcons();

			Iterator<PersistentObject> it = filePieces.iterator();
			String fileKey = null;

			// build file in memory
			byte[] fileBytes = new byte[(int) fileSize];
			int offset = 0;
			while (it.hasNext()) {
				ForumAttachment fp = (ForumAttachment) it.next();
				fileKey = fp.getStorageKey();
				System.arraycopy(fp.content, 0, fileBytes, offset, fp.content.length);
				offset += fp.content.length;
			}

			// close database as soon as possible
			if (db != null)
				db.getConnection().close();

			String fileText = "";
			if (useSolr) {
				SolrServerMethods.indexAttachment(sb, fileBytes, fileName, fileOrPostId, binaryFileId, reqHeader, forceIndexImmediately);
			} else {
				// use the file name to determine whether the document
				// is a simple text file or not
				ByteArrayInputStream bais = new ByteArrayInputStream(fileBytes);
				if (isPlainTextFile(fileName))
				{
					if (fileKey != null && fileKey.length() > 0)
						fileText = new String(fileBytes, fileKey);
					else
						fileText = new String(fileBytes);
				}
				else
					fileText = FileTextExtractor.extractText2(fileName, bais);
				// strip out null characters
				fileText = fileText.replace('\0', ' ');

				// save
				DomainConfig dc;
				dc = PSServlet.getConfigData(reqHeader.getConnParam().getDomainPath());
				int len = 3600;
				if (dc != null) {
					len = dc.getColLength(FileSearchTable.fileContent);
				}
				ArrayList plainText = buildFragments(fileText, fileOrPostId, binaryFileId, storageKey, len);
				saveFragments(plainText, reqHeader, sessionData);
			}
		} catch (Throwable t) {
			throw ExtException.wrap(t, "Failed while performing plaintext extraction of binary file ID " + binaryFileId);
		} finally {
			try {
				if (db != null)
					db.getConnection().close();
			} catch (SQLException ex) {
			}
		}
	}

	/**
	 * Concatenates the file or post ID with the domain name of the request header to create a key.
	 *
	 * @param fileOrPostID
	 * @param reqHeader
	 */
	public static String buildFileKey(long fileOrPostID, DBReqHeader reqHeader) {
		return Long.toString(fileOrPostID) + "@" + reqHeader.getConnParam().getDomainPath();
	}

	/**
	 * Utility method for splitting up a string into its component parts and
	 * placing each into a fragment suitable for saving to the database.
	 *
	 * @param plainText
	 *            String to be split
	 * @param folder_id
	 *            ID of the file or post containing this file
	 * @param file_id
	 *            ID of the binary file represented by the string
	 * @param language
	 *            passed on to the string splitting
	 * @param maxStringLength
	 *            Maximum length of the string to place in a separate fragment
	 * @return Collection of fragment objects
	 */
	private static ArrayList buildFragments(String plainText, long folder_id, long file_id, String language, int maxStringLength) {
		ArrayList list = new ArrayList();

		// structure the data into fragments
		ArrayList pieces = Util.splitText(plainText, maxStringLength, 256, language);

		// create a fragment for each piece, with an incremented number
		for (int i = 0; i < pieces.size(); i++) {
			FilePlaintextFragment fp = new FilePlaintextFragment();
			fp.setDBstate(2);
			fp.setFragmentNumber(i);
			fp.setFileOrPostId(folder_id);
			fp.setBinaryFileId(file_id);
			fp.setContent((String) pieces.get(i));
			list.add(fp);
		}

		return list;
	}

	/**
	 * Saves a set of file fragment objects after analysis of the file.
	 *
	 * @param fergs
	 *            Collection of file fragments
	 * @param reqHeader
	 *            Request header used to open the database
	 * @param sessionData
	 *            Session data used for saving
	 */
	private static void saveFragments(ArrayList fergs, DBReqHeader reqHeader, SessionData sessionData) throws Exception {
		Database db = null;
		boolean errors = false;

		try {
			db = new Database(reqHeader.getConnParam(), reqHeader.getMetaData(), reqHeader.getTimeout());
			db.getConnection().setAutoCommit(false);
			if (fergs != null) {
				Iterator it = fergs.iterator();
				while (it.hasNext()) {
					FilePlaintextFragment fp = (FilePlaintextFragment) it.next();
					if (fp.getDBstate() == 2) {
						fp.insert(db, sessionData, null);
					}
				}
			}
		} catch (Throwable t) {
			errors = true;
			throw ExtException.wrap(t, "Error saving plaintext fragments:");
		} finally {
			if (db != null) {
				try {
					if (errors)
						db.getConnection().rollback();
					else
						db.getConnection().commit();
				} finally {
					db.getConnection().close();
				}
			}
		}
	}

	/**
	 * Utility method for selecting a set of objects from the database given a specific class and a restriction to place on the query.
	 *
	 * @param db
	 *            Database pointer
	 * @param className
	 *            Class of objects to retrieve
	 * @param selectStatement
	 *            SQL WHERE clause to use for this operation
	 * @return ArrayList of objects
	 */
	public static ArrayList selectObjects(Database db, String className,
			String selectStatement) throws ExtException {
		ArrayList list = new ArrayList();

		ResultSet rs = null;
		try {
			// create a blank object to run the select
			rs = ((PersistentObject) Class.forName(
					className).newInstance()).select(db, selectStatement, null);

			// add objects from each result row
			while (rs.next()) {
				// create an object from each of the returned search rows
				PersistentObject returnObject = (PersistentObject) Class.forName(className)
						.newInstance();
				// load each field of the object
				returnObject.loadFromResultSet(rs, db.getMetaData(), null);
				list.add(returnObject);
			}
		} catch (Throwable t) {
			throw ExtException.wrap(t, "Failed to gather data in FilePlaintextExtractionReqProcessor.");
		} finally {
			PersistentObject.close(rs);
		}
		return list;
	}

	/**
	 * Determine if a file is a simple, 8-bit text file.
	 *
	 * @param fileName
	 * @return true if the file is not a binary file
	 */
	public static boolean isPlainTextFile(String fileName) {
		String lowerCaseFileName = fileName.toLowerCase();
		if (lowerCaseFileName.endsWith(".txt") || lowerCaseFileName.endsWith(".htm") || lowerCaseFileName.endsWith(".html") || lowerCaseFileName.endsWith(".csv") || lowerCaseFileName.endsWith(".xml"))
			return true;
		else
			return false;
	}

	/**
	 * Determine if file name (presumably is of useful archive or
	 * document/spreadsheet/presentation format and should be analyzed.
	 *
	 * @param fileName
	 *            Name of the file including extension
	 * @return true if file should be analyzed
	 */
	public static boolean isArchiveOrDocumentFile(String fileName) {
		String lowerCaseFileName = fileName.toLowerCase();
		if (lowerCaseFileName.endsWith(".tar") || lowerCaseFileName.endsWith(".jar") || lowerCaseFileName.endsWith(".zip") || lowerCaseFileName.endsWith(".bzip2") || lowerCaseFileName.endsWith(".gz") || lowerCaseFileName.endsWith(".tgz") || lowerCaseFileName.endsWith(".doc") || lowerCaseFileName.endsWith(".xls") || lowerCaseFileName.endsWith(".ppt") || lowerCaseFileName.endsWith(".rtf") || lowerCaseFileName.endsWith(".pdf") || lowerCaseFileName.endsWith(".html") || lowerCaseFileName.endsWith(".xhtml") || lowerCaseFileName.endsWith(".txt") || lowerCaseFileName.endsWith(".csv") || lowerCaseFileName.endsWith(".odt") || lowerCaseFileName.endsWith(".ott") || lowerCaseFileName.endsWith(".odg") || lowerCaseFileName.endsWith(".otg") || lowerCaseFileName.endsWith(".odp") || lowerCaseFileName.endsWith(".otp") || lowerCaseFileName.endsWith(".ods") || lowerCaseFileName.endsWith(".ots") || lowerCaseFileName.endsWith(".odc") || lowerCaseFileName.endsWith(".odf") || lowerCaseFileName.endsWith(".otf") || lowerCaseFileName.endsWith(".odm") || lowerCaseFileName.endsWith(".oth") || lowerCaseFileName.endsWith(".bmp") || lowerCaseFileName.endsWith(".gif") || lowerCaseFileName.endsWith(".png") || lowerCaseFileName.endsWith(".jpeg") || lowerCaseFileName.endsWith(".tiff") || lowerCaseFileName.endsWith(".mp3") || lowerCaseFileName.endsWith(".aiff") || lowerCaseFileName.endsWith(".au") || lowerCaseFileName.endsWith(".midi") || lowerCaseFileName.endsWith(".wav") || lowerCaseFileName.endsWith(".pst") || lowerCaseFileName.endsWith(".xml") || lowerCaseFileName.endsWith(".class"))
			return true;
		else
			return false;
	}

	/**
	 * Determine if a file should be analyzed (some formats are not useful to push as plaintext to the user)
	 *
	 * @param fileName
	 *            Name of the file including extension
	 * @return true if file should be analyzed
	 */
	public static boolean isExtractableFile(String fileName) {
		String lowerCaseFileName = fileName.toLowerCase();
		if (lowerCaseFileName.endsWith(".txt") || lowerCaseFileName.endsWith(".htm") || lowerCaseFileName.endsWith(".doc") || lowerCaseFileName.endsWith(".xls") || lowerCaseFileName.endsWith(".pdf") || lowerCaseFileName.endsWith(".rtf") || lowerCaseFileName.endsWith(".html") || lowerCaseFileName.endsWith(".csv") || lowerCaseFileName.endsWith(".xml"))
			return true;
		else
			return false;
	}

}
