package com.dravivo.datastorage.oqltree

/**
 * Gives its subclasses the `q"..."` interpolator that writes nodes back as OQL-like text.
 *
 * Besides plain `$arg` substitution the template understands:
 *  - `[ ... ]`: an optional section. It is dropped when an Option argument inside it is None;
 *    otherwise it is written without the brackets.
 *  - `` `$arg ``: the argument is an identifier; it is double-quoted when it is not a plain name.
 *  - `?($arg)`: the argument is put in parentheses unless its text already is parenthesized.
 *  - a sequence argument is written with its elements separated by the last character of the
 *    text before it (`COALESCE(,$args)` gives `COALESCE(a,b)`); a separating space stays in the text.
 * Brackets and quotes in argument values are written as they are.
 */
trait OqlWriter {

  implicit class OqlInterpolator(sc: StringContext) {
    def q(args: Any*): String = OqlWriter.write(sc.parts, args)
  }
}

object OqlWriter {
  private val PlainIdentifier = "[A-Za-z0-9_.$/@]*".r

  private final class Section {
    val text = new StringBuilder
    var dropped = false
  }

  private def quoteIdentifier(s: String): String =
    if (PlainIdentifier.matches(s)) s else "\"" + s.replace("\"", "\"\"") + "\""

  private def parenthesize(s: String): String = {
    val t = s.trim
    if (t.startsWith("(") && t.endsWith(")") && enclosedByOuterPair(t)) t else "(" + t + ")"
  }

  private def enclosedByOuterPair(t: String): Boolean = {
    var depth = 0
    var i = 0
    while (i < t.length - 1) {
      val c = t.charAt(i)
      if (c == '(') depth += 1 else if (c == ')') depth -= 1
      if (depth == 0) return false
      i += 1
    }
    true
  }

  private[oqltree] def write(parts: Seq[String], args: Seq[Any]): String = {
    var stack: List[Section] = List(new Section)

    def appendLiteral(text: String): Unit = text.foreach {
      case '[' => stack = new Section :: stack
      case ']' if stack.tail.nonEmpty =>
        val section = stack.head
        stack = stack.tail
        if (!section.dropped) stack.head.text.append(section.text)
      case c => stack.head.text.append(c)
    }

    def render(value: Any, identifier: Boolean): String = value match {
      case null => "NULL"
      case s: String => if (identifier) quoteIdentifier(s) else s
      case other => other.toString
    }

    var pendingPrefix: String = parts.head
    args.zipWithIndex.foreach { case (arg, i) =>
      var before = pendingPrefix
      var after = parts(i + 1)
      val identifier = before.endsWith("`")
      if (identifier) before = before.dropRight(1)
      val parens = before.endsWith("?(") && after.startsWith(")")
      if (parens) {
        before = before.dropRight(2)
        after = after.drop(1)
      }
      arg match {
        case opt: Option[_] =>
          appendLiteral(before)
          opt match {
            case Some(v) => stack.head.text.append(if (parens) parenthesize(render(v, identifier)) else render(v, identifier))
            case None => stack.head.dropped = true
          }
        case seq: Iterable[_] =>
          val separator = before.lastOption.getOrElse(' ')
          appendLiteral(if (separator.isWhitespace) before else before.dropRight(1))
          val text = seq.map(render(_, identifier)).mkString(separator.toString)
          stack.head.text.append(if (parens) parenthesize(text) else text)
        case v =>
          appendLiteral(before)
          val text = render(v, identifier)
          stack.head.text.append(if (parens) parenthesize(text) else text)
      }
      pendingPrefix = after
    }
    appendLiteral(pendingPrefix)
    // unclosed sections are written as they are
    while (stack.tail.nonEmpty) {
      val section = stack.head
      stack = stack.tail
      if (!section.dropped) stack.head.text.append(section.text)
    }
    stack.head.text.toString
  }
}
