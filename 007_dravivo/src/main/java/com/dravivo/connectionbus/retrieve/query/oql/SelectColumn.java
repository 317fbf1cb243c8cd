package com.dravivo.connectionbus.retrieve.query.oql;

import com.dravivo.connectionbus.interfaces.core.meta.IMetaPrimitive;

import java.util.Collections;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

public interface SelectColumn {

	/**
	 * Shared immutable empty set; adding to it throws UnsupportedOperationException.
	 */
	static final Set<UUID> EMPTY_SET = Collections.emptySet();

	public static enum OperatorType {
		ADDITION, SUBTRACTION, MULTIPLICATION, DIVISION, MODULO, EXPONENTIATION, BITAND, BITOR;

		/**
		 * Returns null for any string other than the eight operator symbols; a null value throws
		 * NullPointerException. The fixed English locale keeps the upper-casing independent of the
		 * default locale.
		 */
		public static OperatorType parse(String value) {
			OperatorType operator = null;

			String operatorString = value.toUpperCase(Locale.ENGLISH);
			if (operatorString.equals("+")) {
				operator = ADDITION;
			} else if (operatorString.equals("-")) {
				operator = SUBTRACTION;
			} else if (operatorString.equals("*")) {
				operator = MULTIPLICATION;
			} else if (operatorString.equals("/")) {
				operator = DIVISION;
			} else if (operatorString.equals("%")) {
				operator = MODULO;
			} else if (operatorString.equals("^")) {
				operator = EXPONENTIATION;
			} else if (operatorString.equals("&")) {
				operator = BITAND;
			} else if (operatorString.equals("|")) {
				operator = BITOR;
			}
			return operator;
		}

		@Override
		public String toString() {
			String operatorString = "";
			if (this == ADDITION) {
				operatorString = "+";
			} else if (this == SUBTRACTION) {
				operatorString = "-";
			} else if (this == MULTIPLICATION) {
				operatorString = "*";
			} else if (this == DIVISION) {
				operatorString = "/";
			} else if (this == MODULO) {
				operatorString = "%";
			} else if (this == EXPONENTIATION) {
				operatorString = "^";
			} else if (this == BITAND) {
				operatorString = "&";
			} else if (this == BITOR) {
				operatorString = "|";
			}
			return operatorString;
		}
	}

	String getAlias();

	/**
	 * Returns an internal unique name for the select column.
	 */
	String getUniqueName();

	SelectColumn setAlias(String s);

	IMetaPrimitive.PrimitiveType getPrimitiveType();

	OperatorType getOperatorType();

	SelectColumn setOperatorType(OperatorType operatorType);

	SelectColumn clone();

	/**
	 * Returns a set of all id values of primitives within this column which are
	 * relevant for security.
	 *
	 * @return set of security relevant primitive id values, or null when these
	 *         cannot be determined for this column
	 */
	Set<UUID> getSecurityColumnIds();

	/**
	 * The members this column reads, for the access checks on its result column; null when not
	 * known.
	 */
	default Set<SelectColumnInfo> getSecurityColumnNames() {
		return null;
	}

	boolean isSortColumn();

	void setSortColumn(boolean sortColumn);
}
