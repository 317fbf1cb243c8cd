/*
 * Assigns database table, column, index and sequence names to model entities, associations,
 * attributes and system tables, and remembers each assignment so later lookups and reverse lookups
 * agree. Table names live in two bidirectional maps: one for ordinary tables and one for
 * remote-primary-key tables. Column names live in per-owner bidirectional column maps, keyed by
 * model object id or by system table name. The getOrCreate methods register a name if it is
 * missing. The plain get methods only read and throw ConnectionBusRuntimeException when a mapping
 * is absent, so a create call must come before the matching get. Raw names pass through
 * getDatabaseName, which shortens them to the database limit, replaces dots, adds any attempt
 * number and lowercases the result.
 */
package com.dravivo.connectionbus.mapping

import java.sql._
import java.util.{Calendar, Locale, UUID}

import com.dravivo.connectionbus.interfaces.core.meta.IMetaPrimitive
import com.dravivo.connectionbus.mapping.names.NameUtil
import com.dravivo.connectionbus.modelsynchronization.analysis.mapping.{Association, Attribute}
import com.dravivo.connectionbus.{ConnectionBusConstants, ConnectionBusRuntimeException}
import com.dravivo.datastorage.model.Model
import com.dravivo.systemwideinterfaces.core.meta.{IMetaAssociation, IMetaObject, IMetaPrimitive => IModelMetaPrimitive}

import scala.collection.concurrent.{Map => CMap}
import scala.jdk.CollectionConverters._

/**
  * The mapper creates names for database objects that are used to store objects from the Mx database in the target
  * data source.
  */
