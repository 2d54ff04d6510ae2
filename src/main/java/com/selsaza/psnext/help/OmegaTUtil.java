/*
 * Reads and writes translation memories in TMX format using the OmegaT library. readTmxSegments
 * parses a file into source and translation StringEntry pairs, which loadLegacyTM wraps in a
 * LegacyTM named after the file. writeTmx prints such a list back by hand as TMX 1.1 XML with
 * English as the source language, and loadTmx and saveTmx forward to these methods.
 */
package com.selsaza.psnext.help;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

import org.omegat.core.data.LegacyTM;
import org.omegat.core.data.StringEntry;
import org.omegat.core.data.TransMemory;
import org.omegat.util.Language;
import org.omegat.util.OStrings;
import org.omegat.util.RuntimePreferences;
import org.omegat.util.StaticUtils;
import org.omegat.util.TMXReader;

public class OmegaTUtil {

	public static LegacyTM loadLegacyTM (File tmxFile, String srcLangCode, String targetLangCode) throws IOException {
		List<StringEntry> l = readTmxSegments(tmxFile.getAbsolutePath(), srcLangCode, targetLangCode);
		
		// The memory takes the file name, not the full path, as its name.
		return new LegacyTM(tmxFile.getName(), l);
		
	}
	public static  List<StringEntry> readTmxSegments(String tmxfile,
			String sourceLocale, String targetLocale) throws IOException {
		Language srcLang = new Language(sourceLocale);
		Language targetLang = new Language(targetLocale);
		
		TMXReader reader = new TMXReader("UTF-8", srcLang, targetLang, false);
		reader.loadFile(tmxfile, false);
		List<TransMemory> strings = new ArrayList<TransMemory>();
		 List<StringEntry> ses = null; 
		TransMemory s;

		int nSegments = reader.numSegments();
		ses = new ArrayList<StringEntry>(nSegments);
		StringEntry se; 
		// Segments are kept in reader order, one entry per segment, each carrying its translation.
		for (int i = 0; i < nSegments; i++) {
			String src = reader.getSourceSegment(i);
			String trans = reader.getTargetSegment(i);
			s = new TransMemory(src, trans, tmxfile);
			strings.add(s);
			
			se = new StringEntry(src);
			se.setTranslation(trans);
			ses.add(se);
			
		}
		
		return ses;
	}

	public static void writeTmx(String file, List<StringEntry> strings,
			String targetLang) throws IOException {
		boolean isExportSegmentation = true;
		String segmentation = "paragraph";
		boolean isExportUntranslatedAsEmpty = false;
		RuntimePreferences.PSEUDO_TRANSLATE_TYPE pseudoTranslationType = RuntimePreferences.PSEUDO_TRANSLATE_TYPE.EQUAL;
		Language defaultSourceLang = new Language("EN-US");
		Language defaultTargetLang = new Language("ES");
		String sourceLocale = "EN-US";

		FileOutputStream fos = new FileOutputStream(file);
		OutputStreamWriter osw = new OutputStreamWriter(fos, "UTF-8");
		PrintWriter out = new PrintWriter(osw);

		String omegatVersion = "1.0";
		// The version text is "1.0", with "_" and the update number appended unless that number is
		// "0".
		if (!OStrings.UPDATE.equals("0")) {
			omegatVersion += '_' + OStrings.UPDATE;
		}

		// Fixed at false, so the header uses the TMX 1.1 DOCTYPE and version.
		boolean tmx14 = false;
		out.println("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
		
		if(tmx14)
			out.println("<!DOCTYPE tmx SYSTEM \"tmx14.dtd\">");	
		else
			out.println("<!DOCTYPE tmx SYSTEM \"tmx11.dtd\">");	
		
		if(tmx14)
			out.println("<tmx version=\"1.4\">");	
		else
			out.println("<tmx version=\"1.1\">");
		
		out.println("  <header");
		out.println("    creationtool=\"PSNext\"");
		out.println("    creationtoolversion=\"" + omegatVersion + "\"");
		out.println("    segtype=\"" + segmentation + "\"");
		out.println("    o-tmf=\"OmegaT TMX\"");
		out.println("    adminlang=\"EN-US\"");
		out.println("    srclang=\"" + sourceLocale + "\"");
		out.println("    datatype=\"plaintext\"");
		out.println("  >");
		out.println("  </header>");
		out.println("  <body>");

		//tmx 1.1 lang attr is "lang"
		String langAttr = tmx14 ? "xml:lang" : "lang";
		
		String src, trans;

		for (StringEntry seg : strings) {
			// Tags are stripped from both the source and the translation before export.
			src = (isExportSegmentation) ? StaticUtils.stripTags(seg.getSrcText())
					: seg.getSrcText();
			if (!isExportUntranslatedAsEmpty) {
				trans = (isExportSegmentation) ? StaticUtils.stripTags(seg.getTranslation()) : seg.getTranslation();
				// Entries whose stripped translation is empty are left out of the file.
				if (trans.length() == 0) {
					continue;
				}
			} else {
				if(pseudoTranslationType.equals(RuntimePreferences.PSEUDO_TRANSLATE_TYPE.EQUAL))
					trans = src;
				else 
					trans = "";
			}
			
			// Escapes the text so it can sit inside the seg element.
			src = StaticUtils.makeValidXML(src);
			trans = StaticUtils.makeValidXML(trans);

			out.println("    <tu>");
			out.println("      <tuv " + langAttr + "=\"" + sourceLocale + "\">");
			out.println("        <seg>" + src + "</seg>");
			out.println("      </tuv>");
			// The target code is uppercased; for example, "es" is written as "ES".
			out.println("      <tuv "
					+ langAttr + "=\"" + targetLang.toUpperCase() + "\">");
			out.println("        <seg>" + trans + "</seg>");
			out.println("      </tuv>");
			out.println("    </tu>");
		}
		
		out.println("  </body>");
		out.println("</tmx>");
		
		out.close();
		// PrintWriter does not throw on write errors, so its error flag is checked after closing
		// to report any failure.
		if (out.checkError()) {
			throw new IOException("Error writing TMX file " + file);
		}
	}

	public static LegacyTM loadTmx(File tmxFile, String srcLangCode, String targetLangCode) throws IOException {
		return loadLegacyTM(tmxFile, srcLangCode, targetLangCode);
	}

	public static void saveTmx(String file, List<StringEntry> strings, String targetLang) throws IOException {
		writeTmx(file, strings, targetLang);
	}
}
