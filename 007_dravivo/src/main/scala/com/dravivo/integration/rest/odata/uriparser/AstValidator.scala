/*
 * Checks a parsed OData query before it runs, throwing ODataException with a not-found or
 * bad-request response at the first rule it breaks. validate checks the resource path key
 * predicates first, then each query option's expression tree, then that every navigation path
 * named in $select has a matching $expand. Numeric keys, and numbers compared with the resource's
 * exposed id attribute, are checked through ODataUtil against the integration. The class holds no
 * mutable state.
 */
package com.dravivo.integration.rest.odata.uriparser

import com.dravivo.logging.ILogNode
import com.dravivo.integration.internal.InternalIntegration
import com.dravivo.integration.model.odata._
import com.dravivo.integration.model.rest.ModelPublishedRestResource
import com.dravivo.integration.rest.ODataUtil.getExposedIdAttributeName
import com.dravivo.integration.rest.{ODataException, ODataUtil}
import com.dravivo.integration.service.{BadRequestResponse, ResourceNotFoundResponse}

import scala.annotation.tailrec
import scala.util.{Failure, Success, Try}

class AstValidator(integration: InternalIntegration, logger: ILogNode, resource: ModelPublishedRestResource) {

  /**
   * Because the steps run in this order, a bad key predicate is reported before any query-option
   * error, and select/expand mismatches are reported only after all expressions pass.
   */
  def validate(ast: ODataQueryPath): Unit = {
    validateResourcePathExpr(ast.resourcePath.toList)
    validateQueryOperations(ast.queryOperatorDef)
    validateSelectionAgainstExpand(ast.queryOperatorDef)
  }

  /**
   * Only $filter passes allowAny = true, and the flag is carried unchanged into every nested
   * expression, so an any() lambda anywhere in $select, $orderby, $top, $skip or $inlinecount is
   * rejected.
   */
  private def validateQueryOperations(queryOperatorDef: QueryOperations): Unit = {
    queryOperatorDef.select foreach (validateQueryExpr(_, allowAny = false))
    queryOperatorDef.filter foreach (validateQueryExpr(_, allowAny = true))
    queryOperatorDef.orderBy foreach (validateQueryExpr(_, allowAny = false))
    queryOperatorDef.top foreach (validateQueryExpr(_, allowAny = false))
    queryOperatorDef.skip foreach (validateQueryExpr(_, allowAny = false))
    queryOperatorDef.inlineCount foreach (validateQueryExpr(_, allowAny = false))
  }

  /**
   * A key predicate must be a number or absent; any other key, such as a string literal, yields a
   * not-found response rather than a bad request. Numeric keys go to ODataUtil directly, so its
   * exception reaches the caller without being wrapped.
   */
  private def validateResourcePathExpr(resourcePath: Seq[ResourcePathStep]): Unit = {
    resourcePath foreach { step =>
      step.keyPredicate match {
        case Number(numberValue) =>
          ODataUtil.verifyValidIdentifier(integration, numberValue, logger)
        case EmptyExp => // fall-through
        case _ =>
          throw ODataException(ResourceNotFoundResponse("Incorrect resource path"))
      }
    }
  }

  /**
   * Recurses through the expression tree: literals and plain properties need no check, and any
   * expression type not listed here is rejected as a bad request rather than passed through.
   */
  private def validateQueryExpr(expr: Expression, allowAny: Boolean): Unit = {
    expr match {
      case EmptyExp => // fall-through
      case Filter(e) =>
        validateQueryExpr(e, allowAny)
      // Only Not has its operand checked; other unary operators are accepted without descending
      // into them.
      case UnaryExp(UnaryOperations.Not, e) =>
        validateQueryExpr(e, allowAny)
      case UnaryExp(_, _) => // ignore
      case BinaryExp(_, left, right) =>
        validateBinaryExpr(left, right, allowAny)
      case Property(_) => // fall-through
      case NavigationProperty(_, navigation) =>
        validateQueryExpr(navigation, allowAny)
      case NavigationPropertySelectItem(_, _) => // fall-through
      case Any(_, _) => validateAny(allowAny)
      case Number(_) => // fall-through
      case DateTime(_) => // fall-through
      case StringLiteral(_) => // fall-through
      case NullLiteral => // fall-through
      case BooleanLiteral(_) => // fall-through
      case Top(p) => validatePositiveNumbers(p)
      case Skip(p) => validatePositiveNumbers(p)
      case InlineCount(_) =>  // fall-through
      case OrderByList(orderByItems) =>
        orderByItems.foreach(validateQueryExpr(_, allowAny))
      case OrderByItem(property, _) =>
        validateQueryExpr(property, allowAny)
      case Select(selectClause) =>
        for (x <- selectClause) validateQueryExpr(x, allowAny)
      case _ =>
        throw ODataException(BadRequestResponse(s"Unhandled expression type: ${expr.getClass.getSimpleName}"))
    }
  }

