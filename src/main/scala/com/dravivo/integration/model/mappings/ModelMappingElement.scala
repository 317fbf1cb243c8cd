package com.dravivo.integration.model.mappings

import java.util
import java.util.{Collections, UUID}

import com.dravivo.integration.model.xmlschemas.ModelXmlPrimitiveType
import com.dravivo.modelstorage.{ModelElement, ModelElementImpl, ModelProperty}

/**
 * An element of an import or export mapping: an object element (an entity and its child elements) or
 * a value element (an attribute), with the occurrence bounds of the schema element it maps
 * (maxOccurs -1: unbounded).
 */
abstract class ModelMappingElement(id: UUID, container: ModelElement) extends ModelElementImpl(id, container) {
  @ModelProperty(name = "ElementType") protected var elementType: ModelElementType = ModelElementType.VALUE
  @ModelProperty(name = "ExposedName") protected var exposedName: String = _
  @ModelProperty(name = "JsonPath") protected var jsonPath: String = ""
  @ModelProperty(name = "MinOccurs") protected var minOccurs: Int = 0
  @ModelProperty(name = "MaxOccurs") protected var maxOccurs: Int = 1
  @ModelProperty(name = "Nillable") protected var nillable: Boolean = false

  def getElementType: ModelElementType = elementType

  def getExposedName: String = exposedName

  def getJsonPath: String = jsonPath

  def getMinOccurs: Int = minOccurs

  def getMaxOccurs: Int = maxOccurs

  def getNillable: Boolean = nillable
}

/** A mapping element for objects of an entity ("" for none), found or made as its object handling says. */
class ModelObjectMappingElement(id: UUID, container: ModelElement) extends ModelMappingElement(id, container) {
  @ModelProperty(name = "Entity") protected var entity: String = ""
  @ModelProperty(name = "Association") protected var association: String = ""
  @ModelProperty(name = "ObjectHandling") protected var objectHandling: ModelObjectHandlingEnum = ModelObjectHandlingEnum.CREATE
  @ModelProperty(name = "ObjectHandlingBackup") protected var objectHandlingBackup: ModelObjectHandlingBackupEnum = ModelObjectHandlingBackupEnum.CREATE
  @ModelProperty(name = "MappingMicroflowCall") protected var mappingMicroflowCall: ModelMappingMicroflowCall = _
  @ModelProperty(name = "Children", elementType = classOf[ModelMappingElement]) protected var children: util.List[ModelMappingElement] = new util.ArrayList[ModelMappingElement]

  def getEntity: String = entity

  def getAssociation: String = association

  def getObjectHandling: ModelObjectHandlingEnum = objectHandling

  def getObjectHandlingBackup: ModelObjectHandlingBackupEnum = objectHandlingBackup

  def getMappingMicroflowCall: ModelMappingMicroflowCall = mappingMicroflowCall

  def getChildren: util.List[ModelMappingElement] = Collections.unmodifiableList(children)
}

/** A mapping element for an attribute ("Module.Entity.Attribute"), read or set through a converter microflow when one is named. */
class ModelValueMappingElement(id: UUID, container: ModelElement) extends ModelMappingElement(id, container) {
  @ModelProperty(name = "Attribute") protected var attribute: String = ""
  @ModelProperty(name = "Converter") protected var converter: String = ""
  @ModelProperty(name = "IsKey") protected var isKey: Boolean = false
  @ModelProperty(name = "IsContent") protected var isContent: Boolean = false
  @ModelProperty(name = "IsXmlAttribute") protected var isXmlAttribute: Boolean = false
  @ModelProperty(name = "XmlPrimitiveType") protected var xmlPrimitiveType: ModelXmlPrimitiveType = ModelXmlPrimitiveType.STRING
  @ModelProperty(name = "FractionDigits") protected var fractionDigits: Int = -1
  @ModelProperty(name = "TotalDigits") protected var totalDigits: Int = -1

