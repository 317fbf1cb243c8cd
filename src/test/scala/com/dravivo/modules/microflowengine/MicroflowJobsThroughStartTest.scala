/*
 * Checks microflow execution on HSQLDB; each check starts the program in a temporary folder, which
 * is deleted after the program stops. AddTwice with Value 5 must return 10, and its queued
 * background call must appear as exactly one completed ProcessedQueueTask for Shop.Add, with the
 * queue left empty. A model rewritten with a scheduled microflow must record a completed run, and
 * AddTwice without Value must throw. The debugger check enables the debugger through the admin
 * port, opens a session with a conditional breakpoint and runs AddTwice on another thread. Through
 * debugger and post it then reads the pause, continues and awaits the result.
 */
package com.dravivo.modules.microflowengine

import java.io.File
import java.net.{HttpURLConnection, URL}
import java.nio.charset.StandardCharsets
import java.nio.file.Files
import java.util.Base64

import com.dravivo.m2ee.appcontainer.Main
import com.dravivo.m2ee.appcontainer.MainStartTest._
import org.json.{JSONArray, JSONObject}
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import scala.concurrent.duration._
import scala.concurrent.{Await, Future}
import scala.concurrent.ExecutionContext.Implicits.global
import scala.jdk.CollectionConverters._
import scala.util.Using

/**
 * The microflow jobs through the started program (HSQLDB): the sample model's Shop.AddTwice calls Shop.Add through a
 * sub-microflow action and queues another call of it through a background action, which a task queue worker runs
 * once; an action's error reaches the caller; the debugger, enabled by the admin action, stops the microflow at a
 * breakpoint and lets it go on.
 */
class MicroflowJobsThroughStartTest {
  import MicroflowJobsThroughStartTest._

  @Test
  def microflowRunsThroughSubAndBackgroundActionsAndTheQueuedTaskRunsOnce(): Unit = withRunning { running =>
    val component = running.runtime.getMainComponent
    // Value goes in as a boxed Long; the result type is left open and read as a Number.
    val result = component.core.microflowCall("Shop.AddTwice").withParam("Value", java.lang.Long.valueOf(5)).execute[AnyRef](component.createSystemContext())
    assertEquals(10L, result.asInstanceOf[Number].longValue)

    // processed is a def, so each use queries again; the loop polls every 100 ms for up to 15
    // seconds until the worker has recorded the task.
    def processed = component.core.retrieveXPathQuery(component.createSystemContext(), "//System.ProcessedQueueTask").asScala
    val deadline = System.currentTimeMillis + 15000
    while (processed.isEmpty && System.currentTimeMillis < deadline) Thread.sleep(100)
    // The extra wait gives a duplicate run time to appear, so the single-element Seq below shows
    // that the task ran once.
    Thread.sleep(1500) // a second run would show by now
    val context = component.createSystemContext()
    assertEquals(Seq("Completed"), processed.map(_.getValue[String](context, "Status")).toSeq)
    assertEquals("Shop.Add", processed.head.getValue[String](context, "MicroflowName"))
    assertTrue(component.core.retrieveXPathQuery(context, "//System.QueuedTask").isEmpty, "the task left the queue")
  }

  @Test
  def scheduledEventRunsAMicroflowThatReturnsAValueAndIsRecordedCompleted(): Unit = {
    val folder = Files.createTempDirectory("runtime-scheduled").toFile
    val sample = new String(getClass.getResourceAsStream("/model/sample-model.json").readAllBytes(), StandardCharsets.UTF_8)
    val add = """{ "$type": "Microflows$Microflow", "name": "Add","""
    // add is the opening of the Add microflow's JSON; replacing it with the new entries followed
    // by add itself puts a Five microflow returning 5, and an event scheduled every second that
    // calls it, just before Add.
    val model = sample.replace(add, """{ "$type": "Microflows$Microflow", "name": "Five", "returnType": "Integer",
      "objects": [ { "$type": "Microflows$StartEvent" }, { "$type": "Microflows$EndEvent", "returnValue": "5" } ] },
      { "$type": "ScheduledEvents$ScheduledEvent", "name": "EverySecond", "microflow": "Shop.Five", "startDateTime": "2020-01-01T00:00:00",
        "interval": 1, "intervalType": "Second" }, """ + add)
    val modelFile = new File(folder, "model.json")
    Files.write(modelFile.toPath, model.getBytes(StandardCharsets.UTF_8))
    val running = startIn(folder, Map("RuntimePath" -> folder.getPath, "DatabaseType" -> "HSQLDB", "DatabaseName" -> "scheduled",
      "ModelFile" -> modelFile.getPath, "ScheduledEventExecution" -> "ALL"))
    try {
      val core = running.runtime.getMainComponent.core
      val context = core.createSystemContext()
      // ended queries again on each use for records whose Status is no longer Running; only the
      // first is compared, since runs every second may have added more.
      def ended = core.retrieveXPathQuery(context, "//System.ScheduledEventInformation[Status != 'Running']").asScala
      val deadline = System.currentTimeMillis + 15000
      while (ended.isEmpty && System.currentTimeMillis < deadline) Thread.sleep(100)
      assertEquals(Seq("EverySecond" -> "Completed"), ended.take(1).map(i => i.getValue[String](context, "Name") -> i.getValue[String](context, "Status")).toSeq)
    } finally {
      running.stop()
      deleteFolder(folder)
    }
  }

