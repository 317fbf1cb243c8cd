package com.dravivo.queryparser.oql;
import com.dravivo.connectionbus.retrieve.query.oql.DataType;
import com.dravivo.connectionbus.retrieve.query.oql.DatePartType;
import com.dravivo.connectionbus.retrieve.query.oql.ExtendedFunction;
import com.dravivo.connectionbus.retrieve.query.oql.SelectColumn;
import com.dravivo.connectionbus.retrieve.query.oql.ValueInt;
import com.dravivo.connectionbus.retrieve.query.oql.ValueUnknown;

import org.antlr.runtime.BitSet;
import org.antlr.runtime.NoViableAltException;
import org.antlr.runtime.Parser;
import org.antlr.runtime.ParserRuleReturnScope;
import org.antlr.runtime.RecognitionException;
import org.antlr.runtime.Token;

/**
 * Parses the OQL function expressions CAST, COALESCE, DATEPART, DATEDIFF, ROUND,
 * RANGEBEGIN/RANGEEND and LENGTH into ExtendedFunction items. Each rule checks one lookahead token
 * to pick a branch, and reports and recovers from recognition errors instead of throwing them.
 */
public class OQLGrammarParser extends Parser {

    /**
     * Carries the SelectColumn built by the expr rule. Callers read result only through a null
     * check, because the return scope can be absent after recovery.
     */
    public static class expr_return extends ParserRuleReturnScope {
        public SelectColumn result;
    }

    // castExpr : CAST LPAREN expr AS dataType ( LPAREN NATURAL ( COMMA NATURAL )? RPAREN )? RPAREN
    public final ExtendedFunction castExpr() throws RecognitionException {
        // Stays null unless the whole rule, including the closing RPAREN, matches. A malformed
        // CAST therefore yields null, never a half-built function.
        ExtendedFunction result = null;

        Token c=null;
        Token d=null;
        expr_return expr1 = null;

        DataType dataType2 = null;
        ExtendedFunction function=null;
        try {
            {
            match(input,16,FOLLOW_CAST_in_castExpr2491); 
            match(input,57,FOLLOW_LPAREN_in_castExpr2493); 
            // Every pushFollow must be matched by the state._fsp-- after the sub-rule returns. An
            // unbalanced follow stack makes later error recovery resynchronise on the wrong token
            // set.
            pushFollow(FOLLOW_expr_in_castExpr2495);
            expr1=expr();
            state._fsp--;

            match(input,6,FOLLOW_AS_in_castExpr2497); 
            pushFollow(FOLLOW_dataType_in_castExpr2499);
            dataType2=dataType();
            state._fsp--;

            // optional ( LPAREN NATURAL ( COMMA NATURAL )? RPAREN )
            int alt54=2;
            // A single token of lookahead decides the optional size part. Only an LPAREN right
            // after the data type opens it; anything else skips to the closing RPAREN.
            int LA54_0 = input.LA(1);

            if ( (LA54_0==57) ) {
                alt54=1;
            }
            switch (alt54) {
                case 1 :
                    {
                    match(input,57,FOLLOW_LPAREN_in_castExpr2502); 
                    // c is set only when the size part is present. It stays null for a plain
                    // CAST(x AS STRING).
                    c=(Token)match(input,65,FOLLOW_NATURAL_in_castExpr2508); 
                    // optional ( COMMA NATURAL )
                    int alt53=2;
                    int LA53_0 = input.LA(1);

                    // A COMMA after the first NATURAL is the only signal for a second size value.
                    if ( (LA53_0==18) ) {
                        alt53=1;
                    }
                    switch (alt53) {
                        case 1 :
                            {
                            match(input,18,FOLLOW_COMMA_in_castExpr2511); 
                            // d can only be matched after c, so d is never set while c is null.
                            d=(Token)match(input,65,FOLLOW_NATURAL_in_castExpr2517); 

                            }
                            break;

                    }

                    match(input,83,FOLLOW_RPAREN_in_castExpr2521); 

                    }
                    break;

            }

            match(input,83,FOLLOW_RPAREN_in_castExpr2525); 
            // Items are added in a fixed order: the expression, the data type, then zero, one or
            // two Integers. For example, CAST(x AS DECIMAL(10, 2)) gives [x, DECIMAL, 10, 2], and
            // CAST(x AS STRING(200)) gives [x, STRING, 200].
            function = new ExtendedFunction(ExtendedFunction.FunctionType.CAST);
            	                        function.addItem(expr1!=null?expr1.result:null);
            	                        function.addItem(dataType2);
            	                        if(c != null){
            	                            // Integer.parseInt throws NumberFormatException for a
            	                            // NATURAL above 2147483647. That exception is not a
            	                            // RecognitionException, so the catch below does not
            	                            // handle it and it reaches the caller.
            	                            function.addItem(Integer.valueOf(Integer.parseInt(((c!=null)?c.getText():null))));
            	                            if(d != null){
            	                                function.addItem(Integer.valueOf(Integer.parseInt(((d!=null)?d.getText():null))));
            	                            }
            	                        }
            	                        result = function;

            }

        }
        catch (RecognitionException err) {
             // reportError records the problem and recover skips input until a token in the
             // current follow set, so parsing of the enclosing query can continue.
             reportError(err);
              recover(input,err);

        }
        finally {
        }
        return result;
    }


