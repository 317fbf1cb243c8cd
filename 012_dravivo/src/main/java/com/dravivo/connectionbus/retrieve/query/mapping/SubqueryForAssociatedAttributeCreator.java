package com.dravivo.connectionbus.retrieve.query.mapping;

import com.dravivo.connectionbus.QueryParser;
import com.dravivo.connectionbus.retrieve.RetrievalSchema;
import com.dravivo.connectionbus.retrieve.query.oql.FromClause;
import com.dravivo.connectionbus.retrieve.query.oql.FromLocation;
import com.dravivo.connectionbus.retrieve.query.oql.JoinClause;
import com.dravivo.connectionbus.retrieve.query.oql.JoinClauseElement;
import com.dravivo.connectionbus.retrieve.query.oql.SelectQuery;
import com.dravivo.connectionbus.retrieve.query.oql.SelectorLocation;
import com.dravivo.connectionbus.retrieve.query.oql.SubQuery;
import com.dravivo.connectionbus.retrieve.query.oql.WhereClause;
import com.dravivo.connectionbus.retrieve.query.oql.WhereTerm;
import com.dravivo.languages.expressions.AggregateFunction;
import com.dravivo.systemwideinterfaces.connectionbus.requests.ResultType;

import org.apache.commons.lang3.StringUtils;

/**
 * This class will create a subquery for attributes on which an aggregate function is called. An example of such an attribute is "avg($Order/Order_OrderLine/OrderLine.OrderNumber).
 * 
 * For each main query containing this attribute, a new subquery is constructed by: 
 * - constructing an xpath query described by the original attribute, e.g. 'avg(//$Order/Order_OrderLine/OrderLine)',
 * - parsing that xpath query into a SelectQuery,
 * - correct the from clause of the subquery, so the mapper can correctly map the subquery object model,
 * - mapping the subquery using QueryMapper.getQueryInstances to generate a QueryInstance.
 *   During this process, the queryMapperStore of the current queries is parent/used.
 */
public class SubqueryForAssociatedAttributeCreator
{
	private IQueryMapperStore queryMapperStore;

	public SubqueryForAssociatedAttributeCreator(IQueryMapperStore queryMapperStore)
	{
		this.queryMapperStore = queryMapperStore;
	}

	public SubQuery create(SelectorLocation selectorLocation, AggregateFunction aggregateFunction)
	{
		// Takes the second-to-last path element. For
		// "MyFirstModule.Order_OrderLine/MyFirstModule.OrderLine/@MyFirstModule.OrderLine.OrderNumber"
		// this is "MyFirstModule.OrderLine".
		String xpathSecondPathElement = StringUtils.substringAfterLast(StringUtils.substringBeforeLast(selectorLocation.getName(), "/"),
				"/");

		// The unique id keeps aliases apart when one main query holds several such subqueries.
		// With id 3 the input is "o3MyFirstModule.OrderLine".
		String subQueryToEntity = queryMapperStore.getMapper().getDatabaseName("o" + queryMapperStore.getNewUniqueId() + xpathSecondPathElement)
				.replace('$', '.');

		String mainQueryFromEntityAlias = queryMapperStore.getMainFromClauseElement().getUniqueName();
		String xPathQuery = createXPathQuery(selectorLocation, mainQueryFromEntityAlias, aggregateFunction, subQueryToEntity);

		QueryParser queryParser = queryMapperStore.getQueryParser();
		SelectQuery subQuery = queryParser.parseXPathQuery(queryMapperStore.getCore(), xPathQuery, queryParser.parseXPathQuery$default$3(),
				queryParser.parseXPathQuery$default$4(), queryParser.parseXPathQuery$default$5());

		// Done after parsing, since the parser builds the from clause from the XPath text.
		correctFromClauseNameAndAlias(subQuery.getFrom(), xpathSecondPathElement, subQueryToEntity);

		// A separate unique id is drawn here, so this alias never equals the from alias.
		String subQueryJoinedAliasName = queryMapperStore.getMapper().getDatabaseName("orderbyclause" + queryMapperStore.getNewUniqueId());
		setAliasForLastJoinElement(subQuery.getJoin(), subQueryJoinedAliasName);

		// Correlates the subquery with the current main row by id.
		WhereClause whereClause = createWhereTerm(mainQueryFromEntityAlias, subQueryJoinedAliasName);
		subQuery.setWhere(whereClause);

		SelectQuery innerSubQuery = mapQuery(subQuery);
		SubQuery finalSubQuery = new SubQuery(innerSubQuery);

		return finalSubQuery;
	}