  @Test
  def aFailingActionReachesTheCallerWithItsError(): Unit = withRunning { running =>
    val component = running.runtime.getMainComponent
    // without Value, the sub-microflow's sum fails
    val error = assertThrows(classOf[MicroflowException], () => component.core.microflowCall("Shop.AddTwice").execute[AnyRef](component.createSystemContext()))
    // Only containment is checked, so the calling microflow may add text around the
    // sub-microflow's message.
    assertTrue(error.getMessage.contains("The operator '+' does not apply to 'null' and 'null'."), error.toString)
  }

  @Test
  def debuggerStopsAtABreakpoint(): Unit = withRunning { running =>
    val component = running.runtime.getMainComponent
    // The debugger is enabled with Password, the value that debugger sends base64-encoded in its
    // header.
    assertEquals(0, admin(running.adminPort, "enable_debugger", new JSONObject().put("password", Password)).getInt("result"))

    // The breakpoint sits on the sub-microflow call and stops only when the condition holds; with
    // Value 3, $Value > 2 is true.
    val breakpoint = new JSONObject().put("microflow_name", "Shop.AddTwice").put("object_id", SubCallId).put("condition", "$Value > 2")
    val session = debugger(running.runtimePort, "start_session", null, new JSONObject().put("breakpoints", new JSONArray().put(breakpoint)))
    val token = session.getJSONObject("result").getString("session_token")

    // The call runs in a Future because it blocks at the breakpoint; the first event is read at
    // once, so poll_events must answer with the pause.
    val run = Future(component.core.microflowCall("Shop.AddTwice").withParam("Value", java.lang.Long.valueOf(3)).execute[AnyRef](component.createSystemContext()))
    val events = debugger(running.runtimePort, "poll_events", token, new JSONObject()).getJSONObject("result").getJSONArray("events")
    val paused = events.getJSONObject(0).getJSONObject("data")
    assertEquals(SubCallId, paused.getString("object_id"))
    assertEquals(3, paused.getJSONObject("variables").getJSONObject("Value").getInt("value"))
    assertFalse(run.isCompleted, "the microflow waits at the breakpoint")

    // continue names the pause by its debug_id; the microflow then finishes with 3 doubled to 6
    // within 10 seconds.
    debugger(running.runtimePort, "continue", token, new JSONObject().put("debug_id", paused.getString("debug_id")))
    assertEquals(6L, Await.result(run, 10.seconds).asInstanceOf[Number].longValue)

    admin(running.adminPort, "disable_debugger", new JSONObject())
    // The plain post is used here because debugger would fail on the 404 that the /debugger/ path
    // answers after disable_debugger.
    assertEquals(404, post(running.runtimePort, "/debugger/", new JSONObject().put("action", "stop_session"), Map.empty)._1)
  }
}

object MicroflowJobsThroughStartTest {
  val Password = "secret"
  /** The id of the sub-microflow call in Shop.AddTwice (sample model). */
  val SubCallId = "5b0c7a3e-1f0d-4c52-9a57-0d8f3f6f1a01"

  def withRunning(test: Main.Running => Unit): Unit = {
    val folder = Files.createTempDirectory("runtime-microflows").toFile
    val running = startIn(folder, Map("RuntimePath" -> folder.getPath, "DatabaseType" -> "HSQLDB", "DatabaseName" -> "microflows"))
    try test(running)
    finally {
      running.stop()
      deleteFolder(folder)
    }
  }

  /**
   * Error statuses are read from getErrorStream, and a missing stream gives an empty body.
   */
  def post(port: Int, path: String, body: JSONObject, headers: Map[String, String]): (Int, String) = {
    val connection = new URL(s"http://127.0.0.1:$port$path").openConnection().asInstanceOf[HttpURLConnection]
    connection.setRequestMethod("POST")
    connection.setDoOutput(true)
    connection.setRequestProperty("Content-Type", "application/json")
    headers.foreach { case (name, value) => connection.setRequestProperty(name, value) }
    Using.resource(connection.getOutputStream)(_.write(body.toString.getBytes(StandardCharsets.UTF_8)))
    val stream = if (connection.getResponseCode < 400) connection.getInputStream else connection.getErrorStream
    connection.getResponseCode -> Option(stream).map(s => new String(s.readAllBytes(), StandardCharsets.UTF_8)).getOrElse("")
  }

  /** A request of the debugger's protocol on the runtime port; fails unless it succeeds (status 0). */
  def debugger(port: Int, action: String, token: String, params: JSONObject): JSONObject = {
    val body = new JSONObject().put("action", action).put("params", params)
    // session_token is added only when given; start_session passes null because no token exists
    // yet.
    if (token != null) body.put("session_token", token)
    // The header carries the base64 of Password alone, without a user name.
    val auth = Base64.getEncoder.encodeToString(Password.getBytes(StandardCharsets.UTF_8))
    val (status, text) = post(port, "/debugger/", body, Map("X-Debugger-Authentication" -> auth))
    assertEquals(200, status, text)
    val answer = new JSONObject(text)
    // Both the HTTP status and the protocol's own status field must show success, so a 200 answer
    // with a nonzero status still fails.
    assertEquals(0, answer.getInt("status"), text)
    answer
  }
}
