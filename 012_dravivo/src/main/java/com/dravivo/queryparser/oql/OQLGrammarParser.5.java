package com.dravivo.queryparser.oql;

import com.dravivo.connectionbus.retrieve.query.oql.AggregateExpr;
import com.dravivo.connectionbus.retrieve.query.oql.CaseExpr;
import com.dravivo.connectionbus.retrieve.query.oql.ExtendedFunction;
import com.dravivo.connectionbus.retrieve.query.oql.SelectColumn;
import com.dravivo.connectionbus.retrieve.query.oql.SelectColumnGroup;
import com.dravivo.connectionbus.retrieve.query.oql.SelectorLocation;
import com.dravivo.connectionbus.retrieve.query.oql.SubQuery;
import com.dravivo.connectionbus.retrieve.query.oql.Value;
import com.dravivo.connectionbus.retrieve.query.oql.ValueBoolean;
import com.dravivo.connectionbus.retrieve.query.oql.ValueDecimal;
import com.dravivo.connectionbus.retrieve.query.oql.ValueInt;
import com.dravivo.connectionbus.retrieve.query.oql.ValueUnknown;
import com.dravivo.connectionbus.retrieve.query.oql.WhereClause;
import com.dravivo.connectionbus.retrieve.query.oql.WhereTerm;

import org.antlr.runtime.BitSet;
import org.antlr.runtime.NoViableAltException;
import org.antlr.runtime.Parser;
import org.antlr.runtime.ParserRuleReturnScope;
import org.antlr.runtime.RecognitionException;

/**
 * Recursive-descent parser for OQL expressions. Each rule picks its alternative from lookahead
 * token types and builds result objects directly. On a recognition error it reports the error,
 * resynchronises and returns whatever result it has assigned so far, often null.
 */
public class OQLGrammarParser extends Parser {

	/**
	 * Return scope for the expr rule. Callers read result from it, and primaryExpr treats a null
	 * scope as a null result.
	 */
	public static class expr_return extends ParserRuleReturnScope {
		public SelectColumn result;
	};

	/**
	 * Each follow set holds the token types that may come after a subrule call and is used only
	 * for error recovery. The first long covers types 0-63 and the second covers 64-127.
	 */
	public static final BitSet FOLLOW_unaryExpr_in_arithmeticExpr1755 = new BitSet(new long[]{-6917529010192770814L,
			2048L});
	public static final BitSet FOLLOW_arithmeticOperator_in_arithmeticExpr1767 = new BitSet(new long[]{3893379504411477504L,
			1443227686L});
	public static final BitSet FOLLOW_unaryExpr_in_arithmeticExpr1773 = new BitSet(new long[]{-6917529010192770814L,
			2048L});
	public static final BitSet FOLLOW_unaryOperator_in_unaryExpr1816 = new BitSet(new long[]{1587536495197783552L,
			1443225638L});
	/**
	 * The value 2L sets only bit 1, the end-of-rule marker, so recovery after this call falls back
	 * to the calling rule's own follow set.
	 */
	public static final BitSet FOLLOW_primaryExpr_in_unaryExpr1831 = new BitSet(new long[]{2L});
	public static final BitSet FOLLOW_literalOrVariableExpr_in_primaryExpr1854 = new BitSet(new long[]{2L});
	public static final BitSet FOLLOW_columnExpr_in_primaryExpr1862 = new BitSet(new long[]{2L});
	public static final BitSet FOLLOW_aggregateColumn_in_primaryExpr1881 = new BitSet(new long[]{2L});
	public static final BitSet FOLLOW_functionCall_in_primaryExpr1895 = new BitSet(new long[]{2L});
	public static final BitSet FOLLOW_subQuery_in_primaryExpr1912 = new BitSet(new long[]{2L});
	public static final BitSet FOLLOW_caseExpr_in_primaryExpr1933 = new BitSet(new long[]{2L});
	public static final BitSet FOLLOW_LPAREN_in_primaryExpr1954 = new BitSet(new long[]{3893379513001412096L,
			1443227694L});
	/**
	 * Only bit 19 of the second word is set: 64 + 19 = 83, the right parenthesis matched after the
	 * inner expression.
	 */
	public static final BitSet FOLLOW_expr_in_primaryExpr1956 = new BitSet(new long[]{0L, 524288L});
	public static final BitSet FOLLOW_RPAREN_in_primaryExpr1958 = new BitSet(new long[]{2L});
	public static final BitSet FOLLOW_literalExpr_in_literalOrVariableExpr1981 = new BitSet(new long[]{2L});
	public static final BitSet FOLLOW_booleanExpr_in_literalOrVariableExpr1991 = new BitSet(new long[]{2L});
	public static final BitSet FOLLOW_variableExpr_in_literalOrVariableExpr2004 = new BitSet(new long[]{2L});

