package com.dravivo.model.domainmodels

import com.dravivo.modelstorage.ModelElementImpl

/**
 * A validation rule of an entity on one of its attributes (by name): its type (Required, Unique, MaxLength, Range,
 * RegularExpression or EqualsTo), the message an object that breaks it gets, and what its type needs: the maximum
 * length, the range type with its bounds, the regular expression, the value to equal.
 */
class ModelValidationRule(
  attribute: String,
  ruleType: String,
  message: String,
  maxLength: Int,
  rangeType: ModelRangeType,
  min: ModelRuleValue,
  max: ModelRuleValue,
  regularExpression: String,
  equalsTo: ModelRuleValue
) extends ModelElementImpl {

  def getAttribute: String = attribute

  def getRuleType: String = ruleType

  def getMessage: String = message

  def getMaxLength: Int = maxLength

  def getRangeType: ModelRangeType = rangeType

  def getMin: ModelRuleValue = min

  def getMax: ModelRuleValue = max

  def getRegularExpression: String = regularExpression

  def getEqualsTo: ModelRuleValue = equalsTo
}

/** A value of a validation rule: a literal as text, or the value of an attribute (its qualified name) of the object. */
case class ModelRuleValue(literal: String, attribute: String)

/** Which bounds of a range rule hold. */
sealed abstract class ModelRangeType(name: String) {
  override def toString: String = name
}

object ModelRangeType {
  case object GREATERTHANOREQUALTO extends ModelRangeType("GreaterThanOrEqualTo")
  case object SMALLERTHANOREQUALTO extends ModelRangeType("SmallerThanOrEqualTo")
  case object BETWEEN extends ModelRangeType("Between")

  val values: List[ModelRangeType] = List(GREATERTHANOREQUALTO, SMALLERTHANOREQUALTO, BETWEEN)

  def valueOf(name: String): ModelRangeType = values.find(_.toString.equalsIgnoreCase(name))
    .getOrElse(throw new IllegalArgumentException(s"Unknown range type '$name'"))
}
