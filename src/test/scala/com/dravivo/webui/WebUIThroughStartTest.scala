/*
 * Starts the program once for the whole class, creates a stored user holding the User role and a
 * PersistentSession for that user, then posts JSON requests to /xas/ on the runtime port, with the
 * session id in the XASSESSIONID cookie. send writes a request, post reads the status and a JSON
 * answer, and client wraps an action and its params. store and jobs work directly through the core
 * in a system context. All tests share the one running program and database, so objects one test
 * stores remain visible to the others.
 */
package com.dravivo.webui

import com.dravivo.basis.session.{PersistentSession, User}
import com.dravivo.m2ee.appcontainer.Main
import com.dravivo.m2ee.appcontainer.MainStartTest.{admin, deleteFolder, startIn}
import com.dravivo.systemwideinterfaces.core.{IContext, IDravivoObject}
import com.dravivo.webui.backgroundjob.BackgroundJobRegistry
import com.dravivo.webui.requesthandling.ClientContext
import org.json.{JSONArray, JSONObject}
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.TestInstance.Lifecycle
import org.junit.jupiter.api.{AfterAll, BeforeAll, Test, TestInstance}

import java.io.File
import java.net.{HttpCookie, HttpURLConnection, URL}
import java.nio.charset.StandardCharsets
import java.nio.file.Files
import java.util.Date
import scala.concurrent.Promise
import scala.jdk.CollectionConverters._
import scala.util.Using

/**
 * Starts the program on the sample model and sends web client requests to the runtime port (/xas/) in the session of a
 * stored user: a login answers the cookie of a session the client actions run in, until a logout ends it; the retrieve actions of a page's list widgets answer with the stored objects (by XPath, and by a microflow
 * whose push-to-client action sends them); offline changes are stored where the user may write; a background job of the
 * session is polled until it has finished; expired background jobs are deleted by the scheduled cleanup.
 */
@TestInstance(Lifecycle.PER_CLASS)
class WebUIThroughStartTest {

  /**
   * These fields are set in start and stay null until then; the PER_CLASS lifecycle lets the
   * instance methods start and stop be BeforeAll and AfterAll.
   */
  private var folder: File = _
  private var running: Main.Running = _
  private var system: IContext = _
  private var session: PersistentSession = _

  /**
   * A def, so the core is read from the running program each time it is used.
   */
  private def core = running.runtime.getMainComponent.core

  @BeforeAll
  def start(): Unit = {
    folder = Files.createTempDirectory("runtime-webui").toFile
    // A short ClusterManagerActionInterval; the expired-jobs test waits at most 10 seconds for the
    // scheduled cleanup.
    running = startIn(folder, Map("RuntimePath" -> folder.getPath, "DatabaseType" -> "HSQLDB", "DatabaseName" -> "webui",
      "ClusterManagerActionInterval" -> 500))
    val component = running.runtime.getMainComponent
    system = component.createSystemContext()
    val user = core.instantiate(system, "System.User")
    user.setValue(system, "Name", "alice")
    // the role the sample model's access rules of Shop.Customer and Shop.Order allow
    user.setValue(system, "System.UserRoles", core.retrieveXPathQuery(system, "//System.UserRole[Name = 'User']").asScala.map(_.getId()).asJava)
    core.commit(system, user)
    // The id of this session is the default cookie value for client and post.
    session = new PersistentSession(component, new User(component, system, user))
  }

  @AfterAll
  def stop(): Unit = {
    // The runtime is stopped before its folder is deleted.
    running.stop()
    deleteFolder(folder)
  }

  /** POSTs the client request {"action": action, "params": params} in the session; the status and the answer. */
  private def client(action: String, params: JSONObject, sessionId: Any = session.getId()): (Int, JSONObject) =
    // Pass another sessionId to act in a different session, such as the one a login answered.
    post(new JSONObject().put("action", action).put("params", params), sessionId)

