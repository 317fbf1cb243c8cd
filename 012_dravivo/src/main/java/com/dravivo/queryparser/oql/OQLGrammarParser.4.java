package com.dravivo.queryparser.oql;

import com.dravivo.connectionbus.retrieve.query.oql.SelectColumn;
import com.dravivo.connectionbus.retrieve.query.oql.SelectColumnGroup;
import com.dravivo.connectionbus.retrieve.query.oql.SubQuery;
import com.dravivo.connectionbus.retrieve.query.oql.Value;
import com.dravivo.connectionbus.retrieve.query.oql.ValueBoolean;
import com.dravivo.connectionbus.retrieve.query.oql.ValueNull;
import com.dravivo.connectionbus.retrieve.query.oql.ValueSequence;
import com.dravivo.connectionbus.retrieve.query.oql.ValueUnknown;
import com.dravivo.connectionbus.retrieve.query.oql.WhereClause;
import com.dravivo.connectionbus.retrieve.query.oql.WhereClauseItem;
import com.dravivo.connectionbus.retrieve.query.oql.WhereTerm;

import org.antlr.runtime.BitSet;
import org.antlr.runtime.NoViableAltException;
import org.antlr.runtime.Parser;
import org.antlr.runtime.ParserRuleReturnScope;
import org.antlr.runtime.RecognitionException;

/**
 * Recursive-descent parser for OQL boolean and comparison expressions. Each rule reads one or two
 * tokens ahead to pick a branch. On a syntax error a rule reports it, recovers and returns
 * whatever it had built so far, so callers can receive null or a partly filled term.
 */
public class OQLGrammarParser extends Parser {

    public static class expr_return extends ParserRuleReturnScope {
        public SelectColumn result;
    };

    /**
     * The whole query will be compacted in an expression with operator-operands
     */
    public final OQLGrammarParser.expr_return expr() throws RecognitionException {
        OQLGrammarParser.expr_return retval = new OQLGrammarParser.expr_return();
        // The start and stop tokens are recorded so callers can map the result back to the input
        // text. stop is the last token consumed.
        retval.start = input.LT(1);

        try {
            pushFollow(FOLLOW_andOrExpr_in_expr1142);
            SelectColumn andOr = andOrExpr();
            // Every pushFollow is paired with this decrement. Removing either side leaves the
            // follow stack unbalanced, and later error recovery then resynchronises on the wrong
            // token set.
            state._fsp--;

            retval.result = andOr;
            retval.stop = input.LT(-1);
        } catch (RecognitionException e) {
            // The error is reported and recovered here, not rethrown, so result can be null when
            // andOrExpr failed before producing anything.
            reportError(e);
            recover(input, e);
        }
        return retval;
    }

    /**
     * Operands joined by and/or operators are parsed pairwise but collected into one flat WhereClause structure
     */
    public final SelectColumn andOrExpr() throws RecognitionException {
        SelectColumn result = null;

        WhereClause where = null;

        try {
            pushFollow(FOLLOW_notExpr_in_andOrExpr1170);
            SelectColumn p = notExpr();
            state._fsp--;

            // A lone operand is returned as is, and it is wrapped only once an and/or operator
            // follows.
            result = p;

            loop:
            do {
                int alt = 2;
                int next = input.LA(1);

                // tokens 5 and 72 start an and/or operator
                if (next == 5 || next == 72) {
                    alt = 1;
                }

                switch (alt) {
                    case 1:
                        pushFollow(FOLLOW_andOrOperator_in_andOrExpr1190);
                        WhereClause.WhereClauseOperatorType operator = andOrOperator();
                        state._fsp--;

                        pushFollow(FOLLOW_notExpr_in_andOrExpr1202);
                        p = notExpr();
                        state._fsp--;

                        // The WhereClause is created only when the first operator appears, so a
                        // single operand comes back unchanged and unwrapped. The clause type comes
                        // from this first operator. Later operators are matched but not stored,
                        // and their operands are added to the same flat clause.
                        if (where == null) {
                            where = new WhereClause(operator);
                            // A WhereClause holds only WhereClauseItems, so a plain operand is
                            // wrapped as "operand = true". For example, in "x AND o.flag" the
                            // o.flag side becomes WhereTerm(EQUAL, o.flag, true).
                            if ((result instanceof WhereClauseItem)) where.addItem((WhereClauseItem) result); else
                                where.addItem(new WhereTerm(WhereTerm.WhereTermOperatorType.EQUAL, result, ValueBoolean.getInstanceTrue()));
                            result = where;
                        }
                        // This applies the same wrapping rule to each operand that follows an
                        // operator.
                        if ((p instanceof WhereClauseItem)) where.addItem((WhereClauseItem) p); else
                            where.addItem(new WhereTerm(WhereTerm.WhereTermOperatorType.EQUAL, p, ValueBoolean.getInstanceTrue()));
                        break;

                    default:
                        break loop;
                }
            } while (true);
        } catch (RecognitionException e) {
            reportError(e);
            recover(input, e);
        }
        return result;
    }

