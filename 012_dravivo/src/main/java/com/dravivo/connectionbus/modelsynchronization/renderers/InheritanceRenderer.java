/*
 * Generates the SQL that changes table inheritance when the model is synchronized with the
 * database. render orders the changed tables twice. The first pass runs children before parents
 * along the database hierarchy and deletes super rows and old inheritance structures. The second
 * runs parents before children along the model hierarchy and adds new structures. The work of each
 * pass goes to delete, add and move helper renderers that are given this instance. The protected
 * helpers build OQL query objects (updates, deletes and insert-selects), render them with the data
 * store's query renderer and append the SQL to the command list passed in.
 */
package com.dravivo.connectionbus.modelsynchronization.renderers;

import com.google.common.collect.Lists;
import com.dravivo.connectionbus.ConnectionBusRuntimeException;
import com.dravivo.connectionbus.connections.jdbc.JDBCDataStore;
import com.dravivo.connectionbus.connections.jdbc.rendering.IOQLRenderer;
import com.dravivo.connectionbus.mapping.Mapper;
import com.dravivo.connectionbus.modelsynchronization.SQLCommandImpl;
import com.dravivo.connectionbus.modelsynchronization.changeinfo.InheritanceAssociationInfo;
import com.dravivo.connectionbus.modelsynchronization.changeinfo.InheritanceInfo;
import com.dravivo.connectionbus.modelsynchronization.changeinfo.TableChangeInfo;
import com.dravivo.connectionbus.modelsynchronization.changeinfo.databaserepresentation.Column;
import com.dravivo.connectionbus.modelsynchronization.changeinfo.databaserepresentation.Table;
import com.dravivo.connectionbus.modelsynchronization.renderers.ddlrenderers.DDLRenderer;
import com.dravivo.connectionbus.retrieve.query.oql.DeleteQuery;
import com.dravivo.connectionbus.retrieve.query.oql.ExtendedFunction;
import com.dravivo.connectionbus.retrieve.query.oql.FromClause;
import com.dravivo.connectionbus.retrieve.query.oql.FromLocation;
import com.dravivo.connectionbus.retrieve.query.oql.InsertQuery;
import com.dravivo.connectionbus.retrieve.query.oql.InsertTerms;
import com.dravivo.connectionbus.retrieve.query.oql.OrderByTerms;
import com.dravivo.connectionbus.retrieve.query.oql.SelectColumn;
import com.dravivo.connectionbus.retrieve.query.oql.SelectColumns;
import com.dravivo.connectionbus.retrieve.query.oql.SelectQuery;
import com.dravivo.connectionbus.retrieve.query.oql.SelectorLocation;
import com.dravivo.connectionbus.retrieve.query.oql.SubQuery;
import com.dravivo.connectionbus.retrieve.query.oql.UpdateQuery;
import com.dravivo.connectionbus.retrieve.query.oql.UpdateTerm;
import com.dravivo.connectionbus.retrieve.query.oql.UpdateTerms;
import com.dravivo.connectionbus.retrieve.query.oql.ValueNull;
import com.dravivo.connectionbus.retrieve.query.oql.ValueString;
import com.dravivo.connectionbus.retrieve.query.oql.ValueUnknown;
import com.dravivo.connectionbus.retrieve.query.oql.WhereClause;
import com.dravivo.connectionbus.retrieve.query.oql.WhereTerm;
import com.dravivo.core.component.ICore;
import com.dravivo.core.component.LocalComponent;
import com.dravivo.core.conf.Tokens;
import com.dravivo.systemwideinterfaces.connectionbus.modelsynchronization.SQLCommand;
import com.dravivo.util.timezone.TimeZoneUtil;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 *This class will render the correct SQL statements to modify the table inheritance when a
 *synchronization with the database is done.
 */
public class InheritanceRenderer
{
  /**
   * Turns OQL query objects into SQL text; every DML statement built in this class is rendered
   * through it with a fresh system context.
   */
  private final IOQLRenderer dmlRenderer;
  /**
   * None of this class's own queries use it; it is handed to the move renderer and exposed through
   * getDDLRenderer.
   */
  private final DDLRenderer ddlRenderer;
  /**
   * Supplies the mapped sub meta object name column name and the sequence names used when rows are
   * copied into super tables.
   */
  private final Mapper mapper;
  private final LocalComponent component;
  private final ICore core;

  /**
   * Everything except the DDL renderer comes from the data store, so an instance is bound to that
   * store's component, core, query renderer and mapper.
   */
  public InheritanceRenderer(
    JDBCDataStore dataStore,
    DDLRenderer ddlRenderer)
  {
    component = dataStore.getComponent();
    core = component.core();
    dmlRenderer = dataStore.getQueryRenderer();
    this.ddlRenderer = ddlRenderer;
    mapper = dataStore.getMapper();
  }

