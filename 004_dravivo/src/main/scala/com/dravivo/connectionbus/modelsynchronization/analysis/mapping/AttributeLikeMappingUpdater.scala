/*
 * Turns Attribute values into SQL commands that keep two metadata tables in step: the attribute
 * table and the remote primary key table. Each non-private method builds an OQL insert, update or
 * delete, renders it through queryRenderer, and appends the resulting command to the caller's
 * list. Both tables are addressed through AttributeLike, so the private generators are shared
 * between mc.attribute and mc.remotePrimaryKey. Only the attribute table also receives the default
 * value and autonumber columns. Commands are appended in call order, so the caller's list order is
 * the order in which they were requested.
 */
package com.dravivo.connectionbus.modelsynchronization.analysis.mapping

import com.dravivo.basis.connectionbus.modelsynchronization.SQLCommand
import com.dravivo.connectionbus.modelsynchronization.SqlCommandImpl
import com.dravivo.connectionbus.retrieve.query.oql._

trait AttributeLikeMappingUpdater extends MappingUpdaterEnabler  {

  /**
   * Left to the mixing class. Within this trait it is called only from addCreateAttributeCommands,
   * after the attribute's insert has been added.
   */
  def addCreateSequenceCommands(commands: java.util.List[SQLCommand], attributeSequence: AttributeSequence): Unit

  protected def addCreateRemotePrimaryKeyAttributeCommands(commands: java.util.List[SQLCommand], attribute: Attribute) {
    val insertQuery = generateAttributeInsertQuery(mc.remotePrimaryKey, attribute)
    val command: SQLCommand = new SqlCommandImpl(queryRenderer.render(insertQuery))
    commands.add(command)
  }

  protected def addCreateAttributeCommands(commands: java.util.List[SQLCommand], attribute: Attribute) {
    val insertQuery = generateAttributeInsertQuery(mc.attribute, attribute)
    // These two columns are added only for the attribute table, on top of the shared columns set
    // by generateAttributeInsertQuery.
    insertQuery.addUpdateTerm(new UpdateTerm(new SelectorLocation(mc.attribute.columns.defaultValue), ValueUnknown.getInstanceWithValue(attribute.getDefaultValue)))
    insertQuery.addUpdateTerm(new UpdateTerm(new SelectorLocation(mc.attribute.columns.isAutoNumber), ValueUnknown.getInstanceWithValue(attribute.isAutoNumber)))
    val command: SQLCommand = new SqlCommandImpl(queryRenderer.render(insertQuery))
    commands.add(command)
    // The sequence commands go after the insert command, so the attribute row comes before its
    // sequence in the list. getAttributeSequence is non-null here because isAutoNumber was
    // checked.
    if (attribute.isAutoNumber) {
      addCreateSequenceCommands(commands, attribute.getAttributeSequence)
    }
  }

  /**
   * Sets the id, entity id, attribute name, column name, type and length columns. The UUIDs are
   * stored as strings, and the Int type code and length are widened to Long before being wrapped
   * as values.
   */
  private def generateAttributeInsertQuery(attributeLike: AttributeLike, attribute: Attribute): InsertQuery = {
    val columns = attributeLike.columns
    val insertQuery = new InsertQuery
    insertQuery.setLocation(new FromLocation(attributeLike.tableName))
    insertQuery.addUpdateTerm(new UpdateTerm(new SelectorLocation(columns.id), ValueUnknown.getInstanceWithValue(attribute.getGuid.toString)))
    insertQuery.addUpdateTerm(new UpdateTerm(new SelectorLocation(columns.entityId), ValueUnknown.getInstanceWithValue(attribute.getEntityGuid.toString)))
    insertQuery.addUpdateTerm(new UpdateTerm(new SelectorLocation(columns.attributeName), ValueUnknown.getInstanceWithValue(attribute.getAttributeName)))
    insertQuery.addUpdateTerm(new UpdateTerm(new SelectorLocation(columns.columnName), ValueUnknown.getInstanceWithValue(attribute.getColumnName)))
    insertQuery.addUpdateTerm(new UpdateTerm(new SelectorLocation(columns.`type`), ValueUnknown.getInstanceWithValue(attribute.getTypeAsInt.toLong)))
    insertQuery.addUpdateTerm(new UpdateTerm(new SelectorLocation(columns.length), ValueUnknown.getInstanceWithValue(attribute.getLength.toLong)))
    insertQuery
  }

