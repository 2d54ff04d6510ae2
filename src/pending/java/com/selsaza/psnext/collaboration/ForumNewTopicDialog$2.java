package com.selsaza.psnext.collaboration;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Routes the cancel button to onCancel.
 */
public class ForumNewTopicDialog$2 implements ActionListener {

	public ForumNewTopicDialog dialog;

		ForumNewTopicDialog$2(ForumNewTopicDialog arg0) {
			dialog = arg0;
		}

		public void actionPerformed(ActionEvent arg0) {
			dialog.onCancel(arg0);
		}
}
