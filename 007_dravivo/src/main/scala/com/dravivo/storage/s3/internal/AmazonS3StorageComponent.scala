/*
 * Exposes S3 storage as an OSGi component that is both a StorageService and a handler for
 * configuration-updated events. OSGi binds the references before activation, and setLogManager
 * creates the logger and the Configuration that init then uses to build the token handler and
 * client provider. Each storage call logs at trace level around the inherited
 * AmazonS3StorageService call and runs it through wrapException, so client timeouts surface as
 * DravivoRuntimeException. Configuration updates go first to the client provider, then to the
 * token handler.
 */
package com.dravivo.storage.s3.internal

import java.io.InputStream
import java.util.UUID

import com.amazonaws.http.timers.client.ClientExecutionTimeoutException
import com.dravivo.configuration.{ConfigParam, ConfigurationEventHandler, ConfigurationRegistry}
import com.dravivo.core.conf.RuntimeVersion
import com.dravivo.http.internal.InternalHttp
import com.dravivo.logging.{ILogManager, ILogNode}
import com.dravivo.storage.StorageService
import com.dravivo.systemwideinterfaces.DravivoRuntimeException
import org.osgi.service.component.annotations._
import org.osgi.service.event.EventHandler

import scala.util.{Failure, Success, Try}

@Component(
  service = Array(classOf[StorageService], classOf[EventHandler]),
  property = Array("event.topics:String=com/dravivo/events/configuration/updated"))
class AmazonS3StorageComponent extends AmazonS3StorageService
  with StorageService
  with ConfigurationEventHandler {

  @Reference
  def setLogManager(logManager: ILogManager): Unit = {
    this.logger = logManager.getLogNode("StorageS3")
    // Configuration is created here rather than in init, because it needs the logger and init
    // reads it.
    this.config = new Configuration(logger)
  }

  @Reference
  def setHttp(http: InternalHttp): Unit = {
    this.http = http
  }

  private var http: InternalHttp = _

  private var configRegistry: ConfigurationRegistry = _

  @Reference
  def setConfigurationRegistry(configurationRegistry: ConfigurationRegistry): Unit = {
    this.configRegistry = configurationRegistry
  }

  @Activate
  def init(): Unit = {
    // This is a JVM-wide system property, so every later SAX driver lookup in the process uses
    // this parser, not only lookups made by the S3 client.
    System.setProperty("org.xml.sax.driver", "com.sun.org.apache.xerces.internal.parsers.SAXParser")

    tokenHandler = new TokenServiceTokenHandler(
      http, config, new DateTimeNow(), new ThreadPoolScheduler(),
      () => RuntimeVersion.getImplementationVersion,
      logger
    )

    clientProvider = new ClientProvider(
      config,
      tokenHandler,
      new S3ClientBuilder(config, logger),
      new S3ConfigurationValidator(config, logger)
    )

    // Registering the keys lets the registry report changes to them, which come back through
    // afterConfigurationUpdated.
    configRegistry.registerConfigurationParams(config.keys)
  }

  override def afterConfigurationUpdated(updatedKeys: Set[ConfigParam]): Unit = {
    // The client provider receives the set of changed keys, while the token handler is only told
    // that something changed.
    clientProvider.handleConfigurationUpdate(updatedKeys)
    tokenHandler.handleConfigurationUpdate()
  }

  override def doRetrieve(key: String): InputStream = {
    if (logger.isTraceEnabled) logger.trace(s"Retrieving $key")
    val result = wrapException(super.doRetrieve(key))
    if (logger.isTraceEnabled) logger.trace(s"Retrieved $key")
    result
  }

  override def doRetrieve(key: String, start: Long, length: Long): InputStream = {
    if (logger.isTraceEnabled) logger.trace(s"Retrieving $key with start $start and length $length")
    val result = wrapException(super.doRetrieve(key, start, length))
    if (logger.isTraceEnabled) logger.trace(s"Retrieved $key")
    result
  }

  override def doStore(key: String, content: InputStream): Unit = {
    if (logger.isTraceEnabled) logger.trace("Storing")
    // The trace line before the store omits the key, and storing goes through doStoreWithKey
    // rather than the inherited doStore.
    wrapException(super.doStoreWithKey(key, content))
    if (logger.isTraceEnabled) logger.trace(s"Stored $key")
  }

  override def getStoredSize(key: String): Long = {
    if (logger.isTraceEnabled) logger.trace(s"Retrieving content length $key")
    val result = wrapException(super.getStoredSize(key))
    if (logger.isTraceEnabled) logger.trace(s"Retrieved content length $key")
    result
  }

  override def getContentLength(key: String): Long = {
    if (logger.isTraceEnabled) logger.trace(s"Retrieving unencrypted content length $key")
    val result = wrapException(super.getContentLength(key))
    if (logger.isTraceEnabled) logger.trace(s"Retrieved unencrypted content length $key")
    result
  }

  // Turns S3 client timeouts into a DravivoRuntimeException, other failures are rethrown as they are
  private def wrapException[T](action: => T): T = {
    Try {
      action
    } match {
      // A client execution timeout becomes a DravivoRuntimeException that keeps the original as
      // its cause and puts its message in quotes.
      case Failure(e: ClientExecutionTimeoutException) => {
        throw new DravivoRuntimeException(s"A timeout occurred while communicating with S3 storage: '${e.getMessage}'",
          e)
      }
      // Any other non-fatal failure is rethrown unchanged; fatal errors are not caught by Try and
      // pass straight through.
      case Failure(e) => throw e
      case Success(v) => v
    }
  }

  override def delete(key: String): Unit = {
    def isValid(key: String) = {
      // A key counts as valid only if UUID.fromString accepts it, so "abc" fails the parse and is
      // skipped.
      Try(UUID.fromString(key)).isSuccess
    }

    // Keys that are not valid UUIDs are ignored silently: nothing is deleted, nothing is logged
    // and no error is raised.
    if (isValid(key)) {
      if (logger.isTraceEnabled) logger.trace(s"Deleting ${key}")
      wrapException(super.delete(key))
      if (logger.isTraceEnabled) logger.trace(s"Deleted ${key}")
    }
  }

  /**
   * Stays null until setLogManager runs, so every method that logs depends on that reference being
   * bound first.
   */
  protected var logger: ILogNode = _

  protected var tokenHandler: TokenHandler = _

  override def getConfiguration: Configuration = {
    config
  }

  override def toString(): String = {
    // Only the bucket name is shown, so no credentials appear in log output.
    s"S3 storage, bucket location: ${config.bucketName}"
  }
}
