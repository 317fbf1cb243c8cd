/*
 * Gives JSON serializers a per-instance Jackson factory set with JsonCharacterEscapes, and
 * generate, which builds a generator over a writer and runs the callback within
 * AutoCloseableUtil.using.
 */
package com.dravivo.integration.rest.odata.serialization

import java.io.Writer

import com.fasterxml.jackson.core.JsonFactory
import com.fasterxml.jackson.core.JsonGenerator
import com.dravivo.integration.util.AutoCloseableUtil

trait JsonSerializationBase {

  private val factory = new JsonFactory().setCharacterEscapes(JsonCharacterEscapes)

  protected def generate(writer: Writer)(f: JsonGenerator => Unit): Unit = {
    AutoCloseableUtil.using(factory.createGenerator(writer))(f)
  }

}
