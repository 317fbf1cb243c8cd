/*
 * Moves old-style file documents to UUID storage keys in one synchronized run. migrateOldFiles
 * skips the work when the system property already says "true" or when the model lacks the needed
 * attributes. Otherwise it queries all documents still without a key and hands each to migrate in
 * batches. migrate copies the contents, sets the key, commits and then deletes the old file; on
 * failure it removes the new copy. The property is written only when no file failed, so a later
 * run retries whatever is left.
 */
package com.dravivo.filedocumentprocessor

import java.util.UUID

import com.dravivo.basis.component.{InternalCore, MxRuntime}
import com.dravivo.basis.connectionbus.SystemPropertyManager
import com.dravivo.logging.ILogNode
import com.dravivo.storage.StorageService
import com.dravivo.systemwideinterfaces.core.{IContext, IDravivoObject}

import scala.jdk.CollectionConverters._
import scala.util.{Failure, Success, Try, Using}

/**
 * Moves the contents of file documents stored in the old way, under their numeric file name
 * (__FileName__) with no storage key (__UUID__), to a new UUID key, batchSize documents at a time
 * with pauseMillis between batches. Once none are left this is recorded as a system property and
 * later runs return at once.
 */
class OldFileMigration(core: InternalCore,
                       runtime: MxRuntime,
                       systemPropertyManager: SystemPropertyManager,
                       storageService: StorageService,
                       logger: ILogNode,
                       batchSize: Int,
                       pauseMillis: Int) {

  private val MigratedProperty = "Dravivo.FileDocument.OldFilesMigrated"
  private val FileDocumentEntity = "System.FileDocument"

  def migrateOldFiles(): Unit = synchronized {
    // A missing value, a failed read or any value other than "true" all count as not yet migrated.
    val done = systemPropertyManager.get(MigratedProperty).toOption.flatten.contains("true")
    // The query below names these attributes, so it runs only when System.FileDocument has all
    // three.
    if (!done && hasAttributes(FileDocumentEntity, "HasContents", "__FileName__", "__UUID__")) {
      val context = core.createSystemContext()
      val oldFiles = core.retrieveXPathQuery(context, "//" + FileDocumentEntity + "[HasContents = true() and __UUID__ = empty]").asScala.toList
      var failures = 0
      // grouped needs a size of at least 1, so a batchSize of 0 or less becomes 1. For example,
      // 250 files with batchSize 100 give batches of 100, 100 and 50, with a pause after each one,
      // the last included.
      oldFiles.grouped(math.max(1, batchSize)).foreach { batch =>
        failures += batch.count(file => !migrate(context, file))
        if (pauseMillis > 0) Thread.sleep(pauseMillis)
      }
      if (oldFiles.nonEmpty) logger.info("Migrated " + (oldFiles.size - failures) + " of " + oldFiles.size + " old files.")
      // When any file fails, the property stays unset so the next run picks up the remaining old
      // files.
      if (failures == 0) systemPropertyManager.set(MigratedProperty, Some("true")).get
    }
  }

  private def hasAttributes(entity: String, attributes: String*): Boolean =
    core.getMetaObjects.asScala.find(_.getName == entity)
      .exists(metaObject => attributes.forall(name => metaObject.getMetaPrimitives.asScala.exists(_.getName == name)))

  private def migrate(context: IContext, file: IDravivoObject): Boolean = {
    val oldKey = String.valueOf(file.getValue[AnyRef](context, "__FileName__"))
    val newKey = UUID.randomUUID.toString
    Try {
      // Using.resource closes the retrieved stream even when storing fails.
      Using.resource(storageService.doRetrieve(oldKey))(in => storageService.doStore(newKey, in))
      file.setValue(context, "__UUID__", newKey)
      // A null result from commit means a before-commit event stopped it. Throwing sends this file
      // to the Failure branch, which removes the new copy.
      if (core.commit(context, java.util.Collections.singletonList(file)) == null)
        throw new IllegalStateException("A before commit event stopped the commit; the document still refers to the old file.")
      // The document now refers to the new key, so a failed delete of the old file is only logged
      // and the file still counts as migrated.
      Try(storageService.delete(oldKey)).failed.foreach(e => logger.warn("Could not delete old file '" + oldKey + "'.", e))
    } match {
      case Success(_) => true
      case Failure(e) =>
        logger.warn("Could not migrate old file '" + oldKey + "'.", e)
        // Removes the copy under the new key. A failure here is ignored, and the document keeps
        // referring to the old file.
        Try(storageService.delete(newKey))
        false
    }
  }
}
