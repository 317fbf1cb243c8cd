package com.dravivo.integration.data.odata

import com.dravivo.systemwideinterfaces.core.IDataType
import com.dravivo.systemwideinterfaces.core.meta.{IMetaAssociation, IMetaObject, IMetaPrimitive}

/**
 * What a query on a consumed OData entity asks for: the entity, its selected attributes and the
 * associations whose objects come along (each with the schema of the associated entity). The
 * tables of the feed are laid out by it (FeedDataTableSchema).
 */
object querySchema {

  sealed trait SchemaMember {
    def name: String
    def dataType: IDataType
  }

  /** isIdQuery: only the ids of the objects are asked for, not their attributes. */
  final case class SchemaEntity(entity: IMetaObject, attributes: Seq[SchemaAttribute], associations: Seq[SchemaAssociation], isIdQuery: Boolean)

  final case class SchemaAttribute(name: String, metaPrimitive: Option[IMetaPrimitive], dataType: IDataType, isIdAttribute: Boolean) extends SchemaMember

  final case class SchemaAssociation(name: String, metaAssociation: IMetaAssociation, schemaEntity: SchemaEntity, dataType: IDataType) extends SchemaMember
}
