package com.dravivo.shared.util

/** Null-safe string helpers. */
object StringUtils {

  def isEmpty(s: CharSequence): Boolean = s == null || s.length == 0

  def isNotEmpty(s: CharSequence): Boolean = !isEmpty(s)

  /** True for null, empty or whitespace-only text. */
  def isBlank(s: CharSequence): Boolean = s == null || s.toString.trim.isEmpty

  def isNotBlank(s: CharSequence): Boolean = !isBlank(s)

  /** The text with every occurrence of ch removed; null stays null. */
  def remove(s: String, ch: Char): String =
    if (isEmpty(s) || s.indexOf(ch) < 0) s else s.filterNot(_ == ch)

  /** The text after the first occurrence of separator; "" when it does not occur; null stays null. */
  def substringAfter(s: String, separator: String): String =
    if (isEmpty(s)) s
    else if (separator == null) ""
    else {
      val pos = s.indexOf(separator)
      if (pos < 0) "" else s.substring(pos + separator.length)
    }

  /** The text after the last occurrence of separator; "" when it does not occur; null stays null. */
  def substringAfterLast(s: String, separator: String): String =
    if (isEmpty(s)) s
    else if (isEmpty(separator)) ""
    else {
      val pos = s.lastIndexOf(separator)
      if (pos < 0 || pos == s.length - separator.length) "" else s.substring(pos + separator.length)
    }

  /** The text before the last occurrence of separator; the whole text when it does not occur. */
  def substringBeforeLast(s: String, separator: String): String =
    if (isEmpty(s) || isEmpty(separator)) s
    else {
      val pos = s.lastIndexOf(separator)
      if (pos < 0) s else s.substring(0, pos)
    }

  /**
   * Replaces the XML entities &lt; &gt; &amp; &quot; &apos; and numeric character references
   * (&#NN; and &#xHH;) by the characters they stand for; unknown entities stay as they are.
   */
  def unescapeXml(s: String): String =
    if (s == null || s.indexOf('&') < 0) s
    else {
      val out = new java.lang.StringBuilder(s.length)
      var i = 0
      while (i < s.length) {
        val c = s.charAt(i)
        val end = if (c == '&') s.indexOf(';', i + 1) else -1
        if (end > i + 1) {
          val entity = s.substring(i + 1, end)
          val replacement: Option[String] = entity match {
            case "lt" => Some("<")
            case "gt" => Some(">")
            case "amp" => Some("&")
            case "quot" => Some("\"")
            case "apos" => Some("'")
            case e if e.startsWith("#x") || e.startsWith("#X") => codePoint(e.substring(2), 16)
            case e if e.startsWith("#") => codePoint(e.substring(1), 10)
            case _ => None
          }
          replacement match {
            case Some(r) =>
              out.append(r)
              i = end + 1
            case None =>
              out.append(c)
              i += 1
          }
        } else {
          out.append(c)
          i += 1
        }
      }
      out.toString
    }

  private def codePoint(digits: String, radix: Int): Option[String] =
    try {
      val cp = Integer.parseInt(digits, radix)
      if (Character.isValidCodePoint(cp)) Some(new String(Character.toChars(cp))) else None
    } catch {
      case _: NumberFormatException => None
    }
}
