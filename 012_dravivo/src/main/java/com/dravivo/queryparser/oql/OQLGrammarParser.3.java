package com.dravivo.queryparser.oql;
import com.dravivo.connectionbus.retrieve.query.oql.FromClause;
import com.dravivo.connectionbus.retrieve.query.oql.FromClauseElement;
import com.dravivo.connectionbus.retrieve.query.oql.FromLocation;
import com.dravivo.connectionbus.retrieve.query.oql.JoinClause;
import com.dravivo.connectionbus.retrieve.query.oql.JoinClauseElement;
import com.dravivo.connectionbus.retrieve.query.oql.JoinOperator;
import com.dravivo.connectionbus.retrieve.query.oql.OrderByTerm;
import com.dravivo.connectionbus.retrieve.query.oql.OrderByTerms;
import com.dravivo.connectionbus.retrieve.query.oql.SelectColumn;
import com.dravivo.connectionbus.retrieve.query.oql.SelectColumns;
import com.dravivo.connectionbus.retrieve.query.oql.SelectQuery;
import com.dravivo.connectionbus.retrieve.query.oql.SelectorLocation;
import com.dravivo.connectionbus.retrieve.query.oql.WhereClause;
import com.dravivo.systemwideinterfaces.DravivoRuntimeException;

import org.antlr.runtime.BitSet;
import org.antlr.runtime.MismatchedSetException;
import org.antlr.runtime.NoViableAltException;
import org.antlr.runtime.Parser;
import org.antlr.runtime.ParserRuleReturnScope;
import org.antlr.runtime.RecognitionException;
import org.antlr.runtime.Token;

/**
 * Recursive-descent parser for OQL select queries that builds the query model (from, join, where,
 * group by, having, order by, limit, offset) while it matches tokens. Each FOLLOW set lists the
 * token types that may follow one element of a rule. The sets are used only to resynchronise after
 * a syntax error.
 */
public class OQLGrammarParser extends Parser {
    public static final BitSet FOLLOW_DOT_in_oqlQueryCall646 = new BitSet(new long[]{17592186044416L, 8192L});
    public static final BitSet FOLLOW_LPAREN_in_oqlQueryCall662 = new BitSet(new long[]{3893379504411477504L,
            1443751974L});
    public static final BitSet FOLLOW_arithmeticExpr_in_oqlQueryCall680 = new BitSet(new long[]{262144L, 524288L});
    public static final BitSet FOLLOW_COMMA_in_oqlQueryCall690 = new BitSet(new long[]{3893379504411477504L,
            1443227686L});
    public static final BitSet FOLLOW_arithmeticExpr_in_oqlQueryCall696 = new BitSet(new long[]{262144L, 524288L});
    public static final BitSet FOLLOW_RPAREN_in_oqlQueryCall712 = new BitSet(new long[]{2L});
    public static final BitSet FOLLOW_COMMA_in_join726 = new BitSet(new long[]{144132780261900800L, 8192L});
    public static final BitSet FOLLOW_fromElement_in_join732 = new BitSet(new long[]{2L});
    public static final BitSet FOLLOW_joinType_in_join740 = new BitSet(new long[]{144132780261900800L, 8192L});
    public static final BitSet FOLLOW_fromElement_in_join746 = new BitSet(new long[]{2L, 128L});
    public static final BitSet FOLLOW_ON_in_join762 = new BitSet(new long[]{3893379513001412096L, 1443227694L});
    public static final BitSet FOLLOW_expr_in_join764 = new BitSet(new long[]{2L});
    public static final BitSet FOLLOW_INNER_in_joinType796 = new BitSet(new long[]{562949953421312L});
    public static final BitSet FOLLOW_JOIN_in_joinType799 = new BitSet(new long[]{2L});
    public static final BitSet FOLLOW_LEFT_in_joinType813 = new BitSet(new long[]{562949953421312L, 1024L});
    public static final BitSet FOLLOW_OUTER_in_joinType815 = new BitSet(new long[]{562949953421312L});
    public static final BitSet FOLLOW_JOIN_in_joinType818 = new BitSet(new long[]{2L});
    public static final BitSet FOLLOW_RIGHT_in_joinType827 = new BitSet(new long[]{562949953421312L, 1024L});
    public static final BitSet FOLLOW_OUTER_in_joinType829 = new BitSet(new long[]{562949953421312L});
    public static final BitSet FOLLOW_JOIN_in_joinType832 = new BitSet(new long[]{2L});
    public static final BitSet FOLLOW_FULL_in_joinType840 = new BitSet(new long[]{562949953421312L, 1024L});
    public static final BitSet FOLLOW_OUTER_in_joinType842 = new BitSet(new long[]{562949953421312L});
    public static final BitSet FOLLOW_JOIN_in_joinType845 = new BitSet(new long[]{2L});
    public static final BitSet FOLLOW_WHERE_in_whereClause869 = new BitSet(new long[]{3893379513001412096L, 1443227694L});
    public static final BitSet FOLLOW_expr_in_whereClause871 = new BitSet(new long[]{2L});
    public static final BitSet FOLLOW_GROUP_in_groupByClause896 = new BitSet(new long[]{16384L});
    public static final BitSet FOLLOW_BY_in_groupByClause898 = new BitSet(new long[]{3893379504411477504L, 1443227686L});
    public static final BitSet FOLLOW_arithmeticExpr_in_groupByClause904 = new BitSet(new long[]{4398046773250L});
    public static final BitSet FOLLOW_COMMA_in_groupByClause914 = new BitSet(new long[]{3893379504411477504L,
            1443227686L});
    public static final BitSet FOLLOW_arithmeticExpr_in_groupByClause920 = new BitSet(new long[]{4398046773250L});
    public static final BitSet FOLLOW_havingClause_in_groupByClause933 = new BitSet(new long[]{2L});
    public static final BitSet FOLLOW_HAVING_in_havingClause955 = new BitSet(new long[]{3893379513001412096L,
            1443227694L});
    public static final BitSet FOLLOW_expr_in_havingClause957 = new BitSet(new long[]{2L});
    public static final BitSet FOLLOW_ORDER_in_orderByClause980 = new BitSet(new long[]{16384L});
    public static final BitSet FOLLOW_BY_in_orderByClause982 = new BitSet(new long[]{17592186044928L, 8192L});
    public static final BitSet FOLLOW_orderByElement_in_orderByClause988 = new BitSet(new long[]{262146L});
    public static final BitSet FOLLOW_COMMA_in_orderByClause998 = new BitSet(new long[]{17592186044928L, 8192L});
    public static final BitSet FOLLOW_orderByElement_in_orderByClause1004 = new BitSet(new long[]{262146L});
    public static final BitSet FOLLOW_columnExpr_in_orderByElement1026 = new BitSet(new long[]{67108994L});

