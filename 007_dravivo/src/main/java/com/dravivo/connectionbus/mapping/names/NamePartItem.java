package com.dravivo.connectionbus.mapping.names;

/**
 * Holds one part of a name while the name is shortened. Fields are public and set directly.
 */
class NamePartItem {
	public String originalNamePart;
	// The index of the name part in the original name
	public int index;
	// The exact length of the name part in the final name
	public float exactShortenedLength;
	// The shortened length of the item based on the exactShortenedLength
	public int shortenedLength;
	// The length of the original part
	public int originalLength;
}
