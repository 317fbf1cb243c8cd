package com.dravivo.queryparser.oql;

import com.dravivo.connectionbus.retrieve.query.oql.CaseExpr;
import com.dravivo.connectionbus.retrieve.query.oql.ExtendedFunction;
import com.dravivo.connectionbus.retrieve.query.oql.SelectColumn;
import com.dravivo.connectionbus.retrieve.query.oql.SelectorLocation;
import com.dravivo.connectionbus.retrieve.query.oql.WhereClause;
import com.dravivo.connectionbus.retrieve.query.oql.WhereTerm;

import org.antlr.runtime.BitSet;
import org.antlr.runtime.EarlyExitException;
import org.antlr.runtime.MismatchedSetException;
import org.antlr.runtime.NoViableAltException;
import org.antlr.runtime.Parser;
import org.antlr.runtime.ParserRuleReturnScope;
import org.antlr.runtime.RecognitionException;
import org.antlr.runtime.Token;

/**
 * Recursive-descent parser for OQL fragments. Every rule method catches its own
 * RecognitionException, reports it and resynchronises, so callers get null or a partially built
 * result rather than an exception.
 */
public class OQLGrammarParser extends Parser {

	/**
	 * Carries the column built by expr(). Callers null-check the scope before reading result,
	 * because a failed expr() can leave it unset.
	 */
	public static class expr_return extends ParserRuleReturnScope {
		public SelectColumn result;
	}

