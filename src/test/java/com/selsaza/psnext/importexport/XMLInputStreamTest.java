package com.selsaza.psnext.importexport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Point;
import java.io.ByteArrayInputStream;
import java.util.LinkedList;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.w3c.dom.Document;

/**
 * The stream ImportXML parses an import file through: the file's sections down to depth 2 go to
 * the document, its records (depth 3) are listed by position for the second pass, and the
 * sections named with addSection (ACL, ExtendedAttribute, Baseline) are kept out of the document.
 */
public class XMLInputStreamTest {

    @Test
    public void skippedSectionsLeaveTheDocumentWellFormed() throws Exception {
        String xml = "<?xml version=\"1.0\"?>\n<Project><Name>Bridge</Name>"
                + "<ACL><ACLItem><Type>3</Type></ACLItem></ACL>\n"
                + "<ExtendedAttributes><ExtendedAttribute><FieldID>Task.Text1</FieldID></ExtendedAttribute></ExtendedAttributes>\n"
                + "<Tasks><Task><Name>Piers</Name></Task><Task><Name>Deck</Name></Task></Tasks></Project>\n";
        LinkedList positions = new LinkedList();
        XMLInputStream in = new XMLInputStream(new ByteArrayInputStream(xml.getBytes("UTF-8")), 2, positions);
        in.addSection("ExtendedAttribute");
        in.addSection("ACL");
        in.addSection("Baseline");
        Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);

        assertEquals(0, doc.getElementsByTagName("ACL").getLength());
        assertEquals(1, doc.getElementsByTagName("ExtendedAttributes").getLength());
        assertEquals(1, doc.getElementsByTagName("Tasks").getLength());
        assertEquals(0, doc.getElementsByTagName("Task").getLength());
        // the records of the second pass: the ACL item, the attribute and the two tasks
        assertEquals(4, positions.size());
        Point last = (Point) positions.getLast();
        assertTrue(xml.substring(last.x, last.y).startsWith("<Task><Name>Deck</Name>"));
    }
}