    // dataType : BOOLEAN | DATETIME | DECIMAL | FLOAT | INTEGER | LONG | STRING
    public final DataType dataType() throws RecognitionException {
        DataType result = null;

        try {
            // The lookahead token alone picks one of the seven types before anything is consumed.
            // The match in each case then only confirms that token.
            int alt55=7;
            switch ( input.LA(1) ) {
            case 13:
                {
                alt55=1;
                }
                break;
            case 22:
                {
                alt55=2;
                }
                break;
            case 25:
                {
                alt55=3;
                }
                break;
            case 36:
                {
                alt55=4;
                }
                break;
            case 47:
                {
                alt55=5;
                }
                break;
            case 56:
                {
                alt55=6;
                }
                break;
            case 88:
                {
                alt55=7;
                }
                break;
            // Any other token throws NoViableAltException. The catch below handles it, so the
            // caller receives a null DataType.
            default:
                NoViableAltException nvae =
                    new NoViableAltException("", 64, 0, input);

                throw nvae;
            }

            switch (alt55) {
                case 1 :
                    {
                    match(input,13,FOLLOW_BOOLEAN_in_dataType2548); 
                    result =  DataType.BOOLEAN;

                    }
                    break;
                case 2 :
                    {
                    match(input,22,FOLLOW_DATETIME_in_dataType2558); 
                    result =  DataType.DATETIME;

                    }
                    break;
                case 3 :
                    {
                    match(input,25,FOLLOW_DECIMAL_in_dataType2567); 
                    result =  DataType.DECIMAL;

                    }
                    break;
                case 4 :
                    {
                    match(input,36,FOLLOW_FLOAT_in_dataType2577); 
                    result =  DataType.FLOAT;

                    }
                    break;
                case 5 :
                    {
                    match(input,47,FOLLOW_INTEGER_in_dataType2589); 
                    result =  DataType.INTEGER;

                    }
                    break;
                case 6 :
                    {
                    match(input,56,FOLLOW_LONG_in_dataType2599); 
                    result =  DataType.LONG;

                    }
                    break;
                case 7 :
                    {
                    match(input,88,FOLLOW_STRING_in_dataType2612); 
                    result =  DataType.STRING;

                    }
                    break;

            }
        }
        catch (RecognitionException err) {
             reportError(err);
              recover(input,err);

        }
        finally {
        }
        return result;
    }


    // coalesceExpr : COALESCE LPAREN expr ( COMMA expr )* RPAREN
    public final ExtendedFunction coalesceExpr() throws RecognitionException {
        expr_return e1 = null;

        expr_return e2 = null;


         ExtendedFunction function=null; 
        try {
            {
            match(input,17,FOLLOW_COALESCE_in_coalesceExpr2634); 
             // The function is created right after COALESCE, before LPAREN is matched. That is why
             // a recognition error later in the rule still leaves an object to return.
             function = new ExtendedFunction(ExtendedFunction.FunctionType.COALESCE); 
            match(input,57,FOLLOW_LPAREN_in_coalesceExpr2642); 
            pushFollow(FOLLOW_expr_in_coalesceExpr2652);
            e1=expr();
            state._fsp--;

             // At least one expression is required. The first one is added before the loop checks
             // for commas.
             function.addItem(e1!=null?e1.result:null); 
            // Repeats while the next token is a COMMA. COALESCE(a, b, c) therefore adds three
            // items in source order.
            loop56:
            do {
                int alt56=2;
                int LA56_0 = input.LA(1);

                if ( (LA56_0==18) ) {
                    alt56=1;
                }


                switch (alt56) {
            	case 1 :
            	    {
            	    match(input,18,FOLLOW_COMMA_in_coalesceExpr2668); 
            	    pushFollow(FOLLOW_expr_in_coalesceExpr2680);
            	    // e2 is reused on each pass. Its result is added immediately, so earlier
            	    // arguments are not lost.
            	    e2=expr();
            	    state._fsp--;

            	     function.addItem(e2!=null?e2.result:null); 

            	    }
            	    break;

            	default :
            	    break loop56;
                }
            } while (true);

            match(input,83,FOLLOW_RPAREN_in_coalesceExpr2695); 

            }

        }
        catch (RecognitionException err) {
             reportError(err);
              recover(input,err);

        }
        finally {
        }
        // after a recognition error the partly built function is returned
        return function;
    }