  /**
   * Writes the SQL to the change set that will modify the database inheritance column to the
   * type of the inheritance specified in the model
   */
  protected void render(List<SQLCommand> sqlCommands, Collection<TableChangeInfo> tablesToSynchronize)
  {
    DeleteInheritanceRenderer deleteRenderer = new DeleteInheritanceRenderer(component, this);
    AddInheritanceRenderer addRenderer = new AddInheritanceRenderer(this);
    MoveInheritanceRenderer moveRenderer = new MoveInheritanceRenderer(this);

    //First remove system attributes and structures, stop inheritance and delete super rows.
    //Start with sub objects.
    for (TableChangeInfo changedTableInfo : getTableChangeInfoListStartWithSubObjects(tablesToSynchronize))
    {
      // This check is independent of the delete/move choice below, so one table can get both. It
      // reads the database-side super info because those super rows exist under the old hierarchy.
      if (changedTableInfo.shouldRemoveSuperRows())
      {
        deleteRenderer.deleteSuperTableRows(changedTableInfo.getDbTable(), changedTableInfo.getDbInheritanceInfo().getSuperInheritanceInfo(), sqlCommands);
      }

      //first delete old inheritance structures
      if (changedTableInfo.shouldDeleteInheritance())
      {
        // Delete and move are exclusive for a table; when both flags are set, deletion wins.
        deleteRenderer.deleteInheritance(changedTableInfo, sqlCommands);
      }
      else if (changedTableInfo.shouldMoveInheritance())
      {
        //Delete the old inheritance structures of a moved inheritance.
        moveRenderer.deleteOldInheritance(ddlRenderer, changedTableInfo, sqlCommands);
      }
    }

    //Then add super rows, copy system attributes, create inheritance structures and remove sub rows.
    //Start with super objects.
    for (TableChangeInfo changedTableInfo : getTableChangeInfoListStartWithSuperObjects(tablesToSynchronize))
    {
      //Add new inheritance structures. These replace old deleted inheritance structures
      if (changedTableInfo.shouldAddInheritance())
      {
        // Addition wins over move when both flags are set. Because the loop follows model depth,
        // each table is handled after those of its model ancestors that made it into the ordered
        // result.
        addRenderer.addInheritance(changedTableInfo, sqlCommands);
      }
      else if (changedTableInfo.shouldMoveInheritance())
      {
        //Add the new inheritance structures of a moved inheritance.
        moveRenderer.addNewInheritance(ddlRenderer, changedTableInfo, sqlCommands);
      }
    }
  }

  /**
   * Orders the entries by model hierarchy depth, roots first. A root is an entry with no model
   * inheritance info or no model super. Roots marked for dropping are left out of the result but
   * still removed from the work list. The remaining entries are then picked up in repeated passes,
   * one depth level per pass.
   */
  private Collection<TableChangeInfo> getTableChangeInfoListStartWithSuperObjects(Collection<TableChangeInfo> tablesToSynchronize)
  {
    //Loop through collection to group the collection per tree depth.
    List<TableChangeInfo> tableChangeInfoList = new ArrayList<TableChangeInfo>(tablesToSynchronize);
    // Keyed by model table name. LinkedHashMap keeps insertion order, and that order is the depth
    // order returned; a repeated name replaces the value but keeps its first position.
    Map<String, TableChangeInfo> firstRunMap = new LinkedHashMap<>();
    for (Iterator<TableChangeInfo> it = tableChangeInfoList.iterator(); it.hasNext();)
    {
      TableChangeInfo changedTableInfo = it.next();
      if (changedTableInfo.getModelInheritanceInfo() == null || changedTableInfo.getModelInheritanceInfo().getSuperInheritanceInfo() == null)
      {
        if(!changedTableInfo.shouldDropTable())
        {
          firstRunMap.put(changedTableInfo.getModelTable().getTableName(), changedTableInfo);
        }
        // Removed whether kept or not, so the passes below only see entries that have a model
        // super table.
        it.remove();
      }
    }

    // Collects the entries matched in the current pass. They are merged only when the pass ends,
    // so an entry whose parent was matched in the same pass waits for the next pass and depth
    // levels stay apart.
    Map<String, TableChangeInfo> currentRunMap = new LinkedHashMap<String, TableChangeInfo>();
    for (Iterator<TableChangeInfo> it = tableChangeInfoList.iterator(); it.hasNext();)
    {
      TableChangeInfo changedTableInfo = it.next();
      // The parent is looked up by the model super table's name, and only in firstRunMap, so only
      // parents placed in an earlier pass count.
      if (firstRunMap.containsKey(changedTableInfo.getModelInheritanceInfo().getSuperInheritanceInfo().getTable().getTableName()))
      {
        currentRunMap.put(changedTableInfo.getModelTable().getTableName(), changedTableInfo);
        it.remove();
      }
      // When a pass ends, its group is appended and iteration restarts over what is left; once the
      // list is empty, the new iterator has no element and the loop stops. Example: root A, with C
      // extends B extends A and C listed first. Pass one skips C and finds B; pass two finds C.
      // The result is A, B, C.
      if (!it.hasNext())
      {
        firstRunMap.putAll(currentRunMap);
        currentRunMap.clear();
        it = tableChangeInfoList.iterator();
      }
    }
    return firstRunMap.values();
  }

