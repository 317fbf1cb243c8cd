package com.dravivo.integration.exporter

import java.io.ByteArrayOutputStream
import java.math.BigDecimal

import com.dravivo.basis.value.DravivoValue
import com.dravivo.integration.internal.{ExportResult, InternalIntegration}
import com.dravivo.integration.json.JsonPath
import com.dravivo.integration.mapping.Path
import com.dravivo.integration.model.mappings.{ModelMappingElement, ModelValueMappingElement}
import com.dravivo.integration.model.stream.StoredByteArrayInputStream
import com.dravivo.integration.model.xmlschemas.ModelXmlPrimitiveType
import com.dravivo.logging.ILogNode
import com.dravivo.systemwideinterfaces.DravivoRuntimeException
import com.dravivo.systemwideinterfaces.core.IContext
import com.fasterxml.jackson.core.{JsonFactory, JsonGenerator}

/**
 * An export to JSON: the elements' paths (their JsonPath, e.g. "(Object)|orders|(Array)|(Object)|total")
 * say where each value goes; a step "(Object)" is a JSON object, "(Array)" an array, any other step
 * the name of a member. The document is not validated (JSON mappings carry no schema here).
 */
class JsonExporter(protected val logger: ILogNode,
                   protected val integration: InternalIntegration,
                   protected val context: IContext,
                   protected val exportMappingName: String,
                   protected val writer: ExportWriter,
                   protected val useBinaryOptimization: Boolean = false) extends Exporter {

  override protected def validate(): Unit = ()

  override protected def getPath(element: ModelMappingElement): Path = Path.parse(element.getJsonPath)
}

object JsonExporter {
  /** Exports the value with the JSON export mapping; gives the bytes (UTF-8). */
  def exportToBytes(integration: InternalIntegration, logger: ILogNode, context: IContext, exportMappingName: String,
                    value: Option[DravivoValue], shouldValidate: Boolean): ExportResult = {
    val exporter = new JsonExporter(logger, integration, context, exportMappingName, new JsonExportWriter)
    try ExportResult(exporter.exportToStream(value, shouldValidate).bytes)
    finally exporter.close()
  }
}

/** Writes an export as JSON, following the element paths (see JsonExporter). */
class JsonExportWriter extends ExportWriter {

  private val output = new ByteArrayOutputStream()
  private val json: JsonGenerator = new JsonFactory().createGenerator(output)
  private var finished = false

  /** The member name the path ends in before its last step, if the step before is no structure step (root, array). */
  private def memberName(path: Path, ofContainer: Boolean): Option[String] = {
    val steps = if (ofContainer) path.steps else path.parentPath.steps
    steps.lastOption.filterNot(step => step == JsonPath.ArrayPathName || step == JsonPath.ObjectPathName || step == JsonPath.WrapperPathName)
  }

  private def path(mapping: ModelMappingElement): Path = Path.parse(mapping.getJsonPath)

  override def writeStartContainer(path: Path): Unit = {
    memberName(path.parentPath, ofContainer = true).foreach(json.writeFieldName)
    json.writeStartArray()
  }

  override def writeEndContainer(): Unit = json.writeEndArray()

  override def writeStartObject(mapping: ModelMappingElement): Unit = {
    memberName(path(mapping), ofContainer = false).foreach(json.writeFieldName)
    json.writeStartObject()
  }

  override def writeEndObject(mapping: ModelMappingElement): Unit = json.writeEndObject()

  override def writeNull(mapping: ModelMappingElement): Unit = {
    memberName(path(mapping), ofContainer = true).foreach(json.writeFieldName)
    json.writeNull()
  }

  override def writeValue(value: String): Unit = json.writeString(value)

  override def writeValue(valueMapping: ModelValueMappingElement, value: String): Unit = {
    memberName(path(valueMapping), ofContainer = true).foreach(json.writeFieldName)
    valueMapping.getXmlPrimitiveType match {
      case ModelXmlPrimitiveType.BOOLEAN => json.writeBoolean(value.toBoolean)
      case ModelXmlPrimitiveType.INTEGER | ModelXmlPrimitiveType.LONG | ModelXmlPrimitiveType.DECIMAL |
           ModelXmlPrimitiveType.FLOAT | ModelXmlPrimitiveType.DOUBLE => json.writeNumber(new BigDecimal(value))
      case _ => json.writeString(value)
    }
  }

  override def writeAnyTypeValue(valueMapping: ModelValueMappingElement, value: String): Unit = writeValue(valueMapping, value)

  override def writeAttribute(valueMapping: ModelValueMappingElement, value: String): Unit = writeValue(valueMapping, value)

  override def writeAttachment(valueMapping: ModelValueMappingElement, value: String): Unit = writeValue(valueMapping, value)

  override def toInputStream: StoredByteArrayInputStream = {
    close()
    StoredByteArrayInputStream(output.toByteArray)
  }

  override def close(): Unit = if (!finished) { finished = true; json.close() }

  override def toString: String = { json.flush(); output.toString("UTF-8") }
}

/** The export of a mapping in the format asked for: JSON (the default); XML exports are not written here. */
object Exporters {
  def exportToBytes(integration: InternalIntegration, logger: ILogNode, context: IContext, exportMappingName: String,
                    value: Option[DravivoValue], shouldValidate: Boolean, contentType: Option[String]): ExportResult =
    contentType.map(_.toLowerCase) match {
      case Some(t) if t.contains("xml") =>
        throw new DravivoRuntimeException(s"The export mapping '$exportMappingName' can't write XML: only JSON exports are supported.")
      case _ => JsonExporter.exportToBytes(integration, logger, context, exportMappingName, value, shouldValidate)
    }
}
