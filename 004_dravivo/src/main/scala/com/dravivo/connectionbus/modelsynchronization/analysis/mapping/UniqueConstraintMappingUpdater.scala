/*
 * Turns a unique constraint into SQL commands that add or remove its rows in the unique-constraint
 * mapping table, and appends them to a list the caller passes in. Creating one gives one insert
 * row per column id, each row holding the constraint name and table id. Dropping one gives a
 * single delete that matches on the name and on the column ids. getColumnIds turns both kinds of
 * constraint into string ids, and queryRenderer renders each query to SQL text.
 */
package com.dravivo.connectionbus.modelsynchronization.analysis.mapping

import com.dravivo.basis.connectionbus.modelsynchronization.SQLCommand
import com.dravivo.connectionbus.modelsynchronization.SqlCommandImpl
import com.dravivo.connectionbus.retrieve.query.oql._
import com.dravivo.connectionbus.retrieve.query.oql.WhereTerm.WhereTermOperatorType

import scala.jdk.CollectionConverters._

trait UniqueConstraintMappingUpdater extends MappingUpdaterEnabler {

  protected[modelsynchronization] def addCreateUniqueConstraintCommands(commands: java.util.List[SQLCommand], uniqueConstraint: UniqueConstraint): Unit = {
    // A constraint over three columns yields three column ids and so three insert commands.
    val columnIds = getColumnIds(uniqueConstraint)
    def generateUcInsertQuery(name: String, tableId: String, columnId: String): InsertQuery = {
      val insertQuery = new InsertQuery()
      insertQuery.setLocation(new FromLocation(mc.uniqueConstraint.name))
      insertQuery.addUpdateTerm(new UpdateTerm(new SelectorLocation(mc.uniqueConstraint.columns.name), ValueUnknown.getInstanceWithValue(name)))
      insertQuery.addUpdateTerm(new UpdateTerm(new SelectorLocation(mc.uniqueConstraint.columns.tableId), ValueUnknown.getInstanceWithValue(tableId)))
      insertQuery.addUpdateTerm(new UpdateTerm(new SelectorLocation(mc.uniqueConstraint.columns.columnId), ValueUnknown.getInstanceWithValue(columnId)))
      insertQuery
    }

    // Every row repeats the same name and table id, so only the column id tells the rows apart.
    val insertQueries = columnIds.map(columnId => generateUcInsertQuery(uniqueConstraint.name, uniqueConstraint.tableId.toString, columnId))
    val newCommands = insertQueries.map(queryRenderer.render).map(new SqlCommandImpl(_)).asJava
    // The existing entries of the list stay in place; the new commands go on the end, in column
    // order.
    commands.addAll(newCommands)
  }

  protected[modelsynchronization] def addDropUniqueConstraintCommands(commands: java.util.List[SQLCommand], uniqueConstraint: UniqueConstraint): Unit = {
    def createEqWhereTerm(columnName: String, value: String) = {
      new WhereTerm(WhereTermOperatorType.EQUAL, new SelectorLocation(columnName), ValueUnknown.getInstanceWithValue(value))
    }
    def createInWhereTerm(columnName: String, values: List[String]) = {
      val valueSequence = new ValueSequence(values.map(ValueUnknown.getInstanceWithValue).asJava)
      new WhereTerm(WhereTermOperatorType.IN, new SelectorLocation(columnName), valueSequence)
    }

    val nameWhereTerm = createEqWhereTerm(mc.uniqueConstraint.columns.name, uniqueConstraint.name)

    val columnIds = getColumnIds(uniqueConstraint)
    // One column id becomes an equality test; any other count becomes an IN test over all the ids.
    val columnIdsWhereTerm = columnIds match {
      case columnId :: Nil => createEqWhereTerm(mc.uniqueConstraint.columns.columnId, columnId)
      case _ => createInWhereTerm(mc.uniqueConstraint.columns.columnId, columnIds)
    }

    val whereClause = new WhereClause(nameWhereTerm, columnIdsWhereTerm)
    val deleteQuery = new DeleteQuery().setLocation(new FromLocation(mc.uniqueConstraint.name)).setWhereClause(whereClause)
    val command = new SqlCommandImpl(queryRenderer.render(deleteQuery))
    commands.add(command)
  }

  private def getColumnIds(uniqueConstraint: UniqueConstraint): List[String] = {
    uniqueConstraint match {
      // An entity constraint keeps its column order, and an association constraint gives a
      // one-element list.
      case uc: EntityUniqueConstraint => uc.columnIds.map(_.toString)
      case uc: AssociationUniqueConstraint => List(uc.columnId.toString)
    }
  }

}
