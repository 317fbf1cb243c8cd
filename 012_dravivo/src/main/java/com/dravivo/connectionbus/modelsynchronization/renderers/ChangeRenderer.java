/*
 * Turns a collection of table change descriptions into one ordered list of SQL commands, and keeps
 * the in-memory database Table objects in step with every change it renders. getSQLCommands drives
 * the pipeline: migration pre-commands, custom SQL, index and table removals, table and column
 * creates, renames and updates, inheritance commands, delayed drops, then migration post-commands.
 * Renames that carry a temporary name are done in two hops around the direct renames, so a target
 * name can be freed before another table or column takes it. Two instance lists carry columns and
 * tables whose drops are postponed from the early steps to the end.
 */
package com.dravivo.connectionbus.modelsynchronization.renderers;

import com.dravivo.connectionbus.connections.jdbc.JDBCDataStore;
import com.dravivo.connectionbus.connections.jdbc.rendering.IOQLRenderer;
import com.dravivo.connectionbus.connections.jdbc.rendering.QueryStringBuilder;
import com.dravivo.connectionbus.mapping.Mapper;
import com.dravivo.connectionbus.modelsynchronization.SQLCommandImpl;
import com.dravivo.connectionbus.modelsynchronization.changeinfo.ColumnChangeInfo;
import com.dravivo.connectionbus.modelsynchronization.changeinfo.DatabaseChangeInfo;
import com.dravivo.connectionbus.modelsynchronization.changeinfo.InheritanceInfo;
import com.dravivo.connectionbus.modelsynchronization.changeinfo.TableChangeInfo;
import com.dravivo.connectionbus.modelsynchronization.changeinfo.databaserepresentation.Column;
import com.dravivo.connectionbus.modelsynchronization.changeinfo.databaserepresentation.Index;
import com.dravivo.connectionbus.modelsynchronization.changeinfo.databaserepresentation.Sequence;
import com.dravivo.connectionbus.modelsynchronization.changeinfo.databaserepresentation.Table;
import com.dravivo.connectionbus.modelsynchronization.migration.RenderingPhaseMigrationHelper;
import com.dravivo.connectionbus.modelsynchronization.renderers.ddlrenderers.DDLRenderer;
import com.dravivo.connectionbus.retrieve.query.oql.FromLocation;
import com.dravivo.connectionbus.retrieve.query.oql.SelectorLocation;
import com.dravivo.connectionbus.retrieve.query.oql.UpdateQuery;
import com.dravivo.connectionbus.retrieve.query.oql.UpdateTerm;
import com.dravivo.connectionbus.retrieve.query.oql.ValueString;
import com.dravivo.connectionbus.retrieve.query.oql.WhereClause;
import com.dravivo.connectionbus.retrieve.query.oql.WhereTerm;
import com.dravivo.systemwideinterfaces.connectionbus.modelsynchronization.SQLCommand;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;

/**
 * Renders the changes gathered in a {@code DatabaseChangeInfo} into SQL commands.
 * 
 * Drops of indexes and tables are rendered first, then creates, renames and updates. While the
 * commands are rendered, the databaserepresentation Table objects are updated to match. Dropping
 * of system attribute columns and of removed tables is delayed until the end. The commands are
 * only rendered here, not executed.
 */

public class ChangeRenderer {

  /**
   * Renders OQL update queries into SQL text; in this class it is used only by
   * updateSubMetaObjectName.
   */
  private final IOQLRenderer dmlRenderer;
  private final JDBCDataStore dataStore;
  private final Mapper mapper;

  /**
   * Filled by renderDeleteColumns with system attribute columns and read by renderDelayedDrops,
   * which renders their drops after the inheritance step.
   */
  private final List<Column> columnsToDropDelayed = new ArrayList<>();
  /**
   * Filled by renderDeletes with tables already renamed to a random name; their drop commands are
   * rendered last, in renderDelayedDrops.
   */
  private final List<Table> tablesToDrop = new ArrayList<>();