abstract class Mapper extends SqlExceptionHandling with TableMapper with ColumnMapper with SequenceMapper with IndexMapper
  with UniqueConstraintMapper with ForeignKeyConstraintMapper with MappingCacheUpdater with DbLimitChecker with SimpleAssociationHelpers {

  import Mapper.ColumnMap

  /**
   * Maps model entity or association names to their ordinary table names; being bidirectional lets
   * getModelObjectName go back from a table name to a model name.
   */
  private val objectNamesToRealTableNames = new HashBiMap[String, String]
  /**
   * Maps model names to their remote-primary-key tables; lookups in both directions use this map
   * only when the ordinary table map has no entry.
   */
  private val objectNamesToRemotePrimaryKeyTableNames = new HashBiMap[String, String]
  /**
   * Holds one column map per entity or association, keyed by its model id; each column map takes
   * unmapped attribute names to real column names.
   */
  private[mapping] val objectIdsToRealColumnNames: CMap[UUID, ColumnMap] = new java.util.concurrent.ConcurrentHashMap[UUID, ColumnMap].asScala
  /**
   * Filled by the private getOrCreateTableName; getModelColumnName searches its values to turn a
   * model object name back into an id.
   */
  private[mapping] val modelObjectIdsToObjectNames: CMap[UUID, String] = new java.util.concurrent.ConcurrentHashMap[UUID, String].asScala
  /**
   * Holds column maps for system tables, keyed by the system table name passed to
   * getOrCreateSystemTableColumnName.
   */
  private val systemTableNamesToRealColumnNames: CMap[String, ColumnMap] = new java.util.concurrent.ConcurrentHashMap[String, ColumnMap].asScala

  /**
   * Both version numbers stay 0 until the setters are called.
   */
  private var majorDatabaseVersion: Int = 0
  private var minorDatabaseVersion: Int = 0

  private[mapping] def getTableMappings: HashBiMap[String, String] = objectNamesToRealTableNames
  private[mapping] def getRemoteKeyTableMappings: HashBiMap[String, String] = objectNamesToRemotePrimaryKeyTableNames

  def getMinimumMajorVersion: Int
  def getMinimumMinorVersion: Int

  /**
   * Reads the column once to learn its runtime type, then reads Timestamp and Date values again
   * with a UTC calendar so the driver interprets them in UTC rather than the JVM default zone; all
   * other values are returned as first read.
   */
  def getObjectOfUnknownType(resultSet: ResultSet, columnIndex: Int): AnyRef = {
    resultSet.getObject(columnIndex) match {
      case timestamp: Timestamp => resultSet.getTimestamp(columnIndex, getUtcCalendar)
      case date: Date => resultSet.getDate(columnIndex, getUtcCalendar)
      case other => other
    }
  }

  /**
   * Resolves through the parent object's model GUID, so the parent's column map must already exist
   * and hold this attribute, or getColumnName throws.
   */
  final def getColumnName(metaPrimitive: IModelMetaPrimitive): String = {
    val metaObjectName: String = metaPrimitive.getParent.getName
    val columnName: String = metaPrimitive.getName
    getColumnName(metaPrimitive.getParent.getModelGUID, metaObjectName, columnName)
  }

  final def getColumnName(metaPrimitive: IMetaPrimitive): String =
    getColumnName(metaPrimitive.getParent.getModelGUID, metaPrimitive.getParent.getName, metaPrimitive.getName)

  def getOrCreateColumnName(attributeType: Model.ModelAttributeType): String =
    getOrCreateColumnName(attributeType.parent.id, attributeType.parent.name, attributeType.name)

  /**
   * A simple association is stored in the parent's table, so its parent column is the parent's own
   * ID column. Any other association has its own table keyed by the association's GUID, with a
   * column named from the parent and child names.
   */
  final def getParentColumnName(metaAssociation: IMetaAssociation): String = {
    if (isSimpleAssociation(metaAssociation)) {
      getColumnName(metaAssociation.getParent.getModelGUID, metaAssociation.getParent.getName,
        ConnectionBusConstants.ID)
    } else {
      val unmappedColumnName: String = getUnmappedParentColumnName(metaAssociation.getParent.getName, metaAssociation.getChild.getName)
      getColumnName(metaAssociation.getModelGUID, metaAssociation.getName, unmappedColumnName)
    }
  }

  /**
   * Same rule as the overload above, for the connection bus meta association interface.
   */
  final def getParentColumnName(metaAssociation: com.dravivo.connectionbus.interfaces.core.meta.IMetaAssociation): String = {
    if (isSimpleAssociation(metaAssociation)) {
      getColumnName(metaAssociation.getParent.getModelGUID, metaAssociation.getParent.getName,
        ConnectionBusConstants.ID)
    } else {
      val unmappedColumnName: String = getUnmappedParentColumnName(metaAssociation.getParent.getName, metaAssociation.getChild.getName)
      getColumnName(metaAssociation.getModelGUID, metaAssociation.getName, unmappedColumnName)
    }
  }

  def getOrCreateParentColumnName(associationType: Model.ModelAssociationType): String =
    getOrCreateParentColumnName(associationType.id, associationType.name, associationType.parent.id,
      associationType.parent.name, associationType.child.name)

  /**
   * Registers names as it resolves them; a simple association maps the parent's ID column under
   * the parent's id, while others map a derived column under the association's id.
   */
  final def getOrCreateParentColumnName(associationId: UUID, associationName: String, parentId: UUID, parentName: String,
                                        childName: String): String = {
    if (isSimpleAssociation(associationName)) {
      getOrCreateColumnName(parentId, parentName, ConnectionBusConstants.ID)
    } else {
      val unmappedColumnName: String = getUnmappedParentColumnName(parentName, childName)
      getOrCreateColumnName(associationId, associationName, unmappedColumnName)
    }
  }

  /**
   * Example: parent "Order", child "Line" gives "Order" plus ConnectionBusConstants.ID. A
   * self-reference with parent and child "Node" gives the same shape plus "1", so it cannot clash
   * with the child column, which gets "2".
   */
  private[mapping] def getUnmappedParentColumnName(parentName: String, childName: String): String = {
    val columnName = parentName + ConnectionBusConstants.ID
    // If this is a reference to the same kind of object, append a '1' to differentiate between parent and child id's
    if (parentName == childName)
      return columnName + "1"
    columnName
  }

  /**
   * In a simple association the child reference is a column of the parent's table named after the
   * association itself; otherwise the association's own table holds a column derived from the
   * child name.
   */
  final def getChildColumnName(metaAssociation: IMetaAssociation): String = {
    if (isSimpleAssociation(metaAssociation)) {
      getColumnName(metaAssociation.getParent.getModelGUID, metaAssociation.getParent.getName,
        metaAssociation.getName)
    } else {
      val unmappedColumnName: String = getUnmappedChildColumnName(metaAssociation.getParent.getName, metaAssociation.getChild.getName)
      getColumnName(metaAssociation.getModelGUID, metaAssociation.getName, unmappedColumnName)
    }
  }

  final def getChildColumnName(metaAssociation: com.dravivo.connectionbus.interfaces.core.meta.IMetaAssociation): String = {
    if (isSimpleAssociation(metaAssociation)) {
      getColumnName(metaAssociation.getParent.getModelGUID, metaAssociation.getParent.getName,
        metaAssociation.getName)
    } else {
      val unmappedColumnName: String = getUnmappedChildColumnName(metaAssociation.getParent.getName, metaAssociation.getChild.getName)
      getColumnName(metaAssociation.getModelGUID, metaAssociation.getName, unmappedColumnName)
    }
  }

  def getOrCreateChildColumnName(associationType: Model.ModelAssociationType): String =
    getOrCreateChildColumnName(associationType.id, associationType.name, associationType.parent.id,
      associationType.parent.name, associationType.child.name)

  /**
   * Mirrors getOrCreateParentColumnName, but a simple association's column is keyed by the
   * association name inside the parent's column map.
   */
  final def getOrCreateChildColumnName(associationId: UUID, associationName: String, parentId: UUID, parentName: String,
                                       childName: String): String = {
    if (isSimpleAssociation(associationName)) {
      getOrCreateColumnName(parentId, parentName, associationName)
    } else {
      val unmappedColumnName: String = getUnmappedChildColumnName(parentName, childName)
      getOrCreateColumnName(associationId, associationName, unmappedColumnName)
    }
  }

  def getOrCreatePkIndexName(associationType: Model.ModelAssociationType): String =
    getOrCreatePkIndexName(associationType.id, associationType.name, associationType.parent.name, associationType.child.name)

  /**
   * Builds the child column from the child name; for a self-reference the suffix "2" pairs with
   * the parent's "1".
   */
  private[mapping] def getUnmappedChildColumnName(parentName: String, childName: String): String = {
    val columnName = childName + ConnectionBusConstants.ID
    // If this is a reference to the same kind of object, append a '2' to differentiate between parent and child id's
    if (parentName == childName)
      return columnName + "2"
    columnName
  }

  /**
   * Builds the sequence name from the entity's table name and the attribute's column name.
   */
  final def getSequenceName(attribute: Attribute): String =
    getSequenceName(attribute.getEntity.tableName, attribute.getColumnName)

  /**
   * Derived directly with attempt 1 instead of being stored in a column map; getColumnName falls
   * back to it for the sub-meta-object-name attribute.
   */
  def getMappedSubMetaObjectNameColumnName: String = getDatabaseName("submetaobjectname")

  /**
   * Returns no message by default; subclasses can translate specific error codes and SQL states.
   */
  def getUserFriendlyMessage(errorCode: Int, sqlState: String): Option[String] = None

  final def shortenName(name: String): String = NameUtil.shortenName(name, getMaxDatabaseObjectNameLength)

  /**
   * Hands out a clone because Calendar is mutable; sharing the single instance would let one
   * caller's changes reach another.
   */
  protected final def getUtcCalendar: Calendar = Mapper.utcCalendar.clone.asInstanceOf[Calendar]

  final def getMajorDatabaseVersion: Int = majorDatabaseVersion

  final def setMajorDatabaseVersion(majorDatabaseVersion: Int): Unit = {
    this.majorDatabaseVersion = majorDatabaseVersion
  }

  final def getMinorDatabaseVersion: Int = minorDatabaseVersion

  final def setMinorDatabaseVersion(minorDatabaseVersion: Int): Unit = {
    this.minorDatabaseVersion = minorDatabaseVersion
  }

  /**
   * The maximum identifier length of the target database, used by every shortening step.
   */
  protected def getMaxDatabaseObjectNameLength: Int

  /**
    * Generates a valid database name for a certain model name
    *
    * @param modelName the model name to generate the name for
    * @param attempt   the nth time we're trying to get a name (starting with 1).
    *                  This number is appended to the name, and the name is shortened for a number being appended
    */
  def getDatabaseName(modelName: String, attempt: Int): String =
    getDatabaseName(modelName, getMaxDatabaseObjectNameLength, attempt)

  def getDatabaseName(modelName: String): String = getDatabaseName(modelName, getMaxDatabaseObjectNameLength, 1)

  /**
   * For attempt 1 or lower there is no suffix. For a later attempt the name is shortened to leave
   * room for the digits. Example: limit 30, attempt 12 shortens to 28 characters, then appends
   * "12", giving 30. Dots are replaced after shortening, so "Module.Entity" becomes
   * "module$entity" with no change in length.
   */
  protected def getDatabaseName(unmappedName: String, maxNameLength: Int = getMaxDatabaseObjectNameLength, attempt: Int): String = {
    val (newMaxLength, newAttempt) = if (attempt > 1) {
      // if we still haven't found a working name, we must start adding more characters
      (maxNameLength - attempt.toString.length, Some(attempt))
    } else {
      (maxNameLength, None)
    }

    val normalizedName = NameUtil.shortenName(unmappedName, newMaxLength).replace('.', '$')
    newAttempt.map(normalizedName + _).getOrElse(normalizedName).toLowerCase(Locale.ENGLISH)
  }

  /**
   * Prefers the ordinary table and falls back to the remote-primary-key table; if neither map has
   * the name, the result is whatever that second get returns for a missing key.
   */
  override def getTableName(modelName: String): String = {
    Option(objectNamesToRealTableNames.get(modelName))
      .getOrElse(objectNamesToRemotePrimaryKeyTableNames.get(modelName))
  }

  /**
   * A simple association has no table of its own, so it resolves to the parent's table.
   */
  override def getTableName(metaAssociation: IMetaAssociation): String = {
    if (isSimpleAssociation(metaAssociation)) {
      getTableName(metaAssociation.getParent)
    } else {
      getTableName(metaAssociation.getName)
    }
  }

  override def getTableName(metaObject: IMetaObject): String = getTableName(metaObject.getName)

  override def getTableName(metaAssociation: com.dravivo.connectionbus.interfaces.core.meta.IMetaAssociation): String = {
    if (isSimpleAssociation(metaAssociation)) {
      getTableName(metaAssociation.getParent)
    } else {
      getTableName(metaAssociation.getName)
    }
  }

  override def getTableName(metaObject: com.dravivo.connectionbus.interfaces.core.meta.IMetaObject): String = getTableName(metaObject.getName)

  override def getRemotePrimaryKeyTableName(modelName: String): String = objectNamesToRemotePrimaryKeyTableNames.get(modelName)

  /**
   * A remote-primary-key table uses "$" plus the normalized name "pk" as a suffix and is stored in
   * its own map, so the same model name can have both kinds of table.
   */
  override def getOrCreateTableName(modelName: String, remotePrimaryKeyTable: Boolean = false): String = {
    if (remotePrimaryKeyTable) {
      val suffix: String = "$" + getDatabaseName("pk")
      getOrCreateMappedElementName(modelName, modelName, suffix, objectNamesToRemotePrimaryKeyTableNames,
        isPrefix = false)
    } else {
      getOrCreateMappedElementName(modelName, modelName, "", objectNamesToRealTableNames,
        isPrefix = false)
    }
  }

  override def getOrCreateTableName(entityType: Model.ModelEntityType): String = {
    // Only a query-based remote entity source can ask for a remote-primary-key table; every other
    // source uses the ordinary table map.
    def hasRemotePrimaryKey: Boolean = entityType.entitySource match {
      case source: Model.ModelQueryBasedRemoteEntitySource => source.hasRemotePrimaryKey
      case _ => false
    }

    getOrCreateTableName(entityType.id, entityType.name, hasRemotePrimaryKey)
  }

  override def getOrCreateTableName(association: Model.ModelAssociationType): String =
    getOrCreateTableName(association.id, association.name, remotePrimaryKeyTable = false)

  private def getOrCreateTableName(modelId: UUID, modelName: String, remotePrimaryKeyTable: Boolean): String = {
    // Records or overwrites the id-to-name entry before the name is created, so getModelColumnName
    // can later turn the name back into this id.
    modelObjectIdsToObjectNames(modelId) = modelName
    getOrCreateTableName(modelName, remotePrimaryKeyTable)
  }

  // Retrieves the column name for an attribute
  override def getColumnName(objectId: UUID, objectName: String, attributeName: String): String = {
    val columnMap: ColumnMap = objectIdsToRealColumnNames.getOrElse(objectId,
      throw new ConnectionBusRuntimeException(s"Could not find column map for entity '$objectName'"))
    // The column naming the specialization of each row is in the table of a generalization, but in no column map.
    val name: String = Option(columnMap.get(attributeName))
      .orElse(Option.when(attributeName == Model.SubMetaObjectNameAttributeName)(getMappedSubMetaObjectNameColumnName)).orNull
    // Reached when the attribute is neither in the map nor the special sub-meta-object-name
    // attribute; the message includes the whole map to help diagnose the failure.
    if (name == null) {
      throw new ConnectionBusRuntimeException(s"Could not find attribute '$attributeName' in column map for entity '$objectName', map = $columnMap")
    }
    name
  }

  /**
   * Same parent-column rule as the meta-association overloads, but keyed by the model
   * association's id; it throws instead of registering.
   */
  override def getParentColumnName(association: Model.ModelAssociationType): String = {
    if (isSimpleAssociation(association)) {
      getColumnName(association.parent.id, association.parent.name, ConnectionBusConstants.ID)
    } else {
      val unmappedColumnName: String = getUnmappedParentColumnName(association.parent.name, association.child.name)
      getColumnName(association.id, association.name, unmappedColumnName)
    }
  }

  /**
   * Same child-column rule, resolving to the association-named column in the parent's map for
   * simple associations.
   */
  override def getChildColumnName(association: Model.ModelAssociationType): String = {
    if (isSimpleAssociation(association)) {
      getColumnName(association.parent.id, association.parent.name, association.name)
    } else {
      val unmappedColumnName: String = getUnmappedChildColumnName(association.parent.name, association.child.name)
      getColumnName(association.id, association.name, unmappedColumnName)
    }
  }

  def getColumnName(attribute: Model.ModelAttributeType): String =
    getColumnName(attribute.parent.id, attribute.parent.name, attribute.name)

  def getColumnName(association: Model.ModelAssociationType): String =
    getColumnName(association.parent.id, association.parent.name, association.name)

  /**
    * Returns the name for a system table column name. For example the '_classname' column on system.UserRoles.
    *
    * @param systemTableName the name of the system table, for example: 'system.userroles'.
    * @return the name for this column name
    */
  def getOrCreateSystemTableColumnName(systemTableName: String, systemTableColumnName: String): String =
    // Passes a callback that stores the column map under the system table name, so a map created
    // on first use is cached.
    getOrCreateColumnName(systemTableColumnName, systemTableNamesToRealColumnNames.get(systemTableName))(columnMap =>
      systemTableNamesToRealColumnNames(systemTableName) = columnMap)

  def getOrCreateColumnName(metaObjectId: UUID, metaObjectName: String, attributeName: String): String = {
    getOrCreateColumnName(attributeName, objectIdsToRealColumnNames.get(metaObjectId))(columnMap =>
      objectIdsToRealColumnNames(metaObjectId) = columnMap)
  }

  /**
   * The callback runs before the name is created. This way a new map is already in the cache, and
   * the name added next goes into that same cached instance.
   */
  private def getOrCreateColumnName(attributeName: String, maybeExistingColumnMap: Option[ColumnMap])(f: ColumnMap => Unit): String = {
    val columnMap = maybeExistingColumnMap.getOrElse(new ColumnMap)
    f(columnMap)
    getOrCreateMappedElementName(attributeName, attributeName, "", columnMap, isPrefix = false)
  }

  def getModelColumnName(tableName: String, columnName: String): String = {
    // Scans every id-to-name entry in linear time; zero matches or more than one match both throw,
    // because the reverse lookup needs exactly one id.
    def getModelObjectIdByName(objectName: String): UUID = {
      val objectIds = modelObjectIdsToObjectNames.collect { case (key, value) if value == objectName => key }.toList
      objectIds match {
        case id :: Nil => id
        case Nil => throw new ConnectionBusRuntimeException(s"Could not find model guid entry for entity '$objectName'")
        case _ => throw new ConnectionBusRuntimeException(s"More than one model guids entry found for entity '$objectName'")
      }
    }

    // Reverse lookup chain: table name to model object name, then to its unique id, then to its
    // column map, then from the real column name back to the attribute name.
    val modelObjectName: String = getModelObjectName(tableName)
    if (modelObjectName == null) {
      throw new ConnectionBusRuntimeException(s"Could not find entity/association for table '$tableName'")
    }
    val columnMap: ColumnMap = objectIdsToRealColumnNames.getOrElse(getModelObjectIdByName(modelObjectName),
      throw new ConnectionBusRuntimeException(s"Could not find columns for table '$tableName'"))
    columnMap.getKeyByValue(columnName)
  }

  private[mapping] final def updateColumnMapping(objectId: UUID, unmappedName: String, mappedName: String): Unit = {
    // Creates the column map on demand; put replaces any earlier mapped name for the same unmapped
    // name.
    val columnMap: ColumnMap = objectIdsToRealColumnNames.getOrElseUpdate(objectId, new ColumnMap)
    columnMap.put(unmappedName, mappedName)
  }

  def getModelObjectName(tableName: String): String = {
    Option(objectNamesToRealTableNames.getKeyByValue(tableName))
      .getOrElse(objectNamesToRemotePrimaryKeyTableNames.getKeyByValue(tableName))
  }

  /**
   * Cascading deletes are on by default; subclasses may decide per association.
   */
  def useCascadingDeletes(association: Association): Boolean = true

}

