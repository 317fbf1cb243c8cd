/*
 * Starts the program on HSQLDB in a temporary folder, stores one customer and posts SOAP envelopes
 * to version 1 of ShopService on the runtime port. post wraps each operation element in an
 * envelope and returns the status with the body. The local fault helper expects status 500 and a
 * root element in the SOAP namespace, and yields the fault code and string, which the last checks
 * compare for a bad argument, an unknown operation, version or service, and malformed XML. The
 * finally block stops the program before it deletes the folder.
 */
package com.dravivo.integration.webservices

import java.net.{HttpURLConnection, URL}
import java.nio.charset.StandardCharsets
import java.nio.file.Files

import com.dravivo.m2ee.appcontainer.MainStartTest._
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import scala.xml.XML

/**
 * The sample model's published SOAP web service answers through the started program (on HSQLDB):
 * an operation given a stored customer's id answers with the customer, another runs its microflow
 * on its arguments, and wrong calls are answered with SOAP faults.
 */
class PublishedWebServiceTest {

  /**
   * The SOAP 1.1 envelope namespace: post builds its envelopes in it, and fault requires the
   * answer's root element to be in it.
   */
  private val Soap = "http://schemas.xmlsoap.org/soap/envelope/"

  @Test
  def publishedWebServiceAnswersWithTheStoredObjects(): Unit = {
    val folder = Files.createTempDirectory("runtime-ws").toFile
    val running = startIn(folder, Map("RuntimePath" -> folder.getPath, "DatabaseType" -> "HSQLDB", "DatabaseName" -> "ws"))
    try {
      val core = running.runtime.getMainComponent.core
      val context = core.createSystemContext()
      val ann = core.instantiate(context, "Shop.Customer")
      ann.setValue(context, "Name", "Ann")
      core.commit(context, ann)
      val url = s"http://127.0.0.1:${running.runtimePort}/ws/ShopService/1"

      val (status, body) = post(url, s"<tns:GetCustomer xmlns:tns='urn:shop'><Customer>${ann.getId.toLong}</Customer></tns:GetCustomer>")
      assertEquals(200, status, body)
      // The \\ step finds GetCustomerResponse at any depth below the envelope, and \ then takes
      // its direct Result child.
      val result = XML.loadString(body) \\ "GetCustomerResponse" \ "Result"
      assertEquals(ann.getId.toLong.toString, (result \ "ID").text)
      assertEquals("Ann", (result \ "Name").text)

      // Add is sent without a namespace; the answer to 2 plus 40 comes back as the text 42.
      val (addStatus, added) = post(url, "<Add><A>2</A><B>40</B></Add>")
      assertEquals(200, addStatus, added)
      assertEquals("42", (XML.loadString(added) \\ "AddResponse" \ "Result").text)

      def fault(url: String, operation: String): (String, String) = {
        val (status, body) = post(url, operation)
        assertEquals(500, status, body)
        val xml = XML.loadString(body)
        assertEquals(Soap, xml.namespace)
        ((xml \\ "faultcode").text, (xml \\ "faultstring").text)
      }
      assertEquals(("Client", "Invalid value 'two' for parameter 'A'."), fault(url, "<Add><A>two</A><B>1</B></Add>"))
      assertEquals("Client", fault(url, "<Subtract/>")._1)
      // dropRight(1) removes the trailing version digit, so the URL ends in /ShopService/2.
      assertEquals(("Client", "Unknown service version '2'"), fault(url.dropRight(1) + "2", "<Add/>"))
      assertEquals(("Client", "Unknown service 'NoService'"), fault(url.replace("ShopService", "NoService"), "<Add/>"))
      // The unclosed A element makes the envelope malformed XML.
      assertEquals(("Client", "Error parsing SOAP request"), fault(url, "<Add><A>"))
    } finally {
      running.stop()
      deleteFolder(folder)
    }
  }

  private def post(url: String, operation: String): (Int, String) = {
    val connection = new URL(url).openConnection().asInstanceOf[HttpURLConnection]
    connection.setRequestMethod("POST")
    connection.setDoOutput(true)
    connection.setRequestProperty("Content-Type", "text/xml; charset=utf-8")
    val envelope = s"<soap:Envelope xmlns:soap='$Soap'><soap:Body>$operation</soap:Body></soap:Envelope>"
    connection.getOutputStream.write(envelope.getBytes(StandardCharsets.UTF_8))
    // getInputStream throws for error statuses, so answers at 400 or above, such as a fault's 500,
    // are read from getErrorStream.
    val stream = if (connection.getResponseCode < 400) connection.getInputStream else connection.getErrorStream
    (connection.getResponseCode, new String(stream.readAllBytes(), StandardCharsets.UTF_8))
  }
}
