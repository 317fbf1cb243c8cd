package com.dravivo.core.internal

import java.util.concurrent.ConcurrentHashMap

import com.dravivo.basis.action.Context
import com.dravivo.basis.component.{InternalCore, LocalComponent}
import com.dravivo.basis.conf.Tokens
import com.dravivo.basis.connectionbus.requests.StoreType
import com.dravivo.basis.connectionbus.requests.types.GetRequest
import com.dravivo.core.{CoreRuntimeException, MicroflowCall}
import com.dravivo.datastorage.XPathQuery
import com.dravivo.logging.{ILogManager, ILogNode}
import com.dravivo.systemwideinterfaces.connectionbus.requests.ISortExpression.SortDirection
import com.dravivo.systemwideinterfaces.core.meta.{IMetaAssociation, IMetaObject}
import com.dravivo.systemwideinterfaces.core.{IContext, IDravivoIdentifier, IDravivoObject}

import scala.jdk.CollectionConverters._

/**
 * The core of the runtime: it knows the domain model of the loaded project (meta objects and meta
 * associations, from the model store), hands out identifiers and contexts, resolves tokens and
 * retrieves, creates, commits and deletes objects through the connection bus. It works with the
 * component it is bound to (setComponent), which the runtime creates after the core.
 */
class CoreImpl(logManager: ILogManager, configuration: com.dravivo.core.conf.Configuration) extends InternalCore {

  @volatile private var component: LocalComponent = _

  /** Ids of objects instantiated and not yet stored: their first commit creates them. */
  private val uncommitted = ConcurrentHashMap.newKeySet[java.lang.Long]()

  override def setComponent(component: LocalComponent): Unit = this.component = component

  private def bound: LocalComponent =
    Option(component).getOrElse(throw new CoreRuntimeException("The core is not bound to the runtime's component yet."))

  override def getXASId: String = configuration.getXASId

  override def getLogger(name: String): ILogNode = logManager.getLogNode(name)

  // Domain model

  private def modelStore = bound.projectStore

  override def getMetaObjects: java.util.Collection[IMetaObject] = modelStore.getMetaObjects

  override def getMetaAssociations: java.util.Collection[IMetaAssociation] = modelStore.getMetaAssociations

  override def getMetaObject(name: String): IMetaObject =
    modelStore.getMetaModel.findMetaObject(name)
      .getOrElse(throw new CoreRuntimeException(s"There is no entity named '$name' in the domain model."))

  override def getMetaAssociation(name: String): IMetaAssociation = modelStore.getMetaModel.findMetaAssociation(name).orNull

  override def isSubClassOf(superClassName: String, subClassName: String): Boolean =
    Iterator.iterate(getMetaObject(subClassName))(_.getSuperObject()).takeWhile(_ != null).exists(_.getName() == superClassName)

  // Identifiers

  private def entityName(entityId: Short): String = {
    val guid = bound.connectionBus.getEntityIdsByUUID().asScala.collectFirst { case (uuid, id) if id == entityId => uuid }
    guid.flatMap(g => modelStore.getMetaModel.metaObjects.find(_.getModelGUID() == g)).map(_.getName()).orNull
  }

  override def createDravivoIdentifier(id: Long): IDravivoIdentifier = new DravivoIdentifier(id, entityName)

  override def createDravivoIdentifier(id: String): IDravivoIdentifier =
    createDravivoIdentifier(id.trim.stripPrefix("ID_").toLongOption
      .getOrElse(throw new CoreRuntimeException(s"'$id' is not an object id.")))

  // Contexts and tokens

  override def createSystemContext(): Context = bound.createSystemContext()

  override def resolveTokens(context: IContext, value: String): AnyRef = {
    val ctx = context match {
      case c: Context => c
      case _ => null
    }
    Tokens.resolveTokens(bound, ctx, value, 0).value.value
  }

  // Retrieval

  override def createXPathQuery(xpath: String): XPathQuery = new XPathQuery(xpath, executor)

  override def retrieveXPathQuery(context: IContext, xpath: String): java.util.List[IDravivoObject] =
    createXPathQuery(xpath).execute(context)

  private val executor: XPathQuery.Executor = (context: IContext, query: XPathQuery) => {
    val bus = bound.connectionBus
    val request = bus.createXPathTextGetRequest()
    request.setQuery(query.xpath)
    request.setResultType(com.dravivo.basis.connectionbus.requests.ResultType.ENTITY)
    if (query.getVariables.nonEmpty) {
      val parameters = request.createParameterMap()
      query.getVariables.foreach { case (name, value) => parameters.put(name, value) }
      request.setParameters(parameters)
    }
    val schema = query.getRetrievalSchema.getOrElse(bus.createRetrievalSchema())
    query.getSorts.foreach { case (path, ascending) => schema.addSortExpression(path, if (ascending) SortDirection.ASC else SortDirection.DESC) }
    if (query.getAmount >= 0) schema.setAmount(query.getAmount)
    if (query.getOffset > 0) schema.setOffset(query.getOffset)
    request.setRetrievalSchema(schema)
    request.setRetrieveCount(query.getShouldRetrieveCount)
    request.setSecurityDisabled(query.getDisableSecurity || context.isSudo())
    objectsOf(context, bus.doRequest(context, request))
  }

