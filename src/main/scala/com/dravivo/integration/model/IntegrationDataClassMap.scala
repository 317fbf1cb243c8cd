/*
 * Pairs model type names with the classes that read them for the data side of the integration. It
 * covers consumed OData services with their entities, keys, attributes and navigation properties,
 * and import and export mappings with their object and value elements and mapping microflow calls.
 * It also covers app services and their actions, and the microflow actions that call app services,
 * REST and web services, together with their HTTP, proxy, header, result and request handling
 * settings. It uses the same "Unit$Type" keys and ClassInfo.annotated as IntegrationClassMap,
 * which holds the published-service types.
 */
package com.dravivo.integration.model

import com.dravivo.integration.model.exportmappings.ModelExportMapping
import com.dravivo.integration.model.importmappings.ModelImportMapping
import com.dravivo.integration.model.mappings.{ModelMappingMicroflowCall, ModelMappingMicroflowParameter, ModelObjectMappingElement, ModelValueMappingElement}
import com.dravivo.integration.model.rest.{ModelConsumedODataService, ModelODataAttribute, ModelODataEntity, ModelODataKey, ModelODataNavigationProperty, ModelODataRemoteEntitySource}
import com.dravivo.modelstorage.ClassInfo

/**
 * The model element types of consumed OData services, import and export mappings, app services and the
 * integration's microflow actions, read by their model properties.
 */
object IntegrationDataClassMap {

  /**
   * Thirty-one entries; as keys of a Map each name must appear once, or only the last entry would
   * remain. JsonImporter walks ModelImportMapping, ModelObjectMappingElement and
   * ModelValueMappingElement objects, and "ImportMappings$ImportMapping" is the type whose
   * documents IntegrationModel.importMappings collects by qualified name.
   */
  val classes: Map[String, ClassInfo] = Map(
    "Rest$ConsumedODataService" -> ClassInfo.annotated(classOf[ModelConsumedODataService]),
    "Rest$ODataRemoteEntitySource" -> ClassInfo.annotated(classOf[ModelODataRemoteEntitySource]),
    "Rest$ODataEntity" -> ClassInfo.annotated(classOf[ModelODataEntity]),
    "Rest$ODataKey" -> ClassInfo.annotated(classOf[ModelODataKey]),
    "Rest$ODataAttribute" -> ClassInfo.annotated(classOf[ModelODataAttribute]),
    "Rest$ODataNavigationProperty" -> ClassInfo.annotated(classOf[ModelODataNavigationProperty]),
    "ImportMappings$ImportMapping" -> ClassInfo.annotated(classOf[ModelImportMapping]),
    "ExportMappings$ExportMapping" -> ClassInfo.annotated(classOf[ModelExportMapping]),
    "Mappings$ObjectMappingElement" -> ClassInfo.annotated(classOf[ModelObjectMappingElement]),
    "Mappings$ValueMappingElement" -> ClassInfo.annotated(classOf[ModelValueMappingElement]),
    "Mappings$MappingMicroflowCall" -> ClassInfo.annotated(classOf[ModelMappingMicroflowCall]),
    "Mappings$MappingMicroflowParameter" -> ClassInfo.annotated(classOf[ModelMappingMicroflowParameter]),
    "AppServices$AppService" -> ClassInfo.annotated(classOf[appservices.ModelAppService]),
    "AppServices$AppServiceAction" -> ClassInfo.annotated(classOf[appservices.ModelAppServiceAction]),
    "Microflows$AppServiceCallAction" -> ClassInfo.annotated(classOf[microflows.ModelAppServiceCallAction]),
    "Microflows$AppServiceCallParameterMapping" -> ClassInfo.annotated(classOf[microflows.ModelAppServiceCallParameterMapping]),
    "Microflows$RestCallAction" -> ClassInfo.annotated(classOf[microflows.ModelRestCallAction]),
    "Microflows$HttpConfiguration" -> ClassInfo.annotated(classOf[microflows.ModelHttpConfiguration]),
    "Microflows$HttpHeaderEntry" -> ClassInfo.annotated(classOf[microflows.ModelHttpHeaderEntry]),
    "Microflows$ResultHandling" -> ClassInfo.annotated(classOf[microflows.ModelResultHandling]),
    "Microflows$ImportMappingCall" -> ClassInfo.annotated(classOf[microflows.ModelImportMappingCall]),
    "Microflows$CustomRequestHandling" -> ClassInfo.annotated(classOf[microflows.ModelCustomRequestHandling]),
    "Microflows$BinaryRequestHandling" -> ClassInfo.annotated(classOf[microflows.ModelBinaryRequestHandling]),
    "Microflows$MappingRequestHandling" -> ClassInfo.annotated(classOf[microflows.ModelMappingRequestHandling]),
    "Microflows$FormDataRequestHandling" -> ClassInfo.annotated(classOf[microflows.ModelFormDataRequestHandling]),
    "Microflows$FormDataPart" -> ClassInfo.annotated(classOf[microflows.ModelFormDataPart]),
    "Microflows$ProxyConfiguration" -> ClassInfo.annotated(classOf[microflows.ModelProxyConfiguration]),
    "Microflows$WebServiceCallAction" -> ClassInfo.annotated(classOf[microflows.ModelWebServiceCallAction]),
    "Microflows$SimpleRequestHandling" -> ClassInfo.annotated(classOf[microflows.ModelSimpleRequestHandling]),
    "Microflows$WebServiceOperationSimpleParameterMapping" -> ClassInfo.annotated(classOf[microflows.ModelWebServiceOperationSimpleParameterMapping]),
    "WebServices$ImportedWebService" -> ClassInfo.annotated(classOf[webservices.ModelImportedWebService])
  )
}
