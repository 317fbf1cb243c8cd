/*
 * Builds the QueryInstance for a select query together with the extra queries that fetch its
 * associations and the objects behind them. getQueryInstance wraps the query and, when given a
 * meta object, adds one pair per association. Each pair holds an association query from
 * AssociationQueryInstanceCreator and a dependent-object query that is built here and mapped
 * through QueryMapper. Associations named in the retrieval schema are handled first, then every
 * other parent association in name order while the association depth is above -1. Each dependent
 * query carries its own retrieval schema: either the one from the request, or a fresh one with the
 * depth lowered by one.
 */
package com.dravivo.connectionbus.retrieve.query.mapping;

import com.dravivo.connectionbus.ConnectionBusConstants;
import com.dravivo.connectionbus.ConnectionBusRuntimeException;
import com.dravivo.connectionbus.DomainModelUtil;
import com.dravivo.connectionbus.interfaces.core.meta.IMetaAssociation;
import com.dravivo.connectionbus.interfaces.core.meta.IMetaObject;
import com.dravivo.connectionbus.mapping.AssociationMapper;
import com.dravivo.connectionbus.mapping.Mapper;
import com.dravivo.connectionbus.retrieve.InternalMetaAssociationSchema;
import com.dravivo.connectionbus.retrieve.InternalRetrievalSchema;
import com.dravivo.connectionbus.retrieve.query.QueryInstance;
import com.dravivo.connectionbus.retrieve.query.oql.FromClause;
import com.dravivo.connectionbus.retrieve.query.oql.FromLocation;
import com.dravivo.connectionbus.retrieve.query.oql.OrderByTerm;
import com.dravivo.connectionbus.retrieve.query.oql.OrderByTerms;
import com.dravivo.connectionbus.retrieve.query.oql.SelectColumn;
import com.dravivo.connectionbus.retrieve.query.oql.SelectColumns;
import com.dravivo.connectionbus.retrieve.query.oql.SelectQuery;
import com.dravivo.connectionbus.retrieve.query.oql.SelectorLocation;
import com.dravivo.connectionbus.retrieve.query.oql.SubQuery;
import com.dravivo.connectionbus.retrieve.query.oql.WhereClause;
import com.dravivo.connectionbus.retrieve.query.oql.WhereTerm;
import com.dravivo.systemwideinterfaces.connectionbus.requests.ISortExpression;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import scala.Tuple2;

public class QueryInstanceCreator {
    /**
     * Shared source of the mapper, retrieval schema, original query and parent request settings;
     * every query built here reads from it.
     */
    private final IQueryMapperStore queryMapperStore;

    /**
     * Used to take the last dot-separated segment of a column name when copying order by terms.
     */
    private static final Pattern DOT_SPLITTER = Pattern.compile("\\.");

    public QueryInstanceCreator(IQueryMapperStore queryMapperStore) {
        this.queryMapperStore = queryMapperStore;
    }

    /**
     * The query is wrapped unchanged; with a null meta object no association pairs are added, so
     * the instance holds only the main query.
     */
    public QueryInstance getQueryInstance(SelectQuery query, IMetaObject metaObject) {
        QueryInstance queryInstance = new QueryInstance();
        queryInstance.setQuery(query);

        if (metaObject != null) {
            for (Tuple2<QueryInstance, QueryInstance> qi : getDependentAssociationQueryInstances(metaObject)) {
                queryInstance.addAssociationQuery(qi);
            }
        }
        return queryInstance;
    }

    private List<Tuple2<QueryInstance, QueryInstance>> getDependentAssociationQueryInstances(IMetaObject metaObject) {
        InternalRetrievalSchema internalRetrievalSchema = queryMapperStore.getRetrievalSchema();
        // Without a retrieval schema the depth is 0. Implicit associations then still get
        // association queries but no dependent-object queries, since those need a schema or a
        // depth above 0.
        return getAssociationsAndDescendantsQueryInstances(metaObject, internalRetrievalSchema, internalRetrievalSchema != null ? internalRetrievalSchema.getAssociationDepth() : 0);
    }