    /**
     * A leading NOT flips the deny flag of the parsed predicate
     */
    public final SelectColumn notExpr() throws RecognitionException {
        SelectColumn result = null;

        try {
            boolean not = false;
            int alt = 2;

            // token 67 is NOT
            if (input.LA(1) == 67) {
                alt = 1;
            }
            switch (alt) {
                case 1:
                    // The NOT is consumed here, so a NOT directly before a comparison is not seen
                    // again by predicateExpr.
                    match(input, 67, FOLLOW_NOT_in_notExpr1240);
                    not = true;
                    break;
                default:
                    break;
            }

            pushFollow(FOLLOW_predicateExpr_in_notExpr1255);
            SelectColumn p = predicateExpr();
            state._fsp--;

            result = p;
            // NOT toggles deny instead of setting it, so NOT in front of an already denied term
            // such as "x NOT LIKE 'a'" cancels out. NOT in front of a result that is not a
            // WhereClauseItem leaves that result unchanged.
            if (not && (result instanceof WhereClauseItem)) {
                WhereClauseItem where = (WhereClauseItem) result;
                where.setDeny(!where.mustDeny());
            }
        } catch (RecognitionException e) {
            reportError(e);
            recover(input, e);
        }
        return result;
    }

    /**
     * Predicates define comparison-operators. Note: comparisonExpr also can be a single element, then it is not a predicate (like o.orderNo+5)
     */
    public final SelectColumn predicateExpr() throws RecognitionException {
        SelectColumn result = null;

        // the like, in and is-null clauses embed the left element and become the result
        try {
            int alt;
            // The branch is chosen from a single token. Token 33 is EXISTS, which existsExpr
            // matches. An unknown token throws NoViableAltException, which the catch below
            // handles, and null is then returned.
            switch (input.LA(1)) {
                case 9:
                case 10:
                case 15:
                case 16:
                case 17:
                case 19:
                case 20:
                case 21:
                case 44:
                case 51:
                case 57:
                case 58:
                case 60:
                case 61:
                case 65:
                case 66:
                case 69:
                case 75:
                case 77:
                case 78:
                case 79:
                case 80:
                case 82:
                case 89:
                case 90:
                case 94:
                    alt = 2;
                    break;
                case 33:
                    alt = 3;
                    break;
                case 35:
                    alt = 1;
                    break;
                case 92:
                    alt = 1;
                    break;
                default:
                    NoViableAltException nvae =
                        new NoViableAltException("", 42, 0, input);

                    throw nvae;
            }

            switch (alt) {
                case 1:
                    pushFollow(FOLLOW_booleanExpr_in_predicateExpr1282);
                    ValueBoolean b = booleanExpr();
                    state._fsp--;

                    // A boolean expression in predicate position is normalised to "value = true",
                    // like plain operands in andOrExpr.
                    result = new WhereTerm(WhereTerm.WhereTermOperatorType.EQUAL, b, ValueBoolean.getInstanceTrue());
                    break;
                case 2:
                    pushFollow(FOLLOW_comparisonExpr_in_predicateExpr1294);
                    SelectColumn comparison = comparisonExpr();
                    state._fsp--;

                    result = comparison;

                    // clauseAlt 4 means no LIKE, IN or IS follows. The bare comparison, or a
                    // single element such as o.orderNo+5, is then the result.
                    int clauseAlt = 4;
                    switch (input.LA(1)) {
                        case 45:
                            clauseAlt = 2;
                            break;
                        case 48:
                            clauseAlt = 3;
                            break;
                        case 54:
                            clauseAlt = 1;
                            break;
                        // NOT after a comparison can start either NOT LIKE or NOT IN, so the token
                        // after it decides. If NOT is followed by anything else, clauseAlt stays
                        // 4, nothing is consumed here, and the comparison is returned as is.
                        case 67:
                            // NOT followed by LIKE or IN
                            int second = input.LA(2);
                            if (second == 54) {
                                clauseAlt = 1;
                                break;
                            }
                            if (second == 45) {
                                clauseAlt = 2;
                            }
                            break;
                        default:
                            break;
                    }

                    switch (clauseAlt) {
                        case 1:
                            pushFollow(FOLLOW_likeClause_in_predicateExpr1314);
                            WhereTerm like = likeClause(result);
                            state._fsp--;

                            result = like;
                            break;
                        case 2:
                            pushFollow(FOLLOW_inClause_in_predicateExpr1330);
                            WhereTerm in = inClause(result);
                            state._fsp--;

                            result = in;
                            break;
                        case 3:
                            pushFollow(FOLLOW_isNullClause_in_predicateExpr1346);
                            WhereTerm i = isNullClause(result);
                            state._fsp--;

                            result = i;
                            break;
                        default:
                            break;
                    }
                    break;
                case 3:
                    pushFollow(FOLLOW_existsExpr_in_predicateExpr1367);
                    WhereTerm exists = existsExpr();
                    state._fsp--;

                    result = exists;
                    break;
                default:
                    break;
            }
        } catch (RecognitionException e) {
            reportError(e);
            recover(input, e);
        }
        return result;
    }

