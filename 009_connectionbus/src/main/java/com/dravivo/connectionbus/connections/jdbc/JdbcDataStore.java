/*
 * Serves a JDBC database as a connection-bus data store: reads render each select query to SQL,
 * run it and turn the result set into a table in a data set, and writes send each table to create,
 * update or delete handling by its store type. Where a connection comes from depends on the
 * context. A transaction in the execution context uses the transaction connection manager, a
 * request that must use a transaction holds its own connection with autocommit off, and all other
 * work uses the pooled connection manager. Running statements are registered in a shared map so
 * that slow queries are logged when they finish and leftover queries are canceled at shutdown.
 * postInitialize must run before getInfo can report the database and driver.
 */
package com.dravivo.connectionbus.connections.jdbc;

import com.google.common.collect.Lists;
import com.dravivo.basis.conf.ConfigurationImpl;
import com.dravivo.basis.connectionbus.ConnectionBusException;
import com.dravivo.basis.connectionbus.requests.StoreType;
import com.dravivo.connectionbus.ConnectionBusCache;
import com.dravivo.connectionbus.ConnectionBusRuntimeException;
import com.dravivo.connectionbus.InternalConnectionBusStatistics;
import com.dravivo.connectionbus.connections.jdbc.executionmanagement.ConnectionCloser;
import com.dravivo.connectionbus.connections.jdbc.executionmanagement.ResultSetToDataTableConverter;
import com.dravivo.connectionbus.connections.jdbc.executionmanagement.StatementHolder;
import com.dravivo.connectionbus.connections.jdbc.rendering.IOqlRenderer;
import com.dravivo.connectionbus.connections.jdbc.rendering.InvalidQueryException;
import com.dravivo.connectionbus.connections.jdbc.rendering.QueryStringBuilder;
import com.dravivo.connectionbus.data.DataSet;
import com.dravivo.connectionbus.data.FixedInputStream;
import com.dravivo.connectionbus.data.InternalDataColumnSchema;
import com.dravivo.connectionbus.data.InternalDataRow;
import com.dravivo.connectionbus.data.InternalDataTable;
import com.dravivo.connectionbus.data.InternalDataTableSchema;
import com.dravivo.connectionbus.interfaces.core.meta.IMetaPrimitive;
import com.dravivo.connectionbus.interfaces.core.meta.IMetaPrimitive.PrimitiveType;
import com.dravivo.connectionbus.mapping.Mapper;
import com.dravivo.connectionbus.modelsynchronization.analysis.mapping.MappingConstants;
import com.dravivo.connectionbus.retrieve.RequestData;
import com.dravivo.connectionbus.retrieve.query.mapping.DsSelectorLocation;
import com.dravivo.connectionbus.retrieve.query.mapping.ObjectAccessCaseExpr;
import com.dravivo.connectionbus.retrieve.query.oql.AggregateExpr;
import com.dravivo.connectionbus.retrieve.query.oql.DeleteQuery;
import com.dravivo.connectionbus.retrieve.query.oql.FromLocation;
import com.dravivo.connectionbus.retrieve.query.oql.InsertQuery;
import com.dravivo.connectionbus.retrieve.query.oql.InsertTerms;
import com.dravivo.connectionbus.retrieve.query.oql.SelectColumn;
import com.dravivo.connectionbus.retrieve.query.oql.SelectColumns;
import com.dravivo.connectionbus.retrieve.query.oql.SelectQuery;
import com.dravivo.connectionbus.retrieve.query.oql.SelectorLocation;
import com.dravivo.connectionbus.retrieve.query.oql.SubQuery;
import com.dravivo.connectionbus.retrieve.query.oql.UpdateQuery;
import com.dravivo.connectionbus.retrieve.query.oql.UpdateTerm;
import com.dravivo.connectionbus.retrieve.query.oql.UpdateTerms;
import com.dravivo.connectionbus.retrieve.query.oql.ValueUnknown;
import com.dravivo.connectionbus.retrieve.query.oql.WhereClause;
import com.dravivo.connectionbus.retrieve.query.oql.WhereTerm;
import com.dravivo.connectionbus.store.InternalStoreRequest;
import com.dravivo.core.ICore;
import com.dravivo.core.actionmanagement.CoreAction;
import com.dravivo.datastorage.ExecutionContext;
import com.dravivo.datastorage.TransactionContext;
import com.dravivo.logging.ILogNode;
import com.dravivo.systemwideinterfaces.DravivoException;
import com.dravivo.systemwideinterfaces.core.IContext;
import com.dravivo.systemwideinterfaces.core.UserException;

import java.io.InputStream;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Stack;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;

import org.apache.commons.lang3.SystemUtils;

import scala.Function2;
import scala.Option;
import scala.compat.java8.functionConverterImpls.FromJavaBiConsumer;
import scala.compat.java8.functionConverterImpls.FromJavaBiFunction;
import scala.runtime.AbstractFunction0;
import scala.runtime.BoxedUnit;
import scala.util.Try;

/**
 * Hands the two database logging callbacks to the base class as Scala Function2 wrappers and keeps
 * the Java forms for its own calls, so both layers log through the same callbacks.
 */
public class JdbcDataStore extends JdbcDataStoreBase {
   private static final String LOG_DATE_FORMAT = "yyyy-MM-dd HH:mm:ss.SSS";

   private final JdbcDataStoreConfigurator configurator;
   private final DbmsType dbmsType;
   private final ConnectionManager connectionManager;
   private final TransactionConnectionManager transactionConnectionManager;
   private String databaseInfo;
   private String driverInfo;
   /**
    * Statements that are executing, keyed by the id that registerStatement takes from
    * statementCounter. unregisterStatement removes each entry, and shutdown cancels whatever is
    * still present, so the map is synchronized for access from several threads.
    */
   private final Map<Long, StatementHolder> statementHolders =
      Collections.synchronizedMap(new HashMap<>());
   /**
    * Source of unique statement ids, starting at 0 and incremented once per registration.
    */
   private final AtomicLong statementCounter = new AtomicLong();

   /**
    * The one placeholder object used for every parameter slot in the generated insert, update and
    * delete queries.
    */
   private final ValueUnknown valueUnknown = ValueUnknown.getInstance();

   private final ILogNode logger;
   private final ILogNode loggerUpdate;
   private final ILogNode loggerRetrieve;
   private final ILogNode loggerQueries;

   /**
    * Returns a profile handle for a SQL string. Each handle is passed back to logExitDatabase
    * inside a finally block.
    */
   private final BiFunction<IContext, String, Future<Object>> logEnterDatabase;
   private final BiConsumer<IContext, Future<Object>> logExitDatabase;

