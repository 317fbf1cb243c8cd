/*
 * Models a dotted version string as its segments and orders versions segment by segment. Two
 * all-digit segments compare numerically, so "1.10" is greater than "1.9"; any other pair compares
 * as plain strings. When one version is a prefix of the other, the shorter one is lower, so "1.2"
 * < "1.2.0". Null parts sort before everything else.
 */
package com.dravivo.connectionbus;

import java.math.BigInteger;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.math.NumberUtils;

public class Version implements Comparable<Version>
{
	private String[] versionParts;
	
	public Version(String... versionParts)
	{
		this.versionParts = versionParts;
	}
	
	public static Version parse(String version)
	{
		if (version != null)
			return new Version(version.split("\\."));
		
		// A null input gives a version with no parts: toString returns "" and get returns null.
		return new Version((String[]) null);
	}
	
	@Override
	public String toString()
	{
		StringBuilder result = new StringBuilder();
		
		if (versionParts != null)
		{
			for (int i = 0; i < versionParts.length; i++)
			{
				if (i > 0)
					result.append('.');
				result.append(versionParts[i]);
			}
		}
		
		return result.toString();
	}
	
	@Override
	public int compareTo(Version other)
	{
		return Version.compareTo(this.versionParts, other != null ? other.versionParts : null);
	}
	
	public String get(int index)
	{
		if (versionParts != null && index < versionParts.length)
			return versionParts[index];
		
		return null;
	}
	
	public int getInt(int index)
	{
		String value = this.get(index);
		// A missing or non-numeric segment yields 0; for example, getInt(1) on "1.beta" gives 0.
		if (value == null)
			return 0;
		else
			return NumberUtils.toInt(value, 0);
	}

	private static int compareTo(String[] versionParts, String[] otherVersionParts)
	{
		// On arrays this is identity, so distinct arrays with equal contents fall through to the
		// loop and end at return 0.
		if (ObjectUtils.equals(versionParts, otherVersionParts))
			return 0;
		
		if (versionParts == null)
			return -1;
		
		if (otherVersionParts == null)
			return 1;
		
		for (int i = 0; i < versionParts.length; i++)
		{
			if (i >= otherVersionParts.length)
				return 1;
			
			// BigInteger keeps long digit runs from overflowing, as int parsing would.
			int cmp = NumberUtils.isDigits(versionParts[i]) && NumberUtils.isDigits(otherVersionParts[i])
					? new BigInteger(versionParts[i]).compareTo(new BigInteger(otherVersionParts[i]))
					: versionParts[i].compareTo(otherVersionParts[i]);
			if (cmp != 0)
				return cmp;
		}
		
		if (versionParts.length < otherVersionParts.length)
			return -1;

		return 0;
	}

}
