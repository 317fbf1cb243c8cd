package com.dravivo.queryparser.oql;

import com.dravivo.connectionbus.retrieve.query.oql.FromClause;
import com.dravivo.connectionbus.retrieve.query.oql.FromClauseElement;
import com.dravivo.connectionbus.retrieve.query.oql.FromLocation;
import com.dravivo.connectionbus.retrieve.query.oql.SelectColumn;
import com.dravivo.connectionbus.retrieve.query.oql.SelectQuery;
import com.dravivo.connectionbus.retrieve.query.oql.SubQuery;

import org.antlr.runtime.BitSet;
import org.antlr.runtime.NoViableAltException;
import org.antlr.runtime.Parser;
import org.antlr.runtime.RecognitionException;
import org.antlr.runtime.Token;

/**
 * Parser for the FROM and select-column parts of OQL. Each rule method picks a branch by peeking
 * at token kinds with LA, consumes tokens with match, and builds the query model objects as it
 * goes. Token kinds are plain ints: the follow set paired with each match shows that 6 is AS, 44
 * IDENTIFIER, 29 DOT, 37 FROM, 57 LPAREN and 83 RPAREN, and -1 is end of input.
 */
public class OQLGrammarParser extends Parser {

	// selectColumn returns [SelectColumn column] :
	// arithmeticExpr ( ( AS )? a= IDENTIFIER ( DOT b= IDENTIFIER )? )?
	public final SelectColumn selectColumn() throws RecognitionException {
		// Parses one select-list expression with an optional alias. Syntax errors are reported and
		// recovered from here rather than thrown, so the caller may get null or a column without
		// its alias.
		SelectColumn column = null;

		Token a = null;
		Token b = null;
		SelectColumn arithmeticExpr22 = null;

		try {
			{
				this.pushFollow(OQLGrammarParser.FOLLOW_arithmeticExpr_in_selectColumn380);
				arithmeticExpr22 = this.arithmeticExpr();

				// Pops the follow set pushed before the call. Every pushFollow needs this matching
				// decrement, or later error recovery resynchronises on the wrong tokens.
				this.state._fsp--;

				column = arithmeticExpr22;
				// optional alias: ( AS )? IDENTIFIER ( DOT IDENTIFIER )?
				int alt7 = 2;
				final int LA7_0 = this.input.LA(1);

				// An alias starts with AS or with a bare IDENTIFIER, so "price p" and "price AS p"
				// both give the alias "p".
				if (LA7_0 == 6 || LA7_0 == 44) {
					alt7 = 1;
				}
				switch (alt7) {
				case 1:
				{
					// ( AS )?
					int alt3 = 2;
					final int LA3_0 = this.input.LA(1);

					if (LA3_0 == 6) {
						alt3 = 1;
					}
					switch (alt3) {
					case 1:
					{
						this.match(this.input, 6, OQLGrammarParser.FOLLOW_AS_in_selectColumn390);

					}
						break;

					}

					a = (Token) this.match(this.input, 44, OQLGrammarParser.FOLLOW_IDENTIFIER_in_selectColumn397);

					// The single-part alias is set before the DOT check. A dotted alias then
					// overwrites it.
					column.setAlias(a != null ? a.getText() : null);
					// ( DOT b= IDENTIFIER )?
					int alt4 = 2;
					final int LA4_0 = this.input.LA(1);

					if (LA4_0 == 29) {
						alt4 = 1;
					}
					switch (alt4) {
					case 1:
					{
						this.match(this.input, 29, OQLGrammarParser.FOLLOW_DOT_in_selectColumn403);

						b = (Token) this.match(this.input, 44, OQLGrammarParser.FOLLOW_IDENTIFIER_in_selectColumn409);

						// A two-part alias is joined with a dot: a = "o" and b = "Total" give
						// "o.Total".
						column.setAlias((a != null ? a.getText() : null) + "." + (b != null ? b.getText() : null));

					}
						break;

					}

				}
					break;

				}

			}

		} catch (final RecognitionException e) {
			// The error does not reach the caller. The method returns whatever was built before
			// the failure.
			this.reportError(e);
			this.recover(this.input, e);
		} finally {
		}
		return column;
	}

