/*
 * Holds English texts for database errors, warnings and a concurrent-change message, served by
 * ListResourceBundle.
 */
package com.selsaza.psnext_en.dbinterface;

import java.util.ListResourceBundle;

/** English texts of dbinterface.DBError. */
public class DBError_en extends ListResourceBundle {
    protected Object[][] getContents() {
        // The "\n" at the start of "Problem occurred for: " starts a new line when the text is
        // appended, and its trailing space separates the text that follows.
        return new Object[][] {
            { "Please_contact_your_PSNext", "Please contact your program" },
            { "Possibly_the_problem_occured", "Possibly the problem occured" },
            { "The_PSNext_0_database_to", "The program 0 database to" },
            { "The_data_that_you_re", "The data that you are saving was changed by another session since you read it" },
            { "The_following_is_a_warning_", "The following is a warning " },
            { "_nProblem_occurred_for_", "\nProblem occurred for: " },
            { "training_domain", "Training domain" },
        };
    }
}
