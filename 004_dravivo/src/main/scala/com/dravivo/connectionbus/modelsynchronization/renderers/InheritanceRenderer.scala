/*
 * Plans the SQL commands that restructure stored rows when an entity's inheritance changes between
 * the database and the model. It gives each table's row ids to new super-table rows, deletes
 * super-table and association rows that no longer apply, and copies system attribute columns
 * between tables. render orders the table changes twice: sub tables first for removals, super
 * tables first for additions. Every step only appends rendered commands to the caller's list,
 * except getCurrentSpecializationIds, which queries the database right away. Insert target terms
 * and select columns are always added in pairs so the two lists line up by position.
 */
package com.dravivo.connectionbus.modelsynchronization.renderers

import java.sql.Timestamp
import java.text.{ParseException, SimpleDateFormat}
import com.dravivo.basis.connectionbus.modelsynchronization.SQLCommand
import com.dravivo.connectionbus.ConnectionBusConstants.ID
import com.dravivo.connectionbus.ConnectionBusRuntimeException
import com.dravivo.connectionbus.IdentifierPool
import com.dravivo.connectionbus.connections.jdbc.JdbcDataStore
import com.dravivo.connectionbus.connections.jdbc.rendering.IOqlRenderer
import com.dravivo.connectionbus.mapping.Mapper
import com.dravivo.connectionbus.modelsynchronization.changeinfo.databaserepresentation.{Column, Table}
import com.dravivo.connectionbus.modelsynchronization.changeinfo.{InheritanceInfo, TableChangeInfo}
import com.dravivo.connectionbus.modelsynchronization.renderers.ddlrenderers.DdlRenderer
import com.dravivo.connectionbus.modelsynchronization.SqlCommandImpl
import com.dravivo.connectionbus.retrieve.query.oql._
import com.dravivo.connectionbus.retrieve.query.oql.WhereClause._
import com.dravivo.connectionbus.retrieve.query.oql.WhereTerm._
import com.dravivo.datastorage.query.expressions.{AnonymousParameter, Attr, EqualTo}
import com.dravivo.datastorage.query.plans.{From, Select, Table => MdaTable}
import com.dravivo.shared.util.StringUtils
import java.util.TimeZone
import com.dravivo.connectionbus.modelsynchronization.changeinfo.InheritanceAssociationInfo
import java.sql.Types

import com.dravivo.core.internal.ICore

import scala.annotation.varargs
import scala.collection.mutable
import scala.jdk.CollectionConverters._
import scala.util.{Success, Failure, Using}

/**
 * Static helpers: the primary-key lookup, the IN-subquery delete builder and the walks up
 * inheritance chains. The lengths of the three date patterns are 19, 16 and 10 characters.
 */
object InheritanceRenderer {
  private val DeleteState: String = "Deleted"
  private val DateFormatSeconds: String = "yyyy-MM-dd HH:mm:ss"
  private val DateFormatMinutes: String = "yyyy-MM-dd HH:mm"
  private val DateFormatDate: String = "yyyy-MM-dd"
  private val UTC: String = "UTC"
  /**
   * These lengths serve as match patterns in convertToTimeStamp, which picks a date pattern by the
   * length of the default value.
   */
  private val DateFormatSecondsLength: Int = DateFormatSeconds.length
  private val DateFormatMinutesLength: Int = DateFormatMinutes.length
  private val DateFormatDateLength: Int = DateFormatDate.length

  /**
   * Only single-column primary keys are accepted. An empty or composite key throws, and the
   * message reports the table name and the number of key columns found.
   */
  def getPrimaryKeyColumn(table: Table): Column = {
    val columns = table.getPrimaryKey.getColumns.asScala.toList
    columns match {
      case column :: Nil => column
      case _ => throw new ConnectionBusRuntimeException(
        "Expected one primary key column for table " + table.getTableName + " but found " + columns.length + ".")
    }
  }

  /**
   * Builds DELETE FROM superTableName WHERE c1 IN (SELECT subId FROM subTable) OR c2 IN (...),
   * with one OR branch for each given super column. A row is removed when any of those columns
   * holds an id of the sub table.
   */
  @varargs
  private def getDeleteQuery(idColumnOfSubTable: Column, superTableName: String, idColumnsOfSuperTable: Column*) = {
    val whereClause = new WhereClause(WhereClauseOperatorType.OR)
    def createWhereTerm(superIdColumn: String) = {
      val leftLocation = new SelectorLocation(superIdColumn)
      val rightLocation = getSelectQuery(idColumnOfSubTable)
      new WhereTerm(WhereTermOperatorType.IN, leftLocation, rightLocation)
    }
    // Each super column gets its own subquery object, built by getSelectQuery, rather than one
    // shared subquery.
    idColumnsOfSuperTable.map(_.getColumnName)
        .map(createWhereTerm)
        .foreach(whereClause.addItem)

    val deleteQuery = new DeleteQuery
    deleteQuery.setLocation(new FromLocation(superTableName))
    deleteQuery.setWhereClause(whereClause)
    deleteQuery
  }

  /**
   * Wraps SELECT column FROM column's own table as a subquery. The table comes from the Column, so
   * it is the sub table that owns the id column.
   */
  private def getSelectQuery(column: Column) = {
    val selectQuery = new SelectQuery
    val selectColumns = new SelectColumns(new SelectorLocation(column.getColumnName))
    selectQuery.setSelectColumns(selectColumns)
    selectQuery.setFrom(new FromClause(new FromLocation(column.getTable.getTableName)))
    new SubQuery(selectQuery)
  }

