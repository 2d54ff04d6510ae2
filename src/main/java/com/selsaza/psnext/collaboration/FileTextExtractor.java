package com.selsaza.psnext.collaboration;

import com.selsaza.psnext.util.Log;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.StringWriter;

import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.rtf.RTFEditorKit;

import org.apache.log4j.Level;
import org.apache.poi.hssf.eventusermodel.HSSFEventFactory;
import org.apache.poi.hssf.eventusermodel.HSSFRequest;
import org.apache.poi.poifs.filesystem.POIFSFileSystem;
import org.pdfbox.pdmodel.PDDocument;
import org.pdfbox.util.PDFTextStripper;
import org.textmining.text.extraction.WordExtractor;

public class FileTextExtractor {
	private static Log log = Log.getLoggerFor(CollaborationUtilities.class);
	private static RTFEditorKit rtfEditorKit = new RTFEditorKit();

	/**
	 * Method that obtains plaintext from a stream of binary data representing a file.
	 *
	 * @param fileName
	 *            the file name
	 * @param bais
	 *            the stream of binary data
	 * @return the text output value
	 */
	public static String extractText2(String fileName, ByteArrayInputStream bais) {
		String fileText = "";
		String lowerFileName = fileName.toLowerCase();

		try
		{
			if (lowerFileName.endsWith(".xls"))										// Excel 97-2003
				fileText = extractExcelText(bais);
			if (lowerFileName.endsWith(".doc"))										// Word 97-2003
				fileText = extractWordText(bais);
			if (lowerFileName.endsWith(".pdf"))										// PDF
				fileText = extractPdfText(bais);
			if (lowerFileName.endsWith(".rtf"))										// RTF
				fileText = extractRtfText(bais);
		}
		catch(Exception e0)
		{
			log.debug("Exception during FileTextExtraction occurred (this is generally harmless), for file " + fileName);
		}
		return fileText;
	}

	/**
	 * Pull plaintext from an input stream of RTF data.
	 *
	 * @param inputStream
	 *            the input stream
	 * @return the extracted text
	 */
	public static String extractRtfText(InputStream inputStream) throws Exception {
		DefaultStyledDocument doc = new DefaultStyledDocument();
		// Insert the whole text of the RTF file
		rtfEditorKit.read(inputStream, doc, 0);
		return (doc.getText(0, doc.getLength()));
	}

	/**
	 * Pull plaintext from PDF file
	 *
	 * @param inputStream
	 *            the input stream of PDF data
	 * @return extracted text
	 */
	public static synchronized String extractPdfText(InputStream inputStream) throws Exception {
		// suppress oversized text messages from PDFBox
		org.apache.log4j.Level logLevel = Log.getRootLogger().getLevel();
		Log.getRootLogger().setLevel(org.apache.log4j.Level.FATAL);

		PDFTextStripper stripper = new PDFTextStripper();
		stripper.setLineSeparator("\n");

		PDDocument doc = null;
		StringWriter output = new StringWriter();

		try
		{
			doc = PDDocument.load(inputStream);
			output = new StringWriter();
			stripper.writeText(doc, output);
		}
		catch(Exception e0)
		{

		}
		finally
		{
			Log.getRootLogger().setLevel(logLevel);
			if (doc != null)
				doc.close();
		}

		output.flush();
		return output.toString();
	}

	/**
	 * Pull plaintext from Word file
	 *
	 * @param bais
	 *            the input stream of Word data
	 * @return extracted text
	 */
	public static String extractWordText(InputStream bais) throws Exception {
		WordExtractor we = new WordExtractor();
		return we.extractText(bais);
	}

	/**
	 * Given an input stream with Excel File Format data in it, pull out the plaintext.
	 *
	 * @param bais
	 *            the input stream
	 * @return the Excel extracted text
	 */
	public static String extractExcelText(InputStream bais) throws Exception {
		POIExcelScanner s = new POIExcelScanner();

		InputStream din = new POIFSFileSystem(bais).createDocumentInputStream("Workbook");
		HSSFRequest req = new HSSFRequest();
		s.reset();
		req.addListenerForAllRecords(s);
		HSSFEventFactory factory = new HSSFEventFactory();
		try {
			factory.processEvents(req, din);
		} catch (Exception ex) {
			log.debug("Exception occurred while attempting to parse Excel file; not all content could be read successfully.");
		}
		bais.close();
		din.close();

		return s.getText().toString();
	}

}
