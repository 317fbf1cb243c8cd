package com.dravivo.connectionbus.retrieve.query.mapping

import java.util
import java.util.UUID

import com.dravivo.basis.connectionbus.TokenValueResolver
import com.dravivo.connectionbus.IDomainModelUtil
import com.dravivo.connectionbus.interfaces.core.meta.{IMetaAssociation, IMetaObject, IMetaPrimitive}
import com.dravivo.connectionbus.mapping.Mapper
import com.dravivo.connectionbus.retrieve.InternalGetRequest
import com.dravivo.connectionbus.retrieve.InternalRetrievalSchema
import com.dravivo.connectionbus.retrieve.query.oql._
import com.dravivo.queryparser.QueryParser
import com.dravivo.core.internal.ICore
import com.dravivo.systemwideinterfaces.core.IContext

/**
 * Holds the shared state for mapping one query: the original select, its from locations, the
 * select columns being built and a link to a parent store.
 */
trait IQueryMapperStore {
  def getQueryMapperRequest: QueryMapperRequest

  def getContext: IContext

  def getRequest: InternalGetRequest

  def getMapper: Mapper

  def getOriginalQuery: SelectQuery

  def getColumnDefinitionCollection: util.Map[String, ColumnDefinition]

  def getDependentJoinCollection: DependentJoinCollection

  /**
    * Contains FromLocations of the original query.
    */
  def getOriginalQueryFromLocations: util.Map[String, MetaObjectInfo]

  def getParentQueryMapperStore: IQueryMapperStore

  def getMainFromClauseElement: FromClauseElement

  /**
    * Adds a FromLocation directly to the collection.
    */
  def putOriginalQueryFromLocation(uniqueName: String, location: FromLocation): Unit

  /**
   * Join-part locations are kept apart from the original query's from locations. Read them back
   * with getJoinPartFromLocation, not getOriginalQueryFromLocations.
   */
  def putJoinPartFromLocation(uniqueName: String, location: FromLocation): Unit

  def getRetrievalSchema: InternalRetrievalSchema

  def addSelectColumn(selectColumn: SelectColumn): Unit

  /**
   * This overload builds the column from a from location and an attribute instead of taking a
   * ready SelectColumn.
   */
  def addSelectColumn(fromLocation: FromLocation, metaPrimitive: IMetaPrimitive, selectColumn: DsSelectorLocation): Unit

  /**
   * A group-by column is added as a SelectColumn, in the same form that addSelectColumn takes.
   */
  def addGroupByColumn(selectColumn: SelectColumn): Unit

  def getSelectColumns: SelectColumns

  def getSelectColumnsMapper: SelectColumnsMapper

  def getSelectColumn(columnName: String): SelectColumn

  def getWhereClauseMapper: WhereClauseMapper

  /**
    * Get select column info for all entity attributes
    */
  def getLocationSelectColumnInfo(fromLocationName: String): SelectColumnInfo

  /**
    * Get primary key selector location of main entity
    */
  def getSubmetaobjectNameLocation: SelectorLocation

  /**
    * Get primary key selector location for main entity or subentity
    *
    * @param parentAlias Alias of the entity (subentity) which primary key will be returned
    */
  def getSubmetaobjectNameLocation(parentObject: IMetaObject, parentAlias: String): SelectorLocation

  /**
    * Get or add primary key selector location of associated parent entity
    *
    * @param parentObject MetaObject of parent entity
    * @param associationAlias  Table alias of from element (from location) association itself
    */
  def getSubmetaobjectNameLocation(parentObject: IMetaObject, associationAlias: String, metaassociation: IMetaAssociation): SelectorLocation

  def mapJoinElement(joinClauseElement: JoinClauseElement): Unit

  /**
    * Adds all joins of dependent metaobject.
    *
    * @param fromElementName Metaobject alias, for which has to be checked, if there some dependent metaobjects.
    */
  def addDependentJoinElements(fromElementName: String): Unit

  /**
    * Is object query (else data query).
    */
  def isObjectQuery: Boolean

  def getNewUniqueId: Int

  def addIdReference(selectorLocation: SelectorLocation): Unit

  /**
   * Access ids that apply to the main metaobject of the query.
   */
  def getMainMetaobjectAccessIds: util.Set[UUID]

  def getJoinPartFromLocation(uniqueFromLocationName: String): MetaObjectInfo

  def getCore: ICore

  def getDomainModelUtil: IDomainModelUtil

  def getQueryParser: QueryParser

  def getTokenResolver: TokenValueResolver
}
