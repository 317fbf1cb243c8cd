package com.dravivo.m2ee.appcontainer

import com.dravivo.basis.component.{InternalCore, LocalComponent}
import com.dravivo.basis.connectionbus.ConnectionBus
import com.dravivo.m2ee.appcontainer.MainStartTest.{Server, deleteFolder, freshDatabase, startIn}
import org.junit.jupiter.api.TestInstance.Lifecycle
import org.junit.jupiter.api.{AfterAll, BeforeAll, TestInstance}

import java.io.File
import java.nio.file.Files

/**
 * The tests of a class through one start of the program (Main with a settings file, MainStartTest.startIn) in a
 * temporary folder, which stop deletes after stopping the program.
 */
@TestInstance(Lifecycle.PER_CLASS)
abstract class ThroughStart {

  /** The database part of the settings; the same tests run on another database with other values here. */
  def database: Map[String, Any]

  /** The other settings of the start, in the program's folder. */
  protected def settings(folder: File): Map[String, Any] = Map.empty

  private var folder: File = _
  protected var running: Main.Running = _

  @BeforeAll
  def start(): Unit = {
    folder = Files.createTempDirectory(getClass.getSimpleName).toFile
    startProgram()
  }

  /** Starts the program in the folder (again, after running.stop()). */
  protected def startProgram(): Unit = {
    running = startIn(folder, database ++ settings(folder) + ("RuntimePath" -> folder.getPath))
  }

  @AfterAll
  def stop(): Unit = try {
    if (running != null) running.stop()
    deleteFolder(folder)
  } finally dropDatabase()

  /** Drops the database the tests had of their own; none by default. */
  protected def dropDatabase(): Unit = ()

  protected def component: LocalComponent = running.runtime.getMainComponent
  protected def core: InternalCore = component.core
  protected def bus: ConnectionBus = component.connectionBus
}

/** The tests of a ThroughStart class on the database server, in a fresh database that stop drops. */
trait OnServer extends ThroughStart {
  protected def server: Server

  /** Skips the tests (fails them on CI) when the server does not answer. */
  protected lazy val databaseName: String = freshDatabase(server, server.databaseType, "through_")

  override def database: Map[String, Any] = server.settings(databaseName)

  override protected def dropDatabase(): Unit = server.drop(databaseName)
}
