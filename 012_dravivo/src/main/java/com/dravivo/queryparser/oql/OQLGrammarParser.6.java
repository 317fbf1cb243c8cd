package com.dravivo.queryparser.oql;

import com.dravivo.connectionbus.retrieve.query.oql.AggregateExpr;
import com.dravivo.connectionbus.retrieve.query.oql.ExtendedFunction;
import com.dravivo.connectionbus.retrieve.query.oql.SelectColumn;
import com.dravivo.connectionbus.retrieve.query.oql.SelectorLocation;
import com.dravivo.connectionbus.retrieve.query.oql.Value;
import com.dravivo.connectionbus.retrieve.query.oql.ValueBoolean;
import com.dravivo.connectionbus.retrieve.query.oql.ValueDecimal;
import com.dravivo.connectionbus.retrieve.query.oql.ValueInt;
import com.dravivo.connectionbus.retrieve.query.oql.ValueNull;
import com.dravivo.connectionbus.retrieve.query.oql.ValueString;
import com.dravivo.connectionbus.retrieve.query.oql.ValueUnknown;
import com.dravivo.languages.expressions.AggregateFunction;

import java.math.BigDecimal;

import org.antlr.runtime.BitSet;
import org.antlr.runtime.NoViableAltException;
import org.antlr.runtime.Parser;
import org.antlr.runtime.ParserRuleReturnScope;
import org.antlr.runtime.RecognitionException;
import org.antlr.runtime.Token;

/**
 * Recursive-descent parser for OQL. Each rule method returns the value built for its part of the
 * query and, after a syntax error, returns what it has built so far instead of throwing.
 */
public class OQLGrammarParser extends Parser {




    /**
     * Return scope of expr. Besides the parsed column, it carries the start and stop tokens
     * inherited from ParserRuleReturnScope, which functionCall uses to recover an argument's
     * source text.
     */
    public static class expr_return extends ParserRuleReturnScope {
        public SelectColumn result;

    };

