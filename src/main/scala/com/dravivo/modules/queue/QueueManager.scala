package com.dravivo.modules.queue

import java.util.concurrent.ConcurrentHashMap

import com.dravivo.logging.ILogNode

import scala.jdk.CollectionConverters._

/**
 * Runs the task queues of the runtime: each registered queue has a worker that runs once the
 * manager has started, until shutdown.
 */
class QueueManager(logger: ILogNode) {

  private val workers = new ConcurrentHashMap[String, Runnable]()
  private val threads = new ConcurrentHashMap[String, Thread]()
  @volatile private var started = false

  /** Registers the worker of a queue; it starts at once when the manager runs already. */
  def register(queueName: String, worker: Runnable): Unit = {
    workers.put(queueName, worker)
    if (started) startWorker(queueName, worker)
  }

  /** Starts the workers of all registered queues. */
  def start(): Unit = synchronized {
    started = true
    workers.asScala.foreach { case (name, worker) => startWorker(name, worker) }
    logger.debug("Started " + workers.size + " task queue(s).")
  }

  private def startWorker(name: String, worker: Runnable): Unit = {
    val thread = new Thread(worker, "TaskQueue-" + name)
    thread.setDaemon(true)
    if (threads.putIfAbsent(name, thread) == null) thread.start()
  }

  /** Stops the workers; xasId names this runtime instance, whose tasks no longer run. */
  def shutdown(xasId: String): Unit = synchronized {
    started = false
    threads.asScala.foreach { case (_, thread) => thread.interrupt() }
    threads.asScala.foreach { case (_, thread) => thread.join(5000) }
    threads.clear()
    logger.debug("Stopped the task queues of instance " + xasId + ".")
  }
}
