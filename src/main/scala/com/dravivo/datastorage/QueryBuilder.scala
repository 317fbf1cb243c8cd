package com.dravivo.datastorage

import com.dravivo.datastorage.QueryBuilder.{Column, SortColumn}

/**
 * A query given as an XPath query text plus what to retrieve: the columns (attributes, and
 * associations with their own columns), the sort order, limit and offset (-1 for none).
 */
final case class QueryBuilder(query: String,
                              executionContext: ExecutionContext,
                              columns: Seq[Column] = Nil,
                              sorts: Seq[SortColumn] = Nil,
                              limit: Long = -1L,
                              offset: Long = -1L,
                              shouldLimitXPath: Boolean = false,
                              shouldRetrieveAllAssociations: Boolean = false)

object QueryBuilder {

  /** A column to retrieve. */
  sealed trait Column {
    def name: String
  }

  /** An attribute of the entity. */
  final case class EntityColumn(name: String) extends Column

  /** An association, retrieved with the given columns of the associated (optionally named) entity. */
  final case class AssociationColumn(name: String, entity: Option[String], columns: Seq[Column]) extends Column

  sealed trait SortDirection

  case object Ascending extends SortDirection

  case object Descending extends SortDirection

  final case class SortColumn(name: String, direction: SortDirection)
}
