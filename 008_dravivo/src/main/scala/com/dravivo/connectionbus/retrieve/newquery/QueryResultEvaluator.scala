/*
 * Compares a legacy query instance with a new query request and reports whether both paths produce
 * equivalent queries. `QueryResultEvaluator.evaluateQueryResult` picks a mode from the context:
 * synchronous, background (only when debug logging is on), or nothing at all.
 * `QueryResultEvaluatorInternal.evaluate` turns the two by-name creators into a `Result`. For
 * plain queries it recursively compares the main, count, aggregate and dependent queries,
 * numbering them from the shared `ctx.counter`. Each comparison yields an `Evaluation`, and
 * `Result.withEvaluations` merges them into one message that is logged or thrown.
 */
package com.dravivo.connectionbus.retrieve.newquery

import com.dravivo.connectionbus.retrieve.newquery.QueryResultEvaluator._
import com.dravivo.connectionbus.retrieve.newquery.normalizer.SelectQueryNormalizer
import com.dravivo.connectionbus.retrieve.query.mapping.{DsSelectorLocation, ObjectAccessCaseExpr}
import com.dravivo.connectionbus.retrieve.query.oql._
import com.dravivo.connectionbus.retrieve.query.{QueryInstance, QueryRequest}
import com.dravivo.connectionbus.retrieve.queryconverters.{SelectQueryNormalizer => DepSelectQueryNormalizer}
import com.dravivo.connectionbus.retrieve.InternalRetrievalSchema
import com.dravivo.connectionbus.{ConnectionBusRuntimeException => AssocBusRuntimeException}
import com.dravivo.core.objectmanagement.SecurityRuntimeException
import com.dravivo.datastorage.dependentqueries.QuerySchemaValidationException
import com.dravivo.datastorage.exception.DravivoDataStorageRuntimeException
import com.dravivo.datastorage.handler.normalizer.SelectNormalizer
import com.dravivo.datastorage.handler.{QueryHandlingException, QueryType}
import com.dravivo.datastorage.oqltree.AnalysisException
import com.dravivo.datastorage.oqltree.queryplans.QueryPlan

import java.io.{PrintWriter, StringWriter}
import java.util.concurrent.atomic.AtomicInteger
import scala.concurrent.Future
import scala.jdk.CollectionConverters._
import scala.util.control.NonFatal
import scala.util.{Failure, Try}

case class QueryResultEvaluatorException(message: String, cause: Throwable = None.orNull)
    extends DravivoDataStorageRuntimeException(message, cause)

object QueryResultEvaluatorInternal {
  /**
   * Runs the by-name creator at call time; a security denial becomes None, and so does a creator
   * that returns null. Other exceptions propagate.
   */
  private def evaluateOldQueryCreator(oldQueryCreator: => QueryInstance): Option[QueryInstance] =
    try {
      Option(oldQueryCreator)
    } catch {
      case _: SecurityRuntimeException =>
        None
    }

  /**
   * Both creators are by-name, and the old one runs only in the branches that need it. A
   * non-security exception thrown while running it inside `map` reaches `recover`, which may call
   * it a second time.
   */
  def evaluate(oldQueryCreator: => QueryInstance, newQueryCreator: => Either[QueryType, QueryRequest])(implicit
      ctx: EvaluatorContext
  ): Result = Try(newQueryCreator).map {
    case Left(QueryType.Complex()) =>
      Result.withUnsupportedMessage()
    case Left(QueryType.Denied) =>
      // Four outcomes: both paths denied is Equal; old allowed but new denied is Different. The
      // security header carries the detail, so the Different text stays empty.
      evaluateOldQueryCreator(oldQueryCreator) match {
        case None =>
          Result.withSecurityMessage(Equal(), AccessDenied, AccessDenied)
        case Some(_) =>
          Result.withSecurityMessage(Different(""), Ok, AccessDenied)
      }
    case Left(QueryType.Mixed(_, _)) =>
      Result.withIgnoredMessage
    // Requests with remote sources are skipped rather than compared.
    case Right(nqi) if nqi.hasRemoteSources =>
      Result.withIgnoredMessage
    case Right(nqi) =>
      evaluateOldQueryCreator(oldQueryCreator) match {
        case None =>
          Result.withSecurityMessage(Different(""), AccessDenied, Ok)
        case Some(oqi) =>
          // The top query takes the next counter value as its ID before its children reserve their
          // ranges.
          Result.withEvaluations(compareWithDependentQueries(oqi, nqi, ctx.counter.getAndIncrement()))
      }
  }.recover {
    // Interpretation errors nested in a bus exception become a query error; any other throwable
    // becomes a stack-trace result.
    case QueryInterpretationException(e) =>
      val oldQueryResult = evaluateOldQueryCreator(oldQueryCreator) match {
        case None      => AccessDenied.toString
        case Some(oqi) => oqi.getQuery().toString
      }
      Result.withQueryError(e, oldQueryResult)
    case e: Throwable =>
      Result.withException(e)
  }.get

