package com.selsaza.psnext.collaboration;

import com.selsaza.psnext.dbinterface.DBMetaData;
import com.selsaza.psnext.dbinterface.DBReqHeader;
import com.selsaza.psnext.dbinterface.Database;
import com.selsaza.psnext.framework.DomainConfig;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.framework.SessionData;
import com.selsaza.psnext.servlet.PSServlet;
import com.selsaza.psnext.util.LinkedNodeList;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.solr.client.solrj.SolrQuery;
import org.apache.solr.client.solrj.SolrServer;
import org.apache.solr.client.solrj.impl.CommonsHttpSolrServer;
import org.apache.solr.client.solrj.request.AbstractUpdateRequest;
import org.apache.solr.client.solrj.request.ContentStreamUpdateRequest;
import org.apache.solr.client.solrj.response.QueryResponse;
import org.apache.solr.common.SolrDocument;
import org.apache.solr.common.SolrDocumentList;

/*
 * SolrServerMethods connects to an online Solr server and allows server side functions.
 * All content indexing, and searching will be done by this class.
 */
public class SolrServerMethods {

	/*
	 * This method takes a query to search for and returns a list of search results
	 * (forum file ids with a highlight) within the domain that have a match.
	 */
	public static List searchDocuments(DBReqHeader rh, Database db, SessionData sd, String toSearch,
			boolean attachmentsOnly) throws Throwable {

		// Results List
		ArrayList results = new ArrayList();

		// Connect to the server
		Sandbox sb = DomainConfig.getServerSandboxCopy(db, rh, sd);
		SolrServer server = new CommonsHttpSolrServer(sb.getIssueTypeObject().getIconName());

		// Build a query
		SolrQuery query = new SolrQuery();

		// The user query is grouped so it cannot escape the domain restriction
		String fullQuery = "(" + toSearch + ") AND domain:" + rh.getConnParam().getDomainPath();
		if (attachmentsOnly) {
			fullQuery = fullQuery + " AND attachment:true";
		} else {
			fullQuery = fullQuery + " AND attachment:false";
		}
		query.setQuery(fullQuery);

		query.setHighlight(true).setHighlightSnippets(1);
		query.setParam("hl.fl", new String[] { "text" });
		query.setParam("hl.simple.pre", new String[] { "<B>" });
		query.setParam("hl.simple.post", new String[] { "</B>" });

		// Execute the query, and return results
		QueryResponse response = server.query(query);
		SolrDocumentList docs = response.getResults();

		if (docs.size() == 0) {
			return results;
		}

		Iterator iter = docs.iterator();

		while (iter.hasNext()) {
			SolrDocument resultDoc = (SolrDocument) iter.next();

			SolrSearchResult result = new SolrSearchResult(Long.parseLong(resultDoc.getFieldValue("fid").toString()));

			String id = (String) resultDoc.getFieldValue("id");

			if (response.getHighlighting().get(id) != null) {
				List<String> highlightSnippets = (List) response.getHighlighting().get(id).get("text");
				if (highlightSnippets != null && highlightSnippets.size() > 0) {
					result.setHighlight(highlightSnippets.get(0));
				}
			}
			results.add(result);
		}
		return results;

	}

	/**
	 * Delete documents from the Solr index
	 * 
	 * @param rh
	 * @param db
	 * @param sd
	 * @param deleteID
	 * 
	 * @return void
	 */
	public static void deleteDocuments(DBReqHeader rh, Database db, SessionData sd, String deleteID) throws Throwable {

		// Connect to the server
		Sandbox sb = DomainConfig.getServerSandboxCopy(db, rh, sd);
		SolrServer server = new CommonsHttpSolrServer(sb.getIssueTypeObject().getIconName());

		// The id is a query on the file or post ids ("*" all of them, "* AND attachid:N" those of
		// an attachment), grouped so it cannot escape the domain restriction
		server.deleteByQuery("fid:(" + deleteID + ") AND domain:" + rh.getConnParam().getDomainPath());
		server.commit();

		return;
	}

	public static Long countDocuments(DBReqHeader rh, Database db, SessionData sd) throws Throwable {

		// Connect to the server
		Sandbox sb = DomainConfig.getServerSandboxCopy(db, rh, sd);
		SolrServer server = new CommonsHttpSolrServer(sb.getIssueTypeObject().getIconName());

		SolrQuery query = new SolrQuery();
		query.setQuery("*:* AND domain:" + rh.getConnParam().getDomainPath());
		QueryResponse response = server.query(query);
		SolrDocumentList docs = response.getResults();

		Long rc = new Long(docs.getNumFound());

		return rc;
	}