    private List<Tuple2<QueryInstance, QueryInstance>> getAssociationsAndDescendantsQueryInstances(
            IMetaObject metaObject,
            InternalRetrievalSchema internalRetrievalSchema,
            int retrievalAssociationDepth
    ) {
        List<Tuple2<QueryInstance, QueryInstance>> list = new ArrayList<>();
        // Records names already handled through the schema, so the implicit pass below does not
        // add the same association twice.
        Set<String> alreadyRetrievedAssociations = new HashSet<>();
        Mapper mapper = queryMapperStore.getMapper();

        if (internalRetrievalSchema != null) {
            for (InternalMetaAssociationSchema internalMetaAssociationSchema : internalRetrievalSchema.getMetaAssociationSchemas()) {
                IMetaAssociation metaAssociation = DomainModelUtil.getMetaAssociation(metaObject, internalMetaAssociationSchema.getMetaAssociationName());
                // A schema naming an association that the meta object lacks fails the whole
                // request instead of being skipped.
                if (metaAssociation == null) {
                    throw new ConnectionBusRuntimeException("The metaobject '" + metaObject.getName() + "' doesn't have the association '" + internalMetaAssociationSchema.getMetaAssociationName() + "' which is specified in the retrieval schema of this request.");
                }
                addAssociationAndDescendantsQueryInstances(
                        mapper, list, metaAssociation, metaObject, internalMetaAssociationSchema.getRetrievalSchema(), retrievalAssociationDepth
                );
                alreadyRetrievedAssociations.add(metaAssociation.getName());
            }
        }

        // A depth of -1 turns implicit associations off entirely, leaving only the schema-listed
        // ones.
        if (retrievalAssociationDepth > -1) {
            for (IMetaAssociation retrievableAssociation : getRetrievableAssociations(metaObject, internalRetrievalSchema)) {
                if (!alreadyRetrievedAssociations.contains(retrievableAssociation.getName())) {
                    addAssociationAndDescendantsQueryInstances(
                            mapper, list, retrievableAssociation, metaObject, null, retrievalAssociationDepth
                    );
                }
            }
        }

        return list;
    }

    /**
     * Sorting by name gives the implicit association pairs a stable order from one call to the
     * next.
     */
    private List<IMetaAssociation> getRetrievableAssociations(IMetaObject metaObject, InternalRetrievalSchema internalRetrievalSchema) {
        return metaObject.getMetaAssociationsParent().stream()
                .sorted(Comparator.comparing(IMetaAssociation::getName))
                .collect(Collectors.toList());
    }

    /**
     * Adds at most one pair for the association. The first part is the association query, which is
     * null for the two system associations. The second is the dependent-object query, which is
     * null when neither a schema nor a positive depth asks for the linked objects. Nothing is
     * added when both are null.
     */
    private void addAssociationAndDescendantsQueryInstances(
            Mapper mapper,
            List<Tuple2<QueryInstance, QueryInstance>> list,
            IMetaAssociation metaAssociation,
            IMetaObject parentMetaObject,
            InternalRetrievalSchema retrievalSchema,
            int retrievalAssociationDepth
    ) {
        String associationName = metaAssociation.getName();
        AssociationMapper associationMapper = new AssociationMapper(mapper, metaAssociation, parentMetaObject);
        IMetaObject childMetaObject = defineChild(retrievalSchema, associationMapper);

        boolean isSystemAssociation = associationName.equals("System.owner") || associationName.equals("System.changedBy");
        QueryInstance associationQueryInstance = null;
        if (!isSystemAssociation) {
            // System.owner and System.changedBy get no association query
            associationQueryInstance = new AssociationQueryInstanceCreator(queryMapperStore).getAssociationQueryInstance(
                    associationMapper, childMetaObject, retrievalSchema
            );
        }
        QueryInstance dependentObjectQueryInstance = null;
        // System associations still get a dependent-object query although they have no association
        // query; every other association needs one. Example without a schema: depth 1 builds the
        // dependent query, while depth 0 does not.
        if ((associationQueryInstance != null || isSystemAssociation)
                && (retrievalSchema != null || retrievalAssociationDepth > 0)) {
            dependentObjectQueryInstance = createDependsOnObjectQuery(childMetaObject,
                    associationMapper, isSystemAssociation, retrievalSchema, retrievalAssociationDepth);
        }

        if (associationQueryInstance != null || dependentObjectQueryInstance != null) {
            list.add(Tuple2.apply(associationQueryInstance, dependentObjectQueryInstance));
        }
    }

