package com.dravivo.queryparser.oql;

import org.antlr.runtime.BitSet;
import org.antlr.runtime.MismatchedSetException;
import org.antlr.runtime.Parser;
import org.antlr.runtime.ParserRuleReturnScope;
import org.antlr.runtime.RecognitionException;

/**
 * Recursive-descent parser over a token stream held in this.input. Each rule method reads
 * lookahead, consumes the matching tokens and records the span it covered in a return scope.
 * Syntax errors are reported and recovered from inside the rule, so a rule method does not throw
 * them to its caller.
 */
public class OQLGrammarParser extends Parser {

    /**
     * Carries only the start and stop tokens inherited from ParserRuleReturnScope, marking the
     * span of one unaryOperator match.
     */
    public static class unaryOperator_return extends ParserRuleReturnScope {
    };

    /**
     * Matches exactly one token, which must be one of two token types. On a mismatch the error is
     * reported and the input resynchronised here. The method still returns normally, with start
     * set and stop never assigned, even though the signature declares RecognitionException.
     */
    public final OQLGrammarParser.unaryOperator_return unaryOperator() throws RecognitionException {
        OQLGrammarParser.unaryOperator_return unaryOperator_return = new OQLGrammarParser.unaryOperator_return();
        // Start is captured before anything is consumed, so it is the operator token itself, or
        // the offending token on the error path.
        unaryOperator_return.start = this.input.LT(1);
        try {
            // matches either of the two unary operator tokens
            {
                // LA(1) only peeks at the next token type. Nothing is consumed unless it is one of
                // these two values, so the stream position is unchanged when the else branch
                // throws.
                if (this.input.LA(1) == 61 || this.input.LA(1) == 75) {
                    this.input.consume();
                    // A successful match ends recovery mode. While errorRecovery is true,
                    // reportError suppresses further messages, so without this reset later syntax
                    // errors would go unreported.
                    this.state.errorRecovery = false;
                } else {
                    // No expected set is passed (null). The exception exists only to be caught by
                    // the handler below, so the message carries no list of acceptable tokens.
                    MismatchedSetException mse = new MismatchedSetException(null, this.input);
                    throw mse;
                }

                // LT(-1) is the last consumed token. After a one-token match it equals start, so
                // the span is exactly one token. This line is skipped on the error path.
                unaryOperator_return.stop = this.input.LT(-1);

            }
        } catch (RecognitionException re) {
            // Reports first, then recovers. reportError checks errorRecovery, and recover may
            // consume tokens, so swapping the two would change which errors are shown and where.
            reportError(re);
            // Skips input until a token that can follow the current rule context, so the caller
            // can continue. If the previous error was at this same index, recover consumes at
            // least one token, which prevents an endless loop on a token that never matches.
            recover(this.input, re);
        }
        // Returned on both paths. Callers cannot tell success from failure by the return value
        // alone; the parser's syntax error count reflects failures.
        return unaryOperator_return;
    }