  private def objectsOf(context: IContext, table: Option[com.dravivo.basis.connectionbus.data.DataTable]): java.util.List[IDravivoObject] =
    table.map(_.getRows().asScala.map(row => bound.schemeManager.getInstance(context, row)).toList)
      .getOrElse(Nil).asJava

  override def retrieveId(context: IContext, id: IDravivoIdentifier): IDravivoObject = {
    val request = bound.connectionBus.createIdentifierGetRequest()
    request.addIdentifier(id)
    request.setResultType(com.dravivo.basis.connectionbus.requests.ResultType.ENTITY)
    request.setSecurityDisabled(context.isSudo())
    objectsOf(context, bound.connectionBus.doRequest(context, request)).asScala.headOption.orNull
  }

  // Changes

  override def instantiate(context: IContext, objectType: String): IDravivoObject = {
    val metaObject = getMetaObject(objectType)
    val entityId = bound.connectionBus.getEntityIdsByUUID().get(metaObject.getModelGUID())
    if (entityId == null) throw new CoreRuntimeException(s"Entity '$objectType' has no entity id in the database.")
    val id = createDravivoIdentifier(bound.connectionBus.newIdentifier(entityId))
    val instance = bound.schemeManager.createInstance(context, objectType, id)
    uncommitted.add(id.toLong())
    instance
  }

  override def commit(context: IContext, objects: java.util.List[IDravivoObject]): java.util.List[IDravivoObject] = {
    val (created, updated) = objects.asScala.partition(o => uncommitted.contains(o.getId().toLong()))
    store(context, StoreType.CREATE, created)
    store(context, StoreType.UPDATE, updated)
    created.foreach(o => uncommitted.remove(o.getId().toLong()))
    followVersions(context, created, updated)
    objects
  }

  /**
   * The objects take the version the database now holds for them: a create stores version 1, and with optimistic
   * locking set an update raises it by one (so the object's next commit passes the version check).
   */
  private def followVersions(context: IContext, created: Iterable[IDravivoObject], updated: Iterable[IDravivoObject]): Unit = {
    def versioned(o: IDravivoObject) = o.getMembers(context).containsKey(Version)
    created.filter(versioned).foreach(_.setValue(context, Version, 1L))
    if (modelStore.getProjectSettings.getModelSettings.getEnableDataStorageOptimisticLocking)
      updated.filter(versioned).foreach(o => o.setValue(context, Version, o.getValue[java.lang.Long](context, Version) + 1L))
  }

  private val Version = "MxObjectVersion"

  private def store(context: IContext, storeType: StoreType, objects: Iterable[IDravivoObject]): Unit =
    if (objects.nonEmpty) {
      val request = bound.connectionBus.createStoreRequest(storeType)
      objects.foreach(request.addObject)
      bound.connectionBus.doRequest(context, request)
    }

  override def delete(context: IContext, objects: java.util.List[IDravivoObject]): Boolean = {
    val (fresh, stored) = objects.asScala.partition(o => uncommitted.contains(o.getId().toLong()))
    fresh.foreach(o => uncommitted.remove(o.getId().toLong()))
    store(context, StoreType.DELETE, stored)
    true
  }

  override def delete(context: IContext, dravivoObject: IDravivoObject): Boolean =
    delete(context, java.util.List.of(dravivoObject))

  override def delete(context: IContext, queryTimeout: Int, dravivoObject: IDravivoObject): Boolean = {
    if (uncommitted.remove(dravivoObject.getId().toLong())) true
    else {
      val request = bound.connectionBus.createStoreRequest(StoreType.DELETE)
      request.addObject(dravivoObject)
      request match {
        case r: com.dravivo.connectionbus.store.ObjectStoreRequest => r.setQueryTimeout(queryTimeout)
        case _ =>
      }
      bound.connectionBus.doRequest(context, request)
      true
    }
  }

  /** Objects have no event handlers in this runtime, so this is delete; the delete behavior is the connection bus's. */
  override def deleteWithoutEvents(context: IContext, objects: java.util.List[IDravivoObject], useDeleteBehavior: Boolean): Boolean =
    delete(context, objects)

  // Microflows, texts, licence

  override def microflowCall(microflowName: String): MicroflowCall =
    new MicroflowCall(microflowName, (_, name, _) =>
      throw new CoreRuntimeException(s"Microflow '$name' cannot run: the runtime's microflow engine runs no microflows."))

  /** The model's texts are not translated here: the key is the text. */
  override def getInternationalizedString(context: IContext, key: String): String = key

  override def getNumberConcurrentSessions: Long = bound.licenseUtil.maxConcurrentSessions
}
