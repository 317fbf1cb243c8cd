package com.dravivo.connectionbus.util

trait SqlWriter {
  def idOpenChar: String
  def idCloseChar: String

  implicit class SqlBuilder(val sc: StringContext) {

    // This function is called when the user uses the `sql` interpolator.
    def sql(args: Any*): String = {

      // Gets inserted on the position of the `${}`.
      // Checks if we need to wrap it with quotes.
      def combine(s: String, arg: Any): String = {
        // The string ends with a backtick, so the argument is quoted as an identifier.
        val hasQuote = s.nonEmpty && s.last == '`'

        if (hasQuote) {
          s.init + quoteId(arg) //Removes the backtick from the string
        } else {
          s + arg
        }
      }

      val strings = sc.parts

      // parts always has one more element than args, hence init zipped and last appended:
      // sql"SELECT `$c FROM t" yields "SELECT " + quoteId(c) + " FROM t".
      strings.init.zip(args).map(x => combine(x._1, x._2)).mkString + strings.last
    }
  }

  def quoteId(a: Any) = idOpenChar + a.toString + idCloseChar
}

object SqlWriter {
  private val NamePattern = "[A-Za-z0-9_$#]+".r

  /**
   * Names of tables, columns and constraints are written into SQL between identifier quotes
   * without escaping (see quoteId), so only letters, digits, '_', '$' and '#' are allowed in them.
   * Throws IllegalArgumentException for any other name.
   */
  def validateName(name: String): Unit = {
    if (name == null || !NamePattern.matches(name))
      throw new IllegalArgumentException(s"Invalid database object name: '$name'")
  }
}