  object QueryInterpretationException {
    /**
     * Walks the cause chain of bus exceptions until it finds an analysis, schema-validation or
     * handling exception. The `cause != e` guard stops the recursion when an exception is its own
     * cause.
     */
    def unapply(e: AssocBusRuntimeException): Option[Exception] = e.getCause match {
      case e: AnalysisException               => Some(e)
      case e: QuerySchemaValidationException   => Some(e)
      case e: QueryHandlingException          => Some(e)
      case cause: AssocBusRuntimeException if cause != e => unapply(cause)
      case _                                       => None
    }
  }

  /**
   * Returns a flat list in the order query, schema, optional count, aggregates, dependencies.
   * Dependencies recurse, so nested children follow their parent's entries.
   */
  private def compareWithDependentQueries(oqi: QueryInstance, nqi: QueryRequest, index: Int)(implicit
      ctx: EvaluatorContext
  ): List[Evaluation] = {

    val countQueries = (Option(oqi.getCountQuery), nqi.getCountQuery)

    // `zipAll` pads the shorter side with None, so an extra query on either side shows up as "old,
    // but not new" or the reverse.
    val aggregates = oqi.aggregateQueries.zipAll(nqi.getAggregateRowQueries.map(Some(_)), None, None)
    // Reservation order matters: aggregate IDs come before correlation IDs. Example: with the
    // counter at 5, the top query gets ID 5, two aggregates get 6 and 7, and three dependencies
    // get 8, 9 and 10.
    val aggregateIds = ctx.counter.addAndGetRangeUntil(aggregates.size)

    val dependencies = oqi.dependentQueries.zipAll(nqi.getDependentQueries.map(Some(_)), None, None)
    val correlationIds = ctx.counter.addAndGetRangeUntil(dependencies.size)

    val retrievalSchemas = (Option(oqi.getRetrievalSchema), nqi.schema)

    // Child IDs are listed dependencies first, then aggregates, so the log can link this query to
    // its children.
    val comparedQuery = compare(oqi.getQuery, nqi.getQuery, s"ID: $index", childIndexes = Some(correlationIds ++ aggregateIds))
    val comparedSchemas = retrievalSchemas match {
      case (Some(oSchema), Some(nSchema)) =>
        nSchema match {
          // The backquoted pattern tests equality with the old schema; it does not bind a new
          // variable.
          case `oSchema` =>
            Equal("\n Equal retrieval schema\n")
          case _ =>
            Different(s"\n Schema Differences: new is ${nSchema.toString}, but old is: ${oSchema.toString}")
        }
      case (Some(oSchema), None) =>
        Different(s"\n Schema Differences: old, but not new: ${oSchema.toString}")
      case (None, Some(nSchema)) =>
        Different(s"\n Schema Differences: new, but not old: ${nSchema.toString}")
      case (None, None) =>
        Equal("\n No retrieval schema\n")
    }
    val comparedCount = countQueries match {
      case (Some(b), Some(a)) =>
        Some(compare(b, a, "Count query"))
      case (Some(b), None) =>
        Some(Different(s"\n Count query: old, but not new: ${b.toString}"))
      case (None, Some(a)) =>
        Some(Different(s"\n Count query: new, but not old: ${a.toString}"))
      case (None, None) =>
        None
    }
    val comparedAggregates = (((aggregates zip aggregateIds) map {
      case ((Some(b), Some(a)), i) =>
        compare(b, a, s"ID: $i", isAggregateQuery = true)
      case ((Some(b), None), i) =>
        Different(s"\n ID: $i, old, but not new: ${b.toString}")
      case ((None, Some(a)), i) =>
        Different(s"\n ID: $i, new, but not old: ${a.toString}")
      case ((None, None), i) =>
        Equal(s"\n ID: $i, no aggregate query")
    }))
    val comparedDependencies = ((dependencies zip correlationIds) flatMap {
      case ((Some(b), Some(a)), i) =>
        // Each dependent pair recurses with its reserved correlation ID as its index, so its own
        // children draw further ranges from the same counter.
        compareWithDependentQueries(b, a, i)
      case ((Some(b), None), i) =>
        List(Different(s"\n ID: $i, old, but not new: ${b.getQuery.toString}"))
      case ((None, Some(a)), i) =>
        List(Different(s"\n ID: $i, new, but not old: ${a.getQuery.toString}"))
      case ((None, None), i) =>
        List(Equal(s"\n ID: $i, no association query"))
    })

    comparedQuery :: comparedSchemas :: (
      comparedCount.toList ::: comparedAggregates ::: comparedDependencies
    )
  }