  /**
   * Walks up the chain starting at the direct super of dbInheritanceInfo, not at that info itself.
   * For a chain C extends B extends A with info for C, the name "A" yields true and "C" yields
   * false. A null info or a missing super yields false.
   */
  def isInHierarchy(modelTableName: String, dbInheritanceInfo: InheritanceInfo): Boolean = {
    val maybeSuperInheritanceInfo = Option(dbInheritanceInfo).flatMap(info => Option(info.getSuperInheritanceInfo))
    val isSameTable = maybeSuperInheritanceInfo.exists(info => modelTableName == info.getTable.getTableName)
    isSameTable || maybeSuperInheritanceInfo.exists(superInfo => isInHierarchy(modelTableName, superInfo))
  }

  /**
   * True when any ancestor of the model entity, at any depth, also appears among the database
   * entity's ancestors, both matched by table name. A null model info gives false.
   */
  def doModelAndDbHaveCommonSuperEntities(tableChangeInfo: TableChangeInfo): Boolean = {
    def haveCommon(modelInfo: InheritanceInfo): Boolean = {
      val maybeSuperModelInfo = Option(modelInfo.getSuperInheritanceInfo)
      val inHierarchy = maybeSuperModelInfo.map(_.getTable.getTableName).exists(isInHierarchy(_, tableChangeInfo.dbInheritanceInfo))
      inHierarchy || maybeSuperModelInfo.exists(haveCommon)
    }
    Option(tableChangeInfo.modelInheritanceInfo).exists(haveCommon)
  }
}

/**
 * Renders inheritance changes against one JDBC data store, using its mapper, query renderer and
 * core, and allocating new ids from identifierPool.
 */
class InheritanceRenderer(dataStore: JdbcDataStore, ddlRenderer: DdlRenderer, identifierPool: IdentifierPool) {

  import InheritanceRenderer._

  protected def getDmlRenderer: IOqlRenderer = dmlRenderer

  protected def getDdlRenderer: DdlRenderer = ddlRenderer

  protected[renderers] def getMapper: Mapper = mapper

  /**
   * An overridable hook. Here the select query becomes the row source of the INSERT ... SELECT.
   */
  protected def setInsertQuerySource(insertQuery: InsertQuery, selectQuery: SelectQuery): Unit = {
    insertQuery.setInsertSelectQuery(selectQuery)
  }

  /**
   * Taken once from the data store when the renderer is built.
   */
  private val mapper: Mapper = dataStore.getMapper
  private val dmlRenderer: IOqlRenderer = dataStore.getQueryRenderer
  private val core: ICore = dataStore.getCore

  /**
   * Creates the three helper renderers for each call and passes this renderer to them, so they can
   * call back into its protected and package-visible members. Commands are appended to the
   * caller's list in the order they must run.
   */
  protected def render(commands: java.util.List[SQLCommand], tableChangeInfoCol: java.util.Collection[TableChangeInfo]): Unit = {

    val deleteInheritanceRenderer: DeleteInheritanceRenderer = new DeleteInheritanceRenderer(this)
    val addInheritanceRenderer: AddInheritanceRenderer = new AddInheritanceRenderer(this)
    val moveInheritanceRenderer: MoveInheritanceRenderer = new MoveInheritanceRenderer(this)

    val tableChangeInfos = tableChangeInfoCol.asScala.toList

    // The sub-first list comes from database inheritance, so it follows the hierarchy being
    // removed. The super-first list comes from model inheritance, so it follows the hierarchy
    // being built.
    val tciSubObjects = getTableChangeInfoListStartWithSubObjects(tableChangeInfos)
    val tciSuperObjects = getTableChangeInfoListStartWithSuperObjects(tableChangeInfos)

    // Super rows are deleted before the inheritance itself is dropped or moved. A change flagged
    // for both delete and move only takes the delete branch.
    def handleSubObjects(tci: TableChangeInfo): Unit = {
      if (tci.removeSuperRows) deleteSuperTableRows(tci, commands)
      if (tci.deleteInheritance) {
        deleteInheritanceRenderer.deleteInheritance(tci, commands)
      } else if (tci.moveInheritance) {
        moveInheritanceRenderer.deleteOldInheritance(ddlRenderer, tci, commands)
      }
    }
    tciSubObjects.foreach(handleSubObjects)
    // With super tables handled first, each super table already has its rows before its sub tables
    // add rows or reference them.
    def handleSuperObjects(tci: TableChangeInfo): Unit = {
      if (tci.addInheritance) {
        addInheritanceRenderer.addInheritance(tci, commands)
      } else if (tci.moveInheritance) {
        moveInheritanceRenderer.addNewInheritance(ddlRenderer, tci, commands)
      }
    }
    // This ALWAYS should be done after the deleteInheritance and the moveInheritance
    tciSuperObjects.foreach(handleSuperObjects)
  }