   /**
    * Template calendar. Callers get clones through getUtcCalendar, so this instance is never
    * handed to a driver or shared between threads.
    */
   private final Calendar utcCalendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
   private final ConnectionBusCache connectionBusCache;
   private final SystemProperties systemProperties;

   public JdbcDataStore(
         ICore core,
         ConnectionManager connectionManager,
         ConnectionBusCache connectionBusCache,
         BiFunction<IContext, String, Future<Object>> logEnterDatabase,
         BiConsumer<IContext, Future<Object>> logExitDatabase) {
      super(core, connectionManager, connectionBusCache,
            (Function2) new FromJavaBiFunction(logEnterDatabase),
            (Function2) new FromJavaBiConsumer(logExitDatabase));

      this.connectionManager = connectionManager;
      this.connectionBusCache = connectionBusCache;
      this.configurator = connectionManager.getConfigurator();
      this.logEnterDatabase = logEnterDatabase;
      this.logExitDatabase = logExitDatabase;

      logger = core.getLogger("ConnectionBus");
      loggerUpdate = core.getLogger("ConnectionBus_Update");
      loggerRetrieve = core.getLogger("ConnectionBus_Retrieve");
      loggerQueries = core.getLogger("ConnectionBus_Queries");
      transactionConnectionManager = new TransactionConnectionManager(core, connectionManager);

      // The configuration holds the DBMS type as a Scala Option, and get() throws if it is empty,
      // so construction fails without a configured type.
      dbmsType = this.configurator.getConfiguration().dbmsType().get();
      // Lazy connection supplier for SystemProperties. apply declares no checked exceptions, so a
      // SQLException is rethrown wrapped in a RuntimeException with the same message.
      AbstractFunction0 connectionFunction = new AbstractFunction0<Connection>() {
         @Override
         public Connection apply() {
            try {
               return getConnection();
            } catch (SQLException ex) {
               throw new RuntimeException(ex.getLocalizedMessage(), ex);
            }
         }
      };

      systemProperties = new SystemProperties(connectionFunction, new MappingConstants(
            this.getMapper()), this.configurator.getDmlRenderer());
   }

   public String getIdentifier() {
      return configurator.getConfiguration().databaseIdentifier();
   }

   /* Retrieval */

   public DataSet retrieve(ExecutionContext executionContext, RequestData requestData)
         throws ConnectionBusException {
      // Only JdbcRequestData is accepted. Any other type, null included, fails with a runtime
      // exception and is not reported as a ConnectionBusException.
      if (!(requestData instanceof JdbcRequestData))
         throw new ConnectionBusRuntimeException("No valid JDBC data store request data type ('"
               + requestData + "'.");
      else
         return retrieve(executionContext, (JdbcRequestData) requestData);
   }

   /**
    * Owns the connection it takes. The finally block releases it unless the returned data set must
    * keep it for streamed binary data. Inside a transaction, the release goes to the transaction
    * connection manager and the connection is not closed.
    */
   private DataSet retrieve(ExecutionContext executionContext, JdbcRequestData requestData)
         throws ConnectionBusException {
      DataSet dataSet = null;
      Connection connection = null;

      try {
         connection = getConnection(executionContext);
         dataSet = new DataSet();
         execRetrieveQueries(executionContext, connection, requestData, dataSet);
      } catch (Exception e) {
         // The data set is not returned, so a connection it would keep is released below.
         dataSet = null;
         throw getCorrectException("Exception occurred while retrieving data.", e);
      } finally {
         if (dataSet == null || !dataSet.mustKeepConnection()) {
            closeConnection(executionContext.transactionContext(), connection);
         }
      }

      return dataSet;
   }

   /**
    * Runs the queries in array order and adds one table per query to the data set.
    * singleConnection starts as the caller's connection and is swapped for a recreated one only
    * after a connection-loss retry. The caller keeps ownership of the original connection.
    */
   private void execRetrieveQueries(ExecutionContext executionContext, Connection connection,
         JdbcRequestData requestData, DataSet dataSet)
         throws InvalidQueryException, SQLException, DravivoException {

      IContext mxContext = (IContext) executionContext.underlyingContext();
      Connection singleConnection = connection;
      SelectQuery[] queries = requestData.getQueries();
      IOqlRenderer renderer = getQueryRenderer();
      boolean completed = false;
      try {
         for (SelectQuery query : queries) {
            // Rendering may throw InvalidQueryException, which reaches the caller before any
            // database work for that query.
            QueryStringBuilder sql = renderer.render(query);
            if (loggerRetrieve.isTraceEnabled()) {
               loggerRetrieve.trace("SQL: " + sql);
            }

            Future<Object> queryProfile = logEnterDatabase.apply(mxContext, sql.toString());
            SelectColumns columns = getSelectColumns(query);
            if (columns == null) {
               throw new ConnectionBusRuntimeException("Query has no select columns.");
            }

            // iterator for count down tries in case of unexpected errors
            int tryCount = 3;
            // Each query gets at most three attempts. Only the connection-loss branch lowers
            // tryCount, and it throws once no attempt is left. Success sets it to 0, and every
            // other failure leaves the loop by throwing.
            while (tryCount > 0) {
               try {
                  InternalDataTable dataTable =
                        execRetrieveQuery(executionContext, singleConnection, query, columns, sql);
                  dataSet.addTable(dataTable);

                  if (dataTable != null && dataTable.mustKeepConnection()) {
                     dataSet.setKeepConnection(true);
                  }
                  // everything is fine - we can continue to next sql command
                  tryCount = 0;
               } catch (SQLException sqle) {
                  // The SQLState decides the path. A state such as "08006" (the "08" connection
                  // class) or a "57" state other than "57014" is retried. "57014" or "HY008"
                  // becomes a user-facing timeout. Any other state, and a null state, is rethrown
                  // unchanged.
                  String state = sqle.getSQLState();
                  if (state == null) {
                     // driver doesn't support exceptions?! -> this indicates broken jdbc driver
                     loggerRetrieve.error(
                           "JdbcDataStore::execRetrieveQuery caught SQLException without error number; broken JDBC driver? Message: "
                                 + sqle.getMessage(), sqle);
                     throw sqle;
                  } else if (!state.startsWith("08") && (!state.startsWith("57") || state
                        .equals("57014"))) {
                     if (state.equals("57014") || state.equals("HY008")) {
                        loggerRetrieve.warn(
                              "Query timeout. Query execution took more time than "
                                    + query.getExecutionTimeout() + " seconds."
                                    + SystemUtils.LINE_SEPARATOR + "Query: " + query.toString()
                                    + SystemUtils.LINE_SEPARATOR + "Action stack metainfo: "
                                    + this.getActionStackMetaInfoAsString(mxContext)
                                    + SystemUtils.LINE_SEPARATOR + "User: " + (
                                    executionContext.sessionContext().userName() != null
                                          ? executionContext.sessionContext().userName()
                                          : "undefined or system session"), sqle);
                        // Shows the user a short timeout message and keeps the SQLException as the
                        // cause. The full query, action stack and user name go only to the warning
                        // log above.
                        throw new UserException(UserException.ExceptionCategory.Custom,
                              "Timeout. The data took too long to load.", sqle);
                     } else {
                        // exception doesn't match any known bad states
                        throw sqle;
                     }
                  } else {
                     // handle connection drop or if dbms not ready
                     tryCount--;
                     loggerRetrieve
                           .error("JdbcDataStore::execRetrieveQuery failed with SQLState: " + state
                                 + ", error code: " + sqle.getErrorCode() + ", message: " + sqle
                                 .getMessage(), sqle);
                     if (tryCount == 0) {
                        throw sqle;
                     }
                     loggerRetrieve
                           .info("Trying to clean up and reset connection pooling mechanism...");
                     // A failure to close the broken connection is only logged and the connection
                     // is replaced; a connection inside a transaction is not replaced.
                     if (singleConnection != null) {
                        try {
                           closeConnectionImmediately(executionContext, singleConnection);
                        } catch (ConnectionBusRuntimeException e) {
                           // A transaction's connection cannot be replaced, so this exception ends
                           // the retry at once instead of being logged and ignored like other
                           // close failures.
                           throw e;
                        } catch (Throwable ignore) {
                           loggerRetrieve.warn("Error on closing corrupt JDBC connection.");
                        }
                     }

                     // Resets the connection pool before taking a new connection. A SQLException
                     // here propagates out of the method and ends all retries.
                     singleConnection = getRecreatedConnection();
                     try {
                        // wait a little bit for platform to recover
                        Thread.sleep(10000);
                     } catch (InterruptedException e1) {
                        loggerRetrieve
                              .error("InterruptedException while sleeping in JdbcDataStore::execRetrieveQuery:"
                                    + e1.getMessage());
                        // Restores the interrupt flag before rethrowing, so the caller's thread
                        // still sees the interruption.
                        Thread.currentThread().interrupt();
                        throw sqle;
                     }
                     // continue next try
                  }
               } finally {
                  // close query profile in any case
                  logExitDatabase.accept(mxContext, queryProfile);
               }
            }
         }
         completed = true;
      } finally {
         // A connection taken for a retry is released here unless the data set keeps it.
         if (singleConnection != connection && (!completed || !dataSet.mustKeepConnection())) {
            closeConnection(singleConnection);
         }
      }
   }

