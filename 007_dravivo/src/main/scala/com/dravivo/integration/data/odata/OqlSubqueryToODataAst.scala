/*
 * Rewrites a filter expression so that comparisons on columns of joined tables become navigation
 * expressions along each table's association path, with any-lambdas for to-many steps.
 * navigationExpressions turns each join into a function keyed by table alias or name, and
 * transform hands every binary or unary node that touches such a table to that function.
 * associationToNavigation walks the path front to back, stacking Accumulator continuations so the
 * innermost step is built first and then wrapped outward. baseCase finally folds any still-pending
 * comparison into the finished navigation.
 */
package com.dravivo.integration.data.odata

import com.dravivo.datastorage.model.Association.{ManyToMany, OneToMany}
import com.dravivo.datastorage.model.Model.ModelAssociationType
import com.dravivo.datastorage.query.plans.Join
import com.dravivo.datastorage.query.resolved.ResolvedTable
import com.dravivo.integration.model.odata._

import scala.annotation.tailrec

object OqlSubqueryToODataAst {

	def transform(expression: Expression, joins: List[Join]): Expression = {
		transform(expression, navigationExpressions(joins))
	}

	/**
	 * A node is rewritten as a whole when one of its direct operands is a Property whose alias or
	 * name is a join key. The left operand is checked before the right. Otherwise its children are
	 * rewritten recursively, and any other expression kind is returned unchanged.
	 */
	private def transform(expression: Expression, from: Map[String, Expression => Expression]): Expression = {

		def navOf(e: Expression): Option[Expression => Expression] = e match {
			case p: Property => p.aliasOrName.flatMap(from.get)
			case _ => None
		}

		expression match {
			case e: BinaryExp => {
				navOf(e.left).orElse(navOf(e.right)) match {
					case Some(nav) => nav(e)
					case None => e.copy(left = transform(e.left, from), right = transform(e.right, from))
				}
			}
			case e: UnaryExp => {
				navOf(e.exp) match {
					case Some(nav) => nav(e)
					case None => e.copy(exp = transform(e.exp, from))
				}
			}
			case e => e
		}
	}

	/**
	 * Matches a to-many step: a many-to-many association, or a one-to-many whose defined left side
	 * is the parent. RefToSingle matches exactly the other cases, so every association hits one of
	 * the two.
	 */
	private object RefToMany {
		//Returns role, if any
		def unapply(assoc: ModelAssociationType): Option[String] = {
			assoc.definedCardinality match {
				case _: OneToMany if assoc.definedLeft.name == assoc.parent.name => Some(assoc.name)
				case _: ManyToMany => Some(assoc.name)
				case _ => None
			}
		}
	}

	private object RefToSingle {
		//Returns role, if any
		def unapply(assoc: ModelAssociationType): Option[String] = {
			assoc.definedCardinality match {
				case _: OneToMany if assoc.definedLeft.name == assoc.parent.name => None
				case _: ManyToMany => None
				case _ => Some(assoc.name)
			}
		}
	}

	private def varName(i: Int) = s"var$i"

	/**
	 * Builds association/p, prefixed by the lambda variable when the step sits inside an
	 * any-lambda. It keeps exp pending so that baseCase can swap p for the navigation.
	 */
	private def navigationExpressionTemplate(contextVariable: Option[String], associationName: String,
		acc: Accumulator => Accumulator)(p: Property, exp: Expression) = {

		contextVariable match {
			case Some(v) =>
				acc(Accumulator(NavigationProperty(v, NavigationProperty(associationName, p)), Some(exp))).navigation
			case None =>
				acc(Accumulator(NavigationProperty(associationName, p), Some(exp))).navigation
		}
	}


	/**
	 * Rebinds the first Property operand (left, then right) to the lambda variable and passes the
	 * node to acc. With no Property operand, exp is returned without any navigation.
	 */
	private def mergeAnyAndExpressions(variableName: String, exp: Expression,
		acc: Expression => NavigationExpression): Expression = {
		exp match {
			case e: BinaryExp => e.left match {
				case p: Property => acc(e.copy(left = NavigationProperty(variableName, Property(p.value))))
				case _ => e.right match {
					case p: Property => acc(e.copy(right = NavigationProperty(variableName, Property(p.value))))
					case _ => exp
				}
			}
			case e: UnaryExp => e.exp match {
				case p: Property => acc(e.copy(exp = NavigationProperty(variableName, Property(p.value))))
				case _ => exp
			}
			case _ => exp
		}
	}

	/**
	 * Puts the navigation in place of the first Property operand and wraps the node in a
	 * container. With no Property operand, only the navigation is returned.
	 */
	private def mergeExpressionsInNavigationExpression(exp: Expression, navPropertyTemplate: NavigationExpression):
	NavigationExpression = {
		exp match {
			case e: BinaryExp => e.left match {
				case p: Property => NavigationExpressionContainer(e.copy(left = navPropertyTemplate))
				case _ => e.right match {
					case p: Property => NavigationExpressionContainer(e.copy(right = navPropertyTemplate))
					case _ => navPropertyTemplate
				}
			}
			case e: UnaryExp => e.exp match {
				case p: Property => NavigationExpressionContainer(e.copy(exp = navPropertyTemplate))
				case _ => navPropertyTemplate
			}
			case _ => navPropertyTemplate
		}
	}

