/*
 * Builds runnable structures from the model's microflows, caches them by qualified name and runs
 * them. getMicroflowStructure reads the cache first and otherwise builds with buildStructure,
 * which turns each model object into a start event, an end event with its parsed return
 * expression, or an action activity made by the factory registered for the action's class. reload
 * replaces the known Java actions and empties the cache, so the next lookups rebuild from the
 * current model. createMicroflow fills a new run's scope from the declared and given parameters,
 * and execute wraps plain arguments and runs through the action manager, in a transaction of its
 * own when asked.
 */
package com.dravivo.modules.microflowengine

import java.nio.charset.StandardCharsets
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

import com.dravivo.basis.action.Context
import com.dravivo.basis.actionmanagement.IActionRegistry
import com.dravivo.basis.component.LocalComponent
import com.dravivo.basis.value.{DravivoValue, EmptyValue}
import com.dravivo.languages.LanguageParser
import com.dravivo.logging.ILogNode
import com.dravivo.model.microflows._
import com.dravivo.modules.microflowengine.actions.impl.MicroflowActionRegistry
import com.dravivo.modules.microflowengine.microflow.impl._
import com.dravivo.modules.microflowengine.microflowstructure.MicroflowStructure
import com.dravivo.systemwideinterfaces.core.{IContext, UserAction}

import scala.jdk.CollectionConverters._

/**
 * The microflow engine of the runtime in its plainest form: a microflow of the model is the sequence of its objects,
 * each action built by the factory registered for the model action's class (MicroflowActionRegistry), run one after
 * the other by MicroflowImpl. It also knows the Java actions microflows may call, as the action registry holds them
 * at (re)load.
 */
class MicroflowEngineImpl(component: LocalComponent, actionRegistry: MicroflowActionRegistry, logger: ILogNode)
  extends MicroflowEngineModule {

  /**
   * Replaced as a whole map at each reload; volatile so threads reading it after a reload see the
   * new map.
   */
  @volatile private var javaActions: Map[String, Class[_ <: UserAction[_]]] = Map.empty

  /**
   * Filled lazily by getMicroflowStructure and emptied by reload; runs already created keep the
   * structure they were given.
   */
  private val structures = new ConcurrentHashMap[String, MicroflowStructure]()

  override def reload(actionRegistry: IActionRegistry): Unit = {
    javaActions = actionRegistry.getUserActions
    // Rebuilt structures start without the breakpoint flag set on the old ones.
    structures.clear()
    logger.debug("Microflow engine loaded with " + javaActions.size + " Java action(s).")
  }

  private def modelMicroflow(name: String): Option[ModelMicroflow] =
    Option(component.projectStore.getComponentStore.getMicroflows.get(name))

  override def getMicroflowStructure(microflowName: String): MicroflowStructure =
    // computeIfAbsent builds a structure at most once per name even under concurrent lookups; a
    // name the model lacks gives null.
    Option(structures.get(microflowName)).orElse(modelMicroflow(microflowName).map { model =>
      structures.computeIfAbsent(microflowName, _ => buildStructure(model))
    }).orNull

  private def buildStructure(model: ModelMicroflow): MicroflowStructure = {
    val name = model.getQualifiedName
    // Without a model id, the id is a name-based UUID of "qualified name#index", e.g. "Mod.Flow#3"
    // for the fourth object, so it stays the same across rebuilds.
    def idOf(modelObject: ModelMicroflowObject, index: Int): UUID = Option(modelObject.getId)
      .getOrElse(UUID.nameUUIDFromBytes(s"$name#$index".getBytes(StandardCharsets.UTF_8)))
    val objects = model.getObjects.asScala.zipWithIndex.map {
      case (start: ModelStartEvent, i) => new StartEvent(idOf(start, i))
      case (end: ModelEndEvent, i) =>
        // A null or blank return expression becomes None, and the run then ends with an empty
        // value.
        new EndEvent(idOf(end, i), Option(end.getReturnValue).filter(_.trim.nonEmpty).map(LanguageParser.parseMxExpression(component, _)))
      case (action: ModelMicroflowAction, i) =>
        // The null context is there because no run exists yet while the structure is built.
        val factory = actionRegistry.getFactory(action.getClass).getOrElse(
          throw new MicroflowException(null, s"No microflow action factory is registered for ${action.getClass.getName} (microflow '$name')."))
        new ActionActivity(idOf(action, i), factory.createMicroflowAction(component, action))
      // A failed build is not cached by computeIfAbsent, so every later lookup of that microflow
      // tries and fails again.
      case (other, _) =>
        throw new MicroflowException(null, s"The microflow engine cannot run a ${other.getClass.getSimpleName} (microflow '$name').")
    }
    // Derived from the qualified name only, so it stays the same across reloads.
    val modelId = UUID.nameUUIDFromBytes(("microflow:" + name).getBytes(StandardCharsets.UTF_8))
    new MicroflowStructure(name, modelId, model.getParameters.asScala.map(p => p.getName -> p.getDataType).toSeq, objects.asJava)
  }

  override def createMicroflow(context: IContext, microflowName: String, continueOnError: Boolean,
                               parameters: Map[String, DravivoValue]): MicroflowImpl = {
    // The error carries the caller's context.
    val structure = Option(getMicroflowStructure(microflowName))
      .getOrElse(throw new MicroflowException(context, s"The model has no microflow '$microflowName'."))
    val microflow = new MicroflowImpl(component, context, structure, continueOnError)
    // Every declared parameter gets a value, EmptyValue when not given; the next loop also adds
    // given names that are not declared. For parameters (a, b) and arguments {a -> 1, x -> 2}, the
    // scope is a = 1, b = empty, x = 2.
    structure.parameters.foreach { case (name, _) => microflow.getScope.setVariable(name, parameters.getOrElse(name, EmptyValue)) }
    parameters.foreach { case (name, value) => microflow.getScope.setVariable(name, value) }
    microflow
  }

  override def execute(context: IContext, microflowName: String, parameters: Map[String, AnyRef], inTransaction: Boolean): AnyRef = {
    val microflow = createMicroflow(context, microflowName, continueOnError = false,
      parameters.map { case (name, value) => name -> DravivoValue(value) })
    context match {
      // Only a Context with no open transaction gets one of its own; in every other case the run
      // joins whatever transaction the caller has.
      case c: Context if inTransaction && !c.isInTransaction() =>
        c.startTransaction()
        try {
          val result = component.actionManager.execute(microflow)
          // Committed only after the run succeeds; any Throwable rolls the transaction back and is
          // rethrown unchanged.
          c.endTransaction()
          result
        } catch {
          case e: Throwable =>
            c.rollbackTransAction()
            throw e
        }
      case _ => component.actionManager.execute(microflow)
    }
  }
}