  /**
   * The query renderer and mapper are taken from the data store once, so every command in this
   * class is rendered with the same instances.
   */
  public ChangeRenderer(JDBCDataStore theDataStore) {
    dataStore = theDataStore;
    dmlRenderer = dataStore.getQueryRenderer();
    mapper = dataStore.getMapper();
  }

  /**
   * render the given {@code DatabaseChangeInfo} object into SQL commands
   * @param changes the changes to render
   * @return the list of commands
   */
  public List<SQLCommand> getSQLCommands(DatabaseChangeInfo changes) {
    List<SQLCommand> commands = new ArrayList<>();

    // Obtained for this data store; the same instance renders every DDL command in this call and
    // supplies the inheritance renderer used below.
    DDLRenderer ddlRenderer = DDLRenderer.getInstance(dataStore);

    // migration commands before we get started
    RenderingPhaseMigrationHelper migrationHelper = new RenderingPhaseMigrationHelper(dataStore, changes, ddlRenderer);
    // Migration pre-commands go first, so in list order they precede everything rendered below.
    commands.addAll(migrationHelper.getPreSynchronizationCommands());

    Collection<TableChangeInfo> tableChangeInfoCollection = changes.getTableChanges();

    // Custom SQL is appended after the pre-commands and before any drop or rename in the list.
    ddlRenderer.renderCustomSQLCommands(commands);

    InheritanceRenderer inheritanceRenderer = ddlRenderer.getInheritanceRenderer();

    // first render the removals
    renderDeletes(commands, ddlRenderer, tableChangeInfoCollection);

    // create new columns/tables and apply type/length changes to existing columns, alter col
    // names
    renderCreatesOrUpdates(commands, ddlRenderer, tableChangeInfoCollection);

    // Runs after all creates and renames, so the Table objects it reads already carry the new
    // names, and before the delayed drops, so queued system attribute columns and removed tables
    // still come ahead of their own drop commands.
    inheritanceRenderer.render(commands, tableChangeInfoCollection);

    // Drops postponed from renderDeletes and renderDeleteColumns are rendered only here, near the
    // end of the list.
    renderDelayedDrops(commands, ddlRenderer);

    // migration commands afterwards
    commands.addAll(migrationHelper.getPostSynchronizationCommands());

    return commands;
  }

  /**
   * Each delayed column is removed from its Table object before its drop is rendered; each queued
   * table is then dropped under the random name it was given in renderDeletes.
   */
  private void renderDelayedDrops(List<SQLCommand> commands, DDLRenderer ddlRenderer) {
    for (Column column : columnsToDropDelayed) {
      column.getTable().removeColumn(column);
      ddlRenderer.renderDropColumn(commands, column);
    }

    for (Table table : tablesToDrop) {
      ddlRenderer.renderDropTable(commands, table);
    }
  }

  /**
   * For every change, drops the indices marked for removal and takes them out of the Table object.
   * A table marked for dropping also loses all its remaining indices, is renamed to a random name,
   * is queued in tablesToDrop, and has the sequences of its columns dropped at once; its DROP
   * TABLE comes later.
   */
  private void renderDeletes(List<SQLCommand> commands, DDLRenderer ddlRenderer,
      Collection<TableChangeInfo> tableChangeInfoCollection) {

    Table table;
    for (TableChangeInfo tableChangeInfo : tableChangeInfoCollection) {
      for (Index index : tableChangeInfo.getIndicesToRemove()) {
        ddlRenderer.renderDropIndex(commands, index);
        tableChangeInfo.getDbTable().removeIndex(index);
      }

      if (tableChangeInfo.shouldDropTable()) {
        table = tableChangeInfo.getDbTable();

        // first get rid of existing indices, before the table is renamed
        for (Index index : table.getIndices()) {
          ddlRenderer.renderDropIndex(commands, index);
        }

        // rename table to clear the actual tablename
        String newTableNameToClearTheOldFullName = mapper
            .getDatabaseName(StringUtils.remove(UUID.randomUUID().toString(), '-'), 0);
        // The UUID with its dashes removed is a 32 character hex string that the mapper turns into
        // a database name; renaming frees the old name, so a table created later in this run, in
        // renderCreatesOrUpdates, can take it.
        ddlRenderer.renderAlterTableName(commands, table, newTableNameToClearTheOldFullName);

        // Keeps the Table object in step, so the delayed drop targets the random name rather than
        // the old one.
        table.setTableName(newTableNameToClearTheOldFullName);
        tablesToDrop.add(table);

        // Sequences are dropped here and not with the table, so any sequence owned by a column of
        // the removed table is gone before creates run.
        for (Column column : table.getColumns()) {
          if (column.getSequence() != null) {
            ddlRenderer.renderDropSequence(commands, column.getSequence());
          }

        }
      }
    }
  }

