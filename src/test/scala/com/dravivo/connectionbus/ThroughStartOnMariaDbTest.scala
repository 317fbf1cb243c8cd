package com.dravivo.connectionbus

import com.dravivo.m2ee.appcontainer.MainStartTest.{Host, MariaDb}
import org.junit.jupiter.api.Assertions.fail
import org.junit.jupiter.api.{AfterAll, Assumptions, Test}

import java.io.File
import java.net.{InetSocketAddress, Socket}
import java.nio.file.Files
import java.util.UUID
import scala.util.{Try, Using}

/** The tests through the start on the MariaDB server of MainStartTest.MariaDb, each on a fresh database dropped afterwards. */
object ThroughStartOnMariaDb {
  /** A fresh database name; skips (fails on CI) when the server does not answer. */
  def freshDatabase(): String = {
    val reachable = Try(Using.resource(new Socket())(_.connect(new InetSocketAddress(Host, MariaDb.port), 2000))).isSuccess
    if (!reachable && sys.env.get("CI").contains("true")) fail(s"No MariaDB server on $Host:${MariaDb.port}.")
    Assumptions.assumeTrue(reachable, s"No MariaDB server on $Host:${MariaDb.port}.")
    "maria_" + UUID.randomUUID().toString.replace("-", "").take(12)
  }
}
import ThroughStartOnMariaDb.freshDatabase

class StoreThroughStartOnMariaDbTest extends store.StoreThroughStartTest {
  private lazy val name = freshDatabase()
  override def database: Map[String, Any] = MariaDb.settings(name)
  @AfterAll override def stop(): Unit = try super.stop() finally MariaDb.drop(name)
}

class TransactionThroughStartOnMariaDbTest extends connections.jdbc.TransactionThroughStartTest {
  private lazy val name = freshDatabase()
  override def database: Map[String, Any] = MariaDb.settings(name)
  @AfterAll override def stop(): Unit = try super.stop() finally MariaDb.drop(name)

  /**
   * InnoDB's locking read waits on every row it scans that another transaction locked, so a row is locked at once only
   * when an index leads to it: the customers' name column gets one here before the shared check runs.
   */
  @Test override def lockForUpdateHoldsRowsAgainstAnotherTransaction(): Unit = {
    Using.resource(MariaDb.connect(name)) { c =>
      val table = Using.resource(c.prepareStatement("SELECT TABLE_NAME FROM information_schema.COLUMNS WHERE TABLE_SCHEMA = ? " +
        "AND COLUMN_NAME = ? AND TABLE_NAME LIKE ?")) { s =>
        s.setString(1, name); s.setString(2, "name"); s.setString(3, "shop%customer")
        Using.resource(s.executeQuery())(rs => { rs.next(); rs.getString(1) })
      }
      Using.resource(c.createStatement())(_.execute(s"CREATE INDEX idx_test_name ON `$table` (`name`)"))
    }
    super.lockForUpdateHoldsRowsAgainstAnotherTransaction()
  }
}

class RetrieveThroughStartOnMariaDbTest extends retrieve.RetrieveThroughStartTest {
  private lazy val name = freshDatabase()
  override protected def settings(folder: File): Map[String, Any] = super.settings(folder) ++ MariaDb.settings(name)
  @AfterAll override def stop(): Unit = try super.stop() finally MariaDb.drop(name)
}

class IdentifiersAndBinaryThroughStartOnMariaDbTest extends IdentifiersAndBinaryThroughStartTest {
  private lazy val name = freshDatabase()
  override def database: Map[String, Any] = MariaDb.settings(name)
  @AfterAll override def stop(): Unit = try super.stop() finally MariaDb.drop(name)
}

class ModelChangeThroughStartOnMariaDbTest {
  @Test
  def mariaDb(): Unit = {
    val name = freshDatabase()
    val folder = Files.createTempDirectory("model-change").toFile
    try new modelsynchronization.ModelChangeThroughStartTest().modelChangeThroughStart(folder, MariaDb.settings(name), () => MariaDb.connect(name))
    finally {
      Files.walk(folder.toPath).sorted(java.util.Comparator.reverseOrder()).forEach(p => Files.deleteIfExists(p))
      MariaDb.drop(name)
    }
  }
}
