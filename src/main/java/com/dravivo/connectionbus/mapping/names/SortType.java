package com.dravivo.connectionbus.mapping.names;

/**
 * The orders of NamePartItemComparator. A Java enum, since the comparator switches on it.
 */
enum SortType {
	INDEX, EXACT_LENGTH
}