  /**
   * Table renames run first in three passes; then each table is created from its model, or, when
   * kept, has its columns deleted, renamed and changed. A table marked for dropping skips both
   * branches but still gets its index creates and system table updates.
   */
  private void renderCreatesOrUpdates(List<SQLCommand> commands, DDLRenderer ddlRenderer,
      Collection<TableChangeInfo> tableChangeInfoCollection) {
    Table table;
    Table modelTable;

    List<TableChangeInfo> renamedTables = new ArrayList<TableChangeInfo>();

    // Order matters: tables with a temporary name are moved aside first, then direct renames take
    // their final names, then the temporarily named tables get their final names.
    renderTemporaryTableNames(commands, ddlRenderer, tableChangeInfoCollection, renamedTables);

    renderTableRenames(commands, ddlRenderer, tableChangeInfoCollection);

    renderDelayedTableRenames(commands, ddlRenderer, renamedTables);

    for (TableChangeInfo tableChangeinfo : tableChangeInfoCollection) {
      table = tableChangeinfo.getDbTable();

      modelTable = tableChangeinfo.getModelTable();

      if (tableChangeinfo.shouldCreateTable()) {
        // New tables are built from the model table; no database Table object is updated for them
        // here.
        createTable(commands, ddlRenderer, modelTable);
      } else if (!tableChangeinfo.shouldDropTable()) {
        // Columns are deleted before any column rename or add, so a freed column name can be
        // reused within the same table.
        renderDeleteColumns(commands, ddlRenderer, tableChangeinfo);
        renderCreateOrUpdateColumns(commands, ddlRenderer, tableChangeinfo, table);
      }

      for (Index index : tableChangeinfo.getIndicesToCreate()) {
        ddlRenderer.renderCreateIndex(commands, index);
        // For a newly created table the database table can be null, so a new index is added to a
        // Table object only when one exists.
        if (tableChangeinfo.getDbTable() != null) {
          tableChangeinfo.getDbTable().addIndex(index);
        }
      }

      // System table updates for this table come after all of its DDL in the list.
      commands.addAll(tableChangeinfo.getSystemTableUpdates());
    }
  }

  /**
   * First hop for tables that have a temporary name: renames the table to that name, updates the
   * Table object, remembers the change for renderDelayedTableRenames and rewrites the stored sub
   * meta object name from the old entity name to the temporary name.
   */
  private void renderTemporaryTableNames(List<SQLCommand> commands, DDLRenderer ddlRenderer,
      Collection<TableChangeInfo> tableChangeInfoCollection, List<TableChangeInfo> renamedTables) {
    Table table;
    for (TableChangeInfo tableChangeinfo : tableChangeInfoCollection) {
      table = tableChangeinfo.getDbTable();
      if (tableChangeinfo.shouldAlterTableName() && tableChangeinfo.getTemporaryName() != null) {

        String newName = tableChangeinfo.getTemporaryName();

        ddlRenderer.renderAlterTableName(commands, table, newName);

        table.setTableName(newName);
        renamedTables.add(tableChangeinfo);

        InheritanceInfo currentInheritanceInfo = tableChangeinfo.getDbInheritanceInfo();

        if (currentInheritanceInfo != null) {

          String oldEntityName = currentInheritanceInfo.getEntityName();
          // The temporary table name doubles as the interim entity name; renderDelayedTableRenames
          // later reads it back as the old entity name.
          String newEntityName = tableChangeinfo.getTemporaryName();

          // The table's own rows are updated only when it has sub types; after that every ancestor
          // up the super chain is updated, whatever its sub type list holds.
          if (currentInheritanceInfo.getSubInheritanceInfoList() != null
              && currentInheritanceInfo.getSubInheritanceInfoList().size() > 0) {
            updateSubMetaObjectName(commands, currentInheritanceInfo.getTable(), oldEntityName,
                newEntityName);
          }

          // Walk up through the super types to update the SubMetaObjectName
          currentInheritanceInfo = currentInheritanceInfo.getSuperInheritanceInfo();

          while (currentInheritanceInfo != null) {
            updateSubMetaObjectName(commands, currentInheritanceInfo.getTable(), oldEntityName,
                newEntityName);
            currentInheritanceInfo = currentInheritanceInfo.getSuperInheritanceInfo();
          }
        }

      }
    }
  }

