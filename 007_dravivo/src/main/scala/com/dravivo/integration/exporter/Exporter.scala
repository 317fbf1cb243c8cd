/*
 * Walks an export mapping tree from its root and feeds the chosen objects and attribute values, in
 * order, into a shared ExportWriter. Implementations supply the path of each mapping element and
 * the validation step. export starts at the first root mapping element, and handleObjectMapping
 * resolves the objects for each object mapping from the passed parameter, an association lookup or
 * a microflow. exportObject then writes start and end markers around the object's values and its
 * recursively handled child mappings. Missing objects or values go to exportNull, which skips,
 * writes a null or throws, depending on the mapping's null value option and optionality.
 */
package com.dravivo.integration.exporter

import com.dravivo.basis.component.InternalCore
import com.dravivo.basis.value._
import com.dravivo.integration.exporter.AssociationRetriever._
import com.dravivo.integration.internal.InternalIntegration
import com.dravivo.integration.mapping.Path
import com.dravivo.integration.model.exportmappings.ModelExportMapping
import com.dravivo.integration.model.mappings.{ModelElementType, ModelObjectHandlingEnum, ModelObjectMappingElement, ModelValueMappingElement}
import com.dravivo.integration.model.microflows.ModelNullValueOption
import com.dravivo.integration.model.mappings.ModelMappingElement
import com.dravivo.integration.model.stream.StoredByteArrayInputStream
import com.dravivo.integration.model.xmlschemas.ModelXmlPrimitiveType
import com.dravivo.integration.util.AutoCloseableUtil.using
import com.dravivo.integration.util.CastExtensions.SafeCast
import com.dravivo.integration.util.IteratorUtil._
import com.dravivo.integration.util.DravivoObjectUtil._
import com.dravivo.integration.util.DravivoValueUtil._
import com.dravivo.integration.util.NumericFormatter
import com.dravivo.logging.ILogNode
import com.dravivo.systemwideinterfaces.DravivoRuntimeException
import com.dravivo.systemwideinterfaces.core.{IContext, IDravivoObject}
import com.dravivo.util.paths.Paths
import org.apache.commons.lang3.StringUtils

import scala.annotation.tailrec
import scala.jdk.CollectionConverters._

/**
 * The abstract vals below are read while this trait's own fields initialise, so each must already
 * be set when the trait body runs.
 */
trait Exporter extends AutoCloseable {

  protected val logger: ILogNode
  protected val integration: InternalIntegration
  protected val context: IContext
  protected val exportMappingName: String
  protected val writer: ExportWriter
  protected val useBinaryOptimization: Boolean

  protected val core: InternalCore = integration.core
  protected val exportMapping: ModelExportMapping = integration.model.exportMappings(exportMappingName)

  protected val initialPath = Path()
  /**
   * Only the first root mapping element is exported; any further root elements are ignored.
   */
  protected val rootMapping: ModelObjectMappingElement = exportMapping.getRootMappingElements.get(0)

  /**
   * Read by exportListOfObjects and exportNull to decide how empty lists and missing values are
   * written.
   */
  private val nullValueOption = exportMapping.getNullValueOption
  private val bestMappingFinder = new BestMappingFinder(core)

  override def close(): Unit = writer.close()

  protected def validate(): Unit

  protected def getPath(element: ModelMappingElement): Path

  /**
   * The walk starts with no parent object, an empty stack of ancestor objects and an empty
   * retriever; objectsToExport reaches only mappings whose object handling is PARAMETER.
   */
  def export(objectsToExport: Option[DravivoValue], shouldValidate: Boolean = false): Unit = {
    handleObjectMapping(rootMapping, parentObject = None, initialPath, microflowParameters = Vector(),
      objectsToExport, AssociationRetriever.empty)

    // Dumps the whole written output only when tracing is on, so the string is not built
    // otherwise.
    if (logger.isTraceEnabled()) {
      logger.trace(writer.toString)
    }

    // Validation runs only after the full document has been written.
    if (shouldValidate) {
      validate()
    }
  }

