/*
 * Turns a DatabaseChangeInfo diff into an ordered list of SQL commands that brings the database
 * schema in line with the model. getSqlCommands fixes the order: migration pre-commands, custom
 * commands, deletes of constraints, indices and tables, then renames, creates and updates, then
 * inheritance changes, delayed drops, and migration post-commands last. Each rendered change is
 * also applied to the in-memory database Table and Column objects, so later steps see the updated
 * names and structure. Two instance lists carry work across phases: columns and tables whose drop
 * must wait are collected during rendering and dropped only by renderDelayedDrops at the end.
 */
package com.dravivo.connectionbus.modelsynchronization.renderers;

import com.dravivo.basis.connectionbus.modelsynchronization.SQLCommand;
import com.dravivo.connectionbus.IdentifierPool;
import com.dravivo.connectionbus.connections.jdbc.JdbcDataStore;
import com.dravivo.connectionbus.connections.jdbc.rendering.IOqlRenderer;
import com.dravivo.connectionbus.mapping.Mapper;
import com.dravivo.connectionbus.modelsynchronization.SqlCommandImpl;
import com.dravivo.connectionbus.modelsynchronization.changeinfo.ColumnChangeInfo;
import com.dravivo.connectionbus.modelsynchronization.changeinfo.DatabaseChangeInfo;
import com.dravivo.connectionbus.modelsynchronization.changeinfo.InheritanceInfo;
import com.dravivo.connectionbus.modelsynchronization.changeinfo.TableChangeInfo;
import com.dravivo.connectionbus.modelsynchronization.changeinfo.databaserepresentation.Column;
import com.dravivo.connectionbus.modelsynchronization.changeinfo.databaserepresentation.ForeignKeyConstraint;
import com.dravivo.connectionbus.modelsynchronization.changeinfo.databaserepresentation.Index;
import com.dravivo.connectionbus.modelsynchronization.changeinfo.databaserepresentation.Sequence;
import com.dravivo.connectionbus.modelsynchronization.changeinfo.databaserepresentation.Table;
import com.dravivo.connectionbus.modelsynchronization.changeinfo.databaserepresentation.TableUniqueConstraint;
import com.dravivo.connectionbus.modelsynchronization.migration.RenderingPhaseMigrationHelper;
import com.dravivo.connectionbus.modelsynchronization.renderers.ddlrenderers.DdlRenderer;
import com.dravivo.connectionbus.modelsynchronization.renderers.ddlrenderers.DdlRenderer$;
import com.dravivo.connectionbus.retrieve.query.oql.FromLocation;
import com.dravivo.connectionbus.retrieve.query.oql.SelectorLocation;
import com.dravivo.connectionbus.retrieve.query.oql.UpdateQuery;
import com.dravivo.connectionbus.retrieve.query.oql.UpdateTerm;
import com.dravivo.connectionbus.retrieve.query.oql.ValueUnknown;
import com.dravivo.connectionbus.retrieve.query.oql.WhereClause;
import com.dravivo.connectionbus.retrieve.query.oql.WhereTerm;
import com.dravivo.shared.util.StringUtils;
import com.dravivo.shared.util.uuid.RandomUuid;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import scala.jdk.javaapi.CollectionConverters;

public class ChangeRenderer {

    /**
     * Used only by updateSubMetaObjectName, to turn an OQL UpdateQuery into SQL text; all DDL goes
     * through the DdlRenderer instead.
     */
    private final IOqlRenderer dmlRenderer;
    private final Mapper mapper;
    private final JdbcDataStore dataStore;
    private final IdentifierPool identifierPool;
    /**
     * Filled by renderDeleteColumns with system-attribute columns and read by renderDelayedDrops.
     * These columns are still in their in-memory table until that final step.
     */
    private final List<Column> columnsToDropDelayed = new ArrayList<>();
    /**
     * Filled by renderDropTableAndBelongings with tables that already carry a random name. They
     * are dropped by that name in renderDelayedDrops.
     */
    private final List<Table> tablesToDrop = new ArrayList<>();

    /**
     * The query renderer and mapper are taken once from the data store, so each renderer this
     * class uses fits that store.
     */
    public ChangeRenderer(JdbcDataStore dataStore, IdentifierPool identifierPool) {
        this.dataStore = dataStore;
        this.dmlRenderer = dataStore.getQueryRenderer();
        this.mapper = this.dataStore.getMapper();
        this.identifierPool = identifierPool;
    }

