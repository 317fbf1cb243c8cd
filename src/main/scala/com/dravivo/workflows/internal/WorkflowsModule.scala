/*
 * Wires the workflow module together for one runtime core. It builds two transaction managers: the
 * runtime integration's, used by the task service, and the persistence one shared by the executor
 * and the controller. The definition model repository finds a definition's database row by name,
 * and the definition and instance database repositories build on it. The controller also serves as
 * the workflow repository given to the task service, which starts runs through the backend.
 */
package com.dravivo.workflows.internal

import com.dravivo.basis.actionmanagement.IActionRegistry
import com.dravivo.basis.component.InternalCore
import com.dravivo.logging.ILogNode
import com.dravivo.workflows.definition.{DatabaseVersionId, WorkflowDefinitionModelRepository}
import com.dravivo.workflows.engine.{DravivoWorkflowController, WorkflowExecutorImpl}
import com.dravivo.workflows.engine.activities.DefaultWorkflowActivityFactory
import com.dravivo.workflows.external.{Backend, TransactionManager, WorkflowStorageRepository}
import com.dravivo.workflows.external.runtimeintegration.{DravivoBackend, DravivoDatabaseTransactionManager, DravivoWorkflowStorageRepository}
import com.dravivo.workflows.instance.WorkflowRepository
import com.dravivo.workflows.model.WorkflowsModel
import com.dravivo.workflows.persistence
import com.dravivo.workflows.persistence.{WorkflowDefinitionDatabaseRepositoryImpl, WorkflowInstanceDatabaseRepositoryImpl}
import com.dravivo.workflows.tasks.{GenericTaskRepository, SystemTaskRepository, TaskService, UserTaskRepository}

import scala.jdk.CollectionConverters._

/** Where the workflow module reads workflows, tasks and workflow definitions. */
class WorkflowRepositories(val workflowRepository: WorkflowRepository,
                           val taskRepository: GenericTaskRepository,
                           val systemTaskRepository: SystemTaskRepository,
                           val userTaskRepository: UserTaskRepository,
                           val workflowDefinitionRepository: WorkflowDefinitionModelRepository)

/**
 * The workflow module of a runtime: the engine (executor and controller) with the stores it persists instances to
 * through the core, the runtime integration's transaction manager and backend, the repositories and the task service.
 */
class WorkflowsModule(core: InternalCore, model: WorkflowsModel, actionRegistry: IActionRegistry, val logger: ILogNode) {

  val transactionManager: TransactionManager = new DravivoDatabaseTransactionManager(core)
  val storage: WorkflowStorageRepository = new DravivoWorkflowStorageRepository(core)
  val backend: Backend = new DravivoBackend(actionRegistry)

  /**
   * In the s-interpolated query, $$ yields a literal $, so the text holds the XPath variable $name
   * that setVariable fills. The query runs in a system context, and the first matching row gives
   * the DatabaseVersionId, while no row gives None.
   */
  private val definitionModelRepository = new WorkflowDefinitionModelRepository(model, name =>
    core.createXPathQuery(s"//${persistence.domainmodel.WorkflowDefinitionEntity.Entity}[Name = $$name]").setVariable("name", name)
      .execute(core.createSystemContext()).asScala.headOption.map(row => DatabaseVersionId(persistence.EntityId.fromDravivoIdentifier(row.getId()))))
  private val engineBackend = persistence.Backend.fromRuntimeCore(core)
  /**
   * This is a separate transaction manager from transactionManager above, of the persistence type
   * the engine classes take.
   */
  private val engineTransactionManager = persistence.TransactionManager.fromDravivoDatabaseTransactionManager(
    new persistence.DravivoDatabaseTransactionManager(core))
  private val definitionDatabaseRepository = new WorkflowDefinitionDatabaseRepositoryImpl(engineBackend, definitionModelRepository)
  private val instanceRepository = new WorkflowInstanceDatabaseRepositoryImpl(definitionDatabaseRepository)
  /**
   * The executor gets the same persistence transaction manager and instance repository as the
   * controller, so both read and write instances the same way.
   */
  private val executor = new WorkflowExecutorImpl(DefaultWorkflowActivityFactory, engineTransactionManager, instanceRepository)

  val controller: DravivoWorkflowController = new DravivoWorkflowController(core, logger, definitionModelRepository, executor,
    engineTransactionManager, instanceRepository, definitionDatabaseRepository, engineBackend)

  /**
   * The controller is passed as the WorkflowRepository, so workflow reads from task handling go
   * through the controller's load.
   */
  val repositories = new WorkflowRepositories(controller, new GenericTaskRepository(storage), new SystemTaskRepository(storage),
    new UserTaskRepository(storage), definitionModelRepository)

  /**
   * Vals initialize top to bottom, so taskService must stay below repositories and backend; moved
   * above them, it would receive null.
   */
  val taskService = new TaskService(logger, transactionManager, repositories.taskRepository, repositories.workflowRepository, backend)
}