  def exportToStream(objectsToExport: Option[DravivoValue], shouldValidate: Boolean = false): StoredByteArrayInputStream = {
    export(objectsToExport, shouldValidate)
    // Returns what export wrote, so a second call on the same exporter would read a writer that
    // already holds the first export.
    writer.toInputStream
  }

  private def handleObjectMapping(objectMapping: ModelObjectMappingElement, parentObject: Option[IDravivoObject],
                                  currentPath: Path, microflowParameters: Vector[IDravivoObject],
                                  parameterObjects: Option[DravivoValue], retriever: AssociationRetriever): Unit = {
    // An entity-less mapping pushes no object of its own: it writes its children from the parent's
    // object and leaves the ancestor stack unchanged.
    objectMapping.getEntity match {
      case "" =>
        exportObject(objectMapping, parentObject, microflowParameters, parameterObjects, retriever)
      case entityName =>
        val resolvedDravivoObjects = getDravivoObjects(objectMapping, parentObject, microflowParameters, parameterObjects, retriever)
        // FIND keeps the retriever handed down from above; any other handling builds a new
        // retriever from the objects resolved here for the mappings below.
        val updatedRetriever = objectMapping.getObjectHandling match {
          case ModelObjectHandlingEnum.FIND => retriever
          case _ => AssociationRetriever(core, context, objectMapping, resolvedDravivoObjects)
        }

        resolvedDravivoObjects match {
          case Some(ObjectValue(value, _)) =>
            // The object is pushed to the front of the stack, so index 0 always holds the nearest
            // exported ancestor.
            exportObject(objectMapping, Some(value), value +: microflowParameters, parameterObjects, updatedRetriever)
          case Some(ListValue(value, _)) =>
            exportListOfObjects(objectMapping, value.asScala.toSeq, currentPath, microflowParameters, parameterObjects, updatedRetriever)
          // Covers both a None result and any other value kind, and routes them to null handling.
          case _ =>
            exportNull(objectMapping)
        }
    }
  }

  /**
   * Example: at current path a, a mapping at a/b/c has parent a/b, which differs from a, so a
   * container a/b is opened around the object. A mapping at a/b has parent a and gets no
   * container.
   */
  private def withContainer(objectMapping: ModelObjectMappingElement, path: Path)(writeObject: () => Unit): Unit = {
    val nextPath = getPath(objectMapping)
    val hasExtraStep = !nextPath.isEmpty && nextPath != path && nextPath.parentPath != path
    if (hasExtraStep) {
      val pathWithExtraStep = nextPath.parentPath
      writer.writeStartContainer(pathWithExtraStep)
      writeObject()
      writer.writeEndContainer()
    } else {
      writeObject()
    }
  }

  private def exportListOfObjects(objectMapping: ModelObjectMappingElement, dravivoObjects: Seq[IDravivoObject],
                                  currentPath: Path, microflowParameters: Vector[IDravivoObject],
                                  parameterObjects: Option[DravivoValue], retriever: AssociationRetriever): Unit = {
    // A mapping whose container is not another mapping element is treated as the root.
    val isRoot = !objectMapping.getContainer.isInstanceOf[ModelMappingElement]
    val leaveOut = dravivoObjects.isEmpty && nullValueOption == ModelNullValueOption.LEAVEOUTELEMENT
    // An empty list under LEAVEOUTELEMENT writes nothing below the root. At the root the container
    // is still written, only left empty.
    if (!isRoot && leaveOut) {
      // Drop redundant (null or empty list) construct
    } else {
      withContainer(objectMapping, currentPath) { () =>
        if (!leaveOut) {
          dravivoObjects.foreach { dravivoObject =>
            // Each list item is pushed onto the ancestor stack separately, so its children and
            // microflow parameters see that item as level 1.
            exportObject(objectMapping, Some(dravivoObject), dravivoObject +: microflowParameters, parameterObjects, retriever)
          }
        }
      }
    }
  }

