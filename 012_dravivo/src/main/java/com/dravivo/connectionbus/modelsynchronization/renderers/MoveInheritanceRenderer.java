/*
 * Renders the SQL that moves an entity's table from its current database super-entity hierarchy
 * into the one the model now defines. It works in two phases: deleteOldInheritance detaches the
 * table from the old hierarchy, and addNewInheritance attaches it to the new one. Both phases
 * branch on whether the model and database hierarchies share a super entity. Both append commands
 * to a caller-owned list in execution order and also edit the in-memory Table objects so they
 * match the DDL. Row copying, system attribute moves, association deletes and query rendering are
 * delegated to the wrapped InheritanceRenderer.
 */
package com.dravivo.connectionbus.modelsynchronization.renderers;

import com.dravivo.connectionbus.modelsynchronization.SQLCommandImpl;
import com.dravivo.connectionbus.modelsynchronization.changeinfo.InheritanceInfo;
import com.dravivo.connectionbus.modelsynchronization.changeinfo.TableChangeInfo;
import com.dravivo.connectionbus.modelsynchronization.changeinfo.databaserepresentation.Column;
import com.dravivo.connectionbus.modelsynchronization.changeinfo.databaserepresentation.Table;
import com.dravivo.connectionbus.modelsynchronization.renderers.ddlrenderers.DDLRenderer;
import com.dravivo.connectionbus.retrieve.query.oql.SelectorLocation;
import com.dravivo.connectionbus.retrieve.query.oql.ValueString;
import com.dravivo.systemwideinterfaces.connectionbus.modelsynchronization.SQLCommand;

import java.util.List;

public class MoveInheritanceRenderer
{
    /**
     * Shared helper that supplies row copying, system attribute moves, association row deletes,
     * the DML renderer, the mapper and the component used to create system contexts.
     */
    private final InheritanceRenderer inheritanceRenderer;

    public MoveInheritanceRenderer( InheritanceRenderer inheritanceRenderer )
    {
        this.inheritanceRenderer = inheritanceRenderer;
    }

    /**
     * Detaches the entity from its database hierarchy. Without a shared super entity, the four
     * system columns are first added to the entity's own table. Each is cloned from the topmost
     * database super table, and this happens before moveSystemAttributes is called. Super table
     * rows are then deleted, starting at the direct database super and climbing.
     */
    public void deleteOldInheritance( DDLRenderer ddlRenderer, TableChangeInfo modifications, List<SQLCommand> sqlCommands )
    {
        InheritanceInfo dbInheritanceInfo = modifications.getDbInheritanceInfo();

        // Skipped when the hierarchies share a super entity; only the row deletion below then
        // runs.
        if ( !InheritanceRenderer.doModelAndDbHaveCommonSuperEntities( modifications ) )
        {
            //create all system attributes
            InheritanceInfo dbHighestSuperInheritanceInfo = dbInheritanceInfo.getHighestSuperInheritanceInfo();

            Table dbTable = dbInheritanceInfo.getTable();
            Table dbHighestSuperTable = dbHighestSuperInheritanceInfo.getTable();

            Column ownerColumn = null;
            // The owner, changed-by, created-date and changed-date columns are each handled the
            // same way, and only if the topmost super table has that column. The clone is pointed
            // at the entity's table, added to the in-memory Table and rendered as ADD COLUMN.
            Column dbOwnerColumn = dbHighestSuperTable.getOwnerColumn();
            if ( dbOwnerColumn != null )
            {
                ownerColumn = dbOwnerColumn.clone();
                ownerColumn.setTable( dbTable );
                dbTable.addColumn( ownerColumn );
                ddlRenderer.renderAddColumn( sqlCommands, ownerColumn );
            }

            Column changedByColumn = null;
            Column dbChangedByColumn = dbHighestSuperTable.getChangedByColumn();
            if ( dbChangedByColumn != null )
            {
                changedByColumn = dbChangedByColumn.clone();
                changedByColumn.setTable( dbTable );
                dbTable.addColumn( changedByColumn );
                ddlRenderer.renderAddColumn( sqlCommands, changedByColumn );
            }

            Column createdDateColumn = null;
            Column dbCreatedDateColumn = dbHighestSuperTable.getCreatedDateColumn();
            if ( dbCreatedDateColumn != null )
            {
                createdDateColumn = dbCreatedDateColumn.clone();
                createdDateColumn.setTable( dbTable );
                dbTable.addColumn( createdDateColumn );
                ddlRenderer.renderAddColumn( sqlCommands, createdDateColumn );
            }

            Column changedDateColumn = null;
            Column dbChangedDateColumn = dbHighestSuperTable.getChangedDateColumn();
            if ( dbChangedDateColumn != null )
            {
                changedDateColumn = dbChangedDateColumn.clone();
                changedDateColumn.setTable( dbTable );
                dbTable.addColumn( changedDateColumn );
                ddlRenderer.renderAddColumn( sqlCommands, changedDateColumn );
            }

            // Runs after every ADD COLUMN command has been appended, so its commands follow them
            // in the list.
            inheritanceRenderer.moveSystemAttributes( dbInheritanceInfo, sqlCommands );
        }

        // Runs in both branches. The direct database super must be non-null, because
        // deleteSuperTableRows reads its table right away.
        deleteSuperTableRows( dbInheritanceInfo.getTable(), dbInheritanceInfo.getSuperInheritanceInfo(), modifications.getModelInheritanceInfo(), sqlCommands );
    }

