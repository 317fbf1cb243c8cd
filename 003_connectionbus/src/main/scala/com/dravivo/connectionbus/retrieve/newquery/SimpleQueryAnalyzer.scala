package com.dravivo.connectionbus.retrieve.newquery

import com.dravivo.datastorage.dependentqueries.{AssociationColumn, AssociationTable}
import com.dravivo.datastorage.oqltree.expressions.Expression
import com.dravivo.datastorage.oqltree.types.DataTypes
import com.dravivo.datastorage.oqltreemodelenricher.{ResolvedAssociation, ResolvedAttribute, ResolvedJoin, ResolvedTable}
import com.dravivo.datastorage.query.expressions.{AutoNumber, Exists, InSubquery, Literal, Subquery}
import com.dravivo.datastorage.query.plans.logical._

object SimpleQueryAnalyzer {

  /** A query is simple if it is simple enough to be effectively handled by rule-based mapping to relational database */
  def isSimple(enrichedSelect: Select):Boolean ={
    def isSupportedExpression(expression: Expression):Boolean = expression match {
      case ResolvedAttribute(_, _, _, Some(_)) => false // attribute resolved through relations
      case AssociationColumn(_) => false
      case _:AutoNumber => false
      // Only string literals are rejected; other literal types are allowed.
      case Literal(_:DataTypes.String) => false // string literals
      case _:Exists => false
      case _:InSubquery => false
      case _ => true
    }

    val arePlansSupported =  enrichedSelect.forall{
      // supported plans:
      case _:Select => true
      // A From with zero or several relations falls through to false.
      case From(_::Nil) => true // a single relation in a from position
      // Any super- or subtype rejects the entity.
      case ResolvedTable(entityType) => (entityType.superType.toSeq ++ entityType.subTypes).isEmpty // a single entity without sub- or supertypes
      case OrderBy(_,_,_) | Offset(_,_) | Fetch(_,_) => true

      //unsupported plans
      case ResolvedJoin(_,_,_,_) => false
      case  ResolvedAssociation(_,_,_) => false
      case  AssociationTable(_,_) => false
      case _:Where => false
      case _:GroupBy => false
      case _:Having => false
      case _:Subquery => false
      // Any plan kind not listed here, including new ones, counts as unsupported.
      case _ => false
    }
    val areExpressionsSupported = enrichedSelect.forallExpressions(isSupportedExpression)

    arePlansSupported && areExpressionsSupported
  }
}