  def getAttribute: String = attribute

  def getConverter: String = converter

  def getIsKey: Boolean = isKey

  def getIsContent: Boolean = isContent

  def getIsXmlAttribute: Boolean = isXmlAttribute

  def getXmlPrimitiveType: ModelXmlPrimitiveType = xmlPrimitiveType

  def getFractionDigits: Int = fractionDigits

  def getTotalDigits: Int = totalDigits
}

/** The microflow that gives the objects of an object element, with its parameters taken from enclosing objects. */
class ModelMappingMicroflowCall(id: UUID, container: ModelElement) extends ModelElementImpl(id, container) {
  @ModelProperty(name = "Microflow") protected var microflow: String = _
  @ModelProperty(name = "ParameterMappings", elementType = classOf[ModelMappingMicroflowParameter]) protected var parameterMappings: util.List[ModelMappingMicroflowParameter] = new util.ArrayList[ModelMappingMicroflowParameter]

  def getMicroflow: String = microflow

  def getParameterMappings: util.List[ModelMappingMicroflowParameter] = Collections.unmodifiableList(parameterMappings)
}

/** A parameter of a mapping microflow call: the object of the enclosing element levelOfParent levels up (1: the nearest). */
class ModelMappingMicroflowParameter(id: UUID, container: ModelElement) extends ModelElementImpl(id, container) {
  @ModelProperty(name = "Parameter") protected var parameter: String = _
  @ModelProperty(name = "LevelOfParent") protected var levelOfParent: Int = 1

  def getParameter: String = parameter

  def getLevelOfParent: Int = levelOfParent
}

sealed abstract class ModelElementType(val name: String)

object ModelElementType {
  case object OBJECT extends ModelElementType("OBJECT")
  case object VALUE extends ModelElementType("VALUE")
  case object SEQUENCE extends ModelElementType("SEQUENCE")
  case object CHOICE extends ModelElementType("CHOICE")
  case object INHERITANCE extends ModelElementType("INHERITANCE")

  val values: Seq[ModelElementType] = Seq(OBJECT, VALUE, SEQUENCE, CHOICE, INHERITANCE)

  def valueOf(name: String): ModelElementType =
    values.find(_.name == name).getOrElse(throw new IllegalArgumentException(s"Unknown mapping element type '$name'."))
}

/** How an object element gets its objects: created, found (by keys or association), the mapping's parameter, or a microflow. */
sealed abstract class ModelObjectHandlingEnum(val name: String)

object ModelObjectHandlingEnum {
  case object CREATE extends ModelObjectHandlingEnum("CREATE")
  case object FIND extends ModelObjectHandlingEnum("FIND")
  case object PARAMETER extends ModelObjectHandlingEnum("PARAMETER")
  case object CUSTOM extends ModelObjectHandlingEnum("CUSTOM")

  val values: Seq[ModelObjectHandlingEnum] = Seq(CREATE, FIND, PARAMETER, CUSTOM)

  def valueOf(name: String): ModelObjectHandlingEnum =
    values.find(_.name == name).getOrElse(throw new IllegalArgumentException(s"Unknown object handling '$name'."))
}

/** What an import does when an object to find is not found: ignore it, create it or fail. */
sealed abstract class ModelObjectHandlingBackupEnum(val name: String)

object ModelObjectHandlingBackupEnum {
  case object IGNORE extends ModelObjectHandlingBackupEnum("IGNORE")
  case object CREATE extends ModelObjectHandlingBackupEnum("CREATE")
  case object ERROR extends ModelObjectHandlingBackupEnum("ERROR")

  val values: Seq[ModelObjectHandlingBackupEnum] = Seq(IGNORE, CREATE, ERROR)

  def valueOf(name: String): ModelObjectHandlingBackupEnum =
    values.find(_.name == name).getOrElse(throw new IllegalArgumentException(s"Unknown object handling backup '$name'."))
}
