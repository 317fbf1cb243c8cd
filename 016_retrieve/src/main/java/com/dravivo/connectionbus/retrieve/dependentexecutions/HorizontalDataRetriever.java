/*
 * For each row of a main data table whose "submetaobjectname" column names an object type other
 * than the table's own, this groups the row ids by that subtype name and builds one query per
 * subtype that selects that subtype's extra members for those ids. All queries are scheduled on
 * the LimitedExecutor first, and their results are collected afterwards in the same order. Each
 * resulting table is marked as a horizontal dependent table, with the main table as its parent. If
 * a subtype query carries association queries, an AssociationDataRetriever runs with the same ids,
 * and its tables follow that subtype's table in the returned list. An instance holds fixed state
 * and is created for each call through the static entry point.
 */
package com.dravivo.connectionbus.retrieve.dependentexecutions;

import com.dravivo.basis.connectionbus.requests.RetrievalSchema;
import com.dravivo.connectionbus.ConnectionBusConstants;
import com.dravivo.connectionbus.ConnectionBusImpl;
import com.dravivo.connectionbus.ConnectionBusRuntimeException;
import com.dravivo.connectionbus.DomainModelUtil;
import com.dravivo.connectionbus.data.InternalDataColumnSchema;
import com.dravivo.connectionbus.data.InternalDataTable;
import com.dravivo.connectionbus.data.InternalDataTableSchema;
import com.dravivo.connectionbus.interfaces.core.meta.IMetaObject;
import com.dravivo.connectionbus.mapping.Mapper;
import com.dravivo.connectionbus.retrieve.InternalGetRequest;
import com.dravivo.connectionbus.retrieve.InternalRetrievalSchema;
import com.dravivo.connectionbus.retrieve.LimitedExecutor;
import com.dravivo.connectionbus.retrieve.query.QueryInstance;
import com.dravivo.connectionbus.retrieve.query.QueryInstanceQueryRequest;
import com.dravivo.connectionbus.retrieve.query.QueryRequest;
import com.dravivo.connectionbus.retrieve.query.mapping.QueryMapper;
import com.dravivo.connectionbus.retrieve.query.mapping.QueryMapperRequest;
import com.dravivo.connectionbus.retrieve.query.oql.FromClause;
import com.dravivo.connectionbus.retrieve.query.oql.FromLocation;
import com.dravivo.connectionbus.retrieve.query.oql.SelectColumns;
import com.dravivo.connectionbus.retrieve.query.oql.SelectQuery;
import com.dravivo.connectionbus.retrieve.query.oql.SelectorLocation;
import com.dravivo.connectionbus.retrieve.query.oql.WhereClause;
import com.dravivo.connectionbus.util.MultiValueMap;
import com.dravivo.core.CoreRuntimeException;
import com.dravivo.core.internal.ICore;
import com.dravivo.datastorage.ExecutionContext;
import com.dravivo.logging.ILogNode;
import com.dravivo.systemwideinterfaces.connectionbus.data.IDataRow;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import scala.Option;
import scala.collection.IndexedSeq;

class HorizontalDataRetriever {
	private final ExecutionContext context;
	private final ConnectionBusImpl connectionBus;
	private final ILogNode logger;
	private final ICore core;
	private final LimitedExecutor executor;
	private final InternalGetRequest request;
	/**
	 * Supplies the optional retrieval schema, the deadline and the token resolver, which are
	 * reused for every dependent query.
	 */
	private final QueryRequest queryRequest;
	/**
	 * Source of the ids and subtype names, and parent of every table this class returns.
	 */
	private final InternalDataTable mainDataTable;

	private HorizontalDataRetriever(ExecutionContext context,
			ConnectionBusImpl connectionBus, ILogNode logger, LimitedExecutor executor,
			InternalGetRequest request, QueryRequest queryRequest,
			InternalDataTable mainDataTable) {
		this.context = context;
		this.connectionBus = connectionBus;
		this.request = request;
		this.queryRequest = queryRequest;
		this.mainDataTable = mainDataTable;
		this.executor = executor;
		this.core = connectionBus.getCore();
		this.logger = logger; 
	}

	/**
	 * Returns an empty list when no horizontal data applies. Throws ConnectionBusRuntimeException
	 * if a subtype name in the data no longer resolves to a persistable object type.
	 */
	static List<InternalDataTable> executeHorizontalQueries(ExecutionContext context,
			ConnectionBusImpl connectionBus, ILogNode logger, LimitedExecutor executor,
			InternalGetRequest request, QueryRequest queryRequest,
			InternalDataTable mainDataTable) {
		return new HorizontalDataRetriever(context, connectionBus, logger, executor, request,
				queryRequest, mainDataTable).executeQueries();
	}
	
