/*
 * English text for topic errors, rebuilt on each getContents call.
 */
package com.selsaza.psnext_en.api;

import java.util.ListResourceBundle;

/** English strings of api.CollabTopic. */
public class CollabTopic_en extends ListResourceBundle
{
	@Override
	protected Object[][] getContents()
	{
		// The last entry's value holds {1}, which this bundle returns literally; it becomes text
		// only if the caller formats it, and MessageFormat would fill it from the second argument.
		return new Object[][] {
			{ "Can_t_create_topic_this_topic", "Can t create topic this topic" },
			{ "CollabTopic_getPosts_This", "Collab topic get posts this" },
			{ "CollabTopic_getPosts_This1", "Collab topic get posts this1" },
			{ "The_logged_in_user_does_not", "The logged in user does not" },
			{ "Unable_to_lock_non_Notes_CollabTopic", "Unable to lock non notes collab topic" },
			{ "Unable_to_lock_the_Notes_topic_", "Unable to lock the notes topic" },
			{ "Unable_to_lock_the_Notes_topic_1", "Unable to lock the notes topic {1}" },
		};
	}
}
