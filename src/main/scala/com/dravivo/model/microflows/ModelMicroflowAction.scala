package com.dravivo.model.microflows

import java.util

import com.dravivo.model.projects.ModelDocument
import com.dravivo.modelstorage.ModelElementImpl

import scala.jdk.CollectionConverters._

/** A microflow (or a rule) of a module: its objects and the sequence flows between them. */
abstract class ModelMicroflowBase(name: String, objects: List[ModelMicroflowObject], sequenceFlows: List[ModelSequenceFlow])
  extends ModelDocument {
  adopt(objects)
  adopt(sequenceFlows)

  override def getName: String = name

  def getSequenceFlows: util.List[ModelSequenceFlow] = sequenceFlows.asJava
}

/** An object of a microflow (an event, an activity, a split, ...). */
abstract class ModelMicroflowObject extends ModelElementImpl with ModelMicroflowObjectExtension

/** The action an activity of a microflow runs; the microflow engine runs it through the factory registered for its class. */
abstract class ModelMicroflowAction extends ModelMicroflowObject

/** A flow from one microflow object to the next. */
class ModelSequenceFlow(origin: => ModelMicroflowObject, destination: => ModelMicroflowObject) extends ModelElementImpl {
  def getOrigin: ModelMicroflowObject = origin

  def getDestination: ModelMicroflowObject = destination
}
