package com.dravivo.connectionbus.retrieve.query.mapping;

import com.dravivo.connectionbus.ConnectionBusConstants;
import com.dravivo.connectionbus.ConnectionBusRuntimeException;
import com.dravivo.connectionbus.interfaces.core.meta.IMetaObject;
import com.dravivo.connectionbus.interfaces.core.meta.IMetaPrimitive;
import com.dravivo.connectionbus.mapping.AssociationMapper;
import com.dravivo.connectionbus.mapping.Mapper;
import com.dravivo.connectionbus.retrieve.query.QueryInstance;
import com.dravivo.connectionbus.retrieve.query.oql.FromClause;
import com.dravivo.connectionbus.retrieve.query.oql.FromLocation;
import com.dravivo.connectionbus.retrieve.query.oql.JoinClauseElement;
import com.dravivo.connectionbus.retrieve.query.oql.JoinOperator;
import com.dravivo.connectionbus.retrieve.query.oql.OrderByTerm;
import com.dravivo.connectionbus.retrieve.query.oql.OrderByTerms;
import com.dravivo.connectionbus.retrieve.query.oql.SelectColumns;
import com.dravivo.connectionbus.retrieve.query.oql.SelectQuery;
import com.dravivo.connectionbus.retrieve.query.oql.SelectorLocation;
import com.dravivo.connectionbus.retrieve.query.oql.WhereClause;
import com.dravivo.connectionbus.retrieve.query.oql.WhereTerm;
import com.dravivo.systemwideinterfaces.connectionbus.requests.IRetrievalSchema;
import com.dravivo.systemwideinterfaces.connectionbus.requests.ISortExpression;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Builds queries over an association table that return parent and child id pairs, optionally
 * joined to the object's own table for sub-type information and sorting.
 */
public class AssociationQueryInstanceCreator {

	private final IQueryMapperStore queryMapperStore;
	private final Mapper mapper;

	/**
	 * Creates an association query instance creator.
	 *
	 * @param queryMapperStore		The query mapper store used to create the queries.
	 */
	public AssociationQueryInstanceCreator(IQueryMapperStore queryMapperStore) {
		this.queryMapperStore 	= queryMapperStore;
		this.mapper				= queryMapperStore.getMapper();
	}

