/*
 * Exposes Azure-backed storage as an OSGi StorageService and reacts to configuration-updated
 * events. setLogManager builds the logger, the inherited config and the inherited clientProvider.
 * setConfigurationRegistry keeps the registry, and init registers the config keys with it, so init
 * needs both references set first. Each storage call delegates to the AzureStorageService parent,
 * adds optional trace logging, and passes through wrapException to translate timeouts.
 */
package com.dravivo.storage.azure.internal

import java.io.InputStream
import java.util.UUID

import com.dravivo.configuration.{ConfigParam, ConfigurationEventHandler, ConfigurationRegistry}
import com.dravivo.logging.{ILogManager, ILogNode}
import com.dravivo.storage.StorageService
import com.dravivo.systemwideinterfaces.DravivoRuntimeException
import com.microsoft.azure.storage.{CloudStorageAccount, StorageException}
import org.osgi.service.component.annotations._
import org.osgi.service.event.EventHandler

import scala.util.{Failure, Success, Try}

/**
 * Publishing as an EventHandler with this topic is how configuration-updated events reach this
 * instance and end up in afterConfigurationUpdated.
 */
@Component(service = Array(classOf[StorageService], classOf[EventHandler]),
  property = Array("event.topics:String=com/dravivo/events/configuration/updated"))
class AzureStorageComponent extends AzureStorageService with StorageService with ConfigurationEventHandler {
  protected var logger: ILogNode = _
  private var configRegistry: ConfigurationRegistry = _

  @Reference
  def setLogManager(logManager: ILogManager): Unit = {
    // Factory handed to ClientProvider, which decides when to turn a connection string into an
    // account; parse errors surface there, not here.
    def createAccount(connectionString: String) =
      new AzureStorageAccount(CloudStorageAccount.parse(connectionString))

    logger = logManager.getLogNode("StorageAzure")
    // Config is built here rather than in init because init reads config.keys and relies on this
    // reference being injected before activation.
    config = new Configuration(logger)
    clientProvider = new ClientProvider(logger, config, createAccount)
  }

  @Reference
  def setConfigurationRegistry(configurationRegistry: ConfigurationRegistry): Unit = {
    this.configRegistry = configurationRegistry
  }

  @Activate
  def init(): Unit = {
    configRegistry.registerConfigurationParams(config.keys)
  }

  /**
   * Only the changed keys are forwarded, leaving ClientProvider to decide whether its client must
   * change.
   */
  override def afterConfigurationUpdated(updatedKeys: Set[ConfigParam]): Unit = {
    clientProvider.handleConfigurationUpdate(updatedKeys)
  }

  override def getConfiguration: Configuration = config

  override def doRetrieve(key: String): InputStream = {
    // The guard skips building the interpolated message when trace logging is off; the same
    // pattern repeats in every storage method.
    if(logger.isTraceEnabled) {
      logger.trace(s"Retrieving $key")
    }
    val result = wrapException(super.doRetrieve(key))
    if(logger.isTraceEnabled) {
      logger.trace(s"Retrieved $key")
    }
    result
  }

  override def doRetrieve(key: String, start: Long, length: Long): InputStream = {
    if(logger.isTraceEnabled) {
      logger.trace(s"Retrieving $key with start $start and length $length")
    }
    val result = wrapException(super.doRetrieve(key, start, length))
    if(logger.isTraceEnabled) {
      logger.trace(s"Retrieved $key")
    }
    result
  }

  override def doStore(key: String, content: InputStream): Unit = {
    if(logger.isTraceEnabled) {
      logger.trace("Storing")
    }
    // Storing goes through the parent's doStoreWithKey rather than doStore, using the caller's
    // key.
    wrapException(super.doStoreWithKey(key, content))
    if(logger.isTraceEnabled) {
      logger.trace(s"Stored $key")
    }
  }

  override def getStoredSize(key: String): Long = {
    if(logger.isTraceEnabled) {
      logger.trace(s"Retrieving content length $key")
    }
    val result = wrapException(super.getStoredSize(key))
    if(logger.isTraceEnabled) {
      logger.trace(s"Retrieved content length $key")
    }
    result
  }

  /**
   * Plain alias that gets the same logging and timeout handling as getStoredSize.
   */
  def getContentLength(key: String): Long = getStoredSize(key)

  override def delete(key: String): Unit = {
    // Only keys that are valid UUIDs are deleted
    def isValid(key: String) = Try(UUID.fromString(key)).isSuccess
    // A non-UUID key such as "report.pdf" returns silently, with no exception and no trace output.
    if(isValid(key)) {
      if(logger.isTraceEnabled) {
        logger.trace(s"Deleting $key")
      }
      wrapException(super.delete(key))
      if(logger.isTraceEnabled) {
        logger.trace(s"Deleted $key")
      }
    }
  }

  /**
   * The container name is read from config on each call.
   */
  override def toString(): String = "Azure Storage, container: " + config.containerName()

  /**
   * Runs the by-name action once. Only a StorageException with error code "OperationTimedOut"
   * becomes a DravivoRuntimeException, keeping the original as its cause. Every other failure is
   * rethrown unchanged.
   */
  private def wrapException[T](action: => T): T = {
    Try(action) match {
      case Success(v) => v
      case Failure(e) => e match {
        case s: StorageException if s.getErrorCode == "OperationTimedOut" =>
          throw new DravivoRuntimeException(s"A timeout occurred while communicating with Azure storage: '${s.getMessage}'", e)
        case other => throw other
      }
    }
  }

}