    /**
     * LIKE is a comparison operator with multiple operands
     */
    public final WhereTerm likeClause(SelectColumn leftElementField) throws RecognitionException {
        WhereTerm result = new WhereTerm(WhereTerm.WhereTermOperatorType.LIKE);
        // The left side is attached before any token is matched, so a term returned after error
        // recovery still carries it.
        result.setLeftElementField(leftElementField);

        try {
            int alt = 2;

            if (input.LA(1) == 67) {
                alt = 1;
            }
            switch (alt) {
                case 1:
                    match(input, 67, FOLLOW_NOT_in_likeClause1395);
                    // Unlike notExpr, this sets deny to true instead of toggling it. Only one NOT
                    // is accepted before LIKE.
                    result.setDeny(true);
                    break;
                default:
                    break;
            }

            match(input, 54, FOLLOW_LIKE_in_likeClause1406);
            pushFollow(FOLLOW_likePattern_in_likeClause1408);
            SelectColumn p = likePattern();
            state._fsp--;

            result.setRightElementField(p);
        } catch (RecognitionException e) {
            reportError(e);
            recover(input, e);
        }
        return result;
    }

    /**
     * LIKE pattern is a concatenation of operands
     */
    public final SelectColumn likePattern() throws RecognitionException {
        SelectColumn result = null;

        SelectColumnGroup grp = null;
        try {
            pushFollow(FOLLOW_literalOrVariableExpr_in_likePattern1431);
            Value p1 = literalOrVariableExpr();
            state._fsp--;

            result = p1;

            loop:
            do {
                int alt = 2;

                // token 75 is PLUS
                if (input.LA(1) == 75) {
                    alt = 1;
                }

                switch (alt) {
                    case 1:
                        match(input, 75, FOLLOW_PLUS_in_likePattern1441);
                        pushFollow(FOLLOW_literalOrVariableExpr_in_likePattern1447);
                        Value p2 = literalOrVariableExpr();
                        state._fsp--;

                        // The first PLUS turns the result into a group that holds the first
                        // operand. Later PLUS tokens append to that same group. For example, 'a' +
                        // $x + 'b' becomes a group [ 'a', $x(ADDITION), 'b'(ADDITION) ]. The first
                        // operand keeps its own operator type.
                        grp = result instanceof SelectColumnGroup ? (SelectColumnGroup) result : new SelectColumnGroup();
                        if (grp != result) { grp.add(result); result = grp; }
                        p2.setOperatorType(SelectColumn.OperatorType.ADDITION);
                        grp.add(p2);
                        break;

                    default:
                        break loop;
                }
            } while (true);
        } catch (RecognitionException e) {
            reportError(e);
            recover(input, e);
        }
        return result;
    }