  private def send(request: JSONObject, sessionId: Any): HttpURLConnection = {
    val connection = new URL(s"http://127.0.0.1:${running.runtimePort}/xas/").openConnection().asInstanceOf[HttpURLConnection]
    connection.setRequestMethod("POST")
    connection.setDoOutput(true)
    // The cookie alone ties the request to a session.
    connection.setRequestProperty("Cookie", s"XASSESSIONID=$sessionId")
    // Using closes the output stream after the JSON is written; the request is completed when the
    // caller reads the response code.
    Using.resource(connection.getOutputStream)(_.write(request.toString.getBytes(StandardCharsets.UTF_8)))
    connection
  }

  private def post(request: JSONObject, sessionId: Any = session.getId()): (Int, JSONObject) = {
    val connection = send(request, sessionId)
    // HttpURLConnection throws from getInputStream when the status is 400 or higher, so the error
    // stream is read to still get the JSON answer; a body that is not JSON makes the JSONObject
    // constructor throw.
    val stream = if (connection.getResponseCode < 400) connection.getInputStream else connection.getErrorStream
    (connection.getResponseCode, new JSONObject(new String(stream.readAllBytes(), StandardCharsets.UTF_8)))
  }

  private def store(entity: String, values: (String, Any)*): IDravivoObject = {
    val o = core.instantiate(system, entity)
    values.foreach { case (k, v) => o.setValue(system, k, v) }
    // commit returns the committed object, which becomes the helper's result.
    core.commit(system, o)
  }

  /**
   * All stored BackgroundJob objects carrying this JobId, read in the system context.
   */
  private def jobs(jobId: Long) = core.retrieveXPathQuery(system, s"//System.BackgroundJob[JobId = $jobId]").asScala

  @Test
  def retrieveByQueryAnswersWithTheStoredObjects(): Unit = {
    // The 20.00 order is stored before the 10.50 one, so only the Total sort, not the storage
    // order, puts first ahead of second.
    val bob = store("Shop.Customer", "Name" -> "Bob")
    val second = store("Shop.Order", "Total" -> "20.00", "Status" -> "Open", "Shop.Order_Customer" -> bob.getId())
    val first = store("Shop.Order", "Total" -> "10.50", "Status" -> "Closed", "Shop.Order_Customer" -> bob.getId())
    val sortByTotal = new JSONArray().put(new JSONArray().put("Total").put("asc"))
    // The constraint limits the widget's query to Bob's orders by his numeric id, with a page of
    // up to 10 objects.
    val (status, answer) = client("retrieve_by_xpath", new JSONObject().put("queryId", "Shop.Customers.orderGrid")
      .put("constraint", s"[Shop.Order_Customer = ${bob.getId().toLong()}]").put("options", new JSONObject().put("offset", 0).put("amount", 10).put("sort", sortByTotal)))
    assertEquals(200, status, answer.toString)
    assertEquals(2, answer.getLong("count"), answer.toString)
    // resultGuids are the ids in ascending Total order.
    assertEquals(List(first, second).map(_.getId().toLong().toString), answer.getJSONArray("resultGuids").toList.asScala.toList)
    // the objects go with the answer, the customer the widget shows with them too
    val objects = answer.getJSONArray("objects").asScala.map(_.asInstanceOf[JSONObject]).map(o => o.getString("guid") -> o).toMap
    assertEquals("Closed", objects(first.getId().toLong().toString).getJSONObject("attributes").getJSONObject("Status").getString("value"))
    // The association's value is the id of the referenced customer, written as text.
    assertEquals(bob.getId().toLong().toString, objects(first.getId().toLong().toString).getJSONObject("attributes").getJSONObject("Shop.Order_Customer").getString("value"))
    assertTrue(objects.contains(bob.getId().toLong().toString), answer.toString)

    // An unknown queryId is answered with 404.
    assertEquals(404, client("retrieve_by_xpath", new JSONObject().put("queryId", "No.Such.query").put("options", new JSONObject()))._1)
  }

