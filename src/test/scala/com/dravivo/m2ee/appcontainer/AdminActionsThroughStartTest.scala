/*
 * Runs admin actions on a started program through the MainStartTest helpers. The first check
 * creates ann with create_admin_user and commits a System.Session linked to her user by hand, so
 * that get_logged_in_user_names with limit 5 reports a count of 1 and only her name. The second
 * check starts on a fresh PostgreSQL database and finds check_health healthy. It then makes the
 * server refuse and end its connections, asks again, and lets connections back in before it checks
 * the refused answer; finally the database is dropped.
 */
package com.dravivo.m2ee.appcontainer

import org.json.JSONObject
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import scala.jdk.CollectionConverters._
import scala.util.Using

/**
 * Admin actions through the started program: get_logged_in_user_names names the users that have a session, and
 * check_health finds a database that refuses connections (the PostgreSQL server of MainStartTest.PostgreSql) unhealthy.
 */
class AdminActionsThroughStartTest {
  import MainStartTest._

  @Test
  def loggedInUserNames(): Unit = withStarted(_ => Map("DatabaseType" -> "HSQLDB", "DatabaseName" -> "users")) { running =>
    val user = new JSONObject().put("username", "ann").put("password", "Ann-secret1").put("user_role", "Administrator")
    assertEquals(0, admin(running.adminPort, "create_admin_user", user).getInt("result"))
    val core = running.runtime.getMainComponent.core
    val context = core.createSystemContext()
    val session = core.instantiate(context, "System.Session")
    session.setValue(context, "System.Session_User", core.retrieveXPathQuery(context, "//System.User[Name = 'ann']").get(0).getId())
    core.commit(context, java.util.List.of(session))

    val names = admin(running.adminPort, "get_logged_in_user_names", new JSONObject().put("limit", 5))
    assertEquals(0, names.getInt("result"), names.toString)
    assertEquals(1, names.getJSONObject("feedback").getInt("count"))
    assertEquals(Seq("ann"), names.getJSONObject("feedback").getJSONArray("users").asScala.toSeq)
  }

  @Test
  def checkHealthOfADatabaseThatRefusesConnections(): Unit = {
    val name = freshDatabase(PostgreSql, "PostgreSQL", "health_")
    // ALLOW_CONNECTIONS false stops only new connections, so pg_terminate_backend also ends the
    // ones already open to the database, the program's among them.
    def refuse(refused: Boolean): Unit = Using.resource(PostgreSql.connect("postgres"))(c => Using.resource(c.createStatement()) { s =>
      s.execute(s"""ALTER DATABASE "$name" ALLOW_CONNECTIONS ${!refused}""")
      if (refused) s.execute(s"SELECT pg_terminate_backend(pid) FROM pg_stat_activity WHERE datname = '$name'")
    })
    try withStarted(_ => PostgreSql.settings(name)) { running =>
      def health = admin(running.adminPort, "check_health").getJSONObject("feedback")
      assertEquals("healthy", health.getString("health"))
      refuse(true)
      // The answer is kept and checked only after connections are allowed again, so a failed
      // assertion cannot leave the database refusing.
      val refusing = health
      refuse(false)
      assertEquals("unhealthy", refusing.getString("health"), refusing.toString)
      assertTrue(refusing.getString("diagnosis").startsWith("The database does not answer: "), refusing.toString)
    } finally PostgreSql.drop(name)
  }
}