	// fromClause[SelectQuery enclosingQuery] returns [FromClause fromClause] :
	// FROM fromElement ( join[ fromClause, enclosingQuery ] )*
	public final FromClause fromClause(final SelectQuery enclosingQuery) throws RecognitionException {
		// Parses FROM, the first element, then zero or more joins. enclosingQuery is only passed
		// through to each join.
		FromClause fromClause = null;

		FromClauseElement fromElement23 = null;

		try {
			{
				this.match(this.input, 37, OQLGrammarParser.FOLLOW_FROM_in_fromClause438);

				this.pushFollow(OQLGrammarParser.FOLLOW_fromElement_in_fromClause440);
				fromElement23 = this.fromElement();

				this.state._fsp--;

				// The clause is created from the first element before the loop, so every join can
				// be handed the clause being built.
				fromClause = new FromClause(fromElement23);
				// ( join[ fromClause, enclosingQuery ] )*
				loop8: while (true) {
					int alt8 = 2;
					final int LA8_0 = this.input.LA(1);

					// The loop goes on only while the next token can start a join. Any other
					// token, including end of input, ends the FROM clause.
					if (LA8_0 == 18 || LA8_0 == 38 || LA8_0 == 46 || (LA8_0 >= 49 && LA8_0 <= 50)
							|| LA8_0 == 81) {
						alt8 = 1;
					}

					switch (alt8) {
					case 1:
					{
						this.pushFollow(OQLGrammarParser.FOLLOW_join_in_fromClause450);
						// The return value is unused; join is given the clause itself.
						this.join(fromClause, enclosingQuery);

						this.state._fsp--;

					}
						break;

					default:
						break loop8;
					}
				}

			}

		} catch (final RecognitionException e) {
			this.reportError(e);
			this.recover(this.input, e);
		} finally {
		}
		return fromClause;
	}

