package com.dravivo.modules.queue

import java.nio.charset.StandardCharsets
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

import com.dravivo.basis.component.LocalComponent
import com.dravivo.logging.{ILogManager, ILogNode}
import com.dravivo.model.microflows.ModelMicroflowCallAction
import com.dravivo.systemwideinterfaces.DravivoRuntimeException
import com.dravivo.systemwideinterfaces.core.IContext

import scala.jdk.CollectionConverters._

/**
 * Runs the task queues of the runtime. The queues are those the model's microflows queue calls in (the queue names of
 * their background microflow calls); each is stored through the connection bus (DistributedQueue), or kept in memory
 * (InMemoryQueue) when the runtime is set so. Each queue has a worker (TaskQueueExecutor) that runs once the manager
 * has started, until shutdown.
 */
class QueueManager(logger: ILogNode) {

  private val queues = new ConcurrentHashMap[String, TaskQueue]()
  private val executors = new ConcurrentHashMap[String, TaskQueueExecutor]()
  private val threads = new ConcurrentHashMap[String, Thread]()
  @volatile private var component: LocalComponent = _

  /**
   * Creates the queues of the model and their workers (not started yet), gives the tasks this runtime instance was
   * running when it stopped back to their queues, and removes the stored queues the model no longer has. With
   * validateExistingTasks (the database was upgraded) the stored tasks the model can no longer run are moved out.
   */
  def initialize(component: LocalComponent, logManager: ILogManager, inMemory: Boolean, validateExistingTasks: Boolean): Unit = synchronized {
    this.component = component
    val core = component.core
    val optimisticLocking = component.store.getSettings.getModelSettings.getEnableDataStorageOptimisticLocking
    def distributed(identity: QueueIdentity) =
      new DistributedQueue(identity, core, component.connectionBus, component.schemeManager, logManager, optimisticLocking)
    val names = modelQueueNames(component)
    names.foreach { name =>
      val identity = QueueIdentity(UUID.nameUUIDFromBytes(("queue:" + name).getBytes(StandardCharsets.UTF_8)).toString, name)
      val queue = if (inMemory) new InMemoryQueue(core, identity) else distributed(identity)
      queue.initialize(validateExistingTasks).get
      queue.releaseTasksOwnedBy(core.getXASId)
      queues.put(name, queue)
      executors.put(name, new TaskQueueExecutor(queue, core))
    }
    if (!inMemory) DistributedQueue.existingQueues(core).get.filterNot(q => names.contains(q.name)).foreach { identity =>
      distributed(identity).decommission().get
    }
    logger.debug(s"Task queues: ${names.mkString(", ")}.")
  }

  private def modelQueueNames(component: LocalComponent): Seq[String] =
    component.projectStore.getComponentStore.getMicroflows.values.asScala.toSeq
      .flatMap(_.getObjects.asScala)
      .collect { case call: ModelMicroflowCallAction if Option(call.getQueue).exists(_.nonEmpty) => call.getQueue }
      .distinct

  /** The queue with the name; an unknown name is an error. */
  def getQueue(queueName: String): TaskQueue =
    Option(queues.get(queueName)).getOrElse(throw new DravivoRuntimeException(s"The model has no task queue '$queueName'."))

  /**
   * Queues a call of the microflow with the plain argument values; the task is stored in the context's transaction,
   * so a worker sees it once that is committed.
   */
  def enqueue(context: IContext, queueName: String, microflowName: String, arguments: Map[String, AnyRef]): Unit = {
    val queue = getQueue(queueName)
    implicit val sudoContext: IContext = if (context.isSudo()) context else context.createSudoClone()
    queue.add(Task.create(component.core, microflowName, arguments)).get
  }

  /** Starts the workers of all queues. */
  def start(): Unit = synchronized {
    executors.asScala.foreach { case (name, executor) => startWorker(name, executor) }
    logger.debug("Started " + executors.size + " task queue(s).")
  }

  private def startWorker(name: String, worker: Runnable): Unit = {
    val thread = new Thread(worker, "TaskQueue-" + name)
    thread.setDaemon(true)
    if (threads.putIfAbsent(name, thread) == null) thread.start()
  }

  /** Stops the queues and their workers; xasId names this runtime instance, whose tasks no longer run. */
  def shutdown(xasId: String): Unit = synchronized {
    queues.asScala.values.foreach(_.shutdown())
    executors.asScala.values.foreach(_.shutdown())
    threads.asScala.foreach { case (_, thread) => thread.join(5000) }
    threads.clear()
    executors.clear()
    queues.clear()
    logger.debug("Stopped the task queues of instance " + xasId + ".")
  }
}
