package com.selsaza.psnext.mail;

import java.io.IOException;
import java.io.StringReader;

import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.html.HTMLEditorKit;

/**
 * Turns the text of an e-mail body into the plain text sent as the message's text part: HTML markup
 * is parsed and only its text is kept; text without markup is returned as it is.
 */
public class FormatConverter {

    public static String toPlainText(String text) throws IOException, BadLocationException {
        if (text == null)
            return "";
        if (text.toLowerCase().indexOf("<html") < 0)
            return text;
        HTMLEditorKit kit = new HTMLEditorKit();
        Document doc = kit.createDefaultDocument();
        doc.putProperty("IgnoreCharsetDirective", Boolean.TRUE);
        kit.read(new StringReader(text), doc, 0);
        return doc.getText(0, doc.getLength()).trim();
    }
}