    /**
     * Commands are appended to one list in execution order, and the order matters. Deletes run
     * before creates so that freed constraint and index names and vacated table names can be
     * reused. Inheritance changes run after all tables and columns exist under their final names.
     * Delayed drops come after everything that may still need to read the dropped data.
     */
    public List<SQLCommand> getSqlCommands(DatabaseChangeInfo changeInfo) {
        List<SQLCommand> sqlCommands = new ArrayList<>();

        // The DDL renderer is picked from the data store, so the SQL dialect follows that store.
        final DdlRenderer ddlRenderer = DdlRenderer$.MODULE$.getInstance(dataStore);

        // The helper gets the same change info and DDL renderer, so its pre- and post-commands are
        // rendered the same way as the rest.
        RenderingPhaseMigrationHelper migrationHelper = new RenderingPhaseMigrationHelper(dataStore, changeInfo, ddlRenderer);

        List<SQLCommand> preMigrationCommands = migrationHelper.getPreSynchronizationCommands();
        sqlCommands.addAll(preMigrationCommands);

        Collection<TableChangeInfo> allTableChanges = changeInfo.tableChangeInfosAsJava();

        // Custom commands are appended right after the pre-migration commands and before any
        // delete.
        ddlRenderer.renderCustomSqlCommands(sqlCommands);

        // Obtained up front, but used only after all creates and updates have been rendered.
        final InheritanceRenderer inheritanceRenderer = ddlRenderer.inheritanceRenderer(identifierPool);

        renderDeletes(sqlCommands, ddlRenderer, allTableChanges);

        renderCreatesOrUpdates(sqlCommands, ddlRenderer, allTableChanges);

        // Render inheritance hierarchy changes
        inheritanceRenderer.render(sqlCommands, allTableChanges);

        renderDelayedDrops(sqlCommands, ddlRenderer);

        List<SQLCommand> postMigrationCommands = migrationHelper.getPostSynchronizationCommands();
        sqlCommands.addAll(postMigrationCommands);

        return sqlCommands;
    }

    /**
     * Runs last in the schema phase. Each delayed column is first removed from the in-memory table
     * it belongs to, and only then is its drop rendered.
     */
    private void renderDelayedDrops(List<SQLCommand> sqlCommands, DdlRenderer renderer) {
        // Make sure to delay the drop of system attributes (CreatedDate, Owner). Renaming has to occur before
        // we can delete them, otherwise the AddColumn won't populate them.
        for (Column column : columnsToDropDelayed) {
            column.getTable().removeColumn(column);
            renderer.renderDropColumn(sqlCommands, column);
        }

        // Each table still carries the random name set in renderDropTableAndBelongings, so the
        // drop targets that name, not the one a newly created table may now hold.
        for (Table table : tablesToDrop) {
            renderer.renderDropTable(sqlCommands, table);
        }
    }

    /**
     * For each table: drop the removed foreign keys, then the removed unique constraints, relax
     * the nullability of their columns, drop the removed indices, and finally handle a full table
     * drop. Each drop is also removed from the in-memory db table, so a later full-table drop does
     * not render it a second time.
     */
    protected void renderDeletes(List<SQLCommand> sqlCommands, DdlRenderer renderer, Collection<TableChangeInfo> allTableChanges) {
        for (TableChangeInfo changes : allTableChanges) {

            // Foreign keys go first, because other objects may depend on them.
            for (ForeignKeyConstraint constraint : changes.getForeignKeyConstraintsToRemove()) {
                renderer.renderDropForeignKeyConstraint(sqlCommands, constraint);
                changes.getDbTable().removeForeignKeyConstraint(constraint.name());
            }

            for (TableUniqueConstraint uniqueConstraint : changes.getUniqueConstraintsToRemove()) {
                renderer.renderDropUniqueConstraint(sqlCommands, uniqueConstraint);
                changes.getDbTable().removeUniqueConstraint(uniqueConstraint.name());
            }

            // Set all nullable for constraints that are removed
            sqlCommands.addAll(getAlterColumnNullableCommands(renderer, changes, changes.getUniqueConstraintsToRemove()));

            // drop the indices that are removed
            for (Index index : changes.getIndicesToRemove()) {
                // The index is removed from the in-memory table as well, so
                // renderDropTableAndBelongings does not drop it again.
                renderer.renderDropIndex(sqlCommands, index);
                changes.getDbTable().removeIndex(index);
            }

            // This runs after the per-item removals above, so the table's remaining constraints
            // and indices are the ones still to drop.
            if (changes.dropTable()) {
                renderDropTableAndBelongings(sqlCommands, renderer, changes);
            }
        }
    }