    /**
     * Attaches the entity to the model hierarchy. With a shared super entity, only the model super
     * tables that the database hierarchy lacks receive rows; otherwise copyRowsAndUpdateIds
     * handles the rows. In both cases the entity's own table then loses each of its four system
     * columns that is present.
     */
    public void addNewInheritance( DDLRenderer ddlRenderer, TableChangeInfo modifications, List<SQLCommand> sqlCommands )
    {
        if ( InheritanceRenderer.doModelAndDbHaveCommonSuperEntities( modifications ) )
        {
            addRowsToSuperTableHierarchy( sqlCommands, modifications );
        }
        else
        {
            inheritanceRenderer.copyRowsAndUpdateIds( modifications, sqlCommands );
        }

        // The drops are appended after the row commands, so they run after them. Each column is
        // removed from the in-memory Table and rendered as DROP COLUMN.
        Table newDbTable = modifications.getDbTable();
        Column ownerColumn = newDbTable.getOwnerColumn();
        if ( ownerColumn != null )
        {
            newDbTable.removeColumn( ownerColumn );
            ddlRenderer.renderDropColumn( sqlCommands, ownerColumn );
        }

        Column changedByColumn = newDbTable.getChangedByColumn();
        if ( changedByColumn != null )
        {
            newDbTable.removeColumn( changedByColumn );
            ddlRenderer.renderDropColumn( sqlCommands, changedByColumn );
        }

        Column createdDateColumn = newDbTable.getCreatedDateColumn();
        if ( createdDateColumn != null )
        {
            newDbTable.removeColumn( createdDateColumn );
            ddlRenderer.renderDropColumn( sqlCommands, createdDateColumn );
        }

        Column changedDateColumn = newDbTable.getChangedDateColumn();
        if ( changedDateColumn != null )
        {
            newDbTable.removeColumn( changedDateColumn );
            ddlRenderer.renderDropColumn( sqlCommands, changedDateColumn );
        }
    }

