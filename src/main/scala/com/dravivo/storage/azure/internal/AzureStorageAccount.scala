package com.dravivo.storage.azure.internal

import com.microsoft.azure.storage.CloudStorageAccount
import com.microsoft.azure.storage.blob.CloudBlobClient

/** An Azure storage account: gives clients of its blob service. */
private[internal] class AzureStorageAccount(account: CloudStorageAccount) {
  def createCloudBlobClient(): CloudBlobClient = account.createCloudBlobClient()
}