    /**
     * Drops what hangs off the table right away: its foreign keys, unique constraints and indices,
     * plus the sequences of its columns. The table itself is only renamed here and queued in
     * tablesToDrop.
     */
    private void renderDropTableAndBelongings(List<SQLCommand> sqlCommands, DdlRenderer renderer, TableChangeInfo changes) {
        final Table dbTable = changes.getDbTable();
        // Not dropped immediately; the table is renamed here and dropped at the end

        // Drop hard constraints first, to disengage tables from being dependent on other table.
        for (ForeignKeyConstraint foreignKeyConstraint : dbTable.getForeignKeyConstraints()) {
            renderer.renderDropForeignKeyConstraint(sqlCommands, foreignKeyConstraint);
        }
        for (TableUniqueConstraint uniqueConstraint : dbTable.getUniqueConstraints()) {
            renderer.renderDropUniqueConstraint(sqlCommands, uniqueConstraint);
        }
        // Each dropped constraint is checked against the table's other unique constraints. A
        // column that appears in two of them therefore gets no nullable command, since each
        // constraint finds it in the other.
        sqlCommands.addAll(getAlterColumnNullableCommands(renderer, changes, dbTable.getUniqueConstraints()));
        // In case of deletion of an entity (table), all indices need to be removed as well
        for (Index index : dbTable.getIndices()) {
            renderer.renderDropIndex(sqlCommands, index);
        }

        // Rename to a random UUID based name, so a new table with the same name can be created before the drop
        String tableName = mapper.getDatabaseName(StringUtils.remove(RandomUuid.weakUuid().toString(), '-'), 0);
        renderer.renderAlterTableName(sqlCommands, dbTable, tableName);
        // The in-memory name must follow the rename, because the final drop and any later DDL
        // build on dbTable's current name.
        dbTable.setTableName(tableName);

        // clear unique constraints to avoid duplication - we already delete indices
        dbTable.getUniqueConstraints().clear();
        // Unique constraints were cleared just before this, so nothing here holds the table's old
        // constraints when it is dropped later.
        tablesToDrop.add(dbTable);

        // Delete all sequences
        for (Column column : dbTable.getColumns()) {
            // Sequences are dropped now, not delayed. Only columns with a non-null sequence render
            // a drop.
            if (column.getSequence() != null) {
                renderer.renderDropSequence(sqlCommands, column.getSequence());
            }
        }
    }

    /**
     * Matches by column name and table name, not by object identity, since the same column can be
     * represented by different Column instances in different constraints.
     */
    private boolean columnDoesNotExistInOtherConstraints(Column column, List<TableUniqueConstraint> otherUniqueConstraints) {
        return otherUniqueConstraints.stream()
                .flatMap(uc -> uc.asJavaColumns().stream())
                .noneMatch(c -> Objects.equals(c.getColumnName(), column.getColumnName())
                        && Objects.equals(c.getTable().getTableName(), column.getTable().getTableName()));
    }

    /**
     * Collects the nullable-column commands for all given constraints into one flat list. An empty
     * result returns Collections.emptyList(), which is immutable. Otherwise the list is wrapped by
     * Stream.of and flattened again into a new list with the same elements.
     */
    private List<SQLCommand> getAlterColumnNullableCommands(DdlRenderer renderer, TableChangeInfo changes, Collection<TableUniqueConstraint> uniqueConstraintsToRemove) {

        List<SQLCommand> sqlCommands = uniqueConstraintsToRemove.stream()
                .map(uc -> alterColumnRequiredForConstraintCommands(renderer, changes, uc))
                .flatMap( Collection::stream)
                .collect(Collectors.toList());
        if (sqlCommands.isEmpty()) {
            return Collections.emptyList();
        } else {
            return Stream.of(sqlCommands)
                    .flatMap(Collection::stream)
                    .collect(Collectors.toList());
        }
    }