  /**
   * Adapts Java lists that may contain nulls, turning each element into an Option for the `zipAll`
   * padding above.
   */
  implicit class NotNullList(queryInstance: QueryInstance) {
    def dependentQueries: List[Option[QueryInstance]] = notNullList(queryInstance.getDependentQueries)
    def aggregateQueries: List[Option[SelectQuery]]  = notNullList(queryInstance.getAggregateRowQueries)

    private def notNullList[T](list: java.util.List[T]): List[Option[T]] =
      list.asScala.toList.map(Option(_))
  }

  implicit class AtomicIntRange(counter: AtomicInteger) {

    /** Advances the counter by `amount` and returns the range of values reserved by that step. */
    def addAndGetRangeUntil(amount: Int): Range = {
      // Example: with the counter at 3 and amount 2, `end` is 5 and the range is 3 and 4. An
      // amount of 0 leaves the counter alone and gives an empty range.
      val end = counter.addAndGet(amount)
      (end - amount) until end
    }
  }

  /** Replaces entity aliases with iterating numbers aX.
    *
    * This way, differences due to reordering retrieval sources are alleviated.
    */
  private def getAliasNormalizedSelectColumns(s: SelectQuery) = {
    // Aliases are numbered by first appearance among selector columns. Example: p.name, c.id,
    // p.age map p to a1 and c to a2, giving a1.name, a2.id, a1.age.
    val nrIterator = LazyList.from(1).iterator
    val aliasMap = s.getSelectColumns.asScala.toList
      .collect { case sl: SelectorLocation => sl.getFirstElement }
      .distinct
      .map(_ -> s"a${nrIterator.next()}")
      .toMap
    s.getSelectColumns.asScala.toList.map {
      // Only `DsSelectorLocation` columns are rewritten, on a clone, with their security column
      // names re-aliased too. Every other column passes through unchanged.
      case dssl: DsSelectorLocation =>
        val alias = dssl.getFirstElement
        val name  = dssl.getLastElement
        aliasMap
          .get(alias)
          .map(newAlias => {
            val newSelectorLocation = dssl.clone
            newSelectorLocation.setName(s"$newAlias.$name")
            newSelectorLocation.setColumnName(s"$newAlias.$name")
            val newSecurityColumns  = Option(newSelectorLocation.getSecurityColumnNames).map(_.asScala.map(_.copyWithAlias(newAlias))).orNull
            newSelectorLocation.setSecurityColumnNames(newSecurityColumns.asJava)
            newSelectorLocation
          })
          .getOrElse(dssl)
      case sc => sc
    }
  }