    // $ANTLR start "oqlQueryCall"
    public final void oqlQueryCall() throws RecognitionException {
        // Checks and consumes a call of the form name.name(args), where the argument list may be
        // empty or comma-separated. It builds nothing and returns nothing.
        try {
            {
            // The first and third tokens must be of type 44 or 77. Any other type raises
            // MismatchedSetException, which the catch at the end reports and recovers from.
            if ( input.LA(1)==44||input.LA(1)==77 ) {
                input.consume();
                // Consuming by hand skips match(), so the recovery flag is cleared here as match()
                // would. Otherwise the parser would still count as recovering and later errors
                // would not be reported.
                state.errorRecovery=false;
            }
            else {
                MismatchedSetException mse = new MismatchedSetException(null,input);
                throw mse;
            }

            match(input,29,FOLLOW_DOT_in_oqlQueryCall646); 
            if ( input.LA(1)==44||input.LA(1)==77 ) {
                input.consume();
                state.errorRecovery=false;
            }
            else {
                MismatchedSetException mse = new MismatchedSetException(null,input);
                throw mse;
            }

            match(input,57,FOLLOW_LPAREN_in_oqlQueryCall662); 
            // optional argument list: token types that can start an arithmetic expression
            int alt18=2;
            int LA18_0 = input.LA(1);
            if ( ((LA18_0 >= 9 && LA18_0 <= 10)||(LA18_0 >= 15 && LA18_0 <= 17)||(LA18_0 >= 19 && LA18_0 <= 21)||LA18_0==35||LA18_0==44||LA18_0==51||(LA18_0 >= 57 && LA18_0 <= 58)||(LA18_0 >= 60 && LA18_0 <= 61)||(LA18_0 >= 65 && LA18_0 <= 66)||LA18_0==69||LA18_0==75||(LA18_0 >= 77 && LA18_0 <= 80)||LA18_0==82||(LA18_0 >= 89 && LA18_0 <= 90)||LA18_0==92||LA18_0==94) ) {
                alt18=1;
            }
            switch (alt18) {
                case 1 :
                    {
                    pushFollow(FOLLOW_arithmeticExpr_in_oqlQueryCall680);
                    arithmeticExpr();

                    // Every pushFollow must be paired with this pop once the sub-rule returns. The
                    // follow stack tells recovery which tokens may legally come next, and an
                    // unbalanced stack misleads every later resynchronisation.
                    state._fsp--;

                    // Zero or more further arguments follow, each introduced by a comma. The loop
                    // ends at the first token that is not a comma, and that token must then be
                    // RPAREN.
                    loop17:
                    while (true) {
                        int alt17=2;
                        int LA17_0 = input.LA(1);
                        if ( (LA17_0==18) ) {
                            alt17=1;
                        }


                        switch (alt17) {
                    	case 1 :
                    	    {
                    	    match(input,18,FOLLOW_COMMA_in_oqlQueryCall690); 
                    	    pushFollow(FOLLOW_arithmeticExpr_in_oqlQueryCall696);
                    	    arithmeticExpr();

                    	    state._fsp--;


                    	    }
                    	    break;

                    	default :
                    	    break loop17;
                        }
                    }


                    }
                    break;

            }

            match(input,83,FOLLOW_RPAREN_in_oqlQueryCall712); 

            }

        }
        catch (RecognitionException re) {
            // Syntax errors are reported and skipped over rather than thrown, here and in every
            // rule below. Callers therefore get a partial, null or zero result instead of an
            // exception.
            reportError(re);
            recover(input,re);
        }
        return ;
    }
    // $ANTLR end "oqlQueryCall"



