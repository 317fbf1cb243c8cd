/*
 * Translates model entity, association and attribute names into database table and column names,
 * and translates them back. The companion object maps member data types to JDBC type codes and
 * turns entity or association unique constraints into keys paired with constraint names. The
 * abstract class keeps bidirectional maps for regular tables, remote-primary-key tables,
 * per-object columns and system-table columns. The getOrCreate methods fill these maps using the
 * subclass's createUniqueDatabaseName. The plain lookups and the reverse lookups, which turn a
 * unique-constraint error into model names, depend on those entries already being present.
 */
package com.dravivo.connectionbus.mapping

import java.sql.Types
import java.util.{Locale, UUID}

import com.dravivo.connectionbus.interfaces.core.meta.{IMetaAssociation, IMetaObject}
import com.dravivo.connectionbus.mapping.MapperBase._
import com.dravivo.connectionbus.mapping.names.NameUtil
import com.dravivo.connectionbus.modelsynchronization.analysis.mapping._
import com.dravivo.connectionbus.{ConnectionBusConstants, ConnectionBusRuntimeException}
import com.dravivo.datastorage.exception.UniqueConstraintViolationDetails
import com.dravivo.datastorage.model.MemberDataType
import com.dravivo.datastorage.model.Model._

import scala.collection.mutable

object MapperBase {
  /**
   * Keys are unmapped model names such as attribute names, and values are the generated column
   * names; being bidirectional lets getModelColumnName resolve a column back to its attribute.
   */
  type ColumnMap = HashBiMap[String, String]
  type ConstraintName = String

  /**
   * Returns a java.sql.Types code: Long and Autonumber share BIGINT, String and Enum share
   * NVARCHAR, and Binary is matched as a singleton value; any other type throws
   * ConnectionBusRuntimeException.
   */
  def getSQLColumnType(dataType: MemberDataType): Int = {
    import MemberDataType._

    dataType match {
      case _: Long | _: Autonumber => Types.BIGINT
      case _: Integer => Types.INTEGER
      case _: Float => Types.DOUBLE
      case _: Boolean => Types.BOOLEAN
      case _: String | _: Enum => Types.NVARCHAR
      case _: DateTime => Types.TIMESTAMP
      case _: Decimal => Types.DECIMAL
      case Binary => Types.LONGVARBINARY

      case _ => throw new ConnectionBusRuntimeException(s"Attribute type '$dataType' isn't supported by the connection bus.")
    }
  }

  /**
   * Each association constraint names one column id, resolved against the id derived from the
   * association guid; the result pairs a single-column key on the association's table with the
   * constraint name.
   */
  protected def toUniqueConstraintsCache(association: Association): List[(UniqueConstraintKey, ConstraintName)] = {
    val leftColumnId = AssociationUniqueConstraint.leftColumnId(association.guid)

    // the left column of the constraint refers to the child column, any other to the parent column
    def forAssociations(columnId: UUID): UniqueConstraintKey = {
      val columnName = if (leftColumnId == columnId) {
        association.childColumnName
      } else {
        association.parentColumnName
      }
      MapperBase.getUniqueConstraintKey(association.tableName, columnName :: Nil)
    }

    for {
      c <- association.uniqueConstraintsList
    } yield forAssociations(c.columnId) -> c.name
  }

  /**
   * Column ids that resolve to no attribute are dropped by flatMap, so a key can list fewer column
   * names than the constraint has ids.
   */
  protected def toUniqueConstraintsCache(entity: Entity): List[(UniqueConstraintKey, ConstraintName)] = {

    def forEntity(columnIds: List[UUID]): UniqueConstraintKey = {
      val columnIdToAttribute = (columnId: UUID) => {
        // Entities with a remote primary key resolve ids through getRemotePrimaryKeyAttribute;
        // otherwise getAttribute's result is wrapped in Option so a null counts as missing.
        if (entity.hasRemotePrimaryKey) {
          entity.getRemotePrimaryKeyAttribute(columnId)
        } else {
          Option(entity.getAttribute(columnId))
        }
      }
      val columnNames = columnIds
        .flatMap(columnIdToAttribute)
        .map(p => p.getColumnName)

      MapperBase.getUniqueConstraintKey(entity.tableName, columnNames)
    }

    for {
      c <- entity.uniqueConstraintsList
    } yield forEntity(c.columnIds) -> c.name
  }

