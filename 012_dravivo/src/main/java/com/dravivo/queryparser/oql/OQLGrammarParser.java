/*
 * Turns a stream of OQL tokens into a tree of SelectQuery, clause and value objects by recursive
 * descent, one method per grammar rule, starting at oqlQuery. Each rule picks its alternative by
 * peeking one to four token types ahead with input.LA, then calls sub-rules between pushFollow and
 * state._fsp-- so that error recovery knows what may come next, and builds its result from what
 * they return. The SelectQuery under construction is passed down into tableExpression,
 * selectClause, fromClause, join and groupByClause, which write DISTINCT, joins and HAVING into it
 * directly. Each rule method catches RecognitionException itself, records it through reportError,
 * resynchronizes with recover and returns whatever it had built so far, often null or partly
 * filled. Callers therefore learn whether a parse succeeded from getParseExceptions, not from the
 * return value.
 */
package com.dravivo.queryparser.oql;

import com.dravivo.connectionbus.retrieve.query.oql.AggregateExpr;
import com.dravivo.connectionbus.retrieve.query.oql.CaseExpr;
import com.dravivo.connectionbus.retrieve.query.oql.DataType;
import com.dravivo.connectionbus.retrieve.query.oql.DatePartType;
import com.dravivo.connectionbus.retrieve.query.oql.ExtendedFunction;
import com.dravivo.connectionbus.retrieve.query.oql.FromClause;
import com.dravivo.connectionbus.retrieve.query.oql.FromClauseElement;
import com.dravivo.connectionbus.retrieve.query.oql.FromLocation;
import com.dravivo.connectionbus.retrieve.query.oql.JoinClause;
import com.dravivo.connectionbus.retrieve.query.oql.JoinClauseElement;
import com.dravivo.connectionbus.retrieve.query.oql.JoinOperator;
import com.dravivo.connectionbus.retrieve.query.oql.OrderByTerm;
import com.dravivo.connectionbus.retrieve.query.oql.OrderByTerms;
import com.dravivo.connectionbus.retrieve.query.oql.SelectColumn;
import com.dravivo.connectionbus.retrieve.query.oql.SelectColumnGroup;
import com.dravivo.connectionbus.retrieve.query.oql.SelectColumns;
import com.dravivo.connectionbus.retrieve.query.oql.SelectQuery;
import com.dravivo.connectionbus.retrieve.query.oql.SelectorLocation;
import com.dravivo.connectionbus.retrieve.query.oql.SubQuery;
import com.dravivo.connectionbus.retrieve.query.oql.Value;
import com.dravivo.connectionbus.retrieve.query.oql.ValueBoolean;
import com.dravivo.connectionbus.retrieve.query.oql.ValueDecimal;
import com.dravivo.connectionbus.retrieve.query.oql.ValueInt;
import com.dravivo.connectionbus.retrieve.query.oql.ValueNull;
import com.dravivo.connectionbus.retrieve.query.oql.ValueSequence;
import com.dravivo.connectionbus.retrieve.query.oql.ValueString;
import com.dravivo.connectionbus.retrieve.query.oql.ValueUnknown;
import com.dravivo.connectionbus.retrieve.query.oql.WhereClause;
import com.dravivo.connectionbus.retrieve.query.oql.WhereClauseItem;
import com.dravivo.connectionbus.retrieve.query.oql.WhereTerm;
import com.dravivo.basis.connectionbus.requests.AggregateFunction;
import com.dravivo.systemwideinterfaces.DravivoRuntimeException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.antlr.runtime.BitSet;
import org.antlr.runtime.EarlyExitException;
import org.antlr.runtime.MismatchedSetException;
import org.antlr.runtime.NoViableAltException;
import org.antlr.runtime.Parser;
import org.antlr.runtime.ParserRuleReturnScope;
import org.antlr.runtime.RecognitionException;
import org.antlr.runtime.RecognizerSharedState;
import org.antlr.runtime.Token;
import org.antlr.runtime.TokenStream;

/**
 * Parser for OQL queries. Recognition errors are collected instead of being printed.
 */
public class OQLGrammarParser extends Parser {
  /**
   * Indexed by token type. The first four entries are the runtime's reserved types, so entry 4 is
   * ALL, matching ALL = 4, and entry 44 is IDENTIFIER, matching IDENTIFIER = 44. The runtime reads
   * this array through getTokenNames when it describes expected and found tokens in exception
   * messages, so its order must follow the type constants below exactly; inserting one name shifts
   * every later entry and mislabels every message.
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
   * Follow sets for oqlQuery, unionQuery, selectQuery, tableExpression and selectClause; the sets
   * for all other rules, and how they are encoded, sit with the rest at the end of the class. Each
   * one is passed either to pushFollow just before the named sub-rule is called or to match for
   * the named token, so the name of a set has to stay in step with the call site that uses it.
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
  public static final BitSet FOLLOW_COMMA_in_selectClause346 = new BitSet(new long[]{0x36081008003B8600L, 0x000000005605E826L});
  public static final BitSet FOLLOW_selectColumn_in_selectClause352 = new BitSet(new long[]{0x0000000000040002L});
  /**
   * Token type constants, in the same numbering as tokenNames. Most rule methods compare input.LA
   * against the raw numbers, for example 44 for IDENTIFIER, rather than against these names, so
   * renumbering a constant here changes neither those comparisons nor the follow sets; all three
   * would have to change together with the token types the lexer emits.
   */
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
   * The type input.LA returns once the token stream is exhausted. oqlQuery matches it to demand
   * that nothing follows the query, and several lookahead tests accept it as a legal next token,
   * for example a table name that ends the input.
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
   * Recognition errors in the order reportError received them. The field stays null until the
   * first error arrives, so a parse without errors leaves it null rather than empty.
   */
  private List<RecognitionException> parseExceptions;

  /**
   * Starts with a fresh RecognizerSharedState, so this parser gets its own follow stack, error
   * flags and recovery bookkeeping.
   */
  public OQLGrammarParser(TokenStream input) {
    this(input, new RecognizerSharedState());
  }

  /**
   * Lets a caller supply the shared state, for example to keep the follow stack and error flags
   * that another recognizer working on the same input already holds.
   */
  public OQLGrammarParser(TokenStream input, RecognizerSharedState state) {
    super(input, state);
  }

  /**
   * The runtime uses these names to say which token was expected and which was found when it
   * builds exception messages.
   */
  public String[] getTokenNames() {
    return OQLGrammarParser.tokenNames;
  }

  /**
   * Returns a fixed path string that names the grammar source; nothing in this class opens or
   * reads that path.
   */
  public String getGrammarFileName() {
    return "/Users/devuser/Projects/appdev/runtime/datastorage-connectionbus/src/com/dravivo/queryparser/oql/OQLGrammar.g";
  }

  /**
   * No other grammar is imported, so there are no delegate parsers to report.
   */
  public Parser[] getDelegates() {
    return new Parser[0];
  }

  // Collects recognition errors so callers can inspect them after parsing.
  public void reportError(RecognitionException e) {
    // Created lazily, so a parse that records no error never allocates the list. Because this
    // method replaces the runtime's reportError, the runtime's check of state.errorRecovery is
    // skipped as well, so errors raised while the parser is still resynchronizing after an earlier
    // one are recorded too.
    if (parseExceptions == null) {
      parseExceptions = new ArrayList<>();
    }
    // Besides the catch blocks of the rule methods, the runtime's match also calls reportError
    // when it repairs a single missing or surplus token inline without throwing, so errors that
    // were repaired that way end up in this list as well.
    parseExceptions.add(e);
  }

  /**
   * Returns the list held in the field itself, or null when no error was recorded, so callers must
   * test for null before looking at its size. The field is never reset, so a second parse with the
   * same parser adds to the same list.
   */
  public List<RecognitionException> getParseExceptions() {
    return parseExceptions;
  }

  // oqlQuery : unionQuery ( SEMICOLON )? EOF ;
  public final SelectQuery oqlQuery() throws RecognitionException {
    // Assigned only after the end-of-input match has returned; errors inside unionQuery are caught
    // there and never reach this method's catch block.
    SelectQuery result = null;

    SelectQuery unionQuery1 = null;

    try {
    {
      // pushFollow puts this call site's follow set on state.following before the sub-rule runs,
      // and state._fsp-- removes it once the call returns; recover combines the stacked sets to
      // decide where to resume. Each pushFollow in this class is paired with one decrement right
      // after its call, and losing either half would leave later recovery working with the wrong
      // sets.
      pushFollow(OQLGrammarParser.FOLLOW_unionQuery_in_oqlQuery46);
      unionQuery1 = unionQuery();

      state._fsp--;

      int alt1 = 2;
      // A trailing SEMICOLON is optional; whatever comes at this point must otherwise be the end
      // of input.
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

      // Requiring the end-of-input type turns tokens left over after a complete query into an
      // error instead of ignoring them. A single surplus token just before the end can be skipped
      // by match's inline repair, which records the error and still lets the result be assigned;
      // longer leftovers make match throw, and the method then returns null.
      match(input, OQLGrammarParser.EOF, OQLGrammarParser.FOLLOW_EOF_in_oqlQuery51);

      // Set only here, after the end-of-input check, so a thrown mismatch at the end makes the
      // method return null even though a complete query object was built.
      result = unionQuery1;
    }

    } catch (RecognitionException e) {
      // A recognition error is recorded for getParseExceptions rather than rethrown, so a syntax
      // error never escapes this method as an exception; a runtime exception from a nested rule
      // still does.
      reportError(e);
      // recover consumes tokens until it reaches one in the union of the follow sets on the stack,
      // and it always consumes at least one token when the previous error happened at the same
      // position, so repeated failures at one token cannot loop forever.
      recover(input, e);
    }
    return result;
  }

