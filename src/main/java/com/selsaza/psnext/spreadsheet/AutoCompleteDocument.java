package com.selsaza.psnext.spreadsheet;

public class AutoCompleteDocument extends javax.swing.text.PlainDocument {
}
