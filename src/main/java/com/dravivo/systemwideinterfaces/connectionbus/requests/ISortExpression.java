package com.dravivo.systemwideinterfaces.connectionbus.requests;

import java.util.Locale;

/**
 * Sorts a retrieval on one member, in one direction.
 */
public interface ISortExpression {

	String getMemberName();

	SortDirection getDirection();

	/**
	 * A Java enum, because Java callers read the constants as fields.
	 */
	enum SortDirection {
		ASC,
		DESC;

		/**
		 * Reads "asc"/"ascending" and "desc"/"descending" in any case; anything else throws
		 * IllegalArgumentException.
		 */
		public static SortDirection parse(String direction) {
			if (direction == null)
				throw new IllegalArgumentException("Sort direction should not be null");
			switch (direction.trim().toLowerCase(Locale.ROOT)) {
				case "asc":
				case "ascending":
					return ASC;
				case "desc":
				case "descending":
					return DESC;
				default:
					throw new IllegalArgumentException("Unknown sort direction: '" + direction + "'");
			}
		}
	}
}