    /**
     * Each FOLLOW set lists the token types that may follow the element just matched; error
     * recovery uses these lists. A set bit k stands for token type k, with word 1 covering types
     * 64 to 127. {2L} is bit 1, the end-of-rule marker. 144115188075855872L is 2^57, LPAREN. 256L
     * is 2^8, ASTERISK. {0L,524288L} is 64+19 = 83, RPAREN.
     */
    public static final BitSet FOLLOW_NATURAL_in_literalExpr2024 = new BitSet(new long[]{2L});
    public static final BitSet FOLLOW_REAL_in_literalExpr2040 = new BitSet(new long[]{2L});
    public static final BitSet FOLLOW_NULL_in_literalExpr2059 = new BitSet(new long[]{2L});
    public static final BitSet FOLLOW_STRING_LITERAL_in_literalExpr2078 = new BitSet(new long[]{2L});
    public static final BitSet FOLLOW_VARIABLE_in_variableExpr2098 = new BitSet(new long[]{2L});
    public static final BitSet FOLLOW_TRUE_in_booleanExpr2119 = new BitSet(new long[]{2L});
    public static final BitSet FOLLOW_FALSE_in_booleanExpr2127 = new BitSet(new long[]{2L});
    public static final BitSet FOLLOW_pathIdentifier_in_columnExpr2146 = new BitSet(new long[]{2L});
    public static final BitSet FOLLOW_COUNT_in_aggregateColumn2165 = new BitSet(new long[]{144115188075855872L});
    public static final BitSet FOLLOW_LPAREN_in_aggregateColumn2167 = new BitSet(new long[]{256L});
    public static final BitSet FOLLOW_ASTERISK_in_aggregateColumn2169 = new BitSet(new long[]{0L,524288L});
    public static final BitSet FOLLOW_RPAREN_in_aggregateColumn2171 = new BitSet(new long[]{2L});
    public static final BitSet FOLLOW_aggregateFunction_in_aggregateColumn2183 = new BitSet(new long[]{144115188075855872L});
    public static final BitSet FOLLOW_LPAREN_in_aggregateColumn2185 = new BitSet(new long[]{3893379504545695232L,1443227686L});
    public static final BitSet FOLLOW_DISTINCT_in_aggregateColumn2192 = new BitSet(new long[]{3893379504411477504L,1443227686L});
    public static final BitSet FOLLOW_arithmeticExpr_in_aggregateColumn2196 = new BitSet(new long[]{0L,524288L});
    public static final BitSet FOLLOW_RPAREN_in_aggregateColumn2198 = new BitSet(new long[]{2L});
    public static final BitSet FOLLOW_SUM_in_aggregateFunction2221 = new BitSet(new long[]{2L});
    public static final BitSet FOLLOW_COUNT_in_aggregateFunction2232 = new BitSet(new long[]{2L});
    public static final BitSet FOLLOW_AVG_in_aggregateFunction2241 = new BitSet(new long[]{2L});
    public static final BitSet FOLLOW_MIN_in_aggregateFunction2252 = new BitSet(new long[]{2L});
    public static final BitSet FOLLOW_MAX_in_aggregateFunction2263 = new BitSet(new long[]{2L});
    public static final BitSet FOLLOW_castExpr_in_functionCall2287 = new BitSet(new long[]{2L});
    public static final BitSet FOLLOW_coalesceExpr_in_functionCall2300 = new BitSet(new long[]{2L});
    public static final BitSet FOLLOW_datePartExpr_in_functionCall2309 = new BitSet(new long[]{2L});
    public static final BitSet FOLLOW_dateDiffExpr_in_functionCall2318 = new BitSet(new long[]{2L});
    public static final BitSet FOLLOW_roundExpr_in_functionCall2327 = new BitSet(new long[]{2L});
    public static final BitSet FOLLOW_rangeExpr_in_functionCall2339 = new BitSet(new long[]{2L});
    public static final BitSet FOLLOW_lengthExpr_in_functionCall2351 = new BitSet(new long[]{2L});
    public static final BitSet FOLLOW_nextvalueExpr_in_functionCall2362 = new BitSet(new long[]{2L});
    public static final BitSet FOLLOW_IDENTIFIER_in_functionCall2374 = new BitSet(new long[]{144115188075855872L});
    public static final BitSet FOLLOW_LPAREN_in_functionCall2376 = new BitSet(new long[]{3893379513001412096L,1443751982L});
    public static final BitSet FOLLOW_expr_in_functionCall2396 = new BitSet(new long[]{262144L,524288L});
    public static final BitSet FOLLOW_COMMA_in_functionCall2424 = new BitSet(new long[]{3893379513001412096L,1443227694L});
    public static final BitSet FOLLOW_expr_in_functionCall2440 = new BitSet(new long[]{262144L,524288L});
    public static final BitSet FOLLOW_RPAREN_in_functionCall2474 = new BitSet(new long[]{2L});

