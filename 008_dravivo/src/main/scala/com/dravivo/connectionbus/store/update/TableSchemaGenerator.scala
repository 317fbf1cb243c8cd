/*
 * Builds relational table schemas from three kinds of schema context, with one generator object
 * for each under a sealed trait. Each generator gets the table name from the implicit Mapper using
 * the context's model name. It then adds columns in a fixed order and returns a fresh
 * InternalDataTableSchema, so calls share no state. Entity tables get a primary-key id column
 * followed by their mapped columns. Association tables get a parent column and a child column, and
 * partial association tables get a single column.
 */
package com.dravivo.connectionbus.store.update

import com.dravivo.connectionbus.ConnectionBusConstants
import com.dravivo.connectionbus.data._
import com.dravivo.connectionbus.mapping.Mapper
import com.dravivo.connectionbus.store.update.UpdateHandler.{AssociationSchemaContext, EntitySchemaContext, PartialAssociationSchemaContext}

/**
  * Generates table schema's for a relational database.
  *
  * @tparam T A type of 'SchemaContext'
  */
sealed trait TableSchemaGenerator[T <: UpdateHandler.SchemaContext] {
  /**
   * Because the trait is sealed, these three objects are the only implementations.
   */
  def generate(a: T)(implicit mapper: Mapper): InternalDataTableSchema
}

object TableSchemaGenerator {

  object EntitySchemaGenerator extends TableSchemaGenerator[EntitySchemaContext] {
    override def generate(entityContext: EntitySchemaContext)(implicit mapper: Mapper): InternalDataTableSchema = {
      val tableSchema = new InternalDataTableSchema(mapper.getTableName(entityContext.modelName))
      // Of the three generators, only the entity one records the model name as the meta object
      // name.
      tableSchema.setMetaObjectName(entityContext.modelName)

      // Add default meta columns
      tableSchema.addColumn(mapper.getColumnName(entityContext.id, entityContext.modelName, ConnectionBusConstants.ID), isPrimaryKey = true)

      // Each context adds a model column name with its database column name, after the id column
      // and in iteration order; an empty list leaves only the id column.
      entityContext.columnSchemaContexts.foreach { columnSchemaContext =>
        tableSchema.addColumn(columnSchemaContext.modelColumnName, columnSchemaContext.dbColumnName)
      }

      tableSchema
    }
  }

  /**
    * Table schema structure:
    * a column for the parent and a column for the child of the association.
    */
  object AssociationSchemaGenerator extends TableSchemaGenerator[AssociationSchemaContext] {
    override def generate(associationSchemaContext: AssociationSchemaContext)(implicit mapper: Mapper): InternalDataTableSchema = {
      val tableSchema = new InternalDataTableSchema(mapper.getTableName(associationSchemaContext.modelName))

      // The parent column is added before the child column, and neither is marked as a primary
      // key.
      tableSchema.addColumn(associationSchemaContext.parentColumnName)
      tableSchema.addColumn(associationSchemaContext.childColumnName)

      tableSchema
    }
  }

  object PartialAssociationSchemaGenerator extends TableSchemaGenerator[PartialAssociationSchemaContext] {
    override def generate(partialAssociationSchemaContext: PartialAssociationSchemaContext)(implicit mapper: Mapper): InternalDataTableSchema = {
      val tableSchema = new InternalDataTableSchema(mapper.getTableName(partialAssociationSchemaContext.modelName))

      // There is one column and no primary key.
      tableSchema.addColumn(partialAssociationSchemaContext.columnName)

      tableSchema
    }
  }

}
