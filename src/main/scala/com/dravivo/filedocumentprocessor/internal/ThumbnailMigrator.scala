package com.dravivo.filedocumentprocessor.internal

import com.dravivo.basis.component.LocalComponent
import com.dravivo.systemwideinterfaces.core.{IContext, IDravivoObject}

import scala.jdk.CollectionConverters._
import scala.util.{Failure, Success, Try, Using}

/**
 * Moves the thumbnails of images from their old storage key ("thumb" followed by the image's
 * numeric file name, __FileName__) to the key beside the image's contents (its storage key,
 * __UUID__, followed by "-thumb"). Runs at start; images whose thumbnail is already under the new
 * key, or that have none, are left as they are.
 */
class ThumbnailMigrator(component: LocalComponent) {

  private val ImageEntity = "System.Image"

  def migrate(): Unit = {
    val core = component.core
    val hasImages = core.getMetaObjects.asScala.find(_.getName == ImageEntity)
      .exists(image => Seq("__FileName__", "__UUID__").forall(name => image.getMetaPrimitives.asScala.exists(_.getName == name)))
    if (hasImages) {
      val context = component.createSystemContext()
      val logger = core.getLogger("FileDocumentProcessor")
      val images = core.retrieveXPathQuery(context, "//" + ImageEntity + "[HasContents = true() and __UUID__ != empty]").asScala
      val migrated = images.count(image => migrate(context, image) match {
        case Success(moved) => moved
        case Failure(e) =>
          logger.warn("Could not migrate the thumbnail of image " + image.getId.toLong + ".", e)
          false
      })
      if (migrated > 0) logger.info("Migrated " + migrated + " thumbnails.")
    }
  }

  private def migrate(context: IContext, image: IDravivoObject): Try[Boolean] = Try {
    val storage = component.storageService
    val oldKey = "thumb" + String.valueOf(image.getValue[AnyRef](context, "__FileName__"))
    val newKey = image.getValue[String](context, "__UUID__") + "-thumb"
    val hasOld = Try(storage.getStoredSize(oldKey)).isSuccess
    if (hasOld) {
      Using.resource(storage.doRetrieve(oldKey))(in => storage.doStore(newKey, in))
      storage.delete(oldKey)
    }
    hasOld
  }
}
