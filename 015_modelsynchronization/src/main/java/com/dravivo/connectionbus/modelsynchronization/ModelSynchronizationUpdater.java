/*
 * Produces the SQL commands that bring a database in line with the model, and reports whether the
 * database is ready for them. analyzeAndRender first lets the DatabaseAnalyzer collect migration
 * commands. If any migration command is pending, structural changes are not rendered and the
 * result is marked not ready. Otherwise it checks the stored runtime version, renders change
 * commands and appends a version insert or update. Before either path, each unique constraint to
 * be created on an existing table is checked by counting duplicated values in its column, and any
 * hit aborts with an exception.
 */
package com.dravivo.connectionbus.modelsynchronization;

import com.dravivo.connectionbus.ConnectionBusImpl;
import com.dravivo.connectionbus.ConnectionBusRuntimeException;
import com.dravivo.connectionbus.Version;
import com.dravivo.connectionbus.connections.jdbc.JDBCDataStore;
import com.dravivo.connectionbus.connections.jdbc.rendering.IOQLRenderer;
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
import java.util.Optional;
import java.util.function.Supplier;
import java.util.stream.Collectors;

/**
 * Renders SQL command that are needed to alter the db structure to make it usable by this version of the connection bus.
 *
 */
public class ModelSynchronizationUpdater {

    private final ChangeRenderer changeRenderer;
    private final DatabaseAnalyzer databaseAnalyzer;
    private final IOQLRenderer oqlRenderer;
    private final JDBCDataStore datastore;
    private final ILogNode logger;

    public ModelSynchronizationUpdater(JDBCDataStore datastore, ModelInfo modelInfo, ILogManager logManager, Supplier<Boolean> isUnsupportedDatabaseVersion) {
        changeRenderer = new ChangeRenderer(datastore);
        databaseAnalyzer = new DatabaseAnalyzer(datastore, modelInfo, logManager, isUnsupportedDatabaseVersion);
        oqlRenderer = datastore.getQueryRenderer();
        this.datastore = datastore;
        this.logger = logManager.getLogNode("ConnectionBus");
    }

    /**
     * The returned object carries the command list, a reason code (3 when migration commands are
     * pending, 1 otherwise), a ready flag and the database name taken from the analysis.
     */
    public ModelSynchronizationInformation analyzeAndRender() {
        List<String> commands = new ArrayList<>();
        int reason;
        boolean ready = true;

        // The analyzer appends its migration commands to the list passed in and returns the change
        // info that the rest of this method reads.
        DatabaseChangeInfo info = databaseAnalyzer.analyzeAndFillMigrationCommands(commands);

        // Runs before the branch below, so duplicate data aborts the whole call even when
        // migration commands are pending.
        validateConstraints(info);

        // Any pending migration command means the structural changes are not rendered in this pass
        // and the result stays not ready.
        if (commands.size() > 0) {
            reason = 3;
            ready = false;
        } else {
            Version dbVersion = info.getRuntimeVersion();
            // A null runtime version passes this check; a stored 2.9 compares below 3.0 and
            // throws, while 3.0 itself passes.
            if ((dbVersion != null) && (dbVersion.compareTo(Version.parse("3.0")) < 0)) {
                throw new DravivoRuntimeException("Unsupported database version '" + dbVersion + "'");
            }

            commands.addAll(this.changeRenderer.getSQLCommands(info));

            reason = 1;

            // Version rows are written only when there is at least one command, so an up-to-date
            // database yields an empty list with reason 1.
            if (commands.size() > 0) {
                MappingUpdater mappingUpdater = new MappingUpdater(this.datastore);
                // Without a stored runtime version an insert is added, including the preanalysis
                // migration version; otherwise the existing version row is updated.
                if (info.getRuntimeVersion() == null) {
                    mappingUpdater.addInsertVersionCommands(commands, ConnectionBusImpl.VERSION, new Date(), PreanalysisPhaseMigrationHelper.VERSION());
                } else {
                    mappingUpdater.addUpdateVersionCommands(commands, ConnectionBusImpl.VERSION, new Date());
                }
            }
        }

        ModelSynchronizationInformation modelSynchronizationInformation = new ModelSynchronizationInformation(commands, oqlRenderer, this.datastore.getConnectionManager());
        modelSynchronizationInformation.setReason(reason);
        if (ready) {
            modelSynchronizationInformation.setReady();
        }
        modelSynchronizationInformation.setDatabaseName(info.getDatabaseName());

        return modelSynchronizationInformation;
    }

