package com.dravivo.connectionbus

import com.dravivo.m2ee.appcontainer.MainStartTest.{Host, PostgreSql}
import org.junit.jupiter.api.Assertions.fail
import org.junit.jupiter.api.{AfterAll, Assumptions, BeforeAll, Test}

import java.io.File
import java.net.{InetSocketAddress, Socket}
import java.nio.file.Files
import java.util.UUID
import scala.util.{Try, Using}

/** The tests through the start on the PostgreSQL server of MainStartTest.PostgreSql, each on a fresh database dropped afterwards. */
object ThroughStartOnPostgreSql {
  /** A fresh database name; skips (fails on CI) when the server does not answer. */
  def freshDatabase(): String = {
    val reachable = Try(Using.resource(new Socket())(_.connect(new InetSocketAddress(Host, PostgreSql.port), 2000))).isSuccess
    if (!reachable && sys.env.get("CI").contains("true")) fail(s"No PostgreSQL server on $Host:${PostgreSql.port}.")
    Assumptions.assumeTrue(reachable, s"No PostgreSQL server on $Host:${PostgreSql.port}.")
    "pg_" + UUID.randomUUID().toString.replace("-", "").take(12)
  }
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
  def postgreSql(): Unit = {
    val name = freshDatabase()
    val folder = Files.createTempDirectory("model-change").toFile
    try new modelsynchronization.ModelChangeThroughStartTest().modelChangeThroughStart(folder, PostgreSql.settings(name), () => PostgreSql.connect(name))
    finally {
      Files.walk(folder.toPath).sorted(java.util.Comparator.reverseOrder()).forEach(p => Files.deleteIfExists(p))
      PostgreSql.drop(name)
    }
  }
}