    // $ANTLR start "join"
    public final void join(FromClause fromClause, SelectQuery query) throws RecognitionException {

        FromClauseElement fromElement6 = null;

        JoinOperator.JoinOperatorType joinType7 = null;

        FromClauseElement fromElement8 = null;

        expr_return expr9 = null;


         JoinClauseElement joinClauseElement = null; 
        // Parses one additional FROM source. The comma form appends it to fromClause. The explicit
        // form adds a JoinClauseElement to the query's join clause, with an optional ON condition.
        try {
            // One token of lookahead decides the form. A comma selects the plain form, and the
            // five types accepted by joinType select an explicit join. Anything else is a syntax
            // error handled by the catch.
            int alt20=2;
            switch ( input.LA(1) ) {
            case 18:
                {
                alt20=1;
                }
                break;
            case 38:
            case 46:
            case 49:
            case 50:
            case 81:
                {
                alt20=2;
                }
                break;
            default:
                NoViableAltException nvae =
                    new NoViableAltException("", 28, 0, input);

                throw nvae;

            }

            switch (alt20) {
                case 1 :
                    {
                    match(input,18,FOLLOW_COMMA_in_join726); 
                    pushFollow(FOLLOW_fromElement_in_join732);
                    fromElement6=fromElement();

                    state._fsp--;


                    fromClause.addElements(fromElement6);

                    }
                    break;
                case 2 :
                    {
                    pushFollow(FOLLOW_joinType_in_join740);
                    joinType7=joinType();

                    state._fsp--;


                    pushFollow(FOLLOW_fromElement_in_join746);
                    fromElement8=fromElement();

                    state._fsp--;


                     if (!(fromElement8 instanceof FromLocation)) {
                          // DravivoRuntimeException is not a RecognitionException, so the catch
                          // below does not handle it and the whole parse stops. Only a
                          // FromLocation may be joined, while the comma form above accepts any
                          // FromClauseElement.
                          throw new DravivoRuntimeException("Join element contains invalid location: " 
                                  + fromElement8.toString());
                     }

                    joinClauseElement = new JoinClauseElement(joinType7);
                    joinClauseElement.setFromLocation((FromLocation)fromElement8);

                    JoinClause joinClause = query.getJoin();
                    if (joinClause==null) {
                     	// The first join creates the JoinClause and later joins are appended to
                     	// it, so elements keep the order in which they were written.
                     	query.setJoin(new JoinClause(joinClauseElement));
                    } else {
                    	joinClause.addElements(joinClauseElement);
                    }


                    // optional ON condition
                    int alt19=2;
                    int LA19_0 = input.LA(1);
                    if ( (LA19_0==71) ) {
                        alt19=1;
                    }
                    switch (alt19) {
                        case 1 :
                            {
                            match(input,71,FOLLOW_ON_in_join762); 
                            pushFollow(FOLLOW_expr_in_join764);
                            expr9=expr();

                            state._fsp--;


                            // The element is already attached to the query at this point, so if
                            // the ON expression fails to parse and is recovered, the element stays
                            // in the join list without a condition. getWhereClause receives null
                            // when expr() returned no result.
                            joinClauseElement.setWhereClause(getWhereClause(expr9!=null?((OQLGrammarParser.expr_return)expr9).result:null));
                            }
                            break;

                    }


                    }
                    break;

            }

        }
        catch (RecognitionException re) {
            reportError(re);
            recover(input,re);
        }
        return ;
    }
    // $ANTLR end "join"