        // $ANTLR start "literalExpr"
        // literalExpr returns [Value result] : ( n= NATURAL | r= REAL | NULL | s= STRING_LITERAL );
    public final Value literalExpr() throws RecognitionException {
        Value result = null;

        Token n = null;
        Token r = null;
        Token s = null;

        try {
            int alt54=4;
            // One token of lookahead picks the literal: 65 NATURAL, 80 REAL, 69 NULL, 89
            // STRING_LITERAL. Any other token throws NoViableAltException, which is caught below
            // and leaves result null.
            switch ( input.LA(1) ) {
            case 65:
                {
                alt54=1;
                }
                break;
            case 80:
                {
                alt54=2;
                }
                break;
            case 69:
                {
                alt54=3;
                }
                break;
            case 89:
                {
                alt54=4;
                }
                break;
            default:
                NoViableAltException nvae =
                    new NoViableAltException("", 54, 0, input);

                throw nvae;
            }

            switch (alt54) {
                case 1 :
                    // n= NATURAL
                    {
                    n=(Token)match(input,65,FOLLOW_NATURAL_in_literalExpr2024); 

                    // Long.parseLong throws NumberFormatException for a value beyond the long
                    // range, e.g. 9223372036854775808. That exception is not a
                    // RecognitionException, so it passes the catch below and reaches the caller.
                    result = new ValueInt(Long.parseLong((n!=null?n.getText():null)));

                    }
                    break;
                case 2 :
                    // r= REAL
                    {
                    r=(Token)match(input,80,FOLLOW_REAL_in_literalExpr2040); 

                    // The REAL text goes straight to BigDecimal, which keeps its scale: "1.50"
                    // keeps two decimals. A NumberFormatException from it also escapes the catch
                    // below.
                    result = new ValueDecimal(new BigDecimal((r!=null?r.getText():null)));

                    }
                    break;
                case 3 :
                    // NULL
                    {
                    match(input,69,FOLLOW_NULL_in_literalExpr2059); 

                    result = ValueNull.getInstance();

                    }
                    break;
                case 4 :
                    // s= STRING_LITERAL: strip the quotes and unescape doubled single quotes
                    {
                    s=(Token)match(input,89,FOLLOW_STRING_LITERAL_in_literalExpr2078); 

                    // The token text includes its enclosing quotes. For the token text 'it''s'
                    // this gives it's, and for '' it gives an empty string.
                    result = new ValueString((s!=null?s.getText():null).substring(1,(s!=null?s.getText():null).length()-1).replace("''", "'"));

                    }
                    break;

            }
        }
        catch (RecognitionException re) {
            reportError(re);
            recover(input,re);
        }
        finally {
        }
        return result;
    }
    // $ANTLR end "literalExpr"



    // $ANTLR start "variableExpr"
    // variableExpr returns [ValueUnknown result] : v= VARIABLE ;
    public final ValueUnknown variableExpr() throws RecognitionException 
    {
        ValueUnknown result = null;

        Token v = null;

        try {
            {
            v=(Token)match(input,94,FOLLOW_VARIABLE_in_variableExpr2098); 

            // Only the first character of the VARIABLE token is dropped: a token of n characters
            // becomes a name of n-1 characters.
            result = new ValueUnknown((v!=null?v.getText():null).substring(1));
            }

        }
        catch (RecognitionException re) {
            reportError(re);
            recover(input,re);
        }
        finally {
        }
        return result;
    }
    // $ANTLR end "variableExpr"



    // $ANTLR start "booleanExpr"
    // booleanExpr returns [ValueBoolean result] : ( TRUE | FALSE );
    public final ValueBoolean booleanExpr() throws RecognitionException {
        ValueBoolean result = null;

        try {
            int alt55=2;
            int LA55_0 = input.LA(1);

            // 92 is TRUE and 35 is FALSE. Both map to shared instances, so no new value is
            // created.
            if ( (LA55_0==92) ) {
                alt55=1;
            }
            else if ( (LA55_0==35) ) {
                alt55=2;
            }
            else {
                NoViableAltException nvae =
                    new NoViableAltException("", 55, 0, input);

                throw nvae;
            }
            switch (alt55) {
                case 1 :
                    // TRUE
                    {
                    match(input,92,FOLLOW_TRUE_in_booleanExpr2119); 

                    result = ValueBoolean.getInstanceTrue();

                    }
                    break;
                case 2 :
                    // FALSE
                    {
                    match(input,35,FOLLOW_FALSE_in_booleanExpr2127); 

                    result = ValueBoolean.getInstanceFalse();

                    }
                    break;

            }
        }
        catch (RecognitionException re) {
            reportError(re);
            recover(input,re);
        }
        finally {
        }
        return result;
    }
    // $ANTLR end "booleanExpr"



