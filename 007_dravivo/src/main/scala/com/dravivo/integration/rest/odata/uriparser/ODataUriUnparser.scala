/*
 * Translates a parsed OData request for one published REST resource into XPath-style query trees:
 * the key predicate, the association path, $filter, $select, $expand, $orderby and the $top, $skip
 * and $inlinecount values. Filter and order-by expressions go through ODataExpression, which tries
 * a fixed chain of extractor objects in order. Each extractor yields a cats State over a map of
 * lambda variable names, and result runs that State from an empty map. Select and expand options
 * are flattened into property paths and resolved against the published resources. Member names
 * resolve through getFullMemberName, which raises a 400 error for unknown or unreadable members.
 */
package com.dravivo.integration.rest.odata.uriparser

import cats.data.State
import com.dravivo.datastorage.QueryBuilder
import com.dravivo.datastorage.QueryBuilder.SortDirection
import com.dravivo.datastorage.oqltree.types.DataTypes
import com.dravivo.datastorage.xpath._
import com.dravivo.integration.internal.InternalIntegration
import com.dravivo.integration.model.odata._
import com.dravivo.integration.model.odata.BinaryOperations.BinaryOperation
import com.dravivo.integration.model.rest.ModelPublishedRestResource
import com.dravivo.integration.model.webservices._
import com.dravivo.integration.rest.odata.PublishedRestResourceImplicits.RichPublishedRestResource
import com.dravivo.integration.rest.{ODataException, ODataUtil}
import com.dravivo.integration.util.IteratorUtil.RichIterable
import com.dravivo.logging.ILogNode
import com.dravivo.systemwideinterfaces.core.IContext

import scala.jdk.CollectionConverters._