  /**
   * For each super column except the sub-object name column, and only when it has a non-empty
   * default, adds an insert target together with a select expression in the same position. An
   * auto-number column selects nextvalue of its mapped sequence; any other column selects its
   * default value, cast by getCastObject. Columns with an empty default get no term at all.
   */
  protected def copyDefaultValuesAndAddAutoNumbers(superModelTable: Table, selectColumns: SelectColumns, insertTerms: InsertTerms): Unit = {

    def isSubMetaObjectColumn(columnName: String) =
      columnName == mapper.getMappedSubMetaObjectNameColumnName

    superModelTable.getColumns().asScala.foreach(column => {
      // The sub-object name column is skipped because the callers already fill it with the
      // entity's name.
      val defaultValueExist: Boolean = !isSubMetaObjectColumn(column.getColumnName) && StringUtils.isNotEmpty(column.getDefaultValue)
      if (defaultValueExist) {
        insertTerms.addTerm(new UpdateTerm(new SelectorLocation(column.getColumnName)))
        // Only auto-number columns that also have a non-empty default reach this branch.
        val selectColumn: SelectColumnBase = if (column.isAutoNumber) {
          val exFunction: ExtendedFunction = new ExtendedFunction("nextvalue")
          val sequenceName = mapper.getSequenceName(superModelTable.getTableName, column.getColumnName)
          exFunction.addItem(new ValueString(sequenceName))
        }
        else {
         ValueUnknown.getInstanceWithValue(getCastObject(column.getType, column.getDefaultValue))
        }
        selectColumns.addColumns(selectColumn)
      }
    })
  }

  /**
   * Renders INSERT INTO superModelTable (superId, subObjectName, defaults...) SELECT id,
   * subMetaObjectColumn, ... FROM dbTable ORDER BY id. Each existing sub row gets a super row with
   * the same id. System attributes are not copied here; only the highest super table gets them.
   */
  protected[renderers] def addRowsToSuperTable(commands: java.util.List[SQLCommand], dbTable: Table, idColumn: Column,
    subMetaObjectColumn: SelectColumn, superModelTable: Table, superIdColumnName: String): Unit = {

    val selectColumns: SelectColumns = new SelectColumns
    val insertQuery: InsertQuery = new InsertQuery
    insertQuery.setLocation(new FromLocation(superModelTable.getTableName))
    val insertTerms: InsertTerms = insertQuery.getInsertTerms

    // The first target pairs with the first select column (the sub table id), and the second pairs
    // with the sub-object name. Keep the two lists in step.
    insertTerms.addTerm(new UpdateTerm(new SelectorLocation(superIdColumnName)))
    val idSelectorLocation: SelectorLocation = new SelectorLocation(idColumn.getColumnName)
    selectColumns.addColumns(idSelectorLocation)

    insertTerms.addTerm(new UpdateTerm(new SelectorLocation(getMapper.getMappedSubMetaObjectNameColumnName)))
    selectColumns.addColumns(subMetaObjectColumn)

    copyDefaultValuesAndAddAutoNumbers(superModelTable, selectColumns, insertTerms)
    val selectQuery: SelectQuery = new SelectQuery
    selectQuery.setSelectColumns(selectColumns)
    selectQuery.setFrom(new FromClause(new FromLocation(dbTable.getTableName)))

    // The rows are read in ascending id order, which also orders any sequence values drawn by
    // nextvalue.
    val orderByTerms: OrderByTerms = new OrderByTerms
    orderByTerms.addTerm(idSelectorLocation)
    selectQuery.setOrderByTerms(orderByTerms)
    setInsertQuerySource(insertQuery, selectQuery)

    val sqlCommand: SQLCommand = new SqlCommandImpl(getDmlRenderer.render(insertQuery))
    commands.add(sqlCommand)
  }

  /**
   * Like addRowsToSuperTable, but it also copies the owner, changedBy, createdDate and changedDate
   * columns from the sub table into the topmost super table.
   */
  private def addRowsToHighestSuperTable(commands: java.util.List[SQLCommand], idColumn: Column,
    dbInheritanceInfo: InheritanceInfo, superModelInheritanceInfo: InheritanceInfo,
    superTableIdColumn: Column, subMetaObjectColumn: SelectColumn): Unit = {

    val selectColumns: SelectColumns = new SelectColumns

    val superModelTable: Table = superModelInheritanceInfo.getTable
    val superTableName = superModelTable.getTableName
    val subTable: Table = dbInheritanceInfo.getTable
    val idSelectorLocation: SelectorLocation = new SelectorLocation(idColumn.getColumnName)

    val insertQuery = new InsertQuery
    insertQuery.setLocation(new FromLocation(superTableName))
    val insertTerms: InsertTerms = insertQuery.getInsertTerms

    // The order is id, sub-object name, system attributes, then defaults. Each helper appends a
    // target and its select column together, so positions stay matched.
    addIdAndSubMetaObjectNameColumns(superTableIdColumn, subMetaObjectColumn, selectColumns, insertTerms, idSelectorLocation)
    addSystemAttributes(selectColumns, superModelTable, subTable, insertTerms)
    copyDefaultValuesAndAddAutoNumbers(superModelTable, selectColumns, insertTerms)
    val selectQuery: SelectQuery = new SelectQuery
    selectQuery.setSelectColumns(selectColumns)
    selectQuery.setFrom(new FromClause(new FromLocation(dbInheritanceInfo.getTable.getTableName)))
    val orderByTerms: OrderByTerms = new OrderByTerms
    orderByTerms.addTerm(idSelectorLocation)
    selectQuery.setOrderByTerms(orderByTerms)
    setInsertQuerySource(insertQuery, selectQuery)
    val sqlCommand: SQLCommand = new SqlCommandImpl(getDmlRenderer.render(insertQuery))
    commands.add(sqlCommand)
  }