  private def exportObject(objectMapping: ModelObjectMappingElement, dravivoObject: Option[IDravivoObject],
                           microflowParameters: Vector[IDravivoObject], parameterObjects: Option[DravivoValue],
                           retriever: AssociationRetriever): Unit = {
    // The finder may return a different mapping than the one given, and when it returns none,
    // nothing at all is written for this object.
    val bestObjectMapping = bestMappingFinder.find(Some(objectMapping), dravivoObject)
    bestObjectMapping.foreach { bestObjectMapping =>
      writer.writeStartObject(bestObjectMapping)

      bestObjectMapping.getChildren.asScala.foreach {
        case valueMapping: ModelValueMappingElement =>
          exportValue(valueMapping, dravivoObject.get)
        case childObjectMapping: ModelObjectMappingElement =>
          // The child's current path is the path of the mapping actually chosen, which
          // withContainer compares against.
          val path = getPath(bestObjectMapping)
          handleObjectMapping(childObjectMapping, dravivoObject, path, microflowParameters, parameterObjects, retriever)
      }

      writer.writeEndObject(bestObjectMapping)
    }
  }

  private def exportValue(valueMapping: ModelValueMappingElement, dravivoObject: IDravivoObject): Unit = {
    getValue(valueMapping, dravivoObject) match {
      case None => exportNull(valueMapping)
      case Some(value) =>
        // Content takes precedence over attribute, and both take precedence over the primitive
        // type; binary values go out as attachments only when useBinaryOptimization is set.
        if (valueMapping.getIsContent) {
          writer.writeValue(value)
        } else if (valueMapping.getIsXmlAttribute) {
          writer.writeAttribute(valueMapping, value)
        } else {
          valueMapping.getXmlPrimitiveType match {
            case ModelXmlPrimitiveType.ANYTYPE =>
              writer.writeAnyTypeValue(valueMapping, value)
            case ModelXmlPrimitiveType.BINARY if useBinaryOptimization =>
              writer.writeAttachment(valueMapping, value)
            case _ =>
              writer.writeValue(valueMapping, value)
          }
        }
    }
  }

  /**
   * Choice and inheritance mappings have their own rules; every other mapping is resolved through
   * Optionality into skip, write null or throw.
   */
  private def exportNull(mapping: ModelMappingElement): Unit = {
    mapping.getElementType match {
      case ModelElementType.CHOICE => handleNullChoiceMapping(mapping.asInstanceOf[ModelObjectMappingElement])
      case ModelElementType.INHERITANCE => handleNullInheritanceMapping(mapping.asInstanceOf[ModelObjectMappingElement])
      case _ =>
        Optionality(nullValueOption, mapping) match {
          case IsOptional => // do not export
          case IsNillable => writer.writeNull(mapping)
          case IsRequired => throwNullNotAllowed(mapping)
        }
    }
  }

  private def throwNullNotAllowed(mapping: ModelMappingElement): Unit = {
    val path = getPath(mapping).fullPath
    val details = mapping match {
      // For value mappings the message also names the attribute, to pinpoint the failing field.
      case valueMapping: ModelValueMappingElement => s"$path attribute: ${valueMapping.getAttribute}"
      case _ => s"$path"
    }
    throw new DravivoRuntimeException("Exporting an empty object is not allowed when element is neither optional nor nillable " +
      s"($details)")
  }

  private def handleNullChoiceMapping(mapping: ModelObjectMappingElement): Unit = {
    // A choice that may occur zero times is silently skipped. Otherwise the children's optionality
    // decides, and a nillable-only choice is rejected outright.
    if (mapping.getMinOccurs != 0) {
      val mappingElements = mapping.getChildren.asScala
      val hasOptionalChild = mappingElements.exists(_.getMinOccurs == 0)
      val hasNillableChild = mappingElements.exists(_.getNillable)
      val path = getPath(mapping).fullPath
      Optionality(nullValueOption, hasOptionalChild, hasNillableChild) match {
        case IsOptional => // do not export
        case IsNillable => throw new DravivoRuntimeException("Exporting an empty object is not supported when choice option element is " +
            s"nillable ($path)")
        case IsRequired  => throw new DravivoRuntimeException("Exporting an empty object is not allowed when choice option element is " +
            s"neither optional nor nillable ($path)")
      }
    }
  }