    private List<InternalDataTable> executeQueries() {
        Option<RetrievalSchema> schema = queryRequest.schema();
        // A schema with meta primitive names counts as exposed-fields-only, so horizontal
        // retrieval is skipped.
        if (schema.isDefined() && schema.get().getMetaPrimitiveNames() != null
            && schema.get().getMetaPrimitiveNames().size() > 0) {
            // This is a ByQuery that only has exposed fields, and no 'regular' objects.
            // That means we can't retrieve any horizontal dependencies, because they are not in
            // the schema and we will not be able to relate the data rows to 'regular' objects.
            return Collections.emptyList();
        }

        if (mainDataTable.getRowCount() <= 0) {
            return Collections.emptyList();
        }
        InternalDataTableSchema mainSchema = mainDataTable.getSchema();
        InternalDataColumnSchema idColumn = mainSchema.getPrimaryKey();
        String subMetaObjectNameColumn = "submetaobjectname";
        // Both a primary key and the subtype column are needed to relate subtype rows back to main
        // rows; the column name is matched exactly as "submetaobjectname".
        if (idColumn == null || mainSchema.hasColumn(subMetaObjectNameColumn) == false) {
            return Collections.emptyList();
        }
        
        int subMetaObjectNameColumnIndex = mainSchema.getColumnIndex(subMetaObjectNameColumn);

        MultiValueMap<String, Long> idsPerSubobjectName = new MultiValueMap<String, Long>();
        String mainObjectName = mainSchema.getName();
        
        for (Iterator<?> iterator = mainDataTable.iterator(); iterator.hasNext();) {
            IDataRow row = (IDataRow) iterator.next();
            String submetaobjectname = (String) row.getValue(context.underlyingContext(), subMetaObjectNameColumnIndex);
            // Rows with a null or empty subtype name are skipped, and so are rows whose subtype
            // equals the main type ignoring case. For example, main type "M" with rows (id 5,
            // "S"), (id 9, "S") and (id 3, "m") yields {S: [5, 9]}.
            if (submetaobjectname != null && !submetaobjectname.equals("") && !submetaobjectname.equalsIgnoreCase(mainObjectName)) {
                // The cast requires the primary key values to be Long.
                Long id = (Long) row.getValue(context.underlyingContext(), idColumn);
                idsPerSubobjectName.put(submetaobjectname, id);
            }
        }
        if (idsPerSubobjectName.isEmpty()) {
            return Collections.emptyList();
        }
        // Reached only when at least one subtype has ids, so every scheduled query gets a
        // non-empty id list.
        return executeQueriesPerType(idsPerSubobjectName);
    }

    private List<InternalDataTable> executeQueriesPerType(
            MultiValueMap<String, Long> idsPerSubobjectName) {
        // Falls back to association depth 0 when the request has no schema.
        int associationDepth = (Integer) queryRequest.schema().map(x -> x.getAssociationDepth()).getOrElse(() -> 0);
        String mainObjectName = mainDataTable.getSchema().getName();
        
        Set<Map.Entry<String, Collection<Long>>> entrySet = idsPerSubobjectName.entrySet();
        List<QueryExecution> dependentQueries = new ArrayList<QueryExecution>();
        for (Map.Entry<String, Collection<Long>> entry : entrySet) {
            String subMetaObjectName = entry.getKey();
            // The ids are copied into a list once, so the query built here and the later
            // association queries see the same ids in the same order.
            ArrayList<Long> ids = new ArrayList<Long>(entry.getValue());
            QueryInstance instance = createDependsOnObjectQuery(subMetaObjectName, mainObjectName, ids, associationDepth);
            // The ids travel with the execution so handleQueryResult can hand them to the
            // association retriever.
            dependentQueries.add(QueryExecution.scheduleJava(executor, instance, instance.getQuery(), ids));
        }
        List<InternalDataTable> ret = new ArrayList<InternalDataTable>();
        // Results are consumed in scheduling order, which is the map's entry order, and not in the
        // order the queries finish.
        for (QueryExecution dependentQuery : dependentQueries) {
            handleQueryResult(ret, dependentQuery);
        }
        return ret;
    }

    private void handleQueryResult(List<InternalDataTable> ret, QueryExecution queryExecution) {
        InternalDataTable dataTable = queryExecution.getDataTable().get();
        // Both flags are set before the table is added, so callers can tie it back to the main
        // table.
        dataTable.setHorizontalDependentTable(true);
        dataTable.setParent(mainDataTable);
        ret.add(dataTable);
        QueryInstance instance = queryExecution.queryInstance();
        // The association tables are appended directly after their subtype's table.
        if (!instance.getAssociationQueries().isEmpty()){
            executeDependentAssociationQueries(ret, instance, queryExecution.ids());
        }
    }