  /**
   * Turns a textual default into a value for the insert. A value wrapped in [% and %] is resolved
   * as a token in a system context, and a Calendar result becomes a Timestamp. Other values are
   * converted by JDBC type: DECIMAL and DOUBLE accept a comma as the decimal separator ("3,5"
   * becomes 3.5), and INTEGER and BIGINT throw NumberFormatException on such text.
   */
  protected def getCastObject(columnType: Int, defaultValue: String): Any = {

    def isTokenType= defaultValue.startsWith("[%") && defaultValue.endsWith("%]")

    if (isTokenType) {
      val resolvedValue = core.resolveTokens(core.createSystemContext(), defaultValue)
      resolvedValue match {
        case calendar: java.util.Calendar => new Timestamp(calendar.getTime.getTime)
        case _ => resolvedValue
      }
    }
    else {
      // Only the DECIMAL and DOUBLE cases use this comma-normalised form. INTEGER, BIGINT and
      // TIMESTAMP parse the raw string.
      def formattedDefaultValue = if (defaultValue.contains(",")) defaultValue.replace(",", ".") else defaultValue

      columnType match {
        case Types.INTEGER => defaultValue.toInt
        case Types.DECIMAL => BigDecimal(formattedDefaultValue)
        case Types.DOUBLE => convertToDouble(formattedDefaultValue).orNull
        case Types.TIMESTAMP => convertToTimeStamp(defaultValue).orNull
        // Accepts true or false in any letter case; any other text becomes false.
        case Types.BOOLEAN => defaultValue.toBooleanOption.getOrElse(false)
        case Types.BIGINT => defaultValue.toLong
        case _ => defaultValue
      }
    }
  }

  /**
   * The text "NaN" parses to a double but is rejected with a warning. Unparseable text gives None
   * with no warning. Either way the caller gets null.
   */
  private def convertToDouble(defaultValue: String): Option[Double] =
    defaultValue.toDoubleOption match {
        case result if result.exists(_.isNaN) => warn(s"Float/currency string value '$defaultValue' resolved to Not a Number. Did not copy default value.")
        case result => result
    }

  /**
   * Parses in UTC, so a 10-character date-only value becomes midnight UTC. A ParseException is
   * logged with its cause and gives None.
   */
  private def convertToTimeStamp(defaultValue: String) = {
    try {
      def toTimestamp(df: String) = {
        val sdf = new SimpleDateFormat(df)
        sdf.setTimeZone(TimeZone.getTimeZone(UTC))
        Some(new Timestamp(sdf.parse(defaultValue).getTime))
      }

      // The pattern is chosen by length alone: 19 characters uses the seconds pattern, 16 the
      // minutes pattern and 10 the date pattern. Any other length gives None.
      def timeStamp = defaultValue.length match {
        case DateFormatSecondsLength => toTimestamp(DateFormatSeconds)
        case DateFormatMinutesLength => toTimestamp(DateFormatMinutes)
        case DateFormatDateLength => toTimestamp(DateFormatDate)
        case _ => None
      }

      // A length that matches none of the patterns is logged and yields None, which
      // convertToTimeStamp's caller turns into null.
      timeStamp.orElse(warn(s"Could not determine date format of '$defaultValue'. Did not copy default value."))
    }
    catch {
      case ex: ParseException => warn(s"Failed to parse date default value '$defaultValue'", Some(ex))
    }
  }

  /**
   * Logs to the "ConnectionBus" logger, with the exception when one is given. It returns None so
   * callers can use it directly as an empty Option result.
   */
  private def warn(msg: String, ex: Option[Exception] = None): None.type = {
    val logger = core.getLogger("ConnectionBus")
    ex.fold(logger.warn(msg))(ex => logger.warn(msg, ex))
    None
  }

  private def addIdAndSubMetaObjectNameColumns(superTableIdColumn: Column, subMetaObjectColumn: SelectColumn,
                       selectColumns: SelectColumns, insertTerms: InsertTerms, idSelectorLocation: SelectorLocation): Unit = {
    insertTerms.addTerm(new UpdateTerm(new SelectorLocation(superTableIdColumn.getColumnName)))
    selectColumns.addColumns(idSelectorLocation)

    insertTerms.addTerm(new UpdateTerm(new SelectorLocation(getMapper.getMappedSubMetaObjectNameColumnName)))
    selectColumns.addColumns(subMetaObjectColumn)
  }

  /**
   * For each association recorded on the super entity, removes the links that point at ids of the
   * sub table. A simple association has its column set to null; any other kind has its rows
   * deleted from the association table.
   */
  private def deleteAssociationRows(superInheritanceInfo: InheritanceInfo,
                                    idColumn: Column, commands: java.util.List[SQLCommand]): Unit = {
    val associationInfos: Iterable[InheritanceAssociationInfo] = superInheritanceInfo.getAssociationInfos

    associationInfos.foreach(superAssociationInfo => {
      val superIdColumns = superAssociationInfo.columns

      // A simple association uses only the first column in its column list.
      if (superAssociationInfo.simpleAssociation) {
        addQueryToDeleteSimpleAssociation(commands, idColumn, superAssociationInfo.table, superIdColumns.head)
      }
      else {
        commands.add(new SqlCommandImpl(
          dmlRenderer.render(
            getDeleteQuery(idColumn, superAssociationInfo.table.getTableName, superIdColumns.toSeq: _*))))
      }
    })
  }