    // $ANTLR start "joinType"
    public final JoinOperator.JoinOperatorType joinType() throws RecognitionException {
        JoinOperator.JoinOperatorType retval = null;


        // Returns null when the tokens do not form a join type and recovery takes place.
        try {
            // INNER JOIN and bare JOIN both give INNER. OUTER is optional after LEFT, RIGHT and
            // FULL and does not change the result.
            int alt25=4;
            switch ( input.LA(1) ) {
            case 46:
            case 49:
                {
                alt25=1;
                }
                break;
            case 50:
                {
                alt25=2;
                }
                break;
            case 81:
                {
                alt25=3;
                }
                break;
            case 38:
                {
                alt25=4;
                }
                break;
            default:
                NoViableAltException nvae =
                    new NoViableAltException("", 33, 0, input);

                throw nvae;

            }

            switch (alt25) {
                case 1 :
                    {
                    int alt22=2;
                    int LA22_0 = input.LA(1);
                    if ( (LA22_0==46) ) {
                        alt22=1;
                    }
                    switch (alt22) {
                        case 1 :
                            {
                            match(input,46,FOLLOW_INNER_in_joinType796); 

                            }
                            break;

                    }


                    match(input,49,FOLLOW_JOIN_in_joinType799); 
                    retval = JoinOperator.JoinOperatorType.INNER;
                    }
                    break;
                case 2 :
                    {
                    match(input,50,FOLLOW_LEFT_in_joinType813); 


                    int alt23=2;
                    int LA23_0 = input.LA(1);
                    if ( (LA23_0==74) ) {
                        alt23=1;
                    }
                    switch (alt23) {
                        case 1 :
                            {
                            match(input,74,FOLLOW_OUTER_in_joinType815); 

                            }
                            break;

                    }


                    match(input,49,FOLLOW_JOIN_in_joinType818); 
                    retval = JoinOperator.JoinOperatorType.LEFT_OUTER;
                    }
                    break;
                case 3 :
                    {
                    match(input,81,FOLLOW_RIGHT_in_joinType827); 


                    int alt24=2;
                    int LA24_0 = input.LA(1);
                    if ( (LA24_0==74) ) {
                        alt24=1;
                    }
                    switch (alt24) {
                        case 1 :
                            {
                            match(input,74,FOLLOW_OUTER_in_joinType829); 

                            }
                            break;

                    }


                    match(input,49,FOLLOW_JOIN_in_joinType832); 
                    retval = JoinOperator.JoinOperatorType.RIGHT_OUTER;
                    }
                    break;
                case 4 :
                    {
                    match(input,38,FOLLOW_FULL_in_joinType840); 


                    int alt26=2;
                    int LA26_0 = input.LA(1);
                    if ( (LA26_0==74) ) {
                        alt26=1;
                    }
                    switch (alt26) {
                        case 1 :
                            {
                            match(input,74,FOLLOW_OUTER_in_joinType842); 

                            }
                            break;

                    }


                    match(input,49,FOLLOW_JOIN_in_joinType845); 
                    retval = JoinOperator.JoinOperatorType.FULL_OUTER;
                    }
                    break;

            }

        }
        catch (RecognitionException re) {
            reportError(re);
            recover(input,re);
        }
        return retval;
    }
    // $ANTLR end "joinType"



    // $ANTLR start "whereClause"
    public final WhereClause whereClause() throws RecognitionException {
        WhereClause whereClause = null;

        expr_return expr1 = null;


        try {
            {
            match(input,98,FOLLOW_WHERE_in_whereClause869); 
            pushFollow(FOLLOW_expr_in_whereClause871);
            expr1=expr();

            state._fsp--;


            // Null when the condition failed to parse and was recovered.
            whereClause = getWhereClause(expr1!=null?((OQLGrammarParser.expr_return)expr1).result:null);

            }

        }
        catch (RecognitionException re) {
            reportError(re);
            recover(input,re);
        }
        return whereClause;
    }
    // $ANTLR end "whereClause"