   /**
    * Uses a PreparedStatement when the rendered SQL has parameters and a plain Statement
    * otherwise. The statement is registered so its timeout applies and its run time is measured.
    * Unregistering happens as soon as execution returns, before any rows are read, so the
    * slow-query timing covers execution and not fetching. The statement stays open only when the
    * table must keep the connection.
    */
   private InternalDataTable execRetrieveQuery(ExecutionContext executionContext, Connection conn,
         SelectQuery query, SelectColumns columns, QueryStringBuilder sql)
         throws SQLException, DravivoException {

      InternalDataTable dataTable;
      List<ValueUnknown> parameterValues = sql.getParameterValues();
      StatementHolder ph = null;

      Statement stmt = null;
      ResultSet resultSet;
      // Counts every execution attempt, so a retried query is counted once per try.
      InternalConnectionBusStatistics.COUNT_SELECTS.getAndIncrement();
      try {
         if (parameterValues != null && parameterValues.size() != 0) {
            PreparedStatement pstmt = conn.prepareStatement(sql.toString());
            stmt = pstmt;

            int paramCount = parameterValues.size();
            // JDBC parameter indices are 1-based. Parameter i of the list is bound at position i +
            // 1.
            for (int i = 0; i != paramCount; ++i) {
               Object p = parameterValues.get(i).getParameterValue();
               if (loggerRetrieve.isTraceEnabled()) {
                  String strval = this.getStringValue(p);
                  loggerRetrieve
                        .trace(String.format("Adding select query param: %d: \'%s\'", i + 1, strval));
               }

               // Timestamps are bound with a UTC calendar so the driver interprets them in UTC.
               // Every other value goes through setObject.
               if (p instanceof Timestamp) {
                  pstmt.setTimestamp(i + 1, (Timestamp) p, this.getUtcCalendar());
               } else {
                  pstmt.setObject(i + 1, p);
               }
            }

            ph = registerStatement(pstmt, sql.toString(), query.getExecutionTimeout(),
                  parameterValues);
            // A positive result-set position means the SQL returns several results and the wanted
            // one is not first. With position 2, execute leaves the first result current, two
            // getMoreResults calls move to the third result, and getResultSet returns it.
            if (sql.getResultSetPosition() > 0) {
               pstmt.execute();
               for (int i = 0; i < sql.getResultSetPosition(); i++) {
                  pstmt.getMoreResults();
               }
               resultSet = pstmt.getResultSet();
            } else {
               resultSet = pstmt.executeQuery();
            }
         } else {
            stmt = conn.createStatement();
            ph = registerStatement(stmt, sql.toString(), query.getExecutionTimeout());
            resultSet = stmt.executeQuery(sql.toString());
         }
      } catch (SQLException | RuntimeException e) {
         // Closes a statement that was created or prepared before the failure and rethrows. The
         // connection is left to the caller.
         if (stmt != null) {
            stmt.close();
         }
         throw e;
      } finally {
         // ph is still null if the failure came before registration. unregisterStatement ignores
         // null.
         unregisterStatement(executionContext, ph);
      }

      // The table schema is built only after the query succeeded, from the same select columns
      // used to read the rows.
      dataTable = getEmptyDataTable(query.getName(), columns);
      try {
         fillDataTable(executionContext.transactionContext(), conn, resultSet, stmt, columns,
               dataTable);
      } catch (SQLException | RuntimeException e) {
         stmt.close();
         throw e;
      }
      // A table holding a binary column keeps its statement open so the value can still be
      // streamed. Otherwise the statement is closed here.
      if (!dataTable.mustKeepConnection()) {
         stmt.close();
      }

      return dataTable;
   }