  /**
   * Renames tables without a temporary name straight to the model name and rewrites entity names
   * from the database inheritance name to the model inheritance name.
   */
  private void renderTableRenames(List<SQLCommand> commands, DDLRenderer ddlRenderer,
      Collection<TableChangeInfo> tableChangeInfoCollection) {
    Table table;
    for (TableChangeInfo tableChangeinfo : tableChangeInfoCollection) {
      if (tableChangeinfo.shouldAlterTableName() && tableChangeinfo.getTemporaryName() == null) {
        table = tableChangeinfo.getDbTable();

        String newName = tableChangeinfo.getModelTable().getTableName();

        ddlRenderer.renderAlterTableName(commands, table, newName);

        table.setTableName(newName);

        InheritanceInfo currentInheritanceInfo = tableChangeinfo.getDbInheritanceInfo();

        if (currentInheritanceInfo != null) {

          String oldEntityName = currentInheritanceInfo.getEntityName();
          // When the database inheritance info is present, the model inheritance info must be
          // present too, or this line fails.
          String newEntityName = tableChangeinfo.getModelInheritanceInfo().getEntityName();

          if (currentInheritanceInfo.getSubInheritanceInfoList() != null
              && currentInheritanceInfo.getSubInheritanceInfoList().size() > 0) {
            updateSubMetaObjectName(commands, currentInheritanceInfo.getTable(), oldEntityName,
                newEntityName);
          }

          // Walk up through the super types to update the SubMetaObjectName
          currentInheritanceInfo = currentInheritanceInfo.getSuperInheritanceInfo();

          while (currentInheritanceInfo != null) {
            updateSubMetaObjectName(commands, currentInheritanceInfo.getTable(), oldEntityName,
                newEntityName);
            currentInheritanceInfo = currentInheritanceInfo.getSuperInheritanceInfo();
          }
        }

      }
    }
  }

  /**
   * Second hop: each temporarily named table gets its model name. For example, entity A renamed to
   * B through temporary T is updated from A to T in the first hop and from T to B here.
   */
  private void renderDelayedTableRenames(List<SQLCommand> commands, DDLRenderer ddlRenderer,
      List<TableChangeInfo> renamedTables) {
    for (TableChangeInfo table : renamedTables) {
      ddlRenderer.renderAlterTableName(commands, table.getDbTable(),
          table.getModelTable().getTableName());
      table.getDbTable().setTableName(table.getModelTable().getTableName());

      InheritanceInfo currentInheritanceInfo = table.getDbInheritanceInfo();
      if (currentInheritanceInfo != null) {

        String oldEntityName = table.getTemporaryName();
        String newEntityName = table.getModelInheritanceInfo().getEntityName();

        if (currentInheritanceInfo.getSubInheritanceInfoList() != null
            && currentInheritanceInfo.getSubInheritanceInfoList().size() > 0) {
          updateSubMetaObjectName(commands, currentInheritanceInfo.getTable(), oldEntityName,
              newEntityName);
        }

        // Walk up through the super types to update the SubMetaObjectName
        currentInheritanceInfo = currentInheritanceInfo.getSuperInheritanceInfo();

        while (currentInheritanceInfo != null) {
          updateSubMetaObjectName(commands, currentInheritanceInfo.getTable(), oldEntityName,
              newEntityName);
          currentInheritanceInfo = currentInheritanceInfo.getSuperInheritanceInfo();
        }
      }
    }
  }

