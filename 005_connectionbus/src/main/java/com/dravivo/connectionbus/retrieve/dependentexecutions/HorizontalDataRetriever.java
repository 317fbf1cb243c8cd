/*
 * Fetches, for each row of a main table that names a more specific object type in its
 * submetaobjectname column, that type's own columns in a separate query. Row ids are grouped per
 * named type, one dependent query per type is built and scheduled on the shared executor, and only
 * then are the results collected. Each result's first table becomes a horizontal dependent child
 * of the main table within the same data set. Any further dependent association queries of that
 * result run against the same ids through the inherited retrieval logic.
 */
package com.dravivo.connectionbus.retrieve.dependentexecutions;

import com.dravivo.connectionbus.ConnectionBusConstants;
import com.dravivo.connectionbus.ConnectionBusImpl;
import com.dravivo.connectionbus.ConnectionBusRuntimeException;
import com.dravivo.connectionbus.DomainModelUtil;
import com.dravivo.connectionbus.data.DataColumnSchema;
import com.dravivo.connectionbus.data.DataSet;
import com.dravivo.connectionbus.data.DataTable;
import com.dravivo.connectionbus.data.DataTableSchema;
import com.dravivo.connectionbus.interfaces.core.meta.IMetaObject;
import com.dravivo.connectionbus.mapping.Mapper;
import com.dravivo.connectionbus.retrieve.LimitedExecutor;
import com.dravivo.connectionbus.retrieve.RetrievalSchema;
import com.dravivo.connectionbus.retrieve.query.QueryInstance;
import com.dravivo.connectionbus.retrieve.query.mapping.QueryMapper;
import com.dravivo.connectionbus.retrieve.query.mapping.QueryMapperRequest;
import com.dravivo.connectionbus.retrieve.query.oql.FromClause;
import com.dravivo.connectionbus.retrieve.query.oql.FromLocation;
import com.dravivo.connectionbus.retrieve.query.oql.SelectColumns;
import com.dravivo.connectionbus.retrieve.query.oql.SelectQuery;
import com.dravivo.connectionbus.retrieve.query.oql.SelectorLocation;
import com.dravivo.connectionbus.retrieve.query.oql.WhereClause;
import com.dravivo.core.CoreRuntimeException;
import com.dravivo.logging.ILogNode;
import com.dravivo.systemwideinterfaces.connectionbus.ConnectionBusException;
import com.dravivo.systemwideinterfaces.connectionbus.data.IDataRow;
import com.dravivo.systemwideinterfaces.connectionbus.requests.IRetrievalSchema;
import com.dravivo.systemwideinterfaces.connectionbus.requests.types.IGetRequest;
import com.dravivo.systemwideinterfaces.core.IContext;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections4.map.MultiValueMap;

import scala.collection.JavaConverters;

public class HorizontalDataRetriever extends DependentDataRetriever {

	private HorizontalDataRetriever(IContext context, ConnectionBusImpl connectionBus, ILogNode logger, LimitedExecutor executor,
					IGetRequest request, DataSet dataSet, QueryInstance queryInstance, DataTable mainDataTable) {
		super(context, connectionBus, logger, executor, request, dataSet, queryInstance, mainDataTable);
	}

	/**
	 * Entry point: a retriever is built over the caller's context, executor and tables, and used
	 * for a single pass.
	 */
	protected static void executeHorizontalQueries(IContext context, ConnectionBusImpl connectionBus, ILogNode logger, LimitedExecutor executor, IGetRequest request,
					DataSet dataSet, QueryInstance queryInstance, DataTable mainDataTable) throws ConnectionBusException {
		new HorizontalDataRetriever(context, connectionBus, logger, executor, request, dataSet, queryInstance, mainDataTable).executeQueries();
	}

