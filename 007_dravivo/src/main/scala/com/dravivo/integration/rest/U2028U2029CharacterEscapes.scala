package com.dravivo.integration.rest

import java.util.Arrays.copyOf

import com.fasterxml.jackson.core.SerializableString
import com.fasterxml.jackson.core.io.CharacterEscapes

/**
  * JSON character escapes that, besides the standard JSON escapes, also escape
  * U+2028 LINE SEPARATOR and U+2029 PARAGRAPH SEPARATOR, which are line-breaking
  * characters in JavaScript.
  */
class U2028U2029CharacterEscapes extends CharacterEscapes {

  private val lineSeparatorUnicode = 8232
  private val paragraphSeparatorUnicode = 8233
  private val defaultEscapeSequence = None

  /**
   * The copy is padded with zeros, meaning no escape, up to length 8234, so index 8233 exists.
   */
  private val escapes: Array[Int] = copyOf(CharacterEscapes.standardAsciiEscapesForJSON, paragraphSeparatorUnicode + 1)
  escapes(lineSeparatorUnicode) = CharacterEscapes.ESCAPE_STANDARD
  escapes(paragraphSeparatorUnicode) = CharacterEscapes.ESCAPE_STANDARD

  override def getEscapeCodesForAscii(): Array[Int] = escapes

  /**
   * No entry uses ESCAPE_CUSTOM, so no custom sequence is needed, and this returns null.
   */
  override def getEscapeSequence(paramInt: Int): SerializableString = defaultEscapeSequence.orNull

}