  /**
   * Produces Equal only when four checks all agree: the query names, the alias-normalized select
   * columns, the legacy round trip, and the normalized old and new plans.
   */
  private def compare(
      osq: SelectQuery,
      nsq: SelectQuery,
      identifier: String,
      isAggregateQuery: Boolean = false,
      childIndexes: Option[Seq[Int]] = None
  )(implicit
      ctx: EvaluatorContext
  ): Evaluation = {
    val oldSelectQuery = SelectQueryNormalizer.normalize(osq)
    val oldQuery       = ctx.fromLegacy.convert(oldSelectQuery)
    val newQuery       = ctx.fromLegacy.convert(SelectQueryNormalizer.normalize(nsq))

    // Collapses each newline, together with the whitespace around it, into one space, so a plan
    // prints on one line.
    def toStr(q: QueryPlan): String = q.toString.replaceAll("\\s*\n\\s*", " ")

    val selectQueryNameEval =
      if (osq.getName != nsq.getName)
        Different(s"${Equality.different}\n old: ${osq.getName}\n new: ${nsq.getName}")
      else Equal(osq.getName)

    val selectColumnEval = {
      val oldSelectColumns = getAliasNormalizedSelectColumns(osq)
      val newSelectColumns = getAliasNormalizedSelectColumns(nsq)

      // `zip` pairs columns only up to the shorter list. Pairs of different kinds, or kinds not
      // listed, count as equal.
      val selectColumnsAreEqual = oldSelectColumns.zip(newSelectColumns).forall {
        case (osc: DsSelectorLocation, nsc: DsSelectorLocation) =>
          nsc == osc
        // security column names of aggregates are only compared outside of aggregate queries
        case (oae: AggregateExpr, nae: AggregateExpr) if !isAggregateQuery => Location
          .equalSecurityColumnNames(
            nae.getSecurityColumnNames,
            oae.getSecurityColumnNames
          )
        // object access expressions must refer to the same meta object access
        case (oc: ObjectAccessCaseExpr, nc: ObjectAccessCaseExpr) =>
          nc.getMetaObjectAccess.getId == oc.getMetaObjectAccess.getId
        case _ => true
      }

      if (!selectColumnsAreEqual)
        Different(s"${Equality.different}\n new: $nsq\n old: $osq")
      else
        Equal(s"${nsq}")
    }

    // Converts the normalized legacy query to the new form and back. It reports Different when the
    // text no longer matches.
    val conversionEval = {
      val oldSelectQuery2 = SelectQueryNormalizer.normalize(ctx.toLegacy.convert(oldQuery))
      val osqStr          = oldSelectQuery.toString
      val osq2Str         = oldSelectQuery2.toString
      if (osqStr != osq2Str)
        Different(s"${Equality.different}\nbefore = $osqStr\n after = $osq2Str")
      else
        Equal(osqStr)
    }

    val selectEval = {
      val normOldQuery = SelectNormalizer.normalizeOldQuery(oldQuery)
      val normNewQuery = SelectNormalizer.normalizeNewQuery(newQuery)

      if (normOldQuery != normNewQuery)
        Different(
          s"${Equality.different}\n new: ${toStr(normNewQuery)}\n old: ${toStr(normOldQuery)}"
        )
      else
        Equal(toStr(normNewQuery))
    }

    // Each evaluation's newlines are re-prefixed with the margin so that `stripMargin` keeps
    // multi-line texts indented. The Child IDs line appears only for a non-empty ID list.
    val message =
      s"""
         | $identifier
        ${childIndexes.filterNot(_.isEmpty).map(i => s"| Child IDs: (${i.mkString(",")})").getOrElse("")}
         |    SQName == SQName: ${selectQueryNameEval.toString.replaceAll("\n", "\n|          ")}
         |    SQC == SQC: ${selectColumnEval.toString.replaceAll("\n", "\n|          ")}
         |    SQ -> S -> SQ: ${conversionEval.toString.replaceAll("\n", "\n|          ")}
         |           S == S: ${selectEval.toString.replaceAll("\n", "\n|          ")}
         |""".stripMargin

    (selectQueryNameEval, selectColumnEval, conversionEval, selectEval) match {
      case (_: Equal, _: Equal, _: Equal, _: Equal) =>
        Equal(message)
      case _ =>
        Different(message)
    }
  }

}

