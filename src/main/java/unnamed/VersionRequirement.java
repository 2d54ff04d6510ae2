package unnamed;

import java.util.ArrayList;
import java.util.StringTokenizer;

/**
 * A <code>VersionRequirement</code> manages multiple version requirements,
 * separated by spaces. Each of these is managed by a VersionNumber object,
 * which checks whether the VersionNumber matches the VersionNumber object. <br>
 */
public class VersionRequirement
{
	/**
	 * Create a VersionRequirement by parsing the given requirements string.
	 * 
	 * @param pRequirements
	 *            a string of VersionNumber-strings, separated by spaces
	 */
	public VersionRequirement(String pRequirements)
	{
		// A null or blank input gives no requirements, so matchesAny is always false.
		if (pRequirements != null)
		{
			// split by space
			StringTokenizer st = new StringTokenizer(pRequirements, " ", false);
			// Runs of spaces are skipped by the tokenizer, so each token is one requirement.
			while (st.hasMoreElements())
				requirements.add(new VersionNumber(st.nextToken()));
		}
	}

	/**
	 * 
	 * @param pVersionNumber
	 *            the VersionNumber to check against all conditions
	 * @return true if the VersionNumber matches any of the version requirements
	 */
	public boolean matchesAny(VersionNumber pVersionNumber)
	{
		// Requirements are ORed, and the first match wins.
		for (int i = 0; i < requirements.size(); i++)
			if (((VersionNumber)requirements.get(i)).matches(pVersionNumber))
				return true;
		return false;
	}

	/**
	 * 
	 * @param pVersionNumber
	 *            the VersionNumber to check against all conditions. It will be
	 *            construct from the string
	 * @return true if the VersionNumber matches any of the version requirements
	 */
	public boolean matchesAny(String pVersionNumber)
	{
		// A null or empty string becomes a version with zero parts.
		return matchesAny(new VersionNumber(pVersionNumber));

	}

	/**
	 * 
	 * @param pVersionRequirement
	 *            spaces separated version requirement eg 6.0 6.0.2
	 * @param pVersionNumber
	 *            the VersionNumber to check against all conditions. It will be
	 *            construct from the string
	 * 
	 * @return true if the pVersionNumber matches the pVersionRequirement
	 */
	public static boolean matchesVersion(String pVersionRequirement,
			String pVersionNumber)
	{
		// Parses the requirement on every call; build a VersionRequirement once to reuse it.
		VersionRequirement vr = new VersionRequirement(pVersionRequirement);
		return vr.matchesAny(pVersionNumber);
	}

	@Override
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < requirements.size(); i++)
		{
			// Each entry is followed by a space, so the result ends with a trailing space.
			sb.append(requirements.get(i).toString());
			sb.append(' ');
		}
		return sb.toString();
	}

	private ArrayList requirements = new ArrayList();

}