  // unionQuery : selectQuery ( UNION ( ALL )? selectQuery )* ( orderByClause )? ( limitClause )?
  // ( offsetClause )? ;
  public final SelectQuery unionQuery() throws RecognitionException {
    // Holds q1 itself while the query is a single select, and a new container SelectQuery from the
    // first UNION on.
    SelectQuery result = null;

    Token ALL3 = null;
    SelectQuery q1 = null;

    SelectQuery q2 = null;

    OrderByTerms orderByClause4 = null;

    // Both stay 0 when their clause is absent, but they are only handed on when the clause was
    // parsed, so the setters are not called with 0 for a missing LIMIT or OFFSET.
    int limitClause5 = 0;

    int offsetClause6 = 0;

    try {
    {
      pushFollow(OQLGrammarParser.FOLLOW_selectQuery_in_unionQuery79);
      q1 = selectQuery();

      state._fsp--;

      // Starting with result identical to q1 is what the identity test in the UNION branch relies
      // on to recognise the first UNION.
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
              // The container is created once: after this line result no longer equals q1, so
              // every later UNION appends to the same container. Example: SELECT a FROM t UNION
              // ALL SELECT b FROM u UNION SELECT c FROM v yields one container whose members are
              // the three queries in source order, the second flagged union-all and the third not.
              result = new SelectQuery();
              result.addSelectQuery(q1);
            }

            int alt2 = 2;
            int LA2_0 = input.LA(1);

            // ALL is optional; its token is kept only so that the flag can be set once the
            // following select has been parsed.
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
            // Every further select is parsed exactly like the first one and may carry its own
            // DISTINCT, joins, WHERE and GROUP BY.
            q2 = selectQuery();

            state._fsp--;


            result.addSelectQuery(q2);
            // The union-all flag goes on the select that follows the UNION keyword, not on the
            // container. Clearing the token afterwards keeps a later plain UNION from inheriting
            // the flag of an earlier UNION ALL.
            if (ALL3 != null) {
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

      // ORDER BY, LIMIT and OFFSET may each appear once, only after the whole union, and only in
      // this order; LIMIT 5 ORDER BY a leaves ORDER unconsumed, which is then reported as an error
      // by the end-of-input check in oqlQuery.
      if (LA4_0 == OQLGrammarParser.ORDER) {
        alt4 = 1;
      }
      switch (alt4) {
        case 1:
        {
          pushFollow(OQLGrammarParser.FOLLOW_orderByClause_in_unionQuery157);
          orderByClause4 = orderByClause();

          state._fsp--;


          // The order terms are stored on q1, the first select. With a UNION the returned object
          // is the container, a different object, and q1 is its first member.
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
        case 1:
        {
          pushFollow(OQLGrammarParser.FOLLOW_limitClause_in_unionQuery170);
          limitClause5 = limitClause();

          state._fsp--;


          // setLimit is called only when LIMIT was present. If limitClause itself failed it
          // returns 0, and that 0 is still passed on here.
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


          // Same rule as for LIMIT: setOffset runs only when OFFSET was present, and a failed
          // offsetClause hands over 0.
          q1.setOffset(offsetClause6);


        }
        break;

      }


    }

    } catch (RecognitionException re) {
      // Only a recognition error thrown directly in this rule lands here, since each select
      // catches its own; the method then returns q1 or the container with the members added so
      // far.
      reportError(re);
      recover(input, re);
    }
    return result;
  }

  // selectQuery : selectClause tableExpression | tableExpression selectClause ;
  public final SelectQuery selectQuery() throws RecognitionException {
    // Created before either clause is parsed because selectClause, fromClause, join and
    // groupByClause write DISTINCT, joins and HAVING straight into it. On an error the method
    // still returns this object, possibly empty.
    SelectQuery result = new SelectQuery();

    SelectColumns selectClause7 = null;

    try {
      int alt7;
      int LA7_0 = input.LA(1);

      // The first token decides the clause order: SELECT first, or FROM first with the select list
      // after the table expression. FROM t WHERE x > 1 SELECT a therefore builds the same query as
      // SELECT a FROM t WHERE x > 1. Any other first token raises NoViableAltException, which the
      // catch below records.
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
          // tableExpression returns nothing; it writes FROM, WHERE and GROUP BY into result
          // itself.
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

  /**
   * Normalizes a condition into a WhereClause: a single WhereTerm is wrapped in a new clause, a
   * WhereClause is returned unchanged, and any other column becomes a test for equality with TRUE.
   * WHERE, HAVING and ON conditions all pass through here, so a query always receives a clause
   * object, never a bare term.
   */
  private WhereClause getWhereClause(SelectColumn term) {
    WhereClause result;
    if (term instanceof WhereTerm) {
      result = new WhereClause();
      result.addItem((WhereTerm) term);
    } else if (term instanceof WhereClause) {
      result = (WhereClause) term;
    } else {
      // Example: WHERE o.active gives a column, so the clause holds the single term
      // EQUAL(o.active, TRUE). A null term, which is what a failed expr leaves behind, fails both
      // instanceof tests and also ends up here as EQUAL(null, TRUE).
      WhereTerm w = new WhereTerm(WhereTerm.WhereTermOperatorType.EQUAL, term, ValueBoolean.getInstanceTrue());
      result = new WhereClause();
      result.addItem(w);
    }

    return result;
  }

  // tableExpression : fromClause ( whereClause )? ( groupByClause )? ;
  public final void tableExpression(SelectQuery selectQuery) throws RecognitionException {
    SelectQuery result = selectQuery;

    FromClause fromClause8 = null;

    WhereClause whereClause9 = null;

    SelectColumns groupByClause10 = null;


    try {
      {
        pushFollow(OQLGrammarParser.FOLLOW_fromClause_in_tableExpression246);
        // fromClause also receives the query so that each typed join it parses is attached to the
        // query's JoinClause as it is read; the FromClause coming back holds only the first
        // element and the comma-separated ones.
        fromClause8 = fromClause(result);

        state._fsp--;


        result.setFrom(fromClause8);


        int alt7 = 2;
        int LA7_0 = input.LA(1);

        // WHERE and GROUP BY are each optional but must come in this order. HAVING is reachable
        // only through groupByClause, so a HAVING without a GROUP BY is not consumed here and is
        // later reported as leftover input.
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


            // groupByClause has already stored any HAVING clause on the query; only the grouping
            // columns come back.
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
    // Returned even after an error, holding the columns read up to that point; a failure directly
    // after SELECT leaves it empty.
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
            // DISTINCT is a property of the query, not of the column list, so it is written to the
            // passed SelectQuery; the returned SelectColumns never carries it.
            selectQuery.setDistinct(true);

          }
          break;

        }

        int alt11 = 2;
        int LA11_0 = input.LA(1);

        // ASTERISK is tested first, so SELECT * is the select-all marker and never the start of an
        // arithmetic expression. The long condition below lists every token type that can begin an
        // arithmeticExpr; NOT and EXISTS are absent because select columns go through
        // arithmeticExpr, not expr. A new kind of primary expression has to be added here and to
        // the matching start lists in oqlQueryCall, predicateExpr, primaryExpr, functionCall and
        // caseExpr.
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
          // Reached for a token that can start neither form, for example FROM directly after
          // SELECT; the catch records the error and an empty SelectColumns is returned.
          NoViableAltException nvae = new NoViableAltException("", 12, 0, input);

          throw nvae;
        }

        switch (alt11) {
          case 1:
          {
            ASTERISK12 = (Token) match(input, OQLGrammarParser.ASTERISK, OQLGrammarParser.FOLLOW_ASTERISK_in_selectClause320);


            // The asterisk becomes a SelectorLocation built from its token text, the same kind of
            // object a named column produces, and no further column may follow it.
            result.addColumns(new SelectorLocation((ASTERISK12 != null ? ASTERISK12.getText() : null)));

          }
          break;
          case 2:
          {
            pushFollow(OQLGrammarParser.FOLLOW_selectColumn_in_selectClause334);
            selectColumn13 = selectColumn();

            state._fsp--;


            // Columns are added in source order, and that order is what the query's SelectColumns
            // holds.
            result.addColumns(selectColumn13);

            loop10:
            do {
              int alt10 = 2;
              int LA10_0 = input.LA(1);

              // Each COMMA introduces exactly one more column; the loop ends at the first token
              // that is not a comma, normally FROM or the end of the select list.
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
      reportError(re);
      recover(input, re);
    }
    return result;
  }

  // FROM clause and select columns. Token kinds are plain ints here: 6 is AS, 44 IDENTIFIER, 29 DOT,
  // 37 FROM, 57 LPAREN, 83 RPAREN, and -1 is end of input.
	// selectColumn returns [SelectColumn column] :
	// arithmeticExpr ( ( AS )? a= IDENTIFIER ( DOT b= IDENTIFIER )? )?
	public final SelectColumn selectColumn() throws RecognitionException {
		// Starts null and takes whatever arithmeticExpr returns, so an alias is attached to the
		// parsed expression object itself, for example to the SelectColumnGroup built for a + b.
		SelectColumn column = null;

		Token a = null;
		Token b = null;
		SelectColumn arithmeticExpr22 = null;

		try {
			{
				this.pushFollow(OQLGrammarParser.FOLLOW_arithmeticExpr_in_selectColumn380);
				arithmeticExpr22 = this.arithmeticExpr();

				this.state._fsp--;

				column = arithmeticExpr22;
				// optional alias: ( AS )? IDENTIFIER ( DOT IDENTIFIER )?
				int alt7 = 2;
				final int LA7_0 = this.input.LA(1);

				// An alias may come without AS, which is why a bare IDENTIFIER after the
				// expression also opens this branch: SELECT o.total t names the column t.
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

					// After an optional AS an IDENTIFIER is mandatory; a QUOTED_IDENTIFIER is not
					// accepted as an alias.
					a = (Token) this.match(this.input, 44, OQLGrammarParser.FOLLOW_IDENTIFIER_in_selectColumn397);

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

						// A dotted alias replaces the one set just above with both parts joined by
						// a dot, so AS t.total stores the alias t.total.
						column.setAlias((a != null ? a.getText() : null) + "." + (b != null ? b.getText() : null));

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
		return column;
	}

	// fromClause[SelectQuery enclosingQuery] returns [FromClause fromClause] :
	// FROM fromElement ( join[ fromClause, enclosingQuery ] )*
	public final FromClause fromClause(final SelectQuery enclosingQuery) throws RecognitionException {
		// Stays null when FROM itself cannot be matched; otherwise the clause is built around the
		// first element before any join is read.
		FromClause fromClause = null;

		FromClauseElement fromElement23 = null;

		try {
			{
				this.match(this.input, 37, OQLGrammarParser.FOLLOW_FROM_in_fromClause438);

				this.pushFollow(OQLGrammarParser.FOLLOW_fromElement_in_fromClause440);
				fromElement23 = this.fromElement();

				this.state._fsp--;

				// The first element goes to the constructor; later comma-separated elements are
				// appended by join, while typed joins never touch this object.
				fromClause = new FromClause(fromElement23);
				// ( join[ fromClause, enclosingQuery ] )*
				loop8: while (true) {
					int alt8 = 2;
					final int LA8_0 = this.input.LA(1);

					// A COMMA or any token that opens a join type, FULL, INNER, JOIN, LEFT or
					// RIGHT, continues the loop, so FROM a, b LEFT JOIN c ON c.id = b.cid runs it
					// twice. A bare IDENTIFIER is not in the list because fromElement has already
					// taken an alias.
					if (LA8_0 == 18 || LA8_0 == 38 || LA8_0 == 46 || (LA8_0 >= 49 && LA8_0 <= 50)
							|| LA8_0 == 81) {
						alt8 = 1;
					}

					switch (alt8) {
					case 1:
					{
						this.pushFollow(OQLGrammarParser.FOLLOW_join_in_fromClause450);
						// join appends to fromClause for the comma form and to the JoinClause of
						// enclosingQuery for the typed form; it returns nothing.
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
		// Becomes either a FromLocation from table or a SubQuery, and the alias code below then
		// sets the alias on whichever was chosen.
		FromClauseElement element = null;

		Token a = null;
		Token b = null;
		FromLocation table24 = null;
		SubQuery subQuery25 = null;

		try {
			{
				// choose between table and subQuery, looking up to four tokens ahead
				int alt9 = 2;
				// Choosing between a plain table path and the name.name( ... ) call form of
				// subQuery needs up to four tokens of lookahead. An AT_SIGN always starts a table
				// path and an LPAREN always starts a parenthesized subquery.
				switch (this.input.LA(1)) {
				case 9: {
					alt9 = 1;
				}
					break;
				case 44: {
					// For IDENTIFIER the second token decides. A DOT needs a third and fourth
					// look, while any token that may legally follow a FROM element, such as WHERE,
					// a join keyword, an alias, a closing parenthesis or the end of input, means a
					// one-part table name, as in FROM orders WHERE ....
					final int LA9_1 = this.input.LA(2);
					if (LA9_1 == 29) {
						switch (this.input.LA(3)) {
						// A DOT followed by ASTERISK or AT_SIGN can only continue a path, so the
						// element is a table.
						case 8:
						case 9: {
							alt9 = 1;
						}
							break;
						case 44: {
							final int LA9_6 = this.input.LA(4);
							// Two names joined by a dot and followed by LPAREN are the call form:
							// FROM reports.top(5) reads IDENTIFIER, DOT, IDENTIFIER, LPAREN and
							// goes to subQuery, while FROM sales.orders o reads IDENTIFIER, DOT,
							// IDENTIFIER, IDENTIFIER and goes to table. A DOT as fourth token
							// keeps a longer path such as a.b.c a table.
							if (LA9_6 == 57) {
								alt9 = 2;
							} else if (LA9_6 == -1 || LA9_6 == 6 || LA9_6 == 18 || LA9_6 == 29 || LA9_6 == 38
									|| LA9_6 == 41 || LA9_6 == 44 || LA9_6 == 46 || (LA9_6 >= 49 && LA9_6 <= 50)
									|| LA9_6 == 55 || (LA9_6 >= 70 && LA9_6 <= 71) || LA9_6 == 73 || LA9_6 == 81
									|| LA9_6 == 83 || (LA9_6 >= 85 && LA9_6 <= 87) || LA9_6 == 93 || LA9_6 == 98) {
								alt9 = 1;
							} else {
								// To report the offending token, the exception is created while
								// the stream sits on it: mark, consume the three tokens already
								// examined, build the exception, then rewind in finally so that
								// the stream is back where the decision began when the exception
								// reaches the catch below.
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
							// Same test for a second path part written as a QUOTED_IDENTIFIER,
							// which may stand anywhere an IDENTIFIER may in a path.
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
							// After IDENTIFIER DOT, anything other than ASTERISK, AT_SIGN or a
							// name cannot continue; two tokens are consumed so that the error
							// points at the third.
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
				// LPAREN can only open a parenthesized union query.
				case 57: {
					alt9 = 2;
				}
					break;
				case 77: {
					// A QUOTED_IDENTIFIER as first token is decided exactly like an IDENTIFIER
					// above, so the two blocks must be changed together.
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
				default: {
					// Any other first token, a literal for example, cannot start a FROM element.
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

					// The alias code for a table and for a subquery is duplicated in the two
					// branches; a change to one must be mirrored in the other.
					element = table24;

					int alt14 = 2;
					final int LA14_0 = this.input.LA(1);

					// An alias starts either with AS or directly with an IDENTIFIER, so FROM
					// orders o and FROM orders AS o both alias the table as o.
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

							// A dotted alias overwrites the simple one with both parts joined by a
							// dot, so FROM orders AS s.o stores s.o.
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

					// A subquery element takes an alias the same way a table does, as in FROM
					// (SELECT a FROM t) x.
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
		FromLocation location = null;

		String pathIdentifier26 = null;

		try {
			{
				this.pushFollow(OQLGrammarParser.FOLLOW_pathIdentifier_in_table588);
				pathIdentifier26 = this.pathIdentifier();

				this.state._fsp--;

				// Wraps the path string built by pathIdentifier, for instance sales.orders or o.*,
				// in a FromLocation.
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

			// LPAREN opens a parenthesized union query and a name opens the call form. Only the
			// first token is examined because callers such as fromElement and primaryExpr have
			// already done the longer lookahead that tells these forms apart from a column or
			// table.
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
				// The inner query is parsed by unionQuery, so it may contain its own UNION, ORDER
				// BY, LIMIT and OFFSET, and the closing RPAREN must come after all of them.
				unionQuery16 = this.unionQuery();

				this.state._fsp--;

				this.match(this.input, 83, OQLGrammarParser.FOLLOW_RPAREN_in_subQuery611);

				subQuery = new SubQuery(unionQuery16);

			}
				break;
			case 2:
			// oqlQueryCall
			{
				this.pushFollow(OQLGrammarParser.FOLLOW_oqlQueryCall_in_subQuery619);
				// oqlQueryCall checks only the shape name.name( arguments ) and builds no object
				// from it.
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

  // Query calls, joins, WHERE, GROUP BY, HAVING, ORDER BY, LIMIT and OFFSET.
    // $ANTLR start "oqlQueryCall"
    public final void oqlQueryCall() throws RecognitionException {
        try {
            {
            // A set match: either IDENTIFIER or QUOTED_IDENTIFIER is consumed directly. Clearing
            // state.errorRecovery does what match does after a successful token, marking that the
            // parser is no longer resynchronizing.
            if ( input.LA(1)==44||input.LA(1)==77 ) {
                input.consume();
                state.errorRecovery=false;
            }
            else {
                MismatchedSetException mse = new MismatchedSetException(null,input);
                throw mse;
            }

            // Exactly two name parts separated by one DOT are required; a three-part name followed
            // by a parenthesis does not match here.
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
            // The argument list is optional: only a token that can begin an arithmeticExpr opens
            // it, so reports.top() goes straight to the closing RPAREN.
            if ( ((LA18_0 >= 9 && LA18_0 <= 10)||(LA18_0 >= 15 && LA18_0 <= 17)||(LA18_0 >= 19 && LA18_0 <= 21)||LA18_0==35||LA18_0==44||LA18_0==51||(LA18_0 >= 57 && LA18_0 <= 58)||(LA18_0 >= 60 && LA18_0 <= 61)||(LA18_0 >= 65 && LA18_0 <= 66)||LA18_0==69||LA18_0==75||(LA18_0 >= 77 && LA18_0 <= 80)||LA18_0==82||(LA18_0 >= 89 && LA18_0 <= 90)||LA18_0==92||LA18_0==94) ) {
                alt18=1;
            }
            switch (alt18) {
                case 1 :
                    {
                    pushFollow(FOLLOW_arithmeticExpr_in_oqlQueryCall680);
                    // Arguments are parsed for syntax only; their results are discarded, as are
                    // the two name parts.
                    arithmeticExpr();

                    state._fsp--;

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
        try {
            int alt20=2;
            // COMMA gives a plain additional FROM element; FULL, INNER, JOIN, LEFT and RIGHT start
            // a typed join. fromClause calls join only for these six tokens, so the default branch
            // is reached only if that test and this switch disagree.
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

                    // A comma element goes into the FROM list itself and may be any
                    // FromClauseElement, including a subquery.
                    fromClause.addElements(fromElement6);

                    }
                    break;
                case 2 :
                    {
                    pushFollow(FOLLOW_joinType_in_join740);
                    // joinType consumes the whole keyword sequence up to and including JOIN.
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

                    // Each typed join becomes one JoinClauseElement that carries its join type and
                    // the joined location.
                    joinClauseElement = new JoinClauseElement(joinType7);
                    joinClauseElement.setFromLocation((FromLocation)fromElement8);

                    // The first typed join creates the query's JoinClause and later ones append to
                    // it, so join order is kept: FROM o JOIN c ON ... LEFT JOIN p ON ... yields
                    // the elements INNER c then LEFT_OUTER p. The element is registered before ON
                    // is parsed, so a failure inside the condition still leaves the join
                    // registered.
                    JoinClause joinClause = query.getJoin();
                    if (joinClause==null) {
                     	query.setJoin(new JoinClause(joinClauseElement));
                    } else {
                    	joinClause.addElements(joinClauseElement);
                    }

                    // optional ON condition
                    int alt19=2;
                    int LA19_0 = input.LA(1);
                    // ON is optional; without it the element gets no where clause at all. The
                    // condition goes through getWhereClause, so ON o.flag becomes EQUAL(o.flag,
                    // TRUE) and a single comparison is wrapped in a one-item clause.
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

        try {
            int alt25=4;
            // INNER and a bare JOIN both open the inner alternative; LEFT, RIGHT and FULL each
            // open their own.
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
                    // INNER is optional, so JOIN alone and INNER JOIN both yield INNER.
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
                    // OUTER is optional after LEFT, RIGHT and FULL alike, so LEFT JOIN and LEFT
                    // OUTER JOIN give the same LEFT_OUTER type.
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
        // Null only after a recognition error; join then builds its element with that null type.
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

            // The whole condition after WHERE is one expr; getWhereClause makes sure the query
            // receives a WhereClause even when the condition is a single comparison or a bare
            // column.
            whereClause = getWhereClause(expr1!=null?((OQLGrammarParser.expr_return)expr1).result:null);

            }

        }
        catch (RecognitionException re) {
            reportError(re);
            recover(input,re);
        }
        // Null when WHERE itself could not be matched.
        return whereClause;
    }
    // $ANTLR end "whereClause"

    // $ANTLR start "groupByClause"
    public final SelectColumns groupByClause(SelectQuery selectQuery) throws RecognitionException {
        // Grouping columns in source order. Each is a full arithmeticExpr, so GROUP BY o.region,
        // o.price * 2 is accepted.
        SelectColumns selectColumns = new SelectColumns();

        SelectColumn arithmeticExpr22 = null;

        SelectColumn arithmeticExpr23 = null;

        WhereClause havingClause24 = null;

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
            // HAVING is parsed here rather than in tableExpression, so it can only follow a GROUP
            // BY list. It is written to the query directly: GROUP BY o.region HAVING COUNT(*) > 1
            // yields one grouping column and a HAVING clause holding GREATER(COUNT(*), 1).
            if ( (LA28_0==42) ) {
                alt28=1;
            }
            switch (alt28) {
                case 1 :
                    {
                    pushFollow(FOLLOW_havingClause_in_groupByClause933);
                    havingClause24=havingClause();

                    state._fsp--;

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

            // Normalized the same way as WHERE, so HAVING always yields a WhereClause.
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
        // Returned even after an error, holding the terms parsed up to that point.
        OrderByTerms orderByTerms = new OrderByTerms();

        OrderByTerm orderByElement27 = null;

        OrderByTerm orderByElement28 = null;

        try {
            {
            match(input,73,FOLLOW_ORDER_in_orderByClause980); 
            match(input,14,FOLLOW_BY_in_orderByClause982); 
            pushFollow(FOLLOW_orderByElement_in_orderByClause988);
            // Each element is a column path, not an expression: ORDER BY o.total DESC, o.id is
            // accepted, while in ORDER BY o.total * 2 the asterisk is left over and reported as an
            // error.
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

            orderByElement = new OrderByTerm(columnExpr29);

            // optional ASC or DESC
            int alt32=2;
            int LA32_0 = input.LA(1);
            // ASC or DESC is optional; when neither is present setDirection is not called and the
            // term keeps the direction it was constructed with.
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
            int alt33=2;
            int LA33_0 = input.LA(1);
            // Maps ASC and DESC to the two OrderByType values; any other token raises
            // NoViableAltException and the method returns null.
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
        int limit = 0;

        Token natural=null;

        try {
            {
            match(input,55,FOLLOW_LIMIT_in_limitClause1091); 
            // Only an unsigned NATURAL literal is accepted, so LIMIT -1 or a variable is a syntax
            // error.
            natural=(Token)match(input,65,FOLLOW_NATURAL_in_limitClause1093); 
            // Integer.parseInt throws NumberFormatException for a value beyond the int range, for
            // example LIMIT 3000000000; that exception is not a RecognitionException, so it
            // escapes the catch below and ends the whole parse.
            limit = Integer.parseInt((natural!=null?natural.getText():null));

            }

        }
        catch (RecognitionException re) {
            reportError(re);
            recover(input,re);
        }
        // Returns 0 after a recognition error, and unionQuery still passes that 0 on to setLimit.
        return limit;
    }
    // $ANTLR end "limitClause"

    // $ANTLR start "offsetClause"
    public final int offsetClause() throws RecognitionException {
        int offset = 0;

        Token natural=null;

        try {
            {
            match(input,70,FOLLOW_OFFSET_in_offsetClause1112); 
            natural=(Token)match(input,65,FOLLOW_NATURAL_in_offsetClause1114); 
            // Same rules as for LIMIT: an unsigned NATURAL only, and a value beyond the int range
            // throws NumberFormatException past the catch.
            offset = Integer.parseInt((natural!=null?natural.getText():null));

            }

        }
        catch (RecognitionException re) {
            reportError(re);
            recover(input,re);
        }
        // Returns 0 after a recognition error, and unionQuery still passes that 0 on to setOffset.
        return offset;
    }
    // $ANTLR end "offsetClause"

  // Boolean and comparison expressions.
    /**
     * The whole query will be compacted in an expression with operator-operands
     */
    public final OQLGrammarParser.expr_return expr() throws RecognitionException {
        OQLGrammarParser.expr_return retval = new OQLGrammarParser.expr_return();
        // start is the first token of the expression, taken before anything is consumed.
        // functionCall later passes start and stop to input.toString to recover the source text of
        // an argument.
        retval.start = input.LT(1);

        try {
            pushFollow(FOLLOW_andOrExpr_in_expr1142);
            SelectColumn andOr = andOrExpr();
            state._fsp--;

            // result is left null when andOrExpr produced nothing. The scope object itself is
            // never null, since it is created before parsing begins.
            retval.result = andOr;
            // LT(-1) is the last token consumed. stop is set only on this path, so it stays null
            // when the catch below runs.
            retval.stop = input.LT(-1);
        } catch (RecognitionException e) {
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

            // A single operand with no AND or OR after it is returned unchanged, so a plain
            // comparison stays a WhereTerm and a bare column stays a column.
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
                        // The operator is read in every iteration, but only the one read while
                        // where is still null is passed to the WhereClause constructor; every
                        // operand after it goes into that same clause.
                        WhereClause.WhereClauseOperatorType operator = andOrOperator();
                        state._fsp--;

                        pushFollow(FOLLOW_notExpr_in_andOrExpr1202);
                        p = notExpr();
                        state._fsp--;

                        if (where == null) {
                            where = new WhereClause(operator);
                            // On the first operator the clause is created and the operand parsed
                            // so far moved into it, wrapped as EQUAL(x, TRUE) when it is not a
                            // WhereClauseItem. Example: o.active AND o.total > 10 gives a clause
                            // with operator AND whose items are EQUAL(o.active, TRUE) and
                            // GREATER(o.total, 10).
                            if ((result instanceof WhereClauseItem)) where.addItem((WhereClauseItem) result); else
                                where.addItem(new WhereTerm(WhereTerm.WhereTermOperatorType.EQUAL, result, ValueBoolean.getInstanceTrue()));
                            result = where;
                        }
                        // Every following operand is appended the same way, so a OR b AND c yields
                        // one flat clause of three items under the operator OR, without nesting.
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
                    match(input, 67, FOLLOW_NOT_in_notExpr1240);
                    // NOT is only remembered here and applied after the predicate has been parsed,
                    // because the predicate object does not exist yet.
                    not = true;
                    break;
                default:
                    break;
            }

            pushFollow(FOLLOW_predicateExpr_in_notExpr1255);
            SelectColumn p = predicateExpr();
            state._fsp--;

            result = p;
            // NOT toggles the deny flag rather than setting it, so for a WhereClauseItem result
            // NOT x NOT LIKE 'a%' ends with deny false: likeClause set it to true and this step
            // flips it back. For a result that is not a WhereClauseItem the NOT is consumed
            // without being stored.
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
            // The first token selects one of three forms: TRUE or FALSE a boolean constant, EXISTS
            // an existence test, and every token that can begin an arithmeticExpr a comparison.
            // NOT is not in the list, so a second NOT right after the one notExpr consumed is a
            // syntax error.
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

                    // A boolean constant becomes a term comparing it with TRUE, so FALSE as a
                    // condition yields EQUAL(FALSE, TRUE).
                    result = new WhereTerm(WhereTerm.WhereTermOperatorType.EQUAL, b, ValueBoolean.getInstanceTrue());
                    break;
                case 2:
                    pushFollow(FOLLOW_comparisonExpr_in_predicateExpr1294);
                    SelectColumn comparison = comparisonExpr();
                    state._fsp--;

                    result = comparison;

                    int clauseAlt = 4;
                    // After the comparison the next token decides whether a LIKE, IN or IS NULL
                    // suffix follows. Those clauses take the comparison result as their left
                    // operand, so x LIKE 'a%' yields a LIKE term with x on the left.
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
                        case 67:
                            // NOT followed by LIKE or IN
                            int second = input.LA(2);
                            // NOT here belongs to NOT LIKE or NOT IN only when the second token is
                            // LIKE or IN; otherwise nothing is consumed and the predicate ends,
                            // leaving the NOT for the caller.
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

                            // The suffix term replaces the comparison as the result; the
                            // comparison object survives only as its left operand.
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
        // Built before any token is read so that the left operand is attached even if the rest
        // fails; the method always returns this term.
        WhereTerm result = new WhereTerm(WhereTerm.WhereTermOperatorType.LIKE);
        result.setLeftElementField(leftElementField);

        try {
            int alt = 2;

            if (input.LA(1) == 67) {
                alt = 1;
            }
            switch (alt) {
                case 1:
                    match(input, 67, FOLLOW_NOT_in_likeClause1395);
                    // NOT LIKE is stored as a LIKE term with deny set, not as a separate operator.
                    result.setDeny(true);
                    break;
                default:
                    break;
            }

            match(input, 54, FOLLOW_LIKE_in_likeClause1406);
            pushFollow(FOLLOW_likePattern_in_likeClause1408);
            SelectColumn p = likePattern();
            state._fsp--;

            // The pattern is the right operand: one Value, or a SelectColumnGroup when parts are
            // joined with PLUS.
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

            // A single literal or variable is returned as it is; only a PLUS turns the pattern
            // into a group.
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

                        // On the first PLUS a new SelectColumnGroup takes in the first operand;
                        // later PLUSes reuse that group. Each added operand is marked ADDITION, so
                        // 'ab' + v + '%', with a variable v in the middle, yields a group of three
                        // Values, the last two marked ADDITION.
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
        // Built before any token is read so that the left operand is attached even if the rest
        // fails; the method always returns this term.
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
                    // NOT IN is stored as an IN term with deny set.
                    result.setDeny(true);
                    break;
                default:
                    break;
            }

            match(input, 45, FOLLOW_IN_in_inClause1499);

            // choose between a subquery, a parenthesized value list and a variable
            int operandAlt;
            // Three right-hand forms are possible: a subquery, a parenthesized list of literals or
            // variables, or a single variable. An IDENTIFIER or QUOTED_IDENTIFIER means the call
            // form of a subquery.
            switch (input.LA(1)) {
                case 44:
                case 77:
                    operandAlt = 1;
                    break;
                case 57:
                    int second = input.LA(2);
                    // LPAREN followed by FROM or SELECT opens a parenthesized subquery, so x IN
                    // (SELECT id FROM t) yields a SubQuery operand.
                    if (second == 37 || second == 85) {
                        operandAlt = 1;
                        break;
                    }
                    // Otherwise the token after LPAREN must start a literal or variable: FALSE,
                    // NATURAL, NULL, REAL, STRING_LITERAL, TRUE or VARIABLE. A column, as in x IN
                    // (o.a), is rejected, and the error points at the token after the parenthesis.
                    if (second != 35 && second != 65 && second != 69 && second != 80 && second != 89 && second != 92 && second != 94) {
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
                    // The sequence is attached before its values are read, so after an error the
                    // term still holds the values parsed so far. x IN (1, 2, 3) yields a
                    // ValueSequence of three ValueInt values in that order.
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
                    // A lone variable, as in x IN v, is stored directly as the right operand.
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
        // The NULL right operand is fixed in the constructor before any token is read; the body
        // only checks the IS, optional NOT and NULL keywords.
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
                    // IS NOT NULL is stored as an IS term with deny set.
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

            // EXISTS has no left operand. The term is built only after subQuery returns, so the
            // method returns null only when a recognition error is thrown in this rule itself, for
            // example when EXISTS is not followed by something that starts a subquery.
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

            // Without a comparison operator the arithmetic result is returned as it is, as for
            // o.orderNo + 5.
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

                    // At most one operator is consumed: a < b < c builds LESS(a, b) and leaves the
                    // second < for the caller. Example: o.total >= 100 yields
                    // WhereTerm(GREATER_OR_EQUAL, o.total, 100).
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

  // Arithmetic, unary and primary expressions.
	// $ANTLR start "arithmeticExpr"
	public final SelectColumn arithmeticExpr() throws RecognitionException {
		SelectColumn result = null;

		SelectColumn unaryExpr1 = null;

		SelectColumn.OperatorType arithmeticOperator2 = null;

		SelectColumn unaryExpr3 = null;

		try {
			// Stays null while only one operand has been seen; a group is allocated only once an
			// operator appears.
			SelectColumnGroup multi = null;

			{

				pushFollow(FOLLOW_unaryExpr_in_arithmeticExpr1755);
				unaryExpr1 = unaryExpr();
				state._fsp--;

				multi = null;

				// determine SelectColumn object to return:
				// a single expression, or a group holding 2-n expressions

				// looping unary expr

				loop1: do {
					int alt1 = 2;
					// The switch has no default, so any token other than the eight operator types
					// ASTERISK, BITAND, BITOR, DIV, EXP, MINUS, MOD and PLUS leaves alt1 at 2 and
					// ends the loop.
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

						// The group is a flat list in source order with no precedence: a + b * c
						// gives [a, b marked ADDITION, c marked MULTIPLICATION]. The first operand
						// keeps whatever operator type it had, and each later operand carries the
						// operator that stood before it.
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

				// A lone operand is returned itself rather than as a one-element group.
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
				// Only MINUS and PLUS can open a unary operator. A binary minus never reaches here
				// because arithmeticExpr consumes it as an operator first; in 5 - -3 the first
				// MINUS is SUBTRACTION and only the second is a sign.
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

					// The sign is taken from the source text between the operator's start and stop
					// tokens, so only a text of exactly - counts as negative; a PLUS is parsed but
					// changes nothing.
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
					// A sign is folded into the literal itself: -3 becomes a ValueInt holding -3
					// by changing its stored value, a decimal is negated the same way, and a minus
					// in front of TRUE or FALSE yields the ValueBoolean of the opposite value.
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
								result = ValueBoolean.getInstance(!((ValueBoolean) result).getValue());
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
			// Seven alternatives: 1 literal or variable, 2 column path, 3 aggregate, 4 function
			// call, 5 subquery, 6 CASE, 7 parenthesized expression. Keyword tokens decide at once;
			// an IDENTIFIER, QUOTED_IDENTIFIER or LPAREN needs more lookahead.
			switch (input.LA(1)) {
			// AT_SIGN can only begin a column path.
			case 9:
				{
					alt3 = 2;
				}
				break;
			// AVG, COUNT, MAX, MIN and SUM always start an aggregate, so these names cannot be
			// used as plain function names.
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
			// The built-in function keywords; an IDENTIFIER followed by LPAREN also reaches
			// alternative 4, further below.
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
					// For IDENTIFIER the second token decides. A token that can follow an
					// expression, such as an operator, comparison, comma, keyword, closing
					// parenthesis or end of input, means a one-part column, as total in total > 5.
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
					// IDENTIFIER DOT name followed by LPAREN is a subquery call such as
					// reports.top(5); followed by anything that can end or continue an expression
					// it is a column path such as o.total.
					case 29:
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
								// A fourth token outside the accepted set raises
								// NoViableAltException positioned after the three tokens examined;
								// mark and rewind put the stream back where the decision began
								// before the exception reaches the catch.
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
					// IDENTIFIER followed by LPAREN is a user function call such as upper(o.name),
					// handled by functionCall.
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
					// LPAREN followed by FROM or SELECT opens a subquery; followed by any token
					// that can start an expr it is a parenthesized expression, as in (a + b) or (x
					// > 1).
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
					// QUOTED_IDENTIFIER follows the same path rules as IDENTIFIER, except that it
					// has no function-call alternative: a quoted name directly followed by LPAREN
					// falls outside the accepted set and is a syntax error.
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

				// The value inside the parentheses is passed through; only a single WhereTerm gets
				// wrapped below, while an AND/OR WhereClause or any other column is returned
				// unchanged.
				result = expr13 != null ? expr13.result : null;

				// support ExpressionTerm in select by wrapping it in a where clause
				if (result instanceof WhereTerm) {
					// Example: SELECT (o.total > 100) AS big yields a one-item WhereClause as the
					// select column.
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

				int alt4 = 3;
				// NATURAL, NULL, REAL and STRING_LITERAL go to literalExpr, TRUE and FALSE to
				// booleanExpr, VARIABLE to variableExpr. A column is not accepted, which is why
				// LIKE patterns and IN lists cannot contain one.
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

  // Literals, variables, columns, aggregates and function calls.
        // $ANTLR start "literalExpr"
        // literalExpr returns [Value result] : ( n= NATURAL | r= REAL | NULL | s= STRING_LITERAL );
    public final Value literalExpr() throws RecognitionException {
        Value result = null;

        Token n = null;
        Token r = null;
        Token s = null;

        try {
            int alt54=4;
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

                    // NATURAL text is parsed as a long, so 42 gives a ValueInt of 42. A literal
                    // beyond the long range makes Long.parseLong throw NumberFormatException,
                    // which is not a RecognitionException and escapes the catch.
                    result = new ValueInt(Long.parseLong((n!=null?n.getText():null)));

                    }
                    break;
                case 2 :
                    // r= REAL
                    {
                    r=(Token)match(input,80,FOLLOW_REAL_in_literalExpr2040); 

                    // The REAL text goes straight to BigDecimal, so the value keeps the digits and
                    // scale it was written with; 1.50 keeps scale 2.
                    result = new ValueDecimal(new BigDecimal((r!=null?r.getText():null)));

                    }
                    break;
                case 3 :
                    // NULL
                    {
                    match(input,69,FOLLOW_NULL_in_literalExpr2059); 

                    // NULL yields the ValueNull from getInstance rather than a new object.
                    result = ValueNull.getInstance();

                    }
                    break;
                case 4 :
                    // s= STRING_LITERAL: strip the quotes and unescape doubled single quotes
                    {
                    s=(Token)match(input,89,FOLLOW_STRING_LITERAL_in_literalExpr2078); 

                    // Example: for the token text 'it''s' the outer quote characters are removed
                    // and the doubled quote collapsed, giving it's.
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

            // The first character of the token text is dropped and the rest becomes the
            // ValueUnknown's name.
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

                    // TRUE and FALSE come from ValueBoolean's factory methods rather than from new
                    // objects.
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

            state._fsp--;

            // Any path pathIdentifier accepts, including one ending in .*, becomes a
            // SelectorLocation.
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
                // COUNT needs three tokens of lookahead: COUNT ( * ) is the special count-all
                // form, while COUNT ( followed by DISTINCT or by anything that can start an
                // expression is the general form. The other aggregate keywords always take the
                // general form.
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
                        int nvaeMark = input.mark();
                        try {
                            // 3 - 1 consumes two tokens, so the error is positioned at the third,
                            // the token after COUNT and its parenthesis.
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

                    // COUNT(*) is stored as COUNT over a SelectorLocation built from the asterisk
                    // text, the same representation SELECT * uses.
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

                    // Example: COUNT(DISTINCT o.customer) yields AggregateExpr(COUNT, o.customer)
                    // with the distinct flag set, and SUM(o.price * o.qty) yields SUM over a
                    // two-operand group.
                    result = new AggregateExpr(a1, exp);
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
            // Maps the five aggregate keywords to AggregateFunction values; aggregateColumn calls
            // it only when one of them is next.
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
        ExtendedFunction e = null;

        ParserRuleReturnScope expr5 = null;

        Token COMMA6=null;
        ParserRuleReturnScope expr7 = null;

        try {
            int alt61=9;
            // CAST, COALESCE, DATEPART, DATEDIFF, ROUND, RANGEBEGIN and RANGEEND, LENGTH and
            // NEXTVALUE go to their own rules; an IDENTIFIER is a user function whose arguments
            // are kept mostly as text.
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

                    // The function is named by the identifier text as written, for example upper.
                    result = new ExtendedFunction((IDENTIFIER4!=null?IDENTIFIER4.getText():null));
                    // (e= expr ( COMMA e= expr )* )?
                    int alt60=2;
                    int LA60_0 = input.LA(1);

                    // An empty argument list, as in now(), goes straight to RPAREN. The start set
                    // here includes NOT and EXISTS because each argument is a full expr.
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
                                // An argument written with a leading @ that parses to a
                                // SelectorLocation is kept as that object; any other argument is
                                // kept as its source text with a space in front. For fmt(@o.date,
                                // 'x') the items become the SelectorLocation, the comma's text,
                                // then the text of 'x' with a leading space.
                                if (golConvert != null && golConvert.startsWith("@") && ((expr_return)expr5).result instanceof SelectorLocation) {
                                    result.addItem(expr5 != null ? ((expr_return)expr5).result : null);
                                } else {
                                    result.addItem(" " + golConvert);
                                }
                            // ( COMMA e= expr )*
                            loop60:
                            do {
                                int alt60_1=2;
                                int LA60_1 = input.LA(1);

                                if ( (LA60_1==18) ) {
                                    alt60_1=1;
                                }

                                switch (alt60_1) {
                                case 1 :
                                    // COMMA e= expr
                                    {
                                    COMMA6=(Token)match(input,18,FOLLOW_COMMA_in_functionCall2424); 
                                     // Each comma is stored as an item of its own, so the item
                                     // list interleaves arguments and separators in source order.
                                     result.addItem((COMMA6!=null?COMMA6.getText():null)); 
                                    pushFollow(FOLLOW_expr_in_functionCall2440);
                                    expr7=expr();

                                    state._fsp--;

                                            String golConvertComma = expr7 != null ? input.toString(expr7.start,expr7.stop) : null;
                                            // For arguments after the first, any SelectColumn
                                            // result passes this test, not only a
                                            // SelectorLocation.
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

  // CAST, COALESCE, DATEPART, DATEDIFF, ROUND, RANGEBEGIN/RANGEEND and LENGTH, built as ExtendedFunction
  // items.
    // castExpr : CAST LPAREN expr AS dataType ( LPAREN NATURAL ( COMMA NATURAL )? RPAREN )? RPAREN
    public final ExtendedFunction castExpr() throws RecognitionException {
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
            pushFollow(FOLLOW_expr_in_castExpr2495);
            expr1=expr();
            state._fsp--;

            // AS and a data type are required inside CAST.
            match(input,6,FOLLOW_AS_in_castExpr2497); 
            pushFollow(FOLLOW_dataType_in_castExpr2499);
            dataType2=dataType();
            state._fsp--;

            // optional ( LPAREN NATURAL ( COMMA NATURAL )? RPAREN )
            int alt54=2;
            int LA54_0 = input.LA(1);

            // An optional size may follow the type: one NATURAL, or two separated by a comma, as
            // in CAST(x AS DECIMAL(10, 2)).
            if ( (LA54_0==57) ) {
                alt54=1;
            }
            switch (alt54) {
                case 1 :
                    {
                    match(input,57,FOLLOW_LPAREN_in_castExpr2502); 
                    c=(Token)match(input,65,FOLLOW_NATURAL_in_castExpr2508); 
                    // optional ( COMMA NATURAL )
                    int alt53=2;
                    int LA53_0 = input.LA(1);

                    if ( (LA53_0==18) ) {
                        alt53=1;
                    }
                    switch (alt53) {
                        case 1 :
                            {
                            match(input,18,FOLLOW_COMMA_in_castExpr2511); 
                            d=(Token)match(input,65,FOLLOW_NATURAL_in_castExpr2517); 

                            }
                            break;

                    }

                    match(input,83,FOLLOW_RPAREN_in_castExpr2521); 

                    }
                    break;

            }

            match(input,83,FOLLOW_RPAREN_in_castExpr2525); 
            // Items in order: the expression, the DataType, then the first and second size as
            // Integers when present, so the example above gives [x, DECIMAL, 10, 2]. A second size
            // is only read after a first, so it never appears alone. result is set only here, so a
            // thrown mismatch anywhere in CAST returns null.
            function = new ExtendedFunction(ExtendedFunction.FunctionType.CAST);
            	                        function.addItem(expr1!=null?expr1.result:null);
            	                        function.addItem(dataType2);
            	                        if(c != null){
            	                            // Integer.parseInt throws NumberFormatException for a
            	                            // size beyond the int range, which the catch below
            	                            // does not handle.
            	                            function.addItem(Integer.valueOf(Integer.parseInt(((c!=null)?c.getText():null))));
            	                            if(d != null){
            	                                function.addItem(Integer.valueOf(Integer.parseInt(((d!=null)?d.getText():null))));
            	                            }
            	                        }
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

    // dataType : BOOLEAN | DATETIME | DECIMAL | FLOAT | INTEGER | LONG | STRING
    public final DataType dataType() throws RecognitionException {
        DataType result = null;

        try {
            int alt55=7;
            // Seven type keywords map one-to-one onto DataType values; anything else, including a
            // name written as an identifier, is a syntax error.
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
             // Created right after the keyword, so items are added as each argument returns; an
             // argument whose rule failed adds a null item.
             function = new ExtendedFunction(ExtendedFunction.FunctionType.COALESCE); 
            match(input,57,FOLLOW_LPAREN_in_coalesceExpr2642); 
            pushFollow(FOLLOW_expr_in_coalesceExpr2652);
            e1=expr();
            state._fsp--;

             function.addItem(e1!=null?e1.result:null); 
            // At least one argument is required, and each COMMA adds one more in order, so
            // COALESCE(a, b, 0) gives the items a, b and 0.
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
             // Items are the date part followed by the expression: DATEPART(MONTH, o.created)
             // gives [MONTH, o.created].
             function = new ExtendedFunction(ExtendedFunction.FunctionType.DATEPART); 
            match(input,57,FOLLOW_LPAREN_in_datePartExpr2714); 
            pushFollow(FOLLOW_datePartType_in_datePartExpr2716);
            datePartType3=datePartType();
            state._fsp--;

             function.addItem(datePartType3); 
            match(input,18,FOLLOW_COMMA_in_datePartExpr2718); 
            pushFollow(FOLLOW_expr_in_datePartExpr2720);
            expr4=expr();
            state._fsp--;

             function.addItem(expr4!=null?expr4.result:null); 
            match(input,83,FOLLOW_RPAREN_in_datePartExpr2722); 
             // result is assigned only after RPAREN, so unlike coalesceExpr a failure returns null
             // even though items had been added to the function.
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

             // Items are the date part followed by the two expressions in written order:
             // DATEDIFF(DAY, o.start, o.end) gives [DAY, o.start, o.end].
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
             // As in datePartExpr, result is set only after RPAREN, so a failure anywhere inside
             // returns null.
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
            int alt57=11;
            // Eleven keywords, one per DatePartType value; DAY and DAYOFYEAR are distinct token
            // types, so no prefix test is involved.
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
             function = new ExtendedFunction(ExtendedFunction.FunctionType.ROUND); 
            match(input,57,FOLLOW_LPAREN_in_roundExpr2946); 
            pushFollow(FOLLOW_expr_in_roundExpr2948);
            expr8=expr();
            state._fsp--;

             function.addItem(expr8!=null?expr8.result:null); 
            match(input,18,FOLLOW_COMMA_in_roundExpr2950); 
            // The digit count must be a NATURAL literal, not an expression.
            n=(Token)match(input,65,FOLLOW_NATURAL_in_roundExpr2952); 
            match(input,83,FOLLOW_RPAREN_in_roundExpr2954); 
             // The count is added after the closing parenthesis: ROUND(o.price, 2) gives items
             // [o.price, ValueInt 2]. Long.parseLong throws NumberFormatException for a count
             // beyond the long range.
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
            rangeExprType9=rangeExprType();
            state._fsp--;

            match(input,57,FOLLOW_LPAREN_in_rangeExpr2979); 
            pushFollow(FOLLOW_variableExpr_in_rangeExpr2981);
            variableExpr10=variableExpr();
            state._fsp--;

             // The argument must be a single variable; the function type comes from the keyword,
             // RANGEBEGIN or RANGEEND, and the ValueUnknown is its only item.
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

            // Maps RANGEBEGIN and RANGEEND to the FunctionType of the same name; anything else
            // raises NoViableAltException and the method returns null.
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

             // One expression argument, stored as the only item.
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

  // NEXTVALUE, CASE, path identifiers and operators.
	public final ExtendedFunction nextvalueExpr() throws RecognitionException {
		ExtendedFunction f = null;

		expr_return argument = null;

		try {
			{
				match(input, 66, FOLLOW_NEXTVALUE_in_nextvalueExpr3066);

				match(input, 57, FOLLOW_LPAREN_in_nextvalueExpr3068);
				pushFollow(FOLLOW_expr_in_nextvalueExpr3070);
				argument = expr();

				state._fsp--;

				match(input, 83, FOLLOW_RPAREN_in_nextvalueExpr3072);

				// Built through the name constructor with the name nextvalue, the way functionCall
				// builds user functions, rather than through a FunctionType.
				f = new ExtendedFunction("nextvalue");
				// only an attribute location is accepted as argument
				if ((argument != null ? (((expr_return) argument)).result : null) instanceof SelectorLocation) {
					// Any other argument, such as a literal, is parsed and checked but dropped,
					// leaving a function with no items.
					f.addItem(argument != null ? (((expr_return) argument)).result : null);
				}
			}
		} catch (RecognitionException re) {
			reportError(re);
			recover(input, re);
		}
		return f;
	}

	public final CaseExpr caseExpr() throws RecognitionException {
		// Created before any token is read and returned even after an error, holding the parts
		// parsed so far.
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

				// A switch expression is present when the token after CASE can start an expr; WHEN
				// is not in that set, so CASE WHEN ... is the searched form without one. Example:
				// CASE o.s WHEN 1 THEN 'a' ELSE 'b' END sets switch o.s, one pair (1, 'a') and
				// else 'b'.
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

								// Pairs are stored in source order, and each WHEN must be followed
								// by THEN.
								e.addWhen(whenExpr != null ? (((expr_return) whenExpr)).result : null,
										thenExpr != null ? (((expr_return) thenExpr)).result : null);
							}
							break;

						default:
							// cnt70 counts completed WHEN branches; a CASE with none raises
							// EarlyExitException, which the catch records.
							if (cnt70 >= 1)
								break loop70;
							EarlyExitException eee = new EarlyExitException(69, input);
							throw eee;
					}
					cnt70++;
				} while (true);

				int alt71 = 2;
				// ELSE is optional and END is required; token 30 is ELSE and 31 is END.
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

	public final String pathIdentifier() throws RecognitionException {
		String identifier = null;

		Token var_ = null;
		Token vai = null;
		Token vqi = null;

		// Accumulates the path text: IDENTIFIER sales, DOT, IDENTIFIER orders gives sales.orders.
		// The builder is handed to pathIdentifierPart for the remaining parts, which append to it
		// in place.
		StringBuilder pathIdentifier = new StringBuilder();
		int n;

		try {
			{
				int alt73 = 2;
				int LA73_0 = input.LA(1);

				// An optional AT_SIGN at the start is appended with its token text and stays part
				// of the path string.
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
							// Only the first and last characters are removed; anything inside the
							// quotes, doubled quote characters included, is kept as written.
							pathIdentifier.append((vqi != null ? vqi.getText() : null).substring(1, (n - 1)));
						}
						break;

				}

				int alt75 = 2;
				int LA75_0 = input.LA(1);

				// DOT or SLASH continues the path, and either separator is kept in the text as
				// written, so a/b and a.b yield different strings.
				if ((LA75_0 == 29 || LA75_0 == 87)) {
					alt75 = 1;
				}
				switch (alt75) {
					case 1:
						{
							pushFollow(FOLLOW_pathIdentifierPart_in_pathIdentifier3249);
							pathIdentifierPart(pathIdentifier);

							state._fsp--;

						}
						break;

				}

				// Set only at the end, so a failure anywhere in the path returns null rather than
				// a partial string.
				identifier = pathIdentifier.toString();
			}
		} catch (RecognitionException re) {
			reportError(re);
			recover(input, re);
		}
		return identifier;
	}

	/**
	 * Appends one separator and one segment to the caller's builder, then calls itself for each
	 * further segment, so the recursion depth equals the number of separators in the path.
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
				// The separator token is captured before it is consumed so that its text can be
				// appended; both DOT and SLASH are accepted.
				separator = input.LT(1);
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

				// A segment is a name with an optional AT_SIGN in front, or an ASTERISK, as in o.*
				// for all attributes of o.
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
							// ASTERISK ends the path: no further separator is checked after it.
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

	public final WhereClause.WhereClauseOperatorType andOrOperator() throws RecognitionException {
		WhereClause.WhereClauseOperatorType r = null;

		try {
			{
				int alt80 = 2;
				int LA80_0 = input.LA(1);

				// AND and OR map to the two WhereClauseOperatorType values; andOrExpr calls this
				// only when one of them is next.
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
				// Six comparison tokens map one-to-one onto WhereTermOperatorType values; LIKE, IN
				// and IS are handled by predicateExpr instead.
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

	public final SelectColumn.OperatorType arithmeticOperator() throws RecognitionException {
		SelectColumn.OperatorType operatorType = null;
		try {
			{
				int alt82;
				// ASTERISK serves as multiplication here; DIV, MOD, EXP, BITAND and BITOR are
				// separate token types, each with its own OperatorType.
				switch (input.LA(1)) {
					case 75:
						alt82 = 1;
						break;
					case 61:
						alt82 = 2;
						break;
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

  // Unary operator.
    public final OQLGrammarParser.unaryOperator_return unaryOperator() throws RecognitionException {
        OQLGrammarParser.unaryOperator_return unaryOperator_return = new OQLGrammarParser.unaryOperator_return();
        // start and stop bracket the single token consumed below; unaryExpr reads the text between
        // them to tell MINUS from PLUS.
        unaryOperator_return.start = this.input.LT(1);
        try {
            // matches either of the two unary operator tokens
            {
                if (this.input.LA(1) == 61 || this.input.LA(1) == 75) {
                    this.input.consume();
                    this.state.errorRecovery = false;
                } else {
                    MismatchedSetException mse = new MismatchedSetException(null, this.input);
                    throw mse;
                }

                // Set only on success, so stop stays null when the catch below runs.
                unaryOperator_return.stop = this.input.LT(-1);

            }
        } catch (RecognitionException re) {
            reportError(re);
            recover(this.input, re);
        }
        return unaryOperator_return;
    }

  /**
   * Return scope of expr. Besides the parsed column, it carries the start and stop tokens
   * inherited from ParserRuleReturnScope, which functionCall uses to recover an argument's
   * source text. Callers read result only through a null check.
   */
  public static class expr_return extends ParserRuleReturnScope {
    /**
     * Null when the expression rule failed before producing a value.
     */
    public SelectColumn result;
  }

  /**
   * Carries only the start and stop tokens of the sign; no parsed value.
   */
  public static class unaryOperator_return extends ParserRuleReturnScope {
  }

  /**
   * Follow sets of the rules above, named FOLLOW_<element>_in_<rule><n>: the token types that may
   * come next after that element at that position in the rule. pushFollow and match hand them to
   * error recovery, which uses them to decide how far to skip. Token type t is bit t % 64 of word
   * t / 64; bit 1 (0x2L) marks that the rule may end at that point. The sets must stay in step
   * with the token type numbering of the lexer.
   */
  public static final BitSet FOLLOW_arithmeticExpr_in_selectColumn380 = new BitSet(new long[]{0x0000100000000042L});
  public static final BitSet FOLLOW_AS_in_selectColumn390 = new BitSet(new long[]{0x0000100000000000L});
  public static final BitSet FOLLOW_IDENTIFIER_in_selectColumn397 = new BitSet(new long[]{0x0000000020000002L});
  public static final BitSet FOLLOW_DOT_in_selectColumn403 = new BitSet(new long[]{0x0000100000000000L});
  public static final BitSet FOLLOW_IDENTIFIER_in_selectColumn409 = new BitSet(new long[]{0x0000000000000002L});
  public static final BitSet FOLLOW_FROM_in_fromClause438 = new BitSet(new long[]{0x0200100000000200L, 0x0000000000002000L});
  public static final BitSet FOLLOW_fromElement_in_fromClause440 = new BitSet(new long[]{0x0006404000040002L, 0x0000000000020000L});
  public static final BitSet FOLLOW_join_in_fromClause450 = new BitSet(new long[]{0x0006404000040002L, 0x0000000000020000L});
  public static final BitSet FOLLOW_table_in_fromElement479 = new BitSet(new long[]{0x0000100000000042L});
  public static final BitSet FOLLOW_AS_in_fromElement491 = new BitSet(new long[]{0x0000100000000000L});
  public static final BitSet FOLLOW_IDENTIFIER_in_fromElement498 = new BitSet(new long[]{0x0000000020000002L});
  public static final BitSet FOLLOW_DOT_in_fromElement504 = new BitSet(new long[]{0x0000100000000000L});
  public static final BitSet FOLLOW_IDENTIFIER_in_fromElement510 = new BitSet(new long[]{0x0000000000000002L});
  public static final BitSet FOLLOW_subQuery_in_fromElement526 = new BitSet(new long[]{0x0000100000000042L});
  public static final BitSet FOLLOW_AS_in_fromElement538 = new BitSet(new long[]{0x0000100000000000L});
  public static final BitSet FOLLOW_IDENTIFIER_in_fromElement545 = new BitSet(new long[]{0x0000000020000002L});
  public static final BitSet FOLLOW_DOT_in_fromElement551 = new BitSet(new long[]{0x0000100000000000L});
  public static final BitSet FOLLOW_IDENTIFIER_in_fromElement557 = new BitSet(new long[]{0x0000000000000002L});
  public static final BitSet FOLLOW_pathIdentifier_in_table588 = new BitSet(new long[]{0x0000000000000002L});
  public static final BitSet FOLLOW_LPAREN_in_subQuery607 = new BitSet(new long[]{0x0000002000000000L, 0x0000000000200000L});
  public static final BitSet FOLLOW_unionQuery_in_subQuery609 = new BitSet(new long[]{0x0000000000000000L, 0x0000000000080000L});
  public static final BitSet FOLLOW_RPAREN_in_subQuery611 = new BitSet(new long[]{0x0000000000000002L});
  public static final BitSet FOLLOW_oqlQueryCall_in_subQuery619 = new BitSet(new long[]{0x0000000000000002L});
  /**
   * "set" names a position where any one of a group of token types is accepted (matched by hand
   * with input.consume() rather than match()).
   */
  public static final BitSet FOLLOW_set_in_oqlQueryCall636 = new BitSet(new long[]{0x0000000020000000L});
  public static final BitSet FOLLOW_DOT_in_oqlQueryCall646 = new BitSet(new long[]{0x0000100000000000L, 0x0000000000002000L});
  public static final BitSet FOLLOW_set_in_oqlQueryCall652 = new BitSet(new long[]{0x0200000000000000L});
  public static final BitSet FOLLOW_LPAREN_in_oqlQueryCall662 = new BitSet(new long[]{0x36081008003B8600L, 0x00000000560DE826L});
  public static final BitSet FOLLOW_arithmeticExpr_in_oqlQueryCall680 = new BitSet(new long[]{0x0000000000040000L, 0x0000000000080000L});
  public static final BitSet FOLLOW_COMMA_in_oqlQueryCall690 = new BitSet(new long[]{0x36081008003B8600L, 0x000000005605E826L});
  public static final BitSet FOLLOW_arithmeticExpr_in_oqlQueryCall696 = new BitSet(new long[]{0x0000000000040000L, 0x0000000000080000L});
  public static final BitSet FOLLOW_RPAREN_in_oqlQueryCall712 = new BitSet(new long[]{0x0000000000000002L});
  public static final BitSet FOLLOW_COMMA_in_join726 = new BitSet(new long[]{0x0200100000000200L, 0x0000000000002000L});
  public static final BitSet FOLLOW_fromElement_in_join732 = new BitSet(new long[]{0x0000000000000002L});
  public static final BitSet FOLLOW_joinType_in_join740 = new BitSet(new long[]{0x0200100000000200L, 0x0000000000002000L});
  public static final BitSet FOLLOW_fromElement_in_join746 = new BitSet(new long[]{0x0000000000000002L, 0x0000000000000080L});
  public static final BitSet FOLLOW_ON_in_join762 = new BitSet(new long[]{0x3608100A003B8600L, 0x000000005605E82EL});
  public static final BitSet FOLLOW_expr_in_join764 = new BitSet(new long[]{0x0000000000000002L});
  public static final BitSet FOLLOW_INNER_in_joinType796 = new BitSet(new long[]{0x0002000000000000L});
  public static final BitSet FOLLOW_JOIN_in_joinType799 = new BitSet(new long[]{0x0000000000000002L});
  public static final BitSet FOLLOW_LEFT_in_joinType813 = new BitSet(new long[]{0x0002000000000000L, 0x0000000000000400L});
  public static final BitSet FOLLOW_OUTER_in_joinType815 = new BitSet(new long[]{0x0002000000000000L});
  public static final BitSet FOLLOW_JOIN_in_joinType818 = new BitSet(new long[]{0x0000000000000002L});
  public static final BitSet FOLLOW_RIGHT_in_joinType827 = new BitSet(new long[]{0x0002000000000000L, 0x0000000000000400L});
  public static final BitSet FOLLOW_OUTER_in_joinType829 = new BitSet(new long[]{0x0002000000000000L});
  public static final BitSet FOLLOW_JOIN_in_joinType832 = new BitSet(new long[]{0x0000000000000002L});
  public static final BitSet FOLLOW_FULL_in_joinType840 = new BitSet(new long[]{0x0002000000000000L, 0x0000000000000400L});
  public static final BitSet FOLLOW_OUTER_in_joinType842 = new BitSet(new long[]{0x0002000000000000L});
  public static final BitSet FOLLOW_JOIN_in_joinType845 = new BitSet(new long[]{0x0000000000000002L});
  public static final BitSet FOLLOW_WHERE_in_whereClause869 = new BitSet(new long[]{0x3608100A003B8600L, 0x000000005605E82EL});
  public static final BitSet FOLLOW_expr_in_whereClause871 = new BitSet(new long[]{0x0000000000000002L});
  public static final BitSet FOLLOW_GROUP_in_groupByClause896 = new BitSet(new long[]{0x0000000000004000L});
  public static final BitSet FOLLOW_BY_in_groupByClause898 = new BitSet(new long[]{0x36081008003B8600L, 0x000000005605E826L});
  public static final BitSet FOLLOW_arithmeticExpr_in_groupByClause904 = new BitSet(new long[]{0x0000040000040002L});
  public static final BitSet FOLLOW_COMMA_in_groupByClause914 = new BitSet(new long[]{0x36081008003B8600L, 0x000000005605E826L});
  public static final BitSet FOLLOW_arithmeticExpr_in_groupByClause920 = new BitSet(new long[]{0x0000040000040002L});
  public static final BitSet FOLLOW_havingClause_in_groupByClause933 = new BitSet(new long[]{0x0000000000000002L});
  public static final BitSet FOLLOW_HAVING_in_havingClause955 = new BitSet(new long[]{0x3608100A003B8600L, 0x000000005605E82EL});
  public static final BitSet FOLLOW_expr_in_havingClause957 = new BitSet(new long[]{0x0000000000000002L});
  public static final BitSet FOLLOW_ORDER_in_orderByClause980 = new BitSet(new long[]{0x0000000000004000L});
  public static final BitSet FOLLOW_BY_in_orderByClause982 = new BitSet(new long[]{0x0000100000000200L, 0x0000000000002000L});
  public static final BitSet FOLLOW_orderByElement_in_orderByClause988 = new BitSet(new long[]{0x0000000000040002L});
  public static final BitSet FOLLOW_COMMA_in_orderByClause998 = new BitSet(new long[]{0x0000100000000200L, 0x0000000000002000L});
  public static final BitSet FOLLOW_orderByElement_in_orderByClause1004 = new BitSet(new long[]{0x0000000000040002L});
  public static final BitSet FOLLOW_columnExpr_in_orderByElement1026 = new BitSet(new long[]{0x0000000004000082L});
  public static final BitSet FOLLOW_orderByType_in_orderByElement1036 = new BitSet(new long[]{0x0000000000000002L});
  public static final BitSet FOLLOW_ASC_in_orderByType1058 = new BitSet(new long[]{0x0000000000000002L});
  public static final BitSet FOLLOW_DESC_in_orderByType1068 = new BitSet(new long[]{0x0000000000000002L});
  public static final BitSet FOLLOW_LIMIT_in_limitClause1091 = new BitSet(new long[]{0x0000000000000000L, 0x0000000000000002L});
  public static final BitSet FOLLOW_NATURAL_in_limitClause1093 = new BitSet(new long[]{0x0000000000000002L});
  public static final BitSet FOLLOW_OFFSET_in_offsetClause1112 = new BitSet(new long[]{0x0000000000000000L, 0x0000000000000002L});
  public static final BitSet FOLLOW_NATURAL_in_offsetClause1114 = new BitSet(new long[]{0x0000000000000002L});
  public static final BitSet FOLLOW_andOrExpr_in_expr1142 = new BitSet(new long[]{0x0000000000000002L});
  public static final BitSet FOLLOW_notExpr_in_andOrExpr1170 = new BitSet(new long[]{0x0000000000000022L, 0x0000000000000100L});
  public static final BitSet FOLLOW_andOrOperator_in_andOrExpr1190 = new BitSet(new long[]{0x3608100A003B8600L, 0x000000005605E82EL});
  public static final BitSet FOLLOW_notExpr_in_andOrExpr1202 = new BitSet(new long[]{0x0000000000000022L, 0x0000000000000100L});
  public static final BitSet FOLLOW_NOT_in_notExpr1240 = new BitSet(new long[]{0x3608100A003B8600L, 0x000000005605E826L});
  public static final BitSet FOLLOW_predicateExpr_in_notExpr1255 = new BitSet(new long[]{0x0000000000000002L});
  public static final BitSet FOLLOW_booleanExpr_in_predicateExpr1282 = new BitSet(new long[]{0x0000000000000002L});
  public static final BitSet FOLLOW_comparisonExpr_in_predicateExpr1294 = new BitSet(new long[]{0x0041200000000002L, 0x0000000000000008L});
  public static final BitSet FOLLOW_likeClause_in_predicateExpr1314 = new BitSet(new long[]{0x0000000000000002L});
  public static final BitSet FOLLOW_inClause_in_predicateExpr1330 = new BitSet(new long[]{0x0000000000000002L});
  public static final BitSet FOLLOW_isNullClause_in_predicateExpr1346 = new BitSet(new long[]{0x0000000000000002L});
  public static final BitSet FOLLOW_existsExpr_in_predicateExpr1367 = new BitSet(new long[]{0x0000000000000002L});
  public static final BitSet FOLLOW_NOT_in_likeClause1395 = new BitSet(new long[]{0x0040000000000000L});
  public static final BitSet FOLLOW_LIKE_in_likeClause1406 = new BitSet(new long[]{0x0000000800000000L, 0x0000000052010022L});
  public static final BitSet FOLLOW_likePattern_in_likeClause1408 = new BitSet(new long[]{0x0000000000000002L});
  public static final BitSet FOLLOW_literalOrVariableExpr_in_likePattern1431 = new BitSet(new long[]{0x0000000000000002L, 0x0000000000000800L});
  public static final BitSet FOLLOW_PLUS_in_likePattern1441 = new BitSet(new long[]{0x0000000800000000L, 0x0000000052010022L});
  public static final BitSet FOLLOW_literalOrVariableExpr_in_likePattern1447 = new BitSet(new long[]{0x0000000000000002L, 0x0000000000000800L});
  public static final BitSet FOLLOW_NOT_in_inClause1488 = new BitSet(new long[]{0x0000200000000000L});
  public static final BitSet FOLLOW_IN_in_inClause1499 = new BitSet(new long[]{0x0200100000000000L, 0x0000000040002000L});
  public static final BitSet FOLLOW_subQuery_in_inClause1513 = new BitSet(new long[]{0x0000000000000002L});
  public static final BitSet FOLLOW_LPAREN_in_inClause1523 = new BitSet(new long[]{0x0000000800000000L, 0x0000000052010022L});
  public static final BitSet FOLLOW_literalOrVariableExpr_in_inClause1529 = new BitSet(new long[]{0x0000000000040000L, 0x0000000000080000L});
  public static final BitSet FOLLOW_COMMA_in_inClause1549 = new BitSet(new long[]{0x0000000800000000L, 0x0000000052010022L});
  public static final BitSet FOLLOW_literalOrVariableExpr_in_inClause1555 = new BitSet(new long[]{0x0000000000040000L, 0x0000000000080000L});
  public static final BitSet FOLLOW_RPAREN_in_inClause1568 = new BitSet(new long[]{0x0000000000000002L});
  public static final BitSet FOLLOW_variableExpr_in_inClause1576 = new BitSet(new long[]{0x0000000000000002L});
  public static final BitSet FOLLOW_IS_in_isNullClause1608 = new BitSet(new long[]{0x0000000000000000L, 0x0000000000000028L});
  public static final BitSet FOLLOW_NOT_in_isNullClause1616 = new BitSet(new long[]{0x0000000000000000L, 0x0000000000000020L});
  public static final BitSet FOLLOW_NULL_in_isNullClause1627 = new BitSet(new long[]{0x0000000000000002L});
  public static final BitSet FOLLOW_EXISTS_in_existsExpr1644 = new BitSet(new long[]{0x0200100000000000L, 0x0000000000002000L});
  public static final BitSet FOLLOW_subQuery_in_existsExpr1646 = new BitSet(new long[]{0x0000000000000002L});
  public static final BitSet FOLLOW_arithmeticExpr_in_comparisonExpr1677 = new BitSet(new long[]{0x0030018100000002L, 0x0000000000000010L});
  public static final BitSet FOLLOW_comparisonOperator_in_comparisonExpr1697 = new BitSet(new long[]{0x36081008003B8600L, 0x000000005605E826L});
  public static final BitSet FOLLOW_arithmeticExpr_in_comparisonExpr1709 = new BitSet(new long[]{0x0000000000000002L});
  public static final BitSet FOLLOW_unaryExpr_in_arithmeticExpr1755 = new BitSet(new long[]{0xA000000410001902L, 0x0000000000000800L});
  public static final BitSet FOLLOW_arithmeticOperator_in_arithmeticExpr1767 = new BitSet(new long[]{0x36081008003B8600L, 0x000000005605E826L});
  public static final BitSet FOLLOW_unaryExpr_in_arithmeticExpr1773 = new BitSet(new long[]{0xA000000410001902L, 0x0000000000000800L});
  public static final BitSet FOLLOW_unaryOperator_in_unaryExpr1816 = new BitSet(new long[]{0x16081008003B8600L, 0x000000005605E026L});
  /**
   * 0x2L sets only bit 1, the end-of-rule marker, so recovery after this call falls back to
   * the calling rule's own follow set.
   */
  public static final BitSet FOLLOW_primaryExpr_in_unaryExpr1831 = new BitSet(new long[]{0x0000000000000002L});
  public static final BitSet FOLLOW_literalOrVariableExpr_in_primaryExpr1854 = new BitSet(new long[]{0x0000000000000002L});
  public static final BitSet FOLLOW_columnExpr_in_primaryExpr1862 = new BitSet(new long[]{0x0000000000000002L});
  public static final BitSet FOLLOW_aggregateColumn_in_primaryExpr1881 = new BitSet(new long[]{0x0000000000000002L});
  public static final BitSet FOLLOW_functionCall_in_primaryExpr1895 = new BitSet(new long[]{0x0000000000000002L});
  public static final BitSet FOLLOW_subQuery_in_primaryExpr1912 = new BitSet(new long[]{0x0000000000000002L});
  public static final BitSet FOLLOW_caseExpr_in_primaryExpr1933 = new BitSet(new long[]{0x0000000000000002L});
  public static final BitSet FOLLOW_LPAREN_in_primaryExpr1954 = new BitSet(new long[]{0x3608100A003B8600L, 0x000000005605E82EL});
  public static final BitSet FOLLOW_expr_in_primaryExpr1956 = new BitSet(new long[]{0x0000000000000000L, 0x0000000000080000L});
  public static final BitSet FOLLOW_RPAREN_in_primaryExpr1958 = new BitSet(new long[]{0x0000000000000002L});
  public static final BitSet FOLLOW_literalExpr_in_literalOrVariableExpr1981 = new BitSet(new long[]{0x0000000000000002L});
  public static final BitSet FOLLOW_booleanExpr_in_literalOrVariableExpr1991 = new BitSet(new long[]{0x0000000000000002L});
  public static final BitSet FOLLOW_variableExpr_in_literalOrVariableExpr2004 = new BitSet(new long[]{0x0000000000000002L});
  public static final BitSet FOLLOW_NATURAL_in_literalExpr2024 = new BitSet(new long[]{0x0000000000000002L});
  public static final BitSet FOLLOW_REAL_in_literalExpr2040 = new BitSet(new long[]{0x0000000000000002L});
  public static final BitSet FOLLOW_NULL_in_literalExpr2059 = new BitSet(new long[]{0x0000000000000002L});
  public static final BitSet FOLLOW_STRING_LITERAL_in_literalExpr2078 = new BitSet(new long[]{0x0000000000000002L});
  public static final BitSet FOLLOW_VARIABLE_in_variableExpr2098 = new BitSet(new long[]{0x0000000000000002L});
  public static final BitSet FOLLOW_TRUE_in_booleanExpr2119 = new BitSet(new long[]{0x0000000000000002L});
  public static final BitSet FOLLOW_FALSE_in_booleanExpr2127 = new BitSet(new long[]{0x0000000000000002L});
  public static final BitSet FOLLOW_pathIdentifier_in_columnExpr2146 = new BitSet(new long[]{0x0000000000000002L});
  public static final BitSet FOLLOW_COUNT_in_aggregateColumn2165 = new BitSet(new long[]{0x0200000000000000L});
  public static final BitSet FOLLOW_LPAREN_in_aggregateColumn2167 = new BitSet(new long[]{0x0000000000000100L});
  public static final BitSet FOLLOW_ASTERISK_in_aggregateColumn2169 = new BitSet(new long[]{0x0000000000000000L, 0x0000000000080000L});
  public static final BitSet FOLLOW_RPAREN_in_aggregateColumn2171 = new BitSet(new long[]{0x0000000000000002L});
  public static final BitSet FOLLOW_aggregateFunction_in_aggregateColumn2183 = new BitSet(new long[]{0x0200000000000000L});
  public static final BitSet FOLLOW_LPAREN_in_aggregateColumn2185 = new BitSet(new long[]{0x36081008083B8600L, 0x000000005605E826L});
  public static final BitSet FOLLOW_DISTINCT_in_aggregateColumn2192 = new BitSet(new long[]{0x36081008003B8600L, 0x000000005605E826L});
  public static final BitSet FOLLOW_arithmeticExpr_in_aggregateColumn2196 = new BitSet(new long[]{0x0000000000000000L, 0x0000000000080000L});
  public static final BitSet FOLLOW_RPAREN_in_aggregateColumn2198 = new BitSet(new long[]{0x0000000000000002L});
  public static final BitSet FOLLOW_SUM_in_aggregateFunction2221 = new BitSet(new long[]{0x0000000000000002L});
  public static final BitSet FOLLOW_COUNT_in_aggregateFunction2232 = new BitSet(new long[]{0x0000000000000002L});
  public static final BitSet FOLLOW_AVG_in_aggregateFunction2241 = new BitSet(new long[]{0x0000000000000002L});
  public static final BitSet FOLLOW_MIN_in_aggregateFunction2252 = new BitSet(new long[]{0x0000000000000002L});
  public static final BitSet FOLLOW_MAX_in_aggregateFunction2263 = new BitSet(new long[]{0x0000000000000002L});
  public static final BitSet FOLLOW_castExpr_in_functionCall2287 = new BitSet(new long[]{0x0000000000000002L});
  public static final BitSet FOLLOW_coalesceExpr_in_functionCall2300 = new BitSet(new long[]{0x0000000000000002L});
  public static final BitSet FOLLOW_datePartExpr_in_functionCall2309 = new BitSet(new long[]{0x0000000000000002L});
  public static final BitSet FOLLOW_dateDiffExpr_in_functionCall2318 = new BitSet(new long[]{0x0000000000000002L});
  public static final BitSet FOLLOW_roundExpr_in_functionCall2327 = new BitSet(new long[]{0x0000000000000002L});
  public static final BitSet FOLLOW_rangeExpr_in_functionCall2339 = new BitSet(new long[]{0x0000000000000002L});
  public static final BitSet FOLLOW_lengthExpr_in_functionCall2351 = new BitSet(new long[]{0x0000000000000002L});
  public static final BitSet FOLLOW_nextvalueExpr_in_functionCall2362 = new BitSet(new long[]{0x0000000000000002L});
  public static final BitSet FOLLOW_IDENTIFIER_in_functionCall2374 = new BitSet(new long[]{0x0200000000000000L});
  public static final BitSet FOLLOW_LPAREN_in_functionCall2376 = new BitSet(new long[]{0x3608100A003B8600L, 0x00000000560DE82EL});
  public static final BitSet FOLLOW_expr_in_functionCall2396 = new BitSet(new long[]{0x0000000000040000L, 0x0000000000080000L});
  public static final BitSet FOLLOW_COMMA_in_functionCall2424 = new BitSet(new long[]{0x3608100A003B8600L, 0x000000005605E82EL});
  public static final BitSet FOLLOW_expr_in_functionCall2440 = new BitSet(new long[]{0x0000000000040000L, 0x0000000000080000L});
  public static final BitSet FOLLOW_RPAREN_in_functionCall2474 = new BitSet(new long[]{0x0000000000000002L});
  public static final BitSet FOLLOW_CAST_in_castExpr2491 = new BitSet(new long[]{0x0200000000000000L});
  public static final BitSet FOLLOW_LPAREN_in_castExpr2493 = new BitSet(new long[]{0x3608100A003B8600L, 0x000000005605E82EL});
  public static final BitSet FOLLOW_expr_in_castExpr2495 = new BitSet(new long[]{0x0000000000000040L});
  public static final BitSet FOLLOW_AS_in_castExpr2497 = new BitSet(new long[]{0x0100801002402000L, 0x0000000001000000L});
  public static final BitSet FOLLOW_dataType_in_castExpr2499 = new BitSet(new long[]{0x0200000000000000L, 0x0000000000080000L});
  public static final BitSet FOLLOW_LPAREN_in_castExpr2502 = new BitSet(new long[]{0x0000000000000000L, 0x0000000000000002L});
  public static final BitSet FOLLOW_NATURAL_in_castExpr2508 = new BitSet(new long[]{0x0000000000040000L, 0x0000000000080000L});
  public static final BitSet FOLLOW_COMMA_in_castExpr2511 = new BitSet(new long[]{0x0000000000000000L, 0x0000000000000002L});
  public static final BitSet FOLLOW_NATURAL_in_castExpr2517 = new BitSet(new long[]{0x0000000000000000L, 0x0000000000080000L});
  public static final BitSet FOLLOW_RPAREN_in_castExpr2521 = new BitSet(new long[]{0x0000000000000000L, 0x0000000000080000L});
  public static final BitSet FOLLOW_RPAREN_in_castExpr2525 = new BitSet(new long[]{0x0000000000000002L});
  public static final BitSet FOLLOW_BOOLEAN_in_dataType2548 = new BitSet(new long[]{0x0000000000000002L});
  public static final BitSet FOLLOW_DATETIME_in_dataType2558 = new BitSet(new long[]{0x0000000000000002L});
  public static final BitSet FOLLOW_DECIMAL_in_dataType2567 = new BitSet(new long[]{0x0000000000000002L});
  public static final BitSet FOLLOW_FLOAT_in_dataType2577 = new BitSet(new long[]{0x0000000000000002L});
  public static final BitSet FOLLOW_INTEGER_in_dataType2589 = new BitSet(new long[]{0x0000000000000002L});
  public static final BitSet FOLLOW_LONG_in_dataType2599 = new BitSet(new long[]{0x0000000000000002L});
  public static final BitSet FOLLOW_STRING_in_dataType2612 = new BitSet(new long[]{0x0000000000000002L});
  public static final BitSet FOLLOW_COALESCE_in_coalesceExpr2634 = new BitSet(new long[]{0x0200000000000000L});
  public static final BitSet FOLLOW_LPAREN_in_coalesceExpr2642 = new BitSet(new long[]{0x3608100A003B8600L, 0x000000005605E82EL});
  public static final BitSet FOLLOW_expr_in_coalesceExpr2652 = new BitSet(new long[]{0x0000000000040000L, 0x0000000000080000L});
  public static final BitSet FOLLOW_COMMA_in_coalesceExpr2668 = new BitSet(new long[]{0x3608100A003B8600L, 0x000000005605E82EL});
  public static final BitSet FOLLOW_expr_in_coalesceExpr2680 = new BitSet(new long[]{0x0000000000040000L, 0x0000000000080000L});
  public static final BitSet FOLLOW_RPAREN_in_coalesceExpr2695 = new BitSet(new long[]{0x0000000000000002L});
  public static final BitSet FOLLOW_DATEPART_in_datePartExpr2712 = new BitSet(new long[]{0x0200000000000000L});
  public static final BitSet FOLLOW_LPAREN_in_datePartExpr2714 = new BitSet(new long[]{0x4800080001800000L, 0x0000002180101001L});
  public static final BitSet FOLLOW_datePartType_in_datePartExpr2716 = new BitSet(new long[]{0x0000000000040000L});
  public static final BitSet FOLLOW_COMMA_in_datePartExpr2718 = new BitSet(new long[]{0x3608100A003B8600L, 0x000000005605E82EL});
  public static final BitSet FOLLOW_expr_in_datePartExpr2720 = new BitSet(new long[]{0x0000000000000000L, 0x0000000000080000L});
  public static final BitSet FOLLOW_RPAREN_in_datePartExpr2722 = new BitSet(new long[]{0x0000000000000002L});
  public static final BitSet FOLLOW_DATEDIFF_in_dateDiffExpr2745 = new BitSet(new long[]{0x0200000000000000L});
  public static final BitSet FOLLOW_LPAREN_in_dateDiffExpr2747 = new BitSet(new long[]{0x4800080001800000L, 0x0000002180101001L});
  public static final BitSet FOLLOW_datePartType_in_dateDiffExpr2749 = new BitSet(new long[]{0x0000000000040000L});
  public static final BitSet FOLLOW_COMMA_in_dateDiffExpr2751 = new BitSet(new long[]{0x3608100A003B8600L, 0x000000005605E82EL});
  public static final BitSet FOLLOW_expr_in_dateDiffExpr2757 = new BitSet(new long[]{0x0000000000040000L});
  public static final BitSet FOLLOW_COMMA_in_dateDiffExpr2759 = new BitSet(new long[]{0x3608100A003B8600L, 0x000000005605E82EL});
  public static final BitSet FOLLOW_expr_in_dateDiffExpr2765 = new BitSet(new long[]{0x0000000000000000L, 0x0000000000080000L});
  public static final BitSet FOLLOW_RPAREN_in_dateDiffExpr2767 = new BitSet(new long[]{0x0000000000000002L});
  public static final BitSet FOLLOW_YEAR_in_datePartType2790 = new BitSet(new long[]{0x0000000000000002L});
  public static final BitSet FOLLOW_QUARTER_in_datePartType2805 = new BitSet(new long[]{0x0000000000000002L});
  public static final BitSet FOLLOW_MONTH_in_datePartType2817 = new BitSet(new long[]{0x0000000000000002L});
  public static final BitSet FOLLOW_DAYOFYEAR_in_datePartType2831 = new BitSet(new long[]{0x0000000000000002L});
  public static final BitSet FOLLOW_DAY_in_datePartType2841 = new BitSet(new long[]{0x0000000000000002L});
  public static final BitSet FOLLOW_WEEK_in_datePartType2857 = new BitSet(new long[]{0x0000000000000002L});
  public static final BitSet FOLLOW_WEEKDAY_in_datePartType2872 = new BitSet(new long[]{0x0000000000000002L});
  public static final BitSet FOLLOW_HOUR_in_datePartType2884 = new BitSet(new long[]{0x0000000000000002L});
  public static final BitSet FOLLOW_MINUTE_in_datePartType2899 = new BitSet(new long[]{0x0000000000000002L});
  public static final BitSet FOLLOW_SECOND_in_datePartType2912 = new BitSet(new long[]{0x0000000000000002L});
  public static final BitSet FOLLOW_MILLISECOND_in_datePartType2925 = new BitSet(new long[]{0x0000000000000002L});
  public static final BitSet FOLLOW_ROUND_in_roundExpr2944 = new BitSet(new long[]{0x0200000000000000L});
  public static final BitSet FOLLOW_LPAREN_in_roundExpr2946 = new BitSet(new long[]{0x3608100A003B8600L, 0x000000005605E82EL});
  public static final BitSet FOLLOW_expr_in_roundExpr2948 = new BitSet(new long[]{0x0000000000040000L});
  public static final BitSet FOLLOW_COMMA_in_roundExpr2950 = new BitSet(new long[]{0x0000000000000000L, 0x0000000000000002L});
  public static final BitSet FOLLOW_NATURAL_in_roundExpr2952 = new BitSet(new long[]{0x0000000000000000L, 0x0000000000080000L});
  public static final BitSet FOLLOW_RPAREN_in_roundExpr2954 = new BitSet(new long[]{0x0000000000000002L});
  public static final BitSet FOLLOW_rangeExprType_in_rangeExpr2977 = new BitSet(new long[]{0x0200000000000000L});
  public static final BitSet FOLLOW_LPAREN_in_rangeExpr2979 = new BitSet(new long[]{0x0000000000000000L, 0x0000000040000000L});
  public static final BitSet FOLLOW_variableExpr_in_rangeExpr2981 = new BitSet(new long[]{0x0000000000000000L, 0x0000000000080000L});
  public static final BitSet FOLLOW_RPAREN_in_rangeExpr2983 = new BitSet(new long[]{0x0000000000000002L});
  public static final BitSet FOLLOW_RANGEBEGIN_in_rangeExprType3006 = new BitSet(new long[]{0x0000000000000002L});
  public static final BitSet FOLLOW_RANGEEND_in_rangeExprType3015 = new BitSet(new long[]{0x0000000000000002L});
  public static final BitSet FOLLOW_LENGTH_in_lengthExpr3037 = new BitSet(new long[]{0x0200000000000000L});
  public static final BitSet FOLLOW_LPAREN_in_lengthExpr3039 = new BitSet(new long[]{0x3608100A003B8600L, 0x000000005605E82EL});
  public static final BitSet FOLLOW_expr_in_lengthExpr3041 = new BitSet(new long[]{0x0000000000000000L, 0x0000000000080000L});
  public static final BitSet FOLLOW_RPAREN_in_lengthExpr3043 = new BitSet(new long[]{0x0000000000000002L});
  public static final BitSet FOLLOW_NEXTVALUE_in_nextvalueExpr3066 = new BitSet(new long[]{0x0200000000000000L});
  public static final BitSet FOLLOW_LPAREN_in_nextvalueExpr3068 = new BitSet(new long[]{0x3608100A003B8600L, 0x000000005605E82EL});
  public static final BitSet FOLLOW_expr_in_nextvalueExpr3070 = new BitSet(new long[]{0x0000000000000000L, 0x0000000000080000L});
  public static final BitSet FOLLOW_RPAREN_in_nextvalueExpr3072 = new BitSet(new long[]{0x0000000000000002L});
  public static final BitSet FOLLOW_CASE_in_caseExpr3095 = new BitSet(new long[]{0x3608100A003B8600L, 0x000000025605E82EL});
  public static final BitSet FOLLOW_expr_in_caseExpr3103 = new BitSet(new long[]{0x0000000000000000L, 0x0000000200000000L});
  public static final BitSet FOLLOW_WHEN_in_caseExpr3116 = new BitSet(new long[]{0x3608100A003B8600L, 0x000000005605E82EL});
  public static final BitSet FOLLOW_expr_in_caseExpr3122 = new BitSet(new long[]{0x0000000000000000L, 0x0000000008000000L});
  public static final BitSet FOLLOW_THEN_in_caseExpr3124 = new BitSet(new long[]{0x3608100A003B8600L, 0x000000005605E82EL});
  public static final BitSet FOLLOW_expr_in_caseExpr3130 = new BitSet(new long[]{0x00000000C0000000L, 0x0000000200000000L});
  public static final BitSet FOLLOW_ELSE_in_caseExpr3143 = new BitSet(new long[]{0x3608100A003B8600L, 0x000000005605E82EL});
  public static final BitSet FOLLOW_expr_in_caseExpr3149 = new BitSet(new long[]{0x0000000080000000L});
  public static final BitSet FOLLOW_END_in_caseExpr3160 = new BitSet(new long[]{0x0000000000000002L});
  public static final BitSet FOLLOW_AT_SIGN_in_pathIdentifier3192 = new BitSet(new long[]{0x0000100000000000L, 0x0000000000002000L});
  public static final BitSet FOLLOW_IDENTIFIER_in_pathIdentifier3211 = new BitSet(new long[]{0x0000000020000002L, 0x0000000000800000L});
  public static final BitSet FOLLOW_QUOTED_IDENTIFIER_in_pathIdentifier3227 = new BitSet(new long[]{0x0000000020000002L, 0x0000000000800000L});
  public static final BitSet FOLLOW_pathIdentifierPart_in_pathIdentifier3249 = new BitSet(new long[]{0x0000000000000002L});
  public static final BitSet FOLLOW_AT_SIGN_in_pathIdentifierPart3298 = new BitSet(new long[]{0x0000100000000000L, 0x0000000000002000L});
  public static final BitSet FOLLOW_IDENTIFIER_in_pathIdentifierPart3321 = new BitSet(new long[]{0x0000000020000002L, 0x0000000000800000L});
  public static final BitSet FOLLOW_QUOTED_IDENTIFIER_in_pathIdentifierPart3343 = new BitSet(new long[]{0x0000000020000002L, 0x0000000000800000L});
  public static final BitSet FOLLOW_pathIdentifierPart_in_pathIdentifierPart3371 = new BitSet(new long[]{0x0000000000000002L});
  public static final BitSet FOLLOW_ASTERISK_in_pathIdentifierPart3384 = new BitSet(new long[]{0x0000000000000002L});
  public static final BitSet FOLLOW_AND_in_andOrOperator3412 = new BitSet(new long[]{0x0000000000000002L});
  public static final BitSet FOLLOW_OR_in_andOrOperator3420 = new BitSet(new long[]{0x0000000000000002L});
  public static final BitSet FOLLOW_EQUAL_in_comparisonOperator3440 = new BitSet(new long[]{0x0000000000000002L});
  public static final BitSet FOLLOW_NOT_EQUAL_in_comparisonOperator3460 = new BitSet(new long[]{0x0000000000000002L});
  public static final BitSet FOLLOW_LESS_in_comparisonOperator3476 = new BitSet(new long[]{0x0000000000000002L});
  public static final BitSet FOLLOW_GREATER_in_comparisonOperator3497 = new BitSet(new long[]{0x0000000000000002L});
  public static final BitSet FOLLOW_LESS_OR_EQUAL_in_comparisonOperator3515 = new BitSet(new long[]{0x0000000000000002L});
  public static final BitSet FOLLOW_GREATER_OR_EQUAL_in_comparisonOperator3527 = new BitSet(new long[]{0x0000000000000002L});
  public static final BitSet FOLLOW_PLUS_in_arithmeticOperator3547 = new BitSet(new long[]{0x0000000000000002L});
  public static final BitSet FOLLOW_MINUS_in_arithmeticOperator3560 = new BitSet(new long[]{0x0000000000000002L});
  public static final BitSet FOLLOW_ASTERISK_in_arithmeticOperator3572 = new BitSet(new long[]{0x0000000000000002L});
  public static final BitSet FOLLOW_DIV_in_arithmeticOperator3581 = new BitSet(new long[]{0x0000000000000002L});
  public static final BitSet FOLLOW_MOD_in_arithmeticOperator3595 = new BitSet(new long[]{0x0000000000000002L});
  public static final BitSet FOLLOW_EXP_in_arithmeticOperator3609 = new BitSet(new long[]{0x0000000000000002L});
  public static final BitSet FOLLOW_BITAND_in_arithmeticOperator3623 = new BitSet(new long[]{0x0000000000000002L});
  public static final BitSet FOLLOW_BITOR_in_arithmeticOperator3634 = new BitSet(new long[]{0x0000000000000002L});
}