  /**
   * Drops columns marked for dropping and deletes sequences marked for deletion. A system
   * attribute column is only queued: its Table object keeps it and its drop comes in
   * renderDelayedDrops, though its sequence is dropped at once.
   */
  private void renderDeleteColumns(List<SQLCommand> commands, DDLRenderer ddlRenderer,
      TableChangeInfo tableChangeInfo) {
    for (ColumnChangeInfo columnChangeInfo : tableChangeInfo.getColumnChangeInfoCollection()) {
      Column dbColumn = columnChangeInfo.getDbColumn();
      if (columnChangeInfo.shouldDropColumn()) {

        if (isSystemAttribute(dbColumn)) {
          columnsToDropDelayed.add(dbColumn);
          // Ensure sequence is also dropped
          if (dbColumn.getSequence() != null) {
            ddlRenderer.renderDropSequence(commands, dbColumn.getSequence());
          }
        } else {
          // Removed from the Table object first, so later steps on this table no longer see the
          // column.
          tableChangeInfo.getDbTable().removeColumn(dbColumn);

          ddlRenderer.renderDropColumn(commands, dbColumn);

          if (dbColumn.getSequence() != null) {
            ddlRenderer.renderDropSequence(commands, dbColumn.getSequence());
          }
        }

      } else if (columnChangeInfo.shouldDeleteSequence()) {
        // For a kept column whose sequence alone goes away; clearing it keeps the Table object in
        // step.
        ddlRenderer.renderDropSequence(commands, dbColumn.getSequence());

        // update table model
        dbColumn.setSequence(null);
      }
    }
  }

  /**
   * True when the column name exactly equals, case sensitive, the mapped name of createdDate,
   * changedDate, System.owner or System.changedBy.
   */
  private boolean isSystemAttribute(Column dbColumn) {
    return dbColumn.getColumnName().equals(mapper.getDatabaseName("createdDate"))
        || dbColumn.getColumnName().equals(mapper.getDatabaseName("changedDate"))
        || dbColumn.getColumnName().equals(mapper.getDatabaseName("System.owner"))
        || dbColumn.getColumnName().equals(mapper.getDatabaseName("System.changedBy"));
  }

  /**
   * Runs three column rename passes in the same order as for tables, then per column either adds a
   * new column or changes the type, length or sequence of an existing one.
   */
  private void renderCreateOrUpdateColumns(List<SQLCommand> commands, DDLRenderer ddlRenderer,
      TableChangeInfo tableChangeInfo, Table table) {
    Column dbColumn;
    Column modelColumn;

    List<ColumnChangeInfo> renamedColumns = new ArrayList<ColumnChangeInfo>();
    List<ColumnChangeInfo> renamedSequenceColumns = new ArrayList<ColumnChangeInfo>();

    renderTemporaryColumnNames(commands, ddlRenderer, tableChangeInfo, table, renamedColumns, renamedSequenceColumns);

    renderColumnRenames(commands, ddlRenderer, tableChangeInfo, table);

    renderDelayedColumnRenames(commands, ddlRenderer, table, renamedColumns, renamedSequenceColumns);

    for (ColumnChangeInfo columnChangeInfo : tableChangeInfo.getColumnChangeInfoCollection()) {
      dbColumn = columnChangeInfo.getDbColumn();

      modelColumn = columnChangeInfo.getModelColumn();

      if (columnChangeInfo.shouldCreateColumn()) {
        createColumn(commands, ddlRenderer, modelColumn, table);
      } else {
        // A length change and a type change both go through the same type change command, given
        // the old and new column.
        if (columnChangeInfo.shouldAlterColumnLength() || columnChangeInfo.shouldAlterColumnType()) {
          // different type requires different handling
          ddlRenderer.renderColumnTypeChange(commands, dbColumn, modelColumn);
        }

        // A new sequence for an existing column is rendered from the model, and the Table object
        // gets a new Sequence with the model's name, start value and current database value.
        if (columnChangeInfo.shouldCreateSequence()) {
          Sequence modelSequence = modelColumn.getSequence();
          ddlRenderer.renderCreateSequence(commands, modelSequence);

          // Update our internal dbmodel
          dbColumn.setSequence(new Sequence(dbColumn, modelSequence.getName(), modelSequence.getStartValue(), modelSequence.getCurrentDbValue()));
        } else if (columnChangeInfo.shouldAlterSequenceStartValue()) {
          Sequence modelSequence = modelColumn.getSequence();
          ddlRenderer.renderAlterSequence(commands, modelSequence);

          // Update our internal dbmodel
          Sequence dbSequence = dbColumn.getSequence();
          // Only the start value is copied into the database sequence; its name and current value
          // are left as they are.
          dbSequence.setStartValue(modelSequence.getStartValue());
        }
      }
    } // endforeach columns for table
  }

