package com.dravivo.integration.data.odata

import java.io.{InputStreamReader, Reader}
import java.nio.charset.StandardCharsets

import com.dravivo.http.{HttpHeaders, LoggableHttpClient}
import com.dravivo.integration.data.odata.reader.{FeedTag, ReadODataFeed, ReadODataJsonFeed}
import com.dravivo.integration.model.rest.ModelODataVersion
import com.dravivo.logging.ILogNode
import com.dravivo.systemwideinterfaces.core.IContext
import org.apache.http.client.methods.HttpGet

/** Gives the feed (entries, count, next link) and the count a consumed OData service answers at a URL. */
trait ProvidesFeed {
  def feed(context: IContext, service: ConsumedODataService, url: String): Vector[FeedTag]

  def count(context: IContext, service: ConsumedODataService, url: String): String
}

/** The feed provider for a service. */
trait ServiceProvidesFeed {
  implicit def fromService(service: ConsumedODataService): ProvidesFeed
}

/**
 * Asks the service over HTTP (GET, with the client's timeouts) with its headers and those of its
 * headers microflow, and reads the answer: Atom for OData 2 and 3, JSON for OData 4. A 401 answer
 * is tried once more with the headers the microflow gives for it (CallWithRetry); another answer
 * than 200 fails with its status.
 */
class ProvidesFeedByHttp(httpClient: LoggableHttpClient)(logger: ILogNode) extends ProvidesFeed {

  override def feed(context: IContext, service: ConsumedODataService, url: String): Vector[FeedTag] =
    get(context, service, url, accept = service.oDataVersion match {
      case ModelODataVersion.ODATA4 => "application/json"
      case _ => "application/atom+xml"
    }) { reader =>
      service.oDataVersion match {
        case ModelODataVersion.ODATA4 => ReadODataJsonFeed(reader).toVector
        case _ => ReadODataFeed(reader).toVector
      }
    }

  override def count(context: IContext, service: ConsumedODataService, url: String): String =
    get(context, service, url, accept = "text/plain")(reader => new String(readAll(reader)).trim)

  private def readAll(reader: Reader): Array[Char] = {
    val builder = new java.io.CharArrayWriter()
    reader.transferTo(builder)
    builder.toCharArray
  }

  private def get[T](context: IContext, service: ConsumedODataService, url: String, accept: String)(read: Reader => T): T =
    CallWithRetry[T](context, service, (headers, otherwise) => {
      val request = new HttpGet(url)
      request.setHeader(HttpHeaders.Accept, accept)
      service.oDataVersion match {
        case ModelODataVersion.ODATA4 => request.setHeader(HttpHeaders.`OData-Version`, "4.0")
        case ModelODataVersion.ODATA3 => request.setHeader("DataServiceVersion", "3.0")
        case ModelODataVersion.ODATA2 => request.setHeader("DataServiceVersion", "2.0")
      }
      headers.foreach { case (name, value) => request.setHeader(name, value) }
      val response = httpClient.execute(request)
      if (response.statusCode() != 200) otherwise(response)
      else {
        val charset = response.contentType.flatMap(t => Option(t.getCharset)).getOrElse(StandardCharsets.UTF_8)
        val reader = new InputStreamReader(response.content.getOrElse(new java.io.ByteArrayInputStream(Array.emptyByteArray)), charset)
        try read(reader) finally reader.close()
      }
    })
}