    // $ANTLR start "groupByClause"
    public final SelectColumns groupByClause(SelectQuery selectQuery) throws RecognitionException {
        SelectColumns selectColumns = new SelectColumns();

        SelectColumn arithmeticExpr22 = null;

        SelectColumn arithmeticExpr23 = null;

        WhereClause havingClause24 = null;


        // At least one grouping expression is required. Further ones follow commas and are added
        // in written order.
        try {
            {
            match(input,41,FOLLOW_GROUP_in_groupByClause896); 
            match(input,14,FOLLOW_BY_in_groupByClause898); 
            pushFollow(FOLLOW_arithmeticExpr_in_groupByClause904);
            arithmeticExpr22=arithmeticExpr();

            state._fsp--;


            selectColumns.addColumns(arithmeticExpr22);

            loop27:
            while (true) {
                int alt27=2;
                int LA27_0 = input.LA(1);
                if ( (LA27_0==18) ) {
                    alt27=1;
                }


                switch (alt27) {
            	case 1 :
            	    {
            	    match(input,18,FOLLOW_COMMA_in_groupByClause914); 
            	    pushFollow(FOLLOW_arithmeticExpr_in_groupByClause920);
            	    arithmeticExpr23=arithmeticExpr();

            	    state._fsp--;


            	    selectColumns.addColumns(arithmeticExpr23);

            	    }
            	    break;

            	default :
            	    break loop27;
                }
            }


            // optional HAVING clause
            int alt28=2;
            int LA28_0 = input.LA(1);
            if ( (LA28_0==42) ) {
                alt28=1;
            }
            switch (alt28) {
                case 1 :
                    {
                    pushFollow(FOLLOW_havingClause_in_groupByClause933);
                    havingClause24=havingClause();

                    state._fsp--;


                    // The HAVING condition is stored on the query as a side effect. Only the
                    // grouping columns are returned.
                    selectQuery.setHaving(havingClause24);

                    }
                    break;

            }


            }
        }
        catch (RecognitionException re) {
            reportError(re);
            recover(input,re);
        }
        return selectColumns;
    }
    // $ANTLR end "groupByClause"



    // $ANTLR start "havingClause"
    public final WhereClause havingClause() throws RecognitionException {
        WhereClause havingClause = null;

        expr_return expr26 = null;


        try {
            {
            match(input,42,FOLLOW_HAVING_in_havingClause955);  


            pushFollow(FOLLOW_expr_in_havingClause957);
            expr26=expr();

            state._fsp--;

            havingClause = getWhereClause(expr26!=null?((OQLGrammarParser.expr_return)expr26).result:null);
            }

        }
        catch (RecognitionException re) {
            reportError(re);
            recover(input,re);
        }
        return havingClause;
    }
    // $ANTLR end "havingClause"



    // $ANTLR start "orderByClause"
    public final OrderByTerms orderByClause() throws RecognitionException {
        OrderByTerms orderByTerms = new OrderByTerms();

        OrderByTerm orderByElement27 = null;

        OrderByTerm orderByElement28 = null;


        // At least one term is required. Further terms follow commas and are kept in written
        // order.
        try {
            {
            match(input,73,FOLLOW_ORDER_in_orderByClause980); 
            match(input,14,FOLLOW_BY_in_orderByClause982); 
            pushFollow(FOLLOW_orderByElement_in_orderByClause988);
            orderByElement27=orderByElement();

            state._fsp--;


            orderByTerms.addTerm(orderByElement27);

            loop30:
            while (true) {
                int alt30=2;
                int LA30_0 = input.LA(1);
                if ( (LA30_0==18) ) {
                    alt30=1;
                }


                switch (alt30) {
            	case 1 :
            	    {
            	    match(input,18,FOLLOW_COMMA_in_orderByClause998); 
            	    pushFollow(FOLLOW_orderByElement_in_orderByClause1004);
            	    orderByElement28=orderByElement();

            	    state._fsp--;


            	    orderByTerms.addTerm(orderByElement28);

            	    }
            	    break;

            	default :
            	    break loop30;
                }
            }


            }
        }
        catch (RecognitionException re) {
            reportError(re);
            recover(input,re);
        }
        return orderByTerms;
    }
    // $ANTLR end "orderByClause"