  @Test
  def loginGivesTheSessionCookieOfTheClientActionsAndLogoutEndsTheSession(): Unit = {
    // The admin port's create_admin_user action answers result 0 when it succeeds.
    assertEquals(0, admin(running.adminPort, "create_admin_user", new JSONObject().put("username", "carol").put("password", "Secret123!")
      .put("user_role", "User")).getInt("result"))
    def login(password: String) = send(new JSONObject().put("action", "login").put("params", new JSONObject().put("username", "carol")
      .put("password", password)), "")
    // A wrong password gets 401.
    assertEquals(401, login("wrong").getResponseCode)
    val answer = login("Secret123!")
    assertEquals(200, answer.getResponseCode)
    // The new session's id comes from the Set-Cookie header of the login answer.
    val sessionId = HttpCookie.parse(answer.getHeaderField("Set-Cookie")).get(0).getValue
    val query = new JSONObject().put("queryId", "Shop.Customers.orderGrid").put("options", new JSONObject().put("offset", 0).put("amount", 10))
    assertEquals(200, client("retrieve_by_xpath", query, sessionId)._1)
    assertEquals(200, post(new JSONObject().put("action", "logout"), sessionId)._1)
    // After logout the same cookie gets 401.
    assertEquals(401, client("retrieve_by_xpath", query, sessionId)._1, "the session has ended")
  }

  @Test
  def retrieveByMicroflowRunsTheMicroflowWhosePushToClientActionSendsTheObjects(): Unit = {
    // The ids of both orders are passed as the guids of the microflow's Orders parameter.
    val orders = Seq(store("Shop.Order", "Total" -> "1.00"), store("Shop.Order", "Total" -> "2.00"))
    val ids = orders.map(_.getId().toLong().toString)
    val (status, answer) = client("retrieve_by_microflow", new JSONObject().put("queryId", "Shop.Customers.pushedOrders")
      .put("params", new JSONObject().put("Orders", new JSONObject().put("guids", new JSONArray(ids.asJava)))))
    assertEquals(200, status, answer.toString)
    // resultGuids follow the order in which the ids were sent.
    assertEquals(ids, answer.getJSONArray("resultGuids").toList.asScala.toList, answer.toString)
    // The first instruction must be the push_to_client action that sent the same guids.
    val push = answer.getJSONArray("instructions").getJSONObject(0)
    assertEquals("push_to_client", push.getString("type"), answer.toString)
    assertEquals(ids, push.getJSONObject("args").getJSONArray("guids").toList.asScala.map(_.toString).toList)
  }

  @Test
  def selectiveSyncStoresTheChangesTheUserMayMake(): Unit = {
    val order = store("Shop.Order", "Total" -> "5.00", "Status" -> "Open")
    val id = order.getId().toLong().toString
    // the offline client sends its guids and changes beside the action
    def sync(member: String, value: String) = post(new JSONObject().put("action", "selective_sync").put("guids", new JSONArray().put(id))
      .put("changes", new JSONObject().put(id, new JSONObject().put(member, new JSONObject().put("value", value)))))
    // The Status change is accepted: the answer carries the changed object, and the stored object
    // has the new value.
    val (status, answer) = sync("Status", "Closed")
    assertEquals(200, status, answer.toString)
    assertEquals("Closed", answer.getJSONArray("objects").getJSONObject(0).getJSONObject("attributes").getJSONObject("Status").getString("value"))
    assertEquals("Closed", core.retrieveId(system, order.getId()).getValue[String](system, "Status"))
    // Total may be read, not written, by the user's role: the change is refused and the stored value sent back
    val (_, refused) = sync("Total", "1.00")
    // compareTo is used because BigDecimal.equals also compares scale, so 5.00 and 5.0 would count
    // as different.
    assertEquals(0, new java.math.BigDecimal("5.00").compareTo(core.retrieveId(system, order.getId()).getValue[java.math.BigDecimal](system, "Total")))
    // Only the first four characters are compared, so any further digits in the returned text do
    // not matter.
    assertEquals("5.00", refused.getJSONArray("objects").getJSONObject(0).getJSONObject("attributes").getJSONObject("Total").getString("value").take(4))
  }

