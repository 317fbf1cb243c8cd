/*
 * Orders NamePartItem objects by original index or by exact shortened length, depending on the
 * SortType given at construction.
 */
package com.dravivo.connectionbus.mapping.names;

import java.util.Comparator;

class NamePartItemComparator implements Comparator<NamePartItem> {

	private final SortType sortType;

	NamePartItemComparator(SortType sortType) {
		this.sortType = sortType;
	}

	@Override
	public int compare(NamePartItem o1, NamePartItem o2) {
		int diff;
		switch (sortType) {
		case INDEX:
			return Integer.compare(o1.index, o2.index);
		case EXACT_LENGTH:
			diff = Float.compare(o1.exactShortenedLength, o2.exactShortenedLength);
			if (diff == 0) {
				// On equal exact lengths the higher index comes first, e.g. indices 2 and 5 sort
				// as 5, then 2.
				diff = Integer.compare(o2.index, o1.index);
			}
			break;
		default:
			diff = 0;
		}
		return diff;
	}
}
