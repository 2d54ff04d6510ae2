package com.selsaza.psnext.fieldengine;

/**
 * This interface can be implemented by hierarchical fields which can
 * also report the level of an object in the hierarchy.
 */
public interface HierarchyMaskingField extends MinimalHierarchyMaskingField {
	/**
	 * Implementations of this method will return the hierarchical level
	 * of the object given as a parameter.
	 *
	 * @param parent The object on which we want to get the level.
	 * @return an integer showing the relative depth of this item.
	 */
	public int getLevel (FieldDataProvider parent);

    /**
     * Utility class to provide default implementations of Hierarchical field methods
     */
    public static class Helper
    {
        /**
         * Returns the substring between the specified hierarchical levels.
         *
         * @param text the hierarchical text
         * @param separator the level separator character
         * @param startLevel the level of the first substring, or 0 for 'from the beginning', or -1 for the last level
         * @param endLevel the level of the last substring, or -1 for 'until the end'
         * @return the substring between the specified levels
         */
        public static String substringBetweenLevels( String text, char separator, int startLevel, int endLevel )
        {
        	// Null or empty text gives an empty string.
        	if (text == null || text.length() <= 0)
        		return new String("");
            // start stays -1 until the loop finds the requested level; if it is never found, the
            // result is empty.
            int start = startLevel == 0 ? 0 : -1;
            int end   = text.length();
            int level = 0;
            int index = 0;
            int next  = text.indexOf( separator );
            // Start level -1 means the last level only, so the end is forced to the end of the
            // text.
            if (startLevel == -1) endLevel = -1; // set end to -1 if we're using -1 for start
            // stop looking for substrings when next levels aren't requested
            if( endLevel == -1 || endLevel >= startLevel )
            {
                while( next != -1 )
                {
                    if( startLevel == level ) start = index;
                    if( endLevel == level )
                    {
                        end = next;
                        break;
                    }
                    index = next + 1;
                    next  = text.indexOf( separator, index );
                    level++;
                }
                // Handles a start at the last level, after the final separator. Example: "a.b.c"
                // with '.', start 2 and end -1 gives "c"; start 0 and end 1 gives "a.b".
                if( startLevel < 0 || startLevel == level ) start = index;
    
                if( start != -1 ) return text.substring( start, end );
            }
            return new String("");
        }
        /**
         * Returns the characters following the last occurence of a character
         *
         * @param text the hierarchical text
         * @param separator the level separator character
         * @return last substring
         */
        public static String substringAfterLast( String text, char separator )
        {
            int last = text.lastIndexOf( separator );
            // Text with no separator is returned whole.
            if( last == -1 ) 	return text;
            return text.substring( last + 1 );
        }
        /**
         * Returns the number of occurences of a specific character
         *
         * @param text the string
         * @param ch the character to count
         * @return number of occurences
         */
        public static int countChar( String text, char ch )
        {
            int count = 0;
            if (text == null || text.length() <= 0)
            	return count;
            int next = text.indexOf( ch );
            while( next != -1 )
            {
                count++;
                next = text.indexOf( ch, next + 1 );
            }
            return count;
        }
    }

}