    // $ANTLR start "columnExpr"
    // columnExpr returns [SelectorLocation result] : p= pathIdentifier ;
    public final SelectorLocation columnExpr() throws RecognitionException {
        SelectorLocation result = null;

        String p = null;

        try {
            {
            pushFollow(FOLLOW_pathIdentifier_in_columnExpr2146);
            p=pathIdentifier();

            // Pops the follow set pushed just before the call. Every pushFollow must be paired
            // with exactly one decrement, or recovery in later rules would work from the wrong
            // follow sets.
            state._fsp--;

            result = new SelectorLocation(p);
            }

        }
        catch (RecognitionException re) {
            reportError(re);
            recover(input,re);
        }
        finally {
        }
        return result;
    }
    // $ANTLR end "columnExpr"



    // $ANTLR start "aggregateColumn"
    // aggregateColumn returns [AggregateExpr result] : ( COUNT LPAREN ASTERISK RPAREN | a= aggregateFunction LPAREN ( DISTINCT )? exp= arithmeticExpr RPAREN );
    public final AggregateExpr aggregateColumn() throws RecognitionException {
        AggregateExpr result = null;

        Token a2=null;
        Token DISTINCT3=null;
        AggregateFunction a1 = null;

        SelectColumn exp = null;


        try {
            int alt58=2;
            switch ( input.LA(1) ) {
            case 19:
                {
                // COUNT begins both alternatives, so up to three tokens of lookahead are needed.
                // COUNT LPAREN ASTERISK selects COUNT(*), and COUNT LPAREN followed by any token
                // that can start an arithmetic expression selects the general form.
                switch ( input.LA(2) ) {
                case 57:
                    {
                    // COUNT ( * ) takes the first alternative; any other argument goes to the general form
                    switch ( input.LA(3) ) {
                    case 8:
                        {
                        alt58=1;
                        }
                        break;
                    case 9:
                    case 10:
                    case 15:
                    case 16:
                    case 17:
                    case 19:
                    case 20:
                    case 21:
                    case 27:
                    case 35:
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
                    case 92:
                    case 94:
                        {
                        alt58=2;
                        }
                        break;
                    default:
                        // Mark the stream, move past the two tokens already examined so the
                        // exception reports the third token (the one after COUNT LPAREN) as the
                        // offender, then rewind. The stream is therefore unchanged when the
                        // exception reaches the catch block and recover().
                        int nvaeMark = input.mark();
                        try {
                            for (int nvaeConsume = 0; nvaeConsume < 3 - 1; nvaeConsume++) {
                                input.consume();
                            }
                            NoViableAltException nvae =
                                new NoViableAltException("", 57, 3, input);

                            throw nvae;
                        } finally {
                            input.rewind(nvaeMark);
                        }
                    }

                    }
                    break;
                default:
                    // Same pattern with one consume: the reported token is the one after COUNT,
                    // and the rewind leaves the stream where the rule started.
                    int nvaeMark = input.mark();
                    try {
                        input.consume();
                        NoViableAltException nvae =
                            new NoViableAltException("", 57, 1, input);

                        throw nvae;
                    } finally {
                        input.rewind(nvaeMark);
                    }
                }

                }
                break;
            // SUM, MIN, AVG and MAX (types 90, 60, 10, 58) can only start the general form. Only
            // COUNT needs the longer lookahead above.
            case 90:
            case 60:
            case 10:
            case 58:
                {
                alt58=2;
                }
                break;
            default:
                NoViableAltException nvae =
                    new NoViableAltException("", 57, 0, input);

                throw nvae;
            }

            switch (alt58) {
                case 1 :
                    // COUNT LPAREN ASTERISK RPAREN
                    {
                    match(input,19,FOLLOW_COUNT_in_aggregateColumn2165); 
                    match(input,57,FOLLOW_LPAREN_in_aggregateColumn2167); 
                    a2=(Token)match(input,8,FOLLOW_ASTERISK_in_aggregateColumn2169); 
                    match(input,83,FOLLOW_RPAREN_in_aggregateColumn2171); 

                    // COUNT(*) becomes COUNT applied to a SelectorLocation whose path is the
                    // asterisk's text, so no separate form exists for counting rows.
                    result = new AggregateExpr(AggregateFunction.COUNT, new SelectorLocation((a2!=null?a2.getText():null)));

                    }
                    break;
                case 2 :
                    // a= aggregateFunction LPAREN ( DISTINCT )? exp= arithmeticExpr RPAREN
                    {
                    pushFollow(FOLLOW_aggregateFunction_in_aggregateColumn2183);
                    a1=aggregateFunction();

                    state._fsp--;

                    match(input,57,FOLLOW_LPAREN_in_aggregateColumn2185); 
                     Token distinct = null; 
                    // ( DISTINCT )?
                    int alt57=2;
                    int LA57_0 = input.LA(1);

                    // DISTINCT is optional; its token is only recorded here and applied to the
                    // expression once that expression has been built.
                    if ( (LA57_0==27) ) {
                        alt57=1;
                    }
                    switch (alt57) {
                        case 1 :
                            // DISTINCT
                            {
                            DISTINCT3=(Token)match(input,27,FOLLOW_DISTINCT_in_aggregateColumn2192); 
                            distinct=DISTINCT3;

                            }
                            break;

                    }

                    pushFollow(FOLLOW_arithmeticExpr_in_aggregateColumn2196);
                    exp=arithmeticExpr();

                    state._fsp--;

                    match(input,83,FOLLOW_RPAREN_in_aggregateColumn2198); 

                    // The aggregate is built from the function and the parsed argument. On
                    // recovery from an error in arithmeticExpr, exp may be null here.
                    result = new AggregateExpr(a1, exp);
                    // The distinct flag is set only when the keyword was present, so in every
                    // other case the expression keeps its default.
                    if (distinct!=null) {
                        result.setDistinctAggregate(true);
                    }

                    }
                    break;

            }
        }
        catch (RecognitionException re) {
            reportError(re);
            recover(input,re);
        }
        finally {
        }
        return result;
    }
    // $ANTLR end "aggregateColumn"



