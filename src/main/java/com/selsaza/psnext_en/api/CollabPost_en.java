package com.selsaza.psnext_en.api;

import java.util.ListResourceBundle;

/** English strings of api.CollabPost. */
public class CollabPost_en extends ListResourceBundle
{
	@Override
	protected Object[][] getContents()
	{
		return new Object[][] {
			{ "CollabPost_constructor_failed_", "Collab post constructor failed" },
			{ "CollabPost_constructor_failed_1", "Collab post constructor failed {1}" },
			{ "CollabPost_constructor_failed_2", "Collab post constructor failed {2}" },
			{ "CollabPost_setPlaintext_You", "Collab post set plaintext you" },
			{ "CollabPost_setPlaintext_txt", "Collab post set plaintext txt" },
			{ "CollabPost_setPlaintext_txt1", "Collab post set plaintext txt1" },
			{ "CollabTopic_getPosts_This", "Collab topic get posts this" },
			{ "Error_in_CollabPost_setPlaintext_", "Error in collab post set plaintext" },
			{ "This_CollabPost_was_deleted", "This collab post was deleted" },
			{ "This_CollabPost_was_deleted1", "This collab post was deleted1" },
			{ "This_CollabPost_was_deleted2", "This collab post was deleted2" },
			{ "This_CollabPost_was_deleted3", "This collab post was deleted3" },
			{ "You_cannot_delete_this_post_", "You cannot delete this post" },
		};
	}
}
