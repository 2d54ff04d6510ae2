package com.selsaza.psnext.framework;

/**
 * Message types of the sandbox messenger.
 */
public final class Messages {

    private Messages() {
    }

    /** Helpers that map other codes to message types. */
    public static final class Utilities {

        private Utilities() {
        }

        /**
         * The message the sandbox messenger sends when the current object of a field-provider
         * category changes (the codes Global.getFieldByCode maps to its current-object fields).
         *
         * @param category the field-provider id of the category (1 project, 2 task, 6 resource ...)
         * @return the message type, or -1 when the category has no current-object message
         */
        public static int messageForCategory(int category) {
            switch (category) {
            case 1:
                return 107; // project
            case 2:
                return 105; // task
            case 6:
                return 106; // resource
            case 7:
                return 4; // organization
            case 8:
                return 12; // job classification
            case 9:
                return 16; // skill
            case 10:
                return 172; // user
            case 11:
                return 108; // cost item
            case 13:
                return 8; // pending organization (reorganization)
            case 17:
                return 193; // issue
            case 19:
                return 157; // portfolio folder
            case 20:
            case 21:
                return 42; // resource request and its commitment
            case 22:
                return 181; // document
            default:
                return -1;
            }
        }

        /**
         * The message the sandbox messenger sends when the selected objects (the collection) of a
         * field-provider category change, as the project and category tree grids post it.
         *
         * @param category the field-provider id of the category
         * @return the message type, or -1 when the category has no selection message
         */
        public static int selectionMessageForCategory(int category) {
            switch (category) {
            case 1:
                return 216; // projects
            case 7:
                return 210; // organizations
            case 8:
                return 212; // job classifications
            case 9:
                return 213; // skills
            default:
                return -1;
            }
        }
    }
}