    // $ANTLR start "aggregateFunction"
    // aggregateFunction returns [AggregateFunction result] : ( SUM | COUNT | AVG | MIN | MAX );
    public final AggregateFunction aggregateFunction() throws RecognitionException {
        AggregateFunction result = null;

        try {
            int alt59=5;
            switch ( input.LA(1) ) {
            case 90:
                {
                alt59=1;
                }
                break;
            case 19:
                {
                alt59=2;
                }
                break;
            case 10:
                {
                alt59=3;
                }
                break;
            case 60:
                {
                alt59=4;
                }
                break;
            case 58:
                {
                alt59=5;
                }
                break;
            default:
                NoViableAltException nvae =
                    new NoViableAltException("", 58, 0, input);

                throw nvae;
            }

            switch (alt59) {
                case 1 :
                    // SUM
                    {
                    match(input,90,FOLLOW_SUM_in_aggregateFunction2221); 

                    result = AggregateFunction.SUM;

                    }
                    break;
                case 2 :
                    // COUNT
                    {
                    match(input,19,FOLLOW_COUNT_in_aggregateFunction2232); 

                    result = AggregateFunction.COUNT;

                    }
                    break;
                case 3 :
                    // AVG
                    {
                    match(input,10,FOLLOW_AVG_in_aggregateFunction2241); 

                    result = AggregateFunction.AVG;

                    }
                    break;
                case 4 :
                    // MIN
                    {
                    match(input,60,FOLLOW_MIN_in_aggregateFunction2252); 

                    result = AggregateFunction.MIN;

                    }
                    break;
                case 5 :
                    // MAX
                    {
                    match(input,58,FOLLOW_MAX_in_aggregateFunction2263); 

                    result = AggregateFunction.MAX;

                    }
                    break;

            }
        }
        catch (RecognitionException re) {
            reportError(re);
            recover(input,re);
        }
        finally {
        }
        return result;
    }
    // $ANTLR end "aggregateFunction"



