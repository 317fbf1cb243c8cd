/*
 * Turns changed objects of one entity into update tables for the connection bus store.
 * UpdateHandlerImpl first splits each object's changed members into attributes and simple
 * associations, keyed by the entity that declares them, and other associations, keyed by
 * association. When optimistic locking is enabled it adds the version attribute. If no object
 * changes a non-simple association, rows are batched into shared entity tables. Otherwise each
 * object gets its own entity tables plus association tables from AssociationTableGenerator. Entity
 * tables hold the object id first, then member values converted for the database, with column
 * names taken from the data store's Mapper.
 */
package com.dravivo.connectionbus.store.update

import com.dravivo.basis.connectionbus.requests.StoreType
import com.dravivo.connectionbus.data.{FixedInputStream, InternalDataColumnSchema, InternalDataRow, InternalDataTable}
import com.dravivo.connectionbus.mapping.Mapper
import com.dravivo.connectionbus.store.update.AssociationUpdate.{ReferenceAssociationUpdate, ReferenceSetAssociationUpdate}
import com.dravivo.connectionbus.store.update.UpdateHandler._
import com.dravivo.connectionbus.{ConnectionBusImpl, ConnectionBusRuntimeException}
import com.dravivo.core.objectmanagement.member.{DravivoBinary, DravivoBinaryDatabase, DravivoObjectReference, DravivoObjectReferenceSet}
import com.dravivo.datastorage.model.MemberDataType
import com.dravivo.datastorage.model.Model.{ModelAssociationType, ModelAttributeType, ModelEntityType}
import com.dravivo.shared.util.ListEx._
import com.dravivo.systemwideinterfaces.core.{IContext, IDravivoIdentifier, IDravivoObject, IDravivoObjectMember}

import java.io.InputStream
import java.util
import scala.jdk.CollectionConverters._

sealed trait UpdateHandler {
  def generateTables: util.List[InternalDataTable]
}

object UpdateHandler {
  /**
   * Instance lists keep the order of the changed members, and that order becomes the column order
   * of the generated tables.
   */
  type MemberInfoInstances = List[MemberInfoInstance]
  type AssociationInfoInstances = List[AssociationInfoInstance]
  type MembersByEntity = Map[ModelEntityType, MemberInfoInstances]
  type MembersByAssociation = Map[ModelAssociationType, AssociationInfoInstances]

  sealed trait MemberInfoInstance {
    def member: IDravivoObjectMember[_]
  }

  final case class AttributeInfoInstance(attribute: ModelAttributeType, member: IDravivoObjectMember[_]) extends MemberInfoInstance
  final case class AssociationInfoInstance(association: ModelAssociationType, member: IDravivoObjectMember[_]) extends MemberInfoInstance

  sealed trait SchemaContext {
    def modelName: String
  }

  /**
   * Pairs a member's model name with the database column name the mapper gives for it.
   */
  final case class ColumnSchemaContext(modelColumnName: String, dbColumnName: String)

  final case class EntitySchemaContext(id: java.util.UUID, modelName: String, columnSchemaContexts: List[ColumnSchemaContext]) extends SchemaContext

  final case class AssociationSchemaContext(modelName: String, parentColumnName: String, childColumnName: String) extends SchemaContext

  final case class PartialAssociationSchemaContext(modelName: String, columnName: String) extends SchemaContext

  /**
   * One object's row in one entity table, with the members that become its columns.
   */
  final case class RowInfo(dravivoObject: IDravivoObject, instances: MemberInfoInstances)

  final case class EntityRowInfo(entity: ModelEntityType, rowInfo: RowInfo)

  /**
   * Rows that share one entity and one column list, so they can go into a single table.
   */
  final case class EntityInfo(entity: ModelEntityType, columnSchemaContexts: List[ColumnSchemaContext], rowInfos: List[RowInfo])

  /**
   * The result of grouping one object: members that become entity table columns, and non-simple
   * associations that need their own tables.
   */
  final case class GroupedMembersInfo(dravivoObject: IDravivoObject, membersByEntity: MembersByEntity, membersByAssociation: MembersByAssociation)
}

/**
 * Member names are always resolved against `entity`, even when they are declared on a supertype of
 * it.
 */
