package com.dravivo.queryparser.oql

import org.antlr.runtime.{ANTLRStringStream, CharStream}

/**
 * Character input for the OQL lexer that looks ahead in upper case, so the lexer's upper-case
 * keywords match however the query is written. Token texts keep the case of the input.
 */
class CaseInsensitiveStringStream(input: String) extends ANTLRStringStream(input) {

  override def LA(i: Int): Int = {
    val c = super.LA(i)
    if (c == CharStream.EOF) c else Character.toUpperCase(c)
  }
}