  protected[analysis] def addUpdateRemotePrimaryKeyCommands(commands: java.util.List[SQLCommand], attribute: Attribute) {
    val updateQuery = generateAttributeUpdateQuery(mc.remotePrimaryKey, attribute)
    val command: SQLCommand = new SqlCommandImpl(queryRenderer.render(updateQuery))
    commands.add(command)
  }

  /**
   * Unlike the create path, this adds no sequence commands, even when the attribute is autonumber.
   */
  protected def addUpdateAttributeCommands(commands: java.util.List[SQLCommand], attribute: Attribute) {
    val updateQuery = generateAttributeUpdateQuery(mc.attribute, attribute)
    updateQuery.addUpdateTerm(new UpdateTerm(new SelectorLocation(mc.attribute.columns.defaultValue), ValueUnknown.getInstanceWithValue(attribute.getDefaultValue)))
    updateQuery.addUpdateTerm(new UpdateTerm(new SelectorLocation(mc.attribute.columns.isAutoNumber), ValueUnknown.getInstanceWithValue(attribute.isAutoNumber)))
    val command: SQLCommand = new SqlCommandImpl(queryRenderer.render(updateQuery))
    commands.add(command)
  }

  /**
   * The id column is only used in the where clause and is never set, so an update can change every
   * shared column except the row's identity. For example, renaming the column of attribute g gives
   * "set columnName = new name ... where id = g".
   */
  private def generateAttributeUpdateQuery(attributeDef: AttributeLike, attribute: Attribute): UpdateQuery = {
    val updateQuery = new UpdateQuery(new FromLocation(attributeDef.tableName))
    val columns = attributeDef.columns
    updateQuery.addUpdateTerm(new UpdateTerm(new SelectorLocation(columns.entityId), ValueUnknown.getInstanceWithValue(attribute.getEntityGuid.toString)))
    updateQuery.addUpdateTerm(new UpdateTerm(new SelectorLocation(columns.attributeName), ValueUnknown.getInstanceWithValue(attribute.getAttributeName)))
    updateQuery.addUpdateTerm(new UpdateTerm(new SelectorLocation(columns.columnName), ValueUnknown.getInstanceWithValue(attribute.getColumnName)))
    updateQuery.addUpdateTerm(new UpdateTerm(new SelectorLocation(columns.`type`), ValueUnknown.getInstanceWithValue(attribute.getTypeAsInt.toLong)))
    updateQuery.addUpdateTerm(new UpdateTerm(new SelectorLocation(columns.length), ValueUnknown.getInstanceWithValue(attribute.getLength.toLong)))
    val whereClause = new WhereClause
    val whereTerm = new WhereTerm
    whereTerm.setLeftElementField(new SelectorLocation(columns.id))
    whereTerm.setRightElementField(ValueUnknown.getInstanceWithValue(attribute.getGuid.toString))
    whereClause.addItem(whereTerm)
    updateQuery.setWhereClause(whereClause)
    updateQuery
  }

  /**
   * Removes every remote primary key row of the entity in a single delete, not one attribute's
   * row.
   */
  protected def addDropRemotePrimaryKeyAttributesCommand(commands: java.util.List[SQLCommand], entity: Entity) {
    val deleteQuery = generateAttributeDeleteQuery(mc.remotePrimaryKey, entity)
    val command: SQLCommand = new SqlCommandImpl(queryRenderer.render(deleteQuery))
    commands.add(command)
  }

  protected def addDropAttributesCommand(commands: java.util.List[SQLCommand], entity: Entity) {
    val deleteQuery = generateAttributeDeleteQuery(mc.attribute, entity)
    val command: SQLCommand = new SqlCommandImpl(queryRenderer.render(deleteQuery))
    commands.add(command)
  }

  /**
   * The only condition is entityId = the entity's guid, so all rows of that entity in the given
   * table match. An entity with no rows simply deletes nothing.
   */
  private def generateAttributeDeleteQuery(attributeDef: AttributeLike, entity: Entity) = {
    val deleteQuery = new DeleteQuery
    deleteQuery.setLocation(new FromLocation(attributeDef.tableName))
    val whereClause = new WhereClause
    val whereTerm = new WhereTerm
    whereTerm.setLeftElementField(new SelectorLocation(attributeDef.columns.entityId))
    whereTerm.setRightElementField(ValueUnknown.getInstanceWithValue(entity.guid.toString))
    whereClause.addItem(whereTerm)
    deleteQuery.setWhereClause(whereClause)
    deleteQuery
  }
}
