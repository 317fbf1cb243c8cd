/*
 * Turns a change to an association member into store tables. A single reference or a reference set
 * is handed to getTableProvider, which picks the matching implicit AssociationUpdate instance.
 * That instance builds an AssociationDataTableProvider from the parent id, the association and a
 * Mapper's column names. The provider's tables lists delete tables before the create table, and
 * the rows themselves are built by AssociationUpdateHelpers.
 */
package com.dravivo.connectionbus.store.update

import com.dravivo.basis.connectionbus.requests.StoreType
import com.dravivo.connectionbus.data.{InternalDataRow, InternalDataTable}
import com.dravivo.connectionbus.mapping.Mapper
import com.dravivo.connectionbus.store.update.TableSchemaGenerator.{AssociationSchemaGenerator, PartialAssociationSchemaGenerator}
import com.dravivo.connectionbus.store.update.UpdateHandler.{AssociationSchemaContext, PartialAssociationSchemaContext}
import com.dravivo.core.objectmanagement.member.{DravivoObjectReference, DravivoObjectReferenceSet}
import com.dravivo.datastorage.model.Association.OneToOne
import com.dravivo.datastorage.model.Model.{ModelAssociationType, ModelEntityType}
import com.dravivo.systemwideinterfaces.core.{IContext, IDravivoIdentifier, IDravivoObjectMember}

import scala.jdk.CollectionConverters._

/**
 * parentId fills the left-side column of every row built here, and context is used only to read a
 * single reference's current value.
 */
final case class AssociationUpdateContext(parentId: Long, association: ModelAssociationType, entity: ModelEntityType, context: IContext)

sealed trait AssociationDataTableProvider {
  def getCreateTable: Option[InternalDataTable]
  def getDeleteTable: Option[InternalDataTable]
  def getReverseDeleteTable: Option[InternalDataTable]

  // Delete tables are listed before the create table
  final def tables: List[InternalDataTable] =
    (getDeleteTable ++ getReverseDeleteTable ++ getCreateTable).toList
}

object AssociationTableGenerator {

  /**
   * Both the member type and its AssociationUpdate instance are fixed at compile time, so only
   * DravivoObjectReference and DravivoObjectReferenceSet are accepted.
   */
  def getTableProvider[T <: IDravivoObjectMember[_] : AssociationUpdate](a : T)
                                                                       (auc : AssociationUpdateContext)
                                                                       (implicit mapper : Mapper) : AssociationDataTableProvider =
    implicitly[AssociationUpdate[T]].asTables(a, auc)
}

sealed trait AssociationUpdate[T] {
  def asTables(ref : T, auc : AssociationUpdateContext)(implicit mapper : Mapper)
  : AssociationDataTableProvider
}

object AssociationUpdate {

  implicit object ReferenceAssociationUpdate extends AssociationUpdate[DravivoObjectReference] {
    override def asTables(ref: DravivoObjectReference, auc: AssociationUpdateContext)
                         (implicit mapper : Mapper)
    : AssociationDataTableProvider = new AssociationDataTableProvider {
      private val association = auc.association
      private val associationName = association.name()
      // Option guards against getValue returning null, which means the reference was cleared: the
      // create table is then None but the delete table still removes the old link.
      private val changedAssociationId : Option[IDravivoIdentifier] = Option(ref.getValue(auc.context))
      private val parentColumnName: String = mapper.getParentColumnName(association)
      private val childColumnName: String = mapper.getChildColumnName(association)
      override def getCreateTable: Option[InternalDataTable] = {
        val schemaContext: AssociationSchemaContext = AssociationSchemaContext(associationName, parentColumnName, childColumnName)
        // Yields at most one row, (parentId, new id), for example (10, 7) when parent 10 now
        // points to 7.
        changedAssociationId.map(_.toLong).map(AssociationUpdateHelpers.getEntireAssociationTable(StoreType.CREATE, auc.parentId, _)(schemaContext))
      }
      // Always Some: every existing row whose parent column equals parentId is deleted, whatever
      // the old target was, so the create table can add the single new link afresh.
      override def getDeleteTable: Option[InternalDataTable] = {
        val partialSchemaContext = PartialAssociationSchemaContext(associationName, parentColumnName)
        Some(AssociationUpdateHelpers.getPartialDeleteAssociationTable(auc.parentId)(partialSchemaContext))
      }
      // For one-to-one associations the newly referenced object's existing link is removed as well
      override def getReverseDeleteTable: Option[InternalDataTable] =
        (changedAssociationId, association.definedCardinality()) match {
          // The type test on the cardinality decides whether the newly referenced object's own
          // link is cleared, and it is skipped when the reference was cleared.
          case (Some(identifier), cardinality) if cardinality.isInstanceOf[OneToOne] =>
            // Uses the reverse association's parent column, so the rows matched are those keyed by
            // the new target's id rather than by parentId.
            val partialSchemaContext: PartialAssociationSchemaContext = PartialAssociationSchemaContext(associationName, mapper.getParentColumnName(association.reverse()))
            Some(AssociationUpdateHelpers.getPartialDeleteAssociationTable(identifier.toLong)(partialSchemaContext))
          case _ => None
        }
    }
  }

