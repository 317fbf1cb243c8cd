/*
 * Compares the model with the database, turns the differences into SQL commands, and can check
 * whether new unique constraints would clash with existing data. analyzeAndRender first runs a
 * database analysis that may emit migration commands. If any appear, only those commands are
 * returned and the result is not marked ready. Otherwise it renders schema-change SQL, appends
 * version-record commands when there is something to run, and wraps everything in a
 * ModelSynchronizationInformation. For the uniqueness check, each new unique constraint on an
 * existing table gets a query counting duplicate values, run on its own connection; the sync mode
 * then decides whether a hit is logged or thrown.
 */
package com.dravivo.connectionbus.modelsynchronization;

import com.dravivo.basis.connectionbus.modelsynchronization.SQLCommand;
import com.dravivo.connectionbus.ConnectionBusImpl;
import com.dravivo.connectionbus.ConnectionBusRuntimeException;
import com.dravivo.connectionbus.Version;
import com.dravivo.connectionbus.connections.jdbc.JdbcDataStore;
import com.dravivo.connectionbus.connections.jdbc.rendering.IOqlRenderer;
import com.dravivo.connectionbus.modelsynchronization.analysis.DatabaseAnalyzer;
import com.dravivo.connectionbus.modelsynchronization.analysis.mapping.MappingUpdater;
import com.dravivo.connectionbus.modelsynchronization.changeinfo.ColumnChangeInfo;
import com.dravivo.connectionbus.modelsynchronization.changeinfo.DatabaseChangeInfo;
import com.dravivo.connectionbus.modelsynchronization.changeinfo.TableChangeInfo;
import com.dravivo.connectionbus.modelsynchronization.changeinfo.databaserepresentation.Column;
import com.dravivo.connectionbus.modelsynchronization.changeinfo.databaserepresentation.TableUniqueConstraint;
import com.dravivo.connectionbus.modelsynchronization.migration.PreanalysisPhaseMigrationHelper;
import com.dravivo.connectionbus.modelsynchronization.renderers.ChangeRenderer;
import com.dravivo.connectionbus.retrieve.query.oql.AggregateExpr;
import com.dravivo.connectionbus.retrieve.query.oql.SelectColumns;
import com.dravivo.connectionbus.retrieve.query.oql.SelectQuery;
import com.dravivo.connectionbus.retrieve.query.oql.SelectorLocation;
import com.dravivo.connectionbus.retrieve.query.oql.SubQuery;
import com.dravivo.connectionbus.retrieve.query.oql.ValueInt;
import com.dravivo.connectionbus.retrieve.query.oql.WhereClause;
import com.dravivo.connectionbus.retrieve.query.oql.WhereTerm;
import com.dravivo.datastorage.modelinfo.ModelInfo;
import com.dravivo.languages.expressions.AggregateFunction;
import com.dravivo.logging.ILogManager;
import com.dravivo.logging.ILogNode;
import com.dravivo.m2ee.api.AdminException;
import com.dravivo.systemwideinterfaces.DravivoRuntimeException;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

public class ModelSynchronizationUpdater {

    private final JdbcDataStore datastore;
    private final IOqlRenderer oqlRenderer;
    private final ChangeRenderer changeRenderer;
    private final ModelInfo modelInfo;
    private final ILogManager logManager;
    private final ILogNode logger;
    /**
     * Fixed at construction. It decides whether the analysis diagnoses uniqueness, and whether
     * detected duplicates are only logged or abort with AdminException.
     */
    private final UniquenessSyncMode uniquenessSyncMode;

    /**
     * DEFAULT turns uniqueness checks off. The other two both turn them on and differ only in what
     * validateConstraints does with a violation.
     */
    public enum UniquenessSyncMode {
        DEFAULT, DIAGNOSE_UNIQUENESS, ENFORCE_UNIQUENESS;

        public boolean isDisabled() {
            return this == DEFAULT;
        }

        public boolean isEnabled() {
            return !this.isDisabled();
        }