   /**
    * Reads rows into the table column by column. ObjectAccessCaseExpr columns are boolean flags
    * and not stored values: each true flag adds that column's meta object access to the row's
    * list, and the list stays null when the query has no such column. A Binary column marks the
    * table as keeping its connection and stops reading after the current row. With five matching
    * rows and a binary column, only the first row is read, and the result set and statement stay
    * open for the converter's ConnectionCloser.
    */
   private void fillDataTable(Option<TransactionContext> transactionContext, Connection conn,
         ResultSet resultSet,
         Statement stmt, SelectColumns columns, InternalDataTable dataTable) throws SQLException {
      PrimitiveType[] types = getPrimitiveTypes(columns);
      int columnCount = columns.size();
      Calendar utcCalendar = this.getUtcCalendar();
      boolean mustBreak = false;
      ConnectionCloser connectionCloser =
            new ConnectionCloser(transactionContext, this, conn, stmt);
      ResultSetToDataTableConverter rsToDataTableConverter =
            new ResultSetToDataTableConverter(getMapper());

      while (resultSet.next()) {
         InternalDataRow row = dataTable.createRow();
         List list = null;
         for (int columnIndex = 0; columnIndex < columnCount; ++columnIndex) {
            if (columns.get(columnIndex) instanceof ObjectAccessCaseExpr) {
               if (list == null) {
                  list = new ArrayList<>();
               }

               // getBoolean takes the 1-based result-set index, columnIndex + 1.
               if (resultSet.getBoolean(columnIndex + 1)) {
                  ObjectAccessCaseExpr objectAccess =
                        (ObjectAccessCaseExpr) columns.get(columnIndex);
                  list.add(objectAccess.getMetaObjectAccess());
               }
            } else {
               PrimitiveType type = types[columnIndex];
               if (Objects.equals(PrimitiveType.Binary, type)) {
                  dataTable.setKeepConnection(true);
                  mustBreak = true;
               }

               Object rsObj = rsToDataTableConverter
                     .getResultSetValue(resultSet, utcCalendar, columnIndex, type, connectionCloser);
               row.setValue(columnIndex, rsObj);
            }
         }
         row.setMetaObjectAccessList(list);
         dataTable.addRow(row);
         if (mustBreak) {
            break;
         }
      }
   }

   /**
    * Looks up each column's primitive type once per table, in the same index order as the select
    * columns, instead of once per row.
    */
   private PrimitiveType[] getPrimitiveTypes(SelectColumns selectColumns) {
      int count = selectColumns.size();
      PrimitiveType[] types = new PrimitiveType[count];
      for (int i = 0; i != count; ++i) {
         types[i] = selectColumns.get(i).getPrimitiveType();
      }
      return types;
   }

   /**
    * A union query may carry no columns of its own. In that case the first member query's columns
    * describe the result. null is returned when neither source has columns, and
    * execRetrieveQueries rejects that.
    */
   SelectColumns getSelectColumns(SelectQuery query) {
      SelectColumns columns = query.getSelectColumns();
      if (columns == null && query.isUnion()) {
         List queryList = query.getSelectQueries();
         if (queryList != null && queryList.size() > 0) {
            SelectQuery firstQuery = (SelectQuery) queryList.get(0);
            columns = firstQuery.getSelectColumns();
         }
      }
      return columns;
   }

   /**
    * ObjectAccessCaseExpr columns are left out of the schema because fillDataTable turns them into
    * the row's access list and not into values. The table is marked READ and skips schema
    * validation.
    */
   private InternalDataTable getEmptyDataTable(String queryName, SelectColumns columns)
         throws ConnectionBusException {
      InternalDataTableSchema schema = new InternalDataTableSchema(queryName);
      int columnCount = columns.size();

      for (int i = 0; i != columnCount; i++) {
         SelectColumn column = columns.get(i);
         if (!(column instanceof ObjectAccessCaseExpr)) {
            addDataColumnSchema(schema, column);
         }
      }

      InternalDataTable dataTable = new InternalDataTable(schema, StoreType.READ);
      dataTable.setMustValidateSchema(false);
      return dataTable;
   }

   /**
    * The column name is the data-store column name for a plain location and the alias for every
    * other column. Key flags and meta object or primitive are set only when a location can be
    * found. For example, MAX over a location with alias m gets the name m but the key flags and
    * meta data of the aggregated column.
    */
   private InternalDataColumnSchema addDataColumnSchema(InternalDataTableSchema schema,
         SelectColumn column) throws ConnectionBusException {


      InternalDataColumnSchema colSchema = null;
      DsSelectorLocation dsColSelLocation = this.getDsSelectorLocationIfNeeded(column);
      String columnName;
      if (column instanceof DsSelectorLocation) {
         columnName = dsColSelLocation.getColumnName();
      } else {
         columnName = column.getAlias();
      }

      if (dsColSelLocation == null) {
         colSchema = schema.addColumn(columnName);
      } else {
         colSchema =
               schema.addColumn(columnName, dsColSelLocation.isPrimaryKey(),
                     dsColSelLocation.isForeignKey());
         colSchema.setMetaObjectName(dsColSelLocation.getMetaObjectName());
         colSchema.setMetaPrimitive(dsColSelLocation.getMetaPrimitive());
      }

      colSchema.setSecurityColumnInfos(column.getSecurityColumnNames());
      return colSchema;
   }

   /**
    * Finds the stored column that a select column stands for. A plain location is returned as it
    * is. For an aggregate over a location, only MIN and MAX return it, because they yield one of
    * the column's own values, and any other aggregate function gives null. For a subquery, the
    * first select column is resolved recursively. Anything else gives null.
    */
   private DsSelectorLocation getDsSelectorLocationIfNeeded(SelectColumn column) throws ConnectionBusException {
      DsSelectorLocation dsColSelLocation = null;
      if (column instanceof DsSelectorLocation) {
         dsColSelLocation = (DsSelectorLocation) column;
      } else if (column instanceof AggregateExpr) {
         AggregateExpr aggregateColumn = (AggregateExpr) column;
         if (aggregateColumn.getExpr() instanceof DsSelectorLocation) {
            switch (aggregateColumn.getAggregateFunction()) {
               case MAX:
               case MIN:
                  dsColSelLocation = (DsSelectorLocation) aggregateColumn.getExpr();
                  break;
            }

         }
      } else if (column instanceof SubQuery) {
         SubQuery subQuery = (SubQuery) column;
         if (subQuery.getQuery() != null && subQuery.getQuery().getSelectColumns() != null && subQuery.getQuery().getSelectColumns().size() > 0) {
            dsColSelLocation = this.getDsSelectorLocationIfNeeded(subQuery.getQuery().getSelectColumns().get(0));
            if (dsColSelLocation != null) {
               // Cloned before the key flags change, so the subquery's own column object keeps its
               // flags.
               dsColSelLocation = (DsSelectorLocation) dsColSelLocation.clone();
               // a primary key of the subquery is a reference from the outer query
               if (dsColSelLocation.isPrimaryKey()) {
                  dsColSelLocation.setPrimaryKey(false);
                  dsColSelLocation.setForeignKey(true);
               }
            }
         }

      }

      return dsColSelLocation;
   }

