/*
 * Parses OQL text by running the lexer and parser over a case-insensitive character stream and
 * then calling parseFunction to pick the grammar rule. Errors the parser collected and
 * RecognitionExceptions it throws are both turned into one DravivoRuntimeException by
 * throwException, so convert either returns the parsed value or throws.
 */
package com.dravivo.queryparser.oql

import com.dravivo.logging.ILogNode
import com.dravivo.systemwideinterfaces.DravivoRuntimeException
import org.antlr.runtime.{CommonTokenStream, RecognitionException}

import scala.jdk.CollectionConverters.ListHasAsScala

/**
 * Parses OQL text with the grammar rule chosen by parseFunction. Any parse error becomes a
 * DravivoRuntimeException whose message starts with description.
 */
class OqlConverter[T](parseFunction: OQLGrammarParser => T, description: String) {

  def convert(logger: ILogNode, oql: String): T = {

    val input = new CaseInsensitiveStringStream(oql)
    val lexer = new OQLGrammarLexer(input)
    val tokens = new CommonTokenStream(lexer)
    val parser = new OQLGrammarParser(tokens)

    val parsedQuery = try {
      val result = parseFunction.apply(parser)

      //throw any encountered parseErrors
      val parseExceptions = parser.getParseExceptions
      if (parseExceptions != null) {
        // throwException always throws, so result is only returned when the parser reports no list
        // of exceptions.
        throwException(parser.getParseExceptions.asScala.toList, oql, parser)
      }
      result
    } catch {
      // A RecognitionException thrown during parsing is formatted as a single-item list.
      case re: RecognitionException => throwException(List(re), oql, parser)
    }

    if (logger.isTraceEnabled) {
      logger.trace(s"Parsed $description text '$oql' to '$parsedQuery'")
    }
    parsedQuery
  }

  private def throwException(res: List[RecognitionException], oql: String, parser: OQLGrammarParser) = {
    val builder = new StringBuilder
    builder.append(s"$description cannot be parsed: ${oql}")

    res.foreach(re => {
      builder.append(System.lineSeparator())
      builder.append("Error on line ").append(re.line)
      builder.append(" character ").append(re.charPositionInLine)
      builder.append(": ")
      builder.append(parser.getErrorMessage(re, parser.getTokenNames))
    })

    throw new DravivoRuntimeException(builder.toString)
  }

}
