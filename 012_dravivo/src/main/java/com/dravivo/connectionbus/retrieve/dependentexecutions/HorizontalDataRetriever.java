/*
 * Fetches the extra data of rows in an already retrieved main table whose stored object type is a
 * more specific type than the table's own, and adds one result table per such type to the shared
 * data set. executeHorizontalQueries builds a short-lived instance and calls executeQueries, which
 * groups the main table's primary key ids by the value in its "submetaobjectname" column.
 * executeQueriesPerType then builds one query per type and schedules every one on the executor
 * before reading any result. handleQueryResult attaches each result table to the main table and
 * passes that query's dependent queries, with the same ids, to executeDependentAssociationQueries.
 * Nothing is queried when the main query's retrieval schema names meta primitives, when the main
 * table is empty, or when its schema lacks a primary key or that column.
 */
package com.dravivo.connectionbus.retrieve.dependentexecutions;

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
import java.util.Iterator;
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
	 * Static entry point; the instance created here only carries this call's context, request,
	 * data sets and executor through the superclass fields.
	 */
	protected static void executeHorizontalQueries(IContext context, ConnectionBusImpl connectionBus, ILogNode logger, LimitedExecutor executor,
			IGetRequest request, DataSet dataSet, QueryInstance queryInstance, DataTable mainDataTable) throws ConnectionBusException {
		HorizontalDataRetriever creatorPartial = new HorizontalDataRetriever(context, connectionBus, logger, executor, request, dataSet, queryInstance, mainDataTable);
		creatorPartial.executeQueries();
	}

	private void executeQueries() throws ConnectionBusException {
		// If queryInstance has metamembers we are done
		if (queryInstance.getRetrievalSchema() != null) {
			Collection<String> metaPrimitiveNames = queryInstance.getRetrievalSchema().getMetaPrimitiveNames();
			// A null or empty name collection both mean the query did not restrict members, so
			// retrieval continues.
			if (metaPrimitiveNames != null && metaPrimitiveNames.size() > 0) {
				return;
			}
		}
		// Find the objects that are derived from the object of the original query, and execute a query on these objects:
		if (mainDataTable.getRowCount() > 0) {
			DataTableSchema mainTableSchema = mainDataTable.getSchema();
			DataColumnSchema primaryKeySchema = mainTableSchema.getPrimaryKey();
			if (primaryKeySchema != null && mainTableSchema.hasColumn("submetaobjectname")) {
				// There is a derived objects column and a primary key column:
				// Find out all different derived objects, and collect the id's to query.
				int derivedObjectsColumnIndex = mainTableSchema.getColumnIndex("submetaobjectname");
				// MultiValueMap collects every id put under the same key, so rows (1,"B"),
				// (2,"C"), (3,"B") give B -> [1, 3] and C -> [2].
				MultiValueMap<String, Long> subTypeIdsToQueryMap = new MultiValueMap<>();
				String mainObjectName = mainTableSchema.getName();
				Iterator<IDataRow> itRows = mainDataTable.iterator();
				while (itRows.hasNext()) {
					IDataRow row = itRows.next();
					String derivedObjectName = (String)row.getValue(context, derivedObjectsColumnIndex);
					// Rows with no type name, an empty one, or the main table's own name (compared
					// ignoring case) are skipped; only rows of another type need a further query.
					if (derivedObjectName != null && !derivedObjectName.equals("") && !derivedObjectName.equalsIgnoreCase(mainObjectName)) {
						// The primary key value is cast to Long, so a key of another type fails
						// here with ClassCastException.
						subTypeIdsToQueryMap.put(derivedObjectName, (Long)row.getValue(context, primaryKeySchema));
					}
				}
				// Execute a query of each derived object id, and process the result:
				if (subTypeIdsToQueryMap.size() > 0) {
					executeQueriesPerType(subTypeIdsToQueryMap);
				}
			}
		} 
	}

	private void executeQueriesPerType(MultiValueMap<String, Long> dependentObjectMap) throws ConnectionBusException {
		// Computed once and shared by every per-type query, so all of them use the same capped
		// depth.
		int associationDepth = getAssociationDepth(queryInstance);
		String parentSubMetaObjectName = mainDataTable.getSchema().getName();
		Set<Map.Entry<String, Object>> entrySet = dependentObjectMap.entrySet();
		List<QueryExecution> queryExecutions = new ArrayList<>();
		for (Map.Entry<String, Object> e : entrySet) {
			String metaobjectname = e.getKey();
			// The ids of one type are copied into their own list, which is used both to build the
			// query and to carry the ids with its execution.
			ArrayList<Long> ids = new ArrayList<>((Collection<Long>)e.getValue());
			QueryInstance q = createDependsOnObjectQuery(metaobjectname, parentSubMetaObjectName, ids, associationDepth);
			// Queries are only scheduled in this loop; results are read in the next one, so
			// handling a result never delays scheduling another type.
			QueryExecution queryStarter = QueryExecution.scheduleJava(this.executor, q, q.getQuery(), ids);
			queryExecutions.add(queryStarter);
		}
		// Now process the results of the executed queries:
		for (QueryExecution queryStarter : queryExecutions) {
			// Results are handled in the order the types were scheduled.
			handleQueryResult(queryStarter);
		}
	}

	private void handleQueryResult(QueryExecution queryStarter) throws ConnectionBusException {
		DataSet dependentDataSet = queryStarter.getDataSet();
		// Only the first table of each result set is used.
		DataTable dependentTable = (DataTable)dependentDataSet.getTables().get(0);
		// Each table is marked as a horizontal dependent and parented to the main table before it
		// joins the shared data set.
		dependentTable.setHorizontalDependentTable(true);
		dependentTable.setParent(mainDataTable);
		dataSet.addTable(dependentTable);
		List<QueryInstance> dependentQueries = queryStarter.queryInstance().getDependentQueries();
		if (dependentQueries != null && dependentQueries.size() > 0) {
			// The execution keeps its ids as a Scala sequence; they are viewed as a Java list
			// again so nested queries get the same ids as this type's query.
			List<Long> ids = JavaConverters.seqAsJavaListConverter(queryStarter.ids()).asJava();
			executeDependentAssociationQueries(dependentQueries, ids);
		}
	}

	/**
	 * Returns 0 when there is no original request or it has no retrieval schema; any larger
	 * requested depth is capped to 1, so a depth of 3 becomes 1 while 0 stays 0.
	 */
	private int getAssociationDepth(QueryInstance queryInstance) {
		IGetRequest originalRequest = queryInstance.getOriginalRequest();
		if (originalRequest == null) {
			return 0;
		}
		IRetrievalSchema retrievalSchema = originalRequest.getRetrievalSchema();
		if (retrievalSchema == null) {
			return 0;
		}
		int associationDepth = retrievalSchema.getAssociationDepth();
		if (associationDepth > 1) {
			// Derived objects are retrieved with at most one level of associations
			associationDepth = 1;
		}
		return associationDepth;
	}

	/**
	 * Builds "select Sub.* from Sub" with a where clause holding only a dependent term on Sub's
	 * mapped id column; the ids are not written into the query text here but travel with the
	 * execution. The retrieval schema is limited to declared members of the subtype and each
	 * supertype between it and the parent type.
	 */
	protected QueryInstance createDependsOnObjectQuery(String subMetaObjectName, String parentSubMetaObjectName, Collection<Long> ids, int associationDepth) {
		final Mapper mapper = connectionBus.getDataStore().getMapper();
		SelectQuery selectQuery = new SelectQuery();
		selectQuery.setSelectColumns(new SelectColumns(new SelectorLocation(subMetaObjectName  + ".*")));
		selectQuery.setFrom(new FromClause(new FromLocation(subMetaObjectName)));
		WhereClause clause = new WhereClause();
		selectQuery.setWhere(clause);
		// The mapper translates the attribute "id" to the column name of that type.
		String idColumnName = mapper.getColumnName(subMetaObjectName, "id");
		clause.addItem(selectQuery.createDependentWhereTerm(new SelectorLocation(subMetaObjectName + '.' + idColumnName)));
		RetrievalSchema rs = new RetrievalSchema();
		rs.setAssociationDepth(associationDepth);
		rs.setUseOnlyDeclaredMembers(true);
		IMetaObject persistableMetaObject;
		try {
			// A type name stored in the rows that no longer resolves to a persistable meta object
			// ends retrieval with a runtime exception naming the parent type and the affected ids.
			persistableMetaObject = DomainModelUtil.getPersistableMetaObject(core, subMetaObjectName);
		}
		catch (CoreRuntimeException e) {
			boolean firstId = true;
			StringBuilder messageBuilder = new StringBuilder();
			messageBuilder.append("In the past, the object '").append(subMetaObjectName).append("' derives from the object '").append(parentSubMetaObjectName).append(".");
			messageBuilder.append("This is the case for the following id('s): ");
			// Ids are joined with ", ", so [4, 7] appears as "4, 7".
			for (Number id : ids) {
				if (!firstId) {
					messageBuilder.append(", ");
				}
				else {
					firstId = false;
				}
				messageBuilder.append(id);
			}
			messageBuilder.append("To resolve this issue, change manually the data rows with these id's in all the tables");
			messageBuilder.append(" which affect this object type.");
			messageBuilder.append(" You can delete these rows or change the text in the column '");
			messageBuilder.append(mapper.getMappedSubMetaObjectNameColumnName());
			messageBuilder.append("' to the name of a higher existing object type in the deriving sequence.");
			throw new ConnectionBusRuntimeException(messageBuilder.toString(), e);
		}
		rs.addMetaObject(persistableMetaObject);
		// Add the super objects up to, but not including, the parent object
		while( (persistableMetaObject = persistableMetaObject.getSuperObject()) != null && !persistableMetaObject.getName().equals(parentSubMetaObjectName)) {
			rs.addMetaObject(persistableMetaObject);
		}
		// The mapper request keeps the caller's request, and the security restriction flag below
		// is copied from it, so the dependent query is restricted the same way as the main one.
		QueryMapperRequest qmr = new QueryMapperRequest(this.context, this.core, this.connectionBus.getDataStore().getMapper(), this.connectionBus.getQueryParser(), this.request, selectQuery);
		qmr.setRetrievalSchema(rs);
		qmr.setDoNotRestrictResultsBySecurity(this.request.doNotRestrictResultsBySecurity());
		QueryInstance queryInstance = QueryMapper.getQueryInstances(qmr);
		// The check avoids building the query's string form when trace logging is off.
		if (logger.isTraceEnabled()) {
			logger.trace("Mapped query dependent of " + subMetaObjectName + ": " + queryInstance);
		}
		return queryInstance;
	}
	
}
