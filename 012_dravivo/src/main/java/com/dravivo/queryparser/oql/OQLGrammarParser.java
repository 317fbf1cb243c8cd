package com.dravivo.queryparser.oql;

import com.dravivo.connectionbus.retrieve.query.oql.FromClause;
import com.dravivo.connectionbus.retrieve.query.oql.OrderByTerms;
import com.dravivo.connectionbus.retrieve.query.oql.SelectColumn;
import com.dravivo.connectionbus.retrieve.query.oql.SelectColumns;
import com.dravivo.connectionbus.retrieve.query.oql.SelectQuery;
import com.dravivo.connectionbus.retrieve.query.oql.SelectorLocation;
import com.dravivo.connectionbus.retrieve.query.oql.ValueBoolean;
import com.dravivo.connectionbus.retrieve.query.oql.WhereClause;
import com.dravivo.connectionbus.retrieve.query.oql.WhereTerm;
import java.util.ArrayList;
import java.util.List;

import org.antlr.runtime.BitSet;
import org.antlr.runtime.NoViableAltException;
import org.antlr.runtime.Parser;
import org.antlr.runtime.RecognitionException;
import org.antlr.runtime.RecognizerSharedState;
import org.antlr.runtime.Token;
import org.antlr.runtime.TokenStream;

/**
 * Parser for OQL queries. Recognition errors are collected instead of being printed.
 */