    /**
     * The other constraints come from the in-memory db table, with the current one left out by
     * name. If there is no db table, the list is empty, so every column of uc gets a command.
     */
    private List<SQLCommand> alterColumnRequiredForConstraintCommands(DdlRenderer renderer, TableChangeInfo changes, TableUniqueConstraint uc) {
        final List<TableUniqueConstraint> otherUniqueConstraints = Optional.ofNullable(changes.getDbTable())
                .map(Table::getUniqueConstraints)
                .orElse(Collections.emptyList())
                .stream()
                .filter(c -> !Objects.equals(c.name(), uc.name()))
                .collect(Collectors.toList());

        // For a constraint on columns a and b, where b is also in another constraint, only a is
        // passed on. The setRequired(false) call applies to the clone, not to the constraint's own
        // column. The renderer returns a Scala collection, which is converted to Java before
        // flattening.
        return uc.asJavaColumns().stream()
                // if column does not exist in the other constraints
                .filter(c -> columnDoesNotExistInOtherConstraints(c, otherUniqueConstraints))
                .map(c -> CollectionConverters.asJava(renderer.alterColumnRequiredForUniqueConstraint(c.clone().setRequired(false))))
                .flatMap(Collection::stream)
                .collect(Collectors.toList());
    }

    /**
     * Renames are done first, so the column and index work below sees the final table names. A
     * table marked for drop skips column work but still goes through the index, constraint and
     * system-update loops.
     */
    protected void renderCreatesOrUpdates(List<SQLCommand> sqlCommands, DdlRenderer renderer, Collection<TableChangeInfo> allTableChanges) {

        // Entity renames are handled in 3 stages.
        // 1. First, rename tables that have a temporary name to that temporary name.
        // 2. Then rename all other tables directly to their model name.
        // 3. Lastly, rename the temporarily named tables to their model name.

        List<TableChangeInfo> renamedTables = new ArrayList<>();
        // Stage 1 fills renamedTables, and stage 3 reads it to finish exactly those tables.
        renderTemporaryTableNames(sqlCommands, renderer, allTableChanges, renamedTables);

        renderTableRenames(sqlCommands, renderer, allTableChanges);

        renderDelayedTableRenames(sqlCommands, renderer, renamedTables);

        for (TableChangeInfo changes : allTableChanges) {
            final Table dbTable = changes.getDbTable();
            final Table modelTable = changes.getModelTable();

            // A new table is created from the model table as a whole. Only tables that exist and
            // are kept get column-level deletes and updates.
            if (changes.createTable()) {
                // Create entities
                createTable(sqlCommands, renderer, modelTable);
            } else if (!changes.dropTable()) {
                // Update entities

                // Delete removed columns
                renderDeleteColumns(sqlCommands, renderer, changes);

                // Create and update columns
                renderCreateOrUpdateColumns(sqlCommands, renderer, changes, dbTable);
            }

            // For a newly created table there is no db table to record the index on, so it is only
            // rendered.
            for (Index index : changes.getIndicesToCreate()) {
                renderer.renderCreateIndex(sqlCommands, index);
                if (changes.dbTableExists()) {
                    changes.getDbTable().addIndex(index);
                }
            }

            for (TableUniqueConstraint uniqueConstraint : changes.getUniqueConstraintsToCreate()) {
                renderer.renderAddUniqueConstraint(sqlCommands, uniqueConstraint);
                if (changes.dbTableExists()) {
                    changes.getDbTable().addUniqueConstraint(uniqueConstraint);
                }
            }

            for (ForeignKeyConstraint foreignKeyConstraint : changes.getForeignKeyConstraintsToCreate()) {
                renderer.renderAddForeignKeyConstraint(sqlCommands, foreignKeyConstraint);
                if (changes.dbTableExists()) {
                    changes.getDbTable().addForeignKeyConstraint(foreignKeyConstraint);
                }
            }

            // creating and updating system records is done in the end to have all
            // dependencies satisfied
            sqlCommands.addAll(changes.getSystemTableUpdates());
        }
    }

