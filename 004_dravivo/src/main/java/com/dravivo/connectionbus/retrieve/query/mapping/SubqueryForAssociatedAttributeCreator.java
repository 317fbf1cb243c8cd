/*
 * Turns an associated attribute path plus an aggregate into a correlated subquery. create derives
 * the associated entity and a unique alias from the path, writes an XPath aggregate expression and
 * parses it. It then renames the from element, aliases the last join and replaces the where clause
 * with an ID match against the main entity. The parsed query is mapped through QueryMapper as a
 * nested raw request tied to the parent store, then wrapped in a SubQuery. The store supplies
 * unique ids, the main from element, the parser, the mapper and the parent request's flags.
 */
package com.dravivo.connectionbus.retrieve.query.mapping;

import com.dravivo.basis.connectionbus.requests.AggregateFunction;
import com.dravivo.basis.connectionbus.requests.ResultType;
import com.dravivo.connectionbus.ConnectionBusConstants;
import com.dravivo.connectionbus.retrieve.InternalRetrievalSchema;
import com.dravivo.connectionbus.retrieve.parameters.ParameterMap;
import com.dravivo.connectionbus.retrieve.query.oql.FromClause;
import com.dravivo.connectionbus.retrieve.query.oql.FromLocation;
import com.dravivo.connectionbus.retrieve.query.oql.JoinClause;
import com.dravivo.connectionbus.retrieve.query.oql.JoinClauseElement;
import com.dravivo.connectionbus.retrieve.query.oql.SelectQuery;
import com.dravivo.connectionbus.retrieve.query.oql.SelectorLocation;
import com.dravivo.connectionbus.retrieve.query.oql.SubQuery;
import com.dravivo.connectionbus.retrieve.query.oql.WhereClause;
import com.dravivo.connectionbus.retrieve.query.oql.WhereTerm;
import com.dravivo.queryparser.QueryParser;
import com.dravivo.shared.util.StringUtils;

public class SubqueryForAssociatedAttributeCreator {
    private IQueryMapperStore queryMapperStore;

    public SubqueryForAssociatedAttributeCreator(IQueryMapperStore queryMapperStore) {
        this.queryMapperStore = queryMapperStore;
    }

    public SubQuery create(SelectorLocation associatedEntityLocation, AggregateFunction aggregate) {
        // Takes the segment between the last two slashes, which is the entity just before the
        // final attribute.
        String associatedEntity = StringUtils.substringAfterLast(StringUtils.substringBeforeLast(associatedEntityLocation.getName(), "/"), "/");
        // Mixing in a fresh store id keeps this alias apart from other aliases for the same
        // entity.
        String associatedEntityAlias = queryMapperStore.getMapper().getDatabaseName("o" + queryMapperStore.getNewUniqueId() + associatedEntity).replace('$', '.');
        String mainEntityFromLabel = queryMapperStore.getMainFromClauseElement().getUniqueName();
        String xpathString = createXPathQuery(associatedEntityLocation, mainEntityFromLabel, aggregate, associatedEntityAlias);
        QueryParser queryParser = queryMapperStore.getQueryParser();
        // Parses with an empty parameter map and the parser's default values for its remaining
        // arguments.
        SelectQuery subquery = queryParser.parseXPathQuery(xpathString,
                new ParameterMap(), queryParser.parseXPathQuery$default$3(), queryParser.parseXPathQuery$default$4(), queryParser.parseXPathQuery$default$5());
        // Points the parsed from element at the bare entity name under the new alias.
        correctFromClauseNameAndAlias(subquery.getFrom(), associatedEntity, associatedEntityAlias);
        String newJoinAlias = queryMapperStore.getMapper().getDatabaseName("orderbyclause" + queryMapperStore.getNewUniqueId());
        // The where clause built below refers to the last join through this alias.
        setAliasForLastJoinElement(subquery.getJoin(), newJoinAlias);
        WhereClause additionalWhereTerm = createWhereTerm(mainEntityFromLabel, newJoinAlias);

        // Replaces any where clause produced by the parse.
        subquery.setWhere(additionalWhereTerm);

        SelectQuery mappedQuery = mapQuery(subquery);

        return new SubQuery(mappedQuery);
    }