	/**
	 * Follow sets guide resynchronisation after an error. The value 2L sets only bit 1, the
	 * runtime's end-of-rule token type, so nothing further is expected inside the rule after that
	 * element.
	 */
	public static final BitSet FOLLOW_NEXTVALUE_in_nextvalueExpr3066 = new BitSet(new long[] { 144115188075855872L });
	public static final BitSet FOLLOW_LPAREN_in_nextvalueExpr3068 = new BitSet(new long[] { 3893379513001412096L,
			1443227694L });
	public static final BitSet FOLLOW_expr_in_nextvalueExpr3070 = new BitSet(new long[] { 0L, 524288L });
	public static final BitSet FOLLOW_RPAREN_in_nextvalueExpr3072 = new BitSet(new long[] { 2L });
	public static final BitSet FOLLOW_CASE_in_caseExpr3095 = new BitSet(new long[] { 3893379513001412096L,
			10033162286L });
	public static final BitSet FOLLOW_expr_in_caseExpr3103 = new BitSet(new long[] { 0L, 8589934592L });
	public static final BitSet FOLLOW_WHEN_in_caseExpr3116 = new BitSet(new long[] { 3893379513001412096L,
			1443227694L });
	public static final BitSet FOLLOW_expr_in_caseExpr3122 = new BitSet(new long[] { 0L, 134217728L });
	public static final BitSet FOLLOW_THEN_in_caseExpr3124 = new BitSet(new long[] { 3893379513001412096L,
			1443227694L });
	public static final BitSet FOLLOW_expr_in_caseExpr3130 = new BitSet(new long[] { 3221225472L, 8589934592L });
	public static final BitSet FOLLOW_ELSE_in_caseExpr3143 = new BitSet(new long[] { 3893379513001412096L,
			1443227694L });
	public static final BitSet FOLLOW_expr_in_caseExpr3149 = new BitSet(new long[] { 2147483648L });
	public static final BitSet FOLLOW_END_in_caseExpr3160 = new BitSet(new long[] { 2L });
	public static final BitSet FOLLOW_AT_SIGN_in_pathIdentifier3192 = new BitSet(new long[] { 17592186044416L,
			8192L });
	public static final BitSet FOLLOW_IDENTIFIER_in_pathIdentifier3211 = new BitSet(new long[] { 536870914L,
			8388608L });
	public static final BitSet FOLLOW_QUOTED_IDENTIFIER_in_pathIdentifier3227 = new BitSet(new long[] {
			536870914L, 8388608L });
	public static final BitSet FOLLOW_pathIdentifierPart_in_pathIdentifier3249 = new BitSet(new long[] { 2L });
	public static final BitSet FOLLOW_AT_SIGN_in_pathIdentifierPart3298 = new BitSet(new long[] { 17592186044416L,
			8192L });
	public static final BitSet FOLLOW_IDENTIFIER_in_pathIdentifierPart3321 = new BitSet(new long[] { 536870914L,
			8388608L });
	public static final BitSet FOLLOW_QUOTED_IDENTIFIER_in_pathIdentifierPart3343 = new BitSet(new long[] {
			536870914L, 8388608L });
	public static final BitSet FOLLOW_pathIdentifierPart_in_pathIdentifierPart3371 = new BitSet(new long[] { 2L });
	public static final BitSet FOLLOW_ASTERISK_in_pathIdentifierPart3384 = new BitSet(new long[] { 2L });
	public static final BitSet FOLLOW_AND_in_andOrOperator3412 = new BitSet(new long[] { 2L });
	public static final BitSet FOLLOW_OR_in_andOrOperator3420 = new BitSet(new long[] { 2L });
	public static final BitSet FOLLOW_EQUAL_in_comparisonOperator3440 = new BitSet(new long[] { 2L });
	public static final BitSet FOLLOW_NOT_EQUAL_in_comparisonOperator3460 = new BitSet(new long[] { 2L });
	public static final BitSet FOLLOW_LESS_in_comparisonOperator3476 = new BitSet(new long[] { 2L });
	public static final BitSet FOLLOW_GREATER_in_comparisonOperator3497 = new BitSet(new long[] { 2L });
	public static final BitSet FOLLOW_LESS_OR_EQUAL_in_comparisonOperator3515 = new BitSet(new long[] { 2L });
	public static final BitSet FOLLOW_GREATER_OR_EQUAL_in_comparisonOperator3527 = new BitSet(new long[] { 2L });
	public static final BitSet FOLLOW_PLUS_in_arithmeticOperator3547 = new BitSet(new long[] { 2L });
	public static final BitSet FOLLOW_MINUS_in_arithmeticOperator3560 = new BitSet(new long[] { 2L });
	public static final BitSet FOLLOW_ASTERISK_in_arithmeticOperator3572 = new BitSet(new long[] { 2L });
	public static final BitSet FOLLOW_DIV_in_arithmeticOperator3581 = new BitSet(new long[] { 2L });
	public static final BitSet FOLLOW_MOD_in_arithmeticOperator3595 = new BitSet(new long[] { 2L });
	public static final BitSet FOLLOW_EXP_in_arithmeticOperator3609 = new BitSet(new long[] { 2L });

	/**
	 * Returns null if the tokens before the closing parenthesis fail to match, because f is only
	 * created after RPAREN is matched.
	 */
	public final ExtendedFunction nextvalueExpr() throws RecognitionException {
		ExtendedFunction f = null;

		expr_return argument = null;

		try {
			{
				match(input, 66, FOLLOW_NEXTVALUE_in_nextvalueExpr3066);

				match(input, 57, FOLLOW_LPAREN_in_nextvalueExpr3068);
				// Each pushFollow must be paired with the _fsp decrement after the sub-rule
				// returns. Otherwise the follow stack drifts and later error recovery
				// resynchronises on the wrong sets.
				pushFollow(FOLLOW_expr_in_nextvalueExpr3070);
				argument = expr();

				state._fsp--;

				match(input, 83, FOLLOW_RPAREN_in_nextvalueExpr3072);

				f = new ExtendedFunction("nextvalue");
				// only an attribute location is accepted as argument
				if ((argument != null ? (((expr_return) argument)).result : null) instanceof SelectorLocation) {
					f.addItem(argument != null ? (((expr_return) argument)).result : null);
				}
			}
		} catch (RecognitionException re) {
			reportError(re);
			recover(input, re);
		}
		return f;
	}

