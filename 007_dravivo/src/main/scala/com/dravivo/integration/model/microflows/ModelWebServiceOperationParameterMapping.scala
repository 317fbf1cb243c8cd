/*
 * Holds the shared settings of a web service parameter mapping as ModelProperty-annotated
 * protected vars, each readable only through a matching get method. No code here assigns a field,
 * so each keeps its Scala default until set from outside these readers: false for the Boolean
 * flags, 0 for the Int fields, and null for the String and type fields.
 */
package com.dravivo.integration.model.microflows

import com.dravivo.integration.model.xmlschemas.ModelXmlPrimitiveType
import com.dravivo.modelstorage.ModelElement
import com.dravivo.modelstorage.ModelProperty

abstract class ModelWebServiceOperationParameterMapping extends ModelElement {
  @ModelProperty(name = "IsChecked")
  protected var isChecked: Boolean = _

  @ModelProperty(name = "ParameterName")
  protected var parameterName: String = _

  @ModelProperty(name = "Argument")
  protected var argument: String = _

  @ModelProperty(name = "XmlPrimitiveType")
  protected var xmlPrimitiveType: ModelXmlPrimitiveType = _

  @ModelProperty(name = "Nillable")
  protected var nillable: Boolean = _

  @ModelProperty(name = "IsOptional")
  protected var isOptional: Boolean = _

  @ModelProperty(name = "IsXmlAttribute")
  protected var isXmlAttribute: Boolean = _

  /**
   * MaxLength, FractionDigits and TotalDigits all start at 0, so a reader cannot tell an unset
   * limit from an explicit zero.
   */
  @ModelProperty(name = "MaxLength")
  protected var maxLength: Int = _

  @ModelProperty(name = "FractionDigits")
  protected var fractionDigits: Int = _

  @ModelProperty(name = "TotalDigits")
  protected var totalDigits: Int = _

  def getIsChecked: Boolean = isChecked

  def getParameterName: String = parameterName

  def getArgument: String = argument

  def getXmlPrimitiveType: ModelXmlPrimitiveType = xmlPrimitiveType

  def getNillable: Boolean = nillable

  def getIsOptional: Boolean = isOptional

  def getIsXmlAttribute: Boolean = isXmlAttribute

  def getMaxLength: Int = maxLength

  def getFractionDigits: Int = fractionDigits

  def getTotalDigits: Int = totalDigits
}