  private[mapping] def getUniqueConstraintKey(tableName: String, columnNames: List[String]): UniqueConstraintKey = {
    new UniqueConstraintKey(tableName, columnNames, false)
  }
}

abstract class MapperBase extends SqlExceptionHandling
  with TableMapper
  with ColumnMapper
  with DbLimitChecker
  with SimpleAssociationHelpers {

  /**
   * Model object name to table name for entities and associations stored in regular tables.
   */
  private val objectNamesToRealTableNames = new HashBiMap[String, String]

  /**
   * Model name to table name for entities with a remote primary key; these names carry the "$pk"
   * suffix added in getOrCreateTableName.
   */
  private val objectNamesToRemotePrimaryKeyTableNames = new HashBiMap[String, String]

  /**
   * Column maps keyed by the owning entity or association id; for simple associations the parent's
   * map is used.
   */
  private[mapping] val objectIdsToRealColumnNames = mutable.Map[UUID, ColumnMap]()

  /**
   * Lets getModelColumnName go from a model object name back to its id by scanning the entries.
   */
  private[mapping] val objectIdsToObjectNames = mutable.Map[UUID, String]()

  /**
   * Like objectIdsToRealColumnNames but keyed by system table name.
   */
  private val systemTableNamesToRealColumnNames = mutable.Map[String, ColumnMap]()

  // the max allowed database object name length (table or column)
  protected def getMaxDatabaseObjectNameLength: Int

  // generate a unique database name that fits within a given maximum (used for naming tables and columns)
  protected def createUniqueDatabaseName(names: java.util.Set[String], modelName: String, maxDatabaseObjectNameLength: Int): String

  // derive a database name from a model name, suffixed with the attempt number when retrying
  def getDatabaseName(modelName: String, attempt: Int): String = {
    getDatabaseName(modelName, getMaxDatabaseObjectNameLength, attempt)
  }

  def getDatabaseName(modelName: String): String = {
    getDatabaseName(modelName, getMaxDatabaseObjectNameLength, 1)
  }

  /**
   * Retries reserve room for the attempt digits, then dots become '$' and the result is
   * lowercased. Example with max 30 and attempt 3: the name is shortened to 29 characters, so
   * "My.Entity" (if left as is by shortenName) becomes "my$entity3". Attempt 1 adds no suffix.
   */
  protected def getDatabaseName(unmappedName: String, maxNameLength: Int = getMaxDatabaseObjectNameLength, attempt: Int): String = {
    val (maxLength, maybeAttempt) = if (attempt > 1) {
      val newMaxLength = maxNameLength - attempt.toString.length
      (newMaxLength, Some(attempt))
    } else (maxNameLength, None)

    val normalizedName = NameUtil.shortenName(unmappedName, maxLength).replace('.', '$')
    maybeAttempt.map(attempt => s"$normalizedName$attempt").getOrElse(normalizedName).toLowerCase(Locale.ENGLISH)
  }

  /**
   * Registers a name that is already known, without generating one, in the map chosen by the flag.
   */
  protected def addTableName(modelName: String, tableName: String, remotePrimaryKeyTable: Boolean): Unit = {
    if (remotePrimaryKeyTable) {
      objectNamesToRemotePrimaryKeyTableNames.put(modelName, tableName)
    } else {
      objectNamesToRealTableNames.put(modelName, tableName)
    }
  }

  /**
   * Regular tables take precedence, and the remote-primary-key map is consulted only when the
   * regular map yields no entry.
   */
  override def getTableName(modelName: String): String = {
    Option(objectNamesToRealTableNames.get(modelName))
      .getOrElse(objectNamesToRemotePrimaryKeyTableNames.get(modelName))
  }

  override def getTableName(metaObject: IMetaObject): String = getTableName(metaObject.getName)

  /**
   * A simple association has no table of its own and resolves to its parent's table.
   */
  override def getTableName(metaAssociation: IMetaAssociation): String = {
    if (isSimpleAssociation(metaAssociation)) {
      getTableName(metaAssociation.getParent)
    } else {
      getTableName(metaAssociation.getName)
    }
  }

  override def getTableName(metaAssociation: com.dravivo.systemwideinterfaces.core.meta.IMetaAssociation): String = {
    if (isSimpleAssociation(metaAssociation)) {
      getTableName(metaAssociation.getParent)
    } else {
      getTableName(metaAssociation.getName)
    }
  }

  override def getTableName(metaObject: com.dravivo.systemwideinterfaces.core.meta.IMetaObject): String = getTableName(metaObject.getName)

  override def getRemotePrimaryKeyTableName(modelName: String): String = {
    objectNamesToRemotePrimaryKeyTableNames.get(modelName)
  }

  /**
   * computeIfAbsent returns an existing name unchanged. f("") gives just the decoration, and
   * existing names are stripped of it so that uniqueness is judged on base names. For
   * remote-primary-key tables the limit is cut by 3 to leave room for "$" plus "pk".
   */
  override def getOrCreateTableName(modelName: String, remotePrimaryKeyTable: Boolean = false): String = {
    def createTableName(maxDatabaseObjectNameLength: Int, objectNamesToTableNames: HashBiMap[String, String])(f: String => String): String = {
      objectNamesToTableNames.computeIfAbsent(modelName, () => {
        val suffix = f("")
        val baseNames = new java.util.HashSet[String]()
        // The trailing () makes the lambda return Unit instead of the Boolean from add.
        objectNamesToTableNames.valueSet().forEach(name => { baseNames.add(name.stripSuffix(suffix)); () })
        val uniqueName = createUniqueDatabaseName(baseNames, modelName, maxDatabaseObjectNameLength)
        f(uniqueName)
      })
    }

    if (remotePrimaryKeyTable) {
      createTableName(getMaxDatabaseObjectNameLength - 3, objectNamesToRemotePrimaryKeyTableNames)(mapped => s"$mapped$$${getDatabaseName("pk")}")
    } else {
      createTableName(getMaxDatabaseObjectNameLength, objectNamesToRealTableNames)(identity)
    }
  }

  /**
   * Only a ModelQueryBasedRemoteEntitySource reporting a remote primary key gets a
   * remote-primary-key table; all other sources get a regular table.
   */
  override def getOrCreateTableName(entityType: ModelEntityType): String = {
    def hasRemotePrimaryKey = entityType.entitySource match {
      case aware: ModelQueryBasedRemoteEntitySource => aware.hasRemotePrimaryKey
      case _ => false
    }

    getOrCreateTableName(entityType.name, hasRemotePrimaryKey)
  }

  override def getOrCreateTableName(association: ModelAssociationType): String = {
    getOrCreateTableName(association.name)
  }

  def getOrCreateTableName(association: IMetaAssociation): String = {
    getOrCreateTableName(association.getName)
  }

  /**
   * Throws if the object has no column map yet; objectName appears only in the error message.
   */
  override def getColumnName(objectId: UUID, objectName: String, attributeName: String): String = {
    val columnMap = objectIdsToRealColumnNames.getOrElse(objectId,
      throw new ConnectionBusRuntimeException(s"Could not find column map for entity '$objectName'"))

    columnMap.get(attributeName)
  }

  /**
   * Self-associations would give both columns the same name, so the parent column gets "1" and the
   * child column gets "2": parent and child "Node" yield Node+ID+"1" and Node+ID+"2".
   */
  protected def getUnmappedParentColumnName(parentName: String, childName: String): String = {
    val columnName = s"$parentName${ConnectionBusConstants.ID}"
    if (parentName == childName) s"${columnName}1" else columnName
  }

  protected def getUnmappedChildColumnName(parentName: String, childName: String): String = {
    val columnName = s"$childName${ConnectionBusConstants.ID}"
    if (parentName == childName) s"${columnName}2" else columnName
  }

  /**
   * For a simple association the parent column is the parent's ID column; otherwise it is looked
   * up in the association's own column map under the unmapped parent column name.
   */
  override def getParentColumnName(association: ModelAssociationType): String = {
    if (isSimpleAssociation(association)) {
      getColumnName(association.parent.id, association.parent.name, ConnectionBusConstants.ID)
    } else {
      val columnName = getUnmappedParentColumnName(association.parent.name, association.child.name)
      getColumnName(association.id, association.name, columnName)
    }
  }

  /**
   * For a simple association the child reference lives in the parent's table as a column named
   * after the association.
   */
  override def getChildColumnName(association: ModelAssociationType): String = {
    if (isSimpleAssociation(association)) {
      getColumnName(association.parent.id, association.parent.name, association.name)
    } else {
      val columnName = getUnmappedChildColumnName(association.parent.name, association.child.name)
      getColumnName(association.id, association.name, columnName)
    }
  }

  def getColumnName(attribute: ModelAttributeType): String = {
    getColumnName(attribute.parent.id, attribute.parent.name, attribute.name)
  }

  def getColumnName(association: ModelAssociationType): String = {
    getColumnName(association.parent.id, association.parent.name, association.name)
  }

  def getOrCreateSystemTableColumnName(systemTableName: String, systemTableColumnName: String): String = {
    getOrCreateColumnName(systemTableColumnName, systemTableNamesToRealColumnNames.get(systemTableName)) {
      columnMap =>
        systemTableNamesToRealColumnNames(systemTableName) = columnMap
    }
  }

  def getOrCreateColumnName(metaObjectId: UUID, metaObjectName: String, attributeName: String): String = {
    getOrCreateColumnName(attributeName, objectIdsToRealColumnNames.get(metaObjectId)) {
      columnMap =>
        objectIdsToObjectNames(metaObjectId) = metaObjectName
        objectIdsToRealColumnNames(metaObjectId) = columnMap
    }
  }

  /**
   * f runs before the lookup so that a newly created map is registered and the object name is
   * recorded even when the column already exists. Uniqueness is checked only against the values of
   * this one map, so names are unique per table.
   */
  private def getOrCreateColumnName(attributeName: String, maybeExistingColumnMap: Option[ColumnMap])(f: ColumnMap => Unit): String = {
    val columnMap = maybeExistingColumnMap.getOrElse(new HashBiMap[String, String]())
    f(columnMap)

    columnMap.computeIfAbsent(attributeName, () => {
      createUniqueDatabaseName(columnMap.valueSet(), attributeName, getMaxDatabaseObjectNameLength)
    })
  }

  /**
   * Goes from table to model object name, from that name to exactly one object id (none or several
   * throw), and then from the column to the attribute through the reverse map.
   */
  def getModelColumnName(tableName: String, columnName: String): String = {
    def getObjectIdByName(objectName: String): UUID = {
      val objectIds = objectIdsToObjectNames.collect {
        case (id, name) if name == objectName => id
      }

      objectIds.toList match {
        case Nil =>
          throw new ConnectionBusRuntimeException(s"Could not find model guid entry for entity '$objectName'")
        case objectId :: Nil =>
          objectId
        case _ :: _ =>
          throw new ConnectionBusRuntimeException(s"More than one model guids entry found for entity '$objectName'")
      }
    }

    val metaObjectName = getModelObjectName(tableName)
    if (metaObjectName != null) {
      val columnMap = objectIdsToRealColumnNames.getOrElse(getObjectIdByName(metaObjectName),
        throw new ConnectionBusRuntimeException(s"Could not find columns for table '$tableName'"))
      columnMap.getKeyByValue(columnName)
    } else {
      throw new ConnectionBusRuntimeException(s"Could not find entity/association for table '$tableName'")
    }
  }

  /**
   * Overwrites any earlier database name for unmappedName, and creates the object's column map if
   * it is absent.
   */
  protected def updateColumnMapping(objectId: UUID, objectName: String, unmappedName: String, mappedName: String): Unit = {
    objectIdsToObjectNames(objectId) = objectName
    val columnMap = objectIdsToRealColumnNames.getOrElseUpdate(objectId, new HashBiMap[String, String])
    columnMap.put(unmappedName, mappedName)
  }

  /**
   * Returns None when no constraint name can be parsed from the message. Failures while resolving
   * the table or columns propagate as exceptions rather than becoming None.
   */
  def toUniqueConstraintViolationDetails(message: String, objectId: Long): Option[UniqueConstraintViolationDetails] = {

    def createDetails(ucName: String): Some[UniqueConstraintViolationDetails] = {
      val ucKey = getUniqueConstraintKeyByName(ucName)
      val objectName = getModelObjectName(ucKey.tableName)
      val memberNames = ucKey.columnNames.map(getModelColumnName(ucKey.tableName, _))
      Some(new UniqueConstraintViolationDetails(objectId, objectName, memberNames))
    }

    parseUniqueConstraintNameFromError(message)
      .flatMap(createDetails)
  }

  /**
   * Reverse of getTableName with the same precedence, with regular tables first.
   */
  def getModelObjectName(tableName: String): String = {
    Option(objectNamesToRealTableNames.getKeyByValue(tableName))
      .getOrElse(objectNamesToRemotePrimaryKeyTableNames.getKeyByValue(tableName))
  }

  def getUniqueConstraintKeyByName(uniqueConstraintName: String): UniqueConstraintKey

}