   /* Storing */

   public void store(InternalStoreRequest request, DataSet dataSet) throws ConnectionBusException {
      // Tables are written in data-set order, each in its own call. A type other than CREATE,
      // UPDATE or DELETE, such as a READ table built by retrieval, stops the loop with an
      // exception, and tables already written stay written.
      for (InternalDataTable dataTable : dataSet.getTables()) {
         switch (dataTable.getStoreType()) {
            case CREATE:
               this.execCreateQueries(request, dataTable);
               break;
            case UPDATE:
               this.execUpdateQueries(request, dataTable);
               break;
            case DELETE:
               this.execDeleteQueries(request, dataTable);
               break;
            default:
               throw new ConnectionBusRuntimeException(
                     dataTable.getStoreType() + " store type not allowed here.");
         }
      }
   }

   /**
    * Binds schema column i to parameter i + 1, the same order as the terms from getInsertQuery.
    * With columns id, name and date, they go to parameters 1, 2 and 3. Timestamps use a UTC
    * calendar and input streams are bound as binary. A null value in a Binary column is bound with
    * an explicit VARBINARY type. Any binding failure is rethrown with the table name, column name
    * and value.
    */
   @Override
   public void copyCreateRowValuesToStatement(InternalDataRow row, PreparedStatement pstmt,
         InternalDataTableSchema schema) {

      int columnCount = schema.getColumnCount();
      for (int i = 0; i < columnCount; ++i) {

         Object val = row.apply(i);
         try {
            if (val instanceof Timestamp) {
               pstmt.setTimestamp(i + 1, (Timestamp) val, this.getUtcCalendar());
            } else if (val instanceof InputStream) {
               if (val instanceof FixedInputStream) {
                  FixedInputStream fis = (FixedInputStream) val;
                  // The stream length is cast to int, so the int overload of setBinaryStream is
                  // used and the length must fit in an int.
                  pstmt.setBinaryStream(i + 1, fis, (int) fis.getLength());
               } else {
                  pstmt.setBinaryStream(i + 1, (InputStream) val);
               }
            } else {
               if (loggerUpdate.isTraceEnabled()) {
                  Class<?> valClass = null;
                  if (val != null) {
                     valClass = val.getClass();
                  }

                  loggerUpdate.trace(String.format("Trying to insert query param: %d: \'%s\' of type %s", i + 1, val, valClass));
               }

               // Uses the column's new meta primitive to tell whether a null value belongs to a
               // binary column.
               IMetaPrimitive objType =
                     schema.getColumnSchema(i).getNewMetaPrimitive();
               if (val == null && objType != null && PrimitiveType.Binary
                     .equals(objType.getType())) {
                  pstmt.setNull(i + 1, Types.VARBINARY);
               } else {
                  pstmt.setObject(i + 1, val);
               }
            }
         } catch (Exception exception) {
            String colName = schema.getColumnSchema(i).getName();
            throw new ConnectionBusRuntimeException(
                  String.format("Error on setting parameter value %d, %s.%s = \'%s\'", i + 1,
                        schema.getName(), colName, val), exception);
         }

         if (loggerUpdate.isTraceEnabled()) {
            loggerUpdate.trace(
                  String.format("Insert query param added: %d: \'%s\'", i + 1, getStringValue(val)));
         }
      }

   }

   /**
    * Adds one placeholder term per schema column, in schema order, using the data-store names of
    * the table and columns. copyCreateRowValuesToStatement relies on that order.
    */
   @Override
   public InsertQuery getInsertQuery(InternalDataTableSchema schema) {
      InsertQuery query = new InsertQuery();
      query.setLocation(schema.getDataStoreName());
      InsertTerms terms = query.getInsertTerms();

      for (InternalDataColumnSchema columnSchema : schema.getColumnSchemas()) {
         terms.addTerm(new UpdateTerm(new SelectorLocation(columnSchema.getDataStoreName()), this.valueUnknown));
      }

      return query;
   }

   /**
    * Column 0 holds the object id and is bound last for the WHERE term. The other columns keep
    * their schema index as the parameter index. With schema id, name and date (count 3), name goes
    * to 1, date to 2 and id to 3. Row value 0 must be a Long: null fails when unboxed and any
    * other type fails the cast.
    */
   @Override
   public void copyUpdateRowValuesToStatement(InternalDataRow row, PreparedStatement pstmt,
         InternalDataTableSchema schema) throws SQLException {
      int columnCount = schema.getColumnCount();
      for (int i = 1; i < columnCount; ++i) {
         Object val = row.apply(i);

         try {
            if (val instanceof Timestamp) {
               pstmt.setTimestamp(i, (Timestamp) val, this.getUtcCalendar());
            } else if (val instanceof InputStream) {
               if (val instanceof FixedInputStream) {
                  FixedInputStream fis = (FixedInputStream) val;
                  pstmt.setBinaryStream(i, fis, (int) fis.getLength());
               } else {
                  pstmt.setBinaryStream(i, (InputStream) val);
               }
            } else {
               IMetaPrimitive objType = schema.getColumnSchema(i).getNewMetaPrimitive();
               if (val == null && objType != null && PrimitiveType.Binary
                     .equals(objType.getType())) {
                  pstmt.setNull(i, Types.VARBINARY);
               } else {
                  pstmt.setObject(i, val);
               }
            }
         } catch (Exception ex) {
            String colName = schema.getColumnSchema(i).getName();
            throw new ConnectionBusRuntimeException(
                  String.format("Error on setting parameter value %d, %s.%s = \'%s\'", i,
                        schema.getName(), colName, val), ex);
         }

         if (loggerUpdate.isTraceEnabled()) {
            loggerUpdate.trace(
                  String.format("Update query param added: %d: \'%s\'", i, this.getStringValue(val)));
         }
      }

      long objId = ((Long) row.apply(0));
      pstmt.setLong(columnCount, objId);
      if (loggerUpdate.isTraceEnabled()) {
         loggerUpdate.trace(
               String.format("Update query param added: %d: \'%s\'", columnCount, objId));
      }
   }