public class OQLGrammarParser extends Parser {
  /**
   * Index equals token type, so "<invalid>" is 0, "<EOR>" 1 and ALL 4, matching the constants
   * below. Inserting or reordering a name without renumbering those constants breaks error
   * messages.
   */
  public static final String[] tokenNames = new String[]{
      "<invalid>", "<EOR>", "<DOWN>", "<UP>", "ALL", "AND", "AS", "ASC", "ASTERISK", "AT_SIGN",
      "AVG", "BITAND", "BITOR", "BOOLEAN", "BY", "CASE", "CAST", "COALESCE", "COMMA", "COUNT",
      "DATEDIFF", "DATEPART", "DATETIME", "DAY", "DAYOFYEAR", "DECIMAL", "DESC", "DISTINCT", "DIV",
      "DOT", "ELSE", "END", "EQUAL", "EXISTS", "EXP", "FALSE", "FLOAT", "FROM", "FULL", "GREATER",
      "GREATER_OR_EQUAL", "GROUP", "HAVING", "HOUR", "IDENTIFIER", "IN", "INNER", "INTEGER", "IS",
      "JOIN", "LEFT", "LENGTH", "LESS", "LESS_OR_EQUAL", "LIKE", "LIMIT", "LONG", "LPAREN", "MAX",
      "MILLISECOND", "MIN", "MINUS", "MINUTE", "MOD", "MONTH", "NATURAL", "NEXTVALUE", "NOT",
      "NOT_EQUAL", "NULL", "OFFSET", "ON", "OR", "ORDER", "OUTER", "PLUS", "QUARTER",
      "QUOTED_IDENTIFIER", "RANGEBEGIN", "RANGEEND", "REAL", "RIGHT", "ROUND", "RPAREN", "SECOND",
      "SELECT", "SEMICOLON", "SLASH", "STRING", "STRING_LITERAL", "SUM", "THEN", "TRUE", "UNION",
      "VARIABLE", "WEEK", "WEEKDAY", "WHEN", "WHERE", "WHITESPACE", "WILDCARD", "YEAR"
  };
  /**
   * Each FOLLOW set is a bit set over token types: bit n of word n/64. Here word 1 holds 0x400000,
   * bit 22, which is type 64 + 22 = 86, SEMICOLON. Bit 1 (0x2) marks that the rule may end at that
   * point.
   */
  public static final BitSet FOLLOW_unionQuery_in_oqlQuery46 = new BitSet(new long[]{0x0000000000000000L, 0x0000000000400000L});
  public static final BitSet FOLLOW_SEMICOLON_in_oqlQuery48 = new BitSet(new long[]{0x0000000000000000L});
  public static final BitSet FOLLOW_EOF_in_oqlQuery51 = new BitSet(new long[]{0x0000000000000002L});
  public static final BitSet FOLLOW_selectQuery_in_unionQuery79 = new BitSet(new long[]{0x0080000000000002L, 0x0000000020000240L});
  public static final BitSet FOLLOW_UNION_in_unionQuery95 = new BitSet(new long[]{0x0000002000000010L, 0x0000000000200000L});
  public static final BitSet FOLLOW_ALL_in_unionQuery119 = new BitSet(new long[]{0x0000002000000000L, 0x0000000000200000L});
  public static final BitSet FOLLOW_selectQuery_in_unionQuery134 = new BitSet(new long[]{0x0080000000000002L, 0x0000000020000240L});
  public static final BitSet FOLLOW_orderByClause_in_unionQuery157 = new BitSet(new long[]{0x0080000000000002L, 0x0000000000000040L});
  public static final BitSet FOLLOW_limitClause_in_unionQuery170 = new BitSet(new long[]{0x0000000000000002L, 0x0000000000000040L});
  public static final BitSet FOLLOW_offsetClause_in_unionQuery183 = new BitSet(new long[]{0x0000000000000002L});
  public static final BitSet FOLLOW_selectClause_in_selectQuery205 = new BitSet(new long[]{0x0000002000000000L});
  public static final BitSet FOLLOW_tableExpression_in_selectQuery214 = new BitSet(new long[]{0x0000000000000002L});
  public static final BitSet FOLLOW_tableExpression_in_selectQuery221 = new BitSet(new long[]{0x0000000000000000L, 0x0000000000200000L});
  public static final BitSet FOLLOW_selectClause_in_selectQuery228 = new BitSet(new long[]{0x0000000000000002L});
  public static final BitSet FOLLOW_fromClause_in_tableExpression246 = new BitSet(new long[]{0x0000020000000002L, 0x0000000400000000L});
  public static final BitSet FOLLOW_whereClause_in_tableExpression257 = new BitSet(new long[]{0x0000020000000002L});
  public static final BitSet FOLLOW_groupByClause_in_tableExpression270 = new BitSet(new long[]{0x0000000000000002L});
  public static final BitSet FOLLOW_SELECT_in_selectClause297 = new BitSet(new long[]{0x36081008083B8700L, 0x000000005605E826L});
  public static final BitSet FOLLOW_DISTINCT_in_selectClause301 = new BitSet(new long[]{0x36081008003B8700L, 0x000000005605E826L});
  public static final BitSet FOLLOW_ASTERISK_in_selectClause320 = new BitSet(new long[]{0x0000000000000002L});
  public static final BitSet FOLLOW_selectColumn_in_selectClause334 = new BitSet(new long[]{0x0000000000040002L});
  /**
   * Same as the set after DISTINCT except bit 8 (0x8700 versus 0x8600), so ASTERISK can start the
   * first column but not one after a comma.
   */
  public static final BitSet FOLLOW_COMMA_in_selectClause346 = new BitSet(new long[]{0x36081008003B8600L, 0x000000005605E826L});
  public static final BitSet FOLLOW_selectColumn_in_selectClause352 = new BitSet(new long[]{0x0000000000040002L});
  public static final int AND = 5;
  public static final int NOT = 67;
  public static final int RANGEBEGIN = 78;
  public static final int SECOND = 84;
  public static final int ASTERISK = 8;
  public static final int CASE = 15;
  public static final int AS = 6;
  public static final int VARIABLE = 94;
  public static final int EQUAL = 32;
  public static final int OR = 72;
  public static final int IN = 45;
  public static final int ON = 71;
  public static final int FALSE = 35;
  public static final int NATURAL = 65;
  public static final int OUTER = 74;
  public static final int QUARTER = 76;
  public static final int DATETIME = 22;
  public static final int MINUS = 61;
  public static final int LEFT = 50;
  public static final int AT_SIGN = 9;
  public static final int QUOTED_IDENTIFIER = 77;
  public static final int RIGHT = 81;
  public static final int ALL = 4;
  public static final int OFFSET = 70;
  public static final int HAVING = 42;
  public static final int IS = 48;
  public static final int WEEK = 95;
  public static final int SUM = 90;
  public static final int MILLISECOND = 59;
  public static final int WILDCARD = 100;
  public static final int IDENTIFIER = 44;
  public static final int YEAR = 101;
  public static final int LONG = 56;
  public static final int DIV = 28;
  public static final int DAYOFYEAR = 24;
  public static final int INNER = 46;
  public static final int END = 31;
  public static final int UNION = 93;
  public static final int EXISTS = 33;
  public static final int DESC = 26;
  public static final int COALESCE = 17;
  public static final int DECIMAL = 25;
  public static final int GREATER_OR_EQUAL = 40;
  public static final int RPAREN = 83;
  public static final int REAL = 80;
  public static final int BY = 14;
  public static final int MONTH = 64;
  public static final int BITAND = 11;
  public static final int WHEN = 97;
  public static final int INTEGER = 47;
  public static final int MAX = 58;
  public static final int DAY = 23;
  public static final int EXP = 34;
  public static final int WHERE = 98;
  public static final int SLASH = 87;
  public static final int WEEKDAY = 96;
  public static final int STRING_LITERAL = 89;
  /**
   * Type of the end-of-input token. It is negative, so it never falls inside the range tests in
   * selectClause.
   */
  public static final int EOF = -1;
  public static final int TRUE = 92;
  public static final int FLOAT = 36;
  public static final int BOOLEAN = 13;
  public static final int COUNT = 19;
  public static final int MOD = 63;
  public static final int LESS_OR_EQUAL = 53;
  public static final int FROM = 37;
  public static final int DISTINCT = 27;
  public static final int LIKE = 54;
  public static final int GROUP = 41;
  public static final int MIN = 60;
  public static final int ASC = 7;
  public static final int GREATER = 39;
  public static final int DATEDIFF = 20;
  public static final int JOIN = 49;
  public static final int SEMICOLON = 86;
  public static final int FULL = 38;
  public static final int DATEPART = 21;
  public static final int RANGEEND = 79;
  public static final int NOT_EQUAL = 68;
  public static final int STRING = 88;
  public static final int LENGTH = 51;
  public static final int SELECT = 85;
  public static final int WHITESPACE = 99;
  public static final int THEN = 91;
  public static final int COMMA = 18;
  public static final int NEXTVALUE = 66;
  public static final int AVG = 10;
  public static final int ROUND = 82;
  public static final int BITOR = 12;
  public static final int LIMIT = 55;
  public static final int PLUS = 75;
  public static final int ELSE = 30;
  public static final int DOT = 29;
  public static final int NULL = 69;
  public static final int MINUTE = 62;
  public static final int LESS = 52;
  public static final int CAST = 16;
  public static final int HOUR = 43;
  public static final int LPAREN = 57;
  public static final int ORDER = 73;