  private def handleNullInheritanceMapping(mapping: ModelObjectMappingElement): Unit = {
    // The finder is called without an object. If it returns no mapping, nothing is written or
    // thrown, even when the element is required.
    val bestObjectMapping = bestMappingFinder.find(Some(mapping), None)
    Optionality(nullValueOption, mapping) match {
      case IsOptional => // do not export
      case IsNillable => bestObjectMapping.foreach(writer.writeNull)
      case IsRequired =>
        bestObjectMapping.foreach { mapping =>
          val path = getPath(mapping).fullPath
          throw new DravivoRuntimeException("Exporting an empty object is not allowed when element is neither optional nor nillable " +
            s"($path)")
        }
    }
  }

  protected def getValue(valueMapping: ModelValueMappingElement, dravivoObject: IDravivoObject): Option[String] = {
    // Only the attribute name is taken from the mapping's attribute path before the content is
    // read.
    val attributeName = Paths.getAttributeName(valueMapping.getAttribute)

    // An empty converter means the attribute is read directly; any other value names a microflow
    // that converts it.
    if (valueMapping.getConverter == "") {
      getValueByDravivoObject(valueMapping, dravivoObject, attributeName)
    } else {
      getValueByMicroflow(valueMapping, dravivoObject, attributeName)
    }
  }

  private def getValueByMicroflow(valueMapping: ModelValueMappingElement, dravivoObject: IDravivoObject, attributeName: String) = {
    using(dravivoObject.getContent(core, context, attributeName)) { attributeValue =>
      val microflowParameterTypesByName = core.getInputParameters(valueMapping.getConverter).asScala

      // The attribute value is bound to the first key of the converter's input parameter map.
      val microflowParameters = Map(microflowParameterTypesByName.keys.head -> attributeValue)

      using(integration.executeMicroflow(context, valueMapping.getConverter, microflowParameters, false)) { result =>
        // Only a primitive result is formatted; any other result yields None and so goes through
        // null handling.
        result.collectFirst {
          case primitiveValue: PrimitiveValue => getValueString(valueMapping, primitiveValue)
        }
      }
    }
  }

  private def getValueByDravivoObject(valueMapping: ModelValueMappingElement, dravivoObject: IDravivoObject, attributeName: String) = {
    using(dravivoObject.getContent(core, context, attributeName)) { content =>
      content.map(getValueString(valueMapping, _))
    }
  }

  private def getValueString(mapping: ModelValueMappingElement, value: PrimitiveValue): String = {
    value match {
      case DecimalValue(value) =>
        // FLOAT values are first rounded through float precision, e.g. 1.23456789 becomes
        // Float.toString result 1.2345679 before formatting.
        val decimal = if (mapping.getXmlPrimitiveType == ModelXmlPrimitiveType.FLOAT) {
          new java.math.BigDecimal(java.lang.Float.toString(value.floatValue()))
        } else {
          value
        }

        NumericFormatter.formatDecimal(
          value = decimal,
          forcedFractionDigits = mapping.getFractionDigits,
          totalDigits = mapping.getTotalDigits,
          roundingMode = integration.roundingMode
        )
      // Date-times are formatted according to the mapping's primitive type; all other primitives
      // use their string form.
      case dateTime: DateTimeValue => formatDateTime(dateTime, mapping.getXmlPrimitiveType)
      case _ => value.mkString
    }
  }