// scalastyle:off number.of.methods
class ODataUriUnparser(integration: InternalIntegration,
                       logger: ILogNode,
                       context: IContext,
                       resource: ModelPublishedRestResource,
                       allResources: Vector[ModelPublishedRestResource],
                       keyPredicate: Expression,
                       associations: Vector[(ModelDataAssociation, Expression)]) {

  import XPathUtils._

  /**
   * The entity's predicate list is built in a fixed order: the filter first, then the key
   * predicate, then the association path. For example, a key of 5 with a filter gives an entity
   * with [filter, id = 5, association path].
   */
  def unparseToXpath(queryOperations: QueryOperations): MxPathQuery = {
    val predicate = unparseAsKeyPredicate(keyPredicate)
    val associationsXpath = unparseAssociations()
    // The filter is evaluated against an empty variable map, so lambda variables bound in it
    // cannot reach any other part of the query.
    val operatorsXpath = queryOperations.filter.map(ODataExpression.apply).map(result)

    val baseQuery = entity(resource.getDataEntity, operatorsXpath.toList)
    val queryWithPredicate: PathExpr = predicate match {
      case None => baseQuery
      case Some(p) => baseQuery.copy(expressions = baseQuery.expressions :+ p)
    }

    val queryWithPredicateAndAssociation = queryWithPredicate.copy(expressions = queryWithPredicate.expressions ++ associationsXpath)

    MxPathQuery(None, queryWithPredicateAndAssociation)
  }

  /**
   * Only a Number key gives a constraint, and verifyValidIdentifier runs before the toLong
   * conversion. Any other expression gives None, so no key predicate is added. For example, Number
   * "42" becomes BinaryExpr("=", idAttribute, LiteralExpr(42L)).
   */
  private def unparseAsKeyPredicate(keyPredicate: Expression): Option[BinaryExpr] = {
    keyPredicate match {
      case number: Number =>
        val value = number.value
        ODataUtil.verifyValidIdentifier(integration, value, logger)
        Some(BinaryExpr("=", idAttribute, LiteralExpr(value.toLong)))

      case _ =>
        None
    }
  }

  /**
   * The associations are reversed before folding. Each step leads to its container entity and is
   * constrained by that step's own numeric key, if it has one.
   */
  private def unparseAssociations(): Option[PathExpr] = {
    val r = associations.reverse.map {
      case (association, constrain) =>
        XPathUtils.association(
          association,
          subpath = Some(entity(
            association.getContainer.asInstanceOf[ModelDataEntityBase],
            unparseAsKeyPredicate(constrain).toList)))
    }
    foldPathExp(r)
  }

  /**
   * With no $select the result is an empty list, even when $expand carries nested selects. Each
   * path is rendered with toString.
   */
  def selection(select: Option[Select], expand: Option[Expand]): List[String] =
    select.toList.flatMap(this.selection(_,expand)).map(_.toString)

  def selection(select: Select, expand: Option[Expand]): Seq[PathExpr] = {
    // Turns a chain of select items into a flat list of properties, root first. For example,
    // NavigationPropertySelectItem(A, Some(B)) becomes [A, B].
    def flattenSelectItem(selectItem: SelectItem, acc: Seq[Property] = Seq.empty): Seq[Property] = {
      selectItem match {
        case p: Property =>
          acc.appended(p)

        case NavigationPropertySelectItem(property, subSelect) =>
          val withCurrent = acc.appended(property)
          subSelect.fold(withCurrent)(flattenSelectItem(_, withCurrent))
      }
    }

    // Collects the property paths of the $select options nested in the (nested) expands
    def untangleSelects(expandItems: Seq[Expand.Item], trace: Seq[Property] = Seq.empty): Seq[Seq[Property]] = {
      // trace holds the navigation steps taken from the outermost expand. For example,
      // Orders($select=Id;$expand=Lines($select=Qty)) gives [Orders, Id] and [Orders, Lines, Qty].
      // An expand item with no nested select adds nothing of its own.
      expandItems.flatMap(item => {
        val withCurrentStep: Seq[Property] = trace.appendedAll(item.path.propertyPath)

        val selects: Seq[Seq[Property]] = item.expandOptions.collect {
          case Expand.NestedSelect(select) => select
        }.flatMap(_.selectClause).map(current => withCurrentStep.appendedAll(flattenSelectItem(current)))

        val allNested: Seq[Seq[Property]] = item.expandOptions.collect {
          case Expand.NestedExpand(e) => e.items
        }.flatMap(untangleSelects(_, withCurrentStep))

        selects.appendedAll(allNested)
      })
    }

    // foldRight rebuilds each flat path into nested select items, keeping the last step as a plain
    // Property. For example, [Orders, Lines, Qty] becomes NavigationPropertySelectItem(Orders,
    // Some(NavigationPropertySelectItem(Lines, Some(Qty)))). An empty path folds to None, and
    // flatMap drops it.
    val untangled: Seq[SelectItem] = expand
      .map(_.items)
      .map(untangleSelects(_))
      .getOrElse(Nil)
      .flatMap(_.foldRight(Option.empty[SelectItem]) {
        case (value, None) => Some(value)
        case (value, item) => Some(NavigationPropertySelectItem(value, item))
      })

    // The explicit $select items come first, followed by those derived from expands. All of them
    // are resolved starting from the request's own resource.
    select.selectClause.appendedAll(untangled).map(this.selection(resource, _))
  }

  /**
   * A navigation item with a sub-select looks up the published resource whose entity name equals
   * the association target's identifier, then resolves the sub-select against it. If no such
   * resource exists, the target entity is left without a subpath. If the first step resolves to an
   * attribute (no subpath), the sub-select is ignored.
   */
  private def selection(selectResource: ModelPublishedRestResource, selectItem: SelectItem): PathExpr = {
    selectItem match {
      case Property(path) =>
        getFullMemberName(selectResource, path)

      case NavigationPropertySelectItem(property, subSelect) =>
        val expr = getFullMemberName(selectResource, property.value)
        subSelect match {
          case None => expr
          case Some(subSelect) =>
            expr.subpath match {
              case Some(subPath) =>
                val subResource = allResources.find(_.getDataEntity.getEntity == subPath.identifier)
                expr.copy(subpath = Some(subPath.copy(subpath = subResource.map(selection(_, subSelect)))))
              case None => expr
            }
        }
    }
  }

  /**
   * A member must match by exposed name and also pass the read-access check; either failure gives
   * a 400 error. The system id maps to idAttribute. An association maps to a path to its target
   * entity. With associationWithId, that path also ends in the target's id, which navigation
   * expressions use so that a comparison targets the associated object's id.
   */
  private def getFullMemberName(resource: ModelPublishedRestResource, exposedMemberName: String, associationWithId: Boolean = false): PathExpr = {
    val dataMember = resource.getDataEntity.getChildMembers.asScala.find(_.getExposedName == exposedMemberName) match {
      case Some(member) if ODataUtil.hasReadAccess(integration, context, resource, member) => member
      case _ => throw ODataException(400, s"Could not map '$exposedMemberName' to attribute or association.")
    }

    dataMember match {
      case _: ModelSystemIdDataAttribute =>
        idAttribute

      case attribute: ModelDataAttribute =>
        XPathUtils.attribute(attribute)

      case association: ModelDataAssociation if associationWithId =>
        XPathUtils.association(association,
          subpath = Some(entityFromString(association.getEntity, subpath = Some(idAttribute))))

      case association: ModelDataAssociation =>
        XPathUtils.association(association,
          subpath = Some(entityFromString(association.getEntity)))
    }
  }

  /**
   * -1 means no $top was given. Without options, skip defaults to 0 and inlineCount to false.
   */
  def top(ops: QueryOperations): Long = ops.top.fold(-1L)(_.p)

  def skip(ops: QueryOperations): Long = ops.skip.fold(0L)(_.p)

  def inlineCount(ops: QueryOperations): Boolean = ops.inlineCount.fold(false)(_.value)

  /**
   * Variables maps a lambda variable name to the path it was bound to and the resource of that
   * path's entity. This lets v/Name inside any(...) resolve against the right resource.
   */
  type Variables = Map[String, (PathExpr, ModelPublishedRestResource)]
  type VariableContext = State[Variables, _ <: Expr]

  /**
   * Each order-by item is evaluated separately from an empty variable map.
   */
  def orderBy(ops: QueryOperations): List[(Expr, SortDirection)] = ops.orderBy match {
    case None => Nil
    case Some(l) => l.orderByItems.map {
      case OrderByItem(ODataNavigationOperation(value), ascending) =>
        (result(value), if (ascending) QueryBuilder.Ascending else QueryBuilder.Descending)
    }.toList
  }

  /**
   * Runs the State from an empty map, keeps only the expression and discards the final variables.
   */
  private def result(variableContext: VariableContext): Expr = variableContext.runA(Map()).value

  /**
   * The order of cases matters. The logical and boolean-function extractors come before the plain
   * BinaryExp case, so "x eq null", "startswith(...) eq true" and comparisons against associations
   * get special handling instead of a generic comparison. Any shape that no case recognizes raises
   * a 500 error.
   */
  object ODataExpression {
    def apply(expr: Expression) = unparse(expr)

    def unapply(arg: Expression): Option[VariableContext] = Some(unparse(arg))

    @scala.annotation.tailrec
    private def unparse(expr: Expression): VariableContext =
      expr match {
        case EmptyExp => State.pure(empty)

        case Filter(e) => unparse(e)

        case ODataLogicalOperator(xpath) => xpath

        case ODataBooleanFunction(xpath) => xpath

        case BinaryExp(op, left, right) => parens(left, op, right)

        case ODataNumericFunction(xpath) => xpath

        case ODataValueOperation(xpath) => xpath

        case expression => throw ODataException(500, s"Unhandled expression type: ${expression.getClass.getSimpleName}")
      }
  }

  /**
   * A snapshot of the variables is taken before the left operand and restored before the right
   * one. A lambda variable bound while evaluating the left side is therefore invisible on the
   * right. Whatever the right side binds stays in the resulting state.
   */
  private def parens(left: Expression, op: BinaryOperation, right: Expression): VariableContext = {
    import OperationToXPathString._
    for {
      variables <- State.get[Variables]
      leftExpression <- ODataExpression(left)
      _ <- State.set(variables)
      rightExpression <- ODataExpression(right)
    } yield BinaryExpr(op.asXPathString, leftExpression, rightExpression)
  }

  /**
   * Produces one path per expand level, outer before inner. For example, Orders($expand=Lines)
   * gives [Orders] and then [Orders, Lines].
   */
  private[uriparser] def untangleNestedExpand(expandItems: Seq[Expand.Item], trace: Seq[Property] = Seq.empty): Seq[Expand.Path] = {
    expandItems.flatMap(item => {
      val withCurrentStep = trace.appendedAll(item.path.propertyPath)
      val allNested = item
        .expandOptions
        .collect {
          case Expand.NestedExpand(e) => e.items
        }
        .flatMap(untangleNestedExpand(_, withCurrentStep))

      Expand.Path(withCurrentStep) :: allNested
    })
  }

  /**
   * findAssociation looks up each step's association by name on the current resource. It then
   * finds the published resource for the association's target entity and returns that resource as
   * the next one. An unknown navigation property or an unpublished target gives a 400 error.
   */
  def expand(expand: Option[Expand], resources: Vector[ModelPublishedRestResource]): com.dravivo.integration.rest.query.Expand = {
    def findAssociation(resource: ModelPublishedRestResource, prop: Property): ((ModelDataAssociation, ModelPublishedRestResource), ModelPublishedRestResource) = {
      val association = resource.association(prop.value)
        .getOrElse(throw ODataException(400, s"Invalid navigation property ${prop.value} in $$expand"))
      val newResource = resources.find(_.getDataEntity.getEntity == association.getEntity)
        .getOrElse(throw ODataException(400, s"Navigation property '${prop.value}' is not published."))
      ((association, newResource), newResource)
    }

    expand match {
      case Some(e) =>
        val untangled = this.untangleNestedExpand(e.items)
        com.dravivo.integration.rest.query.Expand(untangled.map(path => path.propertyPath.chain[(ModelDataAssociation, ModelPublishedRestResource), ModelPublishedRestResource](resource)(findAssociation)).toList)
      case None => com.dravivo.integration.rest.query.Expand.empty
    }
  }

  /**
   * Integer and Long numbers become long literals, and other numbers become a BigDecimal parsed
   * from their text. Strings have single quotes doubled, so O'Neil becomes O''Neil. Booleans
   * become zero-argument calls true() or false(). Any other expression yields None, so
   * ODataExpression goes on to its later cases.
   */
  object ODataValueOperation {
    def unapply(arg: Expression): Option[VariableContext] = {
      PartialFunction.condOpt(arg) {
        case ODataNavigationOperation(value) => value

        case number: Number if number.dataType == DataTypes.Integer || number.dataType == DataTypes.Long =>
          State.pure(LiteralExpr(number.value.toLong))

        case number: Number =>
          State.pure(LiteralExpr(BigDecimal(number.value)))

        case DateTime(value) =>
          State.pure(LiteralExpr(value))

        case literal: StringLiteral => State.pure(LiteralExpr(literal.unescapedValue.replace("'", "''")))

        case NullLiteral => State.pure(nullExp)

        case BooleanLiteral(value) =>
          State.pure(FunctionCallExpr(value.toString, Nil))
      }
    }
  }

  /**
   * Applies a unary operation as a one-argument function call wrapped around its evaluated
   * operand.
   */
  object ODataNumericFunction {
    def unapply(arg: Expression): Option[VariableContext] = {
      arg match {
        case UnaryExp(op, ODataExpression(exp)) =>
          import OperationToXPathString._
          Some(exp
            .map(x => FunctionCallExpr(op.asXPathString, List(x))))

        case _ => None
      }
    }
  }

  /**
   * Wherever the navigation operand stands, it is always passed as the first function argument,
   * and the other operand's State runs before it. Comparing such a function with a boolean literal
   * keeps or negates it. "eq true" and "ne false" pass it through unchanged. "eq false" and "ne
   * true" wrap it in not(...).
   */
  object ODataBooleanFunction {
    def unapply(arg: Expression): Option[VariableContext] = {
      import OperationToXPathString._

      PartialFunction.condOpt(arg) {
        case BinaryFunction(func, ODataExpression(part), ODataNavigationOperation(value)) =>
          for {
            e <- part
            n <- value
          } yield FunctionCallExpr(func.asXPathString, List(n, e))

        case BinaryFunction(func, ODataNavigationOperation(value), ODataExpression(part)) =>
          for {
            e <- part
            n <- value
          } yield FunctionCallExpr(func.asXPathString, List(n, e))

        case BinaryExp(BinaryOperations.Equal, ODataBooleanFunction(xpath), BooleanLiteral(false)) =>
          xpath.map(x => FunctionCallExpr("not", List(x)))

        case BinaryExp(BinaryOperations.Equal, ODataBooleanFunction(xpath), BooleanLiteral(true)) => xpath

        case BinaryExp(BinaryOperations.NotEqual, ODataBooleanFunction(xpath), BooleanLiteral(false)) => xpath

        case BinaryExp(BinaryOperations.NotEqual, ODataBooleanFunction(xpath), BooleanLiteral(true)) =>
          xpath.map(x => FunctionCallExpr("not", List(x)))
      }
    }
  }

  /**
   * For "eq null" and "ne null", an association becomes an existence test: not(path) or path. An
   * attribute falls back to an ordinary comparison with null. For "ne" on an association, the
   * result is the comparison OR not(association), so rows with no associated object also match.
   * For example, Customer ne 5 gives (Customer != 5) or not(Customer).
   */
  object ODataLogicalOperator {
    def unapply(arg: Expression): Option[VariableContext] = arg match {
      case BinaryExp(BinaryOperations.Equal, left, NullLiteral) => Some(nullEquality(left, BinaryOperations.Equal))
      case BinaryExp(BinaryOperations.NotEqual, left, NullLiteral) => Some(nullEquality(left, BinaryOperations.NotEqual))

      case BinaryExp(BinaryOperations.NotEqual, p@Property(propertyPath), right) if isAssociation(propertyPath) =>
        val notEqual: VariableContext = parens(p, BinaryOperations.NotEqual, right)
        val associated = getFullMemberName(resource, propertyPath)
        val notF = FunctionCallExpr("not", List(associated))
        Some(notEqual.map(BinaryExpr("or", _, notF)))

      case UnaryExp(op, ODataExpression(exp)) =>
        import OperationToXPathString._
        Some(
          for (ex <- exp)
            yield FunctionCallExpr(op.asXPathString, List(ex)))

      case _ => None
    }

    private def isAssociation(exposedMemberName: String): Boolean = {
      resource.getDataEntity.getChildMembers.asScala.find(_.getExposedName == exposedMemberName) match {
        case Some(_:ModelDataAssociation) => true
        case _ => false
      }
    }

    /**
     * A left side that is not a Property gives a 400 "Invalid query." error. A Property that names
     * no member of the resource also gives a 400 error.
     */
    private def nullEquality(left: Expression, op: BinaryOperations.BinaryOperation): VariableContext = {
      left match {
        case Property(value) =>
          resource.getDataEntity.getChildMembers.asScala.find(_.getExposedName == value) match {
            case Some(_:ModelDataAssociation) =>
              val associationXPath = getFullMemberName(resource, value)
              State.pure {
                if (op == BinaryOperations.Equal) FunctionCallExpr("not", List(associationXPath))
                else associationXPath
              }

            case Some(_) => parens(left, op, NullLiteral)

            case None => throw ODataException(400, s"Could not map '$value' to attribute or association.")
          }
        case _ => throw ODataException(400, "Invalid query.")
      }
    }
  }

  object ODataNavigationOperation {

    /**
     * A name matches only if an enclosing any(...) bound it in the current State's variables.
     */
    object LambdaVariable {
      def unapply(name: String)(implicit context: Variables): Option[(PathExpr, ModelPublishedRestResource)] = {
        context.get(name)
      }
    }

    /**
     * Always returns Some. Navigation starts from the request's resource with no path prefix.
     */
    def unapply(arg: NavigationExpression): Option[VariableContext] = Some(unparse(arg, resource))

    private def unparse(expr: NavigationExpression, currentResource: ModelPublishedRestResource, result: Option[PathExpr] = None): VariableContext =
      unparseNavigationExpression(expr, currentResource, result)

    /**
     * A bare Property resolves with associationWithId. A navigation's first segment is tried first
     * as a bound lambda variable, continuing from its stored path and resource as a single result.
     * Failing that, it is treated as an association on the current resource. A deferred error is
     * thrown with that first segment's name.
     */
    private def unparseNavigationExpression(expr: NavigationExpression, currentResource: ModelPublishedRestResource, result: Option[PathExpr]): VariableContext = {
      State { vars =>
        implicit val variables: Variables = vars

        def unparseNavigationWithError(expr: NavigationExpression,
                                       currentResource: ModelPublishedRestResource,
                                       result: PathExpr,
                                       singleResult: Boolean,
                                       elementName: String): (Variables, Expr) = {
          val (newVars, tryResult) = unparseNavigation(expr, currentResource, result, singleResult).run(vars).value
          tryResult match {
            case Right(x) => (newVars, x)
            case Left(error) => throw error(elementName)
          }
        }

        expr match {
          case Property(value) =>
            (
              variables,
              merge(getFullMemberName(currentResource, value, associationWithId = true), result))

          case NavigationProperty(value, navigation) =>
            value match {
              case LambdaVariable(path, restResource) =>
                val r = merge(path, result)
                unparseNavigationWithError(navigation, restResource, r, singleResult = true, value)
              case _ =>
                val (fullPath, newResource, isSingleResult) = unparseNavigationAsAssociation(value, currentResource, result)
                unparseNavigationWithError(navigation, newResource, fullPath, isSingleResult, value)
            }
        }
      }
    }

    // scalastyle:off cyclomatic.complexity
    @scala.annotation.tailrec
    private def unparseNavigation(expr: NavigationExpression,
                                  currentResource: ModelPublishedRestResource,
                                  result: PathExpr,
                                  isSingleResult: Boolean
                                 ): State[Variables, Either[String => ODataException, Expr]] =
    // A single-valued step may be followed by a property or a further navigation. A multi-valued
    // step accepts only any(v: expr), which binds v to the current path and resource before
    // evaluating expr. A property after a multi-valued step gives "not a single entry", and
    // any(...) after a single-valued step gives "not multiple entries". Both errors are returned
    // as functions so that the caller can supply the segment name.
    expr match {
      case Property(value) if isSingleResult =>
        State.pure(Right(merge(getFullMemberName(currentResource, value, associationWithId = true), result)))

      case NavigationProperty(value, navigation) if isSingleResult =>
        val (fullPath, newResource, isSingleResult) = unparseNavigationAsAssociation(value, currentResource, Some(result))
        unparseNavigation(navigation, newResource, fullPath, isSingleResult)

      case Any(lambdaVariable, expression) if !isSingleResult =>
        (for {
          _ <- State.modify[Variables](_.+(lambdaVariable.name -> (result, currentResource)))
          e <- ODataExpression(expression)
        } yield Right(e))

      case _: Property | _: NavigationProperty if !isSingleResult =>
        val error: String => ODataException = elementName => ODataException(400,
          s"Navigation property '$elementName' does not refer to a single entry."
        )
        State.pure(Left(error))

      case _ =>
        val error: String => ODataException = elementName => ODataException(400,
          s"Navigation property '$elementName' does not refer to multiple entries."
        )
        State.pure(Left(error))
    }
    // scalastyle:on cyclomatic.complexity

    private def unparseNavigationAsAssociation(value: String,
                                               currentResource: ModelPublishedRestResource,
                                               result: Option[PathExpr]
                                              ): (PathExpr, ModelPublishedRestResource, Boolean) = {
      // The association must exist under the exposed name and its target must be published,
      // otherwise a 400 error is raised. The new path step (association, then target entity) is
      // merged onto result. ODataUtil.isSingleResult decides whether later steps may continue by
      // property.
      val association: ModelDataAssociation =
        currentResource.getDataEntity.getChildMembers.asScala.find(_.getExposedName == value) match {
          case Some(a: ModelDataAssociation) => a
          case _ => throw ODataException(400,
            s"'$value' is neither a navigation property nor a lambda variable.")
        }
      val newResource: ModelPublishedRestResource =
        allResources.find(_.getDataEntity.getEntity == association.getEntity) match {
          case Some(p) => p
          case None => throw ODataException(400,
            s"Navigation property '$value' is not published."
          )
        }
      val entity = entityFromString(association.getEntity)
      val relativePath = XPathUtils.association(association,
        subpath = Some(entity))
      val fullPath = merge(relativePath, result)
      val isSingleResult = ODataUtil.isSingleResult(association,
        newResource.getDataEntity.getEntity,
        integration)
      (fullPath, newResource, isSingleResult)
    }
  }

}

/**
 * Matches only the startswith, endswith and substring operations and returns the operation and its
 * two operands. Every other binary expression yields None and is therefore handled as an ordinary
 * comparison.
 */
object BinaryFunction {
  def unapply(arg: BinaryExp): Option[(BinaryOperation, Expression, Expression)] = {
    import BinaryOperations._
    val exp = arg
    exp match {
      case BinaryExp(StartsWith | EndsWith | Substring, _, _) =>
        Some((arg.op, arg.left, arg.right))
      case _ =>
        None
    }
  }
}
// scalastyle:on number.of.methods
