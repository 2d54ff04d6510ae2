package com.selsaza.psnext.collaboration;

import javax.swing.JTextArea;

// This class expands the JTextArea to enable word wrapping.
public class ForumMessageTextArea extends JTextArea {

	public static final long serialVersionUID = 1651026848410019855L;

	@Override
	public boolean getScrollableTracksViewportWidth() {
		return true;
	} // getScrollableTracksViewportWidth()
} // class ForumMessageTextArea