        public boolean isDiagnoseUniqueness() {
            return this == DIAGNOSE_UNIQUENESS;
        }

        public boolean isEnforceUniqueness() {
            return this == ENFORCE_UNIQUENESS;
        }
    }

    public ModelSynchronizationUpdater(JdbcDataStore datastore, ModelInfo model, ILogManager logManager, UniquenessSyncMode uniquenessSyncMode) {
        this.datastore = datastore;
        // The renderer is taken from the data store here and handed on to the result info, so both
        // use the same dialect.
        this.oqlRenderer = datastore.getQueryRenderer();
        this.changeRenderer = new ChangeRenderer(datastore);
        this.modelInfo = model;
        this.logManager = logManager;
        this.logger = logManager.getLogNode("ConnectionBus");
        this.uniquenessSyncMode = uniquenessSyncMode;
    }

    /**
     * Reason stays 1 when the first analysis yields no migration commands and becomes 3 when it
     * does; only the first case is marked ready. Constraint validation always runs on the first
     * pass's result, so in enforce mode a duplicate aborts before anything is rendered.
     */
    public ModelSynchronizationInformation analyzeAndRender() throws AdminException {
        List<SQLCommand> commands = new ArrayList<>();

        boolean synced = true;
        int reason = 1;

        // The analysis is asked to diagnose uniqueness whenever the mode is anything but DEFAULT.
        DatabaseChangeInfo dbChangeInfo = this.analyzeAndFillMigrationCommands(commands, this.uniquenessSyncMode.isEnabled());
        this.validateConstraints(dbChangeInfo);

        // Pending migration commands win. They are returned alone, with no schema changes and no
        // version-record commands.
        if (commands.size() > 0) {
            synced = false;
            reason = 3;
        } else {

            Version version = dbChangeInfo.getRuntimeVersion();
            // A recorded runtime version below 3.0 is rejected. A null version means none is
            // recorded yet and passes this check.
            if (version != null && version.compareTo(Version.parse("3.0")) < 0) {
                throw new DravivoRuntimeException("Unsupported database version '" + version + "'");
            }

            if (this.uniquenessSyncMode.isDiagnoseUniqueness()) {
                // retry in plain mode when in diagnose mode, otherwise we get an synchronize fix rather then diagnosing state
                dbChangeInfo = this.analyzeAndFillMigrationCommands(new ArrayList<>(), false);
            }

            // Schema-change SQL comes from the re-run analysis in diagnose mode and from the first
            // pass otherwise.
            commands.addAll(changeRenderer.getSqlCommands(dbChangeInfo));

            // Version bookkeeping is added only when there is something to execute, so a database
            // already in sync gets no writes. With no recorded version a version row is inserted,
            // also carrying the preanalysis migration version; otherwise the existing record is
            // updated.
            if (commands.size() > 0) {
                MappingUpdater mappingUpdater = new MappingUpdater(this.datastore);
                if (dbChangeInfo.getRuntimeVersion() == null) {
                    mappingUpdater.addInsertVersionCommands(commands, ConnectionBusImpl.VERSION, new Date(),
                            PreanalysisPhaseMigrationHelper.VERSION());
                } else {
                    mappingUpdater.addUpdateVersionCommands(commands, ConnectionBusImpl.VERSION, new Date());
                }
            }
        }
        ModelSynchronizationInformation info = new ModelSynchronizationInformation(commands, this.oqlRenderer,
                datastore.getConnectionManager());
        info.setReason(reason);
        if (synced) {
            info.setReady();
        }
        info.setDatabaseName(dbChangeInfo.getDatabaseName());
        return info;
    }

    /**
     * Creates a fresh DatabaseAnalyzer on every call, so the diagnose re-run shares no analyzer
     * state with the first pass. Any commands found are appended to the given list.
     */
    private DatabaseChangeInfo analyzeAndFillMigrationCommands(List<SQLCommand> commands,
            boolean diagnoseUniqueness) {
        DatabaseAnalyzer databaseAnalyzer = new DatabaseAnalyzer(datastore, this.modelInfo, this.logManager);
        return databaseAnalyzer.analyzeAndFillMigrationCommands(commands, diagnoseUniqueness);
    }