  /**
   * Stays null until the first error is reported.
   */
  private List<RecognitionException> parseExceptions;

  public OQLGrammarParser(TokenStream input) {
    this(input, new RecognizerSharedState());
  }

  public OQLGrammarParser(TokenStream input, RecognizerSharedState state) {
    super(input, state);
  }

  public String[] getTokenNames() {
    return OQLGrammarParser.tokenNames;
  }

  public String getGrammarFileName() {
    return "/Users/devuser/Projects/appdev/runtime/datastorage-connectionbus/src/com/dravivo/queryparser/oql/OQLGrammar.g";
  }

  public Parser[] getDelegates() {
    return new Parser[0];
  }

  // Collects recognition errors so callers can inspect them after parsing.
  public void reportError(RecognitionException e) {
    if (parseExceptions == null) {
      parseExceptions = new ArrayList<>();
    }
    parseExceptions.add(e);
  }

  /**
   * Returns null, not an empty list, when no error was reported.
   */
  public List<RecognitionException> getParseExceptions() {
    return parseExceptions;
  }

  // oqlQuery : unionQuery ( SEMICOLON )? EOF ;
  public final SelectQuery oqlQuery() throws RecognitionException {
    SelectQuery result = null;

    SelectQuery unionQuery1 = null;

    try {
    {
      pushFollow(OQLGrammarParser.FOLLOW_unionQuery_in_oqlQuery46);
      unionQuery1 = unionQuery();

      // Every pushFollow must be paired with this pop once the subrule returns. A missing pop
      // leaves a stale follow set that later error recovery would use.
      state._fsp--;

      int alt1 = 2;
      int LA1_0 = input.LA(1);

      if (LA1_0 == OQLGrammarParser.SEMICOLON) {
        alt1 = 1;
      }
      switch (alt1) {
        case 1:
        {
          match(input, OQLGrammarParser.SEMICOLON, OQLGrammarParser.FOLLOW_SEMICOLON_in_oqlQuery48);

        }
        break;

      }

      match(input, OQLGrammarParser.EOF, OQLGrammarParser.FOLLOW_EOF_in_oqlQuery51);

      // Assigned only after EOF matches, so an error that reaches the catch below leaves result
      // null.
      result = unionQuery1;
    }

    } catch (RecognitionException e) {
      reportError(e);
      recover(input, e);
    }
    return result;
  }

