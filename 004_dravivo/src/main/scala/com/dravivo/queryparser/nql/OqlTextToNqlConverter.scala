/*
 * Parses OQL text with the OQL lexer and parser into a query plan, collects the result through a
 * grammar listener and logs the mapping at trace level.
 */
package com.dravivo.queryparser.nql

import com.dravivo.languages.ASTBuilder.buildAST
import com.dravivo.languages.parsers.{OQLGrammarLexer, OQLGrammarParser}
import com.dravivo.logging.ILogNode

object OqlTextToNqlConverter {

  def convert(logger: ILogNode, oql: String): com.dravivo.datastorage.query.plans.Query = {
    val listener = new OQLGrammarListenerImpl()
    buildAST[
      com.dravivo.datastorage.query.plans.Query,
      OQLGrammarLexer,
      OQLGrammarParser
    ](
      oql,
      chars => new OQLGrammarLexer(chars),
      tokens => new OQLGrammarParser(tokens),
      parser => parser.oqlQuery(),
      listener
    )
    // The value buildAST returns is not used; the query is read from the listener passed to it.
    val parsedQuery = listener.queryResult
    if (logger.isTraceEnabled) {
      logger.trace(s"Parsed OQL query text '$oql' to '$parsedQuery'")
    }
    parsedQuery
  }

}