/**
 * Holds the public entry point, the evaluation and result types, and the message texts used in
 * logs and exceptions.
 */
object QueryResultEvaluator {
  val TooComplex              = "Query too complex to be handled by the new query generator"
  val SecurityApplicationReason = "Security application"
  /**
   * Whitespace runs collapse to single spaces, so the notice becomes one line followed by a
   * newline.
   */
  val DifferencesFound        = stripNewLines(
    """Please provide the following information to Dravivo Support. We have
      | detected an issue during the validation of a future product improvement.
      | This did not impact the execution of your request, but may impact execution
      | in future versions of the Dravivo product.
      |""".stripMargin
  ) + "\n"
  val EqualMsg                = "Old and new query path resulted in equivalent queries"

  object Equality {
    val `equal`     = "Equal"
    val `different` = "Different!"
  }

  /**
   * Since both creators are by-name, neither runs in the noop branch. In await mode, a difference
   * or failure is thrown to the caller.
   */
  def evaluateQueryResult(
                           oldQueryCreator: => QueryInstance,
                           newQueryCreator: => Either[QueryType, QueryRequest]
  )(implicit ctx: EvaluatorContext): Unit = {
    if (ctx.evaluateAwait) {
      ctx.logNode.trace("Using await evaluator for query comparison.")
      evaluateAwait(oldQueryCreator, newQueryCreator)
    } else if (ctx.logNode.isDebugEnabled) {
      ctx.logNode.trace("Using async evaluator for query comparison.")
      evaluateAsync(oldQueryCreator, newQueryCreator)
    } else {
      ctx.logNode.trace("Using noop evaluator for query comparison.")
      // do nothing
    }
  }

  /**
   * Runs the comparison on the context's execution context and does not wait for it. Non-fatal
   * exceptions, including the evaluator's own, become warnings; if the future still fails, the
   * error is logged.
   */
  private def evaluateAsync(oldQueryCreator: => QueryInstance, newQueryCreator: => Either[QueryType, QueryRequest])(
      implicit ctx: EvaluatorContext
  ): Unit = {
    implicit val ec = ctx.executionContext
    Future {
      try {
        evaluateAwait(oldQueryCreator, newQueryCreator)
      } catch {
        case NonFatal(e) =>
          QueryHandlerWarnings.warnOnce(ctx.logNode, e.getMessage, e)
      }
    }.onComplete {
      case Failure(t) => ctx.logNode.error(t)
      case _          => // do nothing
    }
  }

  private def evaluateAwait(oldQueryCreator: => QueryInstance, newQueryCreator: => Either[QueryType, QueryRequest])(
      implicit ctx: EvaluatorContext
  ): Unit = {
    // Equal and Skipped are only debug-logged. Different throws with the message, and Failed
    // throws with the original throwable attached as the cause.
    val result = QueryResultEvaluatorInternal.evaluate(oldQueryCreator, newQueryCreator)
    result.evaluation match {
      case _: Equal | Skipped =>
        ctx.logNode.debug(result.message)
      case d: Different =>
        throw QueryResultEvaluatorException(result.message)
      case Failed(e) =>
        throw QueryResultEvaluatorException(result.message, e)
    }
  }

  sealed trait Evaluation

  /**
   * `toString` yields only the text, so evaluations can be embedded directly in messages.
   */
  case class Equal(context: String = "") extends Evaluation {
    override def toString: String = s"$context"
  }

  case class Different(difference: String) extends Evaluation {
    override def toString: String = s"$difference"
  }

  case object Skipped extends Evaluation

  case class Failed(throwable: Throwable) extends Evaluation

  case class Result(message: String, evaluation: Evaluation)