   @Override
   public UpdateQuery getUpdateQuery(InternalDataTableSchema schema) {
      // Unlike getInsertQuery, this uses the schema and column names and not their data-store
      // names.
      UpdateQuery query = new UpdateQuery(new FromLocation(schema.getName()));
      UpdateTerms terms = new UpdateTerms();
      // Only the first column is skipped in the SET list. It becomes the single equality term of
      // the WHERE clause, matching the parameter order of copyUpdateRowValuesToStatement.
      boolean isIdColumn = true;

      for (InternalDataColumnSchema columnSchema : schema.getColumnSchemas()) {
         String colName = columnSchema.getName();
         if (isIdColumn) {
            isIdColumn = false;
            continue;
         }

         terms.addTerm(new UpdateTerm(new SelectorLocation(colName), this.valueUnknown));
      }

      query.setUpdateTerms(terms);
      WhereClause where = new WhereClause();
      WhereTerm whereTerm = new WhereTerm(WhereTerm.WhereTermOperatorType.EQUAL);
      String colName = schema.getColumnSchema(0).getName();
      whereTerm.setLeftElementField(new SelectorLocation(colName));
      whereTerm.setRightElementField(this.valueUnknown);
      where.addItem(whereTerm);

      query.setWhereClause(where);
      return query;
   }

   /* Deleting */

   private void execDeleteQueries(InternalStoreRequest request, InternalDataTable dataTable)
         throws ConnectionBusException {
      boolean retry = false;

      InternalDataTableSchema tableSchema = dataTable.getSchema();
      String sql = connectionBusCache.getDeleteSql(tableSchema);
      if (sql == null) {
         DeleteQuery deleteQuery = getDeleteQuery(tableSchema);
         sql = getQueryRenderer().render(deleteQuery).toString();
         connectionBusCache.addDeleteSql(tableSchema, sql);
      }

      if (loggerUpdate.isTraceEnabled()) {
         loggerUpdate.trace("SQL: " + sql);
      }

      IContext mxContext = (IContext) request.getExecutionContext().underlyingContext();
      Future<Object> queryProfile = logEnterDatabase.apply(mxContext, sql);
      try {
         try {
            execDeleteQueries(request, tableSchema, dataTable, sql);
         } catch (SQLException ex) {
            String sqlState = ex.getSQLState();
            if (sqlState == null || !sqlState.startsWith("08")) {
               throw getCorrectException("Exception occurred while deleting data.", ex);
            }
            retry = true;

            this.resetConnection();
         }

         if (retry) {
            try {
               execDeleteQueries(request, tableSchema, dataTable, sql);
            } catch (SQLException ex) {
               throw getCorrectException("Exception occurred while deleting data.", ex);
            }
         }
      } finally {
         logExitDatabase.accept(mxContext, queryProfile);
      }
   }

   /**
    * For more than one row on an autocommit connection, autocommit is switched off so the batch
    * commits or rolls back as a whole, and it is restored afterwards. On a connection that already
    * has autocommit off, as in a transaction or a request-held connection, the batch joins the
    * outer work without a commit. A single row uses executeUpdate. An empty table reaches
    * executeBatch with nothing added.
    */
   private void execDeleteQueries(InternalStoreRequest request,
         InternalDataTableSchema tableSchema, InternalDataTable dataTable, String sql)
         throws SQLException {
      int columnCount = tableSchema.getColumnCount();
      Connection connection = null;
      PreparedStatement pstmt = null;
      StatementHolder ph = null;
      boolean isBatch = false;

      try {
         connection = getConnection(request);
         int dataRowCount = dataTable.getRowCount();
         if (dataRowCount > 1 && connection.getAutoCommit()) {
            isBatch = true;
            connection.setAutoCommit(false);
         }

         pstmt = connection.prepareStatement(sql);
         ph = registerStatement(pstmt, sql, request.getQueryTimeout());
         InternalConnectionBusStatistics.COUNT_DELETES.getAndIncrement();

         if (dataRowCount == 1) {
            this.fillPreparedDeleteStatement(pstmt, dataTable.getRows().get(0), columnCount);
            pstmt.executeUpdate();
         } else {
            for (int ii = 0; ii != dataRowCount; ++ii) {
               this.fillPreparedDeleteStatement(pstmt, dataTable.getRows().get(ii), columnCount);
               pstmt.addBatch();
            }

            pstmt.executeBatch();
         }

         if (isBatch) {
            connection.commit();
            connection.setAutoCommit(true);
         }
      } catch (SQLException ex) {
         if (connection != null) {
            // Rolls back only when this method turned autocommit off. An outer transaction's
            // connection is left to its owner.
            if (isBatch) {
               connection.rollback();
               connection.setAutoCommit(true);
            }
         }
         throw ex;
      } finally {
         // Through the request-aware close, a connection held by the request stays open and only
         // the statement is closed.
         this.closeConnection(request, connection, pstmt);
         this.unregisterStatement(request.getExecutionContext(), ph);
      }
   }

   /**
    * Binds every column value of the row, in schema order, to match the
    * one-equality-term-per-column WHERE clause built by getDeleteQuery.
    */
   private void fillPreparedDeleteStatement(PreparedStatement pstmt, InternalDataRow dataRow,
         int columnCount) throws SQLException {
      for (int i = 0; i != columnCount; ++i) {
         Object p = dataRow.getValue(null, i);
         if (loggerUpdate.isTraceEnabled()) {
            loggerUpdate.trace(String.format("Adding delete param: %d: \'%s\'", i + 1, p));
         }

         if (p instanceof Timestamp) {
            pstmt.setTimestamp(i + 1, (Timestamp) p, this.getUtcCalendar());
         } else {
            pstmt.setObject(i + 1, p);
         }
      }
   }

   /**
    * Puts one equality term per column in an AND clause, so a row is deleted only where every
    * column equals the row's value.
    */
   private DeleteQuery getDeleteQuery(InternalDataTableSchema tableSchema) {
      DeleteQuery query = new DeleteQuery();
      query.setLocation(new FromLocation(tableSchema.getName()));
      WhereClause whereClause = new WhereClause(WhereClause.WhereClauseOperatorType.AND);

      for (InternalDataColumnSchema columnSchema : tableSchema.getColumnSchemas()) {
         String colName = columnSchema.getName();

         WhereTerm whereTerm = new WhereTerm(WhereTerm.WhereTermOperatorType.EQUAL);
         whereTerm.setLeftElementField(new SelectorLocation(colName));
         whereTerm.setRightElementField(this.valueUnknown);
         whereClause.addItem(whereTerm);
      }

      query.setWhereClause(whereClause);
      return query;
   }

   /* Helpers */

