package com.selsaza.psnext.collaboration;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Routes the help button to onHelp.
 */
public class ForumNewTopicDialog$3 implements ActionListener {

	public ForumNewTopicDialog dialog;

		ForumNewTopicDialog$3(ForumNewTopicDialog arg0) {
			dialog = arg0;
		}

		public void actionPerformed(ActionEvent arg0) {
			dialog.onHelp(arg0);
		}
}
