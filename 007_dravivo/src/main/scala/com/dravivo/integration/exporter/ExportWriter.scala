/*
 * Declares the writer interface an export drives to produce its output, one call at a time:
 * containers, objects, nulls, plain or typed values, attributes and attachments. Start and end
 * calls come in container and object pairs, and the finished result is read back through
 * toInputStream.
 */
package com.dravivo.integration.exporter

import com.dravivo.integration.mapping.Path
import com.dravivo.integration.model.mappings.{ModelMappingElement, ModelValueMappingElement}
import com.dravivo.integration.model.stream.StoredByteArrayInputStream

trait ExportWriter extends AutoCloseable {
  def writeStartContainer(path: Path): Unit
  def writeEndContainer(): Unit
  def writeStartObject(mapping: ModelMappingElement): Unit
  def writeEndObject(mapping: ModelMappingElement): Unit
  def writeNull(mapping: ModelMappingElement): Unit
  def writeValue(value: String): Unit
  def writeValue(valueMapping: ModelValueMappingElement, value: String): Unit
  def writeAnyTypeValue(valueMapping: ModelValueMappingElement, value: String): Unit
  def writeAttribute(valueMapping: ModelValueMappingElement, value: String): Unit
  def writeAttachment(valueMapping: ModelValueMappingElement, value: String): Unit
  /**
   * Returns the written output as a StoredByteArrayInputStream; as an AutoCloseable, the writer
   * should still be closed afterwards.
   */
  def toInputStream: StoredByteArrayInputStream
}
