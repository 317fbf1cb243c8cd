/*
 * Performs a lock-for-update retrieve in three steps on the caller's connection. First, an id-only
 * copy of the query fetches candidate primary keys. Next, a batched update that sets the id column
 * to itself touches each candidate row. Finally, the ids that were actually touched are added to
 * the original query as an IN term, and the inherited retrieve runs it. For limited queries that
 * lose rows between selecting and locking, the select-and-lock cycle repeats a bounded number of
 * times.
 */
package com.dravivo.connectionbus.connections.jdbc.implementations.hsqldb

import java.sql.Connection

import com.dravivo.basis.connectionbus.requests.types.GetRequest
import com.dravivo.connectionbus.connections.jdbc.rendering.{IOqlRenderer, QueryStringBuilder}
import com.dravivo.connectionbus.connections.jdbc.{JdbcDataStore, RetrieveQueryExecutor}
import com.dravivo.connectionbus.data.InternalDataTable
import com.dravivo.connectionbus.retrieve.query.mapping.DsSelectorLocation
import com.dravivo.connectionbus.retrieve.query.oql._
import com.dravivo.datastorage.ExecutionContext
import com.dravivo.logging.ILogNode
import com.dravivo.systemwideinterfaces.DravivoRuntimeException

import scala.util.Using
import scala.jdk.CollectionConverters._

/*
 Locks the records of a retrieve by first selecting their ids, then touching them with an update,
 and finally retrieving the data of the locked records.
 */
class HsqldbLockForUpdateExecutor(queryRenderer: IOqlRenderer, loggerRetrieve: ILogNode, jdbcDataStore: JdbcDataStore, executionContext: ExecutionContext) extends RetrieveQueryExecutor(loggerRetrieve, jdbcDataStore, executionContext) {
  /**
   * Extra select-and-lock rounds allowed after the first, so at most six rounds run.
   */
  private val maxRetries = 5

  def executeForUpdate(connection: Connection, selectQuery: SelectQuery, timeout: Int, selectColumns: SelectColumns): InternalDataTable = {
    val idQuery = createIdQuery(selectQuery)
    val idQuerySql = queryRenderer.render(idQuery)

    @scala.annotation.tailrec
    def lockRecords(retryCount: Int = 0): List[Long] = {
      // determine ids
      val ids = determineIdList(connection, timeout, idQuerySql)
      // With no candidates, no update is issued and the caller returns an empty table.
      if (ids.isEmpty) {
        return Nil
      }

      val lockedIds = lockRecordsForIds(connection, timeout, idQuery, ids)
      // Retrying only helps limited queries, where a fresh id select can replace rows that
      // vanished. For example, with 10 ids and 8 locked, another round runs unless retryCount is
      // already 5.
      if (isSufficientResult(selectQuery, ids, lockedIds) || retryCount == this.maxRetries) {
        lockedIds
      } else {
        lockRecords(retryCount + 1)
      }
    }

    val ids = lockRecords()
    if (ids.isEmpty) {
      return jdbcDataStore.getEmptyDataTable(selectQuery.getName, selectColumns)
    }

    // Mutates the caller's selectQuery by adding the id list to its where clause.
    val newSelectQuery = amendQueryWithInIdListPredicate(selectQuery, ids)
    val newSelectQuerySql = queryRenderer.render(newSelectQuery)
    execRetrieveQuery(connection, newSelectQuery, newSelectQuerySql, timeout, selectColumns)
  }

  private def isSufficientResult(query: SelectQuery, ids: List[Long], lockedIds: List[Long]): Boolean =
    // A limit of 0 accepts any locked subset.
    query.getLimit == 0 || ids.length == lockedIds.length

