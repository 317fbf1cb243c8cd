package com.dravivo.storage.azure.internal

import com.dravivo.configuration.ConfigParam
import com.dravivo.logging.ILogNode
import com.dravivo.systemwideinterfaces.DravivoRuntimeException
import com.microsoft.azure.storage.blob.CloudBlobContainer

/**
 * Hands out the blob container of the current settings. It is set up at first use (the account is
 * created from the settings' connection string then); a settings update that changes an Azure setting
 * sets up a new one at the next use.
 */
private[internal] class ClientProvider(logger: ILogNode, config: Configuration, createAccount: String => AzureStorageAccount) {

  @volatile private var current: Option[CloudBlobContainer] = None

  def container: CloudBlobContainer = current.getOrElse(synchronized {
    current.getOrElse {
      if (config.containerName().trim.isEmpty)
        throw new DravivoRuntimeException(s"The Azure storage has no container: set ${Configuration.Container}.")
      val created = createAccount(config.connectionString()).createCloudBlobClient().getContainerReference(config.containerName().trim)
      current = Some(created)
      created
    }
  })

  def handleConfigurationUpdate(updatedKeys: Set[ConfigParam]): Unit =
    if (updatedKeys.exists(config.keys.contains)) synchronized {
      if (current.isDefined) logger.info("Azure storage settings changed; the container is set up again at its next use.")
      current = None
    }
}