	// fromElement returns [FromClauseElement element] :
	// ( table | subQuery ) ( ( AS )? a= IDENTIFIER ( DOT b= IDENTIFIER )? )?
	public final FromClauseElement fromElement() throws RecognitionException {
		// A FROM element is a table or a subquery, and both take the same optional alias. Both can
		// start with a dotted name, so choosing between them needs up to four tokens of lookahead.
		FromClauseElement element = null;

		Token a = null;
		Token b = null;
		FromLocation table24 = null;
		SubQuery subQuery25 = null;

		try {
			{
				// choose between table and subQuery, looking up to four tokens ahead
				int alt9 = 2;
				// Token 9 alone means table, and LPAREN means subquery. For a name starting with
				// IDENTIFIER or token 77, a following DOT plus token 8 or 9 means table. A
				// two-part dotted name means subquery only when LPAREN comes right after it, and
				// table when a token that can follow an element comes after it.
				switch (this.input.LA(1)) {
				case 9: {
					alt9 = 1;
				}
					break;
				case 44: {
					final int LA9_1 = this.input.LA(2);
					// A name without a dot that is followed by LPAREN fits neither branch and
					// raises NoViableAltException.
					if (LA9_1 == 29) {
						switch (this.input.LA(3)) {
						case 8:
						case 9: {
							alt9 = 1;
						}
							break;
						case 44: {
							final int LA9_6 = this.input.LA(4);
							if (LA9_6 == 57) {
								alt9 = 2;
							} else if (LA9_6 == -1 || LA9_6 == 6 || LA9_6 == 18 || LA9_6 == 29 || LA9_6 == 38
									|| LA9_6 == 41 || LA9_6 == 44 || LA9_6 == 46 || (LA9_6 >= 49 && LA9_6 <= 50)
									|| LA9_6 == 55 || (LA9_6 >= 70 && LA9_6 <= 71) || LA9_6 == 73 || LA9_6 == 81
									|| LA9_6 == 83 || (LA9_6 >= 85 && LA9_6 <= 87) || LA9_6 == 93 || LA9_6 == 98) {
								alt9 = 1;
							} else {
								// Tokens are consumed only so the exception records the token that
								// failed, here the fourth. The finally rewinds before the
								// exception leaves, so recovery starts again from the element's
								// first token.
								final int nvaeMark = this.input.mark();
								try {
									for (int nvaeConsume = 0; nvaeConsume < 3; nvaeConsume++) {
										this.input.consume();
									}
									final NoViableAltException nvae = new NoViableAltException("", 23, 6, this.input);
									throw nvae;
								} finally {
									this.input.rewind(nvaeMark);
								}
							}
						}
							break;
						case 77: {
							final int LA9_7 = this.input.LA(4);
							if (LA9_7 == 57) {
								alt9 = 2;
							} else if (LA9_7 == -1 || LA9_7 == 6 || LA9_7 == 18 || LA9_7 == 29 || LA9_7 == 38
									|| LA9_7 == 41 || LA9_7 == 44 || LA9_7 == 46 || (LA9_7 >= 49 && LA9_7 <= 50)
									|| LA9_7 == 55 || (LA9_7 >= 70 && LA9_7 <= 71) || LA9_7 == 73 || LA9_7 == 81
									|| LA9_7 == 83 || (LA9_7 >= 85 && LA9_7 <= 87) || LA9_7 == 93 || LA9_7 == 98) {
								alt9 = 1;
							} else {
								final int nvaeMark = this.input.mark();
								try {
									for (int nvaeConsume = 0; nvaeConsume < 3; nvaeConsume++) {
										this.input.consume();
									}
									final NoViableAltException nvae = new NoViableAltException("", 23, 7, this.input);
									throw nvae;
								} finally {
									this.input.rewind(nvaeMark);
								}
							}
						}
							break;
						default: {
							final int nvaeMark = this.input.mark();
							try {
								for (int nvaeConsume = 0; nvaeConsume < 2; nvaeConsume++) {
									this.input.consume();
								}
								final NoViableAltException nvae = new NoViableAltException("", 23, 5, this.input);
								throw nvae;
							} finally {
								this.input.rewind(nvaeMark);
							}
						}
						}
					} else if (LA9_1 == -1 || LA9_1 == 6 || LA9_1 == 18 || LA9_1 == 38 || LA9_1 == 41
							|| LA9_1 == 44 || LA9_1 == 46 || (LA9_1 >= 49 && LA9_1 <= 50) || LA9_1 == 55
							|| (LA9_1 >= 70 && LA9_1 <= 71) || LA9_1 == 73 || LA9_1 == 81 || LA9_1 == 83
							|| (LA9_1 >= 85 && LA9_1 <= 87) || LA9_1 == 93 || LA9_1 == 98) {
						alt9 = 1;
					} else {
						final int nvaeMark = this.input.mark();
						try {
							this.input.consume();
							final NoViableAltException nvae = new NoViableAltException("", 23, 2, this.input);
							throw nvae;
						} finally {
							this.input.rewind(nvaeMark);
						}
					}

				}
					break;
				case 57: {
					alt9 = 2;
				}
					break;
				// Same decision as the IDENTIFIER case, with token 77 as the first part of the
				// name.
				case 77: {
					final int LA9_3 = this.input.LA(2);
					if (LA9_3 == 29) {
						switch (this.input.LA(3)) {
						case 8:
						case 9: {
							alt9 = 1;
						}
							break;
						case 44: {
							final int LA9_6 = this.input.LA(4);
							if (LA9_6 == 57) {
								alt9 = 2;
							} else if (LA9_6 == -1 || LA9_6 == 6 || LA9_6 == 18 || LA9_6 == 29 || LA9_6 == 38
									|| LA9_6 == 41 || LA9_6 == 44 || LA9_6 == 46 || (LA9_6 >= 49 && LA9_6 <= 50)
									|| LA9_6 == 55 || (LA9_6 >= 70 && LA9_6 <= 71) || LA9_6 == 73 || LA9_6 == 81
									|| LA9_6 == 83 || (LA9_6 >= 85 && LA9_6 <= 87) || LA9_6 == 93 || LA9_6 == 98) {
								alt9 = 1;
							} else {
								final int nvaeMark = this.input.mark();
								try {
									for (int nvaeConsume = 0; nvaeConsume < 3; nvaeConsume++) {
										this.input.consume();
									}
									final NoViableAltException nvae = new NoViableAltException("", 23, 6, this.input);
									throw nvae;
								} finally {
									this.input.rewind(nvaeMark);
								}
							}
						}
							break;
						case 77: {
							final int LA9_7 = this.input.LA(4);
							if (LA9_7 == 57) {
								alt9 = 2;
							} else if (LA9_7 == -1 || LA9_7 == 6 || LA9_7 == 18 || LA9_7 == 29 || LA9_7 == 38
									|| LA9_7 == 41 || LA9_7 == 44 || LA9_7 == 46 || (LA9_7 >= 49 && LA9_7 <= 50)
									|| LA9_7 == 55 || (LA9_7 >= 70 && LA9_7 <= 71) || LA9_7 == 73 || LA9_7 == 81
									|| LA9_7 == 83 || (LA9_7 >= 85 && LA9_7 <= 87) || LA9_7 == 93 || LA9_7 == 98) {
								alt9 = 1;
							} else {
								final int nvaeMark = this.input.mark();
								try {
									for (int nvaeConsume = 0; nvaeConsume < 3; nvaeConsume++) {
										this.input.consume();
									}
									final NoViableAltException nvae = new NoViableAltException("", 23, 7, this.input);
									throw nvae;
								} finally {
									this.input.rewind(nvaeMark);
								}
							}
						}
							break;
						default: {
							final int nvaeMark = this.input.mark();
							try {
								for (int nvaeConsume = 0; nvaeConsume < 2; nvaeConsume++) {
									this.input.consume();
								}
								final NoViableAltException nvae = new NoViableAltException("", 23, 5, this.input);
								throw nvae;
							} finally {
								this.input.rewind(nvaeMark);
							}
						}
						}
					} else if (LA9_3 == -1 || LA9_3 == 6 || LA9_3 == 18 || LA9_3 == 38 || LA9_3 == 41
							|| LA9_3 == 44 || LA9_3 == 46 || (LA9_3 >= 49 && LA9_3 <= 50) || LA9_3 == 55
							|| (LA9_3 >= 70 && LA9_3 <= 71) || LA9_3 == 73 || LA9_3 == 81 || LA9_3 == 83
							|| (LA9_3 >= 85 && LA9_3 <= 87) || LA9_3 == 93 || LA9_3 == 98) {
						alt9 = 1;
					} else {
						final int nvaeMark = this.input.mark();
						try {
							this.input.consume();
							final NoViableAltException nvae = new NoViableAltException("", 23, 3, this.input);
							throw nvae;
						} finally {
							this.input.rewind(nvaeMark);
						}
					}

				}
					break;
				// Only token 9, IDENTIFIER, LPAREN or token 77 can start a FROM element.
				default: {
					final NoViableAltException nvae = new NoViableAltException("", 23, 0, this.input);

					throw nvae;
				}
				}

				switch (alt9) {
				case 1:
				// table ( ( AS )? a= IDENTIFIER ( DOT b= IDENTIFIER )? )?
				{
					this.pushFollow(OQLGrammarParser.FOLLOW_table_in_fromElement479);
					table24 = this.table();

					this.state._fsp--;

					element = table24;

					int alt14 = 2;
					final int LA14_0 = this.input.LA(1);

					if (LA14_0 == 6 || LA14_0 == 44) {
						alt14 = 1;
					}
					switch (alt14) {
					case 1:
					{
						// ( AS )?
						int alt10 = 2;
						final int LA10_0 = this.input.LA(1);

						if (LA10_0 == 6) {
							alt10 = 1;
						}
						switch (alt10) {
						case 1:
						{
							this.match(this.input, 6, OQLGrammarParser.FOLLOW_AS_in_fromElement491);

						}
							break;

						}

						a = (Token) this.match(this.input, 44, OQLGrammarParser.FOLLOW_IDENTIFIER_in_fromElement498);

						// Same alias rule as in selectColumn: the dotted form replaces this value.
						element.setAlias(a != null ? a.getText() : null);
						// ( DOT b= IDENTIFIER )?
						int alt11 = 2;
						final int LA11_0 = this.input.LA(1);

						if (LA11_0 == 29) {
							alt11 = 1;
						}
						switch (alt11) {
						case 1:
						{
							this.match(this.input, 29, OQLGrammarParser.FOLLOW_DOT_in_fromElement504);

							b = (Token) this.match(this.input, 44, OQLGrammarParser.FOLLOW_IDENTIFIER_in_fromElement510);

							element.setAlias((a != null ? a.getText() : null) + "." + (b != null ? b.getText() : null));

						}
							break;

						}

					}
						break;

					}
				}
					break;
				case 2:
				// subQuery ( ( AS )? a= IDENTIFIER ( DOT b= IDENTIFIER )? )?
				{
					this.pushFollow(OQLGrammarParser.FOLLOW_subQuery_in_fromElement526);
					subQuery25 = this.subQuery();

					this.state._fsp--;

					element = subQuery25;

					int alt14 = 2;
					final int LA14_0 = this.input.LA(1);

					if (LA14_0 == 6 || LA14_0 == 44) {
						alt14 = 1;
					}
					switch (alt14) {
					case 1:
					{
						// ( AS )?
						int alt10 = 2;
						final int LA10_0 = this.input.LA(1);

						if (LA10_0 == 6) {
							alt10 = 1;
						}
						switch (alt10) {
						case 1:
						{
							this.match(this.input, 6, OQLGrammarParser.FOLLOW_AS_in_fromElement538);

						}
							break;

						}

						a = (Token) this.match(this.input, 44, OQLGrammarParser.FOLLOW_IDENTIFIER_in_fromElement545);

						element.setAlias(a != null ? a.getText() : null);
						// ( DOT b= IDENTIFIER )?
						int alt11 = 2;
						final int LA11_0 = this.input.LA(1);

						if (LA11_0 == 29) {
							alt11 = 1;
						}
						switch (alt11) {
						case 1:
						{
							this.match(this.input, 29, OQLGrammarParser.FOLLOW_DOT_in_fromElement551);

							b = (Token) this.match(this.input, 44, OQLGrammarParser.FOLLOW_IDENTIFIER_in_fromElement557);

							element.setAlias((a != null ? a.getText() : null) + "." + (b != null ? b.getText() : null));

						}
							break;

						}

					}
						break;

					}
				}
					break;

				}

			}

		} catch (final RecognitionException e) {
			this.reportError(e);
			this.recover(this.input, e);
		} finally {
		}
		return element;
	}

