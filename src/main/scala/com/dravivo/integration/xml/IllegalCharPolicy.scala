package com.dravivo.integration.xml

import com.dravivo.logging.ILogNode

/**
 * What to do with characters that XML 1.0 does not allow in a document (control characters other
 * than tab, line feed and carriage return, lone surrogates, U+FFFE and U+FFFF) in text written out.
 */
sealed trait IllegalCharPolicy {
  /** The text as it may be written. */
  def apply(text: String): String
}

object IllegalCharPolicy {

  def isLegal(c: Char): Boolean =
    c == '\t' || c == '\n' || c == '\r' || (c >= 0x20 && c <= 0xD7FF) || (c >= 0xE000 && c <= 0xFFFD)

  /** Index of the first illegal character of the text, -1 if none (surrogate pairs are legal). */
  def firstIllegal(text: String): Int = {
    var i = 0
    while (i < text.length) {
      val c = text.charAt(i)
      if (Character.isHighSurrogate(c) && i + 1 < text.length && Character.isLowSurrogate(text.charAt(i + 1))) i += 2
      else if (isLegal(c) && !Character.isSurrogate(c)) i += 1
      else return i
    }
    -1
  }
}

/** Refuses text with an illegal character: writing fails. */
case object FailOnIllegalChar extends IllegalCharPolicy {
  override def apply(text: String): String = {
    val index = IllegalCharPolicy.firstIllegal(text)
    if (index >= 0)
      throw new IllegalArgumentException(f"Illegal XML character U+${text.charAt(index).toInt}%04X at position $index.")
    text
  }
}

/** Replaces each illegal character with the replacement (U+FFFD, the replacement character; "" drops it) and logs that it did. */
class ReplaceIllegalChars(logger: ILogNode, replacement: String = "\uFFFD") extends IllegalCharPolicy {
  override def apply(text: String): String =
    if (IllegalCharPolicy.firstIllegal(text) < 0) text
    else {
      val builder = new StringBuilder(text.length)
      var i = 0
      while (i < text.length) {
        val c = text.charAt(i)
        if (Character.isHighSurrogate(c) && i + 1 < text.length && Character.isLowSurrogate(text.charAt(i + 1))) {
          builder.append(c).append(text.charAt(i + 1)); i += 2
        } else {
          if (IllegalCharPolicy.isLegal(c) && !Character.isSurrogate(c)) builder.append(c) else builder.append(replacement)
          i += 1
        }
      }
      logger.warn("Illegal XML characters were replaced in the output.")
      builder.toString
    }
}
