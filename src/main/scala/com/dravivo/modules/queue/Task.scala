package com.dravivo.modules.queue

import java.util.Date

import com.dravivo.basis.component.InternalCore
import com.dravivo.core.internal.ICore
import com.dravivo.systemwideinterfaces.core.{IContext, IDravivoObject}
import org.json.{JSONArray, JSONObject}

import scala.jdk.CollectionConverters._
import scala.util.Try

/**
 * A queued microflow call, stored as an object of System.QueuedTask: the microflow, its arguments (JSON: primitive
 * values, and objects by their ids), the queue, its status and, while a worker runs it, the runtime instance and
 * thread owning it.
 */
class Task(val entity: IDravivoObject, val name: String, arguments: JSONObject) {

  def setQueue(identity: QueueIdentity)(implicit context: IContext): Unit = {
    entity.setValue(context, Task.Attr.QueueId, identity.id)
    entity.setValue(context, Task.Attr.QueueName, identity.name)
  }

  /** Marks the task as running for the owner. */
  def setOwner(owner: Task.Owner)(implicit context: IContext): Unit = {
    entity.setValue(context, Task.Attr.Status, Status.Running.name)
    entity.setValue(context, Task.Attr.XASId, owner.xasId)
    entity.setValue(context, Task.Attr.ThreadId, java.lang.Long.valueOf(owner.threadId))
    entity.setValue(context, Task.Attr.StartTime, new Date())
  }

  /** Makes the task idle again, for any worker to take. */
  def resetOwner()(implicit context: IContext): Unit = {
    entity.setValue(context, Task.Attr.Status, Status.Idle.name)
    entity.setValue(context, Task.Attr.XASId, null)
    entity.setValue(context, Task.Attr.ThreadId, null)
    entity.setValue(context, Task.Attr.StartTime, null)
  }

  def incrementRetryCount()(implicit context: IContext): Unit = {
    val retried = Option(entity.getValue[java.lang.Long](context, Task.Attr.Retried)).map(_.longValue).getOrElse(0L)
    entity.setValue(context, Task.Attr.Retried, java.lang.Long.valueOf(retried + 1))
  }

  /** Why the model can no longer run the task, if it cannot (the core refuses a microflow the model does not have). */
  def validate(core: ICore): Option[String] =
    Try(core.getInputParameters(name)).toOption match {
      case None => Some(s"The microflow '$name' no longer exists.")
      case Some(parameters) =>
        arguments.keySet.asScala.find(!parameters.containsKey(_)).map(p => s"The microflow '$name' has no parameter '$p' any more.")
    }

  /** Runs the microflow with its arguments in a system context. */
  def execute(core: InternalCore): Try[Unit] = Try {
    val context = core.createSystemContext()
    val call = core.microflowCall(name)
    arguments.keySet.asScala.foreach(p => call.withParam(p, Task.argumentValue(core, context, arguments.getJSONObject(p))))
    call.execute[AnyRef](context)
    ()
  }

  override def toString: String = s"microflow call '$name' (task ${entity.getId.toLong})"
}

object Task {
  val Entity = "System.QueuedTask"

  object Attr {
    val Sequence = "Sequence"
    val QueueId = "QueueId"
    val QueueName = "QueueName"
    val Status = "Status"
    val XASId = "XASId"
    val ThreadId = "ThreadId"
    val MicroflowName = "MicroflowName"
    val Arguments = "Arguments"
    val Retried = "Retried"
    val Created = "Created"
    val StartTime = "StartTime"
  }

  /** The runtime instance and the thread running a task. */
  final case class Owner(xasId: String, threadId: Long)

