package com.selsaza.psnext.spreadsheet;

import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.Document;
import javax.swing.text.GapContent;
import javax.swing.text.StyleContext;
import javax.swing.text.StyledEditorKit;

/**
 * Each default document gets a 256-character initial gap buffer and its own StyleContext, so
 * styles are not shared between documents.
 */
public class GridCellTextAreaRenderer$2 extends StyledEditorKit {
    @Override
    public Document createDefaultDocument() {
        return new DefaultStyledDocument(new GapContent(256), new StyleContext());
    }
}
