/*
 * Describes a selected column by its owning meta object plus at most one member, either an
 * attribute or an association, together with the aliases the query gave it. Aliases and the
 * associated object are set through chaining setters after construction, while the member itself
 * is fixed. Equality and hashing cover the object, the member and every alias field, and
 * copyWithAlias derives a variant for another from alias.
 */
package com.dravivo.connectionbus.retrieve.query.oql

import java.util.UUID

import com.dravivo.connectionbus.interfaces.core.meta.{IMetaAssociation, IMetaObject, IMetaPrimitive}

/**
 * Which member of which object a selected column reads, and under which aliases it appears in the
 * query; the security (access rule) checks on a result column use it. The member is an attribute
 * (metaPrimitive) or an association.
 */
class SelectColumnInfo private (private var metaobject: IMetaObject,
                                private val metaPrimitive: IMetaPrimitive,
                                private val association: IMetaAssociation) extends Cloneable {
  private var fromAlias: String = _
  private var sourceAlias: String = _
  private var destinationAlias: String = _
  private var associationParentAlias: String = _
  private var associationParentIdColumn: String = _
  private var associatedMetaobject: IMetaObject = _

  def this(metaobject: IMetaObject) = this(metaobject, null, null)

  def this(metaPrimitive: IMetaPrimitive) = this(null, metaPrimitive, null)

  def this(association: IMetaAssociation) = this(null, null, association)

  def this(metaobject: IMetaObject, metaPrimitive: IMetaPrimitive) = this(metaobject, metaPrimitive, null)

  def this(metaobject: IMetaObject, association: IMetaAssociation) = this(metaobject, null, association)

  def getMetaobject(): IMetaObject = metaobject

  def setMetaobject(metaobject: IMetaObject): SelectColumnInfo = {
    this.metaobject = metaobject
    this
  }

  def getMetaPrimitive(): IMetaPrimitive = metaPrimitive

  def getAssociation(): IMetaAssociation = association

  /**
   * The model id of the member: the attribute's, else the association's; null for an info about a
   * whole object.
   */
  def getMemberUUID(): UUID =
    if (metaPrimitive != null) metaPrimitive.getModelGUID
    else if (association != null) association.getModelGUID
    else null

  def getFromAlias(): String = fromAlias

  def setFromAlias(fromAlias: String): SelectColumnInfo = {
    this.fromAlias = fromAlias
    this
  }

  def getSourceAlias(): String = sourceAlias

  def setSourceAlias(sourceAlias: String): SelectColumnInfo = {
    this.sourceAlias = sourceAlias
    this
  }

  def getDestinationAlias(): String = destinationAlias

  def setDestinationAlias(destinationAlias: String): SelectColumnInfo = {
    this.destinationAlias = destinationAlias
    this
  }

  def getAssociationParentAlias(): String = associationParentAlias

  def setAssociationParentAlias(associationParentAlias: String): SelectColumnInfo = {
    this.associationParentAlias = associationParentAlias
    this
  }

  def getAssociationParentIdColumn(): String = associationParentIdColumn

  def setAssociationParentIdColumn(associationParentIdColumn: String): SelectColumnInfo = {
    this.associationParentIdColumn = associationParentIdColumn
    this
  }

  def getAssociatedMetaobject(): IMetaObject = associatedMetaobject

  def setAssociatedMetaobject(associatedMetaobject: IMetaObject): SelectColumnInfo = {
    this.associatedMetaobject = associatedMetaobject
    this
  }

  /**
   * A copy whose from alias is replaced by alias.
   */
  def copyWithAlias(alias: String): SelectColumnInfo = {
    // The clone is a shallow field copy, so the meta objects are shared and every other alias is
    // kept; only fromAlias differs.
    val copy = clone()
    copy.fromAlias = alias
    copy
  }

  override def clone(): SelectColumnInfo = super.clone().asInstanceOf[SelectColumnInfo]

  /**
   * Holds all nine fields, so two infos about the same member differ when any alias differs, for
   * example after copyWithAlias with a new alias.
   */
  private def key = (metaobject, metaPrimitive, association, fromAlias, sourceAlias, destinationAlias,
    associationParentAlias, associationParentIdColumn, associatedMetaobject)

  /**
   * Derived from the same tuple as equals, so equal infos always hash alike.
   */
  override def hashCode: Int = key.hashCode

  override def equals(obj: Any): Boolean = obj match {
    case other: SelectColumnInfo => key == other.key
    case _ => false
  }

  override def toString: String = {
    // Shows the member name (null for a whole-object info) and three of the aliases; the parent
    // alias, the parent id column and the meta objects are left out.
    val member = if (metaPrimitive != null) metaPrimitive.getName else if (association != null) association.getName else null
    s"SelectColumnInfo(member=$member, fromAlias=$fromAlias, sourceAlias=$sourceAlias, destinationAlias=$destinationAlias)"
  }
}