  private def validateAny(allowAny: Boolean): Unit = {
    if (!allowAny) {
      throw ODataException(BadRequestResponse("'any' is not allowed here."))
    }
  }

  /**
   * A comparison of the exposed id attribute with a number, in either order, also has that number
   * checked as an identifier. For example, in ID eq 12, where ID is that attribute, 12 is checked.
   * Both sides are then validated like any other binary expression.
   */
  private def validateBinaryExpr(left: Expression, right: Expression, allowAny: Boolean): Unit = {
    (left, right) match {
      case (Property(p), Number(numberValue)) if p == getExposedIdAttributeName(resource) =>
        verifyValidIdentifier(numberValue)
        validateQueryExpr(left, allowAny)
        validateQueryExpr(right, allowAny)
      case (Number(numberValue), Property(p)) if p == getExposedIdAttributeName(resource) =>
        verifyValidIdentifier(numberValue)
        validateQueryExpr(left, allowAny)
        validateQueryExpr(right, allowAny)
      case (_) =>
        validateQueryExpr(left, allowAny)
        validateQueryExpr(right, allowAny)
    }
  }

  /**
   * Turns an ODataException from the identifier check into a bad-request response that keeps its
   * message and cause; other exceptions propagate unchanged.
   */
  private def verifyValidIdentifier(numberValue: String): Unit = {
    Try(ODataUtil.verifyValidIdentifier(integration, numberValue, logger)) match {
      case Success(_) => // fall-through
      case Failure(ex: ODataException) =>
        throw ODataException(BadRequestResponse(ex.errorMessage), ex)
      case Failure(ex) =>
        throw ex
    }
  }

  /**
   * Zero passes; only values below 0 are rejected.
   */
  private def validatePositiveNumbers(number: Long): Unit = {
    if (number < 0) {
      throw ODataException(BadRequestResponse(s"Invalid number '$number'. This is not allowed for $$skip and $$top."))
    }
  }

  /**
   * Paths must match exactly as strings. For example, $select=Orders/Lines/Amount yields the path
   * Orders/Lines, which needs $expand=Orders/Lines; expanding only Orders does not satisfy it.
   * Each missing path is listed once.
   */
  def validateSelectionAgainstExpand(queryOperatorDef: QueryOperations): Unit = {
    val selectPaths = queryOperatorDef.select.toSeq.flatMap(_.selectClause).collect {
      case npsi: NavigationPropertySelectItem => buildNavigationPath(npsi)
    }

    val expandPaths = queryOperatorDef.expand.toSeq.flatMap(_.items.map(
      eci => eci.path.propertyPath.map(_.value).mkString("/")
    ))

    val invalidPaths = selectPaths.filterNot(expandPaths.contains).distinct
    if (invalidPaths.nonEmpty) {
      throw ODataException(BadRequestResponse(
        s"The following $$select clauses do not have a corresponding $$expand: ${invalidPaths.mkString(", ")}."
      ))
    }
  }

  /**
   * Joins navigation segment names with "/" until a plain property is reached. For example, Orders
   * -> Lines -> Property(Amount) builds "Orders", then "Orders/Lines", which is returned at the
   * property. If the child is absent or of another kind, the prefix built so far is returned
   * without the current segment.
   */
  @tailrec
  private def buildNavigationPath(navigationProperty: NavigationPropertySelectItem, prefix: String = ""): String = {
    val newPrefix = prefix match {
      case "" => navigationProperty.navigationProperty.value
      case _ => prefix + "/" + navigationProperty.navigationProperty.value
    }
    navigationProperty match {
      case NavigationPropertySelectItem(_, Some(item: NavigationPropertySelectItem)) =>
        buildNavigationPath(item, newPrefix)
      case NavigationPropertySelectItem(_, Some(_: Property)) =>
        newPrefix
      case _ => prefix
    }
  }
}
