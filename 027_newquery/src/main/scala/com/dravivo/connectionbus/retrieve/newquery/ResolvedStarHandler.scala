/*
 * Expands a resolved star into an explicit list of resolved attributes over the star's resolved
 * tables, and gives each attribute a fresh expression id. A retrieve-access check yields only the
 * first table's id attribute. With no schema, or a schema with no primitive names, every table
 * contributes all its non-binary attributes followed by its simple associations. Otherwise the
 * named primitives are looked up across the tables, and the first table's id is prepended for
 * ENTITY results or when the star has no table name.
 */
package com.dravivo.connectionbus.retrieve.newquery

import com.dravivo.basis.connectionbus.requests.ResultType
import com.dravivo.connectionbus.retrieve.InternalRetrievalSchema
import com.dravivo.connectionbus.ConnectionBusConstants._
import com.dravivo.connectionbus.ConnectionBusRuntimeException
import com.dravivo.datastorage.accessrules.SecurityOptions
import com.dravivo.datastorage.model.MemberDataType
import com.dravivo.datastorage.model.Model.{ModelAttributeType, ModelAssociationType, ModelMemberType}
import com.dravivo.datastorage.oqltree.expressions.NamedExpression
import com.dravivo.datastorage.oqltreemodelenricher.{ResolvedAttribute, ResolvedStar, ResolvedTable}

import scala.collection.JavaConverters._

object ResolvedStarHandler {

  type ResolvedAttributes = List[ResolvedAttribute]

  private[newquery] def transformStarToResolvedAttributes(
    rs: ResolvedStar,
    schema: Option[InternalRetrievalSchema],
    resultType: ResultType,
    securityOptions: SecurityOptions ): ResolvedAttributes = {

    val rts = rs.resolvedTables

    def toScalaList(a: java.util.Collection[String]) = {
      a.asScala.toList
    }

    def toFlattenedList(a: List[List[ResolvedAttribute]]) = {
      a.flatten
    }

    def allModelAttributes(rt: ResolvedTable): List[ModelAttributeType] = {
      // Binary attributes are left out even when every member is requested.
      rt.entityType.attributeTypes.filter(_.dataType != MemberDataType.Binary)
    }

    def simpleModelAssociations(rt: ResolvedTable): List[ModelAssociationType] = {
      // Sorting by name and then reversing puts the simple associations in descending name order,
      // after all of the table's attributes.
      rt.entityType.associationTypes.filter(x => x.isSimple).sortBy(_.name).reverse
    }

    def toAllResolvedAttributes(rt: ResolvedTable): ResolvedAttributes = {
      val modelMembers: List[ModelMemberType] = allModelAttributes(rt) ++ simpleModelAssociations(rt)
      modelMembers.map(m => new ResolvedAttribute(m, rt, exprId = NamedExpression.newExprId))
    }

    def primitiveLookup(primitiveName: String, rt: ResolvedTable): (Option[ModelAttributeType], ResolvedTable) =
      (rt.entityType.attributeTypesByName.get(primitiveName), rt)

    // The id attribute is matched case-insensitively; other names must match exactly
    def toModelAttribute(primitiveName: String, rts: List[ResolvedTable]): Option[(ModelAttributeType, ResolvedTable)] = {
      val normalizedPrimitiveName: String = if(primitiveName.equalsIgnoreCase(ID)) ID else primitiveName
      val modelAttributesInfo: List[(Option[ModelAttributeType], ResolvedTable)] = rts.map(primitiveLookup(normalizedPrimitiveName, _))
      // Tables are searched in list order, so if two tables hold the name, the first one wins. A
      // name found in no table throws, and the message lists every table name.
      val maybeModelAttribute: (Option[ModelAttributeType], ResolvedTable) = modelAttributesInfo.find( x => x._1.isDefined ) match {
        case Some(a) => a
        case None => throw new ConnectionBusRuntimeException(s"No attribute found with name $primitiveName in location(s) ${rts.map(rt => rt.name).mkString(", ")}")
      }
      maybeModelAttribute match {
        case (Some(a), rt) => Some((a, rt))
        case (None, _) => None
      }
    }

    def primitivesToResolvedAttributes(primitiveNames: List[String], rts: List[ResolvedTable]): ResolvedAttributes = {
      // The results keep the order of the requested names.
      primitiveNames.map(toModelAttribute(_, rts)).collect {
        case Some((a, rt)) => new ResolvedAttribute(a, rt, exprId = NamedExpression.newExprId)
      }
    }

    def primitivesToResolvedAttributesWithId(primitiveNames: List[String], rts: List[ResolvedTable]): ResolvedAttributes = {
      val attribute: ResolvedAttribute = toIdResolvedAttribute(rts)
      // The id always comes first. If the requested names also contain id, it appears twice, each
      // with its own expression id.
      attribute :: primitivesToResolvedAttributes(primitiveNames, rts)
    }

    def toIdResolvedAttribute(rts: List[ResolvedTable]): ResolvedAttribute = {
      // Requires at least one table, and always uses the first one.
      new ResolvedAttribute(rts.head.entityType.attributeTypesByName(ID), rts.head, exprId = NamedExpression.newExprId)
    }

    if(securityOptions.checkRetrieveAccessOnly) {
      List(toIdResolvedAttribute(rts))
    } else {
      schema match {
        // This guard is checked before the ENTITY case, so an empty name list returns every member
        // even for ENTITY results.
        case Some(a) if a.getMetaPrimitiveNames.isEmpty => toFlattenedList(rts.map(toAllResolvedAttributes))
        case Some(a) if resultType == ResultType.ENTITY =>
          primitivesToResolvedAttributesWithId(toScalaList(a.getMetaPrimitiveNames), rts)
        // For a non-ENTITY result, a named table such as "t" gets only the listed primitives,
        // while an unnamed star falls to the next case and also gets the id.
        case Some(a) if rs.tableName.isDefined => primitivesToResolvedAttributes(toScalaList(a.getMetaPrimitiveNames), rts)
        case Some(a) if rs.tableName.isEmpty  => primitivesToResolvedAttributesWithId(toScalaList(a.getMetaPrimitiveNames), rts)
        case None => toFlattenedList(rts.map(toAllResolvedAttributes))
      }
    }
  }
}