	/**
	 * The result is created before parsing, so it is never null. After an error it holds whatever
	 * parts were parsed before the failure.
	 */
	public final CaseExpr caseExpr() throws RecognitionException {
		CaseExpr e = new CaseExpr();

		expr_return switchExpr = null;

		expr_return whenExpr = null;

		expr_return thenExpr = null;

		expr_return elseExpr = null;

		try {
			{
				match(input, 15, FOLLOW_CASE_in_caseExpr3095);

				// optional switch expression, present when the next token can start an expression
				int alt69 = 2;
				int LA69_0 = input.LA(1);

				// This lookahead list must stay in step with the tokens that can start an
				// expression. A starting token missing here makes "CASE x WHEN" skip the switch
				// expression and fail at x. Token 97, matched as WHEN below, is absent, so "CASE
				// WHEN" takes the form without a switch expression.
				if ((LA69_0 >= 9 && LA69_0 <= 10) || (LA69_0 >= 15 && LA69_0 <= 17)
						|| (LA69_0 >= 19 && LA69_0 <= 21) || LA69_0 == 33 || LA69_0 == 35 || LA69_0 == 44
						|| LA69_0 == 51 || (LA69_0 >= 57 && LA69_0 <= 58) || (LA69_0 >= 60 && LA69_0 <= 61)
						|| (LA69_0 >= 65 && LA69_0 <= 67) || LA69_0 == 69 || LA69_0 == 75
						|| (LA69_0 >= 77 && LA69_0 <= 80) || LA69_0 == 82 || (LA69_0 >= 89 && LA69_0 <= 90)
						|| LA69_0 == 92 || LA69_0 == 94) {
					alt69 = 1;
				}
				switch (alt69) {
					case 1:
						{
							pushFollow(FOLLOW_expr_in_caseExpr3103);
							switchExpr = expr();

							state._fsp--;

							e.setSwitchExpr(switchExpr != null ? (((expr_return) switchExpr)).result : null);
						}
						break;

				}

				// one or more WHEN ... THEN ... branches
				int cnt70 = 0;
				loop70: do {
					int alt70 = 2;
					int LA70_0 = input.LA(1);

					if ((LA70_0 == 97)) {
						alt70 = 1;
					}

					switch (alt70) {
						case 1:
							{
								match(input, 97, FOLLOW_WHEN_in_caseExpr3116);
								pushFollow(FOLLOW_expr_in_caseExpr3122);
								whenExpr = expr();

								state._fsp--;

								match(input, 91, FOLLOW_THEN_in_caseExpr3124);
								pushFollow(FOLLOW_expr_in_caseExpr3130);
								thenExpr = expr();

								state._fsp--;

								e.addWhen(whenExpr != null ? (((expr_return) whenExpr)).result : null,
										thenExpr != null ? (((expr_return) thenExpr)).result : null);
							}
							break;

						default:
							// With zero branches this throws EarlyExitException. The catch below
							// reports it and returns the CaseExpr with no branches.
							if (cnt70 >= 1)
								break loop70;
							EarlyExitException eee = new EarlyExitException(69, input);
							throw eee;
					}
					cnt70++;
				} while (true);

				// ELSE is optional. Without it the else expression is never set.
				int alt71 = 2;
				if (input.LA(1) == 30) {
					alt71 = 1;
				}
				switch (alt71) {
					case 1:
						{
							match(input, 30, FOLLOW_ELSE_in_caseExpr3143);
							pushFollow(FOLLOW_expr_in_caseExpr3149);
							elseExpr = expr();

							state._fsp--;

							e.setElseExpr(elseExpr != null ? (((expr_return) elseExpr)).result : null);
						}
						break;

				}

				match(input, 31, FOLLOW_END_in_caseExpr3160);
			}
		} catch (RecognitionException re) {
			reportError(re);
			recover(input, re);
		}
		return e;
	}