  /**
   * Mirror of the super-first ordering, but it uses database inheritance info and database table
   * names. Roots marked for creation are left out of the result and removed from the work list.
   */
  private Collection<TableChangeInfo> getTableChangeInfoListStartWithSubObjects(Collection<TableChangeInfo> tablesToSynchronize)
  {
    //Loop through collection to group the collection per tree depth.
    List<TableChangeInfo> tableChangeInfoList = new ArrayList<TableChangeInfo>(tablesToSynchronize);
    Map<String, TableChangeInfo> firstRunMap = new LinkedHashMap<>();
    for (Iterator<TableChangeInfo> it = tableChangeInfoList.iterator(); it.hasNext();)
    {
      TableChangeInfo changedTableInfo = it.next();
      if (changedTableInfo.getDbInheritanceInfo() == null || changedTableInfo.getDbInheritanceInfo().getSuperInheritanceInfo() == null)
      {
        if(!changedTableInfo.shouldCreateTable())
        {
          firstRunMap.put(changedTableInfo.getDbTable().getTableName(), changedTableInfo);
        }
        it.remove();
      }
    }

    Map<String, TableChangeInfo> currentRunMap = new LinkedHashMap<String, TableChangeInfo>();
    for (Iterator<TableChangeInfo> it = tableChangeInfoList.iterator(); it.hasNext();)
    {
      TableChangeInfo changedTableInfo = it.next();
      if (firstRunMap.containsKey(changedTableInfo.getDbInheritanceInfo().getSuperInheritanceInfo().getTable().getTableName()))
      {
        currentRunMap.put(changedTableInfo.getDbTable().getTableName(), changedTableInfo);
        it.remove();
      }
      if (!it.hasNext())
      {
        firstRunMap.putAll(currentRunMap);
        currentRunMap.clear();
        it = tableChangeInfoList.iterator();
      }
    }
    // Reversed copy, so the deepest level comes first and the roots come last. Example: levels A,
    // B, C become C, B, A. Within a level the pass order is reversed as well.
    return Lists.reverse(new ArrayList<TableChangeInfo>(firstRunMap.values()));
  }

  /**
   * Move system attributes from modified inheritance table to entity table.
   */
  protected void moveSystemAttributes(InheritanceInfo modifiedInheritanceInfo, List<SQLCommand> sqlCommands)
  {
    // Check which super table contains the system attributes.
    Table table = modifiedInheritanceInfo.getTable();
    // Both tables must have exactly one key column; otherwise getPrimaryKeyColumn throws before
    // any command is added.
    Column tablePkColumn = getPrimaryKeyColumn(table);
    // The values come from the top of the modified hierarchy, not from the direct parent.
    Table superTable = modifiedInheritanceInfo.getHighestSuperInheritanceInfo().getTable();
    Column superTablePkColumn = getPrimaryKeyColumn(superTable);

    //Table name and primary key column for copying mxowner, mxchangedby, mxcreateddate and
    //mxchangeddate.

    SelectorLocation table_pk = getSelectorLocation(table.getTableName(), tablePkColumn.getColumnName());
    // Both key selectors are qualified as table.column because addUpdateQuery uses them in a
    // correlated subquery where both tables are in scope.
    SelectorLocation superTable_pk = getSelectorLocation(superTable.getTableName(), superTablePkColumn.getColumnName());

    Column mxowner_superTable = superTable.getOwnerColumn();
    Column mxowner_table = table.getOwnerColumn();
    //copy mxowner
    if (mxowner_superTable != null && mxowner_table != null)
    {
      // Each of the four system columns is copied only when both tables have it; if either side
      // lacks it, that copy is skipped without notice.
      addUpdateQuery(sqlCommands, superTable, table, mxowner_superTable, mxowner_table, superTable_pk, table_pk);
    }

    Column mxchangedby_superTable = superTable.getChangedByColumn();
    Column mxchangedby_table = table.getChangedByColumn();
    //copy mxchangedby
    if (mxchangedby_superTable != null && mxchangedby_table != null)
    {
      addUpdateQuery(sqlCommands, superTable, table, mxchangedby_superTable, mxchangedby_table, superTable_pk, table_pk);
    }

    Column mxcreateddate_superTable = superTable.getCreatedDateColumn();
    Column mxcreateddate_table = table.getCreatedDateColumn();

    //copy mxcreateddate.
    if (mxcreateddate_superTable != null && mxcreateddate_table != null)
    {
      addUpdateQuery(sqlCommands, superTable, table, mxcreateddate_superTable, mxcreateddate_table, superTable_pk, table_pk);
    }

    Column mxchangeddate_superTable = superTable.getChangedDateColumn();
    Column mxchangeddate_table = table.getChangedDateColumn();
    //copy mxchangeddate.
    if (mxchangeddate_superTable != null && mxchangeddate_table != null)
    {
      addUpdateQuery(sqlCommands, superTable, table, mxchangeddate_superTable, mxchangeddate_table, superTable_pk, table_pk);
    }
  }

