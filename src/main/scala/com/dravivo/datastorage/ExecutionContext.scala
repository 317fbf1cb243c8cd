package com.dravivo.datastorage

import com.dravivo.systemwideinterfaces.core.IContext

/**
 * What a request is executed in: the runtime context it came from, the session's user, the
 * transaction it runs in (None outside a transaction) and the query it belongs to (for logging).
 */
final case class ExecutionContext(context: IContext,
                                  session: SessionContext,
                                  transaction: Option[TransactionContext],
                                  query: Option[QueryContext] = None) {

  def underlyingContext: IContext = context

  def isInTransaction: Boolean = transaction.isDefined

  def sessionContext(): SessionContext = session

  def transactionContext(): Option[TransactionContext] = transaction

  def queryContext(): Option[QueryContext] = query

  /** This context tagged with the query context of the given id. */
  def withQueryContext(queryId: String): ExecutionContext = copy(query = Some(QueryContext(queryId)))
}

/** The session a request comes from. */
final case class SessionContext(userName: String)

/**
 * The query a statement belongs to; its id is written in front of the log lines of the query's
 * statements, so they can be told apart from those of other queries.
 */
final case class QueryContext(id: String) {
  def withQuery(tag: String, query: String): String = s"[$id] $tag: $query"
}

/** The isolation levels a transaction connection can be opened with. */
object TransactionIsolationLevel extends Enumeration {
  type TransactionIsolationLevel = Value

  /** The database's default isolation level. */
  val Default: Value = Value

  /** A connection set up for streaming large results. */
  val Streaming: Value = Value
}

/** The transaction a request runs in. */
final class TransactionContext(transactionId: java.util.UUID,
                               level: TransactionIsolationLevel.TransactionIsolationLevel) {

  def id(): java.util.UUID = transactionId

  def isolationLevel(): TransactionIsolationLevel.TransactionIsolationLevel = level

  override def equals(other: Any): Boolean = other match {
    case that: TransactionContext => that.id() == transactionId && that.isolationLevel() == level
    case _ => false
  }

  override def hashCode(): Int = transactionId.hashCode()

  override def toString: String = s"TransactionContext($transactionId, $level)"
}

object TransactionContext {
  def apply(transactionId: java.util.UUID,
            level: TransactionIsolationLevel.TransactionIsolationLevel = TransactionIsolationLevel.Default): TransactionContext =
    new TransactionContext(transactionId, level)
}

/** A row of a query result (see QueryBuilder). */
trait Row