  /**
   * First hop for columns and sequences that have a temporary name. The two are tracked in
   * separate lists because one column can need a column rename, a sequence rename, or both.
   */
  private void renderTemporaryColumnNames(List<SQLCommand> commands, DDLRenderer ddlRenderer,
      TableChangeInfo tableChangeInfo, Table table, List<ColumnChangeInfo> renamedColumns,
      List<ColumnChangeInfo> renamedSequenceColumns) {
    Column dbColumn;
    for (ColumnChangeInfo columnChangeInfo : tableChangeInfo.getColumnChangeInfoCollection()) {
      dbColumn = columnChangeInfo.getDbColumn();

      if (columnChangeInfo.shouldAlterColumnName() && columnChangeInfo.getTemporaryName() != null) {
        String newName = columnChangeInfo.getTemporaryName();

        ddlRenderer.renderAlterColumnName(commands, dbColumn, newName);

        table.changeColumnName(dbColumn, newName);

        renamedColumns.add(columnChangeInfo);

      }

      // Checked independently of the column rename above, so a sequence can move to a temporary
      // name while its column keeps its name.
      if (columnChangeInfo.shouldAlterSequenceName() && columnChangeInfo.getTemporarySequenceName() != null) {
        String newSequenceName = columnChangeInfo.getTemporarySequenceName();

        ddlRenderer.renderAlterSequenceName(commands, dbColumn.getSequence(), newSequenceName);

        // update table model
        dbColumn.getSequence().setName(newSequenceName);

        renamedSequenceColumns.add(columnChangeInfo);
      }
    }
  }

  /**
   * Renames columns and sequences without a temporary name straight to the model names.
   */
  private void renderColumnRenames(List<SQLCommand> commands, DDLRenderer ddlRenderer,
      TableChangeInfo tableChangeInfo, Table table) {
    Column dbColumn;
    Column modelColumn;
    for (ColumnChangeInfo columnChangeInfo : tableChangeInfo.getColumnChangeInfoCollection()) {
      dbColumn = columnChangeInfo.getDbColumn();

      modelColumn = columnChangeInfo.getModelColumn();

      if (columnChangeInfo.shouldAlterColumnName() && columnChangeInfo.getTemporaryName() == null) {
        ddlRenderer.renderAlterColumnName(commands, dbColumn, modelColumn.getColumnName());

        table.changeColumnName(dbColumn, modelColumn.getColumnName());

      }

      if (columnChangeInfo.shouldAlterSequenceName() && columnChangeInfo.getTemporarySequenceName() == null) {
        ddlRenderer.renderAlterSequenceName(commands, dbColumn.getSequence(), modelColumn.getSequence().getName());

        // update table model
        dbColumn.getSequence().setName(modelColumn.getSequence().getName());

      }
    }
  }