  implicit object ReferenceSetAssociationUpdate extends AssociationUpdate[DravivoObjectReferenceSet] {
    override def asTables(refSet: DravivoObjectReferenceSet, auc: AssociationUpdateContext)
                         (implicit mapper : Mapper)
    : AssociationDataTableProvider = {
      val association = auc.association
      val modelAssociationName = association.name()
      // The added and removed ids are read once when the provider is built, so later changes to
      // refSet are not seen by its tables.
      val addedIds : List[Long] = refSet.getAddedIds.asScala.toList.map(_.toLong)
      val removedIds : List[Long] = refSet.getRemovedIds.asScala.toList.map(_.toLong)
      val schemaContext: AssociationSchemaContext = AssociationSchemaContext(modelAssociationName, mapper.getParentColumnName(association), mapper.getChildColumnName(association))
      new AssociationDataTableProvider {
        override def getCreateTable: Option[InternalDataTable] =
          if (addedIds.isEmpty) None
          else Some(AssociationUpdateHelpers.getEntireAssociationTable(StoreType.CREATE, auc.parentId, addedIds:_*)(schemaContext))

        override def getDeleteTable: Option[InternalDataTable] = {
          // Added ids are deleted too, so with parent 10, added {5} and removed {3}, rows (10,3)
          // and (10,5) are deleted and (10,5) is then created, leaving no duplicate of an already
          // present link.
          val ids = removedIds ::: addedIds
          if (ids.isEmpty) None
          else Some(AssociationUpdateHelpers.getEntireAssociationTable(StoreType.DELETE, auc.parentId, ids:_*)(schemaContext))
        }
        override def getReverseDeleteTable: Option[InternalDataTable] = None
      }
    }
  }
}

object AssociationUpdateHelpers {

  /**
   * Column 0 holds leftSideId and column 1 each id in turn. With no ids the table has a schema but
   * no rows.
   */
  def getEntireAssociationTable(storeType: StoreType, leftSideId: Long, ids: Long*)
                               (associationSchemaContext: AssociationSchemaContext)
                               (implicit mapper : Mapper)
  : InternalDataTable = {
    val tableSchema = AssociationSchemaGenerator.generate(associationSchemaContext)
    val associationTable = new InternalDataTable(tableSchema, storeType)
    def createAssociationRow(leftSideValue: Long, rightSideValue: Long): InternalDataRow = {
      val row = associationTable.createRow()
      row.setValue(0, leftSideValue)
      row.setValue(1, rightSideValue)
      row
    }
    ids.map(createAssociationRow(leftSideId, _)).foreach(associationTable.addRow)
    associationTable
  }

  /**
   * Builds a delete table with exactly one single-column row, which holds id in column 0 of the
   * partial schema.
   */
  def getPartialDeleteAssociationTable(id : Long)(partialAssociationSchemaContext: PartialAssociationSchemaContext)(implicit mapper : Mapper): InternalDataTable = {
    val tableSchema = PartialAssociationSchemaGenerator.generate(partialAssociationSchemaContext)
    val associationTable = new InternalDataTable(tableSchema, StoreType.DELETE)
    def createDeleteRow(value : Long): InternalDataRow = {
      val row = associationTable.createRow()
      row.setValue(0, value)
      row
    }
    associationTable.addRow(createDeleteRow(id))
    associationTable
  }
}