    /**
     * Temporary names let tables swap or shift names without a clash. For example, to swap A and
     * B: A is renamed to its temp name here, B is renamed to A in stage 2, and the temp name
     * becomes B in stage 3. Tables with a rename but no temp name are left to renderTableRenames.
     */
    private void renderTemporaryTableNames(List<SQLCommand> sqlCommands, DdlRenderer renderer, Collection<TableChangeInfo> allTableChanges, List<TableChangeInfo> renamedTables) {
        for (TableChangeInfo changes : allTableChanges) {
            final Table dbTable = changes.getDbTable();
            // check existence of temp name as well, to avoid possibility of same name tables are occupied
            if (changes.alterTableName() && changes.tempName() != null) {

                String newTableName = changes.tempName();

                renderer.renderAlterTableName(sqlCommands, dbTable, newTableName);
                dbTable.setTableName(newTableName);

                renamedTables.add(changes);

                // get heir info in the case when there's an inheritance relationship
                InheritanceInfo heirInfo = changes.dbInheritanceInfo();
                // The stored entity name is rewritten to the temp name. This happens in the
                // table's own hierarchy table only when it has sub-entries, and in every ancestor
                // table.
                if (heirInfo != null) {
                    // get name in db of CurrMetaObj
                    String currName = heirInfo.getEntityName();

                    // get new name of CurrMetaObj
                    String newName = changes.tempName();

                    // rename name of CurrMetaObj save in SubTable of Super N the hierarchy
                    if (    heirInfo.getSubInheritanceInfoList() != null
                            && heirInfo.getSubInheritanceInfoList().size() > 0) {

                        updateSubMetaObjectName(sqlCommands, heirInfo.getTable(), currName, newName);
                    }

                    // Walks up the super chain until it reaches null. Each ancestor table gets one
                    // UPDATE from the entity's old name to the temp name.
                    while ( ( heirInfo = heirInfo.getSuperInheritanceInfo()) != null) {

                        updateSubMetaObjectName(sqlCommands, heirInfo.getTable(), currName, newName);
                    }
                }
            }
        }
    }

    /**
     * Handles stage 2 for renames without a temp name. The stored sub meta object name goes from
     * the db entity name straight to the model entity name.
     */
    private void renderTableRenames(List<SQLCommand> sqlCommands, DdlRenderer renderer, Collection<TableChangeInfo> allTableChanges) {
        for (TableChangeInfo changes : allTableChanges) {
            final Table dbTable = changes.getDbTable();
            if (changes.alterTableName() && changes.tempName() == null) {
                String tableName = changes.getModelTable().getTableName();
                renderer.renderAlterTableName(sqlCommands, dbTable, tableName);
                dbTable.setTableName(tableName);

                // get heir info in the case when there's an inheritance relationship
                InheritanceInfo heirInfo = (changes.dbInheritanceInfo());
                if (heirInfo != null) {
                    // get name in db of CurrMetaObj
                    String currName = heirInfo.getEntityName();

                    // get new name of CurrMetaObj
                    String newName = changes.modelInheritanceInfo().getEntityName();

                    // rename name of CurrMetaObj save in SubTable of Super N the hierarchy
                    if (    heirInfo.getSubInheritanceInfoList() != null
                            && heirInfo.getSubInheritanceInfoList().size() > 0) {

                        updateSubMetaObjectName(sqlCommands, heirInfo.getTable(), currName, newName);
                    }

                    while ( ( heirInfo = heirInfo.getSuperInheritanceInfo()) != null) {

                        updateSubMetaObjectName(sqlCommands, heirInfo.getTable(), currName, newName);
                    }
                }
            }
        }
    }

