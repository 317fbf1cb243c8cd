/*
 * Finds rows of the main table whose submetaobjectname column names a subtype other than the
 * table's own object. It groups their primary keys by subtype and runs one query per subtype to
 * fetch that subtype's own members. Each result is marked as a horizontal table, parented to the
 * main table and appended to the shared DataSet. Its dependent queries are then run through the
 * association retriever with the same ids. All subtype queries are scheduled before any result is
 * handled.
 */
package com.dravivo.connectionbus.retrieve.dependentexecutions;

import com.dravivo.basis.connectionbus.ConnectionBusException;
import com.dravivo.basis.connectionbus.TokenResolver;
import com.dravivo.connectionbus.ConnectionBusConstants;
import com.dravivo.connectionbus.ConnectionBusImpl;
import com.dravivo.connectionbus.ConnectionBusRuntimeException;
import com.dravivo.connectionbus.DomainModelUtil;
import com.dravivo.connectionbus.data.DataSet;
import com.dravivo.connectionbus.data.InternalDataColumnSchema;
import com.dravivo.connectionbus.data.InternalDataTable;
import com.dravivo.connectionbus.data.InternalDataTableSchema;
import com.dravivo.connectionbus.interfaces.core.meta.IMetaObject;
import com.dravivo.connectionbus.mapping.Mapper;
import com.dravivo.connectionbus.retrieve.InternalGetRequest;
import com.dravivo.connectionbus.retrieve.InternalRetrievalSchema;
import com.dravivo.connectionbus.retrieve.LimitedExecutor;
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
import com.dravivo.systemwideinterfaces.connectionbus.data.IDataRow;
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

	private HorizontalDataRetriever(IContext context, ConnectionBusImpl connectionBus, ILogNode logger,
			LimitedExecutor executor, InternalGetRequest request, DataSet dataSet, QueryInstance queryInstance,
			InternalDataTable mainDataTable, TokenResolver tokenResolver) {
		super(context, connectionBus, logger, executor, request, dataSet, queryInstance, mainDataTable, tokenResolver);
	}

	protected static void executeHorizontalQueries(IContext context, ConnectionBusImpl connectionBus, ILogNode logger,
			LimitedExecutor executor, InternalGetRequest request, DataSet dataSet, QueryInstance queryInstance,
			InternalDataTable mainDataTable, TokenResolver tokenResolver) throws ConnectionBusException {
		HorizontalDataRetriever worker = new HorizontalDataRetriever(context, connectionBus, logger, executor, request,
				dataSet, queryInstance, mainDataTable,tokenResolver);
		worker.executeQueries();
	}

	private void executeQueries() throws ConnectionBusException {

		// When the retrieval schema names specific members, no subtype tables are fetched at all.
		if (queryInstance.getRetrievalSchema() != null) {

			Collection<String> objectsPerMemberSchema = queryInstance.getRetrievalSchema().getMetaPrimitiveNames();

			if (objectsPerMemberSchema != null && objectsPerMemberSchema.size() > 0) {

				// No horizontal queries when specific members are selected

				return;
			}
		}

		if (mainDataTable.getRowCount() > 0) {

			InternalDataTableSchema ts = mainDataTable.getSchema();

			InternalDataColumnSchema cs = ts.getPrimaryKey();

			final String aKindOfFixedColumnName = "submetaobjectname";

			// Both a primary key and the fixed submetaobjectname column are required to group ids
			// by subtype.
			if (cs != null && ts.hasColumn(aKindOfFixedColumnName)) {

				int submoColumnIdx = ts.getColumnIndex(aKindOfFixedColumnName);

				MultiValueMap<String, Long> metaObjectNameIdMap = new MultiValueMap<>();

				String baseObjectName = ts.getName();

				for (Iterator<? extends IDataRow> iterator = mainDataTable.iterator(); iterator.hasNext();) {

					IDataRow row = iterator.next();

					String submoName = (String) row.getValue(context, submoColumnIdx);
					// Rows whose subtype is empty, or equals the table's own name ignoring case,
					// already have all their data in the main table and are skipped.
					if (submoName != null && !submoName.equals("") && !submoName.equalsIgnoreCase(baseObjectName)) {

						Long id = (Long) row.getValue(context, cs);
						// MultiValueMap collects every id for a name. For example, rows (1,B),
						// (2,C), (3,B) give B→[1,3] and C→[2].
						metaObjectNameIdMap.put(submoName, id);

					}
				}

				if (metaObjectNameIdMap.size() > 0) {
					executeQueriesPerType(metaObjectNameIdMap);
				}
			}
		}
	}

	private void executeQueriesPerType(MultiValueMap<String, Long> metaObjectNameIdMap) throws ConnectionBusException {

		// Only get the 1st order associations
		final int maxAssociationDepth = getAssociationDepth(queryInstance);

		String basedOnObjectName = mainDataTable.getSchema().getName();

		Set<Map.Entry<String, Object>> entrySet = metaObjectNameIdMap.entrySet();

		List<QueryExecution> executions = new ArrayList<>();

		for (Map.Entry<String, Object> entry : entrySet) {

			String metaObjectName = entry.getKey();

			// MultiValueMap exposes its values as Object, so each entry is cast back to a
			// collection of Long ids.
			ArrayList<Long> ids = new ArrayList<>((Collection<Long>) entry.getValue());

			// The local queryInstance and executor shadow the fields, which is why the field is
			// reached through this.executor.
			QueryInstance queryInstance = createDependsOnObjectQuery(metaObjectName, basedOnObjectName, ids,
					maxAssociationDepth);

			QueryExecution executor = QueryExecution.scheduleJava(this.executor, queryInstance, queryInstance.getQuery(), ids);
			
			executions.add(executor);
		}
		
		for (QueryExecution result : executions) {
			
			handleQueryResult(result);
			
		}
	}

	private void handleQueryResult(QueryExecution queryExecution) throws ConnectionBusException {
	
		DataSet dependentDataSet = queryExecution.getDataSet();
		
		// Expects the execution to carry a DataSet with at least one table, and uses the first.
		InternalDataTable dependentTable = (InternalDataTable) dependentDataSet.getTables().get(0);

		// Mark this datatable as a horizontal table
		dependentTable.setHorizontalDependentTable(true);
		dependentTable.setParent(mainDataTable);

		dataSet.addTable(dependentTable);

		QueryInstance dependentQueryInstance = queryExecution.queryInstance();
		
		List<QueryInstance> dependentQueries = dependentQueryInstance.getDependentQueries();

		if (dependentQueries != null && dependentQueries.size() > 0) {

			// The execution's ids are a Scala sequence and are converted to a java.util.List for
			// the association retriever.
			executeDependentAssociationQueries(dependentQueries, (List) JavaConverters.seqAsJavaListConverter(queryExecution.ids()).asJava());

		}
	}

	/**
	 * Returns 0 when there is no original request or retrieval schema. Otherwise it returns the
	 * requested depth capped at 1, so a depth of 3 becomes 1 and 0 stays 0.
	 */
	private int getAssociationDepth(QueryInstance queryInstance) {
		InternalGetRequest originalRequest = queryInstance.getOriginalRequest();
		int associationDepth;
		if (originalRequest == null) {
			associationDepth = 0;
		} else {
			InternalRetrievalSchema retrievalSchema = originalRequest.getRetrievalSchema();
			if (retrievalSchema == null) {
				associationDepth = 0;
			} else {
				associationDepth = retrievalSchema.getAssociationDepth();
				if (associationDepth > 1) {
					associationDepth = 1;
				}
			}
		}
		return associationDepth;
	}

	protected QueryInstance createDependsOnObjectQuery(String metaObjectName, String basedOnObjectName,
			Collection<Long> ids, int maxAssociationDepth) {

		Mapper mapper = connectionBus.getDataStore().getMapper();

		SelectQuery selectQuery = new SelectQuery();

		// Selects every column of the subtype and filters on its mapped id column through the
		// dependent where term. The ids themselves are bound at scheduling.
		selectQuery.setSelectColumns(new SelectColumns(new SelectorLocation(metaObjectName + ".*")));
		selectQuery.setFrom(new FromClause(new FromLocation(metaObjectName)));

		WhereClause where = new WhereClause();
		selectQuery.setWhere(where);

		String idColumnName = mapper.getColumnName(metaObjectName, ConnectionBusConstants.ID);
		where.addItem(
				selectQuery.createDependentWhereTerm(new SelectorLocation(metaObjectName + '.' + idColumnName)));

		InternalRetrievalSchema queryRs = new InternalRetrievalSchema();

		// Only retrieve what we need
		queryRs.setAssociationDepth(maxAssociationDepth);
		// Declared members only, combined with the object chain added below, keeps the query to
		// the subtype's own members rather than the base object's.
		queryRs.setUseOnlyDeclaredMembers(true);

		IMetaObject metaObject = null;
		// If the subtype named in the data is not a persistable object, retrieval fails with a
		// message listing the affected ids. The ids parameter is used here and nowhere else in
		// this method.
		try {
			metaObject = DomainModelUtil.getPersistableMetaObject(core, metaObjectName);
		} catch (CoreRuntimeException e) {
			
			boolean isFirst = true;
			final StringBuilder sb = new StringBuilder();
			sb.append("In the past, the object '").append(metaObjectName).append("' derives from the object '").append(basedOnObjectName).append(".");
			sb.append("This is the case for the following id('s): ");
			for (Number id : ids) {
				if (isFirst) {
					isFirst = false;
				} else {
					sb.append(", ");
				}
				sb.append(id);
			}
			sb.append("To resolve this issue, change manually the data rows with these id's in all the tables");
			sb.append(" which affect this object type.");
			sb.append(" You can delete these rows or change the text in the column '");
			sb.append(mapper.getMappedSubMetaObjectNameColumnName());
			sb.append("' to the name of a higher existing object type in the deriving sequence.");
			
			throw new ConnectionBusRuntimeException(sb.toString(), e);
		}

		queryRs.addMetaObject(metaObject);

		// Walks up the inheritance chain, stopping before the base object or at the top. For
		// example, with C extends B extends A and base A, both C and B are added.
		while ((metaObject = metaObject.getSuperObject()) != null
				&& !metaObject.getName().equals(basedOnObjectName)) {

			queryRs.addMetaObject(metaObject);
		}

		QueryMapperRequest qmReq = new QueryMapperRequest(context, core, connectionBus.getDataStore().getMapper(), connectionBus.getQueryParser(),
				request, selectQuery, tokenResolver);
		qmReq.setRetrievalSchema(queryRs);
		// The security restriction flag and count column come from the original request and
		// connection bus, so subtype queries obey the same rules as the main query.
		qmReq.setDoNotRestrictResultsBySecurity(request.doNotRestrictResultsBySecurity());
		qmReq.setCountOnColumn(connectionBus.countOnAttribute());

		QueryInstance queryInstance = QueryMapper.getQueryInstances(qmReq);

		if (logger.isTraceEnabled()) {

			logger.trace("Mapped query dependent of " + metaObjectName + ": " + queryInstance);
		}

		return queryInstance;
	}
	
}
