/*
 * Every member that touches the runtime goes through bound, so the core can be built first and
 * only works once setComponent has run. The uncommitted id set is the state that instantiate,
 * commitWithoutEvents and the delete methods share: it decides whether a commit creates or updates
 * and whether a delete reaches the database. Retrieval turns queries into connection bus get
 * requests (XPath text, identifiers or OQL) and turns the returned rows into objects through the
 * scheme manager. File document contents live in the storage service under a fresh key that is
 * written before the commit and kept only if the commit succeeds.
 */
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

  /**
   * Null until setComponent runs; volatile so that a binding made on one thread is seen by the
   * threads that call the core later.
   */
  @volatile private var component: LocalComponent = _

  /** Ids of objects instantiated and not yet stored: their first commit creates them. */
  private val uncommitted = ConcurrentHashMap.newKeySet[java.lang.Long]()

  /**
   * Replaces any earlier binding; every later call through bound uses the new component.
   */
  override def setComponent(component: LocalComponent): Unit = this.component = component

  override def getComponent: LocalComponent = component

  /**
   * Turns a call made before binding into a CoreRuntimeException with a clear message instead of a
   * NullPointerException deeper down.
   */
  private def bound: LocalComponent =
    Option(component).getOrElse(throw new CoreRuntimeException("The core is not bound to the runtime's component yet."))

  override def getXASId: String = configuration.getXASId

  override def getLogger(name: String): ILogNode = logManager.getLogNode(name)

  // Domain model

  private def modelStore = bound.projectStore

  override def getMetaObjects: java.util.Collection[IMetaObject] = modelStore.getMetaObjects

  override def getMetaAssociations: java.util.Collection[IMetaAssociation] = modelStore.getMetaAssociations

  /**
   * Unlike getMetaAssociation, an unknown name throws here rather than giving null.
   */
  override def getMetaObject(name: String): IMetaObject =
    modelStore.getMetaModel.findMetaObject(name)
      .getOrElse(throw new CoreRuntimeException(s"There is no entity named '$name' in the domain model."))

  /**
   * Null for an unknown name; retrieveByPath turns that null into its own exception.
   */
  override def getMetaAssociation(name: String): IMetaAssociation = modelStore.getMetaModel.findMetaAssociation(name).orNull

  override def isSubClassOf(superClassName: String, subClassName: String): Boolean =
    // Walks up from the subclass through its super objects until null, so a name counts as a
    // subclass of itself: isSubClassOf("M.A", "M.A") is true. An unknown subClassName throws
    // through getMetaObject; an unknown superClassName just gives false.
    Iterator.iterate(getMetaObject(subClassName))(_.getSuperObject()).takeWhile(_ != null).exists(_.getName() == superClassName)

  // Identifiers

  private def entityName(entityId: Short): String = {
    // Reverse lookup in the UUID-to-entity-id map: finds the model GUID mapped to the entity id,
    // then the meta object with that GUID. Null when either step finds nothing; both are scanned
    // linearly on each call.
    val guid = bound.connectionBus.getEntityIdsByUUID().asScala.collectFirst { case (uuid, id) if id == entityId => uuid }
    guid.flatMap(g => modelStore.getMetaModel.metaObjects.find(_.getModelGUID() == g)).map(_.getName()).orNull
  }

  /**
   * The lookup is passed as a function, so the entity name is resolved only when getObjectType is
   * asked.
   */
  override def createDravivoIdentifier(id: Long): IDravivoIdentifier = new DravivoIdentifier(id, entityName)

  /**
   * Accepts the bare number or the "ID_" form, with surrounding spaces trimmed: " ID_42 " gives
   * 42. Any other text throws.
   */
  override def createDravivoIdentifier(id: String): IDravivoIdentifier =
    createDravivoIdentifier(id.trim.stripPrefix("ID_").toLongOption
      .getOrElse(throw new CoreRuntimeException(s"'$id' is not an object id.")))

  // Contexts and tokens

  override def createSystemContext(): Context = bound.createSystemContext()

  /**
   * Only the runtime's own Context type is handed to Tokens; any other IContext implementation is
   * passed as null.
   */
  override def resolveTokens(context: IContext, value: String): AnyRef = {
    val ctx = context match {
      case c: Context => c
      case _ => null
    }
    Tokens.resolveTokens(bound, ctx, value, 0).value.value
  }

  // Retrieval

  override def createXPathQuery(xpath: String): XPathQuery = new XPathQuery(xpath, executor)

  /**
   * Builds the query with executor, so running it comes back to that function below.
   */
  override def retrieveXPathQuery(context: IContext, xpath: String): java.util.List[IDravivoObject] =
    createXPathQuery(xpath).execute(context)

  /**
   * Copies the query's settings onto an XPath text get request: parameters only when the query has
   * variables, the amount when it is zero or more, the offset only when positive. Security is off
   * when the query asks for it or the context is sudo.
   */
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
    // When the query carries its own retrieval schema, the sorts are added to that same schema
    // object.
    val schema = query.getRetrievalSchema.getOrElse(bus.createRetrievalSchema())
    query.getSorts.foreach { case (path, ascending) => schema.addSortExpression(path, if (ascending) SortDirection.ASC else SortDirection.DESC) }
    if (query.getAmount >= 0) schema.setAmount(query.getAmount)
    if (query.getOffset > 0) schema.setOffset(query.getOffset)
    request.setRetrievalSchema(schema)
    request.setRetrieveCount(query.getShouldRetrieveCount)
    request.setSecurityDisabled(query.getDisableSecurity || context.isSudo())
    objectsOf(context, bus.doRequest(context, request))
  }

  /**
   * No table gives an empty list; otherwise each row becomes an object through the scheme manager,
   * in row order.
   */
  private def objectsOf(context: IContext, table: Option[com.dravivo.basis.connectionbus.data.DataTable]): java.util.List[IDravivoObject] =
    table.map(_.getRows().asScala.map(row => bound.schemeManager.getInstance(context, row)).toList)
      .getOrElse(Nil).asJava

  /**
   * Reads only the database, so an object that has been instantiated but not committed yet gives
   * null.
   */
  override def retrieveId(context: IContext, id: IDravivoIdentifier): IDravivoObject =
    retrieveStored(context, List(id)).get(id.toLong()).orNull

  /** The stored objects with the ids (from the database, not from the context) by id, in one request. */
  private def retrieveStored(context: IContext, ids: Iterable[IDravivoIdentifier]): Map[Long, IDravivoObject] =
    // An empty id collection sends no request.
    if (ids.isEmpty) Map.empty
    else {
      val request = bound.connectionBus.createIdentifierGetRequest()
      ids.foreach(id => request.addIdentifier(id))
      request.setResultType(com.dravivo.basis.connectionbus.requests.ResultType.ENTITY)
      request.setSecurityDisabled(context.isSudo())
      // Keyed by id, so duplicate ids in the input collapse to one entry.
      objectsOf(context, bound.connectionBus.doRequest(context, request)).asScala.map(o => o.getId().toLong() -> o).toMap
    }

  override def getConfiguration: com.dravivo.core.conf.Configuration = configuration

  /**
   * An unknown microflow name throws rather than giving null.
   */
  private def modelMicroflow(microflowName: String): com.dravivo.model.microflows.ModelMicroflow =
    Option(modelStore.getComponentStore.getMicroflows.get(microflowName))
      .getOrElse(throw new CoreRuntimeException(s"There is no microflow named '$microflowName' in the model."))

  override def getReturnType(microflowName: String): com.dravivo.systemwideinterfaces.core.IDataType =
    createDataType(modelMicroflow(microflowName).getReturnType)

  override def getInputParameters(microflowName: String): java.util.Map[String, com.dravivo.systemwideinterfaces.core.IDataType] = {
    val microflow = modelMicroflow(microflowName)
    // A LinkedHashMap keeps the parameters in the model's order.
    val parameters = new java.util.LinkedHashMap[String, com.dravivo.systemwideinterfaces.core.IDataType]()
    microflow.getParameters.asScala.foreach(p => parameters.put(p.getName, createDataType(p.getDataType)))
    parameters
  }

  override def createDataType(typeName: String): com.dravivo.systemwideinterfaces.core.IDataType =
    // The entity test is a function, so the domain model is consulted each time isDravivoObject is
    // asked.
    new CoreImpl.ModelDataType(typeName, name => modelStore.getMetaModel.findMetaObject(name).isDefined)

  /**
   * When the object is of the association's parent entity (or a specialization), the ids stored in
   * its member are fetched. Otherwise the parent entity is searched for objects pointing to this
   * one: for an association M.A_B with parent M.A and an object with id 7 the query is //M.A[M.A_B
   * = 7].
   */
  override def retrieveByPath(context: IContext, dravivoObject: IDravivoObject, path: String): java.util.List[IDravivoObject] = {
    val association = Option(getMetaAssociation(path))
      .getOrElse(throw new CoreRuntimeException(s"There is no association named '$path' in the domain model."))
    if (isSubClassOf(association.getParent().getName(), dravivoObject.getType())) {
      // A reference holds one identifier and a reference set a list of them; any other value,
      // including null, gives no objects.
      val referred: List[IDravivoIdentifier] = dravivoObject.getValue[AnyRef](context, path) match {
        case id: IDravivoIdentifier => List(id)
        case ids: java.util.List[_] => ids.asScala.collect { case id: IDravivoIdentifier => id }.toList
        case _ => Nil
      }
      val found = retrieveStored(context, referred)
      // Keeps the order of the stored ids and drops those the database does not return.
      referred.flatMap(id => found.get(id.toLong())).asJava
    }
    else retrieveXPathQuery(context, s"//${association.getParent().getName()}[$path = ${dravivoObject.getId().toLong()}]")
  }

  /**
   * With fromParent the association is followed from the object and only results of objectType or
   * its specializations are kept; otherwise objectType is searched for objects pointing to this
   * one.
   */
  override def retrieveByPath(context: IContext, dravivoObject: IDravivoObject, path: String, objectType: String, fromParent: Boolean): java.util.List[IDravivoObject] =
    if (fromParent) retrieveByPath(context, dravivoObject, path).asScala.filter(o => isSubClassOf(objectType, o.getType())).asJava
    else retrieveXPathQuery(context, s"//$objectType[$path = ${dravivoObject.getId().toLong()}]")

  // Changes

  override def instantiate(context: IContext, objectType: String): IDravivoObject = {
    val metaObject = getMetaObject(objectType)
    val entityId = bound.connectionBus.getEntityIdsByUUID().get(metaObject.getModelGUID())
    // Null when the entity's model GUID has no entity id in the connection bus map.
    if (entityId == null) throw new CoreRuntimeException(s"Entity '$objectType' has no entity id in the database.")
    val id = createDravivoIdentifier(bound.connectionBus.newIdentifier(entityId))
    val instance = bound.schemeManager.createInstance(context, objectType, id)
    // Marks the id so that its first commit sends a create rather than an update.
    uncommitted.add(id.toLong())
    instance
  }

  /** Runs the commit action (its validation, then commitWithoutEvents), with the event actions of its listeners. */
  override def commit(context: IContext, objects: java.util.List[IDravivoObject]): java.util.List[IDravivoObject] =
    // Returns the action's result, which single-object commit treats as null when a before action
    // stopped the commit.
    bound.actionManager.execute(new com.dravivo.basis.action.user.CommitAction(context, objects))

  override def commitWithoutEvents(context: IContext, objects: java.util.List[IDravivoObject]): java.util.List[IDravivoObject] = {
    // Objects whose ids are still in uncommitted are created; all others are updated.
    val (created, updated) = objects.asScala.partition(o => uncommitted.contains(o.getId().toLong()))
    store(context, StoreType.CREATE, created)
    store(context, StoreType.UPDATE, updated)
    // Ids leave the set only after both stores returned, so if a store throws they stay and a
    // later commit still creates them.
    created.foreach(o => uncommitted.remove(o.getId().toLong()))
    followVersions(context, created, updated)
    (created ++ updated).foreach { case o: com.dravivo.basis.objectmanagement.DravivoObject => o.markStored() case _ => }
    objects
  }

  /**
   * The objects take the version the database now holds for them: a create stores version 1, and with optimistic
   * locking set an update raises it by one (so the object's next commit passes the version check).
   */
  private def followVersions(context: IContext, created: Iterable[IDravivoObject], updated: Iterable[IDravivoObject]): Unit = {
    // Objects without a Version member are left alone.
    def versioned(o: IDravivoObject) = o.hasMember(Version)
    created.filter(versioned).foreach(_.setValue(context, Version, 1L))
    if (modelStore.getProjectSettings.getModelSettings.getEnableDataStorageOptimisticLocking)
      // An object at version 3 is set to 4, matching what the database now holds after the update.
      updated.filter(versioned).foreach(o => o.setValue(context, Version, o.getValue[java.lang.Long](context, Version) + 1L))
  }

  private val Version = com.dravivo.basis.objectmanagement.meta.metamodel.MetaObject.Version

  /**
   * An empty group sends no request.
   */
  private def store(context: IContext, storeType: StoreType, objects: Iterable[IDravivoObject]): Unit =
    if (objects.nonEmpty) {
      val request = bound.connectionBus.createStoreRequest(storeType)
      objects.foreach(request.addObject)
      bound.connectionBus.doRequest(context, request)
    }

  override def delete(context: IContext, objects: java.util.List[IDravivoObject]): Boolean = {
    // Objects that were never committed are only forgotten; just the stored ones reach the
    // database. The result is true in either case.
    val (fresh, stored) = objects.asScala.partition(o => uncommitted.contains(o.getId().toLong()))
    fresh.foreach(o => uncommitted.remove(o.getId().toLong()))
    store(context, StoreType.DELETE, stored)
    true
  }

  override def delete(context: IContext, dravivoObject: IDravivoObject): Boolean =
    delete(context, java.util.List.of(dravivoObject))

  override def delete(context: IContext, queryTimeout: Int, dravivoObject: IDravivoObject): Boolean = {
    // A never-committed object is forgotten without any request.
    if (uncommitted.remove(dravivoObject.getId().toLong())) true
    else {
      val request = bound.connectionBus.createStoreRequest(StoreType.DELETE)
      request.addObject(dravivoObject)
      request match {
        // The timeout reaches the request only when it is the connection bus's object store
        // request; other request types run without it.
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
    // Two callbacks: a direct run through the microflow engine, with or without a transaction, and
    // a queued run that hands the call to the queue manager under the given queue name.
    new MicroflowCall(microflowName,
      (context, name, params, inTransaction) => bound.microflowEngine.execute(context, name, params, inTransaction),
      (context, name, params, queueName) => bound.queueManager.enqueue(context, queueName, name, params))

  /** The model's texts are not translated here: the key is the text. */
  override def getInternationalizedString(context: IContext, key: String): String = key

  override def getInternationalizedString(languageCode: String, key: String): String = getInternationalizedString(languageCode, key, Array.empty)

  override def getInternationalizedString(languageCode: String, key: String, args: Array[AnyRef]): String =
    // The text's placeholders are filled with MessageFormat: "Total {0}" with args ["5"] gives
    // "Total 5". Without a text for the language, the key comes back unformatted.
    bound.runtime.getI18NModule.getText(languageCode, key).map(java.text.MessageFormat.format(_, args: _*)).getOrElse(key)

  override def logout(session: com.dravivo.systemwideinterfaces.core.ISession): Unit = session match {
    // A user session is ended through the session manager; another session ends itself; any other
    // ISession is ignored.
    case userSession: com.dravivo.basis.session.UserSession => bound.sessionManager.destroy(userSession, 0)
    case other: com.dravivo.basis.session.Session => other.destroy()
    case _ =>
  }

  /**
   * The licence's concurrent session count; unlicensed this is 0, which LicenseUtil defines as no
   * limit.
   */
  override def getNumberConcurrentSessions: Long = bound.licenseUtil.maxConcurrentSessions

  // File documents: the contents are kept by the storage service under the storage key __UUID__

  private val FileDocumentEntity = "System.FileDocument"
  /**
   * The member of the file document that holds its storage key.
   */
  private val FileKey = "__UUID__"

  private def checkFileDocument(fileDocument: IDravivoObject): Unit =
    // Rejects null and any object that is not System.FileDocument or a specialization of it; for
    // null the message shows the type as null.
    if (fileDocument == null || !isSubClassOf(FileDocumentEntity, fileDocument.getType()))
      throw new CoreRuntimeException(s"Not a file document: ${Option(fileDocument).map(_.getType()).orNull}.")

  override def storeFileDocumentContent(context: IContext, fileDocument: IDravivoObject, content: java.io.InputStream): Unit = {
    checkFileDocument(fileDocument)
    val storage = bound.storageService
    val oldKey = Option(fileDocument.getValue[String](context, FileKey))
    // A fresh key on each call, so the new contents never overwrite the old ones before the commit
    // is known to succeed.
    val key = java.util.UUID.randomUUID.toString
    // Without mark and reset, a storage client that reads ahead and resets cannot make the count too high.
    val counted = new org.apache.commons.io.input.CountingInputStream(content) { override def markSupported(): Boolean = false }
    // The storage service reads the counting stream, so the byte count is complete once doStore
    // returns.
    storage.doStore(key, counted)
    // Counted as soon as the store succeeds, even when the commit below is later stopped or fails.
    com.dravivo.jmx.statistics.StorageServiceStatistics.stores.incrementAndGet()
    try {
      fileDocument.setValue(context, FileKey, key)
      fileDocument.setValue(context, "HasContents", true)
      fileDocument.setValue(context, "Size", counted.getByteCount)
      // The commit of the list returns null when a before action stopped it.
      if (commit(context, java.util.List.of(fileDocument)) == null) {
        // A before action stopped the commit: the stored object still refers to the old contents.
        storage.delete(key)
        return
      }
    } catch {
      case e: Exception =>
        // The original failure is rethrown; a failure to remove the new contents is attached to it
        // as suppressed.
        try storage.delete(key) catch { case d: Exception => e.addSuppressed(d) }
        throw e
    }
    // The contents stored before under the old key belong to no file document any more.
    oldKey.filter(_ != key).foreach { old =>
      // The commit has already succeeded here, so a failed delete is only logged and leaves
      // unreferenced contents behind.
      try storage.delete(old)
      catch { case e: Exception => getLogger("Core").warn(s"Could not delete the old contents '$old' of a file document.", e) }
    }
  }

  override def storeFileDocumentContent(context: IContext, fileDocument: IDravivoObject, fileName: String, content: java.io.InputStream): Unit = {
    checkFileDocument(fileDocument)
    // The name is set first so that the commit inside the other overload stores it together with
    // the contents.
    fileDocument.setValue(context, "Name", fileName)
    storeFileDocumentContent(context, fileDocument, content)
  }

  override def getFileDocumentContent(context: IContext, fileDocument: IDravivoObject): java.io.InputStream = {
    checkFileDocument(fileDocument)
    // A null HasContents counts as false.
    val hasContents = Option(fileDocument.getValue[java.lang.Boolean](context, "HasContents")).exists(_.booleanValue)
    val key = Option(fileDocument.getValue[String](context, FileKey))
    if (!hasContents || key.isEmpty) throw new CoreRuntimeException(s"The file document ${fileDocument.getId()} has no contents.")
    com.dravivo.jmx.statistics.StorageServiceStatistics.retrieves.incrementAndGet()
    bound.storageService.doRetrieve(key.get)
  }

  // Web UI: single commits, retrieval by ids, client changes, OQL tables, microflow runs, scheduling

  /** Null when a before action of the commit stopped it. */
  override def commit(context: IContext, dravivoObject: IDravivoObject): IDravivoObject =
    // The one object in the list comes back as the first element of the commit's result.
    Option(commit(context, java.util.List.of(dravivoObject))).map(_.get(0)).orNull

  /** The objects the context holds (see Context.getHeldObject) are given as they are; the others are retrieved. */
  override def retrieveIdList(context: IContext, ids: java.util.List[IDravivoIdentifier]): java.util.List[IDravivoObject] = {
    val held: Map[Long, IDravivoObject] = context match {
      // Objects the context holds are taken from there; only the other ids go to the database, in
      // one request.
      case c: Context => ids.asScala.flatMap(id => c.getHeldObject(id).map(id.toLong() -> _)).toMap
      case _ => Map.empty
    }
    val found = held ++ retrieveStored(context, ids.asScala.filterNot(id => held.contains(id.toLong())))
    // The result follows the order of ids; ids found nowhere are dropped, and a repeated id yields
    // its object again.
    ids.asScala.flatMap(id => found.get(id.toLong())).asJava
  }

  override def change(context: IContext, dravivoObject: IDravivoObject, changes: java.util.Map[String, String]): Boolean = {
    val metaObject = getMetaObject(dravivoObject.getType())
    // Members are set one by one, so an unknown member throws after the earlier members have
    // already been changed.
    changes.forEach { (member, text) =>
      val value: Any =
        if (text == null) null
        else if (metaObject.getMetaPrimitive(member) != null) metaObject.getMetaPrimitive(member).getType() match {
          // DateTime text is epoch milliseconds: "0" gives the Date of the epoch. Other primitives
          // get the text as it is.
          case com.dravivo.systemwideinterfaces.core.meta.IMetaPrimitive.PrimitiveType.DateTime => new java.util.Date(text.trim.toLong)
          case _ => text
        }
        else if (metaObject.getMetaAssociationParent(member) != null)
          // Association text is a comma-separated id list: "ID_1, 2" gives two identifiers, and an
          // empty text gives none.
          text.split(',').map(_.trim).filter(_.nonEmpty).map(id => createDravivoIdentifier(id)).toList match {
            // Only a reference with exactly one id gets a single identifier; a reference with
            // none, or any reference set, gets a list.
            case single :: Nil if metaObject.getMetaAssociationParent(member).getType() == IMetaAssociation.AssociationType.REFERENCE => single
            case ids => ids.asJava
          }
        else throw new CoreRuntimeException(s"'$member' is no member of entity '${dravivoObject.getType()}'.")
      dravivoObject.setValue(context, member, value)
    }
    true
  }

  override def createRetrievalSchema(): com.dravivo.basis.connectionbus.requests.RetrievalSchema = bound.connectionBus.createRetrievalSchema()

  override def createOQLTextGetRequest(): com.dravivo.basis.connectionbus.requests.types.OQLTextGetRequest = bound.connectionBus.createOQLTextGetRequest()

  /** The rows of the objects the OQL query selects (result type ENTITY, so each row can be made an object, unless the caller set another). */
  override def retrieveOQLDataTable(context: IContext, request: com.dravivo.basis.connectionbus.requests.types.OQLTextGetRequest): com.dravivo.basis.connectionbus.data.DataTable = {
    request match {
      // A caller's result type is kept only on the connection bus's internal get request; any
      // other request is set to ENTITY.
      case set: com.dravivo.connectionbus.retrieve.InternalGetRequest if set.getResultType != null => // the caller's (RAW: plain columns)
      case _ => request.setResultType(com.dravivo.basis.connectionbus.requests.ResultType.ENTITY)
    }
    // A missing table throws with the query text instead of returning null.
    bound.connectionBus.doRequest(context, request).getOrElse(throw new CoreRuntimeException(s"The OQL query gave no table: ${request.getQuery()}"))
  }

  override def execute(context: IContext, microflowName: String, params: java.util.Map[String, _]): AnyRef =
    // The cast only changes the static type of the map; the values are passed on as they are.
    microflowCall(microflowName).withParams(params.asInstanceOf[java.util.Map[String, AnyRef]]).execute[AnyRef](context)

  override def scheduleWithFixedDelay(action: com.dravivo.systemwideinterfaces.core.ICoreAction[_], initialDelay: Long, delay: Long,
                                      unit: java.util.concurrent.TimeUnit, trackFuture: Boolean): java.util.concurrent.ScheduledFuture[_] =
    bound.actionManager.scheduleWithFixedDelay(action, initialDelay, delay, unit, trackFuture)

  override def storeImageDocumentContent(context: IContext, image: IDravivoObject, content: java.io.InputStream, thumbnailWidth: Int, thumbnailHeight: Int): Unit =
    // Stored like any file document, so the image must be System.FileDocument or a specialization
    // of it.
    storeFileDocumentContent(context, image, content)
}

/**
 * Holds the data type that createDataType hands out.
 */
object CoreImpl {
  import com.dravivo.systemwideinterfaces.core.IDataType
  import com.dravivo.systemwideinterfaces.core.IDataType.DataTypeEnum

  /** A data type as the model names it: "Void", "String", "Integer", ..., an entity's name or "List of <entity>" (a list). */
  private[internal] class ModelDataType(typeName: String, isEntity: String => Boolean) extends IDataType {
    /**
     * Several model names share one kind: "AutoNumber" gives Long and "Currency" gives Decimal.
     * Any other name, such as an entity name or "List of M.A", gives Unknown.
     */
    override def getType: DataTypeEnum = typeName match {
      case "Void" => DataTypeEnum.Nothing
      case "String" | "HashString" | "Enum" => DataTypeEnum.String
      case "Boolean" => DataTypeEnum.Boolean
      case "DateTime" => DataTypeEnum.Datetime
      case "Decimal" | "Currency" | "Float" => DataTypeEnum.Decimal
      case "Integer" => DataTypeEnum.Integer
      case "Long" | "AutoNumber" => DataTypeEnum.Long
      case "Binary" => DataTypeEnum.Binary
      case _ => DataTypeEnum.Unknown
    }

    /**
     * The test runs on the full type name on each call.
     */
    override def isDravivoObject: Boolean = isEntity(typeName)

    /**
     * The prefix includes the trailing space: "List of M.A" is a list, "ListOfItems" is not.
     */
    override def isList: Boolean = typeName.startsWith("List of ")

    override def toString: String = typeName
  }
}
