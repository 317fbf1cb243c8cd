/*
 * Checks a JDBC data store against the model and produces the SQL commands that bring the database
 * in line with it, with optional checks for unique constraints that are about to be added.
 * analyzeAndRender drives the flow. A DatabaseAnalyzer run collects change info and any migration
 * commands. validateConstraints then counts duplicate values in each existing column that is to
 * receive a unique constraint. Schema change commands and version bookkeeping are rendered only
 * when the analyzer added no migration commands. The uniqueness mode chosen in the constructor
 * decides whether the checks run and whether violations are logged or thrown.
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
   * Chosen once at construction and read by analyzeAndRender, validateConstraints and
   * validateConstraint.
   */
  private final UniquenessSyncMode uniquenessSyncMode;

  /**
   * DEFAULT switches all uniqueness checks off. The other two modes run them and differ in what
   * happens on a violation, in the log level of per-column counts and, for DIAGNOSE_UNIQUENESS, in
   * a second analysis run.
   */
  public enum UniquenessSyncMode {
    DEFAULT, DIAGNOSE_UNIQUENESS, ENFORCE_UNIQUENESS;

    public boolean isDisabled() {
      return this == DEFAULT;
    }

    public boolean isEnabled() {
      return !isDisabled();
    }

    public boolean isDiagnoseUniqueness() {
      return this == DIAGNOSE_UNIQUENESS;
    }

    public boolean isEnforceUniqueness() {
      return this == ENFORCE_UNIQUENESS;
    }
  }

  public ModelSynchronizationUpdater(JdbcDataStore dataStore, ModelInfo modelInfo, ILogManager logManager, UniquenessSyncMode uniquenessSyncMode) {
    this.datastore = dataStore;
    this.oqlRenderer = dataStore.getQueryRenderer();
    this.changeRenderer = new ChangeRenderer(dataStore);
    this.modelInfo = modelInfo;
    this.logManager = logManager;
    this.logger = logManager.getLogNode("ConnectionBus");
    this.uniquenessSyncMode = uniquenessSyncMode;
  }

  public ModelSynchronizationInformation analyzeAndRender() {
    List<SQLCommand> commands = new ArrayList<>();
    int reason;
    boolean ready = true;

    // The first analysis asks for uniqueness handling whenever the mode is not DEFAULT. commands
    // collects any migration commands the analyzer adds, while the schema changes stay in info
    // until they are rendered below.
    DatabaseChangeInfo info = analyzeAndFillMigrationCommands(commands, uniquenessSyncMode.isEnabled());

    // Runs before the branch, so in ENFORCE_UNIQUENESS mode a violation throws even when migration
    // commands are pending.
    validateConstraints(info);

    if (commands.size() > 0) {
      // Pre analysis phase is needed.
      reason = 3;
      // With pending migration commands the result is returned not ready, with reason 3, and holds
      // only those commands; no schema or version commands are added.
      ready = false;
    } else {
      reason = 1; // Might not be
      // the reason if no
      // commands are generated.

      if (info.getRuntimeVersion() != null && info.getRuntimeVersion().compareTo(Version.parse("3.0")) < 0) {
        // Any recorded runtime version below 3.0 is rejected, while a null version skips this
        // check and later leads to version insert commands.
        throw new ConnectionBusRuntimeException("Unsupported database version '" + info.getRuntimeVersion() + "'");
      }

      // In diagnose mode, info is replaced by a second analysis with uniqueness off, so the
      // rendered changes come from that run while the checks above used the first. The throwaway
      // list discards any commands that run adds.
      if (uniquenessSyncMode.isDiagnoseUniqueness()) {
        info = analyzeAndFillMigrationCommands(new ArrayList<>(), false);
      }

      commands.addAll(changeRenderer.getSqlCommands(info));

      // Version bookkeeping is added only when there are schema changes, so an up-to-date database
      // yields an empty, ready command list.
      if (commands.size() > 0) {
        MappingUpdater mUpdate = new MappingUpdater(datastore);

        // With no stored version a new version record is inserted; otherwise the existing record
        // is updated.
        if (info.getRuntimeVersion() == null) {
          mUpdate.addInsertVersionCommands(commands, ConnectionBusImpl.VERSION, new Date(),
              PreanalysisPhaseMigrationHelper.VERSION());
        } else {
          mUpdate.addUpdateVersionCommands(commands, ConnectionBusImpl.VERSION, new Date());
        }
      }
    }

    // reason is 3 or 1 as chosen above, and ready stays true unless migration commands were found.
    ModelSynchronizationInformation res =
        new ModelSynchronizationInformation(commands, oqlRenderer, datastore.getConnectionManager());
    res.setReason(reason);
    if (ready)
      res.setReady();
    res.setDatabaseName(info.getDatabaseName());
    return res;
  }

  private DatabaseChangeInfo analyzeAndFillMigrationCommands(List<SQLCommand> commands, boolean uniquenessEnabled) {
    DatabaseAnalyzer analyzer = new DatabaseAnalyzer(datastore, modelInfo, logManager);
    return analyzer.analyzeAndFillMigrationCommands(commands, uniquenessEnabled);
  }

  /**
   * DEFAULT mode returns before any query runs. Otherwise every violating column found is rendered
   * into one message, which ENFORCE_UNIQUENESS throws and DIAGNOSE_UNIQUENESS only logs as an
   * error.
   */
  void validateConstraints(DatabaseChangeInfo info) {
    if (uniquenessSyncMode.isDisabled()) {
      return;
    }

    logger.info("Starting uniqueness constraint violation diagnostics...");

    List<Column> errorColumns = analyzeConstraints(info);

    if (!errorColumns.isEmpty()) {
      String exceptionMessage = buildExceptionMessage(errorColumns.stream().map(this::renderModelInfo).collect(Collectors.toList()));

      if (uniquenessSyncMode.isEnforceUniqueness()) {
        throw new ConnectionBusRuntimeException(exceptionMessage);
      } else {
        logger.error(exceptionMessage);
      }
    } else {
      logger.info("Uniqueness constraint violation diagnostics has been successfully finished. "
          + "No violations are found.");
    }
  }

  /**
   * Maps the table and column back to model names through the data store's mapper. The result
   * reads 'entity: X, attribute: y' when X is an entity type and 'association: X, column: y'
   * otherwise. A column with no model name throws.
   */
  private String renderModelInfo(Column column) {
    String mappedObjectName = datastore.getMapper().getModelObjectName(column.getTable().getTableName());
    String mappedColumnName = datastore.getMapper().getModelColumnName(column.getTable().getTableName(),
        column.getColumnName());

    if (mappedColumnName == null) {
      throw new ConnectionBusRuntimeException("Could not resolve column '" + column + "'");
    }

    boolean isEntity = modelInfo.model().entityTypesByName().contains(mappedObjectName);
    StringBuilder sb = new StringBuilder(isEntity ? "entity" : "association");
    sb.append(": ").append(mappedObjectName).append(", ");
    sb.append(isEntity ? "attribute" : "column");
    sb.append(": ").append(mappedColumnName);
    return sb.toString();
  }

  /**
   * Joins the entries with '; ' inside brackets and adds a plural 's' only for two or more
   * entries.
   */
  private String buildExceptionMessage(List<String> conflictingAttributes) {
    StringBuilder sb = new StringBuilder("Detected unique constraint violation");
    sb.append(conflictingAttributes.size() > 1 ? "s" : "");
    sb.append(" [");
    sb.append(String.join("; ", conflictingAttributes)).append("]");
    sb.append(" For more information on migration, please refer to the Dravivo 7 migration reference guide at http://docs.dravivo.com.");
    return sb.toString();
  }

  /**
   * Tables that do not exist in the database yet are skipped, since they hold no rows that could
   * break a new constraint. Each constraint to create on the other tables costs one validation
   * query. The result keeps one column per violated constraint, in table order.
   */
  List<Column> analyzeConstraints(DatabaseChangeInfo info) {
    if (info.getTableChanges() == null) {
      return Collections.emptyList();
    }

    return info.getTableChanges().stream()
               .filter(TableChangeInfo::dbTableExists)
               .flatMap(tableChange -> tableChange.getUniqueConstraintsToCreate().stream()
                                                  .map(constrain -> new AbstractMap.SimpleEntry<>(tableChange, constrain)))
               .map(this::validateConstraint)
               .filter(Optional::isPresent)
               .map(Optional::get)
               .collect(Collectors.toList());
  }

  /**
   * Returns the database column when at least one value occurs more than once, and empty
   * otherwise.
   */
  Optional<Column> validateConstraint(AbstractMap.SimpleEntry<TableChangeInfo, TableUniqueConstraint> entry) {
    TableChangeInfo tableChange = entry.getKey();
    Column column = entry.getValue().column();

    // A column that is still to be created holds no data, so it cannot violate the constraint.
    if (ModelSynchronizationUpdater.shouldCreateColumn(tableChange, column.getColumnName())) {
      // no violation for new column values
      return Optional.empty();
    }

    // The model name is mapped to the physical column, following a pending rename, so the query
    // targets the column under the name it has now.
    Column dbColumn = ModelSynchronizationUpdater.lookupDbColumn(tableChange, column.getColumnName());
    SelectQuery query = ModelSynchronizationUpdater.createValidationQuery(dbColumn.getTable().getTableName(), dbColumn.getColumnName());
    // The count is of distinct duplicated values, not of rows. For example, values a, a, b, c, c
    // form two groups with more than one row, so count is 2.
    long count = executeValidationQuery(datastore.getQueryRenderer().render(query).toString());

    String renderedColumn = renderModelInfo(column);
    String message = String.format("Detected %d uniqueness constraint violations for [%s]", count, renderedColumn);

    // Per-column counts, including zero, are logged at info level only in diagnose mode and at
    // trace level otherwise.
    if (uniquenessSyncMode.isDiagnoseUniqueness()) {
      logger.info(message);
    } else {
      logger.trace(message);
    }

    if (count > 0) {
      return Optional.of(dbColumn);
    } else {
      return Optional.empty();
    }
  }

  /**
   * Expects a single row with one numeric column, as produced by createValidationQuery.
   * Connection, statement and result set are closed by try-with-resources, and an SQLException is
   * rethrown unchecked.
   */
  long executeValidationQuery(String sql) {
    try (Connection conn = datastore.getConnection();
         Statement stmt = conn.createStatement();
         ResultSet rs = stmt.executeQuery(sql)) {
      rs.next();
      return rs.getLong(1);
    } catch (SQLException e) {
      throw new ConnectionBusRuntimeException(e);
    }
  }

  /**
   * The first column change whose model column name matches decides. With no match, the column is
   * treated as already existing.
   */
  static boolean shouldCreateColumn(TableChangeInfo tableMigration, String modelColumnName) {
    for (ColumnChangeInfo columnMigration : tableMigration.getColumnChangeInfoCollection()) {
      if (Objects.equals(columnMigration.getModelColumn().getColumnName(), modelColumnName)) {
        return columnMigration.shouldCreateColumn();
      }
    }
    return false;
  }

  /**
   * Only a column change marked for renaming redirects the lookup to its database column. Any
   * other column is fetched from the database table under the model name.
   */
  static Column lookupDbColumn(TableChangeInfo tableMigration, String modelColumnName) {
    for (ColumnChangeInfo columnMigration : tableMigration.getColumnChangeInfoCollection()) {
      if (columnMigration.shouldAlterColumnName() && Objects.equals(columnMigration.getModelColumn().getColumnName(), modelColumnName)) {
        return columnMigration.getDbColumn();
      }
    }

    return tableMigration.getDbTable().getColumn(modelColumnName);
  }

  /**
   *
   * SELECT COUNT(*) FROM (
   * SELECT columnName
   * FROM  tableName
   *  GROUP BY columnName
   *  HAVING COUNT(columnName) > 1)
   *  ;
   *
   */
  static SelectQuery createValidationQuery(String tableName, String columnName) {
    SelectQuery innerQuery = new SelectQuery();
    innerQuery.addFrom(tableName);
    SelectorLocation selectorLocation = new SelectorLocation(columnName);
    innerQuery.addSelectColumns(selectorLocation);
    innerQuery.setGroupColumns(new SelectColumns(selectorLocation));
    // COUNT on the column skips NULLs, so rows holding NULL never count as duplicates.
    AggregateExpr aggregateExpr = new AggregateExpr(AggregateFunction.COUNT, selectorLocation);
    WhereTerm term = new WhereTerm(WhereTerm.WhereTermOperatorType.GREATER, aggregateExpr, new ValueInt(1L));
    innerQuery.setHaving(new WhereClause(term));

    SelectQuery query = new SelectQuery();
    AggregateExpr count = new AggregateExpr(AggregateFunction.COUNT, new SelectorLocation("*"));
    query.addSelectColumns(count);
    // The derived table is given an alias, which SQL dialects such as PostgreSQL and MySQL require
    // for a subquery in FROM.
    query.addFroms(new SubQuery(innerQuery).setAlias("inner"));
    return query;
  }

}
