package com.dravivo.integration.importer

import java.io.{InputStream, InputStreamReader}
import java.nio.charset.StandardCharsets

import com.dravivo.basis.value.ObjectValue
import com.dravivo.integration.internal.InternalIntegration
import com.dravivo.integration.mapping.Path
import com.dravivo.integration.model.mappings.{ModelMappingElement, ModelObjectHandlingEnum, ModelObjectMappingElement, ModelValueMappingElement}
import com.dravivo.integration.util.DravivoValueUtil
import com.dravivo.model.microflows.ModelCommitEnum
import com.dravivo.systemwideinterfaces.DravivoRuntimeException
import com.dravivo.systemwideinterfaces.core.{IContext, IDravivoObject}
import com.dravivo.util.paths.Paths
import org.json.{JSONArray, JSONObject, JSONTokener}

import scala.jdk.CollectionConverters._
import scala.util.Try

/**
 * An import of a JSON document with an import mapping: each object of the document at the root
 * element's path becomes an object of the element's entity (created, or the mapping's parameter),
 * its members named by the value elements' paths set its attributes, and nested objects and arrays
 * named by child object elements become objects linked to it by the child element's association.
 * At most limit root objects are imported; they and all objects made are committed unless the call
 * says not to. Finding objects by key or by microflow is not done here: such a mapping fails.
 */
class JsonImporter(integration: InternalIntegration, context: IContext, parameter: ImportParameter) {

  private val core = integration.core
  private var made = Vector.empty[IDravivoObject]

  def importStream(stream: InputStream): List[IDravivoObject] = {
    val root = parameter.mapping.getRootMappingElements.asScala.headOption
      .getOrElse(throw new DravivoRuntimeException(s"The import mapping ${parameter.mapping.getQualifiedName} has no root element."))
    val document = new JSONTokener(new InputStreamReader(stream, StandardCharsets.UTF_8)).nextValue()
    val objects = document match {
      case array: JSONArray => jsonObjects(array)
      case obj: JSONObject => Vector(obj)
      case other => throw new DravivoRuntimeException(s"The document holds no JSON object but '$other'.")
    }
    val limited = parameter.limit.map(objects.take).getOrElse(objects)
    val imported = limited.map(importObject(root, _, None)).toList
    if (parameter.commit != ModelCommitEnum.NO && made.nonEmpty) core.commit(context, made.asJava)
    imported
  }

  private def jsonObjects(array: JSONArray): Vector[JSONObject] =
    (0 until array.length()).toVector.flatMap(i => Option(array.optJSONObject(i)))

  /** The member of the enclosing JSON object an element's path ends in (the last step that is no structure step). */
  private def memberName(element: ModelMappingElement): Option[String] =
    Path.parse(element.getJsonPath).steps.reverse.find(step => !step.startsWith("("))

  private def importObject(mapping: ModelObjectMappingElement, json: JSONObject, parent: Option[IDravivoObject]): IDravivoObject = {
    val obj = mapping.getObjectHandling match {
      case ModelObjectHandlingEnum.CREATE =>
        val created = core.instantiate(context, mapping.getEntity)
        made :+= created
        created
      case ModelObjectHandlingEnum.PARAMETER => parameter.parameterObject match {
        case Some(ObjectValue(o, _)) =>
          if (!made.contains(o)) made :+= o
          o
        case _ => throw new DravivoRuntimeException(s"The import mapping ${parameter.mapping.getQualifiedName} needs an object as its parameter.")
      }
      case other => throw new DravivoRuntimeException(s"The import of ${mapping.getEntity} can't find objects ($other).")
    }
    parent.foreach(p => link(mapping, p, obj))
    mapping.getChildren.asScala.foreach {
      case value: ModelValueMappingElement if value.getAttribute.nonEmpty =>
        memberName(value).filter(json.has).filterNot(json.isNull).foreach { name =>
          val attribute = Paths.getAttributeName(value.getAttribute)
          val dataType = core.createDataType(Option(core.getMetaObject(obj.getType).getMetaPrimitive(attribute))
            .map(_.getType().toString).getOrElse("String"))
          obj.setValue(context, attribute, DravivoValueUtil.fromString(Some(json.get(name).toString), dataType).get.map(_.get).orNull)
        }
      case child: ModelObjectMappingElement =>
        val nested = memberName(child).flatMap(name => Option(json.opt(name))).orNull
        nested match {
          case o: JSONObject => importObject(child, o, Some(obj))
          case a: JSONArray => jsonObjects(a).foreach(importObject(child, _, Some(obj)))
          case _ =>
        }
      case _ =>
    }
    obj
  }

  /** Sets the child element's association between the objects, on the side that owns it. */
  private def link(mapping: ModelObjectMappingElement, parent: IDravivoObject, child: IDravivoObject): Unit =
    Option(mapping.getAssociation).filter(_.nonEmpty).flatMap(name => Option(core.getMetaAssociation(name))).foreach { association =>
      if (core.isSubClassOf(association.getParent().getName(), child.getType())) child.setValue(context, association.getName(), parent.getId)
      else parent.setValue(context, association.getName(), child.getId)
    }
}

object JsonImporter {
  /** Imports the stream with the parameter's mapping (JSON; XML documents are not read here). */
  def importStream(integration: InternalIntegration, context: IContext, stream: InputStream, parameter: ImportParameter,
                   contentType: Option[String]): Try[List[IDravivoObject]] = Try {
    if (contentType.exists(_.toLowerCase.contains("xml")))
      throw new DravivoRuntimeException(s"The import mapping ${parameter.mapping.getQualifiedName} can't read XML: only JSON imports are supported.")
    new JsonImporter(integration, context, parameter).importStream(stream)
  }
}
