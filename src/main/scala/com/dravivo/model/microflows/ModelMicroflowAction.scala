package com.dravivo.model.microflows

import java.util

import com.dravivo.model.projects.ModelDocument
import com.dravivo.modelstorage.{ModelElement, ModelElementImpl}

import scala.jdk.CollectionConverters._

/** A microflow (or a rule) of a module: its objects and the sequence flows between them. */
abstract class ModelMicroflowBase(name: String, objects: List[ModelMicroflowObject], sequenceFlows: List[ModelSequenceFlow])
  extends ModelDocument {
  adopt(objects)
  adopt(sequenceFlows)

  override def getName: String = name

  def getSequenceFlows: util.List[ModelSequenceFlow] = sequenceFlows.asJava
}

/** An object of a microflow (an event, an activity, a split, ...); its id names it to the debugger's breakpoints. */
abstract class ModelMicroflowObject(id: java.util.UUID, container: ModelElement) extends ModelElementImpl(id, container)
  with ModelMicroflowObjectExtension {
  def this() = this(null, null)

  /** The id the model gives the object (null where the model class keeps its id itself). */
  def getId: java.util.UUID = id
}

/** The action an activity of a microflow runs; the microflow engine runs it through the factory registered for its class. */
abstract class ModelMicroflowAction(id: java.util.UUID, container: ModelElement) extends ModelMicroflowObject(id, container) {
  def this() = this(null, null)
}

/** A flow from one microflow object to the next. */
class ModelSequenceFlow(origin: => ModelMicroflowObject, destination: => ModelMicroflowObject) extends ModelElementImpl {
  def getOrigin: ModelMicroflowObject = origin

  def getDestination: ModelMicroflowObject = destination
}