	/**
	 * Builds the path as one string by concatenating token texts. An optional leading AT_SIGN and
	 * the separators are kept verbatim, and quoted parts lose their quotes. If the first name
	 * token is neither kind, the error is reported and null is returned.
	 */
	public final String pathIdentifier() throws RecognitionException {
		String identifier = null;

		Token var_ = null;
		Token vai = null;
		Token vqi = null;

		StringBuilder pathIdentifier = new StringBuilder();
		int n;

		try {
			{
				int alt73 = 2;
				int LA73_0 = input.LA(1);

				if ((LA73_0 == 9)) {
					alt73 = 1;
				}
				switch (alt73) {
					case 1:
						{
							var_ = (Token) match(input, 9, FOLLOW_AT_SIGN_in_pathIdentifier3192);
							pathIdentifier.append(var_ != null ? var_.getText() : null);

						}
						break;

				}

				int alt74 = 2;
				int LA74_0 = input.LA(1);

				if ((LA74_0 == 44)) {
					alt74 = 1;
				} else if ((LA74_0 == 77)) {
					alt74 = 2;
				} else {
					NoViableAltException nvae = new NoViableAltException("", 72, 0, input);

					throw nvae;
				}
				switch (alt74) {
					case 1:
						{
							vai = (Token) match(input, 44, FOLLOW_IDENTIFIER_in_pathIdentifier3211);
							pathIdentifier.append(vai != null ? vai.getText() : null);
						}
						break;
					case 2:
						{
							vqi = (Token) match(input, 77, FOLLOW_QUOTED_IDENTIFIER_in_pathIdentifier3227);
							// strip the surrounding quotes
							n = ((vqi != null ? vqi.getText() : null)).length();
							// This relies on the token text holding both quote characters. For
							// example, "Name" has length 6 and substring(1, 5) gives Name.
							pathIdentifier.append((vqi != null ? vqi.getText() : null).substring(1, (n - 1)));
						}
						break;

				}

				int alt75 = 2;
				int LA75_0 = input.LA(1);

				if ((LA75_0 == 29 || LA75_0 == 87)) {
					alt75 = 1;
				}
				switch (alt75) {
					case 1:
						{
							pushFollow(FOLLOW_pathIdentifierPart_in_pathIdentifier3249);
							// The sub-rule appends into the same builder. It handles its own
							// errors, so a path that breaks after a separator is still returned
							// here as the partial text built so far.
							pathIdentifierPart(pathIdentifier);

							state._fsp--;

						}
						break;

				}

				identifier = pathIdentifier.toString();
			}
		} catch (RecognitionException re) {
			reportError(re);
			recover(input, re);
		}
		return identifier;
	}

