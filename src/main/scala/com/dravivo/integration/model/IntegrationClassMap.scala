/*
 * Maps the type names the model stores, written as unit and type joined by "$", to the annotated
 * classes of the published OData and REST services, their resources, operations and parameters,
 * and the versioned web services with their operations, parameters and data elements. All entries
 * are held in one immutable map.
 */
package com.dravivo.integration.model

import com.dravivo.integration.model.rest._
import com.dravivo.integration.model.webservices._
import com.dravivo.modelstorage.ClassInfo

/** The model element types of the published services, read by their model properties. */
object IntegrationClassMap {

  /**
   * Thirteen entries; each key is matched as written, so its case and its "$" must equal the
   * stored type name.
   */
  val classes: Map[String, ClassInfo] = Map(
    "Rest$PublishedODataService" -> ClassInfo.annotated(classOf[ModelPublishedODataService]),
    "Rest$PublishedRestResource" -> ClassInfo.annotated(classOf[ModelPublishedRestResource]),
    "Rest$PublishedRestService" -> ClassInfo.annotated(classOf[ModelPublishedRestService]),
    "Rest$PublishedRestServiceResource" -> ClassInfo.annotated(classOf[ModelPublishedRestServiceResource]),
    "Rest$PublishedRestServiceOperation" -> ClassInfo.annotated(classOf[ModelPublishedRestServiceOperation]),
    "Rest$RestOperationParameter" -> ClassInfo.annotated(classOf[ModelRestOperationParameter]),
    "WebServices$VersionedService" -> ClassInfo.annotated(classOf[ModelVersionedService]),
    "WebServices$PublishedOperation" -> ClassInfo.annotated(classOf[ModelPublishedOperation]),
    "WebServices$PublishedParameter" -> ClassInfo.annotated(classOf[ModelPublishedParameter]),
    "WebServices$DataEntity" -> ClassInfo.annotated(classOf[ModelDataEntity]),
    "WebServices$DataAttribute" -> ClassInfo.annotated(classOf[ModelDataAttribute]),
    "WebServices$SystemIdDataAttribute" -> ClassInfo.annotated(classOf[ModelSystemIdDataAttribute]),
    "WebServices$DataAssociation" -> ClassInfo.annotated(classOf[ModelDataAssociation])
  )
}
