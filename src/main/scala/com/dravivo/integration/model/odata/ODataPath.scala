package com.dravivo.integration.model.odata

import cats.data.NonEmptyList
import com.dravivo.integration.model.rest.ModelPublishedODataService

/** What the path of a request to a published OData service asks for. */
trait ODataPath

/** The service document. */
final case class ODataServicePath(service: ModelPublishedODataService) extends ODataPath

/** The $metadata document. */
final case class ODataMetadataPath(service: ModelPublishedODataService) extends ODataPath

/** A query of entities: the resource path and the query options; isCount: only their number ($count). */
final case class ODataQueryPath(service: ModelPublishedODataService,
                                resourcePath: NonEmptyList[ResourcePathStep],
                                queryOperatorDef: QueryOperations)(val isCount: Boolean = false) extends ODataPath
