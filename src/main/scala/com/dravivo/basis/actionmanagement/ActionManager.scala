package com.dravivo.basis.actionmanagement

import java.lang.ref.WeakReference
import java.util
import java.util.Date
import java.util.concurrent.{Callable, ConcurrentHashMap, ExecutionException, RunnableScheduledFuture, ScheduledFuture, TimeUnit}

import com.dravivo.basis.action.Context
import com.dravivo.core.actionmanagement.{ActionListener, CoreAction, EventActionInfo}
import com.dravivo.logging.{ILogManager, ILogNode}
import com.dravivo.systemwideinterfaces.DravivoRuntimeException
import com.dravivo.systemwideinterfaces.core.{IContext, ICoreAction, IDravivoObject}

import scala.concurrent.{Future, Promise}
import scala.jdk.CollectionConverters._

/**
 * Runs the runtime's actions: now in the calling thread, asynchronously in the action pool, or
 * scheduled (once, with a fixed delay, or at a fixed rate). The event actions of the listeners registered for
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

  /** The actions an AsyncEventExtendedAction runs as its main action: they run without their listeners again. */
  private val wrapped = ConcurrentHashMap.newKeySet[ICoreAction[_]]()

  /**
   * Runs the action in the calling thread and returns its result. An action that listeners registered for its class
   * accept runs through AsyncEventExtendedAction: their before actions, the action (or the one a listener replaces it
   * with), then their after actions, each stage in the action pool; the result is null when a before action answered
   * false, and the exception of one that failed (or raised on false) is thrown.
   */
  def execute[R](action: ICoreAction[R]): R = {
    val listeners = if (wrapped.remove(action)) util.List.of[ActionListener[ICoreAction[R]]]() else findActionListeners[ICoreAction[R]](action)
    if (listeners.isEmpty) action.call()
    else {
      wrapped.add(action)
      try new AsyncEventExtendedAction[ICoreAction[R], R](this, action, listeners, action.getEventObjects()).call()
      catch { case e: ExecutionException if e.getCause != null => throw e.getCause }
      finally wrapped.remove(action)
    }
  }

  /**
   * The action that runs an event action on the object (if any): an object event of a listener, or a new instance of
   * the registered Java action of that name.
   */
  def createEventAction(context: IContext, info: EventActionInfo[_], dravivoObject: Option[IDravivoObject]): ICoreAction[_] = info match {
    case objectEvent: ActionListener.ObjectEvent => new CoreAction[java.lang.Boolean](context) {
      override def execute(): java.lang.Boolean = {
        try dravivoObject.foreach(objectEvent.event.accept)
        catch { case e: Exception if !objectEvent.cancelActionOnFailure => log.error(s"The object event '${objectEvent.actionName}' failed.", e) }
        true
      }
    }
    case _ => context.asInstanceOf[Context].getSession().getComponent.customActionFactory
      .createJavaAction[ICoreAction[_]](context, info.actionName, dravivoObject.toArray[AnyRef])
      .getOrElse(throw new DravivoRuntimeException(s"Cannot find event action with name '${info.actionName}'"))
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