    /**
     * Follow sets, named FOLLOW_<element>_in_<rule><n>. Each set lists the token types that may
     * come next after that element at that position in the rule. They are used during error
     * recovery to decide how far to skip. Token type t is bit t % 64 of word t / 64; for example,
     * type 70 would be bit 6 of the second long. The sets must match the token type numbering used
     * by the lexer, and any change to it makes them wrong silently.
     */
    public static final BitSet FOLLOW_unionQuery_in_oqlQuery46 = new BitSet(new long[] {0x0000000000000000L,
            0x0000000000400000L});
    public static final BitSet FOLLOW_SEMICOLON_in_oqlQuery48 = new BitSet(new long[] {0x0000000000000000L});
    public static final BitSet FOLLOW_EOF_in_oqlQuery51 = new BitSet(new long[] {0x0000000000000002L});
    /**
     * Same contents as FOLLOW_selectQuery_in_unionQuery134. The select after UNION can be followed
     * by exactly the same tokens as the first select.
     */
    public static final BitSet FOLLOW_selectQuery_in_unionQuery79 = new BitSet(new long[] {0x0080000000000002L,
            0x0000000020000240L});
    public static final BitSet FOLLOW_UNION_in_unionQuery95 = new BitSet(new long[] {0x0000002000000010L,
            0x0000000000200000L});
    public static final BitSet FOLLOW_ALL_in_unionQuery119 = new BitSet(new long[] {0x0000002000000000L,
            0x0000000000200000L});
    public static final BitSet FOLLOW_selectQuery_in_unionQuery134 = new BitSet(new long[] {0x0080000000000002L,
            0x0000000020000240L});
    /**
     * Like the select follow set, but with fewer continuations once an order-by has been read,
     * because later parts of the query are optional and come in a fixed order.
     */
    public static final BitSet FOLLOW_orderByClause_in_unionQuery157 = new BitSet(new long[] {0x0080000000000002L,
            0x0000000000000040L});
    public static final BitSet FOLLOW_limitClause_in_unionQuery170 = new BitSet(new long[] {0x0000000000000002L,
            0x0000000000000040L});
    public static final BitSet FOLLOW_offsetClause_in_unionQuery183 = new BitSet(new long[] {0x0000000000000002L});
    public static final BitSet FOLLOW_selectClause_in_selectQuery205 = new BitSet(new long[] {0x0000002000000000L});
    public static final BitSet FOLLOW_tableExpression_in_selectQuery214 = new BitSet(new long[] {0x0000000000000002L});
    public static final BitSet FOLLOW_tableExpression_in_selectQuery221 = new BitSet(new long[] {0x0000000000000000L,
            0x0000000000200000L});
    public static final BitSet FOLLOW_selectClause_in_selectQuery228 = new BitSet(new long[] {0x0000000000000002L});
    public static final BitSet FOLLOW_fromClause_in_tableExpression246 = new BitSet(new long[] {0x0000020000000002L,
            0x0000000400000000L});
    public static final BitSet FOLLOW_whereClause_in_tableExpression257 = new BitSet(new long[] {0x0000020000000002L});
    public static final BitSet FOLLOW_groupByClause_in_tableExpression270 = new BitSet(new long[] {0x0000000000000002L});
    public static final BitSet FOLLOW_SELECT_in_selectClause297 = new BitSet(new long[] {0x36081008083B8700L,
            0x000000005605E826L});
    public static final BitSet FOLLOW_DISTINCT_in_selectClause301 = new BitSet(new long[] {0x36081008003B8700L,
            0x000000005605E826L});
    /**
     * A set holding only the low marker bit means nothing else in this rule follows the element.
     * Recovery then relies on the follow sets of the enclosing rules.
     */
    public static final BitSet FOLLOW_ASTERISK_in_selectClause320 = new BitSet(new long[] {0x0000000000000002L});
    public static final BitSet FOLLOW_selectColumn_in_selectClause334 = new BitSet(new long[] {0x0000000000040002L});
    public static final BitSet FOLLOW_COMMA_in_selectClause346 = new BitSet(new long[] {0x36081008003B8600L,
            0x000000005605E826L});
    public static final BitSet FOLLOW_selectColumn_in_selectClause352 = new BitSet(new long[] {0x0000000000040002L});
    public static final BitSet FOLLOW_arithmeticExpr_in_selectColumn380 = new BitSet(new long[] {0x0000100000000042L});
    public static final BitSet FOLLOW_AS_in_selectColumn390 = new BitSet(new long[] {0x0000100000000000L});
    public static final BitSet FOLLOW_IDENTIFIER_in_selectColumn397 = new BitSet(new long[] {0x0000000020000002L});
    public static final BitSet FOLLOW_DOT_in_selectColumn403 = new BitSet(new long[] {0x0000100000000000L});
    public static final BitSet FOLLOW_IDENTIFIER_in_selectColumn409 = new BitSet(new long[] {0x0000000000000002L});
    public static final BitSet FOLLOW_FROM_in_fromClause438 = new BitSet(new long[] {0x0200100000000200L,
            0x0000000000002000L});
    public static final BitSet FOLLOW_fromElement_in_fromClause440 = new BitSet(new long[] {0x0006404000040002L,
            0x0000000000020000L});
    public static final BitSet FOLLOW_join_in_fromClause450 = new BitSet(new long[] {0x0006404000040002L,
            0x0000000000020000L});
    public static final BitSet FOLLOW_table_in_fromElement479 = new BitSet(new long[] {0x0000100000000042L});
    public static final BitSet FOLLOW_AS_in_fromElement491 = new BitSet(new long[] {0x0000100000000000L});
    public static final BitSet FOLLOW_IDENTIFIER_in_fromElement498 = new BitSet(new long[] {0x0000000020000002L});
    public static final BitSet FOLLOW_DOT_in_fromElement504 = new BitSet(new long[] {0x0000100000000000L});
    public static final BitSet FOLLOW_IDENTIFIER_in_fromElement510 = new BitSet(new long[] {0x0000000000000002L});
    public static final BitSet FOLLOW_subQuery_in_fromElement526 = new BitSet(new long[] {0x0000100000000042L});
    public static final BitSet FOLLOW_AS_in_fromElement538 = new BitSet(new long[] {0x0000100000000000L});
    public static final BitSet FOLLOW_IDENTIFIER_in_fromElement545 = new BitSet(new long[] {0x0000000020000002L});
    public static final BitSet FOLLOW_DOT_in_fromElement551 = new BitSet(new long[] {0x0000100000000000L});
    public static final BitSet FOLLOW_IDENTIFIER_in_fromElement557 = new BitSet(new long[] {0x0000000000000002L});
    public static final BitSet FOLLOW_pathIdentifier_in_table588 = new BitSet(new long[] {0x0000000000000002L});
    public static final BitSet FOLLOW_LPAREN_in_subQuery607 = new BitSet(new long[] {0x0000002000000000L,
            0x0000000000200000L});
    public static final BitSet FOLLOW_unionQuery_in_subQuery609 = new BitSet(new long[] {0x0000000000000000L,
            0x0000000000080000L});
    public static final BitSet FOLLOW_RPAREN_in_subQuery611 = new BitSet(new long[] {0x0000000000000002L});
    public static final BitSet FOLLOW_oqlQueryCall_in_subQuery619 = new BitSet(new long[] {0x0000000000000002L});
    /**
     * "set" names a position where any one of a group of token types is accepted, matched the same
     * way as in unaryOperator above.
     */
    public static final BitSet FOLLOW_set_in_oqlQueryCall636 = new BitSet(new long[] {0x0000000020000000L});
    public static final BitSet FOLLOW_DOT_in_oqlQueryCall646 = new BitSet(new long[] {0x0000100000000000L,
            0x0000000000002000L});
    public static final BitSet FOLLOW_set_in_oqlQueryCall652 = new BitSet(new long[] {0x0200000000000000L});
    /**
     * Differs from the sets that follow the later commas in this rule. Directly after LPAREN the
     * argument list may also be empty, so the closing parenthesis is allowed as well.
     */
    public static final BitSet FOLLOW_LPAREN_in_oqlQueryCall662 = new BitSet(new long[] {0x36081008003B8600L,
            0x00000000560DE826L});
    public static final BitSet FOLLOW_arithmeticExpr_in_oqlQueryCall680 = new BitSet(new long[] {0x0000000000040000L,
            0x0000000000080000L});
    public static final BitSet FOLLOW_COMMA_in_oqlQueryCall690 = new BitSet(new long[] {0x36081008003B8600L,
            0x000000005605E826L});
    public static final BitSet FOLLOW_arithmeticExpr_in_oqlQueryCall696 = new BitSet(new long[] {0x0000000000040000L,
            0x0000000000080000L});
    public static final BitSet FOLLOW_RPAREN_in_oqlQueryCall712 = new BitSet(new long[] {0x0000000000000002L});
    public static final BitSet FOLLOW_COMMA_in_join726 = new BitSet(new long[] {0x0200100000000200L,
            0x0000000000002000L});
    public static final BitSet FOLLOW_fromElement_in_join732 = new BitSet(new long[] {0x0000000000000002L});
    public static final BitSet FOLLOW_joinType_in_join740 = new BitSet(new long[] {0x0200100000000200L,
            0x0000000000002000L});
    public static final BitSet FOLLOW_fromElement_in_join746 = new BitSet(new long[] {0x0000000000000002L,
            0x0000000000000080L});
    /**
     * The sets after ON, WHERE, HAVING and an opening parenthesis in primaryExpr are identical.
     * Each is followed by a full expr, so all of them must accept the same starting tokens.
     */
    public static final BitSet FOLLOW_ON_in_join762 = new BitSet(new long[] {0x3608100A003B8600L,
            0x000000005605E82EL});
    public static final BitSet FOLLOW_expr_in_join764 = new BitSet(new long[] {0x0000000000000002L});
    public static final BitSet FOLLOW_INNER_in_joinType796 = new BitSet(new long[] {0x0002000000000000L});
    public static final BitSet FOLLOW_JOIN_in_joinType799 = new BitSet(new long[] {0x0000000000000002L});
    public static final BitSet FOLLOW_LEFT_in_joinType813 = new BitSet(new long[] {0x0002000000000000L,
            0x0000000000000400L});
    public static final BitSet FOLLOW_OUTER_in_joinType815 = new BitSet(new long[] {0x0002000000000000L});
    public static final BitSet FOLLOW_JOIN_in_joinType818 = new BitSet(new long[] {0x0000000000000002L});
    public static final BitSet FOLLOW_RIGHT_in_joinType827 = new BitSet(new long[] {0x0002000000000000L,
            0x0000000000000400L});
    public static final BitSet FOLLOW_OUTER_in_joinType829 = new BitSet(new long[] {0x0002000000000000L});
    public static final BitSet FOLLOW_JOIN_in_joinType832 = new BitSet(new long[] {0x0000000000000002L});
    public static final BitSet FOLLOW_FULL_in_joinType840 = new BitSet(new long[] {0x0002000000000000L,
            0x0000000000000400L});
    public static final BitSet FOLLOW_OUTER_in_joinType842 = new BitSet(new long[] {0x0002000000000000L});
    public static final BitSet FOLLOW_JOIN_in_joinType845 = new BitSet(new long[] {0x0000000000000002L});
    public static final BitSet FOLLOW_WHERE_in_whereClause869 = new BitSet(new long[] {0x3608100A003B8600L,
            0x000000005605E82EL});
    public static final BitSet FOLLOW_expr_in_whereClause871 = new BitSet(new long[] {0x0000000000000002L});
    public static final BitSet FOLLOW_GROUP_in_groupByClause896 = new BitSet(new long[] {0x0000000000004000L});
    public static final BitSet FOLLOW_BY_in_groupByClause898 = new BitSet(new long[] {0x36081008003B8600L,
            0x000000005605E826L});
    public static final BitSet FOLLOW_arithmeticExpr_in_groupByClause904 = new BitSet(new long[] {0x0000040000040002L});
    public static final BitSet FOLLOW_COMMA_in_groupByClause914 = new BitSet(new long[] {0x36081008003B8600L,
            0x000000005605E826L});
    public static final BitSet FOLLOW_arithmeticExpr_in_groupByClause920 = new BitSet(new long[] {0x0000040000040002L});
    public static final BitSet FOLLOW_havingClause_in_groupByClause933 = new BitSet(new long[] {0x0000000000000002L});
    public static final BitSet FOLLOW_HAVING_in_havingClause955 = new BitSet(new long[] {0x3608100A003B8600L,
            0x000000005605E82EL});
    public static final BitSet FOLLOW_expr_in_havingClause957 = new BitSet(new long[] {0x0000000000000002L});
    public static final BitSet FOLLOW_ORDER_in_orderByClause980 = new BitSet(new long[] {0x0000000000004000L});
    public static final BitSet FOLLOW_BY_in_orderByClause982 = new BitSet(new long[] {0x0000100000000200L,
            0x0000000000002000L});
    public static final BitSet FOLLOW_orderByElement_in_orderByClause988 = new BitSet(new long[] {0x0000000000040002L});
    public static final BitSet FOLLOW_COMMA_in_orderByClause998 = new BitSet(new long[] {0x0000100000000200L,
            0x0000000000002000L});
    public static final BitSet FOLLOW_orderByElement_in_orderByClause1004 = new BitSet(new long[] {0x0000000000040002L});
    public static final BitSet FOLLOW_columnExpr_in_orderByElement1026 = new BitSet(new long[] {0x0000000004000082L});
    public static final BitSet FOLLOW_orderByType_in_orderByElement1036 = new BitSet(new long[] {0x0000000000000002L});
    public static final BitSet FOLLOW_ASC_in_orderByType1058 = new BitSet(new long[] {0x0000000000000002L});
    public static final BitSet FOLLOW_DESC_in_orderByType1068 = new BitSet(new long[] {0x0000000000000002L});
    public static final BitSet FOLLOW_LIMIT_in_limitClause1091 = new BitSet(new long[] {0x0000000000000000L,
            0x0000000000000002L});
    public static final BitSet FOLLOW_NATURAL_in_limitClause1093 = new BitSet(new long[] {0x0000000000000002L});
    public static final BitSet FOLLOW_OFFSET_in_offsetClause1112 = new BitSet(new long[] {0x0000000000000000L,
            0x0000000000000002L});
    public static final BitSet FOLLOW_NATURAL_in_offsetClause1114 = new BitSet(new long[] {0x0000000000000002L});
    public static final BitSet FOLLOW_andOrExpr_in_expr1142 = new BitSet(new long[] {0x0000000000000002L});
    public static final BitSet FOLLOW_notExpr_in_andOrExpr1170 = new BitSet(new long[] {0x0000000000000022L,
            0x0000000000000100L});
    public static final BitSet FOLLOW_andOrOperator_in_andOrExpr1190 = new BitSet(new long[] {0x3608100A003B8600L,
            0x000000005605E82EL});
    public static final BitSet FOLLOW_notExpr_in_andOrExpr1202 = new BitSet(new long[] {0x0000000000000022L,
            0x0000000000000100L});
    public static final BitSet FOLLOW_NOT_in_notExpr1240 = new BitSet(new long[] {0x3608100A003B8600L,
            0x000000005605E826L});
    public static final BitSet FOLLOW_predicateExpr_in_notExpr1255 = new BitSet(new long[] {0x0000000000000002L});
    public static final BitSet FOLLOW_booleanExpr_in_predicateExpr1282 = new BitSet(new long[] {0x0000000000000002L});
    public static final BitSet FOLLOW_comparisonExpr_in_predicateExpr1294 = new BitSet(new long[] {0x0041200000000002L,
            0x0000000000000008L});
    public static final BitSet FOLLOW_likeClause_in_predicateExpr1314 = new BitSet(new long[] {0x0000000000000002L});
    public static final BitSet FOLLOW_inClause_in_predicateExpr1330 = new BitSet(new long[] {0x0000000000000002L});
    public static final BitSet FOLLOW_isNullClause_in_predicateExpr1346 = new BitSet(new long[] {0x0000000000000002L});
    public static final BitSet FOLLOW_existsExpr_in_predicateExpr1367 = new BitSet(new long[] {0x0000000000000002L});
    public static final BitSet FOLLOW_NOT_in_likeClause1395 = new BitSet(new long[] {0x0040000000000000L});
    public static final BitSet FOLLOW_LIKE_in_likeClause1406 = new BitSet(new long[] {0x0000000800000000L,
            0x0000000052010022L});
    public static final BitSet FOLLOW_likePattern_in_likeClause1408 = new BitSet(new long[] {0x0000000000000002L});
    public static final BitSet FOLLOW_literalOrVariableExpr_in_likePattern1431 = new BitSet(new long[] {0x0000000000000002L,
            0x0000000000000800L});
    public static final BitSet FOLLOW_PLUS_in_likePattern1441 = new BitSet(new long[] {0x0000000800000000L,
            0x0000000052010022L});
    public static final BitSet FOLLOW_literalOrVariableExpr_in_likePattern1447 = new BitSet(new long[] {0x0000000000000002L,
            0x0000000000000800L});
    public static final BitSet FOLLOW_NOT_in_inClause1488 = new BitSet(new long[] {0x0000200000000000L});
    public static final BitSet FOLLOW_IN_in_inClause1499 = new BitSet(new long[] {0x0200100000000000L,
            0x0000000040002000L});
    public static final BitSet FOLLOW_subQuery_in_inClause1513 = new BitSet(new long[] {0x0000000000000002L});
    public static final BitSet FOLLOW_LPAREN_in_inClause1523 = new BitSet(new long[] {0x0000000800000000L,
            0x0000000052010022L});
    public static final BitSet FOLLOW_literalOrVariableExpr_in_inClause1529 = new BitSet(new long[] {0x0000000000040000L,
            0x0000000000080000L});
    public static final BitSet FOLLOW_COMMA_in_inClause1549 = new BitSet(new long[] {0x0000000800000000L,
            0x0000000052010022L});
    public static final BitSet FOLLOW_literalOrVariableExpr_in_inClause1555 = new BitSet(new long[] {0x0000000000040000L,
            0x0000000000080000L});
    public static final BitSet FOLLOW_RPAREN_in_inClause1568 = new BitSet(new long[] {0x0000000000000002L});
    public static final BitSet FOLLOW_variableExpr_in_inClause1576 = new BitSet(new long[] {0x0000000000000002L});
    public static final BitSet FOLLOW_IS_in_isNullClause1608 = new BitSet(new long[] {0x0000000000000000L,
            0x0000000000000028L});
    public static final BitSet FOLLOW_NOT_in_isNullClause1616 = new BitSet(new long[] {0x0000000000000000L,
            0x0000000000000020L});
    public static final BitSet FOLLOW_NULL_in_isNullClause1627 = new BitSet(new long[] {0x0000000000000002L});
    public static final BitSet FOLLOW_EXISTS_in_existsExpr1644 = new BitSet(new long[] {0x0200100000000000L,
            0x0000000000002000L});
    public static final BitSet FOLLOW_subQuery_in_existsExpr1646 = new BitSet(new long[] {0x0000000000000002L});
    public static final BitSet FOLLOW_arithmeticExpr_in_comparisonExpr1677 = new BitSet(new long[] {0x0030018100000002L,
            0x0000000000000010L});
    public static final BitSet FOLLOW_comparisonOperator_in_comparisonExpr1697 = new BitSet(new long[] {0x36081008003B8600L,
            0x000000005605E826L});
    public static final BitSet FOLLOW_arithmeticExpr_in_comparisonExpr1709 = new BitSet(new long[] {0x0000000000000002L});
    public static final BitSet FOLLOW_unaryExpr_in_arithmeticExpr1755 = new BitSet(new long[] {0xA000000410001902L,
            0x0000000000000800L});
    public static final BitSet FOLLOW_arithmeticOperator_in_arithmeticExpr1767 = new BitSet(new long[] {0x36081008003B8600L,
            0x000000005605E826L});
    public static final BitSet FOLLOW_unaryExpr_in_arithmeticExpr1773 = new BitSet(new long[] {0xA000000410001902L,
            0x0000000000000800L});
    /**
     * Unlike the arithmeticExpr follow sets, this one omits the unary-operator tokens. A
     * primaryExpr must follow, so a second operator cannot come next.
     */
    public static final BitSet FOLLOW_unaryOperator_in_unaryExpr1816 = new BitSet(new long[] {0x16081008003B8600L,
            0x000000005605E026L});
    public static final BitSet FOLLOW_primaryExpr_in_unaryExpr1831 = new BitSet(new long[] {0x0000000000000002L});
    public static final BitSet FOLLOW_literalOrVariableExpr_in_primaryExpr1854 = new BitSet(new long[] {0x0000000000000002L});
    public static final BitSet FOLLOW_columnExpr_in_primaryExpr1862 = new BitSet(new long[] {0x0000000000000002L});
    public static final BitSet FOLLOW_aggregateColumn_in_primaryExpr1881 = new BitSet(new long[] {0x0000000000000002L});
    public static final BitSet FOLLOW_functionCall_in_primaryExpr1895 = new BitSet(new long[] {0x0000000000000002L});
    public static final BitSet FOLLOW_subQuery_in_primaryExpr1912 = new BitSet(new long[] {0x0000000000000002L});
    public static final BitSet FOLLOW_caseExpr_in_primaryExpr1933 = new BitSet(new long[] {0x0000000000000002L});
    public static final BitSet FOLLOW_LPAREN_in_primaryExpr1954 = new BitSet(new long[] {0x3608100A003B8600L,
            0x000000005605E82EL});
    public static final BitSet FOLLOW_expr_in_primaryExpr1956 = new BitSet(new long[] {0x0000000000000000L,
            0x0000000000080000L});
    public static final BitSet FOLLOW_RPAREN_in_primaryExpr1958 = new BitSet(new long[] {0x0000000000000002L});
    public static final BitSet FOLLOW_literalExpr_in_literalOrVariableExpr1981 = new BitSet(new long[] {0x0000000000000002L});
    public static final BitSet FOLLOW_booleanExpr_in_literalOrVariableExpr1991 = new BitSet(new long[] {0x0000000000000002L});
    public static final BitSet FOLLOW_variableExpr_in_literalOrVariableExpr2004 = new BitSet(new long[] {0x0000000000000002L});
    public static final BitSet FOLLOW_NATURAL_in_literalExpr2024 = new BitSet(new long[] {0x0000000000000002L});
    public static final BitSet FOLLOW_REAL_in_literalExpr2040 = new BitSet(new long[] {0x0000000000000002L});
    public static final BitSet FOLLOW_NULL_in_literalExpr2059 = new BitSet(new long[] {0x0000000000000002L});
    public static final BitSet FOLLOW_STRING_LITERAL_in_literalExpr2078 = new BitSet(new long[] {0x0000000000000002L});
    public static final BitSet FOLLOW_VARIABLE_in_variableExpr2098 = new BitSet(new long[] {0x0000000000000002L});
    public static final BitSet FOLLOW_TRUE_in_booleanExpr2119 = new BitSet(new long[] {0x0000000000000002L});
    public static final BitSet FOLLOW_FALSE_in_booleanExpr2127 = new BitSet(new long[] {0x0000000000000002L});
    public static final BitSet FOLLOW_pathIdentifier_in_columnExpr2146 = new BitSet(new long[] {0x0000000000000002L});
    public static final BitSet FOLLOW_COUNT_in_aggregateColumn2165 = new BitSet(new long[] {0x0200000000000000L});
    public static final BitSet FOLLOW_LPAREN_in_aggregateColumn2167 = new BitSet(new long[] {0x0000000000000100L});
    /**
     * After COUNT( only ASTERISK may follow. Any other argument form is handled by the
     * aggregateFunction path.
     */
    public static final BitSet FOLLOW_ASTERISK_in_aggregateColumn2169 = new BitSet(new long[] {0x0000000000000000L,
            0x0000000000080000L});
    public static final BitSet FOLLOW_RPAREN_in_aggregateColumn2171 = new BitSet(new long[] {0x0000000000000002L});
    public static final BitSet FOLLOW_aggregateFunction_in_aggregateColumn2183 = new BitSet(new long[] {0x0200000000000000L});

}
