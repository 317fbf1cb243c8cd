/*
 * WhereTerm models one comparison inside a where clause: an operator between a left and a right
 * SelectColumn, optionally negated with NOT. toString turns the term back into query text and adds
 * brackets around nested where items, IN value lists and EXISTS operands. clone copies the operand
 * trees through cloneField, which passes the clone and origin queries down into nested clauses,
 * terms and subqueries. equals and hashCode use the deny flag, the operator and both operands, but
 * not the constraints flag, the access ids or the sort flag. getSecurityColumnIds merges the ids
 * of both operands, and returns null as soon as either operand returns null.
 */
package com.dravivo.connectionbus.retrieve.query.oql;

import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

public class WhereTerm extends WhereClauseItem implements Cloneable {
	public enum WhereTermOperatorType {
		EQUAL, NOT_EQUAL, LESS, GREATER, LESS_OR_EQUAL, GREATER_OR_EQUAL, IN, EXIST, LIKE, IS, BETWEEN;

		/**
		 * The text is uppercased with the English locale, so "like" and "Like" both match LIKE.
		 * Text that matches no operator returns null, and a null argument fails at toUpperCase.
		 * The keyword "EXISTS" maps to the constant EXIST.
		 */
		public static WhereTermOperatorType parse(String value) {
			WhereTermOperatorType type = null;

			value = value.toUpperCase(Locale.ENGLISH);
			if (value.equals("="))
				type = EQUAL;
			else if (value.equals("!="))
				type = NOT_EQUAL;
			else if (value.equals("<"))
				type = LESS;
			else if (value.equals("<="))
				type = LESS_OR_EQUAL;
			else if (value.equals(">"))
				type = GREATER;
			else if (value.equals(">="))
				type = GREATER_OR_EQUAL;
			else if (value.equals("IN"))
				type = IN;
			else if (value.equals("EXISTS"))
				type = EXIST;
			else if (value.equals("LIKE"))
				type = LIKE;
			else if (value.equals("IS"))
				type = IS;
			else if (value.equals("BETWEEN"))
				type = BETWEEN;

			return type;
		}

		/**
		 * Gives the inverse of parse, so parse(op.toString()) returns op for every constant.
		 */
		@Override
		public String toString() {
			String result = "";

			if (this == EQUAL)
				result = "=";
			else if (this == NOT_EQUAL)
				result = "!=";
			else if (this == GREATER)
				result = ">";
			else if (this == GREATER_OR_EQUAL)
				result = ">=";
			else if (this == LESS)
				result = "<";
			else if (this == LESS_OR_EQUAL)
				result = "<=";
			else if (this == IN)
				result = "IN";
			else if (this == EXIST)
				result = "EXISTS";
			else if (this == LIKE)
				result = "LIKE";
			else if (this == IS)
				result = "IS";
			else if (this == BETWEEN)
				result = "BETWEEN";

			return result;
		}
	}

	private SelectColumn leftElementField;
	private SelectColumn rightElementField;

	private WhereTermOperatorType operatorType;

	private boolean deny;

	/**
	 * These two fields are copied by clone but are left out of equals and hashCode. Two terms that
	 * differ only here are therefore equal.
	 */
	private boolean isConstraintsQueryTerm;
	private Set<UUID> metaobjectAccessIds;

	/**
	 * A term made with no arguments uses EQUAL as its operator.
	 */
	public WhereTerm() {
		this(WhereTermOperatorType.EQUAL);
	}

	public WhereTerm(final WhereTermOperatorType operatorType) {
		this.operatorType = operatorType;
	}

	public WhereTerm(final WhereTermOperatorType operatorType,
			final SelectColumn leftElemField, final SelectColumn rightElemField) {
		super();
		this.operatorType = operatorType;
		this.leftElementField = leftElemField;
		this.rightElementField = rightElemField;
	}

	public SelectColumn getLeftElementField() {
		return leftElementField;
	}

	public SelectColumn getRightElementField() {
		return rightElementField;
	}

	public WhereTerm setLeftElementField(final SelectColumn leftElement) {
		this.leftElementField = leftElement;
		return this;
	}

	public WhereTerm setRightElementField(final SelectColumn rightElement) {
		this.rightElementField = rightElement;
		return this;
	}

	public WhereTermOperatorType getWhereTermOperatorType() {
		return operatorType;
	}

	public WhereTerm setWhereTermOperatorType(final WhereTermOperatorType type) {
		this.operatorType = type;
		return this;
	}

	@Override
	public boolean mustDeny() {
		return deny;
	}

	@Override
	public WhereTerm setDeny(final boolean deny) {
		this.deny = deny;

		return this;
	}