    /**
     * With DIAGNOSE_UNIQUENESS, violations are logged at error level and synchronization carries
     * on. With ENFORCE_UNIQUENESS, they throw AdminException to the caller of analyzeAndRender.
     */
    void validateConstraints(DatabaseChangeInfo dbChangeInfo) throws AdminException {
        // do nothing if disabled
        if (this.uniquenessSyncMode.isDisabled()) {
            return;
        }

        List<Column> violations = analyzeConstraints(dbChangeInfo);

        // if no violations no need to act
        if (violations.isEmpty()) {
            return;
        }

        // Example: two violating columns give "Detected unique constraint violations [entity: A,
        // attribute: x; association: B, column: y]", followed by a pointer to the migration guide.
        String errorMessage = buildExceptionMessage(
                violations.stream()
                        .map(this::renderViolationInfo)
                        .collect(Collectors.toList())
        );

        if (this.uniquenessSyncMode.isEnforceUniqueness()) {
            throw new AdminException(errorMessage);
        } else {
            this.logger.error(errorMessage);
        }
    }

    private String renderViolationInfo(Column column) {
        // Physical table and column names are mapped back to model names. A column the mapper
        // cannot resolve throws instead of printing a null name.
        String tabName = this.datastore.getMapper().getModelObjectName(column.getTable().getTableName());
        String attribName = this.datastore.getMapper().getModelColumnName(column.getTable().getTableName(), column.getColumnName());

        if (attribName == null) {
            throw new ConnectionBusRuntimeException("Could not resolve column '" + column + "'");
        }

        // A table whose model name is among the entity types is labelled entity/attribute.
        // Anything else is labelled association/column.
        boolean isEntity = this.modelInfo.model().entityTypesByName().contains(tabName);

        StringBuilder sbViolationInfo = new StringBuilder(
                (isEntity ? "entity" : "association") + ": "
        );
        sbViolationInfo.append(tabName).append(", ");
        sbViolationInfo.append((isEntity ? "attribute" : "column")).append(": ");
        sbViolationInfo.append(attribName);

        return sbViolationInfo.toString();
    }

    private String buildExceptionMessage(List<String> tabAttribViolations) {
        StringBuilder sbViolationInfo = new StringBuilder(
                "Detected unique constraint violation" + (tabAttribViolations.size() > 1 ? "s" : "") + " ["
        );

        sbViolationInfo.append(String.join("; ", tabAttribViolations)).append("]");

        sbViolationInfo.append(" For more information on migration, please refer to the Dravivo 7 migration reference guide at http://docs.dravivo.com.");

        return sbViolationInfo.toString();
    }

    /**
     * Returns one Column per violated constraint, in table order and then constraint order; a null
     * table-change list gives an empty list. Tables that will be created or dropped are skipped,
     * since only tables already in the database can hold rows that clash.
     */
    List<Column> analyzeConstraints(DatabaseChangeInfo dbChangeInfo) {
        if (dbChangeInfo.getTableChanges() == null) {
            return Collections.emptyList();
        }

        return dbChangeInfo
                .getTableChanges()
                .stream()
                // only process existing tables, i.e. no tables to be created or dropped
                .filter(TableChangeInfo::dbTableExists)
                // convert to [table, constraint] tuple
                .flatMap(ti -> ti.getUniqueConstraintsToCreate().stream()
                        .map(c -> new AbstractMap.SimpleEntry<>(ti, c))
                )
                // validate constraint return empty optional when not violated
                .map(this::validateConstraint)
                // collect violations
                .filter(Optional::isPresent)
                .map(Optional::get)
                .collect(Collectors.toList());
    }

