package com.dravivo.connectionbus

import com.dravivo.m2ee.appcontainer.MainStartTest
import com.dravivo.m2ee.appcontainer.MainStartTest.PostgreSql
import org.junit.jupiter.api.{AfterAll, Test}

import java.io.File

/** The tests through the start on the PostgreSQL server of MainStartTest.PostgreSql, each on a fresh database dropped afterwards. */
object ThroughStartOnPostgreSql {
  /** A fresh database name; skips (fails on CI) when the server does not answer. */
  def freshDatabase(): String = MainStartTest.freshDatabase(PostgreSql, "PostgreSQL", "pg_")
}
import ThroughStartOnPostgreSql.freshDatabase

class StoreThroughStartOnPostgreSqlTest extends store.StoreThroughStartTest {
  private lazy val name = freshDatabase()
  override def database: Map[String, Any] = PostgreSql.settings(name)
  @AfterAll override def stop(): Unit = try super.stop() finally PostgreSql.drop(name)
}

class TransactionThroughStartOnPostgreSqlTest extends connections.jdbc.TransactionThroughStartTest {
  private lazy val name = freshDatabase()
  override def database: Map[String, Any] = PostgreSql.settings(name)
  @AfterAll override def stop(): Unit = try super.stop() finally PostgreSql.drop(name)
}

class RetrieveThroughStartOnPostgreSqlTest extends retrieve.RetrieveThroughStartTest {
  private lazy val name = freshDatabase()
  override protected def settings(folder: File): Map[String, Any] = super.settings(folder) ++ PostgreSql.settings(name)
  @AfterAll override def stop(): Unit = try super.stop() finally PostgreSql.drop(name)
}

class IdentifiersAndBinaryThroughStartOnPostgreSqlTest extends IdentifiersAndBinaryThroughStartTest {
  private lazy val name = freshDatabase()
  override def database: Map[String, Any] = PostgreSql.settings(name)
  @AfterAll override def stop(): Unit = try super.stop() finally PostgreSql.drop(name)
}

class ModelChangeThroughStartOnPostgreSqlTest {
  @Test
  def postgreSql(): Unit = modelsynchronization.ModelChangeThroughStartTest.onServer(PostgreSql, freshDatabase())
}
