package unnamed;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * <code>VersionNumber</code> supports comparing versions of a product
 * or package. All properties of a version, e.g. maintenance version,
 * patch level, release id, are treated just as strings. A version
 * consists of a list of parts, separated by a dot (.), a dash (-) or
 * an underscore (_).
 * 
 * Each part that can be read as an integer is treated as an integer, e.g.
 * 1.02 is treated as 1.2. Other parts are compared lexicographically.
 * 
 * The parts of a VersionNumber object are compared one by one until
 * one part is different. If one VersionNumber is shorter than the
 * other, the missing parts are considered to be "0":
 * <ul>
 *   <li>"3.2.6" is smaller than "3.2.9"
 *   <li>"3.2.6" is smaller than "3.3.1"
 *   <li>"3" is smaller than "3.0.5"
 *   <li>"3" is greater than "2.3.7"
 *   <li>"3.0.5" is smaller than "3.0.10"
 * </ul>
 * Because lexicographical string comparison is used to compare parts
 * that are not numbers, e.g. "3.0.0" is smaller than "3.0.Beta 1".
 * 
 * Additionally, a VersionNumber string can end with a + meaning that version
 * and higher. E.g. "2.3.5+" will match 2.3.6 but will not match 2.3.2.
 * A VersionNumber can also end in a *, which means that it matches a version
 * number whose leading parts are equal to all parts of this one, e.g.
 * "2.3*" will match "2.3.1".
 * 
 * You can use the special token & to join two requirements that must
 * both be met, e.g. 3.0+&5.0 or 3.*&5.6
 */
public class VersionNumber implements Comparable
{

	/**
	 * Parses a version string; "&" splits it into two requirements that must both hold.
	 */
	public VersionNumber(String version)
	{
		if (version == null || version.length() == 0)
		{
			// Empty or null input gives zero parts, which padding treats as all "0".
			parts = new String[0]; // must be non-null since called from matches()
			return;
		}
		
		// Only the first "&" splits the string; the right side is parsed recursively, so it may
		// hold further "&" terms.
		int pos = version.indexOf("&");
		if(pos>=0)
		{
			hasRange = true;
			VersionNumber vr1 = new VersionNumber(version.substring(0, pos));
			rangeEnd = new VersionNumber(version.substring(pos+1));
			// The left side supplies this object's parts and flags; the right side becomes
			// rangeEnd.
			parts = vr1.parts;
			wildcard = vr1.wildcard;
			orLater = vr1.orLater;
		}
		else
		{

			// check for + 'or higher' 
			if (version.endsWith("+"))
			{
				orLater = true;
				version = version.substring(0, version.length()-1);
			}
			else
			// check for * wildcard at end of version
			if (version.endsWith("*"))
			{
				wildcard = true;
				version = version.substring(0, version.length()-1);
			}
			
			// split into parts, separated by [.-_]
			ArrayList aParts = new ArrayList(); 
			int start = 0;
			for (int p = 0; p < version.length(); p++)
			{
				if (".-_".indexOf(version.charAt(p)) != -1)
				{
					// Adjacent separators produce no empty part, so "1..2" gives ["1","2"].
					if (start < p)
						aParts.add(version.substring(start, p));
					start = p+1;
				}
			}
			
			if (start < version.length())
				aParts.add(version.substring(start, version.length()));
			parts = new String[aParts.size()];
			parts = (String[])aParts.toArray(parts);
		}
	}
	
	/**
	 * @return true if the given VersionNumber meets this
	 * VersionNumber's requirement
	 */
	public boolean matches(VersionNumber pBound)
	{
		// With a range, both the right-hand requirement and the left one must match.
		if(hasRange && rangeEnd.matches(pBound)==false)
			return false;
			
		// Wildcard is tested before orLater, and exact equality is the fallback.
		return wildcard ? matchesPrefix(pBound) :
					   orLater ? pBound.isGreaterOrEqual(this) :
					   partsEqual(pBound);
	}
	
	/**
	 * @return true if the given object is equal to this one
	 */
	@Override
	public boolean equals(Object obj)
	{
		if (partsEqual(obj))
		{
			VersionNumber vn = (VersionNumber)obj;
			// rangeEnd must be absent on both sides or equal on both sides.
			return (rangeEnd==null ? vn.rangeEnd==null : rangeEnd.equals(vn.rangeEnd))  && 
					orLater==vn.orLater &&
					wildcard==vn.wildcard;
		}
		else 
			return false;
	}
	
	/**
	 * Compares part by part after padding the shorter side with "0", so "3" equals "3.0.0".
	 */
	private boolean partsEqual(Object obj)
	{
		if(obj==null || obj instanceof VersionNumber==false)
			return false;
			
		VersionNumber vn = (VersionNumber)obj;
		String[] vnParts = padParts(parts, vn.parts.length);
		String[] myParts = padParts(vn.parts, parts.length);
		for (int i = 0; i < vnParts.length; i++)
		{
			if (toComparable(vnParts[i]).equals(toComparable(myParts[i])) == false)
				return false;
		}
		
		return true;
	}

