package com.dravivo.connectionbus.retrieve.query.oql;

/**
 * The kind of a join in a JoinClauseElement. Java, because Java callers name the nested enum as
 * JoinOperator.JoinOperatorType.
 */
public class JoinOperator {
	public enum JoinOperatorType {
		INNER("INNER JOIN"), LEFT_OUTER("LEFT OUTER JOIN"), RIGHT_OUTER("RIGHT OUTER JOIN"), FULL_OUTER("FULL OUTER JOIN");

		private final String sql;

		JoinOperatorType(String sql) {
			this.sql = sql;
		}

		@Override
		public String toString() {
			return sql;
		}
	}

	private JoinOperatorType type = JoinOperatorType.INNER;

	public JoinOperator() {
	}

	public JoinOperator(JoinOperatorType type) {
		this.type = type;
	}

	public JoinOperatorType getType() {
		return type;
	}

	public JoinOperator setType(JoinOperatorType type) {
		this.type = type;
		return this;
	}

	@Override
	public int hashCode() {
		return type == null ? 0 : type.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		return obj != null && getClass() == obj.getClass() && type == ((JoinOperator) obj).type;
	}

	/**
	 * The SQL keywords of the join, e.g. "LEFT OUTER JOIN".
	 */
	@Override
	public String toString() {
		return type == null ? "" : type.toString();
	}
}