	@Override
	public String toString() {
		// Trace: deny is set, the left column renders as "a", the operator is IN, and the right
		// side is a value list that renders as "1, 2". The result is "NOT a IN (1, 2)". A
		// WhereClauseItem on the left gives "(x) = y".
		boolean hasLeft = false;
		boolean brackets = false;
		// Nested where clause items on the right side are always wrapped in brackets
		boolean subbrackets = getRightElementField() instanceof WhereClauseItem;

		StringBuilder sb = new StringBuilder();

		if (mustDeny()) {
			sb.append("NOT ");
		}

		if (getLeftElementField() != null) {
			hasLeft = true;
			brackets = getLeftElementField() instanceof WhereClauseItem;
			if (brackets) {
				sb.append("(");
			}

			sb.append(getLeftElementField().toString());
		}

		WhereTermOperatorType opType = getWhereTermOperatorType();

		// With no operator, no operator text is written and a left-hand bracket is closed in the
		// else branch, so the output looks like "(x)y".
		if (opType != null) {
			// Value list or sub query
			if ((opType == WhereTermOperatorType.IN)
					&& !(getRightElementField() instanceof SubQuery)) {
				subbrackets = true;
			} else if (opType == WhereTermOperatorType.EXIST) {
				subbrackets = true;
			}

			if (hasLeft) {
				if (brackets) {
					sb.append(")");
				}

				sb.append(" ");
			}

			sb.append(opType.toString());

			sb.append(" ");
		} else if (brackets) {
			sb.append(")");
		}

		// The brackets are added even when the right operand is null, so "EXISTS " is followed by
		// "()".
		if (subbrackets) {
			sb.append("(");
		}

		if (getRightElementField() != null) {
			sb.append(getRightElementField().toString());
		}

		if (subbrackets) {
			sb.append(")");
		}

		return sb.toString();
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// 1231 and 1237 are the values Boolean.hashCode uses for true and false.
		result = prime * result + (deny ? 1231 : 1237);
		result = prime * result
				+ (leftElementField == null ? 0 : leftElementField.hashCode());
		result = prime * result
				+ (operatorType == null ? 0 : operatorType.hashCode());
		result = prime
				* result
				+ (rightElementField == null ? 0 : rightElementField.hashCode());
		return result;
	}

	@Override
	public boolean equals(final Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		WhereTerm other = (WhereTerm) obj;
		if (deny != other.deny) {
			return false;
		}
		if (leftElementField == null) {
			if (other.leftElementField != null) {
				return false;
			}
		} else if (!leftElementField.equals(other.leftElementField)) {
			return false;
		}
		// Enum constants are singletons, so comparing them by identity is enough, and null matches
		// only null.
		if (operatorType != other.operatorType) {
			return false;
		}
		if (rightElementField == null) {
			if (other.rightElementField != null) {
				return false;
			}
		} else if (!rightElementField.equals(other.rightElementField)) {
			return false;
		}
		return true;
	}

	@Override
	public WhereTerm clone() {
		return clone(null, null);
	}

	/**
	 * clone() calls this with two nulls. Nested WhereClause, WhereTerm and SubQuery operands
	 * receive both queries, while any other column uses its own clone().
	 */
	public WhereTerm clone(final SelectQuery cloneSelectQuery,
			final SelectQuery originSelectQuery) {
		// The EQUAL set by the default constructor is replaced at the operatorType assignment
		// below.
		WhereTerm result = new WhereTerm();

		if (leftElementField != null) {

			result.leftElementField = cloneField(leftElementField,
					cloneSelectQuery, originSelectQuery);
		}

		if (rightElementField != null) {
			result.rightElementField = cloneField(rightElementField,
					cloneSelectQuery, originSelectQuery);
		}

		result.operatorType = operatorType;
		result.deny = deny;
		result.isConstraintsQueryTerm = isConstraintsQueryTerm;
		// The access id set is assigned by reference, so the clone and the original hold the same
		// Set.
		result.metaobjectAccessIds = metaobjectAccessIds;
		// The sort column flag kept by the superclass is carried into the copy.
		result.setSortColumn(isSortColumn());

		return result;
	}

	private static SelectColumn cloneField(final SelectColumn field,
			final SelectQuery cloneSelectQuery,
			final SelectQuery originSelectQuery) {
		if (field instanceof WhereClause) {
			return ((WhereClause) field).clone(cloneSelectQuery, originSelectQuery);
		} else if (field instanceof WhereTerm) {
			return ((WhereTerm) field).clone(cloneSelectQuery, originSelectQuery);
		} else if (field instanceof SubQuery) {
			return ((SubQuery) field).clone(cloneSelectQuery, originSelectQuery);
		} else {
			return field.clone();
		}
	}

	@Override
	public Set<UUID> getSecurityColumnIds() {
		// LinkedHashSet keeps the left operand's ids ahead of the right operand's ids and stores
		// an id found on both sides only once.
		Set<UUID> securityColumnIds = new LinkedHashSet<>();

		if (leftElementField != null) {
			Set<UUID> leftSecurityColumnIds = leftElementField
					.getSecurityColumnIds();

			// A null from either operand makes the whole result null rather than a partial set.
			// When the left side returns null, the right operand is never asked.
			if (leftSecurityColumnIds == null) {
				return null;
			} else {
				securityColumnIds.addAll(leftSecurityColumnIds);
			}
		}

		if (rightElementField != null) {
			Set<UUID> rightSecurityColumnIds = rightElementField
					.getSecurityColumnIds();

			if (rightSecurityColumnIds == null) {
				return null;
			} else {
				securityColumnIds.addAll(rightSecurityColumnIds);
			}
		}

		return securityColumnIds;
	}

	public final boolean isConstraintsQueryTerm() {
		return isConstraintsQueryTerm;
	}

	/**
	 * Like the other setters, this returns the term itself so that calls can be chained.
	 */
	public final WhereTerm setConstraintsQueryTerm(
			final boolean constraintsQueryTerm) {
		isConstraintsQueryTerm = constraintsQueryTerm;

		return this;
	}

	public final Set<UUID> getMetaobjectAccessIds() {
		return this.metaobjectAccessIds;
	}

	public final WhereTerm setMetaobjectAccessIds(
			final Set<UUID> metaobjectAccessIds) {
		this.metaobjectAccessIds = metaobjectAccessIds;

		return this;
	}
}