    // datePartExpr : DATEPART LPAREN datePartType COMMA expr RPAREN
    public final ExtendedFunction datePartExpr() throws RecognitionException {
        ExtendedFunction result = null;

        DatePartType datePartType3 = null;

        expr_return expr4 = null;


         ExtendedFunction function=null; 
        try {
            {
            match(input,21,FOLLOW_DATEPART_in_datePartExpr2712); 
             // Unlike coalesceExpr, this rule returns result, which is set only after RPAREN. The
             // partly filled function is dropped if anything fails.
             function = new ExtendedFunction(ExtendedFunction.FunctionType.DATEPART); 
            match(input,57,FOLLOW_LPAREN_in_datePartExpr2714); 
            pushFollow(FOLLOW_datePartType_in_datePartExpr2716);
            datePartType3=datePartType();
            state._fsp--;

             // The date part is always the first item and the expression the second, e.g.
             // DATEPART(YEAR, d) gives [YEAR, d].
             function.addItem(datePartType3); 
            match(input,18,FOLLOW_COMMA_in_datePartExpr2718); 
            pushFollow(FOLLOW_expr_in_datePartExpr2720);
            expr4=expr();
            state._fsp--;

             function.addItem(expr4!=null?expr4.result:null); 
            match(input,83,FOLLOW_RPAREN_in_datePartExpr2722); 
             result = function; 

            }

        }
        catch (RecognitionException err) {
             reportError(err);
              recover(input,err);

        }
        finally {
        }
        return result;
    }


    // dateDiffExpr : DATEDIFF LPAREN datePartType COMMA expr COMMA expr RPAREN
    public final ExtendedFunction dateDiffExpr() throws RecognitionException {
        ExtendedFunction result = null;

        DatePartType datePartType5 = null;

        expr_return expr6 = null;

        expr_return expr7 = null;


         ExtendedFunction function=null; 
        try {
            {
            match(input,20,FOLLOW_DATEDIFF_in_dateDiffExpr2745); 
             function = new ExtendedFunction(ExtendedFunction.FunctionType.DATEDIFF); 
            match(input,57,FOLLOW_LPAREN_in_dateDiffExpr2747); 
            pushFollow(FOLLOW_datePartType_in_dateDiffExpr2749);
            datePartType5=datePartType();
            state._fsp--;

             // Items keep source order: the date part, then the first expression, then the second.
             // DATEDIFF(DAY, a, b) gives [DAY, a, b], and swapping a and b swaps the items.
             function.addItem(datePartType5); 
            match(input,18,FOLLOW_COMMA_in_dateDiffExpr2751); 
            pushFollow(FOLLOW_expr_in_dateDiffExpr2757);
            expr6=expr();
            state._fsp--;

             function.addItem(expr6!=null?expr6.result:null); 
            match(input,18,FOLLOW_COMMA_in_dateDiffExpr2759); 
            pushFollow(FOLLOW_expr_in_dateDiffExpr2765);
            expr7=expr();
            state._fsp--;

             function.addItem(expr7!=null?expr7.result:null); 
            match(input,83,FOLLOW_RPAREN_in_dateDiffExpr2767); 
             result = function; 

            }

        }
        catch (RecognitionException err) {
             reportError(err);
              recover(input,err);

        }
        finally {
        }
        return result;
    }