  /** A new idle task calling the microflow with the arguments (plain values: objects, lists of objects, primitives). */
  def create(core: InternalCore, microflowName: String, arguments: Map[String, AnyRef])(implicit context: IContext): Task = {
    val json = new JSONObject()
    arguments.foreach { case (name, value) => json.put(name, argumentJson(value)) }
    val entity = core.instantiate(context, Entity)
    entity.setValue(context, Attr.MicroflowName, microflowName)
    entity.setValue(context, Attr.Arguments, json.toString)
    entity.setValue(context, Attr.Status, Status.Idle.name)
    entity.setValue(context, Attr.Retried, java.lang.Long.valueOf(0L))
    entity.setValue(context, Attr.Created, new Date())
    new Task(entity, microflowName, json)
  }

  /** The task a stored object describes. */
  def fromEntity(entity: IDravivoObject, context: IContext, core: ICore): Try[Task] = Try {
    val name = Option(entity.getValue[String](context, Attr.MicroflowName)).filter(_.nonEmpty)
      .getOrElse(throw new IllegalStateException(s"The task ${entity.getId.toLong} names no microflow."))
    new Task(entity, name, new JSONObject(Option(entity.getValue[String](context, Attr.Arguments)).getOrElse("{}")))
  }

  private def argumentJson(value: AnyRef): JSONObject = value match {
    case null => new JSONObject().put("type", "empty")
    case o: IDravivoObject => new JSONObject().put("type", "object").put("id", o.getId.toLong)
    case l: java.util.List[_] =>
      new JSONObject().put("type", "list").put("ids", new JSONArray(l.asScala.map(_.asInstanceOf[IDravivoObject].getId.toLong).asJava))
    case s: String => new JSONObject().put("type", "string").put("value", s)
    case b: java.lang.Boolean => new JSONObject().put("type", "boolean").put("value", b)
    case d: java.math.BigDecimal => new JSONObject().put("type", "decimal").put("value", d.toPlainString)
    case n: java.lang.Number => new JSONObject().put("type", "long").put("value", n.longValue)
    case d: Date => new JSONObject().put("type", "datetime").put("value", d.getTime)
    case e: com.dravivo.systemwideinterfaces.core.meta.IMetaEnumValue => new JSONObject().put("type", "string").put("value", e.getIdentifier)
    case other => throw new IllegalArgumentException(s"A ${other.getClass.getName} cannot be queued as an argument.")
  }

  private def argumentValue(core: InternalCore, context: IContext, json: JSONObject): AnyRef = json.getString("type") match {
    case "empty" => null
    case "object" => core.retrieveId(context, core.createDravivoIdentifier(json.getLong("id")))
    case "list" =>
      val ids = json.getJSONArray("ids")
      (0 until ids.length()).map(i => core.retrieveId(context, core.createDravivoIdentifier(ids.getLong(i)))).asJava
    case "string" => json.getString("value")
    case "boolean" => java.lang.Boolean.valueOf(json.getBoolean("value"))
    case "decimal" => new java.math.BigDecimal(json.getString("value"))
    case "long" => java.lang.Long.valueOf(json.getLong("value"))
    case "datetime" => new Date(json.getLong("value"))
  }
}

/** A task that ran, failed or was moved out of its queue, stored as an object of System.ProcessedQueueTask. */
object ProcessedTask {
  val Entity = "System.ProcessedQueueTask"

  private val copied = Seq(Task.Attr.Sequence, Task.Attr.QueueId, Task.Attr.QueueName, Task.Attr.XASId, Task.Attr.ThreadId,
    Task.Attr.MicroflowName, Task.Attr.Arguments, Task.Attr.Retried, Task.Attr.Created, Task.Attr.StartTime)

  /** The record of the task; without a status and message it completed. */
  def createEntity(core: InternalCore, taskEntity: IDravivoObject, status: Option[(Status, String)])(implicit context: IContext): IDravivoObject = {
    val processed = core.instantiate(context, Entity)
    copied.foreach(attr => processed.setValue(context, attr, taskEntity.getValue[AnyRef](context, attr)))
    val (finalStatus, message) = status.getOrElse(Status.Completed -> null)
    processed.setValue(context, Task.Attr.Status, finalStatus.name)
    processed.setValue(context, "ErrorMessage", message)
    processed.setValue(context, "Finished", new Date())
    processed
  }
}