    /**
     * IN is a comparison operator with simple list or subquery operands
     */
    public final WhereTerm inClause(SelectColumn leftElementField) throws RecognitionException {
        WhereTerm result = new WhereTerm(WhereTerm.WhereTermOperatorType.IN);
        result.setLeftElementField(leftElementField);

        try {
            int alt = 2;

            if (input.LA(1) == 67) {
                alt = 1;
            }
            switch (alt) {
                case 1:
                    match(input, 67, FOLLOW_NOT_in_inClause1488);
                    result.setDeny(true);
                    break;
                default:
                    break;
            }

            match(input, 45, FOLLOW_IN_in_inClause1499);

            // choose between a subquery, a parenthesized value list and a variable
            int operandAlt;
            switch (input.LA(1)) {
                case 44:
                case 77:
                    operandAlt = 1;
                    break;
                case 57:
                    int second = input.LA(2);
                    // After '(', these two tokens make the operand a subquery. The tokens listed
                    // below make it a value list. Any other token is a syntax error.
                    if (second == 37 || second == 85) {
                        operandAlt = 1;
                        break;
                    }
                    if (second != 35 && second != 65 && second != 69 && second != 80 && second != 89 && second != 92 && second != 94) {
                        // This throws on a token after '(' that cannot start a subquery or a value
                        // list. The stream is advanced one token so the exception records that
                        // second token. The finally block rewinds, so the input is back at '('
                        // when recovery starts.
                        int nvaeMark = input.mark();
                        try {
                            input.consume();
                            NoViableAltException nvae =
                                new NoViableAltException("", 47, 1, input);

                            throw nvae;
                        } finally {
                            input.rewind(nvaeMark);
                        }
                    }
                    operandAlt = 2;
                    break;
                case 94:
                    operandAlt = 3;
                    break;
                default:
                    NoViableAltException nvae =
                        new NoViableAltException("", 47, 0, input);

                    throw nvae;
            }

            switch (operandAlt) {
                case 1:
                    pushFollow(FOLLOW_subQuery_in_inClause1513);
                    SubQuery sq = subQuery();
                    state._fsp--;

                    result.setRightElementField(sq);
                    break;
                case 2:
                    match(input, 57, FOLLOW_LPAREN_in_inClause1523);
                    pushFollow(FOLLOW_literalOrVariableExpr_in_inClause1529);
                    Value p1 = literalOrVariableExpr();
                    state._fsp--;

                    ValueSequence sequence = new ValueSequence();
                    // The sequence is attached first and filled in place. A list of n values gives
                    // n entries in input order, and the closing RPAREN must follow the last one.
                    result.setRightElementField(sequence);
                    sequence.addValue(p1);

                    loop:
                    do {
                        int listAlt = 2;

                        // token 18 is COMMA
                        if (input.LA(1) == 18) {
                            listAlt = 1;
                        }

                        switch (listAlt) {
                            case 1:
                                match(input, 18, FOLLOW_COMMA_in_inClause1549);
                                pushFollow(FOLLOW_literalOrVariableExpr_in_inClause1555);
                                Value p2 = literalOrVariableExpr();
                                state._fsp--;

                                sequence.addValue(p2);
                                break;

                            default:
                                break loop;
                        }
                    } while (true);

                    match(input, 83, FOLLOW_RPAREN_in_inClause1568);
                    break;
                case 3:
                    pushFollow(FOLLOW_variableExpr_in_inClause1576);
                    ValueUnknown p = variableExpr();
                    state._fsp--;

                    result.setRightElementField(p);
                    break;
                default:
                    break;
            }
        } catch (RecognitionException e) {
            reportError(e);
            recover(input, e);
        }
        return result;
    }