    // datePartType : YEAR | QUARTER | MONTH | DAYOFYEAR | DAY | WEEK | WEEKDAY | HOUR | MINUTE | SECOND | MILLISECOND
    public final DatePartType datePartType() throws RecognitionException {
        DatePartType result = null;

        try {
            // As in dataType, one lookahead token selects among the eleven date parts. Any other
            // token ends in NoViableAltException and a null result.
            int alt57=11;
            switch ( input.LA(1) ) {
            case 101:
                {
                alt57=1;
                }
                break;
            case 76:
                {
                alt57=2;
                }
                break;
            case 64:
                {
                alt57=3;
                }
                break;
            case 24:
                {
                alt57=4;
                }
                break;
            case 23:
                {
                alt57=5;
                }
                break;
            case 95:
                {
                alt57=6;
                }
                break;
            case 96:
                {
                alt57=7;
                }
                break;
            case 43:
                {
                alt57=8;
                }
                break;
            case 62:
                {
                alt57=9;
                }
                break;
            case 84:
                {
                alt57=10;
                }
                break;
            case 59:
                {
                alt57=11;
                }
                break;
            default:
                NoViableAltException nvae =
                    new NoViableAltException("", 66, 0, input);

                throw nvae;
            }

            switch (alt57) {
                case 1 :
                    {
                    match(input,101,FOLLOW_YEAR_in_datePartType2790); 
                    result =  DatePartType.YEAR;

                    }
                    break;
                case 2 :
                    {
                    match(input,76,FOLLOW_QUARTER_in_datePartType2805); 
                    result =  DatePartType.QUARTER;

                    }
                    break;
                case 3 :
                    {
                    match(input,64,FOLLOW_MONTH_in_datePartType2817); 
                    result =  DatePartType.MONTH;

                    }
                    break;
                case 4 :
                    {
                    match(input,24,FOLLOW_DAYOFYEAR_in_datePartType2831); 
                    result =  DatePartType.DAYOFYEAR;

                    }
                    break;
                case 5 :
                    {
                    match(input,23,FOLLOW_DAY_in_datePartType2841); 
                    result =  DatePartType.DAY;

                    }
                    break;
                case 6 :
                    {
                    match(input,95,FOLLOW_WEEK_in_datePartType2857); 
                    result =  DatePartType.WEEK;

                    }
                    break;
                case 7 :
                    {
                    match(input,96,FOLLOW_WEEKDAY_in_datePartType2872); 
                    result =  DatePartType.WEEKDAY;

                    }
                    break;
                case 8 :
                    {
                    match(input,43,FOLLOW_HOUR_in_datePartType2884); 
                    result =  DatePartType.HOUR;

                    }
                    break;
                case 9 :
                    {
                    match(input,62,FOLLOW_MINUTE_in_datePartType2899); 
                    result =  DatePartType.MINUTE;

                    }
                    break;
                case 10 :
                    {
                    match(input,84,FOLLOW_SECOND_in_datePartType2912); 
                    result =  DatePartType.SECOND;

                    }
                    break;
                case 11 :
                    {
                    match(input,59,FOLLOW_MILLISECOND_in_datePartType2925); 
                    result =  DatePartType.MILLISECOND;

                    }
                    break;

            }
        }
        catch (RecognitionException err) {
             reportError(err);
              recover(input,err);

        }
        finally {
        }
        return result;
    }


    // roundExpr : ROUND LPAREN expr COMMA NATURAL RPAREN
    public final ExtendedFunction roundExpr() throws RecognitionException {
        ExtendedFunction result = null;

        Token n=null;
        expr_return expr8 = null;


         ExtendedFunction function=null; 
        try {
            {
            match(input,82,FOLLOW_ROUND_in_roundExpr2944); 
             // The function is created before the arguments are parsed, but it is published
             // through result only after RPAREN.
             function = new ExtendedFunction(ExtendedFunction.FunctionType.ROUND); 
            match(input,57,FOLLOW_LPAREN_in_roundExpr2946); 
            pushFollow(FOLLOW_expr_in_roundExpr2948);
            expr8=expr();
            state._fsp--;

             function.addItem(expr8!=null?expr8.result:null); 
            match(input,18,FOLLOW_COMMA_in_roundExpr2950); 
            // The second argument must be a literal NATURAL token, not a general expression.
            n=(Token)match(input,65,FOLLOW_NATURAL_in_roundExpr2952); 
            match(input,83,FOLLOW_RPAREN_in_roundExpr2954); 
             // The number of digits is wrapped in ValueInt and parsed with Long.parseLong, unlike
             // the Integers that CAST uses. ROUND(x, 2) gives [x, ValueInt(2)]. A NATURAL above
             // the long range throws NumberFormatException, which is not caught here.
             function.addItem(new ValueInt(Long.parseLong(((n!=null)?n.getText():null))));
            	        result = function; 

            }

        }
        catch (RecognitionException err) {
             reportError(err);
              recover(input,err);

        }
        finally {
        }
        return result;
    }


