package com.dravivo.basis.actionmanagement

import java.lang.ref.WeakReference
import java.util.Date
import java.util.concurrent.{Callable, ConcurrentHashMap, RunnableScheduledFuture, ScheduledFuture, TimeUnit}

import com.dravivo.logging.{ILogManager, ILogNode}
import com.dravivo.systemwideinterfaces.core.{IContext, ICoreAction}

import scala.concurrent.{Future, Promise}
import scala.jdk.CollectionConverters._

/**
 * Runs the runtime's actions: now in the calling thread, asynchronously in the action pool, or
 * scheduled (once, with a fixed delay, or at a fixed rate). Before and after events registered for
 * an action's class run around it. It also keeps the contexts in which actions run now.
 */
class ActionManager(config: ActionManagerConfiguration, logs: ILogManager)
  extends ActionManagerBase(config, logs) {

  def this(logs: ILogManager) = this(ActionManagerConfiguration(), logs)

  private val log: ILogNode = logs.getLogNode("ActionManager")

  private val executions = ConcurrentHashMap.newKeySet[WeakReference[IContext]]()

  def addExecutionContext(ctx: WeakReference[IContext]): Unit = executions.add(ctx)

  def removeExecutionContext(ctx: WeakReference[IContext]): Unit = executions.remove(ctx)

  /** The contexts in which actions run now; references whose context is gone are dropped. */
  def getCurrentExecutions: Set[WeakReference[IContext]] = {
    executions.removeIf(_.get == null)
    executions.asScala.toSet
  }

  /**
   * Runs the action in the calling thread: the before events of the listeners registered for its
   * class (a failing event registered to cancel stops the action), the action, then the after
   * events. Returns the action's result.
   */
  def execute[R](action: ICoreAction[R]): R = {
    val listeners = findActionListeners[ICoreAction[R]](action).asScala
    def logError(e: Throwable): Unit = log.error(s"An event of action '${action.getActionName()}' failed.", e)
    listeners.foreach(_.runBeforeEvents(action.getEventObjects(), logError))
    val result = action.call()
    listeners.foreach(_.runAfterEvents(action.getEventObjects(), logError))
    result
  }

  /**
   * Runs the action in the action pool. With logErrors a failure is logged as well as handed to the
   * returned future.
   */
  def executeAsync[R](action: ICoreAction[R], logErrors: Boolean): Future[R] = {
    val promise = Promise[R]()
    pool.execute { () =>
      try promise.success(execute(action))
      catch {
        case e: Throwable =>
          if (logErrors) log.error(s"Asynchronous action '${action.getActionName()}' failed.", e)
          promise.failure(e)
      }
    }
    promise.future
  }

  /**
   * Runs the action again and again, delay after the end of each run, starting after initialDelay.
   * A failing run is logged and the next one runs as planned. With trackFuture the future is kept in
   * the manager's list of futures.
   */
  def scheduleWithFixedDelay(action: ICoreAction[_], initialDelay: Long, delay: Long, unit: TimeUnit, trackFuture: Boolean): ScheduledFuture[_] = {
    val future = scheduledPool.scheduleWithFixedDelay(() => runLogged(action), initialDelay, delay, unit)
    if (trackFuture) addFuture(future)
    future
  }

  /** Runs the action once after the delay. */
  def schedule[R](action: ICoreAction[R], delay: Long, unit: TimeUnit): ScheduledFuture[R] =
    scheduledPool.schedule(new Callable[R] {
      override def call(): R = execute(action)
    }, delay, unit)

  /** Runs the scheduled event at the start date, then every interval. */
  override def scheduleAtFixedRate(action: UserScheduledAction[_], startDate: Date, intervalDuration: Long, intervalDimension: TimeUnit): Unit = {
    val initialDelay = math.max(0L, startDate.getTime - System.currentTimeMillis())
    val interval = intervalDimension.toMillis(intervalDuration)
    scheduledPool.scheduleAtFixedRate(() => runLogged(action), initialDelay, interval, TimeUnit.MILLISECONDS)
  }

  /** Runs the scheduled event once at the start time. */
  override def schedule[R](action: UserScheduledAction[R], startTime: Date): RunnableScheduledFuture[_] = {
    val delay = math.max(0L, startTime.getTime - System.currentTimeMillis())
    scheduledPool.schedule(new Callable[R] {
      override def call(): R = execute(action)
    }, delay, TimeUnit.MILLISECONDS).asInstanceOf[RunnableScheduledFuture[_]]
  }

  private def runLogged(action: ICoreAction[_]): Unit =
    try execute(action)
    catch {
      case e: Throwable => log.error(s"Scheduled action '${action.getActionName()}' failed.", e)
    }
}