    private String createXPathQuery(SelectorLocation associatedEntityLocation, String mainEntityFromLabel, AggregateFunction aggregate, String associatedEntityAlias) {
        StringBuilder xpath = new StringBuilder();
        // For a three-part location 'A/E/c' the result is 'AGG(//mainLabel/A/alias/c)', where AGG
        // is the aggregate's name.
        xpath.append(aggregate.name()).append("(//");
        // a path with an odd number of parts is prefixed with the main entity's from label
        if (associatedEntityLocation.size() % 2 == 1) {
            xpath.append(mainEntityFromLabel).append('/');
        }
        xpath.append(replaceLastEntityNameByAlias(associatedEntityLocation, associatedEntityAlias));
        xpath.append(')');

        return xpath.toString();
    }

    /**
     * Keeps everything before the entity, swaps the entity for the alias and keeps the last
     * segment, so 'A/E/c' becomes 'A/alias/c'.
     */
    private String replaceLastEntityNameByAlias(SelectorLocation associatedEntityLocation, String associatedEntityAlias) {
        String locationMinusAttribute = StringUtils.substringBeforeLast(associatedEntityLocation.getName(), "/");

        String associatedAttr = StringUtils.substringBeforeLast(locationMinusAttribute, "/");
        String associatedConnectingAtt = StringUtils.substringAfterLast(associatedEntityLocation.getName(), "/");
        return associatedAttr + "/" + associatedEntityAlias + "/" + associatedConnectingAtt;
    }

    private void correctFromClauseNameAndAlias(FromClause fromClause, String associatedEntity, String associatedEntityAlias) {
        // Assumes the parsed from clause's first element is a FromLocation.
        FromLocation fromLocation = (FromLocation) fromClause.getElements().get(0);
        fromLocation.setAlias(associatedEntityAlias);
        fromLocation.setName(associatedEntity);
    }

    private void setAliasForLastJoinElement(JoinClause joinClause, String newJoinAlias) {
        // Assumes the parsed query has at least one join element.
        JoinClauseElement lastJoinElement = (JoinClauseElement) joinClause.getElements().get(joinClause.size() - 1);
        lastJoinElement.getFromLocation().setAlias(newJoinAlias);
    }

    private WhereClause createWhereTerm(String mainEntityFromLabel, String newJoinAlias) {
        // Produces 'joinAlias.id = mainLabel.id' using the mapped ID column name, which correlates
        // the subquery with each outer row.
        String mappedId = queryMapperStore.getMapper().getDatabaseName(ConnectionBusConstants.ID);

        WhereTerm whereTerm = new WhereTerm(WhereTerm.WhereTermOperatorType.EQUAL);
        whereTerm.setLeftElementField(new SelectorLocation(newJoinAlias + '.' + mappedId));
        whereTerm.setRightElementField(new SelectorLocation(mainEntityFromLabel + '.' + mappedId));
        WhereClause additionalWhereTerm = new WhereClause();
        additionalWhereTerm.addItem(whereTerm);
        return additionalWhereTerm;
    }

    private SelectQuery mapQuery(SelectQuery subquery) {
        InternalRetrievalSchema subRetrievalSchema = new InternalRetrievalSchema();
        // -1 is the depth at which QueryInstanceCreator adds no implicit associations.
        subRetrievalSchema.setAssociationDepth(-1);

        QueryMapperRequest queryMapperRequest = new QueryMapperRequest(queryMapperStore, subquery);
        queryMapperRequest.setRetrievalSchema(subRetrievalSchema);
        queryMapperRequest.setResultType(ResultType.RAW);
        queryMapperRequest.setParentQueryMapperStore(queryMapperStore);
        // Object access case expressions are not created again for this nested query, and the main
        // query's access ids are discarded.
        queryMapperRequest.setMustAddObjectAccessCaseExpressions(false);
        queryMapperRequest.setMetaobjectAccessIdsToDiscard(queryMapperStore.getMainMetaobjectAccessIds());
        queryMapperRequest.setSecurityDisabled(queryMapperStore.getQueryMapperRequest().isSecurityDisabled);
        queryMapperRequest.setEnableOrderByEntityAccess(queryMapperStore.getQueryMapperRequest().isEnableOrderByEntityAccess());

        // Only the mapped query is kept; association queries on the returned instance are not
        // used.
        return QueryMapper.getQueryInstances(queryMapperRequest).getQuery();
    }

}