	// $ANTLR start "arithmeticExpr"
	public final SelectColumn arithmeticExpr() throws RecognitionException {
		SelectColumn result = null;

		SelectColumn unaryExpr1 = null;

		SelectColumn.OperatorType arithmeticOperator2 = null;

		SelectColumn unaryExpr3 = null;


		try {
			SelectColumnGroup multi = null;

			{

				// Every pushFollow must be paired with the _fsp decrement after the call returns.
				// A missing pop leaves a stale follow set that later recovery would use.
				pushFollow(FOLLOW_unaryExpr_in_arithmeticExpr1755);
				unaryExpr1 = unaryExpr();
				state._fsp--;

				multi = null;

				// determine SelectColumn object to return:
				// a single expression, or a group holding 2-n expressions

				// looping unary expr

				loop1: do {
					// The loop runs while the next token can start an arithmetic operator. These
					// types must match what arithmeticOperator accepts, or the loop stops early or
					// calls it on a token it rejects.
					int alt1 = 2;
					switch (input.LA(1)) {
					case 8:
					case 11:
					case 12:
					case 28:
					case 34:
					case 61:
					case 63:
					case 75:
						alt1 = 1;
						break;

					}
					switch (alt1) {
					case 1:

					{

						pushFollow(FOLLOW_arithmeticOperator_in_arithmeticExpr1767);
						arithmeticOperator2 = arithmeticOperator();
						state._fsp--;


						pushFollow(FOLLOW_unaryExpr_in_arithmeticExpr1773);
						unaryExpr3 = unaryExpr();
						state._fsp--;


						// The group is created on the first operator, so a lone operand is
						// returned as itself rather than wrapped. For a + b - c the group holds a,
						// then b tagged with +, then c tagged with -. The first operand never
						// carries an operator.
						if (multi == null) {
							multi = new SelectColumnGroup();
							multi.add(unaryExpr1);
						}

						unaryExpr3.setOperatorType(arithmeticOperator2);
						multi.add(unaryExpr3);

					}
					break;

					default:
						break loop1;
					}
				} while (true);


				// result is assigned only here, so an error raised inside the loop returns null
				// rather than a partial group.
				if (multi == null) {
					result = unaryExpr1;
				} else {
					result = multi;
				}

			}

		} catch (RecognitionException re) {
			reportError(re);
			recover(input, re);
		}
		return result;
	}

	// $ANTLR start "unaryExpr"
	public final SelectColumn unaryExpr() throws RecognitionException {
		SelectColumn result = null;

		SelectColumn primaryExpr5 = null;

		ParserRuleReturnScope unaryOperator6 = null;


		try {
			{

				boolean negative = false;

				// optional leading unary operator
				int alt2 = 2;
				// Types 61 and 75 are the tokens that can start unaryOperator. Any other first
				// token goes straight to primaryExpr.
				switch (input.LA(1)) {
				case 61:
				case 75:
					{
						alt2 = 1;
					}
					break;
				}

				switch (alt2) {
				case 1:

				{

					pushFollow(FOLLOW_unaryOperator_in_unaryExpr1816);
					unaryOperator6 = unaryOperator();
					state._fsp--;

					// Only an operator whose text is exactly "-" sets the flag. Any other operator
					// text leaves it false and the operand unchanged.
					negative = "-".equals(unaryOperator6 != null ? input.toString(unaryOperator6.start,
																					unaryOperator6.stop)
																: null);

				}
				break;

				}

				pushFollow(FOLLOW_primaryExpr_in_unaryExpr1831);
				primaryExpr5 = primaryExpr();
				state._fsp--;

				result = primaryExpr5;
				if (negative) {
					// Negation is folded into integer and decimal literals in place, so -5 becomes
					// a ValueInt holding -5 with no separate operator node.
					if (result instanceof ValueInt)
						((ValueInt) result).setValue(-1L * ((ValueInt) result).getValue());
					else
						if (result instanceof ValueDecimal)
							((ValueDecimal) result).value_$eq(((ValueDecimal) result)
								.value()
								.negate());
						else
							if (result instanceof ValueBoolean) {
								if (((ValueBoolean) result).getValue() == true) {

								}
								result = ValueBoolean.getInstance(false);
							}
				}
			}

		} catch (RecognitionException re) {
			reportError(re);
			recover(input, re);
		}
		return result;
	}

