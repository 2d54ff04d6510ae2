/*
 * English text for post errors and notices, looked up by key; the table is rebuilt on every
 * getContents call.
 */
package com.selsaza.psnext_en.api;

import java.util.ListResourceBundle;

/** English strings of api.CollabPost. */
public class CollabPost_en extends ListResourceBundle
{
	@Override
	protected Object[][] getContents()
	{
		// Keys with numeric suffixes are separate entries: This_CollabPost_was_deleted through
		// This_CollabPost_was_deleted3 each return their own value, and CollabTopic_getPosts_This
		// also appears in the topic bundle with the same text.
		return new Object[][] {
			{ "CollabPost_constructor_failed_", "The post could not be made: its subject is empty." },
			{ "CollabPost_constructor_failed_1", "The post could not be made: it has no topic." },
			{ "CollabPost_constructor_failed_2", "The post could not be made: its text is empty." },
			{ "CollabPost_setPlaintext_You", "You can change only the posts you wrote." },
			{ "CollabPost_setPlaintext_txt", "The text of the post is missing." },
			{ "CollabPost_setPlaintext_txt1", "The text of the post is empty." },
			{ "CollabTopic_getPosts_This", "Collab topic get posts this" },
			{ "Error_in_CollabPost_setPlaintext_", "The text of the post could not be changed." },
			{ "This_CollabPost_was_deleted", "This collab post was deleted" },
			{ "This_CollabPost_was_deleted1", "This collab post was deleted1" },
			{ "This_CollabPost_was_deleted2", "This collab post was deleted2" },
			{ "This_CollabPost_was_deleted3", "This collab post was deleted3" },
			{ "You_cannot_delete_this_post_", "You cannot delete this post" },
		};
	}
}