	// table returns [FromLocation location] : pathIdentifier
	public final FromLocation table() throws RecognitionException {
		// Wraps the parsed path in a FromLocation. The result stays null if pathIdentifier fails
		// and recovery runs.
		FromLocation location = null;

		String pathIdentifier26 = null;

		try {
			{
				this.pushFollow(OQLGrammarParser.FOLLOW_pathIdentifier_in_table588);
				pathIdentifier26 = this.pathIdentifier();

				this.state._fsp--;

				location = new FromLocation(pathIdentifier26);
			}

		} catch (final RecognitionException e) {
			this.reportError(e);
			this.recover(this.input, e);
		} finally {
		}
		return location;
	}

	// subQuery returns [SubQuery subQuery] : ( LPAREN unionQuery RPAREN | oqlQueryCall )
	public final SubQuery subQuery() throws RecognitionException {
		SubQuery subQuery = null;

		SelectQuery unionQuery16 = null;

		try {
			int alt12 = 2;
			final int LA12_0 = this.input.LA(1);

			// LPAREN selects a parenthesised union query, and IDENTIFIER or token 77 selects a
			// query call.
			if (LA12_0 == 57) {
				alt12 = 1;
			} else if (LA12_0 == 44 || LA12_0 == 77) {
				alt12 = 2;
			} else {
				final NoViableAltException nvae = new NoViableAltException("", 24, 0, this.input);

				throw nvae;
			}
			switch (alt12) {
			case 1:
			// LPAREN unionQuery RPAREN
			{
				this.match(this.input, 57, OQLGrammarParser.FOLLOW_LPAREN_in_subQuery607);

				this.pushFollow(OQLGrammarParser.FOLLOW_unionQuery_in_subQuery609);
				unionQuery16 = this.unionQuery();

				this.state._fsp--;

				this.match(this.input, 83, OQLGrammarParser.FOLLOW_RPAREN_in_subQuery611);

				// The SubQuery is built only after RPAREN has matched. A missing RPAREN is
				// reported and recovered from, and null is returned.
				subQuery = new SubQuery(unionQuery16);

			}
				break;
			case 2:
			// oqlQueryCall
			{
				this.pushFollow(OQLGrammarParser.FOLLOW_oqlQueryCall_in_subQuery619);
				this.oqlQueryCall();

				this.state._fsp--;

			}
				break;

			}
		} catch (final RecognitionException e) {
			this.reportError(e);
			this.recover(this.input, e);
		} finally {
		}
		return subQuery;
	}

