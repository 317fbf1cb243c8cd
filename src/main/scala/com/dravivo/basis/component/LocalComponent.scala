package com.dravivo.basis.component

import com.dravivo.basis.action.Context
import com.dravivo.basis.actionmanagement.{ActionManager, IActionRegistry}
import com.dravivo.basis.conf.MxRuntimeConfiguration
import com.dravivo.basis.connectionbus.ConnectionBus
import com.dravivo.basis.objectmanagement.SchemeManager
import com.dravivo.basis.session.{Languages, SessionManager}
import com.dravivo.basis.systemmodule.UserManager
import com.dravivo.core.conf.Configuration
import com.dravivo.core.licensing.LicenseUtil
import com.dravivo.modelstorage.{ComponentModelStore, ProjectModelStore}
import com.dravivo.modules.microflowengine.MicroflowEngine
import com.dravivo.modules.microflowengine.debugger.Debugger
import com.dravivo.modules.queue.QueueManager
import com.dravivo.storage.StorageService
import io.micrometer.core.instrument.MeterRegistry

/** A component of the runtime and the managers it holds. Implemented by basis.component.internal.LocalComponentImpl. */
trait LocalComponent {
  /** The runtime this component belongs to. */
  def runtime: MxRuntime

  /** The core: objects, queries, contexts and the domain model. */
  def core: InternalCore

  def connectionBus: ConnectionBus

  def actionManager: ActionManager

  def actionRegistry: IActionRegistry

  /** Creates the registered Java actions by name (the replace actions of action listeners, event actions). */
  def customActionFactory: IActionRegistry = actionRegistry

  def schemeManager: SchemeManager

  def setSchemeManager(schemeManager: SchemeManager): Unit

  def sessionManager: SessionManager

  def userManager: UserManager

  def languages: Languages

  /** The settings of the runtime. */
  def configuration: Configuration

  /** The settings of the core plug-in (cluster, storage, uniqueness, sessions). */
  def runtimeConfiguration: MxRuntimeConfiguration

  /** The runtime's licence. */
  def licenseUtil: LicenseUtil

  /** The loaded project model. */
  def projectStore(): ProjectModelStore

  /** The model of the project's modules (settings, entities, microflows, scheduled events). */
  def store: ComponentModelStore

  /** The storage service of file documents; set by initialize. */
  def storageService: StorageService

  def queueManager: QueueManager

  def microflowEngine: MicroflowEngine

  def debugger: Debugger

  def micrometerRegistry: MeterRegistry

  /** A new context with system rights. */
  def createSystemContext(): Context

  /** Takes the storage service and starts the component's services. */
  def initialize(storageService: StorageService): Unit

  /** Runs the pending model synchronization commands on the database. */
  def executeDDLCommands(): Unit
}
