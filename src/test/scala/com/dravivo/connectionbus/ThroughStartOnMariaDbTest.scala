package com.dravivo.connectionbus

import com.dravivo.m2ee.appcontainer.MainStartTest
import com.dravivo.m2ee.appcontainer.MainStartTest.MariaDb
import org.junit.jupiter.api.{AfterAll, Test}

import java.io.File
import scala.util.Using

/** The tests through the start on the MariaDB server of MainStartTest.MariaDb, each on a fresh database dropped afterwards. */
object ThroughStartOnMariaDb {
  /** A fresh database name; skips (fails on CI) when the server does not answer. */
  def freshDatabase(): String = MainStartTest.freshDatabase(MariaDb, "MariaDB", "maria_")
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
  def mariaDb(): Unit = modelsynchronization.ModelChangeThroughStartTest.onServer(MariaDb, freshDatabase())
}