	/**
	 * Creates an query for retrieving a <code>QueryInstance</code> based on an association.
	 *
	 * @param associationMapper	The association meta object
	 * @param metaObject		The meta object at which the query is executed.
	 * @param retrievalSchema 	The retrieval schema
	 * @return An query for a certain association.
	 */
	public QueryInstance getAssociationQueryInstance(AssociationMapper associationMapper, IMetaObject metaObject, IRetrievalSchema retrievalSchema)
	{
		/*
		 * Create a new query, which will fetch all objects to which a set of objects is
		 * related. The query will look like
		 *
		 * SELECT tmp1.fieldname AS <tmp2tablename>, tmp2.contract AS <tmp2tablename>
		 * FROM <tmp1tablename>
		 * JOIN <tmp1metaobject>
		 * WHERE <tmp1>.<contract2contractattribute> IN <ids>;
		 *
		 * Or for the otherway around:
		 *
		 * SELECT <tmp1.contract AS iduser, <tmp2.id AS idcontract
		 * FROM <tmp1>
		 * JOIN <tmp1metaobject>
		 * WHERE IN <ids>
		 */
		SelectQuery associationQuery = new SelectQuery();
		// Each parent/child pair is returned only once.
		associationQuery.setDistinct(true);
		associationQuery.setName(associationMapper.getMetaAssociation().getName());

		// Determine columns and table
		String parentColumnName 	= associationMapper.getParentColumnName();
		String childColumnName 		= associationMapper.getChildColumnName();
		String associationTable 	= associationMapper.getTableName();

		DSSelectorLocation parentColumn 	= new DSSelectorLocation(associationTable + "." + parentColumnName);
		// Both result columns are labelled "parent" and "child" and typed as IDs.
		parentColumn.setColumnName("parent");
		parentColumn.setPrimitiveType(ConnectionBusConstants.ID_TYPE);

		DSSelectorLocation childColumn 		= new DSSelectorLocation(associationTable + "." + childColumnName);
		childColumn.setColumnName("child");
		childColumn.setPrimitiveType(ConnectionBusConstants.ID_TYPE);

		SelectColumns selectColumns = new SelectColumns( parentColumn, childColumn );
		associationQuery.setSelectColumns(selectColumns);

		// Set FROM clause
		associationQuery.setFrom( new FromClause( new FromLocation( associationTable ) ) );

		// Must run before limiting, because handleLimiting needs to know whether the object's
		// table is already joined.
		boolean joinDone = joinWithChildTable(associationMapper, metaObject, associationQuery, childColumn, selectColumns);

		// Handle for association query: offset, limit, order by
		if ( retrievalSchema != null && (retrievalSchema.getAmount() > 0 || retrievalSchema.getOffset() > 0) ) {
			handleLimiting(metaObject, associationQuery, childColumn, retrievalSchema, joinDone);
		}

		// Create the needed WHERE clause
		WhereClause mainWhereClause = new WhereClause( WhereClause.WhereClauseOperatorType.AND );
		// The query is restricted on the parent column, through a new location built from its
		// name.
		WhereTerm mainWhereTerm = associationQuery.createDependentWhereTerm( new DSSelectorLocation(parentColumn.getName()) );
		mainWhereClause.addItem( mainWhereTerm );
		associationQuery.setWhere(mainWhereClause);

		// Set the available columns and query
		QueryInstance queryInstance = new QueryInstance();
		queryInstance.setAssociationQuery(true);
		queryInstance.setQuery(associationQuery);

		return queryInstance;
	}

	/**
	 * Add all required joins >> order by >> offset >> limit
	 *
	 * @param metaObject
	 * @param query
	 * @param childColumn
	 * @param retrievalSchema
	 * @param joinDone
	 */
	private void handleLimiting(IMetaObject metaObject, SelectQuery query, DSSelectorLocation childColumn, IRetrievalSchema retrievalSchema, boolean joinDone) {
		// Both values are set even when one of them is zero.
		query.setOffset(retrievalSchema.getOffset());
		query.setLimit(retrievalSchema.getAmount());
		Set<String> joinedObjects = new HashSet<String>();

		// Marking the object as joined keeps a sort on its own members from joining its table a
		// second time.
		if (joinDone) { // Note that the object already has a join for inheritance.
			joinedObjects.add(metaObject.getName());
		}

		// Create OrderByTerms
		List<ISortExpression> sortExpressions = retrievalSchema.getSortExpressions();
		// The sort expression list must not be null.
		Iterator<ISortExpression> iterateSortExpressions = sortExpressions.iterator();
		while (iterateSortExpressions.hasNext())
		{
			ISortExpression sortExpression = iterateSortExpressions.next();
			String memberName = sortExpression.getMemberName();

			// Check if we have to join any table together
			IMetaPrimitive primitive = metaObject.getMetaPrimitive(memberName);
			// Only members that the object knows, including inherited ones, can be sorted on.
			if (primitive == null)
			{
				throw new ConnectionBusRuntimeException("Cannot order by on " + memberName + ", because " + metaObject.getName() + " does not have this member.");
			}
			IMetaObject parent = primitive.getParent();

			// An inherited member lives in its parent's table, so that table is joined on its id
			// equal to the child column.
			String mappedTableName = mapper.getTableName(parent);
			if (!joinedObjects.contains(parent.getName()))
			{
				// A join has not yet been made, join meta table in right location
				FromLocation fromLocation = new FromLocation(mappedTableName);
				JoinClauseElement joinClauseElement = new JoinClauseElement(JoinOperator.JoinOperatorType.INNER);
				joinClauseElement.setFromLocation(fromLocation);

				String columnNameJoinFrom = mapper.getColumnName(parent.getName(),
						"id");
				DSSelectorLocation joinOrderTo = new DSSelectorLocation(mappedTableName
						+ '.' + columnNameJoinFrom);
				WhereTerm whereTerm = new WhereTerm(WhereTerm.WhereTermOperatorType.EQUAL);
				whereTerm.setLeftElementField(joinOrderTo);
				whereTerm.setRightElementField(childColumn);
				queryMapperStore.addIdReference(childColumn);

				WhereClause whereClause = new WhereClause();
				whereClause.addItem(whereTerm);
				joinClauseElement.setWhereClause(whereClause);
				query.addJoin(joinClauseElement);
				joinedObjects.add(parent.getName());
			}

			// Create a new order by term
			OrderByTerms orderByTerms = query.getOrderByTerms();
			if (orderByTerms == null)
			{
				orderByTerms = new OrderByTerms();
				query.setOrderByTerms(orderByTerms);
			}

			String columnName = mapper.getColumnName(primitive);
			SelectorLocation orderToColumn = new SelectorLocation(mappedTableName + '.' + columnName);

			OrderByTerm orderByTerm = new OrderByTerm(orderToColumn);
			// Any direction other than ASC, including null, sorts descending.
			orderByTerm.setDirection(ISortExpression.SortDirection.ASC.equals(sortExpression.getDirection()) ? OrderByTerm.OrderByType.ASCENDING : OrderByTerm.OrderByType.DESCENDING);

			orderByTerms.addTerm(orderByTerm);
		}
	}