  /**
   * Renders UPDATE superTable SET target = NULL WHERE target IN (SELECT subId FROM subTable). This
   * clears references to the sub rows without deleting the rows that hold them.
   */
  private def addQueryToDeleteSimpleAssociation(commands: java.util.List[SQLCommand], idColumnOfSubTable: Column,
                      superTable: Table, targetColumn: Column): Unit = {
    val updateQuery = new UpdateQuery(new FromLocation(superTable.getTableName))
    val leftLocation = new SelectorLocation(targetColumn.getColumnName)
    val updateTerm = new UpdateTerm(leftLocation, ValueUnknown.getInstanceWithValue(null))
    updateQuery.setUpdateTerms(new UpdateTerms(updateTerm))
    val selectQuery = new SelectQuery
    selectQuery.setFrom(new FromClause(new FromLocation(idColumnOfSubTable.getTable.getTableName)))
    val sourceTableIdSelectorLocation = new SelectorLocation(idColumnOfSubTable.getColumnName)
    selectQuery.setSelectColumns(new SelectColumns(sourceTableIdSelectorLocation))
    val whereClause = new WhereClause
    val whereTerm = new WhereTerm(WhereTermOperatorType.IN)
    whereTerm.setLeftElementField(new SelectorLocation(targetColumn.getColumnName))
    whereTerm.setRightElementField(new SubQuery(selectQuery))
    whereClause.addItem(whereTerm)
    updateQuery.setWhereClause(whereClause)
    commands.add(new SqlCommandImpl(dmlRenderer.render(updateQuery)))
  }

  /**
   * Gives every row of the database sub table a row in each model super table: first the highest
   * super table, then each table between it and the sub table. The sub table's own id is reused as
   * each super row's id.
   */
  protected[renderers] def copyRowsAndUpdateIds(tableChangeInfo: TableChangeInfo,commands: java.util.List[SQLCommand]): Unit = {
    val dbInheritanceInfo = tableChangeInfo.dbInheritanceInfo

    val idColumn: Column = getPrimaryKeyColumn(tableChangeInfo.getDbTable)
    val subMetaObjectNameColumnName: String = getMapper.getMappedSubMetaObjectNameColumnName
    val subMetaObjectNameColumn: Column = tableChangeInfo.getModelTable.getColumn(subMetaObjectNameColumnName)

    val highestSuperModelInheritanceInfo = tableChangeInfo.modelInheritanceInfo.getHighestSuperInheritanceInfo
    val superTable = highestSuperModelInheritanceInfo.getTable
    val superTableIdColumn = getPrimaryKeyColumn(superTable)

    // If the model table has the sub-object name column, its value is read per row from the source
    // table. Otherwise every row gets the model entity's name as a literal.
    val subMetaObjectNameValue: SelectColumn =
      if (Option(subMetaObjectNameColumn).isDefined)
        new SelectorLocation(subMetaObjectNameColumnName)
      else
        ValueUnknown.getInstanceWithValue(tableChangeInfo.modelInheritanceInfo.getEntityName)

    // The highest super table is filled first, before the super tables between it and the sub
    // table.
    addRowsToHighestSuperTable(commands, idColumn, dbInheritanceInfo,
      highestSuperModelInheritanceInfo, superTableIdColumn, subMetaObjectNameValue)
    addRowsToSuperTablesBetweenSubTableAndHighestSuperTable(commands, tableChangeInfo, dbInheritanceInfo,
      idColumn, subMetaObjectNameValue)
  }

  /**
   * Deletes super rows belonging to the database sub table, walking up from its direct super. With
   * a model inheritance given, the walk stops at the first super table that is still an ancestor
   * in the model, so those rows are kept. render passes none, so it walks the whole chain.
   */
  private[renderers] def deleteSuperTableRows(tci: TableChangeInfo, commands: java.util.List[SQLCommand],
                                              maybeModelInheritanceInfo: Option[InheritanceInfo] = None): Unit = {
    // Added ahead of the deletes, so that when commands run in list order, the subselects in these
    // inserts still find the file document rows.
    commands addAll (fillUnreferencedFileSystemTable(tci).asJava)

    def deleteRows(inheritanceInfo: InheritanceInfo): Unit = {
      // For each super table: delete its rows whose key is among the sub ids, clear or delete the
      // association links, then repeat one level higher.
      if (!maybeModelInheritanceInfo.exists(modelInheritanceInfo => isInHierarchy(inheritanceInfo.getTable.getTableName, modelInheritanceInfo))) {
        val idColumn = getPrimaryKeyColumn(tci.dbInheritanceInfo.getTable)
        val superIdColumn = getPrimaryKeyColumn(inheritanceInfo.getTable)
        val deleteQuery = getDeleteQuery(idColumn, inheritanceInfo.getTable.getTableName, superIdColumn)
        commands.add(new SqlCommandImpl(getDmlRenderer.render(deleteQuery)))
        deleteAssociationRows(inheritanceInfo, idColumn, commands)
        Option(inheritanceInfo.getSuperInheritanceInfo).foreach(info => deleteRows(info))
      }
    }
    deleteRows(tci.dbInheritanceInfo.getSuperInheritanceInfo)
  }

