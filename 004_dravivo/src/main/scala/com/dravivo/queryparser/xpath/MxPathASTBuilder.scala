/*
 * Builds an MxPathQuery from text by parsing from the mxPathQuery rule and then reading the query
 * that a new listener stored.
 */
package com.dravivo.queryparser.xpath

import com.dravivo.datastorage.xpath._
import com.dravivo.languages.ASTBuilder
import com.dravivo.languages.parsers.{MxPathLexer, MxPathParser}

class MxPathASTBuilder {

  def buildMxPathQueryAST(query: String): MxPathQuery = {
    val listener = new MxPathListenerImpl()
    ASTBuilder.buildAST[MxPathQuery, MxPathLexer, MxPathParser](query, x => new MxPathLexer(x), x => new MxPathParser(x), _.mxPathQuery(), listener)
    listener.mxPathQuery
  }

}