    private void executeDependentAssociationQueries(List<InternalDataTable> ret,
            QueryInstance queryInstance, IndexedSeq<Long> ids) {
        // This query has dependent association queries, hence we need to make sure those tables give us the information.
        // Those tables will depend on the horizontal dependent query we just executed, so we'll just call it with the same parameters as the horizontal query.

        QueryInstanceQueryRequest newRequest = new QueryInstanceQueryRequest(queryInstance, queryRequest.deadline(), queryRequest.tokenResolver());
        // The main table is passed as the parent, not the subtype table.
        AssociationDataRetriever associationDataRetriever = new AssociationDataRetriever(context, connectionBus, logger, executor, request, newRequest, mainDataTable);
        ret.addAll(associationDataRetriever.executeDependentQueriesWithIds(ids));
    }
    
    private QueryInstance createDependsOnObjectQuery(String subMetaObjectName, String mainObjectName, Collection<Long> ids, int associationDepth) {
        Mapper mapper = connectionBus.getDataStore().getMapper();
        SelectQuery query = new SelectQuery();
        // Selects every column of the subtype from the subtype. The only filter is a dependent
        // term on its mapped id column.
        query.setSelectColumns(new SelectColumns(new SelectorLocation(subMetaObjectName + ".*")));
        query.setFrom(new FromClause(new FromLocation(subMetaObjectName)));
        WhereClause where = new WhereClause();
        query.setWhere(where);
        String mappedMetaObjectName = subMetaObjectName;
        // The id column name goes through the mapper because the stored column name can differ
        // from the ID constant.
        String mappedIdColumnName = mapper.getColumnName(mappedMetaObjectName, ConnectionBusConstants.ID);
        where.addItem(query.createDependentWhereTerm(new SelectorLocation(mappedMetaObjectName + '.' + mappedIdColumnName)));
        
        InternalRetrievalSchema retrievalSchema = new InternalRetrievalSchema();
        retrievalSchema.setAssociationDepth(associationDepth);
        // With only declared members in use, the subtype and its ancestors below the main type
        // contribute just their own members. Members of the main type are already in the main
        // table.
        retrievalSchema.setUseOnlyDeclaredMembers(true);

        IMetaObject submetaobjectMetaobject;
        try {
            submetaobjectMetaobject = DomainModelUtil.getPersistableMetaObject(core, subMetaObjectName);
        } catch (CoreRuntimeException e) {
            boolean first = true;
            StringBuilder message = new StringBuilder();
            message.append("In the past, the object '").append(subMetaObjectName).append("' derives from the object '");
            message.append(mainObjectName).append(".");
            message.append("This is the case for the following id('s): ");
            for (Number number : ids) {
                if (first) { 
                    first = false;
                } else {
                    message.append(", ");
                }
                message.append(number);
            }
            message.append("To resolve this issue, change manually the data rows with these id's in all the tables");
            message.append(" which affect this object type.");
            message.append(" You can delete these rows or change the text in the column '");
            message.append(mapper.getMappedSubMetaObjectNameColumnName());
            message.append("' to the name of a higher existing object type in the deriving sequence.");
            throw new ConnectionBusRuntimeException(message.toString(), e);
        }
        retrievalSchema.addMetaObject(submetaobjectMetaobject);
        // Adds each supertype until the main type is reached, which is itself excluded. For the
        // chain Sub -> Mid -> Main, the schema gets Sub and Mid. If Main never appears in the
        // chain, every ancestor up to the root is added.
        while ((submetaobjectMetaobject = submetaobjectMetaobject.getSuperObject()) != null && !submetaobjectMetaobject.getName().equals(mainObjectName)) {
            retrievalSchema.addMetaObject(submetaobjectMetaobject);
        }

        // Uses the same mapper, parser, original request and token resolver as the main query,
        // with security restriction and count column copied from the request and the bus.
        QueryMapperRequest mapperRequest = new QueryMapperRequest(context.underlyingContext(), core, connectionBus.getDataStore().getMapper(), connectionBus.getQueryParser(), request, query, queryRequest.tokenResolver());
        mapperRequest.setRetrievalSchema(retrievalSchema);
        mapperRequest.setDoNotRestrictResultsBySecurity(request.doNotRestrictResultsBySecurity());
        mapperRequest.setCountOnColumn(connectionBus.countOnAttribute());
        QueryInstance queryInstance = QueryMapper.getQueryInstances(mapperRequest);
        if (logger.isTraceEnabled()) {
            logger.trace("Mapped query dependent of " + subMetaObjectName + ": " + queryInstance);
        }

        return queryInstance;
    }
}