	private void executeQueries() throws ConnectionBusException {

		// Requests that ask for meta-primitives skip horizontal retrieval entirely.
		if (this.queryInstance.getRetrievalSchema() != null) {
			Collection<String> metaPrimitives = this.queryInstance.getRetrievalSchema().getMetaPrimitiveNames();
			if (metaPrimitives != null && metaPrimitives.size() > 0) {
				// no horizontal retrieval when meta-primitives are requested
				return;
			}
		}

		if (this.mainDataTable.getRowCount() > 0) {
			DataTableSchema schema = this.mainDataTable.getSchema();
			DataColumnSchema idColumn = schema.getPrimaryKey();
			String submetaObjectColumn = "submetaobjectname";
			// Runs only when the main table has rows, a primary key and a submetaobjectname
			// column.
			if (idColumn != null && schema.hasColumn(submetaObjectColumn)) {
				int submetaObjectColumnIndex = schema.getColumnIndex(submetaObjectColumn);
				MultiValueMap<String, Long> idsPerMetaObject = new MultiValueMap<String, Long>();
				String mainMetaObjectName = schema.getName();
				for (IDataRow row : this.mainDataTable) {
					String metaObjectName = (String) row.getValue(this.context, submetaObjectColumnIndex);
					// Null, empty and case-insensitive matches of the main table's own name are
					// skipped. With main type Vehicle, rows (1, Car), (2, Car) and (3, Truck) give
					// Car mapped to [1, 2] and Truck mapped to [3].
					if (metaObjectName != null && !metaObjectName.equals("") && !metaObjectName.equalsIgnoreCase(mainMetaObjectName)) {
						// Id values are cast to Long, so the primary-key column must hold Long
						// values.
						idsPerMetaObject.put(metaObjectName, (Long) row.getValue(this.context, idColumn));
					}
				}

				if (idsPerMetaObject.size() > 0) {
					executeQueriesPerType(idsPerMetaObject);
				}
			}
		}
	}

	/**
	 * Sub-type queries are all scheduled before any result is read, so they run in parallel on the
	 * shared executor; results are then handled in scheduling order.
	 */
	private void executeQueriesPerType(MultiValueMap<String, Long> idsPerMetaObject) throws ConnectionBusException {

		int depth = getAssociationDepth(queryInstance);
		// For each type of object a query must be done which have the current retrieval schema. All these queries must be retrieved
		String parentMetaObjectName = this.mainDataTable.getSchema().getName();
		Set<Map.Entry<String, Object>> idsPerMetaObjectEntrySet = idsPerMetaObject.entrySet();
		List<QueryExecution> queryExecutions = new ArrayList<QueryExecution>();

		// Execute all queries for all types in parallel
		for (Map.Entry<String, Object> idsPerMetaObjectEntry : idsPerMetaObjectEntrySet) {
			String subMetaObjectName = idsPerMetaObjectEntry.getKey();
			// The multi-value map exposes each entry's values as an Object, so they are cast to a
			// collection and copied into a fresh list for the query and its execution.
			ArrayList<Long> ids = new ArrayList<Long>((Collection<Long>) idsPerMetaObjectEntry.getValue());

			QueryInstance subMetaObjectQuery = createDependsOnObjectQuery(subMetaObjectName,
							parentMetaObjectName, ids, depth);
			QueryExecution queryExecution = QueryExecution.scheduleJava(
							executor, subMetaObjectQuery, subMetaObjectQuery.getQuery(), ids);
			queryExecutions.add(queryExecution);
		}

		// Handle the result when all queries are done
		for (QueryExecution queryResult : queryExecutions) {
			handleQueryResult(queryResult);
		}
	}

	/**
	 * The dependent result's first table is flagged as horizontal, parented to the main table and
	 * added to the same data set, so the result creator can link the two.
	 */
	private void handleQueryResult(QueryExecution queryResult) throws ConnectionBusException {
		DataTable depTable = queryResult.getDataSet().getTables().get(0);
		depTable.setHorizontalDependentTable(true);
		depTable.setParent(this.mainDataTable);
		this.dataSet.addTable(depTable);

		List<QueryInstance> dependentQueries = queryResult.queryInstance().getDependentQueries();
		if (dependentQueries != null && dependentQueries.size() > 0) {
			// The ids are converted from a Scala sequence back to a Java list, so that nested
			// association queries are restricted to the same rows.
			executeDependentAssociationQueries(dependentQueries, JavaConverters.seqAsJavaListConverter(queryResult.ids()).asJava());
		}
	}