    // rangeExpr : rangeExprType LPAREN variableExpr RPAREN
    public final ExtendedFunction rangeExpr() throws RecognitionException {
        ExtendedFunction result = null;

        ExtendedFunction.FunctionType rangeExprType9 = null;

        ValueUnknown variableExpr10 = null;


         ExtendedFunction function=null; 
        try {
            {
            pushFollow(FOLLOW_rangeExprType_in_rangeExpr2977);
            // The function type comes from the keyword itself, so the function cannot be created
            // until rangeExprType has returned.
            rangeExprType9=rangeExprType();
            state._fsp--;

            match(input,57,FOLLOW_LPAREN_in_rangeExpr2979); 
            pushFollow(FOLLOW_variableExpr_in_rangeExpr2981);
            variableExpr10=variableExpr();
            state._fsp--;

             // The function is built before RPAREN is checked. Still, only a fully matched rule
             // assigns result, so a missing RPAREN returns null.
             function = new ExtendedFunction(rangeExprType9); function.addItem(variableExpr10); 
            match(input,83,FOLLOW_RPAREN_in_rangeExpr2983); 
             result = function; 

            }

        }
        catch (RecognitionException err) {
             reportError(err);
              recover(input,err);

        }
        finally {
        }
        return result;
    }


    // rangeExprType : RANGEBEGIN | RANGEEND
    public final ExtendedFunction.FunctionType rangeExprType() throws RecognitionException {
        ExtendedFunction.FunctionType result = null;

        try {
            int alt58=2;
            int LA58_0 = input.LA(1);

            // RANGEBEGIN and RANGEEND are told apart by the lookahead token. Any other token
            // throws NoViableAltException, caught below, and the return is null.
            if ( (LA58_0==78) ) {
                alt58=1;
            }
            else if ( (LA58_0==79) ) {
                alt58=2;
            }
            else {
                NoViableAltException nvae =
                    new NoViableAltException("", 67, 0, input);

                throw nvae;
            }
            switch (alt58) {
                case 1 :
                    {
                    match(input,78,FOLLOW_RANGEBEGIN_in_rangeExprType3006); 
                    result =  ExtendedFunction.FunctionType.RANGEBEGIN;

                    }
                    break;
                case 2 :
                    {
                    match(input,79,FOLLOW_RANGEEND_in_rangeExprType3015); 
                    result =  ExtendedFunction.FunctionType.RANGEEND;

                    }
                    break;

            }
        }
        catch (RecognitionException err) {
             reportError(err);
              recover(input,err);

        }
        finally {
        }
        return result;
    }


    // lengthExpr : LENGTH LPAREN expr RPAREN
    public final ExtendedFunction lengthExpr() throws RecognitionException {
        ExtendedFunction result = null;

        expr_return expr11 = null;


         ExtendedFunction function=null; 
        try {
            {
            match(input,51,FOLLOW_LENGTH_in_lengthExpr3037); 
             function = new ExtendedFunction(ExtendedFunction.FunctionType.LENGTH); 
            match(input,57,FOLLOW_LPAREN_in_lengthExpr3039); 
            pushFollow(FOLLOW_expr_in_lengthExpr3041);
            expr11=expr();
            state._fsp--;

             // LENGTH takes exactly one expression, which is its only item.
             function.addItem(expr11!=null?expr11.result:null); 
            match(input,83,FOLLOW_RPAREN_in_lengthExpr3043); 
             result = function; 

            }

        }
        catch (RecognitionException err) {
             reportError(err);
              recover(input,err);

        }
        finally {
        }
        return result;
    }

