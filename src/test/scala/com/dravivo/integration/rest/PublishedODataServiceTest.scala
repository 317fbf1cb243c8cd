/*
 * Starts the program on HSQLDB, commits three customers and three orders, and then calls the
 * published OData service over HTTP. Each check compares a status code and the JSON or XML body
 * with the stored objects. Requests go through get, which returns the status together with the
 * body (or the error body), and through call, which returns only the status.
 */
package com.dravivo.integration.rest

import java.io.File
import java.math.BigDecimal
import java.net.{HttpURLConnection, URL}
import java.nio.charset.StandardCharsets
import java.nio.file.Files

import com.dravivo.m2ee.appcontainer.Main
import com.dravivo.m2ee.appcontainer.MainStartTest._
import org.json.JSONObject
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import scala.jdk.CollectionConverters._

/**
 * The sample model's published OData service answers through the started program (on HSQLDB):
 * the service document, $metadata, a filtered and sorted query, an entry by key, $count, $expand,
 * an error for a query it can't read and for a method it does not offer; the answers hold the
 * stored objects.
 */
class PublishedODataServiceTest {

  @Test
  def publishedODataServiceAnswersWithTheStoredObjects(): Unit = {
    val folder = Files.createTempDirectory("runtime-odata").toFile
    val running = startIn(folder, Map("RuntimePath" -> folder.getPath, "DatabaseType" -> "HSQLDB", "DatabaseName" -> "odata"))
    try {
      val core = running.runtime.getMainComponent.core
      val context = core.createSystemContext()
      val customers = Seq("Ann", "Bob", "Cid").map { name =>
        val c = core.instantiate(context, "Shop.Customer")
        c.setValue(context, "Name", name)
        c
      }
      // Each order is tied to its customer by name: Ann gets 10.50 and 20.00, and Bob gets 30.25.
      val orders = Seq(("Ann", "10.50"), ("Bob", "30.25"), ("Ann", "20.00")).map { case (name, total) =>
        val o = core.instantiate(context, "Shop.Order")
        o.setValue(context, "Total", new BigDecimal(total))
        // The association is set with the customer object itself, found by its Name value.
        o.setValue(context, "Shop.Order_Customer", customers.find(_.getValue[String](context, "Name") == name).get)
        o
      }
      // All six objects are committed in a single call, so the orders and the customers they refer
      // to are stored together.
      core.commit(context, (customers ++ orders).asJava)
      val base = s"http://127.0.0.1:${running.runtimePort}/odata/shop/v1/"

      // The service document lists the entity sets, which are Customers and Orders, in that order.
      val (serviceStatus, service) = get(base)
      assertEquals(200, serviceStatus, service)
      assertEquals(Seq("Customers", "Orders"), names(new JSONObject(service), "name"))

      val (metadataStatus, metadata) = get(base + "$metadata")
      assertEquals(200, metadataStatus, metadata)
      assertTrue(metadata.contains("<EntitySet Name=\"Orders\" EntityType=\"DefaultNamespace.Order\""), metadata)

      // Only 30.25 and 20.00 are greater than 15, so the count is 2 of the 3 orders, and
      // descending order puts 30.25 first.
      val (status, feed) = get(base + "Orders?$filter=Total%20gt%2015&$orderby=Total%20desc&$count=true")
      assertEquals(200, status, feed)
      val json = new JSONObject(feed)
      assertEquals(2, json.getInt("@odata.count"))
      // Totals are compared at scale 2, so the check does not depend on how many decimals the JSON
      // holds.
      assertEquals(Seq("30.25", "20.00"), json.getJSONArray("value").asScala.map(o =>
        new BigDecimal(o.asInstanceOf[JSONObject].get("Total").toString).setScale(2).toPlainString).toSeq)

      val bob = customers(1).getId.toLong
      // The object id is the entry key, and $$ writes a literal $ inside the s-interpolated
      // string.
      val (entryStatus, entry) = get(base + s"Customers($bob)?$$select=Name")
      assertEquals(200, entryStatus, entry)
      assertEquals("Bob", new JSONObject(entry).getString("Name"))

      // $count answers in plain text, so the whole body is exactly "3".
      assertEquals((200, "3"), get(base + "Customers/$count"))

      // A $top that is not a number gives status 400, and the same code appears inside the JSON
      // error object.
      val (errorStatus, error) = get(base + "Customers?$top=x")
      assertEquals(400, errorStatus, error)
      assertEquals(400, new JSONObject(error).getJSONObject("error").getInt("code"))

      // $expand gives each order its customer, in the feed and in an entry, with the properties its nested $select names
      val (expandStatus, expanded) = get(base + "Orders?$orderby=Total&$expand=Customer")
      assertEquals(200, expandStatus, expanded)
      // Ascending Total gives 10.50, 20.00 and 30.25, so the expanded customers are Ann, Ann and
      // Bob.
      assertEquals(Seq("Ann", "Ann", "Bob"), new JSONObject(expanded).getJSONArray("value").asScala.map(o =>
        o.asInstanceOf[JSONObject].getJSONObject("Customer").getString("Name")).toSeq)
      // orders(1) is the 30.25 order, which belongs to Bob.
      val (_, order) = get(base + s"Orders(${orders(1).getId.toLong})?$$expand=Customer")
      assertEquals("Bob", new JSONObject(order).getJSONObject("Customer").getString("Name"), order)
      val (_, selected) = get(base + "Orders?$expand=Customer($select=Name)")
      // With a nested $select the expanded Customer holds only Name, with no other keys.
      assertEquals(Set("Name"), new JSONObject(selected).getJSONArray("value").getJSONObject(0).getJSONObject("Customer").keySet.asScala, selected)
      // An unknown name in $expand or $select, including one nested inside $expand, gives 400.
      assertEquals(400, get(base + "Orders?$expand=Nope")._1)
      assertEquals(400, get(base + "Orders?$select=Nope")._1)
      assertEquals(400, get(base + "Orders?$expand=Customer($select=Nope)")._1)

      // in a query a "+" is a plus sign and an encoded "&" belongs to the value
      val plus = core.instantiate(context, "Shop.Customer")
      plus.setValue(context, "Name", "Dee&Co+1")
      core.commit(context, plus)
      // %26 decodes to an ampersand inside the value rather than splitting the query, and + stays
      // a plus sign, so the filter matches Dee&Co+1.
      val (plusStatus, found) = get(base + "Customers?$filter=Name%20eq%20%27Dee%26Co+1%27")
      assertEquals(200, plusStatus, found)
      assertEquals(Seq("Dee&Co+1"), names(new JSONObject(found), "Name"))

      // the service is read-only
      assertEquals(405, call("POST", base + "Customers"))
      assertEquals(405, call("DELETE", base + s"Customers($bob)"))
    } finally {
      running.stop()
      deleteFolder(folder)
    }
  }

  private def names(json: JSONObject, key: String): Seq[String] =
    json.getJSONArray("value").asScala.map(_.asInstanceOf[JSONObject].getString(key)).toSeq

  /**
   * Only the status code is read, and the response body is left unread.
   */
  private def call(method: String, url: String): Int = {
    val connection = new URL(url).openConnection().asInstanceOf[HttpURLConnection]
    connection.setRequestMethod(method)
    connection.getResponseCode
  }

  private def get(url: String): (Int, String) = {
    val connection = new URL(url).openConnection().asInstanceOf[HttpURLConnection]
    // For status 400 or higher, HttpURLConnection throws from getInputStream, so the error stream
    // is read to get the error body.
    val stream = if (connection.getResponseCode < 400) connection.getInputStream else connection.getErrorStream
    (connection.getResponseCode, new String(stream.readAllBytes(), StandardCharsets.UTF_8))
  }
}
