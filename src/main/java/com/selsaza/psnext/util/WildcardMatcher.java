package com.selsaza.psnext.util;

public class WildcardMatcher
{
    public static boolean matchPrefixSuffix(String testString, String wildString)
    {
        // Only the first '*' is honoured. "ab*cd" matches strings that start with "ab" and end
        // with "cd", but "abc" also matches "a*bc".
        int pos = wildString.indexOf("*");
        if (pos < 0)
            return testString.equals(wildString);
        String prefix = wildString.substring(0, pos);
        String suffix = wildString.substring(pos + 1);
        if (testString.length() >= prefix.length() + suffix.length()
                && testString.startsWith(prefix) && testString.endsWith(suffix))
            return true;
        else
            return false;
    }

    public static boolean matchWildcardIgnoreCase(String testString, String wildString)
    {
        String lowerTestString = testString.toLowerCase();
        String lowerWildString = wildString.toLowerCase();
        return matchPrefixSuffix(lowerTestString, lowerWildString);
    }

    public static boolean matchWildcard(String testString, String wildString)
    {
		// Supports '*' for any run of characters, '?' for exactly one, and '\' to take the next
		// pattern character literally.
		return matchRecursive(testString, wildString, 0, 0);
    }
	
    private static boolean matchRecursive(String testString, String wildString, int pTest, int pWild)
    {
		int pw = pWild;
		int pt = pTest;
		int len = wildString.length();
		
		// Perform a quick check for "*" wild string
		if ((len == 1) && (wildString.charAt(0) == '*'))
		{
			return true;
		}

		int testLen = testString.length();
		char wildChar;
		boolean literal = false;

		// Walk the pattern and the test string together
		while (true)
		{
			// Check if at end of test string
			if (pt >= testLen)
			{
				// Consume any remaining '*' in pattern; match succeeds if remainder is empty
				while ((pw < len) && (wildString.charAt(pw) == '*'))
                {
                    pw++;
                }

				// Leftover trailing stars match the empty remainder, so "ab*" matches "ab".
				return (pw >= len);
			}

			// Check if there are any remaining characters in the wild string
			if (pw >= len)
				return false;

			// Get a wild character
			wildChar = wildString.charAt(pw);

			// If the character isn't a pattern matching character, see if its a literal
			if (!literal)
			{
				if (wildChar == '\\')
				{
					// If so, move to the next if possible
					pw++;
					literal = true;
					continue;
				}
				else if (wildChar == '?')
				{
					// If ? do a minimal match
					pt++;
					// A '?' never matches past the end, because the end-of-string check comes
					// first.
					pw++;
					continue;
				}
				else if (wildChar == '*')
				{
					// If *, try every remaining split of the test string
					char next = 0;
					if (pw + 1 < len)
					{
						next = wildString.charAt(pw + 1);
					}
					// Folding repeated stars avoids a nested full scan of the remaining text for
					// each one.
					if (next == '*')
					{
						// consecutive '*' are redundant, step past one
						pw++;
						continue;
					}
					pw++;
					// Splits are tried from the longest skip down to the empty skip; it is
					// worst-case exponential in the number of stars.
					for (int i = testString.length(); i >= pt; i--)
					{
						boolean b2 = matchRecursive(testString, wildString, i, pw);
						if (b2)
						{
							return true;
						}
					}
					return false;
				}
			}
			else
			{
				literal = false;
				// No checks, preserve literal semantics
			}

			// These are the character match checks
			if ((wildChar != testString.charAt(pt)))
			{
				return false;
			}
			pt++;
			pw++;
		}
    }
}