   private String getStringValue(Object val) {
      // Turns a value into log text. A Timestamp is shown in UTC with milliseconds, null stays
      // null, and anything else uses toString. A new formatter per call means no SimpleDateFormat
      // instance is shared between threads.
      String strval = null;
      if (val instanceof Timestamp) {
         Timestamp dval = (Timestamp) val;
         SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
         dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

         strval = dateFormat.format(dval);
      } else if (val != null) {
         strval = val.toString();
      }

      return strval;
   }

   /* Utility */

   public void postInitialize() {
      // Reads the database and driver details before the configurator's own post-initialization,
      // so the mapper already knows the database version when that runs.
      updateDatabaseInfo();
      configurator.postInitialize();
   }

   private void updateDatabaseInfo() {
      logger.debug("Trying to create initial database connection...");
      // Before the first connection, databaseInfo and driverInfo are still null, so this line
      // shows just the quoted identifier and "Driver: null".
      logger.debug(getInfo());
      // The connection is closed by try-with-resources and not through
      // connectionManager.closeConnection.
      try (Connection connection = getConnection()) {
         DatabaseMetaData metaData = connection.getMetaData();
         databaseInfo = metaData.getDatabaseProductName() + ' '
               + metaData.getDatabaseProductVersion();
         driverInfo = metaData.getDriverName() + ' ' + metaData.getDriverVersion();
         Mapper mapper = getMapper();
         mapper.setMajorDatabaseVersion(metaData.getDatabaseMajorVersion());
         mapper.setMinorDatabaseVersion(metaData.getDatabaseMinorVersion());
      } catch (SQLException exception) {
         // A failed first connection fails initialization with a runtime exception.
         throw new ConnectionBusRuntimeException(exception);
      }

      logger.info(getInfo());
   }

   Connection getConnection(ExecutionContext executionContext) throws SQLException {
      // Inside a transaction, the connection tied to that transaction is returned. Otherwise a
      // pooled connection is taken.
      return executionContext.isInTransaction() ? this.transactionConnectionManager
            .getConnection(executionContext) : this.getConnection();
   }

   @Override
   public Connection getConnection(InternalStoreRequest request) throws SQLException {
      // Three sources, checked in order: the execution context's transaction, then a connection
      // stored on a request that must use a transaction, then the pool. The request's connection
      // is made once with autocommit off and reused by every later table of that request.
      if (request.getExecutionContext().isInTransaction()) {
         return this.transactionConnectionManager.getConnection(request.getExecutionContext());
      } else if (request.mustUseTransaction()) {
         Connection connection = request.getConnection();
         if (connection == null) {
            connection = this.getConnection();
            connection.setAutoCommit(false);
            request.setConnection(connection);
         }

         return connection;
      } else {
         return this.getConnection();
      }
   }

   public Connection getConnection() throws SQLException {
      return connectionManager.getConnection();
   }

   /**
    * Resets the connection manager before asking for a connection, so a retry does not get another
    * connection from the old pool.
    */
   private Connection getRecreatedConnection() throws SQLException {
      connectionManager.reset();
      return getConnection();
   }

   @Override
   public StatementHolder registerStatement(Statement stmt, String query, int queryTimeout)
         throws SQLException {
      return registerStatement(stmt, query, queryTimeout, null);
   }

   /**
    * Stores the holder under a new counter id. The query timeout is set only when positive, so 0
    * or a negative value leaves the driver's default. The holder's start time is what
    * unregisterStatement measures against.
    */
   private StatementHolder registerStatement(Statement stmt, String query, int queryTimeout, List<ValueUnknown> parameterValues)
         throws SQLException {
      StatementHolder ph = new StatementHolder(stmt, query, this.statementCounter.getAndIncrement(), parameterValues);
      this.statementHolders.put(ph.getId(), ph);
      if (queryTimeout > 0) {
         stmt.setQueryTimeout(queryTimeout);
      }

      return ph;
   }

   @Override
   public void unregisterStatement(ExecutionContext executionContext, StatementHolder ph) {
      if (ph != null) {
         Integer thresh = ((ConfigurationImpl) this.getCore().getConfiguration())
               .getLogMinDurationQuery();
         if (thresh != null && thresh > -1) {
            long queryMillis = (System.nanoTime() - ph.getStartTime()) / 1000000L;
            if (queryMillis >= thresh) {
               long queryS = queryMillis / 1000L;
               int queryRestMs = (int) queryMillis % 1000;
               String msg = String.format("Query executed in %d seconds and %d milliseconds: %s",
                     queryS, queryRestMs, ph.getQuery());
               loggerQueries.warn(msg);
               if (loggerQueries.isDebugEnabled()) {
                  List<?> parameterValues = ph.getParameterValues();
                  if (parameterValues != null) {
                     for (int i = 0; i != parameterValues.size(); ++i) {
                        loggerQueries.debug(String
                              .format("Query param: %d: \'%s\'", i + 1, getStringValue(
                                    ((ValueUnknown) parameterValues.get(i)).getParameterValue())));
                     }
                  }
               }

               if (loggerQueries.isTraceEnabled()) {
                  IContext iContext = (IContext) executionContext.underlyingContext();
                  loggerQueries.trace("Query: " + ph.getQuery() + SystemUtils.LINE_SEPARATOR
                        + "Action stack metainfo: "
                        + this.getActionStackMetaInfoAsString(iContext)
                        + SystemUtils.LINE_SEPARATOR + "User: " + (executionContext
                        .sessionContext().userName() != null
                        ? executionContext.sessionContext().userName()
                        : "undefined or system session"));
               }
            }
         }

         this.statementHolders.remove(ph.getId());
      }
   }

   @Override
   public void resetConnection() {
      connectionManager.reset();
   }

   /**
    * Inside a transaction, only the statement is closed and the connection goes back to the
    * transaction connection manager for that transaction. Otherwise the statement and connection
    * are closed together.
    */
   public final void closeConnection(Option<TransactionContext> transactionContext,
         Connection connection, Statement stmt) {
      if (transactionContext.isDefined()) {
         if (stmt != null) {
            try {
               stmt.close();
            } catch (SQLException e) {
               logger.error("Error on closing JDBC statement.", e);
            }
         }
         transactionConnectionManager.closeConnection(transactionContext.get());
      } else {
         this.closeConnection(connection, stmt);
      }
   }

   /**
    * With a statement, the connection manager closes the statement and its connection. With only a
    * connection, just that is closed. When both are null, nothing happens.
    */
   public final void closeConnection(Connection conn, Statement stmt) {
      if (stmt != null) {
         connectionManager.closeStatementAndConnection(stmt);
      } else if (conn != null) {
         this.closeConnection(conn);
      }

   }