  private def lockRecordsForIds(connection: Connection, timeout: Int, idQuery: SelectQuery, ids: List[Long]): List[Long] = {
    // One update statement is reused for every id, with valueUnknown as its shared parameter slot.
    val (updateQuery, valueUnknown) = this.createUpdateQuery(idQuery)
    val updateQuerySql = queryRenderer.render(updateQuery)
    this.withStatement(connection.prepareStatement(updateQuerySql.toString), updateQuerySql)(statement => Using.resource(statement) {
      s => {
        if (timeout > 0) {
          s.setQueryTimeout(timeout)
        }

        ids.foreach((id: Long) => {
          // The slot is rebound before the parameters are applied, so each batch entry carries its
          // own id.
          valueUnknown.setParameterValue(id)
          this.applyParameters(updateQuerySql, s)
          s.addBatch()
        })

        val updateCounts = s.executeBatch()
        // Update counts come back in batch order, so zipping pairs each id with its count. Ids
        // (4,7,9) with counts (1,0,1) yield (4,9).
        ids.zip(updateCounts).collect { case (id, 1) => id }
      }
    })
  }

  private def determineIdList(connection: Connection, timeout: Int, idQuerySql: QueryStringBuilder): List[Long] = {
    this.withStatement(connection.prepareStatement(idQuerySql.toString), idQuerySql)(statement => Using.resource(statement) {
      s => {
        if (timeout > 0) {
          s.setQueryTimeout(timeout)
        }

        this.applyParameters(idQuerySql, s)
        // Reads column 1 of each row as a long; toList consumes every row before the result set
        // closes.
        Using.resource(s.executeQuery()) { resultSet => {
          new Iterator[Long]() {
            override def hasNext: Boolean = resultSet.next
            override def next(): Long = resultSet.getLong(1)
          }.toList
        }}
      }
    })
  }

  private def createIdQuery(selectQuery: SelectQuery): SelectQuery = {
    val idColumn = this.findIdColumn(selectQuery)
    // Cloning keeps the caller's columns and lock type intact, while NoLocking stops the id select
    // itself from requesting locks.
    val idQuery = selectQuery.clone()
    idQuery.setSelectColumns(new SelectColumns(idColumn))
    idQuery.setLockType(GetRequest.NoLocking)
    idQuery
  }

  private def amendQueryWithInIdListPredicate(selectQuery: SelectQuery, ids: List[Long]): SelectQuery = {
    val idColumn = this.findIdColumn(selectQuery)

    // An AND clause is extended in place; any other clause becomes a single item of a new clause,
    // so the id term sits beside it rather than inside it.
    val whereClause = Option(selectQuery.getWhere) match {
      case None => new WhereClause
      case Some(whereClause) if whereClause.getWhereClauseOperatorType == WhereClause.WhereClauseOperatorType.AND => whereClause
      case Some(whereClause) =>
        new WhereClause().addItem(whereClause)
    }

    val idValues = new ValueSequence(ids.map(ValueUnknown.getInstanceWithValue).asJava.asInstanceOf[java.util.List[Value]])
    whereClause.addItem(new WhereTerm(WhereTerm.WhereTermOperatorType.IN, idColumn, idValues))
    selectQuery.setWhere(whereClause)
  }

  private def createUpdateQuery(selectQuery: SelectQuery): (UpdateQuery, ValueUnknown) = {
    val idValue = new ValueUnknown
    val idColumn = this.findIdColumn(selectQuery)

    val whereClause = new WhereClause
    // The subquery re-checks the original conditions at update time, and the equality term limits
    // each execution to the bound id.
    whereClause.addItem(new WhereTerm(WhereTerm.WhereTermOperatorType.IN, idColumn, new SubQuery(selectQuery)))
    whereClause.addItem(new WhereTerm(WhereTerm.WhereTermOperatorType.EQUAL, idColumn, idValue))

    // Targets the first from element; the self-assignment touches the row without changing its
    // data.
    val updateQuery = new UpdateQuery(selectQuery.getFrom.getElements.get(0).asInstanceOf[FromLocation].clone)
    updateQuery.setUpdateTerms(new UpdateTerms(new UpdateTerm(idColumn, idColumn)))
    updateQuery.setWhereClause(whereClause)

    (updateQuery, idValue)
  }

  private def findIdColumn(selectQuery: SelectQuery): DsSelectorLocation = {
    // Takes the first primary-key selector among the select columns, failing when none is
    // selected.
    val idColumn = selectQuery.getSelectColumns.asScala.collectFirst {
      case x: DsSelectorLocation if x.isPrimaryKey => x
    }.getOrElse(throw new DravivoRuntimeException("Needs id column in lock for update query"))

    idColumn
  }
}
