package com.dravivo.basis.connectionbus.modelsynchronization

import java.util.{List => JList}

import com.dravivo.basis.connectionbus.modelsynchronization.DatabaseSynchronizationInformation.Reason

import scala.jdk.CollectionConverters._

/**
 * What synchronizing the database with the domain model takes: the commands to run, why, and
 * whether the database must be created first.
 *
 * Each member comes in a Scala form and a Java form (ddlCommands / getDDLCommands, databaseName /
 * getDatabaseName, reason / getReason, deparameterizedQueries / getDeparameterizedQueries,
 * addDDLCommand / addDDLCommands); each form is defined through the other, so an implementation
 * overrides one form of each pair.
 */
trait DatabaseSynchronizationInformation {

  def shouldCreateDatabase(): Boolean

  def ddlCommands: Seq[SQLCommand] = getDDLCommands().asScala.toSeq

  def getDDLCommands(): JList[SQLCommand] = ddlCommands.asJava

  def addDDLCommand(command: SQLCommand): Unit = addDDLCommands(java.util.Collections.singletonList(command))

  def addDDLCommands(commands: JList[SQLCommand]): DatabaseSynchronizationInformation = {
    commands.forEach(addDDLCommand(_))
    this
  }

  def clearDDLCommands(): Unit

  def databaseName: Option[String] = Option(getDatabaseName())

  def getDatabaseName(): String = databaseName.orNull

  /**
   * The commands as text, with their parameter values written in.
   */
  def deparameterizedQueries: Seq[String] = getDeparameterizedQueries().asScala.toSeq

  def getDeparameterizedQueries(): JList[String] = deparameterizedQueries.asJava

  def reason: Reason = getReason()

  def getReason(): Reason = reason
}

object DatabaseSynchronizationInformation {

  /**
   * Why the database has to change, as a number (reported to the admin tools).
   */
  type Reason = Int

  val NoReason: Reason = 0
  val DomainModelUpdate: Reason = 1
  val MigrationUpdate: Reason = 2
  val DatabaseStructureCopyFromSource: Reason = 3
}