  /**
   * Update system attributes in tableToUpdate with values from srcTable
   */
  protected void addUpdateQuery(List<SQLCommand> sqlCommands,
      Table srcTable,
      Table tblToUpdate,
      Column sysAttributeSrcColumn,
      Column tblToUpdateColumn,
      SelectorLocation srcTable_pk,
      SelectorLocation tblToUpdate_pk)
  {
    // Builds an UPDATE of tblToUpdate. It sets the target column to a subselect of the source
    // column from srcTable whose key equals the updated row's key, and it limits the update to
    // keys present in srcTable. The key selectors passed in must be table-qualified.
    UpdateQuery uQuery = new UpdateQuery(new FromLocation(tblToUpdate.getTableName()));

    SelectorLocation selectorLocation_Col = new SelectorLocation(tblToUpdateColumn.getColumnName());

    //Value or subselect for update query
    SelectQuery sysAttributeDataSelectQuery = new SelectQuery();
    sysAttributeDataSelectQuery.setFrom(new FromClause(new FromLocation(srcTable.getTableName())));
    sysAttributeDataSelectQuery.setSelectColumns(new SelectColumns(getSelectorLocation(srcTable.getTableName(), sysAttributeSrcColumn.getColumnName())));
    WhereClause whereClause = new WhereClause();
    WhereTerm wt = new WhereTerm();
    wt.setLeftElementField(srcTable_pk);
    // Correlates the subselect with the row being updated, so each row gets the value from the
    // source row that has the same key.
    wt.setRightElementField(tblToUpdate_pk);
    whereClause.addItem(wt);
    sysAttributeDataSelectQuery.setWhere(whereClause);

    UpdateTerm uTerm = new UpdateTerm(selectorLocation_Col, new SubQuery (sysAttributeDataSelectQuery));
    uQuery.setUpdateTerms(new UpdateTerms(uTerm));


    // Limiting the update to keys found in the source keeps rows without a source counterpart
    // unchanged. Otherwise the correlated subselect, returning no row, would set them to null in
    // SQL.
    whereClause = new WhereClause();
    WhereTerm inClause = new WhereTerm(WhereTerm.WhereTermOperatorType.IN);
    inClause.setLeftElementField(tblToUpdate_pk);

    SelectQuery inQuery = new SelectQuery();
    inQuery.setFrom(new FromClause(new FromLocation(srcTable.getTableName())));
    inQuery.setSelectColumns(new SelectColumns(srcTable_pk));

    WhereClause notNullWhereClause = new WhereClause();
    WhereTerm notClause = new WhereTerm();
    // A denied comparison with null keeps source rows whose key is null out of the IN list.
    notClause.setDeny(true);
    notClause.setLeftElementField(srcTable_pk);
    notClause.setRightElementField(ValueNull.getInstance());

    notNullWhereClause.addItem(notClause);
    inQuery.addWhereClause(notNullWhereClause);

    inClause.setRightElementField(new SubQuery(inQuery));
    whereClause.addItem(inClause);
    uQuery.setWhereClause(whereClause);

    sqlCommands.add(new SQLCommandImpl(dmlRenderer.render(core.createSystemContext(), uQuery)));
  }

  /**
   * Only single-column keys are supported. Zero or several key columns raise a
   * ConnectionBusRuntimeException whose message gives the count found.
   */
  protected static Column getPrimaryKeyColumn(Table table)
  {
    List<Column> columns = table.getPrimaryKey().getColumns();
    if (columns.size() != 1)
    {
      throw new ConnectionBusRuntimeException("Expected one primary key column for table " + table.getTableName() + " but found " + columns.size() + ".");
    }

    return columns.get(0);
  }

  /**
   * Sets the columns in the simple (one to many) association referring to the entities to be
   * deleted to null. Used when removing an entity.
   */
  private void addQueryToDeleteSimpleAssociation(List<SQLCommand> sqlCommands, Column pkColumn, Table table, Column referenceColumn)
  {
    //Set
    UpdateQuery uQuery = new UpdateQuery(new FromLocation(table.getTableName()));
    // The statement sets the reference column to null wherever its value is among the keys of
    // pkColumn's table, which means every row of that table and not a filtered subset.
    SelectorLocation selectorLocation_Col = new SelectorLocation(referenceColumn.getColumnName());
    UpdateTerm uTerm = new UpdateTerm(selectorLocation_Col, ValueNull.getInstance());
    uQuery.setUpdateTerms(new UpdateTerms(uTerm));

    //Where
    SelectQuery selectQuery = new SelectQuery();
    selectQuery.setFrom(new FromClause(new FromLocation(pkColumn.getTable().getTableName())));
    SelectorLocation pkLocation = new SelectorLocation(pkColumn.getColumnName());
    SelectColumns selectColumns = new SelectColumns(pkLocation);
    selectQuery.setSelectColumns(selectColumns);

    WhereClause whereClause = new WhereClause();
    WhereTerm whereTerm = new WhereTerm(WhereTerm.WhereTermOperatorType.IN);
    // The unqualified name refers to the table being updated.
    whereTerm.setLeftElementField(new SelectorLocation(referenceColumn.getColumnName()));
    whereTerm.setRightElementField(new SubQuery(selectQuery));
    whereClause.addItem(whereTerm);
    uQuery.setWhereClause(whereClause);

    sqlCommands.add(new SQLCommandImpl(dmlRenderer.render(core.createSystemContext(), uQuery)));
  }