    // $ANTLR start "orderByElement"
    public final OrderByTerm orderByElement() throws RecognitionException {
        OrderByTerm orderByElement = null;

        SelectorLocation columnExpr29 = null;

        OrderByTerm.OrderByType orderByType30 = null;


        try {
            {
            pushFollow(FOLLOW_columnExpr_in_orderByElement1026);
            columnExpr29=columnExpr();

            state._fsp--;


            // The term is created before the direction is read, so a term without ASC or DESC
            // keeps whatever direction OrderByTerm starts with.
            orderByElement = new OrderByTerm(columnExpr29);

            // optional ASC or DESC
            int alt32=2;
            int LA32_0 = input.LA(1);
            if ( (LA32_0==7||LA32_0==26) ) {
                alt32=1;
            }
            switch (alt32) {
                case 1 :
                    {
                    pushFollow(FOLLOW_orderByType_in_orderByElement1036);
                    orderByType30=orderByType();

                    state._fsp--;


                    orderByElement.setDirection(orderByType30);

                    }
                    break;

            }


            }

        }
        catch (RecognitionException re) {
            reportError(re);
            recover(input,re);
        }
        return orderByElement;
    }
    // $ANTLR end "orderByElement"



    // $ANTLR start "orderByType"
    public final OrderByTerm.OrderByType orderByType() throws RecognitionException {
        OrderByTerm.OrderByType orderByType = null;

        try {
            // orderByElement calls this only when the next token is one of these two types. The
            // error branch matters only for other callers.
            int alt33=2;
            int LA33_0 = input.LA(1);
            if ( (LA33_0==7) ) {
                alt33=1;
            }
            else if ( (LA33_0==26) ) {
                alt33=2;
            }
            else {
                NoViableAltException nvae =
                    new NoViableAltException("", 38, 0, input);

                throw nvae;

            }
            switch (alt33) {
                case 1 :
                    {
                    match(input,7,FOLLOW_ASC_in_orderByType1058); 
                    orderByType = OrderByTerm.OrderByType.ASCENDING;

                    }
                    break;
                case 2 :
                    {
                    match(input,26,FOLLOW_DESC_in_orderByType1068); 
                    orderByType = OrderByTerm.OrderByType.DESCENDING;

                    }
                    break;

            }
        }
        catch (RecognitionException re) {
            reportError(re);
            recover(input,re);
        }
        return orderByType;
    }
    // $ANTLR end "orderByType"



    // $ANTLR start "limitClause"
    public final int limitClause() throws RecognitionException {
        // Stays 0 when the clause fails to parse and is recovered, so a caller cannot tell that
        // apart from an explicit LIMIT 0.
        int limit = 0;

        Token natural=null;

        try {
            {
            match(input,55,FOLLOW_LIMIT_in_limitClause1091); 
            natural=(Token)match(input,65,FOLLOW_NATURAL_in_limitClause1093); 
            // parseInt throws NumberFormatException for text outside int range, e.g. "2147483648".
            // That is not a RecognitionException, so it escapes this method instead of being
            // recovered.
            limit = Integer.parseInt((natural!=null?natural.getText():null));

            }

        }
        catch (RecognitionException re) {
            reportError(re);
            recover(input,re);
        }
        return limit;
    }
    // $ANTLR end "limitClause"



    // $ANTLR start "offsetClause"
    public final int offsetClause() throws RecognitionException {
        // Stays 0 when the clause fails to parse and is recovered, so a caller cannot tell that
        // apart from an explicit OFFSET 0.
        int offset = 0;

        Token natural=null;

        try {
            {
            match(input,70,FOLLOW_OFFSET_in_offsetClause1112); 
            natural=(Token)match(input,65,FOLLOW_NATURAL_in_offsetClause1114); 
            // As with LIMIT, text outside int range makes parseInt throw NumberFormatException,
            // which this handler does not catch.
            offset = Integer.parseInt((natural!=null?natural.getText():null));

            }

        }
        catch (RecognitionException re) {
            reportError(re);
            recover(input,re);
        }
        return offset;
    }
    // $ANTLR end "offsetClause"


    public static class expr_return extends ParserRuleReturnScope {
        /**
         * Holds the SelectColumn built by an expr() call. The rules here pass it to
         * getWhereClause, or pass null when no return scope was produced.
         */
        public SelectColumn result;
    };
}