	/**
	 * Takes the original request's association depth, capped at 1 (a depth of 3 becomes 1); it is
	 * 0 when there is no original request or schema, and values below 2 pass through unchanged.
	 */
	private int getAssociationDepth(QueryInstance queryInstance) {
		int depth = 0;
		IGetRequest originalRequest = queryInstance.getOriginalRequest();
		if (originalRequest != null) {
			IRetrievalSchema schema = originalRequest.getRetrievalSchema();
			if (schema != null) {
				depth = schema.getAssociationDepth();
				if (depth > 1) {
					depth = 1;
				}
			}
		}
		return depth;
	}

	/**
	 * Builds a query that selects all columns of the sub-type, filtered on its mapped id column by
	 * a dependent where-term, and maps it through the query mapper under a purpose-built retrieval
	 * schema.
	 */
	protected QueryInstance createDependsOnObjectQuery(String subMetaObjectName, String parentMetaObjectName,
					Collection<Long> ids, int depth) {
		Mapper mapper = this.connectionBus.getDataStore().getMapper();
		SelectQuery query = new SelectQuery();
		SelectColumns qCols = new SelectColumns(new SelectorLocation(subMetaObjectName + ".*"));
		query.setSelectColumns(qCols);
		FromClause fromClause = new FromClause(new FromLocation(subMetaObjectName));
		query.setFrom(fromClause);
		WhereClause whereClause = new WhereClause();
		query.setWhere(whereClause);
		String idColumName = mapper.getColumnName(subMetaObjectName, ConnectionBusConstants.ID);
		whereClause.addItem(query.createDependentWhereTerm(
						new SelectorLocation(subMetaObjectName + '.' + idColumName)));

		// Only declared members are used, so each meta object added below contributes just its own
		// columns.
		RetrievalSchema schema = new RetrievalSchema();
		schema.setAssociationDepth(depth);
		schema.setUseOnlyDeclaredMembers(true);

		IMetaObject metaObject = null;
		try {
			metaObject = DomainModelUtil.getPersistableMetaObject(this.core, subMetaObjectName);
		} catch (CoreRuntimeException e) {
			boolean firstId = true;
			final StringBuilder info = new StringBuilder();
			info.append("In the past, the object '");
			info.append(subMetaObjectName);
			info.append("' derives from the object '");
			info.append(parentMetaObjectName);
			info.append(".");
			info.append("This is the case for the following id('s): ");
			for (Number idValue : ids) {
				if (firstId) {
					firstId = false;
				} else {
					info.append(", ");
				}
				info.append(idValue);
			}
			info.append("To resolve this issue, change manually the data rows with these id's in all the tables");
			info.append(" which affect this object type.");
			info.append(" You can delete these rows or change the text in the column '");
			info.append(mapper.getMappedSubMetaObjectNameColumnName());
			info.append("' to the name of a higher existing object type in the deriving sequence.");
			throw new ConnectionBusRuntimeException(info.toString(), e);
		}

		// Adds the sub-type and then each super type up to, but excluding, the parent. For the
		// chain Truck, Car, Vehicle with parent Vehicle, it adds Truck and Car; if the parent is
		// never reached, the walk stops at the top of the hierarchy.
		schema.addMetaObject(metaObject);
		do {
			metaObject = metaObject.getSuperObject();
			if (metaObject == null || metaObject.getName().equals(parentMetaObjectName))
				break;
			schema.addMetaObject(metaObject);
		} while (true);


		QueryMapperRequest mReq = new QueryMapperRequest(this.context, this.core,
						this.connectionBus.getDataStore().getMapper(),
						this.connectionBus.getQueryParser(), this.request, query);
		mReq.setRetrievalSchema(schema);
		// The original request's security-restriction flag is carried over, so sub-type rows are
		// filtered the same way as the main query.
		mReq.setDoNotRestrictResultsBySecurity(this.request.doNotRestrictResultsBySecurity());
		QueryInstance q = QueryMapper.getQueryInstances(mReq);

		if (this.logger.isTraceEnabled())
			this.logger.trace("Mapped query dependent of " + subMetaObjectName + ": " + q);

		return q;
	}
}