  // unionQuery : selectQuery ( UNION ( ALL )? selectQuery )* ( orderByClause )? ( limitClause )?
  // ( offsetClause )? ;
  public final SelectQuery unionQuery() throws RecognitionException {
    SelectQuery result = null;

    Token ALL3 = null;
    SelectQuery q1 = null;

    SelectQuery q2 = null;

    OrderByTerms orderByClause4 = null;

    int limitClause5 = 0;

    int offsetClause6 = 0;

    try {
    {
      pushFollow(OQLGrammarParser.FOLLOW_selectQuery_in_unionQuery79);
      q1 = selectQuery();

      state._fsp--;

      // With no UNION, the first query is returned as is, without a wrapping container.
      result = q1;

      loop3:
      do {
        int alt3 = 2;
        int LA3_0 = input.LA(1);

        if (LA3_0 == OQLGrammarParser.UNION) {
          alt3 = 1;
        }
        switch (alt3) {
          case 1:
          {
            match(input, OQLGrammarParser.UNION, OQLGrammarParser.FOLLOW_UNION_in_unionQuery95);

            // On the first UNION, wrap the first query in a union container.
            if (result == q1) {
              result = new SelectQuery();
              result.addSelectQuery(q1);
            }

            int alt2 = 2;
            int LA2_0 = input.LA(1);

            if (LA2_0 == OQLGrammarParser.ALL) {
              alt2 = 1;
            }
            switch (alt2) {
              case 1:
              {
                ALL3 = (Token) match(input, OQLGrammarParser.ALL, OQLGrammarParser.FOLLOW_ALL_in_unionQuery119);

              }
              break;

            }

            pushFollow(OQLGrammarParser.FOLLOW_selectQuery_in_unionQuery134);
            q2 = selectQuery();

            state._fsp--;


            result.addSelectQuery(q2);
            if (ALL3 != null) {
              // The ALL flag belongs to the query that follows the UNION keyword. The reset keeps
              // a later plain UNION from inheriting it. In "a UNION ALL b UNION c", only b is
              // marked.
              q2.setUnionAll(true);
              ALL3 = null;
            }


          }
          break;

          default:
            break loop3;
        }
      }
      while (true);

      int alt4 = 2;
      int LA4_0 = input.LA(1);

      if (LA4_0 == OQLGrammarParser.ORDER) {
        alt4 = 1;
      }
      switch (alt4) {
        case 1:
        {
          pushFollow(OQLGrammarParser.FOLLOW_orderByClause_in_unionQuery157);
          orderByClause4 = orderByClause();

          state._fsp--;


          // Attached to the first query q1 whether or not result has become a union container.
          // LIMIT and OFFSET below do the same.
          q1.setOrderByTerms(orderByClause4);


        }
        break;

      }

      int alt5 = 2;
      int LA5_0 = input.LA(1);

      if (LA5_0 == OQLGrammarParser.LIMIT) {
        alt5 = 1;
      }
      switch (alt5) {
        // limitClause5 and offsetClause6 start at 0 but reach q1 only when their clause is
        // present.
        case 1:
        {
          pushFollow(OQLGrammarParser.FOLLOW_limitClause_in_unionQuery170);
          limitClause5 = limitClause();

          state._fsp--;


          q1.setLimit(limitClause5);


        }
        break;

      }

      int alt6 = 2;
      int LA6_0 = input.LA(1);

      if (LA6_0 == OQLGrammarParser.OFFSET) {
        alt6 = 1;
      }
      switch (alt6) {
        case 1:
        {
          pushFollow(OQLGrammarParser.FOLLOW_offsetClause_in_unionQuery183);
          offsetClause6 = offsetClause();

          state._fsp--;


          q1.setOffset(offsetClause6);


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

  // selectQuery : selectClause tableExpression | tableExpression selectClause ;
  public final SelectQuery selectQuery() throws RecognitionException {
    // Created before the try, so after an error the partly filled query is returned, not null.
    SelectQuery result = new SelectQuery();

    SelectColumns selectClause7 = null;

    try {
      int alt7;
      int LA7_0 = input.LA(1);

      // Both orders are accepted: SELECT ... FROM ... and FROM ... SELECT .... Any other first
      // token raises a NoViableAltException for decision 7.
      if (LA7_0 == OQLGrammarParser.SELECT) {
        alt7 = 1;
      }
      else if (LA7_0 == OQLGrammarParser.FROM) {
        alt7 = 2;
      }
      else {
        NoViableAltException nvae = new NoViableAltException("", 7, 0, input);

        throw nvae;
      }

      switch (alt7) {
        case 1:
        {
          pushFollow(OQLGrammarParser.FOLLOW_selectClause_in_selectQuery205);
          selectClause7 = selectClause(result);

          state._fsp--;


          result.setSelectColumns(selectClause7);


          pushFollow(OQLGrammarParser.FOLLOW_tableExpression_in_selectQuery214);
          tableExpression(result);

          state._fsp--;


        }
        break;
        case 2:
        {
          pushFollow(OQLGrammarParser.FOLLOW_tableExpression_in_selectQuery221);
          tableExpression(result);

          state._fsp--;


          pushFollow(OQLGrammarParser.FOLLOW_selectClause_in_selectQuery228);
          selectClause7 = selectClause(result);

          state._fsp--;


          result.setSelectColumns(selectClause7);


        }
        break;

      }


    } catch (RecognitionException re) {
      reportError(re);
      recover(input, re);
    }
    return result;
  }

  private WhereClause getWhereClause(SelectColumn term) {
    WhereClause result;
    if (term instanceof WhereTerm) {
      result = new WhereClause();
      result.addItem((WhereTerm) term);
    } else if (term instanceof WhereClause) {
      result = (WhereClause) term;
    } else {
      WhereTerm w = new WhereTerm(WhereTerm.WhereTermOperatorType.EQUAL, term, ValueBoolean.getInstanceTrue());
      result = new WhereClause();
      result.addItem(w);
    }

    return result;
  }

  // tableExpression : fromClause ( whereClause )? ( groupByClause )? ;
  public final void tableExpression(SelectQuery selectQuery) throws RecognitionException {
    // Fills the query passed in instead of building a new one. FROM is required; WHERE and GROUP
    // BY are optional and must come in that order.
    SelectQuery result = selectQuery;

    FromClause fromClause8 = null;

    WhereClause whereClause9 = null;

    SelectColumns groupByClause10 = null;


    try {
      {
        pushFollow(OQLGrammarParser.FOLLOW_fromClause_in_tableExpression246);
        fromClause8 = fromClause(result);

        state._fsp--;


        result.setFrom(fromClause8);


        int alt7 = 2;
        int LA7_0 = input.LA(1);

        if (LA7_0 == OQLGrammarParser.WHERE) {
          alt7 = 1;
        }
        switch (alt7) {
          case 1:
          {
            pushFollow(OQLGrammarParser.FOLLOW_whereClause_in_tableExpression257);
            whereClause9 = whereClause();

            state._fsp--;


            result.setWhere(whereClause9);


          }
          break;

        }

        int alt8 = 2;
        int LA8_0 = input.LA(1);

        if (LA8_0 == OQLGrammarParser.GROUP) {
          alt8 = 1;
        }
        switch (alt8) {
          case 1:
          {
            pushFollow(OQLGrammarParser.FOLLOW_groupByClause_in_tableExpression270);
            groupByClause10 = groupByClause(result);

            state._fsp--;


            result.setGroupColumns(groupByClause10);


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

  // selectClause : SELECT ( DISTINCT )? ( ASTERISK | selectColumn ( COMMA selectColumn )* ) ;
  public final SelectColumns selectClause(SelectQuery selectQuery) throws RecognitionException {
    SelectColumns result = new SelectColumns();

    Token ASTERISK12 = null;
    SelectColumn selectColumn13 = null;

    SelectColumn selectColumn14 = null;


    try {
      {
        match(input, OQLGrammarParser.SELECT, OQLGrammarParser.FOLLOW_SELECT_in_selectClause297);

        int alt9 = 2;
        int LA9_0 = input.LA(1);

        if (LA9_0 == OQLGrammarParser.DISTINCT) {
          alt9 = 1;
        }
        switch (alt9) {
          case 1:
          {
            match(input, OQLGrammarParser.DISTINCT, OQLGrammarParser.FOLLOW_DISTINCT_in_selectClause301);
            // DISTINCT is recorded on the enclosing query, not on the returned column list.
            selectQuery.setDistinct(true);

          }
          break;

        }

        int alt11 = 2;
        int LA11_0 = input.LA(1);

        // A lone asterisk becomes a single SelectorLocation. Its follow set holds only the end
        // marker, so no comma or further column is taken after it here.
        if (LA11_0 == OQLGrammarParser.ASTERISK) {
          alt11 = 1;
        }
        else if ((LA11_0 >= OQLGrammarParser.AT_SIGN && LA11_0 <= OQLGrammarParser.AVG)
            || (LA11_0 >= OQLGrammarParser.CASE && LA11_0 <= OQLGrammarParser.COALESCE)
            || (LA11_0 >= OQLGrammarParser.COUNT && LA11_0 <= OQLGrammarParser.DATEPART)
            || LA11_0 == OQLGrammarParser.FALSE
            || LA11_0 == OQLGrammarParser.IDENTIFIER || LA11_0 == OQLGrammarParser.LENGTH
            || (LA11_0 >= OQLGrammarParser.LPAREN && LA11_0 <= OQLGrammarParser.MAX)
            || (LA11_0 >= OQLGrammarParser.MIN && LA11_0 <= OQLGrammarParser.MINUS)
            || (LA11_0 >= OQLGrammarParser.NATURAL && LA11_0 <= OQLGrammarParser.NEXTVALUE)
            || LA11_0 == OQLGrammarParser.NULL || LA11_0 == OQLGrammarParser.PLUS
            || (LA11_0 >= OQLGrammarParser.QUOTED_IDENTIFIER && LA11_0 <= OQLGrammarParser.REAL)
            || LA11_0 == OQLGrammarParser.ROUND || (LA11_0 >= OQLGrammarParser.STRING_LITERAL
            && LA11_0 <= OQLGrammarParser.SUM) || LA11_0 == OQLGrammarParser.TRUE
            || LA11_0 == OQLGrammarParser.VARIABLE) {
          alt11 = 2;
        }
        else {
          // Reached when SELECT, optionally followed by DISTINCT, is followed by neither an
          // asterisk nor a token that can start a column, for example "SELECT FROM".
          NoViableAltException nvae = new NoViableAltException("", 12, 0, input);

          throw nvae;
        }

        switch (alt11) {
          case 1:
          {
            ASTERISK12 = (Token) match(input, OQLGrammarParser.ASTERISK, OQLGrammarParser.FOLLOW_ASTERISK_in_selectClause320);


            result.addColumns(new SelectorLocation((ASTERISK12 != null ? ASTERISK12.getText() : null)));

          }
          break;
          case 2:
          {
            pushFollow(OQLGrammarParser.FOLLOW_selectColumn_in_selectClause334);
            selectColumn13 = selectColumn();

            state._fsp--;


            result.addColumns(selectColumn13);

            loop10:
            do {
              int alt10 = 2;
              int LA10_0 = input.LA(1);

              if (LA10_0 == OQLGrammarParser.COMMA) {
                alt10 = 1;
              }
              switch (alt10) {
                case 1:
                {
                  match(input, OQLGrammarParser.COMMA, OQLGrammarParser.FOLLOW_COMMA_in_selectClause346);
                  pushFollow(OQLGrammarParser.FOLLOW_selectColumn_in_selectClause352);
                  selectColumn14 = selectColumn();

                  state._fsp--;


                  result.addColumns(selectColumn14);


                }
                break;

                default:
                  break loop10;
              }
            }
            while (true);


          }
          break;

        }


      }

    } catch (RecognitionException re) {
      // Recovery consumes tokens until one in the current follow sets. The columns added so far
      // are still returned.
      reportError(re);
      recover(input, re);
    }
    return result;
  }
}