	/**
	 * Follow sets, one for each call site, given to pushFollow and match so that error recovery
	 * knows where to resynchronise. They are keyed by token number and must change whenever the
	 * token numbering changes.
	 */
	public static final BitSet FOLLOW_arithmeticExpr_in_selectColumn380 = new BitSet(new long[] {
			0x0000100000000042L });

	public static final BitSet FOLLOW_AS_in_selectColumn390 = new BitSet(new long[] { 0x0000100000000000L });

	public static final BitSet FOLLOW_IDENTIFIER_in_selectColumn397 = new BitSet(new long[] { 0x0000000020000002L });

	public static final BitSet FOLLOW_DOT_in_selectColumn403 = new BitSet(new long[] { 0x0000100000000000L });

	public static final BitSet FOLLOW_IDENTIFIER_in_selectColumn409 = new BitSet(new long[] { 0x0000000000000002L });

	public static final BitSet FOLLOW_FROM_in_fromClause438 = new BitSet(new long[] { 0x0200100000000200L,
			0x0000000000002000L });

	public static final BitSet FOLLOW_fromElement_in_fromClause440 = new BitSet(new long[] { 0x0006404000040002L,
			0x0000000000020000L });

	public static final BitSet FOLLOW_join_in_fromClause450 = new BitSet(new long[] { 0x0006404000040002L,
			0x0000000000020000L });