	private Object toComparable(String pStr)
	{
		// A leading '-' keeps the part as text, so negative numbers are never parsed.
		if (pStr.length() == 0 || (pStr.charAt(0) == '-'))
			return pStr;
		else
		{
			// "02" becomes 2, so it equals "2"; non-numeric parts stay as strings.
			try			{return Integer.valueOf(pStr);}
			catch (NumberFormatException nfe) {return pStr;}
		}
	}
	
	/**
	 * @return true if this VersionNumber is greater than
	 * the given lower bound VersionNumber
	 */
	public boolean isGreaterThan(VersionNumber vn)
	{
		return comparePartsTo(vn, false);
	}
	
	/**
	 * @return true if this VersionNumber is greater than or
	 * equal to the given lower bound VersionNumber
	 */
	public boolean isGreaterOrEqual(VersionNumber vn)
	{
		return comparePartsTo(vn, true);
	}

	/**
	 * Compares the parts of this VersionNumber to the given VersionNumber's
	 * parts. Returns true if the first part that is not equals is higher
	 * than the corresponding part of the other version.
	 */
	private boolean comparePartsTo(VersionNumber vn, boolean pTrueWhenEqual)
	{
		// With a range, the right-hand requirement must also hold for the same comparison.
		if(hasRange && rangeEnd.comparePartsTo(vn, pTrueWhenEqual)==false)
				return false;
		String[] myParts = padParts(parts, vn.parts.length);
		String[] vnParts = padParts(vn.parts, parts.length);

		for (int i = 0; i < myParts.length; i++)
		{
			Object objPart1 = toComparable(myParts[i]);
			Object objPart2 = toComparable(vnParts[i]);
			
			if(objPart1.equals(objPart2))
				continue; // parts are equals - continue with next iteration
			
			// Mixed or non-numeric parts compare as strings, so "10" is less than "9a".
			if (objPart1 instanceof Integer && objPart2 instanceof Integer)
				return ((Integer)objPart1).intValue() > ((Integer)objPart2).intValue();
			else
				return (myParts[i].toString().compareTo(vnParts[i].toString()) > 0);
		}
		
		// if we get here, the versions were totally equal -- this version was not
		// greater than the given version
		return pTrueWhenEqual;
	}
	
	/**
	 * @return true if this VersionNumber matches the prefix of the given
	 * VersionNumber
	 */
	public boolean matchesPrefix(VersionNumber vn)
	{
		if(hasRange && rangeEnd.matchesPrefix(vn)==false)
			return false;
		String[] vnParts = padParts(vn.parts, parts.length);
		for (int i = 0; i < parts.length; i++)
		{
			// Parts are compared like in partsEqual, so "02" matches "2" here.
			if (toComparable(parts[i]).equals(toComparable(vnParts[i])) == false)
				return false;
		}
		
		return true;
	}

	private String[] padParts(String[] pParts, int pSize)
	{
		// Padding only grows an array; a longer input is returned as is, not copied.
		if (pParts.length < pSize)
		{
			String[] padded = new String[pSize];
			System.arraycopy(pParts, 0, padded, 0, pParts.length);
			Arrays.fill(padded, pParts.length, padded.length, "0");
			return padded;
		}
		else
		{
			return pParts;
		}
	}
	
	/**
	 * Compare these versions. An object is "less" than pOther if it is not
	 * isGreaterOrEqual, "equal" if it "equals", and "greater" otherwise.
	 */
	public int compareTo(Object pOther)
	{
		// Null or foreign objects always sort lower.
		if (pOther == null || (pOther instanceof VersionNumber == false))
			return -1;
		
		VersionNumber vn = (VersionNumber)pOther;
		
		// Falls back to isGreaterOrEqual, which already covers the equal case, so it is never 0
		// for parts that are equal but differ in flags unless equals holds.
		return equals(vn) ? 0 : (isGreaterOrEqual(vn) ? 1 : -1);
	}
	
	@Override
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		for (int p = 0; p < parts.length-1; p++)
		{
			sb.append(parts[p]);
			sb.append('.');
		}
		
		if (parts.length > 0)
			sb.append(parts[parts.length-1]);
		
		// A wildcard prints as '*', and orLater and the range are not printed, so the output may
		// not parse back the same.
		if (wildcard)
			sb.append('*');
			
		return sb.toString();
	}
	
	private String[] parts;             // version parts - 1.2.0 or 1.2
	private boolean wildcard = false;   // * version - 1.2.*
	private boolean orLater = false;    // 'or higher' version - 1.2+
	private boolean hasRange = false;   // two joined requirements : 1.2&6.4
	private VersionNumber rangeEnd;     // second of the joined requirements

	
}
