/*
 * Starts the program with its Http.Proxy settings aimed at a local HTTP server, then sends a
 * request to a host that cannot resolve. The test passes only if the built client hands the
 * request to that server. The server records the URI it received and answers with a fixed body.
 */
package com.dravivo.http

import com.dravivo.logging.{LogLevel, LogManager}
import com.dravivo.m2ee.appcontainer.MainStartTest._
import com.sun.net.httpserver.HttpServer
import org.apache.http.client.methods.HttpGet
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import java.net.{InetAddress, InetSocketAddress}
import java.nio.charset.StandardCharsets
import java.nio.file.Files
import java.util.concurrent.atomic.AtomicReference

/**
 * A client built by the started program's HttpClientBuilder sends its request through the proxy its Http.Proxy
 * settings name (a local HTTP server on the loopback address, which answers in place of the named host).
 */
class HttpClientBuilderTest {

  @Test
  def requestGoesThroughTheConfiguredProxy(): Unit = {
    val seen = new AtomicReference[String]()
    // Port 0 lets the system choose a free port, which is then passed on as Http.Proxy.Port.
    val proxy = HttpServer.create(new InetSocketAddress(InetAddress.getByName(Host), 0), 0)
    proxy.createContext("/", exchange => {
      // A request sent through a proxy carries the absolute URI, so this records the full target
      // URL, not just its path.
      seen.set(exchange.getRequestURI.toString)
      val body = "answered by the proxy".getBytes(StandardCharsets.UTF_8)
      exchange.sendResponseHeaders(200, body.length)
      exchange.getResponseBody.write(body)
      exchange.close()
    })
    proxy.start()
    val folder = Files.createTempDirectory("runtime-http").toFile
    val running = startIn(folder, Map("RuntimePath" -> folder.getPath, "DatabaseType" -> "HSQLDB", "DatabaseName" -> "http",
      "Http.Proxy.Host" -> Host, "Http.Proxy.Port" -> proxy.getAddress.getPort))
    try {
      // Names under .invalid never resolve, so a 200 here can only come from the proxy.
      val client = running.http.httpClientBuilder.build("service.invalid", timeout = 5, logger = new LogManager(LogLevel.INFO).getLogNode("Test"))
      val response = client.execute(new HttpGet("http://service.invalid/orders?id=1"))
      assertEquals(200, response.statusCode())
      assertEquals("answered by the proxy", response.consumeAsString())
      assertEquals("http://service.invalid/orders?id=1", seen.get)
      client.close()
    } finally {
      running.stop()
      proxy.stop(0)
      deleteFolder(folder)
    }
  }
}