    // $ANTLR start "functionCall"
    // functionCall returns [ExtendedFunction result] : (e= castExpr |e= coalesceExpr |e= datePartExpr |e= dateDiffExpr |e= roundExpr |e= rangeExpr |e= lengthExpr |e= nextvalueExpr | IDENTIFIER LPAREN (e= expr ( COMMA e= expr )* )? RPAREN );
    public final ExtendedFunction functionCall() throws RecognitionException {
        ExtendedFunction result = null;

        Token IDENTIFIER4=null;
        // Holds the value from whichever dedicated sub-rule matched. The generic form builds its
        // own result instead of using this.
        ExtendedFunction e = null;

        ParserRuleReturnScope expr5 = null;

        Token COMMA6=null;
        ParserRuleReturnScope expr7 = null;


        try {
            int alt61=9;
            // One token of lookahead picks the function form. Type 44 (IDENTIFIER) falls through
            // to the generic call with a free name and argument list.
            switch ( input.LA(1) ) {
            case 16:
                {
                alt61=1;
                }
                break;
            case 17:
                {
                alt61=2;
                }
                break;
            case 21:
                {
                alt61=3;
                }
                break;
            case 20:
                {
                alt61=4;
                }
                break;
            case 82:
                {
                alt61=5;
                }
                break;
            // Two different token types, 78 and 79, both start rangeExpr.
            case 78:
            case 79:
                {
                alt61=6;
                }
                break;
            case 51:
                {
                alt61=7;
                }
                break;
            case 66:
                {
                alt61=8;
                }
                break;
            case 44:
                {
                alt61=9;
                }
                break;
            default:
                NoViableAltException nvae =
                    new NoViableAltException("", 61, 0, input);

                throw nvae;
            }

            switch (alt61) {
                case 1 :
                    // e= castExpr
                    {
                    pushFollow(FOLLOW_castExpr_in_functionCall2287);
                    e=castExpr();

                    state._fsp--;

                    result = e;

                    }
                    break;
                case 2 :
                    // e= coalesceExpr
                    {
                    pushFollow(FOLLOW_coalesceExpr_in_functionCall2300);
                    e=coalesceExpr();

                    state._fsp--;

                    result = e;

                    }
                    break;
                case 3 :
                    // e= datePartExpr
                    {
                    pushFollow(FOLLOW_datePartExpr_in_functionCall2309);
                    e=datePartExpr();

                    state._fsp--;

                    result = e;

                    }
                    break;
                case 4 :
                    // e= dateDiffExpr
                    {
                    pushFollow(FOLLOW_dateDiffExpr_in_functionCall2318);
                    e=dateDiffExpr();

                    state._fsp--;

                    result = e;

                    }
                    break;
                case 5 :
                    // e= roundExpr
                    {
                    pushFollow(FOLLOW_roundExpr_in_functionCall2327);
                    e=roundExpr();

                    state._fsp--;

                    result = e;

                    }
                    break;
                case 6 :
                    // e= rangeExpr
                    {
                    pushFollow(FOLLOW_rangeExpr_in_functionCall2339);
                    e=rangeExpr();

                    state._fsp--;

                    result = e;

                    }
                    break;
                case 7 :
                    // e= lengthExpr
                    {
                    pushFollow(FOLLOW_lengthExpr_in_functionCall2351);
                    e=lengthExpr();

                    state._fsp--;

                    result = e;

                    }
                    break;
                case 8 :
                    // e= nextvalueExpr
                    {
                    pushFollow(FOLLOW_nextvalueExpr_in_functionCall2362);
                    e=nextvalueExpr();

                    state._fsp--;

                    result = e;

                    }
                    break;
                case 9 :
                    // IDENTIFIER LPAREN (e= expr ( COMMA e= expr )* )? RPAREN
                    {
                    IDENTIFIER4=(Token)match(input,44,FOLLOW_IDENTIFIER_in_functionCall2374); 
                    match(input,57,FOLLOW_LPAREN_in_functionCall2376); 

                    // The function is created before its arguments are parsed, so items are added
                    // in source order. If a later argument or the closing RPAREN fails to match,
                    // the catch below returns this partly filled object rather than null.
                    result = new ExtendedFunction((IDENTIFIER4!=null?IDENTIFIER4.getText():null));
                    // (e= expr ( COMMA e= expr )* )?
                    int alt60=2;
                    int LA60_0 = input.LA(1);

                    // Only a token that can start an expr enters the argument list. Anything else
                    // skips it, so "f()" yields a function with a name and no items, and RPAREN is
                    // then required.
                    if ( ((LA60_0>=9 && LA60_0<=10)||(LA60_0>=15 && LA60_0<=17)||(LA60_0>=19 && LA60_0<=21)||LA60_0==33||LA60_0==35||LA60_0==44||LA60_0==51||(LA60_0>=57 && LA60_0<=58)||(LA60_0>=60 && LA60_0<=61)||(LA60_0>=65 && LA60_0<=67)||LA60_0==69||LA60_0==75||(LA60_0>=77 && LA60_0<=80)||LA60_0==82||(LA60_0>=89 && LA60_0<=90)||LA60_0==92||LA60_0==94) ) {
                        alt60=1;
                    }
                    switch (alt60) {
                        case 1 :
                            // e= expr ( COMMA e= expr )*
                            {
                            pushFollow(FOLLOW_expr_in_functionCall2396);
                            expr5=expr();

                            state._fsp--;


                                // arguments starting with '@' are kept as parsed columns, everything else as text
                                String golConvert = expr5 != null ? input.toString(expr5.start,expr5.stop) : null;
                                // The first argument is kept as a parsed object only when its
                                // source text starts with '@' and it parsed to a SelectorLocation.
                                // Otherwise its original source text is added with a leading
                                // space, e.g. "1 + 2" becomes " 1 + 2".
                                if (golConvert != null && golConvert.startsWith("@") && ((expr_return)expr5).result instanceof SelectorLocation) {
                                    result.addItem(expr5 != null ? ((expr_return)expr5).result : null);
                                } else {
                                    result.addItem(" " + golConvert);
                                }
                            // ( COMMA e= expr )*
                            loop60:
                            do {
                                int alt60_1=2;
                                // The loop continues only while the next token is a COMMA (18).
                                // Any other token ends the list, and RPAREN must follow.
                                int LA60_1 = input.LA(1);

                                if ( (LA60_1==18) ) {
                                    alt60_1=1;
                                }


                                switch (alt60_1) {
                                case 1 :
                                    // COMMA e= expr
                                    {
                                    COMMA6=(Token)match(input,18,FOLLOW_COMMA_in_functionCall2424); 
                                     // Commas are stored as items of their own, so for f(@a, 3)
                                     // the items are [column for @a, ",", " 3"]. Anything reading
                                     // the items must expect separators between arguments.
                                     result.addItem((COMMA6!=null?COMMA6.getText():null)); 
                                    pushFollow(FOLLOW_expr_in_functionCall2440);
                                    expr7=expr();

                                    state._fsp--;

                                        
                                            String golConvertComma = expr7 != null ? input.toString(expr7.start,expr7.stop) : null;
                                            // A later argument is kept as a parsed object when its
                                            // text starts with '@' and its result is a
                                            // SelectColumn. Otherwise its source text is added
                                            // with a leading space.
                                            if (golConvertComma != null && golConvertComma.startsWith("@") && ((expr_return)expr7).result instanceof SelectColumn) {
                                                result.addItem(expr7 != null ? ((expr_return)expr7).result : null);
                                            } else {
                                                result.addItem(" " + golConvertComma);
                                            }

                                    }
                                    break;

                                default :
                                    break loop60;
                                }
                            } while (true);


                            }
                            break;

                    }

                    match(input,83,FOLLOW_RPAREN_in_functionCall2474); 

                    }
                    break;

            }
        }
        catch (RecognitionException re) {
            reportError(re);
            recover(input,re);
        }
        finally {
        }
        return result;
    }
    // $ANTLR end "functionCall"

}