  /**
   * Produces inserts for unreferenced files only when the store is configured to delete from
   * storage, the table is not a file document type after the move, and the database hierarchy has
   * a file document table. Otherwise it returns no commands.
   */
  private def fillUnreferencedFileSystemTable(tci: TableChangeInfo): Seq[SQLCommand] = {
    val fillUnreferencedFileTable = dataStore.config.performDeleteFromStorage && !tci.isFileDocumentTypeAfterMove

    def generateCommand(fileDocument: Table): Seq[SQLCommand] =
      generateInsertQueries(fileDocument, tci.getDbTable)
        .map(query => dmlRenderer render query)
        .map(new SqlCommandImpl(_))

    if (fillUnreferencedFileTable)
      tci.dbInheritanceInfo.fileDocumentTable.map(generateCommand).getOrElse(Seq.empty)
    else Seq.empty
  }

  // Terms for an unreferenced file row that takes over the file key and creation date of the given file document row
  private def generateUpdateTerms(fileDocument: Table)(newId: Long, currentId: Long): List[UpdateTerm] = {
    // Attribute names are mapped to database column names before use.
    def newUpdateTerm(attrName: String) = new UpdateTerm(new SelectorLocation(mapper.getDatabaseName(attrName)))

    // Selects one attribute of the file document row whose primary key equals currentId, for use
    // as a scalar subquery value.
    def createSubSelect(attrName: String): SubQuery = {
      val select = Select(Attr(mapper.getDatabaseName(attrName))).from(From(MdaTable(fileDocument.getTableName) :: Nil))
        .where(new EqualTo(Attr(getPrimaryKeyColumn(fileDocument).getColumnName), AnonymousParameter(currentId)))

      new SubQuery(dataStore.convertToSelectQuery(select))
    }

    // The new row takes the file key (the UUID column) and creation date of the current file
    // document row, and is marked Deleted; with optimistic locking it carries version 1, as an insert's row does.
    List(newUpdateTerm(ID) setValue ValueUnknown.getInstanceWithValue(newId),
      newUpdateTerm("FileKey") setValue createSubSelect("__UUID__"),
      newUpdateTerm("createdDate") setValue createSubSelect("createdDate"),
      newUpdateTerm("State") setValue ValueUnknown.getInstanceWithValue(DeleteState)
    ) ++ Option.when(dataStore.config.enableOptimisticLocking)(newUpdateTerm("MxObjectVersion") setValue ValueUnknown.getInstanceWithValue(1L))
  }

  /**
   * Builds one INSERT into the mapped System.UnreferencedFile table for each row currently in the
   * specialization table. For example, three sub rows give three new ids and three inserts.
   */
  private def generateInsertQueries(fileDocument: Table, specialization: Table): Seq[InsertQuery] = {
    def generateInsertQuery(terms: List[UpdateTerm]) = {
      val insertQuery: InsertQuery = new InsertQuery()
        .setLocation(new FromLocation(mapper getDatabaseName "System.UnreferencedFile"))
      terms foreach insertQuery.addUpdateTerm
      insertQuery
    }

    // Looks up the short id of the System.UnreferencedFile entity by its model GUID, and throws if
    // the pool has none, since new ids cannot be made without it.
    val unreferencedFileEntityShortId = identifierPool.entityIdsByUUID getOrElse (
      dataStore.getDomainModelUtil.getPersistableMetaObject("System.UnreferencedFile").getModelGUID,
      throw new ConnectionBusRuntimeException("Unable to find System.UnreferencedFile entity in the domain model!")
    )

    // This runs a query against the database now, while commands are being planned, not when they
    // are executed.
    val currentSpecializationIds = getCurrentSpecializationIds(specialization)
    val newUnreferencedFileIds = Seq.fill(currentSpecializationIds.size)(identifierPool.newIdentifier(unreferencedFileEntityShortId))

    // Each new id is paired with one existing row id by position, and both ids feed
    // generateUpdateTerms.
    newUnreferencedFileIds.zip(currentSpecializationIds)
      .map((generateUpdateTerms(fileDocument) _).tupled)
      .map(generateInsertQuery)
  }

  /**
   * Reads every primary-key value from the specialization table, using its original table name.
   * Any failure is rethrown as a ConnectionBusRuntimeException that names that table.
   */
  private def getCurrentSpecializationIds(specialization: Table): Seq[Long] = {
    val originalTableName = specialization.getOriginalTableName

    val select = Select(Attr(getPrimaryKeyColumn(specialization).getColumnName)).from(MdaTable(originalTableName))

    val selectQuery = dmlRenderer.render(dataStore.convertToSelectQuery(select)).toString

    // Using.Manager closes the result set, statement and connection in reverse order of opening,
    // whether or not reading succeeds.
    Using.Manager(use => {
      val connection = use(dataStore.getConnection())
      val statement = use(connection.createStatement())
      val resultSet = use(statement.executeQuery(selectQuery))

      val buffer = mutable.Buffer[Long]()
      while (resultSet.next()) {
        buffer += resultSet.getLong(getPrimaryKeyColumn(specialization).getColumnName)
      }

      buffer.toSeq
    }) match {
      case Success(ids) => ids
      case Failure(ex) =>
        throw new ConnectionBusRuntimeException(s"Unable to retrieve ids from $originalTableName table.", ex)
     }
  }