	// $ANTLR start "primaryExpr"
	public final SelectColumn primaryExpr() throws RecognitionException {
		SelectColumn result = null;

		Value literalOrVariableExpr7 = null;

		SelectorLocation columnExpr8 = null;

		AggregateExpr aggregateColumn9 = null;

		ExtendedFunction functionCall10 = null;

		CaseExpr caseExpr11 = null;

		SubQuery subQuery12 = null;

		OQLGrammarParser.expr_return expr13 = null;


		try {
			// choose the alternative by looking ahead up to four tokens

			int alt3 = 7;
			switch (input.LA(1)) {
			case 9:
				{
					alt3 = 2;
				}
				break;
			case 10:
			case 19:
			case 58:
			case 60:
			case 90:
				{
					alt3 = 3;
				}
				break;
			case 15:
				{
					alt3 = 6;
				}
				break;
			case 16:
			case 17:
			case 20:
			case 21:
			case 51:
			case 66:
			case 78:
			case 79:
			case 82:
				{
					alt3 = 4;
				}
				break;
			case 35:
			case 65:
			case 69:
			case 80:
			case 89:
			case 92:
			case 94:
				{
					alt3 = 1;
				}
				break;
			case 44:
				{
					// A first token of type 44 is resolved by the second token. A token that may
					// follow an operand means a column, 57 means a function call, and 29 needs a
					// third and possibly a fourth token.
					switch (input.LA(2)) {
					case -1:
					case 5:
					case 6:
					case 8:
					case 11:
					case 12:
					case 18:
					case 28:
					case 30:
					case 31:
					case 32:
					case 34:
					case 37:
					case 38:
					case 39:
					case 40:
					case 41:
					case 42:
					case 44:
					case 45:
					case 46:
					case 48:
					case 49:
					case 50:
					case 52:
					case 53:
					case 54:
					case 55:
					case 61:
					case 63:
					case 67:
					case 68:
					case 70:
					case 72:
					case 73:
					case 75:
					case 81:
					case 83:
					case 85:
					case 86:
					case 87:
					case 91:
					case 93:
					case 97:
					case 98:
						alt3 = 2;
						break;
					case 29:
						switch (input.LA(3)) {
						case 8:
						case 9:
							alt3 = 2;
							break;
						case 44:
							{
								int LA3_4 = input.LA(4);
								// A left parenthesis in fourth position selects the subquery
								// alternative. Any token in the list below selects a column, and
								// anything else fails at the fourth token.
								if (LA3_4 == 57) {
									alt3 = 5;
									break;
								}
								if (LA3_4 != -1 && (LA3_4 < 5 || LA3_4 > 6) && LA3_4 != 8 && (LA3_4 < 11 || LA3_4 > 12)
										&& LA3_4 != 18 && (LA3_4 < 28 || LA3_4 > 32) && LA3_4 != 34
										&& (LA3_4 < 37 || LA3_4 > 42) && (LA3_4 < 44 || LA3_4 > 46)
										&& (LA3_4 < 48 || LA3_4 > 50) && (LA3_4 < 52 || LA3_4 > 55) && LA3_4 != 61
										&& LA3_4 != 63 && (LA3_4 < 67 || LA3_4 > 68) && LA3_4 != 70
										&& (LA3_4 < 72 || LA3_4 > 73) && LA3_4 != 75 && LA3_4 != 81 && LA3_4 != 83
										&& (LA3_4 < 85 || LA3_4 > 87) && LA3_4 != 91 && LA3_4 != 93
										&& (LA3_4 < 97 || LA3_4 > 98)) {
									// Consuming three tokens makes the exception record the fourth
									// token, where prediction failed. The rewind in finally
									// restores the position before the error reaches reportError
									// and recover.
									int nvaeMark = input.mark();
									try {
										for (int nvaeConsume = 0; nvaeConsume < 3; nvaeConsume++) {
											input.consume();
										}
										throw new NoViableAltException("", 52, 12, input);
									} finally {
										input.rewind(nvaeMark);
									}
								}
								alt3 = 2;
								break;
							}
						case 77:
							{
								int LA3_4 = input.LA(4);
								if (LA3_4 == 57) {
									alt3 = 5;
									break;
								}
								if (LA3_4 != -1 && (LA3_4 < 5 || LA3_4 > 6) && LA3_4 != 8 && (LA3_4 < 11 || LA3_4 > 12)
										&& LA3_4 != 18 && (LA3_4 < 28 || LA3_4 > 32) && LA3_4 != 34
										&& (LA3_4 < 37 || LA3_4 > 42) && (LA3_4 < 44 || LA3_4 > 46)
										&& (LA3_4 < 48 || LA3_4 > 50) && (LA3_4 < 52 || LA3_4 > 55) && LA3_4 != 61
										&& LA3_4 != 63 && (LA3_4 < 67 || LA3_4 > 68) && LA3_4 != 70
										&& (LA3_4 < 72 || LA3_4 > 73) && LA3_4 != 75 && LA3_4 != 81 && LA3_4 != 83
										&& (LA3_4 < 85 || LA3_4 > 87) && LA3_4 != 91 && LA3_4 != 93
										&& (LA3_4 < 97 || LA3_4 > 98)) {
									int nvaeMark = input.mark();
									try {
										for (int nvaeConsume = 0; nvaeConsume < 3; nvaeConsume++) {
											input.consume();
										}
										throw new NoViableAltException("", 52, 13, input);
									} finally {
										input.rewind(nvaeMark);
									}
								}
								alt3 = 2;
								break;
							}
						default:
							{
								int nvaeMark = input.mark();
								try {
									for (int nvaeConsume = 0; nvaeConsume < 2; nvaeConsume++) {
										input.consume();
									}
									throw new NoViableAltException("", 52, 9, input);
								} finally {
									input.rewind(nvaeMark);
								}
							}
						}
						break;
					case 57:
						alt3 = 4;
						break;
					default:
						{
							int nvaeMark = input.mark();
							try {
								input.consume();
								throw new NoViableAltException("", 52, 3, input);
							} finally {
								input.rewind(nvaeMark);
							}
						}
					}
				}
				break;
			case 57:
				{
					// After a left parenthesis, 37 or 85 leads to a subquery. A token that can
					// start an expression leads to a parenthesised expression, and anything else
					// fails at the second token.
					int LA3_2 = input.LA(2);
					if (LA3_2 != 37 && LA3_2 != 85) {
						if (LA3_2 >= 9 && LA3_2 <= 10 || LA3_2 >= 15 && LA3_2 <= 17 || LA3_2 >= 19 && LA3_2 <= 21
								|| LA3_2 == 33 || LA3_2 == 35 || LA3_2 == 44 || LA3_2 == 51
								|| LA3_2 >= 57 && LA3_2 <= 58 || LA3_2 >= 60 && LA3_2 <= 61
								|| LA3_2 >= 65 && LA3_2 <= 67 || LA3_2 == 69 || LA3_2 == 75
								|| LA3_2 >= 77 && LA3_2 <= 80 || LA3_2 == 82 || LA3_2 >= 89 && LA3_2 <= 90
								|| LA3_2 == 92 || LA3_2 == 94) {
							alt3 = 7;
							break;
						}
						int nvaeMark = input.mark();
						try {
							input.consume();
							throw new NoViableAltException("", 52, 7, input);
						} finally {
							input.rewind(nvaeMark);
						}
					}
					alt3 = 5;
				}
				break;
			case 77:
				{
					int LA3_2 = input.LA(2);
					if (LA3_2 == 29) {
						switch (input.LA(3)) {
						case 8:
						case 9:
							alt3 = 2;
							break;
						case 44:
							{
								int LA3_4 = input.LA(4);
								if (LA3_4 == 57) {
									alt3 = 5;
									break;
								}
								if (LA3_4 != -1 && (LA3_4 < 5 || LA3_4 > 6) && LA3_4 != 8 && (LA3_4 < 11 || LA3_4 > 12)
										&& LA3_4 != 18 && (LA3_4 < 28 || LA3_4 > 32) && LA3_4 != 34
										&& (LA3_4 < 37 || LA3_4 > 42) && (LA3_4 < 44 || LA3_4 > 46)
										&& (LA3_4 < 48 || LA3_4 > 50) && (LA3_4 < 52 || LA3_4 > 55) && LA3_4 != 61
										&& LA3_4 != 63 && (LA3_4 < 67 || LA3_4 > 68) && LA3_4 != 70
										&& (LA3_4 < 72 || LA3_4 > 73) && LA3_4 != 75 && LA3_4 != 81 && LA3_4 != 83
										&& (LA3_4 < 85 || LA3_4 > 87) && LA3_4 != 91 && LA3_4 != 93
										&& (LA3_4 < 97 || LA3_4 > 98)) {
									int nvaeMark = input.mark();
									try {
										for (int nvaeConsume = 0; nvaeConsume < 3; nvaeConsume++) {
											input.consume();
										}
										throw new NoViableAltException("", 52, 12, input);
									} finally {
										input.rewind(nvaeMark);
									}
								}
								alt3 = 2;
								break;
							}
						case 77:
							{
								int LA3_4 = input.LA(4);
								if (LA3_4 == 57) {
									alt3 = 5;
									break;
								}
								if (LA3_4 != -1 && (LA3_4 < 5 || LA3_4 > 6) && LA3_4 != 8 && (LA3_4 < 11 || LA3_4 > 12)
										&& LA3_4 != 18 && (LA3_4 < 28 || LA3_4 > 32) && LA3_4 != 34
										&& (LA3_4 < 37 || LA3_4 > 42) && (LA3_4 < 44 || LA3_4 > 46)
										&& (LA3_4 < 48 || LA3_4 > 50) && (LA3_4 < 52 || LA3_4 > 55) && LA3_4 != 61
										&& LA3_4 != 63 && (LA3_4 < 67 || LA3_4 > 68) && LA3_4 != 70
										&& (LA3_4 < 72 || LA3_4 > 73) && LA3_4 != 75 && LA3_4 != 81 && LA3_4 != 83
										&& (LA3_4 < 85 || LA3_4 > 87) && LA3_4 != 91 && LA3_4 != 93
										&& (LA3_4 < 97 || LA3_4 > 98)) {
									int nvaeMark = input.mark();
									try {
										for (int nvaeConsume = 0; nvaeConsume < 3; nvaeConsume++) {
											input.consume();
										}
										throw new NoViableAltException("", 52, 13, input);
									} finally {
										input.rewind(nvaeMark);
									}
								}
								alt3 = 2;
								break;
							}
						default:
							{
								int nvaeMark = input.mark();
								try {
									for (int nvaeConsume = 0; nvaeConsume < 2; nvaeConsume++) {
										input.consume();
									}
									throw new NoViableAltException("", 52, 9, input);
								} finally {
									input.rewind(nvaeMark);
								}
							}
						}
						break;
					}
					// When a type-77 first token is followed by anything other than 29, it is a
					// column only if that second token may follow an operand.
					if (LA3_2 != -1 && (LA3_2 < 5 || LA3_2 > 6) && LA3_2 != 8 && (LA3_2 < 11 || LA3_2 > 12)
							&& LA3_2 != 18 && LA3_2 != 28 && (LA3_2 < 30 || LA3_2 > 32) && LA3_2 != 34
							&& (LA3_2 < 37 || LA3_2 > 42) && (LA3_2 < 44 || LA3_2 > 46) && (LA3_2 < 48 || LA3_2 > 50)
							&& (LA3_2 < 52 || LA3_2 > 55) && LA3_2 != 61 && LA3_2 != 63 && (LA3_2 < 67 || LA3_2 > 68)
							&& LA3_2 != 70 && (LA3_2 < 72 || LA3_2 > 73) && LA3_2 != 75 && LA3_2 != 81 && LA3_2 != 83
							&& (LA3_2 < 85 || LA3_2 > 87) && LA3_2 != 91 && LA3_2 != 93 && (LA3_2 < 97 || LA3_2 > 98)) {
						int nvaeMark = input.mark();
						try {
							input.consume();
							throw new NoViableAltException("", 52, 4, input);
						} finally {
							input.rewind(nvaeMark);
						}
					}
					alt3 = 2;
				}
				break;
			// This is thrown inside the try, so the error is reported and recovered here and the
			// method returns null.
			default:
				NoViableAltException nvae =
					new NoViableAltException("", 52, 0, input);

				throw nvae;

			}

			switch (alt3) {
			case 1:

			{

				pushFollow(FOLLOW_literalOrVariableExpr_in_primaryExpr1854);
				literalOrVariableExpr7 = literalOrVariableExpr();
				state._fsp--;

				result = literalOrVariableExpr7;

			}
			break;
			case 2:

			{

				pushFollow(FOLLOW_columnExpr_in_primaryExpr1862);
				columnExpr8 = columnExpr();
				state._fsp--;

				result = columnExpr8;

			}
			break;
			case 3:

			{

				pushFollow(FOLLOW_aggregateColumn_in_primaryExpr1881);
				aggregateColumn9 = aggregateColumn();
				state._fsp--;

				result = aggregateColumn9;

			}
			break;
			case 4:

			{

				pushFollow(FOLLOW_functionCall_in_primaryExpr1895);
				functionCall10 = functionCall();
				state._fsp--;

				result = functionCall10;

			}
			break;
			case 5:

			{

				pushFollow(FOLLOW_subQuery_in_primaryExpr1912);
				subQuery12 = subQuery();
				state._fsp--;

				result = subQuery12;

			}
			break;
			case 6:

			{

				pushFollow(FOLLOW_caseExpr_in_primaryExpr1933);
				caseExpr11 = caseExpr();
				state._fsp--;

				result = caseExpr11;

			}
			break;
			case 7:

			{
				match(input, 57, FOLLOW_LPAREN_in_primaryExpr1954);

				pushFollow(FOLLOW_expr_in_primaryExpr1956);
				expr13 = expr();
				state._fsp--;
				match(input, 83, FOLLOW_RPAREN_in_primaryExpr1958);

				// A parenthesised expression may yield a WhereTerm, which is wrapped below. A
				// WhereClause or any other result passes through as is.
				result = expr13 != null ? expr13.result : null;

				// support ExpressionTerm in select by wrapping it in a where clause
				if (result instanceof WhereTerm) {
					WhereClause tmpWhereClause = new WhereClause();
					tmpWhereClause.addItem((WhereTerm) result);

					result = tmpWhereClause;
				}

			}
			break;

			}
		} catch (RecognitionException re) {
			reportError(re);
			recover(input, re);
		}
		return result;
	}

