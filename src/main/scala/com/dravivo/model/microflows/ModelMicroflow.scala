package com.dravivo.model.microflows

import java.util

import com.dravivo.modelstorage.{ModelElement, ModelElementImpl}

import scala.jdk.CollectionConverters._

/**
 * The microflow model in the plainest form the model data file gives it: a microflow is its parameters and the
 * sequence of its objects, a start event, the actions in the order they run, an end event; the sequence flows join
 * each object to the next. See ModelClassMap for the JSON form.
 */
abstract class ModelServerSideMicroflow(name: String, objects: List[ModelMicroflowObject], applyEntityAccess: Boolean)
  extends ModelMicroflowBase(name, objects, ModelServerSideMicroflow.flowsBetween(objects)) {

  /** Whether the microflow runs with the user's entity access rather than with system rights. */
  def getApplyEntityAccess: Boolean = applyEntityAccess

  /** The objects in the order they run. */
  def getObjects: util.List[ModelMicroflowObject] = objects.asJava
}

object ModelServerSideMicroflow {
  private def flowsBetween(objects: List[ModelMicroflowObject]): List[ModelSequenceFlow] =
    objects.zip(objects.drop(1)).map { case (origin, destination) => new ModelSequenceFlow(origin, destination) }
}

/** A microflow of a module. */
class ModelMicroflow(name: String,
                     parameters: List[ModelMicroflowParameter],
                     objects: List[ModelMicroflowObject],
                     returnType: String,
                     applyEntityAccess: Boolean,
                     allowedUserRoles: List[String])
  extends ModelServerSideMicroflow(name, objects, applyEntityAccess) {
  adopt(parameters)

  def getParameters: util.List[ModelMicroflowParameter] = parameters.asJava

  /** The data type of the result: "Void", "String", "Integer", an entity name, "List of <entity>", ... */
  def getReturnType: String = returnType

  /** The qualified names of the user roles that may call the microflow. */
  def getAllowedUserRoles: util.List[String] = allowedUserRoles.asJava
}

/** A parameter of a microflow and its data type. */
class ModelMicroflowParameter(name: String, dataType: String) extends ModelElementImpl {
  def getName: String = name

  def getDataType: String = dataType
}

/** Where a microflow starts. */
class ModelStartEvent(id: java.util.UUID) extends ModelMicroflowObject(id, null)

/** Where a microflow ends; the expression, if any, gives its result. */
class ModelEndEvent(id: java.util.UUID, returnValue: String) extends ModelMicroflowObject(id, null) {
  def getReturnValue: String = returnValue
}

/** What a microflow does when an action fails. */
sealed abstract class ModelErrorHandlingType(val name: String) {
  override def toString: String = name
}

object ModelErrorHandlingType {
  /** The microflow stops and its transaction is rolled back (the default). */
  case object ROLLBACK extends ModelErrorHandlingType("ROLLBACK")
  /** The error flow is taken after the rollback. */
  case object CUSTOM extends ModelErrorHandlingType("CUSTOM")
  /** The error flow is taken without a rollback. */
  case object CUSTOMWITHOUTROLLBACK extends ModelErrorHandlingType("CUSTOMWITHOUTROLLBACK")
  /** The microflow goes on with the next object. */
  case object CONTINUE extends ModelErrorHandlingType("CONTINUE")

  val values: Seq[ModelErrorHandlingType] = Seq(ROLLBACK, CUSTOM, CUSTOMWITHOUTROLLBACK, CONTINUE)

  def valueOf(name: String): ModelErrorHandlingType =
    values.find(_.name.equalsIgnoreCase(name)).getOrElse(throw new IllegalArgumentException(s"No error handling type '$name'."))
}

/**
 * The action calling another microflow: now with the arguments' values (SubMicroflowAction), or, where a task queue
 * is named, queued to run in the background (BackgroundMicroflowAction).
 */
class ModelMicroflowCallAction(id: java.util.UUID,
                               microflow: String,
                               parameterMappings: List[ModelMicroflowCallParameterMapping],
                               outputVariableName: String,
                               queue: String,
                               errorHandlingType: ModelErrorHandlingType) extends ModelMicroflowAction(id, null) {
  adopt(parameterMappings)

  /** The qualified name of the called microflow. */
  def getMicroflow: String = microflow

  def getParameterMappings: util.List[ModelMicroflowCallParameterMapping] = parameterMappings.asJava

  /** The variable taking the result; empty for none. */
  def getOutputVariableName: String = outputVariableName

  /** The task queue of a call run in the background; empty for a call run now. */
  def getQueue: String = queue

  def getErrorHandlingType: ModelErrorHandlingType = errorHandlingType
}

/** The argument (an expression) of a parameter of the called microflow. */
class ModelMicroflowCallParameterMapping(parameter: String, argument: String) extends ModelElementImpl {
  def getParameter: String = parameter

  def getArgument: String = argument
}

/** A text with placeholders {1}, {2}, ... filled with the values of its arguments' expressions. */
class ModelStringTemplate(val id: java.util.UUID, container: ModelElement) extends ModelElementImpl(id, container) {
  @com.dravivo.modelstorage.ModelProperty(name = "text")
  protected var text: String = ""
  @com.dravivo.modelstorage.ModelProperty(name = "arguments", elementType = classOf[ModelTemplateArgument])
  protected var arguments: util.List[ModelTemplateArgument] = new util.ArrayList[ModelTemplateArgument]()

  def getText: String = text

  def getArguments: util.List[ModelTemplateArgument] = arguments
}

/** An argument of a string template. */
class ModelTemplateArgument(val id: java.util.UUID, container: ModelElement) extends ModelElementImpl(id, container) {
  @com.dravivo.modelstorage.ModelProperty(name = "expression")
  protected var expression: String = ""

  def getExpression: String = expression
}

/** Whether and how the objects an action makes are committed. */
sealed abstract class ModelCommitEnum(val name: String) {
  override def toString: String = name
}

object ModelCommitEnum {
  case object YES extends ModelCommitEnum("YES")
  case object YESWITHOUTEVENTS extends ModelCommitEnum("YESWITHOUTEVENTS")
  case object NO extends ModelCommitEnum("NO")

  val values: Seq[ModelCommitEnum] = Seq(YES, YESWITHOUTEVENTS, NO)

  def valueOf(name: String): ModelCommitEnum =
    values.find(_.name.equalsIgnoreCase(name)).getOrElse(throw new IllegalArgumentException(s"No commit option '$name'."))
}

/** The range of a retrieval or an import: all, the first, or a limit and offset given by expressions. */
class ModelRange(val id: java.util.UUID, container: ModelElement) extends ModelElementImpl(id, container) {
  @com.dravivo.modelstorage.ModelProperty(name = "singleObject")
  protected var singleObject: Boolean = false
  @com.dravivo.modelstorage.ModelProperty(name = "limitExpression")
  protected var limitExpression: String = ""
  @com.dravivo.modelstorage.ModelProperty(name = "offsetExpression")
  protected var offsetExpression: String = ""

  def getSingleObject: Boolean = singleObject

  def getLimitExpression: String = limitExpression

  def getOffsetExpression: String = offsetExpression
}
