/*
 * Holds the mutable state gathered during a model synchronization and exposes it through the
 * DatabaseSynchronizationInformation overrides. That state is an ordered queue of DDL commands, an
 * optional database name, a create flag, a readiness flag and a reason. Setters fill the state,
 * and deparameterizedQueries hands the queued commands to the renderer to turn them into SQL
 * strings.
 */
package com.dravivo.connectionbus.modelsynchronization

import com.dravivo.basis.connectionbus.modelsynchronization.DatabaseSynchronizationInformation.Reason
import com.dravivo.basis.connectionbus.modelsynchronization.{
  DatabaseSynchronizationInformation,
  SQLCommand
}
import com.dravivo.connectionbus.connections.jdbc.ConnectionManager
import com.dravivo.connectionbus.connections.jdbc.rendering.IOqlRenderer

import scala.jdk.CollectionConverters._

class ModelSynchronizationInformation(oqlRenderer: IOqlRenderer,
    val connectionManager: ConnectionManager)
    extends DatabaseSynchronizationInformation {
  private var commands: Vector[SQLCommand] = Vector.empty
  private var dbName: Option[String] = Option.empty
  private var shouldCreate: Boolean = false
  private var ready: Boolean = false
  /**
   * Stays NoReason until setReason is called.
   */
  private var syncReason: Reason = DatabaseSynchronizationInformation.NoReason

  override def shouldCreateDatabase: Boolean =
    this.shouldCreate

  def setShouldCreateDatabase(shouldCreateDatabase: Boolean): Unit = {
    this.shouldCreate = shouldCreateDatabase
  }

  override def databaseName: Option[String] =
    this.dbName

  def setDatabaseName(name: String): Unit = {
    // Option(name) maps a null name to None instead of Some(null).
    this.dbName = Option(name)
  }

  override def ddlCommands: Seq[SQLCommand] =
    commands

  override def addDDLCommand(command: SQLCommand): Unit = {
    commands :+= command // add command to the back
  }

  override def clearDDLCommands(): Unit = {
    this.commands = Vector.empty
  }

  // Renders the collected commands with their parameters filled in.
  override def deparameterizedQueries: Seq[String] = {
    // With no commands the renderer is never called and Nil is returned.
    if (this.commands.nonEmpty) {
      this.oqlRenderer.getAllRenderedQueries(this.commands.asJava).asScala.toSeq
    } else {
      Nil
    }
  }

  def isReady: Boolean = this.ready
  /**
   * Readiness only moves from false to true, and nothing here resets it.
   */
  def setReady(): Unit = this.ready = true

  override def reason: Reason = this.syncReason
  def setReason(reason: Reason): Unit = this.syncReason = reason
}
