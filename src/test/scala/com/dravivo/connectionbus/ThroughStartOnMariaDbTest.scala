package com.dravivo.connectionbus

import com.dravivo.m2ee.appcontainer.MainStartTest.MariaDb
import com.dravivo.m2ee.appcontainer.OnServer
import org.junit.jupiter.api.Test

import scala.util.Using

/** The tests through the start on the MariaDB server of MainStartTest.MariaDb, each on a fresh database dropped afterwards. */
class StoreThroughStartOnMariaDbTest extends store.StoreThroughStartTest with OnServer { def server = MariaDb }

class LockingBetweenStartsThroughStartOnMariaDbTest extends store.LockingBetweenStartsThroughStartTest with OnServer { def server = MariaDb }

class TransactionThroughStartOnMariaDbTest extends connections.jdbc.TransactionThroughStartTest with OnServer {
  def server = MariaDb

  /**
   * InnoDB's locking read waits on every row it scans that another transaction locked, so a row is locked at once only
   * when an index leads to it: the customers' name column gets one here before the shared check runs.
   */
  @Test override def lockForUpdateHoldsRowsAgainstAnotherTransaction(): Unit = {
    Using.resource(MariaDb.connect(databaseName)) { c =>
      val table = Using.resource(c.prepareStatement("SELECT TABLE_NAME FROM information_schema.COLUMNS WHERE TABLE_SCHEMA = ? " +
        "AND COLUMN_NAME = ? AND TABLE_NAME LIKE ?")) { s =>
        s.setString(1, databaseName); s.setString(2, "name"); s.setString(3, "shop%customer")
        Using.resource(s.executeQuery())(rs => { rs.next(); rs.getString(1) })
      }
      Using.resource(c.createStatement())(_.execute(s"CREATE INDEX idx_test_name ON `$table` (`name`)"))
    }
    super.lockForUpdateHoldsRowsAgainstAnotherTransaction()
  }
}

class RetrieveThroughStartOnMariaDbTest extends retrieve.RetrieveThroughStartTest with OnServer { def server = MariaDb }

class IdentifiersAndBinaryThroughStartOnMariaDbTest extends IdentifiersAndBinaryThroughStartTest with OnServer { def server = MariaDb }

class ModelChangeThroughStartOnMariaDbTest {
  @Test
  def mariaDb(): Unit = modelsynchronization.ModelChangeThroughStartTest.onServer(MariaDb)
}