    /**
     * Stage 3: tables go from their temp name to the model name. Stage 1 already rewrote the
     * stored entity name to the temp name, so the UPDATE looks for tempName, not for the old db
     * entity name.
     */
    private void renderDelayedTableRenames(List<SQLCommand> sqlCommands, DdlRenderer renderer, List<TableChangeInfo> renamedTables) {
        for (TableChangeInfo changes : renamedTables) {
            renderer.renderAlterTableName(sqlCommands, changes.getDbTable(), changes.getModelTable().getTableName());
            changes.getDbTable().setTableName(changes.getModelTable().getTableName());

            InheritanceInfo heirInfo = changes.dbInheritanceInfo();
            if (heirInfo != null) {
                // get name in db of CurrMetaObj
                String currName = changes.tempName();

                // get new name of CurrMetaObj
                String newName = changes.modelInheritanceInfo().getEntityName();

                // rename name of CurrMetaObj save in SubTable of Super N the hierarchy
                if (    heirInfo.getSubInheritanceInfoList() != null
                        && heirInfo.getSubInheritanceInfoList().size() > 0) {

                    updateSubMetaObjectName(sqlCommands, heirInfo.getTable(), currName, newName);
                }

                while ( ( heirInfo = heirInfo.getSuperInheritanceInfo()) != null) {

                    updateSubMetaObjectName(sqlCommands, heirInfo.getTable(), currName, newName);
                }
            }
        }
    }

    /**
     * Handles dropped columns and removed sequences. System-attribute columns are only queued,
     * while other columns are removed from the in-memory table and dropped right away.
     */
    private void renderDeleteColumns(List<SQLCommand> sqlCommands, DdlRenderer renderer, TableChangeInfo changes) {
        for (ColumnChangeInfo columnChange : changes.getColumnChangeInfoCollection()) {

            Column dbColumn = columnChange.getDbColumn();
            // Column deleted
            if (columnChange.shouldDropColumn()) {
                // Matched by mapped column name, so only the four names in isSystemAttribute are
                // delayed.
                if (isSystemAttribute(dbColumn)) {
                    // Don't drop system attributes immediately. Make sure that adding/renaming columns occurs first and keep a reference
                    // to delay their drop. This way the changedDate/owner information isn't removed before it is observed.

                    columnsToDropDelayed.add(dbColumn);

                    // Only the column drop is delayed. Its sequence is dropped right away.
                    if (dbColumn.getSequence() != null) {
                        renderer.renderDropSequence(sqlCommands, dbColumn.getSequence());
                    }
                } else {
                    // The column is removed from the in-memory table before its drop is rendered,
                    // the same order as in renderDelayedDrops.
                    changes.getDbTable().removeColumn(dbColumn);
                    renderer.renderDropColumn(sqlCommands, dbColumn);

                    // delete sequence for deleted column
                    if (dbColumn.getSequence() != null) {
                        renderer.renderDropSequence(sqlCommands, dbColumn.getSequence());
                    }
                }
            } else if (columnChange.shouldDeleteSequence()) {
                // Reached only when the column itself stays but its sequence goes.
                renderer.renderDropSequence(sqlCommands, dbColumn.getSequence());

                // keep the in-memory column in sync with the database
                dbColumn.setSequence(null);
            }
        }
    }

    /**
     * Compares the column name with the mapped names of four fixed attributes, so the check
     * follows the mapper's naming rules.
     */
    private boolean isSystemAttribute(Column dbColumn) {
        return dbColumn.getColumnName().equals(mapper.getDatabaseName("createdDate"))
                || dbColumn.getColumnName().equals(mapper.getDatabaseName("changedDate"))
                || dbColumn.getColumnName().equals(mapper.getDatabaseName("System.owner"))
                || dbColumn.getColumnName().equals(mapper.getDatabaseName("System.changedBy"));
    }