    /**
     * A meta object name in the schema replaces the association's own child type and is looked up
     * as a persistable meta object. Without a schema, or without a name in it, the association's
     * child is used.
     */
    private IMetaObject defineChild(InternalRetrievalSchema retrievalSchema, AssociationMapper associationMapper) {
        IMetaObject childMetaObject;
        if (retrievalSchema == null) {
            childMetaObject = associationMapper.getChild();
        } else {
            String overrideChildMetaObjectName = retrievalSchema.getMetaObjectName();
            childMetaObject = overrideChildMetaObjectName == null ?
                    associationMapper.getChild() :
                    queryMapperStore.getDomainModelUtil().getPersistableMetaObject(overrideChildMetaObjectName);
        }
        return childMetaObject;
    }

    /**
     * Builds 'select * from child where child/ID ...' and maps it through QueryMapper with the
     * parent request's security and ordering settings. It then ties the result to the parent,
     * either by association name or by an association-table subquery.
     */
    private QueryInstance createDependsOnObjectQuery(
            IMetaObject childMetaObject,
            AssociationMapper associationMapper,
            boolean isSystemAssociation,
            InternalRetrievalSchema retrievalSchema,
            int retrievalAssociationDepth
    ) {
        InternalRetrievalSchema internalRetrievalSchema;
        SelectQuery query = new SelectQuery();

        SelectColumns selectColumns = new SelectColumns(new SelectorLocation("*"));

        query.setSelectColumns(selectColumns);

        FromClause from = new FromClause(new FromLocation(childMetaObject.getName()));
        query.setFrom(from);
        SelectorLocation field = new SelectorLocation(childMetaObject.getName() + "/" + ConnectionBusConstants.ID);
        field.setAccessToAll();

        WhereClause whereClause = new WhereClause();

        if (isSystemAssociation) {
            whereClause.addItem(query.createDependentWhereTerm(field));
        } else {
            // The right side stays null here and is filled with the association-table subquery
            // after mapping.
            whereClause.addItem(new WhereTerm(WhereTerm.WhereTermOperatorType.IN, field, null));
        }

        query.setWhere(whereClause);

        if (retrievalSchema != null) {
            internalRetrievalSchema = retrievalSchema;
            fillQueryAdditionals(query, retrievalSchema);
        } else {
            internalRetrievalSchema = new InternalRetrievalSchema();
            // Each nested level lowers the depth by one: a depth of 2 hands the child request a
            // schema with depth 1.
            internalRetrievalSchema.setAssociationDepth(retrievalAssociationDepth - 1);
            fillQueryAdditionals(query, childMetaObject);
        }
        QueryMapperRequest queryMapperRequest = new QueryMapperRequest(queryMapperStore, query);
        queryMapperRequest.setRetrievalSchema(internalRetrievalSchema);
        queryMapperRequest.setSecurityDisabled(queryMapperStore.getQueryMapperRequest().isSecurityDisabled);
        // Always true for dependent-object queries, whatever the parent request has set.
        queryMapperRequest.setDoNotRestrictResultsBySecurity(true);
        queryMapperRequest.setEnableOrderByEntityAccess(queryMapperStore.getQueryMapperRequest().isEnableOrderByEntityAccess());
        QueryInstance queryInstance = QueryMapper.getQueryInstances(queryMapperRequest);

        if (isSystemAssociation) {
            // System associations are tied to the parent by name only; their where term came from
            // createDependentWhereTerm on the unmapped query.
            queryInstance.setSimpleAssociationName(associationMapper.getMetaAssociation().getName());
        } else {
            // Builds 'select child from association table where parent matches', with the two
            // columns renamed parent and child and typed as IDs.
            DsSelectorLocation selectorLocationParent = new DsSelectorLocation(associationMapper.getTableName() + "." + associationMapper.getParentColumnName());
            DsSelectorLocation selectorLocationChild = new DsSelectorLocation(associationMapper.getTableName() + "." + associationMapper.getChildColumnName());
            selectorLocationParent.setColumnName("parent").setPrimitiveType(ConnectionBusConstants.ID_TYPE);
            selectorLocationChild.setColumnName("child").setPrimitiveType(ConnectionBusConstants.ID_TYPE);

            SelectQuery queryAssociation = new SelectQuery();
            queryAssociation.setSelectColumns(new SelectColumns(selectorLocationChild));

            queryAssociation.setFrom(new FromClause(new FromLocation(associationMapper.getTableName())));

            queryAssociation.setWhere(new WhereClause(queryInstance.getQuery().createDependentWhereTerm(selectorLocationParent)));

            SubQuery sq = new SubQuery(queryAssociation);

            // Relies on the mapped query keeping the IN term first in its where clause; the
            // subquery completes 'ID IN (...)'.
            WhereTerm whereTerm = queryInstance.getQuery().getWhere().getFirstWhereTerm();
            whereTerm.setRightElementField(sq);
        }

        return queryInstance;

    }