    /**
     * Deletes all rows from the super table that have a primary key equal to the primary key of the entity
     *
     * @param dbTable the table
     * @param dbSuperTableInfo info for the super table which row should be deleted
     * @param modelSuperTableInfo the super table in the model
     * @param sqlCommands a list of sql commands where the delete statements are added to
     */
    private void deleteSuperTableRows( Table dbTable, InheritanceInfo dbSuperTableInfo, InheritanceInfo modelSuperTableInfo, List<SQLCommand> sqlCommands )
    {
        // Stop condition: once the walk reaches a database super table that also appears in the
        // model hierarchy, that table and every table above it keep their rows. For example,
        // database chain E→A→B→C and model chain E→X→C delete rows from A and B, then stop at C.
        if (InheritanceRenderer.isInHierarchy( dbSuperTableInfo.getTable().getTableName(), modelSuperTableInfo ))
        {
            return;
        }

        // dbTable stays fixed through the recursion while only the super info moves up. The entity
        // table's key column is therefore used on every level, including for
        // deleteAssociationRows.
        Column primaryKey = InheritanceRenderer.getPrimaryKeyColumn( dbTable );
        Column superTablePrimaryKey = InheritanceRenderer.getPrimaryKeyColumn( dbSuperTableInfo.getTable() );

        // The delete query is rendered by the DML renderer in a system context taken from the
        // component and wrapped as a single command.
        SQLCommand command = new SQLCommandImpl( inheritanceRenderer.getDmlRenderer().render( inheritanceRenderer.getComponent().createSystemContext(), InheritanceRenderer.getDeleteQuery( primaryKey, dbSuperTableInfo.getTable().getTableName(), superTablePrimaryKey ) ) );

        sqlCommands.add( command );

        // remove all association rows
        inheritanceRenderer.deleteAssociationRows(dbSuperTableInfo, primaryKey, sqlCommands);

        // Climbs one level; the recursion ends at the top of the database hierarchy, where there
        // is no further super.
        if (dbSuperTableInfo.getSuperInheritanceInfo() != null)
            deleteSuperTableRows( dbTable, dbSuperTableInfo.getSuperInheritanceInfo(), modelSuperTableInfo, sqlCommands );

    }

    /**
     * Adds the entity's rows to each model super table missing from the database hierarchy. The
     * walk starts at the direct model super and breaks at the first table already in the database
     * hierarchy, leaving it and the tables above it untouched. For example, model chain E→X→Y→C
     * with database chain E→C adds rows to X and Y, then breaks at C.
     */
    private void addRowsToSuperTableHierarchy( List<SQLCommand> sqlCommands, TableChangeInfo modifications )
    {
        InheritanceInfo dbInheritanceInfo = modifications.getDbInheritanceInfo();
        Column primaryKeyColumn = InheritanceRenderer.getPrimaryKeyColumn( modifications.getDbTable() );
        // This column name is looked up once, before the loop. If the model table has the column,
        // its value is selected from each source row; otherwise the entity name is written as a
        // constant string.
        String subMetaObjectNameColumnName = inheritanceRenderer.getMapper().getMappedSubMetaObjectNameColumnName();
        Column subMetaObjectNameColumn = modifications.getModelTable().getColumn( subMetaObjectNameColumnName );

        InheritanceInfo currentModelInheritanceInfo = modifications.getModelInheritanceInfo();

        while( currentModelInheritanceInfo.getSuperInheritanceInfo() != null )
        {
            Table modelSuperTable = currentModelInheritanceInfo.getSuperInheritanceInfo().getTable();
            // Advanced before the hierarchy check, so the loop condition on the next pass looks
            // above the table just handled.
            currentModelInheritanceInfo = currentModelInheritanceInfo.getSuperInheritanceInfo();

            if (InheritanceRenderer.isInHierarchy( modelSuperTable.getTableName(), dbInheritanceInfo ))
            {
                break;
            }

            // Each super table's key name is read per level, while the source key column stays the
            // entity table's.
            String superPrimaryKey = InheritanceRenderer.getPrimaryKeyColumn( modelSuperTable ).getColumnName();
            if (subMetaObjectNameColumn != null)
            {
                inheritanceRenderer.addRowsToSuperTable( sqlCommands, modifications.getDbTable(), primaryKeyColumn, new SelectorLocation( subMetaObjectNameColumnName ), modelSuperTable, superPrimaryKey );
            }
            else
            {
                inheritanceRenderer.addRowsToSuperTable( sqlCommands, modifications.getDbTable(), primaryKeyColumn, new ValueString(dbInheritanceInfo.getEntityName()), modelSuperTable, superPrimaryKey );
            }
        }
    }
}
