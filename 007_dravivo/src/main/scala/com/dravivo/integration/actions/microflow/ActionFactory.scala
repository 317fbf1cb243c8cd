package com.dravivo.integration.actions.microflow

import com.dravivo.basis.component.LocalComponent
import com.dravivo.model.microflows.ModelMicroflowAction
import com.dravivo.modules.microflowengine.actions.{MicroflowAction, MicroflowActionFactory}
import com.dravivo.systemwideinterfaces.DravivoRuntimeException

import scala.reflect.ClassTag

/**
  * Encapsulates the [[MicroflowActionFactory]] and allows a class to be associated with a factory.
  */
sealed trait ActionFactory extends MicroflowActionFactory {
  /**
   * Runtime class of the action type this factory accepts.
   */
  val clazz: Class[_ <: ModelMicroflowAction]
}

/**
  * Type-safe Microflow Action Factory
  *
  * @tparam T Action type extending [[ModelMicroflowAction]]
  */
abstract class TypedActionFactory[T <: ModelMicroflowAction](implicit classTag: ClassTag[T]) extends ActionFactory {
  import scala.language.implicitConversions

  /**
    * @return runtime class
    */
  val clazz: Class[_ <: ModelMicroflowAction] = {
    // runtimeClass is untyped, so this cast gives it the declared type; it holds because T extends
    // ModelMicroflowAction.
    implicit def clazz2modelClass[T](clazz: Class[T]): Class[ModelMicroflowAction] = clazz.asInstanceOf[Class[ModelMicroflowAction]]
    classTag.runtimeClass
  }

  /**
    * Create Microflow Action.
    * Implement this in subclasses.
    *
    * @param model caller action
    * @return a new microflow action
    */
  def create(model: T): MicroflowAction

  /**
    * Create Microflow Action from action type.
    * Throws when the given action is not of type T.
    *
    * @param component          component
    * @param modelMicroflowAction caller action
    * @return a microflow action
    */
  override def createMicroflowAction(
    component: LocalComponent,
    modelMicroflowAction: ModelMicroflowAction
  ): MicroflowAction = modelMicroflowAction match {
    // The implicit ClassTag makes this a runtime type check; without it, erasure would make the
    // pattern match any action.
    case modelAction: T => create(modelAction)
    case _ => throw new DravivoRuntimeException("createMicroflowAction should not have been called" +
      " with this type, because it was not registered to handle it")
  }
}
