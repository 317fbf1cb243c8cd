/*
 * Parses OData request paths against a fixed list of published services and returns one of three
 * results: a metadata path, a bare service path, or an entity path with its key predicate, any
 * further steps and a count flag. It also parses query option strings. Alternatives are built from
 * services ordered by descending path length. Everything after an entity name is handed to an
 * ODataQueryParser chosen by the matched service's OData version. That parser is a separate
 * Parsers instance, so its parsers and results are re-wrapped into this instance's types before
 * they are combined here.
 */
package com.dravivo.integration.rest.odata.uriparser

import cats.data.NonEmptyList
import com.dravivo.integration.model.odata._
import com.dravivo.integration.model.rest.ModelPublishedODataService
import com.dravivo.integration.rest.odata.ODataPathParser.ODataEntities

import scala.jdk.CollectionConverters._
import scala.reflect.ClassTag
import scala.util.Try
import scala.util.parsing.combinator.{JavaTokenParsers, PackratParsers}

class ODataUriPackratParser(services: List[ModelPublishedODataService]) extends JavaTokenParsers with PackratParsers {

  import Ordering.Implicits._

  private def convertParser[A <: JavaTokenParsers, T: ClassTag](a: A)(parser: a.Parser[T]): Parser[T] =
    underlyingConvertParser[A, T, T](a)(parser, identity)

  private def convertParserTupled[A <: JavaTokenParsers, T1: ClassTag, T2: ClassTag](a: A)(parser: a.Parser[a.~[T1, T2]]): Parser[T1 ~ T2] =
    underlyingConvertParser[A, a.~[T1, T2], T1 ~ T2](a)(parser, {
      // The pair must be rebuilt because a.~ is a path-dependent type distinct from this
      // instance's ~.
      case a.~(t1, t2) => new ~(t1, t2)
    })

  // Re-wraps the results of a parser from another Parsers instance as results of this one
  private def underlyingConvertParser[A <: JavaTokenParsers, In: ClassTag, Out: ClassTag](a: A)(parser: a.Parser[In], f: In => Out): Parser[Out] =
    new Parser[Out] {
      override def apply(in: Input): ParseResult[Out] = {
        val tag = implicitly[ClassTag[In]]
        parser.apply(in) match {
          // The ClassTag extractor matches only when the foreign result is an instance of In; the
          // input position is carried over unchanged.
          case a.Success(tag(x), next) => Success(f(x), next)
          case a.Failure(msg, next) => Failure(msg, next)
          case a.Error(msg, next) => Error(msg, next)
        }
      }
    }

  private def parseThis[T: ClassTag](p: PackratParser[T], s: String): Try[T] = parseThis(this)(p, s)

  private def parseThis[A <: JavaTokenParsers with PackratParsers, T: ClassTag](a: A)(parser: a.PackratParser[T], input: String): Try[T] =
    a.parseAll(parser, input) match {
      // parseAll succeeds only if the whole input is consumed, and any failure or error message
      // becomes an Exception.
      case a.Success(t: T, _) => scala.util.Success(t)
      case a.NoSuccess(err, _) => scala.util.Failure(new Exception(err))
    }

  private def serviceMetadata(serviceName: ModelPublishedODataService): PackratParser[ODataMetadataPath] =
    // For a service path "/svc", both "/svc/$metadata" and "/svc/$metadata/" match; ^^^ discards
    // the matched text.
    serviceName.getPath ~> "/$metadata" <~ opt("/") ^^^ ODataMetadataPath(serviceName)

  private def servicePath(serviceName: ModelPublishedODataService): PackratParser[ODataServicePath] =
    serviceName.getPath <~ opt("/") ^^^ ODataServicePath(serviceName)

  private def serviceEntity(service: ModelPublishedODataService, entityName: String): PackratParser[(ModelPublishedODataService, ResourcePathStep)] = {

    val versionSpecificParser = ODataQueryParser(service.getODataVersion)

    val predicateParentheses = convertParser(versionSpecificParser)(versionSpecificParser.predicateParentheses.?)

    // A missing key predicate becomes EmptyExp, so the step always carries an expression.
    service.getPath ~> "/" ~> entityName ~ predicateParentheses ^^ {
      case name ~ predicate => (service, ResourcePathStep(name, predicate.getOrElse(EmptyExp)))
    }
  }

  def resourcePath(versionSpecificParser: ODataQueryParser): Parser[Option[Seq[ResourcePathStep]] ~ Boolean] = {

    convertParserTupled(versionSpecificParser)(versionSpecificParser.resourcePath.? ~ versionSpecificParser.countDef)
  }

  // Longest paths first, so that a longer path is tried before any of its prefixes
  private val orderedServices = services.sortBy(-_.getPath.length)

  private val servicesPath: PackratParser[ODataServicePath] =
    // Folding from failure("") means that with no services this parser always fails; otherwise
    // services are tried in length order.
    orderedServices.map(servicePath).foldLeft[PackratParser[ODataServicePath]](failure("")) {
      case (x, y) => x | y
    }

  private val servicesMetadata: PackratParser[ODataMetadataPath] =
    orderedServices.map(serviceMetadata).foldLeft[PackratParser[ODataMetadataPath]](failure("")) {
      case (x, y) => x | y
    }

  private val entities: List[(ModelPublishedODataService, String)] = {

    def getEntities(s: ModelPublishedODataService) = s.getResources.asScala.map(r => (s, r.getPath))

    // Entities are ordered by full path length, so "/a/bc" (length 5) is tried before "/a/b"
    // (length 4).
    orderedServices.flatMap(getEntities).sortBy {
      case (service, name) => -(service.getPath + "/" + name).length
    }
  }

  private val serviceEntities: PackratParser[(ModelPublishedODataService, ResourcePathStep)] =

    entities.map((serviceEntity _).tupled).foldLeft[PackratParser[(ModelPublishedODataService, ResourcePathStep)]](failure("")) {
      case (x, y) => x | y
    }

  lazy val oDataQuery: PackratParser[ODataEntities] =
    for {
      (service, entity) <- serviceEntities
      // The grammar for the remaining steps comes from the version of the service matched in the
      // first step.
      path ~ count <- resourcePath(ODataQueryParser(service.getODataVersion))
    } yield ODataEntities(service, NonEmptyList(entity, path.toList.flatten), count)

  /**
   * Order matters because | keeps the first success. If servicesPath came first, "/svc/$metadata"
   * would match as the bare "/svc" and parseAll would then fail on the rest.
   */
  lazy val serviceURL: PackratParser[ODataPath] = oDataQuery | servicesMetadata | servicesPath

  def parseODataResource(path: String): Try[ODataPath] = parseThis(serviceURL, path)

  def parseODataQuery(service: ModelPublishedODataService, query: String): Try[QueryOperations] = {

    val underlyingParser = ODataQueryParser(service.getODataVersion)

    // The whole query string must match the version-specific query grammar.
    parseThis(underlyingParser)(underlyingParser.queryOperationDef, query)
  }

}