  private def getDravivoObjects(objectMapping: ModelObjectMappingElement,
                               parentObject: Option[IDravivoObject],
                               microflowParameters: Vector[IDravivoObject],
                               parameterObjects: Option[DravivoValue],
                               retriever: AssociationRetriever): Option[DravivoValue] = {
    objectMapping.getObjectHandling match {
      // PARAMETER hands down the export's input unchanged at every depth.
      case ModelObjectHandlingEnum.PARAMETER => parameterObjects
      // FIND yields None when there is no parent object, which later leads to null handling.
      case ModelObjectHandlingEnum.FIND => parentObject.flatMap(getObjectsByAssociation(objectMapping, _, retriever))
      case ModelObjectHandlingEnum.CUSTOM => getObjectsByMicroflow(objectMapping, microflowParameters)
      // Any other handling value fails with NotImplementedError.
      case _ => throw new NotImplementedError()
    }
  }

  private def getObjectsByAssociation(objectMapping: ModelObjectMappingElement, parentObject: IDravivoObject, retriever: AssociationRetriever): Option[ListValue] = {
    // The retriever is first selected for this mapping and then applied to the parent, giving a
    // list of associated objects.
    asDravivoValue(objectMapping)(retriever(objectMapping)(parentObject))
  }

  private def getObjectsByMicroflow(objectMapping: ModelObjectMappingElement, parameters: Vector[IDravivoObject]): Option[ListValue] = {
    val microflowCall = objectMapping.getMappingMicroflowCall
    // Each microflow parameter is keyed by the text after the last dot of its mapping's parameter
    // name.
    val microflowParameters = microflowCall.getParameterMappings.asScala.toBreakoutMap { parameterMapping =>
      val currentLevelOfParent = parameterMapping.getLevelOfParent
      val actualLevelOfParent = getActualParentLevel(Some(objectMapping), currentLevelOfParent, currentLevelOfParent)
      val parameterName = StringUtils.substringAfterLast(parameterMapping.getParameter, ".")
      // Level 1 maps to index 0, the nearest pushed ancestor, after getActualParentLevel has
      // corrected the level for entity-less mappings.
      parameterName -> ObjectValue(parameters(actualLevelOfParent - 1)).toOption
    }

    asListValue(objectMapping)(integration.executeMicroflow(context, microflowCall.getMicroflow, microflowParameters, holdVariables = false))
  }

  private def asDravivoValue(objectMapping: ModelObjectMappingElement)(associatedObjects: List[IDravivoObject]): Option[ListValue] = {
    asListValue(objectMapping)(Some(ListValue(associatedObjects)))
  }

  private def asListValue(objectMapping: ModelObjectMappingElement)(returnValue: Option[DravivoValue]): Option[ListValue] = {
    // A maxOccurs of -1 means unbounded, so together with values above 1 it marks a repeating
    // element.
    val isMany = objectMapping.getMaxOccurs == -1 || objectMapping.getMaxOccurs > 1
    // A single object is wrapped in a one-element list. An empty list for a non-repeating mapping
    // becomes None, which routes to exportNull instead of writing an empty list.
    val element = returnValue.collect {
      case ObjectValue(value, _) => ListValue(List(value))
      case listValue @ ListValue(value, _) if isMany || !value.isEmpty => listValue
    }
    element
  }

  /**
   * Walks up to count mappings, starting with the given one, and subtracts 1 for each entity-less
   * mapping, since those push nothing onto the ancestor stack. Example: level 2 on a mapping with
   * an entity whose container has none gives 2, then 1, so index 0 is used.
   */
  @tailrec
  private def getActualParentLevel(objectMapping: Option[ModelObjectMappingElement], currentLevelOfParent: Int, count: Int): Int = {
    objectMapping match {
      case Some(o) if count > 0 =>
        val levelOfParent = o.getEntity match {
          case "" => currentLevelOfParent - 1
          case _ =>  currentLevelOfParent
        }
        // A container that is not an object mapping gives None, which ends the walk with the level
        // reached so far.
        val container = SafeCast(o.getContainer).as[ModelObjectMappingElement]
        getActualParentLevel(container, levelOfParent, count - 1)
      case _ => currentLevelOfParent
    }
  }

}