    /**
     * IS is a comparison operator with NULL
     */
    public final WhereTerm isNullClause(SelectColumn leftElementField) throws RecognitionException {
        // The term is complete before any token is read: left side IS NULL. An optional NOT
        // between IS and NULL only sets deny, so "x IS NOT NULL" is the same term with deny set to
        // true.
        WhereTerm result = new WhereTerm(WhereTerm.WhereTermOperatorType.IS, leftElementField, ValueNull.getInstance());

        try {
            match(input, 48, FOLLOW_IS_in_isNullClause1608);

            int alt = 2;

            if (input.LA(1) == 67) {
                alt = 1;
            }
            switch (alt) {
                case 1:
                    match(input, 67, FOLLOW_NOT_in_isNullClause1616);
                    result.setDeny(true);
                    break;
                default:
                    break;
            }

            match(input, 69, FOLLOW_NULL_in_isNullClause1627);
        } catch (RecognitionException e) {
            reportError(e);
            recover(input, e);
        }
        return result;
    }

    /**
     * EXIST is a predicate operator with only a subquery as operand
     */
    public final WhereTerm existsExpr() throws RecognitionException {
        WhereTerm result = null;

        try {
            match(input, 33, FOLLOW_EXISTS_in_existsExpr1644);
            pushFollow(FOLLOW_subQuery_in_existsExpr1646);
            SubQuery query = subQuery();
            state._fsp--;

            // An EXIST term has only a right side, the subquery. No left element is set.
            result = new WhereTerm(WhereTerm.WhereTermOperatorType.EXIST);
            result.setRightElementField(query);
        } catch (RecognitionException e) {
            reportError(e);
            recover(input, e);
        }
        return result;
    }

    /**
     * comparison of operands
     */
    public final SelectColumn comparisonExpr() throws RecognitionException {
        SelectColumn result = null;

        try {
            pushFollow(FOLLOW_arithmeticExpr_in_comparisonExpr1677);
            SelectColumn p1 = arithmeticExpr();
            state._fsp--;

            result = p1;

            int alt = 2;
            int next = input.LA(1);

            // tokens that start a comparison operator
            if (next == 32 || next >= 39 && next <= 40 || next >= 52 && next <= 53 || next == 68) {
                alt = 1;
            }
            switch (alt) {
                case 1:
                    pushFollow(FOLLOW_comparisonOperator_in_comparisonExpr1697);
                    WhereTerm.WhereTermOperatorType operator = comparisonOperator();
                    state._fsp--;

                    pushFollow(FOLLOW_arithmeticExpr_in_comparisonExpr1709);
                    SelectColumn p2 = arithmeticExpr();
                    state._fsp--;

                    // The left side is the first arithmetic operand and the right side is the
                    // second. For example, o.total > 5 becomes WhereTerm(>, o.total, 5).
                    result = new WhereTerm(operator, result, p2);
                    break;
                default:
                    break;
            }
        } catch (RecognitionException e) {
            reportError(e);
            recover(input, e);
        }
        return result;
    }