	// $ANTLR start "literalOrVariableExpr"
	public final Value literalOrVariableExpr() throws RecognitionException {
		Value result = null;

		Value literalExpr16 = null;

		ValueBoolean booleanExpr17 = null;

		ValueUnknown variableExpr18 = null;


		try {
			{

				// These token types together must equal the literal set in primaryExpr's first
				// switch. Otherwise primaryExpr commits to this rule for a token it then rejects,
				// or never reaches it.
				int alt4 = 3;
				switch (input.LA(1)) {
				case 65:
				case 69:
				case 80:
				case 89:
					{
						alt4 = 1;
					}
					break;
				case 35:
				case 92:
					{
						alt4 = 2;
					}
					break;
				case 94:
					{
						alt4 = 3;
					}
					break;
				default:
					NoViableAltException nvae =
						new NoViableAltException("", 53, 0, input);

					throw nvae;

				}

				switch (alt4) {
				case 1:

				{

					pushFollow(FOLLOW_literalExpr_in_literalOrVariableExpr1981);
					literalExpr16 = literalExpr();
					state._fsp--;

					result = literalExpr16;

				}
				break;
				case 2:

				{

					pushFollow(FOLLOW_booleanExpr_in_literalOrVariableExpr1991);
					booleanExpr17 = booleanExpr();
					state._fsp--;
					result = booleanExpr17;

				}
				break;
				case 3:

				{

					pushFollow(FOLLOW_variableExpr_in_literalOrVariableExpr2004);
					variableExpr18 = variableExpr();
					state._fsp--;

					result = variableExpr18;

				}
				break;

				}

			}

		} catch (RecognitionException re) {
			reportError(re);
			recover(input, re);
		}
		return result;
	}

}
