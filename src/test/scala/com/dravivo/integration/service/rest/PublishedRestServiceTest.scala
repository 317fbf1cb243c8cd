package com.dravivo.integration.service.rest

import java.net.{HttpURLConnection, URL}
import java.nio.charset.StandardCharsets
import java.nio.file.Files

import com.dravivo.m2ee.appcontainer.MainStartTest._
import org.json.JSONObject
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

/**
 * The sample model's published REST service answers through the started program (on HSQLDB): an
 * operation whose path names a stored customer answers with it as JSON, an operation with query
 * arguments runs its microflow, and wrong paths, arguments and methods get their error answers.
 */
class PublishedRestServiceTest {

  @Test
  def publishedRestServiceAnswersWithTheStoredObjects(): Unit = {
    val folder = Files.createTempDirectory("runtime-rest").toFile
    val running = startIn(folder, Map("RuntimePath" -> folder.getPath, "DatabaseType" -> "HSQLDB", "DatabaseName" -> "rest"))
    try {
      val core = running.runtime.getMainComponent.core
      val context = core.createSystemContext()
      val ann = core.instantiate(context, "Shop.Customer")
      ann.setValue(context, "Name", "Ann")
      ann.setValue(context, "Email", "ann@example.com")
      core.commit(context, ann)
      val base = s"http://127.0.0.1:${running.runtimePort}/rest/shop/v1/"

      val (status, body, _) = request("GET", base + s"customers/${ann.getId.toLong}")
      assertEquals(200, status, body)
      val json = new JSONObject(body)
      assertEquals(ann.getId.toLong, json.getLong("ID"))
      assertEquals("Ann", json.getString("Name"))
      assertEquals("ann@example.com", json.getString("Email"))

      assertEquals((200, "5"), request("GET", base + "add?a=2&b=3").take2)

      // a path argument that names no object: 404; a query argument that is no integer: 400
      assertEquals(404, request("GET", base + "customers/999999")._1)
      val (badStatus, bad, _) = request("GET", base + "add?a=two&b=3")
      assertEquals(400, badStatus, bad)
      assertEquals(400, new JSONObject(bad).getJSONObject("error").getInt("code"))
      // the error body stays JSON when the refused value holds a double quote
      val (_, quoted, _) = request("GET", base + "add?a=%222%22&b=3")
      assertEquals("Invalid value '\"2\"' for parameter 'a'.", new JSONObject(quoted).getJSONObject("error").getString("message"))
      assertEquals(405, request("DELETE", base + "add")._1)
      assertEquals(404, request("GET", base + "nothing/here")._1)
    } finally {
      running.stop()
      deleteFolder(folder)
    }
  }

  /**
   * With BASIC authentication only users of the service's roles get in: no or wrong credentials get
   * 401 with a Basic challenge, a user without the role 404; the session of each call is ended with it, and with
   * ann's session her file document to delete after download.
   */
  @Test
  def basicAuthenticationLetsInOnlyUsersOfTheServiceRoles(): Unit = {
    val folder = Files.createTempDirectory("runtime-rest-auth").toFile
    val sample = new String(getClass.getResourceAsStream("/model/sample-model.json").readAllBytes(), StandardCharsets.UTF_8)
    val model = sample
      .replace(""""Name": "ShopRest", "Path": "shop/v1",""", """"Name": "ShopRest", "Path": "shop/v1", "AuthenticationTypes": ["BASIC"], "AllowedRoles": ["Administrator"],""")
      .replace(""""name": "Add", "returnType": "Integer",""", """"name": "Add", "returnType": "Integer", "allowedRoles": ["Shop.Administrator"],""")
    assertNotEquals(sample, model)
    val modelFile = new java.io.File(folder, "model.json")
    Files.write(modelFile.toPath, model.getBytes(StandardCharsets.UTF_8))
    val running = startIn(folder, Map("RuntimePath" -> folder.getPath, "DatabaseType" -> "HSQLDB", "DatabaseName" -> "restauth", "ModelFile" -> modelFile.getPath))
    try {
      assertEquals(0, admin(running.adminPort, "create_admin_user", new JSONObject().put("username", "ann").put("password", "Ann-secret1").put("user_role", "Administrator")).getInt("result"))
      assertEquals(0, admin(running.adminPort, "create_admin_user", new JSONObject().put("username", "bob").put("password", "Bob-secret1").put("user_role", "User")).getInt("result"))
      val url = s"http://127.0.0.1:${running.runtimePort}/rest/shop/v1/add?a=2&b=3"
      // a file document of ann's to delete after download goes when her session ends
      val core = running.runtime.getMainComponent.core
      val context = core.createSystemContext()
      val document = core.instantiate(context, "System.FileDocument")
      document.setValue(context, "System.owner", core.retrieveXPathQuery(context, "//System.User[Name = 'ann']").get(0).getId())
      document.setValue(context, "DeleteAfterDownload", true)
      core.commit(context, java.util.List.of(document))

      val (status, _, challenge) = request("GET", url)
      assertEquals(401, status)
      assertEquals("Basic realm=\"127.0.0.1\"", challenge)
      assertEquals(401, request("GET", url, Some("ann:wrong"))._1)
      assertEquals((200, "5"), request("GET", url, Some("ann:Ann-secret1")).take2)
      assertEquals(404, request("GET", url, Some("bob:Bob-secret1"))._1)
      assertEquals(0, core.retrieveXPathQuery(context, "//System.Session").size, "the calls' sessions are ended")
      assertNull(core.retrieveId(context, document.getId()), "ann's file document is deleted")
    } finally {
      running.stop()
      deleteFolder(folder)
    }
  }

  private implicit class Take2(result: (Int, String, String)) {
    def take2: (Int, String) = (result._1, result._2)
  }

  /** The status, body and WWW-Authenticate header of the answer; credentials ("user:password") go as BASIC authentication. */
  private def request(method: String, url: String, credentials: Option[String] = None): (Int, String, String) = {
    val connection = new URL(url).openConnection().asInstanceOf[HttpURLConnection]
    connection.setRequestMethod(method)
    credentials.foreach(c => connection.setRequestProperty("Authorization",
      "Basic " + java.util.Base64.getEncoder.encodeToString(c.getBytes(StandardCharsets.UTF_8))))
    val stream = if (connection.getResponseCode < 400) connection.getInputStream else connection.getErrorStream
    (connection.getResponseCode, Option(stream).map(s => new String(s.readAllBytes(), StandardCharsets.UTF_8)).getOrElse(""),
      connection.getHeaderField("WWW-Authenticate"))
  }
}