    /**
     * Column renames run first, in three stages, so type changes and sequence work below see the
     * final column names. A column is either created or altered, never both.
     */
    private void renderCreateOrUpdateColumns(List<SQLCommand> sqlCommands, DdlRenderer renderer, TableChangeInfo changes, Table dbTable) {

        List<ColumnChangeInfo> renamedColumns = new ArrayList<>();
        List<ColumnChangeInfo> renamedSequenceColumns = new ArrayList<>();

        // Entity attribute renames are handled in 3 stages, analogous to entity renames:
        // 1. First, rename the columns and sequences that have a temporary name to that temporary name
        renderTemporaryColumnNames(sqlCommands, renderer, changes, dbTable, renamedColumns, renamedSequenceColumns);

        // 2. Then just rename all other columns that were renamed
        renderColumnRenames(sqlCommands, renderer, changes, dbTable);

        // 3. Lastly, rename the temporarily named columns and sequences to their model name
        renderDelayedColumnRenames(sqlCommands, renderer, dbTable, renamedColumns, renamedSequenceColumns);


        // Create and update columns and sequences
        for (ColumnChangeInfo columnChange : changes.getColumnChangeInfoCollection()) {
            Column dbColumn = columnChange.getDbColumn();
            Column modelColumn = columnChange.getModelColumn();
            // New column
            if (columnChange.shouldCreateColumn()) {
                // New columns receive their sequence inside createColumn, so the sequence branches
                // below apply only to existing columns.
                createColumn(sqlCommands, renderer, modelColumn, dbTable);
            } else {
                if (columnChange.shouldAlterColumnType()) {
                    // Only the type is rendered here. The in-memory dbColumn is not changed by
                    // this call.
                    renderer.renderColumnTypeChange(sqlCommands, dbColumn, modelColumn);
                }

                // new sequence
                if (columnChange.shouldCreateSequence()) {
                    Sequence sequence = modelColumn.getSequence();
                    renderer.renderCreateSequence(sqlCommands, sequence);
                    // The db column gets a new Sequence built from the model sequence's name,
                    // start value and current db value, so it stays in step with the database.
                    dbColumn.setSequence(new Sequence(dbColumn, sequence.getName(), sequence.getStartValue(), sequence.getCurrentDbValue()));
                } else if (columnChange.shouldAlterSequenceStartValue()) {
                    Sequence sequence = modelColumn.getSequence();
                    // Only the start value is copied onto the existing in-memory sequence; its
                    // name stays as it is.
                    renderer.renderAlterSequence(sqlCommands, sequence);
                    dbColumn.getSequence().setStartValue(sequence.getStartValue());
                }
            }
        }
    }

    /**
     * Column renames and sequence renames are tracked separately. A column can get a temp column
     * name, a temp sequence name, both or neither, and each list feeds its own loop in
     * renderDelayedColumnRenames.
     */
    private void renderTemporaryColumnNames(List<SQLCommand> sqlCommands, DdlRenderer renderer, TableChangeInfo changes, Table dbTable, List<ColumnChangeInfo> renamedColumns, List<ColumnChangeInfo> renamedSequenceColumns) {
        for (ColumnChangeInfo columnChange : changes.getColumnChangeInfoCollection()) {
            Column dbColumn = columnChange.getDbColumn();
            if (columnChange.shouldAlterColumnName() && columnChange.getTemporaryName() != null) {
                String newColumnName = columnChange.getTemporaryName();
                renderer.renderAlterColumnName(sqlCommands, dbColumn, newColumnName);

                // The rename goes through the table, so the table's own view of its columns
                // changes as well, not just the Column object.
                dbTable.changeColumnName(dbColumn, newColumnName);
                renamedColumns.add(columnChange);
            }

            // Assumes dbColumn already has a sequence whenever a sequence rename is flagged.
            if (columnChange.shouldAlterSequenceName() && columnChange.getTemporarySequenceName() != null) {
                String newSequenceName = columnChange.getTemporarySequenceName();
                renderer.renderAlterSequenceName(sqlCommands, dbColumn.getSequence(), newSequenceName);

                dbColumn.getSequence().setName(newSequenceName);
                renamedSequenceColumns.add(columnChange);
            }
        }
    }

    /**
     * Stage 2: renames without a temp name go straight to the model column or sequence name.
     */
    private void renderColumnRenames(List<SQLCommand> sqlCommands, DdlRenderer renderer, TableChangeInfo changes, Table dbTable) {
        for (ColumnChangeInfo columnChange : changes.getColumnChangeInfoCollection()) {
            Column dbColumn = columnChange.getDbColumn();
            Column modelColumn = columnChange.getModelColumn();

            if (columnChange.shouldAlterColumnName() && columnChange.getTemporaryName() == null) {
                renderer.renderAlterColumnName(sqlCommands, dbColumn, modelColumn.getColumnName());
                dbTable.changeColumnName(dbColumn, modelColumn.getColumnName());
            }

            if (columnChange.shouldAlterSequenceName() && columnChange.getTemporarySequenceName() == null) {
                renderer.renderAlterSequenceName(sqlCommands, dbColumn.getSequence(), modelColumn.getSequence().getName());
                dbColumn.getSequence().setName(modelColumn.getSequence().getName());
            }
        }
    }

