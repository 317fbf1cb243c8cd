package com.dravivo.integration.rest.odata.serialization

import com.fasterxml.jackson.core.io.{CharacterEscapes, SerializedString}
import com.fasterxml.jackson.core.{JsonpCharacterEscapes, SerializableString}

object JsonCharacterEscapes extends CharacterEscapes {
  private val jsonpCharacterEscapes = JsonpCharacterEscapes.instance()

  override def getEscapeCodesForAscii(): Array[Int] = CharacterEscapes.standardAsciiEscapesForJSON

  override def getEscapeSequence(char: Int): SerializableString =
    // JSONP escapes take precedence, then surrogates; null tells Jackson to write the char
    // unchanged.
    Option(jsonpCharacterEscapes.getEscapeSequence(char))
      .orElse(escapeUnicodeSurrogate(char))
      .orNull

  private def escapeUnicodeSurrogate(char: Int): Option[SerializedString] = {
    val isSurrogate = 0xD800 <= char && char <= 0xDFFF
    Option.when(isSurrogate) {
      new SerializedString("\\u" + Integer.toHexString(char).toUpperCase)
    }
  }
}