	/**
	 * Appends one separator plus one segment to parent, then recurses while another separator
	 * follows. Each segment adds one stack frame, so path depth is bounded by the Java stack.
	 */
	public final void pathIdentifierPart(StringBuilder parent) throws RecognitionException {
		Token separator = null;
		Token var_ = null;
		Token vai = null;
		Token vqi = null;
		Token ast = null;

		int n;

		try {
			{
				separator = input.LT(1);
				// The two separator token types form a set, so the token is consumed by hand
				// instead of through match(). Clearing errorRecovery repeats what a successful
				// match() would do and lets later errors be reported.
				if (input.LA(1) == 29 || input.LA(1) == 87) {
					input.consume();
					state.errorRecovery = false;
					parent.append(separator != null ? separator.getText() : null);
				} else {
					MismatchedSetException mse = new MismatchedSetException(null, input);
					throw mse;
				}

				int alt77 = 2;
				int LA77_0 = input.LA(1);

				if ((LA77_0 == 9 || LA77_0 == 44 || LA77_0 == 77)) {
					alt77 = 1;
				} else if ((LA77_0 == 8)) {
					alt77 = 2;
				} else {
					NoViableAltException nvae = new NoViableAltException("", 77, 0, input);

					throw nvae;
				}
				switch (alt77) {
					case 1:
						{
							int alt76 = 2;
							int LA76_0 = input.LA(1);

							if ((LA76_0 == 9)) {
								alt76 = 1;
							}
							switch (alt76) {
								case 1:
									{
										var_ = (Token) match(input, 9, FOLLOW_AT_SIGN_in_pathIdentifierPart3298);
										parent.append(var_ != null ? var_.getText() : null);

									}
									break;

							}

							int alt78 = 2;
							int LA78_0 = input.LA(1);

							if ((LA78_0 == 44)) {
								alt78 = 1;
							} else if ((LA78_0 == 77)) {
								alt78 = 2;
							} else {
								NoViableAltException nvae = new NoViableAltException("", 75, 0, input);

								throw nvae;
							}
							switch (alt78) {
								case 1:
									{
										vai = (Token) match(input, 44, FOLLOW_IDENTIFIER_in_pathIdentifierPart3321);
										parent.append(vai != null ? vai.getText() : null);
									}
									break;
								case 2:
									{
										vqi = (Token) match(input, 77,
												FOLLOW_QUOTED_IDENTIFIER_in_pathIdentifierPart3343);
										// strip the surrounding quotes
										n = ((vqi != null ? vqi.getText() : null)).length();
										parent.append((vqi != null ? vqi.getText() : null).substring(1, (n - 1)));
									}
									break;

							}

							int alt79 = 2;
							int LA79_0 = input.LA(1);

							if ((LA79_0 == 29 || LA79_0 == 87)) {
								alt79 = 1;
							}
							switch (alt79) {
								case 1:
									{
										pushFollow(FOLLOW_pathIdentifierPart_in_pathIdentifierPart3371);
										pathIdentifierPart(parent);

										state._fsp--;

									}
									break;

							}

						}
						break;
					case 2:
						{
							// An asterisk segment ends the path, because no further separator is
							// looked for after it.
							ast = (Token) match(input, 8, FOLLOW_ASTERISK_in_pathIdentifierPart3384);
							parent.append(ast != null ? ast.getText() : null);

						}
						break;

				}

			}
		} catch (RecognitionException re) {
			reportError(re);
			recover(input, re);
		}
		return;
	}

	/**
	 * Returns null after reporting an error when the next token is neither of the two operators.
	 */
	public final WhereClause.WhereClauseOperatorType andOrOperator() throws RecognitionException {
		WhereClause.WhereClauseOperatorType r = null;

		try {
			{
				int alt80 = 2;
				int LA80_0 = input.LA(1);

				if ((LA80_0 == 5)) {
					alt80 = 1;
				} else if ((LA80_0 == 72)) {
					alt80 = 2;
				} else {
					NoViableAltException nvae = new NoViableAltException("", 78, 0, input);

					throw nvae;
				}
				switch (alt80) {
					case 1:
						{
							match(input, 5, FOLLOW_AND_in_andOrOperator3412);
							r = WhereClause.WhereClauseOperatorType.AND;

						}
						break;
					case 2:
						{
							match(input, 72, FOLLOW_OR_in_andOrOperator3420);
							r = WhereClause.WhereClauseOperatorType.OR;
						}
						break;

				}

			}
		} catch (RecognitionException re) {
			reportError(re);
			recover(input, re);
		}
		return r;
	}