  /**
   * Fills only the intermediate super tables. For a model chain C extends B extends A, with C as
   * the sub entity, the walk starts at B and inserts into B, then stops at A because A has no
   * super. A is filled by addRowsToHighestSuperTable.
   */
  private def addRowsToSuperTablesBetweenSubTableAndHighestSuperTable(commands: java.util.List[SQLCommand],
                           tableChangeInfo: TableChangeInfo, dbInheritanceInfo: InheritanceInfo, idColumn: Column,
                           subMetaObjectNameColumn: SelectColumn): Unit = {

    def addRows(inheritanceInfo: InheritanceInfo): Unit = {
      // A level with no super of its own is the highest table; it is skipped, which also ends the
      // recursion.
      if (Option(inheritanceInfo.getSuperInheritanceInfo).isDefined) {
        val superTable = inheritanceInfo.getTable
        val superTableIdColumnName = getPrimaryKeyColumn(superTable).getColumnName
        addRowsToSuperTable(commands, dbInheritanceInfo.getTable, idColumn,
          subMetaObjectNameColumn, superTable, superTableIdColumnName)
        Option(inheritanceInfo.getSuperInheritanceInfo).foreach(addRows)
      }
    }

    val superModelInheritanceInfo: InheritanceInfo = tableChangeInfo.modelInheritanceInfo
    Option(superModelInheritanceInfo.getSuperInheritanceInfo).foreach(addRows)
  }

  /**
   * Renders UPDATE target SET targetColumn = (SELECT source.col FROM source WHERE sourceId matches
   * targetId), limited to target rows whose id is IN the ids of source. The table-qualified
   * selector locations tie the subselect to each target row.
   */
  private def addUpdateQuery(commands: java.util.List[SQLCommand], sourceTable: Table,
                 targetTable: Table, sourceColumn: Column, targetColumn: Column,
                 sourceTableIdSelectorLocation: SelectorLocation, targetTableIdSelectorLocation: SelectorLocation): Unit = {

    // This is the correlated scalar subselect. Its where term uses the term's default operator
    // between the two qualified id locations.
    val selectQuery = new SelectQuery
    selectQuery.setFrom(new FromClause(new FromLocation(sourceTable.getTableName)))
    selectQuery.setSelectColumns(new SelectColumns(getSelectorLocation(sourceTable.getTableName, sourceColumn.getColumnName)))

    val whereClause = new WhereClause
    val whereTerm = new WhereTerm
    whereTerm.setLeftElementField(sourceTableIdSelectorLocation)
    whereTerm.setRightElementField(targetTableIdSelectorLocation)
    whereClause.addItem(whereTerm)
    val selectQueryWithWhere = selectQuery.setWhere(whereClause)

    // This subquery restricts the update to target ids that also exist in source, so rows with no
    // source row are not overwritten.
    val selectQuery1 = new SelectQuery
    val whereTerm1 = new WhereTerm(WhereTermOperatorType.IN)
    whereTerm1.setLeftElementField(targetTableIdSelectorLocation)
    selectQuery1.setFrom(new FromClause(new FromLocation(sourceTable.getTableName)))
    selectQuery1.setSelectColumns(new SelectColumns(sourceTableIdSelectorLocation))

    // A negated term that compares the source id with null, applied inside the IN subquery.
    val subWhereTerm = new WhereTerm
    subWhereTerm.setDeny(true)
    subWhereTerm.setLeftElementField(sourceTableIdSelectorLocation)
    subWhereTerm.setRightElementField(ValueNull.getInstance)

    val subWhereClause = new WhereClause
    subWhereClause.addItem(subWhereTerm)
    selectQuery1.addWhereClause(subWhereClause)

    whereTerm1.setRightElementField(new SubQuery(selectQuery1))
    val whereClause1 = new WhereClause
    val whereClause2 = whereClause1.addItem(whereTerm1)

    // The update's where clause is the IN term built above. The correlated subselect supplies the
    // new value.
    val updateQuery = new UpdateQuery(new FromLocation(targetTable.getTableName))
    val leftLocation = new SelectorLocation(targetColumn.getColumnName)
    val updateTerm = new UpdateTerm(leftLocation, new SubQuery(selectQueryWithWhere))
    updateQuery.setUpdateTerms(new UpdateTerms(updateTerm))
    updateQuery.setWhereClause(whereClause2)
    commands.add(new SqlCommandImpl(dmlRenderer.render(updateQuery)))
  }

  /**
   * For each of the four system columns that exists in both tables, inserts into the super column
   * the value of the sub column. A column missing on either side is skipped.
   */
  private def addSystemAttributes(selectColumns: SelectColumns, superModelTable: Table,
                  subTable: Table, insertTerms: InsertTerms): Unit = {

    def addQueryColumns(toSystemColumn: Table => Column) = {
      def generateQueryColumns = {
        val superSystemColumn = toSystemColumn(superModelTable)
        val subSystemColumn = toSystemColumn(subTable)

        // Both columns must be present, or the pair is not added, which keeps the targets and
        // select columns aligned.
        Option.when(superSystemColumn != null && subSystemColumn != null)(
          (new UpdateTerm(new SelectorLocation(superSystemColumn.getColumnName)),
            new SelectorLocation(subSystemColumn.getColumnName)))
      }
      generateQueryColumns.foreach { case (updateTerm, selectColumn) =>
        insertTerms.addTerm(updateTerm)
        selectColumns.addColumns(selectColumn)
      }
    }

    addQueryColumns(_.getOwnerColumn)
    addQueryColumns(_.getChangedByColumn)
    addQueryColumns(_.getCreatedDateColumn)
    addQueryColumns(_.getChangedDateColumn)
  }

