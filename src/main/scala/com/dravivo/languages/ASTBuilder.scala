package com.dravivo.languages

import com.dravivo.systemwideinterfaces.DravivoRuntimeException
import org.antlr.v4.runtime._
import org.antlr.v4.runtime.tree.{ParseTree, ParseTreeListener, ParseTreeWalker}

/**
 * Runs an ANTLR 4 lexer and parser over a text and walks the parse tree with a listener, which
 * builds the abstract syntax tree; the caller reads the result from its listener.
 */
object ASTBuilder {

  /**
   * Parses input from startRule and feeds the parse tree to listener. A syntax error stops the parse
   * with a DravivoRuntimeException naming the line and character. T is the type of tree the listener
   * builds; the parse tree is returned.
   */
  def buildAST[T, L <: Lexer, P <: Parser](input: String,
                                           createLexer: CharStream => L,
                                           createParser: TokenStream => P,
                                           startRule: P => ParseTree,
                                           listener: ParseTreeListener): ParseTree = {
    val errorListener = new ThrowingErrorListener(input)
    val lexer = createLexer(CharStreams.fromString(input))
    lexer.removeErrorListeners()
    lexer.addErrorListener(errorListener)
    val parser = createParser(new CommonTokenStream(lexer))
    parser.removeErrorListeners()
    parser.addErrorListener(errorListener)
    val tree = startRule(parser)
    ParseTreeWalker.DEFAULT.walk(listener, tree)
    tree
  }

  private class ThrowingErrorListener(input: String) extends BaseErrorListener {
    override def syntaxError(recognizer: Recognizer[_, _], offendingSymbol: Any, line: Int, charPositionInLine: Int,
                             msg: String, e: RecognitionException): Unit =
      throw new DravivoRuntimeException(s"Query cannot be parsed: $input${System.lineSeparator}" +
        s"Error on line $line character $charPositionInLine: $msg")
  }
}