	/**
	 * Reindex stored documents and post attachments whose id is at least the given value
	 * 
	 * @param rh
	 * @param db
	 * @param sd
	 * @param since
	 * @return boolean
	 */
	public static boolean reindexSince(DBReqHeader rh, Database db, SessionData sd, long since) throws Throwable {

		DomainConfig copyConfig = PSServlet.getConfigData(rh.getConnParam().getDomainPath());
		String defaultEncoding = null;
		if (copyConfig != null) {
			defaultEncoding = copyConfig.getDBEncoding();
		}

		DBMetaData md = rh.getMetaData();

		/*
		 * Get the current version of each file, starting from the given id
		 */

		// Begin with a generic filter
		String fDocuments = " WHERE " + ForumFileTable.internalId.getFullName(md) + " >= " + Long.toString(since);

		fDocuments += " AND (" + ForumFileTable.currentVersion.getFullName(md) + " = "
				+ ForumFileVersionTable.internalId.getFullName(md) + ")";
		fDocuments += " AND (" + ForumFileTable.internalId.getFullName(md) + " = "
				+ ForumFileVersionTable.fileId.getFullName(md) + ")";

		ArrayList files = (ArrayList) FilePlaintextExtractionReqProcessor.selectObjects(db,
				"com.selsaza.psnext.collaboration.ForumFileAttachmentLink", fDocuments + " ORDER BY "
						+ ForumFileTable.internalId.getFullName(md));

		for (Iterator iter = files.iterator(); iter.hasNext();) {

			ForumFileAttachmentLink ff = (ForumFileAttachmentLink) iter.next();

			if (FilePlaintextExtractionReqProcessor.isArchiveOrDocumentFile(ff.getFileName())) {
				FilePlaintextExtractionReqProcessor.extractPlaintext(rh, sd, ff.getFileId(), ff.getLinkId(),
						ff.getFileSize(), ff.getFileName(), false, defaultEncoding);

			}
		}

		/*
		 * Get the posts and their attachments, starting from the given id
		 */

		fDocuments = ForumPostTable.internalId.getFullName(md) + " >= " + Long.toString(since);

		ArrayList posts = (ArrayList) FilePlaintextExtractionReqProcessor.selectObjects(db,
				"com.selsaza.psnext.collaboration.ForumPostAttachmentLink", " WHERE " + fDocuments + " ORDER BY "
						+ ForumPostTable.internalId.getFullName(md));

		for (Iterator i = posts.iterator(); i.hasNext();) {

			ForumPostAttachmentLink fp = (ForumPostAttachmentLink) i.next();

			LinkedNodeList atts = fp.getAttachments();

			// No attachments? Continue!
			if (atts == null || atts.size() <= 0) {
				continue;
			}

			// Go through each attachment
			for (Iterator ic = atts.iterator(); ic.hasNext();) {
				ForumAttachmentLink fl = (ForumAttachmentLink) ic.next();

				if (FilePlaintextExtractionReqProcessor.isArchiveOrDocumentFile(fl.getName())) {
					FilePlaintextExtractionReqProcessor.extractPlaintext(rh, sd, fp.getPostId(), fl.getAttachmentId(),
							fl.getSize(), fl.getName(), true, defaultEncoding);
				}
			}
		}

		return true;
	}

	/**
	 * Create a Solr document and index it
	 * 
	 * @param sb
	 * @param data
	 * @param fileName
	 * @param fid
	 * @param attachID
	 * @param rh
	 * @param doAttachments
	 * @return boolean
	 */
	public static boolean indexAttachment(Sandbox sb, byte[] data, String fileName, long fid, long attachID,
			DBReqHeader rh, boolean doAttachments) throws Throwable {

		// Create a temporary file in the File System
		File tempFile = File.createTempFile("SolrX", fileName);
		try {

		// Dump the file out
		FileOutputStream fos = new FileOutputStream(tempFile);
		fos.write(data);
		fos.flush();
		fos.close();

		// Index the document'd contents
		SolrServer server = new CommonsHttpSolrServer(sb.getIssueTypeObject().getIconName());

		if (!doAttachments) {
			server.deleteByQuery("fid:" + fid + " AND attachment:false AND domain:" + rh.getConnParam().getDomainPath());
		}

		ContentStreamUpdateRequest req = new ContentStreamUpdateRequest("/update/extract");

		req.addFile(tempFile);

		req.setParam("literal.id", FilePlaintextExtractionReqProcessor.buildFileKey(attachID, rh));
		req.setParam("literal.fid", Long.toString(fid));
		req.setParam("literal.attachid", Long.toString(attachID));
		req.setParam("literal.domain", rh.getConnParam().getDomainPath());

		String attachmentIndicator = "false";
		if (doAttachments) {
			attachmentIndicator = "true";
		}

		req.setParam("literal.attachment", attachmentIndicator);

		req.setAction(AbstractUpdateRequest.ACTION.COMMIT, true, true);
		server.request(req);
		} finally {
			// Delete the temporary file out of the File System
			tempFile.delete();
		}
		return true;
	}
}