object Mapper {
  private type ColumnMap = HashBiMap[String, String]

  /**
   * The one shared UTC calendar; only clones are handed out, through getUtcCalendar.
   */
  private val utcCalendar: Calendar = Calendar.getInstance(java.util.TimeZone.getTimeZone("UTC"), Locale.getDefault)

  /**
   * Translates a primitive type to a java.sql.Types code. Enum, String and HashString all become
   * NVARCHAR; Currency and Float both become DOUBLE; Long and AutoNumber both become BIGINT. Any
   * type not listed throws ConnectionBusRuntimeException.
   */
  def getSqlColumnType(attributeType: IMetaPrimitive.PrimitiveType): Int = {
    attributeType match {
      case IMetaPrimitive.PrimitiveType.Boolean  => Types.BOOLEAN
      case IMetaPrimitive.PrimitiveType.DateTime => Types.TIMESTAMP
      case IMetaPrimitive.PrimitiveType.Decimal  => Types.DECIMAL
      case IMetaPrimitive.PrimitiveType.Enum     => Types.NVARCHAR
      case IMetaPrimitive.PrimitiveType.Currency => Types.DOUBLE
      case IMetaPrimitive.PrimitiveType.Float    => Types.DOUBLE
      case IMetaPrimitive.PrimitiveType.Integer  => Types.INTEGER
      case IMetaPrimitive.PrimitiveType.HashString | IMetaPrimitive.PrimitiveType.String   => Types.NVARCHAR
      case IMetaPrimitive.PrimitiveType.Long                                    => Types.BIGINT
      case IMetaPrimitive.PrimitiveType.Binary                                  => Types.LONGVARBINARY
      case IMetaPrimitive.PrimitiveType.AutoNumber                              => Types.BIGINT
      case _ => throw new ConnectionBusRuntimeException(s"Attribute type '${attributeType.name}' isn't supported by the connection bus.")
    }
  }
}