    /**
     * Each set lists the tokens allowed after the named element. pushFollow and match hand these
     * sets to error recovery, so a set must stay in step with the rule that uses it.
     */
    public static final BitSet FOLLOW_CAST_in_castExpr2491 = new BitSet(new long[]{144115188075855872L});
    public static final BitSet FOLLOW_LPAREN_in_castExpr2493 = new BitSet(new long[]{3893379513001412096L, 1443227694L});
    public static final BitSet FOLLOW_expr_in_castExpr2495 = new BitSet(new long[]{64L});
    public static final BitSet FOLLOW_AS_in_castExpr2497 = new BitSet(new long[]{72198400283516928L, 16777216L});
    public static final BitSet FOLLOW_dataType_in_castExpr2499 = new BitSet(new long[]{144115188075855872L, 524288L});
    public static final BitSet FOLLOW_LPAREN_in_castExpr2502 = new BitSet(new long[]{0L, 2L});
    public static final BitSet FOLLOW_NATURAL_in_castExpr2508 = new BitSet(new long[]{262144L, 524288L});
    public static final BitSet FOLLOW_COMMA_in_castExpr2511 = new BitSet(new long[]{0L, 2L});
    public static final BitSet FOLLOW_NATURAL_in_castExpr2517 = new BitSet(new long[]{0L, 524288L});
    public static final BitSet FOLLOW_RPAREN_in_castExpr2521 = new BitSet(new long[]{0L, 524288L});
    public static final BitSet FOLLOW_RPAREN_in_castExpr2525 = new BitSet(new long[]{2L});
    public static final BitSet FOLLOW_BOOLEAN_in_dataType2548 = new BitSet(new long[]{2L});
    public static final BitSet FOLLOW_DATETIME_in_dataType2558 = new BitSet(new long[]{2L});
    public static final BitSet FOLLOW_DECIMAL_in_dataType2567 = new BitSet(new long[]{2L});
    public static final BitSet FOLLOW_FLOAT_in_dataType2577 = new BitSet(new long[]{2L});
    public static final BitSet FOLLOW_INTEGER_in_dataType2589 = new BitSet(new long[]{2L});
    public static final BitSet FOLLOW_LONG_in_dataType2599 = new BitSet(new long[]{2L});
    public static final BitSet FOLLOW_STRING_in_dataType2612 = new BitSet(new long[]{2L});
    public static final BitSet FOLLOW_COALESCE_in_coalesceExpr2634 = new BitSet(new long[]{144115188075855872L});
    public static final BitSet FOLLOW_LPAREN_in_coalesceExpr2642 = new BitSet(new long[]{3893379513001412096L,
            1443227694L});
    public static final BitSet FOLLOW_expr_in_coalesceExpr2652 = new BitSet(new long[]{262144L, 524288L});
    public static final BitSet FOLLOW_COMMA_in_coalesceExpr2668 = new BitSet(new long[]{3893379513001412096L,
            1443227694L});
    public static final BitSet FOLLOW_expr_in_coalesceExpr2680 = new BitSet(new long[]{262144L, 524288L});
    public static final BitSet FOLLOW_RPAREN_in_coalesceExpr2695 = new BitSet(new long[]{2L});
    public static final BitSet FOLLOW_DATEPART_in_datePartExpr2712 = new BitSet(new long[]{144115188075855872L});
    public static final BitSet FOLLOW_LPAREN_in_datePartExpr2714 = new BitSet(new long[]{5188155566848999424L,
            143882457089L});
    public static final BitSet FOLLOW_datePartType_in_datePartExpr2716 = new BitSet(new long[]{262144L});
    public static final BitSet FOLLOW_COMMA_in_datePartExpr2718 = new BitSet(new long[]{3893379513001412096L,
            1443227694L});
    public static final BitSet FOLLOW_expr_in_datePartExpr2720 = new BitSet(new long[]{0L, 524288L});
    public static final BitSet FOLLOW_RPAREN_in_datePartExpr2722 = new BitSet(new long[]{2L});
    public static final BitSet FOLLOW_DATEDIFF_in_dateDiffExpr2745 = new BitSet(new long[]{144115188075855872L});
    public static final BitSet FOLLOW_LPAREN_in_dateDiffExpr2747 = new BitSet(new long[]{5188155566848999424L,
            143882457089L});
    public static final BitSet FOLLOW_datePartType_in_dateDiffExpr2749 = new BitSet(new long[]{262144L});
    public static final BitSet FOLLOW_COMMA_in_dateDiffExpr2751 = new BitSet(new long[]{3893379513001412096L,
            1443227694L});
    public static final BitSet FOLLOW_expr_in_dateDiffExpr2757 = new BitSet(new long[]{262144L});
    public static final BitSet FOLLOW_COMMA_in_dateDiffExpr2759 = new BitSet(new long[]{3893379513001412096L,
            1443227694L});
    public static final BitSet FOLLOW_expr_in_dateDiffExpr2765 = new BitSet(new long[]{0L, 524288L});

}