	public final WhereTerm.WhereTermOperatorType comparisonOperator() throws RecognitionException {
		WhereTerm.WhereTermOperatorType r = null;

		try {
			{
				int alt81;
				// The choice is made first and the token is matched afterwards. An unknown token
				// is reported and null is returned.
				switch (input.LA(1)) {
					case 32: {
						alt81 = 1;
					}
						break;
					case 68: {
						alt81 = 2;
					}
						break;
					case 52: {
						alt81 = 3;
					}
						break;
					case 39: {
						alt81 = 4;
					}
						break;
					case 53: {
						alt81 = 5;
					}
						break;
					case 40: {
						alt81 = 6;
					}
						break;
					default:
						NoViableAltException nvae = new NoViableAltException("", 79, 0, input);

						throw nvae;
				}
				switch (alt81) {
					case 1:
						{
							match(input, 32, FOLLOW_EQUAL_in_comparisonOperator3440);
							r = WhereTerm.WhereTermOperatorType.EQUAL;

						}
						break;
					case 2:
						{
							match(input, 68, FOLLOW_NOT_EQUAL_in_comparisonOperator3460);
							r = WhereTerm.WhereTermOperatorType.NOT_EQUAL;

						}
						break;
					case 3:
						{
							match(input, 52, FOLLOW_LESS_in_comparisonOperator3476);
							r = WhereTerm.WhereTermOperatorType.LESS;

						}
						break;
					case 4:
						{
							match(input, 39, FOLLOW_GREATER_in_comparisonOperator3497);
							r = WhereTerm.WhereTermOperatorType.GREATER;

						}
						break;
					case 5:
						{
							match(input, 53, FOLLOW_LESS_OR_EQUAL_in_comparisonOperator3515);
							r = WhereTerm.WhereTermOperatorType.LESS_OR_EQUAL;

						}
						break;
					case 6:
						{
							match(input, 40, FOLLOW_GREATER_OR_EQUAL_in_comparisonOperator3527);
							r = WhereTerm.WhereTermOperatorType.GREATER_OR_EQUAL;

						}
						break;

				}

			}
		} catch (RecognitionException re) {
			reportError(re);
			recover(input, re);
		}
		return r;
	}

	/**
	 * Returns null after reporting an error for any other token.
	 */
	public final SelectColumn.OperatorType arithmeticOperator() throws RecognitionException {
		SelectColumn.OperatorType operatorType = null;
		try {
			{
				int alt82;
				switch (input.LA(1)) {
					case 75:
						alt82 = 1;
						break;
					case 61:
						alt82 = 2;
						break;
					// Token 8 is the same type that pathIdentifierPart accepts as a wildcard
					// segment. Only the calling rule decides which meaning applies.
					case 8:
						alt82 = 3;
						break;
					case 28:
						alt82 = 4;
						break;
					case 63:
						alt82 = 5;
						break;
					case 34:
						alt82 = 6;
						break;
					case 11:
						alt82 = 7;
						break;
					case 12:
						alt82 = 8;
						break;
					default:
						NoViableAltException nvae = new NoViableAltException("", 80, 0, input);

						throw nvae;
				}

				switch (alt82) {
					case 1:
						{
							match(input, 75,
									FOLLOW_PLUS_in_arithmeticOperator3547);

							operatorType = SelectColumn.OperatorType.ADDITION;

						}
						break;
					case 2:
						{
							match(input, 61,
									FOLLOW_MINUS_in_arithmeticOperator3560);

							operatorType = SelectColumn.OperatorType.SUBTRACTION;

						}
						break;
					case 3:
						{
							match(input, 8,
									FOLLOW_ASTERISK_in_arithmeticOperator3572);

							operatorType = SelectColumn.OperatorType.MULTIPLICATION;

						}
						break;
					case 4:
						{
							match(input, 28, FOLLOW_DIV_in_arithmeticOperator3581);

							operatorType = SelectColumn.OperatorType.DIVISION;

						}
						break;
					case 5:
						{
							match(input, 63, FOLLOW_MOD_in_arithmeticOperator3595);

							operatorType = SelectColumn.OperatorType.MODULO;
						}
						break;
					case 6:
						{
							match(input, 34, FOLLOW_EXP_in_arithmeticOperator3609);

							operatorType = SelectColumn.OperatorType.EXPONENTIATION;
						}
						break;
					case 7:
						{
							match(input, 11,
									FOLLOW_BITAND_in_arithmeticOperator3623);

							operatorType = SelectColumn.OperatorType.BITAND;
						}
						break;
					case 8:
						{
							match(input, 12,
									FOLLOW_BITOR_in_arithmeticOperator3634);

							operatorType = SelectColumn.OperatorType.BITOR;
						}
						break;

				}

			}
		} catch (RecognitionException re) {
			reportError(re);
			recover(input, re);
		}
		return operatorType;
	}

	public static class unaryOperator_return extends ParserRuleReturnScope {
	}

}
