/*
 * Styled text document that ForumPost converts through ForumDocumentIOWrapper when it finds one
 * stored; its gap buffer starts at 512 units unless a length is given.
 */
package com.selsaza.psnext.collaboration;

import com.selsaza.psnext.customizedswing.DefaultStyledDocument;
import com.selsaza.psnext.customizedswing.GapContent;
import com.selsaza.psnext.customizedswing.StyleContext;

public class ForumPostDocument extends DefaultStyledDocument {

	public static final long serialVersionUID = -1777777777137677771L;



	public ForumPostDocument() {
		this(512);
	}

	public ForumPostDocument(int initialLength) {
		super(new GapContent(initialLength), new StyleContext());

	}

}