  object Result {
    /**
     * The message shows the old path's query, or the access-denied text, beside the new path's
     * error.
     */
    def withQueryError(e: Exception, oldQueryResult: String)(implicit ctx: EvaluatorContext): Result =
      Result(
        createMessage(
          "Exception in interpreting query.", 
          s"Old query result: $oldQueryResult\n  Error: ${e.getMessage}"
        ),
        Failed(e)
      )

    def withException(throwable: Throwable)(implicit ctx: EvaluatorContext): Result = {
      val sw = new StringWriter
      throwable.printStackTrace(new PrintWriter(sw))
      Result(
        createMessage("FailedToGenerate", sw.toString),
        Failed(throwable)
      )
    }
    def withIgnoredMessage: Result                                                  = Result(
      "Ignored",
      Skipped
    )
    def withUnsupportedMessage()(implicit ctx: EvaluatorContext): Result            = Result(
      createMessage(
        TooComplex
      ),
      Skipped
    )
    def withSecurityMessage(evaluation: Evaluation, before: Security, after: Security)(implicit
        ctx: EvaluatorContext
    ): Result                                                                       = Result(
      message = createMessage(s"$SecurityApplicationReason Old: $before, New: $after", ""),
      evaluation
    )

    /**
     * The first Different in the list decides the outcome, and an empty list counts as Equal.
     * Texts of Equal and Different entries are joined with dashed separators; Skipped and Failed
     * entries are left out.
     */
    def withEvaluations(evaluations: List[Evaluation])(implicit ctx: EvaluatorContext): Result = {
      val equality = evaluations.find(_.isInstanceOf[Different]).getOrElse(Equal())
      val analysis = evaluations.collect {
        case Different(s) => s
        case Equal(s)     => s

      }.mkString("-------")
      equality match {
        case Equal(_) =>
          Result(createMessage(header = EqualMsg, analysis), equality)
        case Different(_) =>
          Result(createMessage(header = DifferencesFound, analysis), equality)
      }
    }

    /**
     * Calls `ctx.originalQueryFunc()` each time a message is built. The original query is
     * normalized and flattened to one line before it is shown.
     */
    def createMessage(header: String, footer: String = "")(implicit ctx: EvaluatorContext): String =
      s"""
         |  $header
         |  Query evaluation context:
         |  Original: ${stripNewLines(DepSelectQueryNormalizer.normalizeOriginalQuery(ctx.originalQueryFunc()).toString)}
         |  Retrieval: ${ctx.retrievalSchema.map(_.prettyPrint).getOrElse("-")}
         |  UserRole options: ${ctx.userRoleOptions}
         |  Security options: ${ctx.securityOptions}
         |  Query options: ${ctx.queryOptions}
         |  $footer
         |""".stripMargin
  }

  private[newquery] def stripNewLines(text: String) = text.replaceAll("\\s+", " ")
  implicit class PrettyPrintRetrievalSchema(schema: InternalRetrievalSchema) {
    /**
     * Recurses into each association's schema and replaces newlines with spaces, so the whole tree
     * prints on one line. A null entity name prints as empty.
     */
    def prettyPrint: String = {

      val subSchema = schema.getMetaAssociationSchemas.asScala
      s"""(depth=${schema.getAssociationDepth},
         | primitives=${schema.getMetaPrimitiveNames},
         | entityName=${Option(schema.getMetaObjectName).getOrElse("")},
         | aggregates=${schema.getAggregateRowDefinitions},
         | limit=${schema.getAmount},
         | offset=${schema.getOffset},
         | sorts=${schema.getSortExpressions.asScala.map(s => s"${s.getMemberName}:${s.getDirection.name}").mkString(";")},
         | associations=${subSchema
          .map(s => s"${s.getMetaAssociationName}=${s.getRetrievalSchema.prettyPrint}")
          .mkString("[", ",", "]")})
         |""".stripMargin
        .replaceAll("\n", " ")
    }
  }

  /**
   * Describes whether a path was allowed or denied; the `toString` texts appear in security
   * messages.
   */
  sealed trait Security
  case object Ok           extends Security {
    override def toString: String = "Ok"
  }
  case object AccessDenied extends Security {
    override def toString: String = "Access Denied!"
  }
}