	public static final BitSet FOLLOW_table_in_fromElement479 = new BitSet(new long[] { 0x0000100000000042L });

	public static final BitSet FOLLOW_AS_in_fromElement491 = new BitSet(new long[] { 0x0000100000000000L });

	public static final BitSet FOLLOW_IDENTIFIER_in_fromElement498 = new BitSet(new long[] { 0x0000000020000002L });

	public static final BitSet FOLLOW_DOT_in_fromElement504 = new BitSet(new long[] { 0x0000100000000000L });

	public static final BitSet FOLLOW_IDENTIFIER_in_fromElement510 = new BitSet(new long[] { 0x0000000000000002L });

	public static final BitSet FOLLOW_subQuery_in_fromElement526 = new BitSet(new long[] { 0x0000100000000042L });

	public static final BitSet FOLLOW_AS_in_fromElement538 = new BitSet(new long[] { 0x0000100000000000L });

	public static final BitSet FOLLOW_IDENTIFIER_in_fromElement545 = new BitSet(new long[] { 0x0000000020000002L });

	public static final BitSet FOLLOW_DOT_in_fromElement551 = new BitSet(new long[] { 0x0000100000000000L });

	public static final BitSet FOLLOW_IDENTIFIER_in_fromElement557 = new BitSet(new long[] { 0x0000000000000002L });

	public static final BitSet FOLLOW_pathIdentifier_in_table588 = new BitSet(new long[] { 0x0000000000000002L });

	public static final BitSet FOLLOW_LPAREN_in_subQuery607 = new BitSet(new long[] { 0x0000002000000000L,
			0x0000000000200000L });

	public static final BitSet FOLLOW_unionQuery_in_subQuery609 = new BitSet(new long[] { 0x0000000000000000L,
			0x0000000000080000L });

	public static final BitSet FOLLOW_RPAREN_in_subQuery611 = new BitSet(new long[] { 0x0000000000000002L });

	public static final BitSet FOLLOW_oqlQueryCall_in_subQuery619 = new BitSet(new long[] { 0x0000000000000002L });

}
