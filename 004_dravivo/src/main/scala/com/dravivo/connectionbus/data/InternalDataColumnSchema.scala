/*
 * Holds mutable metadata for one table column: its name, key flags, position, storage name, meta
 * primitive, meta object name and security column ids. Code in the same package creates a column
 * by name and then fills in the optional parts through setters. Setters wrap their arguments in
 * Option, so a null argument clears the value instead of being stored. Getters then return null,
 * None or a fallback. createCopy duplicates everything except the position.
 */
package com.dravivo.connectionbus.data

import java.util.{Collections, UUID}

import com.dravivo.basis.connectionbus.data.DataColumnSchema
import com.dravivo.connectionbus.interfaces.core.meta.IMetaPrimitive

case class InternalDataColumnSchema private (private var name: String, private var primaryKey: Boolean, private var foreignKey: Boolean) extends DataColumnSchema {

	/**
	 * Starts a column with both key flags false, so key status must be set afterwards through the
	 * package-restricted setters.
	 */
	protected[data] def this(name: String) {
		this(name, false, false)
	}

	private var dataStoreName: Option[String] = None
	private var metaPrimitive: Option[IMetaPrimitive] = None
	private var index: Int = 0
	private var metaObjectName: Option[String] = None
	private var securityColumnIds: Option[java.util.Set[UUID]] = None

	override def getName(): String = name

	override def isPrimaryKey: Boolean = primaryKey
	def isForeignKey: Boolean = foreignKey

	protected[data] def setPrimaryKey(isPrimaryKey: Boolean): Unit = primaryKey = isPrimaryKey
	protected[data] def setForeignKey(isForeignKey: Boolean): Unit = foreignKey = isForeignKey

	/**
	 * A null name prints as a placeholder, so column "id" marked primary prints as "id PRIMARY".
	 */
	override def toString(): String = Option(name).getOrElse("(No columns name)") +
		(if (primaryKey) " PRIMARY" else "") + (if (foreignKey) " FOREIGN" else "")

	override def getIndex(): Int = index
	def setIndex(index: Int): Unit = this.index = index

	/**
	 * Falls back to the column name when no storage name is set, and passing null to the setter
	 * restores that fallback.
	 */
	def getDataStoreName: String = dataStoreName getOrElse name
	def setDataStoreName(dataStoreName: String): Unit = this.dataStoreName = Option(dataStoreName)

	/**
	 * Returns the runtime view of the stored primitive, or null when none is set.
	 */
	override def getMetaPrimitive: com.dravivo.systemwideinterfaces.core.meta.IMetaPrimitive = metaPrimitive.map(_.runtimeMetaPrimitive).orNull
	/**
	 * The stored meta primitive itself (not its runtime view), or null when none is set.
	 */
	def getNewMetaPrimitive: IMetaPrimitive = metaPrimitive.orNull
	def setMetaPrimitive(metaPrimitive: IMetaPrimitive): Unit = {
		this.metaPrimitive = Option(metaPrimitive)
	}

	def getMetaObjectName: Option[String] = metaObjectName
	def setMetaObjectName(metaObjectName: String): Unit = this.metaObjectName = Option(metaObjectName)

	def getSecurityColumnIds: Option[java.util.Set[UUID]] = securityColumnIds
	def setSecurityColumnIds(securityColumnIds: java.util.Set[UUID]): Unit = this.securityColumnIds = Option(securityColumnIds)
	/**
	 * Replaces any earlier set with an immutable one-element set.
	 */
	def setSecurityColumnId(securityColumnId: UUID): Unit = this.securityColumnIds = Some(Collections.singleton(securityColumnId))

	// The index is not carried over to the copy
	def createCopy(): InternalDataColumnSchema = {
		// The copy's index stays 0, and the copy shares the same security id set object with the
		// original.
		val replica = new InternalDataColumnSchema(this.name, this.primaryKey, this.foreignKey)
		replica.dataStoreName = this.dataStoreName
		replica.metaPrimitive = this.metaPrimitive
		replica.metaObjectName = this.metaObjectName
		replica.securityColumnIds = this.securityColumnIds
		replica
	}

}
