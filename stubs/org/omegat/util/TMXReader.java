/*
 * Stand-in for OmegaT (org.omegat, no registry serves it): reads the segments of a TMX file: for each translation unit the text of the source language and of the target language.
 */
package org.omegat.util;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class TMXReader
{
    private final String encoding;
    private final Language sourceLanguage;
    private final Language targetLanguage;
    private final boolean segmenting;
    private final List<String> sources = new ArrayList<String>();
    private final List<String> targets = new ArrayList<String>();

    public TMXReader(String encoding, Language sourceLanguage, Language targetLanguage, boolean segmenting)
    {
        this.encoding = encoding;
        this.sourceLanguage = sourceLanguage;
        this.targetLanguage = targetLanguage;
        this.segmenting = segmenting;
    }

    /** Reads the file's translation units that have both languages. */
    public void loadFile(String filename, boolean isProjectTMX) throws IOException
    {
        sources.clear();
        targets.clear();
        Document doc;
        try {
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            f.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            doc = f.newDocumentBuilder().parse(new File(filename));
        } catch (Exception e) {
            throw new IOException("Cannot read TMX file " + filename + ": " + e.getMessage(), e);
        }
        NodeList tus = doc.getElementsByTagName("tu");
        for (int i = 0; i < tus.getLength(); i++) {
            Element tu = (Element) tus.item(i);
            String src = null, trg = null;
            NodeList tuvs = tu.getElementsByTagName("tuv");
            for (int j = 0; j < tuvs.getLength(); j++) {
                Element tuv = (Element) tuvs.item(j);
                String lang = tuv.getAttribute("xml:lang");
                if (lang.length() == 0)
                    lang = tuv.getAttribute("lang");
                NodeList segs = tuv.getElementsByTagName("seg");
                String text = segs.getLength() > 0 ? segs.item(0).getTextContent() : "";
                if (matches(lang, sourceLanguage))
                    src = text;
                else if (matches(lang, targetLanguage))
                    trg = text;
            }
            if (src != null && trg != null) {
                sources.add(src);
                targets.add(trg);
            }
        }
    }

    private static boolean matches(String lang, Language l)
    {
        String code = lang.toUpperCase().replace('_', '-');
        return code.equals(l.getLanguage()) || code.startsWith(l.getLanguageCode().toUpperCase() + "-")
                || code.equals(l.getLanguageCode().toUpperCase());
    }

    public int numSegments()
    {
        return sources.size();
    }

    public String getSourceSegment(int i)
    {
        return sources.get(i);
    }

    public String getTargetSegment(int i)
    {
        return targets.get(i);
    }

    public String getEncoding()
    {
        return encoding;
    }

    public boolean isSegmenting()
    {
        return segmenting;
    }
}