  /**
   * Builds a DELETE on tableToDeleteFrom whose terms are joined by OR, one per referencing column:
   * the column IN (select key from the key column's table). A row is removed if any of its
   * referencing columns points at a row of that table. Example: two columns give two IN terms, and
   * each gets its own subquery instance.
   */
  protected static DeleteQuery getDeleteQuery(
      Column primaryKeyColumn,
      String tableToDeleteFrom,
      Column... referencingColumns)
  {
    DeleteQuery result = new DeleteQuery();
    result.setLocation(new FromLocation(tableToDeleteFrom));
    WhereClause where = new WhereClause(WhereClause.WhereClauseOperatorType.OR);
    for (Column referencingColumn : referencingColumns)
    {
      SelectorLocation columnLocation = new SelectorLocation(referencingColumn.getColumnName());
      SubQuery selectReferencingColumnQuery = getSelectQuery(primaryKeyColumn);
      where.addItem(new WhereTerm(WhereTerm.WhereTermOperatorType.IN, columnLocation, selectReferencingColumnQuery));
    }
    result.setWhereClause(where);
    return result;
  }

  /**
   * Selects the unqualified key column name from the key column's own table.
   */
  private static SubQuery getSelectQuery(Column primaryKeyColumn)
  {
    SelectQuery selectReferencingColumnQuery = new SelectQuery();
    selectReferencingColumnQuery.setSelectColumns(new SelectColumns(new SelectorLocation(primaryKeyColumn.getColumnName())));
    selectReferencingColumnQuery.setFrom(new FromClause(new FromLocation(primaryKeyColumn.getTable().getTableName())));
    SubQuery selectQuery = new SubQuery(selectReferencingColumnQuery);
    return selectQuery;
  }

  /**
   * Returns true when some model ancestor of the table (not the table itself) is also a database
   * ancestor, compared by table name. Both the model and the database inheritance info must be
   * non-null. Example: the model has C extends B extends A and the database has C extends A. The
   * walk reaches B, with no match, then A, which matches, so the result is true.
   */
  protected static boolean doModelAndDbHaveCommonSuperEntities(TableChangeInfo changeInfo)
  {
    InheritanceInfo modelInheritanceInfo = changeInfo.getModelInheritanceInfo();
    while (modelInheritanceInfo.getSuperInheritanceInfo() != null)
    {
      modelInheritanceInfo = modelInheritanceInfo.getSuperInheritanceInfo();
      if (isInHierarchy(modelInheritanceInfo.getTable().getTableName(), changeInfo.getDbInheritanceInfo()))
      {
        return true;
      }
    }
    return false;
  }

  /**
   * Only the ancestors of dbInheritanceInfo are compared, never the start entry itself. Passing
   * the entry's own table name therefore gives false unless that name also appears higher up.
   */
  protected static boolean isInHierarchy(String entityToCompare, InheritanceInfo dbInheritanceInfo)
  {
    InheritanceInfo currentInheritanceInfo = dbInheritanceInfo;
    while (currentInheritanceInfo.getSuperInheritanceInfo() != null)
    {
      currentInheritanceInfo = currentInheritanceInfo.getSuperInheritanceInfo();
      if (entityToCompare.equals(currentInheritanceInfo.getTable().getTableName()))
      {
        return true;
      }
    }
    return false;
  }

  /**
   * For each association of the inheritance info, removes references to rows of primaryKeyColumn's
   * table. Simple associations have their reference set to null; the others have their rows
   * deleted. One command is added per association.
   */
  protected void deleteAssociationRows(
      InheritanceInfo inheritanceInfo,
      Column primaryKeyColumn,
      List<SQLCommand> sqlCommands)
  {
    for (InheritanceAssociationInfo associationInfo : inheritanceInfo.getAssociationInfos())
    {
      Column[] referencingColumns = new Column[associationInfo.getColumns().size()];
      associationInfo.getColumns().toArray(referencingColumns);
      if (associationInfo.isSimpleAssociation())
      {
        // Only the first association column is used for a simple association.
        addQueryToDeleteSimpleAssociation(sqlCommands, primaryKeyColumn, associationInfo.getTable(), referencingColumns[0]);
      }
      else
      {
        DeleteQuery deleteQuery = getDeleteQuery(primaryKeyColumn, associationInfo.getTable().getTableName(), referencingColumns);
        sqlCommands.add(new SQLCommandImpl(getDmlRenderer().render(core.createSystemContext(), deleteQuery)));
      }
    }
  }

  /**
   * Copies every row of the database table into the model's super tables: first the highest super
   * table, with system attributes, then each intermediate one. The source key is the database
   * table's single key column, and the target key of the highest table is that table's own key
   * column.
   */
  protected void copyRowsAndUpdateIds(TableChangeInfo changeInfo, List<SQLCommand> sqlCommands)
  {
    InheritanceInfo dbInheritanceInfo = changeInfo.getDbInheritanceInfo();

    //Id
    Column pkColumn = getPrimaryKeyColumn(changeInfo.getDbTable());

    //subMetaObjectNameColumn
    String subMetaObjectNameColumnName = getMapper().getMappedSubMetaObjectNameColumnName();
    // Null when the model table lacks the sub meta object name column. In that case every copied
    // row gets the database entity name as a constant instead of a value per row.
    Column subMetaObjectModelColumn = changeInfo.getModelTable().getColumn(subMetaObjectNameColumnName);

    //Highest super inheritance info
    InheritanceInfo highestSuperInheritanceInfo = changeInfo.getModelInheritanceInfo().getHighestSuperInheritanceInfo();
    Column pkModelColumn = getPrimaryKeyColumn(highestSuperInheritanceInfo.getTable());

    SelectColumn sourceMetaObjectNameColumnSelectColumn;
    if (subMetaObjectModelColumn != null)
    {
      sourceMetaObjectNameColumnSelectColumn = new SelectorLocation(subMetaObjectNameColumnName);
    }
    else
    {
      String entity = dbInheritanceInfo.getEntityName();
      sourceMetaObjectNameColumnSelectColumn = new ValueString(entity);
    }

    addRowsToHighestSuperTable(sqlCommands, pkColumn, dbInheritanceInfo, highestSuperInheritanceInfo, pkModelColumn, sourceMetaObjectNameColumnSelectColumn);
    addRowsToSuperTablesBetweenSubTableAndHighestSuperTable(sqlCommands, changeInfo, dbInheritanceInfo, pkColumn, subMetaObjectNameColumnName, subMetaObjectModelColumn);
  }