    /**
     * These are the follow sets handed to pushFollow and match. Recovery uses them to
     * resynchronise after an error. Each name matches the call site that uses it.
     */
    public static final BitSet FOLLOW_andOrExpr_in_expr1142 = new BitSet(new long[]{2L});
    public static final BitSet FOLLOW_notExpr_in_andOrExpr1170 = new BitSet(new long[]{34L, 256L});
    public static final BitSet FOLLOW_andOrOperator_in_andOrExpr1190 = new BitSet(new long[]{3893379513001412096L, 1443227694L});
    public static final BitSet FOLLOW_notExpr_in_andOrExpr1202 = new BitSet(new long[]{34L, 256L});
    public static final BitSet FOLLOW_NOT_in_notExpr1240 = new BitSet(new long[]{3893379513001412096L, 1443227686L});
    public static final BitSet FOLLOW_predicateExpr_in_notExpr1255 = new BitSet(new long[]{2L});
    public static final BitSet FOLLOW_booleanExpr_in_predicateExpr1282 = new BitSet(new long[]{2L});
    public static final BitSet FOLLOW_comparisonExpr_in_predicateExpr1294 = new BitSet(new long[]{18331057858281474L, 8L});
    public static final BitSet FOLLOW_likeClause_in_predicateExpr1314 = new BitSet(new long[]{2L});
    public static final BitSet FOLLOW_inClause_in_predicateExpr1330 = new BitSet(new long[]{2L});
    public static final BitSet FOLLOW_isNullClause_in_predicateExpr1346 = new BitSet(new long[]{2L});
    public static final BitSet FOLLOW_existsExpr_in_predicateExpr1367 = new BitSet(new long[]{2L});
    public static final BitSet FOLLOW_NOT_in_likeClause1395 = new BitSet(new long[]{18014398509481984L});
    public static final BitSet FOLLOW_LIKE_in_likeClause1406 = new BitSet(new long[]{34359738368L, 1375797282L});
    public static final BitSet FOLLOW_likePattern_in_likeClause1408 = new BitSet(new long[]{2L});
    public static final BitSet FOLLOW_literalOrVariableExpr_in_likePattern1431 = new BitSet(new long[]{2L, 2048L});
    public static final BitSet FOLLOW_PLUS_in_likePattern1441 = new BitSet(new long[]{34359738368L, 1375797282L});
    public static final BitSet FOLLOW_literalOrVariableExpr_in_likePattern1447 = new BitSet(new long[]{2L, 2048L});
    public static final BitSet FOLLOW_NOT_in_inClause1488 = new BitSet(new long[]{35184372088832L});
    public static final BitSet FOLLOW_IN_in_inClause1499 = new BitSet(new long[]{144132780261900288L, 1073750016L});
    public static final BitSet FOLLOW_subQuery_in_inClause1513 = new BitSet(new long[]{2L});
    public static final BitSet FOLLOW_LPAREN_in_inClause1523 = new BitSet(new long[]{34359738368L, 1375797282L});
    public static final BitSet FOLLOW_literalOrVariableExpr_in_inClause1529 = new BitSet(new long[]{262144L, 524288L});
    public static final BitSet FOLLOW_COMMA_in_inClause1549 = new BitSet(new long[]{34359738368L, 1375797282L});
    public static final BitSet FOLLOW_literalOrVariableExpr_in_inClause1555 = new BitSet(new long[]{262144L, 524288L});
    public static final BitSet FOLLOW_RPAREN_in_inClause1568 = new BitSet(new long[]{2L});
    public static final BitSet FOLLOW_variableExpr_in_inClause1576 = new BitSet(new long[]{2L});
    public static final BitSet FOLLOW_IS_in_isNullClause1608 = new BitSet(new long[]{0L, 40L});
    public static final BitSet FOLLOW_NOT_in_isNullClause1616 = new BitSet(new long[]{0L, 32L});
    public static final BitSet FOLLOW_NULL_in_isNullClause1627 = new BitSet(new long[]{2L});
    public static final BitSet FOLLOW_EXISTS_in_existsExpr1644 = new BitSet(new long[]{144132780261900288L, 8192L});
    public static final BitSet FOLLOW_subQuery_in_existsExpr1646 = new BitSet(new long[]{2L});
    public static final BitSet FOLLOW_arithmeticExpr_in_comparisonExpr1677 = new BitSet(new long[]{13512452444520450L, 16L});
    public static final BitSet FOLLOW_comparisonOperator_in_comparisonExpr1697 = new BitSet(new long[]{3893379504411477504L, 1443227686L});
    public static final BitSet FOLLOW_arithmeticExpr_in_comparisonExpr1709 = new BitSet(new long[]{2L});
}