  @Test
  def backgroundJobIsPolledUntilItHasFinished(): Unit = {
    // The job's function returns a future that completes only when done is completed, so the job
    // stays unfinished until done.success is called.
    val registry = new BackgroundJobRegistry(running.runtime.getMainComponent)
    val done = Promise[Unit]()
    val jobId = 4711L
    // The ClientContext of the test session ties the job to the session the poll requests use.
    registry.execute(jobId, () => done.future, Seq.empty)(new ClientContext(session))
    def poll() = {
      val (status, answer) = client("poll_background_job", new JSONObject().put("asyncid", jobId))
      assertEquals(200, status, answer.toString)
      answer.getJSONObject("response").getBoolean("finished")
    }
    // This poll runs before done is completed.
    assertFalse(poll(), "the job runs")
    done.success(())
    // The poll is repeated every 50 ms for at most 10 seconds.
    val deadline = System.currentTimeMillis() + 10000
    while (!poll()) {
      assertTrue(System.currentTimeMillis() < deadline, "the job finishes")
      Thread.sleep(50)
    }
    // Once a poll has found the job finished, no BackgroundJob with its id remains.
    assertTrue(jobs(jobId).isEmpty, "a finished job that was polled is deleted")

    // a microflow run as a background job: its feedback is stored with the job and goes out with the poll that finds it finished
    val order = store("Shop.Order", "Total" -> "3.00").getId().toLong().toString
    // execute_microflow_async answers with the asyncid the polls use.
    val (started, job) = client("execute_microflow_async", new JSONObject().put("microflow", "Shop.PushOrders")
      .put("params", new JSONObject().put("Orders", new JSONObject().put("guids", new JSONArray().put(order)))))
    assertEquals(200, started, job.toString)
    def finished() = client("poll_background_job", new JSONObject().put("asyncid", job.getLong("asyncid")))._2
    // The loop polls up to 400 times, 25 ms apart, about 10 seconds in all; .get throws
    // NoSuchElementException if no poll finds the job finished.
    val answer = Iterator.continually { Thread.sleep(25); finished() }.take(400).find(_.getJSONObject("response").getBoolean("finished")).get
    val push = answer.getJSONArray("instructions").getJSONObject(0)
    assertEquals("push_to_client", push.getString("type"), answer.toString)
    assertEquals(List(order), push.getJSONObject("args").getJSONArray("guids").toList.asScala.map(_.toString).toList)
  }

  @Test
  def expiredBackgroundJobsAreDeletedOnSchedule(): Unit = {
    // One day in milliseconds: 24 × 3600 × 1000 = 86,400,000.
    val day = 24L * 3600 * 1000
    val now = System.currentTimeMillis()
    // EndTime is set only when end is given, so a job without it counts as still running.
    def job(id: Long, start: Long, end: Option[Long]) = store("System.BackgroundJob", Seq("JobId" -> id, "StartTime" -> new Date(start)) ++
      end.map(e => "EndTime" -> new Date(e)): _*)
    job(1L, now - 8 * day, None) // started more than 7 days ago, never ended
    job(2L, now - 3 * day, Some(now - 2 * day)) // ended more than a day ago
    job(3L, now - 3 * day, None) // still running
    job(4L, now - 2 * 3600 * 1000, Some(now - 3600 * 1000)) // ended an hour ago
    val deadline = System.currentTimeMillis() + 10000
    // The loop ends once both expired jobs are gone or the deadline passes; the assertions that
    // follow decide the outcome.
    while ((jobs(1L).nonEmpty || jobs(2L).nonEmpty) && System.currentTimeMillis() < deadline) Thread.sleep(100)
    assertTrue(jobs(1L).isEmpty && jobs(2L).isEmpty, "expired jobs are deleted")
    // These two checks run after jobs 1 and 2 are gone, so a cleanup has taken place and has kept
    // jobs 3 and 4.
    assertEquals(1, jobs(3L).size, "a running job younger than 7 days stays")
    assertEquals(1, jobs(4L).size, "a job that ended less than a day ago stays")
  }
}
