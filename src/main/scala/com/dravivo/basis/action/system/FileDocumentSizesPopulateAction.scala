/*
 * Each run checks that System.FileDocument has HasContents, __UUID__ and Size, retrieves the
 * documents that have contents and a Size of -1, sets each Size from the storage service's stored
 * size for its __UUID__ key, and commits only the documents that got a size, all in one commit.
 */
package com.dravivo.basis.action.system

import com.dravivo.basis.component.LocalComponent
import com.dravivo.core.actionmanagement.CoreAction

import scala.jdk.CollectionConverters._
import scala.util.control.NonFatal

/**
 * Fills in the size of stored file documents whose size is not known yet (-1), from the size of
 * their contents in the storage service (found by their storage key, __UUID__).
 */
class FileDocumentSizesPopulateAction(component: LocalComponent)
  extends CoreAction[AnyRef](component.createSystemContext()) {

  private val FileDocumentEntity = "System.FileDocument"
  private val logger = component.core.getLogger("FileDocumentSizes")

  setActionName("FileDocumentSizesPopulateAction")

  override def execute(): AnyRef = {
    val core = component.core
    val hasAttributes = core.getMetaObjects.asScala.find(_.getName == FileDocumentEntity)
      .exists(entity => Seq("HasContents", "__UUID__", "Size").forall(name => entity.getMetaPrimitives.asScala.exists(_.getName == name)))
    if (hasAttributes) {
      val context = component.createSystemContext()
      val files = core.retrieveXPathQuery(context, "//" + FileDocumentEntity + "[HasContents = true()][Size = -1]").asScala
      val updated = files.filter { file =>
        // A document without a key, or whose size lookup throws, is left out of the commit and
        // keeps -1, so a later run matches it and tries again.
        Option(file.getValue[String](context, "__UUID__")).exists { key =>
          try {
            file.setValue(context, "Size", java.lang.Long.valueOf(component.storageService.getStoredSize(key)))
            true
          } catch {
            case NonFatal(e) =>
              logger.warn("Could not read the size of file '" + key + "'.", e)
              false
          }
        }
      }
      // The commit and the log line happen only when at least one size was filled in.
      if (updated.nonEmpty) {
        core.commit(context, updated.asJava)
        logger.info("Filled in the size of " + updated.size + " file documents.")
      }
    }
    null
  }
}