  /**
   * Second hop: columns and sequences moved to a temporary name in renderTemporaryColumnNames now
   * get their model names, after the direct renames have freed or taken theirs.
   */
  private void renderDelayedColumnRenames(List<SQLCommand> commands, DDLRenderer ddlRenderer, Table table,
      List<ColumnChangeInfo> renamedColumns, List<ColumnChangeInfo> renamedSequenceColumns) {
    for (ColumnChangeInfo columnChangeInfo : renamedColumns) {
      Column dbColumn = columnChangeInfo.getDbColumn();
      Column modelColumn = columnChangeInfo.getModelColumn();

      ddlRenderer.renderAlterColumnName(commands, dbColumn, modelColumn.getColumnName());

      table.changeColumnName(dbColumn, modelColumn.getColumnName());

    }

    for (ColumnChangeInfo columnChangeInfo : renamedSequenceColumns) {
      Column dbColumn = columnChangeInfo.getDbColumn();
      Column modelColumn = columnChangeInfo.getModelColumn();
      ddlRenderer.renderAlterSequenceName(commands, dbColumn.getSequence(), modelColumn.getSequence().getName());

      // update table model
      dbColumn.getSequence().setName(modelColumn.getSequence().getName());
    }
  }

  /**
   * Renders the add and fill, copies a new Column into the database Table, then creates the
   * sequence; the copy carries no sequence, as copyColumnToTable passes none.
   */
  private void createColumn(List<SQLCommand> commands, DDLRenderer ddlRenderer, Column column, Table table) {
    ddlRenderer.renderAddAndFillColumn(commands, column);

    copyColumnToTable(column, table);

    if (column.getSequence() != null) {
      ddlRenderer.renderCreateSequence(commands, column.getSequence());
    }
  }

  /**
   * Renders the table, then a sequence for each column that has one, then every index of the model
   * table.
   */
  private void createTable(List<SQLCommand> commands, DDLRenderer ddlRenderer, Table table) {
    ddlRenderer.renderCreateTable(commands, table);

    // create the table and additional information about the table
    for (Column column : table.getColumns()) {

      if (column.getSequence() != null) {
        ddlRenderer.renderCreateSequence(commands, column.getSequence());
      }
    }

    for (Index index : table.getIndices()) {

      ddlRenderer.renderCreateIndex(commands, index);
    }
  }

  /**
   * Builds an OQL update on the given table that sets the mapped sub meta object name column to
   * newEntityName on rows where it equals oldEntityName; one selector serves both the set and the
   * where term. With old A and new B, only rows holding A change, to B.
   */
  private void updateSubMetaObjectName(List<SQLCommand> commands, Table table, String oldEntityName, String newEntityName) {
    UpdateQuery updateQuery = new UpdateQuery(new FromLocation(table.getTableName()));

    SelectorLocation selectorLocation = new SelectorLocation(mapper.getMappedSubMetaObjectNameColumnName());

    updateQuery.addUpdateTerm(new UpdateTerm(selectorLocation, new ValueString(newEntityName)));

    WhereClause whereClause = new WhereClause();

    WhereTerm whereTerm = new WhereTerm();
    whereTerm.setLeftElementField(selectorLocation);
    whereTerm.setRightElementField(new ValueString(oldEntityName));

    whereClause.addItem(whereTerm);

    updateQuery.setWhereClause(whereClause);

    // The table name was read when the query was built, so the update targets the name the Table
    // object held at that moment.
    QueryStringBuilder builder = dmlRenderer.render(dataStore.getComponent().createSystemContext(), updateQuery);

    commands.add(new SQLCommandImpl(builder));

  }

  /**
   * The new Column belongs to the given table and copies name, type, length, precision, scale,
   * default, auto number and required flag; the sequence is not copied.
   */
  private void copyColumnToTable(Column column, Table table) {
    table.addColumn(new Column(table, column.getColumnName(), column.getType(), column.getLength(), column.getPrecision(), column.getScale(),
        column.getDefaultValue(), column.isAutoNumber(), column.isRequired()));
  }

}