	/**
	 * Creates an XPath equivalent of the sub query, such that it can be parsed and constructed into a valid object model query.
	 * 
	 * parameters:
	 *   selectorLocation = MyFirstModule.Order_OrderLine/MyFirstModule.OrderLine/@MyFirstModule.OrderLine.OrderNumber
	 *   aggregateFunction = avg
	 *   subQueryEndEntityName = orderLine
	 *   
	 * for example for the main query from Order, the subquery will become:
	 *   avg(//Order/MyFirstModule.Order_OrderLine/orderLine/@MyFirstModule.OrderLine.OrderNumber)
	 *   
	 */
	private String createXPathQuery(SelectorLocation selectorLocation, String mainQueryFromEntityAlias, 
			AggregateFunction aggregateFunction, String subQueryEndEntityName)
	{
		StringBuilder xPathQuery = new StringBuilder();
		xPathQuery
			.append(aggregateFunction.name().toLowerCase())
			.append("(//");

		//for example: Order
		if (selectorLocation.size() % 2 == 1)
			xPathQuery
				.append(mainQueryFromEntityAlias)
				.append('/');

		//for example: MyFirstModule.Order_OrderLine/orderLine/@MyFirstModule.OrderLine.OrderNumber
		xPathQuery.append(replaceLastEntityNameByAlias(selectorLocation, subQueryEndEntityName));

		xPathQuery.append(')');

		return xPathQuery.toString();
	}

	/**
	 * Replaces for example MyFirstModule.Order_OrderLine/MyFirstModule.OrderLine/@MyFirstModule.OrderLine.OrderNumber
	 * by MyFirstModule.Order_OrderLine/orderLine/@MyFirstModule.OrderLine.OrderNumber
	 */
	private String replaceLastEntityNameByAlias(SelectorLocation selectorLocation, String subQueryEndEntityName)
	{
		String pathContainingEntities = StringUtils.substringBeforeLast(StringUtils.substringBeforeLast(selectorLocation.getName(), "/"), "/");
        //@MyFirstModule.OrderLine.OrderNumber
        String memberName = StringUtils.substringAfterLast(selectorLocation.getName(), "/");
        //MyFirstModule.Order_OrderLine/orderLine/@MyFirstModule.OrderLine.OrderNumber
        return pathContainingEntities + "/" + subQueryEndEntityName + "/" + memberName;
	}

	/**
	 * Sets the entity name and the generated alias on the from clause of the subquery
	 */
	private void correctFromClauseNameAndAlias(FromClause subQueryFrom, String xpathSecondPathElement, String subQueryToEntity)
	{
		// The parsed query must have at least one from element, and the first must be a
		// FromLocation; otherwise the cast or get throws.
		FromLocation fromLocation = (FromLocation) subQueryFrom.getElements().get(0);
		fromLocation.setAlias(subQueryToEntity);
		fromLocation.setName(xpathSecondPathElement);
	}

	/**
	 * Sets the generated alias on the last join element, such that it can be used in the where clause.
	 */
	private void setAliasForLastJoinElement(JoinClause subQueryJoin, String subQueryJoinedAliasName)
	{
		// An empty join clause makes the index -1 and throws.
		JoinClauseElement lastJoinElement = (JoinClauseElement) subQueryJoin.getElements().get(subQueryJoin.size() - 1);
		lastJoinElement.getFromLocation().setAlias(subQueryJoinedAliasName);
	}

	/**
	 * Creates where clause of "subQueryJoinedAlias.id = mainQueryFromEntityAlias.id"
	 */
	private WhereClause createWhereTerm(String mainQueryFromEntityAlias, String subQueryJoinedAliasName)
	{
		String idName = queryMapperStore.getMapper().getDatabaseName("id");

		WhereTerm whereTerm = new WhereTerm(WhereTerm.WhereTermOperatorType.EQUAL);
		whereTerm.setLeftElementField(new SelectorLocation(subQueryJoinedAliasName + '.' + idName));
		whereTerm.setRightElementField(new SelectorLocation(mainQueryFromEntityAlias + '.' + idName));

		WhereClause whereClause = new WhereClause();
		whereClause.addItem(whereTerm);

		return whereClause;
	}

	private SelectQuery mapQuery(SelectQuery query)
	{
		RetrievalSchema retrievalSchema = new RetrievalSchema();
		// A depth of -1 stops the nested mapping from adding any association or dependent object
		// queries.
		retrievalSchema.setAssociationDepth(-1);

		QueryMapperRequest nestedRequest = new QueryMapperRequest(queryMapperStore, query);
		nestedRequest.setRetrievalSchema(retrievalSchema);
		nestedRequest.setResultType(ResultType.RAW);
		nestedRequest.setParentQueryMapperStore(queryMapperStore);
		// The subquery yields raw values, so no object access case expressions are added.
		nestedRequest.setMustAddObjectAccessCaseExpressions(false);
		// The metaobject access ids of the main query are discarded in the nested request as well
		nestedRequest.setMetaobjectAccessIdsToDiscard(queryMapperStore.getMainMetaobjectAccessIds());
		// The subquery follows the main request's security setting.
		nestedRequest.setSecurityDisabled(queryMapperStore.getQueryMapperRequest().isSecurityDisabled);

		QueryInstance queryInstance = QueryMapper.getQueryInstances(nestedRequest);
		return queryInstance.getQuery();
	}
}