    /**
     * @param tableAndConstraint; tuple for constrained table and constraint to validate
     * @return Present table-column when constraint is violated; empty Optional when all is well
     */
    Optional<Column> validateConstraint(AbstractMap.SimpleEntry<TableChangeInfo, TableUniqueConstraint> tableAndConstraint) {
        TableChangeInfo table = tableAndConstraint.getKey();
        TableUniqueConstraint constraint = tableAndConstraint.getValue();

        // The constraint names the column as the model wants it, but the database may still hold
        // the column under its old name.
        String columnName = constraint.column().getColumnName();
        // map column if needed as mapping may not yet been updated
        Column dbColumn = lookupDbColumn(table, columnName);
        // a column that does not yet exist in the database holds no data to violate the constraint
        if (dbColumn == null) {
            return Optional.empty();
        }

        // try violate constraint by selecting where there are duplicate rows
        SelectQuery validationQuery = createValidationQuery(dbColumn.getTable().getTableName(), dbColumn.getColumnName());
        // The query targets the database column's current table and name, so the check sees the
        // data as stored before any rename is applied.
        String validationQueryString = datastore.getQueryRenderer().render(validationQuery).toString();

        logger.trace("About to execute constraint validation query: " + validationQueryString);

        // The count is the number of distinct values occurring more than once. For values a, a, b,
        // c, c it is 2, and any positive count marks the column as violating.
        long duplicateCount = executeValidationQuery(validationQueryString);

        // return violating column when there are duplicates
        if (duplicateCount > 0) {
            return Optional.of(dbColumn);
        }

        return Optional.empty();
    }


    /**
     * Opens its own connection, statement and result set, and try-with-resources closes all three.
     * The single count is read from the first column of the first row, and any SQLException is
     * wrapped in ConnectionBusRuntimeException.
     */
    long executeValidationQuery(String query) {
        try (
                Connection connection = datastore.getConnection();
                Statement statement = connection.createStatement();
                ResultSet result = statement.executeQuery(query);
        ) {
            result.next();
            return result.getLong(1);
        } catch (SQLException e) {
            throw new ConnectionBusRuntimeException(e);
        }
    }

    /**
     * A model column waiting for a rename is matched by its new model name and resolved to the
     * database column that still has the old name. Otherwise the name is looked up directly on the
     * database table, and the caller treats a null result as a column not yet in the database.
     */
    static Column lookupDbColumn(TableChangeInfo tableChangeInfo, String columnName) {
        for (ColumnChangeInfo column : tableChangeInfo.getColumnChangeInfoCollection()) {
            if (column.shouldAlterColumnName() && Objects.equals(column.getModelColumn().getColumnName(), columnName)) {
                return column.getDbColumn();
            }
        }

        return tableChangeInfo.getDbTable().getColumn(columnName);
    }

    /**
     * Builds, in OQL, roughly SELECT COUNT(*) FROM (SELECT col FROM table GROUP BY col HAVING
     * COUNT(col) > 1) inner. In SQL, COUNT over a column skips nulls, so rows holding null never
     * count as duplicates of one another.
     */
    static SelectQuery createValidationQuery(String tableName, String columnName) {
        // Inner query
        SelectQuery innerQuery = new SelectQuery();

        innerQuery.addFrom(tableName);

        SelectorLocation selectedColumn = new SelectorLocation(columnName);
        innerQuery.addSelectColumns(selectedColumn);
        innerQuery.setGroupColumns(new SelectColumns(selectedColumn));

        AggregateExpr innerCount = new AggregateExpr(AggregateFunction.COUNT, selectedColumn);
        innerQuery.setHaving(
                new WhereClause(new WhereTerm(WhereTerm.WhereTermOperatorType.GREATER, innerCount, new ValueInt(1L)))
        );

        // wrap inner query in query that counts returned rows
        SelectQuery outerQuery = new SelectQuery();
        AggregateExpr rowCount = new AggregateExpr(AggregateFunction.COUNT, new SelectorLocation("*"));
        outerQuery.addSelectColumns(rowCount);
        // The grouped query becomes a derived table in the outer FROM clause, which is why it is
        // given an alias.
        outerQuery.addFroms(new SubQuery(innerQuery).setAlias("inner"));

        return outerQuery;
    }
}
