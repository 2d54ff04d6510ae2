package com.selsaza.psnext.collaboration;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Routes the create button to onCreate.
 */
public class ForumNewTopicDialog$1 implements ActionListener {

	public ForumNewTopicDialog dialog;

		ForumNewTopicDialog$1(ForumNewTopicDialog arg0) {
			dialog = arg0;
		}

		public void actionPerformed(ActionEvent arg0) {
			dialog.onCreate(arg0);
		}
}
