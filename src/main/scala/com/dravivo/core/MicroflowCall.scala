package com.dravivo.core

import com.dravivo.basis.value.DravivoValue
import com.dravivo.systemwideinterfaces.core.IContext

import scala.jdk.CollectionConverters._

/**
 * A call of a microflow of the model, with the values of its parameters, run by the core's
 * microflow engine on execute (run: context, name, parameters, in a transaction of its own), or queued in a task
 * queue on executeInBackground (enqueue: context, name, parameters, queue name).
 */
class MicroflowCall(val microflowName: String,
                    run: (IContext, String, Map[String, AnyRef], Boolean) => AnyRef,
                    enqueue: (IContext, String, Map[String, AnyRef], String) => Unit) {

  private var params = Map.empty[String, AnyRef]
  private var transaction = true

  /** Sets the value of a parameter of the microflow. */
  def withParam(name: String, value: AnyRef): MicroflowCall = { params += (name -> value); this }

  /** Sets the values of parameters of the microflow. */
  def withParams(values: java.util.Map[String, AnyRef]): MicroflowCall = { params ++= values.asScala; this }

  /** Sets the parameters from microflow values (objects, lists of objects, primitives). */
  def withParamValues(values: Map[String, DravivoValue]): MicroflowCall = { params ++= values.map { case (name, value) => name -> value.get }; this }

  /** Whether the run has a transaction of its own when the context has none (the default). */
  def inTransaction(inTransaction: Boolean): MicroflowCall = { transaction = inTransaction; this }

  def getParams: Map[String, AnyRef] = params

  /** Runs the microflow in the context and gives its result. */
  def execute[R](context: IContext): R = run(context, microflowName, params, transaction).asInstanceOf[R]

  /** Queues the call in the task queue; a worker runs it later, once. */
  def executeInBackground(context: IContext, queueName: String): Unit = enqueue(context, microflowName, params, queueName)
}