	/**
	 * Add joins associated with the object to the association query.
	 *
	 * @param associationMapper
	 * @param metaObject
	 * @param associationQuery
	 * @param childColumn
	 * @param columns
	 * @return 'true' if a join with the child table was added, 'false' otherwise.
	 */
	private boolean joinWithChildTable(AssociationMapper associationMapper, IMetaObject metaObject, SelectQuery associationQuery, DSSelectorLocation childColumn, SelectColumns columns) {
		// A join is needed when the object has sub objects, whose name column lives in its table,
		// or when it is not the association's child. Being an inner join, it drops association
		// rows whose child has no row in that table.
		boolean forSubObject = metaObject.getSubObjects().size() > 0;
		boolean joinDone = false;
		if (forSubObject || !metaObject.equals(associationMapper.getChild())) {// Create a join with the tmp2 if needed
			// Create an join to child table
			String foreignMappedTableName = mapper.getTableName(metaObject);
			FromLocation fromLocation = new FromLocation(foreignMappedTableName);
			JoinClauseElement joinClauseElement = new JoinClauseElement(JoinOperator.JoinOperatorType.INNER);
			joinClauseElement.setFromLocation(fromLocation);

			String columnNameJoinFrom = mapper.getColumnName(metaObject.getName(), "id");
			DSSelectorLocation joinOrderTo = new DSSelectorLocation(foreignMappedTableName + '.' + columnNameJoinFrom);

			WhereTerm whereTerm = new WhereTerm(WhereTerm.WhereTermOperatorType.EQUAL);
			whereTerm.setLeftElementField(joinOrderTo);
			whereTerm.setRightElementField(childColumn);
			queryMapperStore.addIdReference(childColumn); // register ID columns with query!

			WhereClause whereClause = new WhereClause();
			whereClause.addItem(whereTerm);
			joinClauseElement.setWhereClause(whereClause);
			associationQuery.addJoin(joinClauseElement);
			joinDone = true;

			// The sub-object name column is read from the joined table, so it can only be added
			// after the join above.
			if ( forSubObject ) {
				String tableName = foreignMappedTableName;
				String columName = mapper.getMappedSubMetaObjectNameColumnName();
				String location = tableName + "." + columName;
				DSSelectorLocation newColumn = new DSSelectorLocation(location);
				newColumn.setAccessToAll();
				newColumn.setColumnName("submetaobjectname");
				columns.addColumns( newColumn );
			}
		}

		return joinDone;
	}
}
