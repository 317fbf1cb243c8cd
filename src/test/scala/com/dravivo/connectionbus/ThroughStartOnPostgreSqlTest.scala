/*
 * Runs the shared through-start test suites against the PostgreSQL server. Each class inherits one
 * suite's tests and mixes in OnServer, with its server member set to MainStartTest.PostgreSql. The
 * model change suite is the exception: its onServer helper is called from a single JUnit test
 * method.
 */
package com.dravivo.connectionbus

import com.dravivo.m2ee.appcontainer.MainStartTest.PostgreSql
import com.dravivo.m2ee.appcontainer.OnServer
import org.junit.jupiter.api.Test

/** The tests through the start on the PostgreSQL server of MainStartTest.PostgreSql, each on a fresh database dropped afterwards. */
class StoreThroughStartOnPostgreSqlTest extends store.StoreThroughStartTest with OnServer { def server = PostgreSql }

class LockingBetweenStartsThroughStartOnPostgreSqlTest extends store.LockingBetweenStartsThroughStartTest with OnServer { def server = PostgreSql }

class TransactionThroughStartOnPostgreSqlTest extends connections.jdbc.TransactionThroughStartTest with OnServer { def server = PostgreSql }

class RetrieveThroughStartOnPostgreSqlTest extends retrieve.RetrieveThroughStartTest with OnServer { def server = PostgreSql }

class IdentifiersAndBinaryThroughStartOnPostgreSqlTest extends IdentifiersAndBinaryThroughStartTest with OnServer { def server = PostgreSql }

/**
 * The model change test takes the server as an argument instead of being inherited. This class
 * therefore wraps that call in its own test method.
 */
class ModelChangeThroughStartOnPostgreSqlTest {
  @Test
  def postgreSql(): Unit = modelsynchronization.ModelChangeThroughStartTest.onServer(PostgreSql)
}
