package com.dravivo.filedocumentprocessor

import java.util.UUID
import java.util.function.Predicate

import com.dravivo.basis.component.InternalCore
import com.dravivo.basis.connectionbus.ConnectionBus
import com.dravivo.logging.ILogNode
import com.dravivo.storage.StorageService
import com.dravivo.systemwideinterfaces.core.{IContext, IDravivoIdentifier, IDravivoObject}

import scala.jdk.CollectionConverters._
import scala.util.{Failure, Success, Try}

/**
 * Removes the stored contents that no file document refers to any more. Such contents are listed
 * as System.UnreferencedFile objects (FileKey: the storage key; State: "Deleted" once the file
 * document is gone; TransactionId: the transaction that stored it, while that has not ended).
 * A file is removed from the storage service only when deleting from storage is configured; its
 * System.UnreferencedFile object is always removed.
 */
class UnreferencedFileCleanup(core: InternalCore,
                              connectionBus: ConnectionBus,
                              storageService: StorageService,
                              instanceId: IDravivoIdentifier,
                              performDeleteFromStorage: Boolean,
                              isTransactionAlive: Predicate[UUID],
                              logger: ILogNode) {

  private val UnreferencedFileEntity = "System.UnreferencedFile"
  private val DeletedState = "Deleted"

  /**
   * Cleans up the unreferenced files that are deleted, and those whose storing transaction ran on
   * this node and is no longer alive. Returns the number of files cleaned up.
   */
  def cleanup(): Int = synchronized {
    if (!core.getMetaObjects.asScala.exists(_.getName == UnreferencedFileEntity)) {
      logger.debug("No " + UnreferencedFileEntity + " in the domain model; no unreferenced files to clean up.")
      0
    } else {
      val context = core.createSystemContext()
      val candidates = core.retrieveXPathQuery(context, "//" + UnreferencedFileEntity).asScala.filter(isOrphan(context, _))
      candidates.count(cleanupFile(context, _))
    }
  }

  private def isOrphan(context: IContext, file: IDravivoObject): Boolean = {
    val state: String = file.getValue[String](context, "State")
    if (state == DeletedState) true
    else {
      // A file whose transaction still runs (or ran on another node) may still get a file document.
      val ownNode = Option(file.getValue[IDravivoIdentifier](context, "System.UnreferencedFile_XASInstance"))
        .exists(_.toLong == instanceId.toLong)
      val transactionId = Option(file.getValue[String](context, "TransactionId")).flatMap(id => Try(UUID.fromString(id)).toOption)
      ownNode && transactionId.exists(id => !isTransactionAlive.test(id))
    }
  }

  private def cleanupFile(context: IContext, file: IDravivoObject): Boolean = {
    val key: String = file.getValue[String](context, "FileKey")
    val removed = Try {
      if (performDeleteFromStorage && key != null) storageService.delete(key)
      core.delete(context, java.util.Collections.singletonList(file))
    }
    removed match {
      case Success(_) =>
        if (logger.isTraceEnabled) logger.trace("Cleaned up unreferenced file '" + key + "'.")
        true
      case Failure(e) =>
        logger.warn("Could not clean up unreferenced file '" + key + "'.", e)
        false
    }
  }
}
