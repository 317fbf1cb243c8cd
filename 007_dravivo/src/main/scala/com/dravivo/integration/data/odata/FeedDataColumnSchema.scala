/*
 * Describes one column of a feed table by position, name, data type and key flag. The companion
 * builds it from either a schema attribute or an association.
 */
package com.dravivo.integration.data.odata

import com.dravivo.basis.connectionbus.data.DataColumnSchema
import com.dravivo.integration.data.odata.querySchema.{SchemaAssociation, SchemaAttribute}
import com.dravivo.systemwideinterfaces.core.IDataType
import com.dravivo.systemwideinterfaces.core.meta.IMetaPrimitive

case class FeedDataColumnSchema(index: Int, name: String, metaPrimitive: Option[IMetaPrimitive], dataType: IDataType,
                                override val isPrimaryKey: Boolean) extends DataColumnSchema {
  override def getName(): String = name
  override def getIndex(): Int = index
  /**
   * An absent primitive is returned as null, as the interface expects.
   */
  override def getMetaPrimitive: IMetaPrimitive = metaPrimitive.orNull
}

object FeedDataColumnSchema {

  def apply(index: Int, schemaAttribute: SchemaAttribute): FeedDataColumnSchema =
    // The attribute's id flag becomes the column's primary-key flag.
    FeedDataColumnSchema(index, schemaAttribute.name, schemaAttribute.metaPrimitive, schemaAttribute.dataType, schemaAttribute.isIdAttribute)

  def apply(index: Int, schemaAssociation: SchemaAssociation): FeedDataColumnSchema =
    // Association columns have no meta primitive and are never primary keys.
    FeedDataColumnSchema(index, schemaAssociation.name, None, schemaAssociation.dataType, isPrimaryKey = false)

}
