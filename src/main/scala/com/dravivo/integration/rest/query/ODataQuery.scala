package com.dravivo.integration.rest.query

import com.dravivo.integration.model.odata.{ExpandItem, ODataQueryPath, Property, QueryOperations, Select}
import com.dravivo.integration.model.odata.Expand.{NestedExpand, NestedSelect}
import com.dravivo.integration.model.rest.ModelPublishedRestResource
import com.dravivo.integration.model.webservices.ModelDataAssociation
import com.dravivo.integration.rest.odata.uriparser.ODataUriUnparser

/**
 * A validated query of a published OData service: the resource it returns, the parsed request and
 * the unparser that turns it into XPath. isEntry: the answer is one entry rather than a feed.
 */
final case class ODataQuery(resource: ModelPublishedRestResource,
                            allResources: Vector[ModelPublishedRestResource],
                            unparser: ODataUriUnparser,
                            oDataAst: ODataQueryPath,
                            publishAssociations: Boolean,
                            pathLength: Int,
                            isEntry: Boolean) {

  def queryOperations: QueryOperations = oDataAst.queryOperatorDef

  /** Only the number of entities is asked for ($count). */
  def isCount: Boolean = oDataAst.isCount

  /** The number of all entities is to be sent along ($inlinecount / $count=true). */
  def isInlineCount: Boolean = queryOperations.inlineCount.exists(_.value)

  /** The exposed names $select asks for on the resource itself, if $select is given. */
  def selectedNames: Option[Set[String]] =
    queryOperations.select.map(names)

  private def names(select: Select): Set[String] = select.selectClause.collect { case Property(name) => name }.toSet

  /** The exposed names a $select nested in $expand asks for on the objects the path (navigation properties) leads to. */
  def selectedNames(path: Seq[String]): Option[Set[String]] = {
    def select(items: Seq[ExpandItem], trace: Seq[String]): Option[Set[String]] = items.iterator.map { item =>
      val here = trace ++ item.propertyPath.map(_.value)
      if (here == path) item.expandOptions.collectFirst { case NestedSelect(s) => names(s) }
      else select(item.expandOptions.collect { case NestedExpand(e) => e.items }.flatten, here)
    }.collectFirst { case Some(selected) => selected }
    select(queryOperations.expand.toSeq.flatMap(_.items), Nil)
  }

  /** The association paths $expand asks for; an unknown navigation property is a 400. */
  lazy val expand: Expand = unparser.expand(queryOperations.expand, allResources)
}

/** The association paths $expand asks for, each step with the resource it leads to. */
final case class Expand(paths: List[List[(ModelDataAssociation, ModelPublishedRestResource)]])

object Expand {
  val empty: Expand = Expand(Nil)
}