  /**
   * Renders an INSERT into targetTable that fills targetColumn, the sub meta object name column
   * and any default-valued columns from a SELECT on the source table, sorted by the source key.
   * Terms and select columns are added in lockstep, so the Nth term receives the Nth select
   * column; any new pair must be added to both in the same order.
   */
  protected void addRowsToSuperTable(
      List<SQLCommand> sqlCommands,
      Table changeTableInfo,
      Column sourcePkColumn,
      SelectColumn sourceMetaObjectNameColumnSelectColumn,
      Table targetTable,
      String targetColumn)
  {
    SelectColumns selectColumns = new SelectColumns();

    InsertQuery insertQuery = new InsertQuery();
    insertQuery.setLocation(new FromLocation(targetTable.getTableName()));
    InsertTerms terms = insertQuery.getInsertTerms();
    terms.addTerm(new UpdateTerm(new SelectorLocation(targetColumn)));
    SelectorLocation pkLocation = new SelectorLocation(sourcePkColumn.getColumnName());
    selectColumns.addColumns(pkLocation);
    terms.addTerm(new UpdateTerm(new SelectorLocation(getMapper().getMappedSubMetaObjectNameColumnName())));
    selectColumns.addColumns(sourceMetaObjectNameColumnSelectColumn);

    copyDefaultValuesAndAddAutoNumbers(targetTable, selectColumns, terms);

    SelectQuery selectQuery = new SelectQuery();
    selectQuery.setSelectColumns(selectColumns);
    selectQuery.setFrom(new FromClause(new FromLocation(changeTableInfo.getTableName())));

    OrderByTerms terms2 = new OrderByTerms();
    terms2.addTerm(pkLocation);
    selectQuery.setOrderByTerms(terms2);

    setInsertQuerySource(insertQuery, selectQuery);

    sqlCommands.add(new SQLCommandImpl(getDmlRenderer().render(core.createSystemContext(), insertQuery)));
  }

  /**
   * pkColumn is the source key read from the sub table, and pkColumn2 is the key column written in
   * the highest super table. The column order is key, meta name, system attributes present in both
   * tables, then default-valued columns.
   */
  protected void addRowsToHighestSuperTable(List<SQLCommand> sqlCommands, Column pkColumn, InheritanceInfo subInheritanceInfo,
    InheritanceInfo highestSuperInheritanceInfo, Column pkColumn2, SelectColumn sourceMetaObjectNameColumnSelectColumn)
  {
    SelectColumns selectColumns = new SelectColumns();

    InsertQuery insertQuery = new InsertQuery();
    Table highestSuperTable = highestSuperInheritanceInfo.getTable();
    String tableToInsertTo = highestSuperTable.getTableName();
    Table changeTableInfo = subInheritanceInfo.getTable();

    insertQuery.setLocation(new FromLocation(tableToInsertTo));

    // add data for ID column
    InsertTerms terms = insertQuery.getInsertTerms();
    SelectorLocation pkLocation = new SelectorLocation(pkColumn.getColumnName());

    // The select reads the unqualified source key name, while the insert term is named after
    // pkColumn2.
    addIDAndSubMetaObjectNameColumns(pkColumn2, sourceMetaObjectNameColumnSelectColumn, selectColumns, terms, pkLocation);

    addSystemAttributes(selectColumns, highestSuperTable, changeTableInfo, terms);

    copyDefaultValuesAndAddAutoNumbers(highestSuperTable, selectColumns, terms);

    SelectQuery selectQuery = new SelectQuery();
    selectQuery.setSelectColumns(selectColumns);
    selectQuery.setFrom(new FromClause(new FromLocation(subInheritanceInfo.getTable().getTableName())));

    OrderByTerms terms2 = new OrderByTerms();
    terms2.addTerm(pkLocation);
    selectQuery.setOrderByTerms(terms2);

    setInsertQuerySource(insertQuery, selectQuery);

    sqlCommands.add(new SQLCommandImpl(getDmlRenderer().render(core.createSystemContext(), insertQuery)));
  }