class UpdateHandlerImpl(entity: ModelEntityType, values: java.util.Collection[IDravivoObject], connectionBus: ConnectionBusImpl)
                       (implicit context: IContext) extends UpdateHandler {
  /**
   * Implicit so it reaches the association table providers as well as the column name lookups.
   */
  private implicit val mapper: Mapper = connectionBus.getDataStore.getMapper

  override def generateTables: util.List[InternalDataTable] = {
    // Each object is grouped once, and the result decides between the per-object path and the
    // batched path.
    val groupedMembersInfos = values.asScala.toList.map(groupMembersInfoPerRow)

    // as soon as one row changes associations, every row is turned into its own tables; otherwise the rows are batched
    if (groupedMembersInfos.exists(_.membersByAssociation.nonEmpty))
      groupedMembersInfos.flatMap(generateTablesSingle).asJava
    else
      generateTablesBatch(groupedMembersInfos).asJava
  }

  /**
   * Builds the entity and association grouping for one object from the members it reports as
   * changed.
   */
  def groupMembersInfoPerRow(dravivoObject: IDravivoObject): GroupedMembersInfo = {
    def changedMembersPerRow: List[IDravivoObjectMember[_]] = {
      // The version member is dropped here so that it can never appear twice.
      // addOptimisticLockVersion puts it back, but only when locking is enabled.
      dravivoObject.getChangedMembers(context).asScala.toList.filterNot(_.getName == "MxObjectVersion")
    }

    def addOptimisticLockVersion(changesInfo: MembersByEntity): MembersByEntity = {
      if (connectionBus.getConfig.enableOptimisticLocking) {
        // With locking enabled, an entity without the version attribute fails the whole update
        // instead of writing without the check.
        val optLockAttribute = entity.attributeTypesByName.getOrElse("MxObjectVersion", throw new ConnectionBusRuntimeException(
          s"Optimistic locking is enabled but the entity '${entity.name}' doesn't have MxObjectVersion attribute."))

        // The parent may be a supertype, so the version column goes into the table of the entity
        // that declares it.
        val optLockVersionEntity = optLockAttribute.parent
        val attributeInfoInstance = AttributeInfoInstance(optLockAttribute, dravivoObject.getMember(context, "MxObjectVersion"))

        // Appended last, so the version becomes the last column of that table. If nothing else of
        // that entity changed, the table holds just the id and the version.
        changesInfo.updated(optLockVersionEntity, changesInfo.getOrElse(optLockVersionEntity, Nil) ::: List(attributeInfoInstance))
      } else changesInfo
    }

    val (membersByEntity, membersByAssociation) = getGroupedMembers(changedMembersPerRow)
    val finalMembersByEntity = addOptimisticLockVersion(membersByEntity)

    GroupedMembersInfo(dravivoObject, finalMembersByEntity, membersByAssociation)
  }

  def generateTablesBatch(groupedMembersByRow: List[GroupedMembersInfo]): List[InternalDataTable] = {
    val entityRowInfos = groupedMembersByRow.flatMap {
      // Precondition: generateTables only takes this path when no object has non-simple
      // association changes.
      case GroupedMembersInfo(_, _, membersByAssociation) if membersByAssociation.nonEmpty => throw new ConnectionBusRuntimeException(s"Unexpected state!")
      case GroupedMembersInfo(dravivoObject, membersByEntity, _) => membersByEntity.map {
        case (entity, instances) => EntityRowInfo(entity, RowInfo(dravivoObject, instances))
      }
    }

    // The key is the entity plus the full ordered column list, so rows share a table only when
    // they match exactly. For example, objects A and B changing (Name, Age) give one table with
    // two rows, while C changing only (Name) gets a separate table.
    val entityInfos = entityRowInfos
      .groupByPreserving(entityRowInfo => (entityRowInfo.entity, entityRowInfo.rowInfo.instances.map(toColumnSchemaContext)))
      .map { case ((entity, columnSchemaContexts), rowInfos) =>
        EntityInfo(entity, columnSchemaContexts, rowInfos.map(_.rowInfo))
      }

    entityInfos.map(generateEntityTable).toList
  }

  /**
   * Returns the model member name and the mapper's column name, which is also the key used for
   * decimal rounding.
   */
  private def getColumnNameInfo(instance: MemberInfoInstance): (String, String) = instance match {
    case AttributeInfoInstance(attribute, _) => (attribute.name, mapper.getColumnName(attribute))
    case AssociationInfoInstance(association, _) => (association.name, mapper.getColumnName(association))
  }

  private def toColumnSchemaContext(instance: MemberInfoInstance): ColumnSchemaContext = {
    val (columnName, dsColumnName) = getColumnNameInfo(instance)
    ColumnSchemaContext(columnName, dsColumnName)
  }

  /**
   * Every entity table here has exactly one row, and entity tables precede association tables in
   * the result.
   */
  private[update] def generateTablesSingle(groupedMembersInfo: GroupedMembersInfo): List[InternalDataTable] = {
    def generateEntityTableSingle(dravivoObject: IDravivoObject, entity: ModelEntityType, instances: MemberInfoInstances): InternalDataTable = {
      generateEntityTable(EntityInfo(entity, instances.map(toColumnSchemaContext), List(RowInfo(dravivoObject, instances))))
    }

    val GroupedMembersInfo(dravivoObject, membersByEntity, membersByAssociation) = groupedMembersInfo

    val entityTables = membersByEntity.map { case (entity, instances) => generateEntityTableSingle(dravivoObject, entity, instances) }
    val associationTables = membersByAssociation.flatMap { case (association, instances) =>
      // Each association member may yield several tables, depending on the provider chosen for its
      // reference kind.
      instances.flatMap(generateAssociationTables(dravivoObject, association, _))
    }

    (entityTables ++ associationTables).toList
  }

  private[update] def generateAssociationTables(dravivoObject: IDravivoObject,
                                                association: ModelAssociationType,
                                                instance: AssociationInfoInstance): List[InternalDataTable] = {

    // The context carries the owning object's id and the handler's entity, not the association's
    // parent.
    val associationContext = new AssociationUpdateContext(dravivoObject.getId.toLong, association, entity, context)
    instance.member match {
      case member: DravivoObjectReference =>
        AssociationTableGenerator.getTableProvider(member)(associationContext)(ReferenceAssociationUpdate, mapper).tables
      case member: DravivoObjectReferenceSet =>
        AssociationTableGenerator.getTableProvider(member)(associationContext)(ReferenceSetAssociationUpdate, mapper).tables
      // Only single references and reference sets can reach association tables; any other member
      // type stops the update.
      case _ => throw new ConnectionBusRuntimeException(s"Associations of type '${instance.member.getClass}' aren't supported.")
    }
  }

  private def generateEntityTable(entityInfo: EntityInfo): InternalDataTable = {
    val entitySchemaContext = EntitySchemaContext(entityInfo.entity.id, entityInfo.entity.name, entityInfo.columnSchemaContexts)
    // createRow assumes the generated schema lists the id column first, then the columns in
    // columnSchemaContexts order.
    val tableSchema = TableSchemaGenerator.EntitySchemaGenerator.generate(entitySchemaContext)
    val columnSchemas = tableSchema.getColumnSchemas.asScala
    val table = new InternalDataTable(tableSchema, StoreType.UPDATE)

    // A null value matches no typed case, so it reaches the last case and is passed through
    // unchanged.
    def convertToDatabaseValue(primitive: IDravivoObjectMember[_], dsColumnName: String): Any = {
      primitive.getValue(context) match {
        // The java.sql type keeps the millisecond time for the column.
        case value: java.util.Date => new java.sql.Timestamp(value.getTime)
        // Identifiers are stored as boxed longs, the same form used for the row id.
        case value: IDravivoIdentifier => value.toLong.asInstanceOf[java.lang.Long]
        case value: InputStream =>
          // pass the stream length along when it is known
          val binary = primitive.asInstanceOf[DravivoBinary]
          // When a length is reported, a fresh stream from the member is wrapped with that length.
          // A null length keeps the original stream.
          Option(binary.getLength(context)).map(new FixedInputStream(binary.getValue(context), _)).getOrElse(value)
        case value: java.math.BigDecimal =>
          // Rounding depends on the target column, so the mapped database name is passed, not the
          // model name.
          connectionBus.getDecimalRounder.round(value, dsColumnName)
        // Collection values are rejected because an entity column holds one value; reference sets
        // belong in association tables.
        case value: java.util.HashSet[_] =>
          throw new ConnectionBusRuntimeException(s"We don't support HashSet as a member update value: '$value'.")
        case value: java.util.List[_] =>
          throw new ConnectionBusRuntimeException(s"We don't support reference sets as a member update value: '$value'.")
        case value => value
      }
    }

    def setRowValues(row: InternalDataRow, columnSchema: InternalDataColumnSchema, value: Any): Unit =
      row.setValue(columnSchema, value)

    def createRow(rowInfo: RowInfo): InternalDataRow = {
      val RowInfo(mxObject, instances) = rowInfo
      val memberDbValues = instances
        .map(instance => (instance.member, getColumnNameInfo(instance)._2))
        .map((convertToDatabaseValue _).tupled)

      val row = table.createRow
      // the object id comes first, ahead of the member values
      val finalValues = mxObject.getId.toLong.asInstanceOf[java.lang.Long] +: memberDbValues
      // zip stops at the shorter side. With schema [id, Name, Age] and values [42, "x", 3], each
      // column gets its value; a shorter value list would leave the trailing columns unset.
      columnSchemas.zip(finalValues).foreach((setRowValues(row, _: InternalDataColumnSchema, _: Any)).tupled)
      row
    }

    // The view is lazy, so each row is built only as the foreach adds it to the table.
    val rows = entityInfo.rowInfos.view.map(createRow)
    rows.foreach(table.addRow)
    table
  }

  private def getGroupedMembers(changedMembers: List[IDravivoObjectMember[_]]): (MembersByEntity, MembersByAssociation) = {
    // Recurses up the supertype chain, so any subtype of System.FileDocument counts.
    def isFileDocumentType(e: ModelEntityType): Boolean = e.name == "System.FileDocument" || e.superType.exists(isFileDocumentType(_))
    // Checks the handler's entity, not the attribute's owner, so only Contents on a file document
    // subtype qualifies.
    def isContentAttribute(attribute: ModelAttributeType): Boolean = isFileDocumentType(entity) && attribute.name == "Contents"
    def isBinaryFileDocumentType(attribute: ModelAttributeType, dravivoObjectMember: IDravivoObjectMember[_]): Boolean =
      // True for a binary attribute that is either file document Contents or a member that is not
      // database-backed. Such binaries get no column here.
      attribute.dataType == MemberDataType.Binary && (isContentAttribute(attribute) || !dravivoObjectMember.isInstanceOf[DravivoBinaryDatabase])

    val memberInfoInstances =
      changedMembers.flatMap(dravivoObjectMember => {
        val memberName: String = dravivoObjectMember.getName
        val maybeAttribute = entity.attributeTypesByName.get(memberName)
        val maybeAssociation = entity.associationTypesByName.get(memberName)

        // Skipped binaries yield no instance, so they never become columns.
        if (maybeAttribute.exists(isBinaryFileDocumentType(_, dravivoObjectMember)))
          None
        else maybeAttribute.map(AttributeInfoInstance(_, dravivoObjectMember))
          .orElse(maybeAssociation.map(AssociationInfoInstance(_, dravivoObjectMember)))
          .orElse(throw new ConnectionBusRuntimeException(s"Object '${entity.name}' doesn't have member '$memberName'."))
      })

    val groupedInstancesByEntity =
      memberInfoInstances
        .groupByPreserving {
          // Simple associations are stored as columns of their parent entity. Other associations
          // get a None key, and the collect below drops them.
          case AttributeInfoInstance(attribute, _) => Some(attribute.parent)
          case AssociationInfoInstance(association, _) if association.isSimple => Some(association.parent)
          case _ => None
        }.collect {
        case (Some(entityType), instances) => (entityType, instances)
      }

    // Non-simple associations are grouped per association, and each later gets its own tables in
    // generateTablesSingle.
    val groupedInstancesByAssociation =
      memberInfoInstances
        .collect { case associationInstance: AssociationInfoInstance if !associationInstance.association.isSimple => associationInstance }
        .groupByPreserving(_.association)

    (groupedInstancesByEntity, groupedInstancesByAssociation)
  }
}