  // System attributes are copied from the highest super table to the sub table
  private[renderers] def moveSystemAttributes(dbInheritanceInfo: InheritanceInfo, commands: java.util.List[SQLCommand]): Unit = {
    // The source is the highest super table in the database hierarchy, not the direct super. Each
    // of the four system columns present in both tables gets its own UPDATE command.
    val subTable = dbInheritanceInfo.getTable
    val idColumn = getPrimaryKeyColumn(subTable)
    val superTable = dbInheritanceInfo.getHighestSuperInheritanceInfo.getTable
    val superIdColumn = getPrimaryKeyColumn(superTable)

    val subTableIdSelectorLocation = getSelectorLocation(subTable.getTableName, idColumn.getColumnName)
    val superTableIdSelectorLocation = getSelectorLocation(superTable.getTableName, superIdColumn.getColumnName)

    def addQuery(toSystemColumn: Table => Column) = {
      val superSystemColumn = toSystemColumn(superTable)
      val subSystemColumn = toSystemColumn(subTable)

      if (superSystemColumn != null && subSystemColumn != null)
        addUpdateQuery(commands, superTable, subTable, superSystemColumn, subSystemColumn, superTableIdSelectorLocation,
          subTableIdSelectorLocation)
    }

    addQuery(_.getOwnerColumn)
    addQuery(_.getChangedByColumn)
    addQuery(_.getCreatedDateColumn)
    addQuery(_.getChangedDateColumn)
  }

  /**
   * Qualifies a column with its table name, so that correlated subqueries can tell the source and
   * target ids apart.
   */
  private def getSelectorLocation(tableName: String, columnName: String): SelectorLocation =
    new SelectorLocation(tableName + "." + columnName)

  /**
   * Sorts by database inheritance and excludes tables that are still to be created from the roots,
   * then reverses the result so the deepest sub tables come first.
   */
  private[renderers] def getTableChangeInfoListStartWithSubObjects(tableChangeInfos: List[TableChangeInfo]): List[TableChangeInfo] =
    getSortedTableChangeInfoList(tableChangeInfos, _.dbInheritanceInfo, _.getDbTable, _.createTable).reverse

  /**
   * Sorts by model inheritance and excludes tables that are to be dropped from the roots, so the
   * topmost super tables come first.
   */
  private[renderers] def getTableChangeInfoListStartWithSuperObjects(tableChangeInfos: List[TableChangeInfo]): List[TableChangeInfo] =
    getSortedTableChangeInfoList(tableChangeInfos, _.modelInheritanceInfo, _.getModelTable, _.dropTable)

  /**
   * Orders changes so that each one comes after the change whose table is its super table. Changes
   * that can never be placed are appended at the end in their original order.
   */
  private def getSortedTableChangeInfoList(tableChangeInfos: List[TableChangeInfo],
    toDbOrModelInheritance: TableChangeInfo => InheritanceInfo,
    toDbOrModelTable: TableChangeInfo => Table,
    shouldCreateOrDropTable: TableChangeInfo => Boolean): List[TableChangeInfo] = {

    def getSuperInheritanceInfo(change: TableChangeInfo) = Option(toDbOrModelInheritance(change)).flatMap(i => Option(i.getSuperInheritanceInfo))

    // A root is a change that keeps its table, has a table on the side being sorted, and has no
    // super on that side.
    def isSupreme(change: TableChangeInfo) = {
      !shouldCreateOrDropTable(change) &&
      Option(toDbOrModelTable(change)).isDefined &&
      getSuperInheritanceInfo(change).isEmpty
    }

    // Each round moves every remaining change whose super table name equals the table name of an
    // already sorted change. With roots [A] and remaining [C extends B, B extends A], round one
    // adds B and round two adds C, giving [A, B, C].
    def sort(sortedChanges: List[TableChangeInfo], remainingChanges: List[TableChangeInfo]): List[TableChangeInfo] = {
      def superTableExistsInSortedChanges(remainingChange: TableChangeInfo) = {
        def hasSuperTable(sortedChange: TableChangeInfo): Boolean = {
          val remainingChangeSuperTable = getSuperInheritanceInfo(remainingChange).map(_.getTable.getTableName)
          val sortedChangeSuperTable = Option(toDbOrModelTable(sortedChange)).map(_.getTableName)
          sortedChangeSuperTable.exists(remainingChangeSuperTable.contains(_))
        }

        sortedChanges.exists(hasSuperTable)
      }

      val (subChanges, newRemainingChanges) = remainingChanges.partition(superTableExistsInSortedChanges)
      val newSortedChanges = sortedChanges ::: subChanges

      // Stops when nothing remains, or when a round placed nothing, for example when a super table
      // has no change of its own. This prevents endless recursion.
      if (newRemainingChanges.isEmpty || newRemainingChanges == remainingChanges)
        newSortedChanges ::: newRemainingChanges
      else
        sort(newSortedChanges, newRemainingChanges)
    }

    // partition keeps the input order within the roots and within the rest.
    val (supremeChanges, remainingChanges) = tableChangeInfos.partition(isSupreme)
    sort(supremeChanges, remainingChanges)
  }
}