  /**
   * Each term is added together with its select column so that their positions stay paired.
   */
  private void addIDAndSubMetaObjectNameColumns(Column pkColumn, SelectColumn sourceMetaObjectNameColumnSelectColumn, SelectColumns selectColumns, InsertTerms terms, SelectorLocation pkLocation)
  {
    terms.addTerm(new UpdateTerm(new SelectorLocation(pkColumn.getColumnName())));
    selectColumns.addColumns(pkLocation);

    // add data for subMetaObjectName column
    terms.addTerm(new UpdateTerm(new SelectorLocation(getMapper().getMappedSubMetaObjectNameColumnName())));
    selectColumns.addColumns(sourceMetaObjectNameColumnSelectColumn);
  }

  /**
   * Target column names come from the highest super table and the values from the same-role column
   * of the source table; a role missing on either side adds no pair.
   */
  protected void addSystemAttributes(SelectColumns selectColumns, Table highestSuperTable, Table changeTableInfo, InsertTerms terms)
  {
    //Add each system attribute only if it appears in both tables.
    Column mxowner_superTable = highestSuperTable.getOwnerColumn();
    Column mxowner_table = changeTableInfo.getOwnerColumn();
    if (mxowner_superTable != null && mxowner_table != null)
    {
      terms.addTerm(new UpdateTerm(new SelectorLocation(mxowner_superTable.getColumnName())));
      selectColumns.addColumns(new SelectorLocation(mxowner_table.getColumnName()));
    }

    Column mxchangedby_superTable = highestSuperTable.getChangedByColumn();
    Column mxchangedby_table = changeTableInfo.getChangedByColumn();
    if (mxchangedby_superTable != null && mxchangedby_table != null)
    {
      terms.addTerm(new UpdateTerm(new SelectorLocation(mxchangedby_superTable.getColumnName())));
      selectColumns.addColumns(new SelectorLocation(mxchangedby_table.getColumnName()));
    }

    Column mxcreateddate_superTable = highestSuperTable.getCreatedDateColumn();
    Column mxcreateddate_table = changeTableInfo.getCreatedDateColumn();
    if (mxcreateddate_superTable != null && mxcreateddate_table != null)
    {
      terms.addTerm(new UpdateTerm(new SelectorLocation(mxcreateddate_superTable.getColumnName())));
      selectColumns.addColumns(new SelectorLocation(mxcreateddate_table.getColumnName()));
    }

    Column mxchangeddate_superTable = highestSuperTable.getChangedDateColumn();
    Column mxchangeddate_table = changeTableInfo.getChangedDateColumn();
    if (mxchangeddate_superTable != null && mxchangeddate_table != null)
    {
      terms.addTerm(new UpdateTerm(new SelectorLocation(mxchangeddate_superTable.getColumnName())));
      selectColumns.addColumns(new SelectorLocation(mxchangeddate_table.getColumnName()));
    }
  }

  /**
   * Attaches the select as the insert's row source; both insert-select builders in this class go
   * through this method.
   */
  protected void setInsertQuerySource(InsertQuery insertQuery, SelectQuery selectQuery)
  {
    insertQuery.setInsertSelectQuery(selectQuery);
  }

  /**
   * Adds a term and select column pair for each target column with a non-empty default, except the
   * sub meta object name column, which the callers already insert. Autonumber columns get a
   * nextvalue call on their mapped sequence, and the others get the default converted by
   * getCastObject. Columns without a default, autonumber ones included, are left out of the
   * insert.
   */
  protected void copyDefaultValuesAndAddAutoNumbers(Table tableToUpdate, SelectColumns selectColumns, InsertTerms insertTerms)
  {
    for (Column column : tableToUpdate.getColumns())
    {
      // add default value to selectQuery & insertTerms when available
      String colName = column.getColumnName();

      if (! colName.equals(mapper.getMappedSubMetaObjectNameColumnName()) && StringUtils.isNotEmpty(column.getDefaultValue()))
      {
        insertTerms.addTerm(new UpdateTerm(new SelectorLocation(column.getColumnName())));

        SelectColumn selCol;
        if (column.isAutoNumber())
        {
          // use nextvalue to generate a new autonumber ID
          ExtendedFunction nextValue = new ExtendedFunction("nextvalue");
          // The mapper derives the sequence name from the target table and column names.
          String seqName = mapper.getSequenceName(tableToUpdate.getTableName(), column.getColumnName());
          nextValue.addItem(new ValueString(seqName));
          selCol = nextValue;
        }
        else // non autonumber
        {
          // do some basic casting on value (+ token resolving)
          Object castValue = getCastObject(column.getType(), column.getDefaultValue());
          // The pair is added even when getCastObject returned null after logging a warning.
          selCol = ValueUnknown.getInstanceWithValue(castValue);
        }

        selectColumns.addColumns(selCol);
      }
    }
  }

