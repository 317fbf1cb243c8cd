package com.dravivo.core.actionmanagement.internal

import java.util
import java.util.{Map => JMap}

import com.dravivo.core.CoreException
import com.dravivo.core.actionmanagement.ActionState
import com.dravivo.core.objectmanagement.DataValidationInfo
import com.dravivo.systemwideinterfaces.core._
import org.json.JSONObject

/**
 * A var only so clone() can swap in a separate handler. Two actions holding the same handler share
 * context, state and event objects.
 */
abstract class InternalCoreAction[R](private var handler: CoreActionHandler) extends ICoreAction[R] {

  override def getContext(): IContext = handler.getContext

  override def setContext(context: IContext): Unit = handler.setContext(context)

  /**
   * Specifies the actual implementation of the Action
   * @throws an Exception from core action
   * @return the result of the action
   */
  @throws[Exception]
  def execute(): R

  /**
   * Calls this Action in his own context
   * @return The result of the action
   */
  override def call(): R = handler.call(this)

  /**
   * Adds a datavalidation feedback to the action
   *
   * @param id            The identifier of the object to add the feedback to
   * @param errorFields   The fields with their message
   */
  def addDatavalidationFeedback(id: IDravivoIdentifier, errorFields: JMap[String, String]): Unit = {
    // The object is keyed by id.toLong. An empty errorFields map still adds a record with no
    // fields.
    val dvInfo = new DataValidationInfo(id.toLong)
    errorFields.forEach((k, v) => dvInfo.addErrorField(k, v))
    // Goes to whatever context the handler currently holds, including one replaced through
    // setContext.
    getContext().addDataValidation(dvInfo)
  }

  /**
   * Adds a datavalidation feedback to the action
   *
   * @param dvInfo  The datavalidation info
   */
  def addDataValidationFeedback(dvInfo: DataValidationInfo): Unit = {
    getContext().addDataValidation(dvInfo)
  }

  /**
   * Customization point that allows to specify behavior if this CoreAction is already running in the current context
   * when this function is called. By default, a user exception is thrown saying the call was skipped;
   * this method may be overridden to define other behavior.
   */
  @throws[CoreException]
  @throws[UserException]
  def handleConcurrentExecution(): Unit = {
    // Overrides may return normally to change what happens when a concurrent run is detected.
    throw new UserException(UserException.ExceptionCategory.Custom,"Action '" + this.getActionName() + "' was skipped as it does not allow concurrent execution")
  }

  override def getEventObjects(): util.List[IDravivoObject] = handler.getEventObjects

  def setEventObjects(eventObjects: util.List[IDravivoObject]): Unit = handler.setEventObjects(eventObjects)

  override def getMetaInfo(): JSONObject = handler.getMetaInfo

  def setMetaInfo(metaInfo: JSONObject): Unit = handler.setMetaInfo(metaInfo)

  override def getActionName(): String = handler.getActionName

  def setActionName(actionName: String): Unit = handler.setActionName(actionName)

  protected def getException: Exception = handler.getException

  protected def setException(exception: Exception): Unit = handler.setException(exception)

  protected def getState: ActionState = handler.getState

  protected def setState(state: ActionState): Unit = handler.setState(state)

  /**
   * Only records the flag on the handler. This class does not check it.
   */
  protected def setAllowsConcurrentExecution(enabled: Boolean): Unit = handler.setAllowsConcurrentExecution(enabled)

  /**
   * Prepares and returns a new context from the given source context with the clone action context, for use in an async
   * context with the given source context's lifecycle correctly bound to the action, and a correct session putting its
   * session return bindings explicitly inside the given constraints.
   *
   * Point of extension for implementations handling session return bindings.
   *
   * @param currentIdentifier the identifier to use as original source for the action to get the original context from
   * @param constraints       the list of objects to explicitly allow return bindings to in session return bindings
   * @return a new context for this async action
   */
  protected def getClonedContext(currentIdentifier: IDravivoIdentifier, constraints: util.List[IDravivoIdentifier]): IContext = handler.getClonedContext(currentIdentifier, constraints)

  @throws[CloneNotSupportedException]
  override def clone(): InternalCoreAction [R] = {
    // The copy is shallow, so until the next line it still points at this action's handler.
    val coreAction = super.clone().asInstanceOf[InternalCoreAction[R]]
    //Explicitly assign a cloned CoreActionHandler
    coreAction.handler = this.handler.createClone()
    coreAction
  }


}