    /**
     * Copies paging and sorting from an explicit retrieval schema, with the schema's amount used
     * as the limit.
     */
    private void fillQueryAdditionals(SelectQuery query, InternalRetrievalSchema internalRetrievalSchema) {
        query.setOffset(internalRetrievalSchema.getOffset());
        query.setLimit(internalRetrievalSchema.getAmount());

        List<ISortExpression> sortExps = internalRetrievalSchema.getSortExpressions();

        // With no sort expressions no order by is set on the query.
        if (sortExps.size() > 0) {
            OrderByTerms terms = new OrderByTerms();
            query.setOrderByTerms(terms);
            for (ISortExpression sortExp : sortExps) {
                SelectorLocation fld = new SelectorLocation(sortExp.getMemberName());
                OrderByTerm ot = new OrderByTerm(fld);
                // the sortExp direction it is an enum, not a string
                ot.setDirection(sortExp.getDirection() == ISortExpression.SortDirection.ASC ? OrderByTerm.OrderByType.ASCENDING : OrderByTerm.OrderByType.DESCENDING);
                terms.addTerm(ot);
            }
        }
    }

    /**
     * Copies the order by terms of the original query that refer to attributes
     * of the given meta object onto the query.
     */
    private void fillQueryAdditionals(SelectQuery query, IMetaObject metaObject) {
        OrderByTerms sourceTerms = queryMapperStore.getOriginalQuery().getOrderByTerms();
        OrderByTerms finalTerms = null;

        // A source term is carried over only when its attribute exists as a primitive on the
        // child, so the dependent query sorts like the main one wherever it can.
        if (sourceTerms != null && sourceTerms.size() > 0) {
            for (OrderByTerm sourceOrderByTerm : sourceTerms) {
                SelectColumn sourceColumn = sourceOrderByTerm.getField();
                String attributeName = null;

                if (sourceColumn instanceof DsSelectorLocation) {
                    DsSelectorLocation location = (DsSelectorLocation) sourceColumn;
                    // A column name such as 't1.name' yields 'name'.
                    String attr[] = DOT_SPLITTER.split(location.getColumnName());
                    attributeName = attr[attr.length - 1];
                } else if (sourceColumn instanceof SelectorLocation) {
                    SelectorLocation location = (SelectorLocation) sourceColumn;
                    // A one-part location is the attribute itself, and a two-part location uses
                    // its second part. Longer paths leave the name null, so the term is dropped.
                    if (location.size() == 1) {
                        attributeName = location.getName();
                    } else if (location.size() == 2) {
                        attributeName = location.get(1);
                    }
                } else {
                    // Columns of any other kind cannot be matched to an attribute and are skipped.
                    continue;
                }

                if (attributeName != null) {
                    if (metaObject.getMetaPrimitive(attributeName) != null) {
                        if (finalTerms == null) {
                            finalTerms = new OrderByTerms();
                        }
                        OrderByTerm term = new OrderByTerm(new SelectorLocation(attributeName));
                        term.setDirection(sourceOrderByTerm.getDirection());
                        finalTerms.addTerm(term);
                    }
                }

            }

            // The order by is replaced only when at least one term matched, so an empty order by
            // is never set.
            if (finalTerms != null) {
                query.setOrderByTerms(finalTerms);
            }
        }

    }
}
