/*
 * Builds the PostgreSQL variant of the shared DDL renderer by replacing its per-statement
 * sub-renderers in the constructor. Column and table renames use generic format templates with the
 * inherited identifier quotes. The other listed changes go to PostgreSQL-specific classes, each of
 * which receives this renderer so it can call back into it. Any sub-renderer not set here keeps
 * what the base class provides.
 */
package com.dravivo.connectionbus.connections.jdbc.implementations.postgresql;

import com.dravivo.connectionbus.connections.jdbc.JDBCDataStore;
import com.dravivo.connectionbus.connections.jdbc.implementations.postgresql.ddlrenderers.PostgreSQLAddAndFillColumnRenderer;
import com.dravivo.connectionbus.connections.jdbc.implementations.postgresql.ddlrenderers.PostgreSQLAlterColumnTypeRenderer;
import com.dravivo.connectionbus.connections.jdbc.implementations.postgresql.ddlrenderers.PostgreSQLAlterSequenceNameRenderer;
import com.dravivo.connectionbus.connections.jdbc.implementations.postgresql.ddlrenderers.PostgreSQLColumnTypeChangeRenderer;
import com.dravivo.connectionbus.connections.jdbc.implementations.postgresql.ddlrenderers.PostgreSQLDropDatabaseGeneratedKeyBehaviorRenderer;
import com.dravivo.connectionbus.connections.jdbc.implementations.postgresql.ddlrenderers.PostgresAlterColumnRequiredConstraintRenderer;
import com.dravivo.connectionbus.modelsynchronization.renderers.ddlrenderers.DDLRenderer;
import com.dravivo.connectionbus.modelsynchronization.renderers.ddlrenderers.templaterenderers.TemplateAlterColumnNameRenderer;
import com.dravivo.connectionbus.modelsynchronization.renderers.ddlrenderers.templaterenderers.TemplateAlterTableNameRenderer;

/**
 * Class to render PostgreSQL data definition language (DDL) statements.
 */
public class PostgreSQLDDLRenderer extends DDLRenderer {

    public PostgreSQLDDLRenderer(JDBCDataStore dataStore) {
        // The quote fields used below are inherited, so the templates get whatever quotes the base
        // constructor set for this data store.
        super(dataStore);

        // Setting all the PostgreSQL implementation for the different DDL renderers.
        setAlterColumnNameRenderer(new TemplateAlterColumnNameRenderer(this, "ALTER TABLE %s RENAME COLUMN %s TO %s",
                identifierOpeningQuote, identifierClosingQuote));

        setAlterColumnRequiredConstraintRenderer(new PostgresAlterColumnRequiredConstraintRenderer(this));

        setAlterColumnTypeRenderer(new PostgreSQLAlterColumnTypeRenderer(this));

        // The templates carry one %s per identifier the statement names: table, old column and new
        // column for a column rename, and old and new table for a table rename.
        setAlterTableNameRenderer(new TemplateAlterTableNameRenderer(this, "ALTER TABLE %s RENAME TO %s",
                identifierOpeningQuote, identifierClosingQuote));

        setAddAndFillColumnRenderer(new PostgreSQLAddAndFillColumnRenderer(this));

        setAlterSequenceNameRenderer(new PostgreSQLAlterSequenceNameRenderer(this));

        setColumnTypeChangeRenderer(new PostgreSQLColumnTypeChangeRenderer(this));

        setDropDatabaseGeneratedKeyBehaviorRenderer(new PostgreSQLDropDatabaseGeneratedKeyBehaviorRenderer(this));
    }
}
