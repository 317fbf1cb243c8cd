/*
 * Adds association lookups to a published resource through a value class. Both lookups scan its
 * data entity's members in order and keep only associations.
 */
package com.dravivo.integration.rest.odata

import com.dravivo.integration.model.rest.ModelPublishedRestResource
import com.dravivo.integration.model.webservices.ModelDataAssociation

import scala.jdk.CollectionConverters._

object PublishedRestResourceImplicits {

  implicit class RichPublishedRestResource(val resource: ModelPublishedRestResource) extends AnyVal {

    /** The association the resource exposes under the name, if any. */
    def association(exposedName: String): Option[ModelDataAssociation] =
      // Gives the first association in member order that has the name, or None.
      resource.getDataEntity.getChildMembers.asScala.collectFirst {
        case a: ModelDataAssociation if a.getExposedName == exposedName => a
      }

    def associations: Seq[ModelDataAssociation] =
      resource.getDataEntity.getChildMembers.asScala.toSeq.collect { case a: ModelDataAssociation => a }
  }
}