   /**
    * The statement-free counterpart of the three-argument closeConnection, with the same split
    * between transaction and pool.
    */
   private void closeConnection(Option<TransactionContext> transactionContext,
         Connection connection) {
      if (transactionContext.isDefined()) {
         transactionConnectionManager.closeConnection(transactionContext.get());
      } else {
         this.closeConnection(connection);
      }
   }

   public void closeConnection(Connection conn) {
      connectionManager.closeConnection(conn);
   }

   @Override
   public final void closeConnection(InternalStoreRequest request, Connection conn, Statement stmt) {
      if (!request.mustUseTransaction()) {
         this.closeConnection(request.getExecutionContext().transactionContext(), conn, stmt);
      } else if (stmt != null) {
         try {
            stmt.close();
         } catch (SQLException e) {
            logger.error("Error on closing JDBC statement.", e);
         }
      }

   }

   /**
    * Used for a connection found broken. Inside a transaction it throws, because the transaction's
    * connection cannot be swapped. Otherwise it closes the connection directly, and if closing
    * fails, it invalidates the connection in the manager and logs the error without throwing.
    */
   private final void closeConnectionImmediately(ExecutionContext executionContext,
         Connection connection) {
      if (executionContext.isInTransaction()) {
         throw new ConnectionBusRuntimeException(
               "Connection is invalid, but it is subject of a transaction.");
      } else {
         try {
            connection.close();
         } catch (SQLException e) {
            connectionManager.invalidateConnection(connection);
            logger.error("Error on closing JDBC connection. " + e.getLocalizedMessage());
         }
      }
   }

   /**
    * The connection is released even if the commit throws. The commit's SQLException still reaches
    * the caller.
    */
   public final void commitAndCloseConnection(Option<TransactionContext> transactionContext,
         Connection connection) throws SQLException {
      try {
         connection.commit();
      } finally {
         this.closeConnection(transactionContext, connection);
      }
   }

   /**
    * Transactions and savepoints are looked up by id in the transaction connection manager.
    */
   public void commitTransaction(UUID transactionId) {
      this.transactionConnectionManager.commitTransaction(transactionId);
   }

   public void addSavepoint(UUID transactionId, UUID savepointId) {
      this.transactionConnectionManager.addSavepoint(transactionId, savepointId);
   }

   public void removeSavepoint(UUID transactionId, UUID savepointId) {
      this.transactionConnectionManager.removeSavepoint(transactionId, savepointId);
   }

   public void rollbackTransaction(UUID transactionId) {
      this.transactionConnectionManager.rollbackTransaction(transactionId);
   }

   public void rollbackSavepoint(UUID transactionId, UUID savepointId) {
      this.transactionConnectionManager.rollbackSavepoint(transactionId, savepointId);
   }

   /**
    * Both property accessors return Scala Try values, so a failure comes back as a result and is
    * not thrown.
    */
   public Try<Option<String>> getSystemProperty(String name) {
      return this.systemProperties.getProperty(name);
   }

   public Try<BoxedUnit> setSystemProperty(String name, Option<String> value) {
      return this.systemProperties.setProperty(name, value);
   }

   @Override
   public ConnectionBusException getCorrectException(String message, Exception ex) {
      StringBuilder messageBuilder = new StringBuilder(message);
      if (ex instanceof SQLException) {
         messageBuilder.append(this.toCorrectExceptionMessage((SQLException) ex));
      }

      return new ConnectionBusException(messageBuilder.toString(), ex);
   }

   @Override
   public String toCorrectExceptionMessage(SQLException exception) {
      StringBuilder exceptionMessage = new StringBuilder();
      exceptionMessage.append(" ");
      exceptionMessage.append("(SQL State: ");
      exceptionMessage.append(exception.getSQLState());
      exceptionMessage.append(", Error Code: ");
      exceptionMessage.append(exception.getErrorCode());
      exceptionMessage.append(')');
      List<Throwable> exceptions = Lists.newArrayList(exception);
      if (exceptions.size() > 1) {
         for (int i = 1; i < exceptions.size(); i++) {
            if (i == 1) {
               exceptionMessage.append(" Detail Message: ");
            } else {
               exceptionMessage.append(", ");
            }

            exceptionMessage.append(exceptions.get(i));
         }
      }

      return exceptionMessage.toString();
   }

   public DbmsType getDbmsType() {
      return this.dbmsType;
   }

   public JdbcDataStoreConfigurator getConfigurator() {
      return this.configurator;
   }

   public DatabaseConfiguration getConfiguration() {
      return this.configurator.getConfiguration();
   }

   @Override
   public String toString() {
      return this.getInfo();
   }

   /**
    * After postInitialize, this yields "Database: <product> <version>, name: '<identifier>'" and,
    * on the next line, "Driver: <name> <version>". Before it, the database part and the ", name: "
    * separator are left out.
    */
   public String getInfo() {
      StringBuilder info = new StringBuilder();
      info.append("Database: ");
      if (databaseInfo != null) {
         info.append(databaseInfo);
         info.append(", name: ");
      }

      info.append('\'');
      info.append(getIdentifier());
      info.append('\'');
      info.append(SystemUtils.LINE_SEPARATOR);
      info.append("Driver: ");
      info.append(driverInfo);
      return info.toString();
   }

   /**
    * Returns a copy, since Calendar is mutable and is passed to drivers for timestamp binding.
    */
   private Calendar getUtcCalendar() {
      return (Calendar) this.utcCalendar.clone();
   }

   public void shutdown() {
      // Copies the map values first. The copy is taken under the synchronized map's lock, and
      // canceling then works on that snapshot while other threads may still register or remove
      // statements.
      ArrayList list = new ArrayList(this.statementHolders.values());
      if (list.size() > 0) {
         // One statement gives "1 query will be canceled." and more give the plural.
         logger.warn(list.size() + (list.size() == 1 ? " query" : " queries")
               + " will be canceled.");

         for (Object listItem : list) {
            ((StatementHolder) listItem).cancel();
         }

      }

      // Runs after the cancels, rolling back every transaction the transaction connection manager
      // still holds.
      this.transactionConnectionManager.rollbackAll();
   }

   public ConnectionManager getConnectionManager() {
      return connectionManager;
   }

   /**
    * Lists each action's meta info on its own line, in the stack's iteration order. Every element
    * is cast to CoreAction.
    */
   public final String getActionStackMetaInfoAsString(IContext context) {
      StringBuilder result = new StringBuilder();
      Stack actionStack = context.getActionStack();

      for (Object aActionStack : actionStack) {
         result.append(((CoreAction) aActionStack).getMetaInfo().toString())
               .append(SystemUtils.LINE_SEPARATOR);
      }

      return result.toString();
   }
}