      /**
       * Collects every offending column before throwing, so one message lists all of them as
       * "table: X, column: Y" joined by "; ".
       */
      void validateConstraints(DatabaseChangeInfo info) {
        List<Column> violations = analyzeConstraints(info);
        if (!violations.isEmpty()) {
            List<String> descriptions = violations.stream()
                    .map(c -> "table: " + c.getTable().getTableName() + ", column: " + c.getColumnName())
                    .collect(Collectors.toList());
            String message = "Potential unique constraint violation: " + String.join("; ", descriptions);
            throw new DravivoRuntimeException(message);
        }
      }

      /**
       * Only tables that already exist in the database are checked, since a table yet to be
       * created holds no rows; null table changes give an empty list.
       */
      List<Column> analyzeConstraints(DatabaseChangeInfo info) {
          if (info.getTableChanges() == null) {
              return Collections.emptyList();
          }
          // Each constraint is paired with its table so that lookupDbColumn can resolve a column
          // that is about to be renamed.
          return info.getTableChanges().stream().filter(TableChangeInfo::dbTableExists)
              .flatMap(t -> t.getUniqueConstraintsToCreate().stream().map(c -> new AbstractMap.SimpleEntry<>(t, c)))
              .map(this::validateConstraint)
              .filter(Optional::isPresent)
              .map(Optional::get)
              .collect(Collectors.toList());
      }

      /**
       * Resolves the column's current database name, renders the duplicate-counting query for it,
       * and returns the column only when the count is above zero.
       */
      Optional<Column> validateConstraint(AbstractMap.SimpleEntry<TableChangeInfo, TableUniqueConstraint> constraintWithTableChangeInfo) {
          Column dbColumn = lookupDbColumn(constraintWithTableChangeInfo.getKey(), constraintWithTableChangeInfo.getValue().column().getColumnName());
          SelectQuery queryTree = createValidationQuery(dbColumn.getTable().getTableName(), dbColumn.getColumnName());
          String query = datastore.getQueryRenderer().render(queryTree).toString();
          logger.trace("About to execute constraint validation query: " + query);
          if (executeValidationQuery(query) > 0) {
              return Optional.of(dbColumn);
          } else {
              return Optional.empty();
          }
      }

      /**
       * Opens a connection per query; try-with-resources closes the result set, statement and
       * connection, and a SQLException is rethrown as ConnectionBusRuntimeException.
       */
      long executeValidationQuery(String query) {
          try (Connection connection = datastore.getConnection();
               Statement statement = connection.createStatement();
               ResultSet resultSet = statement.executeQuery(query)) {
              // The outer query is a bare COUNT(*) without grouping, so it returns exactly one row
              // whose first column is the count.
              resultSet.next();
              return resultSet.getLong(1);
          } catch (SQLException e) {
              throw new ConnectionBusRuntimeException(e);
          }
      }

      static Column lookupDbColumn(TableChangeInfo table, String columnName) {
          // A renamed column is matched by its model column name; otherwise the column is taken from the db table.
          for (ColumnChangeInfo columnChangeInfo : table.getColumnChangeInfoCollection()) {
              if (columnChangeInfo.shouldAlterColumnName() && columnChangeInfo.getModelColumn().getColumnName().equals(columnName)) {
                  return columnChangeInfo.getDbColumn();
              }
          }
          return table.getDbTable().getColumn(columnName);
      }

      /**
       * For table t and column c this builds the equivalent of SELECT COUNT(*) FROM (SELECT c FROM
       * t GROUP BY c HAVING COUNT(c) > 1) inner. For example, values 1,1,2,3,3 give 2. COUNT(c)
       * skips nulls, so repeated nulls are not counted.
       */
      static SelectQuery createValidationQuery(String tableName, String columnName) {
          SelectQuery innerQuery = new SelectQuery();
          innerQuery.addFrom(tableName);
          SelectorLocation column = new SelectorLocation(columnName);
          innerQuery.addSelectColumns(column);
          // The same selector is used for the select list, the grouping and the count, so all
          // three refer to the one column.
          innerQuery.setGroupColumns(new SelectColumns(column));
          AggregateExpr count = new AggregateExpr(AggregateFunction.COUNT, column);
          innerQuery.setHaving(new WhereClause(new WhereTerm(WhereTerm.WhereTermOperatorType.GREATER, count, new ValueInt(1L))));

          SelectQuery outerQuery = new SelectQuery();
          AggregateExpr countStar = new AggregateExpr(AggregateFunction.COUNT, new SelectorLocation("*"));
          outerQuery.addSelectColumns(countStar);
          // The derived table is given an alias, which several SQL dialects require for a subquery
          // in FROM.
          outerQuery.addFroms(new SubQuery(innerQuery).setAlias("inner"));

          return outerQuery;
      }
}