  /**
   * Some basic casting logic on default values, depending on data type.
   * NB. Currency uses DB type float.
   */
  protected Object getCastObject(int type, String defaultValue)
  {
    // Defaults wrapped in [% and %] are resolved as tokens before the type is looked at, and a
    // Calendar result becomes a Timestamp. Other values are converted by JDBC type. Integer,
    // bigint, decimal and double parse failures propagate as NumberFormatException, while NaN
    // doubles and unusable timestamps log a warning and give null.
    Object result;

    if ( defaultValue.startsWith("[%") && defaultValue.endsWith("%]") )
    { // resolve token
      result = Tokens.resolveTokens(component, core.createSystemContext(), defaultValue);
      if (result instanceof Calendar)
        result = new Timestamp(((Calendar)result).getTime().getTime());
      return result;
    }

    switch (type)
    {
      case Types.BOOLEAN:
        // Only the text true, ignoring case, gives true; values such as 1 or yes give false.
        result = Boolean.parseBoolean(defaultValue);
        break;
      case Types.INTEGER:
        result = Integer.parseInt(defaultValue);
        break;
      case Types.BIGINT:
        result = Long.parseLong(defaultValue);
        break;
      case Types.DECIMAL:
        // Every comma becomes a dot, so 3,75 parses as 3.75.
        if (defaultValue.indexOf(",") != -1)
        {
          defaultValue = defaultValue.replace(",", ".");
        }
        result = new BigDecimal(defaultValue);
        break;
      case Types.DOUBLE:
        if (defaultValue.indexOf(",") != -1)
        {
          defaultValue = defaultValue.replace(",", ".");
        }
        result = Double.parseDouble(defaultValue);
        // Input that parses to NaN, such as NaN itself, gives null instead of a number.
        if (Double.isNaN((Double)result))
        {
          core.getLogger("ConnectionBus").warn("Float/currency string value '" + defaultValue + "' resolved to Not a Number. Did not copy default value.");
          result = null;
        }
        break;
      case Types.TIMESTAMP:
        DateFormat dateFormat = null;
        // The format is chosen by length alone: 19 characters means date and time with seconds, 16
        // means without seconds and 10 means date only. Any other length logs a warning and gives
        // null.
        if (defaultValue.length() == 19)
        { // DateTime format
          dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        }
        else if (defaultValue.length() == 16)
        { // DateTime format but without seconds
          dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        }
        else if (defaultValue.length() == 10)
        { // Date only
          dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        }

        try
        {
          if (dateFormat != null)
          {
            // Parsed in UTC, so the Timestamp holds the UTC instant of the written time, whatever
            // the server's default zone is.
            dateFormat.setTimeZone(TimeZoneUtil.getUTCTimeZone());
            result = new Timestamp(dateFormat.parse(defaultValue).getTime());
          }
          else
          {
            core.getLogger("ConnectionBus").warn("Could not determine date format of '" + defaultValue
                + "'. Did not copy default value.");
            result = null;
          }
        }
        catch (ParseException e)
        { // obscure date formatting, do nothing
          core.getLogger("ConnectionBus").warn("Failed to parse date default value '" + defaultValue + "'", e);
          result = null;
        }
        break;
      // NVARCHAR and every type not listed keep the default text unchanged.
      case Types.NVARCHAR:
        result = defaultValue;
        break;
      default: // treat as string
        result = defaultValue;
    }

    return result;
  }

  /**
   * Walks up the model hierarchy and inserts the database table's rows into each ancestor that has
   * a super of its own. Example: model D extends C extends B extends A. The walk visits C, B and
   * A, but A has no super, so inserts go to C and then B, while A is filled by
   * addRowsToHighestSuperTable. Each insert writes that ancestor's key column.
   */
  protected void addRowsToSuperTablesBetweenSubTableAndHighestSuperTable(List<SQLCommand> sqlCommands, TableChangeInfo changeInfo, InheritanceInfo dbInheritanceInfo, Column pkColumn, String subMetaObjectNameColumnName, Column subMetaObjectModelColumn)
  {
    InheritanceInfo modelInheritanceInfo = changeInfo.getModelInheritanceInfo();

    while (modelInheritanceInfo.getSuperInheritanceInfo() != null)
    {
      modelInheritanceInfo = modelInheritanceInfo.getSuperInheritanceInfo();
      if (modelInheritanceInfo.getSuperInheritanceInfo() != null)
      {
        String pkColumn2 = getPrimaryKeyColumn(modelInheritanceInfo.getTable()).getColumnName();
        // Same choice as in copyRowsAndUpdateIds: a per-row column value when the model table has
        // the meta name column, otherwise the entity name as a constant.
        if (subMetaObjectModelColumn != null)
        {
          addRowsToSuperTable(sqlCommands, dbInheritanceInfo.getTable(), pkColumn, new SelectorLocation(subMetaObjectNameColumnName), modelInheritanceInfo.getTable(), pkColumn2);
        }
        else
        {
          String entity = dbInheritanceInfo.getEntityName();
          addRowsToSuperTable(sqlCommands, dbInheritanceInfo.getTable(), pkColumn, new ValueString(entity), modelInheritanceInfo.getTable(), pkColumn2);
        }
      }
    }
  }

  protected static SelectorLocation getSelectorLocation(String tableName, String columnName)
  {
    // Builds a table-qualified selector; for example, table T and column id give T.id.
    return new SelectorLocation(tableName + "." + columnName);
  }

  protected IOQLRenderer getDmlRenderer()
  {
    return dmlRenderer;
  }

  protected DDLRenderer getDDLRenderer()
  {
    return ddlRenderer;
  }

  protected Mapper getMapper()
  {
    return mapper;
  }

  public LocalComponent getComponent()
  {
    return component;
  }
}