    /**
     * Stage 3: only entries recorded in stage 1 are finished here, going from their temp name to
     * the model name.
     */
    private void renderDelayedColumnRenames(List<SQLCommand> sqlCommands, DdlRenderer renderer, Table dbTable, List<ColumnChangeInfo> renamedColumns, List<ColumnChangeInfo> renamedSequenceColumns) {
        for (ColumnChangeInfo columnChange : renamedColumns) {
            Column dbColumn = columnChange.getDbColumn();
            Column modelColumn = columnChange.getModelColumn();

            renderer.renderAlterColumnName(sqlCommands, dbColumn, modelColumn.getColumnName());
            dbTable.changeColumnName(dbColumn, modelColumn.getColumnName());
        }

        for (ColumnChangeInfo columnChange : renamedSequenceColumns) {
            Column dbColumn = columnChange.getDbColumn();
            Column modelColumn = columnChange.getModelColumn();

            renderer.renderAlterSequenceName(sqlCommands, dbColumn.getSequence(), modelColumn.getSequence().getName());
            dbColumn.getSequence().setName(modelColumn.getSequence().getName());
        }
    }

    /**
     * The column's sequence, if any, is rendered before the column is added and filled.
     */
    private void createColumn(List<SQLCommand> sqlCommands, DdlRenderer renderer, Column column, Table dbTable) {
        if (column.getSequence() != null) {
            renderer.renderCreateSequence(sqlCommands, column.getSequence());
        }

        // The new column is added and filled in the same rendering step.
        renderer.renderAddAndFillColumn(sqlCommands, column);

        // update the in-memory copy of the table structure
        copyColumnToTable(column, dbTable);
    }

    /**
     * Renders the table, then a sequence for each column that has one, then each of the table's
     * indices. Unique and foreign key constraints are handled by the loops in
     * renderCreatesOrUpdates.
     */
    private void createTable(List<SQLCommand> sqlCommands, DdlRenderer renderer, Table table) {
        renderer.renderCreateTable(sqlCommands, table);
        for (Column column : table.getColumns()) {
            if (column.getSequence() != null) {
                renderer.renderCreateSequence(sqlCommands, column.getSequence());
            }
        }
        for (Index index : table.getIndices()) {
            renderer.renderCreateIndex(sqlCommands, index);
        }
    }

    /**
     * Changes the stored sub meta object name in the given table of an inheritance hierarchy
     * from currName to newName.
     */
    private void updateSubMetaObjectName(List<SQLCommand> sqlCommands, Table table, String currName, String newName) {

        // Builds UPDATE <table> SET <sub meta object name column> = newName WHERE that same column
        // = currName. The same SelectorLocation serves as both the SET target and the WHERE field.
        // The column name comes from the mapper, and the table name is read from the table at call
        // time, so a name set earlier in this run is used.
        UpdateQuery updateQuery = new UpdateQuery(new FromLocation(table.getTableName()));
        SelectorLocation selectorLocation = new SelectorLocation(mapper.getMappedSubMetaObjectNameColumnName());
        updateQuery.addUpdateTerm(new UpdateTerm(selectorLocation, ValueUnknown.getInstanceWithValue(newName)));

        WhereClause whereClause = new WhereClause();
        WhereTerm whereTerm = new WhereTerm();
        whereTerm.setLeftElementField(selectorLocation);
        whereTerm.setRightElementField(ValueUnknown.getInstanceWithValue(currName));

        whereClause.addItem(whereTerm);
        updateQuery.setWhereClause(whereClause);

        // The update is rendered to SQL right away by the DML renderer, so the command holds the
        // table name as it was at this moment.
        SQLCommand sqlCommand = new SqlCommandImpl(dmlRenderer.render(updateQuery));
        sqlCommands.add(sqlCommand);
    }

    /**
     * The copy is bound to the target table and takes the type, length, precision, scale, default,
     * auto-number and required flags. No sequence is passed to the new Column.
     */
    private void copyColumnToTable(Column column, Table table) {
        table.addColumn(new Column(table, column.getColumnName(), column.getType(), column.getLength(), column.getPrecision(), column.getScale(), column.getDefaultValue(),
                column.isAutoNumber(), column.isRequired()));
    }
}
