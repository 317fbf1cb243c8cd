/*
 * Builds a schema for a count query: a single non-key long column at index 0, named by the caller,
 * under the entity's name.
 */
package com.dravivo.integration.data.odata

import com.dravivo.basis.util.DataType

object CountDataTableSchema {

  def apply(schemaEntity: querySchema.SchemaEntity,
            countColumnName: String): FeedDataTableSchema = {
    val entityName = schemaEntity.entity.getName
    val dataType = DataType.long()

    val column = FeedDataColumnSchema(0, countColumnName, None, dataType, isPrimaryKey = false)

    FeedDataTableSchema(entityName, Seq(column), Map())
  }
}