	private def baseCase(acc: Accumulator) = {
		acc.exp match {
			case Some(expression) =>
				Accumulator(mergeExpressionsInNavigationExpression(expression, acc.navigation), None)
			case None =>
				Accumulator(acc.navigation, acc.exp)
		}
	}

	/**
	 * Throws when the node has no direct Property operand, since the navigation would have nothing
	 * to end in.
	 */
	private def property(exp: Expression) = exp match {
		case e: BinaryExp => e.left match {
			case p: Property => Property(p.value)
			case _ => e.right match {
				case p: Property => Property(p.value)
				case _ => throw new Exception("Invalid query")
			}
		}
		case e: UnaryExp => e.exp match {
			case p: Property => Property(p.value)
			case _ => throw new Exception("Invalid query")
		}
		case _ => throw new Exception("Invalid query")
	}

	/**
	 * The recursion stays a tail call because each level only adds an outer wrapper to the
	 * continuation acc. Example: path [A single, B many], next = x eq 5 gives A/any(var0 over B:
	 * var0/x eq 5). Path [A single], next = x eq 5 gives a container of A/x eq 5.
	 */
	@tailrec
	private def associationToNavigation(assoc: List[ModelAssociationType],
		next: Expression,
		acc: Accumulator => Accumulator,
		varCount: Int = 0,
		contextVar: Option[String] = None): Expression = {
		val currentVariableName = varName(varCount)
		assoc match {
			// The last step is to-many, so the comparison itself becomes the lambda body and
			// nothing stays pending.
			case RefToMany(association) :: Nil => {
				val expWithNavigation = (anyExp: Expression) => contextVar match {
					case Some(v) =>
						acc(Accumulator(NavigationProperty(v, AnyQualified(
							LambdaVariable(currentVariableName),
							association,
							anyExp
						)))).navigation
					case None =>
						acc(Accumulator(AnyQualified(
							LambdaVariable(currentVariableName),
							association,
							anyExp
						))).navigation
				}
				mergeAnyAndExpressions(currentVariableName, next, expWithNavigation)
			}
			case RefToSingle(association) :: Nil =>

				val t = navigationExpressionTemplate(contextVar, association, acc) _
				t(property(next), next)

			// An inner to-many step gets its own variable, and later steps are prefixed with it
			// through contextVar. The pending comparison is merged before this any-lambda closes.
			case RefToMany(association) :: tail => {
				val nextAcc = (acc2: Accumulator) => {

					val nextResolved = acc2.exp.fold(acc2.navigation)(e =>
						mergeExpressionsInNavigationExpression(e, acc2.navigation)
					)

					contextVar match {
						case Some(v) =>
							acc(Accumulator(NavigationProperty(v, AnyQualified(
								LambdaVariable(currentVariableName),
								association,
								nextResolved
							))))
						case None =>
							acc(Accumulator(AnyQualified(
								LambdaVariable(currentVariableName),
								association,
								nextResolved
							)))
					}
				}

				associationToNavigation(
					tail,
					next,
					nextAcc,
					varCount + 1,
					Some(currentVariableName)
				)
			}

			// The variable count is not advanced, since a single-valued step opens no lambda. This
			// step's nextAcc already applies the context prefix, so it is reset to None.
			case RefToSingle(association) :: tail => {
				val nextAcc = (acc2: Accumulator) => {
					contextVar match {
						case Some(v) =>
							acc(Accumulator(
								NavigationProperty(v,
									NavigationProperty(association, acc2.navigation)),
								acc2.exp
							))
						case None =>
							acc(Accumulator(
								NavigationProperty(association, acc2.navigation),
								acc2.exp
							))
					}
				}

				associationToNavigation(
					tail,
					next,
					nextAcc,
					varCount,
					None
				)
			}

			// An empty path does not use next at all.
			case Nil => Property("")
		}
	}

	/**
	 * Null joins and targets that are not ResolvedTable are skipped. When two tables share an
	 * alias or name, toMap keeps the last one.
	 */
	private def navigationExpressions(joins: List[Join]): Map[String, Expression => Expression] = {
		(for {
			join <- joins if join != null
			table <- Some(join.target).collect { case t: ResolvedTable => t }
			c <- table.resolvedPath
		} yield {
			table.aliasOrName -> (associationToNavigation(c.path.map(_.association), _: Expression, baseCase))
		}).toMap
	}

}

/**
 * navigation is the path built so far; exp is a comparison still waiting to be merged into it.
 */
final private[this] case class Accumulator(navigation: NavigationExpression, exp: Option[Expression])

private[this] object Accumulator {
	def apply(navigationExpression: NavigationExpression) = new Accumulator(navigationExpression, None)
}
